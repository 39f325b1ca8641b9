package it.drarivo.imageviewer.display;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;

import javax.swing.Action;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import app.viewer.ActionManager2;
import app.viewer.ViewerFrame;
import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.ViewerHarness;
import testutil.VolumeDicom;
import vtk.vtkImageData;

/** Job 24: imagePerformMPR reformats the selected series into three planes; the toolbar's thick slab MIP. */
@TestMethodOrder(MethodOrderer.MethodName.class)
class MprTest {

	static MprPanel mpr;
	static ImageDisplayPanel2 axial;

	/** Loads 12 axial 16x16 slices (1 mm pixels, 2 mm apart, study description and time set) with a bright box x 4-11, y 6-9, slices 3-8, and runs the action. */
	@BeforeAll
	static void openMpr() throws Exception {
		ImageViewer v = ViewerHarness.start(Map.of("enableLocalFileLoad", "true"));
		File dir = VolumeDicom.write(16, 12, (x, y, z) -> x >= 4 && x < 12 && y >= 6 && y < 10 && z >= 3 && z < 9 ? 1000 : 0);
		for (File s : dir.listFiles())
			assertEquals(0, new ProcessBuilder("dcmodify", "-nb", "-i", "(0008,1030)=HEAD MPR", "-i", "(0008,0030)=101500", s.getPath()).inheritIO().start().waitFor());
		ViewerFrame f = v.getScreens().get(0);
		axial = loadVolume(v, dir);
		SwingUtilities.invokeAndWait(() -> {
			v.getDisplayManager().setSelectedPanel(axial);
			ActionManager2.performAction(v.getActionManager().getAction("imagePerformMPR"), f.getWindow(), "");
		});
		for (int i = 0; i < 300 && (mpr == null || width(plane(0)) < 2); i++) {
			Thread.sleep(200);
			SwingUtilities.invokeAndWait(() -> mpr = find(f.getWindow(), MprPanel.class));
		}
		assertNotNull(mpr, "no MPR panel");
	}

	/** Loads the slices of dir into the first screen; returns the 2-D panel once it shows them. */
	static ImageDisplayPanel2 loadVolume(ImageViewer v, File dir) throws Exception {
		ViewerFrame f = v.getScreens().get(0);
		SwingUtilities.invokeAndWait(() -> v.getStudyManager().loadLocalDicomFiles(new File[] { dir }, f));
		ImageDisplayPanel2[] p = new ImageDisplayPanel2[1];
		for (int i = 0; i < 150 && (p[0] == null || p[0].getImage() == null); i++) {
			Thread.sleep(200);
			SwingUtilities.invokeAndWait(() -> p[0] = find(f.getWindow(), ImageDisplayPanel2.class));
		}
		return p[0];
	}

	static vtkImageData plane(int i) throws Exception {
		vtkImageData[] d = new vtkImageData[1];
		SwingUtilities.invokeAndWait(() -> d[0] = mpr == null ? null : mpr.getImagePanel().getDisplayComponent().getPlaneWidget(i).GetResliceOutput());
		return d[0];
	}

	static int width(vtkImageData d) {
		return d == null ? 0 : d.GetExtent()[1] - d.GetExtent()[0] + 1;
	}

	/** The size in mm {x, y} of the bright part (above mid-range) of a reformatted plane. */
	static double[] brightMm(vtkImageData d) {
		int[] e = d.GetExtent();
		double[] r = d.GetScalarRange();
		double mid = (r[0] + r[1]) / 2;
		int cols = 0, rows = 0;
		for (int y = e[2]; y <= e[3]; y++)
			for (int x = e[0]; x <= e[1]; x++)
				if (d.GetScalarComponentAsDouble(x, y, 0, 0) > mid) {
					rows++;
					break;
				}
		for (int x = e[0]; x <= e[1]; x++)
			for (int y = e[2]; y <= e[3]; y++)
				if (d.GetScalarComponentAsDouble(x, y, 0, 0) > mid) {
					cols++;
					break;
				}
		return new double[] { cols * d.GetSpacing()[0], rows * d.GetSpacing()[1] };
	}

	/** The grey (image, not reference line or text) pixels of the panel as painted that are brighter than the given level. */
	static int greyPixels(ImageDisplayPanel panel, int above) throws Exception {
		int[] n = new int[1];
		SwingUtilities.invokeAndWait(() -> {
			BufferedImage b = panel.getComponentImage();
			for (int y = 0; y < b.getHeight(); y++)
				for (int x = 0; x < b.getWidth(); x++) {
					int c = b.getRGB(x, y), r = (c >> 16) & 255;
					n[0] += r > above && r == ((c >> 8) & 255) && r == (c & 255) ? 1 : 0;
				}
		});
		return n[0];
	}

	/** Each of the three MPR panels paints its reformatted plane, not only the reference lines on black. */
	@Test
	void mprPanelsPaintTheirPlanes() throws Exception {
		for (int i = 0; i < 3; i++)
			assertTrue(greyPixels(mpr.getPanel(i), 128) > 100, "plane " + i + " painted");
	}

	/** The first axial slice lies below the box; a 7-slice slab on the 2-D panel takes the MIP of slices 0-3 and shows it. */
	@Test
	void slabOnThe2dPanelShowsTheMip() throws Exception {
		assertEquals(0, greyPixels(axial, 128));
		SwingUtilities.invokeAndWait(() -> axial.setSlabThickness(7));
		assertTrue(greyPixels(axial, 128) > 100, "MIP slab shows the box");
	}

	/** The 3-D view of the planes is set up, and each orthogonal plane shows the box at its size in mm. */
	@Test
	void orthogonalPlanesShowTheBox() throws Exception {
		assertTrue(mpr.getImagePanel().getDisplayComponent().isInitialized());
		double[] axial = brightMm(plane(2)), coronal = brightMm(plane(1)), sagittal = brightMm(plane(0));
		assertEquals(8, axial[0], 2, "axial width (x)");
		assertEquals(4, axial[1], 2, "axial height (y)");
		assertEquals(8, coronal[0], 2, "coronal width (x)");
		assertEquals(12, coronal[1], 3, "coronal height (z)");
		assertEquals(4, sagittal[0], 2, "sagittal width (y)");
		assertEquals(12, sagittal[1], 3, "sagittal height (z)");
	}

	/** The coronal plane moved 5 mm off the box is dark; a 12-slice MIP slab around it reaches the box. */
	@Test
	void thickSlabMipReachesTheBox() throws Exception {
		MprDisplayPanel coronal = mpr.getPanel(1);
		SwingUtilities.invokeAndWait(() -> {
			for (int i = 0; i < 5; i++)
				coronal.getPaneHelper().getAction("navigatePreviousFrameMPR2DImage").actionPerformed(new ActionEvent(coronal, 0, ""));
		});
		assertEquals(0, brightMm(plane(1))[0]);
		SwingUtilities.invokeAndWait(() -> {
			Container bar = mpr.getToolbar();
			find(bar, javax.swing.JComboBox.class).setSelectedItem("MIP");
			find(bar, javax.swing.JSpinner.class).setValue(12);
			Action slab = mpr.getActions().getAction("mprToggleThickSlab");
			slab.putValue(Action.SELECTED_KEY, Boolean.TRUE);
			slab.actionPerformed(new ActionEvent(bar, ActionEvent.ACTION_PERFORMED, "mprToggleThickSlab"));
		});
		assertTrue(brightMm(plane(1))[0] >= 6, "MIP slab shows the box");
	}

	/** Turning the sagittal plane 45 degrees about the axial normal (the step a drag of a reference line's end takes) reformats it obliquely: the box's 4 mm side is cut on the diagonal. */
	@Test
	void rotatedPlaneIsAnObliqueReformat() throws Exception {
		DisplayComponent dc = mpr.getImagePanel().getDisplayComponent();
		double[] n = new double[3];
		SwingUtilities.invokeAndWait(() -> {
			dc.setCropRegion(0, dc.getPlaneWidget(2).GetNormal(), dc.getPlaneWidget(0).GetCenter(), 45, true);
			System.arraycopy(dc.getPlaneWidget(0).GetNormal(), 0, n, 0, 3);
		});
		assertEquals(Math.sqrt(0.5), Math.abs(n[0]), 0.01);
		assertEquals(Math.sqrt(0.5), Math.abs(n[1]), 0.01);
		assertEquals(5.7, brightMm(plane(0))[0], 1, "oblique cut of the box (4 mm across)");
	}

	/** A slice reconstructed from a plane (app.viewer.MprDisplayPanel.updateSlice) carries the series' study description and time, each in its own element. */
	@Test
	void reconstructedSliceKeepsStudyDescriptionAndTime() throws Exception {
		String[] got = new String[2];
		SwingUtilities.invokeAndWait(() -> {
			app.viewer.MprDisplayPanel panel = new app.viewer.MprDisplayPanel(ImageViewer.getInstance(), mpr, 2);
			panel.updateSlice();
			got[0] = panel.getImage().getDataset().getStudyDescriptionCached();
			got[1] = panel.getImage().getDataset().getStudyTimeCached();
		});
		assertEquals("HEAD MPR", got[0]);
		assertEquals("101500", got[1]);
	}

	static <T> T find(Component c, Class<T> t) {
		if (t.isInstance(c))
			return t.cast(c);
		if (c instanceof Container)
			for (Component k : ((Container) c).getComponents()) {
				T r = find(k, t);
				if (r != null)
					return r;
			}
		return null;
	}
}
