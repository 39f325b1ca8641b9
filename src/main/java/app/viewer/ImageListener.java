package app.viewer;

import java.awt.image.RenderedImage;

/**
 * Listener of a DicomImage, held weakly by the image and called from its fire methods.
 */
public interface ImageListener {
    /**
     * Because the image holds listeners weakly, a listener that nothing else references may be
     * collected and stop receiving calls.
     */
    public void onOpen(DicomImage img);
    public void onClose(DicomImage img);
    public void onSave(DicomImage img);
    public void onDelete(DicomImage img);
    public void onExport(DicomImage img);
    public void onPrint(DicomImage img);
    public void onSelect(DicomImage img);
    public void onRefresh(DicomImage img);
    public void onZoom(DicomImage img);
    public void onRotate(DicomImage img);
    public void onFlip(DicomImage img);
    public void onReset(DicomImage img);
    public void onClear(DicomImage img);
    /**
     * Unlike the other callbacks, this one receives two rendered images rather than a DicomImage.
     */
    public void onImagesCompared(RenderedImage image1, RenderedImage image2);
}
