package app.viewer;

import static org.junit.jupiter.api.Assertions.*;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.ViewerHarness;
import it.drarivo.imageviewer.frames.LoadFromUrlDialog;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.WebServerStandIn;
import testutil.DicomFiles;

/** Job 7: a DICOM object given by URL (load dialog, or the caller API) is probed, fetched and put in the study model. */
class LoadFromUrlTest {

	static ImageViewer viewer;
	static WebServerStandIn server;
	static String base;

	@BeforeAll
	static void start() throws Exception {
		File folder = Files.createTempDirectory("web").toFile();
		// Each study has different pixel values, so a check on them tells which object was loaded.
		DicomFiles.write(folder, "DOE^URL", "1.2.99.7.1", "1.2.99.7.1.1", "1.2.99.7.1.1.1", 2, 2, new short[] { 1, 2, 3, 4 });
		DicomFiles.write(folder, "DOE^API", "1.2.99.7.2", "1.2.99.7.2.1", "1.2.99.7.2.1.1", 2, 2, new short[] { 5, 6, 7, 8 });
		server = new WebServerStandIn(0, folder, null, "STANDIN");
		server.start();
		// The base ends in the SOPInstanceUID parameter; each test appends an instance UID.
		base = "http://127.0.0.1:" + server.getPort() + "/retrieveInstance?SOPInstanceUID=";
		viewer = ViewerHarness.start(Map.of("enableLoadByUrl", "true"));
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	@Test
	void urlEnteredInLoadDialogIsLoaded() throws Exception {
		// invokeLater, so this thread can look for the dialog while it is showing. The search
		// below gives it 10 s.
		SwingUtilities.invokeLater(() -> viewer.getActionManager().getAction("loadDICOMFromURLShowDialog")
				.actionPerformed(new ActionEvent(viewer.getFocusedScreen(), 0, "")));
		LoadFromUrlDialog dialog = null;
		for (long end = System.currentTimeMillis() + 10000; dialog == null && System.currentTimeMillis() < end; Thread.sleep(100))
			for (Window w : Window.getWindows())
				if (w instanceof LoadFromUrlDialog && w.isShowing())
					dialog = (LoadFromUrlDialog) w;
		assertNotNull(dialog, "load dialog not shown");
		LoadFromUrlDialog d = dialog;
		SwingUtilities.invokeAndWait(() -> {
			((JTextField) ((java.awt.Container) d.getContentPane().getComponent(0)).getComponent(1)).setText(base + "1.2.99.7.1.1.1");
			d.getRootPane().getDefaultButton().doClick();
		});
		// Frame 0 must hold the values written for DOE^URL.
		assertArrayEquals(new int[] { 1, 2, 3, 4 }, LoadLocalFilesTest.pixels(LoadLocalFilesTest.await("1.2.99.7.1", 1), 0));
	}

	@Test
	void callerApiLoadsDicomFileUrl() throws Exception {
		// Called from the test thread, with no dialog.
		viewer.loadDICOMFile(base + "1.2.99.7.2.1.1");
		assertEquals("DOE^API", LoadLocalFilesTest.await("1.2.99.7.2", 1).getPatientName());
	}
}
