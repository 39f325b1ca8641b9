package app.viewer;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.display.DisplayItem;
import it.drarivo.imageviewer.display.ImageDisplayPanel;
import it.drarivo.imageviewer.display.ScreenDisplayPanel;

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

/**
 * Class to provide the logic for handling the mouse and drop events recognized on a
 * DICOM image display panel.
 */
public class ImageMouseHandler implements DragGestureListener, DropTargetListener, MouseListener, MouseMotionListener, MouseWheelListener
{
	/** The current viewer */
    private ImageViewer viewer = null;
    
	/** The image panel linked by this handler */
    private ImageDisplayPanel panel = null;
	
	/**
	 * Creates a new instance of <code>ImageMouseHandler</code>
	 * @param viewer The image viewer object
	 * @param panel The source panel object
	 */
	public ImageMouseHandler(ImageViewer viewer, ImageDisplayPanel panel)
	{
		this.viewer = viewer;
		this.panel = panel;
		
		//Add the recognizer
		DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(this.panel, DnDConstants.ACTION_COPY_OR_MOVE, this);
	}
	
	//-------- MOUSE LISTENER METHODS --------//

	/**
	 * MouseCLicked Listener.
	 */
	@Override
	public void mouseClicked(MouseEvent event)
	{
		// get the last displayed image from image panel
		DicomImage image = this.panel.getDisplayedImage();
		
		// if there isn't a current image, just return
		if (image == null) 
			return;

		long currentTime = System.currentTimeMillis();

		// some decodes of events for easier testing later

		// which button was pressed
		boolean isLeft = false;
		boolean isMiddle = false;
		boolean isRight  = false;
		// getButton reports the button that changed, so a click is tied to exactly one of these
		// flags.
		if (event.getButton() == MouseEvent.BUTTON1)
			isLeft = true;
		if (event.getButton() == MouseEvent.BUTTON2)
			isMiddle = true;
		if (event.getButton() == MouseEvent.BUTTON3)
			isRight = true;

		// were modifiers down
		boolean controlPressed = false;
		if ((event.getModifiersEx() & MouseEvent.CTRL_DOWN_MASK) == MouseEvent.CTRL_DOWN_MASK)
			controlPressed = true;
        
		// make sure correct mouse button events get to the current tool
		// the current tool may need MouseReleased while another may need MousePressed
		
		//If Control Pressed, ignore the click
		if (controlPressed)
		{
			return;
		}
		//If Left Button Clicked
		else if (isLeft && !this.viewer.getDisplayManager().hasActiveMovie())
		{
			if (event.getClickCount() == 1)
			{
				Tool leftButtonCurrentTool = this.viewer.getWindowManager().getLeftTool();
				if (leftButtonCurrentTool != null)
				{
					// On a stacked image only the SelectStack tool receives events; other tools
					// are skipped.
					if (!image.isEnhanced() || leftButtonCurrentTool.getLabel().equals("SelectStack"))
						leftButtonCurrentTool.mouseClicked(this.panel, event.getX(), event.getY(), event.getModifiersEx());
				}
			}
			else if (event.getClickCount() == 2)
			{			
				Tool leftButtonCurrentTool = this.viewer.getWindowManager().getLeftTool();
				if (leftButtonCurrentTool != null)
				{
					if (!image.isEnhanced() || leftButtonCurrentTool.getLabel().equals("SelectStack"))
						leftButtonCurrentTool.mouseDoubleClicked(this.panel, event.getX(), event.getY(), event.getModifiersEx());
				}
			}
		}
		//If Right Tool Clicked
		else if (isRight)
		{
			if (event.getClickCount() == 1)
			{			
				Tool rightButtonCurrentTool = this.viewer.getWindowManager().getRightTool();
				if (rightButtonCurrentTool != null)
				{
					if (!image.isEnhanced() || rightButtonCurrentTool.getLabel().equals("SelectStack"))
						rightButtonCurrentTool.mouseClicked(this.panel, event.getX(), event.getY(), event.getModifiersEx());
				}
			}
			else if (event.getClickCount() == 2)
			{			
				Tool rightButtonCurrentTool = this.viewer.getWindowManager().getRightTool();
				if (rightButtonCurrentTool != null)
				{
					if (!image.isEnhanced() || rightButtonCurrentTool.getLabel().equals("SelectStack"))
					{
						rightButtonCurrentTool.mouseDoubleClicked(this.panel, event.getX(), event.getY(), event.getModifiersEx());
					}
				}
			}
		}
		
		if (this.viewer.getWindowManager().getCurrentTool() != null)
		{
			// The cursor is only set when it differs, so repeated events do not reset it.
			if (!this.panel.getCursor().equals(this.viewer.getWindowManager().getCurrentTool().getCursor()))
				this.panel.setCursor(this.viewer.getWindowManager().getCurrentTool().getCursor());
		}
	}
	
	/**
	 * MousePressed Listener.
	 */
	@Override
	public void mousePressed(MouseEvent event)
	{
		this.panel.requestFocusInWindow();

		ScreenDisplayPanel screenDisplayPanel = this.panel.getScreenPanel();
		// The view model result is unused; a null screen panel makes this call throw before any
		// button handling.
		screenDisplayPanel.getViewModel();
	
		// get the last displayed image from panel
		DicomImage image = this.panel.getDisplayedImage();

		// some decodes of events for easier testing later

		// which button was pressed
		boolean isLeft = false;
		boolean isMiddle = false;
		boolean isRight  = false;
		// Presses also check the extended down masks, so a button held during another press still
		// counts as down.
		if ((event.getButton() == MouseEvent.BUTTON1) || ((event.getModifiersEx() & MouseEvent.BUTTON1_DOWN_MASK) == MouseEvent.BUTTON1_DOWN_MASK))
			isLeft = true;
		if ((event.getButton() == MouseEvent.BUTTON2) || ((event.getModifiersEx() & MouseEvent.BUTTON2_DOWN_MASK) == MouseEvent.BUTTON2_DOWN_MASK))
			isMiddle = true;
		if ((event.getButton() == MouseEvent.BUTTON3) || ((event.getModifiersEx() & MouseEvent.BUTTON3_DOWN_MASK) == MouseEvent.BUTTON3_DOWN_MASK))
			isRight = true;

		// were modifiers down
		boolean controlPressed = false;
		if ((event.getModifiersEx() & MouseEvent.CTRL_DOWN_MASK) == MouseEvent.CTRL_DOWN_MASK)
			controlPressed = true;
		boolean shiftPressed = false;
		if ((event.getModifiersEx() & MouseEvent.SHIFT_DOWN_MASK) == MouseEvent.SHIFT_DOWN_MASK)
			shiftPressed = true;

		// make sure correct mouse button events get to the current tool
		// the current tool may need MouseReleased while another may need MousePressed

		// check for modifiers keys
		if (controlPressed && isLeft)
		{
			// this means exit from double click
			ImageViewer.getInstance().getDisplayManager().setSelectedPanel((it.drarivo.imageviewer.display.ImageDisplayPanel)null);
			return;
		}
		else if (shiftPressed && isLeft)
		{
			// show the popup menu
			viewer.getWindowManager().getToolsPopup(0).show(panel, event.getX(), event.getY());			
			return;
		}
		else if (shiftPressed && isRight)
		{
			viewer.getWindowManager().getToolsPopup(1).show(panel, event.getX(), event.getY());
			return;
		}
		else if (shiftPressed && isMiddle)
		{
			viewer.getWindowManager().getToolsPopup(2).show(panel, event.getX(), event.getY());			
			return;
		}
		else if (controlPressed && isRight)
		{
			ImageViewer.getInstance().getDisplayManager().setSelectedPanel(this.panel);
			screenDisplayPanel.getToolbar().show(this.panel, event.getX(), event.getY());
			return;
		}
		else if (isMiddle)
		{
			ImageViewer.getInstance().getDisplayManager().setSelectedPanel(this.panel);			
			return;
		}
		
		//retrieve the current left tool using the WindowManager
		Tool leftButtonCurrentTool = this.viewer.getWindowManager().getLeftTool();
		
		//retrieve the current right tool using the WindowManager
		Tool rightButtonCurrentTool = this.viewer.getWindowManager().getRightTool();
		

		//Set the current tool of the WindowManager
		if (isLeft)
			viewer.getWindowManager().setCurrentTool(leftButtonCurrentTool);
		else
			if (isRight)
				viewer.getWindowManager().setCurrentTool(rightButtonCurrentTool);
		
		// make the image display panel the "selected" one
		ImageViewer.getInstance().getDisplayManager().setSelectedPanel(panel);

		// The panel is selected even when empty; only tool dispatch is skipped.
		if (image == null)
		{
			if (!this.panel.getCursor().equals(EditTool.defaultCursor))
				this.panel.setCursor(EditTool.defaultCursor);
			return;
		}
		
		if (isLeft && !viewer.getDisplayManager().hasActiveMovie())
		{
			if (event.getClickCount() == 1)
			{			
				if (leftButtonCurrentTool != null)
				{
					if (!image.isEnhanced() || leftButtonCurrentTool.getLabel().equals("SelectStack"))
						leftButtonCurrentTool.mousePressed(this.panel, event.getX(), event.getY(), event.getModifiersEx());
				}
			}
			else if (event.getClickCount() == 2)
			{
				if (leftButtonCurrentTool != null)
				{
					if (!image.isEnhanced() || leftButtonCurrentTool.getLabel().equals("SelectStack"))
						leftButtonCurrentTool.mouseDoublePressed(this.panel, event.getX(), event.getY(), event.getModifiersEx());
				}
			}
		}
		else if (isRight)
		{
			if (event.getClickCount() == 1)
			{			
				if (rightButtonCurrentTool != null)
				{
					if (!image.isEnhanced() || rightButtonCurrentTool.getLabel().equals("SelectStack"))
						rightButtonCurrentTool.mousePressed(this.panel, event.getX(), event.getY(), event.getModifiersEx());
				}
			}
			else if (event.getClickCount() == 2)
			{
				if (rightButtonCurrentTool != null)
				{
					if (!image.isEnhanced() || rightButtonCurrentTool.getLabel().equals("SelectStack"))
						rightButtonCurrentTool.mouseDoublePressed(this.panel, event.getX(), event.getY(), event.getModifiersEx());
				}
			}
		}

		if (viewer.getWindowManager().getCurrentTool() != null)
		{
			if (!this.panel.getCursor().equals(viewer.getWindowManager().getCurrentTool().getCursor()))
				this.panel.setCursor(viewer.getWindowManager().getCurrentTool().getCursor());
		}
	}
	
	/**
	 * MouseReleased Listener.
	 */
	@Override
	public void mouseReleased(MouseEvent event)
	{
		ScreenDisplayPanel screenDisplayPanel = panel.getScreenPanel();
		// Releases, drags and moves are ignored on a panel that is not active, so tools see events
		// only from the active panel.
		if (!ImageViewer.getInstance().getDisplayManager().isSelectedPanel(panel))
			return;

		// get the last displayed image from model
		DicomImage image = panel.getDisplayedImage();
		
		// which button was pressed
		boolean isLeft = false;
		boolean isMiddle = false;
		boolean isRight  = false;
		if (event.getButton() == MouseEvent.BUTTON1)
			isLeft = true;
		if (event.getButton() == MouseEvent.BUTTON2)
			isMiddle = true;
		if (event.getButton() == MouseEvent.BUTTON3)
			isRight = true;

		// were modifiers down
		boolean controlPressed = false;
		if ((event.getModifiersEx() & MouseEvent.CTRL_DOWN_MASK) == MouseEvent.CTRL_DOWN_MASK)
			controlPressed = true;

		// make sure correct mouse button events get to the correct tool
		// the current tool may need MouseReleased while another may need MousePressed

		if (image == null)
		{
			if (!panel.getCursor().equals(EditTool.defaultCursor))
				panel.setCursor(EditTool.defaultCursor);
			return;
		}

		// A release with Ctrl down is not passed to any tool; the cursor is reset instead.
		if (controlPressed)
		{
			// reset the cursor while Control is down
			if (!panel.getCursor().equals(EditTool.defaultCursor))
				panel.setCursor(EditTool.defaultCursor);
			return;
		}
			
		if (isLeft && !viewer.getDisplayManager().hasActiveMovie())
		{
			Tool leftButtonCurrentTool = viewer.getWindowManager().getLeftTool();
			if (leftButtonCurrentTool != null)
			{
				if (!image.isEnhanced() || leftButtonCurrentTool.getLabel().equals("SelectStack"))
					leftButtonCurrentTool.mouseReleased(panel, event.getX(), event.getY(), event.getModifiersEx());
			}
		}
		else if (isRight)
		{
			Tool rightButtonCurrentTool = viewer.getWindowManager().getRightTool();
			if (rightButtonCurrentTool != null)
			{
				if (!image.isEnhanced() || rightButtonCurrentTool.getLabel().equals("SelectStack"))
					rightButtonCurrentTool.mouseReleased(panel, event.getX(), event.getY(), event.getModifiersEx());
			}
		}
		
		if (viewer.getWindowManager().getCurrentTool() != null)
		{
			if (!panel.getCursor().equals(viewer.getWindowManager().getCurrentTool().getCursor()))
				panel.setCursor(viewer.getWindowManager().getCurrentTool().getCursor());
		}
	}
	
	@Override
	public void mouseEntered(MouseEvent event)
	{
		ScreenDisplayPanel screenDisplayPanel = panel.getScreenPanel();
	
		if (ImageViewer.getInstance().getDisplayManager().isSelectedPanel(panel))
		{
			if (viewer.getWindowManager().getCurrentTool() != null)
			{
				panel.setCursor(viewer.getWindowManager().getCurrentTool().getCursor());
			}
		}
		else
		{
			if (!panel.getCursor().equals(EditTool.defaultCursor))
				panel.setCursor(EditTool.defaultCursor);
		}
	}
		 
	@Override
	public void mouseExited(MouseEvent event)
	{
		ScreenDisplayPanel screenDisplayPanel = panel.getScreenPanel();

		// Force use of normal cursor
		this.panel.setCursor(EditTool.defaultCursor);

		// Reset cursor values
		this.panel.setCursorValue(-1, -1, -1);
		
		// get the last displayed image from model
		DicomImage image = this.panel.getDisplayedImage();
		
		if (image == null)
			return;

		if (image.isEnhanced())
			return;
		
		// Tell current tools that mouse exited this image
		Tool leftButtonCurrentTool = viewer.getWindowManager().getLeftTool();
		if (leftButtonCurrentTool != null)
		{
			// Tools are told of the exit as a move to (-1, -1).
			leftButtonCurrentTool.mouseMoved(this.panel, -1, -1, event.getModifiersEx());
		}
		
		Tool rightButtonCurrentTool = viewer.getWindowManager().getRightTool();
		if (rightButtonCurrentTool != null)
		{
			rightButtonCurrentTool.mouseMoved(this.panel, -1, -1, event.getModifiersEx());
		}
	}

	
	/**
	 * MouseDragged Listener.
	 */
	@Override
	public void mouseDragged(MouseEvent event)
	{
		ScreenDisplayPanel screenDisplayPanel = panel.getScreenPanel();
		if (!ImageViewer.getInstance().getDisplayManager().isSelectedPanel(panel))
			return;

		// get the last displayed image from model
		DicomImage image = panel.getDisplayedImage();
	
		// which button was pressed
		boolean isLeft = false;
		boolean isMiddle = false;
		boolean isRight  = false;
		// use getModifiersEx() because getButton() always returns 0 in Drag and Move events
		if ((event.getModifiersEx() & MouseEvent.BUTTON1_DOWN_MASK) == MouseEvent.BUTTON1_DOWN_MASK)
			isLeft = true;
		if ((event.getModifiersEx() & MouseEvent.BUTTON2_DOWN_MASK) == MouseEvent.BUTTON2_DOWN_MASK)
			isMiddle = true;
		if ((event.getModifiersEx() & MouseEvent.BUTTON3_DOWN_MASK) == MouseEvent.BUTTON3_DOWN_MASK)
			isRight = true;

		// were modifiers down
		boolean controlPressed = false;
		if ((event.getModifiersEx() & MouseEvent.CTRL_DOWN_MASK) == MouseEvent.CTRL_DOWN_MASK)
			controlPressed = true;
        
		if (image == null)
		{
			if (!panel.getCursor().equals(EditTool.defaultCursor))
				panel.setCursor(EditTool.defaultCursor);
			return;
		}

		if (isLeft && !viewer.getDisplayManager().hasActiveMovie())
		{
			Tool leftButtonCurrentTool = viewer.getWindowManager().getLeftTool();
			if (leftButtonCurrentTool != null)
			{
				if (leftButtonCurrentTool != null)
				{
					if (!image.isEnhanced() || leftButtonCurrentTool.getLabel().equals("SelectStack"))
						leftButtonCurrentTool.mouseDragged(panel, event.getX(), event.getY(), event.getModifiersEx());
				}
			}
		}
		else if (isRight)
		{
			Tool rightButtonCurrentTool = viewer.getWindowManager().getRightTool();
			if (rightButtonCurrentTool != null)
			{
				if (!image.isEnhanced() || rightButtonCurrentTool.getLabel().equals("SelectStack"))
					rightButtonCurrentTool.mouseDragged(panel, event.getX(), event.getY(), event.getModifiersEx());
			}
		}
        
		if (viewer.getWindowManager().getCurrentTool() != null)
		{
			if (!panel.getCursor().equals(viewer.getWindowManager().getCurrentTool().getCursor()))
				panel.setCursor(viewer.getWindowManager().getCurrentTool().getCursor());
		}
	}
	
	/**
	 * MouseMoved Listener.
	 */
	@Override
	public void mouseMoved(MouseEvent event)
	{
		ScreenDisplayPanel screenDisplayPanel = panel.getScreenPanel();
		// The panel is marked as hovered before the active check, so even inactive panels track
		// hovering.
		ImageViewer.getInstance().getDisplayManager().setHoverPanel(panel);
		
		// get the last displayed image from model
		DicomImage image = panel.getDisplayedImage();

		if (!ImageViewer.getInstance().getDisplayManager().isSelectedPanel(panel))
		{
			if (!panel.getCursor().equals(EditTool.defaultCursor))
				panel.setCursor(EditTool.defaultCursor);

			return;
		}
		
		if (image == null)
		{
			if (!panel.getCursor().equals(EditTool.defaultCursor))
				panel.setCursor(EditTool.defaultCursor);
			return;
		}
		
		if (!image.isEnhanced())
		{
			Tool leftButtonCurrentTool = viewer.getWindowManager().getLeftTool();
			if (leftButtonCurrentTool != null)
			{
				leftButtonCurrentTool.mouseMoved(panel, event.getX(), event.getY(), event.getModifiersEx());
			}

			Tool rightButtonCurrentTool = viewer.getWindowManager().getRightTool();
			if (rightButtonCurrentTool != null)
			{
				rightButtonCurrentTool.mouseMoved(panel, event.getX(), event.getY(), event.getModifiersEx());
			}
		}
		
		if (viewer.getWindowManager().getCurrentTool() != null)
		{
			if (!panel.getCursor().equals(viewer.getWindowManager().getCurrentTool().getCursor()))
				panel.setCursor(viewer.getWindowManager().getCurrentTool().getCursor());
		}
	}
	
	//-------- DRAG LISTENER METHODS --------//
	
	/**
	 * Brings the study of the dragged object into view.
	 */
	@Override
	public void dragEnter(DropTargetDragEvent event)
	{	
		// Get the screen panel and the current study
		ScreenDisplayPanel screenDisplayPanel = this.panel.getScreenPanel();
		Study currentStudy = this.panel.getStudy();
	
		//retrieve the study of the object being dragged 
		//If we drag an image on its own we are dragging an ImageTransferable
		//If we drag a series we will be getting a series collection 
		Study dragStudy = null;
		
		DataFlavor imageFlavor = ImageTransferable.createFlavor();
		DataFlavor seriesFlavor = SeriesCollection.createDataFlavor();
        DataFlavor studyFlavor = StudyCollection.createDataFlavor();
		
		// The empty name stands for a drag that carries no name, as with study collections.
		String dragFromFlavor = "";
		
		try
		{
			// Flavors are tried in order image, series, study; only the first match is read, and
			// for images and series only the first item.
			if (event.isDataFlavorSupported(imageFlavor))
			{
				ImageTransferable t = (ImageTransferable)event.getTransferable().getTransferData(imageFlavor);
				dragFromFlavor = t.getName();
				// get the image to set it to panel
				DicomImage image = t.getImage(0);

				dragStudy = image.getSeries().getStudy();
			}
			else if (event.isDataFlavorSupported(seriesFlavor))
			{
		   		SeriesCollection t = (SeriesCollection)event.getTransferable().getTransferData(seriesFlavor);
		   		dragFromFlavor = t.getName();
				Series series = t.get(0);

				dragStudy = series.getStudy();
			}
			else if (event.isDataFlavorSupported(studyFlavor))
			{
				StudyCollection t = (StudyCollection)event.getTransferable().getTransferData(studyFlavor);
				
				// only get the first study for now
				if (t.size() > 0)
					dragStudy = t.get(0);
			}

			// ignore images dragged from a display panel to the print composer
			if ((dragStudy != null) && !dragFromFlavor.equals("DragFromAcesoImageDisplayPanelToPrintComposer"))
			{
					//check if the dragged study is shown in the screen panel
					DisplayItem dragStudyPanel = screenDisplayPanel.findStudyPanel(dragStudy);
					if (dragStudyPanel != null)
					{
							final Study dragged = dragStudy;
							
							// use a timer to run the change later within the GUI
							Timer studyMover = new Timer(50, new ActionListener()
							{
								public void actionPerformed(ActionEvent event)
								{
									screenDisplayPanel.getStudyPanel(dragged);
								}
							});
			
							studyMover.setRepeats(false);
							studyMover.start();
					}
					else
					{
							// If the dragged study has no panel, the flagged study panel is
							// activated instead, if there is one.
							DisplayItem viewerPanel = screenDisplayPanel.getFlaggedStudyPanel();
							if (viewerPanel != null)
							{
								final DisplayItem viewerItem = viewerPanel;

								// use a timer to run the change later within the GUI
								Timer studyMover = new Timer(50, new ActionListener()
								{
									public void actionPerformed(ActionEvent event)
									{
										screenDisplayPanel.activatePanel((DisplayItem)viewerItem);
									}
								});
				
								studyMover.setRepeats(false);
								studyMover.start();
							}
					}
			}
			}
			catch (Exception ex)
			{
				// Transfer data errors only end the study switch; the drag itself goes on.
				ex.printStackTrace();
			}
	}

	@Override
	public void dragOver(DropTargetDragEvent event){}
	
	@Override
	public void drop(DropTargetDropEvent event)
	{
		//Don't allow the transfer
		event.rejectDrop();
	}

	@Override
	public void dragExit(DropTargetEvent event){}
	
	@Override
	public void dropActionChanged(DropTargetDragEvent event){}


	//-------- MOUSE WHEEL LISTENER METHODS --------//
	
	/**
	 * Passes wheel events to the wheel tool.
	 */
	@Override
	public void mouseWheelMoved(MouseWheelEvent event)
	{
		ScreenDisplayPanel screenDisplayPanel = panel.getScreenPanel();

		if (viewer.getWindowManager().getWheelTool() != null)
		{
			// consume the event
			event.consume();

			// get when event happened
			long timeStamp = event.getWhen();

			// ignore wheel events older than 250ms
			if (System.currentTimeMillis() - timeStamp < 250)
			{
				// check for wheel event type
				if (event.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL)
				{
					// The wheel acts on the selected panel, which need not be the panel under the
					// pointer.
					viewer.getWindowManager().getWheelTool().wheelMoved(ImageViewer.getInstance().getDisplayManager().getSelectedPanel(),
						   										event.getWheelRotation(), event.getModifiersEx());
				}
			}
		}					
		
		if (viewer.getWindowManager().getCurrentTool() != null)
		{
			if (!panel.getCursor().equals(viewer.getWindowManager().getCurrentTool().getCursor()))
				panel.setCursor(viewer.getWindowManager().getCurrentTool().getCursor());
		}
	}

	@Override
	public void dragGestureRecognized(DragGestureEvent dge)
	{
	    //Escape out if there is no current image
		if (this.panel.getDisplayedImage() == null)
			return;
	
		// Get the screen panel
		ScreenDisplayPanel screenDisplayPanel = this.panel.getScreenPanel();
		if (screenDisplayPanel == null)
			return;
	
		// Images can only be dragged out of a panel in print mode.
		if (!this.viewer.getDisplayManager().hasActiveMovie())
			return;
		
	    //We need to create an Image Transferrable, then add the image to it
		ImageTransferable tI = new ImageTransferable();
	
		//Set the name in the ImageTransferable object
		//So we know what it is at Drop Time
		tI.setName("DragFromAcesoImageDisplayPanelToPrintComposer");
	
		//Add the image
		tI.addImage(this.panel.getDisplayedImage());
	    
		// which buttons are down, coming in as InputEvents
		boolean isLeft = false;
		boolean isRight  = false;
	
		InputEvent ev = dge.getTriggerEvent();
	
		if (ev instanceof MouseEvent)
		{
			MouseEvent me = (MouseEvent)ev;
			if ((me.getModifiersEx() & MouseEvent.BUTTON1_DOWN_MASK) == MouseEvent.BUTTON1_DOWN_MASK)
				isLeft = true;
			if ((me.getModifiersEx() & MouseEvent.BUTTON3_DOWN_MASK) == MouseEvent.BUTTON3_DOWN_MASK)
				isRight = true;
		}
	
		// Only a left-button drag starts a transfer.
		if (isLeft)
		{
			//Add an exportedTransferable as Drag Source.
			dge.startDrag(DragSource.DefaultCopyDrop,
			  	  		  this.panel.getExportImage(),
						  new Point(0,-32),
						  tI,
						  this.viewer.getDisplayManager());
		}
	}
}
