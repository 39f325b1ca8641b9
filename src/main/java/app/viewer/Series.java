/*
 * Keeps one series' images in sorted order, records which SOP instances it holds, and tells weakly
 * held listeners about added or replaced images and about changes to its selected and cine flags.
 * Images arrive through addImage, and fromImage builds a new series around its first image. A new
 * instance is inserted in order and positions are renumbered; a better copy of a known instance
 * either replaces it at once or waits in extraImages until onOpen reports it fully available. The
 * images Vector is the lock for the image list, the SOP UID set and the extra images. compareTo
 * orders series by patient, study and series keys, getBounds measures the spatial extent of the
 * slices, and the Transferable methods hand a series over as a JVM-local reference.
 */
package app.viewer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 *  Series represents a group of images within a study.
 */
public class Series implements ImageListener, Transferable, Comparable {
    private Study study =null;
    /**
     * Kept in ascending DicomImage.compareTo order by the insertion in addImage, and each
     * element's current frame equals its index here, which replaceImage relies on. Also serves as
     * the monitor for sopInstanceUids and extraImages.
     */
    private final Vector images = new Vector();
    /**
     * SOP instance UIDs of the images added through addImage, so containsInstance and findImage
     * can reject unknown instances without a scan; nothing in this class removes entries.
     */
    private final HashSet<String> sopInstanceUids = new HashSet<String>();
    /**
     * Better copies of existing instances whose state is still below 1, sorted like images,
     * waiting for onOpen to swap them in.
     */
    private final ArrayList<DicomImage> extraImages = new ArrayList<DicomImage>();
    private boolean selected =false;
    protected boolean cineFlag =false;
    private String uid;
    private String description ="";
    private String patientName ="";
    private String patientId ="";
    private String studyDate ="";
    private String studyTime ="";
    private String accessionNumber;
    /**
     * fromImage puts the study UID in sortKeyAlt and the series UID in sortKey; compareTo uses
     * them to tell whether two series share a study or series, and as tie-breakers.
     */
    private String sortKeyAlt ="";
    private String rawDate ="";
    private String studyDateText ="";
    private String studyTimeText ="";
    private String accessionText ="";
    private String modalityText ="";
    private String seriesNumberText ="";
    private String seriesDateText ="";
    private String sortKey ="";
    private int index =-1;
    /**
     * Weak references, so the series does not keep listeners alive; a listener that nothing else
     * holds is dropped silently once collected.
     */
    private final ArrayList<WeakReference<SeriesListener>> listeners = new ArrayList<WeakReference<SeriesListener>>();

    /**
     * uid comes from StringUtils.nextUniqueId, not from any dataset.
     */
    public Series(Study study, String description) {
        this.study = study;
        this.description = description;
        uid = StringUtils.nextUniqueId();
    }

    public String getUid() {
        return uid;
    }

    /**
     * Returns a snapshot taken under the listeners lock so callbacks run without it, and null
     * rather than an empty list when no live listener remains.
     */
    protected ArrayList<SeriesListener> getListeners() {
        ArrayList<SeriesListener> list = null;
        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                Iterator it = listeners.iterator();
                while (it.hasNext()) {
                    WeakReference<SeriesListener> ref = (WeakReference<SeriesListener>) it.next();
                    SeriesListener l = ref.get();
                    if (l != null) {
                        if (list == null) {
                            list = new ArrayList<SeriesListener>();
                        }
                        list.add(l);
                    } else {
                        // Prunes references whose listener has been collected.
                        it.remove();
                    }
                }
            }
        }
        return list;
    }

    /**
     * No duplicate check: adding the same listener twice makes it get every event twice.
     */
    public void addListener(SeriesListener l) {
        synchronized(listeners) {
            listeners.add(new WeakReference<SeriesListener>(l));
        }
    }

    /**
     * Removes only the first live entry equal to l, pruning cleared references met before it;
     * later duplicates stay.
     */
    public void removeListener(SeriesListener l) {
        synchronized(listeners) {
            if (!listeners.isEmpty()) {
                Iterator it = listeners.iterator();
                while (it.hasNext()) {
                    WeakReference<SeriesListener> ref = (WeakReference<SeriesListener>) it.next();
                    SeriesListener ll = ref.get();
                    if (ll != null) {
                        if (ll.equals(l)) {
                            it.remove();
                            return;
                        }
                    } else {
                        it.remove();
                    }
                }
            }
        }
    }

    /**
     * Iterates the snapshot, so a listener may add or remove listeners during its callback; the
     * null check covers the case of no listeners.
     */
    public void fireImageAdded(DicomImage img) {
        ArrayList<SeriesListener> list = getListeners();
        for (int i = 0; list != null && i < list.size(); i++) {
            list.get(i).onImageAdded(this, img);
        }
    }

    public void fireImageReplaced(DicomImage oldImage, DicomImage newImage) {
        ArrayList<SeriesListener> list = getListeners();
        for (int i = 0; list != null && i < list.size(); i++) {
            list.get(i).onImageReplaced(this, oldImage, newImage);
        }
    }

    /**
     * Reached from setSelected, which addImage calls while holding the images lock, so a listener
     * may run with that lock held.
     */
    public void fireSelectedChanged(boolean newValue) {
        ArrayList<SeriesListener> list = getListeners();
        for (int i = 0; list != null && i < list.size(); i++) {
            list.get(i).onSelectedChanged(this, newValue);
        }
    }

    public void fireCineChanged(boolean newValue) {
        ArrayList<SeriesListener> list = getListeners();
        for (int i = 0; list != null && i < list.size(); i++) {
            list.get(i).onCineChanged(this, newValue);
        }
    }

    public Study getStudy() {
        return study;
    }

    /**
     * Returns null when the image has no dataset; otherwise the new series gets its metadata from
     * the dataset's cached fields.
     */
    public static Series fromImage(Study study, DicomImage img) {
        DicomObject ds = img.getDataset();
        Series serie = null;
        String name;
        if (ds == null) {
            return null;
        }

        // Built as formatted patient name, two spaces, a bar, two spaces, then series description
        // and "(# number, modality)", e.g. "<name>  |  Chest (# 3, CT)".
        name = PersonNameValue.formatPersonName(ds.getPatientNameCached())+"  |  "+ds.getSeriesDescriptionCached()+" (# "+ds.getSeriesNumberCached()+", "+ds.getModalityCached()+")";

        serie = new Series(study,name);
        serie.setPatientName(ds.getPatientNameCached());
        serie.setPatientId(ds.getPatientIdCached());
        serie.setStudyDate(ds.getIssuerOfPatientIdCached());
        serie.setStudyTime(ds.getPatientBirthCached());
        serie.setAccessionNumber(ds.getPatientSexCached());
        // The fields compareTo reads are filled here: rawDate gets the study date, studyDateText
        // the study time, sortKeyAlt the study UID, sortKey the series UID, studyTimeText the
        // series number, seriesNumberText the series date and seriesDateText the series time.
        serie.setRawDate(ds.getStudyDateCached());
        serie.setStudyDateText(ds.getStudyTimeCached());
        serie.setSortKeyAlt(ds.getStudyUidCached());
        serie.setSortKey(ds.getSeriesUidCached());
        serie.setStudyTimeText(ds.getSeriesNumberCached());
        serie.setAccessionText(ds.getModalityCached());
        serie.setModalityText(ds.getSeriesDescriptionCached());
        serie.setSeriesNumberText(ds.getSeriesDateSimple());
        serie.setSeriesDateText(ds.getSeriesTimeSimple2());

        // Events are off because a brand-new series has no listeners yet; the image is still
        // inserted, numbered and its UID registered.
        serie.addImage(img, false);
        return serie;
    }

    @Override
    public String toString() {
        // getStudyTime returns studyTimeText, so a series made by fromImage with series number 3
        // and 20 images prints "Se #3 [20 images]".
        return "Se #"+ getStudyTime() + " ["+getImageCount()+" images]";
    }

    @Override
    public int compareTo(Object obj) {
        // A non-Series argument always yields -1, whichever side it is on.
        if (!(obj instanceof Series)) {
            return -1;
        }

        Series mine =this;
        Series other = (Series)obj;
        int mp = 0;
        int tmp;

        // The patient level is consulted only when IDs differ: formatted names decide first, and
        // the ID separates different patients with the same name.
        if (mine.patientId.equals(other.patientId)==false) {
            tmp = PersonNameValue.formatPersonName(mine.patientName).compareTo(PersonNameValue.formatPersonName(other.patientName));
            if (tmp != 0) {
                return tmp;
            }

            mp = mine.patientId.compareTo(other.patientId);
            if (mp != 0) { return mp; }
        }

        // The study level is used only when study UIDs differ; formatted date and time are joined
        // with "-" and compared as strings, then the UID breaks ties.
        if (mine.sortKeyAlt.equals(other.sortKeyAlt)==false) {
            // date & time
            tmp = (DateValue.formatDate(mine.rawDate,0)+"-"+TimeElement.formatTime(mine.studyDateText)).compareTo(DateValue.formatDate(other.getPatientId(),0)+"-"+TimeElement.formatTime(other.getStudyDate()));
            if (tmp != 0) {
                return tmp;
            }

            mp = mine.sortKeyAlt.compareTo(other.sortKeyAlt);
            if (mp != 0) { return mp; }
        }

        // The series level is used only when series UIDs differ; studyTimeText is trimmed and
        // parsed, and blank or non-numeric text counts as 0.
        if (mine.sortKey.equals(other.sortKey) ==false) {
            int acqNumber1 = 0;
            try {
                acqNumber1 = Integer.parseInt(mine.studyTimeText.trim());
            } catch (Exception e) {}

            int acqNumber2 = 0;
            try {
                acqNumber2 = Integer.parseInt(other.getStudyTime().trim());
            } catch (Exception e) {}

            // A receive count of exactly 1 compares seriesNumberText and seriesDateText before the
            // parsed number; any other count compares the number first.
            if (ImplementationIdentity.getInstance().getReceiveCount() ==1) {
                tmp = mine.seriesNumberText.compareTo(other.getSeriesNumber());
                if (tmp != 0) {
                    return tmp;
                }

                tmp = mine.seriesDateText.compareTo(other.getSeriesDate());
                if (tmp != 0) {
                    return tmp;
                }

                if (acqNumber1 > acqNumber2) { tmp =  1; }
                else if (acqNumber1 < acqNumber2) { tmp = -1; }
                else { tmp = 0; }
                if (tmp != 0) {
                    return tmp;
                }
            } else {
                // The numeric test is why the text is parsed: "9" versus "10" gives -1 here, while
                // a string comparison would put "10" first.
                if (acqNumber1 > acqNumber2) { tmp =  1; }
                else if (acqNumber1 < acqNumber2) { tmp = -1; }
                else { tmp = 0; }
                if (tmp != 0) {
                    return tmp;
                }

                tmp = mine.seriesNumberText.compareTo(other.getSeriesNumber());
                if (tmp != 0) {
                    return tmp;
                }

                tmp = mine.seriesDateText.compareTo(other.getSeriesDate());
                if (tmp != 0) {
                    return tmp;
                }
            }

            // Series UID as the last series-level tie-breaker.
            mp = mine.sortKey.compareTo(other.getSortKey());
            if (mp != 0) { return mp; }
        }

        // Final tie-breakers use the first image of each series; when either series is empty they
        // are skipped and the result is 0.
        if (mine.getImageCount() >0 && other.getImageCount() >0) {
            DicomObject dso1 = mine.getImage(0).getDataset();
            DicomObject dso2 = other.getImage(0).getDataset();

            String i1 = dso1.getStudyIdCached().trim();
            String i2 = dso2.getStudyIdCached().trim();

            // Study IDs compare numerically, a blank ID sorts before a non-blank one, and
            // non-numeric IDs parse as 0; e.g. "" against "5" gives -1, "12" against "7" gives 1.
            if (i1.length() >0 && i2.length() >0) {
                int acqNumber1 = 0;
                try {
                    acqNumber1 = Integer.parseInt(i1);
                } catch (Exception e) {}

                int acqNumber2 = 0;
                try {
                    acqNumber2 = Integer.parseInt(i2);
                } catch (Exception e) {}

                if (acqNumber1 > acqNumber2) {
                    mp = 1;
                } else if (acqNumber1 < acqNumber2) {
                    mp = -1;
                }
            } else if (i1.length() ==0 && i2.length() >0) {
                mp = -1;
            } else if (i2.length() ==0 && i1.length() >0) {
                mp = 1;
            }
            if (mp != 0) { return mp; }

            // When the study IDs tie, the first images' SOP instance UIDs decide as strings.
            mp = dso1.getSopInstanceUidCached().compareTo(dso2.getSopInstanceUidCached());
        }

        return mp;
    }

    /**
     * img must have a dataset, since its SOP UID is read first; returns the stored element that
     * both compares equal to and equals img, or null.
     */
    public DicomImage findImage(DicomImage img) {
        DicomImage next = null;
        synchronized (images) {
            if (containsInstance(img.getDataset()) == false) {
                return null;
            }

            for (int i = getImageCount() - 1; i >= 0; i--) {
                next = (DicomImage) images.elementAt(i);
                final int c = next.compareTo(img);
                // Scanning from the end of an ascending list, once an element sorts below img, no
                // earlier element can match, so the search stops.
                if (c < 0) {
                    return null;
                } else if (c == 0 && next.equals(img)) {
                    return next;
                }
            }
            return null;
        }
    }

    /**
     * Reads the UID set under the images lock, since addImage writes it under that lock.
     */
    public boolean containsInstance(DicomObject ds) {
        synchronized (images) {
            final String sopInstanceUid = ds.getSopInstanceUidCached();
            if (sopInstanceUids.contains(sopInstanceUid)) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Checks the UID set first and scans the images back to front only on a hit; images without a
     * dataset are skipped.
     */
    public DicomObject findInstance(String sopInstanceUid) {
        synchronized (images) {
            if (sopInstanceUids.contains(sopInstanceUid)) {
                for (int i = getImageCount() - 1; i >= 0; i--) {
                    final DicomImage img = (DicomImage)images.elementAt(i);
                    final DicomObject ds = img.getDataset();
                    if (ds != null && ds.getSopInstanceUidCached().equals(sopInstanceUid)) {
                        return ds;
                    }
                }
            }
            return null;
        }
    }

    /**
     * True on the first dataset found with isPrivateDataWritable; images without a dataset are
     * skipped.
     */
    public boolean hasFlaggedImage() {
        synchronized (images) {
            for (int i = getImageCount() - 1; i >= 0; i--) {
                final DicomImage img = (DicomImage)images.elementAt(i);
                final DicomObject ds = img.getDataset();
                if (ds != null) {
                    if (ds.isPrivateDataWritable()) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * True when every image has state 1 or more; an empty series returns true.
     */
    public boolean allImagesSelected() {
        synchronized (images) {
            for (int i = getImageCount() - 1; i >= 0; i--) {
                final DicomImage img = (DicomImage)images.elementAt(i);
                if (img.getState() < 1) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Like allImagesSelected but each image's action must also be a ResultHolder; an empty series
     * returns true.
     */
    public boolean allImagesOfType() {
        synchronized (images) {
            for (int i = getImageCount() - 1; i >= 0; i--) {
                final DicomImage img = (DicomImage)images.elementAt(i);
                if (img.getState() < 1 || (img.getAction() instanceof ResultHolder) == false) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Called by addImage while it holds the images lock.
     */
    private void registerSop(DicomObject ds) {
        final String sopInstanceUid = ds.getSopInstanceUidCached();
        sopInstanceUids.add(sopInstanceUid);
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Fires only when the value actually changes, so setting the same value twice notifies once.
     */
    public void setSelected(boolean b) {
        if (selected != b) {
            selected = b;
            fireSelectedChanged(selected);
        }
    }

    public boolean hasCine() {
        return cineFlag;
    }

    /**
     * Same change-only rule as setSelected; addImage calls it under the images lock.
     */
    public void setCine(boolean b) {
        if (cineFlag != b) {
            cineFlag = b;
            fireCineChanged(cineFlag);
        }
    }

    public int getImageCount() {
        if (images == null) {
            return 0;
        } else {
            return images.size();
        }
    }

    /**
     * Counts images whose state is 1 or more, the same threshold used by allImagesSelected.
     */
    public int countWithFrames() {
        int tot = 0;
        for (int j = 0; j < images.size(); j++) {
            DicomImage img = (DicomImage)images.get(j);
            if (img.getState() >= 1) {
                tot++;
            }
        }
        return tot;
    }

    /**
     * Returns the index of this series, -1 until it is set.
     */
    public int getIndex() {
        return index;
    }

    /**
     * Returns the description.
     *
     * @return String
     */
    public String getDescription() {
        return description;
    }

    public void setSortKey(String sortKey) {
        this.sortKey = sortKey;
    }

    public void setSortKeyAlt(String sortKey) {
        this.sortKeyAlt = sortKey;
    }

    public String getSortKey() {
        return sortKey;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void refreshImages() {
        synchronized (images) {
            for (int i = getImageCount() - 1; i >= 0; i--) {
                ((DicomImage)images.elementAt(i)).resetView();
            }
        }
    }

    /**
     * Copies under the lock, so the target gets a consistent snapshot in sorted order.
     */
    public void addAllImages(List targetList) {
        synchronized (images) {
            targetList.addAll(images);
        }
    }

    /**
     * True when the series belongs to a de-identified study.
     */
    public boolean isDeidentified() {
        return study != null && study.isDeidentified();
    }

    /**
     * Resets the view of every image of the series.
     */
    public void resetImages() {
        synchronized (images) {
            for (int j = 0; j < getImageCount(); j++) {
                ((DicomImage)images.elementAt(j)).resetView();
            }
        }
    }

    /**
     * Adds the available images in this series whose dataset is of type B to the target list.
     */
    public void collectDisplayable(List targetList) {
        // Keeps images with state 1 or more whose dataset isTypeB, in ascending order.
        synchronized (images) {
            final int n = getImageCount();
            for (int j = 0; j < n; j++) {
                final DicomImage img = (DicomImage)images.elementAt(j);
                final DicomObject dso = img.getDataset();
                if (img.getState() >= 1 && dso.isTypeB()) {
                    targetList.add(img);
                }
            }
        }
    }

    /**
     * Adds the images in this series that the presentation state applies to to the target list.
     */
    public void collectMatching(DicomPresentationState dps, List targetList) {
        synchronized(images) {
            // Walks back to front, so matches are appended last to first, the reverse of
            // collectDisplayable and collectAvailable.
            for (int j = getImageCount() - 1; j >= 0; j--) {
                final DicomImage orig = (DicomImage)images.elementAt(j);
                if (dps.appliesTo(orig)) {
                    targetList.add(orig);
                }
            }
        }
    }

    /**
     * Adds all disk-backed images in this series to the target list.
     */
    public void collectAvailable(List targetList) {
        synchronized (images) {
            final int n = getImageCount();
            for (int j = 0; j < n; j++) {
                final DicomImage img = (DicomImage)images.elementAt(j);
                if (img.isDiskBacked()) {
                    targetList.add(img);
                }
            }
        }
    }

    /**
     * Returns the image the series keeps for this instance: the stored one, the new one after an
     * immediate swap, or the new one when the instance is new.
     */
    public DicomImage addImage(DicomImage img, boolean fireEvents) {
        DicomImage orig = findImage(img);
        if (orig != null) {
            // A lossy or buffered image can be replaced by the new one.
            final DicomObject origDs = orig.getDataset();
            final DicomObject ds = img.getDataset();
            // The new copy wins when the old one is lossy and the new one is not, or the old
            // storage mode is 0 and the new one is not; two lossless copies with storage mode 2
            // keep the old one.
            if ((orig.isLossy() && img.isLossy() == false) || (origDs.getStorageMode() == 0 && ds.getStorageMode() != 0)) {
                if (img.getState() < 1) {
                    // Temporarily add as an extra image, to keep track when it's fully available.
                    img.addListener(this);
                    addExtraImage(img);
                } else {
                    // It's already fully available.
                    replaceImage(orig, img, false);
                    // orig now names the kept image, so the status update and events below act on
                    // it.
                    orig = img;
                }
            }
            // Always update the status.
            orig.getDataset().setStatus(ds.getStatus());
            // For a known instance only the viewer hears of it; study and series listeners are not
            // notified.
            if (fireEvents) {
                if (study != null && study.getViewer() != null) {
                    study.getViewer().fireImageAdded(orig);
                }
            }
            return orig;
        } else {
            final DicomObject ds = img.getDataset();

            // New images
            img.setSeries(this);
            synchronized (images) {
                // Inserts after the last element that sorts below img; with ranks [1,2,2,3] and
                // img of rank 2 the scan stops at index 0 and img goes to index 1, before the
                // equal ones, and to 0 when nothing sorts below it.
                int insertIndex = 0;
                int n = getImageCount();
                for (int j = n - 1; j >= 0; j--) {
                    final DicomImage next = (DicomImage)images.elementAt(j);
                    if (next.compareTo(img) < 0) {
                        insertIndex = j + 1;
                        break;
                    }
                }

                images.add(insertIndex, img);
                n++;
                // Every element from insertIndex on moved one place, so their current frames are
                // renumbered to keep current frame equal to index.
                for (int i = insertIndex; i < n; i++) {
                    final DicomImage next = (DicomImage)images.elementAt(i);
                    next.setCurrentFrame(i);
                }

                // Selection and cine detection run only the first time a SOP UID is seen.
                if (containsInstance(ds) == false) {
                    registerSop(ds);

                    // Any dataset with more than one frame selects the series.
                    if (!isSelected() && ds.getNumberOfFrames() > 1) {
                        // Cine image found, so mark this series as selected.
                        setSelected(true);
                    }

                    if (!hasCine()) {
                        // Do not mark MPEG content as cine
                        if (ds.getFrameTime() > 0.0d && !TransferSyntax.isMpeg(ds.getTransferSyntaxCode())) {
                            setCine(true);
                        } else if (ds.isTypeI()) {
                            // Multi-frame type I images also count as cine.
                            if (ds.getNumberOfFrames() > 1) {
                                setCine(true);
                            }
                        }
                    }
                }
            }
            // Events fire after the lock is released: the viewer gets a remove and then an add for
            // img, then the study, then this series' listeners.
            if (fireEvents) {
                if (study != null && study.getViewer() != null) {
                    study.getViewer().fireImageRemoved(img);
                    study.getViewer().fireImageAdded(img);
                }
                if (study != null) {
                    study.notifyImageAdded(img);
                }
                fireImageAdded(img);
            }
            return img;
        }
    }

    /**
     * Uses the same insertion rule as addImage but neither renumbers nor registers the SOP UID;
     * the list is changed under the images lock.
     */
    public DicomImage addExtraImage(DicomImage img) {
        synchronized (images) {
            img.setSeries(this);
            int insertIndex = 0;
            int n = extraImages.size();
            for (int j = n - 1; j >= 0; j--) {
                final DicomImage next = (DicomImage)extraImages.get(j);
               if (next.compareTo(img) < 0) {
                    insertIndex = j + 1;
                    break;
                }
            }
            extraImages.add(insertIndex, img);
            return img;
        }
    }

    /**
     * Puts newImage at origImage's current frame, so origImage must still sit at that index;
     * closeExtraImage is true when called from onOpen, which also drops newImage from extraImages.
     */
    public void replaceImage(DicomImage origImage, DicomImage newImage, boolean closeExtraImage) {
        synchronized (images) {
            newImage.setSeries(this);
            newImage.setCurrentFrame(origImage.getCurrentFrame());
            images.setElementAt(newImage, origImage.getCurrentFrame());
            if (closeExtraImage) {
                extraImages.remove(newImage);
            }
        }
        // Fired after the lock is released.
        fireImageReplaced(origImage, newImage);
    }

    /**
     * Returns the Vector itself, which is also this class's lock, so callers that iterate it can
     * synchronize on it for the same consistency.
     */
    public Vector getImages() {
        return images;
    }

    /**
     * Out-of-range indexes give null instead of an exception.
     */
    public DicomImage getImage(int i) {
        if (i < 0 || i >= images.size()) {
            return null;
        }
        return (DicomImage) images.elementAt(i);
    }

    /**
     * Collects the distinct datasets in image order into a new queue and then calls assignSlots on
     * it with fixed arguments.
     */
    public ItemQueue toSeriesList(boolean setStorableOnly) {
        ItemQueue storableList = new ItemQueue();
        DicomImage img;
        DicomObject dso;
        for (int i = 0; i < images.size(); i++) {
            img = (DicomImage) images.elementAt(i);
            dso = img.getDataset();
            // Without setStorableOnly every non-null dataset is taken; with it, datasets with
            // storage mode 1 are left out.
            if (dso != null && (setStorableOnly==false || (setStorableOnly && dso.getStorageMode() != 1))
                    && storableList.contains(dso)==false) {
                storableList.add(dso);
            }
        }
        storableList.assignSlots(1000, 1001, 1);
        return storableList;
    }

    public String getPatientName() {
        return patientName;
    }

    public String getPatientId() {
        return rawDate;
    }

    public String getStudyDate() {
        return studyDateText;
    }

    public String getStudyTime() {
        return studyTimeText;
    }

    public String getAccessionNumber() {
        return accessionText;
    }

    public String getModality() {
        return modalityText;
    }

    public String getSeriesNumber() {
        return seriesNumberText;
    }

    public String getSeriesDate() {
        return seriesDateText;
    }

    public void setPatientName(String patientName) {
        this.patientName = patientName;
    }

    public void setPatientId(String patientId) {
        this.patientId = patientId;
    }

    public void setStudyDate(String studyDate) {
        this.studyDate = studyDate;
    }

    public void setStudyTime(String studyTime) {
        this.studyTime = studyTime;
    }

    public void setAccessionNumber(String accessionNumber) {
        this.accessionNumber = accessionNumber;
    }

    public void setModalityText(String accessionNumber) {
        this.modalityText = accessionNumber;
    }

    public void setSeriesNumberText(String accessionNumber) {
        this.seriesNumberText = accessionNumber;
    }

    public void setSeriesDateText(String accessionNumber) {
        this.seriesDateText = accessionNumber;
    }

    public void setRawDate(String accessionNumber) {
        this.rawDate = accessionNumber;
    }

    public void setStudyDateText(String accessionNumber) {
        this.studyDateText = accessionNumber;
    }

    public void setStudyTimeText(String accessionNumber) {
        this.studyTimeText = accessionNumber;
    }

    public void setAccessionText(String accessionNumber) {
        this.accessionText = accessionNumber;
    }

    /**
     * Returns {xmin, xmax, ymin, ymax, zmin, zmax} over the four corners of every image; an empty
     * series leaves each min at Double.MAX_VALUE and each max at -Double.MAX_VALUE.
     */
    public double[] getBounds() {
        double rs_min, rs_max;
        double cs_min, cs_max;
        double ss_min, ss_max;
        double rs_x, rs_y, rs_z;
        double cs_x, cs_y, cs_z;
        double tlhc_x, tlhc_y, tlhc_z;
        double x1, y1, z1;

        double x2_col, y2_col, z2_col;
        double x2, y2, z2;

        int rowCount, colCount;
        double rs_len, cs_len;

        rs_min = Double.MAX_VALUE;  rs_max = -Double.MAX_VALUE;
        cs_min = Double.MAX_VALUE;  cs_max = -Double.MAX_VALUE;
        ss_min = Double.MAX_VALUE;  ss_max = -Double.MAX_VALUE;

        for (int j=0; j<this.getImageCount(); j++) {
            final DicomImage img = this.getImage(j);
            final DicomObject dso = img.getDataset();
            colCount = dso.getColumns();
            rowCount = dso.getRows();

            // E.g. 512 rows at spacing 0.5 gives 511 * 0.5 = 255.5 along the row direction.
            rs_len = (rowCount  -1) * img.getPixelSpacingX(0, 0);
            cs_len = (colCount -1) * img.getPixelSpacingY(0, 0);

            // row direction
            rs_x = img.getRowX(); rs_y = img.getRowY(); rs_z = img.getRowZ();

            // column direction
            cs_x = img.getColX(); cs_y = img.getColY(); cs_z = img.getColZ();

            // Corner position the other corners are measured from
            tlhc_x = img.getCenterX(); tlhc_y = img.getCenterY(); tlhc_z = img.getCenterZ();

            // The other three corners of the slice
            x1 = tlhc_x + (cs_len * cs_x); y1 = tlhc_y + (cs_len * cs_y);
            z1 = tlhc_z + (cs_len * cs_z);

            x2_col = tlhc_x + (rs_len * rs_x); y2_col = tlhc_y + (rs_len * rs_y);
            z2_col = tlhc_z + (rs_len * rs_z);

            x2 = x2_col + (cs_len * cs_x); y2 = y2_col + (cs_len * cs_y);
            z2 = z2_col + (cs_len * cs_z);

            // rs_min and rs_max gather x, cs_min and cs_max y, ss_min and ss_max z of the corners.
            rs_min = Math.min(rs_min, tlhc_x); rs_min = Math.min(rs_min, x1);
            rs_min = Math.min(rs_min, x2_col); rs_min = Math.min(rs_min, x2);

            rs_max = Math.max(rs_max, tlhc_x); rs_max = Math.max(rs_max, x1);
            rs_max = Math.max(rs_max, x2_col); rs_max = Math.max(rs_max, x2);

            cs_min = Math.min(cs_min, tlhc_y); cs_min = Math.min(cs_min, y1);
            cs_min = Math.min(cs_min, y2_col); cs_min = Math.min(cs_min, y2);

            cs_max = Math.max(cs_max, tlhc_y); cs_max = Math.max(cs_max, y1);
            cs_max = Math.max(cs_max, y2_col); cs_max = Math.max(cs_max, y2);

            ss_min = Math.min(ss_min, tlhc_z); ss_min = Math.min(ss_min, z1);
            ss_min = Math.min(ss_min, z2_col); ss_min = Math.min(ss_min, z2);

            ss_max = Math.max(ss_max, tlhc_z); ss_max = Math.max(ss_max, z1);
            ss_max = Math.max(ss_max, z2_col); ss_max = Math.max(ss_max, z2);
        }

        final double[] bounds = new double[6];
        bounds[0] = rs_min;
        bounds[1] = rs_max;
        bounds[2] = cs_min;
        bounds[3] = cs_max;
        bounds[4] = ss_min;
        bounds[5] = ss_max;

        return bounds;
    }

    @Override
    public Object getTransferData(DataFlavor F) throws UnsupportedFlavorException, IOException {
        // Accepts only a flavor whose representation class is exactly Series and hands back this
        // same object.
        if (F.getRepresentationClass() != null && F.getRepresentationClass().equals(this.getClass())) {
            return this;
        }
        throw new UnsupportedFlavorException(F);
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        // An empty array means createDataFlavor failed.
        DataFlavor df = Series.createDataFlavor();

        DataFlavor[] flavors;
        if (df !=null) {
            flavors = new DataFlavor[] { df };
        } else {
            flavors = new DataFlavor[0];
        }

        return flavors;
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor F) {
        if (F.getRepresentationClass() != null && F.getRepresentationClass().equals(this.getClass())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The JVM-local objectref MIME type makes a transfer pass this reference within the same JVM;
     * if the DataFlavor constructor fails, the stack trace is printed and null is returned.
     */
    public static DataFlavor createDataFlavor() {
        DataFlavor dataFlavor =null;
        try {
            String mimeType = "application/x-java-jvm-local-objectref;class="+Series.class.getName();
            dataFlavor = new DataFlavor(mimeType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataFlavor;
    }

    /**
     * Called by image when it's newly available.
     * @param img the image
     */
    @Override
    public void onOpen(DicomImage img) {
        // Reacts only once the image reaches state 1; in any other state the series stays
        // registered.
        if (img.getState() == 1) {
            final DicomImage orig = findImage(img);
            if (orig != null) {
                // Replace the older copy?
                final DicomObject origDs = orig.getDataset();
                final DicomObject ds = img.getDataset();
                // Repeats the replacement test from addImage; when it holds, the parked copy takes
                // the old one's place and leaves extraImages.
                if ((orig.isLossy() && img.isLossy() == false) || (origDs.getStorageMode() == 0 && ds.getStorageMode() != 0)) {
                    replaceImage(orig, img, true);
                }
            }
            // Stops listening after state 1 whether or not a swap happened.
            img.removeListener(this);
        }
    }

    @Override
    public void onClose(DicomImage img) {
        // Ignore
    }

    /**
     * The remaining ImageListener callbacks do nothing; only onOpen matters here.
     */
    @Override
    public void onSave(DicomImage img) {
    }

    @Override
    public void onDelete(DicomImage img) {
    }

    @Override
    public void onExport(DicomImage img) {
    }

    @Override
    public void onPrint(DicomImage img) {
    }

    @Override
    public void onSelect(DicomImage img) {
    }

    @Override
    public void onRefresh(DicomImage img) {
    }

    @Override
    public void onZoom(DicomImage img) {
    }

    @Override
    public void onRotate(DicomImage img) {
    }

    @Override
    public void onFlip(DicomImage img) {
    }

    @Override
    public void onReset(DicomImage img) {
    }

    @Override
    public void onClear(DicomImage img) {
    }

    @Override
    public void onImagesCompared(RenderedImage image1, RenderedImage image2) {
    }

}
