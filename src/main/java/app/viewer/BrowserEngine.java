package app.viewer;

import com.teamdev.jxbrowser.engine.Engine;

/**
 * 
 * Interface for a JxBrowser engine handler
 * 
 *
 */
public interface BrowserEngine {

	/**
	 * Handler for a browser engine: onStart is called first, then onReady with the engine or
	 * onFailed.
	 */
	void onStart();
	void onFailed();
	void onReady(Engine engine);
}
