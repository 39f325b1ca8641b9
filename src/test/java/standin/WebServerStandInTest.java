package standin;

import static org.junit.jupiter.api.Assertions.*;

import app.viewer.AppState;
import app.viewer.AuthClient;
import app.viewer.DicomTree;
import app.viewer.HttpFetch;
import app.viewer.Patient;
import app.viewer.ResourceConnection;
import app.viewer.SeriesRetrieveJob;
import app.viewer.Settings;
import app.viewer.Study2;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Issue 14 / job 11: the viewer's own client code against the web-server stand-in on a temp study folder. */
class WebServerStandInTest {

	private static final String STUDY = "1.2.826.0.1.3680043.9.7514.1", SERIES = STUDY + ".1", SOP = SERIES + ".1";

	@TempDir
	File folder;
	private WebServerStandIn server;

	@BeforeEach
	void start() throws Exception {
		// The user must exist so that the wrong-password test fails on the password alone.
		Files.writeString(new File(folder, "users.properties").toPath(), "doctor=secret\n");
		// Port 0 lets the system pick a free port, which getPort() then reads back for the base
		// URL.
		server = new WebServerStandIn(0, folder, null, "STANDIN");
		server.start();
		String base = "http://127.0.0.1:" + server.getPort();
		// as StartupConfigLoader sets them from storeSOPInstanceURL, queryStudiesURL and authenticationURL
		Settings.getInstance().serverUrl = base + "/storeSOPInstance";
		Settings.getInstance().remoteAeTitle = base + "/queryStudies";
		AuthClient.authUrl = base + "/auth";
		new AppState(null);
	}

	@AfterEach
	void stop() {
		// Settings, AppState and the auth URL are static, so clearing them keeps one test's server
		// URLs out of the next.
		server.stop();
		Settings.clearInstance();
		AppState.reset();
		AuthClient.clearAuthUrl();
	}

	@Test
	void storedInstanceIsFoundByStudyQuery() throws Exception {
		File dcm = new File(folder, ".upload/test.dcm"); // dot folders are not served, so only the upload can make it visible
		dcm.getParentFile().mkdirs();
		Files.write(dcm.toPath(), dicom("DOE^JANE", "PID7"));
		// the export's upload (ImageExporter with deflate on)
		Properties p = new Properties();
		// No login is done before this upload, so the token is sent empty.
		p.setProperty("AuthenticationToken", "");
		p.setProperty("CliSessID", AppState.getInstance().getSessionId().getCliSessionId());
		p.setProperty("StudyInstanceUID", STUDY);
		p.setProperty("SOPInstanceUID", SOP);
		p.setProperty("Content-Encoding", "deflate");
		p.setProperty("file.deflate.UploadedDICOMFile", dcm.getAbsolutePath());
		ResourceConnection c = HttpFetch.openHead(Settings.getInstance().serverUrl);
		HttpFetch.writeMultipart(c, p);
		c.openWithTimeout(Settings.getInstance().timeoutMs);
		String reply = HttpFetch.readString(c);
		c.closeAll();
		// trim lets the reply carry a trailing line break.
		assertEquals("SUCCESS", reply.trim());

		DicomTree tree = new DicomTree();
		SeriesRetrieveJob job = new SeriesRetrieveJob(tree);
		// The wildcard has to match the "DOE^JANE" written into the uploaded file.
		job.setPatientName("DOE*");
		job.run();
		Study2 study = tree.findStudy(STUDY);
		assertNotNull(study, "stored study not returned by the query");
		assertEquals("DOE^JANE", ((Patient) study.getParent()).getName());
		assertEquals("PID7", ((Patient) study.getParent()).getPatientId());
	}

	@Test
	void wrongPasswordIsRefused() {
		AuthClient auth = new AuthClient("doctor", "wrong", AppState.getInstance().getSessionId().getCliSessionId(), "");
		assertFalse(auth.authenticate());
		assertEquals("FAILURE", auth.getStatus());
		// A refused login leaves the token empty.
		assertEquals("", auth.getAuthToken());
	}

	/** A minimal explicit VR little endian Part-10 file: preamble, "DICM", meta group, identifiers, no pixel data. */
	private static byte[] dicom(String name, String patientId) {
		// 512 bytes is enough for each group, since every value written here is a short string.
		ByteBuffer meta = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN), ds = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
		String sc = "1.2.840.10008.5.1.4.1.1.7";
		put(meta, 0x0001, "OB", new byte[] { 0, 1 });
		put(meta, 0x0002, "UI", sc);
		put(meta, 0x0003, "UI", SOP);
		put(meta, 0x0010, "UI", "1.2.840.10008.1.2.1");
		put(ds, 0x00080016, "UI", sc);
		put(ds, 0x00080018, "UI", SOP);
		put(ds, 0x00080060, "CS", "OT");
		put(ds, 0x00100010, "PN", name);
		put(ds, 0x00100020, "LO", patientId);
		put(ds, 0x0020000D, "UI", STUDY);
		put(ds, 0x0020000E, "UI", SERIES);
		// 1200 bytes holds the 128-byte preamble, 4 magic bytes, the 12-byte group-length element
		// and both 512-byte buffers (1168 at most).
		ByteBuffer out = ByteBuffer.allocate(1200).order(ByteOrder.LITTLE_ENDIAN).put(new byte[128]).put("DICM".getBytes(StandardCharsets.US_ASCII));
		// The int 0x00000002 in little endian writes group 2, element 0; its 4-byte UL value is
		// the meta group's byte count.
		out.putInt(0x00000002).put("UL".getBytes(StandardCharsets.US_ASCII)).putShort((short) 4).putInt(meta.position());
		// flip limits each copy to the bytes written so far.
		out.put(meta.flip()).put(ds.flip());
		// This cuts the array down to the bytes actually written.
		return Arrays.copyOf(out.array(), out.position());
	}

	/** Tags below 0x10000 are meta group elements (group 2). */
	private static void put(ByteBuffer b, int tag, String vr, Object value) {
		byte[] v = value instanceof byte[] ? (byte[]) value : ((String) value).getBytes(StandardCharsets.US_ASCII);
		// Values must have even length. A 3-byte value becomes 4 bytes, padded with a zero byte
		// for UI and a space for every other VR.
		if (v.length % 2 != 0) {
			v = Arrays.copyOf(v, v.length + 1);
			v[v.length - 1] = (byte) (vr.equals("UI") ? 0 : ' ');
		}
		b.putShort((short) (tag < 0x10000 ? 2 : tag >>> 16)).putShort((short) tag).put(vr.getBytes(StandardCharsets.US_ASCII));
		// OB has 2 reserved zero bytes and a 4-byte length; the other VRs used here have a 2-byte
		// length.
		if (vr.equals("OB"))
			b.putShort((short) 0).putInt(v.length);
		else
			b.putShort((short) v.length);
		b.put(v);
	}
}
