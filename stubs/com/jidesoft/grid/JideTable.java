/* Stand-in for the commercial JIDE grids library (com.jidesoft.grid): plain-Swing replacement, only the members this project calls. */
package com.jidesoft.grid;

import javax.swing.JTable;
import javax.swing.table.TableModel;

/** JTable that can show a NestedTableHeader. */
public class JideTable extends JTable {
	public JideTable() {
	}

	public JideTable(TableModel model) {
		super(model);
	}

	public void setNestedTableHeader(boolean nested) {
		if (nested == getTableHeader() instanceof NestedTableHeader)
			return;
		setTableHeader(nested ? new NestedTableHeader(getColumnModel()) : createDefaultTableHeader());
		if (isDisplayable())
			configureEnclosingScrollPane();
	}
}
