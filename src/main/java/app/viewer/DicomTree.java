/*
 * Holds an in-memory hierarchy of DICOM directory records (patients, studies, series and instance
 * records), filled by scanning a folder, walking the linked records of a directory object, parsing
 * XML, or copying from another tree. Top-level records sit in entries, chained by next/previous
 * links, while entriesByLevel indexes stored records by their record-type string; both are guarded
 * by lock. buildFile serializes the tree into a new directory object, computing byte positions for
 * the first and last records and for each record's link to the next. Listeners are held weakly and
 * called outside the listener monitor. Nested lock/unlock calls fold patient and study events
 * raised while locked into one tree-changed event on the final unlock.
 */
package app.viewer;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DicomTree {
    /**
     * Display label; loadDirectory sets it to the scanned folder's URL string and clear resets it
     * to empty.
     */
    protected String label = "";
    /**
     * Written as the value of the file-set ID element in buildFile; clear resets it to empty.
     */
    protected String fileSetId = "";
    /**
     * Backing DICOM object: readDirectoryRecords reads from it, addDirectoryRecord appends into
     * its record sequence, and buildFile replaces it with a freshly built one. Null until supplied
     * or built.
     */
    protected DicomObject file = null;
    protected boolean ready = false;
    /**
     * Monitor guarding entries and entriesByLevel; the listener list has its own monitor, so
     * registering a listener does not need this one.
     */
    protected final Object lock = new Object();
    /**
     * Top-level records only, in insertion order; addEntry chains each to the previous one via
     * next/previous links, and buildFile writes them in this order.
     */
    protected final Vector entries = new Vector();
    /**
     * Maps a record type string such as "PATIENT" or "IMAGE" to a Vector of the records passed to
     * storeEntry with that type; lookups here are case-sensitive, while tree walks compare types
     * ignoring case.
     */
    protected final Hashtable entriesByLevel = new Hashtable();
    /**
     * Nesting depth of lock(); the tree counts as locked while this is above zero.
     */
    protected int lockCount = 0;
    /**
     * When false, patient and study notifications are delivered even while locked, and unlock does
     * not fire the deferred tree-changed event.
     */
    protected boolean enabled = true;
    /**
     * Set when a patient or study notification arrives during a lock; cleared by the outermost
     * lock() of a new locked period and checked by unlock.
     */
    protected boolean deferred = false;
    /**
     * Weak references, so registering does not keep a listener alive; references whose referent
     * was collected are pruned during each notification pass.
     */
    protected final ArrayList<WeakReference<TreeListener>> listeners = new ArrayList();

    public DicomTree() {
    }

    /**
     * Wraps an existing directory object so readDirectoryRecords or addDirectoryRecord can use it;
     * no records are read here.
     */
    public DicomTree(DicomObject fileIn) {
        file = fileIn;
    }

    /**
     * Registrations are not checked for duplicates, so a listener added twice is called twice per
     * event.
     */
    public void addListener(TreeListener listener) {
        synchronized (listeners) {
            listeners.add(new WeakReference(listener));
        }
    }

    /**
     * Walks the list by index, holding the listener monitor only to fetch one live listener and
     * calling it after releasing the monitor, so a callback does not block registration from other
     * threads. A cleared reference is removed in place without advancing i, so the next element
     * slides into that slot: with [A, cleared, B], A is called at i=0, the cleared one is dropped
     * at i=1, then B is called at i=1. Listeners appended during the pass are reached too.
     */
    public void notifyTreeChanged(DicomTree tree) {
        int i = 0;
        boolean canRun = true;
        TreeListener listener = null;
        while (canRun) {
            listener = null;
            synchronized (listeners) {
                if (i < listeners.size()) {
                    WeakReference ref = listeners.get(i);
                    listener = (TreeListener) ref.get();
                    if (listener != null) {
                        i++;
                    } else {
                        listeners.remove(i);
                    }
                } else {
                    canRun = false;
                }
            }
            if (listener != null) {
                listener.onTreeChanged(tree);
            }
        }
    }

    /**
     * While locked and enabled, the event is swallowed and only recorded in deferred, so unlock
     * can send one tree-changed event instead; while locked but disabled it records deferred and
     * still dispatches at once. Unlocked, it dispatches with the same loop as notifyTreeChanged.
     */
    public void notifyStudyChanged(DicomTree tree, Study2 study) {
        if (isLocked()) {
            deferred = true;
            if (isEnabled()) {
                return;
            }
        }
        int i = 0;
        boolean canRun = true;
        TreeListener listener = null;
        while (canRun) {
            listener = null;
            synchronized (listeners) {
                if (i < listeners.size()) {
                    WeakReference ref = listeners.get(i);
                    listener = (TreeListener) ref.get();
                    if (listener != null) {
                        i++;
                    } else {
                        listeners.remove(i);
                    }
                } else {
                    canRun = false;
                }
            }
            if (listener != null) {
                listener.onStudyChanged(tree, study);
            }
        }
    }

    /**
     * Same lock and defer rule as notifyStudyChanged, dispatching onPatientChanged instead.
     */
    public void notifyPatientChanged(DicomTree tree, Patient patient) {
        if (isLocked()) {
            deferred = true;
            if (isEnabled()) {
                return;
            }
        }
        int i = 0;
        boolean canRun = true;
        TreeListener listener = null;
        while (canRun) {
            listener = null;
            synchronized (listeners) {
                if (i < listeners.size()) {
                    WeakReference ref = listeners.get(i);
                    listener = (TreeListener) ref.get();
                    if (listener != null) {
                        i++;
                    } else {
                        listeners.remove(i);
                    }
                } else {
                    canRun = false;
                }
            }
            if (listener != null) {
                listener.onPatientChanged(tree, patient);
            }
        }
    }

    /**
     * Sent on every lock and unlock call and never deferred, so listeners can follow the lock
     * state as it changes.
     */
    public void notifyStateChanged(DicomTree tree) {
        int i = 0;
        boolean canRun = true;
        TreeListener listener = null;
        while (canRun) {
            listener = null;
            synchronized (listeners) {
                if (i < listeners.size()) {
                    WeakReference ref = listeners.get(i);
                    listener = (TreeListener) ref.get();
                    if (listener != null) {
                        i++;
                    } else {
                        listeners.remove(i);
                    }
                } else {
                    canRun = false;
                }
            }
            if (listener != null) {
                listener.onStateChanged(tree);
            }
        }
    }

    /**
     * Only the two record collections are emptied under lock; the other fields are reset
     * afterwards outside it, and listeners then get a tree-changed event whatever the lock state.
     */
    public void clear() {
        Vector patients = null;
        Vector studies = null;
        synchronized (lock) {
            patients = (Vector) entriesByLevel.get("PATIENT");
            studies = (Vector) entriesByLevel.get("STUDY");
            entries.clear();
            entriesByLevel.clear();
        }
        file = null;
        label = "";
        fileSetId = "";
        ready = false;
        notifyTreeChanged(this);
    }

    /**
     * Returns null when the path does not exist or is not a directory; otherwise returns a tree,
     * which is empty if no file beneath it could be read as DICOM.
     */
    public static DicomTree loadDirectory(String directoryName) {
        File directoryFile = new File(directoryName);
        if (!directoryFile.exists()) {
            return null;
        }
        if (!directoryFile.isDirectory()) {
            return null;
        }
        DicomTree fileSet = new DicomTree();
        try {
            // The label is the directory's file URL; a failure to form it is printed and scanning
            // goes on with the empty label.
            URL url = directoryFile.toURI().toURL();
            fileSet.setLabel(url.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        File[] files = directoryFile.listFiles();
        for (int i = 0; i < files.length; i++) {
            scanFiles(fileSet, files[i], 0);
        }
        return fileSet;
    }

    /**
     * Recurses into subdirectories, where a null from listFiles (as for an unreadable folder) just
     * yields no children, and tries each plain file as a DICOM object. Any exception while
     * opening, reading or adding skips that file after a best-effort close, so non-DICOM files are
     * ignored.
     */
    private static void scanFiles(DicomTree fileSet, File file, int level) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                scanFiles(fileSet, files[i], level + 1);
            }
        } else {
            DicomObject dcmFile = null;
            try {
                dcmFile = new DicomObject(file.getAbsolutePath(), false);
                dcmFile.openSource();
                dcmFile.readDataSet(true, 1);
                dcmFile.closeInput();
                dcmFile.addToTree(fileSet);
            } catch (Exception e) {
                if (dcmFile != null) {
                    try {
                        dcmFile.closeInput();
                    } catch (Exception e2) {
                    }
                }
            }
        }
    }

    /**
     * Looks only in the bucket for the record's own type and matches by equals, returning the
     * stored instance rather than the argument; null if that type has no bucket or no equal
     * record.
     */
    public DicomRecord findEntry(DicomRecord entry) {
        synchronized (lock) {
            Vector entriesOfType = (Vector) entriesByLevel.get(entry.getRecordType());
            if (entriesOfType != null) {
                int i = entriesOfType.indexOf(entry);
                if (i != -1) {
                    return (DicomRecord) entriesOfType.elementAt(i);
                }
            }
            return null;
        }
    }

    /**
     * Adds a top-level record unless an equal one of the same type is already indexed, in which
     * case the stored one is returned and the argument is left out, so callers must use the return
     * value. A new record is chained after the last top-level record: with [P1, P2], adding P3
     * sets P2.next=P3 and P3.previous=P2. It is then indexed without a duplicate check, because
     * findEntry has just done it.
     */
    public DicomRecord addEntry(DicomRecord entry) {
        synchronized (lock) {
            DicomRecord temp = findEntry(entry);
            if (temp != null) {
                return temp;
            }
            Object lastElement = null;
            if (entries.size() > 0) {
                lastElement = entries.elementAt(entries.size() - 1);
                ((DicomRecord) lastElement).setNext(entry);
                entry.setPrevious((DicomRecord) lastElement);
            }
            // Top-level records have no parent; the file-set back reference is set before indexing
            // so listeners notified by storeEntry see an attached record.
            entry.setParent((DicomRecord) null);
            entry.setFileSet(this);
            entries.addElement(entry);
            storeEntry(entry, false);
            return entry;
        }
    }

    /**
     * Appends to the type bucket, creating it on first use. With checkForExisting, an equal record
     * already in the bucket ends the call with no notification; without it, duplicates can be
     * added. Patient and Study2 records trigger the matching notification while lock is still
     * held, so listener code runs inside this monitor.
     */
    public void storeEntry(DicomRecord entry, boolean checkForExisting) {
        synchronized (lock) {
            Vector entriesOfType = (Vector) entriesByLevel.get(entry.getRecordType());
            if (entriesOfType == null) {
                entriesOfType = new Vector();
                entriesByLevel.put(entry.getRecordType(), entriesOfType);
            }
            if (checkForExisting && entriesOfType.contains(entry)) {
                return;
            }
            entriesOfType.addElement(entry);
            if (entry instanceof Patient) {
                notifyPatientChanged(this, (Patient) entry);
            } else if (entry instanceof Study2) {
                notifyStudyChanged(this, (Study2) entry);
            }
        }
    }

    /**
     * Only removes the record from its type bucket; the top-level list, sibling links and
     * parent/child structure stay as they are, and an emptied bucket stays in the map.
     */
    public void removeEntry(DicomRecord entry) {
        synchronized (lock) {
            Vector entriesOfType = (Vector) entriesByLevel.get(entry.getRecordType());
            if (entriesOfType != null) {
                entriesOfType.removeElement(entry);
            }
        }
    }

    /**
     * Appends an item to the directory record sequence of the backing object; does nothing when
     * there is no backing object or it lacks that sequence.
     */
    public void addDirectoryRecord(SequenceItem item) {
        if (file != null) {
            SequenceElement directory = (SequenceElement) file.getElement("0004,1220");
            if (directory != null) {
                directory.addItem(item);
            }
        }
    }

    /**
     * Copies each patient of the source tree, in tree order, as a top-level record here, where
     * addEntry merges it into an equal existing patient. The whole import runs under this tree's
     * lock, while the source is walked under its own.
     */
    public void importPatients(DicomTree sourceSet) {
        synchronized (lock) {
            Vector patients = sourceSet.collectEntries("PATIENT", false, null);
            for (int i = 0; i < patients.size(); i++) {
                copyEntry(null, (DicomRecord) patients.elementAt(i), 0);
            }
        }
    }

    /**
     * Recursively copies one record and its relevant descendants below sibling, where null means
     * top level. A series with no child of any of the nine listed instance kinds is skipped
     * entirely, so no empty series is copied.
     */
    private void copyEntry(DicomRecord sibling, DicomRecord entryToCopy, int level) {
        synchronized (lock) {
            DicomRecord newEntry;
            if (entryToCopy.getRecordType().equalsIgnoreCase("SERIES") && entryToCopy.childrenOfType("IMAGE", false, null).size() == 0 && entryToCopy.childrenOfType("PRESENTATION", false, null).size() == 0 && entryToCopy.childrenOfType("ENCAP DOC", false, null).size() == 0 && entryToCopy.childrenOfType("SR DOCUMENT", false, null).size() == 0 && entryToCopy.childrenOfType("RT DOSE", false, null).size() == 0 && entryToCopy.childrenOfType("RT STRUCTURE SET", false, null).size() == 0 && entryToCopy.childrenOfType("RT PLAN", false, null).size() == 0 && entryToCopy.childrenOfType("RT TREAT RECORD", false, null).size() == 0 && entryToCopy.childrenOfType("KEY OBJECT DOC", false, null).size() == 0) {
                return;
            }
            newEntry = null;
            if (sibling == null) {
                // From here on the returned record is used, not the detached copy, so children
                // land under whatever addEntry or addChild handed back; for addEntry that is an
                // existing equal record if there is one.
                DicomRecord newEntry2 = addEntry(entryToCopy.copyDetached());
                newEntry = newEntry2;
            } else {
                DicomRecord newEntry3 = sibling.addChild(entryToCopy.copyDetached());
                newEntry = newEntry3;
            }
            // Read-only copies keep pointing at the source file by taking the original's full path
            // as their own file path.
            if (newEntry.isReadOnly()) {
                newEntry.setFilePath(entryToCopy.getFullPath());
            }
            newEntry.setFileSet(this);
            // Checked store: a top-level copy was already indexed by addEntry, so the check keeps
            // it from appearing twice in its bucket.
            storeEntry(newEntry, true);
            // Which children follow depends on the copied type: patients bring only studies,
            // studies only series, series only the nine instance kinds, and any other type all of
            // its sorted children.
            if (entryToCopy.hasChildren()) {
                Vector children = null;
                if (entryToCopy.getRecordType().equalsIgnoreCase("PATIENT")) {
                    children = entryToCopy.childrenOfType("STUDY", false, null);
                } else if (entryToCopy.getRecordType().equalsIgnoreCase("STUDY")) {
                    children = entryToCopy.childrenOfType("SERIES", false, null);
                } else if (entryToCopy.getRecordType().equalsIgnoreCase("SERIES")) {
                    children = entryToCopy.childrenOfType("IMAGE", false, null);
                    entryToCopy.addChildrenOfType(children, "PRESENTATION", false, null);
                    entryToCopy.addChildrenOfType(children, "ENCAP DOC", false, null);
                    entryToCopy.addChildrenOfType(children, "SR DOCUMENT", false, null);
                    entryToCopy.addChildrenOfType(children, "RT DOSE", false, null);
                    entryToCopy.addChildrenOfType(children, "RT STRUCTURE SET", false, null);
                    entryToCopy.addChildrenOfType(children, "RT PLAN", false, null);
                    entryToCopy.addChildrenOfType(children, "RT TREAT RECORD", false, null);
                    entryToCopy.addChildrenOfType(children, "KEY OBJECT DOC", false, null);
                } else {
                    children = entryToCopy.sortedChildren(false, null);
                }
                for (int i = 0; i < children.size(); i++) {
                    copyEntry(newEntry, (DicomRecord) children.elementAt(i), level + 1);
                }
            }
        }
    }

    /**
     * Looks only at top-level records; records indexed solely through storeEntry do not count.
     */
    public boolean isEmpty() {
        return entries.isEmpty();
    }

    public void setLabel(String str) {
        label = str;
    }

    public boolean isLocked() {
        return lockCount > 0;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isDeferred() {
        return deferred;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Returns the live bucket itself, so callers see later additions and any change they make
     * alters the index; an unknown level gives a new empty Vector.
     */
    public Vector getEntries(String level) {
        synchronized (lock) {
            Vector entriesOfType = (Vector) entriesByLevel.get(level);
            if (entriesOfType != null) {
                return entriesOfType;
            }
            return new Vector();
        }
    }

    /**
     * Returns the earliest-stored record of that type, or null when the type has no bucket.
     */
    public DicomRecord getFirstEntry(String level) {
        synchronized (lock) {
            Vector entriesOfType = (Vector) entriesByLevel.get(level);
            if (entriesOfType != null) {
                return (DicomRecord) entriesOfType.elementAt(0);
            }
            return null;
        }
    }

    /**
     * Walks from each top-level record depth first and takes the first matching record on each
     * path, comparing types ignoring case; a match's own children are not searched. Results keep
     * walk order unless sort is set, then follow the comparator or, when it is null, natural
     * ordering, which needs the records to be Comparable.
     */
    public Vector collectEntries(String level, boolean sort, Comparator comparator) {
        Vector collection = null;
        synchronized (lock) {
            collection = new Vector();
            for (int i = 0; i < entries.size(); i++) {
                collectMatching((DicomRecord) entries.elementAt(i), level, collection);
            }
            if (sort && collection.size() > 1) {
                if (comparator != null) {
                    Collections.sort(collection, comparator);
                } else {
                    Collections.sort(collection);
                }
            }
        }
        return collection;
    }

    /**
     * Children are visited in sortedChildren order, so even unsorted results follow that
     * per-parent ordering.
     */
    private void collectMatching(DicomRecord entry, String level, Vector collection) {
        synchronized (lock) {
            if (entry != null) {
                if (entry.getRecordType().equalsIgnoreCase(level)) {
                    collection.addElement(entry);
                } else {
                    Vector children = entry.sortedChildren(false, null);
                    for (int i = 0; i < children.size(); i++) {
                        collectMatching((DicomRecord) children.elementAt(i), level, collection);
                    }
                }
            }
        }
    }

    /**
     * Exact, case-sensitive match on patient ID over the indexed patients; the first one stored
     * wins.
     */
    public Patient findPatient(String id) {
        synchronized (lock) {
            Vector patients = getEntries("PATIENT");
            for (int i = 0; i < patients.size(); i++) {
                Patient patient = (Patient) patients.elementAt(i);
                if (patient.getPatientId().equals(id)) {
                    return patient;
                }
            }
            return null;
        }
    }

    /**
     * Matches by Patient.equals rather than by ID, over the same indexed patients.
     */
    public Patient findEqualPatient(Patient value) {
        synchronized (lock) {
            Vector patients = getEntries("PATIENT");
            for (int i = 0; i < patients.size(); i++) {
                Patient patient = (Patient) patients.elementAt(i);
                if (patient.equals(value)) {
                    return patient;
                }
            }
            return null;
        }
    }

    /**
     * Exact, case-sensitive match on study instance UID, whereas the series and instance lookups
     * below ignore case.
     */
    public Study2 findStudy(String uid) {
        synchronized (lock) {
            Vector studies = getEntries("STUDY");
            for (int i = 0; i < studies.size(); i++) {
                Study2 study = (Study2) studies.elementAt(i);
                if (study.getStudyInstanceUid().equals(uid)) {
                    return study;
                }
            }
            return null;
        }
    }

    public SeriesNode findSeries(String uid) {
        synchronized (lock) {
            Vector allSeries = getEntries("SERIES");
            for (int i = 0; i < allSeries.size(); i++) {
                SeriesNode series = (SeriesNode) allSeries.elementAt(i);
                if (series.getSeriesUid().equalsIgnoreCase(uid)) {
                    return series;
                }
            }
            return null;
        }
    }

    /**
     * Searches type buckets in a fixed order (image, presentation, SR document, key object, RT
     * dose, RT plan, RT structure set, RT treatment record, encapsulated document) and returns the
     * first record whose SOP instance UID matches ignoring case. Each bucket's contents are cast
     * to its concrete class, so a record of another class there raises ClassCastException.
     */
    public DicomRecord findInstance(String uid) {
        synchronized (lock) {
            Vector images = getEntries("IMAGE");
            for (int i = 0; i < images.size(); i++) {
                ImageRecord image = (ImageRecord) images.elementAt(i);
                if (image.getSopInstanceUid().equalsIgnoreCase(uid)) {
                    return image;
                }
            }
            Vector presStates = getEntries("PRESENTATION");
            for (int i2 = 0; i2 < presStates.size(); i2++) {
                PresentationState pres = (PresentationState) presStates.elementAt(i2);
                if (pres.getSopInstanceUid().equalsIgnoreCase(uid)) {
                    return pres;
                }
            }
            Vector srDocs = getEntries("SR DOCUMENT");
            for (int i3 = 0; i3 < srDocs.size(); i3++) {
                SrDocument sr = (SrDocument) srDocs.elementAt(i3);
                if (sr.getSopInstanceUid().equalsIgnoreCase(uid)) {
                    return sr;
                }
            }
            Vector keyObjects = getEntries("KEY OBJECT DOC");
            for (int i4 = 0; i4 < keyObjects.size(); i4++) {
                KeyObjectDocument keyObject = (KeyObjectDocument) keyObjects.elementAt(i4);
                if (keyObject.getSopInstanceUid().equalsIgnoreCase(uid)) {
                    return keyObject;
                }
            }
            Vector rtDoses = getEntries("RT DOSE");
            for (int i5 = 0; i5 < rtDoses.size(); i5++) {
                RtDose rtDose = (RtDose) rtDoses.elementAt(i5);
                if (rtDose.getSopInstanceUid().equalsIgnoreCase(uid)) {
                    return rtDose;
                }
            }
            Vector rtPlans = getEntries("RT PLAN");
            for (int i6 = 0; i6 < rtPlans.size(); i6++) {
                RtPlan rtPlan = (RtPlan) rtPlans.elementAt(i6);
                if (rtPlan.getSopInstanceUid().equalsIgnoreCase(uid)) {
                    return rtPlan;
                }
            }
            Vector rtStructs = getEntries("RT STRUCTURE SET");
            for (int i7 = 0; i7 < rtStructs.size(); i7++) {
                RtStructureSet rtStruct = (RtStructureSet) rtStructs.elementAt(i7);
                if (rtStruct.getSopInstanceUid().equalsIgnoreCase(uid)) {
                    return rtStruct;
                }
            }
            Vector rtTreats = getEntries("RT TREAT RECORD");
            for (int i8 = 0; i8 < rtTreats.size(); i8++) {
                RtTreatmentRecord rtTreat = (RtTreatmentRecord) rtTreats.elementAt(i8);
                if (rtTreat.getSopInstanceUid().equalsIgnoreCase(uid)) {
                    return rtTreat;
                }
            }
            Vector encapDocs = getEntries("ENCAP DOC");
            for (int i9 = 0; i9 < encapDocs.size(); i9++) {
                EncapsulatedDocRecord doc = (EncapsulatedDocRecord) encapDocs.elementAt(i9);
                if (doc.getSopInstanceUid().equalsIgnoreCase(uid)) {
                    return doc;
                }
            }
            return null;
        }
    }

    /**
     * Collects every series reachable from the top-level records and keeps those with none of the
     * seven content flags set, such as presentation, SR or RT content.
     */
    public Vector getUnflaggedSeries() {
        Vector extra;
        synchronized (lock) {
            Vector allSeries = collectEntries("SERIES", false, null);
            extra = new Vector();
            for (int i = 0; i < allSeries.size(); i++) {
                SeriesNode series = (SeriesNode) allSeries.elementAt(i);
                if (!series.getPresentation() && !series.getSrDocument() && !series.getRtDose() && !series.getRtPlan() && !series.getRtStructureSet() && !series.getRtTreatRecord() && !series.getKeyObjectDoc()) {
                    extra.addElement(series);
                }
            }
        }
        return extra;
    }

    /**
     * Follows the chain of records stored in the backing object, which must be non-null: starting
     * at the first-record offset, each item found at an offset becomes a record and its link
     * element gives the next offset. The walk ends when a link is zero, missing or empty, or no
     * item exists at the offset; offsets 400, then 520, then 0 yield two records.
     */
    public void readDirectoryRecords() {
        long offset = 0;
        DicomElement element = file.getElement("0004,1200");
        if (element == null || element.getValueLength() == 0) {
            return;
        }
        long offset2 = ((UnsignedLongElement) element).getValues()[0];
        while (offset2 != 0) {
            SequenceItem item = null;
            item = file.getItemAtOffset(offset2);
            if (item != null) {
                DicomRecord entry = DicomRecord.createRecord(file, this, item);
                entry.loadFrom(null, 0);
                offset = 0;
                DicomElement element2 = item.findElement("0004,1400");
                if (element2 != null && element2.getValueLength() != 0) {
                    offset = ((UnsignedLongElement) element2).getValues()[0];
                }
                // Each record stores the offset of the record after it, the same meaning buildFile
                // gives it.
                entry.setOffset(offset);
                offset2 = offset;
            } else {
                offset2 = 0;
            }
        }
    }

    /**
     * Builds a new directory object, replacing file, and writes the top-level records into it.
     * Positions are summed as elements are created: the meta group length is the total length of
     * the six meta elements after the group length element, and the dataset running total starts
     * at 132, adds every meta element and dataset header element, and so ends at the position
     * where the first record is written.
     */
    public DicomObject buildFile(int transferSyntaxCode) {
        long offset = 0;
        boolean safe = false;
        long offset2 = 0 + 132;
        file = new DicomObject();
        file.setTransferSyntaxCode(transferSyntaxCode);
        UnsignedLongElement groupLengthElement = new UnsignedLongElement();
        groupLengthElement.setTag("0002,0000");
        long[] lengthValues = {0};
        groupLengthElement.setValues(lengthValues);
        // Meta elements use the fixed byte order code 1, while the dataset elements below take the
        // transfer syntax code.
        groupLengthElement.setByteOrder(1);
        file.insertElementSorted(groupLengthElement);
        long offset3 = offset2 + groupLengthElement.getTotalLength();
        byte[] version = {0, 1};
        OtherByteElement versionElement = new OtherByteElement();
        versionElement.setTag("0002,0001");
        versionElement.setValue(version, safe);
        versionElement.setByteOrder(1);
        file.insertElementSorted(versionElement);
        long offset4 = offset + versionElement.getTotalLength();
        long highestOffset2 = offset3 + versionElement.getTotalLength();
        UidElement mediaStorageSopClassUid = new UidElement();
        mediaStorageSopClassUid.setTag("0002,0002");
        mediaStorageSopClassUid.setValueString("1.2.840.10008.1.3.10");
        mediaStorageSopClassUid.setByteOrder(1);
        file.insertElementSorted(mediaStorageSopClassUid);
        long offset5 = offset4 + mediaStorageSopClassUid.getTotalLength();
        long highestOffset3 = highestOffset2 + mediaStorageSopClassUid.getTotalLength();
        // A new instance UID is generated on each call, so each built directory gets its own
        // identity.
        String uid = UidElement.generateUid();
        UidElement mediaStorageSopInstanceUid = new UidElement();
        mediaStorageSopInstanceUid.setTag("0002,0003");
        mediaStorageSopInstanceUid.setValueString(uid);
        mediaStorageSopInstanceUid.setByteOrder(1);
        file.insertElementSorted(mediaStorageSopInstanceUid);
        long offset6 = offset5 + mediaStorageSopInstanceUid.getTotalLength();
        long highestOffset4 = highestOffset3 + mediaStorageSopInstanceUid.getTotalLength();
        UidElement transferSyntaxElement = new UidElement();
        transferSyntaxElement.setTag("0002,0010");
        transferSyntaxElement.setValueString(TransferSyntax.uidFromCode(transferSyntaxCode));
        transferSyntaxElement.setByteOrder(1);
        file.insertElementSorted(transferSyntaxElement);
        long offset7 = offset6 + transferSyntaxElement.getTotalLength();
        long highestOffset5 = highestOffset4 + transferSyntaxElement.getTotalLength();
        UidElement implClassUid = new UidElement();
        implClassUid.setTag("0002,0012");
        implClassUid.setValueString(ImplementationIdentity.getInstance().getImplementationClassUid());
        implClassUid.setByteOrder(1);
        file.insertElementSorted(implClassUid);
        long offset8 = offset7 + implClassUid.getTotalLength();
        long highestOffset6 = highestOffset5 + implClassUid.getTotalLength();
        ShortStringElement implVersionName = new ShortStringElement();
        implVersionName.setTag("0002,0013");
        implVersionName.setValueString(ImplementationIdentity.getInstance().getApplicationEntityTitle());
        implVersionName.setByteOrder(1);
        file.insertElementSorted(implVersionName);
        long metaLength = offset8 + implVersionName.getTotalLength();
        long highestOffset7 = highestOffset6 + implVersionName.getTotalLength();
        // The group length is filled in only once all meta elements exist and their lengths are
        // known.
        lengthValues[0] = metaLength;
        CodeStringValue dirFileSetIdElement = new CodeStringValue();
        dirFileSetIdElement.setTag("0004,1130");
        dirFileSetIdElement.setByteOrder(transferSyntaxCode);
        dirFileSetIdElement.setValueString(fileSetId);
        long dsetLength = highestOffset7 + dirFileSetIdElement.getTotalLength();
        UnsignedLongElement dirFirstRecordElement = new UnsignedLongElement();
        long[] dirFirstRecordValues = {0};
        dirFirstRecordElement.setTag("0004,1200");
        dirFirstRecordElement.setByteOrder(transferSyntaxCode);
        dirFirstRecordElement.setValues(dirFirstRecordValues);
        long dsetLength2 = dsetLength + dirFirstRecordElement.getTotalLength();
        UnsignedLongElement dirLastRecordElement = new UnsignedLongElement();
        long[] dirLastRecordValues = {0};
        dirLastRecordElement.setTag("0004,1202");
        dirLastRecordElement.setByteOrder(transferSyntaxCode);
        dirLastRecordElement.setValues(dirLastRecordValues);
        long dsetLength3 = dsetLength2 + dirLastRecordElement.getTotalLength();
        UnsignedShortElement consistencyFlag = new UnsignedShortElement();
        int[] consistencyFlagValues = {0};
        consistencyFlag.setTag("0004,1212");
        consistencyFlag.setByteOrder(transferSyntaxCode);
        consistencyFlag.setValues(consistencyFlagValues);
        long dsetLength4 = dsetLength3 + consistencyFlag.getTotalLength();
        SequenceElement dirSequenceElement = new SequenceElement();
        dirSequenceElement.setTag("0004,1220");
        dirSequenceElement.setByteOrder(transferSyntaxCode);
        // header size of the directory record sequence element
        if (TransferSyntax.isExplicitVr(transferSyntaxCode)) {
            dsetLength4 += 12;
        } else {
            dsetLength4 += 8;
        }
        // Dataset elements go in only after their lengths are counted into the running position,
        // and before any record is written.
        file.insertElementSorted(dirFileSetIdElement);
        file.insertElementSorted(dirFirstRecordElement);
        file.insertElementSorted(dirLastRecordElement);
        file.insertElementSorted(consistencyFlag);
        file.insertElementSorted(dirSequenceElement);
        // Each top-level record is written at the current position, which then advances by the
        // returned length; the first and last positions go into the first and last record values,
        // and each record's offset is set to the next record's start, 0 for the last. Start 500
        // with lengths 100, 80, 60 gives first=500, offsets 600, 680, 0, and last=680. With no
        // records both values stay 0.
        for (int index = 0; index < entries.size(); index++) {
            DicomRecord entry = (DicomRecord) entries.elementAt(index);
            long length = entry.writeRecord(transferSyntaxCode, dsetLength4);
            if (index == 0) {
                dirFirstRecordValues[0] = dsetLength4;
            }
            if (index == entries.size() - 1) {
                dirLastRecordValues[0] = dsetLength4;
            }
            dsetLength4 += length;
            if (index != entries.size() - 1) {
                entry.setOffset(dsetLength4);
            } else {
                entry.setOffset(0L);
            }
        }
        return file;
    }

    /**
     * Expects exactly one InitialDicomTree element with a StudiesList child. Each Study node
     * yields a Study2 and a Patient read from the same node; the patient merges into an equal
     * top-level patient through addEntry and the study goes under whichever patient comes back. A
     * missing SeriesList or InstancesList, or any exception, returns false and leaves records
     * already added in place.
     */
    public boolean readXml(Document doc, PathResolver pathResolver) {
        Node rootNode = null;
        Node studiesNode = null;
        Node studyNode = null;
        try {
            NodeList oList = doc.getElementsByTagName("InitialDicomTree");
            if (oList.getLength() != 1) {
                return false;
            }
            rootNode = (Node) oList.item(0);
            studiesNode = XmlUtils.findChild(rootNode, "StudiesList");
            if (studiesNode == null) {
                return false;
            }
            NodeList childList = studiesNode.getChildNodes();
            for (int i = 0; i < childList.getLength(); i++) {
                studyNode = (Node) childList.item(i);
                if (studyNode.getNodeName().equalsIgnoreCase("Study")) {
                    Study2 study = new Study2(this);
                    study.readXml(studyNode);
                    Patient patient = new Patient(this);
                    patient.readXml(studyNode);
                    Patient referencePatient = (Patient) addEntry(patient);
                    Study2 referenceStudy = (Study2) referencePatient.addChild(study);
                    Node seriesListNode = XmlUtils.findChild(studyNode, "SeriesList");
                    if (seriesListNode == null) {
                        return false;
                    }
                    NodeList seriesNodeList = seriesListNode.getChildNodes();
                    for (int j = 0; j < seriesNodeList.getLength(); j++) {
                        Node seriesNode = (Node) seriesNodeList.item(j);
                        if (seriesNode.getNodeName().equalsIgnoreCase("Series")) {
                            SeriesNode series = new SeriesNode(this);
                            series.readXml(seriesNode);
                            SeriesNode referenceSeries = (SeriesNode) referenceStudy.addChild(series);
                            Node instancesList = XmlUtils.findChild(seriesNode, "InstancesList");
                            if (instancesList == null) {
                                return false;
                            }
                            NodeList instanceNodeList = instancesList.getChildNodes();
                            for (int k = 0; k < instanceNodeList.getLength(); k++) {
                                Node instanceNode = (Node) instanceNodeList.item(k);
                                if (instanceNode.getNodeName().equalsIgnoreCase("Instance")) {
                                    DicomRecord record = referenceSeries.addChild(DicomRecord.fromXml(instanceNode, this));
                                    // With a resolver, each instance's file path comes from its
                                    // study, series and SOP instance UIDs; without one, paths stay
                                    // as fromXml set them.
                                    if (pathResolver != null) {
                                        String filePath = pathResolver.resolvePath(record, referenceStudy.getStudyInstanceUid(), referenceSeries.getSeriesUid(), record.getSopInstanceUid());
                                        record.setFilePath(filePath);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Writes the three-level layout readXml reads: studies sorted by natural ordering, each with
     * its series and their instances sorted through sortedChildren(true). No separate patient
     * element is created here. appendChild fails if doc already has a root element, and the catch
     * turns that into false.
     */
    public boolean writeXml(Document doc) {
        Node root = null;
        Node studies = null;
        Node study = null;
        try {
            root = doc.createElement("InitialDicomTree");
            ((Element) root).setAttribute("FormatVersion", "1.0");
            doc.appendChild(root);
            Vector studyVector = collectEntries("STUDY", true, null);
            studies = XmlUtils.appendTextElement(doc, (Element) root, "StudiesList", (String) null);
            for (int i = 0; i < studyVector.size(); i++) {
                Study2 copyStudy = (Study2) studyVector.get(i);
                study = XmlUtils.appendTextElement(doc, (Element) studies, "Study", (String) null);
                copyStudy.writeXml(doc, (Element) study);
                Node series = XmlUtils.appendTextElement(doc, (Element) study, "SeriesList", (String) null);
                Vector seriesList = copyStudy.sortedChildren(true, null);
                for (int j = 0; j < seriesList.size(); j++) {
                    SeriesNode copySeries = (SeriesNode) seriesList.get(j);
                    Node seriesItem = XmlUtils.appendTextElement(doc, (Element) series, "Series", (String) null);
                    copySeries.writeXml(doc, (Element) seriesItem);
                    Node instances = XmlUtils.appendTextElement(doc, (Element) seriesItem, "InstancesList", (String) null);
                    Vector instanceList = copySeries.sortedChildren(true, null);
                    for (int k = 0; k < instanceList.size(); k++) {
                        ((DicomRecord) instanceList.get(k)).writeXml(doc, (Element) XmlUtils.appendTextElement(doc, (Element) instances, "Instance", (String) null));
                    }
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Locks nest: only the outermost lock clears deferred, so events from an earlier locked period
     * do not carry over; listeners get a state-changed event on every call.
     */
    public void lock() {
        if (!isLocked()) {
            deferred = false;
        }
        lockCount++;
        notifyStateChanged(this);
    }

    /**
     * When the count returns to zero with enabled set and an event deferred, one tree-changed
     * event stands in for all swallowed ones: lock, lock, add a patient, unlock, unlock fires it
     * only on the second unlock. deferred stays set until the next outermost lock.
     */
    public void unlock() {
        lockCount--;
        notifyStateChanged(this);
        if (!isLocked() && isEnabled() && isDeferred()) {
            notifyTreeChanged(this);
        }
    }
}
