/*
 * Keeps a shared list of DicomPresentationState items, each stored once, and tells weakly held
 * ItemListener2 listeners when addItem stores a new one. notifyAdded and notifyRemoved take a
 * snapshot of the live listeners under the listeners lock, then call them outside that lock.
 * addItem fires its event while still holding the items lock, so listeners run inside it. findItem
 * picks, among the items matching a UID and frame, the one that ranks highest by
 * compareByPresentationTime.
 */
package app.viewer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class ItemRegistry {

	//------------------------
	//
	//  Private data
	//
	//------------------------

	private StudySource owner = null;
	private final ArrayList<DicomPresentationState> items = new ArrayList<>();
	/**
	 * Listeners are held through WeakReference so the registry never keeps them alive; cleared
	 * entries are pruned in getLiveListeners.
	 */
	private final ArrayList<WeakReference<ItemListener2>> listeners = new ArrayList<>();

	//------------------------
	//
	//  Constructor
	//
	//------------------------

	public ItemRegistry(StudySource owner) {
		this.owner = owner;
	}

	//------------------------
	//
	//  Protected methods
	//
	//------------------------

	/**
	 * Collects the listeners still alive, dropping the collected ones.
	 * 
	 * @return the live listeners, or null if there are none
	 */
	protected ArrayList<ItemListener2> getLiveListeners() {
		// Stays null when no listener is alive, which is why callers test for null in their loop
		// condition.
		ArrayList<ItemListener2> liveList = null;
		synchronized(listeners) {
			if(!listeners.isEmpty()) {
				for(Iterator it = listeners.iterator(); it.hasNext(); ) {
					WeakReference w = (WeakReference)it.next();
					ItemListener2 db = (ItemListener2)w.get();
					if(db != null) {
						if(liveList == null) {
							liveList = new ArrayList<>();
						}
						liveList.add(db);
					} else {
						// Removing through the iterator drops cleared references without a
						// ConcurrentModificationException.
						it.remove();
					}
				}
			}
		}
		return liveList;
	}

	//------------------------
	//
	//  Public methods
	//
	//------------------------

	public void addListener(ItemListener2 listener) {
		synchronized(listeners) {
			listeners.add(new WeakReference(listener));
		}
	}

	public void notifyAdded(DicomPresentationState item) {
		ArrayList liveList = getLiveListeners();
		for(int i=0;liveList != null && i<liveList.size();i++) {
			(((ItemListener2)liveList.get(i))).itemAdded(item);
		}
	}

	public void notifyRemoved(DicomPresentationState item) {
		ArrayList liveList = getLiveListeners();
		for(int i=0;liveList != null && i<liveList.size();i++) {
			(((ItemListener2)liveList.get(i))).itemRemoved(item);
		}
	}

	public void addItem(DicomPresentationState item) {
		synchronized(items) {
			// Duplicates are detected with equals; a repeated item is neither stored again nor
			// announced.
			if(!items.contains(item)) {
				items.add(item);
				notifyAdded(item);
			}
		}
	}

	public void clear() {
		synchronized(items) {
			items.clear();
		}
	}

	/**
	 * Removes every item belonging to the given study.
	 */
	public void removeByName(String studyUid) {
		synchronized(items) {
			for(int i=0;i<items.size();i++) {
				DicomPresentationState item = (DicomPresentationState)items.get(i);
				if(	item.getStudyUid().equals(studyUid) ) {
					items.remove(i);
					// Stepping back rechecks the slot that the removal shifted down; with matches
					// at 0 and 1, both are removed.
					i = i - 1;
				}
			}
		}
	}

	/**
	 * Finds the best item referencing the given frame.
	 */
	public DicomPresentationState findItem(DicomImage frameDecoder) {
		// Converts the zero-based frame index to one-based, e.g. getIndex() 0 becomes frame 1.
		int index = frameDecoder.getIndex() + 1;
		// Try to get PSs items referencing this item
		DicomObject dataset = frameDecoder.getDataset();
		DicomPresentationState bestItem = null;
		if(dataset != null) {
			// The SOP instance UID is what gets passed as the seriesInstanceUid argument.
			bestItem = findItem(dataset.getSopInstanceUidCached(), index);
		}
		return bestItem;
	}

	/**
	 * Finds the best matching item for the given UID and frame index.
	 */
	public DicomPresentationState findItem(String seriesInstanceUid, int index) {
		DicomPresentationState psItem = null;
		synchronized(items) {
			for(int i=0;i<items.size();i++) {
				DicomPresentationState item = (DicomPresentationState)items.get(i);
				if(item.matchesSeriesFrame(seriesInstanceUid, index)) {
					if(psItem == null) {
						psItem = item;
					} else if(item.compareByPresentationTime(psItem) > 0) {
						psItem = item;
					}
				}
			}
		}
		return psItem;
	}
}
