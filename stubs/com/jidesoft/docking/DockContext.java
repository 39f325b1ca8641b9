/* Stand-in for the commercial JIDE docking library (com.jidesoft.docking): plain-Swing replacement, only the members this project calls. */
package com.jidesoft.docking;

/** Where a frame starts (init values, used by resetToDefault) and where it is docked now. Sides: 1 north, 2 south, 4 east, 8 west, 16 center. */
public class DockContext {
	/**
	 * initMode is never read, so frames always start docked, unlike JIDE.
	 */
	int initMode = 4, initSide = 16, initIndex, currentSide = 16, currentIndex;

	public void setInitMode(int mode) {
		initMode = mode;
	}

	public void setInitSide(int side) {
		initSide = side;
	}

	public void setInitIndex(int index) {
		initIndex = index;
	}

	public int getInitIndex() {
		return initIndex;
	}

	public int getCurrentDockSide() {
		return currentSide;
	}
}
