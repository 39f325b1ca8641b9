package it.drarivo.imageviewer.widgets;

import javax.swing.JTextField;

/**
 * Text field for entering a key stroke: typing does not edit the text (the owner sets it from the
 * key events), and Tab is delivered as a key instead of moving the focus. Key events on this field
 * are not dispatched to the application's key bindings.
 */
public class InputField extends JTextField {

	public InputField() {
		setEditable(false);
		// Without this, Tab and Shift+Tab would move the focus instead of arriving as key events.
		setFocusTraversalKeysEnabled(false);
	}
}
