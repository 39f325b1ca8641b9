package app.viewer;

/**
 * Editor of one overlay text line, told which line was selected in the overlay editor.
 */
public interface ElementPanel {
	/**
	 * Receives the overlay text lines this panel should edit.
	 */
	public void setModel(OverlayTextLines lines);
}
