package it.drarivo.imageviewer.frames;

import app.viewer.AppState;
import app.viewer.AuthClient;
import app.viewer.Messages;
import app.viewer.SwingUtils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

/**
 * Asks for a new password and sends the change through the session's AuthClient. Mode 0 (asked
 * for from the login dialog) also asks for the username and the current password; mode 1 (the
 * password expired at login) reuses those of the login just made. getResult() is OK_OPTION after
 * OK, CANCEL_OPTION after Cancel and CLOSED_OPTION when the window was closed.
 */
public class PasswordChangeDialog extends JDialog {
	/**
	 * Only 0 adds the username and current-password fields; any other value behaves like mode 1.
	 */
	private final int mode;
	private int result = JOptionPane.CLOSED_OPTION;
	private boolean passwordChanged = false;
	private JTextField usernameField = new JTextField(20);
	private JPasswordField oldPasswordField = new JPasswordField(20);
	private JPasswordField newPasswordField = new JPasswordField(20);
	private JPasswordField confirmPasswordField = new JPasswordField(20);

	public PasswordChangeDialog(boolean modal, int mode) {
		super((Frame)null, Messages.getPrimaryLogger().getString("passwordChangeFrame.frameTitle"), modal);
		this.mode = mode;
		setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);

		JPanel labels = new JPanel(new GridLayout(0, 1, 2, 2));
		JPanel fields = new JPanel(new GridLayout(0, 1, 2, 2));
		// In mode 1 the username and old-password fields are never added and never read.
		if (mode == 0) {
			labels.add(new JLabel(Messages.getPrimaryLogger().getString("authenticationFrame.usernameLabel"), JLabel.RIGHT));
			fields.add(usernameField);
			labels.add(new JLabel(Messages.getPrimaryLogger().getString("passwordChangeFrame.oldPasswordLabel"), JLabel.RIGHT));
			fields.add(oldPasswordField);
		}
		labels.add(new JLabel(Messages.getPrimaryLogger().getString("passwordChangeFrame.newPasswordLabel"), JLabel.RIGHT));
		fields.add(newPasswordField);
		labels.add(new JLabel(Messages.getPrimaryLogger().getString("passwordChangeFrame.confirmPasswordLabel"), JLabel.RIGHT));
		fields.add(confirmPasswordField);
		JPanel form = new JPanel(new BorderLayout(5, 5));
		form.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		form.add(labels, BorderLayout.WEST);
		form.add(fields, BorderLayout.CENTER);

		JButton okButton = new JButton(Messages.getPrimaryLogger().getString("frame.generic.okCaption"));
		okButton.addActionListener(e -> onOk());
		JButton cancelButton = new JButton(Messages.getPrimaryLogger().getString("frame.generic.cancelCaption"));
		// Cancel reports CANCEL_OPTION; closing the window keeps the CLOSED_OPTION set at showing.
		cancelButton.addActionListener(e -> close(JOptionPane.CANCEL_OPTION));
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(okButton);
		buttons.add(cancelButton);

		getContentPane().add(form, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(okButton);
		pack();
		SwingUtils.centerDialog(this);
	}

	/**
	 * A new password that differs from its confirmation keeps the dialog open.
	 */
	private void onOk() {
		char[] newPassword = newPasswordField.getPassword();
		// The arrays are compared by content, so two empty fields match and an empty new password
		// is sent on.
		if (!Arrays.equals(newPassword, confirmPasswordField.getPassword())) {
			SwingUtils.showInfoDialog(this, Messages.getPrimaryLogger().getString("passwordChangeFrame.passwordsDoNotMatch.msg"),
					Messages.getPrimaryLogger().getString("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		AuthClient session = AppState.getInstance().getSessionId();
		// In mode 1 the session keeps the username and password set by the login dialog.
		if (mode == 0) {
			session.setUsername(usernameField.getText().trim());
			session.setPassword(new String(oldPasswordField.getPassword()));
		}
		session.setNewPassword(new String(newPassword));
		// OK gives OK_OPTION even when the change is refused. getPasswordChanged() carries the
		// outcome.
		passwordChanged = session.changePassword();
		close(JOptionPane.OK_OPTION);
	}

	private void close(int result) {
		this.result = result;
		setVisible(false);
	}

	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			result = JOptionPane.CLOSED_OPTION;
			passwordChanged = false;
			// The username field is not cleared, only the three password fields.
			oldPasswordField.setText("");
			newPasswordField.setText("");
			confirmPasswordField.setText("");
		}
		// The reset must precede super.setVisible(true), which blocks for a modal dialog until
		// close() hides it.
		super.setVisible(visible);
	}

	public int getResult() {
		return result;
	}

	public boolean getPasswordChanged() {
		return passwordChanged;
	}
}
