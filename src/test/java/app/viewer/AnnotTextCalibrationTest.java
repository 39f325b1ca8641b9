package app.viewer;

import static app.viewer.MeasureToolsTest.last;
import static app.viewer.ViewToolsMoreTest.*;
import static app.viewer.ViewToolsTest.*;
import static org.junit.jupiter.api.Assertions.*;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import it.drarivo.imageviewer.display.ImageDisplayPanel;
import testutil.ExportStudy;

/** Job 21: the text of a text annotation and the real length of a calibration line are typed into an input box. */
class AnnotTextCalibrationTest {

	@BeforeAll
	static void load() throws Exception {
		MeasureToolsTest.load();
	}

	/** Types the text into the next input box and presses its OK, from another thread, as the user would. */
	static void answer(String text) {
		// The input box blocks the test thread, so the answer comes from another thread that waits
		// for the box to show.
		new Thread(() -> {
			try {
				ExportStudy.waitFor(() -> !ExportStudy.find(JOptionPane.class, o -> o.getWantsInput()).isEmpty(), 30);
				JOptionPane o = ExportStudy.find(JOptionPane.class, q -> q.getWantsInput()).get(0);
				// The text and the OK click are applied on the event thread.
				SwingUtilities.invokeAndWait(() -> {
					ExportStudy.find(JTextField.class, f -> SwingUtilities.isDescendingFrom(f, o)).get(0).setText(text);
					ExportStudy.find(JButton.class, b -> SwingUtilities.isDescendingFrom(b, o)).get(0).doClick();
				});
			} catch (Exception e) {
				// A failure is only printed, and the test then fails on its assertions.
				e.printStackTrace();
			}
		}).start();
	}

	/** A click places the target and asks for the text, a second click places the box and stores the annotation. */
	@Test
	void textAnnotation() throws Exception {
		ImageDisplayPanel p = panel();
		act("imageToolAssocAnnotTextToLeftMouseBtn");
		answer("Lesion A");
		// A press and a release at one point make a click.
		drag(p, 100, 100, 100, 100);
		drag(p, 200, 150, 200, 150);
		TextAnnotation t = last(TextAnnotation.class);
		assertTrue(t.isEnabled());
		assertEquals("Lesion A", t.text);
	}

	/** A calibration line of 200 screen pixels given as 40 mm makes a later 100-pixel distance 20 mm (not the 0.5 mm pixels). */
	@Test
	void calibration() throws Exception {
		ImageDisplayPanel p = panel();
		ViewerSettings.getInstance().setMeasUnit("mm");
		act("imageToolAssocMeasCalibrateToLeftMouseBtn");
		answer("40");
		// 200 screen pixels given as 40 mm: 0.2 mm per screen pixel.
		drag(p, 50, 100, 250, 100);
		act("imageToolAssocMeasDistanceToLeftMouseBtn");
		// 100 pixels × 0.2 mm = 20 mm.
		drag(p, 50, 200, 150, 200);
		assertEquals(20, last(MeasureLineTool.class).getCalibratedLength(), 1e-3);
	}
}
