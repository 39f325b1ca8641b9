/*
 * Turns loaded DICOM objects into viewer items and keeps them in five registries, each of which
 * receives this instance when constructed. dispatchObject tests an object's type in a fixed order
 * and hands it to at most one registry. Image branches build frame 0 from a decoder stored on the
 * object itself, and the method then strips the Pixel Data element. getCachedObject hands out
 * per-key objects held only weakly and purges dead entries every thousandth call. clearCaches
 * removes one study from all five registries.
 */
package app.viewer;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;

public class StudySource {
    private final ImageTreeModel primaryQueue;
    private final ItemRegistry storeQueue;
    private final KeyObjectRegistry findQueue;
    private final ListenerRegistry moveQueue;
    private final ObservationRegistry getQueue;
    private long lastPurgeCount = 0;
    private final HashMap<String, WeakReference<Object>> referenceCache = new HashMap();

    /**
     * Each registry receives this while the constructor is still running, so during its own
     * construction it sees the queues created after it as null.
     */
    public StudySource() {
        this.primaryQueue = new ImageTreeModel(this);
        this.storeQueue = new ItemRegistry(this);
        this.findQueue = new KeyObjectRegistry(this);
        this.moveQueue = new ListenerRegistry(this);
        this.getQueue = new ObservationRegistry(this);
    }

    /**
     * Branch order matters: an object matching several tests takes the first one, e.g. an object
     * that is both type A and of the 88.50 class becomes a presentation state. Types F and G are
     * passed over with nothing added.
     */
    public void dispatchObject(DicomObject dicomObject) throws LoadException {
        if (dicomObject.isTypeA()) {
            DicomPresentationState presentationState = new DicomPresentationState(dicomObject);
            presentationState.loadFromDataset();
            this.storeQueue.addItem(presentationState);
        } else if (dicomObject.getSopClassUidCached().equalsIgnoreCase(
                "1.2.840.10008.5.1.4.1.1.88.50")) {
            // Picked by the cached SOP class UID, compared ignoring case; getSopClassUidCached
            // must not return null here.
            ObservationGroup observationGroup = null;
            observationGroup = new ObservationGroup(dicomObject);
            observationGroup.load();
            this.getQueue.addReport(observationGroup);
        } else if (dicomObject.isTypeB()) {
            ImagingReport imagingReport = new ImagingReport(dicomObject);
            imagingReport.load();

            Object placeholder = null;
            Object secondPlaceholder = null;
            SrDocImage srDocImage;
            // The output handler is created at most once per object under its output lock, so
            // concurrent dispatches of the same object share one SrDocImage. The cast requires any
            // handler already present to be an SrDocImage.
            synchronized(dicomObject.getOutputLock()) {
                srDocImage = (SrDocImage)dicomObject.getOutputHandler();
                if (srDocImage == null) {
                    srDocImage = new SrDocImage();
                    srDocImage.setDataset(dicomObject);
                    dicomObject.setOutputHandler(srDocImage);
                }
            }

            // The image points back to the primary queue and shows frame 0. Its action result is
            // set to the loaded report, which ties the image to that report.
            DicomImage dicomImage = new DicomImage(dicomObject);
            dicomImage.setSource(this.getPrimaryQueue());
            dicomImage.setFrameIndex(0);
            dicomImage.setImage(srDocImage.decodeFrame(dicomImage));
            dicomImage.setMode(1);
            ((ResultHolder)dicomImage.getAction()).setResult(imagingReport);

            if (dicomImage != null) {
                // Registered on the object first and then in the primary queue.
                dicomObject.addFileItem(dicomImage);
            }
            if (dicomImage != null) {
                this.primaryQueue.addImage(dicomImage);
            }
        } else if (dicomObject.isTypeE()) {
            RtStructureReport rtReport = new RtStructureReport(dicomObject);
            rtReport.load();
            this.moveQueue.add(rtReport);
        } else if (!dicomObject.isTypeF() && !dicomObject.isTypeG()) {
            if (dicomObject.isTypeH()) {
                KeyObjectSelection keyObject = new KeyObjectSelection(dicomObject);
                keyObject.parseDataset();
                this.findQueue.addKeyObject(keyObject);
            } else if (dicomObject.isTypeC()) {
                Object placeholder = null;
                Object secondPlaceholder = null;
                FrameDecoder frameDecoder;
                // Same once-per-object pattern, with FrameDecoder.createDecoder choosing the
                // decoder from the object.
                synchronized(dicomObject.getOutputLock()) {
                    frameDecoder = dicomObject.getOutputHandler();
                    if (frameDecoder == null) {
                        frameDecoder = FrameDecoder.createDecoder(dicomObject);
                        frameDecoder.setDataset(dicomObject);
                        dicomObject.setOutputHandler(frameDecoder);
                    }
                }

                DicomImage dicomImage = new DicomImage(dicomObject);
                dicomImage.setSource(this.getPrimaryQueue());
                dicomImage.setFrameIndex(0);
                dicomImage.setImage(frameDecoder.decodeFrame(dicomImage));
                dicomImage.setMode(1);

                if (dicomImage != null) {
                    dicomObject.addFileItem(dicomImage);
                }
                if (dicomImage != null) {
                    this.primaryQueue.addImage(dicomImage);
                }
            } else if (dicomObject.isTypeJ() && dicomObject.getElement("7FE0,0010") == null) {
                throw new LoadException("File " + dicomObject.getUrlString()
                        + " is an image but has no Pixel Data." + " Skipping...");
            }
        }

        // Runs after any frame-0 decode above, so the pixel data is read before the element is
        // dropped; when LoadException is thrown this line is not reached.
        dicomObject.removeElement("7FE0,0010");
    }

    public ImageTreeModel getPrimaryQueue() {
        return this.primaryQueue;
    }

    public ItemRegistry getStoreQueue() {
        return this.storeQueue;
    }

    public KeyObjectRegistry getFindQueue() {
        return this.findQueue;
    }

    public ListenerRegistry getMoveQueue() {
        return this.moveQueue;
    }

    public ObservationRegistry getGetQueue() {
        return this.getQueue;
    }

    /**
     * Every call bumps the counter, and each 1000th call (1000, 2000, ...) purges dead entries
     * before the lookup. A key returns the same object only while some caller still holds it
     * strongly; once it has been collected, the next call stores and returns a new one.
     */
    public Object getCachedObject(String key) {
        Object placeholder = null;
        synchronized(this.referenceCache) {
            ++this.lastPurgeCount;
            if (this.lastPurgeCount % 1000L == 0L) {
                this.purgeStaleEntries();
            }
            WeakReference ref = (WeakReference)this.referenceCache.get(key);
            if (ref != null) {
                Object existing = ref.get();
                if (existing != null) {
                    return existing;
                }
            }

            Object newObj = new Object();
            WeakReference newRef = new WeakReference(newObj);
            this.referenceCache.put(key, newRef);
            return newObj;
        }
    }

    /**
     * Called while getCachedObject already holds this lock, and re-entering the same monitor is
     * allowed. Removing through the iterator avoids a ConcurrentModificationException.
     */
    private void purgeStaleEntries() {
        synchronized(this.referenceCache) {
            Iterator iter = this.referenceCache.keySet().iterator();

            while(iter.hasNext()) {
                String key = (String)iter.next();
                WeakReference ref = (WeakReference)this.referenceCache.get(key);
                if (ref.get() == null) {
                    iter.remove();
                }
            }

        }
    }

    /**
     * Each registry drops the study through its own removal method; nothing here checks that the
     * study was present.
     */
    public void clearCaches(String study) {
        this.getPrimaryQueue().removeItem(study);
        this.getStoreQueue().removeByName(study);
        this.getMoveQueue().removeByKey(study);
        this.getFindQueue().removeStudy(study);
        this.getGetQueue().removeReportsById(study);
    }
}
