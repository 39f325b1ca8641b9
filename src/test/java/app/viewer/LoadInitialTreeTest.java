package app.viewer;

import static org.junit.jupiter.api.Assertions.*;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.ViewerHarness;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.WebServerStandIn;
import testutil.DicomFiles;

/** Job 9: the server's study tree (initialTreeURL at startup, loadNewTree later) is merged and auto-loaded through retrieveInstanceURL. */
class LoadInitialTreeTest {

	static WebServerStandIn server;
	static String base;
	static ImageViewer viewer;

	@BeforeAll
	static void start() throws Exception {
		File folder = Files.createTempDirectory("web").toFile();
		DicomFiles.write(folder, "DOE^TREE", "1.2.99.9.1", "1.2.99.9.1.1", "1.2.99.9.1.1.1", 2, 2, new short[] { 1, 2, 3, 4 });
		DicomFiles.write(folder, "DOE^NEW", "1.2.99.9.2", "1.2.99.9.2.1", "1.2.99.9.2.1.1", 2, 2, new short[] { 5, 6, 7, 8 });
		server = new WebServerStandIn(0, folder, null, "STANDIN");
		server.start();
		base = "http://127.0.0.1:" + server.getPort();
		// The initial tree holds study 1.2.99.9.1 only. firstStudy makes it load without any user
		// action.
		viewer = ViewerHarness.start(Map.of("initialTreeURL", base + "/initialTree?StudyInstanceUID=1.2.99.9.1", "retrieveInstanceURL",
				base + "/retrieveInstance", "autoLoadOnStartup", "firstStudy"));
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	@Test
	void initialTreeAndNewTreeAreLoaded() throws Exception {
		assertArrayEquals(new int[] { 1, 2, 3, 4 }, LoadLocalFilesTest.pixels(LoadLocalFilesTest.await("1.2.99.9.1", 1), 0));
		// The second study is absent until loadNewTree, so the initial tree brought in only the
		// first.
		assertNull(AppState.getInstance().getStore().getPrimaryQueue().findItem("1.2.99.9.2"));
		// The second argument is passed exactly as written.
		viewer.loadNewTree(base + "/initialTree?StudyInstanceUID=1.2.99.9.2", "studyUID_1.2.99.9.2");
		assertEquals("DOE^NEW", LoadLocalFilesTest.await("1.2.99.9.2", 1).getPatientName());
	}
}
