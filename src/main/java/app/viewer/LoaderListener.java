/*
 * Events DicomLoader sends about study changes, load start and pause, and messages.
 */
package app.viewer;

public interface LoaderListener {
	void onSeriesAdded(Study study);

	void onSeriesRemoved(Study study);

	void onLoadStart();

	void onLoadPause();

	void onLoaderMessage(String message);
}
