package app.viewer;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Asks the user for the text of a text annotation in a modal input box; Cancel gives null.
 */
public class AnnotTextEditor implements TextEditor {

	private final Component parent;

	public AnnotTextEditor(Component parent) {
		this.parent = parent;
	}

	@Override
	public String edit(TextAnnotation model, String old) {
		// Labels come from the tool.annotText resource keys. The current text is the initial value
		// of the box.
		return SwingUtils.showInputDialog(parent, Messages.getPrimaryLogger().getString("tool.annotText.textLabel"),
				Messages.getPrimaryLogger().getString("tool.annotText.textTitle"), JOptionPane.PLAIN_MESSAGE, old);
	}
}
