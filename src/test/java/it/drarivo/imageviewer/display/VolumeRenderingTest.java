package it.drarivo.imageviewer.display;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Map;

import javax.swing.Action;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.jogamp.opengl.awt.GLCanvas;

import app.viewer.ActionManager2;
import app.viewer.ViewerFrame;
import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.ViewerHarness;
import testutil.VolumeDicom;
import vtk.vtkCoordinate;
import vtk.vtkImageData;
import vtk.vtkRenderer;
import vtk.vtkVolume;
import vtk.vtkVolumeProperty;

/** Job 25: imagePerformVolumeRendering ray-casts the selected series; its snapshot is written as PNG and read back. */
class VolumeRenderingTest {

	static VolumeRenderingPanel vr;
	static Robot robot;

	@BeforeAll
	static void openVolumeRendering() throws Exception {
		ImageViewer v = ViewerHarness.start(Map.of("enableLocalFileLoad", "true"));
		robot = new Robot();
		File dir = VolumeDicom.write(16, 12, (x, y, z) -> x >= 4 && x < 12 && y >= 4 && y < 12 && z >= 3 && z < 9 ? 1000 : 0);
		ViewerFrame f = v.getScreens().get(0);
		ImageDisplayPanel2 p = MprTest.loadVolume(v, dir);
		// the layout changes while the rendering sets up with its canvas hidden: the window is made
		// smaller, and gets its size back once the canvas hides
		java.awt.Window w = f.getWindow();
		java.awt.Dimension full = w.getSize();
		AWTEventListener restore = e -> {
			if (e.getID() == ComponentEvent.COMPONENT_HIDDEN && e.getSource() instanceof GLCanvas) {
				w.setSize(full);
				w.validate();
			}
		};
		Toolkit.getDefaultToolkit().addAWTEventListener(restore, AWTEvent.COMPONENT_EVENT_MASK);
		SwingUtilities.invokeAndWait(() -> {
			w.setSize(full.width - 300, full.height - 200);
			w.validate();
			v.getDisplayManager().setSelectedPanel(p);
			ActionManager2.performAction(v.getActionManager().getAction("imagePerformVolumeRendering"), f.getWindow(), "");
		});
		for (int i = 0; i < 300 && (vr == null || !vr.getRenderPanel().getRenderer().isInitialized()); i++) {
			Thread.sleep(200);
			SwingUtilities.invokeAndWait(() -> vr = MprTest.find(f.getWindow(), VolumeRenderingPanel.class));
		}
		assertNotNull(vr, "no volume rendering panel");
		Toolkit.getDefaultToolkit().removeAWTEventListener(restore);
		int[] size = new int[1]; // the GL window is realized a moment after the panel shows
		for (int i = 0; i < 50 && size[0] == 0; i++) {
			Thread.sleep(200);
			SwingUtilities.invokeAndWait(() -> size[0] = vr.getRenderPanel().getView().getRenderer2().GetSize()[0]);
		}
	}

	/**
	 * The ray-cast mapper gets the built 16x16x12 volume with the box's intensity; the PNG snapshot
	 * (vtkPNGWriter, read back) has the view's size and shows the rendered box (not all black).
	 */
	@Test
	void rayCastsTheVolumeAndSnapshotsIt() throws Exception {
		VolumeRenderer r = vr.getRenderPanel().getRenderer();
		int[] dims = new int[3];
		double[] range = new double[2];
		BufferedImage[] img = new BufferedImage[1];
		SwingUtilities.invokeAndWait(() -> {
			vtkImageData in = (vtkImageData) r.getMapper().GetInput();
			System.arraycopy(in.GetDimensions(), 0, dims, 0, 3);
			System.arraycopy(in.GetScalarRange(), 0, range, 0, 2);
		});
		// the GL window is realized a moment after the panel shows
		for (int i = 0; i < 50 && img[0] == null; i++) {
			Thread.sleep(200);
			SwingUtilities.invokeAndWait(() -> img[0] = r.captureScreenshot());
		}
		assertArrayEquals(new int[] { 16, 16, 12 }, dims);
		assertTrue(range[1] - range[0] > 100, "box intensity in the volume");
		assertNotNull(img[0], "PNG snapshot");
		assertEquals(vr.getRenderPanel().getWidth(), img[0].getWidth(), 2);
		int lit = 0; // right of the orientation cube (left fifth)
		for (int y = 0; y < img[0].getHeight(); y++)
			for (int x = img[0].getWidth() / 4; x < img[0].getWidth(); x++)
				lit += (img[0].getRGB(x, y) & 0xffffff) != 0 ? 1 : 0;
		assertTrue(lit > 100, "rendered box in the PNG: " + lit);
	}

	/** The rendering fills its panel on screen: none of it shows the grey of the panel behind the GL canvas. */
	@Test
	void renderingFillsItsPanelOnScreen() throws Exception {
		BufferedImage[] shot = new BufferedImage[1];
		for (int i = 0; i < 25 && (shot[0] == null || greyBehind(shot[0]) > 0); i++) {
			Thread.sleep(200);
			SwingUtilities.invokeAndWait(() -> {
				Component c = vr.getRenderPanel();
				shot[0] = robot.createScreenCapture(new Rectangle(c.getLocationOnScreen(), c.getSize()));
			});
		}
		assertEquals(0, greyBehind(shot[0]), "pixels of the panel behind the rendering");
	}

	/** The pixels of the screen capture in the grey (76, 76, 76) of the panel that holds the GL canvas. */
	static int greyBehind(BufferedImage b) {
		int n = 0;
		for (int y = 0; y < b.getHeight(); y++)
			for (int x = 0; x < b.getWidth(); x++)
				n += (b.getRGB(x, y) & 0xffffff) == 0x4c4c4c ? 1 : 0;
		return n;
	}

	/** The default preset is loaded at start; choosing "CT Bone" in the toolbar's list sets its colour and opacity points on the volume. */
	@Test
	void presetChoiceSetsTheTransferFunctions() throws Exception {
		VolumeRenderer r = vr.getRenderPanel().getRenderer();
		assertEquals("CT-Chest-Contrast-Enhanced.vvt", r.getWindowLevel().getFileName());
		double[] got = new double[4];
		SwingUtilities.invokeAndWait(() -> {
			javax.swing.JComboBox<?> c = MprTest.find(vr.getToolbar(), javax.swing.JComboBox.class);
			for (int i = 0; i < c.getItemCount(); i++)
				if (c.getItemAt(i).toString().equals("CT Bone"))
					c.setSelectedIndex(i);
			vtkVolumeProperty p = ((vtkVolume) vr.getRenderPanel().getView().getRenderer2().GetVolumes().GetItemAsObject(0)).GetProperty();
			double s = r.getVolumeData().getIntensityScale(), o = r.getVolumeData().getIntensityOffset();
			got[0] = p.GetScalarOpacity().GetValue(100 * s + o);
			got[1] = p.GetScalarOpacity().GetValue(300 * s + o);
			System.arraycopy(p.GetRGBTransferFunction().GetColor(1000 * s + o), 0, got, 2, 2);
		});
		assertEquals("CT-Bone.vvt", r.getWindowLevel().getFileName());
		assertArrayEquals(new double[] { 0, 0.5, 1, 1 }, got, 1e-3);
	}

	/** With the crop box shown, dragging its right face handle half-way to the left crops the volume there (front view, zoomed in). */
	@Test
	void dragOfTheCropBoxCropsTheVolume() throws Exception {
		VolumeRenderer r = vr.getRenderPanel().getRenderer();
		VolumeViewer view = vr.getRenderPanel().getView();
		Component c = view.getCanvas();
		int[] at = new int[3];
		SwingUtilities.invokeAndWait(() -> {
			r.resetCoronalView(true);
			view.setContrast(12);
			Action a = vr.getActions().getAction("vol3DToggleShowCropBox");
			a.putValue(Action.SELECTED_KEY, Boolean.TRUE);
			a.actionPerformed(new ActionEvent(c, ActionEvent.ACTION_PERFORMED, ""));
			vtkRenderer ren = view.getRenderer2();
			double[] b = ((vtkVolume) ren.GetVolumes().GetItemAsObject(0)).GetBounds();
			vtkCoordinate w = new vtkCoordinate();
			w.SetValue(b[1], (b[2] + b[3]) / 2, (b[4] + b[5]) / 2);
			int[] d = w.GetComputedDisplayValue(ren).clone();
			w.SetValue(b[0], (b[2] + b[3]) / 2, (b[4] + b[5]) / 2);
			at[0] = d[0];
			at[1] = c.getHeight() - 1 - d[1];
			at[2] = Math.abs(d[0] - w.GetComputedDisplayValue(ren)[0]);
		});
		mouse(c, MouseEvent.MOUSE_MOVED, at[0], at[1]);
		mouse(c, MouseEvent.MOUSE_PRESSED, at[0], at[1]);
		mouse(c, MouseEvent.MOUSE_DRAGGED, at[0] - at[2] / 4, at[1]);
		mouse(c, MouseEvent.MOUSE_DRAGGED, at[0] - at[2] / 2, at[1]);
		mouse(c, MouseEvent.MOUSE_RELEASED, at[0] - at[2] / 2, at[1]);
		double[] planes = new double[7];
		SwingUtilities.invokeAndWait(() -> {
			System.arraycopy(r.getMapper().GetCroppingRegionPlanes(), 0, planes, 0, 6);
			planes[6] = r.getMapper().GetCropping();
		});
		assertEquals(1, planes[6], "cropping on");
		assertArrayEquals(new double[] { 0, 7.5, 0, 15, 0, 22 }, Arrays.copyOf(planes, 6), 1, "x cropped at about half the 15 mm");
	}

	static void mouse(Component c, int id, int x, int y) throws Exception {
		SwingUtilities.invokeAndWait(() -> c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), id == MouseEvent.MOUSE_MOVED ? 0 : InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1)));
	}
}
