package app.viewer;

import static org.junit.jupiter.api.Assertions.*;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.ViewerHarness;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.image.Raster;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.DicomFiles;

/** Job 6: local files, folders, ZIPs and DICOMDIRs are parsed into the viewer's study model, compressed ones decoded. */
class LoadLocalFilesTest {

	static ImageViewer viewer;
	@TempDir
	File dir;

	@BeforeAll
	static void start() throws Exception {
		viewer = ViewerHarness.start(Map.of("enableLocalFileLoad", "true"));
	}

	static short[] ramp(int n, int step) {
		short[] p = new short[n];
		for (int i = 0; i < n; i++)
			p[i] = (short) (i * step);
		return p;
	}

	/** Waits for the study to be in the loaded model with the given image count. */
	static Study await(String studyUid, int images) throws Exception {
		ImageTreeModel model = AppState.getInstance().getStore().getPrimaryQueue();
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			Study s = model.findItem(studyUid);
			if (s != null) {
				List<DicomImage> l = new java.util.ArrayList<>();
				s.fillImages(l);
				if (l.size() >= images)
					return s;
			}
		}
		fail("study " + studyUid + " not loaded");
		return null;
	}

	static int[] pixels(Study s, int frame) throws Exception {
		List<DicomImage> l = new java.util.ArrayList<>();
		s.fillImages(l);
		for (long end = System.currentTimeMillis() + 10000; l.get(frame).getUnwrappedImage() == null && System.currentTimeMillis() < end; )
			Thread.sleep(100);
		Raster r = l.get(frame).getUnwrappedImage().getData();
		return r.getPixels(0, 0, r.getWidth(), r.getHeight(), (int[]) null);
	}

	static void exec(String cmd) throws Exception {
		Process p = new ProcessBuilder(cmd.split(" ")).inheritIO().start();
		assertEquals(0, p.waitFor(), cmd);
	}

	@Test
	void folderChosenInDialogIsLoadedWithAllFrames() throws Exception {
		DicomFiles.write(dir, "DOE^FOLDER", "1.2.99.6.1", "1.2.99.6.1.1", "1.2.99.6.1.1.1", 4, 3, ramp(24, 100));
		SwingUtilities.invokeLater(() -> viewer.getActionManager().getAction("loadDICOMFromLocalDiskShowDialog")
				.actionPerformed(new ActionEvent(viewer.getFocusedScreen(), 0, "")));
		JFileChooser chooser = null;
		for (long end = System.currentTimeMillis() + 10000; chooser == null && System.currentTimeMillis() < end; Thread.sleep(100))
			for (Window w : Window.getWindows())
				if (w.isShowing())
					chooser = find(w);
		assertNotNull(chooser, "no file chooser shown");
		JFileChooser c = chooser;
		SwingUtilities.invokeAndWait(() -> {
			c.setSelectedFiles(new File[] { dir });
			c.approveSelection();
		});
		Study s = await("1.2.99.6.1", 2);
		assertEquals("DOE^FOLDER", s.getPatientName());
		for (long end = System.currentTimeMillis() + 10000; viewer.getDisplayManager().getSeriesPanelsForStudy(s).isEmpty() && System.currentTimeMillis() < end; )
			Thread.sleep(100);
		assertFalse(viewer.getDisplayManager().getSeriesPanelsForStudy(s).isEmpty(), "study not hung on screen");
		assertArrayEquals(new int[] { 1200, 1300, 1400 }, java.util.Arrays.copyOf(pixels(s, 1), 3));
	}

	@Test
	void rleAndJpegBaselineFilesAreDecoded() throws Exception {
		File raw = new File(dir, "raw"), jpg = new File(dir, "gray.jpg");
		raw.mkdir();
		exec("dcmcrle " + DicomFiles.write(raw, "DOE^COMP", "1.2.99.6.2", "1.2.99.6.2.1", "1.2.99.6.2.1.1", 4, 4, ramp(16, 50)) + " " + dir + "/rle.dcm");
		java.awt.image.BufferedImage gray = new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_BYTE_GRAY);
		gray.getRaster().setPixels(0, 0, 8, 8, java.util.stream.IntStream.range(0, 64).map(k -> 128).toArray());
		javax.imageio.ImageIO.write(gray, "jpeg", jpg);
		exec("img2dcm -q " + jpg + " " + dir + "/jb.dcm -k StudyInstanceUID=1.2.99.6.2 -k SeriesInstanceUID=1.2.99.6.2.2 -k PatientName=DOE^COMP");
		SwingUtilities.invokeAndWait(() -> viewer.getStudyManager().openFiles(List.of(new File(dir, "rle.dcm"), new File(dir, "jb.dcm")), null, viewer.getFocusedScreen()));
		Study s = await("1.2.99.6.2", 2);
		int[] a = pixels(s, 0), b = pixels(s, 1), rle = a.length == 16 ? a : b, jpeg = a.length == 16 ? b : a;
		assertArrayEquals(java.util.stream.IntStream.range(0, 16).map(k -> k * 50).toArray(), rle);
		assertArrayEquals(java.util.stream.IntStream.range(0, 64).map(k -> 128).toArray(), jpeg);
	}

	@Test
	void nonSquareRleImageKeepsItsWidthAndHeight() throws Exception {
		File raw = new File(dir, "raw");
		raw.mkdir();
		exec("dcmcrle " + DicomFiles.write(raw, "DOE^WIDE", "1.2.99.6.6", "1.2.99.6.6.1", "1.2.99.6.6.1.1", 2, 5, ramp(10, 300)) + " " + dir + "/wide.dcm");
		SwingUtilities.invokeAndWait(() -> viewer.getStudyManager().openFiles(List.of(new File(dir, "wide.dcm")), null, viewer.getFocusedScreen()));
		Study s = await("1.2.99.6.6", 1);
		pixels(s, 0);
		List<DicomImage> l = new java.util.ArrayList<>();
		s.fillImages(l);
		Raster r = l.get(0).getUnwrappedImage().getData();
		assertEquals(5, r.getWidth());
		assertEquals(2, r.getHeight());
		assertEquals(7 * 300, r.getSample(2, 1, 0));
	}

	@Test
	void implicitVrFileIsParsed() throws Exception {
		File ex = DicomFiles.write(dir, "DOE^IMPLICIT", "1.2.99.6.5", "1.2.99.6.5.1", "1.2.99.6.5.1.1", 4, 2, ramp(8, 9)), f = new File(dir, "implicit.dcm");
		exec("dcmconv +ti " + ex + " " + f);
		SwingUtilities.invokeAndWait(() -> viewer.getStudyManager().openFiles(List.of(f), null, viewer.getFocusedScreen()));
		Study s = await("1.2.99.6.5", 1);
		assertEquals("DOE^IMPLICIT", s.getPatientName());
		assertArrayEquals(java.util.stream.IntStream.range(0, 8).map(k -> k * 9).toArray(), pixels(s, 0));
	}

	@Test
	void jpeg2000LosslessFileIsDecoded() throws Exception {
		File f = jpeg2000(dir, "DOE^J2K", "1.2.99.6.4", java.util.stream.IntStream.range(0, 16).map(k -> k * 60).toArray());
		SwingUtilities.invokeAndWait(() -> viewer.getStudyManager().openFiles(List.of(f), null, viewer.getFocusedScreen()));
		assertArrayEquals(java.util.stream.IntStream.range(0, 16).map(k -> k * 60).toArray(), pixels(await("1.2.99.6.4", 1), 0));
	}

	/** A 12-bit image shown after a JPEG 2000 one of the same range keeps only its stored bits: bits above them are not shown. */
	@Test
	void twelveBitImageAfterJpeg2000OneIsMaskedToItsStoredBits() throws Exception {
		int[] samples = java.util.stream.IntStream.range(0, 16).map(k -> k * 250).toArray();
		File j = jpeg2000(dir, "DOE^J2K12", "1.2.99.6.10", samples);
		short[] clean = new short[16], stray = new short[16];
		for (int i = 0; i < 16; i++) {
			clean[i] = (short) samples[i];
			stray[i] = (short) (0xF000 | samples[i]);
		}
		File c = DicomFiles.write(dir, "DOE^CLEAN12", "1.2.99.6.11", "1.2.99.6.11.1", "1.2.99.6.11.1.1", 4, 4, clean);
		File f = DicomFiles.write(dir, "DOE^STRAY12", "1.2.99.6.12", "1.2.99.6.12.1", "1.2.99.6.12.1.1", 4, 4, stray);
		for (File k : new File[] { j, c, f }) // 12 bits stored, high bit 11
			FindTest.modify(k, "(0028,0101)=12", "(0028,0102)=11");
		SwingUtilities.invokeAndWait(() -> viewer.getStudyManager().openFiles(List.of(j), null, viewer.getFocusedScreen()));
		pixels(await("1.2.99.6.10", 1), 0);
		SwingUtilities.invokeAndWait(() -> viewer.getStudyManager().openFiles(List.of(c), null, viewer.getFocusedScreen()));
		int[] shown = pixels(await("1.2.99.6.11", 1), 0);
		SwingUtilities.invokeAndWait(() -> viewer.getStudyManager().openFiles(List.of(f), null, viewer.getFocusedScreen()));
		assertArrayEquals(shown, pixels(await("1.2.99.6.12", 1), 0));
	}

	/** Writes a 4x4 JPEG 2000 lossless file of the given samples. */
	static File jpeg2000(File dir, String patientName, String studyUid, int[] samples) throws Exception {
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_USHORT_GRAY);
		img.getRaster().setPixels(0, 0, 4, 4, samples);
		javax.imageio.ImageWriter w = new com.github.jaiimageio.jpeg2000.impl.J2KImageWriterSpi().createWriterInstance();
		com.github.jaiimageio.jpeg2000.J2KImageWriteParam wp = (com.github.jaiimageio.jpeg2000.J2KImageWriteParam) w.getDefaultWriteParam();
		wp.setLossless(true);
		wp.setWriteCodeStreamOnly(true);
		java.io.ByteArrayOutputStream j2k = new java.io.ByteArrayOutputStream(), o = new java.io.ByteArrayOutputStream();
		try (javax.imageio.stream.ImageOutputStream ios = javax.imageio.ImageIO.createImageOutputStream(j2k)) {
			w.setOutput(ios);
			w.write(null, new javax.imageio.IIOImage(img, null, null), wp);
		}
		if (j2k.size() % 2 != 0)
			j2k.write(0);
		byte[] b = Files.readAllBytes(DicomFiles.write(dir, patientName, studyUid, studyUid + ".1", studyUid + ".1.1", 4, 4, new short[16]).toPath());
		int ts = new String(b, java.nio.charset.StandardCharsets.ISO_8859_1).indexOf("1.2.840.10008.1.2.1\0"), px = b.length - 44;
		java.nio.ByteBuffer.wrap(b).order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(140, java.nio.ByteBuffer.wrap(b).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt(140) + 2).putShort(ts - 2, (short) 22);
		o.write(b, 0, ts);
		o.write("1.2.840.10008.1.2.4.90".getBytes());
		o.write(b, ts + 20, px - ts - 20);
		o.write(java.nio.ByteBuffer.allocate(28).order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(0x00107FE0).putInt(0x424F).putInt(-1)
				.putInt(0xE000FFFE).putInt(0).putInt(0xE000FFFE).putInt(j2k.size()).array());
		j2k.writeTo(o);
		o.write(java.nio.ByteBuffer.allocate(8).order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(0xE0DDFFFE).putInt(0).array());
		File f = new File(dir, studyUid + ".j2k.dcm");
		Files.write(f.toPath(), o.toByteArray());
		return f;
	}

	/** An RLE palette colour image whose palette starts at pixel value 16 shows each pixel in its palette colour. */
	@Test
	void rlePaletteColourFileStartingAboveZeroIsDecoded() throws Exception {
		File dump = new File(dir, "pal.txt");
		String lut = "(0028,1101) US 4\\16\\16\n", data = " OW 0a00\\1400\\1e00\\2800\n";
		Files.writeString(dump.toPath(), "(0008,0016) UI [1.2.840.10008.5.1.4.1.1.7]\n(0008,0018) UI [1.2.99.6.8.1.1]\n(0008,0060) CS [OT]\n"
				+ "(0010,0010) PN [DOE^PALETTE]\n(0020,000d) UI [1.2.99.6.8]\n(0020,000e) UI [1.2.99.6.8.1]\n(0028,0002) US 1\n"
				+ "(0028,0004) CS [PALETTE COLOR]\n(0028,0010) US 2\n(0028,0011) US 2\n(0028,0100) US 8\n(0028,0101) US 8\n(0028,0102) US 7\n"
				+ "(0028,0103) US 0\n" + lut + lut.replace("1101", "1102") + lut.replace("1101", "1103") + "(0028,1201)" + data + "(0028,1202)" + data
				+ "(0028,1203)" + data + "(7fe0,0010) OB 10\\11\\12\\13\n");
		exec("dump2dcm +te " + dump + " " + dir + "/pal.dcm");
		exec("dcmcrle " + dir + "/pal.dcm " + dir + "/palrle.dcm");
		SwingUtilities.invokeAndWait(() -> viewer.getStudyManager().openFiles(List.of(new File(dir, "palrle.dcm")), null, viewer.getFocusedScreen()));
		assertArrayEquals(new int[] { 10, 10, 10, 20, 20, 20, 30, 30, 30, 40, 40, 40 }, pixels(await("1.2.99.6.8", 1), 0));
	}

	@Test
	void planarYbrFileShowsCappedColours() throws Exception {
		File txt = new File(dir, "ybr.txt"), f = new File(dir, "ybr.dcm");
		Files.writeString(txt.toPath(), String.join("\n", "(0008,0016) UI [1.2.840.10008.5.1.4.1.1.7]", "(0008,0018) UI [1.2.99.6.7.1.1]",
				"(0008,0060) CS [OT]", "(0010,0010) PN [DOE^YBR]", "(0020,000d) UI [1.2.99.6.7]", "(0020,000e) UI [1.2.99.6.7.1]",
				"(0028,0002) US 3", "(0028,0004) CS [YBR_FULL]", "(0028,0006) US 1", "(0028,0010) US 2", "(0028,0011) US 2",
				"(0028,0100) US 8", "(0028,0101) US 8", "(0028,0102) US 7", "(0028,0103) US 0",
				"(7fe0,0010) OB ff\\40\\40\\40\\80\\80\\80\\80\\ff\\80\\80\\80"));
		exec("dump2dcm -q +te " + txt + " " + f);
		SwingUtilities.invokeAndWait(() -> viewer.getStudyManager().openFiles(List.of(f), null, viewer.getFocusedScreen()));
		// planes Y, Cb, Cr: the first pixel's red, 255 + 1.402 * 127, is capped at 255 rather than wrapped round
		assertArrayEquals(new int[] { 255, 164, 255, 64, 64, 64 }, java.util.Arrays.copyOf(pixels(await("1.2.99.6.7", 1), 0), 6));
	}

	@Test
	void zipWithDicomdirIsLoaded() throws Exception {
		File src = new File(dir, "SRC");
		src.mkdir();
		DicomFiles.write(src, "DOE^ZIP", "1.2.99.6.3", "1.2.99.6.3.1", "1.2.99.6.3.1.1", 2, 2, ramp(4, 7)).renameTo(new File(src, "IMG1"));
		exec("dcmmkdir -q +id " + src + " -Pgp +I IMG1 +D " + src + "/DICOMDIR");
		File zip = new File(dir, "set.zip");
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
			for (String n : new String[] { "DICOMDIR", "IMG1" }) {
				z.putNextEntry(new ZipEntry(n));
				z.write(Files.readAllBytes(new File(src, n).toPath()));
			}
		}
		SwingUtilities.invokeAndWait(() -> viewer.getStudyManager().openFiles(List.of(zip), null, viewer.getFocusedScreen()));
		Study s = await("1.2.99.6.3", 1);
		assertArrayEquals(new int[] { 0, 7, 14, 21 }, pixels(s, 0));
	}

	/** An image record without a file ID takes the file of the record its referenced-offset element (0004,1504) points to. */
	@Test
	void dicomdirRecordReferencingAnotherRecordIsLoaded() throws Exception {
		File src = new File(dir, "MRDR");
		src.mkdir();
		DicomFiles.write(src, "DOE^MRDR", "1.2.99.6.13", "1.2.99.6.13.1", "1.2.99.6.13.1.1", 2, 2, ramp(4, 5)).renameTo(new File(src, "IMG1"));
		DicomFiles.write(src, "DOE^MRDR", "1.2.99.6.13", "1.2.99.6.13.1", "1.2.99.6.13.1.2", 2, 2, ramp(4, 6)).renameTo(new File(src, "IMG2"));
		exec("dcmmkdir -q +id " + src + " -Pgp +I IMG1 IMG2 +D " + src + "/DICOMDIR");
		// the first image record's file ID (0004,1500) becomes an offset (0004,1504) to the next record, the one of IMG2
		File dicomdir = new File(src, "DICOMDIR");
		byte[] b = Files.readAllBytes(dicomdir.toPath());
		String s = new String(b, java.nio.charset.StandardCharsets.ISO_8859_1);
		int at = s.indexOf("\u0004\u0000\u0000\u0015CS\u0004\u0000IMG1");
		java.nio.ByteBuffer buf = java.nio.ByteBuffer.wrap(b).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		int next = buf.getInt(s.lastIndexOf("\u0004\u0000\u0000\u0014UL\u0004\u0000", at) + 8);
		assertTrue(at > 0 && next > 0, "unexpected DICOMDIR layout");
		buf.put(at, "\u0004\u0000\u0004\u0015UL\u0004\u0000".getBytes(java.nio.charset.StandardCharsets.ISO_8859_1)).putInt(at + 8, next);
		Files.write(dicomdir.toPath(), b);
		SwingUtilities.invokeAndWait(() -> viewer.getStudyManager().openFiles(List.of(dicomdir), null, viewer.getFocusedScreen()));
		assertArrayEquals(new int[] { 0, 6, 12, 18 }, pixels(await("1.2.99.6.13", 1), 0));
	}

	@Test
	void greekNameInIso2022CharacterSetIsDecoded() throws Exception {
		File f = DicomFiles.write(dir, "ABC^DE", "1.2.99.6.9", "1.2.99.6.9.1", "1.2.99.6.9.1.1", 2, 2, ramp(4, 3));
		byte[] b = Files.readAllBytes(f.toPath()), greek = "\u0391\u0392\u0393^\u0394\u0395".getBytes("ISO-8859-7");
		String s = new String(b, java.nio.charset.StandardCharsets.ISO_8859_1);
		System.arraycopy(greek, 0, b, s.indexOf("ABC^DE"), greek.length);
		int at = s.indexOf("\u0008\u0000\u0016\u0000UI");
		java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
		o.write(b, 0, at);
		o.write(new byte[] { 8, 0, 5, 0, 'C', 'S', 16, 0 });
		o.write("ISO 2022 IR 126 ".getBytes(java.nio.charset.StandardCharsets.US_ASCII));
		o.write(b, at, b.length - at);
		Files.write(f.toPath(), o.toByteArray());
		SwingUtilities.invokeAndWait(() -> viewer.getStudyManager().openFiles(List.of(f), null, viewer.getFocusedScreen()));
		assertEquals("\u0391\u0392\u0393^\u0394\u0395", await("1.2.99.6.9", 1).getPatientName());
	}

	static JFileChooser find(Container c) {
		if (c instanceof JFileChooser)
			return (JFileChooser) c;
		for (java.awt.Component k : c.getComponents())
			if (k instanceof Container && find((Container) k) != null)
				return find((Container) k);
		return null;
	}
}
