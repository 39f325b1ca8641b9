package app.viewer;

import static app.viewer.PrintDicomTest.waitFor;
import static org.junit.jupiter.api.Assertions.*;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.ViewerHarness;

import java.io.File;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.WebServerStandIn;
import testutil.DicomFiles;

/** Job 41: a study loaded from the web server is locked, its lock renewed by LockRenewer, and unlocked when the user closes it. */
class StatusUnlockTest {

	@TempDir
	static File dir;
	static WebServerStandIn server;

	@AfterAll
	static void stop() {
		server.stop();
	}

	static long locks(String value) {
		synchronized (server.getCallLog()) {
			return server.getCallLog().stream().filter(l -> l.contains("StudyStatusLockedForReading=" + value)).count();
		}
	}

	@Test
	void lockIsRenewedAndReleasedOnClose() throws Exception {
		DicomFiles.write(dir, "DOE^LOCK", "1.2.99.41.1", "1.2.99.41.1.1", "1.2.99.41.1.1.1", 2, 2, new short[] { 1, 2, 3, 4 });
		server = new WebServerStandIn(0, dir, null, "STANDIN");
		server.start();
		String base = "http://127.0.0.1:" + server.getPort();
		ImageViewer viewer = ViewerHarness.start(Map.of("initialTreeURL", base + "/initialTree", "retrieveInstanceURL", base + "/retrieveInstance",
				"autoLoadOnStartup", "firstStudy", "updateStudyInfoURL", base + "/updateStudyInfo", "lockStudiesOnLoad", "true", "renewStudyLocks", "true"));
		waitFor(() -> locks("true") == 1 && "true".equals(ReportTranscribeTest.status(dir).getProperty("LockedForReading")), 30);
		// the viewer marks the study locked only once the lock request has returned; the renewer skips an unlocked study
		waitFor(() -> AppState.getInstance().getStore().getPrimaryQueue().findItem("1.2.99.41.1").isLocked(), 30);

		// the renewer sleeps its 60 s interval; an interrupt ends the sleep early (not the loop), so the next round runs now
		Thread renewer = Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("LOCKS_RENEWER")).findFirst().get();
		waitFor(() -> renewer.getState() == Thread.State.TIMED_WAITING, 10);
		renewer.interrupt();
		waitFor(() -> locks("true") == 2, 30);
		assertTrue(renewer.isAlive());

		// closing acts on the study's panels: wait until it is hung on screen
		waitFor(() -> !viewer.getDisplayManager().getSeriesPanelsForStudy(AppState.getInstance().getStore().getPrimaryQueue().findItem("1.2.99.41.1")).isEmpty(), 30);
		ReportTranscribeTest.action(viewer, "prefSetCloseStudyPolicyToRemFromMemory");
		ReportTranscribeTest.action(viewer, "closeAllContainerPanels");
		waitFor(() -> locks("false") == 1, 30);
		assertEquals("false", ReportTranscribeTest.status(dir).getProperty("LockedForReading"));
		assertNull(AppState.getInstance().getStore().getPrimaryQueue().findItem("1.2.99.41.1"));
	}
}
