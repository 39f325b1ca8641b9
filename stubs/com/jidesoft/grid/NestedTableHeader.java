/* Stand-in for the commercial JIDE grids library (com.jidesoft.grid): plain-Swing replacement, only the members this project calls. */
package com.jidesoft.grid;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

/** Table header with a row of column group captions above the column captions; also marks sorted columns. */
public class NestedTableHeader extends JTableHeader {
	private final List<TableColumnGroup> groups = new ArrayList<>();
	private final TableCellRenderer groupRenderer = createDefaultRenderer();
	private boolean useNativeHeaderRenderer;

	public NestedTableHeader(TableColumnModel model) {
		super(model);
	}

	public void setUseNativeHeaderRenderer(boolean useNative) {
		// Only stored: this stub always draws with the default header renderer, while JIDE
		// switches to the look and feel's native one.
		useNativeHeaderRenderer = useNative;
	}

	public void addColumnGroup(TableColumnGroup group) {
		groups.add(group);
		resizeAndRepaint();
	}

	public void clearColumnGroups() {
		groups.clear();
		resizeAndRepaint();
	}

	/** Renderer for a group caption, styled by the table's HeaderStyleModel (header row 0). */
	private Component groupCell(TableColumnGroup group, int column) {
		Component c = groupRenderer.getTableCellRendererComponent(table, group.getHeaderValue(), false, false, -1, column);
		if (c instanceof JLabel) {
			((JLabel) c).setHorizontalAlignment(SwingConstants.CENTER);
			((JLabel) c).setVerticalAlignment(SwingConstants.CENTER);
			HeaderStyleModel m = table == null ? null : (HeaderStyleModel) TableModelWrapperUtils.getActualTableModel(table.getModel(), HeaderStyleModel.class);
			CellStyle style = m != null && m.isHeaderStyleOn() ? m.getHeaderStyleAt(0, table.convertColumnIndexToModel(column)) : null;
			if (style != null)
				style.applyTo((JLabel) c);
		}
		return c;
	}

	/** First and last view column of the group, or null when none of its columns is shown. */
	private int[] span(TableColumnGroup group) {
		int first = -1, last = -1;
		for (int v = 0; v < columnModel.getColumnCount(); v++)
			if (group.columns.contains(columnModel.getColumn(v))) {
				if (first < 0)
					first = v;
				last = v;
			}
		return first < 0 ? null : new int[] { first, last };
	}

	int getGroupHeight() {
		int h = 0;
		for (TableColumnGroup g : groups) {
			int[] s = span(g);
			if (s != null)
				h = Math.max(h, groupCell(g, s[0]).getPreferredSize().height);
		}
		return h;
	}

	@Override
	public Dimension getPreferredSize() {
		Dimension d = super.getPreferredSize();
		d.height += getGroupHeight();
		return d;
	}

	/** Column captions use the row below the group captions. */
	@Override
	public Rectangle getHeaderRect(int column) {
		Rectangle r = super.getHeaderRect(column);
		int gh = getGroupHeight();
		r.y += gh;
		r.height -= gh;
		return r;
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		int gh = getGroupHeight();
		for (TableColumnGroup group : groups) {
			int[] s = span(group);
			if (s == null)
				continue;
			Rectangle a = super.getHeaderRect(s[0]), b = super.getHeaderRect(s[1]);
			int x = Math.min(a.x, b.x), w = Math.max(a.x + a.width, b.x + b.width) - x;
			SwingUtilities.paintComponent(g, groupCell(group, s[0]), this, x, 0, w, gh);
		}
		if (table != null && table.getModel() instanceof SortableTableModel) {
			SortableTableModel m = (SortableTableModel) table.getModel();
			g.setColor(getForeground());
			for (int v = 0; v < columnModel.getColumnCount(); v++) {
				int order = m.getSortOrder(columnModel.getColumn(v).getModelIndex());
				if (order == 0)
					continue;
				Rectangle r = getHeaderRect(v);
				int x = r.x + r.width - 12, y = r.y + r.height / 2;
				if (order > 0)
					g.fillPolygon(new int[] { x, x + 8, x + 4 }, new int[] { y + 2, y + 2, y - 2 }, 3);
				else
					g.fillPolygon(new int[] { x, x + 8, x + 4 }, new int[] { y - 2, y - 2, y + 2 }, 3);
			}
		}
	}
}
