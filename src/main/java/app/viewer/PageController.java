package app.viewer;

/*
 * Interface to establish a simple Controller contract for pages
 */
public interface PageController {
	/**
	 * Called to open the page - to get data etc
	 */
	void open();
	/**
	 * Called to refresh the state of the page
	 */
	void refresh();
	/**
	 * Called when the page is closed.
	 */
	void close();
	/**
	 * Sets a delay before the page is considered ready to go
	 * @param delayInMs
	 */
	void setDelay(long delayInMs);
	/**
	 * Pauses any interactions between the page and further actions
	 */
	void pause();
	/**
	 * Resumes activities after a pause
	 */
	void resume();
}
