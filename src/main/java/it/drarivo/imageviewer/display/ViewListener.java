package it.drarivo.imageviewer.display;

import app.viewer.DicomImage;
import app.viewer.Series;

/**
 * Notified when a display switches between images or between series.
 */
public interface ViewListener {

	/**
	 * Changes between two images
	 */
	public void onImagesChanged(ImageDisplayPanel display, DicomImage oldImage, DicomImage newImage);
	
	/**
	 * Changes between two series
	 */
	public void onViewChanged(Series oldSeries, Series newSeries);
	
}
