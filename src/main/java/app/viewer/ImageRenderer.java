package app.viewer;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;

/**
 * Default renderer of image objects, used when no viewer is running: a plain black image for
 * missing images and the presentation of a DICOM context, without graphics or overlays.
 */
public class ImageRenderer {

    /**
     * Guards the lazy creation of the shared empty image.
     */
    protected final Object cacheLock = new Object();
    protected RenderedImage cachedEmptyImage = null;

    public ImageRenderer() {
    }

    /**
     * One shared 128x128 black image stands for every image that has no pixels yet.
     */
    public RenderedImage createEmptyImage(DicomImage imageObject) {
        synchronized (cacheLock) {
            if (cachedEmptyImage == null) {
                // Every caller gets this same instance, so drawing on it would change it for every
                // empty image.
                cachedEmptyImage = new BufferedImage(128, 128, BufferedImage.TYPE_3BYTE_BGR);
            }
            return cachedEmptyImage;
        }
    }

    /**
     * Applies the presentation of the context; a null context changes nothing and any exception
     * is only printed.
     */
    public void applyAttributes(DicomImage imageObject, DicomPresentationState dicomContext) {
        try {
            if (dicomContext != null) {
                imageObject.applyPresentation(dicomContext);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Structure set contours are drawn as overlay graphics, which this renderer does not have.
     */
    public void applyOverlay(DicomImage imageObject, RtStructureReport rt) {
    }

    /**
     * Marks the image with the document title of the key object selection that references it
     * (113000 "Of Interest", or a rejection title) and its modifier code; no selection clears both.
     */
    public void applyWindowing(DicomImage imageObject, KeyObjectSelection keyObject) {
        // The title and modifier codes are passed as they stand; 0 means no selection.
        imageObject.setDiskMode((keyObject != null) ? keyObject.getTitleCode() : 0);
        imageObject.setCacheState((keyObject != null) ? keyObject.getModifierCode() : 0);
    }
}
