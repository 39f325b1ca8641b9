package app.viewer;

import static org.junit.jupiter.api.Assertions.*;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.ViewerHarness;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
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
		try (Socket first = associate(params.getListeningPort())) {
			assertEquals(2, first.getInputStream().read(), "A-ASSOCIATE-AC expected");
			try (Socket second = associate(params.getListeningPort())) {
				assertEquals(3, second.getInputStream().read(), "A-ASSOCIATE-RJ expected");
			}
		} finally {
			manager.stopWorker();
		}
	}

	/** Opens a connection and sends an A-ASSOCIATE-RQ proposing Verification. */
	static Socket associate(int port) throws Exception {
		Socket socket = null;
		for (int i = 0; socket == null; i++) {
			try {
				socket = new Socket("127.0.0.1", port);
			} catch (ConnectException e) {
				assertTrue(i < 50, "SCP not listening");
				Thread.sleep(100);
			}
		}
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(pdu);
		out.writeShort(1);
		out.writeShort(0);
		out.writeBytes(String.format("%-16s%-16s", "PACSVIEW", "TESTSCU"));
		out.write(new byte[32]);
		item(out, 0x10, "1.2.840.10008.3.1.1.1".getBytes());
		ByteArrayOutputStream pc = new ByteArrayOutputStream();
		DataOutputStream pco = new DataOutputStream(pc);
		pco.writeInt(0x01000000);
		item(pco, 0x30, "1.2.840.10008.1.1".getBytes());
		item(pco, 0x40, "1.2.840.10008.1.2".getBytes());
		item(out, 0x20, pc.toByteArray());
		ByteArrayOutputStream ui = new ByteArrayOutputStream();
		DataOutputStream uio = new DataOutputStream(ui);
		item(uio, 0x51, new byte[] { 0, 0, 0x40, 0 });
		item(uio, 0x52, "1.2.3.4".getBytes());
		item(out, 0x50, ui.toByteArray());
		DataOutputStream sock = new DataOutputStream(socket.getOutputStream());
		sock.writeShort(0x0100);
		sock.writeInt(pdu.size());
		sock.write(pdu.toByteArray());
		sock.flush();
		return socket;
	}

	static void item(DataOutputStream out, int type, byte[] value) throws Exception {
		out.writeShort(type << 8);
		out.writeShort(value.length);
		out.write(value);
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
