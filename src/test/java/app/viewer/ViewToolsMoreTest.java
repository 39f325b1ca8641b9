package app.viewer;

import static app.viewer.ViewToolsTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import it.drarivo.imageviewer.display.ImageDisplayPanel;
import testutil.ExportStudy;

/** Jobs 16, 19, 21 (more): pan, magnifier, filters, rotate/flip, shutter, full screen, spine labels, cardio-thoracic ratio,
 * whole-series distance on the 3-image CT ramp series of ViewToolsTest (value = 10*x). */
class ViewToolsMoreTest {

	@BeforeAll
	static void load() throws Exception {
		loadCtSeries(Map.of("enableLocalFileLoad", "true"));
	}

	static ImageDisplayPanel panel() {
		return viewer.getDisplayManager().getSelectedPanel();
	}

	/** Press, drag and release with the left button, in panel coordinates relative to the image origin. */
	static void drag(ImageDisplayPanel p, int x0, int y0, int x1, int y1) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// The offsets make x0..y1 relative to the image origin, so the same call works at any
			// pan.
			int ox = p.getOffsetX(), oy = p.getOffsetY();
			// Press and release carry click count 1, and the drag carries none.
			p.dispatchEvent(new MouseEvent(p, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, ox + x0, oy + y0, 1, false, 1));
			p.dispatchEvent(new MouseEvent(p, MouseEvent.MOUSE_DRAGGED, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, ox + x1, oy + y1, 0, false, 0));
			p.dispatchEvent(new MouseEvent(p, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, ox + x1, oy + y1, 1, false, 1));
		});
	}

	/** The Pan tool on the left button moves the image by the drag distance. */
	@Test
	void pan() throws Exception {
		act("imageToolAssocPanToLeftMouseBtn");
		ImageDisplayPanel p = panel();
		int x = p.getOffsetX(), y = p.getOffsetY();
		SwingUtilities.invokeAndWait(() -> {
			mouse(p, MouseEvent.MOUSE_PRESSED, 100, InputEvent.BUTTON1_DOWN_MASK, 1);
			mouse(p, MouseEvent.MOUSE_DRAGGED, 150, InputEvent.BUTTON1_DOWN_MASK, 0);
			mouse(p, MouseEvent.MOUSE_RELEASED, 150, 0, 1);
		});
		// mouse() keeps y at 100, so only the x offset moves, by 150 - 100 = 50.
		assertEquals(x + 50, p.getOffsetX());
		assertEquals(y, p.getOffsetY());
	}

	/** The Magnifier tool shows a lens of the set size, centred on the screen pixel under the pointer, until release. */
	@Test
	void magnifier() throws Exception {
		act("imageToolAssocMagnifierToLeftMouseBtn");
		ImageDisplayPanel p = panel();
		JLayeredPane lp = edt(() -> p.getRootPane().getLayeredPane());
		int size = ViewerSettings.getInstance().magnifierPixelSize;
		SwingUtilities.invokeAndWait(() -> {
			mouse(p, MouseEvent.MOUSE_PRESSED, 120, InputEvent.BUTTON1_DOWN_MASK, 1);
			mouse(p, MouseEvent.MOUSE_DRAGGED, 130, InputEvent.BUTTON1_DOWN_MASK, 0);
		});
		// The lens is the first component in the drag layer of the panel's root pane.
		JLabel lens = edt(() -> (JLabel) lp.getComponentsInLayer(JLayeredPane.DRAG_LAYER)[0]);
		assertEquals(size, lens.getWidth());
		java.awt.image.BufferedImage shown = (java.awt.image.BufferedImage) ((javax.swing.ImageIcon) lens.getIcon()).getImage();
		// mouse() puts the pointer at (130, 100), so the lens centre must show that same screen
		// pixel.
		assertEquals((int) edt(() -> p.getComponentImage().getRGB(130, 100)), shown.getRGB(size / 2, size / 2));
		SwingUtilities.invokeAndWait(() -> mouse(p, MouseEvent.MOUSE_RELEASED, 130, 0, 1));
		assertNull(lens.getParent());
	}

	static int[] row5() throws Exception {
		// Row 5 covers all 32 columns, first sample of each pixel.
		return edt(() -> img().getRenderedImage().getData().getPixels(0, 5, 32, 1, (int[]) null));
	}

	/** On the x ramp the horizontal-edge filters (Sobel/Prewitt horizontal) give 0 inside the image, the vertical Sobel a constant
	 * non-zero gradient, and the panel paints the filtered rows flat; resetting the enhancements restores the ramp. */
	@Test
	void edgeFilters() throws Exception {
		int[] ramp = row5();
		for (String f : new String[] { "imageSobelHorizontal", "imagePrewittHorizontal" }) {
			act(f);
			// The ramp does not change from row to row, so the horizontal-edge filters give 0 away
			// from the borders, checked at x = 10 and 20.
			assertEquals(0, row5()[10], f);
			assertEquals(0, row5()[20], f);
			ExportStudy.waitFor(ViewToolsMoreTest::flat, 10);
			act("imageResetEnhancements");
			// Each filter is reset before the next one, so they are never stacked.
			assertArrayEquals(ramp, row5());
			ExportStudy.waitFor(() -> !flat(), 10);
		}
		act("imageSobelVertical");
		int[] g = row5();
		// The ramp rises by 10 per column, so the vertical Sobel gives the same value at every
		// inner column.
		assertEquals(g[10], g[20]);
		assertNotEquals(ramp[10], g[10]);
		act("imageResetEnhancements");
		assertArrayEquals(ramp, row5());
	}

	/** Whether the panel paints image pixels (10, 12) and (20, 12) alike, as it does once the x ramp is gone from the rows. */
	static boolean flat() throws Exception {
		ImageDisplayPanel p = panel();
		return edt(() -> {
			java.awt.image.BufferedImage b = p.getComponentImage();
			// Samples at the pixel centres (10.5, 12.5) and (20.5, 12.5) times the zoom, so
			// truncation cannot land on a neighbour pixel.
			int x = p.getOffsetX(), y = p.getOffsetY() + (int) (12.5f * p.getZoomFactor());
			return b.getRGB(x + (int) (10.5f * p.getZoomFactor()), y) == b.getRGB(x + (int) (20.5f * p.getZoomFactor()), y);
		});
	}

	/** Rotating turns the x ramp into a y ramp (row 0 constant), on the panel too; rotating back restores it; a horizontal flip mirrors it. */
	@Test
	void rotateFlip() throws Exception {
		act("imageRotateClockwise");
		// After rotation, row 0 holds one column of the old image, so columns 3 and 20 match.
		assertEquals(renderedPixel(3), renderedPixel(20));
		ExportStudy.waitFor(ViewToolsMoreTest::flat, 10);
		act("imageRotateCounterClockwise");
		// Back in place, column 10 holds value 100, which is grey 85 in the dataset window.
		assertEquals(85, renderedPixel(10));
		act("imageFlipHorizontal");
		// A horizontal flip moves column x to 31 - x, so column 21 now shows the old column 10.
		assertEquals(85, renderedPixel(31 - 10));
		act("imageResetGeomTransforms");
		assertEquals(85, renderedPixel(10));
	}

	/** A rectangular shutter drawn on the image goes on every image of the series and blacks out the image outside it; reset removes it. */
	@Test
	void shutter() throws Exception {
		act("imageToolAssocShutterToLeftMouseBtn");
		ImageDisplayPanel p = panel();
		drag(p, 100, 100, 200, 200);
		for (Object i : img().getSeries().getImages())
			assertEquals("SHUTTER", ((EditTool) ((DicomImage) i).getOverlayItems().get(0)).getName());
		java.awt.image.BufferedImage b = edt(() -> p.getComponentImage());
		// Point 150 lies inside the (100,100)-(200,200) shutter and must not be black. Point 300
		// lies outside it and must be black.
		assertNotEquals(0, b.getRGB(p.getOffsetX() + 150, p.getOffsetY() + 150) & 0xffffff);
		assertEquals(0, b.getRGB(p.getOffsetX() + 300, p.getOffsetY() + 150) & 0xffffff);
		act("imageResetShutter");
		assertTrue(img().getOverlayItems().stream().noneMatch(o -> o instanceof RegionSelection));
		assertNotEquals(0, edt(() -> p.getComponentImage()).getRGB(p.getOffsetX() + 300, p.getOffsetY() + 150) & 0xffffff);
	}

	/** Full screen moves the study's series grid, with the selected image, into a FullScreenFrame; exit puts it back in the viewer window. */
	@Test
	void fullScreen() throws Exception {
		it.drarivo.imageviewer.display.DisplayItem sp = viewer.getDisplayManager().getSelectedSeriesPanel();
		ImageDisplayPanel p = panel();
		DicomImage shown = img();
		act("displayEnterFullScreen");
		assertTrue(edt(() -> SwingUtilities.getWindowAncestor(p)) instanceof it.drarivo.imageviewer.display.FullScreenFrame);
		act("displayExitFullScreen");
		assertTrue(edt(() -> p.isShowing() && SwingUtilities.getWindowAncestor(p) == SwingUtilities.getWindowAncestor(sp)));
		assertSame(shown, p.getDisplayedImage());
	}

	/** Two clicks with the spine label tool make one chain of two marks at the clicked points (0.5 mm pixels), shown on the image. */
	@Test
	void spineLabels() throws Exception {
		act("imageToolAssocSpineLabelToLeftMouseBtn");
		ImageDisplayPanel p = panel();
		float z = p.getZoomFactor();
		// Press and release at one point act as a click.
		drag(p, 100, 100, 100, 100);
		drag(p, 200, 100, 200, 100);
		java.util.ArrayList<SpineChain> chains = img().getSeries().getStudy().getSpineLabels();
		assertEquals(1, chains.size());
		SpineChain c = chains.get(0);
		assertEquals(2, c.size());
		// Screen coordinates become image pixels as (int)(screen / zoom), at 0.5 mm per pixel. At
		// zoom 2 the marks are (100 - 50) * 0.5 = 25 mm apart.
		assertEquals(((int) (200 / z) - (int) (100 / z)) * 0.5, c.getMark(1).getPosition()[0] - c.getMark(0).getPosition()[0], 1e-6);
		assertEquals((int) (100 / z) * 0.5, c.getMark(0).getPosition()[1], 1e-6);
		assertEquals(2, (int) edt(() -> {
			// The panel is rendered before its link hits are read.
			p.getComponentImage();
			return p.getLinks().get(0).getHits().size();
		}));
	}

	/** With "apply to whole series" on, a distance drawn on one image is put on every image of the series. */
	@Test
	void distanceOnWholeSeries() throws Exception {
		ViewerSettings.getInstance().setApplyToWholeSeries(true);
		act("imageToolAssocMeasDistanceToLeftMouseBtn");
		drag(panel(), 50, 300, 150, 300);
		// The setting is turned back off at once, because the ViewerSettings instance is shared by
		// later tests.
		ViewerSettings.getInstance().setApplyToWholeSeries(false);
		for (Object i : img().getSeries().getImages())
			assertEquals(1, ((DicomImage) i).getOverlayItems().stream().filter(o -> o instanceof MeasureLineTool).count());
	}

	/** Two horizontal distances of 100 and 200 screen pixels give a cardio-thoracic ratio of 50.0%. */
	@Test
	void cardioThoracicRatio() throws Exception {
		ViewerSettings.getInstance().setMeasHvDistDefaultMode(1);
		act("imageToolAssocMeasHVDistanceToLeftMouseBtn");
		ImageDisplayPanel p = panel();
		// Both lines are drawn at one zoom, so the ratio is 100 / 200 = 50.0% whatever the scale.
		drag(p, 50, 100, 150, 100);
		drag(p, 50, 200, 250, 200);
		// The result comes up in a JOptionPane, which would block the calling thread. The action
		// therefore runs on its own thread, and the dialog is found and disposed from here.
		new Thread(() -> act("imageMeasCTRSelImage")).start();
		ExportStudy.waitFor(() -> edt(() -> ExportStudy.find(javax.swing.JOptionPane.class, o -> String.valueOf(o.getMessage()).contains("ratio: 50.0%")).size() == 1), 20);
		SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(ExportStudy.find(javax.swing.JOptionPane.class, o -> true).get(0)).dispose());
	}
}
