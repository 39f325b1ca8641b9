/*
 * Keeps a lock-guarded list of RtStructureReport objects that can be searched and removed by
 * accession number, and tells registered ChangeListener3 objects when a new report is stored.
 * Listeners are held through weak references, so registering one does not keep it alive, and
 * collected ones are pruned each time an event fires. Items and listeners use separate locks.
 * Events go to a snapshot of the live listeners.
 */
package app.viewer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class ListenerRegistry {
	private StudySource host = null;
	private final ArrayList<RtStructureReport> items = new ArrayList<RtStructureReport>();
	private final ArrayList<WeakReference<ChangeListener3>> listeners = new ArrayList<WeakReference<ChangeListener3>>();

	public ListenerRegistry(StudySource host) {
		this.host = host;
	}

	/**
	 * Returns null rather than an empty list when no live listener remains, so callers must check
	 * for null. The copy lets listeners be called outside the listeners lock.
	 */
	protected ArrayList<ChangeListener3> getLiveListeners() {
		ArrayList<ChangeListener3> list = null;

		synchronized (listeners) {
			if (!listeners.isEmpty()) {
				for (Iterator<WeakReference<ChangeListener3>> it = listeners.iterator(); it.hasNext();) {
					ChangeListener3 live = it.next().get();
					if (live != null) {
						if (list == null) {
							list = new ArrayList<ChangeListener3>();
						}
						list.add(live);
					} else {
						it.remove();
					}
				}
			}
		}
		return list;
	}

	public void addListener(ChangeListener3 listener) {
		synchronized (listeners) {
			listeners.add(new WeakReference<ChangeListener3>(listener));
		}
	}

	public void fireAdded(RtStructureReport loc) {
		ArrayList<ChangeListener3> list = getLiveListeners();
		for (int i = 0; (list != null && i < list.size()); i++) {
			(list.get(i)).onAdded(loc);
		}
	}

	public void fireRemoved(RtStructureReport loc) {
		ArrayList<ChangeListener3> list = getLiveListeners();
		for (int i = 0; (list != null && i < list.size()); i++) {
			(list.get(i)).onRemoved(loc);
		}
	}

	public void add(RtStructureReport loc) {
		synchronized (items) {
			// Listeners hear onAdded only when the report is newly stored, while the items lock is
			// held; a report already held changes nothing and tells them nothing.
			if (!items.contains(loc)) {
				items.add(loc);
				this.fireAdded(loc);
			}
		}

	}

	/**
	 * Clears stored reports only; no listener is notified and all registrations remain.
	 */
	public void clear() {
		synchronized (items) {
			items.clear();
		}
	}

	/**
	 * Compares each stored report's accession number with equals and returns a new list, which is
	 * empty when none match.
	 */
	public ArrayList<RtStructureReport> findByKey(String accession) {
		ArrayList<RtStructureReport> list = new ArrayList<RtStructureReport>();
		synchronized (items) {

			for (int i = 0; i < items.size(); i++) {
				if (((RtStructureReport) items.get(i)).getAccessionNumber()
						.equals(accession)) {
					list.add(items.get(i));
				}
			}

		}
		return list;
	}

	public boolean isEmpty() {
		boolean b = true;
		synchronized (items) {
			b = items.isEmpty();
		}
		return b;
	}

	/**
	 * No listener is notified of these removals.
	 */
	public void removeByKey(String accession) {
		synchronized (items) {

			for (int i = 0; i < items.size(); i++) {
				if (((RtStructureReport) items.get(i)).getAccessionNumber()
						.equals(accession)) {
					items.remove(i);
					// Stepping the index back after a removal makes sure the element that shifted
					// into slot i is checked too. For matches at 0 and 1: removing 0 moves the
					// second to 0, and i-- then i++ revisits slot 0.
					i--;
				}
			}
		}
	}
}
