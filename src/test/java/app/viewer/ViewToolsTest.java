package app.viewer;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.ViewerHarness;
import testutil.ExportStudy;

/** Jobs 16-23: viewing and image tools, run through KeyBinding action IDs on a loaded 3-image CT series. */
class ViewToolsTest {

	static ImageViewer viewer;

	@BeforeAll
	static void load() throws Exception {
		loadCtSeries(Map.of("enableLocalFileLoad", "true", "windowLevelPreset_CT_0", "100,100", "windowLevelPreset_CT_0_descr", "CT test"));
	}

	/** Starts the viewer with the given parameters and shows the 3-image CT ramp series. */
	static void loadCtSeries(Map<String, String> params) throws Exception {
		viewer = ViewerHarness.start(params);
		File dir = Files.createTempDirectory("ct").toFile();
		File[] files = new File[3];
		for (int i = 0; i < 3; i++)
			files[i] = writeCt(new File(dir, "ct" + i + ".dcm"), i + 1);
		ExportStudy.load(viewer, files);
		ExportStudy.waitFor(() -> viewer.getDisplayManager().getSelectedImage() != null, 30);
	}

	static void act(String id) {
		// The action runs with an empty command string.
		ActionManager2.performAction(viewer.getActionManager().getAction(id), viewer.getScreens().get(0), "");
	}

	static <T> T edt(java.util.concurrent.Callable<T> c) throws Exception {
		// A holder for the result written on the event thread. Checked exceptions are wrapped, so
		// invokeAndWait reports them as an InvocationTargetException.
		Object[] r = new Object[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				r[0] = c.call();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		@SuppressWarnings("unchecked") T t = (T) r[0];
		return t;
	}

	static DicomImage img() {
		return viewer.getDisplayManager().getSelectedImage();
	}

	static int renderedPixel(int x) throws Exception {
		// Band 0 at row 0. Every row is the same ramp, so x alone gives the value 10*x.
		return edt(() -> img().getRenderedImage().getData().getSample(x, 0, 0));
	}

	/** Job 16: displayChangeMode with a series tiling command re-grids the study panel. */
	@Test
	void job16SeriesTiling() throws Exception {
		ActionManager2.performAction(viewer.getActionManager().getAction("displayChangeMode"), viewer.getScreens().get(0), "seriesTiling_1x2");
		it.drarivo.imageviewer.display.DisplayItem sp = viewer.getDisplayManager().getSelectedSeriesPanel();
		assertEquals(1, sp.getTilingRows());
		assertEquals(2, sp.getTilingCols());
		assertEquals(2, sp.getPanelCount());
		ActionManager2.performAction(viewer.getActionManager().getAction("displayChangeMode"), viewer.getScreens().get(0), "seriesTiling_1x1");
		assertEquals(1, sp.getPanelCount());
	}

	/** Job 16: image tiling 2x3 of the series panel paints 2 rows of 3 cells: the 3 images fill the top row, the bottom row stays empty. */
	@Test
	void job16ImageTiling() throws Exception {
		ActionManager2.performAction(viewer.getActionManager().getAction("displayChangeModeSeriesPanel"), viewer.getScreens().get(0), "imageTiling_2x3");
		int[][] grey = edt(() -> {
			java.awt.image.BufferedImage b = painted(viewer.getDisplayManager().getSelectedStudyPanel());
			int[][] r = new int[2][3];
			for (int row = 0; row < 2; row++)
				for (int col = 0; col < 3; col++)
					r[row][col] = b.getRGB((2 * col + 1) * b.getWidth() / 6, (2 * row + 1) * b.getHeight() / 4) & 0xff;
			return r;
		});
		// Tiling is reset before the assertions, so a failure does not leave the panel at 2x3.
		ActionManager2.performAction(viewer.getActionManager().getAction("displayChangeModeSeriesPanel"), viewer.getScreens().get(0), "imageTiling_1x1");
		for (int col = 0; col < 3; col++) {
			assertTrue(grey[0][col] > 50, "image in top cell " + col);
			assertEquals(0, grey[1][col], "empty bottom cell " + col);
		}
	}

	/** Job 17: displayApplyHangStep hangs the CT study by the step of the protocol whose rule matches modality CT. */
	@Test
	void job17HangStep() throws Exception {
		ActionManager2.performAction(viewer.getActionManager().getAction("displayApplyHangStep"), viewer.getScreens().get(0), "CT Hanging Protocol\\Step 1");
		ExportStudy.waitFor(() -> viewer.getDisplayManager().getSeriesPanelsForStudy(img().getSeries().getStudy()).stream()
				.anyMatch(sp -> sp.getCurrentStep() != null && "CT".equals(sp.getCurrentStep().getProtocol().getModality())), 20);
	}

	/** Job 18: next/previous frame move through the series. */
	@Test
	void job18NextFrame() throws Exception {
		DicomImage first = img();
		act("navigateNextFrameSelSeries");
		// An empty task queued behind the action lets pending event-thread work finish first.
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals(first.getSeries().getImages().indexOf(first) + 1, first.getSeries().getImages().indexOf(img()));
		act("navigatePreviousFrameSelSeries");
		assertSame(first, img());
	}

	/** Job 19: the dataset's window 300/150 maps value 100 to grey 85; the CT preset 100/100 of the launch file re-renders it; invert flips it; zoom in enlarges. */
	@Test
	void job19WindowInvertZoom() throws Exception {
		// Window centre 150, width 300 starts at 0, so value 100 (x = 10) maps to 100 * 255 / 300
		// = 85.
		assertEquals(85, renderedPixel(10));
		assertEquals(300, img().getDisplayWidth());
		assertEquals("CT", ViewerSettings.getInstance().getWindowLevelPresets().findByDescription("CT test").getModality());
		act("imageApplyNextWinLevelPreset");
		assertEquals(100, img().getWindowWidth());
		int grey = renderedPixel(10);
		assertNotEquals(85, grey);
		act("imageInvert");
		assertEquals(255 - grey, renderedPixel(10));
		act("imageResetContrast");
		float zoom = viewer.getDisplayManager().getSelectedPanel().getZoomFactor();
		act("imageZoomIn");
		assertTrue(viewer.getDisplayManager().getSelectedPanel().getZoomFactor() > zoom);
	}

	/** Job 19: with the window/level tool chosen, its preset combo lists the launch file's CT preset for the CT shown. */
	@Test
	void job19WindowLevelPanelListsCtPreset() throws Exception {
		act("imageToolAssocWindowLevelToLeftMouseBtn");
		ExportStudy.waitFor(() -> edt(() -> !ExportStudy.find(javax.swing.JComboBox.class, c -> SwingUtilities.getAncestorOfClass(WindowLevelPanel.class, c) != null
				&& java.util.stream.IntStream.range(0, c.getItemCount()).anyMatch(i -> "CT test".equals(String.valueOf(c.getItemAt(i))))).isEmpty()), 20);
	}

	/** Job 20: the grid toggle draws a grid over the displayed image. */
	@Test
	void job20Grid() throws Exception {
		// The grid is turned off first, so the baseline does not depend on a grid left on.
		act("imageTurnOffGrid");
		int[] off = snapshot();
		act("imageToggleGrid");
		assertTrue(ViewerSettings.getInstance().isGridEnabled());
		assertFalse(java.util.Arrays.equals(off, snapshot()));
		act("imageToggleGrid");
		assertArrayEquals(off, snapshot());
	}

	static int[] snapshot() throws Exception {
		return edt(() -> {
			java.awt.image.BufferedImage b = painted(viewer.getDisplayManager().getSelectedPanel());
			return b.getRGB(0, 0, b.getWidth(), b.getHeight(), null, 0, b.getWidth());
		});
	}

	/** What the component paints, as an image of its size; called on the event thread. */
	static java.awt.image.BufferedImage painted(java.awt.Component p) {
		// paint draws straight into this off-screen RGB image, which has no alpha.
		java.awt.image.BufferedImage b = new java.awt.image.BufferedImage(p.getWidth(), p.getHeight(), java.awt.image.BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = b.getGraphics();
		p.paint(g);
		g.dispose();
		return b;
	}

	/** Job 21: a distance drawn with the left mouse button measures in mm from the pixel spacing. */
	@Test
	void job21Distance() throws Exception {
		act("imageToolAssocMeasDistanceToLeftMouseBtn");
		java.awt.Component p = viewer.getDisplayManager().getSelectedPanel();
		SwingUtilities.invokeAndWait(() -> {
			mouse(p, java.awt.event.MouseEvent.MOUSE_PRESSED, 100, java.awt.event.InputEvent.BUTTON1_DOWN_MASK, 1);
			mouse(p, java.awt.event.MouseEvent.MOUSE_DRAGGED, 150, java.awt.event.InputEvent.BUTTON1_DOWN_MASK, 0);
			mouse(p, java.awt.event.MouseEvent.MOUSE_DRAGGED, 200, java.awt.event.InputEvent.BUTTON1_DOWN_MASK, 0);
			mouse(p, java.awt.event.MouseEvent.MOUSE_RELEASED, 200, 0, 1);
		});
		MeasureLineTool m = (MeasureLineTool) img().getOverlayItems().get(0);
		float zoom = ((it.drarivo.imageviewer.display.ImageDisplayPanel) p).getZoomFactor();
		// A 100-screen-pixel drag is 100/zoom image pixels, within 1. At 0.5 mm pixels the
		// calibrated length is half that.
		assertEquals(100 / zoom, m.getLength(), 1);
		assertEquals(m.getLength() * 0.5, m.getCalibratedLength(), 0.01);
	}

	static void mouse(java.awt.Component p, int id, int x, int mods, int button) {
		// y is always 100; only x, the modifiers and the button vary.
		p.dispatchEvent(new java.awt.event.MouseEvent(p, id, System.currentTimeMillis(), mods, x, 100, 1, false, button));
	}

	/** Job 22: the key-image toggle marks and unmarks the selected image. */
	@Test
	void job22KeyImage() throws Exception {
		// isDiskBacked is read as the key-image flag here. The toggle must flip it, and the
		// series' collected list must follow.
		boolean key = img().isDiskBacked();
		act("imageToggleKeyImageOnSelImage");
		assertEquals(!key, img().isDiskBacked());
		java.util.List<Object> keys = new java.util.ArrayList<>();
		img().getSeries().collectAvailable(keys);
		assertEquals(!key, keys.contains(img()));
	}

	/** Job 22: with images 1 and 3 flagged as key images, view key images shows them, one per cell, side by side. */
	@Test
	void job22ViewKeyImages() throws Exception {
		java.util.Vector<?> images = img().getSeries().getImages();
		for (int i = 0; i < 3; i++)
			((DicomImage) images.get(i)).setDiskFlag(i != 1);
		act("imageViewKeyImagesOfSelStudy");
		it.drarivo.imageviewer.display.MultiImagePanel mp = viewer.getDisplayManager().getSelectedStudyPanel();
		int[] grey = edt(() -> {
			java.awt.image.BufferedImage b = painted(mp);
			// The left and right quarter points are the centres of the two side-by-side cells.
			return new int[] { b.getRGB(b.getWidth() / 4, b.getHeight() / 2) & 0xff, b.getRGB(3 * b.getWidth() / 4, b.getHeight() / 2) & 0xff };
		});
		java.util.List<Object> shown = java.util.Arrays.asList(mp.getPanel(0).getDisplayedImage(), mp.getPanel(1) == null ? null : mp.getPanel(1).getDisplayedImage());
		// Flags are cleared and tiling reset before asserting, so a failure leaves nothing behind.
		for (int i = 0; i < 3; i++)
			((DicomImage) images.get(i)).setDiskFlag(false);
		ActionManager2.performAction(viewer.getActionManager().getAction("displayChangeModeSeriesPanel"), viewer.getScreens().get(0), "imageTiling_1x1");
		assertEquals(java.util.Arrays.asList(images.get(0), images.get(2)), shown);
		assertTrue(grey[0] > 50 && grey[1] > 50, "key images painted in both cells");
	}

	/** Job 23: the DICOM info dialog shows the image's patient data. */
	@Test
	void job23DicomInfo() throws Exception {
		// Runs on its own thread, so this thread can wait for the dialog and dispose it even if
		// the action blocks.
		new Thread(() -> act("imageViewDICOMInfo")).start();
		ExportStudy.waitFor(() -> !ExportStudy.find(it.drarivo.imageviewer.frames.ImageInfoDialog.class, d -> true).isEmpty(), 20);
		ExportStudy.waitFor(() -> edt(() -> ExportStudy.find(javax.swing.text.JTextComponent.class, c -> c.getText().contains("PID18")
				&& SwingUtilities.getWindowAncestor(c) instanceof it.drarivo.imageviewer.frames.ImageInfoDialog).size() > 0), 20);
		SwingUtilities.invokeAndWait(() -> ExportStudy.find(it.drarivo.imageviewer.frames.ImageInfoDialog.class, d -> true).get(0).dispose());
	}

	/** A 32x32 16-bit MONOCHROME2 CT slice, 0.5 mm pixels, explicit VR little endian; pixel value = 10*x. */
	static File writeCt(File f, int n) throws Exception {
		String uid = "1.2.826.0.1.3680043.9.7514.18";
		ByteArrayOutputStream meta = new ByteArrayOutputStream(), ds = new ByteArrayOutputStream();
		el(meta, 0x0002, 0x0001, "OB", new byte[] { 0, 1 });
		// The meta SOP class and instance match (0008,0016) and (0008,0018) below.
		el(meta, 0x0002, 0x0002, "UI", "1.2.840.10008.5.1.4.1.1.2");
		el(meta, 0x0002, 0x0003, "UI", uid + ".1." + n);
		// Explicit VR little endian, which is the layout el writes.
		el(meta, 0x0002, 0x0010, "UI", "1.2.840.10008.1.2.1");
		el(ds, 0x0008, 0x0016, "UI", "1.2.840.10008.5.1.4.1.1.2");
		el(ds, 0x0008, 0x0018, "UI", uid + ".1." + n);
		el(ds, 0x0008, 0x0060, "CS", "CT");
		el(ds, 0x0010, 0x0010, "PN", "TOOLS^TEST");
		el(ds, 0x0010, 0x0020, "LO", "PID18");
		el(ds, 0x0020, 0x000D, "UI", uid);
		el(ds, 0x0020, 0x000E, "UI", uid + ".1");
		el(ds, 0x0020, 0x0013, "IS", "" + n);
		el(ds, 0x0020, 0x0032, "DS", "0\\0\\" + n);
		el(ds, 0x0020, 0x0037, "DS", "1\\0\\0\\0\\1\\0");
		el(ds, 0x0028, 0x0002, "US", us(1));
		el(ds, 0x0028, 0x0004, "CS", "MONOCHROME2");
		el(ds, 0x0028, 0x0010, "US", us(32));
		el(ds, 0x0028, 0x0011, "US", us(32));
		el(ds, 0x0028, 0x0030, "DS", "0.5\\0.5");
		el(ds, 0x0028, 0x0100, "US", us(16));
		// 12 bits are stored with high bit 11, and values are unsigned (pixel representation 0).
		el(ds, 0x0028, 0x0101, "US", us(12));
		el(ds, 0x0028, 0x0102, "US", us(11));
		el(ds, 0x0028, 0x0103, "US", us(0));
		el(ds, 0x0028, 0x1050, "DS", "150");
		el(ds, 0x0028, 0x1051, "DS", "300");
		// The value is 10*x for x = 0..31, at most 310, which fits in 12 bits. Each sample is
		// little endian, low byte first (310 becomes 0x36, 0x01).
		byte[] px = new byte[32 * 32 * 2];
		for (int i = 0; i < 32 * 32; i++)
			px[2 * i] = (byte) (10 * (i % 32));
		for (int i = 0; i < 32 * 32; i++)
			px[2 * i + 1] = (byte) ((10 * (i % 32)) >> 8);
		el(ds, 0x7FE0, 0x0010, "OW", px);
		try (FileOutputStream o = new FileOutputStream(f)) {
			// A 128-byte preamble comes first, then the DICM prefix.
			o.write(new byte[128]);
			o.write("DICM".getBytes(StandardCharsets.US_ASCII));
			ByteArrayOutputStream g = new ByteArrayOutputStream();
			// The group length counts the meta bytes after itself. Only the two low bytes are
			// filled, so the meta must stay under 65536 bytes.
			el(g, 0x0002, 0x0000, "UL", new byte[] { (byte) meta.size(), (byte) (meta.size() >> 8), 0, 0 });
			meta.writeTo(g);
			g.writeTo(o);
			ds.writeTo(o);
		}
		return f;
	}

	static byte[] us(int v) {
		return new byte[] { (byte) v, (byte) (v >> 8) };
	}

	static void el(ByteArrayOutputStream o, int g, int e, String vr, String v) {
		byte[] b = v.getBytes(StandardCharsets.US_ASCII);
		// Values must have even length: UI pads with a NUL and the others with a space, so "PID18"
		// becomes "PID18 ".
		if (b.length % 2 == 1)
			b = (v + (vr.equals("UI") ? "\0" : " ")).getBytes(StandardCharsets.US_ASCII);
		el(o, g, e, vr, b);
	}

	static void el(ByteArrayOutputStream o, int g, int e, String vr, byte[] v) {
		o.writeBytes(new byte[] { (byte) g, (byte) (g >> 8), (byte) e, (byte) (e >> 8) });
		o.writeBytes(vr.getBytes(StandardCharsets.US_ASCII));
		// OB and OW get two reserved bytes and a 4-byte length, with only its 3 low bytes filled.
		// Other VRs get a 2-byte length.
		if (vr.equals("OB") || vr.equals("OW"))
			o.writeBytes(new byte[] { 0, 0, (byte) v.length, (byte) (v.length >> 8), (byte) (v.length >> 16), 0 });
		else
			o.writeBytes(us(v.length));
		o.writeBytes(v);
	}
}
