package it.drarivo.imageviewer.display;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * Container of the 3D views of an MPR panel; the views reach their MPR panel through getOwner.
 */
public class ImageViewPanel extends JPanel {

	protected MprPanel owner = null;

	public ImageViewPanel(MprPanel owner) {
		super(new BorderLayout());
		this.owner = owner;
	}

	public MprPanel getOwner() {
		return owner;
	}
}
