/*
 * Receives ImageTreeModel events for added or removed studies, series and images.
 */
package app.viewer;

public interface TreeListener2 {

	public void onImageAdded(DicomImage image);

	public void onImageRemoved(DicomImage image);

	public void onGroupAdded(Series group);
	
	public void onItemAdded(Study item);
	
	public void onItemRemoved(Study item);
	
}
