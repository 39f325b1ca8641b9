package app.viewer;

import static org.junit.jupiter.api.Assertions.*;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.ViewerHarness;

import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.WebServerStandIn;
import testutil.DicomFiles;

/** Job 10: studies and series of the tree are loaded by UID, reloaded fresh, and the worklist is walked with previous/next. */
class LoadStudyNavigationTest {

	static WebServerStandIn server;
	static File folder;
	static ImageViewer viewer;

	@BeforeAll
	static void start() throws Exception {
		folder = Files.createTempDirectory("web").toFile();
		// Each study's last pixel is i, so the four studies' images differ.
		for (int i = 1; i <= 4; i++)
			DicomFiles.write(folder, "DOE^S" + i, "1.2.99.10." + i, "1.2.99.10." + i + ".1", "1.2.99.10." + i + ".1.1", 2, 2, new short[] { 1, 2, 3, (short) i });
		server = new WebServerStandIn(0, folder, null, "STANDIN");
		server.start();
		String base = "http://127.0.0.1:" + server.getPort();
		viewer = ViewerHarness.start(Map.of("initialTreeURL", base + "/initialTree", "retrieveInstanceURL", base + "/retrieveInstance",
				"querySeriesURL", base + "/querySeries", "queryInstancesURL", base + "/queryInstances"));
		// The worklist is in order 1 to 4, so next and previous from study 2 lead to studies 3 and
		// 1.
		for (int i = 1; i <= 4; i++) // the worklist, as the find panel's "add to worklist" fills it
			AppState.getInstance().getRegistry().add(AppState.getInstance().getPipeline().findStudy("1.2.99.10." + i));
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	/** Selects the study's panel, as the user's click on it does, then runs the action. */
	static void action(String id, String studyUid) throws Exception {
		Study s = LoadLocalFilesTest.await(studyUid, 1);
		// Selection is retried every 100 ms for up to 10 s, because the study's panel may not yet
		// show the series.
		for (long end = System.currentTimeMillis() + 10000; viewer.getDisplayManager().getSelectedStudy() != s && System.currentTimeMillis() < end; Thread.sleep(100))
			SwingUtilities.invokeAndWait(() -> viewer.getDisplayManager().selectPanelShowingSeries(s.getSeries(0)));
		assertSame(s, viewer.getDisplayManager().getSelectedStudy(), "study not on screen");
		SwingUtilities.invokeAndWait(() -> viewer.getActionManager().getAction(id).actionPerformed(new ActionEvent(viewer.getFocusedScreen(), 0, "")));
	}

	@Test
	void loadByUidReloadAndWalkWorklist() throws Exception {
		viewer.loadStudy("1.2.99.10.4");
		LoadLocalFilesTest.await("1.2.99.10.4", 1);
		viewer.loadSeries("1.2.99.10.2.1");
		LoadLocalFilesTest.await("1.2.99.10.2", 1);
		// a fresh copy replaces the cached one
		DicomFiles.write(folder, "DOE^S2", "1.2.99.10.2", "1.2.99.10.2.1", "1.2.99.10.2.1.1", 2, 2, new short[] { 9, 9, 9, 9 });
		action("loadReloadFreshCopySelStudy", "1.2.99.10.2");
		// The reload runs asynchronously, so this polls until the first pixel is 9. The stale
		// copy's first pixel is 1.
		for (long end = System.currentTimeMillis() + 10000; LoadLocalFilesTest.pixels(LoadLocalFilesTest.await("1.2.99.10.2", 1), 0)[0] != 9 && System.currentTimeMillis() < end; )
			Thread.sleep(100);
		assertArrayEquals(new int[] { 9, 9, 9, 9 }, LoadLocalFilesTest.pixels(LoadLocalFilesTest.await("1.2.99.10.2", 1), 0));
		action("loadNextStudy", "1.2.99.10.2");
		LoadLocalFilesTest.await("1.2.99.10.3", 1);
		// action() selects study 2 again first, so "previous" is taken from study 2, not from
		// study 3.
		action("loadPreviousStudy", "1.2.99.10.2");
		LoadLocalFilesTest.await("1.2.99.10.1", 1);
	}
}
