/*
 * Callbacks for a DisplayComponent's listeners, each receiving the source component and an int for
 * the new frame, layout, selection or hover.
 */
package it.drarivo.imageviewer.display;

public interface DisplayComponentListener
{
	public void onFrameChanged(DisplayComponent panel, int level);
	public void onLayoutChanged(DisplayComponent panel, int layout);
	public void onFrameChangedAnimated(DisplayComponent panel, int level, boolean animate);
	public void onSelectionChanged(DisplayComponent panel, int selection);
	public void onHoverChanged(DisplayComponent panel, int selection);
}
