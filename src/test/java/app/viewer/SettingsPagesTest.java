package app.viewer;

import static app.viewer.SettingsTest.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import java.awt.Window;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import sun.awt.AWTAccessor;

import it.drarivo.imageviewer.ViewerHarness;
import standin.WebServerStandIn;

/** Job 44, other pages: an overlay text, a contrast preset, the local AE title, a DICOM device and a load option, set in one session, are saved and read back. */
class SettingsPagesTest {

	@BeforeAll
	static void start() throws Exception {
		// Points user.home at an empty temp folder before the viewer starts, so anything resolved
		// against it starts empty.
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
		// The server, its folder and the viewer go into SettingsTest's static fields, which its
		// helpers such as openDialog use.
		SettingsTest.webDir = Files.createTempDirectory("web").toFile();
		SettingsTest.web = new WebServerStandIn(0, SettingsTest.webDir, null, "WEB");
		SettingsTest.web.start();
		String base = "http://127.0.0.1:" + SettingsTest.web.getPort();
		// imageVersionOnDownloadSupported shows the load page
		SettingsTest.viewer = ViewerHarness.start(Map.of("imageVersionOnDownloadSupported", "true", "enableDicomPrint", "true", "storeUserSettingsURL", base + "/storeUserSettings", "retrieveUserSettingsURL", base + "/retrieveUserSettings"));
	}

	@Test
	void otherPagesAreSavedAndReadBack() throws Exception {
		// Read before the edit, because clicking the checkbox toggles it and the read-back must
		// give the opposite.
		boolean lossy = ViewerSettings.getInstance().isReqImgsAsLossyFirst();
		SettingsDialog dlg = SettingsTest.openDialog();
		assertNotNull(dlg);
		// All pages are edited and OK pressed in one event-thread task, so the save sees every
		// edit.
		SwingUtilities.invokeAndWait(() -> {
			try {
				((JCheckBox) field(field(field(dlg, "generalPage"), "panel"), "screen1Check")).setSelected(true); // the general page needs a screen
				dlg.selectPage((SettingsPage) field(dlg, "overlaysPage"));
				((OverlayTextTableModel) field(field(field(dlg, "overlaysPage"), "panel"), "tableModel")).addItem(new HangingProtocolFrame("PagesOverlay", ""));
				dlg.selectPage((SettingsPage) field(dlg, "contrastPage"));
				((WindowPresetTableModel) field(field(field(dlg, "contrastPage"), "panel"), "presetModel")).addOrUpdate(new WindowLevelPreset("PagesPreset", 300, 40), false);
				dlg.selectPage(dlg.getDicomParamsPage());
				((JTextField) field(dlg.getDicomParamsPage().getPanel(), "scpAetField")).setText("PAGESAE");
				SettingsPage devPage = (SettingsPage) field(dlg, "dicomDevicePage");
				dlg.selectPage(devPage);
				DicomDevice d = new DicomDevice();
				d.setName("PagesDevice");
				d.setAeTitle("PAGESDEV");
				d.setHost("localhost");
				d.setPort(11112);
				d.setCapabilities(1);
				((DicomDeviceTableModel) field(devPage.getPanel(), "deviceModel")).addDevice(d);
				SettingsPage loadPage = (SettingsPage) field(dlg, "loadSettingsPage");
				dlg.selectPage(loadPage);
				((JCheckBox) field(loadPage.getPanel(), "lossyFirstCheckBox")).doClick();
				((JButton) dlg.getButtonPanel().getButtonByName("OK")).doClick();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// The user settings land on the server as this XML; each name is checked as plain text in
		// it.
		String xml = Files.readString(new File(SettingsTest.webDir, ".standin/settings/default.xml").toPath());
		for (String s : new String[] { "PagesOverlay", "PagesPreset", "PAGESAE", "PagesDevice", "PAGESDEV" })
			assertTrue(xml.contains(s), s);
		// A fresh ViewerSettings loads the settings again, so the checks below read what was
		// saved.
		SwingUtilities.invokeAndWait(() -> {
			new ViewerSettings(SettingsTest.viewer).initDefaultLayouts();
			ViewerSettings.getInstance().loadSettings();
		});
		ViewerSettings s = ViewerSettings.getInstance();
		assertNotNull(s.getOverlayTexts().findByName("PagesOverlay"));
		assertNotNull(s.getWindowLevelPresets().findByDescription("PagesPreset"));
		assertEquals("PAGESAE", s.getDicomParams().getScpAeTitle());
		assertEquals("PAGESDEV", s.getDicomDevices().findDevice("PagesDevice").getAeTitle());
		assertEquals(!lossy, s.isReqImgsAsLossyFirst());
	}

	/** Toolbars, keyboard shortcuts and DICOM printers go to the user settings; hanging protocols and local storage to the local client file. */
	@Test
	void toolbarKeyProtocolStorageAndPrinterPagesAreSavedAndReadBack() throws Exception {
		SettingsDialog dlg = SettingsTest.openDialog();
		assertNotNull(dlg);
		String cache = Files.createTempDirectory("cache").toString();
		// One-element slots for lambdas: index 0 holds the key binding's action, index 1 the
		// toolbar button's.
		String[] action = new String[2];
		SwingUtilities.invokeAndWait(() -> {
			try {
				((JCheckBox) field(field(field(dlg, "generalPage"), "panel"), "screen1Check")).setSelected(true);
				SettingsPage tb = (SettingsPage) field(dlg, "toolbarsPage");
				dlg.selectPage(tb);
				((JButton) field(field(tb.getPanel(), "topToolbar"), "addButton")).doClick();
				Object editor = field(tb.getPanel(), "centerPanel");
				JComboBox<?> combo = (JComboBox<?>) field(editor, "actionCombo");
				combo.setSelectedIndex(2); // the first real action after spacer and separator
				action[1] = ((BaseAction) combo.getSelectedItem()).getID();
				((JTextField) field(editor, "forcedLabelField")).setText("PagesButton");
				SettingsPage hp = (SettingsPage) field(dlg, "hangingProtocolsPage");
				dlg.selectPage(hp);
				((JTable) field(hp.getPanel(), "ruleTable")).setRowSelectionInterval(0, 0);
				((JButton) field(hp.getPanel(), "duplicateButton")).doClick();
				SettingsPage st = (SettingsPage) field(dlg, "storagePage");
				dlg.selectPage(st);
				((JRadioButton) field(st.getPanel(), "customCacheOption")).doClick();
				((JTextField) field(st.getPanel(), "cacheFolderField")).setText(cache);
				SettingsPage pr = (SettingsPage) field(dlg, "dicomPrinterPage");
				dlg.selectPage(pr);
				PrinterSettings p = new PrinterSettings();
				p.setName("PagesPrinter");
				p.setAeTitle("PAGESPRN");
				((PrinterTableModel) field(pr.getPanel(), "printerModel")).addPrinter(p);
				dlg.selectPage(dlg.getKeyboardPage());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// a new shortcut through the key binding dialog, which is modal
		SwingUtilities.invokeLater(() -> {
			try {
				((JButton) field(dlg.getKeyboardPage().getPanel(), "addButton")).doClick();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// The add button is pressed with invokeLater because the key binding dialog is modal; this
		// loop polls for it up to 100 times every 100 ms, about 10 seconds.
		KeyBindingDialog kd = null;
		for (int i = 0; i < 100 && kd == null; i++, Thread.sleep(100))
			for (Window w : Window.getWindows())
				if (w instanceof KeyBindingDialog d && d.isShowing())
					kd = d;
		assertNotNull(kd);
		// An effectively final copy for the lambda below.
		KeyBindingDialog k = kd;
		SwingUtilities.invokeAndWait(() -> {
			try {
				JComboBox<?> combo = (JComboBox<?>) field(k, "actionCombo");
				combo.setSelectedIndex(0);
				action[0] = ((BaseAction) combo.getSelectedItem()).getID();
				JTextField keyField = (JTextField) field(k, "keyStrokeField");
				// Ctrl+Shift+F11 is pressed; the read-back looks up the same keystroke.
				KeyEvent press = new KeyEvent(keyField, KeyEvent.KEY_PRESSED, 0, KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK, KeyEvent.VK_F11, KeyEvent.CHAR_UNDEFINED);
				AWTAccessor.getKeyEventAccessor().setExtendedKeyCode(press, KeyEvent.VK_F11); // as the native key event carries it
				keyField.dispatchEvent(press);
				((JButton) field(k, "okButton")).doClick();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		SwingUtilities.invokeAndWait(() -> ((JButton) dlg.getButtonPanel().getButtonByName("OK")).doClick()); // after the key dialog's loop has added the binding
		SwingUtilities.invokeAndWait(() -> {
			new ViewerSettings(SettingsTest.viewer).initDefaultLayouts();
			ViewerSettings.getInstance().loadSettings();
		});
		ViewerSettings s = ViewerSettings.getInstance();
		// The added button is the last one on the top toolbar.
		ButtonDescr b = s.getTopToolbarDescriptor().getButton(s.getTopToolbarDescriptor().getButtonCount() - 1);
		assertEquals(action[1], b.getActionId());
		assertEquals("PagesButton", b.getForcedLabel());
		assertEquals(action[0], s.getKeyBindings().findByKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_F11, KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK)).getActionId());
		assertEquals("PAGESPRN", s.getPrinterSettings().findPrinter("PagesPrinter").getAeTitle());
		// A reset ClientSettings reads the local client file again, where hanging protocols and
		// storage are kept.
		ClientSettings.resetInstance();
		ClientSettings c = ClientSettings.getInstance();
		c.loadDefault();
		assertEquals(cache, c.getLocalStoragePrefs().getCacheFolderPath());
		// A duplicated rule is named after the first protocol with " - Copy" appended.
		assertNotNull(c.getHangingProtocols().findProtocol(c.getHangingProtocols().getProtocol(0).getProtName() + " - Copy"));
	}

	/** An overlay rule's text made one half step smaller in its editor opens again at that step, edit after edit. */
	@Test
	void overlayTextSizeKeepsItsStepWhenEditedAgain() throws Exception {
		HangingProtocolFrame rule = new HangingProtocolFrame("PagesSize", "");
		int[] steps = new int[2];
		SwingUtilities.invokeAndWait(() -> {
			try {
				MetadataPanel editor = new MetadataPanel(rule);
				editor.loadFromSettings();
				((JSlider) field(editor, "overlaySizeSlider")).setValue(-5);
				editor.saveToSettings();
				// Two rounds of open and save: the step must stay -5, so repeated edits do not
				// drift.
				for (int i = 0; i < steps.length; i++) {
					editor = new MetadataPanel(rule);
					editor.loadFromSettings();
					steps[i] = ((JSlider) field(editor, "overlaySizeSlider")).getValue();
					editor.saveToSettings();
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		assertEquals(-5, steps[0]);
		assertEquals(-5, steps[1]);
	}
}
