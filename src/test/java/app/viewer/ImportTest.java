package app.viewer;

import static app.viewer.FindTest.field;
import static app.viewer.FindTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.drarivo.imageviewer.ImageViewer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import testutil.DicomFiles;

/** Job 14: a PNG and a PDF imported on the loaded study become a secondary capture and an encapsulated PDF, and are loaded. */
class ImportTest {

	@Test
	void imageAndPdfAreDicomizedAndLoaded() throws Exception {
		String study = "1.2.826.0.1.3680043.9.7514.14";
		File folder = Files.createTempDirectory("import").toFile();
		FindTest.modify(DicomFiles.write(folder, "SOE^SUE", study, study + ".1", study + ".1.1", 2, 2, new short[4]), "(0008,1030)=CHEST", "(0008,103e)=PHOTOS");
		ImageViewer viewer = FindTest.start(folder);
		FindTest.searchAndLoad(viewer, "SOE*");
		waitFor(() -> { // as the user's click on the image
			viewer.getDisplayManager().selectDefaultPanel();
			return viewer.getDisplayManager().getSelectedImage() != null;
		});
		File png = new File(folder, "photo.png"), pdf = new File(folder, "report.pdf");
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
		Files.writeString(pdf.toPath(), "%PDF-1.4\n1 0 obj<</Type/Catalog>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n");
		Thread user = new Thread(() -> {
			try {
				JFileChooser chooser = (JFileChooser) find(JFileChooser.class);
				SwingUtilities.invokeAndWait(() -> {
					chooser.setSelectedFiles(new File[] { png, pdf });
					chooser.approveSelection();
				});
				for (int i = 0; i < 2; i++) { // the review dialogs of the image and of the PDF
					Component dialog = find(null);
					SwingUtilities.invokeAndWait(() -> ((AbstractButton) field(dialog, "okButton")).doClick());
				}
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		user.start();
		FindTest.act(viewer, "importNonDICOMFromLocalDiskShowDialog");
		waitFor(() -> sopClasses(study).containsAll(List.of("1.2.840.10008.5.1.4.1.1.7", "1.2.840.10008.5.1.4.1.1.104.1")));
		Process p = new ProcessBuilder("dcmdump", "+P", "TransferSyntaxUID", pdfFile(study).getPath()).redirectErrorStream(true).start();
		String tags = new String(p.getInputStream().readAllBytes());
		assertTrue(tags.contains("(0002,0010) UI =LittleEndianExplicit"), tags);
	}

	/** A 16-bit grey image (as a 16-bit greyscale PNG reads) keeps its samples in the secondary capture, under a window spanning them. */
	@Test
	void sixteenBitGreyImageKeepsItsSamples() {
		BufferedImage grey = new BufferedImage(2, 1, BufferedImage.TYPE_USHORT_GRAY);
		grey.getRaster().setPixels(0, 0, 2, 1, new int[] { 0x1234, 0xfedc });
		DicomImage2 img = new DicomImage2();
		img.setImage(grey);
		img.loadImageData();
		DicomObject obj = new DicomObject();
		img.writeTo(obj);
		assertArrayEquals(new byte[] { 0x34, 0x12, (byte) 0xdc, (byte) 0xfe }, obj.getElement("7FE0,0010").getValueBytes(true));
		assertEquals(32768, Double.parseDouble(obj.getElement("0028,1050").getValue().trim()));
	}

	/** The file the encapsulated PDF of the study was written to. */
	static File pdfFile(String studyUid) {
		for (Study s : AppState.getInstance().getStore().getPrimaryQueue().getItems()) {
			List<DicomImage> images = new ArrayList<>();
			s.fillImages(images);
			for (DicomImage i : images)
				if (studyUid.equals(i.getDataset().getStudyUidCached()) && i.getDataset().getSopClassUidCached().equals("1.2.840.10008.5.1.4.1.1.104.1"))
					return i.getDataset().getFile();
		}
		return null;
	}

	static List<String> sopClasses(String studyUid) {
		List<String> classes = new ArrayList<>();
		for (Study s : AppState.getInstance().getStore().getPrimaryQueue().getItems()) {
			List<DicomImage> images = new ArrayList<>();
			s.fillImages(images);
			for (DicomImage i : images)
				if (studyUid.equals(i.getDataset().getStudyUidCached()) /* 0020,000D */ && !i.getDataset().getSopInstanceUidCached().startsWith(studyUid))
					classes.add(i.getDataset().getSopClassUidCached());
		}
		return classes;
	}

	/** Waits for a showing dialog holding a component of the class, or (null) a review dialog with an OK button. */
	static Component find(Class<?> type) throws Exception {
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(200))
			for (Window w : Window.getWindows())
				if (w.isShowing()) {
					Component c = type == null ? ok(w) : child(w, type);
					if (c != null)
						return c;
				}
		throw new IllegalStateException("no dialog");
	}

	static Component ok(Window w) {
		try {
			w.getClass().getDeclaredField("okButton");
			return w.getClass().getSimpleName().matches("DicomizationDialog|PdfForm") ? w : null;
		} catch (NoSuchFieldException e) {
			return null;
		}
	}

	static Component child(Container c, Class<?> type) {
		for (Component k : c.getComponents()) {
			Component f = type.isInstance(k) ? k : k instanceof Container ? child((Container) k, type) : null;
			if (f != null)
				return f;
		}
		return null;
	}
}
