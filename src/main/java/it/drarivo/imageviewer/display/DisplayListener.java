/*
 * Callback interface for display changes: an image being hung, the image shown in a panel or the
 * series shown in a multi-image panel changing, a new parent screen panel, and preset, applied
 * protocol step or tiling changes of a display item, plus the start and end of automatic and
 * manual synchronisation.
 */
package it.drarivo.imageviewer.display;

import app.viewer.DicomImage;
import app.viewer.Preset;
import app.viewer.ProtocolStep;
import app.viewer.Series;

public interface DisplayListener {
    void newDICOMImageHung(DicomImage image);

    void displayedImageChanged(ImageDisplayPanel panel, DicomImage oldImage, DicomImage newImage);

    void displayedViewingSeriesChanged(MultiImagePanel sdp, Series oldSeries, Series newSeries);

    void parentScreenDisplayPanelChanged(ScreenDisplayPanel oldParent, ScreenDisplayPanel newParent);

    void studyViewPresetChanged(DisplayItem sdp, Preset oldPreset, Preset newPreset);

    void appliedHangingStepChanged(DisplayItem sdp, ProtocolStep oldStep, ProtocolStep newStep);

    void seriesTilingChanged(DisplayItem sdp, int oldMode, int newMode, int rows, int columns);

    void autoSyncStarted(DisplayItem sdp);

    void autoSyncEnded(DisplayItem sdp);

    void manualSyncStarted(DisplayItem sdp);

    void manualSyncEnded(DisplayItem sdp);

}
