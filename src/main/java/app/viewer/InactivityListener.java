/*
 * Callbacks from IdleTimer for detected activity, the half-way warning and the timeout.
 */
package app.viewer;

public interface InactivityListener {
	public void onActivity(IdleTimer timer);
	public void onWarning(IdleTimer timer);
	public void onTimeout(IdleTimer timer);
}
