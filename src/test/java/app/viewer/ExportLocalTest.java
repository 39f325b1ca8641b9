package app.viewer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testutil.ExportStudy.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.ViewerHarness;

/** Job 27 (with the job-31 anonymisation profile): export to local disk from the export dialog. */
class ExportLocalTest {

	@TempDir
	static File dir;
	static ImageViewer viewer;
	static File[] sources;
	static byte[][] sourceBytes = new byte[2][];

	/** 32x32 images: pixel data above 1 KB, which the reader leaves in the file until written. */
	@BeforeAll
	static void start() throws Exception {
		viewer = ViewerHarness.start(Map.of("expToLocalDcmCreateSeriesFolders", "true", "geomOpsApplyTo", "0", "contrOpsApplyTo", "0"));
		sources = write(dir, 2, 32);
		for (int i = 0; i < 2; i++) {
			FindTest.modify(sources[i], "(0008,103e)=HEAD CT");
			sourceBytes[i] = Files.readAllBytes(sources[i].toPath());
		}
		load(viewer, sources);
	}

	static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Opens the to-local dialog by its action, sets the DICOM page's boxes and presses its export button. */
	static void exportDicom(File target, boolean orig, boolean ps, boolean anonymize) throws Exception {
		SwingUtilities.invokeLater(() -> viewer.getViewerActions().handleUrl(viewer.getScreens().get(0), "viewer://exportToLocalShowDialog", false));
		waitFor(() -> !find(ExportPanel.class, p -> true).isEmpty(), 30);
		ExportPanel panel = find(ExportPanel.class, p -> true).get(0);
		SwingUtilities.invokeAndWait(() -> {
			try {
				((JButton) field(panel, "selectAllButton")).doClick();
				((JCheckBox) field(panel, "origFilesBox")).setSelected(orig);
				((JCheckBox) field(panel, "presentationStatesBox")).setSelected(ps);
				((JCheckBox) field(panel, "anonymizeBox")).setSelected(anonymize);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		JButton export = (JButton) field(panel, "exportButton");
		SwingUtilities.invokeLater(export::doClick);
		chooseFile(target);
		assertEquals(Messages.getPrimaryLogger().getString("export.exportCompletedOK.msg"), closeMessage());
		SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(panel).dispose());
	}

	static List<File> written(File folder) throws Exception {
		return Files.walk(folder.toPath()).map(java.nio.file.Path::toFile).filter(File::isFile).collect(Collectors.toList());
	}

	static String dump(File f) throws Exception {
		Process p = new ProcessBuilder("dcmdump", "+P", "PatientName", "+P", "StudyInstanceUID", f.getPath()).redirectErrorStream(true).start();
		return new String(p.getInputStream().readAllBytes());
	}

	@Test
	void dicomExportWritesOneFilePerInstanceInSeriesFolder() throws Exception {
		File out = new File(dir, "dcm");
		out.mkdirs();
		exportDicom(new File(out, "exp.dcm"), true, false, false);
		List<File> files = written(out);
		assertEquals(2, files.size(), files.toString());
		assertEquals(new File(out, "1_HEAD CT"), files.get(0).getParentFile(), "per-series folder named by series number and description");
		assertTrue(dump(files.get(0)).contains("DOE^JOHN"));
	}

	@Test
	void anonymisedExportRemovesPatientName() throws Exception {
		File out = new File(dir, "anon");
		out.mkdirs();
		exportDicom(new File(out, "exp.dcm"), true, false, true);
		List<File> files = written(out);
		assertEquals(2, files.size(), files.toString());
		String tags = dump(files.get(0));
		assertTrue(!tags.contains("DOE^JOHN") && !tags.contains(STUDY), tags);
		for (int i = 0; i < 2; i++)
			assertArrayEquals(sourceBytes[i], Files.readAllBytes(sources[i].toPath()), "the opened file is left as it was");
		for (File f : files)
			assertEquals(pixels(sources[0]), pixels(f), f.getName()); // every image starts with more pixels of 1000 than dcmdump prints
	}

	/** dcmdump's line of the pixel data (first values and length), or its error when the data are missing. */
	static String pixels(File f) throws Exception {
		Process p = new ProcessBuilder("dcmdump", "+P", "PixelData", f.getPath()).redirectErrorStream(true).start();
		return new String(p.getInputStream().readAllBytes()).lines().filter(l -> l.contains("PixelData")).findFirst().orElse("");
	}

	/** Only the selected image is rotated and windowed (geomOpsApplyTo=contrOpsApplyTo=0): one PS, referring to it, with its rotation and window. */
	@Test
	void presentationStateIsWrittenForTheModifiedImage() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			viewer.getViewerActions().handleUrl(viewer.getScreens().get(0), "viewer://imageRotateClockwise", false);
			viewer.getAnnotationsHelper().setWindowValues(viewer.getScreens().get(0), 1000, 500);
		});
		File out = new File(dir, "ps");
		out.mkdirs();
		exportDicom(new File(out, "exp.dcm"), false, true, false);
		List<File> files = written(out);
		assertEquals(1, files.size(), files.toString());
		assertTrue(files.get(0).getName().endsWith(".pre"), files.toString());
		Process p = new ProcessBuilder("dcmdump", files.get(0).getPath()).redirectErrorStream(true).start();
		String tags = new String(p.getInputStream().readAllBytes());
		assertTrue(tags.matches("(?s).*\\(0070,0042\\) US 90 .*") && tags.contains("=GrayscaleSoftcopyPresentationStateStorage"), tags);
		assertTrue(tags.matches("(?s).*\\(0028,1050\\) DS \\[500.*\\(0028,1051\\) DS \\[1000.*"), tags);
		assertTrue(tags.contains("[" + SERIES + ".1]") && !tags.contains("[" + SERIES + ".2]"), "the PS refers to the rotated image only");
	}

	/** An annotation ellipse drawn on the image is saved in its PS on the layer it adds: the graphic annotation's layer (0070,0002)
	 * names the Graphic Layer Sequence's layer. */
	@Test
	void annotationEllipseIsWrittenOnItsLayer() throws Exception {
		SwingUtilities.invokeAndWait(() -> viewer.getViewerActions().handleUrl(viewer.getScreens().get(0), "viewer://imageToolAssocAnnotEllipseToLeftMouseBtn", false));
		ViewToolsMoreTest.drag(viewer.getDisplayManager().getSelectedPanel(), 60, 60, 160, 120);
		File out = new File(dir, "ellipse");
		out.mkdirs();
		exportDicom(new File(out, "exp.dcm"), false, true, false);
		String tags = new String(new ProcessBuilder("dcmdump", written(out).get(0).getPath()).redirectErrorStream(true).start().getInputStream().readAllBytes());
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?s).*\\(0070,0001\\).*?\\(0070,0002\\) CS (.*?) +#.*\\(0070,0060\\).*?\\(0070,0002\\) CS (.*?) +#.*").matcher(tags);
		assertTrue(m.matches() && m.group(2).startsWith("[EAREA_"), tags);
		assertEquals(m.group(2), m.group(1), "the annotation's graphic layer");
	}

	/** The progress listener a format page passes: an image export reports its end by writeValue. */
	static ValueWriter untilDone(boolean[] done) {
		return new ValueWriter() {
			public void writeValue(Object v, String d) {
				done[0] = true;
			}

			public void writeTimestamped(Object v, long t, String d) {
			}

			public void writeTimestampedLog(Object v, long t, String d) {
			}
		};
	}

	/** Runs a PNG or JPEG export as the format page's export button does and waits for its end. */
	static List<File> exportImages(String format, String selection) throws Exception {
		File out = new File(dir, format);
		out.mkdirs();
		ImageExporter[] exp = new ImageExporter[1];
		boolean[] done = new boolean[1];
		ViewerFrame f = viewer.getScreens().get(0);
		ExportController c = viewer.getAnnotationManager();
		SwingUtilities.invokeLater(() -> exp[0] = format.equals("png") ? c.exportPng(f, f.getWindow(), 1, selection, false, untilDone(done))
				: format.equals("jpg") ? c.exportJpeg(f, f.getWindow(), 1, selection, false, untilDone(done))
						: format.equals("j2k") ? c.exportJ2k(f, f.getWindow(), 1, selection, false, untilDone(done))
								: c.exportAvi(f, f.getWindow(), 1, selection, false, 1, untilDone(done)));
		chooseFile(new File(out, "exp"));
		waitFor(() -> done[0], 30);
		assertTrue(exp[0].isSuccess());
		return written(out);
	}

	@Test
	void pngExportOfSeriesWritesDecodablePngs() throws Exception {
		List<File> files = exportImages("png", "SelSeries");
		assertEquals(2, files.size(), files.toString());
		for (File f : files)
			assertEquals(512, ImageIO.read(f).getWidth(), f.getName());
	}

	@Test
	void jpegExportOfImageWritesOneJpeg() throws Exception {
		List<File> files = exportImages("jpg", "SelImage");
		assertEquals(1, files.size(), files.toString());
		assertTrue(files.get(0).getName().endsWith(".jpg"));
		assertEquals(512, ImageIO.read(files.get(0)).getHeight(), "small images are enlarged to 512");
	}

	@Test
	void j2kAndAviExportsWriteTheirFiles() throws Exception {
		List<File> j2k = exportImages("j2k", "SelImage");
		assertEquals(1, j2k.size(), j2k.toString());
		assertTrue(j2k.get(0).getName().endsWith(".j2k") && j2k.get(0).length() > 0);
		List<File> avi = exportImages("avi", "SelSeriesFirstImage");
		assertEquals(1, avi.size(), avi.toString());
		assertTrue(avi.get(0).getName().endsWith(".avi") && avi.get(0).length() > 0);
	}
}
