/*
 * Callback for a zoom change, receiving the BrowserEngineManager and a zoom value.
 */
package app.viewer;

public interface ZoomChangeListener {

	public void zoomChanged(BrowserEngineManager browser, double zoom);

	
}
