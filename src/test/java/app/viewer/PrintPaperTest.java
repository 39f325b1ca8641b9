package app.viewer;

import static app.viewer.PrintDicomTest.find;
import static app.viewer.PrintDicomTest.waitFor;
import static org.junit.jupiter.api.Assertions.*;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.ViewerHarness;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;

import javax.print.DocFlavor;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.StreamPrintServiceFactory;
import javax.print.attribute.AttributeSet;
import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 35: paper print of the composed page through the print composer, to a printer that writes PostScript to a file; the page
 * shows each overlay text once. */
class PrintPaperTest {

	@TempDir
	static File dir;

	@Test
	void composedPageIsPrinted() throws Exception {
		File ps = new File(dir, "out.ps");
		PrintService printer = StreamPrintServiceFactory.lookupStreamPrintServiceFactories(DocFlavor.SERVICE_FORMATTED.PAGEABLE, "application/postscript")[0]
				.getPrintService(new FileOutputStream(ps));
		PrintServiceLookup.registerServiceProvider(new PrintServiceLookup() {
			public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
				return new PrintService[] { printer };
			}

			public PrintService[] getPrintServices() {
				return new PrintService[] { printer };
			}

			public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
				return new MultiDocPrintService[0];
			}

			public PrintService getDefaultPrintService() {
				return printer;
			}
		});
		ImageViewer viewer = ViewerHarness.start(Map.of("enableLocalFileLoad", "true", "enablePrint", "true"));
		ViewerFrame frame = viewer.getScreens().get(0);
		PrintDicomTest.loadKeyImage(viewer, frame, dir);

		SwingUtilities.invokeAndWait(() -> viewer.getViewerActions().handleUrl(frame, "viewer://genericNormalPrintKeyImagesShowComposer", false));
		waitFor(() -> find(PrintPanel.class::isInstance) != null, 20);
		// page 0 as the print job renders it: the overlay texts are drawn at print size only, none burnt into the image at its own size
		ViewerController pages = ((PrintPanel) find(PrintPanel.class::isInstance)).settings;
		java.awt.print.PageFormat pf = pages.getPageFormat(0);
		BufferedImage page = new BufferedImage((int) pf.getWidth(), (int) pf.getHeight(), BufferedImage.TYPE_INT_RGB);
		SwingUtilities.invokeAndWait(() -> {
			try {
				pages.getPrintable(0).print(page.createGraphics(), pf, 0);
			} catch (java.awt.print.PrinterException e) {
				throw new RuntimeException(e);
			}
		});
		int w = page.getWidth(), h = page.getHeight();
		assertTrue(yellow(page, 0, 0, w, h) > 0, "no overlay text on the page");
		assertEquals(0, yellow(page, w / 5, h * 3 / 10, w * 4 / 5, h * 7 / 10), "overlay text in the middle of the image");
		SwingUtilities.invokeLater(() -> ((PrintPanel) find(PrintPanel.class::isInstance)).startPrint());
		// the platform print dialog: press its Print button
		waitFor(() -> find(c -> c.getClass().getName().equals("sun.print.ServiceDialog")) != null, 20);
		AbstractButton ok = (AbstractButton) find((java.awt.Container) find(c -> c.getClass().getName().equals("sun.print.ServiceDialog")),
				c -> c instanceof AbstractButton && "Print".equals(((AbstractButton) c).getText()));
		SwingUtilities.invokeAndWait(ok::doClick);

		waitFor(() -> Files.readString(ps.toPath()).contains("%%EOF"), 60);
		String out = Files.readString(ps.toPath());
		assertTrue(out.contains("%%Page: 1 1") && !out.contains("%%Page: 2"), "one page expected");
		assertTrue(out.contains("showpage") && out.indexOf("image", out.indexOf("%%Page: 1 1")) > 0, "the page holds no image");
	}

	@Test
	void closingAPageConfirmationKeepsThePages() throws Exception {
		ImageViewer viewer = ViewerHarness.start(Map.of("enableLocalFileLoad", "true", "enablePrint", "true"));
		ViewerFrame frame = viewer.getScreens().get(0);
		PrintComposerPanel[] composer = new PrintComposerPanel[1];
		SwingUtilities.invokeAndWait(() -> {
			composer[0] = new PrintComposerPanel(viewer, frame.getImagePanel(), 0);
			composer[0].buildLayout();
		});
		// remove page, then remove all pages: each question is closed by its close box instead of answered
		for (String key : new String[] { "printFrame.deletePage", "printFrame.deleteAllPages" }) {
			String tip = Messages.getPrimaryLogger().getString(key);
			SwingUtilities.invokeLater(((AbstractButton) find(composer[0].statusBar, c -> c instanceof AbstractButton && tip.equals(((AbstractButton) c).getToolTipText())))::doClick);
			waitFor(() -> find(JOptionPane.class::isInstance) != null, 20);
			Window question = SwingUtilities.getWindowAncestor(find(JOptionPane.class::isInstance));
			SwingUtilities.invokeAndWait(() -> question.dispatchEvent(new WindowEvent(question, WindowEvent.WINDOW_CLOSING)));
			waitFor(() -> find(JOptionPane.class::isInstance) == null, 20);
			SwingUtilities.invokeAndWait(() -> { });
			assertEquals(1, composer[0].getImageCanvas().getPageCount(), key + " closed unanswered removed pages");
		}
	}

	/** The yellow (overlay text) pixels of the page in x0..x1, y0..y1. */
	static int yellow(BufferedImage page, int x0, int y0, int x1, int y1) {
		int n = 0;
		for (int y = y0; y < y1; y++)
			for (int x = x0; x < x1; x++) {
				int c = page.getRGB(x, y);
				if ((c >> 16 & 255) > 200 && (c >> 8 & 255) > 200 && (c & 255) < 100)
					n++;
			}
		return n;
	}
}
