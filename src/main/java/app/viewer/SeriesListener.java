/*
 * Callbacks Series fires, through weak references, on image additions and replacements and on
 * selected or cine changes.
 */
package app.viewer;

public interface SeriesListener {
    public void onImageAdded(Series series, DicomImage img);
    public void onImageReplaced(Series series, DicomImage prev, DicomImage img);
    public void onSelectedChanged(Series series, boolean value);
    public void onCineChanged(Series series, boolean value);
}
