package app.viewer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.ViewerHarness;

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

	static final String STUDY = "1.2.99.30.1";
	static WebServerStandIn server;
	static File folder;
	static ImageViewer viewer;

	/** The server's original instance, marked de-identified (0012,0062). */
	static File original() throws Exception {
		File f = DicomFiles.write(folder, "DOE^LOSSY", STUDY, STUDY + ".1", STUDY + ".1.1", 2, 2, new short[] { 9, 9, 9, 9 });
		FindTest.modify(f, "(0012,0062)=YES");
		return f;
	}

	/** Puts a JPEG baseline copy of the instance (other pixels) in place of the original. */
	static void lossy() throws Exception {
		File jpg = new File(folder, "lossy.jpg"), target = original();
		ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_BYTE_GRAY), "jpg", jpg);
		LoadLocalFilesTest.exec("img2dcm -k PatientName=DOE^LOSSY -k PatientID=PID9 -k PatientIdentityRemoved=YES -k Modality=OT -k StudyInstanceUID=" + STUDY
				+ " -k SeriesInstanceUID=" + STUDY + ".1 -k SeriesNumber=1 -k SOPInstanceUID=" + STUDY + ".1.1 -k InstanceNumber=1 " + jpg + " " + target);
		jpg.delete();
	}

	@BeforeAll
	static void start() throws Exception {
		folder = Files.createTempDirectory("web").toFile();
		lossy();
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

	/** The stand-in has no lossy version: it serves the lossy copy at first, the original afterwards. */
	@Test
	void originalStudyVersionReplacesTheLossyPixels() throws Exception {
		viewer.loadStudy(STUDY);
		LoadLocalFilesTest.pixels(LoadLocalFilesTest.await(STUDY, 1), 0);
		original();
		Study s = LoadLocalFilesTest.await(STUDY, 1);
		FindTest.waitFor(() -> { // as the user's click on the study (on the event thread)
			viewer.getDisplayManager().selectPanelShowingSeries(s.getSeries(0));
			return viewer.getDisplayManager().getSelectedStudy() == s;
		});
		FindTest.act(viewer, "loadOriginalStudyVersion");
		for (long end = System.currentTimeMillis() + 10000; LoadLocalFilesTest.pixels(LoadLocalFilesTest.await(STUDY, 1), 0)[0] != 9 && System.currentTimeMillis() < end; )
			Thread.sleep(100);
		assertArrayEquals(new int[] { 9, 9, 9, 9 }, LoadLocalFilesTest.pixels(LoadLocalFilesTest.await(STUDY, 1), 0));
	}
}
