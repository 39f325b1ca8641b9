package app.viewer;

import static app.viewer.MeasureToolsTest.shown;
import static app.viewer.ViewToolsMoreTest.*;
import static app.viewer.ViewToolsTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.mockito.Mockito;

import it.drarivo.imageviewer.display.ImageDisplayPanel;
import testutil.ExportStudy;

/** Jobs 18-20 (rest): scroll sync, W/L mouse tool and auto window, pseudo-colour, orientation markers, rulers and text overlays on
 * ViewToolsTest's CT ramp (value 10*x, window 300/150, axial, 0.5 mm pixels). */
@TestMethodOrder(org.junit.jupiter.api.MethodOrderer.OrderAnnotation.class)
class ViewDisplayAidsTest {

	/**
	 * The tests run in order because each relies on state left by the one before, such as the
	 * window, the selected panel and the loaded series.
	 */
	@BeforeAll
	static void load() throws Exception {
		loadCtSeries(Map.of("enableLocalFileLoad", "true"));
	}

	/** The grey a value v gets under the linear window w/l. */
	static int grey(int v, int w, int l) {
		// Linear window with no clamping, so it holds only for v inside the window. E.g. v=100,
		// w=300, l=150: ((100-149.5)/299+0.5)*255+0.5 = 85.78, giving 85.
		return (int) (((v - (l - 0.5)) / (w - 1) + 0.5) * 255 + 0.5);
	}

	/** A W/L drag by (200, 100) raises the width by the default width (300, from the dataset; 200 px = one width) and the level by
	 * half of it, times the sensitivity, on the whole series; auto window then sets the window to the pixel range 0..310, which the
	 * text overlay shows. */
	@Test
	@Order(1)
	void windowLevelDragAndAutoWindow() throws Exception {
		double f = ViewerSettings.getInstance().getWinLevelSensitivityFactor();
		// The level is checked with the image's window offset added. E.g. f=1 gives 600/300 plus
		// the offset.
		int off = (int) img().getWindowOffset(), w = (int) Math.round(300 + 300 * f), l = (int) Math.round(150 + 150 * f);
		assertEquals(300, img().getColumns());
		act("imageToolAssocWindowLevelToLeftMouseBtn");
		// A drag of (200, 100): from 50,50 to 250,150.
		drag(panel(), 50, 50, 250, 150);
		for (Object i : img().getSeries().getImages())
			assertEquals(w + "/" + (l + off), ((DicomImage) i).getWindowWidth() + "/" + ((DicomImage) i).getWindowLevel());
		// On the ramp, column 10 holds the value 100.
		assertEquals(grey(100, w, l), renderedPixel(10));
		act("imageAutoWindow");
		// The ramp runs from 0 to 310, so auto window gives width 310 and level 155, its middle.
		assertEquals(310 + "/" + (155 + off), img().getDisplayWidth() + "/" + img().getDisplayHeight());
		assertEquals(grey(100, 310, 155), renderedPixel(10));
		assertTrue(drawn().contains("|W: 310HU, L: 155HU|"));
	}

	/** The thermal entry of the pseudo-colour menu renders the grey ramp through the thermal palette. */
	@Test
	@Order(2)
	void pseudoColor() throws Exception {
		// The grey before the palette is the palette index read below.
		int g = renderedPixel(10);
		JPopupMenu menu = new JPopupMenu();
		// A one-element array lets the lambda hand the item out.
		JMenuItem[] thermal = new JMenuItem[1];
		javax.swing.SwingUtilities.invokeAndWait(() -> {
			viewer.getAnnotationsHelper().populatePseudoColorMenu(menu, viewer.getScreens().get(0));
			for (java.awt.Component c : menu.getComponents())
				if (c instanceof JMenuItem && ((JMenuItem) c).getText().equals(Messages.getPrimaryLogger().getMessage("operation.pseudoColor.thermalLUTLabel")))
					thermal[0] = (JMenuItem) c;
			// A missing menu item leaves null here and fails the test.
			thermal[0].doClick();
		});
		// The palette is indexed [channel][index]; & 255 reads its bytes as unsigned.
		byte[][] p = LutController.createPalette("Thermal", 8);
		int[] rgb = edt(() -> img().getRenderedImage().getData().getPixel(10, 0, (int[]) null));
		assertArrayEquals(new int[] { p[0][g] & 255, p[1][g] & 255, p[2][g] & 255 }, rgb);
		// Red differing from blue shows a colour, not a grey.
		assertNotEquals(rgb[0], rgb[2]);
	}

	/** The strings drawn when the selected panel paints. */
	static String drawn() throws Exception {
		ImageDisplayPanel p = panel();
		return edt(() -> {
			// The spy records every call made while painting. The bars around each string make
			// "|L|" match a whole drawn L, not a letter inside other text.
			Graphics2D g = Mockito.spy(new BufferedImage(p.getWidth(), p.getHeight(), BufferedImage.TYPE_INT_RGB).createGraphics());
			p.paintComponent(g);
			return Mockito.mockingDetails(g).getInvocations().stream().filter(i -> i.getMethod().getName().equals("drawString"))
					.map(i -> "|" + i.getArgument(0) + "|").collect(Collectors.joining());
		});
	}

	/** Orientation markers put the axial edge letters on the image, rulers paint cm ticks, text overlays write the patient name. */
	@Test
	@Order(3)
	void markersRulersText() throws Exception {
		act("imageTurnOffOrientMarkers");
		assertFalse(drawn().contains("|L|"));
		act("imageToggleOrientMarkers");
		String s = drawn();
		for (String m : new String[] { "|L|", "|R|", "|A|", "|P|" })
			assertTrue(s.contains(m), s);
		act("imageTurnOffRulers");
		int[] off = snapshot();
		act("imageToggleRulers");
		assertFalse(java.util.Arrays.equals(off, snapshot()));
		// Toggled once more to undo the change before the text checks.
		act("imageToggleRulers");
		act("imageTurnOffTextOverlays");
		assertFalse(drawn().contains("TOOLS"));
		act("imageToggleTextOverlays");
		s = drawn();
		assertTrue(s.contains("TOOLS"), s);
	}

	/** With auto sync on, stepping the selected series moves the other series of the study to the same slice. */
	@Test
	@Order(4)
	void scrollSync() throws Exception {
		Series first = MeasureToolsTest.loadSecondSeries();
		ImageDisplayPanel p = shown(s -> s == first), q = shown(s -> s != first);
		javax.swing.SwingUtilities.invokeAndWait(() -> viewer.getDisplayManager().setSelectedPanel((it.drarivo.imageviewer.display.ImageDisplayPanel2) p));
		act("navigateAutoSyncSeriesScrollToggle");
		// With sync on, each step moves both series to index k.
		for (int k = 1; k <= 2; k++) {
			act("navigateNextFrameSelSeries");
			assertEquals(k, p.getDisplayedImage().getSeries().getImages().indexOf(p.getDisplayedImage()));
			assertEquals(k, q.getDisplayedImage().getSeries().getImages().indexOf(q.getDisplayedImage()));
		}
		// Sync off: stepping back moves only p, so p is at 1 and q stays at 2.
		act("navigateAutoSyncSeriesScrollToggle");
		act("navigatePreviousFrameSelSeries");
		assertEquals(1, p.getDisplayedImage().getSeries().getImages().indexOf(p.getDisplayedImage()));
		assertEquals(2, q.getDisplayedImage().getSeries().getImages().indexOf(q.getDisplayedImage()));
	}

	/** A CT of another study whose VOI LUT runs downwards (value v gives 4095 - 8v) is shown through that LUT: its x ramp
	 * (values 0 to 310) turns darker to the right. */
	@Test
	@Order(5)
	void voiLutIsShown() throws Exception {
		File f = writeCt(new File(Files.createTempDirectory("voi").toFile(), "voi.dcm"), 1);
		// The new UID part has the same length, so element lengths stay valid. ISO-8859-1 maps
		// each byte to one char, so the bytes round-trip unchanged.
		Files.write(f.toPath(), new String(Files.readAllBytes(f.toPath()), "ISO-8859-1").replace("7514.18", "7514.29").getBytes("ISO-8859-1"));
		// 512 entries from 4095 down by 8, the last being 4095 - 8×511 = 7. The descriptor gives
		// 512 entries, first mapped value 0, 12 bits.
		StringBuilder lut = new StringBuilder("(0028,3010)[0].(0028,3006)=4095");
		for (int v = 1; v < 512; v++)
			lut.append("\\").append(4095 - 8 * v);
		FindTest.modify(f, "(0028,3010)[0].(0028,3002)=512\\0\\12", lut.toString());
		ExportStudy.load(viewer, new File[] { f });
		ExportStudy.waitFor(() -> edt(() -> !ExportStudy.find(it.drarivo.imageviewer.display.ImageDisplayPanel2.class, q -> q.getDisplayedImage() != null
				&& q.getDisplayedImage().getDataset().getSopInstanceUidCached().contains("7514.29")).isEmpty()), 30);
		DicomImage voi = shown(s -> s.getImages().stream().anyMatch(i -> ((DicomImage) i).getDataset().getSopInstanceUidCached().contains("7514.29"))).getDisplayedImage();
		// Column 0 holds 0, which maps to 4095. Column 31 holds 310, which maps to 4095 - 2480 =
		// 1615.
		int left = edt(() -> voi.getRenderedImage().getData().getSample(0, 0, 0)), right = edt(() -> voi.getRenderedImage().getData().getSample(31, 0, 0));
		assertTrue(left > right, left + " > " + right);
	}
}
