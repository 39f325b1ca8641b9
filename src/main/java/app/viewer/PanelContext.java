package app.viewer;

/**
 * Dialog hosting the settings pages: gives them the viewer frame and lets a long task lock its
 * buttons while it runs.
 */
public interface PanelContext {
	public ViewerFrame getViewerFrame();
	/**
	 * disableButtons and enableButtons go in pairs around a long task.
	 */
	public void disableButtons();
	public void enableButtons();
	public void showBusyCursor();
}
