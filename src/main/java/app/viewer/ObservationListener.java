/*
 * Receives a call when an ObservationGroup is added or removed.
 */
package app.viewer;

public interface ObservationListener {
	public void onReportAdded(ObservationGroup o);

	public void onReportRemoved(ObservationGroup o);
}
