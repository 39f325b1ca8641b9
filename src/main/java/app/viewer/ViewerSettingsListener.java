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

	/**
	 * Registers at construction; dispose must be called to unregister from the same three sources.
	 */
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

	/**
	 * Pushes current settings through the same handlers that react to changes, so the initial
	 * state matches later updates.
	 */
	public void updateAll()
	{
		// Storage settings
		onSessionChanged(ClientSettings.getInstance().getLocalStoragePrefs());

		// Viewer settings
		flagChanged(ViewerSettings.getInstance().getWorklistPrefs().getPrefetchEnabled());
		indexChanged(ViewerSettings.getInstance().getWorklistPrefs().getPurgePolicy());
		handlerChanged(ViewerSettings.getInstance().getWorklistPrefs().getFilter());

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
			SwingUtils.setFixedConfiguration(viewer.applet.getGraphicsConfiguration());
		}
	}

	/**
	 * Copies viewer settings and current UI sizes into the display settings. Fit-to-panel is
	 * always forced off; demo mode is on for demo levels 1 and 2 only.
	 */
	public void applySettings(DisplaySettings displaySettings)
    {
		displaySettings.setFitToPanel(false);
		displaySettings.setDemoMode(DemoLicense.getDemoLevel() == 1 ||
									DemoLicense.getDemoLevel() == 2);

		displaySettings.setRulersEnabled(ViewerSettings.getInstance().isRulersEnabled());
		displaySettings.setGridEnabled(ViewerSettings.getInstance().isGridEnabled());
		displaySettings.setGridStepCm(ViewerSettings.getInstance().getGridStepCm());
		displaySettings.setOrientMarkersEnabled(ViewerSettings.getInstance().isOrientMarkersEnabled());

		displaySettings.setOverlayShownOnStartup(ViewerSettings.getInstance().isOverlayShownOnStartup());
		displaySettings.setOverlayAllowUserSelection(ViewerSettings.getInstance().isOverlayAllowUserSelection());
		displaySettings.setCadsrMarkersDrawCenters(ViewerSettings.getInstance().isCadsrMarkersDrawCenters());
		displaySettings.setCadsrMarkersDrawContours(ViewerSettings.getInstance().isCadsrMarkersDrawContours());
		displaySettings.setCadsrMarkersDrawLegend(ViewerSettings.getInstance().isCadsrMarkersDrawLegend());
		displaySettings.setCadsrOverlayFlag(ViewerSettings.getInstance().overlayAllowUserSelectionFlag);

		displaySettings.setFirstLastRefLinesEnabledOnStartup(ViewerSettings.getInstance().isFirstLastRefLinesEnabledOnStartup());
		displaySettings.setCurRefLineEnabledOnStartup(ViewerSettings.getInstance().isCurRefLineEnabledOnStartup());

		displaySettings.setOverlayEnabledOnStartup(ViewerSettings.getInstance().isOverlayEnabledOnStartup());
		displaySettings.setShowOnScreenMeasEnabledOnStartup(ViewerSettings.getInstance().isShowOnScreenMeasEnabledOnStartup());
		displaySettings.setMeasUnitOnStartup(ViewerSettings.getInstance().getMeasUnitOnStartup());
	
		// UI sizes are read after updateDisplayState has applied the font and size index.
		displaySettings.setDefaultFont(SwingUtils.defaultFont);
		displaySettings.setIconSize(SwingUtils.getIconSize());
		displaySettings.setButtonSize(SwingUtils.getButtonSize());
		displaySettings.setLargeButtonSize(SwingUtils.getLargeButtonSize());
		displaySettings.setToolbarSize(SwingUtils.getToolbarSize());
		displaySettings.setDialogIconSize(SwingUtils.getDialogIconSize());
		displaySettings.setIconGap(SwingUtils.getIconGap());
		displaySettings.setIconPadding(SwingUtils.getIconPadding());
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
		// The loaders may be absent, so each forward is guarded by a null check.
		if (viewer.getBackgroundLoader() != null)
			viewer.getBackgroundLoader().setActive(direction);
	}

	@Override
	public void indexChanged(int index)
	{
		if (viewer.getImageLoader() != null)
			viewer.getImageLoader().setMode(index);
	}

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

	@Override
	public void refLinesSettingsChanged() 
	{
		// Update settings in all displays
		applySettings(ImageDisplayPanel.getBurnerId());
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
