/*
 * Callbacks a WindowPresetTableModel sends after a preset is added or changed, or after the whole
 * list is reset.
 */
package app.viewer;

public interface WindowPresetListener
{
    void onPresetAdded(WindowPresetTableModel model, WindowLevelPreset added);

    void onPresetChanged(WindowPresetTableModel model, WindowLevelPreset changed);

    void onPresetsReset(WindowPresetTableModel model);
}
