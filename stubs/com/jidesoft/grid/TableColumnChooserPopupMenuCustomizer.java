/* Stand-in for the commercial JIDE grids library (com.jidesoft.grid): plain-Swing replacement, only the members this project calls. */
package com.jidesoft.grid;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;

/** Header menu items that show or hide each column of the model; the last shown column cannot be hidden. */
public class TableColumnChooserPopupMenuCustomizer implements TableHeaderPopupMenuCustomizer {
	@Override
	public void customizePopupMenu(JTableHeader header, JPopupMenu popup, int column) {
		JTable table = header.getTable();
		if (table == null)
			return;
		if (popup.getComponentCount() > 0)
			popup.addSeparator();
		for (int m = 0; m < table.getModel().getColumnCount(); m++) {
			int modelIndex = m;
			boolean visible = TableColumnChooser.isVisibleColumn(table, m);
			JCheckBoxMenuItem item = new JCheckBoxMenuItem(table.getModel().getColumnName(m), visible);
			item.setEnabled(!visible || table.getColumnCount() > 1);
			item.addActionListener(e -> {
				if (item.isSelected())
					TableColumnChooser.showColumn(table, modelIndex);
				else
					TableColumnChooser.hideColumn(table, modelIndex);
			});
			popup.add(item);
		}
	}
}
