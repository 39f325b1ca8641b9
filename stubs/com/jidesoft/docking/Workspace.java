/* Stand-in for the commercial JIDE docking library (com.jidesoft.docking): plain-Swing replacement, only the members this project calls. */
package com.jidesoft.docking;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/** The central area of a docking layout; center-docked frames cover it when it accepts frames. */
public class Workspace extends JPanel {
	private String layoutConstraint = "flexible";
	boolean acceptDockableFrame;

	public Workspace() {
		super(new BorderLayout());
	}

	public void setLayoutConstraint(String constraint) {
		layoutConstraint = constraint;
	}

	public void setAcceptDockableFrame(boolean accept) {
		// Only stored here; JIDE then lets frames dock into the workspace.
		acceptDockableFrame = accept;
	}
}
