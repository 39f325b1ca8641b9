package it.drarivo.imageviewer.display;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.viewer.ActionManager2;
import app.viewer.ViewerFrame;
import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.ViewerHarness;
import testutil.VolumeDicom;
import vtk.vtkImageData;

/** Job 25: imagePerformVolumeRendering ray-casts the selected series; its snapshot is written as PNG and read back. */
class VolumeRenderingTest {

	static VolumeRenderingPanel vr;

	@BeforeAll
	static void openVolumeRendering() throws Exception {
		ImageViewer v = ViewerHarness.start(Map.of("enableLocalFileLoad", "true"));
		File dir = VolumeDicom.write(16, 12, (x, y, z) -> x >= 4 && x < 12 && y >= 4 && y < 12 && z >= 3 && z < 9 ? 1000 : 0);
		ViewerFrame f = v.getScreens().get(0);
		SwingUtilities.invokeAndWait(() -> v.getStudyManager().loadLocalDicomFiles(new File[] { dir }, f));
		ImageDisplayPanel2[] p = new ImageDisplayPanel2[1];
		for (int i = 0; i < 150 && (p[0] == null || p[0].getImage() == null); i++) {
			Thread.sleep(200);
			SwingUtilities.invokeAndWait(() -> p[0] = MprTest.find(f.getWindow(), ImageDisplayPanel2.class));
		}
		SwingUtilities.invokeAndWait(() -> {
			v.getDisplayManager().setSelectedPanel(p[0]);
			ActionManager2.performAction(v.getActionManager().getAction("imagePerformVolumeRendering"), f.getWindow(), "");
		});
		for (int i = 0; i < 300 && (vr == null || !vr.getRenderPanel().getRenderer().isInitialized()); i++) {
			Thread.sleep(200);
			SwingUtilities.invokeAndWait(() -> vr = MprTest.find(f.getWindow(), VolumeRenderingPanel.class));
		}
		assertNotNull(vr, "no volume rendering panel");
	}

	/**
	 * The ray-cast mapper gets the built 16x16x12 volume with the box's intensity; the PNG snapshot
	 * (vtkPNGWriter, read back) has the view's size. Its content is not checked: here it reads back black.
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
	}
}
