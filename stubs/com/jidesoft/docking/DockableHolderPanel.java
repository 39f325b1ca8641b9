/* Stand-in for the commercial JIDE docking library (com.jidesoft.docking): plain-Swing replacement, only the members this project calls. */
package com.jidesoft.docking;

import java.awt.BorderLayout;
import java.awt.LayoutManager;

import javax.swing.JPanel;

/** Panel whose whole area is laid out by its docking manager. */
public class DockableHolderPanel extends JPanel {
	private final DockingManager dockingManager;

	public DockableHolderPanel() {
		super(new BorderLayout());
		dockingManager = new DockingManager(this);
	}

	public DockingManager getDockingManager() {
		return dockingManager;
	}

	/** The docking manager owns the layout: a layout set later (e.g. by a form builder) is ignored. */
	@Override
	public void setLayout(LayoutManager mgr) {
		if (getLayout() == null)
			super.setLayout(mgr);
	}
}
