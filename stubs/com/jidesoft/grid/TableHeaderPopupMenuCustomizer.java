/* Stand-in for the commercial JIDE grids library (com.jidesoft.grid): plain-Swing replacement, only the members this project calls. */
package com.jidesoft.grid;

import javax.swing.JPopupMenu;
import javax.swing.table.JTableHeader;

/** Adds items to the context menu of a table header; column is the clicked view column (-1 if none). */
public interface TableHeaderPopupMenuCustomizer {
	void customizePopupMenu(JTableHeader header, JPopupMenu popup, int column);
}
