package app.viewer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.ViewerHarness;
import it.drarivo.imageviewer.display.ImageDisplayPanel;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.WebServerStandIn;
import testutil.DicomFiles;

/** A de-identified study loaded in its lossy version (retrieveInstanceURL with imageVersion=lossy) is reloaded in its original version. */
class LoadOriginalVersionTest {

	/**
	 * STUDY has one instance and SERIES_STUDY has two, so the series action is checked on more
	 * than one image.
	 */
	static final String STUDY = "1.2.99.30.1", SERIES_STUDY = "1.2.99.30.2";
	static WebServerStandIn server;
	static File folder;
	static ImageViewer viewer;

	/** The server's original instance n of the study's one series, marked de-identified (0012,0062): a dark left and a bright right column. */
	static File original(String study, int n) throws Exception {
		File f = DicomFiles.write(folder, "DOE^LOSSY", study, study + ".1", study + ".1." + n, 2, 2, new short[] { 0, 900, 0, 900 });
		FindTest.modify(f, "(0012,0062)=YES", "(0020,0013)=" + n);
		return f;
	}

	/** Puts a JPEG baseline copy of the instance (other pixels) in place of the original. */
	static void lossy(String study, int n) throws Exception {
		// The lossy copy is written to the same path that original() uses, so a later original()
		// call puts the original back in its place.
		File jpg = new File(folder, "lossy.jpg"), target = original(study, n);
		// A new BufferedImage is all zero, so the lossy copy has no dark/bright contrast, unlike
		// the original's 0 and 900 columns.
		ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_BYTE_GRAY), "jpg", jpg);
		LoadLocalFilesTest.exec("img2dcm -k PatientName=DOE^LOSSY -k PatientID=PID9 -k PatientIdentityRemoved=YES -k Modality=OT -k StudyInstanceUID=" + study
				+ " -k SeriesInstanceUID=" + study + ".1 -k SeriesNumber=1 -k SOPInstanceUID=" + study + ".1." + n + " -k InstanceNumber=" + n + " " + jpg + " " + target);
		jpg.delete();
	}

	@BeforeAll
	static void start() throws Exception {
		folder = Files.createTempDirectory("web").toFile();
		lossy(STUDY, 1);
		lossy(SERIES_STUDY, 1);
		lossy(SERIES_STUDY, 2);
		server = new WebServerStandIn(0, folder, null, "STANDIN");
		server.start();
		String base = "http://127.0.0.1:" + server.getPort();
		viewer = ViewerHarness.start(Map.of("initialTreeURL", base + "/initialTree", "retrieveInstanceURL", base + "/retrieveInstance?imageVersion=lossy",
				"querySeriesURL", base + "/querySeries", "queryInstancesURL", base + "/queryInstances"));
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	/** Loads the study's lossy version and shows it in the selected cell, puts the originals on the server, then runs the action. */
	static Study loadLossyAndRevert(String study, int images, String action) throws Exception {
		viewer.loadStudy(study);
		// Waits for the last image's pixels, so the whole lossy version is decoded before the
		// files are swapped.
		LoadLocalFilesTest.pixels(LoadLocalFilesTest.await(study, images), images - 1);
		for (int n = 1; n <= images; n++)
			original(study, n);
		Study s = LoadLocalFilesTest.await(study, images);
		FindTest.waitFor(() -> { // as the user's click on the study (on the event thread)
			viewer.getDisplayManager().selectPanelShowingSeries(s.getSeries(0));
			return viewer.getDisplayManager().getSelectedStudy() == s && viewer.getDisplayManager().getSelectedImage() != null;
		});
		FindTest.act(viewer, action);
		return s;
	}

	/** Waits until the selected cell paints the original's dark left and bright right column at their pixel centres. */
	static void awaitOriginalPainted() throws Exception {
		FindTest.waitFor(() -> {
			ImageDisplayPanel p = viewer.getDisplayManager().getSelectedPanel();
			BufferedImage b = ViewToolsTest.painted(p);
			// Half a source pixel in screen pixels. With zoom 100, half is 50, and the probes land
			// at the centres of the right and left columns of the 2x2 image.
			int half = Math.round(p.getZoomFactor() / 2);
			// Compares the low (blue) byte. The all-zero lossy copy gives a difference of 0, and
			// only the original passes the threshold of 100.
			return (b.getRGB(b.getWidth() / 2 + half, b.getHeight() / 2) & 0xff) - (b.getRGB(b.getWidth() / 2 - half, b.getHeight() / 2) & 0xff) > 100;
		});
		assertFalse(viewer.getDisplayManager().getSelectedImage().isLossy());
	}

	/** The stand-in has no lossy version: it serves the lossy copy at first, the original afterwards. */
	@Test
	void originalStudyVersionReplacesTheShownLossyImage() throws Exception {
		Study s = loadLossyAndRevert(STUDY, 1, "loadOriginalStudyVersion");
		awaitOriginalPainted();
		assertArrayEquals(new int[] { 0, 900, 0, 900 }, LoadLocalFilesTest.pixels(s, 0));
	}

	@Test
	void originalSeriesVersionReplacesEveryImageOfTheSeries() throws Exception {
		Study s = loadLossyAndRevert(SERIES_STUDY, 2, "loadOriginalSeriesVersion");
		awaitOriginalPainted();
		for (int i = 0; i < 2; i++)
			assertArrayEquals(new int[] { 0, 900, 0, 900 }, LoadLocalFilesTest.pixels(s, i));
	}
}
