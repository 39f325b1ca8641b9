package app.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testutil.ExportStudy.*;

import java.io.File;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.ViewerHarness;

/** Job 29: send the series to a DICOM peer (dcmtk storescp) with C-STORE from the peer-export dialog. */
class SendToPeerTest {

	@TempDir
	static File dir;
	static ImageViewer viewer;
	static Process storescp;
	static int port;

	@BeforeAll
	static void start() throws Exception {
		// Binding port 0 and closing the socket yields a free port for storescp and the device
		// entry.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		File in = new File(dir, "in");
		in.mkdirs();
		// storescp accepts the AE title PEER, the title given to the device below, and writes
		// received files into "in".
		storescp = new ProcessBuilder("storescp", "-aet", "PEER", "-od", in.getPath(), "" + port).inheritIO().start();
		viewer = ViewerHarness.start(Map.of());
		load(viewer, write(dir, 2));
	}

	@AfterAll
	static void stop() {
		storescp.destroy();
	}

	@Test
	void seriesIsStoredOnPeer() throws Exception {
		// the device as Settings -> DICOM devices keeps it
		DicomDevice peer = new DicomDevice();
		peer.setName("peer");
		peer.setAeTitle("PEER");
		peer.setHost("127.0.0.1");
		peer.setPort(port);
		peer.setCapabilities(1);
		ViewerSettings.getInstance().getDicomDevices().addDevice(peer);
		SwingUtilities.invokeLater(() -> viewer.getViewerActions().handleUrl(viewer.getScreens().get(0), "viewer://exportDICOMToPeerShowDialog", false));
		// Waits until the peer-export dialog is found.
		waitFor(() -> !find(DicomPeerExportDialog.class, d -> true).isEmpty(), 30);
		DicomPeerExportDialog dlg = find(DicomPeerExportDialog.class, d -> true).get(0);
		// Selects everything and the original-files option in one event-thread task; the checked
		// exceptions of field() are wrapped.
		SwingUtilities.invokeAndWait(() -> {
			try {
				((JButton) ExportLocalTest.field(dlg, "selectAllButton")).doClick();
				((JCheckBox) ExportLocalTest.field(dlg, "expOrigFilesCheckBox")).setSelected(true);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		JButton export = (JButton) ExportLocalTest.field(dlg, "exportButton");
		// invokeLater because the export ends with a message box, which closeMessage answers.
		SwingUtilities.invokeLater(export::doClick);
		assertEquals(Messages.getPrimaryLogger().getString("export.exportCompletedOK.msg"), closeMessage());
		File[] got = new File(dir, "in").listFiles();
		// Two stored files are expected; the file list is shown on failure.
		assertEquals(2, got.length, Arrays.toString(got));
		String tags = ExportLocalTest.dump(got[0]);
		assertTrue(tags.contains("DOE^JOHN") && tags.contains(STUDY), tags);
	}
}
