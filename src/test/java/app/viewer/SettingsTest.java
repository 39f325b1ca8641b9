package app.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.ViewerHarness;
import standin.WebServerStandIn;

/** Job 44: a change on a settings page, confirmed with OK, is saved on the web server and read back the way the start reads it. */
class SettingsTest {

	/**
	 * Shared by the test and openDialog, which reads it from another thread.
	 */
	static ImageViewer viewer;
	static WebServerStandIn web;
	static File webDir;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("user.home", Files.createTempDirectory("home").toString()); // client settings land here
		webDir = Files.createTempDirectory("web").toFile();
		web = new WebServerStandIn(0, webDir, null, "WEB");
		web.start();
		String base = "http://127.0.0.1:" + web.getPort();
		// The viewer saves and reads its settings through these two URLs, so the saved file lands
		// under webDir.
		viewer = ViewerHarness.start(Map.of("enableLocalFileLoad", "true", "storeUserSettingsURL", base + "/storeUserSettings", "retrieveUserSettingsURL", base + "/retrieveUserSettings"));
	}

	/**
	 * getDeclaredField looks only at the runtime class, so a field inherited from a superclass
	 * throws NoSuchFieldException.
	 */
	static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static SettingsDialog openDialog() throws Exception {
		// Runs off the test thread because showing the dialog may not return until it closes; the
		// loop below polls for it instead.
		new Thread(() -> ActionManager2.performAction(viewer.getActionManager().getAction("genericSettingsShowDialog"), viewer.getScreens().get(0), "")).start();
		// 200 rounds of 100 ms give the dialog about 20 s to show; after that null is returned,
		// which assertNotNull reports.
		for (int i = 0; i < 200; i++) {
			for (Window w : Window.getWindows())
				if (w instanceof SettingsDialog d && d.isShowing())
					return d;
			Thread.sleep(100);
		}
		return null;
	}

	@Test
	void behaviourChangeIsSavedAndReadBack() throws Exception {
		// Read first so the test flips whichever value is current and passes with either default.
		boolean before = ViewerSettings.getInstance().isFrameScrollOverflowToOtherSeries();
		SettingsDialog dlg = openDialog();
		assertNotNull(dlg);
		// All Swing access runs on the event thread, and the OK click has finished before the
		// assertions below.
		SwingUtilities.invokeAndWait(() -> {
			try {
				((JCheckBox) field(field(field(dlg, "generalPage"), "panel"), "screen1Check")).setSelected(true);
				SettingsPage page = (SettingsPage) field(dlg, "behaviorsPage");
				dlg.selectPage(page);
				Object panel = field(page, "panel");
				((JRadioButton) field(panel, before ? "frameScrollDontOverflowRadio" : "frameScrollOverflowRadio")).doClick();
				((JButton) dlg.getButtonPanel().getButtonByName("OK")).doClick();
			} catch (Exception e) {
				// The lambda can't throw checked reflection exceptions; invokeAndWait hands this
				// one back wrapped, which fails the test.
				throw new RuntimeException(e);
			}
		});
		assertEquals(!before, ViewerSettings.getInstance().isFrameScrollOverflowToOtherSeries());
		File saved = new File(webDir, ".standin/settings/default.xml");
		assertTrue(Files.readString(saved.toPath()).contains("FrameScrollOverflowToOtherSeries"));
		// next start: fresh settings with defaults, then the start's read path
		SwingUtilities.invokeAndWait(() -> {
			// The defaults must be in place before loadSettings, so that only the saved value can
			// restore the flipped setting.
			new ViewerSettings(viewer).initDefaultLayouts();
			ViewerSettings.getInstance().loadSettings();
		});
		assertEquals(!before, ViewerSettings.getInstance().isFrameScrollOverflowToOtherSeries());
	}
}
