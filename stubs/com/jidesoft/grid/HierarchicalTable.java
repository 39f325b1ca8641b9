/* Stand-in for the commercial JIDE grids library (com.jidesoft.grid): plain-Swing replacement, only the members this project calls. */
package com.jidesoft.grid;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;
import javax.swing.tree.TreePath;

/**
 * Sortable table whose rows can be expanded: the component factory builds a child component for the row, shown
 * under the row's cells. The toggle is in the left of model column 0 (also a double click when enabled); clicking
 * a column header sorts (ctrl adds a sort column). Tree expansion events carry the view row as the path.
 */
public class HierarchicalTable extends JideTable {
	private static final int TOGGLE = 14;
	private static final Border GAP = BorderFactory.createEmptyBorder(0, TOGGLE, 0, 0);
	private Map<Integer, Component> children;	// view row -> child component
	private HierarchicalTableComponentFactory componentFactory;
	private MouseAdapter headerListener;
	private boolean doubleClickEnabled = true, keepOrderOnUpdate, sorting;

	public HierarchicalTable() {
	}

	public HierarchicalTable(TableModel model) {
		super(model);
	}

	private Map<Integer, Component> children() {
		if (children == null)
			children = new TreeMap<>();
		return children;
	}

	@Override
	public void setModel(TableModel model) {
		if (getModel() instanceof SortableTableModel && getModel() != model)
			((SortableTableModel) getModel()).dispose();
		if (!(model instanceof SortableTableModel)) {
			SortableTableModel sortable = new SortableTableModel(model);
			sortable.setAutoResort(!keepOrderOnUpdate);
			model = sortable;
		}
		super.setModel(model);
	}

	public void setComponentFactory(HierarchicalTableComponentFactory factory) {
		componentFactory = factory;
	}

	public HierarchicalTableComponentFactory getComponentFactory() {
		return componentFactory;
	}

	public void setDoubleClickEnabled(boolean enabled) {
		doubleClickEnabled = enabled;
	}

	/** Whether an updated row is moved to its new sorted place. */
	public void setAutoRefreshOnRowUpdate(boolean refresh) {
		keepOrderOnUpdate = !refresh;
		if (getModel() instanceof SortableTableModel)
			((SortableTableModel) getModel()).setAutoResort(refresh);
	}

	public Color getMarginBackground() {
		return UIManager.getColor("Panel.background");
	}

	public void addTreeExpansionListener(TreeExpansionListener l) {
		listenerList.add(TreeExpansionListener.class, l);
	}

	public void removeTreeExpansionListener(TreeExpansionListener l) {
		listenerList.remove(TreeExpansionListener.class, l);
	}

	private void fireExpansion(int row, boolean expanded) {
		TreeExpansionEvent e = new TreeExpansionEvent(this, new TreePath(Integer.valueOf(row)));
		for (TreeExpansionListener l : listenerList.getListeners(TreeExpansionListener.class))
			if (expanded)
				l.treeExpanded(e);
			else
				l.treeCollapsed(e);
	}

	private HierarchicalTableModel hierarchicalModel() {
		return (HierarchicalTableModel) TableModelWrapperUtils.getActualTableModel(getModel(), HierarchicalTableModel.class);
	}

	private int actualRow(int row) {
		return TableModelWrapperUtils.getActualRowAt(getModel(), row, HierarchicalTableModel.class);
	}

	public boolean hasChild(int row) {
		HierarchicalTableModel m = hierarchicalModel();
		int actual = actualRow(row);
		return m != null && actual >= 0 && m.hasChild(actual);
	}

	public boolean isExpanded(int row) {
		return children != null && children.containsKey(row);
	}

	public void expandRow(int row) {
		HierarchicalTableModel m = hierarchicalModel();
		int actual = actualRow(row);
		if (isExpanded(row) || componentFactory == null || m == null || actual < 0 || !m.isExpandable(actual))
			return;
		Component c = componentFactory.createChildComponent(this, m.getChildValueAt(actual), row);
		if (c == null)
			return;
		children().put(row, c);
		add(c);
		revalidate();
		repaint();
		fireExpansion(row, true);
	}

	public void collapseRow(int row) {
		Component c = children == null ? null : children.remove(row);
		if (c == null)
			return;
		if (componentFactory != null)
			componentFactory.destroyChildComponent(this, c, row);
		remove(c);
		revalidate();
		repaint();
		fireExpansion(row, false);
	}

	public void collapseAllRows() {
		if (children != null)
			for (Integer row : new ArrayList<>(children.keySet()))
				collapseRow(row);
	}

	/** Keeps child components with their rows: shifted on inserts and deletes, dropped when all rows change. */
	@Override
	public void tableChanged(TableModelEvent e) {
		if (children != null && !children.isEmpty() && !sorting) {
			int first = e.getFirstRow(), last = e.getLastRow();
			if (first == TableModelEvent.HEADER_ROW || last == Integer.MAX_VALUE)
				collapseAllRows();
			else if (e.getType() == TableModelEvent.INSERT)
				shiftChildren(first, last - first + 1);
			else if (e.getType() == TableModelEvent.DELETE) {
				for (int r = first; r <= last; r++)
					collapseRow(r);
				shiftChildren(last + 1, first - last - 1);
			}
		}
		super.tableChanged(e);
	}

	private void shiftChildren(int from, int by) {
		Map<Integer, Component> moved = new TreeMap<>();
		for (Map.Entry<Integer, Component> en : children.entrySet())
			moved.put(en.getKey() >= from ? en.getKey() + by : en.getKey(), en.getValue());
		children = moved;
	}

	/** Sorts on a view column; the selection and the expanded rows follow their model rows. */
	public void sortColumn(int column, boolean reset, boolean ascending) {
		if (!(getModel() instanceof SortableTableModel))
			return;
		SortableTableModel m = (SortableTableModel) getModel();
		int modelColumn = convertColumnIndexToModel(column);
		int[] selected = getSelectedRows();
		for (int i = 0; i < selected.length; i++)
			selected[i] = m.getActualRowAt(selected[i]);
		Map<Integer, Component> byModel = new TreeMap<>();
		if (children != null)
			for (Map.Entry<Integer, Component> en : children.entrySet())
				byModel.put(m.getActualRowAt(en.getKey()), en.getValue());
		sorting = true;
		try {
			m.sortColumn(modelColumn < 0 ? column : modelColumn, reset, ascending);
		}
		finally {
			sorting = false;
		}
		children = new TreeMap<>();
		for (Map.Entry<Integer, Component> en : byModel.entrySet())
			children.put(m.getSortedRowAt(en.getKey()), en.getValue());
		for (int actual : selected) {
			int row = m.getSortedRowAt(actual);
			if (row >= 0)
				addRowSelectionInterval(row, row);
		}
		revalidate();
		repaint();
	}

	@Override
	public void setRowHeight(int rowHeight) {
		super.setRowHeight(rowHeight);
		revalidate();	// child rows get their height back in doLayout
	}

	/** Expanded rows are the row height plus the child's height; children sit below the row's cells. */
	@Override
	public void doLayout() {
		super.doLayout();
		if (children == null)
			return;
		int base = getRowHeight();
		for (int row = 0; row < getRowCount(); row++) {
			Component c = children.get(row);
			int h = c == null ? 0 : c.getPreferredSize().height;
			if (getRowHeight(row) != base + h)
				setRowHeight(row, base + h);
			if (c != null) {
				c.setBounds(0, super.getCellRect(row, 0, true).y + base, getWidth(), h);
				c.validate();
			}
		}
	}

	@Override
	public Rectangle getCellRect(int row, int column, boolean includeSpacing) {
		Rectangle r = super.getCellRect(row, column, includeSpacing);
		if (!includeSpacing && isExpanded(row))
			r.height -= getRowHeight(row) - getRowHeight();
		return r;
	}

	@Override
	public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
		Component c = super.prepareRenderer(renderer, row, column);
		if (c instanceof JComponent && convertColumnIndexToModel(column) == 0 && hasChild(row)) {
			Border b = ((JComponent) c).getBorder();
			if (!(b instanceof CompoundBorder && ((CompoundBorder) b).getOutsideBorder() == GAP))
				((JComponent) c).setBorder(BorderFactory.createCompoundBorder(GAP, b));
		}
		return c;
	}

	private Rectangle toggleRect(int row) {
		int column = convertColumnIndexToView(0);
		if (column < 0 || row < 0 || !hasChild(row))
			return null;
		Rectangle r = getCellRect(row, column, false);
		r.width = TOGGLE;
		return r;
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Rectangle clip = g.getClipBounds();
		int first = Math.max(0, rowAtPoint(new Point(0, clip.y))), last = rowAtPoint(new Point(0, clip.y + clip.height - 1));
		if (last < 0)
			last = getRowCount() - 1;
		for (int row = first; row <= last; row++) {
			Rectangle r = toggleRect(row);
			if (r == null)
				continue;
			g.setColor(isRowSelected(row) ? getSelectionForeground() : getForeground());
			int x = r.x + 4, y = r.y + r.height / 2;
			if (isExpanded(row))
				g.fillPolygon(new int[] { x, x + 8, x + 4 }, new int[] { y - 2, y - 2, y + 3 }, 3);
			else
				g.fillPolygon(new int[] { x + 1, x + 6, x + 1 }, new int[] { y - 4, y, y + 4 }, 3);
		}
	}

	private void toggle(int row) {
		if (isExpanded(row))
			collapseRow(row);
		else
			expandRow(row);
	}

	@Override
	protected void processMouseEvent(MouseEvent e) {
		if (SwingUtilities.isLeftMouseButton(e)) {
			int row = rowAtPoint(e.getPoint());
			Rectangle r = toggleRect(row);
			if (e.getID() == MouseEvent.MOUSE_PRESSED && r != null && r.contains(e.getPoint()))
				toggle(row);
			else if (e.getID() == MouseEvent.MOUSE_CLICKED && e.getClickCount() == 2 && doubleClickEnabled && row >= 0
					&& getCellRect(row, 0, true).contains(e.getPoint()))
				toggle(row);
		}
		super.processMouseEvent(e);
	}

	@Override
	public void setTableHeader(JTableHeader header) {
		if (headerListener == null)
			headerListener = new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					JTableHeader h = (JTableHeader) e.getSource();
					if (!SwingUtilities.isLeftMouseButton(e) || h.getCursor().getType() == Cursor.E_RESIZE_CURSOR
							|| h instanceof NestedTableHeader && e.getY() < ((NestedTableHeader) h).getGroupHeight())
						return;
					int column = h.columnAtPoint(e.getPoint());
					if (column < 0 || !(getModel() instanceof SortableTableModel))
						return;
					SortableTableModel m = (SortableTableModel) getModel();
					int modelColumn = convertColumnIndexToModel(column);
					if (m.isColumnSortable(modelColumn))
						sortColumn(column, !e.isControlDown(), m.getSortOrder(modelColumn) != 1);
				}
			};
		if (getTableHeader() != null)
			getTableHeader().removeMouseListener(headerListener);
		super.setTableHeader(header);
		if (header != null)
			header.addMouseListener(headerListener);
	}

	/** The outermost hierarchical table marks its viewport so nested tables can scroll it. */
	@Override
	protected void configureEnclosingScrollPane() {
		super.configureEnclosingScrollPane();
		Container p = SwingUtilities.getUnwrappedParent(this);
		if (p instanceof JViewport && SwingUtilities.getAncestorOfClass(HierarchicalTable.class, p) == null)
			((JViewport) p).putClientProperty("HierarchicalTable.mainViewport", Boolean.TRUE);
	}
}
