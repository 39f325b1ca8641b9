package app.viewer;

import java.awt.image.BufferedImage;

/**
 * One exported frame: the rendered snapshot and the DICOM image it was taken from.
 */
public class ImageHolder {
    private final BufferedImage image;
    private final DicomImage frame;

    /**
     * Both references are stored as given, without copying or null checks.
     */
    public ImageHolder(BufferedImage image, DicomImage frame) {
        this.image = image;
        this.frame = frame;
    }

    public BufferedImage getImage() {
        return image;
    }

    public DicomImage getFrame() {
        return frame;
    }
}
