/* Stand-in for the commercial JIDE docking library (com.jidesoft.docking.event): plain-Swing replacement, only the members this project calls. */
package com.jidesoft.docking.event;

import java.awt.AWTEvent;

import com.jidesoft.docking.DockableFrame;

public class DockableFrameEvent extends AWTEvent {
	public static final int DOCKABLE_FRAME_ADDED = 4099, DOCKABLE_FRAME_REMOVED = 4100, DOCKABLE_FRAME_SHOWN = 4101,
			DOCKABLE_FRAME_HIDDEN = 4102, DOCKABLE_FRAME_MOVED = 4103, DOCKABLE_FRAME_ACTIVATED = 4104,
			DOCKABLE_FRAME_DEACTIVATED = 4105, DOCKABLE_FRAME_TAB_SHOWN = 4106, DOCKABLE_FRAME_TAB_HIDDEN = 4107;

	public DockableFrameEvent(DockableFrame source, int id) {
		super(source, id);
	}

	public DockableFrame getDockableFrame() {
		return (DockableFrame) getSource();
	}
}
