package it.drarivo.imageviewer.display;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import app.viewer.ActionManager2;
import app.viewer.ViewerFrame;
import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.ViewerHarness;
import testutil.VolumeDicom;

/** Job 24: the MPR planes are windowed over the value range of the series' middle slice. */
class MprWindowTest {

	/**
	 * A CT (intercept -1024, stored window 40/400) in three bands across x, stored 0, 562 and 1124. The middle slice spans
	 * 0..1124, so the axial plane paints the 562 band mid-grey: more mid-grey pixels than white ones.
	 */
	@Test
	void axialPlanePaintsTheMiddleOfTheRangeMidGrey() throws Exception {
		ImageViewer v = ViewerHarness.start(Map.of("enableLocalFileLoad", "true"));
		File dir = VolumeDicom.write(16, 12, (x, y, z) -> x < 4 ? 0 : x < 12 ? 562 : 1124, 40, 400);
		ViewerFrame f = v.getScreens().get(0);
		ImageDisplayPanel2 p = MprTest.loadVolume(v, dir);
		SwingUtilities.invokeAndWait(() -> {
			v.getDisplayManager().setSelectedPanel(p);
			ActionManager2.performAction(v.getActionManager().getAction("imagePerformMPR"), f.getWindow(), "");
		});
		int[] mid = new int[1], white = new int[1];
		for (int i = 0; i < 150 && mid[0] <= white[0]; i++) {
			Thread.sleep(200);
			SwingUtilities.invokeAndWait(() -> {
				MprPanel mpr = MprTest.find(f.getWindow(), MprPanel.class);
				if (mpr == null || mpr.getPanel(2).getDisplayedImage() == null)
					return;
				BufferedImage b = mpr.getPanel(2).getComponentImage();
				mid[0] = white[0] = 0;
				for (int y = 0; y < b.getHeight(); y++)
					for (int x = 0; x < b.getWidth(); x++) {
						int c = b.getRGB(x, y), r = (c >> 16) & 255;
						if (r == ((c >> 8) & 255) && r == (c & 255)) {
							mid[0] += Math.abs(r - 128) <= 8 ? 1 : 0;
							white[0] += r == 255 ? 1 : 0;
						}
					}
			});
		}
		assertTrue(mid[0] > white[0] && white[0] > 1000, "mid-grey " + mid[0] + ", white " + white[0]);
	}
}
