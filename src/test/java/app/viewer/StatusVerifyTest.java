package app.viewer;

import static app.viewer.PrintDicomTest.find;
import static app.viewer.PrintDicomTest.waitFor;
import static org.junit.jupiter.api.Assertions.*;

import it.drarivo.imageviewer.ImageViewer;

import java.io.File;
import java.util.Map;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 41: the shown study is marked read, then verified, on the web server. */
class StatusVerifyTest {

	@TempDir
	static File dir;

	@AfterAll
	static void stop() {
		// Stops what ReportTranscribeTest.startWithStudy started.
		ReportTranscribeTest.stop();
	}

	@Test
	void verifiedStatusReachesTheServer() throws Exception {
		ImageViewer viewer = ReportTranscribeTest.startWithStudy(dir, Map.of("reportingType", "plainText", "enableMarkAsVerified", "true"));
		ReportTranscribeTest.action(viewer, "reportingMarkSelStudyAsVerified");
		// Read from the viewer's own messages, so the check holds in any language.
		String done = Messages.getPrimaryLogger().getString("msg.dlg.studyStatusVerified.msg");
		waitFor(() -> find(c -> c instanceof JOptionPane) != null, 30);
		assertEquals(done, String.valueOf(((JOptionPane) find(c -> c instanceof JOptionPane)).getMessage()));
		java.util.Properties status = ReportTranscribeTest.status(dir);
		assertEquals("true", status.getProperty("Verified"));
		// Only Verified was asked for; Read must already have been set when the study was shown.
		assertEquals("true", status.getProperty("Read"), "not marked read when shown");
		// Dictated must stay absent.
		assertNull(status.getProperty("Dictated"), "an \"asis\" status was sent");
	}
}
