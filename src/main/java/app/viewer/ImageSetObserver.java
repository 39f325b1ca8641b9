/*
 * Callback contract for changes to images, series and studies; PendingChange picks one of these
 * methods per queued event.
 */
package app.viewer;

public interface ImageSetObserver {

	abstract void onNewImage(DicomImage image);

	abstract void onSeriesReady(Series series);

	abstract void onStudyReady(Study study);

	abstract void onImageRemoved(DicomImage image);

	abstract void onSeriesChanged(Series series);

	abstract void onStudyRemoved(Study study);

	abstract void onRefresh();
}
