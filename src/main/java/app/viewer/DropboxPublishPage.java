package app.viewer;

import com.jidesoft.dialog.PageEvent;

import it.drarivo.imageviewer.ImageViewer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Publish step of the share wizard: takes the recipient e-mail and notes, then registers the share
 * operation (the uploaded study's initial tree link and crypto keys) at the sharing portal.
 */
@SuppressWarnings("serial")
public class DropboxPublishPage extends SharePanel
{
	/**
	 * Set to 1 on the event thread just before the worker starts; the worker sets it to 2 on
	 * success or back to 0 on failure.
	 */
	private int state = 0;	// 0=ready 1=publishing 2=done

	private JTextField emailField;
	private JLabel emailStatusLabel;
	private JTextArea notesArea;
	private JCheckBox sendPwdCheckBox;
	private JLabel publishingLabel;
	private JProgressBar progressBar;

	public DropboxPublishPage(ImageViewer viewer, ShareDialog dialog) {
		super(viewer, dialog);
	}

	@Override
	public void markInitialized() {
		// The fields must exist before the page counts as initialized, because page events and
		// goNext read them.
		buildLayout();
		super.markInitialized();
	}

	@Override
	public void pageEventFired(PageEvent evt) {
		// Only event 3199 is handled. In the ready state the e-mail is checked again so that Next
		// matches the current text.
		if (evt.getID() == 3199) {
			getDialog().updateNavButtons();
			if (state == 0) {
				validateEmail();
				emailField.requestFocusInWindow();
			}
		}
	}

	@Override
	public boolean goNext() {
		if (state == 0) {
			if (!validateEmail())
				return false;
			publish();
			return true;
		}
		else if (state == 2) {
			dialog.goToNextPage();
			return true;
		}
		// While publishing, Next is refused.
		return false;
	}

	/**
	 * Checks the recipient e-mail; Next is enabled only for a well-formed address.
	 */
	private boolean validateEmail() {
		boolean isValid = emailField.getText().trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
		emailStatusLabel.setIcon(isValid ? okIcon : koIcon);
		getDialog().getNextAction().setEnabled(isValid);
		return isValid;
	}

	private void setPublishing(final boolean publishing) {
		SwingUtils.runOnEventThread(new Runnable() {
			@Override
			public void run() {
				emailField.setEnabled(!publishing);
				notesArea.setEnabled(!publishing);
				sendPwdCheckBox.setEnabled(!publishing);
				publishingLabel.setVisible(publishing);
				progressBar.setVisible(publishing);
				getDialog().getCancelAction().setEnabled(!publishing);
				// Returning to the form lets validateEmail decide Next from the text, rather than
				// simply re-enabling it.
				if (publishing)
					getDialog().getNextAction().setEnabled(false);
				else
					validateEmail();
			}
		}, false);
	}

	/**
	 * Sends the share operation to the portal on a worker thread. On success the unlock page is
	 * enabled and shown; on failure the form is offered again.
	 */
	private void publish() {
		// Setting this before the thread starts makes goNext refuse a second Next while the
		// request runs.
		state = 1;
		final ShareOp shareOp = getDialog().getShareInfo();
		shareOp.setRecipientAccount(new AccountInfo(emailField.getText().trim(), ""));
		shareOp.setNotes(notesArea.getText());
		shareOp.setSendPwdToRecipient(sendPwdCheckBox.isSelected());
		setPublishing(true);

		Runnable run = new Runnable() {
			@Override
			public void run() {
				try {
					// The study fields are taken from the uploaded (possibly anonymized) tree.
					shareOp.loadStudyInfo();
					SharingPortalClient client = new SharingPortalClient(
							AppState.getInstance().getSessionId().getAuthToken(),
							AppState.getInstance().getSessionId().getCliSessionId());
					ShareOp response = client.createShareOp(shareOp);
					// The status is compared ignoring case. Any other status shows the message
					// keyed by its status details.
					if (response.getStatus().equalsIgnoreCase("success")) {
						// Set before the page switch, so a later Next goes straight to the next
						// page.
						state = 2;
						SwingUtils.runOnEventThread(new Runnable() {
							@Override
							public void run() {
								publishingLabel.setVisible(false);
								progressBar.setVisible(false);
								getDialog().getCancelAction().setEnabled(true);
								// The publish page is disabled so the wizard cannot come back and
								// send the share again.
								getDialog().setPublishPageEnabled(false);
								getDialog().setUnlockPageEnabled(true);
								dialog.goToNextPage();
							}
						}, false);
						// This return skips the reset below, which only failures reach.
						return;
					}
					showError(Messages.getPrimaryLogger().getString("share.throughDropbox.publishError"),
							Messages.getPrimaryLogger().getString("share.throughDropbox.statusDetails." + response.getStatusDetails()));
				}
				catch (Exception ex) {
					ex.printStackTrace();
					showError(Messages.getPrimaryLogger().getString("share.throughDropbox.publishError"), (String) null);
				}
				// Reached after a failure status or an exception. The form is editable again and
				// the user can retry.
				state = 0;
				setPublishing(false);
			}
		};
		Thread thread = new Thread(run, "PublishShareOpThread");
		thread.setPriority(Thread.NORM_PRIORITY);
		thread.start();
	}

	private void buildLayout() {
		emailField = new JTextField(30);
		emailStatusLabel = new JLabel();
		notesArea = new JTextArea(6, 30);
		notesArea.setLineWrap(true);
		notesArea.setWrapStyleWord(true);
		sendPwdCheckBox = new JCheckBox(Messages.getPrimaryLogger().getString("share.throughDropbox.publishSendPwd"));
		publishingLabel = new JLabel(Messages.getPrimaryLogger().getString("share.throughDropbox.publishPublishing"));
		progressBar = new JProgressBar();
		progressBar.setIndeterminate(true);
		publishingLabel.setVisible(false);
		progressBar.setVisible(false);

		// All three events revalidate, so Next follows every edit of the address.
		emailField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent evt) {
				validateEmail();
			}
			@Override
			public void removeUpdate(DocumentEvent evt) {
				validateEmail();
			}
			@Override
			public void changedUpdate(DocumentEvent evt) {
				validateEmail();
			}
		});

		setLayout(new GridBagLayout());
		// The arguments are column, row, cell width and horizontal weight.
		add(new JLabel(Messages.getPrimaryLogger().getString("share.throughDropbox.publishExpl")), 0, 0, 3, 0);
		add(new JLabel(Messages.getPrimaryLogger().getString("share.throughDropbox.publishRecipientEmail")), 0, 1, 1, 0);
		add(emailField, 1, 1, 1, 1);
		add(emailStatusLabel, 2, 1, 1, 0);
		add(new JLabel(Messages.getPrimaryLogger().getString("share.throughDropbox.publishNotes")), 0, 2, 1, 0);
		add(new JScrollPane(notesArea), 1, 2, 2, 1);
		add(sendPwdCheckBox, 1, 3, 2, 0);
		add(publishingLabel, 0, 4, 3, 0);
		add(progressBar, 0, 5, 3, 1);
		// The empty row takes all spare height and keeps the rows at the top.
		GridBagConstraints filler = new GridBagConstraints();
		filler.gridy = 6;
		filler.weighty = 1;
		add(new JLabel(), filler);
	}

	private void add(JComponent c, int x, int y, int width, double weightx) {
		GridBagConstraints gc = new GridBagConstraints();
		gc.gridx = x;
		gc.gridy = y;
		gc.gridwidth = width;
		gc.weightx = weightx;
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.anchor = GridBagConstraints.NORTHWEST;
		// Every cell fills horizontally, sits at the top left and has a 5-pixel margin.
		gc.insets = new Insets(5, 5, 5, 5);
		add(c, gc);
	}
}
