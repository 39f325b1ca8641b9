package app.viewer;

import java.io.File;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 41: with lockStudiesOnLoad the shown study is locked for reading on the web server. */
class StatusLockTest {

	@TempDir
	static File dir;

	@AfterAll
	static void stop() {
		// Stops what ReportTranscribeTest.startWithStudy started.
		ReportTranscribeTest.stop();
	}

	@Test
	void studyIsLockedWhenLoaded() throws Exception {
		ReportTranscribeTest.startWithStudy(dir, Map.of("lockStudiesOnLoad", "true"));
		PrintDicomTest.waitFor(() -> new File(dir, ".standin/studies").isDirectory(), 30);
		// The status is read only once the studies directory exists.
		PrintDicomTest.waitFor(() -> "true".equals(ReportTranscribeTest.status(dir).getProperty("LockedForReading")), 30);
	}
}
