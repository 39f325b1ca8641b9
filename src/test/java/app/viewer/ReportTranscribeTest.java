package app.viewer;

import static app.viewer.PrintDicomTest.find;
import static app.viewer.PrintDicomTest.waitFor;
import static org.junit.jupiter.api.Assertions.*;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.ViewerHarness;
import it.drarivo.imageviewer.display.ImageDisplayPanel;
import it.drarivo.imageviewer.frames.TranscribeDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.TextArea;
import java.io.File;
import java.util.Map;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.WebServerStandIn;

/** Job 38: transcribe the text report of the shown study to the web server and view it back. */
class ReportTranscribeTest {

	@TempDir
	static File dir;
	static WebServerStandIn server;

	@AfterAll
	static void stop() {
		// This also stops the server of ReportDictateTest, whose stop calls this method; it stops
		// whichever server startWithStudy started last.
		server.stop();
	}

	/** Starts the web-server stand-in on a folder holding one study and shows that study; returns the viewer. */
	static ImageViewer startWithStudy(File dir, Map<String, String> extra) throws Exception {
		File dcm = PrintDicomTest.image(dir);
		// Each call replaces the static server with a new one.
		server = new WebServerStandIn(0, dir, null, "STANDIN");
		server.start();
		String base = "http://127.0.0.1:" + server.getPort();
		Map<String, String> p = new java.util.HashMap<>();
		// "PORT" in a value of extra is replaced by the server's port.
		extra.forEach((k, v) -> p.put(k, v.replace("PORT", String.valueOf(server.getPort()))));
		p.put("enableLocalFileLoad", "true");
		p.put("updateStudyInfoURL", base + "/updateStudyInfo");
		p.put("retrieveStudyInfoURL", base + "/retrieveStudyInfo");
		ImageViewer viewer = ViewerHarness.start(p);
		viewer.getStudyManager().loadLocalDicomFiles(new File[] { dcm }, viewer.getScreens().get(0));
		// Waits until the displayed image has state 1 or more.
		waitFor(() -> find(c -> c instanceof ImageDisplayPanel && ((ImageDisplayPanel) c).getDisplayedImage() != null
				&& ((ImageDisplayPanel) c).getDisplayedImage().getState() >= 1) != null, 30);
		// the user clicks the image (as ImageMouseHandler does)
		SwingUtilities.invokeAndWait(() -> viewer.getDisplayManager()
				.setSelectedPanel((ImageDisplayPanel) find(c -> c instanceof ImageDisplayPanel && ((ImageDisplayPanel) c).getDisplayedImage() != null)));
		return viewer;
	}

	static void action(ImageViewer viewer, String id) throws Exception {
		// invokeLater so an action that opens a modal dialog does not block the test thread.
		SwingUtilities.invokeLater(() -> viewer.getViewerActions().handleUrl(viewer.getScreens().get(0), "viewer://" + id, false));
	}

	@Test
	void transcribedReportIsStoredAndViewedBack() throws Exception {
		ImageViewer viewer = startWithStudy(dir, Map.of("reportingType", "plainText", "enableTranscribe", "true", "enableViewReport", "true"));
		action(viewer, "reportingTranscribe");
		waitFor(() -> text() != null && text().isEnabled(), 30);
		String ok = Messages.getPrimaryLogger().getString("transcribeFrame.okCaption");
		// One task sets the text and presses OK, so OK sees the text. invokeLater because OK opens
		// the question answered next.
		SwingUtilities.invokeLater(() -> {
			text().setText("No acute findings.");
			((AbstractButton) find(dialog(), c -> c instanceof AbstractButton && ok.equals(((AbstractButton) c).getText()))).doClick();
		});
		answer(JOptionPane.YES_OPTION); // "save the report?"
		// The dialog is gone once the report has been stored.
		waitFor(() -> dialog() == null, 30);
		Properties status = status(dir);
		assertEquals("true", status.getProperty("Transcribed"));
		assertEquals("No acute findings.", status.getProperty("TranscribedReport"));

		action(viewer, "reportingViewReport");
		waitFor(() -> text() != null && text().isEnabled(), 30);
		assertEquals("No acute findings.", text().getText());
	}

	/** The study's status flags as the web-server stand-in keeps them. */
	static Properties status(File dir) throws Exception {
		File[] f = new File(dir, ".standin/studies").listFiles((d, n) -> n.endsWith(".properties"));
		// Exactly one status file is expected; a missing folder counts as none, so the assertion
		// message is shown instead of a NullPointerException.
		assertEquals(1, f == null ? 0 : f.length, "no status stored on the server");
		Properties p = new Properties();
		try (java.io.FileReader r = new java.io.FileReader(f[0])) {
			p.load(r);
		}
		return p;
	}

	/** Answers the modal question box that is showing. */
	static void answer(int option) throws Exception {
		waitFor(() -> find(JOptionPane.class::isInstance) != null, 30);
		// Setting the option pane's value closes its dialog with that option, as pressing the
		// matching button does.
		SwingUtilities.invokeAndWait(() -> ((JOptionPane) find(JOptionPane.class::isInstance)).setValue(option));
	}

	static Container dialog() {
		return (Container) find(TranscribeDialog.class::isInstance);
	}

	static TextArea text() {
		Container d = dialog();
		// Gives null when no transcribe dialog is showing. The text field is an AWT TextArea, not
		// a Swing one.
		Component c = d == null ? null : find(d, TextArea.class::isInstance);
		return (TextArea) c;
	}
}
