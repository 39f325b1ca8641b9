package app.viewer;

import static org.junit.jupiter.api.Assertions.*;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.ViewerHarness;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 36: DICOM print of the composed film to Debian's dcmtk print SCP (dcmprscp) configured as in Settings → DICOM printers. */
class PrintDicomTest {

	@TempDir
	static File dir;
	static Process scp;

	@AfterAll
	static void stop() {
		if (scp != null)
			scp.destroy();
	}

	@Test
	void filmIsPrintedOnTheDicomPrinter() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		File db = new File(dir, "db");
		db.mkdirs();
		Files.writeString(new File(dir, "print.cfg").toPath(), "[[GENERAL]]\n[DATABASE]\nDirectory = " + db + "\n[PRINT]\nDirectory = " + dir
				+ "\n[[COMMUNICATION]]\n[PRN]\nAetitle = TESTPRN\nHostname = localhost\nPort = " + port + "\nType = LOCALPRINTER\nMaxPDU = 32768\n"
				+ "DisplayFormat = 1,1\\1,2\\2,2\nFilmSizeID = A4\\8INX10IN\\14INX17IN\nMediumType = PAPER\\CLEAR FILM\\BLUE FILM\n"
				+ "FilmDestination = MAGAZINE\\PROCESSOR\nMagnificationType = REPLICATE\\BILINEAR\\CUBIC\\NONE\nSmoothingType = NONE\\SMOOTH\nMaxDensity = 320\nMinDensity = 0\n"
				+ "BorderDensity = BLACK\\WHITE\nEmptyImageDensity = BLACK\\WHITE\nSupportsTrim = true\nSupportsDecimateCrop = true\nImplicitOnly = false\nDisableNewVRs = false\n");
		scp = new ProcessBuilder("dcmprscp", "-d", "-c", new File(dir, "print.cfg").getPath(), "-p", "PRN").redirectErrorStream(true)
				.redirectOutput(new File(dir, "scp.log")).start();

		ImageViewer viewer = ViewerHarness.start(Map.of("enableLocalFileLoad", "true", "enableDicomPrint", "true"));
		ViewerFrame frame = viewer.getScreens().get(0);
		loadKeyImage(viewer, frame, dir);
		// Settings → DICOM printers → add (PrinterSettingsDialog's OK)
		PrinterSettings printer = new PrinterSettings();
		printer.setName("Film");
		printer.setAeTitle("TESTPRN");
		printer.setHost("127.0.0.1");
		printer.setPort(port);
		ViewerSettings.getInstance().getPrinterSettings().addPrinter(printer);

		SwingUtilities.invokeAndWait(() -> viewer.getViewerActions().handleUrl(frame, "viewer://genericDICOMPrintKeyImagesShowComposer", false));
		waitFor(() -> find(PrintConfigPanel.class::isInstance) != null, 20);
		SwingUtilities.invokeLater(() -> ((PrintConfigPanel) find(PrintConfigPanel.class::isInstance)).print());
		waitFor(() -> find(DicomPrintDialog.class::isInstance) != null, 20);
		Container dialog = (Container) find(DicomPrintDialog.class::isInstance);
		String caption = Messages.getPrimaryLogger().getString("dicomPrint.printCaption");
		SwingUtilities.invokeAndWait(() -> ((AbstractButton) find(dialog, c -> c instanceof AbstractButton && caption.equals(((AbstractButton) c).getText()))).doClick());

		File log = new File(dir, "scp.log");
		waitFor(() -> Files.readString(log.toPath()).contains("N-DELETE"), 60);
		String text = Files.readString(log.toPath());
		assertTrue(text.contains("N-CREATE") && text.contains("N-SET") && text.contains("N-ACTION"), text);
		assertTrue(db.list().length > 1, "no film stored by the print SCP"); // index.dat plus the stored print and hardcopy image
	}

	@Test
	void associationsAboveTheConfiguredLimitAreRejected() throws Exception {
		ViewerHarness.start(Map.of("enableLocalFileLoad", "true", "enableDicomPrint", "true"));
		NetworkSettings params = new NetworkSettings();
		try (ServerSocket s = new ServerSocket(0)) {
			params.setListeningPort(s.getLocalPort());
		}
		params.setMaxAssocCount(1);
		PrintManager manager = new PrintManager();
		manager.applyJobInfo(params);
		manager.startWorker();
		try {
			assertTrue(associate(params.getListeningPort()), "the first association is accepted");
			assertFalse(associate(params.getListeningPort()), "a second one, above the limit, is rejected");
		} finally {
			manager.stopWorker();
		}
	}

	@Test
	void printerLeftInvalidAndClosedIsNotAdded() throws Exception {
		ImageViewer viewer = ViewerHarness.start(Map.of("enableLocalFileLoad", "true", "enableDicomPrint", "true"));
		// Settings → DICOM printers → Add; the name is cleared, OK refused, then the window is closed by its close box
		PrinterListPanel[] list = new PrinterListPanel[1];
		SwingUtilities.invokeAndWait(() -> {
			list[0] = new PrinterListPanel(viewer, null);
			list[0].markInitialized();
		});
		JTable table = (JTable) find(list[0], JTable.class::isInstance);
		int before = table.getRowCount();
		String add = Messages.getPrimaryLogger().getMessage("generic.add");
		SwingUtilities.invokeLater(((AbstractButton) find(list[0], c -> c instanceof AbstractButton && add.equals(((AbstractButton) c).getText())))::doClick);
		waitFor(() -> find(PrinterSettingsDialog.class::isInstance) != null, 20);
		PrinterSettingsDialog dlg = (PrinterSettingsDialog) find(PrinterSettingsDialog.class::isInstance);
		SwingUtilities.invokeAndWait(() -> ((JTextField) find(dlg, c -> c instanceof JTextField && ((JTextField) c).getText().startsWith("DICOM Printer"))).setText(""));
		SwingUtilities.invokeLater(dlg.getRootPane().getDefaultButton()::doClick);
		waitFor(() -> find(JOptionPane.class::isInstance) != null, 20);
		Container error = (Container) find(JOptionPane.class::isInstance);
		SwingUtilities.invokeAndWait(((AbstractButton) find(error, AbstractButton.class::isInstance))::doClick);
		waitFor(() -> find(JOptionPane.class::isInstance) == null, 20);
		SwingUtilities.invokeAndWait(() -> dlg.dispatchEvent(new WindowEvent(dlg, WindowEvent.WINDOW_CLOSING)));
		waitFor(() -> !dlg.isShowing(), 20);
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals(before, table.getRowCount(), "a printer was added although the dialog was closed without saving");
	}

	/** Opens an association proposing Verification through the viewer's own SCU code, and leaves it open; true when it is accepted. */
	static boolean associate(int port) throws Exception {
		DimseManager dispatcher = new DimseManager(new ServiceRegistry());
		Association a = new Association(ImplementationIdentity.getInstance(), dispatcher, false);
		a.addProposedSyntax("1.2.840.10008.1.1", "1.2.840.10008.1.2");
		for (int i = 0; !a.connect("127.0.0.1", port); i++) {
			assertTrue(i < 50, "SCP not listening");
			Thread.sleep(100);
		}
		new Thread(new DicomSender(a.getSocket(), a, dispatcher)).start();
		new Thread(new DicomReceiver(a.getSocket(), a, dispatcher)).start();
		return a.requestAssociation("PRINTSCP");
	}

	/** Loads a local image (job 6) and marks it as key image, as the key-image print actions take the key images. */
	static void loadKeyImage(ImageViewer viewer, ViewerFrame frame, File dir) throws Exception {
		viewer.getStudyManager().loadLocalDicomFiles(new File[] { image(dir) }, frame);
		waitFor(() -> AppState.getInstance().getStore().getPrimaryQueue().collectImages().stream().anyMatch(im -> im.getState() >= 1), 30);
		for (DicomImage im : AppState.getInstance().getStore().getPrimaryQueue().collectImages())
			im.setDiskFlag(true);
	}

	/** A small grey secondary capture made with dcmtk's img2dcm. */
	static File image(File dir) throws Exception {
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_3BYTE_BGR);
		for (int y = 0; y < 64; y++)
			for (int x = 0; x < 64; x++)
				img.setRGB(x, y, (x * 4) * 0x010101);
		File bmp = new File(dir, "in.bmp"), dcm = new File(dir, "in.dcm");
		ImageIO.write(img, "bmp", bmp);
		assertEquals(0, new ProcessBuilder("img2dcm", "-i", "BMP", bmp.getPath(), dcm.getPath()).inheritIO().start().waitFor());
		return dcm;
	}

	interface Check {
		boolean ok() throws Exception;
	}

	static void waitFor(Check c, int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!c.ok()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(200);
		}
	}

	static Component find(Predicate<Component> p) {
		for (Window w : Window.getWindows()) {
			Component c = w.isShowing() ? find(w, p) : null;
			if (c != null)
				return c;
		}
		return null;
	}

	static Component find(Container root, Predicate<Component> p) {
		if (p.test(root))
			return root;
		for (Component c : root.getComponents()) {
			Component f = c instanceof Container ? find((Container) c, p) : p.test(c) ? c : null;
			if (f != null)
				return f;
		}
		return null;
	}
}
