package app.viewer;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.ViewerHarness;
import it.drarivo.imageviewer.display.ImageDisplayPanel2;
import testutil.ExportStudy;
import testutil.VolumeDicom;

/** Job 20, reference lines: an axial and a sagittal series of one study side by side; the sagittal panel shows the selected axial plane (current line) and all axial planes (all lines). */
class ViewRefLinesTest {

	static ImageViewer viewer;

	/** Pixels in the panel rows y-1..y+1 that are orange (current line), or white (all lines) when white is set. */
	static int count(ImageDisplayPanel2 p, int y, boolean white) throws Exception {
		// A one-element holder lets the event-thread lambda hand back the count.
		int[] n = new int[1];
		SwingUtilities.invokeAndWait(() -> {
			BufferedImage b = p.getComponentImage();
			// Three rows are scanned, so a line one pixel off the rounded y still counts. y must
			// lie between 1 and height - 2.
			for (int r = y - 1; r <= y + 1; r++)
				for (int x = 0; x < b.getWidth(); x++) {
					// Orange means red and green well above blue, with red above green. White
					// means all three channels over 200.
					int c = b.getRGB(x, r), red = c >> 16 & 255, g = c >> 8 & 255, bl = c & 255;
					if (white ? bl > 200 && g > 200 && red > 200 : red - bl > 100 && g - bl > 60 && red > g)
						n[0]++;
				}
		});
		return n[0];
	}

	@Test
	void referenceLines() throws Exception {
		viewer = ViewToolsTest.viewer = ViewerHarness.start(Map.of("enableLocalFileLoad", "true"));
		File axial = VolumeDicom.write(16, 8, (x, y, z) -> 0), sagittal = VolumeDicom.write(16, 8, (x, y, z) -> 0);
		// same study, new series/instance UIDs; rows along y, columns along z, slice z at x = 2z+1 (same value lengths)
		Pattern pos = Pattern.compile("( \\x002\\x00DS..)0\\\\0\\\\(\\d+)", Pattern.DOTALL);
		for (File f : sagittal.listFiles()) {
			String s = new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
			s = pos.matcher(s).replaceAll(m -> Matcher.quoteReplacement(m.group(1) + (Integer.parseInt(m.group(2)) + 1) + "\\0\\0"));
			// The orientation text is swapped for another 11 characters, so the element's length
			// bytes stay valid.
			s = s.replace("9.7.2", "9.7.4").replace("9.7.3.", "9.7.5.").replace("1\\0\\0\\0\\1\\0", "0\\1\\0\\0\\0\\1");
			Files.write(f.toPath(), s.getBytes(StandardCharsets.ISO_8859_1));
		}
		ExportStudy.load(viewer, new File[] { axial, sagittal });
		ExportStudy.waitFor(() -> viewer.getDisplayManager().getSelectedStudy().getSeries().size() == 2, 30);
		ActionManager2.performAction(viewer.getActionManager().getAction("displayChangeMode"), viewer.getScreens().get(0), "seriesTiling_1x2");
		ImageDisplayPanel2[] ax = new ImageDisplayPanel2[1], sag = new ImageDisplayPanel2[1];
		ExportStudy.waitFor(() -> {
			SwingUtilities.invokeAndWait(() -> {
				// The axial rows run along x, while the sagittal rows run along y and have a row x
				// component of 0.
				List<ImageDisplayPanel2> ps = ExportStudy.find(ImageDisplayPanel2.class, p -> p.getImage() != null && p.getImage().getState() >= 1);
				for (ImageDisplayPanel2 p : ps)
					if (p.getImage().getRowX() > 0.5)
						ax[0] = p;
					else
						sag[0] = p;
			});
			return ax[0] != null && sag[0] != null;
		}, 30);
		SwingUtilities.invokeAndWait(() -> viewer.getDisplayManager().setSelectedPanel(ax[0]));
		// scroll off the first and last slices (drawn as the green first/last lines)
		for (int i = 0; i < 8 && viewer.getDisplayManager().getSelectedImage().getCenterZ() % 14 == 0; i++)
			ViewToolsTest.act("navigateNextFrameSelSeries");
		double z = viewer.getDisplayManager().getSelectedImage().getCenterZ();
		// The sagittal panel's vertical axis is patient z, so the plane at z lands on screen row
		// offsetY + z * zoom.
		int y = (int) Math.round(sag[0].getOffsetY() + z * sag[0].getZoomFactor());
		// The line is turned off first, so the zero count holds whatever state earlier actions
		// left.
		ViewToolsTest.act("imageTurnOffCurRefLine");
		assertEquals(0, count(sag[0], y, false));
		ViewToolsTest.act("imageToggleCurRefLine");
		// The line must give more than 4 image pixels' worth of screen pixels across the three
		// rows.
		assertTrue(count(sag[0], y, false) > 4 * sag[0].getZoomFactor());
		// all lines: another slice's plane, white
		int y2 = (int) Math.round(sag[0].getOffsetY() + (z == 6 ? 4 : 6) * sag[0].getZoomFactor());
		assertEquals(0, count(sag[0], y2, true));
		ViewToolsTest.act("imageToggleAllRefLines");
		assertTrue(count(sag[0], y2, true) > 4 * sag[0].getZoomFactor());
	}
}
