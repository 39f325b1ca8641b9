package app.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testutil.ExportStudy.*;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.ViewerHarness;
import standin.WebServerStandIn;

/** Job 28: export to the web server (stand-in): DICOM to storeSOPInstanceURL, JPEG to storeNonDICOMFileURL, a new KO. */
class ExportToServerTest {

	@TempDir
	static File dir;
	static WebServerStandIn server;
	static ImageViewer viewer;

	@BeforeAll
	static void start() throws Exception {
		File folder = new File(dir, "server");
		folder.mkdirs();
		server = new WebServerStandIn(0, folder, null, "STANDIN");
		server.start();
		String base = "http://127.0.0.1:" + server.getPort();
		viewer = ViewerHarness.start(Map.of("storeSOPInstanceURL", base + "/storeSOPInstance", "storeNonDICOMFileURL", base + "/storeNonDICOMFile",
				"queryAETitlesURL", base + "/queryAETitles"));
		load(viewer, write(dir, 2));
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
		return names == null ? new String[0] : names;
	}

	@Test
	void originalStudyIsStoredOnServer() throws Exception {
		act("exportDICOMToServerOrigCurrentStudy");
		assertEquals(Messages.getPrimaryLogger().getString("export.exportCompletedOK.msg"), closeMessage());
		String[] names = stored("stored");
		Arrays.sort(names);
		assertEquals("[" + SERIES + ".1.dcm, " + SERIES + ".2.dcm]", Arrays.toString(names));
	}

	@Test
	void jpegOfSelectedImageGoesToNonDicomStore() throws Exception {
		act("exportJPGSelImageToServer");
		waitFor(() -> stored("nondicom").length > 0, 30);
		assertTrue(stored("nondicom")[0].endsWith(".jpg"), Arrays.toString(stored("nondicom")));
	}

	@Test
	void newKeyObjectIsStoredOnServer() throws Exception {
		SwingUtilities.invokeAndWait(() -> viewer.getViewerActions().handleUrl(viewer.getScreens().get(0), "viewer://imageToggleKeyImage", false));
		int before = stored("stored").length;
		act("exportDICOMToServerNewKICurrentStudy");
		assertEquals(Messages.getPrimaryLogger().getString("export.exportCompletedOK.msg"), closeMessage());
		String[] names = stored("stored");
		assertEquals(before + 1, names.length, Arrays.toString(names));
		File ko = Arrays.stream(new File(dir, "server/stored/" + STUDY).listFiles()).filter(f -> !f.getName().startsWith(SERIES + ".")).findFirst().get();
		String tags = ExportLocalTest.dump(ko);
		assertTrue(tags.contains("DOE^JOHN"), tags);
	}
}
