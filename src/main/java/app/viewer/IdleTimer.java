/*
 * Detects user inactivity with three Swing timers created by start: a one-shot timeout timer, a
 * one-shot warning timer at half the timeout, and a repeating one-second tick. Activity is
 * inferred only from the mouse pointer moving while some component holds keyboard focus; a
 * detected move restarts the timeout and warning timers and notifies listeners of activity.
 * Listeners are held by weak reference and are called from the timer callbacks, which Swing runs
 * on the event thread. setTimeoutSeconds has to be called before start, since a timeout of zero or
 * less creates no timers.
 */
package app.viewer;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.Timer;

/**
 * used to detect idle (inactivity) states.
 */
public class IdleTimer {
	
	/**
	 * Shared instance created lazily by getInstance; resetInstance only clears the reference, so
	 * the old instance's timers keep running unless stop was called on it.
	 */
	private static IdleTimer instance = null;
	
	private long lastActivityTime = 0;
	/**
	 * Pointer location at the previous check, null before the first one.
	 */
	private Point lastMousePosition = null;
	private Timer timeoutTimer;
	private Timer warningTimer;
	private Timer tickTimer;
	private int timeoutSeconds = 0;
	/**
	 * Weak references, so a listener no longer referenced elsewhere drops out; cleared entries are
	 * pruned in snapshotListeners.
	 */
	private final ArrayList<WeakReference<InactivityListener>> listeners = new ArrayList<WeakReference<InactivityListener>>();
	
	public IdleTimer() {
	}
	
	public void start() {
		// A timeout of zero or less leaves all timers null, so resetIdle and stop then do nothing.
		if (this.timeoutSeconds > 0) {
			ActionListener action = new ActionListener() {
				
				public void actionPerformed(ActionEvent e) {
					try {
						// A pointer move since the last tick counts as activity and restarts the
						// cycle instead of reporting the timeout.
						if (mouseMoved()) {
							resetIdle();
						} else {
							onTimeoutTimer();
						}
					} catch (Throwable t) {
						t.printStackTrace();
					}					
				}
			};
	
			// One-shot: after firing it stays stopped until resetIdle restarts it, so the timeout
			// is reported once per idle period.
			this.timeoutTimer = new Timer(this.timeoutSeconds*1000, action);
			this.timeoutTimer.setRepeats(false);
			this.timeoutTimer.start();
		
			ActionListener a2 = new ActionListener() {
				
				public void actionPerformed(ActionEvent e) {
					try {
						onWarningTimer();
					} catch (Throwable t) {
						t.printStackTrace();
					}					
				}
			};
			
			// Half the timeout in milliseconds, e.g. 600 seconds gives 300000 ms; the int cast
			// drops any half millisecond.
			this.warningTimer = new Timer((int)(this.timeoutSeconds*1000*0.5), a2);
			this.warningTimer.setRepeats(false);
			this.warningTimer.start();
			
			ActionListener action3 = new ActionListener() {
				
				public void actionPerformed(ActionEvent e) {
					try {
						if (mouseMoved()) {
							resetIdle();
						}	
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
			};
			
			// Polls the pointer every second, since no input events are observed here.
			this.tickTimer = new Timer(1000, action3);
			this.tickTimer.setRepeats(true);
			this.tickTimer.start();
		}
	}

	public void stop() {
		if (this.timeoutTimer != null) {
			this.timeoutTimer.stop();
			this.timeoutTimer = null;
		}
		if (this.warningTimer != null) {
			this.warningTimer.stop();
			this.warningTimer = null;
		}
		if (this.tickTimer != null) {
			this.tickTimer.stop();
			this.tickTimer = null;
		}
	}

	public void resetIdle() {
		// Does nothing before start or when the timeout is zero.
		if (this.timeoutTimer != null&&this.warningTimer!=null  && this.timeoutSeconds > 0) {
			this.lastActivityTime = System.currentTimeMillis();
			this.timeoutTimer.restart();
			this.warningTimer.restart();

			notifyActivity();
		}
	}

	/**
	 * Seconds left until the timeout, rounded and clamped at 0; e.g. a 60 s timeout with last
	 * activity 12.4 s ago gives round(47.6) = 48.
	 */
	public int remainingSeconds() {
		return Math.max(0, (int) Math.round(((this.lastActivityTime + this.timeoutSeconds*1000) - System.currentTimeMillis()) / 1000.0));
	}

	/**
	 * Synchronized so two concurrent first calls build a single instance.
	 */
	public static synchronized IdleTimer getInstance() {
		if (instance == null) {
			instance = new IdleTimer();
		}
		return instance;
	}
	
	public static void resetInstance() {
		instance = null;
	}

	private void onTimeoutTimer() {
		notifyTimeout();
	}
	
	private void onWarningTimer() {
		notifyWarning();
	}

	/**
	 * Returns true when the pointer location differs from the stored one and then stores the new
	 * location; with no focus owner it returns false and keeps the stored location, so moves over
	 * an unfocused application are ignored.
	 */
	private boolean mouseMoved() {
		Component c = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
		boolean result = false;
		if (c != null) {
			Point myPos = MouseInfo.getPointerInfo().getLocation();
			if (!ObjectUtil.equalsNullSafe(myPos, this.lastMousePosition)) {
				result = true;
			}
			this.lastMousePosition = myPos; 
		}
		return result;
	}

	public void setTimeoutSeconds(int timeoutSeconds) {
		this.timeoutSeconds = timeoutSeconds;
	}
	
	public void addListener(InactivityListener listener) {
		synchronized (this.listeners) {
			this.listeners.add(new WeakReference<InactivityListener>(listener));
		}
	}
	
	/**
	 * Copies live listeners under the lock and removes cleared references, returning null rather
	 * than an empty list when none are left; the notify methods call the copies after the lock is
	 * released, so changes a listener makes to the list do not affect the current round.
	 */
	protected ArrayList<InactivityListener> snapshotListeners() {
		ArrayList<InactivityListener> result = null;
		synchronized (this.listeners) {
			if (!this.listeners.isEmpty()) {
				for (Iterator<WeakReference<InactivityListener>> saIt = this.listeners.iterator(); saIt.hasNext(); ) {
					InactivityListener l = saIt.next().get();					
					if (l != null) {
						if (result == null) {
							result = new ArrayList<InactivityListener>();
						}
						result.add(l);
					} else {
						saIt.remove();
					}
				}
			}
		}
		return result;
	}
	
	public void notifyActivity() {
		ArrayList<InactivityListener> listeners = snapshotListeners();
		for (int i=0; listeners!=null && i<listeners.size(); i++) {
			listeners.get(i).onActivity(this);
		}
	}
	
	public void notifyWarning() {
		ArrayList<InactivityListener> listeners = snapshotListeners();
		for (int i=0; listeners!=null && i<listeners.size(); i++) {
			listeners.get(i).onWarning(this);
		}
	}
	
	public void notifyTimeout() {
		ArrayList<InactivityListener> listeners = snapshotListeners();
		for (int i=0; listeners!=null && i<listeners.size(); i++) {
			listeners.get(i).onTimeout(this);
		}
	}
}
