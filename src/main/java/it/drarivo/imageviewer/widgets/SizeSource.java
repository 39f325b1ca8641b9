package it.drarivo.imageviewer.widgets;

/**
 * Supplies the current rows and columns that a size grid starts from.
 */
public interface SizeSource {
	/**
	 * Read only when the layout is built; later changes do not reach the grid.
	 */
	public int getRows();

	public int getColumns();
}
