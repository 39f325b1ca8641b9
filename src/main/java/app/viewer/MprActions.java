/*
 * Actions for one MPR panel, dispatched by name. Each instance's ID names one of its own public
 * methods taking (ActionEvent, ViewerFrame), and actionPerformed finds and invokes it, taking the
 * frame from the panel's series. The action methods set the mouse-wheel operation code, reset the
 * camera or the cut planes, switch the thick-slab state, choose one of six layouts or open full
 * screen, all on the MprPanel given to the constructor. MprActionRegistry creates one instance per
 * method declared here and reads the same wheel codes to preset toggle states, so the codes
 * written here and read there must match.
 */
package app.viewer;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.display.DisplayComponent;
import it.drarivo.imageviewer.display.FullScreenFrame;
import it.drarivo.imageviewer.display.MprPanel;

import java.awt.event.ActionEvent;
import java.lang.reflect.Method;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.event.MenuEvent;

public class MprActions extends BaseAction {

	
	protected ImageViewer viewer = null;
	/**
	 * Shared by every action; when it is null, actionPerformed returns without dispatching.
	 */
	protected MprPanel mprDisplay = null;
	
	public MprActions(final String strID, final ImageViewer viewer, final MprPanel mprPanel) {
		super(strID);
		
		this.viewer = viewer;
		this.mprDisplay = mprPanel;
		
	}
	
	/**
	 * Marked isAction=false, so MprActionRegistry, which sees this override as declared in
	 * MprActions, does not register it as an action.
	 */
	@Override
	@ActionAttributes(isAction=false)
	public void actionPerformed(final ActionEvent e) {
		final String strActionID = getID();

		ViewerFrame viewerFrame = null;
		
		try {
			if(mprDisplay == null) return;
			// Unlike the study display actions, the frame is reached through the panel's series.
			viewerFrame = mprDisplay.getSeries().getViewModel();
		
			// Only public methods with exactly (ActionEvent, ViewerFrame) match; an unknown ID, or
			// a failure inside the action, is caught and printed.
			Method actionMethod = getClass().getMethod(strActionID, new Class[] { ActionEvent.class, ViewerFrame.class });

			// prepare action arguments
			Object[] args = new Object[2];
			args[0] = e;
			args[1] = viewerFrame;

			// invoke the action method named by the action ID
			actionMethod.invoke(this, args);

		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}
	
	
	@Override
	@ActionAttributes(isAction=false)
	public void populateDropdownMenu(final AbstractButton button) { 
		try {
			final String actionGroup = getID();
			final Class<? extends BaseAction> viewerActionsClass = getClass();
			// The hook is the ID plus _populateDropdownMenu, as in the other action classes; a
			// missing method is ignored.
			final String menuPopulationID = actionGroup + "_populateDropdownMenu";
			final Method menuPopulationMethod = viewerActionsClass.getMethod(menuPopulationID, AbstractButton.class);
			menuPopulationMethod.invoke(this, button);
		} catch(NoSuchMethodException e) {
			// no handler defined for this action
		} catch(Throwable e) {
			e.printStackTrace();
		}
	}

	
	@Override
	@ActionAttributes(isAction=false)
	public void onDropdownMenuSelected(final AbstractButton button, final MenuEvent ev) { 
		try {
			final String actionGroup = getID();
			final Class<? extends BaseAction> viewerActionsClass = getClass();
			final String menuPopulationID = actionGroup + "_onDropdownMenuSelected";
			// Resolves ID + "_onDropdownMenuSelected" with the (AbstractButton, MenuEvent)
			// signature.
			final Method methodMethod = viewerActionsClass.getMethod(menuPopulationID, AbstractButton.class, MenuEvent.class);
			methodMethod.invoke(this, button, ev);
		} catch(NoSuchMethodException e) {
			// no handler defined for this action
		} catch(Throwable e) {
			e.printStackTrace();
		}
	}

	
	@Override
	@ActionAttributes(isAction=false)
	public void onDropdownMenuDeselected(final AbstractButton button, final MenuEvent ev) { 
		try {
			final String actionGroup = getID();
			final Class<? extends BaseAction> viewerActionsClass = getClass();
			final String menuPopulationID = actionGroup + "_onDropdownMenuDeselected";
			// Resolves ID + "_onDropdownMenuDeselected"; an absent hook is skipped without output.
			final Method methodMethod = viewerActionsClass.getMethod(menuPopulationID, AbstractButton.class, MenuEvent.class);
			methodMethod.invoke(this, button, ev);
		} catch(NoSuchMethodException e) {
			// no handler defined for this action
		} catch(Throwable e) {
			e.printStackTrace();
		}
	}

	
	@Override
	@ActionAttributes(isAction=false)
	public void onDropdownMenuCanceled(final AbstractButton button, final MenuEvent ev) { 
		try {
			final String actionGroup = getID();
			final Class<? extends BaseAction> viewerActionsClass = getClass();
			final String menuPopulationID = actionGroup + "_onDropdownMenuCanceled";
			final Method methodMethod = viewerActionsClass.getMethod(menuPopulationID, AbstractButton.class, MenuEvent.class);
			methodMethod.invoke(this, button, ev);
		} catch(NoSuchMethodException e) {
			// no handler defined for this action
		} catch(Throwable e) {
			e.printStackTrace();
		}
	}

	
	
	
	@ActionAttributes(guiOrderHint=10, assocButtonType=0)
	public void closeMPRMainPanel(final ActionEvent e, final ViewerFrame viewerFrame) { 
		// The frame's image panel closes this MPR panel.
		viewerFrame.getImagePanel().closeMprPanel(mprDisplay);		
	}
	
	// mouse wheel operations: 0 = cut plane, 1 = azimuth, 2 = roll, 3 = elevation, 4 = zoom
	@ActionAttributes(guiOrderHint=10, assocButtonType=0)
	public void mpr3DAssocMoveSelPlaneToMouseWheel(final ActionEvent e, final ViewerFrame viewerFrame) { 
		// Writes code 0; the registry preselects this action when the panel already has code 0.
		mprDisplay.getImagePanel().setMouseWheelOperation(0);		
	}
	

	@ActionAttributes(guiOrderHint=10, assocButtonType=0)
	public void mpr3DAssocAzimuthCamToMouseWheel(final ActionEvent e, final ViewerFrame viewerFrame) { 
		// Code 1, which the registry maps back to this action at start.
		mprDisplay.getImagePanel().setMouseWheelOperation(1);		
	}
	
	@ActionAttributes(guiOrderHint=10, assocButtonType=0)
	public void mpr3DAssocElevateCamToMouseWheel(final ActionEvent e, final ViewerFrame viewerFrame) { 
		// Elevation uses code 3, not 2; the registry maps code 3 back to this action.
		mprDisplay.getImagePanel().setMouseWheelOperation(3);		
	}
	

	@ActionAttributes(guiOrderHint=10, assocButtonType=0)
	public void mpr3DAssocRollCamToMouseWheel(final ActionEvent e, final ViewerFrame viewerFrame) { 
		// Code 2 belongs to this roll action.
		mprDisplay.getImagePanel().setMouseWheelOperation(2);		
	}
	

	@ActionAttributes(guiOrderHint=10, assocButtonType=0)
	public void mpr3DAssocZoomCamToMouseWheel(final ActionEvent e, final ViewerFrame viewerFrame) { 
		// Code 4, the last of the five wheel codes the registry checks.
		mprDisplay.getImagePanel().setMouseWheelOperation(4);		
	}
	
	
	@ActionAttributes(guiOrderHint=10, assocButtonType=0)
	public void mpr3DResetCamView(final ActionEvent e, final ViewerFrame viewerFrame) { 
		// Resets only the display component's view; the cut planes are left as they are.
		mprDisplay.getImagePanel().getDisplayComponent().resetView();		
	}
	
	
	@ActionAttributes(guiOrderHint=10, assocButtonType=0)
	public void mpr3DResetCutPlanes(final ActionEvent e, final ViewerFrame viewerFrame) { 
		// The cut planes are refitted through the image renderer, separately from the camera reset
		// above.
		mprDisplay.getImagePanel().getImageRenderer().fitAllPlanes(true);		
	}
	
	
	
	@ActionAttributes(guiOrderHint=10, assocButtonType=1)
	public void mprToggleThickSlab(final ActionEvent e, final ViewerFrame viewerFrame) { 
		
		DisplayComponent mprU = mprDisplay.getImagePanel().getDisplayComponent();
	
		// The action's own SELECTED_KEY value picks the branch; an unset value counts as false,
		// and the registry starts it false.
		Boolean isSelected = (Boolean) getValue(Action.SELECTED_KEY);
		if(isSelected == null) {
			isSelected = Boolean.FALSE;
		}
		
		if(isSelected) {
			// When selected, the active image, series and offset are copied from the toolbar;
			// otherwise fixed values are set.
			mprU.setActiveImage(mprDisplay.getToolbar().getActiveImage());			
			mprU.setActiveSeries(mprDisplay.getToolbar().getActiveSeries());
			mprU.setOffset(mprDisplay.getToolbar().getOffset());		
		} else {
			mprU.setActiveImage(2);			
			mprU.setActiveSeries(1);
			mprU.setOffset(1d);									
		}		
		
		// In both branches all three plane widgets are then enabled, and panels 0 to 2 are
		// refreshed and repainted.
		for(int i = 0; i < 3; i ++) {
			mprU.setPlaneWidgetEnabled(mprU.getPlaneWidget(i), true);
			mprDisplay.getPanel(i).refresh();
			mprDisplay.getPanel(i).repaint();
		}

		
	}
	
	
	@ActionAttributes(guiOrderHint=10, assocButtonType=0)
	public void mprShowHideThickSlabSettings(final ActionEvent e, final ViewerFrame viewerFrame) { 
		// Flips the visibility of the toolbar's settings.
		mprDisplay.getToolbar().toggleSettingsVisibility();		
	}

	
	@ActionAttributes(guiOrderHint=10, assocButtonType=2)
	public void displayMode(final ActionEvent e, final ViewerFrame viewerFrame) { 
	}
	
	// layout modes: 0 = 2x2 with 3D, 1 = 4x1 with 3D, 2 = 1x4 with 3D, 3 = 3x1 without 3D, 4 = 1x3 without 3D, 5 = 2x2 without 3D
	@ActionAttributes(guiOrderHint=10, assocButtonType=0)
	public void displayChangeMPRModeTo2x2With3D(final ActionEvent e, final ViewerFrame viewerFrame) {
		// Every layout action sets the mode first and rebuilds the grid second, so the rebuild
		// uses the new mode; the codes follow the mapping above.
		mprDisplay.setLayoutMode(0);
		mprDisplay.rebuildGrid();
	}
	
	
	@ActionAttributes(guiOrderHint=10, assocButtonType=0)
	public void displayChangeMPRModeTo2x2Without3D(final ActionEvent e, final ViewerFrame viewerFrame) {
		// The 2x2 layout without 3D is code 5, not 3.
		mprDisplay.setLayoutMode(5);
		mprDisplay.rebuildGrid();
	}
	
	
	@ActionAttributes(guiOrderHint=10, assocButtonType=0)
	public void displayChangeMPRModeTo4x1With3D(final ActionEvent e, final ViewerFrame viewerFrame) {
		mprDisplay.setLayoutMode(1);
		mprDisplay.rebuildGrid();
	}
	
	
	@ActionAttributes(guiOrderHint=10, assocButtonType=0)
	public void displayChangeMPRModeTo1x4With3D(final ActionEvent e, final ViewerFrame viewerFrame) {
		mprDisplay.setLayoutMode(2);
		mprDisplay.rebuildGrid();
	}
	
	
	@ActionAttributes(guiOrderHint=10, assocButtonType=0)
	public void displayChangeMPRModeTo3x1Without3D(final ActionEvent e, final ViewerFrame viewerFrame) {
		mprDisplay.setLayoutMode(3);
		mprDisplay.rebuildGrid();
	}

	
	@ActionAttributes(guiOrderHint=10, assocButtonType=0)
	public void displayChangeMPRModeTo1x3Without3D(final ActionEvent e, final ViewerFrame viewerFrame) {
		mprDisplay.setLayoutMode(4);
		mprDisplay.rebuildGrid();
	}
	
	
	@ActionAttributes(guiOrderHint=10, assocButtonType=0)
	public void displayEnterFullScreen(final ActionEvent e, final ViewerFrame viewerFrame) {
		// A new full-screen frame wraps the MPR panel on each call.
		final FullScreenFrame ffw = new FullScreenFrame(viewer, viewerFrame, mprDisplay);
		ffw.enterFullScreen();
	}

	
	
	
}
