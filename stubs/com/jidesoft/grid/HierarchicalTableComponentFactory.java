/* Stand-in for the commercial JIDE grids library (com.jidesoft.grid): plain-Swing replacement, only the members this project calls. */
package com.jidesoft.grid;

import java.awt.Component;

/** Builds the component shown under an expanded row from HierarchicalTableModel.getChildValueAt, and releases it. */
public interface HierarchicalTableComponentFactory {
	Component createChildComponent(HierarchicalTable table, Object value, int row);
	void destroyChildComponent(HierarchicalTable table, Component component, int row);
}
