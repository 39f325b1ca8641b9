package it.drarivo.imageviewer.display;

import app.viewer.DicomImage;
import app.viewer.Series;

/**
 * Interface used to watch changes on the image display. It provides also
 * the study panel (parameter <b>sp</b>) as reference of the panel in which changes occur.
 */
public interface ImageDisplayListener
{
	/**
	 * Fired when the selected image panel changes. Receives both the previous and the new panel.
	 */
	public void selectedImageDisplayPanelChanged(
			ImageDisplayPanel oldImagePanel, ImageDisplayPanel currentImagePanel);

	/**
	 * Receives the same pair of panels for the panel under the mouse.
	 */
	public void hoverImageDisplayPanelChanged(
			ImageDisplayPanel oldImagePanel, ImageDisplayPanel currentImagePanel);

	/**
	 * Fired when the displayed series for an image panel is changed
	 * @param sp	- the study panel
	 * @param mip	- the multiitem panel
	 * @param oldSeries	- the old series
	 * @param currentSeries	- the newly selected series
	 */
	public void displayedViewingSeriesChangedInStudyPanel(
			DisplayItem sp,
			MultiImagePanel mip,
			Series oldSeries,
			Series currentSeries);

	/**
	 * Fired when the image displayed in a given <b>currentDisplayPanel</b> in a <b>mip</b> multiimage panel
	 * is modified
	 * @param sp	- The study panel
	 * @param mip	- The multiitem panel
	 * @param currentDisplayPanel - the image display panel
	 * @param oldDicomImage - the old image
	 * @param currentDicomImage - the newly selected image
	 */
	public void displayedImageChangedInStudyPanel(
		DisplayItem sp,
		MultiImagePanel mip,
		ImageDisplayPanel currentDisplayPanel,
		DicomImage oldDicomImage,
		DicomImage currentDicomImage);

	public void seriesTilingChangedInStudyPanel(DisplayItem sp,
			int col, int row, int tilex, int tiley);

	/**
	 * Both movie callbacks receive the player whose state changed.
	 */
	public void movieStarted(MoviePlayer mp);
	public void movieStopped(MoviePlayer mp);
	
}
