/*
 * Each instance is one GUI action whose ID names a method of this class. actionPerformed looks
 * that method up with the signature (ActionEvent, ViewerFrame) and invokes it, passing the view
 * model of the panel's session series. The dropdown hooks use the same lookup with a name suffix
 * and do nothing when no such method exists. The action methods page frames through the data
 * manager, refit the renderer to an axial, coronal or sagittal plane and then clip to bounds, or
 * switch two overlays together. Instances are built and looked up by MprActionRegistry2.
 */
package app.viewer;

import it.drarivo.imageviewer.ImageViewer;

import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;
import javax.swing.event.MenuEvent;

//=============================================================================
public class MprActions2 extends BaseAction
{
	//-------------------------------------------------------------------------
	protected MprDisplayPanel model = null;
	//-------------------------------------------------------------------------

	//-------------------------------------------------------------------------
	public MprActions2(String actionName,MprDisplayPanel model)
	{
		// The name passed in becomes the ID that the reflective dispatch below resolves to a
		// method.
		super(actionName);
		//-------------------------------------------------------------------------
		this.model = model;
		//-------------------------------------------------------------------------
	}
	//-------------------------------------------------------------------------
	@ActionAttributes(isAction=false)
	public void actionPerformed(ActionEvent e)
	{
		// Any exception from the lookup or from the invoked method, which reflection wraps in
		// InvocationTargetException, is printed and swallowed, so a failing action does not stop
		// the GUI.
		try
		{
			// A null model makes the action a no-op; otherwise an ID such as
			// "resetToAxialMPR2DImage" resolves to resetToAxialMPR2DImage(ActionEvent,
			// ViewerFrame) and runs with the series view model.
			if (this.model == null)
				return;
			//-------------------------------------------------------------------------
			ViewerFrame vf = this.model.getSession().getSeries().getViewModel();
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
			// The hook name is the ID plus a suffix, e.g.
			// "navigateNextFrameMPR2DImage_populateDropdownMenu"; no method declared here has that
			// form, so the lookup throws NoSuchMethodException, which is ignored. Lookup uses
			// getClass(), so public methods of a subclass would also match.
			this.getClass().getMethod(this.getID() + "_populateDropdownMenu", new Class[]{AbstractButton.class}).invoke(this, new Object[]{absBtn});
		}
		catch(NoSuchMethodException x)
		{
		}
		catch(Throwable x)
		{
			// Any other failure, including one thrown inside the hook, is only printed.
			x.printStackTrace();
		}
	}
	//-------------------------------------------------------------------------
	@ActionAttributes(isAction=false)
	public void onDropdownMenuSelected(AbstractButton absBtn,MenuEvent e)
	{
		try
		{
			// Same suffix lookup for a menu being selected; a missing hook is silently skipped.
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
	@ActionAttributes(guiOrderHint=10,supportsKeyBinding=false,assocButtonType=0)
	public void navigatePreviousFrameMPR2DImage(ActionEvent e,ViewerFrame vf)
	{
		// Stepping is delegated to the shared data manager for this panel; the next-frame action
		// below mirrors it.
		ImageViewer.getInstance().getDataManager().showPreviousFrame(this.model);
	}
	//-------------------------------------------------------------------------
	@ActionAttributes(guiOrderHint=20,supportsKeyBinding=false,assocButtonType=0)
	public void navigateNextFrameMPR2DImage(ActionEvent e,ViewerFrame vf)
	{
		ImageViewer.getInstance().getDataManager().showNextFrame(this.model);
	}
	//-------------------------------------------------------------------------
	@ActionAttributes(guiOrderHint=30,supportsKeyBinding=false,assocButtonType=0)
	public void resetToAxialMPR2DImage(ActionEvent e,ViewerFrame vf)
	{
		// Refits the renderer to the axial plane at the panel's current image index.
		this.model.getSession().getImagePanel().getImageRenderer().fitAxialPlane(this.model.getImageIndex(), true);
		// Clipping runs after the refit so the plane the refit produced is brought within the
		// panel's bounds; the coronal and sagittal resets below use the same order.
		this.model.clipPlaneToBounds();
	}
	//-------------------------------------------------------------------------
	@ActionAttributes(guiOrderHint=40,supportsKeyBinding=false,assocButtonType=0)
	public void resetToCoronalMPR2DImage(ActionEvent e,ViewerFrame vf)
	{
		this.model.getSession().getImagePanel().getImageRenderer().fitCoronalPlane(this.model.getImageIndex(), true);
		this.model.clipPlaneToBounds();
	}
	//-------------------------------------------------------------------------
	@ActionAttributes(guiOrderHint=50,supportsKeyBinding=false,assocButtonType=0)
	public void resetToSagittalMPR2DImage(ActionEvent e,ViewerFrame vf)
	{
		this.model.getSession().getImagePanel().getImageRenderer().fitSagittalPlane(this.model.getImageIndex(), true);
		this.model.clipPlaneToBounds();
	}
	//-------------------------------------------------------------------------
	@ActionAttributes(guiOrderHint=60,supportsKeyBinding=false,assocButtonType=1)
	public void mpr2DToggleCutLinesMPR2DImage(ActionEvent e,ViewerFrame vf)
	{
		// Overlay 0's state alone decides the new value, and both overlays get it, so they end up
		// in step: if 0 is on and 1 is off, both become off.
		boolean bState = this.model.getOverlay(0).isEnabled();
		this.model.getOverlay(0).setEnabled(!bState);
		this.model.getOverlay(1).setEnabled(!bState);
		// Repaint so the changed overlays show at once.
		this.model.repaint();
	}
	//-------------------------------------------------------------------------

}
//=============================================================================
