package app.viewer;

import static app.viewer.ViewToolsTest.el;
import static app.viewer.ViewToolsTest.us;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.ViewerHarness;
import it.drarivo.imageviewer.display.MultiImagePanel;
import testutil.ExportStudy;

/** Job 18 (cine): on a 4-frame image, play moves the shown frame on; stop ends the looping movie. */
class ViewCineTest {

	@Test
	void cinePlayAdvancesFrame() throws Exception {
		ImageViewer viewer = ViewerHarness.start(Map.of("enableLocalFileLoad", "true"));
		ExportStudy.load(viewer, new File[] { writeMultiFrame(new File(Files.createTempDirectory("cine").toFile(), "mf.dcm")) });
		ExportStudy.waitFor(() -> viewer.getDisplayManager().getSelectedImage() != null, 30);
		// Each of the 4 frames counts as one image of the series.
		ExportStudy.waitFor(() -> viewer.getDisplayManager().getSelectedImage().getSeries().getImageCount() == 4, 10);
		// An empty task flushes the event queue, so the panels are laid out before they are read.
		javax.swing.SwingUtilities.invokeAndWait(() -> { });
		MultiImagePanel mp = viewer.getDisplayManager().getSelectedStudyPanel();
		DicomImage first = mp.getPanel(0).getCurrentImage();
		assertTrue(first.getSeries().hasCine());
		// act works on ViewToolsTest.viewer, so it must be set first.
		ViewToolsTest.viewer = viewer;
		// Looping, so the 4 frames keep cycling and the movie is still running at the check below.
		ViewToolsTest.act("cineSetLoopModeToLooping");
		ViewToolsTest.act("cinePlayMovieSelSeries");
		// Compared by identity: a new frame is shown as another image object.
		ExportStudy.waitFor(() -> mp.getPanel(0).getCurrentImage() != first, 10);
		assertNotEquals(first.getCurrentFrame(), mp.getPanel(0).getCurrentImage().getCurrentFrame());
		assertTrue(mp.getMovie().isRunning());
		ViewToolsTest.act("cineStopMovieSelSeries");
		ExportStudy.waitFor(() -> !mp.getMovie().isRunning(), 10);
	}

	/** Job 18 (cine): the play-preferences button opens the cine panel. */
	@Test
	void cinePrefsOpens() throws Exception {
		ViewToolsTest.viewer = ViewerHarness.start(Map.of("enableLocalFileLoad", "true"));
		ViewToolsTest.act("cinePlayMoviePrefs");
		ExportStudy.waitFor(() -> !ExportStudy.find(CinePanel.class, c -> true).isEmpty(), 10);
		CinePanel cp = ExportStudy.find(CinePanel.class, c -> true).get(0);
		// Closes the popup.
		javax.swing.SwingUtilities.invokeAndWait(() -> ((com.jidesoft.popup.JidePopup) javax.swing.SwingUtilities.getAncestorOfClass(com.jidesoft.popup.JidePopup.class, cp)).hidePopup());
	}

	/** 8x8, 4 frames 100 ms apart, 16-bit MONOCHROME2, explicit VR little endian. */
	static File writeMultiFrame(File f) throws Exception {
		String uid = "1.2.826.0.1.3680043.9.7514.18.9";
		ByteArrayOutputStream meta = new ByteArrayOutputStream(), ds = new ByteArrayOutputStream(), g = new ByteArrayOutputStream();
		// The SOP class and instance UIDs in the meta group must match those in the dataset.
		el(meta, 0x0002, 0x0002, "UI", "1.2.840.10008.5.1.4.1.1.7.3");
		el(meta, 0x0002, 0x0003, "UI", uid + ".1.1");
		el(meta, 0x0002, 0x0010, "UI", "1.2.840.10008.1.2.1");
		el(ds, 0x0008, 0x0016, "UI", "1.2.840.10008.5.1.4.1.1.7.3");
		el(ds, 0x0008, 0x0018, "UI", uid + ".1.1");
		el(ds, 0x0008, 0x0060, "CS", "OT");
		el(ds, 0x0010, 0x0010, "PN", "CINE^TEST");
		// Frame time of 100 ms. The frame increment pointer below names tag 0018,1063 as
		// little-endian group then element.
		el(ds, 0x0018, 0x1063, "DS", "100");
		el(ds, 0x0020, 0x000D, "UI", uid);
		el(ds, 0x0020, 0x000E, "UI", uid + ".1");
		el(ds, 0x0028, 0x0002, "US", us(1));
		el(ds, 0x0028, 0x0004, "CS", "MONOCHROME2");
		el(ds, 0x0028, 0x0008, "IS", "4");
		el(ds, 0x0028, 0x0009, "AT", new byte[] { 0x18, 0, 0x63, 0x10 });
		el(ds, 0x0028, 0x0010, "US", us(8));
		el(ds, 0x0028, 0x0011, "US", us(8));
		// 16 bits allocated, 12 stored, high bit 11 = stored - 1, unsigned.
		el(ds, 0x0028, 0x0100, "US", us(16));
		el(ds, 0x0028, 0x0101, "US", us(12));
		el(ds, 0x0028, 0x0102, "US", us(11));
		el(ds, 0x0028, 0x0103, "US", us(0));
		// 4 frames × 8 × 8 pixels × 2 bytes = 512 zero bytes.
		el(ds, 0x7FE0, 0x0010, "OW", new byte[4 * 8 * 8 * 2]);
		// The group length is meta's byte count written as its low byte only, so it holds only
		// while meta stays under 256 bytes.
		el(g, 0x0002, 0x0000, "UL", new byte[] { (byte) meta.size(), 0, 0, 0 });
		try (FileOutputStream o = new FileOutputStream(f)) {
			// A 128-byte preamble, then "DICM", as a DICOM file begins.
			o.write(new byte[128]);
			o.write("DICM".getBytes());
			// The group length element is computed last but must come first in group 0002.
			g.writeTo(o);
			meta.writeTo(o);
			ds.writeTo(o);
		}
		return f;
	}
}
