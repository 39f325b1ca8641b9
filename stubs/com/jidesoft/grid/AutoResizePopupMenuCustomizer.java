/* Stand-in for the commercial JIDE grids library (com.jidesoft.grid): plain-Swing replacement, only the members this project calls. */
package com.jidesoft.grid;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/** Header menu items that fit a column (or all columns) to the width of its content. */
public class AutoResizePopupMenuCustomizer implements TableHeaderPopupMenuCustomizer {
	@Override
	public void customizePopupMenu(JTableHeader header, JPopupMenu popup, int column) {
		JTable table = header.getTable();
		if (table == null)
			return;
		if (column >= 0) {
			JMenuItem item = new JMenuItem("Auto-resize this column");
			item.addActionListener(e -> fit(table, column));
			popup.add(item);
		}
		JMenuItem all = new JMenuItem("Auto-resize all columns");
		all.addActionListener(e -> {
			for (int c = 0; c < table.getColumnCount(); c++)
				fit(table, c);
		});
		popup.add(all);
	}

	private static void fit(JTable table, int column) {
		TableColumn tc = table.getColumnModel().getColumn(column);
		TableCellRenderer hr = tc.getHeaderRenderer() != null ? tc.getHeaderRenderer() : table.getTableHeader().getDefaultRenderer();
		int width = hr.getTableCellRendererComponent(table, tc.getHeaderValue(), false, false, -1, column).getPreferredSize().width;
		for (int row = 0; row < Math.min(table.getRowCount(), 1000); row++)
			width = Math.max(width, table.prepareRenderer(table.getCellRenderer(row, column), row, column).getPreferredSize().width);
		width += table.getIntercellSpacing().width + 4;
		tc.setPreferredWidth(width);
		tc.setWidth(width);
	}
}
