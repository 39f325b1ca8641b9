package it.drarivo.imageviewer.frames;

import app.viewer.IdleTimer;
import app.viewer.Messages;
import app.viewer.SwingUtils;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.Timer;
import javax.swing.WindowConstants;

/**
 * Inactivity warning: tells the user how many seconds are left before the viewer closes. The
 * countdown is refreshed every second while the dialog is shown; any activity hides it.
 */
public class AutoLogoffDialog extends JDialog {
	private final JLabel messageLabel = new JLabel();
	/**
	 * This is a Swing timer, so updateCountdown runs on the event thread every 1000 ms. It runs
	 * only between setVisible(true) and setVisible(false).
	 */
	private final Timer countdownTimer = new Timer(1000, e -> updateCountdown());

	public AutoLogoffDialog(Frame owner, boolean modal) {
		super(owner, Messages.getPrimaryLogger().getString("warn.dlg.generic.title"), modal);
		setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
		messageLabel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
		getContentPane().add(messageLabel, BorderLayout.CENTER);
		// The text is set before pack() so the dialog is sized to fit a real countdown line.
		updateCountdown();
		pack();
		SwingUtils.centerDialog(this);
	}

	public void updateCountdown() {
		messageLabel.setText(Messages.getPrimaryLogger().getStringWithColon("autoLogoff.remainingTimeLabel") + " " + IdleTimer.getInstance().remainingSeconds() + " s");
	}

	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			// Refreshing before start keeps the first shown value current rather than the one from
			// construction. Hiding stops the timer.
			updateCountdown();
			countdownTimer.start();
		} else {
			countdownTimer.stop();
		}
		super.setVisible(visible);
	}
}
