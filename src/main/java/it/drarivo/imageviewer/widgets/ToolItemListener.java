/*
 * Callbacks for a ThumbnailPanel item being added, removed or changed.
 */
package it.drarivo.imageviewer.widgets;

public interface ToolItemListener {
	void itemAdded(ThumbnailPanel item);
	void itemRemoved(ThumbnailPanel item);
	void itemChanged(ThumbnailPanel item);
}
