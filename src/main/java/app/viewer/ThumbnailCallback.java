package app.viewer;

import java.awt.image.BufferedImage;

/**
 * Receives a thumbnail once it has been rendered.
 */
public interface ThumbnailCallback {
    /**
     * Called on the event thread, and only with a non-null thumbnail.
     */
    public void onThumbnailReady(BufferedImage thumb);
}
