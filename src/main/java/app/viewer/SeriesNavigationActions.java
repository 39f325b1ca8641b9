/*
 * Actions for one series panel, dispatched by name like the other action classes but with a
 * three-parameter signature. actionPerformed passes the event, the frame of the study panel's host
 * and the study panel itself to the public method named by the ID. The actions work on the series
 * panel given to the constructor: paging and scrolling go to the viewer's data manager, tiling and
 * movie control to the panel, and series reverts to the study manager. SeriesNavigationRegistry
 * builds one instance per method declared here.
 */
package app.viewer;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.display.DisplayItem;
import it.drarivo.imageviewer.display.MultiImagePanel;

import java.awt.event.ActionEvent;
import java.lang.reflect.Method;

import javax.swing.AbstractButton;
import javax.swing.event.MenuEvent;

public class SeriesNavigationActions extends BaseAction {

	
	protected ImageViewer viewer = null;
	/**
	 * Every action targets this panel; when it is null, actionPerformed returns without
	 * dispatching.
	 */
	protected MultiImagePanel seriesDisplay = null;
	
	public SeriesNavigationActions(final String strID, final ImageViewer viewer, final MultiImagePanel seriesPanel) {
		super(strID);
		
		this.viewer = viewer;
		this.seriesDisplay = seriesPanel;
		
	}
	
	@Override
	@ActionAttributes(isAction=false)
	public void actionPerformed(final ActionEvent e) {
		final String strActionID = getID();

		ViewerFrame viewerFrame = null;

		try {
			if(seriesDisplay == null) return;
			// The study panel is taken from the series panel and passed on as the third argument.
			DisplayItem displayItem = seriesDisplay.getStudyPanel();
			viewerFrame = displayItem.getHostPanel().getViewModel();

			// Action methods here must take (ActionEvent, ViewerFrame, DisplayItem); a method with
			// only two parameters would not be found, and the lookup failure would be printed.
			Method actionMethod = getClass().getMethod(strActionID, new Class[] { ActionEvent.class, ViewerFrame.class, DisplayItem.class });

			// prepare action arguments
			Object[] args = new Object[3];
			args[0] = e;
			args[1] = viewerFrame;
			args[2] = displayItem;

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
			final String menuPopulationID = actionGroup + "_populateDropdownMenu";
			// The hook is the ID plus _populateDropdownMenu, as in
			// navigateNextFrame_populateDropdownMenu(AbstractButton); absent hooks are ignored.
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
			// Resolves ID + "_onDropdownMenuSelected"; other failures are printed.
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
			// Resolves ID + "_onDropdownMenuDeselected".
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
			// Resolves ID + "_onDropdownMenuCanceled".
			final Method methodMethod = viewerActionsClass.getMethod(menuPopulationID, AbstractButton.class, MenuEvent.class);
			methodMethod.invoke(this, button, ev);
		} catch(NoSuchMethodException e) {
			// no handler defined for this action
		} catch(Throwable e) {
			e.printStackTrace();
		}
	}

	
	
	public void displayChangeMode(final ActionEvent e, final ViewerFrame viewerFrame, final DisplayItem displayPanel) { 
		// Only imageTiling_ commands are handled; a null or any other command does nothing.
		final String strCmd = e.getActionCommand();
		if(strCmd != null) {
			if(strCmd.startsWith("imageTiling_")) {
				final String strArgs = strCmd.substring("imageTiling_".length());
				String[] strTokens = strArgs.split("x");
				
				int iCellsX = 1;
				int iCellsY = 1;

				// "imageTiling_2x2" gives a 2 by 2 grid. A command that does not split into
				// exactly two tokens keeps 1 by 1, and a bad second number keeps the parsed first.
				if(strTokens.length == 2) {
					try {
						iCellsX = Integer.parseInt(strTokens[0]);
						iCellsY = Integer.parseInt(strTokens[1]);
					} catch(Exception exc) {
						exc.printStackTrace();
					}
				}

				// The grid is set on this series panel directly, without the scope prompt used at
				// study level.
				seriesDisplay.setGridSize(iCellsX, iCellsY);
			}
		}
	}

	
	public void navigateNextFrame(final ActionEvent e, final ViewerFrame viewerFrame, final DisplayItem displayPanel) { 
		// Frame paging is delegated to the data manager with this panel.
		viewer.getDataManager().showNextImage(seriesDisplay);
	}
	
	
	public void navigatePreviousFrame(final ActionEvent e, final ViewerFrame viewerFrame, final DisplayItem displayPanel) { 
		viewer.getDataManager().showPreviousImage(seriesDisplay);
	}

	
	public void navigateNextScene(final ActionEvent e, final ViewerFrame viewerFrame, final DisplayItem displayPanel) { 
		// Stepping by one scene is likewise delegated with this panel.
		viewer.getDataManager().scrollForwardOneStep(seriesDisplay);
	}

	
	public void navigatePreviousScene(final ActionEvent e, final ViewerFrame viewerFrame, final DisplayItem displayPanel) { 
		viewer.getDataManager().scrollBackOneStep(seriesDisplay);
	}
	

	/**
	 * ViewActions.enableInterpolation shows the next series, and disableInterpolation the previous
	 * one, despite their names.
	 */
	public void navigateNextSeries(final ActionEvent e, final ViewerFrame viewerFrame, final DisplayItem displayPanel) { 
		viewer.getDataManager().enableInterpolation(seriesDisplay);
	}

	
	public void navigatePreviousSeries(final ActionEvent e, final ViewerFrame viewerFrame, final DisplayItem displayPanel) { 
		viewer.getDataManager().disableInterpolation(seriesDisplay);
	}
	

	public void loadOriginalSeriesVersion(final ActionEvent e, final ViewerFrame viewerFrame, final DisplayItem displayPanel) { 
		
		// The series is read from the panel at call time and reverted by the study manager
		// together with the frame.
		final Series oldSeries = seriesDisplay.getSeries();
		
		viewer.getStudyManager().revertSeriesToOriginal(oldSeries, viewerFrame);
	}
	

	/**
	 * resetToSingle sets a 1x1 grid and plays the movie.
	 */
	public void cinePlayMovie(final ActionEvent e, final ViewerFrame viewerFrame, final DisplayItem displayPanel) { 
		seriesDisplay.resetToSingle();
	}
	
	
	public void cineStopMovie(final ActionEvent e, final ViewerFrame viewerFrame, final DisplayItem displayPanel) { 
		// Stopping pauses this panel's movie.
		seriesDisplay.pauseMovie();
	}

	
	public void cineApplyDefaultFPS(final ActionEvent e, final ViewerFrame viewerFrame, final DisplayItem displayPanel) { 
		// Only this panel's movie refreshes its frame rate.
		seriesDisplay.getMovie().updateFrameRate();
	}

	
	
	
}
