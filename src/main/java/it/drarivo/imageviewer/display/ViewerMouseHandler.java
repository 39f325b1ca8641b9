/*
 * Routes mouse, wheel and drag-and-drop input on one MPR display panel, first to the panel's two
 * line planes and then to the window manager's left, right or wheel tool. Each mouse handler
 * offers the event to plane 0, then to plane 1. Only if neither reports a change does it call the
 * tool assigned to that button, and then it syncs the panel cursor to the current tool.
 * mousePressed records the press point and arms a one-shot long-press timer that opens a popup
 * menu at that point; the click, release, drag, move, enter and exit handlers stop both timers, so
 * only an unbroken hold opens the menu. Dragging images, series or studies over the panel brings
 * the matching study panel forward, while drops are always rejected.
 */
package it.drarivo.imageviewer.display;

import app.viewer.DicomImage;
import app.viewer.EditTool;
import app.viewer.ImageLineTool;
import app.viewer.ImageTransferable;
import app.viewer.Series;
import app.viewer.SeriesCollection;
import app.viewer.Study;
import app.viewer.StudyCollection;
import app.viewer.Tool;
import app.viewer.ViewerSettings;

import it.drarivo.imageviewer.ImageViewer;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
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
 * Implements all the listener interfaces in one object so that the press point and the two timers
 * are shared between press, drag and release.
 */
public class ViewerMouseHandler implements DragGestureListener, DropTargetListener, MouseListener, MouseMotionListener, MouseWheelListener
{
	private ImageViewer viewer =null;
	private MprDisplayPanel viewPanel=null;
	/**
	 * Coordinates of the latest press, -1 until the first one. The popup timers open their menus
	 * here, so mousePressed sets them before it restarts a timer.
	 */
	private int pressX=-1;
	private int pressY=-1;
	/**
	 * Long-press timer for the left button, which opens menu 0. The right-button timer below opens
	 * menu 1. Both fire once, 800 ms after being armed.
	 */
	final private Timer firstPopupTimer;
	final private Timer secondPopupTimer;
	
	/**
	 * Builds both non-repeating timers and registers this handler as the drag-gesture listener of
	 * the panel, so a press followed by a drag also reaches dragGestureRecognized.
	 */
	public ViewerMouseHandler(ImageViewer v, MprDisplayPanel p)
	{
		this.viewer = v;
		this.viewPanel=p;
		ActionListener action1 = new ActionListener() 
		{
			public void actionPerformed(ActionEvent al) 
			{
				ViewerMouseHandler.this.showFirstPopup();
			}
		};
		// The button must be held for 800 ms with no other mouse event before the menu opens;
		// setRepeats(false) limits this to one popup per press.
		firstPopupTimer=  new Timer(800, action1);
		firstPopupTimer.setRepeats(false);
		ActionListener action2 = new ActionListener()
		{
			public void actionPerformed(ActionEvent al) 
			{
				ViewerMouseHandler.this.showSecondPopup();
			}
		};
		secondPopupTimer=  new Timer(800, action2);
        secondPopupTimer.setRepeats(false);        
		// Recognizes copy or move gestures on the panel; dragGestureRecognized decides whether a
		// drag actually starts.
		DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(this.viewPanel,DnDConstants.ACTION_COPY_OR_MOVE,this);
	}

	 /**
	  * Handles a completed click. It returns early on ctrl clicks and when this panel is not
	  * selected or shows no image.
	  */
	 public void mouseClicked(MouseEvent e) 
	{
		// A click ends the press, so any pending long-press popup is cancelled.
		this.firstPopupTimer.stop();
		this.secondPopupTimer.stop();
		if(!ImageViewer.getInstance().getDisplayManager().isSelectedPanel(this.viewPanel))
			return;
		DicomImage img=this.viewPanel.getCurrentImage();
		if(img==null)
			return;
		
		boolean modified=false;
		long time=System.currentTimeMillis();
		boolean leftDown=false, midDown= false, rightDown=false;
		leftDown= e.getButton()==MouseEvent.BUTTON1;
        midDown=e.getButton()==MouseEvent.BUTTON2;
        rightDown=e.getButton()==MouseEvent.BUTTON3;       
        boolean ctrlDown=((e.getModifiersEx() & (MouseEvent.CTRL_DOWN_MASK)) ==  MouseEvent.CTRL_DOWN_MASK);
        if(ctrlDown)
		{
        	return;
		}
		
		// Line planes see a left click first, and only while no movie is playing.
		if(!modified && (leftDown) && !this.viewer.getDisplayManager().hasActiveMovie())
        {
			if(e.getClickCount()==1)
			{	
				// Plane 0 has priority; plane 1 is asked only if plane 0 did not consume the
				// click. A plane that consumes the click also gets its cursor shown.
				ImageLineTool p=this.viewPanel.getPlane(0);
				if(p!=null)
				{
					modified=p.mouseClicked(this.viewPanel,e.getX(),e.getY(), e.getModifiersEx());
					if(modified && !this.viewPanel.getCursor().equals(p.getCursor()))
						this.viewPanel.setCursor(p.getCursor());
				}	
				
				if(!modified)
				{				
					p=this.viewPanel.getPlane(1);
					if(p!=null)
					{
						modified=p.mouseClicked(this.viewPanel,e.getX(),e.getY(), e.getModifiersEx());
						if(modified && !this.viewPanel.getCursor().equals(p.getCursor()))
							this.viewPanel.setCursor(p.getCursor());
					}		
				}
			}
			else if(e.getClickCount()==2)
			{
				
				ImageLineTool p=this.viewPanel.getPlane(0);
				if(p!=null)
				{
					modified=p.mouseDoubleClicked(this.viewPanel,e.getX(),e.getY(), e.getModifiersEx());
					if(modified && !this.viewPanel.getCursor().equals(p.getCursor()))
						this.viewPanel.setCursor(p.getCursor());
				}
				if(!modified)
				{
					p=this.viewPanel.getPlane(1);
					if(p!=null)
					{
						modified=p.mouseDoubleClicked(this.viewPanel,e.getX(),e.getY(), e.getModifiersEx());
						if(modified && !this.viewPanel.getCursor().equals(p.getCursor()))
							this.viewPanel.setCursor(p.getCursor());
					}
				}
				
			}
		}
		
		// Falls back to the assigned button tool when no plane handled the click. On an enhanced
		// image only a tool named SelectStack receives a single click; any other tool is skipped.
		if(!modified)
		{	
			if((leftDown) && !viewer.getDisplayManager().hasActiveMovie())
			{
				if(e.getClickCount()==1)
				{
					Tool t=this.viewer.getWindowManager().getLeftTool();
					if(t!=null && (!img.isEnhanced()||t.getName().equals("SelectStack")))
					{					
						t.mouseClicked(this.viewPanel,e.getX(), e.getY(), e.getModifiersEx());
					}
				}
				else if(e.getClickCount()==2)
				{
					Tool t=this.viewer.getWindowManager().getLeftTool();
					if(t!=null)
						t.mouseDoubleClicked(this.viewPanel,e.getX(), e.getY(), e.getModifiersEx());
				}		
			}
			else if(rightDown)
			{
				if(e.getClickCount()==1)
				{
					Tool t=this.viewer.getWindowManager().getRightTool();
					if(t!=null && (!img.isEnhanced()||t.getName().equals("SelectStack")))
					{
						t.mouseClicked(this.viewPanel,e.getX(), e.getY(), e.getModifiersEx());
					}				
				}
				else if(e.getClickCount()==2)
				{
					Tool t=this.viewer.getWindowManager().getRightTool();
					if(t!=null && (!img.isEnhanced() || t.getName().equals("SelectStack")))
						t.mouseDoubleClicked(this.viewPanel,e.getX(), e.getY(), e.getModifiersEx());
				}		
			}
			
			// Brings the panel cursor in line with the current tool, which the tool call may have
			// changed. The equals test avoids setting a cursor that is already shown.
			if(viewer.getWindowManager().getCurrentTool()!=null)
				if(!this.viewPanel.getCursor().equals(viewer.getWindowManager().getCurrentTool().getCursor()))
					this.viewPanel.setCursor(viewer.getWindowManager().getCurrentTool().getCursor());
		}		
	}
	
	/**
	 * Runs on the Swing event thread when the left long-press timer fires. It reads the setting
	 * again at that moment, aborts the left tool, resets the view, and then opens menu 0 at the
	 * stored press point.
	 */
	private void showFirstPopup()
	{
		if(ViewerSettings.getInstance().isQuickToolSelectionOnLongPress())
		{
			// Abortiamo il tool corrente
			this.viewer.getWindowManager().getLeftTool().abort();
			
			this.viewPanel.resetView();		
			
			// Popup menu
			this.viewer.getWindowManager().getPopupMenu(0).show(this.viewPanel, this.pressX, this.pressY);
		}
	}
	/**
	 * Right-button counterpart of showFirstPopup: it aborts the right tool and opens menu 1 at the
	 * press point.
	 */
	private void showSecondPopup()
	{
		if(ViewerSettings.getInstance().isQuickToolSelectionOnLongPress())
		{
			this.viewer.getWindowManager().getRightTool().abort();
			
			this.viewPanel.resetView();		
			
			// scatta popup menu destro
			this.viewer.getWindowManager().getPopupMenu(1).show(this.viewPanel, this.pressX, this.pressY);
		}
	}
	
	/**
	 * Order matters here. The press point is stored and focus requested first, then both timers
	 * are rearmed. Modifier combinations are handled next and return early, and only a plain press
	 * selects this panel and reaches the planes and tools.
	 */
	public void mousePressed(MouseEvent e) 
	{
		this.pressX=e.getX();
		this.pressY=e.getY();
		this.viewPanel.requestFocusInWindow();
		ScreenDisplayPanel dp=this.viewPanel.getImageRenderer();
		dp.getViewModel();
		DicomImage img=this.viewPanel.getCurrentImage();
		
		boolean leftDown=false, midDown= false, rightDown=false;
		leftDown= e.getButton()==MouseEvent.BUTTON1;
        midDown=e.getButton()==MouseEvent.BUTTON2;
        rightDown=e.getButton()==MouseEvent.BUTTON3;       
        boolean ctrlDown=((e.getModifiersEx() & (MouseEvent.CTRL_DOWN_MASK)) ==  MouseEvent.CTRL_DOWN_MASK);
        boolean shiftDown=((e.getModifiersEx() & (MouseEvent.SHIFT_DOWN_MASK)) ==  MouseEvent.SHIFT_DOWN_MASK);
		
		// GESTIONE DEL POPUP
		
		// Stoppiamo i timer per il menu popup
		this.firstPopupTimer.stop();
		// Stopping before restart means every new press starts a fresh 800 ms wait.
		this.secondPopupTimer.stop();
		
				
		// Timer 1
		if(leftDown && !ctrlDown && !shiftDown && ViewerSettings.getInstance().isQuickToolSelectionOnLongPress())
		{
			//Timer per il tasto sinistro (menu 0)						
			this.firstPopupTimer.restart();
		}
		
		// Timer 2
		if(rightDown && !ctrlDown && !shiftDown && ViewerSettings.getInstance().isQuickToolSelectionOnLongPress())
		{		
			//Timer per il tasto destro (menu 1)			
			this.secondPopupTimer.restart();
		}
		
		
		// Controllo combinazioni modifier e mouse buttons
		if((ctrlDown )   && leftDown)
		{
			ImageViewer.getInstance().getDisplayManager().setSelectedPanel((ImageDisplayPanel)null);
			return;
		}
		
		// Shift with left, right or middle opens popup menu 0, 1 or 2 at the cursor.
		if((shiftDown) && (leftDown))
		{
			this.viewer.getWindowManager().getPopupMenu(0).show(this.viewPanel, e.getX(), e.getY());
			return;
		}
		
		if((shiftDown) && (rightDown))
		{
			this.viewer.getWindowManager().getPopupMenu(1).show(this.viewPanel, e.getX(), e.getY());
			return;
		}
		
		if((shiftDown) && (midDown))
		{
			this.viewer.getWindowManager().getPopupMenu(2).show(this.viewPanel, e.getX(), e.getY());
			return;
		}
		
		// Ctrl+right selects this panel and shows the renderer's toolbar at the cursor.
		if((ctrlDown) && (rightDown))
		{
			ImageViewer.getInstance().getDisplayManager().setSelectedPanel(this.viewPanel);
			dp.getToolbar().show(this.viewPanel, e.getX(), e.getY());
			return;
		}
		
		// A middle press only selects the panel, both in the display manager and in its host; it
		// never reaches the planes or the tools.
		if(midDown)
		{
			ImageViewer.getInstance().getDisplayManager().setSelectedPanel(this.viewPanel);
			this.viewPanel.getHost().setSelectedPanel(this.viewPanel);
			return;
		}
		
		// Any remaining press makes this panel the selected one, which the click, drag and release
		// handlers check before doing anything.
		ImageViewer.getInstance().getDisplayManager().setSelectedPanel(this.viewPanel);
		
		if(img==null)
			return;
					
		boolean modified=false;
		
		if(!modified && (leftDown) && !viewer.getDisplayManager().hasActiveMovie() )
        {
			if(e.getClickCount()==1)
			{
				//Plane1
				ImageLineTool p=this.viewPanel.getPlane(0);
				if(p!=null)
				{
					modified=p.mousePressed(this.viewPanel,e.getX(),e.getY(), e.getModifiersEx());
					if(modified && !this.viewPanel.getCursor().equals(p.getCursor()))
						this.viewPanel.setCursor(p.getCursor());
				}	
				if(!modified)
				{			
				//Plane2	
				p=this.viewPanel.getPlane(1);
				if(p!=null)
				{
					modified=p.mousePressed(this.viewPanel,e.getX(),e.getY(), e.getModifiersEx());
					if(modified && !this.viewPanel.getCursor().equals(p.getCursor()))
						this.viewPanel.setCursor(p.getCursor());
				}	
				}						
		
			}
			else if(e.getClickCount()==2)
			{				
				ImageLineTool p=this.viewPanel.getPlane(0);
				if(p!=null)
				{
					modified=p.mouseDoublePressed(this.viewPanel,e.getX(),e.getY(), e.getModifiersEx());
					if(modified && !this.viewPanel.getCursor().equals(p.getCursor()))
						this.viewPanel.setCursor(p.getCursor());
				}	
				
				if(!modified)
				{
					p=this.viewPanel.getPlane(1);
					if(p!=null)
					{
						modified=p.mouseDoublePressed(this.viewPanel,e.getX(),e.getY(), e.getModifiersEx());
						if(modified && !this.viewPanel.getCursor().equals(p.getCursor()))
							this.viewPanel.setCursor(p.getCursor());
					}	
				}
			}
		}
		
		// The tool for the pressed button is made active before it sees the press, even if it then
		// skips the press because the image is enhanced.
		if(!modified)
		{	
			Tool left=this.viewer.getWindowManager().getLeftTool();
			Tool right=this.viewer.getWindowManager().getRightTool();
			if((leftDown))
			{			
				this.viewer.getWindowManager().setActiveTool(left);
			}
			else if((rightDown))
			{
				this.viewer.getWindowManager().setActiveTool(right);
			}
			
		
			if((leftDown) && !viewer.getDisplayManager().hasActiveMovie())
			{
				if(e.getClickCount()==1)
				{
					if( left!=null && (!img.isEnhanced() || left.getName().equals("SelectStack")))
					{						
						left.mousePressed(this.viewPanel,e.getX(), e.getY(), e.getModifiersEx());
					}
				}
				else if(e.getClickCount()==2 && left != null && (!img.isEnhanced() || left.getName().equals("SelectStack")))
				{
					left.mouseDoublePressed(this.viewPanel,e.getX(), e.getY(), e.getModifiersEx());
				}
			}
			else if((rightDown))
			{
				if(e.getClickCount()==1)
				{
					if(right!=null && (!img.isEnhanced() || right.getName().equals("SelectStack")))
					{
						right.mousePressed(this.viewPanel,e.getX(), e.getY(), e.getModifiersEx());
					}
				}
				else if(e.getClickCount()==2 && right!=null && (!img.isEnhanced() || right.getName().equals("SelectStack")))
				{
					right.mouseDoublePressed(this.viewPanel,e.getX(), e.getY(), e.getModifiersEx());
				}	
			}
			
			if(viewer.getWindowManager().getCurrentTool()!=null)
				if(!this.viewPanel.getCursor().equals(viewer.getWindowManager().getCurrentTool().getCursor()))
					this.viewPanel.setCursor(viewer.getWindowManager().getCurrentTool().getCursor());				
		}			
	}
	
	 /**
	  * Sends the release through the same plane-then-tool chain as the press. The button comes
	  * from getButton, so releasing left reaches the left tool even if right is still held.
	  */
	 public void mouseReleased(MouseEvent e) 
	{
		 // Stoppiamo i timer per il menu popup
		this.firstPopupTimer.stop();
		this.secondPopupTimer.stop();
		if(!ImageViewer.getInstance().getDisplayManager().isSelectedPanel(this.viewPanel))
			return;
		
		 DicomImage img=this.viewPanel.getCurrentImage();
		 
		 boolean modified=false;
		 boolean leftDown=false, midDown= false, rightDown=false;
		 leftDown= e.getButton()==MouseEvent.BUTTON1;
		 midDown=e.getButton()==MouseEvent.BUTTON2;
		 rightDown=e.getButton()==MouseEvent.BUTTON3;       
		 boolean ctrlDown=((e.getModifiersEx() & (MouseEvent.CTRL_DOWN_MASK)) ==  MouseEvent.CTRL_DOWN_MASK);
		 // Both early returns come after the timers are stopped, so a release on an empty panel
		 // still cancels a pending popup.
		 if(img==null)
			 return;
		 if(ctrlDown)
		 {
			 return;
		 }
		 
		 if(!modified && (leftDown) && !viewer.getDisplayManager().hasActiveMovie())
		 {
			 ImageLineTool p=this.viewPanel.getPlane(0);
			 if(p!=null)
			 {
				 modified=p.mouseReleased(this.viewPanel,e.getX(),e.getY(), e.getModifiersEx());
				 if(modified && !this.viewPanel.getCursor().equals(p.getCursor()))
					 this.viewPanel.setCursor(p.getCursor());
			 } 
			 if(!modified)
			 {				
				 p=this.viewPanel.getPlane(1);
				 if(p!=null)
				 {
					 modified=p.mouseReleased(this.viewPanel,e.getX(),e.getY(), e.getModifiersEx());
					 if(modified && !this.viewPanel.getCursor().equals(p.getCursor()))
						 this.viewPanel.setCursor(p.getCursor());
				 } 
			 }  
		 }
		 
		 if(!modified)
		 {			
			 // Left has priority. With a movie active, a left release reaches no plane and no
			 // tool, and only a right release reaches the right tool.
			 if((leftDown) && !viewer.getDisplayManager().hasActiveMovie())
			 {
				 Tool t=this.viewer.getWindowManager().getLeftTool();
				 if(t!=null && (!img.isEnhanced()||t.getName().equals("SelectStack")))
					 t.mouseReleased(this.viewPanel,e.getX(), e.getY(), e.getModifiersEx());
			 }
			 else
				 if((rightDown))
				 {
					 Tool t=this.viewer.getWindowManager().getRightTool();
					 if(t!=null && (!img.isEnhanced()||t.getName().equals("SelectStack")))
						 t.mouseReleased(this.viewPanel,e.getX(), e.getY(), e.getModifiersEx());				
				 }
			 
			 if(viewer.getWindowManager().getCurrentTool()!=null)
				 if(!this.viewPanel.getCursor().equals(viewer.getWindowManager().getCurrentTool().getCursor()))
					 this.viewPanel.setCursor(viewer.getWindowManager().getCurrentTool().getCursor());
		 }
	}
	
	 /**
	  * Drag events carry no single button, so held buttons are read from the extended modifier
	  * mask. If left and right are both held, only the left tool gets the drag, unless a movie is
	  * active, in which case the right tool does.
	  */
	 public void mouseDragged(MouseEvent e) 
	{
		// Stoppiamo i timer per il menu popup
		this.firstPopupTimer.stop();
		this.secondPopupTimer.stop();
		
		 if(!ImageViewer.getInstance().getDisplayManager().isSelectedPanel(this.viewPanel))
				return;
	 	DicomImage img=this.viewPanel.getCurrentImage();
	 	
	 	boolean modified=false;
	 	
	 	// Each literal equals the value of its mask constant (1024, 2048 and 4096 for buttons 1 to
	 	// 3), so each test is true exactly when that button is held.
	 	boolean leftDown=(e.getModifiersEx() & MouseEvent.BUTTON1_DOWN_MASK)==1024;
	 	boolean midDown=(e.getModifiersEx() & MouseEvent.BUTTON2_DOWN_MASK)==2048;
	 	boolean rightDown=(e.getModifiersEx() & MouseEvent.BUTTON3_DOWN_MASK)==4096; 
	 	boolean ctrlDown=(e.getModifiersEx() & (MouseEvent.CTRL_DOWN_MASK)) ==  MouseEvent.CTRL_DOWN_MASK;
	 	if(img==null)
	 		return;
	 	 	
	 	if(!modified && (leftDown) && !viewer.getDisplayManager().hasActiveMovie())
	 	{
	 		ImageLineTool p=this.viewPanel.getPlane(0);
	 		if(p!=null)
	 		{
	 			modified =p.mouseDragged(this.viewPanel,e.getX(),e.getY(), e.getModifiersEx());
	 			if(modified && !this.viewPanel.getCursor().equals(p.getCursor()))
	 				this.viewPanel.setCursor(p.getCursor());
	 		}
	 		
	 		if(!modified)
	 		{
	 			p=this.viewPanel.getPlane(1);
	 			if(p!=null)
	 			{
	 				modified =p.mouseDragged(this.viewPanel,e.getX(),e.getY(), e.getModifiersEx());
	 				if(modified && !this.viewPanel.getCursor().equals(p.getCursor()))
	 					this.viewPanel.setCursor(p.getCursor());		 	                			 
	 			}
	 		}		  	    	
	 	}
	 	
	 	if(!modified)
	 	{	           
	 		if((leftDown) && !viewer.getDisplayManager().hasActiveMovie())
	 		{
	 			Tool t=this.viewer.getWindowManager().getLeftTool();
	 			if(t!=null  && (!img.isEnhanced() || t.getName().equals("SelectStack")))
	 			{					
	 				t.mouseDragged(this.viewPanel,e.getX(), e.getY(), e.getModifiersEx());
	 			}
	 		}
	 		else
	 			if((rightDown) )
	 			{
	 				Tool t=this.viewer.getWindowManager().getRightTool();
	 				if(t!=null  && (!img.isEnhanced()|| t.getName().equals("SelectStack")))
	 				{
	 					t.mouseDragged(this.viewPanel,e.getX(), e.getY(), e.getModifiersEx());
	 				}
	 			}
	 		
	 		if(viewer.getWindowManager().getCurrentTool()!=null)
	 			if(!this.viewPanel.getCursor().equals(viewer.getWindowManager().getCurrentTool().getCursor()))
	 				this.viewPanel.setCursor(viewer.getWindowManager().getCurrentTool().getCursor());		
	 	}
	}
	
	 /**
	  * Marks this panel as hovered even when it is not selected, then stops for unselected panels
	  * or a missing image.
	  */
	 public void mouseMoved(MouseEvent e) 
	{
		// Stoppiamo i timer per il menu popup
		this.firstPopupTimer.stop();
		this.secondPopupTimer.stop();
		
		ImageViewer.getInstance().getDisplayManager().setHoverPanel(this.viewPanel);
		if(!ImageViewer.getInstance().getDisplayManager().isSelectedPanel(this.viewPanel))
			return;
				
		DicomImage img=this.viewPanel.getCurrentImage();
		
		if(img==null)
			return;
		
		boolean modified=false;
		ImageLineTool p=null;
		//Plane 1
		p=this.viewPanel.getPlane(0);
	
		if(p!=null)
		{
			// While a movie plays the planes are skipped and modified stays false, so the tools
			// below still get the move.
			if(!viewer.getDisplayManager().hasActiveMovie())
			{
				modified =p.mouseMoved(this.viewPanel,e.getX(),e.getY(), e.getModifiersEx());
				if(modified && !this.viewPanel.getCursor().equals(p.getCursor()))
					this.viewPanel.setCursor(p.getCursor());
			}
		}
		
		if(!modified)
		{	
			//Plane2
			p=this.viewPanel.getPlane(1);
			if(p!=null)
			{
				if(!viewer.getDisplayManager().hasActiveMovie())
				{
					modified =p.mouseMoved(this.viewPanel,e.getX(),e.getY(), e.getModifiersEx());
					if(modified && !this.viewPanel.getCursor().equals(p.getCursor()))
						this.viewPanel.setCursor(p.getCursor());                                
				}
			}
		}
		// A move has no button, so both the left and the right tool receive it, but only on
		// non-enhanced images.
		if(!modified)
		{	
			if(!img.isEnhanced())
			{				
				Tool t;
				t=this.viewer.getWindowManager().getLeftTool();
				if(t!=null) 
					t.mouseMoved(this.viewPanel,e.getX(), e.getY(), e.getModifiersEx());
				t=this.viewer.getWindowManager().getRightTool();
				if(t!=null) 
					t.mouseMoved(this.viewPanel,e.getX(), e.getY(), e.getModifiersEx());
			}	
			if(viewer.getWindowManager().getCurrentTool()!=null)
				if(!this.viewPanel.getCursor().equals(viewer.getWindowManager().getCurrentTool().getCursor()))
					this.viewPanel.setCursor(viewer.getWindowManager().getCurrentTool().getCursor());
		}				
	}
	
	
	 /**
	  * Unlike the other handlers, entry sets the tool cursor without first comparing it with the
	  * current one.
	  */
	 public void mouseEntered(MouseEvent e) 
	{
		// Stoppiamo i timer per il menu popup
		this.firstPopupTimer.stop();
		this.secondPopupTimer.stop();		
		if(viewer.getWindowManager().getCurrentTool()!=null)
				this.viewPanel.setCursor(viewer.getWindowManager().getCurrentTool().getCursor());
	}
	
	 /**
	  * Restores the default edit cursor and passes -1 for all three position values.
	  */
	 public void mouseExited(MouseEvent e) 
	{
		 // Stoppiamo i timer per il menu popup
			this.firstPopupTimer.stop();
			this.secondPopupTimer.stop();
			this.viewPanel.setCursor(EditTool.defaultCursor);
			this.viewPanel.updateCursorPosition(-1, -1, -1);
	}
	
	 /**
	  * Marks the event consumed before the staleness check, so even a discarded event counts as
	  * handled.
	  */
	 public void mouseWheelMoved(MouseWheelEvent e) 
	{		
		this.viewPanel.getImageRenderer().getViewModel();
		
		e.consume();
		
		// Ignore wheel events older than 250 ms
		 long when=e.getWhen();
	      if(System.currentTimeMillis()-when>250)
	          return;
	      
	      boolean modified=false;   
	      
			// Planes get the wheel rotation too. Unlike the button handlers, this happens even
			// while a movie plays and without checking panel selection.
			if(!modified )
			{
				//Plane1
				ImageLineTool p=this.viewPanel.getPlane(0);
				if(p!=null)
				{
					modified =p.mouseWheelMoved(this.viewPanel,e.getX(),e.getY(), e.getWheelRotation(),e.getModifiersEx());
					if(modified && !this.viewPanel.getCursor().equals(p.getCursor()))
						this.viewPanel.setCursor(p.getCursor());
				}
			}
			
			if(!modified  )
			{
			   	//Plane2
				ImageLineTool p=this.viewPanel.getPlane(1);
				if(p!=null)
				{
					modified =p.mouseWheelMoved(this.viewPanel,e.getX(),e.getY(), e.getWheelRotation(),e.getModifiersEx());
					if(modified && !this.viewPanel.getCursor().equals(p.getCursor()))
						this.viewPanel.setCursor(p.getCursor());
				}
			}
			
		if(!modified)
		{	
			// Only unit scrolls reach the wheel tool; block scrolls are ignored. The tool acts on
			// the display manager's selected panel, which is this panel only if auto-select is on
			// or the panel was already selected.
			if((this.viewer.getWindowManager().getWheelTool()!=null)  && (e.getScrollType()==MouseWheelEvent.WHEEL_UNIT_SCROLL))
			{
				if(ViewerSettings.getInstance().isAutoSelectPanelOnMouseWheel())
					ImageViewer.getInstance().getDisplayManager().setSelectedPanel(this.viewPanel);
				this.viewer.getWindowManager().getWheelTool().wheelMoved(ImageViewer.getInstance().getDisplayManager().getSelectedPanel(),e.getWheelRotation(), e.getModifiersEx());		
			}
			
			if(viewer.getWindowManager().getCurrentTool()!=null)
				if(!this.viewPanel.getCursor().equals(viewer.getWindowManager().getCurrentTool().getCursor()))
					this.viewPanel.setCursor(viewer.getWindowManager().getCurrentTool().getCursor());
		}
	}

	/**
	 * Drops are always rejected; dragEnter uses the drag only to bring the matching study panel
	 * forward.
	 */
	public void drop(DropTargetDropEvent dtde) 
	{
		dtde.rejectDrop();
	}

	/**
	 * Takes the study from the first image, the first series or the first study in the payload,
	 * checking the flavors in that order. A drag named DragFromMPR2DToPrintComposer, which
	 * dragGestureRecognized creates, is ignored, and so is any drag that yields no study.
	 */
	public void dragEnter(final DropTargetDragEvent dtde) 
	{
		final ScreenDisplayPanel dp=this.viewPanel.getHost().getSeries();
		Study study=null;
		DataFlavor flavor= ImageTransferable.createFlavor();
		DataFlavor flavor2= SeriesCollection.createDataFlavor();
		DataFlavor flavor3= StudyCollection.createDataFlavor();
		
		String actionCommand="";
		try 
		{
			if(dtde.isDataFlavorSupported(flavor))
			{
				Transferable o=  dtde.getTransferable();		
				ImageTransferable t =(ImageTransferable)o.getTransferData(flavor);
				actionCommand=t.getName();
				Series se=t.getImage(0).getSeries();
				if(se!=null)
					study=se.getStudy();	
			}
			else if(dtde.isDataFlavorSupported(flavor2))
			{
				Transferable o=  dtde.getTransferable();		
				SeriesCollection t =(SeriesCollection)o.getTransferData(flavor2);
				actionCommand=t.getName();
				Series se=t.get(0);
				if(se!=null)
					study=se.getStudy();				
			}
			else 
			{
				if(dtde.isDataFlavorSupported(flavor3))
				{
					Transferable o=  dtde.getTransferable();		
					StudyCollection t =(StudyCollection)o.getTransferData(flavor3);					
					// An empty study collection leaves study null, so the method returns below.
					if(t.size()>0)
						study=t.get(0);
				}
			}
			
			if(study == null || actionCommand.equals("DragFromMPR2DToPrintComposer")) 
				return;			
			
			// If the host already has a panel for the study, getStudyPanel is called for it;
			// otherwise the flagged study panel, if any, is activated. Both actions run 50 ms
			// later from a one-shot Swing timer rather than inside the drag callback.
			DisplayItem sp=dp.findStudyPanel(study);
			
			if(sp!=null)
			{					
				final Study studyRef=study;
				ActionListener listener= new ActionListener() 
				{
					public void actionPerformed(ActionEvent e) 
					{
						dp.getStudyPanel(studyRef);
					}
	            };
	            Timer t=  new Timer(50,listener);
	            t.setRepeats(false);
				t.start();
			}
			else
			{
				final DisplayItem vPanel= dp.getFlaggedStudyPanel();
				if(vPanel!=null){
					ActionListener listener= new ActionListener() 
					{
						public void actionPerformed(ActionEvent e) 
						{
							dp.activatePanel((ViewerPanel)vPanel);
						}
		            };
		            Timer t=  new Timer(50,listener);
		            t.setRepeats(false);
					t.start();
				}
			}					
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	
	}
	/**
	 * The remaining drop-target callbacks have no work to do, since neither drag-over nor an
	 * action change affects the panel.
	 */
	public void dragExit(DropTargetEvent dte) 
	{

	}
	public void dragOver(DropTargetDragEvent dtde) 
	{

	}
	
	public void dropActionChanged(DropTargetDragEvent dtde) 
	{

	}

	/**
	 * Starts dragging the current image, named so that dragEnter skips it. It proceeds only when
	 * an image and a renderer exist and the display manager reports an active movie.
	 */
	public void dragGestureRecognized(DragGestureEvent dge) 
	{
		
		if(this.viewPanel.getCurrentImage()==null)
			return;

		if(this.viewPanel.getImageRenderer()==null)
			return;

		if(!viewer.getDisplayManager().hasActiveMovie())
			return;		

		ImageTransferable transferable= null;		
		transferable = new ImageTransferable();
		transferable.setName("DragFromMPR2DToPrintComposer");			
		transferable.addImage(this.viewPanel.getCurrentImage());						
		boolean leftDown=false;
		boolean rightDown=false;

		// A drag starts only if the triggering mouse event had the left button held. It uses the
		// copy-drop cursor and the panel's drag image, offset by (0, -32) from the pointer, and
		// the display manager listens to the drag.
		InputEvent ie=dge.getTriggerEvent();
		if(ie instanceof MouseEvent)
		{
			leftDown=(((MouseEvent)ie).getModifiersEx() & MouseEvent.BUTTON1_DOWN_MASK)==1024;
			rightDown=(((MouseEvent)ie).getModifiersEx() & MouseEvent.BUTTON3_DOWN_MASK)==4096;
		}
		if(leftDown)
			dge.startDrag(DragSource.DefaultCopyDrop, 
					this.viewPanel.getDragCursor(),new Point(0,-32), transferable, this.viewer.getDisplayManager());

	}

}
