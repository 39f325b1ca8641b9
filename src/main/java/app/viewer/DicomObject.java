/*
 * Holds one DICOM data set in memory as an ordered list of top-level elements plus a tag index
 * that keeps the first element seen per tag, and loads it from a local path, a URL, a supplied
 * stream or an in-memory TempBuffer. openSource picks the source and wraps it in a
 * CaptureInputStream, readDataSet parses tag, VR and length headers until a depth-dependent limit,
 * and closeInput drops the stream; a read at depth 4 or more can leave a pending pixel element
 * that a later continueDataSet resumes. Attribute getters read the index directly or through
 * string caches paired with read flags, and many per-frame getters fall back between top-level
 * elements and the 5200,9229 and 5200,9230 item sequences. The parsed values feed patient, study,
 * series and instance records for a DicomTree, the display order in compareTo, and writeTo or
 * saveToFile, while weakly held listeners are told when the resolved File or the frame count
 * changes.
 */
package app.viewer;

import it.drarivo.medicalcore.dictionary.DicomDictionary;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

/**
 * Comparable is used in raw form, so compareTo takes Object; equals compares only the SOP Instance
 * UID returned by getSopInstanceUidCached, and compareTo ends on the same UID, so the two agree on
 * which objects tie.
 */
public class DicomObject implements Comparable {
    /**
     * Leaves every source empty; before openSource can produce a stream the caller must supply one
     * through setPath, setUrlString, setInputStream or readBytes.
     */
    public DicomObject() {
    }

    /**
     * Stores the path in exactly one of urlString or filePath, then refreshFile resolves a local
     * File; since file starts null, listeners are notified only when that resolution finds
     * something.
     */
    public DicomObject(String path, boolean isUrl) {
        if (isUrl) {
            this.urlString = path;
        } else {
            this.filePath = path;
        }
        this.refreshFile();
    }

    /**
     * Uses a stream that is already open and keeps the path only as the URL string; size is not
     * stored. refreshFile can still map a file: URL to a local File for listeners.
     */
    public DicomObject(String path, CaptureInputStream stream, long size) {
        this.inputStream = stream;
        this.urlString = path;
        this.refreshFile();
    }

    /**
     * Builds a snapshot of live listeners under the list lock and removes entries whose referents
     * were collected. Returns null, not an empty list, when nothing is registered or every
     * referent is gone, so callers must test for null; the snapshot lets the notify methods call
     * listeners outside the lock.
     */
    protected ArrayList<ElementFileListener> getListeners() {
        ArrayList<ElementFileListener> activeListeners = null;
        synchronized (listeners) {
            if (listeners.isEmpty()) return null;
            Iterator<WeakReference<ElementFileListener>> it = listeners.iterator();
            while (it.hasNext()) {
                WeakReference<ElementFileListener> ref = it.next();
                ElementFileListener listener = ref.get();
                if (listener != null) {
                    if (activeListeners == null) {
                        activeListeners = new ArrayList<>();
                    }
                    activeListeners.add(listener);
                } else {
                    it.remove();
                }
            }
        }
        return activeListeners;
    }

    /**
     * Listeners are held only through WeakReference, so a listener nothing else references is
     * dropped without notice and the caller must keep its own strong reference. Adding the same
     * listener twice registers it twice, and each notification then reaches it twice.
     */
    public void addListener(ElementFileListener listener) {
        synchronized (listeners) {
            listeners.add(new WeakReference(listener));
        }
    }

    /**
     * Removes only the first live entry equal to the argument, pruning collected entries met on
     * the way; a second registration of the same listener stays in the list.
     */
    public void removeListener(ElementFileListener listener) {
        synchronized (listeners) {
            if (listeners.isEmpty()) return;
            Iterator<WeakReference<ElementFileListener>> it = listeners.iterator();
            while (it.hasNext()) {
                WeakReference<ElementFileListener> ref = it.next();
                ElementFileListener current = ref.get();
                if (current != null) {
                    if (current.equals(listener)) {
                        it.remove();
                        break;
                    }
                } else {
                    it.remove();
                }
            }
        }
    }

    /**
     * Calls handleElement on each live listener in registration order on the caller's thread. No
     * lock is held during the calls, so a listener may add or remove listeners without blocking;
     * setFrameCount is the caller shown here.
     */
    public void notifyFileChanged() {
        ArrayList<ElementFileListener> activeListeners = getListeners();
        for (int i = 0; activeListeners != null && i < activeListeners.size(); i++) {
            ElementFileListener listener = activeListeners.get(i);
            listener.handleElement(this);
        }
    }

    /**
     * Calls saveElement with this object and the new File, which is null when refreshFile resolved
     * nothing. setFile and refreshFile call this while holding fileLock, so listener code runs
     * inside that lock and must not wait on another thread that needs it.
     */
    public void notifyFileSet(File file) {
        ArrayList<ElementFileListener> activeListeners = getListeners();
        for (int i = 0; activeListeners != null && i < activeListeners.size(); i++) {
            ElementFileListener listener = activeListeners.get(i);
            listener.saveElement(this, file);
        }
    }

    /**
     * Monitor held by setFile and refreshFile while they change file and notify; callers can
     * synchronize on it to read getFile consistently with a refresh in progress.
     */
    public Object getFileLock() {
        return fileLock;
    }

    public TempBuffer getFileInfo() {
        return fileInfo;
    }

    /**
     * Replaces the buffer that readBytes appends to and that openSource reads from when neither
     * filePath nor urlString is set; the previous buffer is not closed here.
     */
    public void setFileInfo(TempBuffer buffer) {
        fileInfo = buffer;
    }

    public File getFile() {
        return file;
    }

    /**
     * Changes file and notifies listeners only when the new File differs under a null-safe
     * comparison, so repeated calls with the same File fire nothing. filePath and urlString are
     * untouched, so any later refreshFile recomputes file from them and can replace this value.
     */
    public void setFile(File file) {
        synchronized (fileLock) {
            if (!ObjectUtil.equalsNullSafe(this.file, file)) {
                this.file = file;
                notifyFileSet(this.file);
            }
        }
    }

    /**
     * Resolves file in a fixed order: filePath when that file exists, then a file: URL in
     * urlString when it exists, then fallbackPath. A malformed URL is printed and treated as
     * absent. Listeners hear the result only when it differs from the File held before the call.
     */
    private void refreshFile() {
        synchronized (fileLock) {
            File previousFile = file;
            // Cleared first so each later candidate is tried only when every earlier one produced
            // nothing.
            file = null;
            URL url = null;
            if (urlString != null && urlString.length() > 0) {
                try {
                    url = new URL(urlString);
                } catch (Exception e) {
                    e.printStackTrace();
                    url = null;
                }
            }
            if (file == null && filePath != null && filePath.length() > 0) {
                file = new File(filePath);
                if (!file.exists()) {
                    file = null;
                }
            }
            // URL.toURI can reject characters that the URL accepted; that failure is printed and
            // leaves file null so the fallback step still runs.
            if (file == null && url != null && url.getProtocol().equalsIgnoreCase("file")) {
                try {
                    file = new File(url.toURI());
                    if (!file.exists()) {
                        file = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // fallbackPath is the one candidate taken without an exists check, so file can name a
            // file that is not on disk, such as the name passed to setCharsetByName.
            if (file == null && fallbackPath != null && fallbackPath.length() > 0) {
                file = new File(fallbackPath);
            }
            if (!ObjectUtil.equalsNullSafe(file, previousFile)) {
                notifyFileSet(file);
            }
        }
    }

    /**
     * Orders objects for display. Objects for different patients are ordered by formatted name,
     * then by the value from getIssuerOfPatientIdCached, then by patient id. Then by the
     * getStudyUidCached value, with newer getStudyDate/getStudyTime values first. Then,
     * for isTypeB objects, by the flags and the content date. Then by the getSeriesUidCached value
     * and the series number. Then by instance number, and finally by SOP Instance UID.
     */
    @Override
    public int compareTo(Object other) {
        // Any argument that is not a DicomObject makes this object sort first.
        if (!(other instanceof DicomObject)) return -1;
        DicomObject rhs = (DicomObject) other;
        int result = 0;
        // Patient identity is judged by Patient.equals on records built without a tree; when the
        // two records are equal, the name, issuer and id comparisons below are skipped and
        // ordering starts at the study UID.
        boolean samePatient = this.createPatientRecord((DicomTree) null).equals(rhs.createPatientRecord((DicomTree) null));
        if (!samePatient) {
            String myName = PersonNameValue.formatPersonName(this.getPatientNameCached());
            String otherName = PersonNameValue.formatPersonName(rhs.getPatientNameCached());
            // Names are compared case-insensitively after formatting, so two names differing only
            // in letter case tie here and fall through to the issuer comparison.
            result = myName.compareToIgnoreCase(otherName);
            if (result != 0) return result;
            String myIssuer = this.getIssuerOfPatientIdCached();
            String otherIssuer = rhs.getIssuerOfPatientIdCached();
            result = myIssuer.compareTo(otherIssuer);
            if (result != 0) return result;
            String myId = this.getPatientIdCached();
            String otherId = rhs.getPatientIdCached();
            result = myId.compareTo(otherId);
            if (result != 0) return result;
        }
        String myStudyUid = this.getStudyUidCached();
        String otherStudyUid = rhs.getStudyUidCached();
        result = myStudyUid.compareTo(otherStudyUid);
        if (result != 0) {
            // For different studies the formatted date and time are joined as date, dash, time and
            // compared as strings, negated so the larger string sorts first. Only when both joined
            // strings are equal does the study UID order decide, and that result is nonzero
            // because the UIDs differ.
            int myStudy = -(DateValue.formatDate(this.getStudyDateCached(), 0) + "-" + TimeElement.formatTime(this.getStudyTimeCached())).compareTo(DateValue.formatDate(rhs.getStudyDateCached(), 0) + "-" + TimeElement.formatTime(rhs.getStudyTimeCached()));
            if (myStudy != 0) return myStudy;
            return result;
        }
        // Only this object's isTypeB result is tested before the flag and content date comparisons
        // that use values from both objects.
        if (isTypeB()) {
            String myFlag = this.getCompletionFlag();
            String otherFlag = rhs.getCompletionFlag();
            // An object whose completion flag equals VERIFIED, ignoring case, sorts before one
            // whose flag is anything else, including empty; two VERIFIED flags or two other flags
            // leave result at 0 and move on.
            if (myFlag.equalsIgnoreCase("VERIFIED") && !otherFlag.equalsIgnoreCase("VERIFIED")) {
                result = -1;
            } else if (otherFlag.equalsIgnoreCase("VERIFIED") && !myFlag.equalsIgnoreCase("VERIFIED")) {
                result = 1;
            }
            if (result != 0) return result;
            String myFlag2 = this.getVerificationFlag();
            String otherFlag2 = rhs.getVerificationFlag();
            // Same rule with COMPLETE on the verification flag, applied only when the completion
            // flags tied.
            if (myFlag2.equalsIgnoreCase("COMPLETE") && !otherFlag2.equalsIgnoreCase("COMPLETE")) {
                result = -1;
            } else if (otherFlag2.equalsIgnoreCase("COMPLETE") && !myFlag2.equalsIgnoreCase("COMPLETE")) {
                result = 1;
            }
            if (result != 0) return result;
            // Raw content date and time are concatenated, e.g. YYYYMMDD followed by hhmmss, and
            // compared as strings in reverse, so the larger string sorts first; an object with no
            // date or time gives an empty string, which sorts after any non-empty one.
            String myDate = this.getContentDateRaw() + this.getContentTimeRaw();
            String otherDate = rhs.getContentDateRaw() + rhs.getContentTimeRaw();
            result = -myDate.compareTo(otherDate);
            if (result != 0) return result;
        }
        String mySeriesUid = this.getSeriesUidCached();
        String otherSeriesUid = rhs.getSeriesUidCached();
        int seriesResult = mySeriesUid.compareTo(otherSeriesUid);
        // When the getSeriesUidCached values differ, the lower series number sorts first. The
        // UID order is used only when those numbers are equal.
        if (seriesResult != 0) {
            // getSeriesNumberInt gives 0 for an empty or non-numeric series number and prints a
            // stack trace each time, so such series sort before series numbered 1 or higher.
            int mySeriesNumber = this.getSeriesNumberInt();
            int otherSeriesNumber = rhs.getSeriesNumberInt();
            if (mySeriesNumber > otherSeriesNumber) {
                result = 1;
            } else if (mySeriesNumber < otherSeriesNumber) {
                result = -1;
            }
            if (result != 0) return result;
            return seriesResult;
        }
        // getInstanceNumberCached also falls back to 0 for empty or non-numeric text, so
        // unnumbered instances sort before instance 1 in the normal direction.
        int myInstance = this.getInstanceNumberCached();
        int otherInstance = rhs.getInstanceNumberCached();
        if (myInstance > otherInstance) {
            result = 1;
        } else if (myInstance < otherInstance) {
            result = -1;
        }
        // For isTypeB objects the instance order is reversed, e.g. instance 5 sorts before
        // instance 3; equal numbers still give 0 and reach the SOP UID tie-break.
        if (this.isTypeB()) result = -result;
        if (result != 0) return result;
        String mySop = this.getSopInstanceUidCached();
        String otherSop = rhs.getSopInstanceUidCached();
        // This is the only point where compareTo can return 0, and only when the SOP Instance UIDs
        // are equal, which is exactly the test equals uses.
        return mySop.compareTo(otherSop);
    }

    @Override
    public boolean equals(Object other) {
        // Two objects with the same SOP Instance UID are equal regardless of source or other
        // content; two objects whose UID is still empty also compare equal.
        if (!(other instanceof DicomObject)) return false;
        DicomObject rhs = (DicomObject) other;
        return this.getSopInstanceUidCached().equals(rhs.getSopInstanceUidCached());
    }

    /**
     * Appends data to the in-memory TempBuffer, creating it on first use, through write3 with the
     * given length. Returns -1 for null data or when writing throws, otherwise data.length minus
     * length, e.g. a 1024-byte array with length 1000 returns 24.
     */
    public int readBytes(byte[] data, int length) {
        if (data == null) return -1;
        if (fileInfo == null) {
            fileInfo = new TempBuffer();
        }
        try {
            fileInfo.write3(data, length);
            return data.length - length;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Buffers the bytes, closes the buffer's write side, then opens and parses them at depth 3
     * without a preamble. openSource reads from the buffer only when filePath and urlString are
     * both empty, so this parses the new bytes only on an object with no other source. A parse
     * failure returns -1 and skips closeInput, so the stream stays open in that case.
     */
    public int readBytesAndParse(byte[] data, int length) {
        int result = readBytes(data, length);
        fileInfo.closeStream();
        if (result == -1) return -1;
        try {
            openSource();
            readDataSet(false, 3);
            closeInput();
            return result;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Chooses the source by priority: a non-empty filePath, else a non-empty urlString, else a
     * non-empty fileInfo buffer; with none of them inputStream is left as it was. Every failure,
     * such as a missing file or a connection timeout, is rethrown as LoadException whose message
     * starts with the original exception class name.
     */
    public void openSource() throws LoadException {
        try {
            if (filePath != null && filePath.length() > 0) {
                File localFile = new File(filePath);
                // urlString is rewritten to the file's URI form, so getUrlString and the file path
                // stored by createInstanceRecord name the same file that is being read.
                urlString = localFile.toURI().toURL().toString();
                inputStream = new CaptureInputStream(new FileInputStream(localFile));
                // When the data dictionary reports a connection, the stream's encrypt flag is set,
                // and its decrypt flag is set only for paths the dictionary accepts through
                // isValidName.
                if (Messages.getDataDictionary().isConnected()) {
                    if (Messages.getDataDictionary().isValidName(filePath)) {
                        inputStream.setDecrypt(true);
                    }
                    inputStream.setEncrypt(true);
                }
            } else if (urlString != null && urlString.length() > 0) {
                URL remoteUrl = new URL(urlString);
                InputStream rawStream = null;
                // Every protocol except FTP is opened through HttpFetch with a 30000 ms timeout,
                // and urlString is replaced by the connection's final URL through setUrlString,
                // which also reruns refreshFile. For FTP rawStream stays null and the
                // CaptureInputStream wraps that null.
                if (!remoteUrl.getProtocol().equalsIgnoreCase("FTP")) {
                    ResourceConnection connection = HttpFetch.open(urlString);
                    connection.openWithTimeout(30000);
                    rawStream = connection.getInputStream();
                    setUrlString(connection.getUrl().toString());
                }
                inputStream = new CaptureInputStream(rawStream);
                if (Messages.getDataDictionary().isConnected()) {
                    // For URLs the decrypt decision comes from exists on the original URL object,
                    // not from isValidName on a path string.
                    if (Messages.getDataDictionary().exists(remoteUrl)) {
                        inputStream.setDecrypt(true);
                    }
                    inputStream.setEncrypt(true);
                }
            } else if (fileInfo != null && fileInfo.size() > 0) {
                // A disk-backed buffer makes its temp file both filePath and URL, so refreshFile
                // can resolve a File and a later openSource call takes the filePath branch instead
                // of this one.
                if (fileInfo.isOnDisk()) {
                    filePath = fileInfo.getTempFile().getAbsolutePath();
                    urlString = fileInfo.getTempFile().toURI().toURL().toString();
                    refreshFile();
                }
                inputStream = new CaptureInputStream(fileInfo.openInputStream());
            }
        } catch (Exception e) {
            throw new LoadException(e.getClass().getName() + ": " + e.getMessage());
        }
    }

    /**
     * The name is handed to the stream's setFilePath with recording switched on, and is also
     * stored as fallbackPath so refreshFile can fall back to it when filePath and a file: URL
     * resolve nothing. inputStream must be set first; any failure, including a null stream, is
     * rethrown as LoadException.
     */
    public void setCharsetByName(String name) throws LoadException {
        try {
            inputStream.setRecording(true);
            inputStream.setFilePath(name);
            fallbackPath = name;
            refreshFile();
        } catch (Exception e) {
            throw new LoadException(e.getClass().getName() + ": " + e.getMessage());
        }
    }

    /**
     * Calls closeOutput rather than close, so the reading side and the inputStream reference stay
     * in place; every exception is ignored.
     */
    public void closeStreamQuietly() {
        if (inputStream != null) {
            try {
                inputStream.closeOutput();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Replaces the stream without closing the previous one; the next readDataSet reads from
     * whatever stream is set here.
     */
    public void setInputStream(CaptureInputStream stream) {
        inputStream = stream;
    }

    public CaptureInputStream getInputStream() {
        return inputStream;
    }

    /**
     * Appends to the ordered list without sorting or setting a parent. The tag index keeps the
     * first element seen for a tag, so a later duplicate is written by writeTo but getElement
     * still returns the earlier one.
     */
    public void addElement(DicomElement element) {
        elements.addElement(element);
        if (!elementsByTag.containsKey(element.getTag())) {
            elementsByTag.put(element.getTag(), element);
        }
    }

    /**
     * Inserts before the first element whose tag is greater under case-insensitive string order,
     * so zero-padded tags sort by group and then element; e.g. inserting 0002,0010 into 0002,0001
     * and 0002,0012 places it between them. An equal tag goes after the existing one, and unlike
     * addElement this sets this object as the element's parent.
     */
    public void insertElementSorted(DicomElement element) {
        boolean inserted = false;
        for (int i = 0; i < elements.size(); i++) {
            DicomElement elementi = (DicomElement) elements.elementAt(i);
            String tagi = elementi.getTag();
            if (element.getTag().compareToIgnoreCase(tagi) < 0) {
                element.setParent(this);
                elements.insertElementAt(element, i);
                inserted = true;
                break;
            }
        }
        if (!inserted) {
            element.setParent(this);
            elements.addElement(element);
        }
        if (!elementsByTag.containsKey(element.getTag())) {
            elementsByTag.put(element.getTag(), element);
        }
    }

    public void addFileItem(DicomImage item) {
        fileItems.addElement(item);
    }

    /**
     * Reports whether any file item has both getState() and getIndex() equal to 0; an empty list
     * gives false.
     */
    public boolean hasFileItemWithZeroOffsets() {
        if (fileItems == null) return false;
        for (int i = 0; i < fileItems.size(); i++) {
            DicomImage item = (DicomImage) fileItems.elementAt(i);
            if (item.getState() == 0 && item.getIndex() == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Closes the stream and drops the reference so a later openSource builds a new one. Failures
     * are swallowed, and if close throws, inputStream keeps its old value.
     */
    public void closeInput() {
        try {
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
        } catch (Exception e) {
        }
    }

    public DicomRecord getParentSequence() {
        return parentSequence;
    }

    public void setParentSequence(DicomRecord parent) {
        parentSequence = parent;
    }

    public FrameDecoder getOutputHandler() {
        return outputHandler;
    }

    public Object getOutputLock() {
        return outputLock;
    }

    public int getStatus() {
        return status;
    }

    public int getProgressPercent() {
        return progressPercent;
    }

    public int getProgressSteps() {
        return progressSteps;
    }

    /**
     * Wakes every thread waiting on statusLock; readDataSet calls this each time it raises status,
     * so a waiter has to recheck the status after waking.
     */
    public void notifyStatusChanged() {
        synchronized (statusLock) {
            statusLock.notifyAll();
        }
    }

    public void setOutputHandler(FrameDecoder handler) {
        outputHandler = handler;
    }

    /**
     * Once status is 3 this setter can no longer change it, and closeFileQuietly sets 3;
     * readDataSet writes the status field directly and so is not held back by this guard.
     */
    public void setStatus(int value) {
        if (status != 3) {
            status = value;
        }
    }

    /**
     * Values outside 0 to 100 are ignored and the previous value stays, e.g. 150 or -1 leave the
     * old percent.
     */
    public void setProgressPercent(int percent) {
        if (percent >= 0 && percent <= 100) {
            progressPercent = percent;
        }
    }

    /**
     * Same range rule as setProgressPercent: only 0 to 100 is stored.
     */
    public void setProgressSteps(int steps) {
        if (steps >= 0 && steps <= 100) {
            progressSteps = steps;
        }
    }

    // Recomputes each group length element (gggg,0000) from the elements that follow it.
    public void computeNumberOfFramesSums() {
        // ZZZZ marks that no group length element is open; no hex tag starts with it, so nothing
        // is summed while it is set.
        String groupPrefix = "ZZZZ";
        long totalSize = 0L;
        for (int i = 0; i < elements.size(); i++) {
            DicomElement element = (DicomElement) elements.elementAt(i);
            String tag = element.getTag();
            // A tag outside the open group closes that group: the running sum is written into the
            // group's ,0000 element when it exists, and a failed cast to UnsignedLongElement is
            // ignored.
            if (!groupPrefix.equals("ZZZZ") && !tag.startsWith(groupPrefix)) {
                String sizeTag = groupPrefix + ",0000";
                try {
                    UnsignedLongElement sizeElement = (UnsignedLongElement) getElement(sizeTag);
                    if (sizeElement != null) {
                        long[] sizeValues = new long[1];
                        sizeValues[0] = totalSize;
                        sizeElement.setValues(sizeValues);
                    }
                } catch (Exception e) {
                    // ignore
                }
                groupPrefix = "ZZZZ";
                totalSize = 0L;
            }
            // A ,0000 tag opens a new group with a zero sum and its own length is not counted;
            // every later tag of that group adds getTotalLength, e.g. elements of 12 and 20 bytes
            // give a group length of 32.
            if (tag.endsWith(",0000")) {
                groupPrefix = tag.substring(0, 4);
                totalSize = 0L;
            } else if (tag.startsWith(groupPrefix)) {
                totalSize += element.getTotalLength();
            }
        }
        // The last open group has no following tag to close it, so its sum is written after the
        // loop.
        if (!groupPrefix.equals("ZZZZ")) {
            String sizeTag2 = groupPrefix + ",0000";
            UnsignedLongElement sizeElement2 = (UnsignedLongElement) getElement(sizeTag2);
            if (sizeElement2 != null) {
                long[] sizeValues2 = new long[1];
                sizeValues2[0] = totalSize;
                sizeElement2.setValues(sizeValues2);
            }
            groupPrefix = "ZZZZ";
            totalSize = 0L;
        }
    }

    /**
     * Asks each top-level sequence to recompute its length unless its value length is 4294967295,
     * all 32 bits set, the undefined-length marker; only top-level elements are visited here.
     */
    public void computeDisplayFrames() {
        for (int i = 0; i < elements.size(); i++) {
            DicomElement element = (DicomElement) elements.elementAt(i);
            if (element instanceof SequenceElement) {
                SequenceElement seq = (SequenceElement) element;
                if (seq.getValueLength() != 4294967295L) {
                    seq.updateLength();
                }
            }
        }
    }

    public Object getUserObject() {
        return userObject;
    }

    public long getBytesRead() {
        return bytesRead;
    }

    public int getFrameCount() {
        return frameCount;
    }

    public int getFrameIndex() {
        return frameIndex;
    }

    public int getStorageMode() {
        return storageMode;
    }

    public int getNumberOfFrames() {
        return getNumberOfFramesInternal(false);
    }

    /**
     * Parses 0028,0008 and caches it; after a successful parse later calls return the cache. An
     * unparseable value gives 1, or with preferValue the count derived from pixel data, and is
     * parsed again next time because the read flag stays false. Without the element, preferValue
     * returns the pixel-derived count without caching it, and otherwise a positive value stored by
     * setNumberOfFrames is returned, else 1.
     */
    public int getNumberOfFramesInternal(boolean preferValue) {
        if (numberOfFrames < 0 || !numberOfFramesRead) {
            DicomElement element = getElement("0028,0008");
            if (element != null) {
                String value = element.getValue();
                try {
                    // trim removes padding around the number, e.g. a value of 12 followed by a
                    // space still parses as 12.
                    numberOfFrames = Integer.parseInt(value.trim());
                    numberOfFramesRead = true;
                } catch (Exception e) {
                    numberOfFrames = 1;
                    if (preferValue) {
                        numberOfFrames = computeFrameCountFromPixels();
                    }
                }
            } else {
                if (preferValue) {
                    return computeFrameCountFromPixels();
                }
                if (numberOfFrames <= 0) {
                    return 1;
                }
            }
        }
        return numberOfFrames;
    }

    /**
     * Applies only when TransferSyntax reports compression type 0 and 7FE0,0010 is non-empty:
     * frames equal the value length divided by getRows times getColumns times a pixel factor times
     * bytes per sample. The factor is the samples per pixel, replaced by 2.0 for the two 422
     * photometric values and 1.5 for YBR_PARTIAL_420; samples take 2 bytes when bits stored exceed
     * 8. E.g. 512 by 512, 1 sample, 16 bits stored and 5242880 bytes give 5242880 / 524288 = 10
     * frames; every other case gives 1.
     */
    private int computeFrameCountFromPixels() {
        int frameCount = 1;
        DicomElement pixelElement = getElement("7FE0,0010");
        if (TransferSyntax.getCompressionType(getTransferSyntaxCode()) == 0 && pixelElement != null && pixelElement.getValueLength() > 0L) {
            int rows = getRows();
            int columns = getColumns();
            double pixelBytes = getSamplesPerPixel();
            int bytesPerSample = 1;
            if (!getPhotometricInterpretation().equals("YBR_FULL_422") && !getPhotometricInterpretation().equals("YBR_PARTIAL_422")) {
                if (getPhotometricInterpretation().equals("YBR_PARTIAL_420")) {
                    pixelBytes = 1.5;
                }
            } else {
                pixelBytes = 2.0;
            }
            if (getBitsStored() > 8) {
                bytesPerSample = 2;
            }
            if (rows > 1 && columns > 1) {
                // The int cast drops any partial frame, e.g. a quotient of 10.9 gives 10; a
                // quotient below 1 is raised to 1 below.
                frameCount = (int) (pixelElement.getValueLength() / (rows * columns * pixelBytes * bytesPerSample));
            }
        }
        if (frameCount < 1) {
            frameCount = 1;
        }
        return frameCount;
    }

    /**
     * Returns the first unsigned short of 0028,0010, or 0 when absent; the element must be an
     * UnsignedShortElement with at least one value.
     */
    public int getColumns() {
        DicomElement element = getElement("0028,0010");
        if (element != null) {
            return ((UnsignedShortElement) element).getValues()[0];
        }
        return 0;
    }

    /**
     * Returns the first unsigned short of 0028,0011, or 0 when absent, under the same class
     * requirement as getColumns.
     */
    public int getRows() {
        DicomElement element = getElement("0028,0011");
        if (element != null) {
            return ((UnsignedShortElement) element).getValues()[0];
        }
        return 0;
    }

    /**
     * Unlike getColumns and getRows, an element that is present but has zero length also gives 0.
     */
    public int getBitsAllocated() {
        DicomElement element = getElement("0028,0100");
        if (element != null && element.getValueLength() > 0) {
            return ((UnsignedShortElement) element).getValues()[0];
        }
        return 0;
    }

    public int getBitsStored() {
        DicomElement element = getElement("0028,0101");
        if (element != null && element.getValueLength() > 0) {
            return ((UnsignedShortElement) element).getValues()[0];
        }
        return 0;
    }

    public int getHighBit() {
        DicomElement element = getElement("0028,0102");
        if (element != null && element.getValueLength() > 0) {
            return ((UnsignedShortElement) element).getValues()[0];
        }
        return 0;
    }

    /**
     * Returns the first three values of 0028,1101 as ints, read as unsigned or signed shorts
     * according to the element class; a missing element or any other class gives 0, 0, 0. A
     * present element must hold at least three values.
     */
    public int[] getRedPaletteDescriptor() {
        int[] spacing = new int[]{0, 0, 0};
        DicomElement element = getElement("0028,1101");
        if (element instanceof UnsignedShortElement) {
            spacing[0] = ((UnsignedShortElement) element).getValues()[0];
            spacing[1] = ((UnsignedShortElement) element).getValues()[1];
            spacing[2] = ((UnsignedShortElement) element).getValues()[2];
        } else if (element instanceof SignedShortElement) {
            short[] values = ((SignedShortElement) element).getValues();
            spacing[0] = values[0];
            spacing[1] = values[1];
            spacing[2] = values[2];
        }
        return spacing;
    }

    /**
     * Same rules as getRedPaletteDescriptor, applied to 0028,1102.
     */
    public int[] getGreenPaletteDescriptor() {
        int[] spacing2 = new int[]{0, 0, 0};
        DicomElement element = getElement("0028,1102");
        if (element instanceof UnsignedShortElement) {
            spacing2[0] = ((UnsignedShortElement) element).getValues()[0];
            spacing2[1] = ((UnsignedShortElement) element).getValues()[1];
            spacing2[2] = ((UnsignedShortElement) element).getValues()[2];
        } else if (element instanceof SignedShortElement) {
            short[] values = ((SignedShortElement) element).getValues();
            spacing2[0] = values[0];
            spacing2[1] = values[1];
            spacing2[2] = values[2];
        }
        return spacing2;
    }

    /**
     * Same rules as getRedPaletteDescriptor, applied to 0028,1103.
     */
    public int[] getBluePaletteDescriptor() {
        int[] spacing3 = new int[]{0, 0, 0};
        DicomElement element = getElement("0028,1103");
        if (element instanceof UnsignedShortElement) {
            spacing3[0] = ((UnsignedShortElement) element).getValues()[0];
            spacing3[1] = ((UnsignedShortElement) element).getValues()[1];
            spacing3[2] = ((UnsignedShortElement) element).getValues()[2];
        } else if (element instanceof SignedShortElement) {
            short[] values = ((SignedShortElement) element).getValues();
            spacing3[0] = values[0];
            spacing3[1] = values[1];
            spacing3[2] = values[2];
        }
        return spacing3;
    }

    /**
     * Integer.MIN_VALUE stands for absent: it is returned for a missing or empty element, a null
     * or empty value array, or a class that is neither short type. A signed value keeps its sign,
     * so a stored -1024 returns -1024.
     */
    public int getSmallestPixelValue() {
        DicomElement element = getElement("0028,0106");
        if (element != null && element.getValueLength() > 0) {
            if (element instanceof UnsignedShortElement) {
                if (((UnsignedShortElement) element).getValues() != null && ((UnsignedShortElement) element).getValues().length > 0) {
                    return ((UnsignedShortElement) element).getValues()[0];
                }
            } else if (element instanceof SignedShortElement) {
                if (((SignedShortElement) element).getValues() != null && ((SignedShortElement) element).getValues().length > 0) {
                    return ((SignedShortElement) element).getValues()[0];
                }
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Same rules as getSmallestPixelValue, applied to 0028,0107.
     */
    public int getLargestPixelValue() {
        DicomElement element = getElement("0028,0107");
        if (element != null && element.getValueLength() > 0) {
            if (element instanceof UnsignedShortElement) {
                if (((UnsignedShortElement) element).getValues() != null && ((UnsignedShortElement) element).getValues().length > 0) {
                    return ((UnsignedShortElement) element).getValues()[0];
                }
            } else if (element instanceof SignedShortElement) {
                if (((SignedShortElement) element).getValues() != null && ((SignedShortElement) element).getValues().length > 0) {
                    return ((SignedShortElement) element).getValues()[0];
                }
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Defaults to 1 when 0028,0002 is missing, so computeFrameCountFromPixels then treats each
     * pixel as one sample.
     */
    public int getSamplesPerPixel() {
        DicomElement element = getElement("0028,0002");
        if (element != null) {
            return ((UnsignedShortElement) element).getValues()[0];
        }
        return 1;
    }

    /**
     * A missing element gives the empty string, which matches none of the photometric names that
     * computeFrameCountFromPixels compares with exact equals.
     */
    public String getPhotometricInterpretation() {
        DicomElement element = getElement("0028,0004");
        if (element != null) {
            return element.getValue();
        }
        return "";
    }

    /**
     * Accepts either short class; a missing element or any other class gives 0.
     */
    public int getPlanarConfiguration() {
        DicomElement element = getElement("0028,0006");
        if (element != null) {
            if (element instanceof UnsignedShortElement) {
                return ((UnsignedShortElement) element).getValues()[0];
            }
            if (element instanceof SignedShortElement) {
                return ((SignedShortElement) element).getValues()[0];
            }
        }
        return 0;
    }

    /**
     * Returns the first unsigned short of 0028,0103, or 0 when absent; the element must be an
     * UnsignedShortElement.
     */
    public int getPixelRepresentation() {
        DicomElement element = getElement("0028,0103");
        if (element != null) {
            return ((UnsignedShortElement) element).getValues()[0];
        }
        return 0;
    }

    /**
     * Parses the whole value text of 0018,1110 as one double; a missing, empty or unparseable
     * value gives 0.0.
     */
    public double getSliceThickness() {
        DicomElement element = getElement("0018,1110");
        double thickness = 0.0;
        if (element != null && element.getValueLength() > 0) {
            try {
                thickness = Double.parseDouble(element.getValue());
            } catch (Exception e) {
                thickness = 0.0;
            }
        }
        return thickness;
    }

    /**
     * Same parsing and 0.0 default as getSliceThickness, applied to 0018,1111.
     */
    public double getDistanceSourceToPatient() {
        DicomElement element = getElement("0018,1111");
        double location = 0.0;
        if (element != null && element.getValueLength() > 0) {
            try {
                location = Double.parseDouble(element.getValue());
            } catch (Exception e) {
                location = 0.0;
            }
        }
        return location;
    }

    /**
     * Same parsing and 0.0 default as getSliceThickness, applied to 0018,1114.
     */
    public double getPixelSpacing() {
        DicomElement element = getElement("0018,1114");
        double spacing = 0.0;
        if (element != null && element.getValueLength() > 0) {
            try {
                spacing = Double.parseDouble(element.getValue());
            } catch (Exception e) {
                spacing = 0.0;
            }
        }
        return spacing;
    }

    /**
     * Looks for 0028,1050 at top level first, then in the first 0028,9132 item inside the first
     * item of 5200,9229, then in the same nested sequence of the 5200,9230 item at frameIndex.
     * Only token 0 of a DecimalStringValue is parsed; a missing element, another class or a bad
     * number gives 0.0.
     */
    public double getRescaleIntercept(int frameIndex) {
        DicomElement element = getElement("0028,1050");
        if (element == null) {
            SequenceElement groupSequence = (SequenceElement) getElement("5200,9229");
            if (groupSequence != null && groupSequence.getItemCount() > 0) {
                SequenceItem item = groupSequence.getItem(0);
                SequenceElement optionsSequence = (SequenceElement) item.findElement("0028,9132");
                if (optionsSequence != null && optionsSequence.getItemCount() >= 1) {
                    element = optionsSequence.getItem(0).findElement("0028,1050");
                }
            }
            if (element == null) {
                SequenceElement perFrameSequence = (SequenceElement) getElement("5200,9230");
                // frameIndex must be non-negative; only the upper bound against the item count is
                // checked before getItem.
                if (perFrameSequence != null && frameIndex < perFrameSequence.getItemCount()) {
                    SequenceItem perFrameItem = perFrameSequence.getItem(frameIndex);
                    SequenceElement optionsSequence = (SequenceElement) perFrameItem.findElement("0028,9132");
                    if (optionsSequence != null && optionsSequence.getItemCount() >= 1) {
                        element = optionsSequence.getItem(0).findElement("0028,1050");
                    }
                }
            }
        }
        double intercept = 0.0;
        if (element != null && element.getValueLength() > 0) {
            try {
                DecimalStringValue value = (DecimalStringValue) element;
                intercept = Double.parseDouble(value.getToken(0));
            } catch (Exception e) {
                intercept = 0.0;
            }
        }
        return intercept;
    }

    /**
     * Same three-step lookup as getRescaleIntercept, for 0028,1051. When nothing usable is found
     * the result is 0.0, so callers must treat 0.0 as no slope.
     */
    public double getRescaleSlope(int frameIndex) {
        DicomElement element = getElement("0028,1051");
        if (element == null) {
            SequenceElement groupSequence = (SequenceElement) getElement("5200,9229");
            if (groupSequence != null && groupSequence.getItemCount() > 0) {
                SequenceItem item = groupSequence.getItem(0);
                SequenceElement optionsSequence = (SequenceElement) item.findElement("0028,9132");
                if (optionsSequence != null && optionsSequence.getItemCount() >= 1) {
                    element = optionsSequence.getItem(0).findElement("0028,1051");
                }
            }
            if (element == null) {
                SequenceElement perFrameSequence = (SequenceElement) getElement("5200,9230");
                if (perFrameSequence != null && frameIndex < perFrameSequence.getItemCount()) {
                    SequenceItem perFrameItem = perFrameSequence.getItem(frameIndex);
                    SequenceElement optionsSequence = (SequenceElement) perFrameItem.findElement("0028,9132");
                    if (optionsSequence != null && optionsSequence.getItemCount() >= 1) {
                        element = optionsSequence.getItem(0).findElement("0028,1051");
                    }
                }
            }
        }
        double slope = 0.0;
        if (element != null && element.getValueLength() > 0) {
            try {
                DecimalStringValue value = (DecimalStringValue) element;
                slope = Double.parseDouble(value.getToken(0));
            } catch (Exception e) {
                slope = 0.0;
            }
        }
        return slope;
    }

    /**
     * Same three-step lookup for 0028,1056, returning the raw text, or empty when missing or of
     * zero length.
     */
    public String getRescaleType(int frameIndex) {
        DicomElement element = getElement("0028,1056");
        if (element == null) {
            SequenceElement groupSequence = (SequenceElement) getElement("5200,9229");
            if (groupSequence != null && groupSequence.getItemCount() > 0) {
                SequenceItem item = groupSequence.getItem(0);
                SequenceElement optionsSequence = (SequenceElement) item.findElement("0028,9132");
                if (optionsSequence != null && optionsSequence.getItemCount() >= 1) {
                    element = optionsSequence.getItem(0).findElement("0028,1056");
                }
            }
            if (element == null) {
                SequenceElement perFrameSequence = (SequenceElement) getElement("5200,9230");
                if (perFrameSequence != null && frameIndex < perFrameSequence.getItemCount()) {
                    SequenceItem perFrameItem = perFrameSequence.getItem(frameIndex);
                    SequenceElement optionsSequence = (SequenceElement) perFrameItem.findElement("0028,9132");
                    if (optionsSequence != null && optionsSequence.getItemCount() >= 1) {
                        element = optionsSequence.getItem(0).findElement("0028,1056");
                    }
                }
            }
        }
        String type = "";
        if (element != null && element.getValueLength() > 0) {
            type = element.getValue();
        }
        return type;
    }

    /**
     * Same three-step lookup as the rescale getters, but the nested sequence is 0028,9145 instead
     * of 0028,9132; only token 0 is parsed, so a multi-valued center yields its first value.
     */
    public double getWindowCenter(int frameIndex) {
        DicomElement element = getElement("0028,1052");
        if (element == null) {
            SequenceElement groupSequence = (SequenceElement) getElement("5200,9229");
            if (groupSequence != null && groupSequence.getItemCount() > 0) {
                SequenceItem item = groupSequence.getItem(0);
                SequenceElement optionsSequence = (SequenceElement) item.findElement("0028,9145");
                if (optionsSequence != null && optionsSequence.getItemCount() >= 1) {
                    element = optionsSequence.getItem(0).findElement("0028,1052");
                }
            }
            if (element == null) {
                SequenceElement perFrameSequence = (SequenceElement) getElement("5200,9230");
                if (perFrameSequence != null && frameIndex < perFrameSequence.getItemCount()) {
                    SequenceItem perFrameItem = perFrameSequence.getItem(frameIndex);
                    SequenceElement optionsSequence = (SequenceElement) perFrameItem.findElement("0028,9145");
                    if (optionsSequence != null && optionsSequence.getItemCount() >= 1) {
                        element = optionsSequence.getItem(0).findElement("0028,1052");
                    }
                }
            }
        }
        double center = 0.0;
        if (element != null && element.getValueLength() > 0) {
            try {
                DecimalStringValue value = (DecimalStringValue) element;
                center = Double.parseDouble(value.getToken(0));
            } catch (Exception e) {
                center = 0.0;
            }
        }
        return center;
    }

    /**
     * Same lookup as getWindowCenter for 0028,1053, but missing, empty or unparseable values give
     * 1.0 instead of 0.0.
     */
    public double getWindowWidth(int frameIndex) {
        DicomElement element = getElement("0028,1053");
        if (element == null) {
            SequenceElement groupSequence = (SequenceElement) getElement("5200,9229");
            if (groupSequence != null && groupSequence.getItemCount() > 0) {
                SequenceItem item = groupSequence.getItem(0);
                SequenceElement optionsSequence = (SequenceElement) item.findElement("0028,9145");
                if (optionsSequence != null && optionsSequence.getItemCount() >= 1) {
                    element = optionsSequence.getItem(0).findElement("0028,1053");
                }
            }
            if (element == null) {
                SequenceElement perFrameSequence = (SequenceElement) getElement("5200,9230");
                if (perFrameSequence != null && frameIndex < perFrameSequence.getItemCount()) {
                    SequenceItem perFrameItem = perFrameSequence.getItem(frameIndex);
                    SequenceElement optionsSequence = (SequenceElement) perFrameItem.findElement("0028,9145");
                    if (optionsSequence != null && optionsSequence.getItemCount() >= 1) {
                        element = optionsSequence.getItem(0).findElement("0028,1053");
                    }
                }
            }
        }
        double width = 1.0;
        if (element != null && element.getValueLength() > 0) {
            try {
                DecimalStringValue value = (DecimalStringValue) element;
                width = Double.parseDouble(value.getToken(0));
            } catch (Exception e) {
                width = 1.0;
            }
        }
        return width;
    }

    /**
     * Same lookup as getWindowCenter for 0028,1054; unlike getRescaleType, an element with a
     * zero-length value is still returned through getValue.
     */
    public String getFrameRescaleType(int frameIndex) {
        DicomElement element = getElement("0028,1054");
        if (element == null) {
            SequenceElement groupSequence = (SequenceElement) getElement("5200,9229");
            if (groupSequence != null && groupSequence.getItemCount() > 0) {
                SequenceItem item = groupSequence.getItem(0);
                SequenceElement optionsSequence = (SequenceElement) item.findElement("0028,9145");
                if (optionsSequence != null && optionsSequence.getItemCount() >= 1) {
                    element = optionsSequence.getItem(0).findElement("0028,1054");
                }
            }
            if (element == null) {
                SequenceElement perFrameSequence = (SequenceElement) getElement("5200,9230");
                if (perFrameSequence != null && frameIndex < perFrameSequence.getItemCount()) {
                    SequenceItem perFrameItem = perFrameSequence.getItem(frameIndex);
                    SequenceElement optionsSequence = (SequenceElement) perFrameItem.findElement("0028,9145");
                    if (optionsSequence != null && optionsSequence.getItemCount() >= 1) {
                        element = optionsSequence.getItem(0).findElement("0028,1054");
                    }
                }
            }
        }
        if (element != null) {
            return element.getValue();
        }
        return "";
    }

    /**
     * Only the per-frame item is searched, with no top-level fallback: first item of 0020,9111,
     * element 0018,9074, which must be a DateTimeValue holding at least 4 bytes. getAcqTimeSummary
     * and getTimeSummary split this text at character 8.
     */
    public String getFrameAcquisitionDateTime(int frameIndex) {
        SequenceElement perFrameSequence = (SequenceElement) getElement("5200,9230");
        if (perFrameSequence != null && frameIndex < perFrameSequence.getItemCount()) {
            SequenceItem perFrameItem = perFrameSequence.getItem(frameIndex);
            SequenceElement contentSequence = (SequenceElement) perFrameItem.findElement("0020,9111");
            if (contentSequence != null && contentSequence.getItemCount() >= 1) {
                SequenceItem contentItem = contentSequence.getItem(0);
                DateTimeValue labelElement = (DateTimeValue) contentItem.findElement("0018,9074");
                if (labelElement != null && labelElement.getValueLength() >= 4) {
                    return labelElement.getValue();
                }
            }
        }
        return "";
    }

    /**
     * Returns the first unsigned long of 0020,9128 from the per-frame 0020,9111 item, or -1 when
     * the frame, the sequence or a 4-byte value is missing.
     */
    public long getFrameReferenceNumber(int frameIndex) {
        SequenceElement perFrameSequence = (SequenceElement) getElement("5200,9230");
        if (perFrameSequence != null && frameIndex < perFrameSequence.getItemCount()) {
            SequenceItem perFrameItem = perFrameSequence.getItem(frameIndex);
            SequenceElement contentSequence = (SequenceElement) perFrameItem.findElement("0020,9111");
            if (contentSequence != null && contentSequence.getItemCount() >= 1) {
                SequenceItem contentItem = contentSequence.getItem(0);
                UnsignedLongElement refElement = (UnsignedLongElement) contentItem.findElement("0020,9128");
                if (refElement != null && refElement.getValueLength() >= 4) {
                    return refElement.getValues()[0];
                }
            }
        }
        return -1L;
    }

    /**
     * Searches in the opposite order to the rescale getters: the per-frame 0020,9113 item first,
     * then the shared 5200,9229 one, then top-level 0020,0032, so a per-frame value overrides the
     * others. Returns the whole value text, or empty when none is found.
     */
    public String getFrameImagePosition(int frameIndex) {
        DecimalStringValue timeValue = null;
        SequenceElement perFrameSequence = (SequenceElement) getElement("5200,9230");
        if (perFrameSequence != null && frameIndex < perFrameSequence.getItemCount()) {
            SequenceItem perFrameItem = perFrameSequence.getItem(frameIndex);
            SequenceElement timeSequence = (SequenceElement) perFrameItem.findElement("0020,9113");
            if (timeSequence != null && timeSequence.getItemCount() >= 1) {
                SequenceItem timeItem = timeSequence.getItem(0);
                timeValue = (DecimalStringValue) timeItem.findElement("0020,0032");
            }
        }
        if (timeValue == null) {
            SequenceElement groupSequence = (SequenceElement) getElement("5200,9229");
            if (groupSequence != null && groupSequence.getItemCount() > 0) {
                SequenceItem item = groupSequence.getItem(0);
                SequenceElement timeSequence = (SequenceElement) item.findElement("0020,9113");
                if (timeSequence != null && timeSequence.getItemCount() >= 1) {
                    SequenceItem timeItem = timeSequence.getItem(0);
                    timeValue = (DecimalStringValue) timeItem.findElement("0020,0032");
                }
            }
        }
        if (timeValue == null) {
            timeValue = (DecimalStringValue) getElement("0020,0032");
        }
        String timeText = "";
        if (timeValue != null) {
            timeText = timeValue.getValue();
        }
        return timeText;
    }

    /**
     * Same per-frame, shared, then top-level order as getFrameImagePosition, for 0020,0037 inside
     * 0020,9116.
     */
    public String getFrameImageOrientation(int frameIndex) {
        DecimalStringValue dateValue = null;
        SequenceElement perFrameSequence = (SequenceElement) getElement("5200,9230");
        if (perFrameSequence != null && frameIndex < perFrameSequence.getItemCount()) {
            SequenceItem perFrameItem = perFrameSequence.getItem(frameIndex);
            SequenceElement dateSequence = (SequenceElement) perFrameItem.findElement("0020,9116");
            if (dateSequence != null && dateSequence.getItemCount() >= 1) {
                SequenceItem dateItem = dateSequence.getItem(0);
                dateValue = (DecimalStringValue) dateItem.findElement("0020,0037");
            }
        }
        if (dateValue == null) {
            SequenceElement groupSequence = (SequenceElement) getElement("5200,9229");
            if (groupSequence != null && groupSequence.getItemCount() > 0) {
                SequenceItem item = groupSequence.getItem(0);
                SequenceElement dateSequence = (SequenceElement) item.findElement("0020,9116");
                if (dateSequence != null && dateSequence.getItemCount() >= 1) {
                    SequenceItem dateItem = dateSequence.getItem(0);
                    dateValue = (DecimalStringValue) dateItem.findElement("0020,0037");
                }
            }
        }
        if (dateValue == null) {
            dateValue = (DecimalStringValue) getElement("0020,0037");
        }
        String dateText = "";
        if (dateValue != null) {
            dateText = dateValue.getValue();
        }
        return dateText;
    }

    /**
     * Top level first, then the shared item, then the per-frame item, for 0018,0050 inside
     * 0028,9110; token 0 is parsed and absent or bad values give 0.0.
     */
    public double getFrameDistance(int frameIndex) {
        DecimalStringValue distanceValue = (DecimalStringValue) getElement("0018,0050");
        if (distanceValue == null) {
            SequenceElement groupSequence = (SequenceElement) getElement("5200,9229");
            if (groupSequence != null && groupSequence.getItemCount() > 0) {
                SequenceItem item = groupSequence.getItem(0);
                SequenceElement optionsSequence = (SequenceElement) item.findElement("0028,9110");
                if (optionsSequence != null && optionsSequence.getItemCount() >= 1) {
                    distanceValue = (DecimalStringValue) optionsSequence.getItem(0).findElement("0018,0050");
                }
            }
            if (distanceValue == null) {
                SequenceElement perFrameSequence = (SequenceElement) getElement("5200,9230");
                if (perFrameSequence != null && frameIndex < perFrameSequence.getItemCount()) {
                    SequenceItem perFrameItem = perFrameSequence.getItem(frameIndex);
                    SequenceElement optionsSequence = (SequenceElement) perFrameItem.findElement("0028,9110");
                    if (optionsSequence != null && optionsSequence.getItemCount() >= 1) {
                        distanceValue = (DecimalStringValue) optionsSequence.getItem(0).findElement("0018,0050");
                    }
                }
            }
        }
        double distance = 0.0;
        if (distanceValue != null && distanceValue.getValueLength() > 0) {
            try {
                distance = Double.parseDouble(distanceValue.getToken(0));
            } catch (Exception e) {
                distance = 0.0;
            }
        }
        return distance;
    }

    /**
     * frameIndex is not used; token 0 of top-level 0020,1041 is parsed, and Double.MAX_VALUE is
     * returned for a missing, empty or unparseable value so callers can tell that apart from a
     * real 0.0.
     */
    public double getSliceLocation(int frameIndex) {
        DecimalStringValue maxValue = (DecimalStringValue) getElement("0020,1041");
        double value = Double.MAX_VALUE;
        if (maxValue != null && maxValue.getValueLength() > 0) {
            try {
                value = Double.parseDouble(maxValue.getToken(0));
            } catch (Exception e) {
                value = Double.MAX_VALUE;
            }
        }
        return value;
    }

    /**
     * The top-level tag 0018,0081 differs from the tag read inside 0018,9114, which is 0018,9082,
     * so either may supply the value; the whole text is parsed with a 0.0 default.
     */
    public double getFrameRealValue(int frameIndex) {
        DicomElement element = getElement("0018,0081");
        if (element == null) {
            SequenceElement groupSequence = (SequenceElement) getElement("5200,9229");
            if (groupSequence != null && groupSequence.getItemCount() > 0) {
                SequenceItem item = groupSequence.getItem(0);
                SequenceElement mrSequence = (SequenceElement) item.findElement("0018,9114");
                if (mrSequence != null && mrSequence.getItemCount() >= 1) {
                    element = mrSequence.getItem(0).findElement("0018,9082");
                }
            }
            if (element == null) {
                SequenceElement perFrameSequence = (SequenceElement) getElement("5200,9230");
                if (perFrameSequence != null && frameIndex < perFrameSequence.getItemCount()) {
                    SequenceItem perFrameItem = perFrameSequence.getItem(frameIndex);
                    SequenceElement mrSequence = (SequenceElement) perFrameItem.findElement("0018,9114");
                    if (mrSequence != null && mrSequence.getItemCount() >= 1) {
                        element = mrSequence.getItem(0).findElement("0018,9082");
                    }
                }
            }
        }
        double value = 0.0;
        if (element != null && element.getValueLength() > 0) {
            try {
                value = Double.parseDouble(element.getValue());
            } catch (Exception e) {
                value = 0.0;
            }
        }
        return value;
    }

    /**
     * Looks for 0018,0080 at top level, then inside 0018,9112 in the shared item and then the
     * per-frame item; the whole text is parsed with a 0.0 default.
     */
    public double getRepetitionTime(int frameIndex) {
        DicomElement element = getElement("0018,0080");
        if (element == null) {
            SequenceElement groupSequence = (SequenceElement) getElement("5200,9229");
            if (groupSequence != null && groupSequence.getItemCount() > 0) {
                SequenceItem item = groupSequence.getItem(0);
                SequenceElement mrSequence = (SequenceElement) item.findElement("0018,9112");
                if (mrSequence != null && mrSequence.getItemCount() >= 1) {
                    element = mrSequence.getItem(0).findElement("0018,0080");
                }
            }
            if (element == null) {
                SequenceElement perFrameSequence = (SequenceElement) getElement("5200,9230");
                if (perFrameSequence != null && frameIndex < perFrameSequence.getItemCount()) {
                    SequenceItem perFrameItem = perFrameSequence.getItem(frameIndex);
                    SequenceElement mrSequence = (SequenceElement) perFrameItem.findElement("0018,9112");
                    if (mrSequence != null && mrSequence.getItemCount() >= 1) {
                        element = mrSequence.getItem(0).findElement("0018,0080");
                    }
                }
            }
        }
        double value = 0.0;
        if (element != null && element.getValueLength() > 0) {
            try {
                value = Double.parseDouble(element.getValue());
            } catch (Exception e) {
                value = 0.0;
            }
        }
        return value;
    }

    /**
     * Falls back from top-level 0020,0100 to the first item of private element 2005,140F in the
     * per-frame item, accepting it either as a SequenceElement or as an UnknownElement with items;
     * there is no shared-item step. Returns -1 when missing, empty or not an integer.
     */
    public int getTemporalPositionId(int frameIndex) {
        DicomElement element = getElement("0020,0100");
        if (element == null) {
            SequenceElement perFrameSequence = (SequenceElement) getElement("5200,9230");
            if (perFrameSequence != null && frameIndex < perFrameSequence.getItemCount()) {
                DicomElement groupElement = perFrameSequence.getItem(frameIndex).findElement("2005,140F");
                if (groupElement instanceof SequenceElement && groupElement != null && ((SequenceElement) groupElement).getItemCount() >= 1) {
                    SequenceItem groupItem = ((SequenceElement) groupElement).getItem(0);
                    if (groupItem != null) {
                        element = groupItem.findElement("0020,0100");
                    }
                } else if (groupElement instanceof UnknownElement && groupElement != null && ((UnknownElement) groupElement).getItemCount() >= 1) {
                    SequenceItem groupItem = ((UnknownElement) groupElement).getItem(0);
                    if (groupItem != null) {
                        element = groupItem.findElement("0020,0100");
                    }
                }
            }
        }
        int instanceNumber = -1;
        if (element != null && element.getValueLength() > 0) {
            try {
                instanceNumber = Integer.parseInt(element.getValue());
            } catch (Exception e) {
                instanceNumber = -1;
            }
        }
        return instanceNumber;
    }

    /**
     * Four steps in order: top-level sequence 0018,9117, the shared item's 0018,9117, the
     * per-frame item's 0018,9117, then a bare top-level 0018,9087. Double.MIN_VALUE, the smallest
     * positive double, is returned when nothing parses, so a real b-value of 0 stays distinct from
     * absent.
     */
    public double getDiffusionBValue(int frameIndex) {
        DicomElement element = null;
        SequenceElement diffusionSequence = (SequenceElement) getElement("0018,9117");
        if (diffusionSequence != null && diffusionSequence.getItemCount() > 0) {
            SequenceItem diffusionItem = diffusionSequence.getItem(0);
            if (diffusionItem != null) {
                element = diffusionItem.findElement("0018,9087");
            }
        }
        if (element == null) {
            SequenceElement groupSequence = (SequenceElement) getElement("5200,9229");
            if (groupSequence != null && groupSequence.getItemCount() > 0) {
                SequenceItem item = groupSequence.getItem(0);
                SequenceElement diffusionGroup = (SequenceElement) item.findElement("0018,9117");
                if (diffusionGroup != null && diffusionGroup.getItemCount() >= 1) {
                    SequenceItem diffusionItem = diffusionGroup.getItem(0);
                    if (diffusionItem != null) {
                        element = diffusionItem.findElement("0018,9087");
                    }
                }
            }
            if (element == null) {
                SequenceElement perFrameSequence = (SequenceElement) getElement("5200,9230");
                if (perFrameSequence != null && frameIndex < perFrameSequence.getItemCount()) {
                    SequenceItem perFrameItem = perFrameSequence.getItem(frameIndex);
                    SequenceElement diffusionGroup = (SequenceElement) perFrameItem.findElement("0018,9117");
                    if (diffusionGroup != null && diffusionGroup.getItemCount() >= 1) {
                        SequenceItem diffusionItem = diffusionGroup.getItem(0);
                        if (diffusionItem != null) {
                            element = diffusionItem.findElement("0018,9087");
                        }
                    }
                }
            }
        }
        if (element == null) {
            element = getElement("0018,9087");
        }
        double value = Double.MIN_VALUE;
        if (element != null && element.getValueLength() > 0) {
            try {
                value = Double.parseDouble(element.getValue());
            } catch (Exception e) {
                value = Double.MIN_VALUE;
            }
        }
        return value;
    }

    /**
     * Looks for 0018,0083 at top level, then inside 0018,9119 in the shared and then the per-frame
     * item; the whole text is parsed with a 0.0 default.
     */
    public double getNumberOfAverages(int frameIndex) {
        DicomElement element = getElement("0018,0083");
        if (element == null) {
            SequenceElement groupSequence = (SequenceElement) getElement("5200,9229");
            if (groupSequence != null && groupSequence.getItemCount() > 0) {
                SequenceItem item = groupSequence.getItem(0);
                SequenceElement ntsrSequence = (SequenceElement) item.findElement("0018,9119");
                if (ntsrSequence != null && ntsrSequence.getItemCount() >= 1) {
                    element = ntsrSequence.getItem(0).findElement("0018,0083");
                }
            }
            if (element == null) {
                SequenceElement perFrameSequence = (SequenceElement) getElement("5200,9230");
                if (perFrameSequence != null && frameIndex < perFrameSequence.getItemCount()) {
                    SequenceItem perFrameItem = perFrameSequence.getItem(frameIndex);
                    SequenceElement ntsrSequence = (SequenceElement) perFrameItem.findElement("0018,9119");
                    if (ntsrSequence != null && ntsrSequence.getItemCount() >= 1) {
                        element = ntsrSequence.getItem(0).findElement("0018,0083");
                    }
                }
            }
        }
        double value = 0.0;
        if (element != null && element.getValueLength() > 0) {
            try {
                value = Double.parseDouble(element.getValue());
            } catch (Exception e) {
                value = 0.0;
            }
        }
        return value;
    }

    /**
     * Returns getValues() of 0018,1310, or null when that element is absent; a present element
     * must be an UnsignedShortElement.
     */
    public int[] getAcquisitionMatrix() {
        UnsignedShortElement offsetElement = (UnsignedShortElement) getElement("0018,1310");
        int[] offsets = null;
        if (offsetElement != null) {
            offsets = offsetElement.getValues();
        }
        return offsets;
    }

    /**
     * Each step casts to DecimalStringValue, so a matching element of another class fails the cast
     * rather than being skipped; token 0 of 0018,0060 or of the one inside 0018,9325 is parsed.
     */
    public double getKvp(int frameIndex) {
        DecimalStringValue element = (DecimalStringValue) getElement("0018,0060");
        if (element == null) {
            SequenceElement groupSequence = (SequenceElement) getElement("5200,9229");
            if (groupSequence != null && groupSequence.getItemCount() > 0) {
                SequenceItem item = groupSequence.getItem(0);
                SequenceElement intakeSequence = (SequenceElement) item.findElement("0018,9325");
                if (intakeSequence != null && intakeSequence.getItemCount() >= 1) {
                    element = (DecimalStringValue) intakeSequence.getItem(0).findElement("0018,0060");
                }
            }
            if (element == null) {
                SequenceElement perFrameSequence = (SequenceElement) getElement("5200,9230");
                if (perFrameSequence != null && frameIndex < perFrameSequence.getItemCount()) {
                    SequenceItem perFrameItem = perFrameSequence.getItem(frameIndex);
                    SequenceElement intakeSequence = (SequenceElement) perFrameItem.findElement("0018,9325");
                    if (intakeSequence != null && intakeSequence.getItemCount() >= 1) {
                        element = (DecimalStringValue) intakeSequence.getItem(0).findElement("0018,0060");
                    }
                }
            }
        }
        double value = 0.0;
        if (element != null && element.getValueLength() > 0) {
            try {
                value = Double.parseDouble(element.getToken(0));
            } catch (Exception e) {
                value = 0.0;
            }
        }
        return value;
    }

    /**
     * The top-level tag 0018,1151 differs from the tag read inside 0018,9321, which is 0018,9330;
     * the whole text is parsed with a 0.0 default.
     */
    public double getXRayTubeCurrent(int frameIndex) {
        DicomElement element = getElement("0018,1151");
        if (element == null) {
            SequenceElement groupSequence = (SequenceElement) getElement("5200,9229");
            if (groupSequence != null && groupSequence.getItemCount() > 0) {
                SequenceItem item = groupSequence.getItem(0);
                SequenceElement acqSequence = (SequenceElement) item.findElement("0018,9321");
                if (acqSequence != null && acqSequence.getItemCount() >= 1) {
                    element = acqSequence.getItem(0).findElement("0018,9330");
                }
            }
            if (element == null) {
                SequenceElement perFrameSequence = (SequenceElement) getElement("5200,9230");
                if (perFrameSequence != null && frameIndex < perFrameSequence.getItemCount()) {
                    SequenceItem perFrameItem = perFrameSequence.getItem(frameIndex);
                    SequenceElement acqSequence = (SequenceElement) perFrameItem.findElement("0018,9321");
                    if (acqSequence != null && acqSequence.getItemCount() >= 1) {
                        element = acqSequence.getItem(0).findElement("0018,9330");
                    }
                }
            }
        }
        double value = 0.0;
        if (element != null && element.getValueLength() > 0) {
            try {
                value = Double.parseDouble(element.getValue());
            } catch (Exception e) {
                value = 0.0;
            }
        }
        return value;
    }

    /**
     * Top-level 0018,1152, else 0018,9332 inside 0018,9321 from the shared and then the per-frame
     * item, with a 0.0 default.
     */
    public double getExposure(int frameIndex) {
        DicomElement element = getElement("0018,1152");
        if (element == null) {
            SequenceElement groupSequence = (SequenceElement) getElement("5200,9229");
            if (groupSequence != null && groupSequence.getItemCount() > 0) {
                SequenceItem item = groupSequence.getItem(0);
                SequenceElement acqSequence = (SequenceElement) item.findElement("0018,9321");
                if (acqSequence != null && acqSequence.getItemCount() >= 1) {
                    element = acqSequence.getItem(0).findElement("0018,9332");
                }
            }
            if (element == null) {
                SequenceElement perFrameSequence = (SequenceElement) getElement("5200,9230");
                if (perFrameSequence != null && frameIndex < perFrameSequence.getItemCount()) {
                    SequenceItem perFrameItem = perFrameSequence.getItem(frameIndex);
                    SequenceElement acqSequence = (SequenceElement) perFrameItem.findElement("0018,9321");
                    if (acqSequence != null && acqSequence.getItemCount() >= 1) {
                        element = acqSequence.getItem(0).findElement("0018,9332");
                    }
                }
            }
        }
        double value = 0.0;
        if (element != null && element.getValueLength() > 0) {
            try {
                value = Double.parseDouble(element.getValue());
            } catch (Exception e) {
                value = 0.0;
            }
        }
        return value;
    }

    /**
     * Top-level 0018,1150, else 0018,9328 inside 0018,9321 from the shared and then the per-frame
     * item, with a 0.0 default.
     */
    public double getExposureTime(int frameIndex) {
        DicomElement element = getElement("0018,1150");
        if (element == null) {
            SequenceElement groupSequence = (SequenceElement) getElement("5200,9229");
            if (groupSequence != null && groupSequence.getItemCount() > 0) {
                SequenceItem item = groupSequence.getItem(0);
                SequenceElement acqSequence = (SequenceElement) item.findElement("0018,9321");
                if (acqSequence != null && acqSequence.getItemCount() >= 1) {
                    element = acqSequence.getItem(0).findElement("0018,9328");
                }
            }
            if (element == null) {
                SequenceElement perFrameSequence = (SequenceElement) getElement("5200,9230");
                if (perFrameSequence != null && frameIndex < perFrameSequence.getItemCount()) {
                    SequenceItem perFrameItem = perFrameSequence.getItem(frameIndex);
                    SequenceElement acqSequence = (SequenceElement) perFrameItem.findElement("0018,9321");
                    if (acqSequence != null && acqSequence.getItemCount() >= 1) {
                        element = acqSequence.getItem(0).findElement("0018,9328");
                    }
                }
            }
        }
        double value = 0.0;
        if (element != null && element.getValueLength() > 0) {
            try {
                value = Double.parseDouble(element.getValue());
            } catch (Exception e) {
                value = 0.0;
            }
        }
        return value;
    }

    /**
     * No zero-length check: an empty value fails to parse and also gives 0.0.
     */
    public double getBodyPartThickness() {
        DicomElement element = getElement("0018,11A0");
        double value = 0.0;
        if (element != null) {
            try {
                value = Double.parseDouble(element.getValue());
            } catch (Exception e) {
                value = 0.0;
            }
        }
        return value;
    }

    /**
     * Reads 0018,1074 only from the first item of 0054,0016; 0.0 when the sequence, item or
     * element is missing or does not parse.
     */
    public double getRadionuclideTotalDose() {
        double value = 0.0;
        SequenceElement groupSequence = (SequenceElement) getElement("0054,0016");
        if (groupSequence != null && groupSequence.getItemCount() > 0) {
            SequenceItem item = groupSequence.getItem(0);
            if (item != null) {
                DicomElement element = item.findElement("0018,1074");
                if (element != null) {
                    try {
                        value = Double.parseDouble(element.getValue());
                    } catch (Exception e) {
                        value = 0.0;
                    }
                }
            }
        }
        return value;
    }

    /**
     * Reads 0018,1075 from the first item of 0054,0016, with the same 0.0 default as
     * getRadionuclideTotalDose.
     */
    public double getRadionuclideHalfLife() {
        double value = 0.0;
        SequenceElement groupSequence = (SequenceElement) getElement("0054,0016");
        if (groupSequence != null && groupSequence.getItemCount() > 0) {
            SequenceItem item = groupSequence.getItem(0);
            if (item != null) {
                DicomElement element = item.findElement("0018,1075");
                if (element != null) {
                    try {
                        value = Double.parseDouble(element.getValue());
                    } catch (Exception e) {
                        value = 0.0;
                    }
                }
            }
        }
        return value;
    }

    /**
     * Reads 0018,1072 from the first item of 0054,0016; this is a different source from
     * getSeriesDescriptionCached, which reads top-level 0008,103E.
     */
    public String getSeriesDescription() {
        SequenceElement groupSequence = (SequenceElement) getElement("0054,0016");
        String value = "";
        if (groupSequence != null && groupSequence.getItemCount() > 0) {
            SequenceItem item = groupSequence.getItem(0);
            if (item != null) {
                DicomElement element = item.findElement("0018,1072");
                if (element != null) {
                    value = element.getValue();
                }
            }
        }
        return value;
    }

    /**
     * Reads 0018,1078 from the first item of 0054,0016, or empty when any step is missing.
     */
    public String getProtocolName() {
        SequenceElement groupSequence = (SequenceElement) getElement("0054,0016");
        String value = "";
        if (groupSequence != null && groupSequence.getItemCount() > 0) {
            SequenceItem item = groupSequence.getItem(0);
            if (item != null) {
                DicomElement element = item.findElement("0018,1078");
                if (element != null) {
                    value = element.getValue();
                }
            }
        }
        return value;
    }

    public String getDecayCorrection() {
        DicomElement element = getElement("0054,1102");
        if (element != null) {
            return element.getValue();
        }
        return "";
    }

    /**
     * Parses the whole value of 0018,11A2, with 0.0 for missing or unparseable text.
     */
    public double getCompressionForce() {
        DicomElement element = getElement("0018,11A2");
        double value = 0.0;
        if (element != null) {
            try {
                value = Double.parseDouble(element.getValue());
            } catch (Exception e) {
                value = 0.0;
            }
        }
        return value;
    }

    /**
     * Parses the whole value of 0040,0316, with 0.0 for missing or unparseable text.
     */
    public double getOrganDose() {
        DicomElement element = getElement("0040,0316");
        double value = 0.0;
        if (element != null) {
            try {
                value = Double.parseDouble(element.getValue());
            } catch (Exception e) {
                value = 0.0;
            }
        }
        return value;
    }

    public String getPixelDataProviderUrl() {
        DicomElement element = getElement("0028,7FE0");
        if (element != null) {
            return element.getValue();
        }
        return "";
    }

    /**
     * Cached once non-empty: tries 0002,0002 and then 0008,0016, taking the first with a non-empty
     * value. While both are missing the empty string is returned and the lookup repeats on every
     * call; readDataSet clears the cache at its start and fills it as these elements are parsed.
     */
    public String getSopClassUidCached() {
        if (sopClassUid.length() != 0 && sopClassUidRead) {
            return sopClassUid;
        }
        DicomElement element = getElement("0002,0002");
        if (element != null && element.getValueLength() > 0) {
            sopClassUid = element.getValue();
            sopClassUidRead = true;
            return sopClassUid;
        }
        DicomElement fallbackElement = getElement("0008,0016");
        if (fallbackElement != null && fallbackElement.getValueLength() > 0) {
            sopClassUid = fallbackElement.getValue();
            sopClassUidRead = true;
        }
        return sopClassUid;
    }

    /**
     * Same rule as getSopClassUidCached for 0002,0003 and then 0008,0018. equals and the last
     * compareTo step rely on it, and readDataSet throws when it is still empty at a shallow stop
     * point.
     */
    public String getSopInstanceUidCached() {
        if (sopInstanceUid.length() != 0 && sopInstanceUidRead) {
            return sopInstanceUid;
        }
        DicomElement element = getElement("0002,0003");
        if (element != null && element.getValueLength() > 0) {
            sopInstanceUid = element.getValue();
            sopInstanceUidRead = true;
            return sopInstanceUid;
        }
        DicomElement fallbackElement = getElement("0008,0018");
        if (fallbackElement != null && fallbackElement.getValueLength() > 0) {
            sopInstanceUid = fallbackElement.getValue();
            sopInstanceUidRead = true;
        }
        return sopInstanceUid;
    }

    /**
     * No fallback tag; a present element with an empty value is stored, but the length test makes
     * the next call look it up again.
     */
    public String getStudyUidCached() {
        if (studyInstanceUid.length() != 0 && studyInstanceUidRead) {
            return studyInstanceUid;
        }
        DicomElement element = getElement("0020,000D");
        if (element != null) {
            studyInstanceUid = element.getValue();
            studyInstanceUidRead = true;
        }
        return studyInstanceUid;
    }

    /**
     * Same caching as getStudyUidCached, for 0020,000E; compareTo and createSeriesRecord read it.
     */
    public String getSeriesUidCached() {
        if (seriesInstanceUid.length() != 0 && seriesInstanceUidRead) {
            return seriesInstanceUid;
        }
        DicomElement element = getElement("0020,000E");
        if (element != null) {
            seriesInstanceUid = element.getValue();
            seriesInstanceUidRead = true;
        }
        return seriesInstanceUid;
    }

    /**
     * Holds the 0008,0005 value parsed by the latest readDataSet, or ISO_IR 100, which each read
     * and reset set first.
     */
    public String getCharsetCached() {
        return specificCharset;
    }

    /**
     * 0028,0009 is read as an attribute tag: when it names 0018,1063, that element's whole text is
     * parsed; when it names 0018,1065, the second double of that element is returned, e.g. values
     * 0, 33.3, 33.3 give 33.3. Any other tag, a missing element or a parse failure gives 0.0.
     */
    public double getFrameTime() {
        DicomElement element = getElement("0028,0009");
        double multiplier = 0.0;
        if (element != null && element instanceof AttributeTagValue) {
            AttributeTagValue tagValue = (AttributeTagValue) element;
            String openInputUrl = tagValue.formatTag(0);
            if (openInputUrl.equals("0018,1063")) {
                DicomElement frameElement = getElement("0018,1063");
                if (frameElement != null) {
                    try {
                        multiplier = Double.parseDouble(frameElement.getValue());
                    } catch (Exception e) {
                        multiplier = 0.0;
                    }
                }
            } else if (openInputUrl.equals("0018,1065")) {
                DecimalStringValue rescaleValue = (DecimalStringValue) getElement("0018,1065");
                if (rescaleValue != null) {
                    double[] values = rescaleValue.getDoubles();
                    if (values.length >= 2) {
                        multiplier = values[1];
                    }
                }
            }
        }
        return multiplier;
    }

    public String getFrameOfReferenceUidRaw() {
        DicomElement element = getElement("0020,0052");
        String type = "";
        if (element != null) {
            type = element.getValue();
        }
        return type;
    }

    /**
     * A negative frameIndex skips the per-frame search, which is how createInstanceRecord asks for
     * top-level 0008,0008 only. Otherwise the first item of private 2005,140F in that frame, as a
     * SequenceElement or UnknownElement, is tried before the top-level value.
     */
    public String getFrameImageType(int frameIndex) {
        DicomElement element = null;
        if (frameIndex >= 0) {
            SequenceElement perFrameSequence = (SequenceElement) getElement("5200,9230");
            if (perFrameSequence != null && frameIndex < perFrameSequence.getItemCount()) {
                DicomElement groupElement = perFrameSequence.getItem(frameIndex).findElement("2005,140F");
                if (groupElement instanceof SequenceElement && groupElement != null && ((SequenceElement) groupElement).getItemCount() >= 1) {
                    SequenceItem groupItem = ((SequenceElement) groupElement).getItem(0);
                    if (groupItem != null) {
                        element = groupItem.findElement("0008,0008");
                    }
                } else if (groupElement instanceof UnknownElement && groupElement != null && ((UnknownElement) groupElement).getItemCount() >= 1) {
                    SequenceItem groupItem = ((UnknownElement) groupElement).getItem(0);
                    if (groupItem != null) {
                        element = groupItem.findElement("0008,0008");
                    }
                }
            }
        }
        if (element == null) {
            element = getElement("0008,0008");
        }
        String text = "";
        if (element != null) {
            text = element.getValue();
        }
        return text;
    }

    /**
     * Reads 0020,0013 whenever the cache is empty or not marked read; setInstanceNumber clears the
     * flag, so a present element overrides the set value on the next call.
     */
    public String getInstanceNumberText() {
        if (instanceNumber.length() == 0 || !instanceNumberRead) {
            DicomElement element = getElement("0020,0013");
            if (element != null) {
                instanceNumber = element.getValue();
                instanceNumberRead = true;
            }
        }
        return instanceNumber;
    }

    /**
     * Trims before parsing, so a padded number such as 12 with a trailing space gives 12; empty
     * text gives 0 silently and non-numeric text gives 0 with a printed stack trace.
     */
    public int getInstanceNumberCached() {
        int number = 0;
        String text = getInstanceNumberText().trim();
        if (text.length() > 0) {
            try {
                number = Integer.parseInt(text);
            } catch (Exception e) {
                number = 0;
                e.printStackTrace();
            }
        }
        return number;
    }

    // The key layout depends on the configured patient key mode.
    public String getDisplayName() {
        // getSendCount picks the layout: values 1 to 7 give the patterns below, any other value
        // gives issuer, underscore, id. E.g. value 5 with id 123 gives 123, an underscore, then
        // the formatted name.
        if (ImplementationIdentity.getInstance().getSendCount() == 1) {
            return getIssuerOfPatientIdCached() + "_" + getPatientIdCached() + "_" + PersonNameValue.formatPersonName(getPatientNameCached());
        }
        if (ImplementationIdentity.getInstance().getSendCount() == 2) {
            return getIssuerOfPatientIdCached() + "_" + getPatientIdCached() + "_" + DateValue.formatDate(getPatientBirthCached(), 0);
        }
        if (ImplementationIdentity.getInstance().getSendCount() == 3) {
            return getIssuerOfPatientIdCached() + "_" + getPatientIdCached() + "_" + PersonNameValue.formatPersonName(getPatientNameCached()) + "_" + DateValue.formatDate(getPatientBirthCached(), 0) + "_" + getPatientSexCached();
        }
        if (ImplementationIdentity.getInstance().getSendCount() == 4) {
            return getPatientIdCached();
        }
        if (ImplementationIdentity.getInstance().getSendCount() == 5) {
            return getPatientIdCached() + "_" + PersonNameValue.formatPersonName(getPatientNameCached());
        }
        if (ImplementationIdentity.getInstance().getSendCount() == 6) {
            return getPatientIdCached() + "_" + DateValue.formatDate(getPatientBirthCached(), 0);
        }
        if (ImplementationIdentity.getInstance().getSendCount() == 7) {
            return PersonNameValue.formatPersonName(getPatientNameCached()) + "_" + DateValue.formatDate(getPatientBirthCached(), 0);
        }
        return getIssuerOfPatientIdCached() + "_" + getPatientIdCached();
    }

    /**
     * Rereads 0010,0010 whenever the cache is empty or unread, so an element with an empty value
     * is looked up again on every call.
     */
    public String getPatientNameCached() {
        if (patientName.length() == 0 || !patientNameRead) {
            DicomElement element = getElement("0010,0010");
            if (element != null) {
                patientName = element.getValue();
                patientNameRead = true;
            }
        }
        return patientName;
    }

    /**
     * Cached once non-empty; an empty 0010,0020 is looked up again on each call.
     */
    public String getPatientIdCached() {
        if (patientId.length() != 0 && patientIdRead) {
            return patientId;
        }
        DicomElement element = getElement("0010,0020");
        if (element != null) {
            patientId = element.getValue();
            patientIdRead = true;
        }
        return patientId;
    }

    /**
     * Rereads 0010,0021 whenever the cache is empty or unread; compareTo, getDisplayName and
     * createPatientRecord all call it.
     */
    public String getIssuerOfPatientIdCached() {
        if (issuerOfPatientId.length() == 0 || !issuerOfPatientIdRead) {
            DicomElement element = getElement("0010,0021");
            if (element != null) {
                issuerOfPatientId = element.getValue();
                issuerOfPatientIdRead = true;
            }
        }
        return issuerOfPatientId;
    }

    /**
     * Cached once non-empty; getDisplayName formats it with DateValue.formatDate.
     */
    public String getPatientBirthCached() {
        if (patientBirthDate.length() != 0 && patientBirthDateRead) {
            return patientBirthDate;
        }
        DicomElement element = getElement("0010,0030");
        if (element != null) {
            patientBirthDate = element.getValue();
            patientBirthDateRead = true;
        }
        return patientBirthDate;
    }

    /**
     * Cached once non-empty; used by createPatientRecord and one getDisplayName layout.
     */
    public String getPatientSexCached() {
        if (patientSex.length() != 0 && patientSexRead) {
            return patientSex;
        }
        DicomElement element = getElement("0010,0040");
        if (element != null) {
            patientSex = element.getValue();
            patientSexRead = true;
        }
        return patientSex;
    }

    /**
     * Returns the value of 0010,1010 with surrounding whitespace removed, or empty when absent.
     */
    public String getPatientAge() {
        DicomElement element = getElement("0010,1010");
        String text = "";
        if (element != null) {
            text = element.getValue();
            text = text.trim();
        }
        return text;
    }

    /**
     * Parses the whole value of 0010,1030, with 0.0 for missing or unparseable text.
     */
    public double getPatientWeight() {
        DicomElement element = getElement("0010,1030");
        double value = 0.0;
        if (element != null) {
            try {
                value = Double.parseDouble(element.getValue());
            } catch (Exception e) {
                value = 0.0;
            }
        }
        return value;
    }

    /**
     * Not cached: reads 0010,4000 on every call and returns empty when absent.
     */
    public String getPatientCommentsCached() {
        DicomElement element = getElement("0010,4000");
        String value = "";
        if (element != null) {
            value = element.getValue();
        }
        return value;
    }

    /**
     * Read on every call; createSeriesRecord passes it to the SeriesNode constructor.
     */
    public String getInstitutionNameRaw() {
        DicomElement element = getElement("0008,0080");
        String value = "";
        if (element != null) {
            value = element.getValue();
        }
        return value;
    }

    /**
     * Cached once non-empty; createStudyRecord uses it as the study label.
     */
    public String getStudyDescriptionCached() {
        if (studyDescription.length() != 0 && studyDescriptionRead) {
            return studyDescription;
        }
        DicomElement element = getElement("0008,1030");
        if (element != null) {
            studyDescription = element.getValue();
            studyDescriptionRead = true;
        }
        return studyDescription;
    }

    /**
     * Cached once non-empty; compareTo and the date summary fallback read it.
     */
    public String getStudyDateCached() {
        if (studyDate.length() != 0 && studyDateRead) {
            return studyDate;
        }
        DicomElement element = getElement("0008,0020");
        if (element != null) {
            studyDate = element.getValue();
            studyDateRead = true;
        }
        return studyDate;
    }

    /**
     * Cached once non-empty; compareTo joins it with the study date.
     */
    public String getStudyTimeCached() {
        if (studyTime.length() != 0 && studyTimeRead) {
            return studyTime;
        }
        DicomElement element = getElement("0008,0030");
        if (element != null) {
            studyTime = element.getValue();
            studyTimeRead = true;
        }
        return studyTime;
    }

    /**
     * Cached once non-empty, from 0020,0010.
     */
    public String getStudyIdCached() {
        if (studyId.length() != 0 && studyIdRead) {
            return studyId;
        }
        DicomElement element = getElement("0020,0010");
        if (element != null) {
            studyId = element.getValue();
            studyIdRead = true;
        }
        return studyId;
    }

    /**
     * Cached once non-empty, from 0008,0050; createStudyRecord copies it.
     */
    public String getAccessionNumberCached() {
        if (accessionNumber.length() != 0 && accessionNumberRead) {
            return accessionNumber;
        }
        DicomElement element = getElement("0008,0050");
        if (element != null) {
            accessionNumber = element.getValue();
            accessionNumberRead = true;
        }
        return accessionNumber;
    }

    /**
     * Cached once non-empty, from 0008,0090; createStudyRecord copies it.
     */
    public String getReferringPhysicianCached() {
        if (referringPhysician.length() != 0 && referringPhysicianRead) {
            return referringPhysician;
        }
        DicomElement element = getElement("0008,0090");
        if (element != null) {
            referringPhysician = element.getValue();
            referringPhysicianRead = true;
        }
        return referringPhysician;
    }

    /**
     * Set only through setReferencedValue; createPatientRecord and createStudyRecord pass it on as
     * the calling AE title.
     */
    public String getReferencedUid() {
        return referencedValue;
    }

    /**
     * Set only through setReferencedPath; the record builders pass it on as the called AE title.
     */
    public String getReferencedPath() {
        return referencedPath;
    }

    public String getBodyPartExamined() {
        DicomElement element = getElement("0018,0015");
        String value = "";
        if (element != null) {
            value = element.getValue();
        }
        return value;
    }

    public String getLateralityRaw() {
        DicomElement element = getElement("0020,0060");
        String value = "";
        if (element != null) {
            value = element.getValue();
        }
        return value;
    }

    public String getImageLateralityRaw() {
        DicomElement element = getElement("0020,0062");
        String value = "";
        if (element != null) {
            value = element.getValue();
        }
        return value;
    }

    /**
     * Searches in the opposite order to the position getters: the shared 5200,9229 item's
     * 0020,9071 first, and only when that yields an empty string is the per-frame item at
     * frameIndex tried. A shared element with an empty value therefore also falls through to the
     * per-frame lookup.
     */
    public String getFrameLateralityRaw(int frameIndex) {
        DicomElement element = null;
        String value = "";
        SequenceElement groupSequence = (SequenceElement) getElement("5200,9229");
        if (groupSequence != null && groupSequence.getItemCount() > 0) {
            SequenceItem item = groupSequence.getItem(0);
            if (item != null) {
                SequenceElement anatomySequence = (SequenceElement) item.findElement("0020,9071");
                if (anatomySequence != null && anatomySequence.getItemCount() > 0) {
                    SequenceItem anatomyItem = anatomySequence.getItem(0);
                    if (anatomyItem != null) {
                        element = anatomyItem.findElement("0020,9072");
                        if (element != null) {
                            value = element.getValue();
                        }
                    }
                }
            }
        }
        if (!value.isEmpty()) return value;
        SequenceElement perFrameSequence = (SequenceElement) getElement("5200,9230");
        if (perFrameSequence == null || perFrameSequence.getItemCount() < frameIndex) return value;
        SequenceItem perFrameItem = perFrameSequence.getItem(frameIndex);
        // Each missing step below returns the value found so far, which is the empty string at
        // this point.
        if (perFrameItem == null) return value;
        SequenceElement anatomySequence = (SequenceElement) perFrameItem.findElement("0020,9071");
        if (anatomySequence == null || anatomySequence.getItemCount() <= 0) return value;
        SequenceItem anatomyItem = anatomySequence.getItem(0);
        if (anatomyItem != null) {
            element = anatomyItem.findElement("0020,9072");
            if (element != null) {
                value = element.getValue();
            }
        }
        return value;
    }

    public String getViewPosition() {
        DicomElement element = getElement("0018,5101");
        String value = "";
        if (element != null) {
            value = element.getValue();
        }
        return value;
    }

    /**
     * Returns code value 0008,0100 from the first item of 0054,0220, or empty; getViewAbbreviation
     * maps this value.
     */
    public String getViewCodeValue() {
        SequenceElement reqSequence = (SequenceElement) getElement("0054,0220");
        String value = "";
        if (reqSequence != null && reqSequence.getItemCount() > 0) {
            DicomElement element = reqSequence.getItem(0).findElement("0008,0100");
            if (element != null) {
                value = element.getValue();
            }
        }
        return value;
    }

    /**
     * Maps the code from getViewCodeValue through MODALITY_CODES. Unknown or empty codes
     * give "".
     */
    public String getViewAbbreviation() {
        String requestedCode = "";
        String modality = getViewCodeValue();
        if (modality != null && modality.length() > 0) {
            // Looks the code up in MODALITY_CODES, e.g. R-10242 gives CC; a code not in the table
            // gives null, replaced by the empty string.
            requestedCode = MODALITY_CODES.get(modality);
            if (requestedCode == null) {
                requestedCode = "";
            }
        }
        return requestedCode;
    }

    // Modality (0008,0060)
    public String getModality() {
        return getModalityCached();
    }

    /**
     * Cached once non-empty; createSeriesRecord passes it to the SeriesNode constructor.
     */
    public String getModalityCached() {
        if (modality.length() != 0 && modalityRead) {
            return modality;
        }
        DicomElement element = getElement("0008,0060");
        if (element != null) {
            modality = element.getValue();
            modalityRead = true;
        }
        return modality;
    }

    public String getManufacturerRaw() {
        DicomElement element = getElement("0008,0070");
        String value = "";
        if (element != null) {
            value = element.getValue();
        }
        return value;
    }

    public String getManufacturerModelNameRaw() {
        DicomElement element = getElement("0008,1090");
        String value = "";
        if (element != null) {
            value = element.getValue();
        }
        return value;
    }

    public String getSeriesDateSimple() {
        DicomElement element = getElement("0008,0021");
        String value = "";
        if (element != null) {
            value = element.getValue();
        }
        return value;
    }

    public String getSeriesTimeSimple2() {
        DicomElement element = getElement("0008,0031");
        String value = "";
        if (element != null) {
            value = element.getValue();
        }
        return value;
    }

    /**
     * Raw value of 0054,1001, or empty when absent.
     */
    public String getTimeZone() {
        DicomElement element = getElement("0054,1001");
        String value = "";
        if (element != null) {
            value = element.getValue();
        }
        return value;
    }

    /**
     * Uses the first date found in this order and tags its source: the per-frame acquisition
     * datetime, top-level acquisition date, content date, series date, study date. E.g. a
     * 14-character frame value YYYYMMDDhhmmss gives its first 8 characters formatted, followed by
     * (acq); empty when no source formats to text.
     */
    public String getAcqTimeSummary(int frameIndex) {
        String dateTime = getFrameAcquisitionDateTime(frameIndex);
        if (dateTime.length() >= 8) {
            String dateText = dateTime.substring(0, 8);
            dateText = DateValue.formatDefault(dateText);
            return dateText + " (acq)";
        }
        dateTime = DateValue.formatDefault(getAcqDateRaw());
        if (dateTime.length() > 0) {
            return dateTime + " (acq)";
        }
        dateTime = DateValue.formatDefault(getContentDateRaw());
        if (dateTime.length() > 0) {
            return dateTime + " (cnt)";
        }
        dateTime = DateValue.formatDefault(getSeriesDateSimple());
        if (dateTime.length() > 0) {
            return dateTime + " (se)";
        }
        dateTime = DateValue.formatDefault(getStudyDateCached());
        if (dateTime.length() > 0) {
            return dateTime + " (st)";
        }
        return "";
    }

    /**
     * Same source order as getAcqTimeSummary but for times; a frame datetime longer than 8
     * characters contributes everything after character 8, e.g. YYYYMMDDhhmmss gives hhmmss
     * formatted. A frame value of exactly 8 characters has no time part and falls through to the
     * element times.
     */
    public String getTimeSummary(int frameIndex) {
        String dateTime = getFrameAcquisitionDateTime(frameIndex);
        if (dateTime.length() > 8) {
            String dateText = dateTime.substring(8);
            dateText = TimeElement.formatTime(dateText);
            return dateText + " (acq)";
        }
        dateTime = TimeElement.formatTime(getAcqTimeRaw());
        if (dateTime.length() > 0) {
            return dateTime + " (acq)";
        }
        dateTime = TimeElement.formatTime(getContentTimeRaw());
        if (dateTime.length() > 0) {
            return dateTime + " (cnt)";
        }
        dateTime = TimeElement.formatTime(getSeriesTimeSimple2());
        if (dateTime.length() > 0) {
            return dateTime + " (se)";
        }
        dateTime = TimeElement.formatTime(getStudyTimeCached());
        if (dateTime.length() > 0) {
            return dateTime + " (st)";
        }
        return "";
    }

    public String getAcqDateRaw() {
        DicomElement element = getElement("0008,0022");
        String value = "";
        if (element != null) {
            value = element.getValue();
        }
        return value;
    }

    public String getAcqTimeRaw() {
        DicomElement element = getElement("0008,0032");
        String value = "";
        if (element != null) {
            value = element.getValue();
        }
        return value;
    }

    /**
     * compareTo concatenates this with getContentTimeRaw for isTypeB ordering.
     */
    public String getContentDateRaw() {
        DicomElement element = getElement("0008,0023");
        String value = "";
        if (element != null) {
            value = element.getValue();
        }
        return value;
    }

    public String getContentTimeRaw() {
        DicomElement element = getElement("0008,0033");
        String value = "";
        if (element != null) {
            value = element.getValue();
        }
        return value;
    }

    /**
     * Cached once non-empty; getSeriesNumberInt parses it.
     */
    public String getSeriesNumberCached() {
        if (seriesNumber.length() != 0 && seriesNumberRead) {
            return seriesNumber;
        }
        DicomElement element = getElement("0020,0011");
        if (element != null) {
            seriesNumber = element.getValue();
            seriesNumberRead = true;
        }
        return seriesNumber;
    }

    /**
     * No trim, unlike getInstanceNumberCached: a value with a leading space fails to parse, gives
     * 0 and prints a stack trace.
     */
    public int getSeriesNumberInt() {
        String value = getSeriesNumberCached();
        int intValue = 0;
        try {
            intValue = Integer.parseInt(value);
        } catch (Exception e) {
            intValue = 0;
            e.printStackTrace();
        }
        return intValue;
    }

    /**
     * Cached once non-empty, from top-level 0008,103E; createSeriesRecord passes it on.
     */
    public String getSeriesDescriptionCached() {
        if (seriesDescription.length() != 0 && seriesDescriptionRead) {
            return seriesDescription;
        }
        DicomElement element = getElement("0008,103E");
        if (element != null) {
            seriesDescription = element.getValue();
            seriesDescriptionRead = true;
        }
        return seriesDescription;
    }

    public String getStageNameRaw() {
        DicomElement element = getElement("0008,2120");
        String value = "";
        if (element != null) {
            value = element.getValue();
        }
        return value;
    }

    public String getViewNameRaw() {
        DicomElement element = getElement("0008,2127");
        String value = "";
        if (element != null) {
            value = element.getValue();
        }
        return value;
    }

    /**
     * Raw 0040,A491 text; compareTo tests it against COMPLETE ignoring case.
     */
    public String getVerificationFlag() {
        DicomElement element = getElement("0040,A491");
        if (element != null) {
            return element.getValue();
        }
        return "";
    }

    /**
     * Raw 0040,A493 text; compareTo tests it against VERIFIED ignoring case.
     */
    public String getCompletionFlag() {
        DicomElement element = getElement("0040,A493");
        if (element != null) {
            return element.getValue();
        }
        return "";
    }

    /**
     * Returns the fallback path stored by setCharsetByName, or empty.
     */
    public String getBaseDirectory() {
        return fallbackPath;
    }

    /**
     * filePath outranks urlString both in refreshFile and in openSource, so a non-empty path makes
     * both use it.
     */
    public void setPath(String path) {
        this.filePath = path;
        this.refreshFile();
    }

    public String getUrlString() {
        return urlString;
    }

    /**
     * Reruns refreshFile, so a file: URL can change the resolved File and notify listeners.
     */
    public void setUrlString(String url) {
        this.urlString = url;
        this.refreshFile();
    }

    /**
     * True after readDataSet stopped because the stream reported an abort; the status raises and
     * the listener callback at the end of that read are then skipped.
     */
    public boolean isReadingFlag() {
        return readingFlag;
    }

    /**
     * Set by continueDataSet for one readDataSet call and cleared in its finally block; while set,
     * bytesRead is not reset and the preamble is not read.
     */
    public boolean isWritingFlag() {
        return writingFlag;
    }

    /**
     * Delegates to isRawSopClass with the cached SOP class UID.
     */
    public boolean isRawType() {
        String sop = this.getSopClassUidCached();
        return isRawSopClass(sop);
    }

    /**
     * When a SOP class UID is known it alone decides, through isMultiFrameSopClass. Without one,
     * the parent of parentSequence, which must be a SeriesNode, decides through getPresentation;
     * no parent sequence gives false.
     */
    public boolean isTypeA() {
        String sop;
        if (this.getSopClassUidCached().length() > 0) {
            sop = this.getSopClassUidCached();
            return isMultiFrameSopClass(sop);
        } else if (this.parentSequence != null) {
            SeriesNode series = (SeriesNode) this.parentSequence.getParent();
            if (series != null && series.getPresentation()) {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Same two-step rule as isTypeA, with isSecondaryCaptureSop and SeriesNode.getSrDocument;
     * compareTo and createInstanceRecord branch on it.
     */
    public boolean isTypeB() {
        String sop;
        if (this.getSopClassUidCached().length() > 0) {
            sop = this.getSopClassUidCached();
            return isSecondaryCaptureSop(sop);
        } else if (this.parentSequence != null) {
            SeriesNode series = (SeriesNode) this.parentSequence.getParent();
            if (series != null && series.getSrDocument()) {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * No series fallback: an empty SOP class UID gives false.
     */
    public boolean isTypeC() {
        String sop = this.getSopClassUidCached();
        return isEncapsulatedSop(sop);
    }

    /**
     * Requires the SOP class tested by isTypeC plus two private elements: 0009,00FF equal,
     * ignoring case, to a fixed creator string, and 0009,FF01 equal to report.
     */
    public boolean isReportFile() {
        String sop = this.getSopClassUidCached();
        if (!isEncapsulatedSop(sop)) return false;
        DicomElement element = this.getElement("0009,00FF");
        if (element == null || !element.getValue().equalsIgnoreCase("DrariVo srl")) return false;
        element = this.getElement("0009,FF01");
        if (element == null || !element.getValue().equalsIgnoreCase("report")) return false;
        return true;
    }

    /**
     * Same two-step rule as isTypeA, with isSrSop and SeriesNode.getRtDose; readDataSet also uses
     * it to pick the higher shallow stop group.
     */
    public boolean isTypeD() {
        String sop;
        if (this.getSopClassUidCached().length() > 0) {
            sop = this.getSopClassUidCached();
            return isSrSop(sop);
        } else if (this.parentSequence != null) {
            SeriesNode series = (SeriesNode) this.parentSequence.getParent();
            if (series != null && series.getRtDose()) {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Same two-step rule as isTypeA, with isKeySop and SeriesNode.getRtStructureSet.
     */
    public boolean isTypeE() {
        String sop;
        if (this.getSopClassUidCached().length() > 0) {
            sop = this.getSopClassUidCached();
            return isKeySop(sop);
        } else if (this.parentSequence != null) {
            SeriesNode series = (SeriesNode) this.parentSequence.getParent();
            if (series != null && series.getRtStructureSet()) {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Same two-step rule as isTypeA, with isPresentationSop and SeriesNode.getRtPlan.
     */
    public boolean isTypeF() {
        String sop;
        if (this.getSopClassUidCached().length() > 0) {
            sop = this.getSopClassUidCached();
            return isPresentationSop(sop);
        } else if (this.parentSequence != null) {
            SeriesNode series = (SeriesNode) this.parentSequence.getParent();
            if (series != null && series.getRtPlan()) {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Same two-step rule as isTypeA, with isMammoSop and SeriesNode.getRtTreatRecord.
     */
    public boolean isTypeG() {
        String sop;
        if (this.getSopClassUidCached().length() > 0) {
            sop = this.getSopClassUidCached();
            return isMammoSop(sop);
        } else if (this.parentSequence != null) {
            SeriesNode series = (SeriesNode) this.parentSequence.getParent();
            if (series != null && series.getRtTreatRecord()) {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Same two-step rule as isTypeA, with isSegmentationSop and SeriesNode.getKeyObjectDoc.
     */
    public boolean isTypeH() {
        String sop;
        if (this.getSopClassUidCached().length() > 0) {
            sop = this.getSopClassUidCached();
            return isSegmentationSop(sop);
        } else if (this.parentSequence != null) {
            SeriesNode series = (SeriesNode) this.parentSequence.getParent();
            if (series != null && series.getKeyObjectDoc()) {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * No series fallback; the SOP class must match exactly, case included.
     */
    public boolean isTypeI() {
        String sop = this.getSopClassUidCached();
        return isPrivateSop(sop);
    }

    /**
     * No series fallback; readDataSet uses it to decide the storage mode.
     */
    public boolean isTypeJ() {
        String sop = this.getSopClassUidCached();
        return isImageSop(sop);
    }

    /**
     * True only when 7FE0,0010 exists with a non-zero value length.
     */
    public boolean hasPixelData() {
        DicomElement element = this.getElement("7FE0,0010");
        return element != null && element.getValueLength() != 0L;
    }

    /**
     * The static UID tests need a non-null argument; the ones using equalsIgnoreCase accept any
     * letter case.
     */
    public static boolean isRawSopClass(String sop) {
        if (sop.equalsIgnoreCase("1.2.840.10008.1.3.10")) {
            return true;
        }
        return false;
    }

    public static boolean isMultiFrameSopClass(String sop) {
        if (!sop.equalsIgnoreCase("1.2.840.10008.5.1.4.1.1.11.1") && !sop.equalsIgnoreCase("1.2.840.10008.5.1.4.1.1.11.2")
                && !sop.equalsIgnoreCase("1.2.840.10008.5.1.4.1.1.11.3")
                && !sop.equalsIgnoreCase("1.2.840.10008.5.1.4.1.1.11.4")) {
            return false;
        }
        return true;
    }

    public static boolean isSecondaryCaptureSop(String sop) {
        if (!sop.equalsIgnoreCase("1.2.840.10008.5.1.4.1.1.88.11") && !sop.equalsIgnoreCase("1.2.840.10008.5.1.4.1.1.88.22")
                && !sop.equalsIgnoreCase("1.2.840.10008.5.1.4.1.1.88.33")
                && !sop.equalsIgnoreCase("1.2.840.10008.5.1.4.1.1.88.50")
                && !sop.equalsIgnoreCase("1.2.840.10008.5.1.4.1.1.88.65")
                && !sop.equalsIgnoreCase("1.2.840.10008.5.1.4.1.1.88.67")) {
            return false;
        }
        return true;
    }

    public static boolean isEncapsulatedSop(String sop) {
        if (sop.equalsIgnoreCase("1.2.840.10008.5.1.4.1.1.104.1")) {
            return true;
        }
        return false;
    }

    public static boolean isSrSop(String sop) {
        if (sop.equalsIgnoreCase("1.2.840.10008.5.1.4.1.1.481.2")) {
            return true;
        }
        return false;
    }

    public static boolean isKeySop(String sop) {
        if (sop.equalsIgnoreCase("1.2.840.10008.5.1.4.1.1.481.3")) {
            return true;
        }
        return false;
    }

    public static boolean isPresentationSop(String sop) {
        if (sop.equalsIgnoreCase("1.2.840.10008.5.1.4.1.1.481.5")) {
            return true;
        }
        return false;
    }

    public static boolean isMammoSop(String sop) {
        if (!sop.equalsIgnoreCase("1.2.840.10008.5.1.4.1.1.481.7") && !sop.equalsIgnoreCase("1.2.840.10008.5.1.4.1.1.481.4")
                && !sop.equalsIgnoreCase("1.2.840.10008.5.1.4.1.1.481.6")) {
            return false;
        }
        return true;
    }

    public static boolean isSegmentationSop(String sop) {
        if (sop.equalsIgnoreCase("1.2.840.10008.5.1.4.1.1.88.59")) {
            return true;
        }
        return false;
    }

    /**
     * Case-sensitive; this UID is also in the isImageSop list, so such objects are both isTypeI
     * and isTypeJ.
     */
    public static boolean isPrivateSop(String sop) {
        return sop.equals("1.2.840.10008.5.1.4.1.1.13.1.3");
    }

    /**
     * Case-sensitive membership test against a fixed list of UIDs; anything not listed gives
     * false.
     */
    public static boolean isImageSop(String sop) {
        if (!sop.equals("1.2.840.10008.5.1.4.1.1.1") && !sop.equals("1.2.840.10008.5.1.4.1.1.2")
                && !sop.equals("1.2.840.10008.5.1.4.1.1.2.1") && !sop.equals("1.2.840.10008.5.1.4.1.1.1.3")
                && !sop.equals("1.2.840.10008.5.1.4.1.1.1.3.1") && !sop.equals("1.2.840.10008.5.1.4.1.1.1.1")
                && !sop.equals("1.2.840.10008.5.1.4.1.1.1.1.1") && !sop.equals("1.2.840.10008.5.1.4.1.1.1.2")
                && !sop.equals("1.2.840.10008.5.1.4.1.1.1.2.1") && !sop.equals("1.2.840.10008.5.1.4.1.1.4")
                && !sop.equals("1.2.840.10008.5.1.4.1.1.4.1") && !sop.equals("1.2.840.10008.5.1.4.1.1.4.2")
                && !sop.equals("1.2.840.10008.5.1.4.1.1.20") && !sop.equals("1.2.840.10008.5.1.4.1.1.77.1.1")
                && !sop.equals("1.2.840.10008.5.1.4.1.1.77.1.1.1") && !sop.equals("1.2.840.10008.5.1.4.1.1.77.1.2")
                && !sop.equals("1.2.840.10008.5.1.4.1.1.77.1.2.1") && !sop.equals("1.2.840.10008.5.1.4.1.1.77.1.3")
                && !sop.equals("1.2.840.10008.5.1.4.1.1.77.1.4") && !sop.equals("1.2.840.10008.5.1.4.1.1.77.1.4.1")
                && !sop.equals("1.2.840.10008.5.1.4.1.1.77.1.5.1") && !sop.equals("1.2.840.10008.5.1.4.1.1.77.1.5.2")
                && !sop.equals("1.2.840.10008.5.1.4.1.1.128") && !sop.equals("1.2.840.10008.5.1.4.1.1.481.1")
                && !sop.equals("1.2.840.10008.5.1.4.1.1.7") && !sop.equals("1.2.840.10008.5.1.4.1.1.7.1")
                && !sop.equals("1.2.840.10008.5.1.4.1.1.7.2") && !sop.equals("1.2.840.10008.5.1.4.1.1.7.3")
                && !sop.equals("1.2.840.10008.5.1.4.1.1.7.4") && !sop.equals("1.2.840.10008.5.1.4.1.1.6.1")
                && !sop.equals("1.2.840.10008.5.1.4.1.1.3.1") && !sop.equals("1.2.840.10008.5.1.4.1.1.12.1")
                && !sop.equals("1.2.840.10008.5.1.4.1.1.12.1.1") && !sop.equals("1.2.840.10008.5.1.4.1.1.12.2")
                && !sop.equals("1.2.840.10008.5.1.4.1.1.12.2.1") && !sop.equals("1.2.840.10008.5.1.4.1.1.13.1.3")) {
            return false;
        }
        return true;
    }

    /**
     * Keyed by the boxed offset; a second item at the same offset replaces the first.
     * getItemAtOffset reads it back and clearElements empties the table.
     */
    public void putItemAtOffset(long offset, SequenceItem item) {
        Long key = new Long(offset);
        elementsByOffset.put(key, item);
    }

    /**
     * Builds a new Patient from the cached patient fields on every call; compareTo calls this with
     * a null tree for both objects on each comparison to test patient identity.
     */
    public Patient createPatientRecord(DicomTree tree) {
        Patient record = new Patient(getPatientNameCached(), getPatientIdCached(), tree);
        record.setIssuer(getIssuerOfPatientIdCached());
        record.setBirthDate(getPatientBirthCached());
        record.setSex(getPatientSexCached());
        record.setCharacterSet(getCharsetCached());
        record.setCallingAeTitle(getReferencedUid());
        record.setCalledAeTitle(getReferencedPath());
        return record;
    }

    /**
     * Builds a new Study2 from the cached study fields; the tree argument is passed to the
     * constructor.
     */
    public Study2 createStudyRecord(DicomTree tree) {
        Study2 record = new Study2(getStudyDescriptionCached(), getStudyUidCached(), tree);
        record.setStudyDate(getStudyDateCached());
        record.setStudyTime(getStudyTimeCached());
        record.setAccessionNumber(getAccessionNumberCached());
        record.setReferringPhysician(getReferringPhysicianCached());
        record.setCharacterSet(getCharsetCached());
        record.setCallingAeTitle(getReferencedUid());
        record.setCalledAeTitle(getReferencedPath());
        return record;
    }

    /**
     * Builds a new SeriesNode from modality, institution, series number, series UID and
     * description.
     */
    public SeriesNode createSeriesRecord(DicomTree tree) {
        SeriesNode series = new SeriesNode(getModalityCached(), getInstitutionNameRaw(), getSeriesNumberCached(), getSeriesUidCached(), getSeriesDescriptionCached(), tree);
        series.setCharacterSet(getCharsetCached());
        return series;
    }

    /**
     * Tests the type predicates in a fixed order, A, C, B, D, E, F, G, H, and builds the record
     * class of the first match, falling back to ImageRecord, so an object matching several
     * predicates gets only the first. Every branch sets the same SOP, transfer syntax and path
     * fields, the path being urlString rather than filePath.
     */
    public DicomRecord createInstanceRecord(DicomTree tree) {
        DicomRecord record;
        if (isTypeA()) {
            record = new PresentationState(getInstanceNumberText(), tree);
            ((PresentationState) record).loadFrom(this);
            record.setSopClassUid(getSopClassUidCached());
            record.setSopInstanceUid(getSopInstanceUidCached());
            record.setTransferSyntaxUid(TransferSyntax.uidFromCode(transferSyntaxCode));
            record.setFilePath(this.urlString);
        } else if (isTypeC()) {
            record = new EncapsulatedDocRecord(getInstanceNumberText(), tree);
            ((EncapsulatedDocRecord) record).loadFromObject(this);
            record.setSopClassUid(getSopClassUidCached());
            record.setSopInstanceUid(getSopInstanceUidCached());
            record.setTransferSyntaxUid(TransferSyntax.uidFromCode(transferSyntaxCode));
            record.setFilePath(this.urlString);
        } else if (isTypeB()) {
            record = new SrDocument(getInstanceNumberText(), tree);
            ((SrDocument) record).loadAttributes(this);
            record.setSopClassUid(getSopClassUidCached());
            record.setSopInstanceUid(getSopInstanceUidCached());
            record.setTransferSyntaxUid(TransferSyntax.uidFromCode(transferSyntaxCode));
            record.setFilePath(this.urlString);
        } else if (isTypeD()) {
            record = new RtDose(getInstanceNumberText(), tree);
            ((RtDose) record).loadFrom(this);
            record.setSopClassUid(getSopClassUidCached());
            record.setSopInstanceUid(getSopInstanceUidCached());
            record.setTransferSyntaxUid(TransferSyntax.uidFromCode(transferSyntaxCode));
            record.setFilePath(this.urlString);
        } else if (isTypeE()) {
            record = new RtStructureSet(getInstanceNumberText(), tree);
            ((RtStructureSet) record).loadAttributes(this);
            record.setSopClassUid(getSopClassUidCached());
            record.setSopInstanceUid(getSopInstanceUidCached());
            record.setTransferSyntaxUid(TransferSyntax.uidFromCode(transferSyntaxCode));
            record.setFilePath(this.urlString);
        } else if (isTypeF()) {
            record = new RtPlan(getInstanceNumberText(), tree);
            ((RtPlan) record).loadFrom(this);
            record.setSopClassUid(getSopClassUidCached());
            record.setSopInstanceUid(getSopInstanceUidCached());
            record.setTransferSyntaxUid(TransferSyntax.uidFromCode(transferSyntaxCode));
            record.setFilePath(this.urlString);
        } else if (isTypeG()) {
            record = new RtTreatmentRecord(getInstanceNumberText(), tree);
            ((RtTreatmentRecord) record).loadAttributes(this);
            record.setSopClassUid(getSopClassUidCached());
            record.setSopInstanceUid(getSopInstanceUidCached());
            record.setTransferSyntaxUid(TransferSyntax.uidFromCode(transferSyntaxCode));
            record.setFilePath(this.urlString);
        } else if (isTypeH()) {
            record = new KeyObjectDocument(getInstanceNumberText(), tree);
            ((KeyObjectDocument) record).loadFromDataSet(this);
            record.setSopClassUid(getSopClassUidCached());
            record.setSopInstanceUid(getSopInstanceUidCached());
            record.setTransferSyntaxUid(TransferSyntax.uidFromCode(transferSyntaxCode));
            record.setFilePath(this.urlString);
        } else {
            // getFrameImageType(-1) selects the top-level 0008,0008 value only; getNumberOfFrames
            // may give a cached count or the default 1.
            record = new ImageRecord(getInstanceNumberText(), tree);
            ((ImageRecord) record).setImageType(getFrameImageType(-1));
            ((ImageRecord) record).setNumOfFrames(getNumberOfFrames());
            record.setSopClassUid(getSopClassUidCached());
            record.setSopInstanceUid(getSopInstanceUidCached());
            record.setTransferSyntaxUid(TransferSyntax.uidFromCode(transferSyntaxCode));
            record.setFilePath(this.urlString);
        }
        record.setCharacterSet(getCharsetCached());
        return record;
    }

    /**
     * Creates temporary patient, study and series records and nests them through tree.addEntry,
     * addStudy and addSeries before adding the instance; the casts require each of those calls to
     * return the matching record type.
     */
    public DicomRecord addToTree(DicomTree tree) {
        Patient patient = createPatientRecord(tree);
        patient.setTemporary(true);
        Study2 study = createStudyRecord(tree);
        study.setTemporary(true);
        SeriesNode series = createSeriesRecord(tree);
        series.setTemporary(true);
        DicomRecord instance = createInstanceRecord(tree);
        return ((SeriesNode) ((Study2) ((Patient) tree.addEntry(patient)).addStudy(study)).addSeries(series)).addChild(instance);
    }

    /**
     * Sets status 3 first, which freezes setStatus, then closes the stream but keeps the
     * reference; unlike closeInput, failures are printed.
     */
    public void closeFileQuietly() {
        try {
            this.setStatus(3);
            if (this.inputStream != null) {
                this.inputStream.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Acts only for an open stream with a non-file URL: abort is called, and readDataSet notices
     * it through isAborted after an element past group 0002 and stops with readingFlag set.
     */
    public void flushIfRemote() {
        try {
            if (this.inputStream == null || this.urlString == null || this.urlString.length() <= 0) {
                return;
            }
            URL url = new URL(urlString);
            if (url.getProtocol().equalsIgnoreCase("file")) {
                return;
            }
            this.inputStream.abort();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Resumes a read that left pendingElement set: writingFlag keeps bytesRead and skips the
     * preamble, readingFlag is cleared, and no strict preamble check applies.
     */
    public void continueDataSet(int depth, String framePath, ImageTreeModel reporter, ElementVisitor listener, boolean notifyFrames) throws LoadException {
        setReadingFlag(false);
        setWritingFlag(true);
        readDataSet(false, depth, framePath, reporter, listener, notifyFrames);
    }

    /**
     * Parses without a reporter, visitor or frame notifications and without the strict preamble
     * check.
     */
    public void readDataSet(boolean withPreamble, int depth) throws LoadException {
        readDataSet(withPreamble, depth, "", null, null, false, false);
    }

    public void readDataSet(boolean withPreamble, int depth, String framePath, ImageTreeModel reporter, ElementVisitor listener, boolean notifyFrames) throws LoadException {
        readDataSet(withPreamble, depth, framePath, reporter, listener, notifyFrames, false);
    }

    /**
     * depth decides where parsing stops: 0 ends right after the SOP Instance UID, 1 or less stops
     * at a type-dependent group limit, 2 or less stops past group 5200 hex, and 4 reads 7FE0,0010
     * frame by frame and stops after it. Status rises monotonically as these points are reached.
     */
    public void readDataSet(boolean withPreamble, int depth, String framePath, ImageTreeModel reporter, ElementVisitor listener, boolean notifyFrames, boolean strictPreamble) throws LoadException {
        // 132 bytes hold the 128-byte preamble plus the 4 prefix bytes; afterwards the first 6
        // bytes are reused for tag, VR and length headers.
        byte[] buffer = new byte[132];
        String previousTag = "";
        boolean storageModeChecked = false;
        // Until file meta has been read, parsing starts with transfer syntax code 1; group 0002
        // tags also force code 1 below.
        if (!fileMetaRead) {
            transferSyntaxCode = 1;
        }
        // Charset and SOP caches are reset so values from an earlier read cannot survive;
        // 0008,0005 and the SOP elements refill them as they are parsed.
        specificCharset = "ISO_IR 100";
        sopClassUid = "";
        sopClassUidRead = false;
        sopInstanceUid = "";
        sopInstanceUidRead = false;
        if (!isWritingFlag()) {
            bytesRead = 0L;
        }
        int group = 0;
        int elementNumber = 0;
        try {
            // The preamble is read only on a fresh read; a short read fails with the bytes read so
            // far, decoded as UTF-8, in the message.
            if (!isWritingFlag() && withPreamble) {
                long count = inputStream.read(buffer, 0, 132);
                bytesRead += count;
                if (count != 132L) {
                    String text = "";
                    if (count > 0L) {
                        try {
                            text = new String(buffer, "utf-8");
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                    throw new LoadException("Unable to read the whole DICOM file preamble (read just " + count + " bytes --> \"" + text
                            + "\")");
                }
                // 128 byte preamble followed by the "DICM" prefix
                if (buffer[128] != 68 || buffer[129] != 73 || buffer[130] != 67 || buffer[131] != 77) {
                    if (strictPreamble) {
                        throw new LoadException("DICOM preamble not present: not a Part-10 compliant DICOM file");
                    }
                    // Without strictPreamble a missing prefix is tolerated: the 132 bytes are
                    // pushed back into the stream with setBuffer so parsing starts again at byte
                    // 0, and bytesRead is reset to match.
                    inputStream.setBuffer(buffer);
                    bytesRead = 0L;
                }
            }
            // A pending pixel element left by an earlier read is handled first without reading a
            // header; otherwise each element starts with a 4-byte tag, and a short read ends the
            // loop.
            while (pendingElement != null || inputStream.read(buffer, 0, 4) == 4) {
                // elementOffset is taken before the header is consumed, so it records the position
                // of the tag's first byte.
                long elementOffset = bytesRead;
                String tag;
                DicomElement element;
                if (pendingElement == null) {
                    if (TransferSyntax.isNotDeflated(transferSyntaxCode)) {
                        // isNotDeflated selects the byte order: when true the low byte comes
                        // first, e.g. bytes 08 00 give group 0008; when false the same bytes give
                        // 0800.
                        group = buffer[1] << 8 & 0xff00 | buffer[0] & 0xff;
                    } else {
                        group = buffer[0] << 8 & 0xff00 | buffer[1] & 0xff;
                    }
                    if (TransferSyntax.isNotDeflated(transferSyntaxCode)) {
                        elementNumber = buffer[3] << 8 & 0xff00 | buffer[2] & 0xff;
                    } else {
                        elementNumber = buffer[2] << 8 & 0xff00 | buffer[3] & 0xff;
                    }
                    bytesRead += 4L;
                    tag = FormatUtil.formatHex(group, 4) + "," + FormatUtil.formatHex(elementNumber, 4);
                    // Group 0002 is always read with code 1, and clearing fileMetaRead makes the
                    // first tag outside that group settle the syntax again.
                    if (group == 2) {
                        transferSyntaxCode = 1;
                        fileMetaRead = false;
                    } else if (!fileMetaRead) {
                        // The first tag after the meta group takes its syntax from 0002,0010 when
                        // that element is present and not blank.
                        DicomElement syntaxElement = getElement("0002,0010");
                        if (syntaxElement != null && syntaxElement.getValue() != null && !syntaxElement.getValue().trim().isEmpty()) {
                            transferSyntaxUid = syntaxElement.getValue();
                            transferSyntaxCode = TransferSyntax.codeFromUid(transferSyntaxUid);
                        } else {
                            // No file meta information: guess the syntax from whether a VR follows the tag
                            inputStream.read(buffer, 0, 2);
                            // Two known VR letters after the tag select the explicit-VR code 1;
                            // anything else selects the implicit code 0.
                            if (VrFactory.isKnownVr("" + (char) buffer[0] + (char) buffer[1])) {
                                transferSyntaxCode = 1;
                                transferSyntaxUid = "1.2.840.10008.1.2.1";
                            } else {
                                transferSyntaxCode = 0;
                                transferSyntaxUid = "1.2.840.10008.1.2";
                            }
                            // The 2 probe bytes are given back to the stream, by stepping back
                            // when it has them buffered or otherwise through appendBuffer, so the
                            // header read below sees them again.
                            if (inputStream.hasAvailable(2)) {
                                inputStream.advance(-2);
                            } else {
                                inputStream.appendBuffer(buffer, 2);
                            }
                        }
                        // For code 2 the tag bytes were combined in the other order, so the bytes
                        // of group and element are swapped, e.g. 0800 becomes 0008, and the tag
                        // string is rebuilt.
                        if (transferSyntaxCode == 2) {
                            group = (byte) (group & 0xff) << 8 & 0xff00 | (byte) (group >> 8 & 0xff) & 0xff;
                            elementNumber = (byte) (elementNumber & 0xff) << 8 & 0xff00 | (byte) (elementNumber >> 8 & 0xff) & 0xff;
                            tag = FormatUtil.formatHex(group, 4) + "," + FormatUtil.formatHex(elementNumber, 4);
                        }
                        fileMetaRead = true;
                    }
                    // At the first group above 9 the storage mode becomes 1 unless isTypeJ; this
                    // check runs once per read and never sets the mode to another value.
                    if (!storageModeChecked && group > 9) {
                        if (!isTypeJ()) {
                            storageMode = 1;
                        }
                        storageModeChecked = true;
                    }
                    // Shallow reads stop at groups above 112 (hex 0070) for most objects and above
                    // 12298 (hex 300A) when isTypeD, E, F or G holds. Each stop requires a SOP
                    // Instance UID by then and raises status to 7 when it is lower.
                    if (depth <= 1) {
                        if (!isTypeD() && !isTypeE() && !isTypeF() && !isTypeG()) {
                            if (group > 112) {
                                if (getSopInstanceUidCached().length() == 0) {
                                    throw new LoadException("File does not contain a valid SOP Instance UID data element");
                                }
                                if (status < 7) {
                                    status = 7;
                                    notifyStatusChanged();
                                }
                                break;
                            }
                        } else if (group > 12298) {
                            if (getSopInstanceUidCached().length() == 0) {
                                throw new LoadException("File does not contain a valid SOP Instance UID data element");
                            }
                            if (status < 7) {
                                status = 7;
                                notifyStatusChanged();
                            }
                            break;
                        }
                    }
                    // Depth 2 or less also stops past group 20992 (hex 5200), raising status to 8;
                    // depth 3 and above continue.
                    if (depth <= 2 && group > 20992) {
                        if (getSopInstanceUidCached().length() == 0) {
                            throw new LoadException("File does not contain a valid SOP Instance UID data element");
                        }
                        if (status < 8) {
                            status = 8;
                            notifyStatusChanged();
                        }
                        break;
                    }
                    String vr;
                    long valueLength;
                    // Explicit VR syntaxes read a 2-character VR; an unknown VR calls resyncAfter,
                    // and when that finds a tag the loop restarts with it.
                    if (TransferSyntax.isExplicitVr(transferSyntaxCode)) {
                        inputStream.read(buffer, 0, 2);
                        bytesRead += 2L;
                        vr = "" + (char) buffer[0] + (char) buffer[1];
                        if (!VrFactory.isKnownVr(vr) && resyncAfter(previousTag)) {
                            continue;
                        }
                        // The listed VRs have 2 reserved bytes and a 4-byte length, read together
                        // as 6 bytes with the length in bytes 2 to 5; all others carry a 2-byte
                        // length, e.g. bytes 0A 00 give 10 in the low-first order.
                        if (!vr.equals("OB") && !vr.equals("OD") && !vr.equals("OF") && !vr.equals("OL")
                                && !vr.equals("OW") && !vr.equals("SQ") && !vr.equals("UC") && !vr.equals("UR")
                                && !vr.equals("UN") && !vr.equals("UT")) {
                            inputStream.read(buffer, 0, 2);
                            bytesRead += 2L;
                            if (TransferSyntax.isNotDeflated(transferSyntaxCode)) {
                                valueLength = buffer[1] << 8 & 0xff00L | buffer[0] & 0xffL;
                            } else {
                                valueLength = buffer[0] << 8 & 0xff00L | buffer[1] & 0xffL;
                            }
                        } else {
                            inputStream.read(buffer, 0, 6);
                            bytesRead += 6L;
                            if (TransferSyntax.isNotDeflated(transferSyntaxCode)) {
                                valueLength = buffer[5] << 24 & 0xff000000L | buffer[4] << 16 & 0xff0000L | buffer[3] << 8 & 0xff00L
                                        | buffer[2] & 0xffL;
                            } else {
                                valueLength = buffer[2] << 24 & 0xff000000L | buffer[3] << 16 & 0xff0000L | buffer[4] << 8 & 0xff00L
                                        | buffer[5] & 0xffL;
                            }
                        }
                    } else {
                        // Implicit VR takes the VR from the dictionary for the tag and a 4-byte
                        // length.
                        vr = DicomDictionary.getVr(tag);
                        inputStream.read(buffer, 0, 4);
                        bytesRead += 4L;
                        if (TransferSyntax.isNotDeflated(transferSyntaxCode)) {
                            valueLength = buffer[3] << 24 & 0xff000000L | buffer[2] << 16 & 0xff0000L | buffer[1] << 8 & 0xff00L
                                    | buffer[0] & 0xffL;
                        } else {
                            valueLength = buffer[0] << 24 & 0xff000000L | buffer[1] << 16 & 0xff0000L | buffer[2] << 8 & 0xff00L
                                    | buffer[3] & 0xffL;
                        }
                    }
                    // With streaming enabled, an OB or OW element other than 7FE0,0010 with
                    // undefined length is parsed as a SequenceElement instead.
                    element = VrFactory.createForVr(vr);
                    if (ImplementationIdentity.getInstance().isStreamingEnabled() && !tag.equals("7FE0,0010") && (vr.equals("OB") || vr.equals("OW"))
                            && valueLength == 4294967295L) {
                        element = new SequenceElement();
                    }
                    // A VR with no element class is skipped byte by byte for its length; the count
                    // stops early at end of stream and bytesRead grows by the bytes actually
                    // skipped.
                    if (element == null) {
                        int skipped;
                        for (skipped = 0; skipped < valueLength && inputStream.read() != -1; skipped++) {}
                        bytesRead += (long) skipped;
                        continue;
                    }
                    // Each element gets this object as parent and the charset and byte order in
                    // force now, so a later 0008,0005 only affects elements parsed after it.
                    element.setIndex(0);
                    element.setParent(this);
                    element.setSpecificCharset(specificCharset);
                    element.setByteOrder(transferSyntaxCode);
                    element.setTag(tag);
                    element.setOffset(elementOffset);
                    element.setValueLength(valueLength);
                    addElement(element);
                } else {
                    // Resuming: the pending element's stop flag is cleared and it is marked
                    // deferred before its value read continues.
                    element = pendingElement;
                    if (element instanceof OtherByteElement) {
                        ((OtherByteElement) element).setStopRequested(false);
                        ((OtherByteElement) element).setDeferred(true);
                    } else if (element instanceof OtherWordValue) {
                        ((OtherWordValue) element).setReadInterrupted(false);
                        ((OtherWordValue) element).setDeferred(true);
                    }
                    tag = element.getTag();
                    pendingElement = null;
                }
                // At depth 4 and above pixel data goes through the frame-aware readValue, with
                // true as the third argument only at depth 4. When frames remain the element is
                // kept pending, and the next readDataSet picks it up at the loop head.
                if (depth >= 4 && tag.equals("7FE0,0010")) {
                    if (element instanceof OtherByteElement) {
                        if (depth == 4) {
                            ((OtherByteElement) element).readValue(inputStream, true, true, framePath, reporter, listener, notifyFrames);
                        } else {
                            ((OtherByteElement) element).readValue(inputStream, true, false, framePath, reporter, listener, notifyFrames);
                        }
                        if (((OtherByteElement) element).hasMoreFrames()) {
                            pendingElement = element;
                        }
                    } else if (element instanceof OtherWordValue) {
                        if (depth == 4) {
                            ((OtherWordValue) element).readValue(inputStream, true, true, framePath, reporter, listener, notifyFrames);
                        } else {
                            ((OtherWordValue) element).readValue(inputStream, true, false, framePath, reporter, listener, notifyFrames);
                        }
                        if (((OtherWordValue) element).hasMoreFrames()) {
                            pendingElement = element;
                        }
                    } else {
                        element.readValue(inputStream);
                    }
                } else {
                    element.readValue(inputStream);
                }
                previousTag = tag;
                // bytesRead advances by what the element consumed, which keeps later elementOffset
                // values aligned with the stream.
                bytesRead += element.getBytesRead();
                // Group 8 element 5 is 0008,0005 and changes the charset for later elements;
                // element numbers 22 and 24 are hex 16 and 18, so these branches fill the SOP
                // caches from either group.
                if (group == 8 && elementNumber == 5) {
                    specificCharset = element.getValue();
                } else if (group == 2 && elementNumber == 2 || group == 8 && elementNumber == 22) {
                    sopClassUid = element.getValue();
                    sopClassUidRead = true;
                } else if (group == 2 && elementNumber == 3 || group == 8 && elementNumber == 24) {
                    sopInstanceUid = element.getValue();
                    sopInstanceUidRead = true;
                    // At depth 0 the read ends as soon as the SOP Instance UID is parsed, raising
                    // status to 6.
                    if (depth == 0) {
                        if (status < 6) {
                            status = 6;
                            notifyStatusChanged();
                        }
                        break;
                    }
                } else if (group == 32736 && elementNumber == 16 && depth == 4) {
                    // 32736 and 16 are 7FE0 and 0010 in hex, so at depth 4 the read ends right
                    // after the pixel element.
                    break;
                }
                // The abort check runs after each element past group 0002; readingFlag records it
                // and suppresses the status raises and the visitor callback below.
                if (group > 2 && inputStream.isAborted()) {
                    setReadingFlag(true);
                    break;
                }
            }
            // Status only rises here: 9 for depth 3 or more, then 10 for depth 4 or more, each
            // with a wake-up.
            if (!isReadingFlag() && depth >= 3 && status < 9) {
                status = 9;
                notifyStatusChanged();
            }
            if (!isReadingFlag() && depth >= 4 && status < 10) {
                status = 10;
                notifyStatusChanged();
            }
            // handleAttribute is called only when the read was not interrupted by an abort.
            if (!isReadingFlag() && listener != null) {
                listener.handleAttribute(this);
            }
        } catch (Exception e) {
            // Every failure, including a LoadException thrown above, is printed and rewrapped with
            // its class name in front of its message.
            e.printStackTrace();
            throw new LoadException(e.getClass().getName() + ": " + e.getMessage());
        } finally {
            // Cleared even on failure, so only the single call started by continueDataSet sees
            // writingFlag set.
            setWritingFlag(false);
        }
    }

    /**
     * Deletes any existing file, creates missing parent directories and writes with preamble
     * through an EncryptingOutputStream that encrypts only when the dictionary is connected and
     * accepts the path. An object with no URL yet adopts the new file's URI and refreshes file.
     * Returns the writeTo byte count; any failure becomes a SaveException carrying only the
     * message.
     */
    public long saveToFile(String path) throws SaveException {
        try {
            File target = new File(path);
            if (target.exists()) {
                target.delete();
            }
            File parentFile = target.getParentFile();
            if (parentFile != null && !parentFile.exists()) {
                parentFile.mkdirs();
            }
            EncryptingOutputStream outputStream = new EncryptingOutputStream(new FileOutputStream(path));
            if (Messages.getDataDictionary().isConnected() && Messages.getDataDictionary().isValidName(path)) {
                outputStream.setEncrypting(true);
            }
            long written = writeTo(outputStream, true);
            outputStream.close();
            if (urlString.length() == 0) {
                urlString = target.toURI().toURL().toString();
                refreshFile();
            }
            return written;
        } catch (Throwable e) {
            throw new SaveException(e.getMessage());
        }
    }

    /**
     * Writes 128 zero bytes and the 4 prefix bytes when withPreamble is set, then every top-level
     * element in list order, returning the byte total; e.g. with preamble and elements of 100 and
     * 200 bytes the result is 432. Output order is list order, so added elements must already be
     * in place, e.g. through insertElementSorted.
     */
    public long writeTo(OutputStream stream, boolean withPreamble) throws SaveException {
        long total = 0L;
        try {
            if (withPreamble) {
                byte[] preamble = new byte[128];
                for (int i = 0; i < preamble.length; i++) {
                    preamble[i] = 0;
                }
                stream.write(preamble);
                long afterPreamble = total + 128L;
                stream.write(68);
                stream.write(73);
                stream.write(67);
                stream.write(77);
                total = afterPreamble + 4L;
            }
            for (int i = 0; i < elements.size(); i++) {
                total += ((DicomElement) elements.elementAt(i)).writeTo(stream);
            }
            return total;
        } catch (ReadException e) {
            throw new SaveException(e.getMessage());
        } catch (Throwable e) {
            throw new SaveException(e.getMessage());
        }
    }

    // Creates or updates the group 0002 elements; the group length shares the array summed below.
    public int setIdentity(ImplementationIdentity settings, String classUid, String instanceUid, int transferSyntax) {
        // Every meta element is given byte order 1 whatever transferSyntax is; that argument only
        // chooses the UID stored in 0002,0010.
        int metaSyntax = 1;
        long[] groupLength = new long[1];
        UnsignedLongElement lengthElement = (UnsignedLongElement) getElement("0002,0000");
        if (lengthElement == null) {
            lengthElement = new UnsignedLongElement();
            lengthElement.setTag("0002,0000");
            insertElementSorted(lengthElement);
        }
        lengthElement.setByteOrder(metaSyntax);
        lengthElement.setValues(groupLength);
        // The sum starts at 0 and leaves out 0002,0000 itself; each element created or updated
        // below adds its getTotalLength after its value is set.
        groupLength[0] = 0L;
        byte[] version = new byte[2];
        // Missing meta elements are created and placed with insertElementSorted, so the list
        // writeTo walks stays in tag order.
        OtherByteElement versionElement = (OtherByteElement) getElement("0002,0001");
        if (versionElement == null) {
            versionElement = new OtherByteElement();
            versionElement.setTag("0002,0001");
            insertElementSorted(versionElement);
        }
        version[0] = 0;
        version[1] = 1;
        versionElement.setByteOrder(metaSyntax);
        versionElement.setValue(version, false);
        groupLength[0] += versionElement.getTotalLength();
        UidElement classElement = (UidElement) getElement("0002,0002");
        if (classElement == null) {
            classElement = new UidElement();
            classElement.setTag("0002,0002");
            insertElementSorted(classElement);
        }
        classElement.setByteOrder(metaSyntax);
        classElement.setSpecificCharset(getCharsetCached());
        classElement.setValueString(classUid);
        groupLength[0] += classElement.getTotalLength();
        UidElement instanceElement = (UidElement) getElement("0002,0003");
        if (instanceElement == null) {
            instanceElement = new UidElement();
            instanceElement.setTag("0002,0003");
            insertElementSorted(instanceElement);
        }
        instanceElement.setByteOrder(metaSyntax);
        instanceElement.setSpecificCharset(getCharsetCached());
        instanceElement.setValueString(instanceUid);
        groupLength[0] += instanceElement.getTotalLength();
        UidElement syntaxElement = (UidElement) getElement("0002,0010");
        if (syntaxElement == null) {
            syntaxElement = new UidElement();
            syntaxElement.setTag("0002,0010");
            insertElementSorted(syntaxElement);
        }
        syntaxElement.setByteOrder(metaSyntax);
        syntaxElement.setSpecificCharset(getCharsetCached());
        syntaxElement.setValueString(TransferSyntax.uidFromCode(transferSyntax));
        groupLength[0] += syntaxElement.getTotalLength();
        UidElement implementationElement = (UidElement) getElement("0002,0012");
        if (implementationElement == null) {
            implementationElement = new UidElement();
            implementationElement.setTag("0002,0012");
            insertElementSorted(implementationElement);
        }
        implementationElement.setByteOrder(metaSyntax);
        implementationElement.setSpecificCharset(getCharsetCached());
        // The implementation UID, version name and AE title come from the settings object.
        implementationElement.setValueString(settings.getImplementationClassUid());
        groupLength[0] += implementationElement.getTotalLength();
        ShortStringElement versionNameElement = (ShortStringElement) getElement("0002,0013");
        if (versionNameElement == null) {
            versionNameElement = new ShortStringElement();
            versionNameElement.setTag("0002,0013");
            insertElementSorted(versionNameElement);
        }
        versionNameElement.setByteOrder(metaSyntax);
        versionNameElement.setSpecificCharset(getCharsetCached());
        versionNameElement.setValueString(settings.getImplementationVersionName());
        groupLength[0] += versionNameElement.getTotalLength();
        ApplicationEntityValue sourceElement = (ApplicationEntityValue) getElement("0002,0016");
        if (sourceElement == null) {
            sourceElement = new ApplicationEntityValue();
            sourceElement.setTag("0002,0016");
            insertElementSorted(sourceElement);
        }
        sourceElement.setByteOrder(metaSyntax);
        // Unlike the UID and name elements, the AE title element is given no charset.
        sourceElement.setValueString(settings.getApplicationEntityTitle());
        groupLength[0] += sourceElement.getTotalLength();
        // The return value is 0 on every path.
        return 0;
    }

    /**
     * Removes every top-level element whose tag starts with 0002 from both the list and the tag
     * index; removing through the iterator keeps the loop valid.
     */
    public void removeFileMetaElements() {
        Iterator iterator = elements.iterator();
        while (iterator.hasNext()) {
            DicomElement element = (DicomElement) iterator.next();
            if (element.getTag().startsWith("0002")) {
                iterator.remove();
                elementsByTag.remove(element.getTag());
            }
        }
    }

    /**
     * Top-level lookup by the exact tag string such as 0028,0010; nested elements need findByPath.
     * Returns the first element added for that tag, or null.
     */
    public DicomElement getElement(String tag) {
        return (DicomElement) elementsByTag.get(tag);
    }

    /**
     * Accepts only uppercase hex, so 7fe0,0010 fails while 7FE0,0010 passes.
     */
    public static boolean isTagString(String text) {
        return text.matches("[A-F0-9]{4},[A-F0-9]{4}");
    }

    /**
     * One or more ASCII digits only; a sign or an empty string fails.
     */
    public static boolean isNumber(String text) {
        return text.matches("[0-9]+");
    }

    // Path parts are separated by '/': a tag, then an item index inside a sequence, then a tag, and so on.
    public DicomElement findByPath(String path) {
        // E.g. 5200,9230/2/0020,9113/0/0020,0032 takes the sequence, its item 2, that item's
        // 0020,9113, item 0, then 0020,0032. Any missing step, an index past the end, a
        // non-numeric index or an index applied to a non-sequence gives null, and a path ending on
        // an index also gives null.
        String[] parts = path.split("/");
        DicomElement element = null;
        SequenceItem item = null;
        for (int i = 0; i < parts.length; i++) {
            if (element == null && item == null) {
                element = getElement(parts[i]);
                if (element == null) {
                    return null;
                }
            } else {
                if (element != null) {
                    if (element instanceof SequenceElement) {
                        try {
                            int index = Integer.parseInt(parts[i]);
                            if (index < ((SequenceElement) element).getItemCount()) {
                                item = ((SequenceElement) element).getItem(index);
                                element = null;
                                continue;
                            }
                            return null;
                        } catch (Throwable e) {
                            e.printStackTrace();
                            return null;
                        }
                    }
                    return null;
                }
                if (item == null) {
                    return null;
                }
                element = item.findElement(parts[i]);
                item = null;
                if (element == null) {
                    return null;
                }
            }
        }
        return element;
    }

    /**
     * Tries the alternatives separated by the pipe character from left to right and returns the
     * first hit, e.g. a top-level tag followed by a nested path for the same value.
     */
    public DicomElement findByAnyPath(String paths) {
        String[] alternatives = paths.split("\\|");
        for (String path : alternatives) {
            DicomElement element = findByPath(path);
            if (element != null) {
                return element;
            }
        }
        return null;
    }

    public Vector getFileItems() {
        return fileItems;
    }

    /**
     * An index at or past the end gives null; a negative index is not checked here.
     */
    public DicomImage getFileItem(int index) {
        if (index < fileItems.size()) {
            return (DicomImage) fileItems.get(index);
        }
        return null;
    }

    /**
     * True when at least one file item reports isModified; an empty list gives false.
     */
    public boolean anyImageModified() {
        for (int i = 0; i < fileItems.size(); i++) {
            if (((DicomImage) fileItems.elementAt(i)).isModified()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when at least one file item reports isDiskBacked.
     */
    public boolean anyImageMarked() {
        for (int i = 0; i < fileItems.size(); i++) {
            if (((DicomImage) fileItems.elementAt(i)).isDiskBacked()) {
                return true;
            }
        }
        return false;
    }

    // Scans forward one byte at a time for the next known tag that sorts after previousTag.
    protected boolean resyncAfter(String previousTag) {
        if (inputStream == null) {
            return false;
        }
        // skipped counts the bytes passed over; it is added to bytesRead only when a tag is found.
        long skipped = 0L;
        int[] header = new int[4];
        try {
            int read;
            // Each round reads a 4-byte candidate; on a miss the last 3 bytes are pushed back, so
            // the window slides by one byte, e.g. A B C D is followed by B C D E.
            while ((read = inputStream.read()) != -1) {
                header[0] = read;
                header[1] = inputStream.read();
                if (header[0] == -1 || header[1] == -1) {
                    return false;
                }
                int group;
                if (TransferSyntax.isNotDeflated(transferSyntaxCode)) {
                    group = header[1] << 8 & 0xff00 | header[0] & 0xff;
                } else {
                    group = header[0] << 8 & 0xff00 | header[1] & 0xff;
                }
                header[2] = inputStream.read();
                header[3] = inputStream.read();
                if (header[2] == -1 || header[3] == -1) {
                    return false;
                }
                int elementNumber;
                if (TransferSyntax.isNotDeflated(transferSyntaxCode)) {
                    elementNumber = header[3] << 8 & 0xff00 | header[2] & 0xff;
                } else {
                    elementNumber = header[2] << 8 & 0xff00 | header[3] & 0xff;
                }
                String tag = "" + FormatUtil.formatHex(group, 4) + "," + FormatUtil.formatHex(elementNumber, 4) + "";
                // A candidate must have a non-zero element number, pass the dictionary UN check
                // and sort after previousTag as a string, so resynchronizing never goes back to an
                // earlier tag.
                if (elementNumber != 0 && DicomDictionary.getVr(tag) != "UN" && tag.compareTo(previousTag) > 0) {
                    byte[] bytes = new byte[4];
                    bytes[0] = (byte) header[0];
                    bytes[1] = (byte) header[1];
                    bytes[2] = (byte) header[2];
                    bytes[3] = (byte) header[3];
                    // The found tag's 4 bytes are pushed back so the main loop reads them as the
                    // next header.
                    inputStream.setBuffer(bytes);
                    bytesRead += skipped;
                    return true;
                }
                byte[] bytes = new byte[3];
                bytes[0] = (byte) header[1];
                bytes[1] = (byte) header[2];
                bytes[2] = (byte) header[3];
                inputStream.setBuffer(bytes);
                skipped += 1L;
            }
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Empties the element list and both indexes; cached strings such as the SOP UIDs keep their
     * values until the next read or setter.
     */
    public void clearElements() {
        elements.clear();
        elementsByTag.clear();
        elementsByOffset.clear();
    }

    /**
     * Removes only the first list entry with that tag, then the index entry, so a later duplicate
     * stays in the list but getElement no longer finds it.
     */
    public void removeElement(String tag) {
        for (int i = 0; i < elements.size(); i++) {
            if (((DicomElement) elements.elementAt(i)).getTag().equals(tag)) {
                elements.removeElementAt(i);
                break;
            }
        }
        elementsByTag.remove(tag);
    }

    /**
     * Flattens depth-first: each element comes before the elements of its items.
     */
    public Vector getAllElements() {
        Vector all = new Vector<>();
        collectElements(elements, all);
        return all;
    }

    /**
     * Recurses into the items of both SequenceElement and UnknownElement, in item order.
     */
    public static void collectElements(Vector source, Vector target) {
        Enumeration enumeration = source.elements();
        while (enumeration.hasMoreElements()) {
            DicomElement element = (DicomElement) enumeration.nextElement();
            target.addElement(element);
            if (element instanceof SequenceElement) {
                Vector items = ((SequenceElement) element).getItems();
                for (int i = 0; i < items.size(); i++) {
                    collectElements(((SequenceItem) items.elementAt(i)).getElements(), target);
                }
                continue;
            }
            if (element instanceof UnknownElement) {
                Vector items = ((UnknownElement) element).getItems();
                for (int i = 0; i < items.size(); i++) {
                    collectElements(((SequenceItem) items.elementAt(i)).getElements(), target);
                }
            }
        }
    }

    public SequenceItem getItemAtOffset(long offset) {
        Long key = new Long(offset);
        return (SequenceItem) elementsByOffset.get(key);
    }

    public int getTransferSyntaxCode() {
        return transferSyntaxCode;
    }

    public String getTransferSyntaxUid() {
        return transferSyntaxUid;
    }

    /**
     * Returns 0009,FF00 only when 0009,00FF matches the fixed creator string, ignoring case;
     * otherwise empty.
     */
    public String getPrivateAppName() {
        String value = "";
        DicomElement privateElement = this.getElement("0009,00FF");
        if (privateElement != null && privateElement.getValue().equalsIgnoreCase("DrariVo srl")) {
            privateElement = this.getElement("0009,FF00");
            if (privateElement != null) {
                value = privateElement.getValue();
            }
        }

        return value;
    }

    /**
     * True only for storage mode 0, an uncompressed transfer syntax, and a non-empty private
     * application value that differs from transferSyntaxUid.
     */
    public boolean isPrivateDataWritable() {
        String privateApp = this.getPrivateAppName();
        return this.storageMode == 0
                && TransferSyntax.isUncompressed(this.getTransferSyntaxCode())
                && privateApp.length() > 0 && !privateApp.equals(this.transferSyntaxUid);
    }

    public void setUserObject(Object value) {
        userObject = value;
    }

    /**
     * Listeners are notified only when the count actually changes.
     */
    public void setFrameCount(int value) {
        if (frameCount != value) {
            frameCount = value;
            notifyFileChanged();
        }
    }

    public void setFrameIndex(int value) {
        frameIndex = value;
    }

    public void setStorageMode(int value) {
        storageMode = value;
    }

    /**
     * Marks file meta as read, so readDataSet keeps this code instead of reading 0002,0010 or
     * probing, until a group 0002 tag appears.
     */
    public void setTransferSyntaxCode(int value) {
        transferSyntaxCode = value;
        fileMetaRead = true;
    }

    /**
     * Clears the read flag, so the next getSopClassUidCached rereads 0002,0002 or 0008,0016 and
     * may replace this value; with neither element present the set value is returned.
     */
    public void setSopClassUid(String value) {
        sopClassUid = value;
        sopClassUidRead = false;
    }

    /**
     * Same rule as setSopClassUid for the instance UID elements.
     */
    public void setSopInstanceUid(String value) {
        sopInstanceUid = value;
        sopInstanceUidRead = false;
    }

    public void setInstanceNumber(String value) {
        instanceNumber = value;
        instanceNumberRead = false;
    }

    /**
     * Clearing the flag lets a present 0028,0008 override this value; without that element
     * getNumberOfFrames returns it when positive.
     */
    public void setNumberOfFrames(int value) {
        numberOfFrames = value;
        numberOfFramesRead = false;
    }

    public void setSeriesInstanceUid(String value) {
        seriesInstanceUid = value;
        seriesInstanceUidRead = false;
    }

    public void setModality(String value) {
        modality = value;
        modalityRead = false;
    }

    public void setSeriesNumber(String value) {
        seriesNumber = value;
        seriesNumberRead = false;
    }

    public void setSeriesDescription(String value) {
        seriesDescription = value;
        seriesDescriptionRead = false;
    }

    public void setStudyUid(String value) {
        studyInstanceUid = value;
        studyInstanceUidRead = false;
    }

    public void setStudyDate(String value) {
        studyDate = value;
        studyDateRead = false;
    }

    public void setStudyTime(String value) {
        studyTime = value;
        studyTimeRead = false;
    }

    public void setStudyDescription(String value) {
        studyDescription = value;
        studyDescriptionRead = false;
    }

    public void setStudyId(String value) {
        studyId = value;
        studyIdRead = false;
    }

    public void setAccessionNumber(String value) {
        accessionNumber = value;
        accessionNumberRead = false;
    }

    public void setReferringPhysician(String value) {
        referringPhysician = value;
        referringPhysicianRead = false;
    }

    public void setReferencedValue(String value) {
        referencedValue = value;
    }

    public void setReferencedPath(String value) {
        referencedPath = value;
    }

    public void setPatientId(String value) {
        patientId = value;
        patientIdRead = false;
    }

    public void setIssuer(String value) {
        issuerOfPatientId = value;
        issuerOfPatientIdRead = false;
    }

    /**
     * The name getter rereads whenever its flag is false, so an existing 0010,0010 replaces this
     * value on the next call.
     */
    public void setPatientName(String value) {
        patientName = value;
        patientNameRead = false;
    }

    public void setBirthDate(String value) {
        patientBirthDate = value;
        patientBirthDateRead = false;
    }

    public void setSex(String value) {
        patientSex = value;
        patientSexRead = false;
    }

    protected void setReadingFlag(boolean value) {
        readingFlag = value;
    }

    protected void setWritingFlag(boolean value) {
        writingFlag = value;
    }

    /**
     * Returns the parsing state to its starting values, including code 65535 and no pending
     * element, but keeps elements, caches, sources and storage mode.
     */
    public void reset() {
        bytesRead = 0L;
        status = 0;
        specificCharset = "ISO_IR 100";
        transferSyntaxCode = 65535;
        transferSyntaxUid = "";
        fileMetaRead = false;
        readingFlag = false;
        writingFlag = false;
        pendingElement = null;
    }

    /**
     * One block per top-level element, separated by CRLF with no trailing separator; each block's
     * text comes from appendDescription at indent 0.
     */
    public String toDumpString() {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < elements.size(); i++) {
            if (i > 0) {
                sb.append("\r\n");
            }
            DicomElement element = (DicomElement) elements.get(i);
            element.appendDescription(sb, 0);
        }

        return sb.toString();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Insertion-ordered map from view codes to short labels, read by getViewAbbreviation; it is
     * public and mutable, so entries can be added at run time.
     */
    public static final LinkedHashMap<String, String> MODALITY_CODES = new LinkedHashMap<>();

    static {
        MODALITY_CODES.put("R-10224", "ML");
        MODALITY_CODES.put("R-10226", "MLO");
        MODALITY_CODES.put("R-10228", "LM");
        MODALITY_CODES.put("R-10230", "LMO");
        MODALITY_CODES.put("R-10242", "CC");
        MODALITY_CODES.put("R-10244", "FB");
        MODALITY_CODES.put("R-102D0", "SIO");
        MODALITY_CODES.put("R-40AAA", "ISO");
        MODALITY_CODES.put("R-1024A", "XCCL");
        MODALITY_CODES.put("R-1024B", "XCCM");
    }

    /**
     * Changed through setFrameCount, which notifies listeners only on a change.
     */
    private int frameCount = 0;
    private int frameIndex = 0;
    /**
     * Starts at 1; readDataSet may set 1 again, and isPrivateDataWritable requires 0, which only
     * setStorageMode can store.
     */
    private int storageMode = 1;
    /**
     * Raised by readDataSet to 6 through 10 and frozen by the value 3 in setStatus.
     */
    private int status = 0;
    private int progressPercent = 0;
    private int progressSteps = 0;
    private final Object statusLock = new Object();
    /**
     * Stream position used to stamp element offsets; reset at a fresh read and after a tolerated
     * missing preamble.
     */
    private long bytesRead = 0L;
    private final Object fileLock = new Object();
    private File file = null;
    /**
     * Last candidate in refreshFile and taken without an existence check.
     */
    private String fallbackPath = "";
    private String filePath = "";
    private String fileUrl = "";
    private String urlString = "";
    private TempBuffer fileInfo = null;
    private CaptureInputStream inputStream = null;
    private FrameDecoder outputHandler = null;
    private final Object outputLock = new Object();
    private String specificCharset = "ISO_IR 100";
    /**
     * Starts at 65535 and keeps that value until readDataSet or setTransferSyntaxCode stores
     * another code.
     */
    private int transferSyntaxCode = 65535;
    private String transferSyntaxUid = "";
    /**
     * True once the syntax for elements after the meta group is settled; a group 0002 tag clears
     * it.
     */
    private boolean fileMetaRead = false;
    private boolean readingFlag = false;
    private boolean writingFlag = false;
    /**
     * Pixel element left partly read at depth 4 or more; the next readDataSet resumes it before
     * reading new headers.
     */
    private DicomElement pendingElement = null;
    /**
     * Each Read flag marks that its string came from an element; the matching setter clears it so
     * an element can override the set value.
     */
    private boolean sopClassUidRead = false;
    private String sopClassUid = "";
    private boolean sopInstanceUidRead = false;
    private String sopInstanceUid = "";
    private boolean instanceNumberRead = false;
    private String instanceNumber = "";
    private boolean numberOfFramesRead = false;
    private int numberOfFrames = -1;
    private boolean seriesInstanceUidRead = false;
    private String seriesInstanceUid = "";
    private boolean modalityRead = false;
    private String modality = "";
    private boolean seriesNumberRead = false;
    private String seriesNumber = "";
    private boolean seriesDescriptionRead = false;
    private String seriesDescription = "";
    private boolean studyInstanceUidRead = false;
    private String studyInstanceUid = "";
    private boolean studyDateRead = false;
    private String studyDate = "";
    private boolean studyTimeRead = false;
    private String studyTime = "";
    private boolean studyDescriptionRead = false;
    private String studyDescription = "";
    private boolean studyIdRead = false;
    private String studyId = "";
    private boolean accessionNumberRead = false;
    private String accessionNumber = "";
    private boolean referringPhysicianRead = false;
    private String referringPhysician = "";
    private String referencedValue = "";
    private String referencedPath = "";
    private boolean patientIdRead = false;
    private String patientId = "";
    private boolean issuerOfPatientIdRead = false;
    private String issuerOfPatientId = "";
    private boolean patientNameRead = false;
    private String patientName = "";
    private boolean patientSexRead = false;
    private String patientSex = "";
    private boolean patientBirthDateRead = false;
    private String patientBirthDate = "";
    private Object userObject = null;
    /**
     * Top-level elements in read or insertion order; writeTo and the group length pass depend on
     * this order.
     */
    private Vector elements = new Vector<>();
    /**
     * Maps a tag string to the first element added with it; getElement reads only this table.
     */
    private Hashtable elementsByTag = new Hashtable<>(30);
    private Hashtable elementsByOffset = new Hashtable<>(30);
    /**
     * Its parent must be a SeriesNode; the isType predicates consult it when the SOP class UID is
     * empty.
     */
    private DicomRecord parentSequence = null;
    private Vector fileItems = new Vector<>();
    /**
     * Weak references, guarded by synchronizing on this list itself in getListeners, addListener
     * and removeListener.
     */
    private final ArrayList<WeakReference<ElementFileListener>> listeners = new ArrayList<WeakReference<ElementFileListener>>();
}
