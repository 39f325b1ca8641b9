/*
 * Callback contract through which an ImageDisplayPanel reports a swapped displayed image, a
 * changed zoom factor or a changed density value.
 */
package it.drarivo.imageviewer.display;

import app.viewer.DicomImage;

public abstract interface DisplayListener2 {
	public abstract void displayedImageChanged(ImageDisplayPanel panel, DicomImage oldImage, DicomImage newImage);

	public abstract void zoomFactorModified(ImageDisplayPanel panel);
	
	public abstract void densityValueChanged(ImageDisplayPanel panel);
}
