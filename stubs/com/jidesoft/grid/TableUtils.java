/* Stand-in for the commercial JIDE grids library (com.jidesoft.grid): plain-Swing replacement, only the members this project calls. */
package com.jidesoft.grid;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/** Saves and restores the shown columns of a table (order and widths), naming columns by their model name. */
public class TableUtils {
	/** "name=width;..." for the shown columns in view order (names URL-encoded). */
	public static String getTablePreferenceByName(JTable table) {
		StringBuilder sb = new StringBuilder();
		TableColumnModel cm = table.getColumnModel();
		for (int v = 0; v < cm.getColumnCount(); v++) {
			TableColumn c = cm.getColumn(v);
			if (v > 0)
				sb.append(';');
			sb.append(URLEncoder.encode(table.getModel().getColumnName(c.getModelIndex()), StandardCharsets.UTF_8)).append('=').append(c.getWidth());
		}
		return sb.toString();
	}

	/** Applies a preference of getTablePreferenceByName; false (and nothing changed) if it does not fit the table. */
	public static boolean setTablePreferenceByName(JTable table, String preference) {
		if (preference == null || preference.isEmpty())
			return false;
		List<int[]> columns = new ArrayList<>();	// {model index, width}
		try {
			for (String entry : preference.split(";")) {
				int eq = entry.lastIndexOf('=');
				String name = URLDecoder.decode(entry.substring(0, eq), StandardCharsets.UTF_8);
				int model = -1;
				for (int m = 0; m < table.getModel().getColumnCount() && model < 0; m++)
					if (name.equals(table.getModel().getColumnName(m)))
						model = m;
				if (model < 0)
					return false;
				columns.add(new int[] { model, Integer.parseInt(entry.substring(eq + 1)) });
			}
		}
		catch (RuntimeException x) {
			return false;
		}
		for (int m = 0; m < table.getModel().getColumnCount(); m++) {
			final int model = m;
			if (columns.stream().anyMatch(c -> c[0] == model))
				TableColumnChooser.showColumn(table, m);
			else
				TableColumnChooser.hideColumn(table, m);
		}
		TableColumnModel cm = table.getColumnModel();
		for (int i = 0; i < columns.size() && i < cm.getColumnCount(); i++) {
			int v = table.convertColumnIndexToView(columns.get(i)[0]);
			if (v < 0)
				continue;
			cm.moveColumn(v, i);
			cm.getColumn(i).setPreferredWidth(columns.get(i)[1]);
			cm.getColumn(i).setWidth(columns.get(i)[1]);
		}
		return true;
	}
}
