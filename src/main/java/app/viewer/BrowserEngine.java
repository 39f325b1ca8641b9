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
	 * Handler for a browser engine, which it receives through attach.
	 */
	void start();
	void stop();
	void attach(Engine engine);
}
