package it.drarivo.imageviewer.display;

import app.viewer.DisplaySettings;

/**
 * Shared display state of the image panels, dropped when the viewer restarts so the new session
 * starts from fresh display settings.
 */
public class DisplayRegistry {

	/**
	 * Every panel reads this field again on each paint, so they all switch to the new settings
	 * together.
	 */
	public static void reset() {
		ImageDisplayPanel.burner = new DisplaySettings();
	}
}
