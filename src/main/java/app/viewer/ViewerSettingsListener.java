/*
 * Links the viewer to three settings sources: local storage prefs, worklist prefs and image
 * display settings. The constructor registers this object with all three, and dispose removes it
 * from the same three; until dispose is called, the instance keeps receiving events. Each handler
 * pushes one setting into a viewer component and first checks that component for null. updateAll
 * calls the same handlers with the current values, so the viewer takes on the configured state.
 */
package app.viewer;

import it.drarivo.imageviewer.DemoLicense;
import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.display.ImageDisplayPanel;

/** 
 * Listens changes to Viewer Settings
 */
public class ViewerSettingsListener implements ClientSessionListener, SettingsChangeListener, ValueChangeListener 
{
	// UI
	private ImageViewer viewer = null;

	public ViewerSettingsListener(ImageViewer viewer)
	{
		this.viewer = viewer;

		// Storage settings
		ClientSettings.getInstance().getLocalStoragePrefs().addListener(this);

		// Viewer settings
		ViewerSettings.getInstance().getWorklistPrefs().addListener(this);
		ViewerSettings.getInstance().addImageDisplayListener(this);
	}

	public void dispose()
	{
		// Storage settings
		ClientSettings.getInstance().getLocalStoragePrefs().removeListener(this);

		// Viewer settings
		ViewerSettings.getInstance().getWorklistPrefs().removeListener(this);
		ViewerSettings.getInstance().removeImageDisplayListener(this);
	}

	public void updateAll()
	{
		// Storage settings
		onSessionChanged(ClientSettings.getInstance().getLocalStoragePrefs());

		// Viewer settings
		flagChanged(ViewerSettings.getInstance().getWorklistPrefs().getPrefetchEnabled());
		// The purge policy becomes the image loader's mode and the worklist filter its task,
		// through the same handlers used for later changes.
		indexChanged(ViewerSettings.getInstance().getWorklistPrefs().getPurgePolicy());
		handlerChanged(ViewerSettings.getInstance().getWorklistPrefs().getFilter());

		// The GUI size and font indices are set before applySettings, which copies sizes and the
		// default font from SwingUtils into the display settings.
		updateDisplayState();

		// Apply display settings
		applySettings(ImageDisplayPanel.getBurnerId());
	}

	private void updateDisplayState()
	{
		// Set default icons size & font for GUI
		SwingUtils.setSizeIndex(ClientSettings.getInstance().getGuiIconsSize());
		SwingUtils.setFontSizeIndex(ClientSettings.getInstance().getGuiFontSize());

		// Reuse the applet's graphics configuration for dialogs
		if (viewer.embedded && !ViewerSettings.getInstance().detachedScreens && viewer.applet != null) 
		{
			// Only an embedded viewer with a non-null applet and without detached screens fixes
			// dialogs to the applet's graphics configuration; in any other case nothing changes
			// here.
			SwingUtils.setFixedConfiguration(viewer.applet.getGraphicsConfiguration());
		}
	}

	public void applySettings(DisplaySettings displaySettings)
    {
		displaySettings.setShowTiledText(false);
		// The demo banner is shown only for demo levels 1 and 2; any other level hides it.
		displaySettings.setShowDemoBanner(DemoLicense.getDemoLevel() == 1 ||
									DemoLicense.getDemoLevel() == 2);

		// ViewerSettings values are copied as they are at call time. Later changes reach the
		// displays only when one of the listener callbacks calls applySettings again.
		displaySettings.setShowScaleBar(ViewerSettings.getInstance().isRulersEnabled());
		displaySettings.setShowGrid(ViewerSettings.getInstance().isGridEnabled());
		displaySettings.setPadding(ViewerSettings.getInstance().getGridStepCm());
		displaySettings.setShowEdgeLabels(ViewerSettings.getInstance().isOrientMarkersEnabled());

		displaySettings.setShowAnnotations(ViewerSettings.getInstance().isAnnotationsEnabledOnStartup());
		displaySettings.setShowNeighbors(ViewerSettings.getInstance().isOverlayAllowUserSelection());
		displaySettings.setShowMarkers(ViewerSettings.getInstance().isCadsrMarkersDrawCenters());
		displaySettings.setShowNorthArrow(ViewerSettings.getInstance().isCadsrMarkersDrawContours());
		displaySettings.setShowInnerBorder(ViewerSettings.getInstance().isCadsrMarkersDrawLegend());
		displaySettings.setShowEdgesOuter(ViewerSettings.getInstance().isAllRefLinesEnabledOnStartup());

		displaySettings.setShowEdgesInner(ViewerSettings.getInstance().isFirstLastRefLinesEnabledOnStartup());
		displaySettings.setShowCenterPoints(ViewerSettings.getInstance().isCurRefLineEnabledOnStartup());

		displaySettings.setShowAllItems(ViewerSettings.getInstance().isOverlayEnabledOnStartup());
		displaySettings.setFitText(ViewerSettings.getInstance().isShowOnScreenMeasEnabledOnStartup());
		displaySettings.setUnitLabel(ViewerSettings.getInstance().getMeasUnitOnStartup());
	
		displaySettings.setFont(SwingUtils.defaultFont);
		displaySettings.setMinStepSize(SwingUtils.getIconSize());
		displaySettings.setStepSize(SwingUtils.getButtonSize());
		displaySettings.setBigStepSize(SwingUtils.getLargeButtonSize());
		displaySettings.setLargeStepSize(SwingUtils.getToolbarSize());
		displaySettings.setMaxStepSize(SwingUtils.getDialogIconSize());
		displaySettings.setMediumStepSize(SwingUtils.getIconGap());
		displaySettings.setMaxFontSize(SwingUtils.getIconPadding());
    }

	//ClientSessionListener interface

	/**
	 * Updates settings that directly depend on session information
	 */
	@Override
	public void onSessionChanged(ClientSession session) 
	{
		((LocalCacheResolver)Messages.getDataDictionary()).setRootPath(session.getCacheFolderPath());

		// The background loader may be null
		if (viewer.getBackgroundLoader() != null)
			viewer.getBackgroundLoader().setCacheDir(session.getCacheFolderPath());
	}

	// SettingsChangeListener interface

	@Override
	public void flagChanged(boolean direction)
	{
		// With no background loader the prefetch flag is dropped; it is not stored for a loader
		// created later.
		if (viewer.getBackgroundLoader() != null)
			viewer.getBackgroundLoader().setActive(direction);
	}

	/**
	 * Sets the image loader's mode from the purge policy index; without an image loader the call
	 * has no effect.
	 */
	@Override
	public void indexChanged(int index)
	{
		if (viewer.getImageLoader() != null)
			viewer.getImageLoader().setMode(index);
	}

	/**
	 * This handler and resetActionChanged do nothing in this listener.
	 */
	@Override
	public void toggleKeyImageActionChanged()
	{ 
		// Nothing to do
	}

	@Override
	public void resetActionChanged()
	{
		// Nothing to do
	}

	/**
	 * Gives the image loader the current worklist filter; the call is ignored while no image
	 * loader exists.
	 */
	@Override
	public void handlerChanged(ObservableFilter f)
	{
		if (viewer.getImageLoader() != null)
			viewer.getImageLoader().setTask(f);
	}

	//ValueChangeListener interface

	@Override
	public void imageDisplaySettingsChanged()
	{
		// Update settings in all displays
		applySettings(ImageDisplayPanel.getBurnerId());
	}

	/**
	 * Besides reapplying display settings, this repaints every screen's image panel so reference
	 * lines are redrawn at once; screens without an image panel are skipped.
	 */
	@Override
	public void refLinesSettingsChanged() 
	{
		// Update settings in all displays
		applySettings(ImageDisplayPanel.getBurnerId());
		// only the main screen holds an image panel
		for (ViewerFrame screen : viewer.getScreens())
			if (screen.getImagePanel() != null)
				screen.getImagePanel().repaint();
	}

	@Override
	public void measSettingsChanged() 
	{
		// Update settings in all displays
		applySettings(ImageDisplayPanel.getBurnerId());
	}

	@Override
	public void annotSettingsChanged()
	{
		// Update settings in all displays
		applySettings(ImageDisplayPanel.getBurnerId());
	}
}
