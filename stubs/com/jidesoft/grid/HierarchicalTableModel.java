/* Stand-in for the commercial JIDE grids library (com.jidesoft.grid): plain-Swing replacement, only the members this project calls. */
package com.jidesoft.grid;

/** Table model whose rows can open a child component; rows are rows of this model. */
public interface HierarchicalTableModel {
	boolean hasChild(int row);
	boolean isExpandable(int row);
	boolean isHierarchical(int row);
	Object getChildValueAt(int row);
}
