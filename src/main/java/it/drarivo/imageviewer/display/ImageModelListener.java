package it.drarivo.imageviewer.display;

/**
 * Support methods to be implemented to get events about image model changes.
 */
public interface ImageModelListener {
	/**
	 * The model passed as argument has been changed.
	 * 
	 * @param model The model associated to the image.
	 */
	void modelChanged(ImageModel model);
}
