package app.viewer;

import static app.viewer.SettingsTest.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import it.drarivo.imageviewer.ViewerHarness;
import standin.WebServerStandIn;

/** Job 44, other pages: an overlay text, a contrast preset, the local AE title, a DICOM device and a load option, set in one session, are saved and read back. */
class SettingsPagesTest {

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
		SettingsTest.webDir = Files.createTempDirectory("web").toFile();
		SettingsTest.web = new WebServerStandIn(0, SettingsTest.webDir, null, "WEB");
		SettingsTest.web.start();
		String base = "http://127.0.0.1:" + SettingsTest.web.getPort();
		// imageVersionOnDownloadSupported shows the load page
		SettingsTest.viewer = ViewerHarness.start(Map.of("imageVersionOnDownloadSupported", "true", "storeUserSettingsURL", base + "/storeUserSettings", "retrieveUserSettingsURL", base + "/retrieveUserSettings"));
	}

	@Test
	void otherPagesAreSavedAndReadBack() throws Exception {
		boolean lossy = ViewerSettings.getInstance().isReqImgsAsLossyFirst();
		SettingsDialog dlg = SettingsTest.openDialog();
		assertNotNull(dlg);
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
		String xml = Files.readString(new File(SettingsTest.webDir, ".standin/settings/default.xml").toPath());
		for (String s : new String[] { "PagesOverlay", "PagesPreset", "PAGESAE", "PagesDevice", "PAGESDEV" })
			assertTrue(xml.contains(s), s);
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
}
