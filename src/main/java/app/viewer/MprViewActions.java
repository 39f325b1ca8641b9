/*
 * Handles actions on the MPR panel as a whole: closing it, refitting all cut planes and opening it
 * full screen. Dispatch works as in MprActions2: the ID names a method taking (ActionEvent,
 * ViewerFrame), which is invoked reflectively with the view model of the session's series.
 * Dropdown hooks resolve the ID plus a suffix and are skipped silently when no such method exists.
 * Instances are built and looked up by MprViewActionRegistry.
 */
package app.viewer;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.display.FullScreenFrame;
import it.drarivo.imageviewer.display.MprPanel;

import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;
import javax.swing.event.MenuEvent;

//=============================================================================
public class MprViewActions extends BaseAction
{
	//-------------------------------------------------------------------------
	protected ImageViewer viewer = null;
	protected MprPanel session = null;
	//-------------------------------------------------------------------------

	//-------------------------------------------------------------------------
	public MprViewActions(String actionName,ImageViewer viewer,MprPanel session)
	{
		// The name becomes the ID that actionPerformed resolves to a method, e.g.
		// "mpr3DResetCutPlanes".
		super(actionName);
		//-------------------------------------------------------------------------
		this.viewer = viewer;
		this.session = session;
		//-------------------------------------------------------------------------
	}
	//-------------------------------------------------------------------------
	@ActionAttributes(isAction=false)
	public void actionPerformed(ActionEvent e)
	{
		// Lookup and invocation failures are printed and swallowed, so a failing action does not
		// stop the GUI.
		try
		{
			// A null session makes the action a no-op; otherwise the frame comes from the
			// session's series.
			if (this.session == null)
				return;
			//-------------------------------------------------------------------------
			ViewerFrame vf = this.session.getSeries().getViewModel();
			//-------------------------------------------------------------------------
			this.getClass().getMethod(this.getID(), new Class[]{ActionEvent.class, ViewerFrame.class}).invoke(this, e, vf);
			//-------------------------------------------------------------------------
		}
		catch(Exception x) {x.printStackTrace();}
	}
	//-------------------------------------------------------------------------
	@ActionAttributes(isAction=false)
	public void populateDropdownMenu(AbstractButton absBtn)
	{
		try
		{
			// Looks for the ID plus "_populateDropdownMenu"; no method declared here has such a
			// name, so NoSuchMethodException is caught and nothing happens.
			this.getClass().getMethod(this.getID() + "_populateDropdownMenu", new Class[]{AbstractButton.class}).invoke(this, new Object[]{absBtn});
		}
		catch(NoSuchMethodException x)
		{
		}
		catch(Throwable x)
		{
			x.printStackTrace();
		}
	}
	//-------------------------------------------------------------------------
	@ActionAttributes(isAction=false)
	public void onDropdownMenuSelected(AbstractButton absBtn,MenuEvent e)
	{
		try
		{
			// Same suffix lookup when the menu is selected.
			this.getClass().getMethod(this.getID() + "_onDropdownMenuSelected", new Class[]{AbstractButton.class,MenuEvent.class}).invoke(this, new Object[]{absBtn, e});
		}
		catch(NoSuchMethodException x)
		{
		}
		catch(Throwable x)
		{
			x.printStackTrace();
		}
	}
	//-------------------------------------------------------------------------
	@ActionAttributes(isAction=false)
	public void onDropdownMenuDeselected(AbstractButton absBtn,MenuEvent e)
	{
		try
		{
			// Same pattern for deselection.
			this.getClass().getMethod(this.getID() + "_onDropdownMenuDeselected", new Class[]{AbstractButton.class,MenuEvent.class}).invoke(this, new Object[]{absBtn, e});
		}
		catch(NoSuchMethodException x)
		{
		}
		catch(Throwable x)
		{
			x.printStackTrace();
		}
	}
	//-------------------------------------------------------------------------
	@ActionAttributes(isAction=false)
	public void onDropdownMenuCanceled(AbstractButton absBtn,MenuEvent e)
	{
		try
		{
			// Same pattern for cancellation.
			this.getClass().getMethod(this.getID() + "_onDropdownMenuCanceled", new Class[]{AbstractButton.class,MenuEvent.class}).invoke(this, new Object[]{absBtn, e});
		}
		catch(NoSuchMethodException x)
		{
		}
		catch(Throwable x)
		{
			x.printStackTrace();
		}
	}
	//-------------------------------------------------------------------------

	//-------------------------------------------------------------------------
	@ActionAttributes(guiOrderHint=10,assocButtonType=0)
	public void closeMPRMainPanel(ActionEvent e,ViewerFrame vf)
	{
		// The frame's image panel closes the MPR panel given here. All three actions in this class
		// share guiOrderHint 10, so the hint does not order them among themselves.
		vf.getImagePanel().closeMprPanel(this.session);
	}
	//-------------------------------------------------------------------------
	@ActionAttributes(guiOrderHint=10,assocButtonType=0)
	public void mpr3DResetCutPlanes(ActionEvent e,ViewerFrame vf)
	{
		// Refits every cut plane on the session's renderer at once.
		this.session.getImagePanel().getImageRenderer().fitAllPlanes(true);
	}
	//-------------------------------------------------------------------------
	@ActionAttributes(guiOrderHint=10,assocButtonType=0)
	public void displayEnterFullScreen(ActionEvent e,ViewerFrame srcVf)
	{
		// A new full-screen frame is built each time the action runs, from the viewer, the frame
		// that fired it and this session.
		FullScreenFrame fsfr = new FullScreenFrame(this.viewer, srcVf, this.session);
		// Full-screen mode starts only once the frame has been built with all three inputs.
		fsfr.enterFullScreen();
	}
	
	//-------------------------------------------------------------------------

}
//=============================================================================
