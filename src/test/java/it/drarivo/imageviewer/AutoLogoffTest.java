package it.drarivo.imageviewer;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import it.drarivo.imageviewer.frames.AutoLogoffDialog;
import standin.WebServerStandIn;

/** Job 4, auto log-off: an idle viewer shows the warning, then saves the user settings and closes itself. */
class AutoLogoffTest {

	@Test
	void idleViewerWarnsSavesAndLogsOff(@TempDir File folder) throws Exception {
		WebServerStandIn server = new WebServerStandIn(0, folder, null, "STANDIN");
		server.start();
		ViewerHarness.start(Map.of("autoLogoffTimeoutSecs", "6", "storeUserSettingsURL", "http://127.0.0.1:" + server.getPort() + "/storeUserSettings",
				"saveUserSettingsConfirmOnExit", "false", "keepAppAliveUponExit", "true"));
		boolean warned = false;
		for (long end = System.currentTimeMillis() + 30000; ImageViewer.getInstance() != null && System.currentTimeMillis() < end; Thread.sleep(100))
			warned |= Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof AutoLogoffDialog && w.isShowing());
		assertTrue(warned);
		assertNull(ImageViewer.getInstance());
		assertTrue(new File(folder, ".standin/settings/default.xml").isFile());
		server.stop();
	}
}
