package app.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testutil.ExportStudy.SERIES;
import static testutil.ExportStudy.STUDY;

import java.io.File;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 28 (a new KO to the web server): the key object files the key image under its own study and series. */
class ExportKeyObjectReferenceTest {

	@TempDir
	static File dir;

	@AfterAll
	static void stop() {
		ExportToServerTest.stop();
	}

	@Test
	void keyObjectEvidenceNamesTheImagesStudyAndSeries() throws Exception {
		ExportToServerTest.dir = dir;
		ExportToServerTest.start();
		SwingUtilities.invokeAndWait(() -> ExportToServerTest.viewer.getViewerActions().handleUrl(ExportToServerTest.viewer.getScreens().get(0),
				"viewer://imageToggleKeyImage", false));
		List<File> ko = ExportToServerTest.added("exportDICOMToServerNewKICurrentStudy");
		assertEquals(1, ko.size(), ko.toString());
		Process p = new ProcessBuilder("dcmdump", ko.get(0).getPath()).redirectErrorStream(true).start();
		String tags = new String(p.getInputStream().readAllBytes());
		// the evidence lists the series (0008,1115 item) inside the study (0040,A375 item)
		assertTrue(tags.matches("(?s).*\\(0040,a375\\).*\\(0020,000e\\) UI \\[" + SERIES + "\\].*\\(0020,000d\\) UI \\[" + STUDY + "\\].*"), tags);
	}
}
