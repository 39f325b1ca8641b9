package app.viewer;

import static app.viewer.ViewToolsMoreTest.*;
import static app.viewer.ViewToolsTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import it.drarivo.imageviewer.display.ImageDisplayPanel;
import testutil.DicomFiles;
import testutil.ExportStudy;

/** Job 21 (measurement values, annotations) and job 19 (soften/sharpen/unsharp) on ViewToolsTest's CT ramp (value 10*x, 0.5 mm pixels). */
@TestMethodOrder(org.junit.jupiter.api.MethodOrderer.OrderAnnotation.class)
class MeasureToolsTest {

	@BeforeAll
	static void load() throws Exception {
		loadCtSeries(Map.of("enableLocalFileLoad", "true"));
	}

	static <T> T last(Class<T> c) {
		T t = null;
		for (Object o : img().getOverlayItems())
			if (c.isInstance(o))
				t = c.cast(o);
		return t;
	}

	/** A left press (clicks 1 or 2), release or move at image-relative screen coordinates. */
	static void click(ImageDisplayPanel p, int id, int x, int y, int clicks) throws Exception {
		SwingUtilities.invokeAndWait(() -> p.dispatchEvent(new MouseEvent(p, id, System.currentTimeMillis(), id == MouseEvent.MOUSE_PRESSED
				? InputEvent.BUTTON1_DOWN_MASK : 0, p.getOffsetX() + x, p.getOffsetY() + y, clicks, false, id == MouseEvent.MOUSE_MOVED ? 0 : 1)));
	}

	/** On a 200x200 image (3x3 kernels) holding one pixel of 20000 on 0: soften spreads it as a 3x3 mean, sharpen (9 minus the
	 * 8 neighbours) clamps it at the top and its neighbours at 0, unsharp mask adds its difference from the mean; reset restores it. */
	@Test
	@Order(Integer.MAX_VALUE)
	void softenSharpenUnsharp() throws Exception {
		short[] px = new short[200 * 200];
		px[100 * 200 + 100] = 20000;
		String uid = "1.2.826.0.1.3680043.9.7514.181";
		ExportStudy.load(viewer, new File[] { DicomFiles.write(Files.createTempDirectory("f").toFile(), "FILTER^TEST", uid, uid + ".1", uid + ".1.1", 200, 200, px) });
		Study s = LoadLocalFilesTest.await(uid, 1);
		ExportStudy.waitFor(() -> {
			SwingUtilities.invokeAndWait(() -> viewer.getDisplayManager().selectPanelShowingSeries(s.getSeries(0)));
			return viewer.getDisplayManager().getSelectedStudy() == s;
		}, 20);
		int top = (int) ((65535 - img().getWindowOffset()) / img().getWindowScale());
		int[][] expect = { { 2222, 2222, 0 }, { top, 0, 0 }, { 37778, 0, 0 } }; // at (100,100), (101,101), (102,100)
		String[] f = { "imageSoften", "imageSharpen", "imageUnsharpMask" };
		for (int i = 0; i < 3; i++) {
			act(f[i]);
			assertArrayEquals(expect[i], new int[] { value(100, 100), value(101, 101), value(102, 100) }, f[i]);
			act("imageResetEnhancements");
			assertEquals(20000, value(100, 100));
		}
	}

	/** The stored value at (x, y) of the image under the display LUT, filters included. */
	static int value(int x, int y) throws Exception {
		return edt(() -> (int) Math.round((((java.awt.image.RenderedImage) img().getLutOp().getSourceObject(0)).getData().getSample(x, y, 0)
				- img().getWindowOffset()) / img().getWindowScale()));
	}

	/** With two series of the study side by side, pressing the 3-D cursor on a point of one puts a yellow cross on the same point
	 * of the other until release. */
	@Test
	@Order(Integer.MAX_VALUE - 1)
	void cursor3D() throws Exception {
		Series first = loadSecondSeries();
		ImageDisplayPanel p = shown(s -> s == first), q = shown(s -> s != first);
		act("imageToolAssocCursor3DToLeftMouseBtn");
		float z = p.getZoomFactor();
		int x = Math.round(10.5f * z), y = Math.round(5.5f * z);
		assertFalse(yellow(q, q.getOffsetX() + 10.5f * q.getZoomFactor(), q.getOffsetY() + 5.5f * q.getZoomFactor()));
		click(p, MouseEvent.MOUSE_PRESSED, x, y, 1);
		float u = x / z * q.getZoomFactor() + q.getOffsetX(), v = y / z * q.getZoomFactor() + q.getOffsetY();
		assertTrue(yellow(q, u, v));
		click(p, MouseEvent.MOUSE_RELEASED, x, y, 1);
		assertFalse(yellow(q, u, v));
	}

	/** Loads a second 3-image series of the study and shows both side by side; returns the first. */
	static Series loadSecondSeries() throws Exception {
		File dir = Files.createTempDirectory("ct2").toFile();
		File[] files = new File[3];
		for (int i = 0; i < 3; i++) {
			files[i] = writeCt(new File(dir, "ct" + i + ".dcm"), i + 1);
			Files.write(files[i].toPath(), new String(Files.readAllBytes(files[i].toPath()), "ISO-8859-1").replace("7514.18.1", "7514.18.2").getBytes("ISO-8859-1"));
		}
		Series first = img().getSeries();
		ExportStudy.load(viewer, files);
		ExportStudy.waitFor(() -> first.getStudy().getSeries().size() == 2, 20);
		ActionManager2.performAction(viewer.getActionManager().getAction("displayChangeMode"), viewer.getScreens().get(0), "seriesTiling_1x2");
		return first;
	}

	static ImageDisplayPanel shown(java.util.function.Predicate<Series> s) throws Exception {
		return edt(() -> ExportStudy.find(it.drarivo.imageviewer.display.ImageDisplayPanel2.class, q -> q.getDisplayedImage() != null
				&& s.test(q.getDisplayedImage().getSeries())).get(0));
	}

	/** A yellow pixel on the horizontal arm of a cross centred at (x, y). */
	static boolean yellow(ImageDisplayPanel q, float x, float y) throws Exception {
		java.awt.image.BufferedImage b = edt(() -> q.getComponentImage());
		for (int dy = -1; dy <= 1; dy++) {
			int c = b.getRGB((int) x + 5, (int) y + dy);
			if ((c & 0xff0000) > 0xc00000 && (c & 0xff00) > 0xc000 && (c & 0xff) < 0x60)
				return true;
		}
		return false;
	}

	/** Vertical H/V distance of 200 screen pixels, rectangle area with mean/SD of the ramp pixels it covers, ellipse area; 0.5 mm pixels. */
	@Test
	void hvDistanceAndAreas() throws Exception {
		ImageDisplayPanel p = panel();
		float z = p.getZoomFactor();
		ViewerSettings.getInstance().setMeasHvDistDefaultMode(0);
		act("imageToolAssocMeasHVDistanceToLeftMouseBtn");
		drag(p, 50, 50, 150, 250);
		assertEquals(200 / z * 0.5, last(MeasureHvDistance.class).getScaledDistance(), 1e-6);
		int x0 = Math.round(2.5f * z), y0 = Math.round(4.5f * z), x1 = Math.round(12.9f * z), y1 = Math.round(14.9f * z), x2 = Math.round(22.9f * z);
		act("imageToolAssocMeasAreaToLeftMouseBtn");
		drag(p, x0, y0, x1, y1);
		RectangleMeasure r = last(RectangleMeasure.class);
		assertEquals((x1 - x0) / z * (y1 - y0) / z * 0.25, r.getArea(), 1e-3);
		assertEquals(65, (r.getMeanValue() - img().getWindowOffset()) / img().getWindowScale(), 1e-6); // columns 2..11
		assertEquals(10 * Math.sqrt(99 / 12.0), r.getStdDev() / img().getWindowScale(), 1e-3);
		act("imageToolAssocMeasAreaEllipseToLeftMouseBtn");
		drag(p, x0, y0, x2, y1);
		assertEquals(Math.PI / 4 * (x2 - x0) / z * (y1 - y0) / z * 0.25, last(EllipseMeasurement.class).getPhysicalArea(), 1e-3);
	}

	/** An H/V distance moved by its body against the top edge of the 32-pixel image keeps its shape: saved to a presentation
	 * state and read back, it measures what it showed before the move. */
	@Test
	void hvDistanceMovedToTheEdgeKeepsItsLength() throws Exception {
		double[] mm = edt(() -> {
			MeasureHvDistance m = new MeasureHvDistance(img());
			m.setEndpoints(10, 10, 20, 30); // vertical: 20 pixels, 10 mm
			m.translateBy(0, -15); // the body dragged up, 10 pixels of it possible
			DicomPresentationState ps = new DicomPresentationState();
			m.onChange(ps);
			MeasureHvDistance back = new MeasureHvDistance(img());
			back.importDxf((GraphicLayer) ps.findGraphicAnnotations(img().getDataset().getSopInstanceUidCached(), img().getIndex() + 1).get(0));
			return new double[] { m.getScaledDistance(), back.getScaledDistance() };
		});
		assertEquals(10, mm[0], 1e-6);
		assertEquals(10, mm[1], 1e-6);
	}

	/** Angle A between rays up and right of a vertex is 90; angle B between a horizontal and a 45-degree line is 45 (180-45 supplementary);
	 * distance+angles gives each segment's length in mm and 90 degrees between them. */
	@Test
	void angles() throws Exception {
		ImageDisplayPanel p = panel();
		float z = p.getZoomFactor();
		act("imageToolAssocMeasAngleAToLeftMouseBtn");
		drag(p, 100, 50, 100, 150);
		drag(p, 200, 150, 200, 150);
		assertEquals(90, last(AngleTool.class).getAngleA(), 1e-3);
		act("imageToolAssocMeasAngleBToLeftMouseBtn");
		drag(p, 50, 50, 150, 50);
		drag(p, 50, 100, 150, 200);
		assertEquals(45, last(AngleTool.class).getAngleA(), 1e-3);
		assertEquals(135, last(AngleTool.class).getAngleB(), 1e-3);
		ViewerSettings.getInstance().setMeasDistAndAnglesNumOfSegm(2);
		act("imageToolAssocMeasDistAndAnglesToLeftMouseBtn");
		drag(p, 50, 300, 250, 300);
		drag(p, 100, 100, 100, 250);
		DistAnglesTool d = last(DistAnglesTool.class);
		assertTrue(d.isEnabled());
		assertEquals(200 / z * 0.5, d.getSegments().get(0).getLength(), 1e-6);
		assertEquals(150 / z * 0.5, d.getSegments().get(1).getLength(), 1e-6);
		assertEquals(90, d.getSegments().get(0).getAngles().get(0).getFirstAngle(), 1e-6);
	}

	/** The density tool reads the pixel under the pointer while the button is down: column 10 of the ramp, 100 HU; release clears it. */
	@Test
	void density() throws Exception {
		ImageDisplayPanel p = panel();
		float z = p.getZoomFactor();
		act("imageToolAssocMeasDensityToLeftMouseBtn");
		click(p, MouseEvent.MOUSE_PRESSED, (int) (10.5 * z), (int) (5.5 * z), 1);
		String t = p.getCursorText();
		assertTrue(t.endsWith(") 100 HU"), t);
		click(p, MouseEvent.MOUSE_RELEASED, (int) (10.5 * z), (int) (5.5 * z), 1);
		assertEquals("", p.getCursorText());
	}

	/** Line, freehand, rectangle and ellipse drawn by a drag, and a polyline of three clicks ended by a double click, are stored
	 * on the image where they were drawn. */
	@Test
	void annotations() throws Exception {
		ImageDisplayPanel p = panel();
		String[][] kinds = { { "Line", "POLYLINE_SEGMENT" }, { "FreeHand", "POLYLINE_FREEHAND" }, { "Rectangle", "POLYLINE_RECTANGLE" }, { "Ellipse", "ELLIPSE" } };
		for (String[] k : kinds) {
			act("imageToolAssocAnnot" + k[0] + "ToLeftMouseBtn");
			drag(p, 60, 60, 160, 120);
			EditTool a = last(EditTool.class);
			assertTrue(a.getName().startsWith(k[1]) && a.isEnabled(), k[0]);
			assertTrue(hit(p, a, k[0].length() > 8 ? 60 : 110, 90), k[0]); // on the line / on the left side
			assertFalse(hit(p, a, 110, 250), k[0]);
		}
		act("imageToolAssocAnnotPolylineToLeftMouseBtn");
		int[][] pts = { { 290, 220, 1 }, { 340, 220, 1 }, { 340, 300, 1 }, { 340, 300, 2 } }; // inside the 32-pixel image at zoom 11
		for (int[] c : pts) {
			click(p, MouseEvent.MOUSE_MOVED, c[0], c[1], 0);
			click(p, MouseEvent.MOUSE_PRESSED, c[0], c[1], c[2]);
			click(p, MouseEvent.MOUSE_RELEASED, c[0], c[1], 1);
		}
		PolylineShape l = last(PolylineShape.class);
		assertTrue(l.getMode() == 1 && l.isEnabled());
		assertTrue(hit(p, l, 315, 220));
		assertTrue(hit(p, l, 340, 260));
		assertFalse(hit(p, l, 310, 280));
	}

	static boolean hit(ImageDisplayPanel p, EditTool a, int x, int y) {
		return a.hitTest(p.getOffsetX() + x, p.getOffsetY() + y, p.getOffsetX(), p.getOffsetY(), p.getZoomFactor());
	}
}
