/*
 * Callback interface told when a controller's page count or selected page changes.
 */
package app.viewer;

public interface PrintLayoutListener {

	void onPageCountChanged(ViewerController host, int count);

	void onSelectedPageChanged(ViewerController host, PrintLayoutPanel2 prevPanel, PrintLayoutPanel2 currentPanel, int index);

}
