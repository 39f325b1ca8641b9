package it.drarivo.imageviewer.frames;

import app.viewer.AppState;
import app.viewer.AuthClient;
import app.viewer.Messages;
import app.viewer.Settings;
import app.viewer.SwingUtils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;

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
 * Login dialog shown before the viewer starts when authentication is required. OK sends the
 * username and password through the session's AuthClient. getResult() is OK_OPTION after OK,
 * 2 when the user asked to change the password, and CLOSED_OPTION after Cancel or when the
 * window was closed. The dialog can be shown again for another attempt.
 */
public class LoginDialog extends JDialog {
	/**
	 * This stays CLOSED_OPTION when the window is closed by its title bar, because HIDE_ON_CLOSE
	 * never goes through close().
	 */
	private int result = JOptionPane.CLOSED_OPTION;
	private boolean authenticated = false;
	private JTextField usernameField = new JTextField(20);
	private JPasswordField passwordField = new JPasswordField(20);

	public LoginDialog(boolean modal) {
		super((Frame)null, Messages.getPrimaryLogger().getString("authenticationFrame.frameTitle"), modal);
		// Hiding rather than disposing lets the same dialog be shown again for another attempt.
		setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);

		JPanel labels = new JPanel(new GridLayout(0, 1, 2, 2));
		labels.add(new JLabel(Messages.getPrimaryLogger().getString("authenticationFrame.usernameLabel"), JLabel.RIGHT));
		labels.add(new JLabel(Messages.getPrimaryLogger().getString("authenticationFrame.passwordLabel"), JLabel.RIGHT));
		JPanel fields = new JPanel(new GridLayout(0, 1, 2, 2));
		fields.add(usernameField);
		fields.add(passwordField);
		JPanel form = new JPanel(new BorderLayout(5, 5));
		form.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		form.add(labels, BorderLayout.WEST);
		form.add(fields, BorderLayout.CENTER);

		JButton okButton = new JButton(Messages.getPrimaryLogger().getString("frame.generic.okCaption"));
		okButton.addActionListener(e -> onOk());
		JButton cancelButton = new JButton(Messages.getPrimaryLogger().getString("frame.generic.cancelCaption"));
		cancelButton.addActionListener(e -> close(JOptionPane.CLOSED_OPTION));
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		// The password change entry is offered only when the server supports it (start-up
		// parameter passwordChangeOnAuthSupported, kept in the settings' hideCursor flag).
		if (Settings.getInstance().isHideCursor()) {
			JButton changeButton = new JButton(Messages.getPrimaryLogger().getString("authenticationFrame.changePasswordCaption"));
			// Returns 2 without contacting the server; the caller decides what follows.
			changeButton.addActionListener(e -> close(2));
			buttons.add(changeButton);
		}
		buttons.add(okButton);
		buttons.add(cancelButton);

		getContentPane().add(form, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(okButton);
		pack();
		SwingUtils.centerDialog(this);
	}

	private void onOk() {
		AuthClient session = AppState.getInstance().getSessionId();
		// The username is trimmed, but the password is passed exactly as typed.
		session.setUsername(usernameField.getText().trim());
		session.setPassword(new String(passwordField.getPassword()));
		// OK always yields OK_OPTION, even when authentication fails. Callers must check
		// getAuthenticated() for the outcome.
		authenticated = session.authenticate();
		close(JOptionPane.OK_OPTION);
	}

	private void close(int result) {
		this.result = result;
		setVisible(false);
	}

	/**
	 * Every showing starts a new attempt: the result is reset and the password cleared.
	 */
	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			result = JOptionPane.CLOSED_OPTION;
			authenticated = false;
			passwordField.setText("");
			// Keeping the username between showings means a retry starts in the password field.
			if (usernameField.getText().isEmpty())
				usernameField.requestFocusInWindow();
			else
				passwordField.requestFocusInWindow();
		}
		// The reset must come before super.setVisible(true), because for a modal dialog that call
		// blocks until close(). Resetting afterwards would erase the result.
		super.setVisible(visible);
	}

	public int getResult() {
		return result;
	}

	public boolean getAuthenticated() {
		return authenticated;
	}
}
