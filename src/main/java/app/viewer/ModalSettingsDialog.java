package app.viewer;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * Modal editor of one text-overlay rule: its matching criteria and corner texts, edited in a
 * MetadataPanel. OK writes the edits into the rule and getResult() is then 0; Cancel or closing
 * the window gives 1 and leaves the rule as it was.
 */
public class ModalSettingsDialog extends JDialog {
	private int result = 1;
	private final MetadataPanel editor;

	public ModalSettingsDialog(Dialog owner, HangingProtocolFrame rule) {
		super(owner, Messages.getPrimaryLogger().getMessage("textOverlay.overlaysTitle"), true);
		// Hiding instead of disposing keeps the dialog reusable; closing the window leaves the
		// result at 1.
		setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
		editor = new MetadataPanel(rule);

		JButton okButton = new JButton(Messages.getPrimaryLogger().getMessage("frame.generic.okCaption"));
		okButton.addActionListener(e -> {
			// The rule is changed only on OK, before the result is set.
			editor.saveToSettings();
			result = 0;
			setVisible(false);
		});
		JButton cancelButton = new JButton(Messages.getPrimaryLogger().getMessage("frame.generic.cancelCaption"));
		cancelButton.addActionListener(e -> setVisible(false));
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(okButton);
		buttons.add(cancelButton);

		getContentPane().add(editor, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// Enter in the dialog confirms as OK does.
		getRootPane().setDefaultButton(okButton);
		pack();
		SwingUtils.centerDialog(this);
	}

	/**
	 * Reloads the editor from the rule, e.g. before the first showing.
	 */
	public void refreshEditor() {
		editor.loadFromSettings();
	}

	@Override
	public void setVisible(boolean visible) {
		// Reset on every showing so an OK from an earlier showing does not carry over; being
		// modal, setVisible(true) returns only after OK, Cancel or closing.
		if (visible)
			result = 1;
		super.setVisible(visible);
	}

	public int getResult() {
		return result;
	}
}
