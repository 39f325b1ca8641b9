package app.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testutil.ExportStudy.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.ViewerHarness;
import standin.WebServerStandIn;

/** Job 33: burn the selected study on the web server's media robot (stand-in): query burners, submit, poll until COMPLETE. */
class BurnOnServerTest {

	@TempDir
	static File dir;
	static WebServerStandIn server;
	static ImageViewer viewer;

	@BeforeAll
	static void start() throws Exception {
		File folder = new File(dir, "server"), local = new File(dir, "local");
		folder.mkdirs();
		local.mkdirs();
		File[] files = write(local, 2);
		// The server gets its own copies, so the burn job reads them from its folder rather than
		// the local one.
		for (File f : files)
			Files.copy(f.toPath(), new File(folder, f.getName()).toPath());
		server = new WebServerStandIn(0, folder, null, "STANDIN");
		server.start();
		String base = "http://127.0.0.1:" + server.getPort();
		viewer = ViewerHarness.start(Map.of("getServerBurnersURL", base + "/getServerBurners", "submitServerBurnJobURL", base + "/submitServerBurnJob",
				"checkServerBurnJobStatusURL", base + "/checkServerBurnJobStatus"));
		load(viewer, files);
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	@Test
	void studyIsBurnedOnServerRobot() throws Exception {
		SwingUtilities.invokeLater(() -> viewer.getViewerActions().handleUrl(viewer.getScreens().get(0), "viewer://exportBurnSelStudyToServer", false));
		waitFor(() -> !find(BurnerSelectionDialog.class, d -> true).isEmpty(), 30);
		BurnerSelectionDialog dlg = find(BurnerSelectionDialog.class, d -> true).get(0);
		JButton ok = (JButton) ExportLocalTest.field(dlg, "okButton");
		// invokeLater because the click leads to a message box that would block this thread before
		// closeMessage could close it.
		SwingUtilities.invokeLater(ok::doClick);
		String msg = closeMessage();
		// Only the start is compared, because the message may add details after the success text.
		assertTrue(msg.startsWith(Messages.getPrimaryLogger().getString("msg.dlg.serverBurnJobSucceeded.msg")), msg);
		String[] burned = new File(dir, "server/.standin/burn/job_1/" + STUDY).list();
		assertEquals(2, burned.length, Arrays.toString(burned));
	}
}
