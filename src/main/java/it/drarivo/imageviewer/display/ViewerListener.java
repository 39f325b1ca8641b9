/*
 * Callback receiving a volume viewer and a VolumePreset; Volume3DCanvas hands such listeners to
 * its renderer.
 */
package it.drarivo.imageviewer.display;

import app.viewer.VolumePreset;

public interface ViewerListener {
	public void viewerChanged(VolumeViewer viewer, VolumePreset state);
}
