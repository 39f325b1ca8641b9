package it.drarivo.imageviewer.widgets;

/**
 * Told when a rows by columns size has been picked in a size grid.
 */
public interface SizeSelectionListener {
	/**
	 * Called after the grid has stored the size, closed its menu and run its action.
	 */
	public void onSizeSelected(int rows, int columns);
}
