/* Stand-in for the commercial JIDE docking library (com.jidesoft.docking.event): plain-Swing replacement, only the members this project calls. */
package com.jidesoft.docking.event;

import java.awt.Component;
import java.util.EventListener;

import com.jidesoft.docking.DockableFrame;

/** Asked before a frame is docked onto a target; false refuses the move. */
public interface DockableFrameDropListener extends EventListener {
	boolean isDockingAllowed(DockableFrame frame, Component dropTarget, int dropSide);
}
