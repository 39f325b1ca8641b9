/*
 * Routes mouse, wheel and drag-and-drop input on one MprDisplayPanel to its two annotation
 * overlays and to the viewer's tools. The click, press, release, drag, move and wheel handlers
 * share one path. The event is offered to overlay 0, then to overlay 1, and only when neither
 * claims it does it go to the left, right or wheel tool from the window manager; afterwards the
 * canvas cursor is matched to whichever handler acted. Of all the handlers, only mousePressed
 * selects a panel and sets the active tool, and the click, release, drag and move handlers return
 * early unless this canvas is the selected panel. Drags out of the canvas start only while a movie
 * is active, and drops are always rejected, though dragEnter can still switch the screen to the
 * dragged study.
 */
package app.viewer;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.display.DisplayItem;
import it.drarivo.imageviewer.display.ImageDisplayPanel;
import it.drarivo.imageviewer.display.ScreenDisplayPanel;
import it.drarivo.imageviewer.display.ViewerPanel;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.Timer;

public class ViewerInputHandler implements DragGestureListener, DropTargetListener, MouseListener, MouseMotionListener, MouseWheelListener
{
	/**
	 * Source of the display manager (movie state, selection) and the window manager (tools, popup
	 * menus) used by every handler.
	 */
	private ImageViewer viewer = null;
	/**
	 * The canvas whose events this object handles; overlays, cursor, displayed image and session
	 * are all read from it.
	 */
	private MprDisplayPanel canvas = null;
	
	/**
	 * Only drag-gesture recognition is wired up here, with copy-or-move actions and this object as
	 * listener; the mouse, wheel and drop-target roles take effect only once the caller registers
	 * this object for them.
	 */
	public ViewerInputHandler(ImageViewer viewer, MprDisplayPanel canvas)
	{
		this.viewer = viewer;
		this.canvas = canvas;

		DragSource dragSource = DragSource.getDefaultDragSource();
		dragSource.createDefaultDragGestureRecognizer(this.canvas, DnDConstants.ACTION_COPY_OR_MOVE, this);
	}
	
	/**
	 * Runs after the matching press and release. A single click gives overlays onMouseDown and
	 * tools onLeftPress, and a double click gives overlays onMouseUp and tools onRightPress,
	 * whichever button was used.
	 */
	public void mouseClicked(MouseEvent event) 
	{
		ScreenDisplayPanel screenPanel = canvas.getScreenPanel();
			
		// Selection is set only by mousePressed, so a click is handled only on the panel that the
		// press selected.
		if (!ImageViewer.getInstance().getDisplayManager().isSelectedPanel(canvas)) return;
		
		DicomImage image = canvas.getDisplayedImage();
		if (image == null) return;
		long eventTime = System.currentTimeMillis();
		boolean leftPress = (event.getButton() == 1);
		boolean middlePress = (event.getButton() == 2);
		boolean rightPress = (event.getButton() == 3);
		// getModifiersEx holds the keys and buttons down at the event, so this tests the Ctrl bit
		// alone, whatever else is held.
		boolean ctrlPress = ((event.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) == InputEvent.CTRL_DOWN_MASK);
		
		// Ctrl presses already did their work in mousePressed (clearing the selection or showing
		// the toolbar), so their clicks reach neither overlays nor tools.
		if (ctrlPress) return;
		
		boolean annotationEvent = false;
		// Overlays only see left-button events, and none at all while a movie is playing.
		if ((leftPress) && (!viewer.getDisplayManager().hasActiveMovie()))
		{
			if (event.getClickCount() == 1)
			{
				// Overlay slot 0 gets the first chance. The cast means the slot must hold a
				// LineAnnotation or null; any other type throws ClassCastException.
				LineAnnotation overlay = (LineAnnotation)canvas.getOverlay(0);
				if (overlay != null)
				{
					annotationEvent = overlay.onMouseDown(canvas, event.getX(), event.getY(), event.getModifiersEx());
					// The cursor is changed only when the overlay claimed the event and its cursor
					// differs, so unclaimed events leave the cursor to the tool step below.
					if ((annotationEvent) && (!canvas.getCursor().equals(overlay.getCursor()))) canvas.setCursor(overlay.getCursor());
				}
				if (!annotationEvent)
				{
					// Slot 1 is tried only when slot 0 was empty or declined, so at most one
					// overlay handles each event.
					overlay = (LineAnnotation)canvas.getOverlay(1);
					if (overlay != null)
					{
						annotationEvent = overlay.onMouseDown(canvas, event.getX(), event.getY(), event.getModifiersEx());
						if ((annotationEvent) && (!canvas.getCursor().equals(overlay.getCursor()))) canvas.setCursor(overlay.getCursor());						
					}
				}
			}
			else if (event.getClickCount() == 2)
			{
				LineAnnotation overlay = (LineAnnotation)canvas.getOverlay(0);
				if (overlay != null)
				{
					annotationEvent = overlay.onMouseUp(canvas, event.getX(), event.getY(), event.getModifiersEx());
					if ((annotationEvent) && (!canvas.getCursor().equals(overlay.getCursor()))) canvas.setCursor(overlay.getCursor());
				}
				if (!annotationEvent)
				{
					overlay = (LineAnnotation)canvas.getOverlay(1);
					if (overlay != null)
					{
						annotationEvent = overlay.onMouseUp(canvas, event.getX(), event.getY(), event.getModifiersEx());
						if ((annotationEvent) && (!canvas.getCursor().equals(overlay.getCursor()))) canvas.setCursor(overlay.getCursor());						
					}
				}
			}
		}
		if (!annotationEvent)
		{
			// use tool for LEFT button if available
			if ((leftPress) && (!viewer.getDisplayManager().hasActiveMovie()))
			{
				if (event.getClickCount() == 1)
				{
					Tool tool = viewer.getWindowManager().getLeftTool();
						if (tool != null && (!image.isEnhanced() || tool.getName().equals("SelectStack")))	// cannot edit enhanced objects, but they can be edited as stack
						{
							tool.onLeftPress(canvas, event.getX(), event.getY(), event.getModifiersEx());
						}
				}
				else if (event.getClickCount() == 2)
				{
					// A double click reaches the left tool's onRightPress, with the same
					// enhanced-image check as the other branches.
					Tool tool = viewer.getWindowManager().getLeftTool();
						if (tool != null && (!image.isEnhanced() || tool.getName().equals("SelectStack")))	// cannot edit enhanced objects, but they can be edited as stack
						{
							tool.onRightPress(canvas, event.getX(), event.getY(), event.getModifiersEx());
						}
				}
			}
			// use tool for RIGHT button if available
			else if (rightPress)
			{
				if (event.getClickCount() == 1)
				{
					Tool tool = viewer.getWindowManager().getRightTool();
						if (tool != null && (!image.isEnhanced() || tool.getName().equals("SelectStack")))	// cannot edit enhanced objects, but they can be edited as stack
						{
							// Tool callbacks follow the click count, not the button: a single
							// right click also calls onLeftPress, on the right tool.
							tool.onLeftPress(canvas, event.getX(), event.getY(), event.getModifiersEx());
						}
				}
				else if (event.getClickCount() == 2)
				{
					Tool tool = viewer.getWindowManager().getRightTool();
						if (tool != null && (!image.isEnhanced() || tool.getName().equals("SelectStack")))	// cannot edit enhanced objects, but they can be edited as stack
						{
							tool.onRightPress(canvas, event.getX(), event.getY(), event.getModifiersEx());
						}
				}
			}			
			
			// Runs whether or not a tool acted, so the cursor is matched to the active tool after
			// every unclaimed click.
			if (viewer.getWindowManager().getActiveTool() != null)
			{
				if (!canvas.getCursor().equals(viewer.getWindowManager().getActiveTool().getCursor())) canvas.setCursor(viewer.getWindowManager().getActiveTool().getCursor());
			}
		}		
	}

	/**
	 * Focus is requested before any branch, so even presses that return early move keyboard focus
	 * to this canvas.
	 */
	public void mousePressed(MouseEvent event) 
	{
		canvas.requestFocusInWindow();
		ScreenDisplayPanel screenPanel = canvas.getScreenPanel();
		ViewerFrame viewModel = screenPanel.getViewModel();		
		DicomImage image = canvas.getDisplayedImage();
		boolean leftPress = (event.getButton() == 1);
		boolean middlePress = (event.getButton() == 2);	
		boolean rightPress = (event.getButton() == 3);
		boolean ctrlPress = ((event.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) == InputEvent.CTRL_DOWN_MASK);
		boolean shiftPress = ((event.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) == InputEvent.SHIFT_DOWN_MASK);
		
		// Branch order decides overlaps. Ctrl+Shift+left hits this first branch and only clears
		// the selection. Ctrl+Shift+right reaches the Shift+right popup before the Ctrl+right
		// toolbar.
		if (ctrlPress && leftPress)
		{
			ImageViewer.getInstance().getDisplayManager().setSelectedPanel((ImageDisplayPanel) null);
			return;
		}
		else if (shiftPress && leftPress)
		{
			// Shift with the left, right or middle button opens popup menu 0, 1 or 2 from the
			// window manager at the pointer.
			viewer.getWindowManager().getPopupMenu(0).show(canvas, event.getX(), event.getY());
			return;
		}
		else if (shiftPress && rightPress)
		{
			viewer.getWindowManager().getPopupMenu(1).show(canvas, event.getX(), event.getY());
			return;
		}
		else if (shiftPress && middlePress)
		{
			viewer.getWindowManager().getPopupMenu(2).show(canvas, event.getX(), event.getY());
			return;
		}		
		else if (ctrlPress && rightPress)
		{
			// The canvas is selected before the toolbar opens, so the toolbar acts on this panel.
			ImageViewer.getInstance().getDisplayManager().setSelectedPanel(canvas);
			screenPanel.getToolbar().show(canvas, event.getX(), event.getY());
			return;
		}
		else if (middlePress)
		{
			// A plain middle press selects the canvas in both the display manager and its session,
			// then returns; the middle button never reaches overlays or tools.
			ImageViewer.getInstance().getDisplayManager().setSelectedPanel(canvas);
			canvas.getSession().setSelectedPanel(canvas);
			return;
		}
		else
		{
			// All other presses select the canvas before the image check below, so an empty panel
			// can still be selected.
			ImageViewer.getInstance().getDisplayManager().setSelectedPanel(canvas);
		}
		if (image == null) return;
		
		boolean annotationEvent = false;
		// A single press gives overlays onMousePressed; a double press gives them onMouseClicked.
		if ((leftPress) && (!viewer.getDisplayManager().hasActiveMovie()))
		{
			if (event.getClickCount() == 1)
			{
				LineAnnotation overlay = (LineAnnotation)canvas.getOverlay(0);
				if (overlay != null)
				{
					annotationEvent = overlay.onMousePressed(canvas, event.getX(), event.getY(), event.getModifiersEx());
					if ((annotationEvent) && (!canvas.getCursor().equals(overlay.getCursor()))) canvas.setCursor(overlay.getCursor());
				}
				if (!annotationEvent)
				{
					overlay = (LineAnnotation)canvas.getOverlay(1);
					if (overlay != null)
					{
						annotationEvent = overlay.onMousePressed(canvas, event.getX(), event.getY(), event.getModifiersEx());
						if ((annotationEvent) && (!canvas.getCursor().equals(overlay.getCursor()))) canvas.setCursor(overlay.getCursor());						
					}
				}
			}
			else if (event.getClickCount() == 2)
			{
				LineAnnotation overlay = (LineAnnotation)canvas.getOverlay(0);
				if (overlay != null)
				{
					annotationEvent = overlay.onMouseClicked(canvas, event.getX(), event.getY(), event.getModifiersEx());
					if ((annotationEvent) && (!canvas.getCursor().equals(overlay.getCursor()))) canvas.setCursor(overlay.getCursor());
				}
				if (!annotationEvent)
				{
					overlay = (LineAnnotation)canvas.getOverlay(1);
					if (overlay != null)
					{
						annotationEvent = overlay.onMouseClicked(canvas, event.getX(), event.getY(), event.getModifiersEx());
						if ((annotationEvent) && (!canvas.getCursor().equals(overlay.getCursor()))) canvas.setCursor(overlay.getCursor());						
					}
				}
			}
		}
		if (!annotationEvent)
		{
			// use tool for LEFT button if available
			Tool leftTool = viewer.getWindowManager().getLeftTool();
			Tool rightTool = viewer.getWindowManager().getRightTool();
			if (leftPress)
			{
				// The active tool follows the button pressed, even during a movie or on an
				// enhanced image, since this runs before those checks; a cursor update below then
				// uses the new tool.
				viewer.getWindowManager().setActiveTool(leftTool);
			}
			else if (rightPress)
			{
				viewer.getWindowManager().setActiveTool(rightTool);
			}	
			
			if ((leftPress) && (!viewer.getDisplayManager().hasActiveMovie()))
			{
				if (event.getClickCount() == 1)
				{
					if (leftTool != null && (!image.isEnhanced() || leftTool.getName().equals("SelectStack")))	// cannot edit enhanced objects, but they can be edited as stack
					{
						leftTool.onPress(canvas, event.getX(), event.getY(), event.getModifiersEx());
					}
				}
				else if (event.getClickCount() == 2)
				{
					if (leftTool != null && (!image.isEnhanced() || leftTool.getName().equals("SelectStack")))	// cannot edit enhanced objects, but they can be edited as stack
					{
						// A double press reaches the tool's onWheelPress, with the same
						// enhanced-image check as a single press.
						leftTool.onWheelPress(canvas, event.getX(), event.getY(), event.getModifiersEx());
					}
				}
			}
			// use tool for RIGHT button if available
			else if (rightPress)
			{	
				if (event.getClickCount() == 1)
				{
					if (rightTool != null && (!image.isEnhanced() || rightTool.getName().equals("SelectStack")))	// cannot edit enhanced objects, but they can be edited as stack
					{
						rightTool.onPress(canvas, event.getX(), event.getY(), event.getModifiersEx());
					}
				}
				else if (event.getClickCount() == 2)
				{
					if (rightTool != null && (!image.isEnhanced() || rightTool.getName().equals("SelectStack")))	// cannot edit enhanced objects, but they can be edited as stack
					{
						rightTool.onWheelPress(canvas, event.getX(), event.getY(), event.getModifiersEx());
					}
				}
			}
			
			if (viewer.getWindowManager().getActiveTool() != null)
			{
				if (!canvas.getCursor().equals(viewer.getWindowManager().getActiveTool().getCursor())) canvas.setCursor(viewer.getWindowManager().getActiveTool().getCursor());
			}
		}		
	}

	/**
	 * Unlike the click and press handlers, a release ignores the click count: every unclaimed left
	 * or right release calls onRelease.
	 */
	public void mouseReleased(MouseEvent event) 
	{
		ScreenDisplayPanel screenPanel = canvas.getScreenPanel();
			
		if (!ImageViewer.getInstance().getDisplayManager().isSelectedPanel(canvas)) return;
		DicomImage image = canvas.getDisplayedImage();
		boolean leftPress = (event.getButton() == MouseEvent.BUTTON1);
		boolean middlePress = (event.getButton() == MouseEvent.BUTTON2);
		boolean rightPress = (event.getButton() == MouseEvent.BUTTON3);
		boolean ctrlPress = ((event.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) == InputEvent.CTRL_DOWN_MASK);		
		
		// The image check comes after the selection check but before any use of image, so null
		// never reaches the isEnhanced calls below.
		if (image == null) return;
		if (ctrlPress) return;
		
		boolean annotationEvent = false;
		// Only the left button is offered to overlays, matching the press and drag handlers, so an
		// overlay drag started with the left button also ends here.
		if ((leftPress) && (!viewer.getDisplayManager().hasActiveMovie()))
		{
			LineAnnotation overlay = (LineAnnotation)canvas.getOverlay(0);
			if (overlay != null)
			{
				annotationEvent = overlay.onMouseReleased(canvas, event.getX(), event.getY(), event.getModifiersEx());
				if ((annotationEvent) && (!canvas.getCursor().equals(overlay.getCursor()))) canvas.setCursor(overlay.getCursor());
			}
			if (!annotationEvent)
			{
				overlay = (LineAnnotation)canvas.getOverlay(1);
				if (overlay != null)
				{
					annotationEvent = overlay.onMouseReleased(canvas, event.getX(), event.getY(), event.getModifiersEx());
					if ((annotationEvent) && (!canvas.getCursor().equals(overlay.getCursor()))) canvas.setCursor(overlay.getCursor());						
				}
			}
		}
		if (!annotationEvent)
		{
			// use tool for LEFT button if available
			if ((leftPress) && (!viewer.getDisplayManager().hasActiveMovie()))
			{
				Tool tool = viewer.getWindowManager().getLeftTool();
				if (tool != null && (!image.isEnhanced() || tool.getName().equals("SelectStack")))	// cannot edit enhanced objects, but they can be edited as stack
				{
					tool.onRelease(canvas, event.getX(), event.getY(), event.getModifiersEx());
				}
			}
			// use tool for RIGHT button if available
			else if (rightPress)
			{
				Tool tool = viewer.getWindowManager().getRightTool();
				if (tool != null && (!image.isEnhanced() || tool.getName().equals("SelectStack")))	// cannot edit enhanced objects, but they can be edited as stack
				{
					tool.onRelease(canvas, event.getX(), event.getY(), event.getModifiersEx());
				}
			}
			if (viewer.getWindowManager().getActiveTool() != null)
			{
				if (!canvas.getCursor().equals(viewer.getWindowManager().getActiveTool().getCursor())) canvas.setCursor(viewer.getWindowManager().getActiveTool().getCursor());
			}
		}
	}

	/**
	 * Drags are gated like releases, so only the canvas selected by the press sees them.
	 */
	public void mouseDragged(MouseEvent event) 
	{
		ScreenDisplayPanel screenPanel = canvas.getScreenPanel();
			
		if (!ImageViewer.getInstance().getDisplayManager().isSelectedPanel(canvas)) return;
		DicomImage image = canvas.getDisplayedImage();
		
		// Held buttons come from the modifier mask, so several can be true at once. With left and
		// right both held, the left tool gets the drag; during a movie the left branch is skipped
		// and the right tool gets it instead.
		boolean left1Press = ((event.getModifiersEx() & InputEvent.BUTTON1_DOWN_MASK) == InputEvent.BUTTON1_DOWN_MASK);		
		boolean middle2Press = ((event.getModifiersEx() & InputEvent.BUTTON2_DOWN_MASK) == InputEvent.BUTTON2_DOWN_MASK);
		boolean right3Press = ((event.getModifiersEx() & InputEvent.BUTTON3_DOWN_MASK) == InputEvent.BUTTON3_DOWN_MASK);
		boolean ctrlPress = ((event.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) == InputEvent.CTRL_DOWN_MASK);	
		
		if (image == null) return;
		
		boolean annotationEvent = false;
		if ((left1Press) && (!viewer.getDisplayManager().hasActiveMovie()))
		{
			LineAnnotation overlay = (LineAnnotation)canvas.getOverlay(0);
			if (overlay != null)
			{
				annotationEvent = overlay.onMouseDragged(canvas, event.getX(), event.getY(), event.getModifiersEx());
				if ((annotationEvent) && (!canvas.getCursor().equals(overlay.getCursor()))) canvas.setCursor(overlay.getCursor());
			}
			if (!annotationEvent)
			{
				overlay = (LineAnnotation)canvas.getOverlay(1);
				if (overlay != null)
				{
					annotationEvent = overlay.onMouseDragged(canvas, event.getX(), event.getY(), event.getModifiersEx());
					if ((annotationEvent) && (!canvas.getCursor().equals(overlay.getCursor()))) canvas.setCursor(overlay.getCursor());						
				}
			}
		}
		// Overlays and tools are exclusive: a drag claimed by either overlay never reaches a tool.
		if (!annotationEvent)
		{
			// use tool for LEFT button if available
			if ((left1Press) && (!viewer.getDisplayManager().hasActiveMovie()))
			{
				Tool tool = viewer.getWindowManager().getLeftTool();
				if (tool != null && (!image.isEnhanced() || tool.getName().equals("SelectStack")))	// cannot edit enhanced objects, but they can be edited as stack
				{
					tool.onDrag(canvas, event.getX(), event.getY(), event.getModifiersEx());
				}
			}
			// use tool for RIGHT button if available
			else if (right3Press)
			{
				Tool tool = viewer.getWindowManager().getRightTool();
				if (tool != null && (!image.isEnhanced() || tool.getName().equals("SelectStack")))	// cannot edit enhanced objects, but they can be edited as stack
				{
					tool.onDrag(canvas, event.getX(), event.getY(), event.getModifiersEx());
				}
			}
			if (viewer.getWindowManager().getActiveTool() != null)
			{
				if (!canvas.getCursor().equals(viewer.getWindowManager().getActiveTool().getCursor())) canvas.setCursor(viewer.getWindowManager().getActiveTool().getCursor());
			}
		}		
	}

	public void mouseMoved(MouseEvent event) 
	{
		ScreenDisplayPanel screenPanel = canvas.getScreenPanel();
			
		// Hover is updated before the selection check, so every canvas under the pointer records
		// itself; mouseWheelMoved uses that hover panel as the wheel tool's target.
		ImageViewer.getInstance().getDisplayManager().setHoverPanel(canvas);
		if (!ImageViewer.getInstance().getDisplayManager().isSelectedPanel(canvas)) return;
		DicomImage image = canvas.getDisplayedImage();
		if (image == null) return;
		
		boolean annotationEvent = false;
		LineAnnotation overlay = (LineAnnotation)canvas.getOverlay(0);
		// The movie check is made per overlay here rather than once, but the effect matches the
		// other handlers: no overlay sees moves while a movie plays.
		if ((overlay != null) && (!viewer.getDisplayManager().hasActiveMovie()))
		{
			annotationEvent = overlay.onMouseMoved(canvas, event.getX(), event.getY(), event.getModifiersEx());
			if ((annotationEvent) && (!canvas.getCursor().equals(overlay.getCursor()))) canvas.setCursor(overlay.getCursor());
		}
		if (!annotationEvent)
		{
			overlay = (LineAnnotation)canvas.getOverlay(1);
			if ((overlay != null) && (!viewer.getDisplayManager().hasActiveMovie()))
			{
				annotationEvent = overlay.onMouseMoved(canvas, event.getX(), event.getY(), event.getModifiersEx());
				if ((annotationEvent) && (!canvas.getCursor().equals(overlay.getCursor()))) canvas.setCursor(overlay.getCursor());
			}
		}		
		if (!annotationEvent)
		{
			// Moves reach both tools' onWheelRelease even with no button held and during a movie.
			// Unlike the other handlers, no SelectStack exception applies, so enhanced images send
			// moves to neither tool.
			if (!image.isEnhanced())	// cannot edit enhanced objects
			{
				Tool tool = viewer.getWindowManager().getLeftTool();
				if (tool != null)
				{
					tool.onWheelRelease(canvas, event.getX(), event.getY(), event.getModifiersEx());
				}
				tool = viewer.getWindowManager().getRightTool();
				if (tool != null)
				{
					tool.onWheelRelease(canvas, event.getX(), event.getY(), event.getModifiersEx());
				}
			}
			if (viewer.getWindowManager().getActiveTool() != null)
			{
				if (!canvas.getCursor().equals(viewer.getWindowManager().getActiveTool().getCursor())) canvas.setCursor(viewer.getWindowManager().getActiveTool().getCursor());
			}
		}
	}

	/**
	 * On entry the active tool's cursor is applied without comparing it first, so a cursor set
	 * elsewhere is replaced.
	 */
	public void mouseEntered(MouseEvent event) 
	{
		ScreenDisplayPanel screenPanel = canvas.getScreenPanel();		
		
		if (viewer.getWindowManager().getActiveTool() != null)
		{
			canvas.setCursor(viewer.getWindowManager().getActiveTool().getCursor());
		}
	}

	public void mouseExited(MouseEvent event) 
	{
		ScreenDisplayPanel screenPanel = canvas.getScreenPanel();
			
		// Leaving the canvas always returns the cursor to the edit tool's default, whatever tool
		// is active, and sets all three cursor values to -1.
		canvas.setCursor(EditTool.defaultCursor);
		canvas.setCursorValue(-1, -1, -1);
	}

	/**
	 * Wheel events are not gated on selection, image or movie. Overlays get the rotation first,
	 * and the wheel tool acts on the hover panel rather than this canvas.
	 */
	public void mouseWheelMoved(MouseWheelEvent event) 
	{
		ScreenDisplayPanel screenPanel = canvas.getScreenPanel();
		ViewerFrame viewModel = screenPanel.getViewModel();
		
		// The event is consumed before the staleness check, so even a dropped event is marked
		// consumed.
		event.consume();
			// ignore wheel events that arrive too late
			long when = event.getWhen();
			// The age is measured against the wall clock when handling starts. An event stamped at
			// 1000 ms and handled at 1300 ms is 300 ms old, more than 250, and is dropped; at 1200
			// ms it would be handled.
			if (System.currentTimeMillis() - when > 250) return;

			boolean annotationEvent = false;
			LineAnnotation overlay = (LineAnnotation)canvas.getOverlay(0);
			if (overlay != null)
			{
				annotationEvent = overlay.onMouseWheel(canvas, event.getX(), event.getY(), event.getWheelRotation(), event.getModifiersEx());
				if ((annotationEvent) && (!canvas.getCursor().equals(overlay.getCursor()))) canvas.setCursor(overlay.getCursor());
			}
			if (!annotationEvent)
			{
				overlay = (LineAnnotation)canvas.getOverlay(1);
				if (overlay != null)
				{
					annotationEvent = overlay.onMouseWheel(canvas, event.getX(), event.getY(), event.getWheelRotation(), event.getModifiersEx());
					if ((annotationEvent) && (!canvas.getCursor().equals(overlay.getCursor()))) canvas.setCursor(overlay.getCursor());						
				}
			}
			if (!annotationEvent)
			{
				if (viewer.getWindowManager().getWheelTool() != null) 
				{
					// Only unit scrolls reach the wheel tool; block scrolls still get overlay
					// handling and the cursor update but move nothing.
					if (event.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL)
					{
						viewer.getWindowManager().getWheelTool().onMove(ImageViewer.getInstance().getDisplayManager().getHoverPanel(), event.getWheelRotation(), event.getModifiersEx());
					}
				}
				if (viewer.getWindowManager().getActiveTool() != null)
				{
					if (!canvas.getCursor().equals(viewer.getWindowManager().getActiveTool().getCursor())) canvas.setCursor(viewer.getWindowManager().getActiveTool().getCursor());
				}
			}	
	}

	/**
	 * The canvas never accepts a drop; any effect of dragging onto it comes from dragEnter.
	 */
	public void drop(DropTargetDropEvent event) 
	{
		event.rejectDrop();
	}

	/**
	 * Entering the canvas with a drag can switch the screen to the dragged study. The study comes
	 * from the first image, else the first series, else the first study in the transfer, checked
	 * in that order.
	 */
	public void dragEnter(DropTargetDragEvent event) 
	{
		ScreenDisplayPanel panel = canvas.getSession().getScreenPanel();
		
		Study returnStudy = null;
		// Kept final so the timer listeners below can capture it.
		final Study droppedStudy;
		Series returnSeries = null;
		DicomImage returnImage = null;
		
		DataFlavor imageFlavor = ImageTransferable.createFlavor();
		DataFlavor seriesFlavor = SeriesCollection.createDataFlavor();
		DataFlavor studyFlavor = StudyCollection.createDataFlavor();
		
		// Only image and series transfers set a name; study transfers keep the empty name, which
		// never matches the marker below.
		String name = "";

		try 
		{
			if (event.isDataFlavorSupported(imageFlavor))
			{
				ImageTransferable data = (ImageTransferable) event.getTransferable().getTransferData(imageFlavor);
				name = data.getName();
				// Only the first image is used. When its series is null, no study is found and
				// nothing switches.
				returnImage = data.getImage(0);
				returnSeries = returnImage.getSeries();
				
				if (returnSeries != null)
				{
					returnStudy = returnSeries.getStudy();
				}
			}
			else if (event.isDataFlavorSupported(seriesFlavor))
			{
				SeriesCollection data = (SeriesCollection) event.getTransferable().getTransferData(seriesFlavor);
				name = data.getName();
				returnSeries = data.get(0);
				
				if (returnSeries != null)
				{
					returnStudy = returnSeries.getStudy();
				}
			}
			else if (event.isDataFlavorSupported(studyFlavor))
			{
				StudyCollection data = (StudyCollection) event.getTransferable().getTransferData(studyFlavor);
				// An empty study collection leaves the study null, so nothing switches.
				if (data.size() > 0) returnStudy = data.get(0);
			}	
			
			droppedStudy = returnStudy;
			// This name is the one dragGestureRecognized gives its transfer, so drags started from
			// an MPR canvas never switch the study.
			if ((droppedStudy != null) && (!name.equals("DragFromMPR2DToPrintComposer")))
			{
				// When the study already has a panel, getStudyPanel is called for it; otherwise
				// the flagged study panel, if any, is activated.
				DisplayItem itemPanel = panel.findStudyPanel(droppedStudy);
				if (itemPanel != null)
				{
					// A one-shot Swing timer runs the switch 50 ms later on the event dispatch
					// thread, after dragEnter has returned.
					Timer timer = new Timer(50, new ActionListener()
					{
						public void actionPerformed(ActionEvent event) 
						{
							panel.getStudyPanel(droppedStudy);
						}
					});
					timer.setRepeats(false);
					timer.start();
				}
				else
				{
					DisplayItem flaggedPanel = panel.getFlaggedStudyPanel();
					if (flaggedPanel != null)
					{
						Timer timer = new Timer(50, new ActionListener()
						{
							public void actionPerformed(ActionEvent event) 
							{
								// The flagged item is cast to ViewerPanel, so it must be one or
								// this throws ClassCastException inside the timer.
								panel.activatePanel((ViewerPanel)flaggedPanel);
							}
						});
						timer.setRepeats(false);
						timer.start();
					}
				}
			}
		}
		catch (Exception ex) { ex.printStackTrace(); }
	}

	public void dragExit(DropTargetEvent event) {}

	public void dragOver(DropTargetDragEvent event) {}
	public void dropActionChanged(DropTargetDragEvent event) {}

	/**
	 * A drag starts only when an image is shown, the canvas has a screen panel and a movie is
	 * active, and only if the left button is held in the trigger event. It carries the displayed
	 * image under the marker name that dragEnter skips.
	 */
	public void dragGestureRecognized(DragGestureEvent event) 
	{	
		if ((canvas.getDisplayedImage() != null) && (canvas.getScreenPanel() != null) && (viewer.getDisplayManager().hasActiveMovie()))
		{
			ImageTransferable transferable = new ImageTransferable();
			transferable.setName("DragFromMPR2DToPrintComposer");
			transferable.addImage(canvas.getDisplayedImage());

			boolean leftPress = false;
			boolean rightPress = false;
			// A non-mouse trigger leaves both flags false, so no drag starts.
			InputEvent triggerEvent = event.getTriggerEvent(); 
			if (triggerEvent instanceof MouseEvent)
			{
				MouseEvent mouseEvent = (MouseEvent)triggerEvent;
				leftPress = ((mouseEvent.getModifiersEx() & InputEvent.BUTTON1_DOWN_MASK) == InputEvent.BUTTON1_DOWN_MASK);		
				rightPress = ((mouseEvent.getModifiersEx() & InputEvent.BUTTON3_DOWN_MASK) == InputEvent.BUTTON3_DOWN_MASK);	
			}

			if (leftPress)
			{
				// The drag image is offset by (0, -32) from the hotspot, and the display manager
				// receives the drag-source events.
				event.startDrag(DragSource.DefaultCopyDrop, canvas.getDragCursor(), new Point(0, -32), transferable, viewer.getDisplayManager());
			}
		}
	}
	
}
