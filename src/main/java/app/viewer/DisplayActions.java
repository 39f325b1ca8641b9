/*
 * Dispatches actions for one study display panel by reflection. Each instance's ID names one of
 * its own public methods taking (ActionEvent, ViewerFrame), and actionPerformed looks that method
 * up by name and invokes it on itself. The ViewerFrame handed to every action comes from the
 * display panel's host panel. All actions share the viewer and display panel fixed in the
 * constructor. Dropdown hooks follow the same pattern by appending a suffix to the ID, and do
 * nothing when no matching method exists. The action methods mostly delegate to the display panel,
 * to the viewer's managers or to dialogs.
 */
package app.viewer;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.display.DisplayItem;
import it.drarivo.imageviewer.display.DisplaySet;
import it.drarivo.imageviewer.display.FullScreenFrame;
import it.drarivo.imageviewer.display.MultiImagePanel;

import java.awt.event.ActionEvent;
import java.lang.reflect.Method;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.event.MenuEvent;

public class DisplayActions extends BaseAction {

	
	protected ImageViewer viewer = null;
	/**
	 * The panel every action works on; when it is null, actionPerformed returns before any lookup,
	 * so no action method runs.
	 */
	protected DisplayItem displayPanel = null;
	
	/**
	 * strID becomes the reflective lookup key, so it must equal the name of a public action method
	 * here; an unknown name only shows up as a printed stack trace when the action fires.
	 */
	public DisplayActions(final String strID, final ImageViewer viewer, final DisplayItem displayPanel) {
		super(strID);
		
		this.viewer = viewer;
		this.displayPanel = displayPanel;
		
	}
	

	@Override
	@ActionAttributes(isAction=false)
	public void actionPerformed(final ActionEvent e) {
		final String strActionID = getID();

		ViewerFrame viewerFrame = null;
		
		try {
			if(displayPanel == null) return;
			// The frame is resolved again on every call rather than cached, so an action always
			// gets the panel's current host frame.
			viewerFrame = displayPanel.getHostPanel().getViewModel();
		
			// getMethod finds only public methods, inherited ones included, with exactly these two
			// parameter types; an ID with no such method throws NoSuchMethodException, which the
			// catch below prints. Exceptions thrown inside the action arrive wrapped in
			// InvocationTargetException and are printed the same way, so no failure reaches the
			// caller.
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
			// The hook name is the ID plus a fixed suffix: ID displayMode looks for
			// displayMode_populateDropdownMenu(AbstractButton). A class without that method lands
			// in the empty NoSuchMethodException branch, so an absent hook is not an error.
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
			// Same naming scheme as populateDropdownMenu, with the suffix _onDropdownMenuSelected
			// and an extra MenuEvent parameter; other failures are printed.
			final String menuPopulationID = actionGroup + "_onDropdownMenuSelected";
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
			// Looks up ID + "_onDropdownMenuDeselected"; a missing handler is ignored.
			final String menuPopulationID = actionGroup + "_onDropdownMenuDeselected";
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
			// Looks up ID + "_onDropdownMenuCanceled" with the (AbstractButton, MenuEvent)
			// signature.
			final String menuPopulationID = actionGroup + "_onDropdownMenuCanceled";
			final Method methodMethod = viewerActionsClass.getMethod(menuPopulationID, AbstractButton.class, MenuEvent.class);
			methodMethod.invoke(this, button, ev);
		} catch(NoSuchMethodException e) {
			// no handler defined for this action
		} catch(Throwable e) {
			e.printStackTrace();
		}
	}


	
	@ActionAttributes(guiOrderHint=10)
	public void closeStudyPanel(final ActionEvent e, final ViewerFrame viewerFrame) { 
		// The close policy is read from the settings singleton on each call, so a changed setting
		// applies to the next close.
		viewerFrame.getImagePanel().closeStudyPanel(displayPanel, ViewerSettings.getInstance().getCloseStudyPolicy());
	}


	@ActionAttributes(guiOrderHint=20, supportsKeyBinding = false)
	public void displayMode(final ActionEvent e, final ViewerFrame viewerFrame) { 
	}

	
	@ActionAttributes(guiOrderHint=30, supportsKeyBinding = false)
	public void displayChangeMode(final ActionEvent e, final ViewerFrame viewerFrame) {
		// The action command carries the layout as a prefix plus columns x rows; a null command,
		// or one with neither prefix, changes nothing.
		final String strCmd = e.getActionCommand();
		if(strCmd != null) {
			if(strCmd.startsWith("seriesTiling_")) { 
				// For "seriesTiling_2x3" this leaves "2x3", which splits into ["2","3"] and gives
				// a 2 by 3 tiling. "seriesTiling_4" yields one token and falls back to 1 by 1.
				String strArgs = strCmd.substring("seriesTiling_".length());
				String[] strTokens = strArgs.split("x");
				
				int iCellsX = 1;
				int iCellsY = 1;

				if(strTokens.length == 2) {
					try {
						// If the first number parses but the second does not, as in "3xb", X keeps
						// 3 while Y stays at its default of 1; if the first fails, both stay 1.
						iCellsX = Integer.parseInt(strTokens[0]);
						iCellsY = Integer.parseInt(strTokens[1]);
					} catch(Exception exc) {
						exc.printStackTrace();
					}
				}
				
				displayPanel.setSeriesTiling(iCellsX, iCellsY);
			} else if(strCmd.startsWith("imageTiling_")) {
				String strArgs = strCmd.substring("imageTiling_".length());
				String[] strTokens = strArgs.split("x");
				
				int iCellsX = 1;
				int iCellsY = 1;

				if(strTokens.length == 2) {
					try {
						iCellsX = Integer.parseInt(strTokens[0]);
						iCellsY = Integer.parseInt(strTokens[1]);
					} catch(Exception exc) {
						exc.printStackTrace();
					}
				}

				// With a 1 by 1 series layout the image tiling is applied directly; otherwise the
				// user picks its scope first.
				if(displayPanel.getSeriesCellsX() == 1 && displayPanel.getSeriesCellsY() == 1) {
					displayPanel.setImageTiling(iCellsX, iCellsY);
				} else {
					
					String strApplyToCurSeriesPanel = Messages.getPrimaryLogger().getString("display.applyToCurSeriesPanelCaption");
					String strApplyToAllSeriesPanels = Messages.getPrimaryLogger().getString("display.applyToAllSeriesPanelsCaption");
					Object[] possibleValues = { strApplyToCurSeriesPanel, strApplyToAllSeriesPanels };
					// The captions are looked up by key, and the answer is told apart by comparing
					// the returned value with the first caption string, so the two options need
					// different captions.
					Object selectedValue = SwingUtils.showOptionsDialog(displayPanel, Messages.getPrimaryLogger().getString("display.applyImageTilingToCaption"), 
							Messages.getPrimaryLogger().getString("display.imageTilingCaption"), possibleValues);
					if(selectedValue.equals(strApplyToCurSeriesPanel)) {
						// The current-panel choice sets the grid only on the display manager's
						// selected study panel, and only when the manager reports a multi panel;
						// otherwise nothing changes. The other choice applies the tiling through
						// the display panel.
						if(ImageViewer.getInstance().getDisplayManager().hasMultiPanel(true)) {
							ImageViewer.getInstance().getDisplayManager().getSelectedStudyPanel().setGridSize(iCellsX, iCellsY);
						}
					} else {
						displayPanel.setImageTiling(iCellsX, iCellsY);
					}
					
				}
				
			}
		}
	}

	
	
	@ActionAttributes(guiOrderHint=40)
	public void displayAutoSetSeTiling(final ActionEvent e, final ViewerFrame viewerFrame) { 
		displayPanel.autoSetSeriesTiling();
	}

	
	@ActionAttributes(guiOrderHint=50)
	public void displayEnterFullScreen(final ActionEvent e, final ViewerFrame viewerFrame) {
		
		// A new full-screen frame is built on every call around this panel, the viewer and the
		// current frame.
		final FullScreenFrame ffw = new FullScreenFrame(viewer, viewerFrame, displayPanel);
		ffw.enterFullScreen();
		
	}

	
	@ActionAttributes(guiOrderHint=55)
	public void displayApplyPrevHangStep(final ActionEvent e, final ViewerFrame viewerFrame) {

		// The study, the current protocol step and its protocol must all be present; any null ends
		// the action with no change.
		Study study = displayPanel.getStudy();
		if(study == null) {
			return;
		}
		
		ProtocolStep curProtocolStep = displayPanel.getCurrentProtocolStep();
		if(curProtocolStep == null) {
			return;
		}
		
		HangingProtocol protocol = curProtocolStep.getProtocol();
		if(protocol == null) {
			return;
		}
		
		int curStepIndex = protocol.indexOfStep(curProtocolStep);
		
		// apply the nearest previous step that yields a display set for this study
		for(int i = -1; (curStepIndex + i) >= 0; i--) {
			// The search walks backward from the step just before the current one and queues the
			// first step whose DisplaySet.create result is non-null. From index 3, if step 2 gives
			// null and step 1 does not, step 1 is loaded. If no earlier step matches, nothing is
			// queued, and a negative start index fails the loop bound at once.
			ProtocolStep prevStep = protocol.getStep(curStepIndex + i);
			// The created display set only tests whether the step fits this study; the load is
			// queued from the step and the study.
			Object displaySet = DisplaySet.create(prevStep, study);
			if(displaySet == null) {
				continue;
			} else {
				viewer.getDisplayManager().queueStudyLoad(prevStep, study);
				break;
			}
		}

	}
	
	@ActionAttributes(guiOrderHint=56)
	public void displayApplyNextHangStep(final ActionEvent e, final ViewerFrame viewerFrame) {

		Study study = displayPanel.getStudy();
		if(study == null) {
			return;
		}
		
		ProtocolStep curProtocolStep = displayPanel.getCurrentProtocolStep();
		if(curProtocolStep == null) {
			return;
		}
		
		HangingProtocol protocol = curProtocolStep.getProtocol();
		if(protocol == null) {
			return;
		}
		
		// The curStepIndex >= 0 check in the loop below keeps a negative index from starting the
		// forward search at step 0.
		int curStepIndex = protocol.indexOfStep(curProtocolStep);
		
		// apply the nearest following step that yields a display set for this study
		for(int i = 1; curStepIndex >= 0 && (curStepIndex + i) < protocol.stepCount(); i++) {
			// Forward counterpart of the previous-step search: the first later step that yields a
			// display set is queued, and the loop otherwise ends at stepCount().
			ProtocolStep nextStep = protocol.getStep(curStepIndex + i);
			Object displaySet = DisplaySet.create(nextStep, study);			
			if(displaySet == null) {
				continue;
			} else {
				viewer.getDisplayManager().queueStudyLoad(nextStep, study);
				break;
			}
		}
				

	}
	
	
	@ActionAttributes(guiOrderHint=60)
	public void navigateManualSyncSeriesScrollToggle(final ActionEvent e, final ViewerFrame viewerFrame) { 
		// The current enabled state decides whether manual sync stops or starts.
		if(displayPanel.isManualSyncEnabled()) {
			displayPanel.stopManualSync(true);
		} else {
			displayPanel.startManualSync(true);
		}
	}

	
	@ActionAttributes(guiOrderHint=70)
	public void navigateAutoSyncSeriesScrollToggle(final ActionEvent e, final ViewerFrame viewerFrame) { 
		// Same toggle pattern, for automatic sync.
		if(displayPanel.isAutoSyncEnabled()) {
			displayPanel.stopAutoSync();
		} else {
			displayPanel.startAutoSync();
		}
	}

	
	@ActionAttributes(guiOrderHint=80)
	public void cinePlayMovie(final ActionEvent e, final ViewerFrame viewerFrame) { 
		displayPanel.playMovie();
	}
	
	
	@ActionAttributes(guiOrderHint=100)
	public void cineStopMovie(final ActionEvent e, final ViewerFrame viewerFrame) { 
		displayPanel.stopMovie();
	}

	
	@ActionAttributes(guiOrderHint=110)
	public void cineApplyDefaultFPS(final ActionEvent e, final ViewerFrame viewerFrame) { 
		
		// Frame rates are refreshed across all series panels of this display item, whereas the
		// series-level action touches only its own panel.
		List<MultiImagePanel> mipl = displayPanel.getSeriesPanels();
		for(int i = 0; i < mipl.size(); i++) {
			mipl.get(i).getMovie().updateFrameRate();
		}
		
	}

	
	@ActionAttributes(guiOrderHint=120)
	public void loadPreviousStudy(final ActionEvent e, final ViewerFrame viewerFrame) { 
		// The displayed Study is mapped to its Study2 record, which the study manager uses
		// together with the frame to choose the previous study.
		final Study2 curStudy = displayPanel.getStudy().findStudyRecord();
		viewer.getStudyManager().loadPreviousStudy(curStudy, viewerFrame);
	}	


	@ActionAttributes(guiOrderHint=130)
	public void loadNextStudy(final ActionEvent e, final ViewerFrame viewerFrame) { 
		// Same as loadPreviousStudy, moving forward instead.
		final Study2 curStudy = displayPanel.getStudy().findStudyRecord();
		viewer.getStudyManager().loadNextStudy(curStudy, viewerFrame);
	}
	
	
	@ActionAttributes(guiOrderHint=140)
	public void loadOriginalStudyVersion(final ActionEvent e, final ViewerFrame viewerFrame) { 
		
		final Study oldStudy = displayPanel.getStudy();
		
		// Reverting the displayed study is delegated to the study manager along with the frame.
		viewer.getStudyManager().revertStudyToOriginal(oldStudy, viewerFrame);
		
	}
	
	

	
	@ActionAttributes(guiOrderHint=150)
	public void imagePerformMPR(final ActionEvent e, final ViewerFrame viewerFrame) { 
		
		// The annotations helper receives the whole frame rather than this panel.
		viewer.getAnnotationsHelper().performMpr(viewerFrame);
		
	}

	
	@ActionAttributes(guiOrderHint=200)
	public void shareStudyThroughDropbox(final ActionEvent e, final ViewerFrame viewerFrame) { 
			
		ShareDialog dlg = new ShareDialog(viewer, displayPanel);
		// Because the dialog is modal, setVisible(true) blocks until it closes, so the action
		// returns only after the dialog is dismissed.
		dlg.setModal(true);
		dlg.setVisible(true);
		
	}
	
	
	
	
	
}
