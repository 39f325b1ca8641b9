/*
 * Scrolls through the slices of the image under the mouse. A vertical drag or a wheel step moves
 * forward or back through the stack, or steps the movie when one is playing or paused; on an MPR
 * panel it moves the slice by voxels instead. Each handler first calls updateTarget, which records
 * the panel as canvas and clears the tracked positions when the panel changes. onPress anchors the
 * drag, onDrag consumes it in quarter-pixel steps, onRelease restores the cursor, and a right
 * press syncs the other views to this one.
 */
package app.viewer;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.display.ImageDisplayPanel;
import it.drarivo.imageviewer.display.ImageDisplayPanel2;
import it.drarivo.imageviewer.display.MprDisplayPanel;
import it.drarivo.imageviewer.display.MultiImagePanel;
import it.drarivo.imageviewer.display.DisplayItem;

public class SelectStackTool extends Tool
{
	/**
	 * Drag anchor and last consumed position in view pixels; -1 means no drag is under way, as set
	 * by reset and by updateTarget on a panel change.
	 */
	protected int startX = -1;
	protected int startY = -1;
	protected int lastX = -1;
	protected int lastY = -1;
	
	
	public SelectStackTool(ImageViewer viewer)
	{
		super(viewer, "SelectStack");
		// Turns on the inherited wheelEnabled flag, which the other tools here leave unset; onMove
		// handles the wheel steps.
		wheelEnabled = true;
	}
	
	
	@Override
	public WindowLevelToolBase createHandler(ViewerFrame frame)
	{ return new SelectStackInfoPanelAlt(frame); }
	
	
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
		
		// handle link selection
		if (InteractionTool.pickShape(this,panel,viewX,viewY,modifier)) return;
		
		// save the start position
		startX = viewX;
		// Both the start and the last position are anchored at the press point, so the first drag
		// measures its delta from here; if pickShape took the press, no anchor is saved.
		startY = viewY;
		lastX = startX;
		lastY = startY;
		// The vertical resize cursor shows that the drag scrolls along the stack.
		cursor = EditTool.resizeNCursor;
		canvas.resetOffsets();
	}
	
	
	@Override
	public void onDrag(ImageDisplayPanel panel, int viewX, int viewY, int modifier)
	{
		// check the instrument
		if (updateTarget(panel)) return;
		
		// Every 4 view pixels of vertical drag make one step, and integer division truncates
		// toward zero: a move of 7 pixels down gives 1, and a move of 3 pixels up gives 0.
		int deltaY = (int)((viewY-lastY)/4);
		// Stack panels step images or movie frames, while MPR panels move the slice by -deltaY
		// voxels, so the MPR direction is the opposite of the stack's forward step.
		if (canvas instanceof ImageDisplayPanel2)
		{
			// get the study panel
			MultiImagePanel display = ((ImageDisplayPanel2)canvas).getDisplayState();
			DisplayItem panelStudy = display.getStudyPanel();
			
			// step forward
			if (deltaY > 0)
			{
				// While the study panel's movie is playing or paused, the step advances the movie
				// frame instead of the displayed image.
				if (panelStudy.isMoviePlaying() || panelStudy.isMoviePaused())
				{
					if (panelStudy != null) panelStudy.stepMovie(deltaY,false);
				}
				else
				{ display.stepForward(((ImageDisplayPanel2)canvas),deltaY,false); }
			}
			
			// step back
			else if (deltaY < 0)
			{
				// stepBack receives the magnitude, but the movie receives the negative count: with
				// deltaY = -2 the movie steps -2 and the stack steps back 2.
				deltaY = (-deltaY);
				if (panelStudy.isMoviePlaying() || panelStudy.isMoviePaused())
				{
					if (panelStudy != null) panelStudy.stepMovie(-deltaY,false); 
				}
				else
				{ display.stepBack(((ImageDisplayPanel2)canvas),deltaY,false); }
			}
		}
		else if (canvas instanceof MprDisplayPanel)
		{ ((MprDisplayPanel)canvas).getHost().getImagePanel().getImageRenderer().moveSliceByVoxels(canvas.getImageIndex(),-deltaY); }
		else if (canvas instanceof MprDisplayPanel)
		{ ((MprDisplayPanel)canvas).getHost().getImagePanel().getImageRenderer().moveSliceByVoxels(canvas.getImageIndex(),-deltaY); }
		
		// check the delta
		if (Math.abs(deltaY) >= 1)
		{
			// The anchor only advances once a whole step has been applied, so sub-step motion
			// builds up across events; moves of 3 and then 2 pixels give one step at the second
			// event.
			lastX = viewX;
			lastY = viewY;
		}
	}
    
    
    /**
     * A right press aligns the other views to this one, through the study panel's syncPanel for
     * stack panels or the host's syncViews for MPR panels.
     */
    @Override
    public void onRightPress(ImageDisplayPanel panel, int viewX, int viewY, int modifier)
    {
		// check the instrument
		updateTarget(panel);
		
		// sync the displayed panels
		if (canvas instanceof ImageDisplayPanel2)
		{ ((ImageDisplayPanel2)canvas).getDisplayState().getStudyPanel().syncPanel(((ImageDisplayPanel2)canvas)); }
		else if (canvas instanceof MprDisplayPanel)
		{ ((MprDisplayPanel)canvas).getHost().syncViews(((MprDisplayPanel)canvas)); }
		else if (canvas instanceof MprDisplayPanel)
		{ ((MprDisplayPanel)canvas).getHost().syncViews(((MprDisplayPanel)canvas)); }
    }
	
	
	/**
	 * Releasing the wheel button hit-tests annotations and then shapes at the pointer, leaving
	 * selection to the shared InteractionTool helpers.
	 */
	@Override
	public void onWheelRelease(ImageDisplayPanel panel, int viewX, int viewY, int modifier)
	{
		// check the instrument
		updateTarget(panel);
		
		// check all the annotations
		InteractionTool.hitTestAnnotations(this,panel,viewX,viewY,modifier);
		
		// check all the shapes
		InteractionTool.hitTestShapes(this,panel,viewX,viewY,modifier);
	}
	
	
	/**
	 * Only the cursor is restored; the anchor stays until the next press or a panel change.
	 */
	@Override
	public void onRelease(ImageDisplayPanel panel, int viewX, int viewY, int modifier)
	{ cursor = EditTool.defaultCursor; }
	
	
	/**
	 * Handles a wheel scroll of unitIncrement steps with the same movie-or-stack choice as onDrag:
	 * -3 gives stepMovie(-3) or stepBack(3), and on MPR panels the slice moves by +3 voxels.
	 */
	@Override
	public void onMove(ImageDisplayPanel panel, int unitIncrement, int modifier)
	{
		// check the instrument
		updateTarget(panel);
		
		// check the current image
		if (canvas == null) return;
		
		// read the modifier flags (not used)
		boolean altDown = ((modifier & 0x200) == 0x200);
		boolean shiftDown = ((modifier & 0x40) == 0x40);
		
		// check what is the canvas
		if (canvas instanceof ImageDisplayPanel2)
		{
			// get the display state
			MultiImagePanel display = ((ImageDisplayPanel2)canvas).getDisplayState();
			DisplayItem panelStudy = display.getStudyPanel();

			if (display != null)
			{
				if (unitIncrement > 0)
				{
					if (panelStudy.isMoviePlaying() || panelStudy.isMoviePaused())
					{ panelStudy.stepMovie(unitIncrement,false); }
					else
					{ display.stepForward(((ImageDisplayPanel2)canvas),unitIncrement,false); }
				}
				else if (unitIncrement < 0)
				{
					if (panelStudy.isMoviePlaying() || panelStudy.isMoviePaused())
					{ panelStudy.stepMovie(unitIncrement,false); }
					else
					{ display.stepBack(((ImageDisplayPanel2)canvas),-unitIncrement,false); }
				}
			}
		}
		else if (canvas instanceof MprDisplayPanel)
		{ ((MprDisplayPanel)canvas).getHost().getImagePanel().getImageRenderer().moveSliceByVoxels(canvas.getImageIndex(),-unitIncrement); }
		else if (canvas instanceof MprDisplayPanel)
		{ ((MprDisplayPanel)canvas).getHost().getImagePanel().getImageRenderer().moveSliceByVoxels(canvas.getImageIndex(),-unitIncrement); }
	}
	
	
	/**
	 * Compares panel with canvas null-safely and clears the drag positions when they differ, then
	 * always adopts the panel; a true result makes onDrag skip the first event from a new panel.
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
