package app.viewer;

import static app.viewer.PrintDicomTest.find;
import static app.viewer.PrintDicomTest.waitFor;
import static app.viewer.ReportTranscribeTest.action;
import static org.junit.jupiter.api.Assertions.*;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.frames.DictateDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import javax.sound.sampled.AudioSystem;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Job 37: a dictation recorded from the audio device (the stand-in mixer of the test classpath) is uploaded and listened to. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ReportDictateTest {

	@TempDir
	static File dir;

	@AfterAll
	static void stop() {
		ReportTranscribeTest.stop();
	}

	@Test
	void dictationIsUploadedAndPlayedBack() throws Exception {
		ImageViewer viewer = viewer();
		recordAndSave(viewer);
		ReportTranscribeTest.answer(JOptionPane.YES_OPTION); // "save the dictation?"
		// The dialog closes once the dictation is saved.
		waitFor(() -> dialog() == null, 30);
		assertEquals("true", ReportTranscribeTest.status(dir).getProperty("Dictated"));
		// The uploaded dictation is the one WAV file in the server's studies folder.
		File[] wav = new File(dir, ".standin/studies").listFiles((d, n) -> n.endsWith(".wav"));
		assertEquals(1, wav.length, "no WAV uploaded");
		long frames = AudioSystem.getAudioInputStream(wav[0]).getFrameLength();
		// More than 0.3 seconds of audio is required; at 8000 frames per second that is over 2400
		// frames. The take recorded is about 700 ms.
		assertTrue(frames > 0.3 * AudioSystem.getAudioFileFormat(wav[0]).getFormat().getFrameRate(), "recording too short: " + frames);

		action(viewer, "reportingListenToDictatedReport");
		waitFor(() -> dialog() != null && dialog().isShowing() && dialog().isPlayEnabled(), 30);
		File[] cached = new File(ClientSettings.getInstance().getLocalStoragePrefs().getSessionPath(), "Audio").listFiles((d, n) -> n.startsWith("Study_"));
		// The copy downloaded for playback must match the upload byte for byte.
		assertArrayEquals(Files.readAllBytes(wav[0].toPath()), Files.readAllBytes(cached[0].toPath()), "not downloaded into Audio/");
		action(viewer, "reportingDictatePlayPauseRecording");
		// Starting playback enables Stop.
		waitFor(() -> dialog().isStopEnabled(), 30);
	}

	/** Closing the "save the dictation?" box keeps the dictation in the dialog: nothing is uploaded. Runs first, before
	 * the study is dictated. */
	@Test
	@Order(1)
	void closingSaveQuestionUploadsNothing() throws Exception {
		ImageViewer viewer = viewer();
		recordAndSave(viewer);
		ReportTranscribeTest.answer(JOptionPane.CLOSED_OPTION); // the user closes the box
		// Nothing signals that no upload happens, so the test waits a fixed 3 seconds before
		// checking.
		Thread.sleep(3000);
		assertTrue(dialog() != null && dialog().isShowing(), "dialog closed");
		File[] wav = new File(dir, ".standin/studies").listFiles((d, n) -> n.endsWith(".wav"));
		// listFiles gives null when the studies folder was never created.
		assertTrue(wav == null || wav.length == 0, "dictation uploaded");
		// Disposing hides the dialog, so dialog() in the next test finds only the new one.
		javax.swing.SwingUtilities.invokeAndWait(() -> dialog().dispose());
	}

	static ImageViewer viewer;

	/** The viewer starts once for the class, on the first test. */
	static ImageViewer viewer() throws Exception {
		// Both tests share one viewer and one server folder. An uploaded WAV would stay there,
		// which is why the test without upload has order 1 and the unordered test runs after it.
		if (viewer == null)
			viewer = ReportTranscribeTest.startWithStudy(dir, Map.of("reportingType", "plainText", "enableDictate", "true"));
		return viewer;
	}

	/** Records a short take in the dictation dialog and presses Save, which asks "save the dictation?". */
	static void recordAndSave(ImageViewer viewer) throws Exception {
		action(viewer, "reportingDictate");
		waitFor(() -> dialog() != null && dialog().isShowing() && dialog().isRecordEnabled(), 30);
		action(viewer, "reportingDictateRecPauseRecording");
		// Records for 700 ms; the later length check needs more than 0.3 seconds.
		Thread.sleep(700);
		action(viewer, "reportingDictateRecPauseRecording");
		waitFor(() -> dialog().isPlayEnabled() && dialog().isStopEnabled(), 30); // the take is ready to play back
		action(viewer, "reportingDictateStopPlaybackRecording");
		waitFor(() -> dialog().isSaveEnabled(), 30);
		action(viewer, "reportingDictateSave");
	}

	static DictateDialog dialog() {
		return (DictateDialog) find(DictateDialog.class::isInstance);
	}
}
