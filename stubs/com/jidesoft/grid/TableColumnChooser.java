/* Stand-in for the commercial JIDE grids library (com.jidesoft.grid): plain-Swing replacement, only the members this project calls. */
package com.jidesoft.grid;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/** Hides table columns (by model index) and shows them again at their place. */
public class TableColumnChooser {
	@SuppressWarnings("unchecked")
	private static Map<Integer, TableColumn> hidden(JTable table) {
		Object map = table.getClientProperty(TableColumnChooser.class);
		if (!(map instanceof Map)) {
			map = new HashMap<Integer, TableColumn>();
			table.putClientProperty(TableColumnChooser.class, map);
		}
		return (Map<Integer, TableColumn>) map;
	}

	public static void hideColumn(JTable table, int modelIndex) {
		int view = table.convertColumnIndexToView(modelIndex);
		if (view < 0)
			return;
		TableColumn column = table.getColumnModel().getColumn(view);
		hidden(table).put(modelIndex, column);
		table.getColumnModel().removeColumn(column);
	}

	public static void showColumn(JTable table, int modelIndex) {
		TableColumn column = hidden(table).remove(modelIndex);
		if (column == null || table.convertColumnIndexToView(modelIndex) >= 0)
			return;
		TableColumnModel cm = table.getColumnModel();
		cm.addColumn(column);
		int at = 0;
		for (int i = 0; i < cm.getColumnCount() - 1; i++)
			if (cm.getColumn(i).getModelIndex() < modelIndex)
				at = i + 1;
		cm.moveColumn(cm.getColumnCount() - 1, at);
	}

	public static boolean isVisibleColumn(JTable table, int modelIndex) {
		return table.convertColumnIndexToView(modelIndex) >= 0;
	}
}
