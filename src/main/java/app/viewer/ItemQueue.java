/*
 * Keeps an ordered, thread-shared list of DicomObject items and registers itself as a listener on
 * each item it accepts through add, addAll or notifyAdded. Every access to the list locks on the
 * list itself, and add and addAll wake threads blocked in awaitNotEmpty, so a consumer can wait
 * and then poll from the head. When autoSort is on, each element callback re-sorts the whole list.
 * Other methods change per-item fields in bulk (frame counts, frame index, user object, storage
 * mode and URL) or build a detached filtered copy.
 */
package app.viewer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

public class ItemQueue implements ElementFileListener {

    /**
     * Serves as both the storage and the monitor for every synchronized block and for
     * wait/notifyAll.
     */
    private final ArrayList<DicomObject> items;
    /**
     * Read in handleElement and assignSlots; starts false, so no sorting happens until
     * setAutoSort(true).
     */
    private boolean autoSort;
    // options the queue is loaded with
    private LoadOptions loadOptions = null;

    public ItemQueue() {
        this.autoSort = false;
        this.items = new ArrayList<>();
    }

    public void setAutoSort(boolean sw) {
        this.autoSort = sw;
    }

    public void setLoadOptions(LoadOptions options) {
        this.loadOptions = options;
    }

    public LoadOptions getLoadOptions() {
        return loadOptions;
    }

    @Override
    public void handleElement(DicomObject handler) {
        if (this.autoSort) {
            sort();
        }
    }

    @Override
    public void saveElement(DicomObject handler, File dest) {
    }

    public boolean isEmpty() {
        synchronized (this.items) {
            return this.items.isEmpty();
        }
    }

    /**
     * Returns the backing list itself, the same object all the other methods lock on, and does so
     * without taking the lock.
     */
    public Object getItems() {
        return this.items;
    }

    public void clear() {
        synchronized (this.items) {
            // Each item is detached from this queue before the list empties, since the items may
            // outlive the queue.
            notifyRemoved();
            this.items.clear();
        }
    }

    public int size() {
        synchronized (this.items) {
            return this.items.size();
        }
    }

    public DicomObject getItem(int index) {
        synchronized (this.items) {
            return this.items.get(index);
        }
    }

    public DicomObject poll() {
        DicomObject result = null;
        synchronized (this.items) {
            // size() takes the same lock again, which Java monitors allow because they are
            // reentrant.
            if (size() > 0) {
                result = this.items.remove(0);
                // The removed head no longer calls back into this queue.
                result.removeListener(this);
            }
        }
        return result;
    }

    public boolean contains(DicomObject handler) {
        synchronized (this.items) {
            return this.items.contains(handler);
        }
    }

    public void add(DicomObject handler) {
        synchronized (this.items) {
            this.items.add(handler);
            handler.addListener(this);
            // Wakes any thread blocked in awaitNotEmpty.
            this.items.notifyAll();
        }
    }

    public void addAll(ItemQueue values) {
        ArrayList<DicomObject> added;
        synchronized (values.items) {
            added = new ArrayList<>(values.items);
        }
        synchronized (this.items) {
            // The source is copied under its own lock before this queue's lock is taken. The added
            // items stay in the source as well, and each one now also notifies this queue.
            this.items.addAll(added);
            for (int k = 0; k < added.size(); k++) {
                added.get(k).addListener(this);
            }
            this.items.notifyAll();
        }
    }

    public void awaitNotEmpty() {
        synchronized (this.items) {
            boolean active = true;
            // Waits in one-second slices and rechecks, so a missed notify delays a waiter by at
            // most a second; an interrupt ends the loop, so the method can return while the list
            // is still empty.
            while (active && this.items.isEmpty()) {
                try {
                    this.items.wait(1000);
                } catch (InterruptedException ie) {
                    active = false;
                } catch (Exception e) {
                }
            }
        }
    }

    public void notifyRemoved() {
        synchronized (this.items) {
            for (int k = 0; k < this.items.size(); k++) {
                DicomObject obj = this.items.get(k);
                obj.removeListener(this);
            }
        }
    }

    public void notifyAdded() {
        synchronized (this.items) {
            for (int k = 0; k < this.items.size(); k++) {
                DicomObject obj = this.items.get(k);
                obj.addListener(this);
            }
        }
    }

    public void sort() {
        synchronized (this.items) {
            Collections.sort(this.items, new ValueComparator());
        }
    }

    public void assignSlots(int baseDHS, int baseFrame, int step) {
        DicomObject obj;
        synchronized (this.items) {
            // With autoSort on, the queue detaches from every item while frame counts change, so
            // no item callback reaches handleElement mid-loop; it re-sorts once and reattaches at
            // the end.
            if (this.autoSort) {
                notifyRemoved();
            }
            // Example with baseDHS 5, baseFrame 10, step 2: a type C item first gets 5, a later
            // single-frame type C gets 10 and moves nextFrame to 12, then an item with an empty
            // SOP class gets 12 and moves it to 14.
            int nextDHS = baseDHS;
            int nextFrame = baseFrame;
            for (int k = 0; k < this.items.size(); k++) {
                obj = this.items.get(k);
                if (obj.getSopClassUidCached().length() > 0) {
                    if (!obj.isTypeA() && !obj.isTypeE() && !obj.isTypeH()) {
                        if (!obj.isTypeJ() && !obj.isTypeC() && !obj.isTypeD()) {
                            // SOP classes outside the A/E/H and J/C/D groups all get this same
                            // fixed value.
                            obj.setFrameCount(1000000000);
                        } else {
                            // The first item and any multi-frame item share nextDHS, which is
                            // never advanced, so several items can end up with the same count.
                            if (k == 0) {
                                obj.setFrameCount(nextDHS);
                            } else if (obj.getNumberOfFrames() > 1) {
                                obj.setFrameCount(nextDHS);
                            } else {
                                obj.setFrameCount(nextFrame);
                                nextFrame += step;
                            }
                        }
                    } else {
                        // Types A, E and H all get the same fixed count, independent of position.
                        obj.setFrameCount(100);
                    }
                } else {
                    // Items with no SOP class are numbered in sequence like single-frame J/C/D
                    // items.
                    obj.setFrameCount(nextFrame);
                    nextFrame += step;
                }
            }
            if (this.autoSort) {
                sort();
                notifyAdded();
            }
        }
    }

    public void offsetAll(int offset) {
        synchronized (this.items) {
            for (int k = 0; k < this.items.size(); k++) {
                DicomObject obj = this.items.get(k);
                int frame = obj.getFrameCount();
                // Shifts every count by the same amount, e.g. 10 with offset 3 becomes 13; a
                // negative offset moves counts down.
                obj.setFrameCount(offset + frame);
            }
        }
    }

    public void broadcastInt(int i) {
        synchronized (this.items) {
            DicomObject tem;
            for (int k = 0; k < this.items.size(); k++) {
                tem = this.items.get(k);
                // Every item gets the same frame index i.
                tem.setFrameIndex(i);
            }
        }
    }

    public void broadcast(Object userObject) {
        synchronized (this.items) {
            for (int k = 0; k < this.items.size(); k++) {
                DicomObject obj = this.items.get(k);
                obj.setUserObject(userObject);
            }
        }
    }

    /**
     * Counts distinct study UIDs; items whose UID is null together count as one entry, since
     * HashSet accepts a single null.
     */
    public int countDistinctNames() {
        synchronized (this.items) {
            DicomObject obj;
            HashSet names = new HashSet();
            for (int k = 0; k < this.items.size(); k++) {
                obj = this.items.get(k);
                names.add(obj.getStudyUidCached());
            }
            return names.size();
        }
    }

    public void removeByName(String name) {
        synchronized (this.items) {
            Iterator search = this.items.iterator();
            DicomObject obj;
            while (search.hasNext()) {
                obj = (DicomObject) search.next();
                // The null-safe compare lets name be null and match items that have no study UID.
                if (ObjectUtil.equalsNullSafe(obj.getStudyUidCached(), name)) {
                    search.remove();
                }
            }
        }
    }

    public boolean containsValue(Object userObject) {
        synchronized (this.items) {
            for (int k = 0; k < this.items.size(); k++) {
                DicomObject obj = this.items.get(k);
                // Returns on the first item whose user object equals the argument under the
                // null-safe compare.
                if (ObjectUtil.equalsNullSafe(obj.getUserObject(), userObject)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * The new queue keeps its defaults, so autoSort is off and loadOptions is null whatever this
     * queue holds.
     */
    public ItemQueue copyFiltered(boolean simplify) {
        ItemQueue result = new ItemQueue();
        synchronized (this.items) {
            DicomObject obj;
            DicomObject dup;
            boolean copy;
            for (int k = 0; k < this.items.size(); k++) {
                copy = true;
                obj = this.items.get(k);
                if (simplify) {
                    // With simplify set, only items with an empty SOP class or of type J are
                    // copied.
                    if (obj.getSopClassUidCached().length() > 0 && !obj.isTypeJ()) {
                        copy = false;
                    }
                }
                if (copy) {
                    // A new object is built from the URL and the listed cached fields; the source
                    // item is not changed.
                    dup = new DicomObject(obj.getUrlString(), true);
                    dup.setSopClassUid(obj.getSopClassUidCached());
                    dup.setSopInstanceUid(obj.getSopInstanceUidCached());
                    dup.setParentSequence(obj.getParentSequence());
                    dup.setInstanceNumber(obj.getInstanceNumberText());
                    dup.setNumberOfFrames(obj.getNumberOfFrames());
                    dup.setSeriesInstanceUid(obj.getSeriesUidCached());
                    dup.setSeriesDescription(obj.getSeriesDescriptionCached());
                    dup.setModality(obj.getModalityCached());
                    dup.setSeriesNumber(obj.getSeriesNumberCached());
                    dup.setStudyUid(obj.getStudyUidCached());
                    dup.setStudyDate(obj.getStudyDateCached());
                    dup.setStudyTime(obj.getStudyTimeCached());
                    dup.setStudyDescription(obj.getStudyDescriptionCached());
                    dup.setStudyId(obj.getStudyIdCached());
                    dup.setAccessionNumber(obj.getAccessionNumberCached());
                    dup.setReferringPhysician(obj.getReferringPhysicianCached());
                    dup.setReferencedValue(obj.getReferencedUid());
                    dup.setReferencedPath(obj.getReferencedPath());
                    dup.setPatientId(obj.getPatientIdCached());
                    dup.setIssuer(obj.getIssuerOfPatientIdCached());
                    dup.setPatientName(obj.getPatientNameCached());
                    dup.setBirthDate(obj.getPatientBirthCached());
                    dup.setSex(obj.getPatientSexCached());
                    dup.setStorageMode(obj.getStorageMode());
                    dup.setFrameCount(obj.getFrameCount());
                    // Adding to the result registers that new queue, not this one, as listener on
                    // the copy.
                    result.add(dup);
                }
            }
        }
        return result;
    }

    public void refresh(int storageMode) {
        DicomObject item;
        synchronized (this.items) {
            for (int k = 0; k < this.items.size(); k++) {
                item = items.get(k);
                // Only type J items take the requested mode; all others are forced to mode 1.
                if (item.isTypeJ()) {
                    item.setStorageMode(storageMode);
                } else {
                    item.setStorageMode(1);
                }
                // Mode 1 strips the lossy parameter and mode 0 adds it; any other mode leaves the
                // URL as it is.
                if (item.getStorageMode() == 1) {
                    removeLossyParam(item);
                } else if (item.getStorageMode() == 0) {
                    addLossyParam(item);
                }
            }
        }
    }

    /* Adds or removes the lossy image version parameter on an item's URL. */
    private void addLossyParam(DicomObject obj) {
        String temp = obj.getUrlString();
        // Local paths are left alone, so only fetched URLs get the query parameter.
        if (HttpFetch.isLocalPath(temp)) {
            return;
        }
        int qndx = temp.indexOf("?imageVersion=lossy");
        int andx = temp.indexOf("&imageVersion=lossy");
        // Adds the parameter only when it is absent, so repeated calls never duplicate it; "?" is
        // used only when the URL has no query yet.
        if (qndx == -1 && andx == -1) {
            if (temp.indexOf("?") == -1) {
                temp += "?imageVersion=lossy";
            } else {
                temp += "&imageVersion=lossy";
            }
        }
        obj.setUrlString(temp);
    }

    private void removeLossyParam(DicomObject obj) {
        int len;
        String temp = obj.getUrlString();
        if (HttpFetch.isLocalPath(temp)) {
            return;
        }
        int qndx = temp.indexOf("?imageVersion=lossy");
        int andx = temp.indexOf("&imageVersion=lossy");
        // Example: "a?imageVersion=lossy&x=1" leaves suffix "&x=1", which becomes "a?x=1", keeping
        // the "?" in front of the next parameter.
        if (qndx != -1) {
            len = "?imageVersion=lossy".length();
            String prefix = temp.substring(0, qndx);
            String suffix = temp.substring(qndx + len);
            // A suffix of one character or less is dropped entirely, along with the parameter.
            if (suffix.length() > 1) {
                temp = prefix + "?" + suffix.substring(1);
            } else {
                temp = prefix;
            }
        } else if (andx != -1) {
            len = "&imageVersion=lossy".length();
            String prefix = temp.substring(0, andx);
            String suffix = temp.substring(andx + len);
            if (suffix.length() > 1) {
                // Example: "a?x=1&imageVersion=lossy&y=2" joins prefix "a?x=1" with suffix "&y=2",
                // giving "a?x=1&y=2".
                temp = prefix + suffix;
            } else {
                temp = prefix;
            }
        }
        // Written back even when neither form was found, in which case the URL is unchanged.
        obj.setUrlString(temp);
    }
}
