/* Stand-in for the commercial JIDE grids library (com.jidesoft.grid): plain-Swing replacement, only the members this project calls. */
package com.jidesoft.grid;

/** Table model that styles the header cells; row 0 is the column group row of a NestedTableHeader. */
public interface HeaderStyleModel {
	CellStyle getHeaderStyleAt(int row, int column);
	boolean isHeaderStyleOn();
}
