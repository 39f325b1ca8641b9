/*
 * Runs a one-shot timeout for an association on its own java.util.Timer thread and closes the
 * connection's socket when it fires while the connection is in state 2 or 13. start and stop
 * replace or cancel the pending task under the instance monitor. onExpired runs on the timer
 * thread and marks the expiry. awaitExpiry blocks a caller on a separate lock until the timer
 * expires, is stopped, or the thread is interrupted.
 */
package app.viewer;

import java.util.Timer;
import java.util.TimerTask;

/**
 * An association timer.
 *
 */
public class AssociationTimer {
	private Timer timer;
	private Association connection;
	private long timeoutMillis = 3 * 1000L;
	private String name = "";
	private long timerId = -1L;
	private final Object lock = new Object();
	/**
	 * This flag is never reset, so only the first expiry of this instance can close the socket,
	 * even after later restarts.
	 */
	private boolean expired = false;

	public AssociationTimer(String name, Association connection) {
		this.name = name;
		this.connection = connection;
	}

	/**
	 * Start the timer.
	 */
	public synchronized void start(long timeout) {
		this.timerId = FormatUtil.nextTimestamp();
		// Cancelling the old Timer also ends its thread, so at most one task is pending after a
		// restart.
		if (this.timer != null) {
			this.timer.cancel();
			this.timer = null;
		}
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				onExpired();
			}
		};
		String msg = this.name + " timer #" + this.timerId + " starting (duration = " + this.timeoutMillis + ")...";
		Messages.getMessageLogger().logInfo("ArtimTimer", msg);
		this.timer = new java.util.Timer(this.name);
		this.timer.schedule(task, timeout);
	}

	/**
	 * Stop the timer.
	 */
	public synchronized void stop() {
		if (this.timer != null) {
			this.timer.cancel();
			this.timer = null;
		}
		String msg = this.name + " timer #" + this.timerId + " cleared.";
		Messages.getMessageLogger().logInfo("ArtimTimer", msg);
	}

	/**
	 * Wait for timer to expire.
	 */
	public void awaitExpiry() {
		synchronized (this.lock) {
			// The one-second wait bound lets the loop notice stop(), which clears timer without
			// notifying the lock.
			while (this.timer != null && !this.expired && !Thread.currentThread().isInterrupted()) {
				try {
					this.lock.wait(1000L);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Event handler for timer expiry.
	 */
	private void onExpired() {
		synchronized (this) {
			String msg = this.name + " timer #" + this.timerId + " expired.";
			Messages.getMessageLogger().logInfo("ArtimTimer", msg);
			if (!expired) {
				// only in these connection states is the socket closed on expiry
				switch (this.connection.getState()) {
					case 2:
					case 13: {
						msg = "Closing socket connection for timer #" + this.timerId + "...";
						Messages.getMessageLogger().logInfo("ArtimTimer", msg);
						this.connection.closeSocket();
						break;
					}
				}
				this.expired = true;
			}
			this.timer = null;
		}
		// The notify happens after leaving the instance monitor, so a waiter never needs both
		// locks at once.
		synchronized (this.lock) {
			this.lock.notifyAll();
		}
	}
}
