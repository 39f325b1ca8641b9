/* Stand-in for the commercial JIDE grids library (com.jidesoft.grid): plain-Swing replacement, only the members this project calls. */
package com.jidesoft.grid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/** Shows the rows of another model sorted on one or more columns; row events are passed on in sorted terms. */
public class SortableTableModel extends AbstractTableModel implements TableModelListener {
	private final TableModel model;
	private final List<int[]> keys = new ArrayList<>();	// {column, 1 ascending / -1 descending}, primary first
	private final Set<Integer> unsortable = new HashSet<>();
	private int[] rows = new int[0];	// sorted row -> model row
	private boolean autoResort = true;

	public SortableTableModel(TableModel model) {
		this.model = model;
		model.addTableModelListener(this);
		sort();
	}

	public TableModel getActualModel() {
		return model;
	}

	void dispose() {
		model.removeTableModelListener(this);
	}

	public int getActualRowAt(int row) {
		return row >= 0 && row < rows.length ? rows[row] : -1;
	}

	public int getSortedRowAt(int actualRow) {
		for (int i = 0; i < rows.length; i++)
			if (rows[i] == actualRow)
				return i;
		return -1;
	}

	public void setColumnSortable(int column, boolean sortable) {
		if (sortable)
			unsortable.remove(column);
		else
			unsortable.add(column);
	}

	public boolean isColumnSortable(int column) {
		return !unsortable.contains(column);
	}

	/** 1 ascending, -1 descending, 0 not sorted. */
	int getSortOrder(int column) {
		for (int[] k : keys)
			if (k[0] == column)
				return k[1];
		return 0;
	}

	void setAutoResort(boolean autoResort) {
		this.autoResort = autoResort;
	}

	/** Sorts on the column; with reset the other sort columns are dropped, else it is added as the last key. */
	public void sortColumn(int column, boolean reset, boolean ascending) {
		if (!isColumnSortable(column))
			return;
		if (reset)
			keys.clear();
		keys.removeIf(k -> k[0] == column);
		keys.add(new int[] { column, ascending ? 1 : -1 });
		sort();
		fireTableDataChanged();
	}

	/**
	 * Same-class Comparables compare directly, anything else by case-insensitive text, whereas
	 * JIDE picks comparators from ObjectComparatorManager.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private int compare(int a, int b) {
		for (int[] k : keys) {
			Object x = model.getValueAt(a, k[0]), y = model.getValueAt(b, k[0]);
			int c;
			if (x == null || y == null)
				c = x == y ? 0 : x == null ? -1 : 1;
			else if (x instanceof Comparable && x.getClass() == y.getClass())
				c = ((Comparable) x).compareTo(y);
			else
				c = x.toString().compareToIgnoreCase(y.toString());
			if (c != 0)
				return c * k[1];
		}
		return 0;
	}

	private void sort() {
		Integer[] order = new Integer[model.getRowCount()];
		for (int i = 0; i < order.length; i++)
			order[i] = i;
		keys.removeIf(k -> k[0] >= model.getColumnCount());
		if (!keys.isEmpty())
			Arrays.sort(order, (Comparator<Integer>) this::compare);
		rows = new int[order.length];
		for (int i = 0; i < order.length; i++)
			rows[i] = order[i];
	}

	private static int[] inverse(int[] rows) {
		int[] inv = new int[rows.length];
		for (int i = 0; i < rows.length; i++)
			inv[rows[i]] = i;
		return inv;
	}

	@Override
	public void tableChanged(TableModelEvent e) {
		int first = e.getFirstRow(), last = e.getLastRow(), type = e.getType();
		if (first == TableModelEvent.HEADER_ROW) {
			sort();
			fireTableStructureChanged();
			return;
		}
		if (last == Integer.MAX_VALUE || first < 0) {
			sort();
			fireTableDataChanged();
			return;
		}
		int[] old = rows;
		if (type == TableModelEvent.DELETE) {
			sort();
			for (int i = old.length - 1; i >= 0; i--)	// deleted rows, highest sorted position first
				if (old[i] >= first && old[i] <= last)
					fireTableRowsDeleted(i, i);
			return;
		}
		if (type == TableModelEvent.INSERT) {
			sort();
			int[] inv = inverse(rows);
			int[] added = new int[last - first + 1];
			for (int r = first; r <= last; r++)
				added[r - first] = inv[r];
			Arrays.sort(added);
			for (int v : added)
				fireTableRowsInserted(v, v);
			return;
		}
		if (autoResort && !keys.isEmpty())
			sort();
		if (!Arrays.equals(old, rows)) {
			fireTableDataChanged();
			return;
		}
		int[] inv = inverse(rows);
		for (int r = first; r <= last && r < inv.length; r++)
			fireTableRowsUpdated(inv[r], inv[r]);
	}

	@Override
	public int getRowCount() {
		return rows.length;
	}

	@Override
	public int getColumnCount() {
		return model.getColumnCount();
	}

	@Override
	public String getColumnName(int column) {
		return model.getColumnName(column);
	}

	@Override
	public Class<?> getColumnClass(int column) {
		return model.getColumnClass(column);
	}

	@Override
	public Object getValueAt(int row, int column) {
		return model.getValueAt(rows[row], column);
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		return model.isCellEditable(rows[row], column);
	}

	@Override
	public void setValueAt(Object value, int row, int column) {
		model.setValueAt(value, rows[row], column);
	}
}
