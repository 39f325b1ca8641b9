/*
 * Callbacks that announce changes to one group of viewer display or action settings.
 */
package app.viewer;

public interface SettingsChangeListener {
	
	void imageDisplaySettingsChanged();

	void refLinesSettingsChanged();

	void measSettingsChanged();

	void annotSettingsChanged();

	void toggleKeyImageActionChanged();

	void resetActionChanged();
	
}
