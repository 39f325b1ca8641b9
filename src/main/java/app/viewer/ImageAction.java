/*
 * One operation applied to a single image; it may throw any exception.
 */
package app.viewer;

public interface ImageAction {

	public void apply( DicomImage image) throws Exception;

}
