/*
 * Callback that Settings.notifyListeners calls on each live listener, passing the settings.
 */
package app.viewer;

public interface SettingsListener {
    void onSettingsChanged(Settings settings);
}
