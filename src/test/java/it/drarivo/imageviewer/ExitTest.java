package it.drarivo.imageviewer;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.viewer.ActionManager2;
import standin.WebServerStandIn;

/** Job 4: exit saves the user settings on the web server, notifies "Exit" and shuts the viewer down; keepAppAliveUponExit keeps the process. */
class ExitTest {

	@Test
	void exitSavesSettingsNotifiesAndShutsDown(@TempDir File folder) throws Exception {
		WebServerStandIn server = new WebServerStandIn(0, folder, null, "STANDIN");
		server.start();
		String base = "http://127.0.0.1:" + server.getPort();
		ImageViewer viewer = ViewerHarness.start(Map.of("storeUserSettingsURL", base + "/storeUserSettings", "notifyClientActionURL", base + "/notifyClientAction",
				"saveUserSettingsConfirmOnExit", "false", "keepAppAliveUponExit", "true"));
		ActionManager2.performAction(viewer.getActionManager().getAction("genericExitFromApplication"), viewer.getFocusedScreen(), "");
		for (long end = System.currentTimeMillis() + 30000; ImageViewer.getInstance() != null && System.currentTimeMillis() < end;)
			Thread.sleep(100);
		assertNull(ImageViewer.getInstance());
		assertTrue(new File(folder, ".standin/settings/default.xml").isFile());
		assertTrue(server.getCallLog().stream().anyMatch(l -> l.contains("/notifyClientAction") && l.contains("ActionName=Exit")));
		server.stop();
	}
}
