package app.viewer;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.display.ImageDisplayPanel;

/** Moves the image inside its panel by the distance the pointer is dragged. */
public class PanTool extends Tool
{
	/**
	 * -1 means no press has started a pan; a drag without one is ignored.
	 */
	protected int startX = -1;
	protected int startY = -1;
	protected int startOffsetX = 0;
	protected int startOffsetY = 0;
	
	
	public PanTool(ImageViewer viewer)
	{ super(viewer, "Pan"); }
	
	
	@Override
	public void reset()
	{
		super.reset();
		startX = -1;
		startY = -1;
	}
	
	
	@Override
	public void onPress(ImageDisplayPanel panel, int viewX, int viewY, int modifier)
	{
		updateTarget(panel);
		startX = viewX;
		startY = viewY;
		startOffsetX = panel.getOffsetX();
		startOffsetY = panel.getOffsetY();
		cursor = EditTool.moveCursor;
	}
	
	
	@Override
	public void onDrag(ImageDisplayPanel panel, int viewX, int viewY, int modifier)
	{
		if (updateTarget(panel) || (startX < 0)) return;
		
		// a moved image no longer follows the panel size
		panel.setFitToPanel(false);
		// New offset is the offset at the press plus the pointer's movement: offset 10, press at x
		// 100, pointer at 130 gives 40.
		panel.setOffset(startOffsetX + viewX - startX, startOffsetY + viewY - startY);
	}
	
	
	@Override
	public void onRelease(ImageDisplayPanel panel, int viewX, int viewY, int modifier)
	{
		startX = -1;
		startY = -1;
		cursor = getDefaultCursor();
	}
}
