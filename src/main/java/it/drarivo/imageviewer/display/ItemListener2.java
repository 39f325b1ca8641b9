package it.drarivo.imageviewer.display;

/**
 * Callback for items added to or removed from a display.
 */
public interface ItemListener2 {

	/**
	 * Notify an added item
	 * @param item the item
	 */
	void itemAdded(DisplayItem item);
	
	/**
	 * Notify a removed item
	 * @param item the item
	 */
	void itemRemoved(DisplayItem item);
	
	
}
