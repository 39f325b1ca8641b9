package it.drarivo.imageviewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.install4j.api.launcher.StartupNotification;

import app.viewer.AppState;
import app.viewer.Settings;
import app.viewer.ViewerSettings;
import standin.WebServerStandIn;

/** Job 2: a new JNLP with the same connection parameters re-applies only the minimal ones; a changed servlet URL restarts the viewer. */
class ReactivationTest {

	@Test
	void sameConnectionReappliesChangedConnectionRestarts(@TempDir File folder) throws Exception {
		WebServerStandIn server = new WebServerStandIn(0, folder, null, "STANDIN");
		server.start();
		String notify = "http://127.0.0.1:" + server.getPort() + "/notifyClientAction";
		ImageViewer viewer = ViewerHarness.start(Map.of("notifyClientActionURL", notify));
		StartupNotification.Listener entry = (StartupNotification.Listener) viewer.applet;
		AppState state = AppState.getInstance();

		entry.startupPerformed(ViewerHarness.writeJnlp(Map.of("notifyClientActionURL", notify, "execViewerActionOnStartup", "genericThumbSwitchToImagesMode")).getPath());
		assertSame(state, AppState.getInstance());
		assertEquals(1, ViewerSettings.getInstance().viewerMode);
		assertTrue(server.getCallLog().isEmpty());

		entry.startupPerformed(ViewerHarness.writeJnlp(Map.of("notifyClientActionURL", notify + "?v=2")).getPath());
		assertNotSame(state, AppState.getInstance());
		assertEquals(notify + "?v=2", Settings.getInstance().dateFormat);
		assertFalse(viewer.getScreens().isEmpty());
		assertTrue(server.getCallLog().stream().anyMatch(l -> l.contains("ActionName=Exit")));
		server.stop();
	}
}
