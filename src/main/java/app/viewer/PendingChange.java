/*
 * Holds one deferred notification for an ImageSetObserver and delivers it when dispatch is called.
 * Each constructor fills one payload field (image, series or study) plus the observer and a mode,
 * and dispatch calls the observer method matching that payload and mode. Mode 2 sends onRefresh
 * whatever the payload, mode 0 sends the new or ready callback, and any other mode the removed or
 * changed one. A payload whose status is 3 is dropped without any call, and a null observer makes
 * dispatch do nothing.
 */
package app.viewer;

/**
 * PendingChange class that provides method to dispatch the corresponding event.
 */
public class PendingChange {

    /**
     * 0 selects the new or ready callback, 2 a refresh, any other value the removed or changed
     * callback.
     */
    private int mode = 0;
    private DicomImage image = null;
    private Series frame = null;
    private Study tag = null;
    private ImageSetObserver observer = null;

    public PendingChange(DicomImage image, ImageSetObserver observer, int mode) {
        this.image = image;
        this.observer = observer;
        this.mode = mode;
    }

    public PendingChange(Series frame, ImageSetObserver observer, int mode) {
        this.frame = frame;
        this.observer = observer;
        this.mode = mode;
    }

    public PendingChange(Study tag, ImageSetObserver observer, int mode) {
        this.tag = tag;
        this.observer = observer;
        this.mode = mode;
    }

    public void dispatch() {

        if (observer != null) {
            // Refresh ignores the payload, so a refresh change may carry any of the three types.
            if (mode == 2) {
                observer.onRefresh();
            }
            else {
                // Only the field set by the constructor is non-null; image is tested first, then
                // series, then study.
                if (image != null) {
                    if (image.getDataset().getStatus() == 3) {
                        return; // Do not dispatch filtered out image
                    }
                    if (mode == 0) {
                        observer.onNewImage(image);
                    }
                    else {
                        observer.onImageRemoved(image);
                    }
                }
                else if (frame != null) {
                    // The first image stands for the whole series; when it is null the series is
                    // still dispatched.
                    DicomImage sampleImage = frame.getImage(0);
                    if (sampleImage != null && sampleImage.getDataset().getStatus() == 3)
                        return; // Do not dispatch filtered out series
                    if (mode == 0) {
                        observer.onSeriesReady(frame);
                    }
                    else {
                        observer.onSeriesChanged(frame);
                    }
                }
                else if (tag != null) {
                    // For a study the status comes from its first image info rather than from an
                    // image dataset.
                    if (tag.getFirstImageInfo().getStatus() == 3)
                        return; // Do not dispatch filtered out tag
                    if (mode == 0) {
                        observer.onStudyReady(tag);
                    }
                    else {
                        observer.onStudyRemoved(tag);
                    }
                }
            }
        }
    }
}
