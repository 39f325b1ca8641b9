package app.viewer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.Map;

import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import sun.awt.AWTAccessor;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.ViewerHarness;

/** Job 44: a key assigned to an action runs that action when pressed in the viewer frame. */
class KeyBindingTest {

	@Test
	void assignedKeyRunsAction() throws Exception {
		ImageViewer viewer = ViewerHarness.start(Map.of("enableLocalFileLoad", "true"));
		// Starting from false makes true proof that the key ran the action.
		SwingUtilities.invokeAndWait(() -> ViewerSettings.getInstance().setFrameScrollOverflowToOtherSeries(false));
		ViewerSettings.getInstance().getKeyBindings().addBinding(new KeyAction(KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0), "prefSetFrameScrollingToOverflowToNext"));
		Window w = viewer.getScreens().get(0).getWindow();
		KeyEvent press = new KeyEvent(w, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_F9, KeyEvent.CHAR_UNDEFINED);
		AWTAccessor.getKeyEventAccessor().setExtendedKeyCode(press, KeyEvent.VK_F9); // as the native key event carries it
		SwingUtilities.invokeAndWait(() -> w.dispatchEvent(press));
		// The empty task flushes events queued by the dispatch before the setting is read.
		SwingUtilities.invokeAndWait(() -> { });
		assertTrue(ViewerSettings.getInstance().isFrameScrollOverflowToOtherSeries());
	}

	/** Shift with a symbol key ("?") typed into a text field is left to the field, not taken as the assigned key. */
	@Test
	void shiftedSymbolInTextFieldIsLeftToTheField() throws Exception {
		// The viewer is started only so the settings and key bindings are in place. It is not used
		// further.
		ViewerHarness.start(Map.of("enableLocalFileLoad", "true"));
		SwingUtilities.invokeAndWait(() -> ViewerSettings.getInstance().setFrameScrollOverflowToOtherSeries(false));
		ViewerSettings.getInstance().getKeyBindings().addBinding(new KeyAction(KeyStroke.getKeyStroke(KeyEvent.VK_SLASH, KeyEvent.SHIFT_DOWN_MASK), "prefSetFrameScrollingToOverflowToNext"));
		JTextField field = new JTextField();
		// Shift plus slash with keyChar '?', the way a real press of "?" arrives.
		KeyEvent press = new KeyEvent(field, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), KeyEvent.SHIFT_DOWN_MASK, KeyEvent.VK_SLASH, '?');
		AWTAccessor.getKeyEventAccessor().setExtendedKeyCode(press, KeyEvent.VK_SLASH);
		SwingUtilities.invokeAndWait(() -> field.dispatchEvent(press));
		SwingUtilities.invokeAndWait(() -> { });
		// Still false, so the binding did not fire.
		assertFalse(ViewerSettings.getInstance().isFrameScrollOverflowToOtherSeries());
	}
}
