package app.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testutil.ExportStudy.*;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.ViewerHarness;
import standin.WebServerStandIn;

/** Job 28: export to the web server (stand-in): DICOM to storeSOPInstanceURL, JPEG to storeNonDICOMFileURL, a new KO, a new PS. */
class ExportToServerTest {

	@TempDir
	static File dir;
	static WebServerStandIn server;
	static ImageViewer viewer;

	@BeforeAll
	static void start() throws Exception {
		File folder = new File(dir, "server");
		folder.mkdirs();
		// Port 0 lets the system choose a free port; getPort returns the one actually bound.
		server = new WebServerStandIn(0, folder, null, "STANDIN");
		server.start();
		String base = "http://127.0.0.1:" + server.getPort();
		// Only these URLs are set, so DICOM, non-DICOM and AE-title requests all reach the same
		// server.
		viewer = ViewerHarness.start(Map.of("storeSOPInstanceURL", base + "/storeSOPInstance", "storeNonDICOMFileURL", base + "/storeNonDICOMFile",
				"queryAETitlesURL", base + "/queryAETitles"));
		File[] files = write(dir, 2);
		for (File f : files)
			FindTest.modify(f, "(0008,103e)=HEAD CT");
		load(viewer, files);
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	static void act(String id) {
		SwingUtilities.invokeLater(() -> viewer.getViewerActions().handleUrl(viewer.getScreens().get(0), "viewer://" + id, false));
	}

	static String[] stored(String sub) {
		String[] names = new File(dir, "server/" + sub + "/" + STUDY).list();
		// list() gives null while nothing has been stored for the study yet; this returns an empty
		// array instead.
		return names == null ? new String[0] : names;
	}

	@Test
	void originalStudyIsStoredOnServer() throws Exception {
		act("exportDICOMToServerOrigCurrentStudy");
		assertEquals(Messages.getPrimaryLogger().getString("export.exportCompletedOK.msg"), closeMessage());
		// The filter keeps only the two instance files. KO and PS objects stored by other tests
		// land in the same study folder.
		String[] names = Arrays.stream(stored("stored")).filter(n -> n.startsWith(SERIES + ".")).sorted().toArray(String[]::new);
		assertEquals("[" + SERIES + ".1.dcm, " + SERIES + ".2.dcm]", Arrays.toString(names));
	}

	/** Each store request names the series by its description (0008,103E). */
	@Test
	void storeRequestCarriesTheSeriesDescription() throws Exception {
		// The log is cleared because other tests share the server. Exactly 2 calls are expected,
		// one per instance.
		server.getCallLog().clear();
		act("exportDICOMToServerOrigCurrentStudy");
		assertEquals(Messages.getPrimaryLogger().getString("export.exportCompletedOK.msg"), closeMessage());
		assertEquals(2, server.getCallLog().stream().filter(l -> l.contains("/storeSOPInstance") && l.contains("SeriesDescription=HEAD CT")).count());
	}

	@Test
	void jpegOfSelectedImageGoesToNonDicomStore() throws Exception {
		act("exportJPGSelImageToServer");
		// No completion message is awaited here, so the test polls the folder instead.
		waitFor(() -> stored("nondicom").length > 0, 30);
		assertTrue(stored("nondicom")[0].endsWith(".jpg"), Arrays.toString(stored("nondicom")));
	}

	@Test
	void newKeyObjectIsStoredOnServer() throws Exception {
		SwingUtilities.invokeAndWait(() -> viewer.getViewerActions().handleUrl(viewer.getScreens().get(0), "viewer://imageToggleKeyImage", false));
		List<File> ko = added("exportDICOMToServerNewKICurrentStudy");
		assertEquals(1, ko.size(), ko.toString());
		String tags = new String(new ProcessBuilder("dcmdump", ko.get(0).getPath()).redirectErrorStream(true).start().getInputStream().readAllBytes());
		assertTrue(tags.contains("DOE^JOHN"), tags);
		// the evidence lists the series (0008,1115 item) inside the study (0040,A375 item)
		assertTrue(tags.matches("(?s).*\\(0040,a375\\).*\\(0020,000e\\) UI \\[" + SERIES + "\\].*\\(0020,000d\\) UI \\[" + STUDY + "\\].*"), tags);
	}

	/** Runs the export action, closes its completion message; returns the files it added on the server. */
	static List<File> added(String action) throws Exception {
		// This snapshot makes the result hold only the files this action added.
		List<String> before = Arrays.asList(stored("stored"));
		act(action);
		assertEquals(Messages.getPrimaryLogger().getString("export.exportCompletedOK.msg"), closeMessage());
		return Arrays.stream(new File(dir, "server/stored/" + STUDY).listFiles()).filter(f -> !before.contains(f.getName())).collect(Collectors.toList());
	}

	@Test
	void newPresentationStateOfModifiedImagesIsStoredOnServer() throws Exception {
		SwingUtilities.invokeAndWait(() -> viewer.getViewerActions().handleUrl(viewer.getScreens().get(0), "viewer://imageFlipHorizontal", false));
		List<File> ps = added("exportDICOMToServerNewPSCurrentStudy");
		assertEquals(2, ps.size(), ps.toString()); // the flip applies to the series (geomOpsApplyTo 1)
		Process p = new ProcessBuilder("dcmdump", ps.get(0).getPath()).redirectErrorStream(true).start();
		String tags = new String(p.getInputStream().readAllBytes());
		// (0070,0041) CS [Y] is Image Horizontal Flip set to yes.
		assertTrue(tags.contains("(0070,0041) CS [Y]") && tags.contains("=GrayscaleSoftcopyPresentationStateStorage"), tags);
	}
}
