package app.viewer;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static testutil.ExportStudy.*;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.ViewerHarness;
import it.drarivo.imageviewer.frames.DicomizationDialog;

/** Job 30: copy the selected image to the system clipboard; create a secondary-capture image of it in the study. */
class ExportClipboardAndScTest {

	@TempDir
	static File dir;
	static ImageViewer viewer;

	@BeforeAll
	static void start() throws Exception {
		viewer = ViewerHarness.start(Map.of());
		load(viewer, write(dir, 2));
	}

	static void act(String id) throws Exception {
		// invokeAndWait, so the clipboard already holds the image when the next line reads it.
		SwingUtilities.invokeAndWait(() -> viewer.getViewerActions().handleUrl(viewer.getScreens().get(0), "viewer://" + id, false));
	}

	@Test
	void selectedImageIsCopiedToClipboard() throws Exception {
		act("exportCopySelImageToClipboard");
		// Throws UnsupportedFlavorException if the clipboard holds no image.
		BufferedImage img = (BufferedImage) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.imageFlavor);
		assertTrue(img.getWidth() > 0 && img.getHeight() > 0);
	}

	@Test
	void secondaryCaptureOfSelectedImageJoinsStudy() throws Exception {
		act("exportCreateSCImageSelImage");
		waitFor(() -> !find(DicomizationDialog.class, d -> true).isEmpty(), 30);
		DicomizationDialog dlg = find(DicomizationDialog.class, d -> true).get(0);
		SwingUtilities.invokeAndWait(() -> {
			try {
				((JTextField) ExportLocalTest.field(dlg, "studyDescriptionField")).setText("Chest");
				((JTextField) ExportLocalTest.field(dlg, "seriesDescriptionField")).setText("Snapshot");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		JButton ok = (JButton) ExportLocalTest.field(dlg, "okButton");
		// invokeLater, so the wait below runs while the dialog finishes its work.
		SwingUtilities.invokeLater(ok::doClick);
		waitFor(() -> {
			Study s = AppState.getInstance().getStore().getPrimaryQueue().findItem(STUDY);
			List<DicomImage> l = new ArrayList<>();
			s.fillImages(l);
			// Two loaded images plus the new secondary capture.
			return l.size() == 3;
		}, 30);
	}
}
