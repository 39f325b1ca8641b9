/*
 * Adjusts the window width and level of the image under the mouse by dragging: horizontal motion
 * changes the width, vertical motion the level, and a right press restores the defaults. onPress
 * anchors the drag in view pixels, onDrag turns the motion since the last consumed position into
 * new values for the annotations helper, and updateTarget clears the anchors and makes onDrag skip
 * its first event whenever the panel changes.
 */
package app.viewer;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.display.ImageDisplayPanel;

public class WindowLevelTool extends Tool
{
	protected int startX = -1;
	protected int startY = -1;
	protected int lastX = -1;
	protected int lastY = -1;
	
	
	public WindowLevelTool(ImageViewer viewer)
	{ super(viewer, "WindowLevel"); }
	
	
	@Override
	public WindowLevelToolBase createHandler(ViewerFrame frame)
	{ return new WindowLevelPanel(frame); }
	
	
	@Override
	public void reset()
	{
		super.reset();
		startX = -1;
		startY = -1;
		lastX = -1;
		lastY = -1;
	}
	
	
	@Override
	public void onPress(ImageDisplayPanel panel, int viewX, int viewY, int modifier)
	{
		// check the instrument
		updateTarget(panel);
		
		// save the start position
		startX = viewX;
		startY = viewY;
		lastX = startX;
		lastY = startY;
		cursor = EditTool.moveCursor;
		canvas.resetOffsets();
	}
	
	
	@Override
	public void onDrag(ImageDisplayPanel panel, int viewX, int viewY, int modifier)
	{
		// check the instrument
		if (updateTarget(panel)) return;
		
		// get the viewer screen
		ViewerFrame image = canvas.getImageRenderer().getViewModel();
		
		// get the original values
		DicomImage img = canvas.getImage();
		// Motion is measured from the last position that changed a value, not from the press
		// point.
		double deltaX = ((double)(viewX - lastX));
		double deltaY = ((double)(viewY - lastY));
		double windowWidth = 0;
		double windowLevel = 0;
		// A width of 0 means the image has no window set, so the display width and height become
		// the starting width and level.
		if (img.getWindowWidth() != 0)
		{
			windowWidth = ((double)(img.getWindowWidth()));
			windowLevel = img.getWindowLevel();
		}
		else
		{
			windowWidth = (double)img.getDisplayWidth();
			windowLevel = (double)img.getDisplayHeight();
		}
		
		// update
		deltaX = (deltaX * (((double)img.getColumns())/200.0));
		deltaY = (deltaY * (((double)img.getColumns())/200.0));
		double factor = ViewerSettings.getInstance().getWinLevelSensitivityFactor();
		deltaX = deltaX * factor;
		deltaY = deltaY * factor;
		
		// check the new values
		int newWindowWidth = (int)Math.round(windowWidth + deltaX);
		int newWindowLevel = (int)Math.round(windowLevel + deltaY);
		ImageViewer.getInstance().getAnnotationsHelper().setWindowValues(image,newWindowWidth,newWindowLevel);
		// Each axis's anchor only advances when its rounded value changed, so small motions build
		// up across events instead of being lost.
		if (newWindowWidth != windowWidth) lastX = viewX;
		if (newWindowLevel != windowLevel) lastY = viewY;
	}
	
	
	@Override
	public void onRelease(ImageDisplayPanel panel, int viewX, int viewY, int modifier)
	{ cursor = EditTool.defaultCursor; }
	
	
    @Override
    public void onRightPress(ImageDisplayPanel panel, int viewX, int viewY, int modifier)
    {
		// check the instrument
		updateTarget(panel);
		
		// get the viewer screen
		ViewerFrame image = canvas.getImageRenderer().getViewModel();
		
		// reset the window level
		ImageViewer.getInstance().getAnnotationsHelper().resetWindowLevel(image);
    }
	
	
	/**
	 * Compares panel with canvas null-safely and clears the anchors when they differ, then always
	 * adopts the panel; a true result makes onDrag skip that first event.
	 */
	protected boolean updateTarget(ImageDisplayPanel panel)
	{
		boolean updated = false;
		if (ObjectUtil.equalsNullSafe(canvas,panel) == false)
		{
			startX = -1;
			startY = -1;
			lastX = -1;
			lastY = -1;
			updated = true;
		}
		canvas = panel;
		return updated;
	}

}
