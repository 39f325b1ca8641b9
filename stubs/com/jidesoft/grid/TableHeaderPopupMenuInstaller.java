/* Stand-in for the commercial JIDE grids library (com.jidesoft.grid): plain-Swing replacement, only the members this project calls. */
package com.jidesoft.grid;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;

/** Shows a context menu, built by the customizers, on the table's header (also after the header is replaced). */
public class TableHeaderPopupMenuInstaller extends MouseAdapter {
	private final List<TableHeaderPopupMenuCustomizer> customizers = new ArrayList<>();

	public TableHeaderPopupMenuInstaller(JTable table) {
		if (table.getTableHeader() != null)
			table.getTableHeader().addMouseListener(this);
		table.addPropertyChangeListener("tableHeader", e -> {
			if (e.getOldValue() != null)
				((JTableHeader) e.getOldValue()).removeMouseListener(this);
			if (e.getNewValue() != null)
				((JTableHeader) e.getNewValue()).addMouseListener(this);
		});
	}

	public void addTableHeaderPopupMenuCustomizer(TableHeaderPopupMenuCustomizer customizer) {
		customizers.add(customizer);
	}

	@Override
	public void mousePressed(MouseEvent e) {
		showPopup(e);
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		showPopup(e);
	}

	private void showPopup(MouseEvent e) {
		if (!e.isPopupTrigger())
			return;
		JTableHeader header = (JTableHeader) e.getSource();
		JPopupMenu menu = new JPopupMenu();
		for (TableHeaderPopupMenuCustomizer c : customizers)
			c.customizePopupMenu(header, menu, header.columnAtPoint(e.getPoint()));
		if (menu.getComponentCount() > 0)
			menu.show(header, e.getX(), e.getY());
	}
}
