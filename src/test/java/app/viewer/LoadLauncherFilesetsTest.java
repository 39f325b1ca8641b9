package app.viewer;

import static org.junit.jupiter.api.Assertions.*;

import it.drarivo.imageviewer.ViewerHarness;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.WebServerStandIn;
import testutil.DicomFiles;

/** Job 8: the launcher's file sets (plain file URLs, a ZIP archive URL) and DICOMDIRs are scanned at startup, the sets auto-loaded. */
class LoadLauncherFilesetsTest {

	static WebServerStandIn server;

	@BeforeAll
	static void start() throws Exception {
		File folder = Files.createTempDirectory("web").toFile(), media = Files.createTempDirectory("media").toFile();
		DicomFiles.write(folder, "DOE^SET", "1.2.99.8.1", "1.2.99.8.1.1", "1.2.99.8.1.1.1", 2, 2, new short[] { 1, 2, 3, 4 });
		DicomFiles.write(folder, "DOE^ZIP", "1.2.99.8.2", "1.2.99.8.2.1", "1.2.99.8.2.1.1", 2, 2, new short[] { 5, 6, 7, 8 });
		// dcmmkdir is told to index a file named IMG1, so the written instance is renamed to that
		// before the DICOMDIR is built.
		DicomFiles.write(media, "DOE^DIR", "1.2.99.8.3", "1.2.99.8.3.1", "1.2.99.8.3.1.1", 2, 2, new short[] { 9, 9, 9, 9 }).renameTo(new File(media, "IMG1"));
		LoadLocalFilesTest.exec("dcmmkdir -q +id " + media + " -Pgp +I IMG1 +D " + media + "/DICOMDIR");
		server = new WebServerStandIn(0, folder, null, "STANDIN");
		server.start();
		String base = "http://127.0.0.1:" + server.getPort();
		ViewerHarness.start(Map.of("filesetDescr_0", "Set", "fileURL_0_0", base + "/retrieveInstance?SOPInstanceUID=1.2.99.8.1.1.1",
				"filesetDescr_1", "Zip", "fileURL_1_0", base + "/retrieveInstArchive?SOPInstanceUIDs=1.2.99.8.2.1.1",
				"dicomDirURL_0", new File(media, "DICOMDIR").toURI().toString(), "scanLoadFilesetsOnStartup", "true", "scanZipFilesOnStartup", "true",
				"autoLoadOnStartup", "allSets", "enableRemoteFilesetsLoad", "true"));
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	@Test
	void filesetsAndDicomdirAreLoadedOnStartup() throws Exception {
		// Pixel values check that the plain set was decoded, not only listed.
		assertArrayEquals(new int[] { 1, 2, 3, 4 }, LoadLocalFilesTest.pixels(LoadLocalFilesTest.await("1.2.99.8.1", 1), 0));
		assertEquals("DOE^ZIP", LoadLocalFilesTest.await("1.2.99.8.2", 1).getPatientName());
		// the DICOMDIR is scanned into the study tree only (not part of the auto-loaded sets)
		for (long end = System.currentTimeMillis() + 10000; AppState.getInstance().getPipeline().findStudy("1.2.99.8.3") == null && System.currentTimeMillis() < end; )
			Thread.sleep(100);
		// The DICOMDIR study never reaches the loaded queue, so it is polled in the pipeline's
		// tree instead.
		assertNotNull(AppState.getInstance().getPipeline().findStudy("1.2.99.8.3"));
	}
}
