/* Stand-in for the commercial JIDE grids library (com.jidesoft.grid): plain-Swing replacement, only the members this project calls. */
package com.jidesoft.grid;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.TableColumn;

/** A caption spanning several columns in a NestedTableHeader. */
public class TableColumnGroup {
	private Object headerValue;
	final List<TableColumn> columns = new ArrayList<>();

	public TableColumnGroup(Object headerValue) {
		this.headerValue = headerValue;
	}

	public void add(TableColumn column) {
		columns.add(column);
	}

	public Object getHeaderValue() {
		return headerValue;
	}

	public void setHeaderValue(Object headerValue) {
		this.headerValue = headerValue;
	}
}
