package app.viewer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Holds reports for one source and notifies weakly held listeners.
 */
public class ObservationRegistry {

	// The source the registry tracks
	private StudySource owner = null;

	// Registered reports
	private final ArrayList<ObservationGroup> reports = new ArrayList<ObservationGroup>();

	// Listeners to notify, held weakly
	private final ArrayList<WeakReference<ObservationListener>> listeners = new ArrayList<WeakReference<ObservationListener>>();

	public ObservationRegistry(StudySource owner) {
		this.owner = owner;
	}

	/**
	 * Returns null, not an empty list, when no listener is alive. Cleared references are pruned
	 * here. The copy lets callbacks run without holding the listeners lock.
	 */
	protected ArrayList<ObservationListener> liveListeners() {
		ArrayList<ObservationListener> live = null;

		synchronized (listeners) {
			if (!listeners.isEmpty()) {
				for (Iterator<WeakReference<ObservationListener>> iter = listeners.iterator(); iter.hasNext();) {
					WeakReference<ObservationListener> ref = iter.next();
					ObservationListener listener = ref.get();
					if (listener != null) {
						if (live == null) {
							live = new ArrayList<ObservationListener>();
						}
						live.add(listener);
					} else {
						// drop the cleared reference
						iter.remove();
					}
				}
			}
		}
		return live;
	}

	/**
	 * Register.
	 * 
	 * @param listener
	 *            the listener to add
	 */
	public void addListener(ObservationListener listener) {
		// The listener is held only weakly, so the caller must keep a strong reference or it
		// silently stops receiving events. Duplicates are not checked.
		synchronized (listeners) {
			listeners.add(new WeakReference<ObservationListener>(listener));
		}
	}

	/**
	 * Notify listeners through onReportAdded
	 * 
	 * @param o
	 *            The report
	 */
	public void notifyAdded(ObservationGroup o) {
		ArrayList<ObservationListener> targets = liveListeners();
		if (targets != null) {
			for (int ii = 0; ii < targets.size(); ii++) {
				targets.get(ii).onReportAdded(o);
			}
		}
	}

	/**
	 * Notify listeners through onReportRemoved
	 * 
	 * @param o
	 *            The report
	 */
	public void notifyRemoved(ObservationGroup o) {
		ArrayList<ObservationListener> targets = liveListeners();
		if (targets != null) {
			for (int ii = 0; ii < targets.size(); ii++) {
				targets.get(ii).onReportRemoved(o);
			}
		}
	}

	/**
	 * Add a report to the registry
	 * 
	 * @param r
	 *            The report to add
	 */
	public void addReport(ObservationGroup r) {
		// Listener callbacks run while the reports lock is held.
		synchronized (reports) {
			if (!reports.contains(r)) {
				reports.add(r);
				notifyAdded(r);
			}
		}
	}

	public void removeReportsById(String targetName) {
		synchronized (reports) {
			// Matches on the instance UID. The ii-- step re-checks the element that shifted into
			// the removed slot. No listener is notified.
			for (int ii = 0; ii < reports.size(); ii++) {
				if (reports.get(ii).getInstanceUid().equals(targetName)) {
					reports.remove(ii);
					ii--;
				}
			}
		}
	}

	/**
	 * Get all flagged observations related to a specific image
	 * 
	 * @param image
	 *            The image to match
	 * @return a list of observations
	 */
	public ArrayList<FindingNode> queryObservations(DicomImage image) {
		synchronized (reports) {
			ArrayList<FindingNode> obs = new ArrayList<FindingNode>();
			for (int ii = 0; ii < reports.size(); ii++) {
				// Each matching report overwrites the image's description and study name, so the
				// last match wins.
				if (reports.get(ii).hasMatchingImage(image)) {
					image.setHasObservations(true);
					image.setDescription(reports.get(ii).getConceptMeaning());
					image.setStudyName(reports.get(ii).getConceptCodeValue());
					reports.get(ii).collectObservations(obs, image);
				}
			}
			return obs;
		}
	}

	/**
	 * Get all measurement groups related to a specific image
	 * 
	 * @param image
	 *            The image to match
	 * @return a list of measurement groups
	 */
	public ArrayList<MeasurementGroup> queryImages(DicomImage image) {
		synchronized (reports) {
			ArrayList<MeasurementGroup> im = new ArrayList<MeasurementGroup>();
			for (int ii = 0; ii < reports.size(); ii++) {
				if (reports.get(ii).hasMatchingImage(image)) {
					image.setHasObservations(true);
					image.setDescription(reports.get(ii).getConceptMeaning());
					image.setStudyName(reports.get(ii).getConceptCodeValue());
					reports.get(ii).collectImages(im, image);
				}
			}
			return im;
		}
	}

}
