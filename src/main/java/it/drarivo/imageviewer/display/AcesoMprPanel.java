package it.drarivo.imageviewer.display;

import app.viewer.FormatUtil;

import com.jidesoft.docking.DockableFrame;

import it.drarivo.imageviewer.ImageViewer;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * Docked panel of the external MPR module. The module is not part of this program and its feature
 * is off by licence default, so the panel only holds its frame; it is its own controller and model.
 */
public class AcesoMprPanel extends ViewerPanel {

	private DockableFrame frame;

	public AcesoMprPanel(ImageViewer viewer, ScreenDisplayPanel series) {
		super(viewer, series);
		setLayout(new BorderLayout());
	}

	/**
	 * Nothing to reset, dispose, load or save: the panel holds no state of its own.
	 */
	@Override
	public void reset() {
	}

	@Override
	public void dispose() {
	}

	@Override
	public void load() {
	}

	@Override
	public void save() {
	}

	@Override
	public JPanel getPanel() {
		return this;
	}

	@Override
	public DockableFrame getDockableFrame() {
		// Null until createDockableFrame was called.
		return frame;
	}

	public DockableFrame createDockableFrame() {
		// The timestamp suffix keeps the frame keys of several panels apart.
		frame = new DockableFrame("AcesoMprPanel." + FormatUtil.nextTimestamp());
		frame.getContentPane().add(this, BorderLayout.CENTER);
		return frame;
	}

	public AcesoMprPanel getController() {
		return this;
	}

	public AcesoMprPanel getModel() {
		return this;
	}
}
