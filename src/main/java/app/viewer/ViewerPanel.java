/*
 * Base panel that holds the viewer and the export dialog context; initialize only sets the
 * initialized flag, which subclasses call after building their content.
 */
package app.viewer;

import it.drarivo.imageviewer.ImageViewer;

import javax.swing.JPanel;

public class ViewerPanel extends JPanel {

	protected ImageViewer viewer = null;
	protected ExportFormatDialog context = null;
	protected boolean initialized = false;

	public ViewerPanel(ImageViewer viewer,ExportFormatDialog context) {
		super();
		this.viewer = viewer;
		this.context = context;
	}

	public ExportFormatDialog getContext() {
		return context;
	}

	public void initialize() {
		initialized = true;
	}

}
