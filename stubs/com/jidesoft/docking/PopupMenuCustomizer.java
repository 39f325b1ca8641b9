/* Stand-in for the commercial JIDE docking library (com.jidesoft.docking): plain-Swing replacement, only the members this project calls. */
package com.jidesoft.docking;

import javax.swing.JPopupMenu;

/** Edits the context menu of a frame tab before it is shown. */
public interface PopupMenuCustomizer {
	void customizePopupMenu(JPopupMenu menu, DockingManager manager, DockableFrame frame, boolean isForTabbedPane);
}
