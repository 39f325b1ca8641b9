/*
 * Keeps the loaded studies in a sorted list plus a map keyed by study UID, and tells weakly held
 * listeners when studies, series and images are added or removed. addImage is the entry point: an
 * image whose study is unknown creates a new Study and sends a fixed chain of notifications, while
 * an image of a known study is handed to that study. The items lock guards the contents and a
 * separate lock guards the listener list.
 */
package app.viewer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ImageTreeModel {

	private StudySource	source	= null;

	private final ArrayList<Study>		items		= new ArrayList<Study>();
	private final HashMap<String,Study>	itemsByKey	= new HashMap<String,Study>();

	/**
	 * Listeners are held weakly, so one registered only here can be collected and then silently
	 * gets no events; callers keep their own strong reference.
	 */
	private final ArrayList<WeakReference<TreeListener2>>	listeners	= new ArrayList<WeakReference<TreeListener2>>();

	public ImageTreeModel(StudySource source) {
		this.source = source;
	}

	public StudySource getSource() {
		return source;
	}

	/**
	 * Returns null rather than an empty list when no live listener remains, and prunes cleared
	 * references on the way; the copy lets listeners change registrations during dispatch.
	 */
	protected ArrayList<TreeListener2> getListeners() {
		ArrayList<TreeListener2> result=null;
		synchronized (listeners){
			if (listeners.isEmpty()) {
				result=null;
			}
			else{
				Iterator<WeakReference<TreeListener2>> itor= listeners.iterator();
				while (itor.hasNext()) {
					WeakReference<TreeListener2> ref=itor.next();
					TreeListener2 listn=ref.get();
					if (listn!=null) {
						if (result==null){
							result=new ArrayList<TreeListener2>();
						}
						result.add(listn);
					}
					else{
						itor.remove();
					}
				}
			}
		}
		return result;
	}

	public void addListener(TreeListener2 listener) {
		synchronized (listeners) {
			listeners.add(new WeakReference<TreeListener2>(listener));
		}
	}

	/**
	 * Removes only the first listener equal to the argument, pruning any cleared references met
	 * before it.
	 */
	public void removeListener(TreeListener2 listener) {
		synchronized (listeners) {
			if (!listeners.isEmpty()) {
				Iterator<WeakReference<TreeListener2>> itor = listeners.iterator();
				TreeListener2 listn = null;
				while (itor.hasNext()) {
					WeakReference<TreeListener2> ref = itor.next();

					listn = ref.get();
					if (listn != null) {
						if (listn.equals(listener)) {
							itor.remove();
							break;
						}
					} 
					else {
						itor.remove();
					}
				}
			}
		}
	}

	public void fireImageAdded(DicomImage image) {
		ArrayList<TreeListener2> list = getListeners();
		for (int i = 0; list!= null && i < list.size(); i++) {
			list.get(i).onImageAdded(image);
		}
	}

	public void fireImageRemoved(DicomImage image) {
		ArrayList<TreeListener2> list = getListeners();
		for (int i = 0; list != null && i < list.size(); i++) {
			list.get(i).onImageRemoved(image);
		}
	}

	public void fireGroupAdded(Series group) {
		ArrayList<TreeListener2> list = getListeners();
		for (int i = 0; list != null && i < list.size(); i++) {
			list.get(i).onGroupAdded(group);
		}
	}

	public void fireItemAdded(Study item) {
		ArrayList<TreeListener2> list = getListeners();
		for ( int i=0 ; list != null && i<list.size(); i++){
			list.get(i).onItemAdded(item);
		}
	}
	
	public void fireItemRemoved(Study item) {
		ArrayList<TreeListener2> list = getListeners();
		for ( int i=0 ; list != null && i<list.size(); i++){
			list.get(i).onItemRemoved(item);
		}
	}

	public boolean isEmpty() {
		return items.isEmpty();
	}

	public void clear() {
		ArrayList<Study> copy=null;
		synchronized (items){
			// The copy is taken under the lock and removal events go out after it is released, so
			// listeners already see an empty model.
			copy=(ArrayList<Study>)items.clone();
			items.clear();
			itemsByKey.clear();
		}
		for (int i = 0; i < copy.size(); i++) {
			fireItemRemoved(copy.get(i));
		}
	}
	
	public int size(){
		synchronized (items){
			return items.size();
		}
	}

	/**
	 * Counts studies whose containsItem(parent) is false, e.g. three studies of which one contains
	 * parent give 2.
	 */
	public int countMismatches(Object parent){
		synchronized (items) {
			int count=0;
			for ( int i=0; i<items.size(); i++ ){
				if (!items.get(i).containsItem(parent)){
					count++;
				}
			}
			return count;
		}
	}
	
	public Study getItem(int index) {
		synchronized(items) {
			return items.get(index);
		}
	}

	public ArrayList<Study> getItems() {
		return items;
	}

	/**
	 * Linear scan comparing UIDs with equals; returns the first match or null without consulting
	 * itemsByKey.
	 */
	public Study findItem(String studyUID) {
		synchronized(items) {
			for ( int i=0 ; i<items.size() ; i++ ) {
				if ( items.get(i).getStudyUid().equals(studyUID)) {
					return items.get(i);
				}
			}
			return null;
		}
	}

	public List<Series> collectGroups(){
		synchronized (items) {
			ArrayList<Series> result=new ArrayList<Series>();
			int count=size();
			for ( int i=0 ; i<count ; i++ ){
				items.get(i).fillSeries(result);
			}
			return result;
		}
	}

	public List<DicomImage> collectImages(){
		synchronized (items) {
			ArrayList<DicomImage> result=new ArrayList<DicomImage>();
			int count=size();
			for ( int i=0 ; i<count ; i++ ){
				items.get(i).fillImages(result);
			}
			return result;
		}
	}

	public List<DicomImage> collectMatching(DicomPresentationState filter){
		synchronized (items) {
			ArrayList<DicomImage> result=new ArrayList<DicomImage>();
			int count=size();
		    for ( int i=0 ; i<count ; i++ ){
		    	items.get(i).fillFiltered(filter,result);
		    }
			return result;
		}
	}
	
	public synchronized DicomImage addImage(DicomImage image){
		synchronized (items) {
			Study study=null;
			Series group=null;
			DicomImage result=null;
			DicomObject dset=image.getDataset();
			if (dset==null){
				return null;
			}

			// The lookup key is the study UID, the same key insertItem stores entries under.
			study=itemsByKey.get(dset.getStudyUidCached());
			if (study==null){
				result=image;
				study=Study.createFromImage(this,image);
				// Inserted sorted but silently, because the item event is fired below in a fixed
				// order with the series and image events.
				insertItem(study,true,false);
				// The series and study are read back from the image, so the events refer to the
				// objects the image is attached to.
				group=image.getSeries();
				study=group.getStudy();
				
				fireItemAdded(study);
				fireGroupAdded(group);
				fireImageAdded(result);
				
				study.notifySeriesAdded(group);
				study.notifyImageAdded(result);
				fireImageRemoved(result); // queues the image for hanging: only once the study knows its modality
				group.fireImageAdded(result);
			}
			else{
				result=study.addImage(image,true);
			}

			return result;
		}
	}

	private void insertItem(Study item,boolean sort,boolean notify){
		synchronized (items) {
			items.add(item);
			itemsByKey.put(item.getStudyUid(),item);
			if (sort){
				// Sorting uses Study's natural ordering, so indexes seen by getItem can shift
				// after each insertion.
				Collections.sort(items);
			}
			if (notify){
				fireItemAdded(item);
			}
		}
	}
	
	public void removeItem(String uid){
		synchronized (items) {
			Iterator<Study> itor=items.iterator();
			Study item=null;
			while (itor.hasNext()){
				item=itor.next();
				// The comparison is null-safe and the loop continues, so every study with that UID
				// is removed and reported, while the items lock is held.
				if (ObjectUtil.equalsNullSafe(item.getStudyUid(),uid)){
					itor.remove();
					itemsByKey.remove(uid);
					fireItemRemoved(item);
				}
			}
		}
	}
}
