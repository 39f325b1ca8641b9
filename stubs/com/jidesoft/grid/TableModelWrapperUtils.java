/* Stand-in for the commercial JIDE grids library (com.jidesoft.grid): plain-Swing replacement, only the members this project calls. */
package com.jidesoft.grid;

import javax.swing.table.TableModel;

/** Maps rows of wrapping (sorting) models down to the wrapped models. */
public class TableModelWrapperUtils {
	/** The row of the first model in the wrapper chain that is an instance of the class; -1 if out of range. */
	public static int getActualRowAt(TableModel model, int row, Class<?> modelClass) {
		while (model instanceof SortableTableModel && !modelClass.isInstance(model)) {
			row = ((SortableTableModel) model).getActualRowAt(row);
			model = ((SortableTableModel) model).getActualModel();
		}
		return row;
	}

	/** The first model in the wrapper chain that is an instance of the class, or null. */
	public static TableModel getActualTableModel(TableModel model, Class<?> modelClass) {
		while (model != null && !modelClass.isInstance(model))
			model = model instanceof SortableTableModel ? ((SortableTableModel) model).getActualModel() : null;
		return model;
	}
}
