/*
 * Shows the studies under one patient row as a nested JIDE table, keeps its grouped column header
 * titled with the current row count, and shows a spinner overlay while the root record is locked.
 * It tracks the lock through the root's DicomRecordListener callbacks, which `refreshProgress`
 * handles on the event thread. Nested SeriesTable instances register as listeners, so `dispose`,
 * selection collection and selection-group changes pass down to them. Header-structure model
 * events rerun the same column setup that the constructor performs.
 */
package app.viewer;

import com.jidesoft.grid.HierarchicalTable;
import com.jidesoft.grid.ListSelectionModelGroup;
import com.jidesoft.grid.NestedTableHeader;
import com.jidesoft.grid.SortableTableModel;
import com.jidesoft.grid.TableColumnChooser;
import com.jidesoft.grid.TableColumnGroup;
import com.jidesoft.grid.TableModelWrapperUtils;
import com.jidesoft.swing.DefaultOverlayable;
import com.jidesoft.swing.InfiniteProgressPanel;

import it.drarivo.imageviewer.widgets.PaddedTableCellRenderer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;

import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * Nested 2nd-level table holding the studies.
 */
public class StudyTable extends HierarchicalTable implements DicomRecordListener, MouseMotionListener, TreeExpansionListener {

	/**
	 * Shared by every StudyTable and created lazily by the synchronized static getter, so all
	 * tables render column 0 with one instance.
	 */
	private static StatusRenderer statusRenderer = null;
	private static StudyStatusRenderer tooltipRenderer = null;

	private PatientStudyTable controller;
	private HierarchicalTable parentTable;
	private WorklistTableModel tableModel;
	/**
	 * Mirrors whether the spinner is running, so `refreshProgress` acts only when this differs
	 * from the root's lock state.
	 */
	private boolean loading = false;

	private DefaultOverlayable overlay = null;
	private InfiniteProgressPanel progressPanel = null;

	private TableColumnGroup studiesColumnGroup;
	/**
	 * Row count last written into the group title; `updateGroupTitle` rebuilds the title only when
	 * the model's row count differs from it.
	 */
	private int displayedItemCount = 0;

	private boolean initialized = false;
	/**
	 * Remembered so that `mouseMoved` sets the header tooltip once per column entered, not on
	 * every motion event.
	 */
	private TableColumn lastHoveredColumn = null;

	// Set only during plain LEFT mouse click processing -- see processMouseEvent
	private boolean plainLeftClick = false;

	/**
	 * Series tables nested under this table; each access locks the list itself.
	 */
	private final ArrayList<SeriesTable> listeners = new ArrayList<SeriesTable>();


	/**
	 * The order matters: the column group must exist before `updateGroupTitle` writes into it, and
	 * `initialized` is set last so model events fired during setup skip the re-setup in
	 * `tableChanged`.
	 */
	public StudyTable(PatientStudyTable controller, HierarchicalTable parentTable, TableModel tableModel) {
		super(tableModel);
		this.controller = controller;
		this.parentTable = parentTable;

		// Any model that is not a WorklistTableModel fails this cast with a ClassCastException; a
		// null model leaves the table without the group, title or root listener.
		this.tableModel = (WorklistTableModel) tableModel;
		if (this.tableModel != null && this.tableModel.getRoot() != null)
			this.tableModel.getRoot().addListener(this);

		setAutoRefreshOnRowUpdate(false);
		setOpaque(true);
		setDoubleClickEnabled(false);
		setName("Study-level table");
		setComponentFactory(this.controller.getStudyFactory());
		this.controller.getSelectionGroup().add(getSelectionModel());
		addMouseListener(this.controller);
		addTreeExpansionListener(this);

		setupColumnGroups();
		updateGroupTitle();
		installCellRenderers();
		applySortOrder();
		hideExtraColumns();

		configureDragAndDrop();

		initialized = true;
	}


	/**
	 * Disposes the model, then detaches the mouse and tree listeners, then releases and drops
	 * every registered series table.
	 */
	public void dispose() {

		if (tableModel != null)
			tableModel.dispose(false);

		removeMouseListener(controller);
		removeTreeExpansionListener(this);
		clearListeners();
	}


	/**
	 * Calls `release` on each series table before emptying the list, so a nested table is released
	 * once here and never again.
	 */
	private void clearListeners() {

		// synchronization still needed?
		synchronized(listeners) {
			for (int i=0; i<listeners.size(); i++)
				listeners.get(i).release();
			listeners.clear();
		}
	}


	/**
	 * Wraps the given component so that a fixed 24x24 spinner floats at its top. The spinner's
	 * first state comes from the root lock, so this expects the model to have a root.
	 */
	public DefaultOverlayable installOverlay(JComponent c) {
		overlay = new DefaultOverlayable(c);

		progressPanel = new InfiniteProgressPanel() {
			public Dimension getPreferredSize() {
				return new Dimension(24, 24);
			}
		};

		overlay.addOverlayComponent(progressPanel);
		overlay.setOverlayLocation(progressPanel, SwingConstants.TOP);

		if (tableModel != null && tableModel.getRoot().isLocked())
			startProgress();
		else
			stopProgress();

		return overlay;
	}


	public synchronized void startProgress() {
		loading = true;

		if (progressPanel != null)
			progressPanel.start();

		if (overlay != null)
			overlay.setOverlayVisible(true);
	}


	public synchronized void stopProgress() {
		loading = false;

		if (progressPanel != null)
			progressPanel.stop();

		if (overlay != null)
			overlay.setOverlayVisible(false);
	}


	/**
	 * Example: if the root becomes locked while `loading` is false, the spinner starts; a second
	 * lock event with `loading` already true does nothing.
	 */
	public synchronized void refreshProgress() {
		if (tableModel != null && tableModel.getRoot().isLocked() && !loading)
			startProgress();
		else if (tableModel != null && !tableModel.getRoot().isLocked() && loading)
			stopProgress();
	}


	public void addListener(SeriesTable t) {
		synchronized(listeners) {
			listeners.add(t);
		}
	}


	public void removeListener(SeriesTable t) {
		synchronized(listeners) {
			listeners.remove(t);
		}
	}


	/**
	 * Removes only this table's selection model from the group and passes the group to
	 * `linkSelection` on each nested series table.
	 */
	public void removeFromSelectionGroup(ListSelectionModelGroup g) {
		g.remove(getSelectionModel());

		synchronized(listeners) {
			for (int i=0; i<listeners.size(); i++) {
				listeners.get(i).linkSelection(g);
			}
		}
	}


	public static synchronized StatusRenderer getStatusRenderer() {
		if (statusRenderer == null)
			statusRenderer = new StatusRenderer();

		return statusRenderer;
	}


	public static synchronized StudyStatusRenderer getTooltipRenderer() {
		if (tooltipRenderer == null)
			tooltipRenderer = new StudyStatusRenderer();

		return tooltipRenderer;
	}


	public WorklistTableModel getTableModel() {
		return tableModel;
	}


	/**
	 * Appends to `selections` and never clears it. Each selected view row becomes a study,
	 * followed, when requested, by whatever the nested series tables collect.
	 */
	public void collectSelected(ArrayList<DicomRecord> selections, boolean includeListeners) {

		if (tableModel != null) {
			int[] selectedRows = getSelectedRows();

			for (int i=0; i<selectedRows.length; i++) {
				int index = selectedRows[i];
				// Maps the view row back to the WorklistTableModel row so that sorting wrappers do
				// not yield the wrong study.
				index = TableModelWrapperUtils.getActualRowAt(getModel(), index, WorklistTableModel.class);
				Study2 s = tableModel.getStudy(index);
				selections.add(s);
			}

			if (includeListeners) {
				synchronized(listeners) {
					for (int i=0; i<listeners.size(); i++) {
						SeriesTable t = listeners.get(i);
						t.collectSelected(selections, includeListeners);
					}
				}
			}
		}
	}


	private void configureDragAndDrop() {

		setTransferHandler(RowTransferHandler.getInstance());
		setDragEnabled(true);
		setDropMode(DropMode.INSERT_ROWS);
	}


	/**
	 * Column 0 gets the shared status renderer, column 6 the tooltip renderer and every other
	 * column one padded renderer; the indexes are positions in the column model.
	 */
	private void installCellRenderers() {

		PaddedTableCellRenderer renderer = new PaddedTableCellRenderer();

		for (int i=0; i<getColumnModel().getColumnCount(); i++) {
			if (i == 0)
				getColumnModel().getColumn(0).setCellRenderer(getStatusRenderer());
			else if (i == 6)
				getColumnModel().getColumn(6).setCellRenderer(getTooltipRenderer());
			else
				getColumnModel().getColumn(i).setCellRenderer(renderer);
		}
	}


	/**
	 * Rebuilds the nested header so that one group spans every model column, with the title reset
	 * to a count of zero. The motion listener is removed before it is added so that repeated calls
	 * never register it twice.
	 */
	private void setupColumnGroups() {

		if (tableModel != null && getColumnModel().getColumnCount() > 0) {

			setNestedTableHeader(true);
			((NestedTableHeader) getTableHeader()).setUseNativeHeaderRenderer(true);
			displayedItemCount = 0;

			studiesColumnGroup = new TableColumnGroup(Messages.getPrimaryLogger().getMessage("findFrame.studiesCaption") + " (0 " + Messages.getPrimaryLogger().getMessage("findFrame.itemsDisplayedCaption") + ")");

			for (int i=0; i<tableModel.getColumnCount(); i++)
				studiesColumnGroup.add(getColumnModel().getColumn(i));

			((NestedTableHeader) getTableHeader()).clearColumnGroups();
			((NestedTableHeader) getTableHeader()).addColumnGroup(studiesColumnGroup);

			getTableHeader().removeMouseMotionListener(this);
			getTableHeader().addMouseMotionListener(this);
		}

		SwingUtils.styleTable(this);
	}


	/**
	 * Needs `studiesColumnGroup` from `setupColumnGroups`. Example: after setup shows 0, a model
	 * with 12 rows sets the count to 12 and rewrites the title.
	 */
	private void updateGroupTitle() {
		if (tableModel != null && displayedItemCount != tableModel.getRowCount() ) {
			displayedItemCount = tableModel.getRowCount();
			studiesColumnGroup.setHeaderValue(Messages.getPrimaryLogger().getMessage("findFrame.studiesCaption") + " (" + displayedItemCount + " " + Messages.getPrimaryLogger().getMessage("findFrame.itemsDisplayedCaption") + ")");
		}
	}


	/**
	 * Sorts on column 3, then column 4, and marks model column 6 unsortable when the model
	 * supports sorting.
	 */
	public void applySortOrder() {
		if (getColumnModel().getColumnCount() > 0) {
			sortColumn(3, true, false);
			sortColumn(4, false, true);

			if (getModel() instanceof SortableTableModel)
				((SortableTableModel) getModel()).setColumnSortable(6, false);	// Status
		}
	}


	/**
	 * Hides the column at index 7 through JIDE's column chooser; a table without columns is left
	 * alone.
	 */
	public void hideExtraColumns() {

		if (getColumnModel().getColumnCount() > 0 && tableModel != null) {
			TableColumnChooser.hideColumn(this, 7);
		}
	}


	/**
	 * The superclass runs first so its own handling is in place before the extra setup below.
	 */
	@Override
	public void tableChanged(TableModelEvent event) {

		super.tableChanged(event);

		if (!initialized)
			return;

		// A HEADER_ROW event means the structure changed and the columns were rebuilt, so the
		// renderers, group and sort order must be applied again.
		if (event.getFirstRow() == TableModelEvent.HEADER_ROW) {
			installCellRenderers();
			setupColumnGroups();
			applySortOrder();
		}

		updateGroupTitle();
	}


	@Override
	public void mouseDragged(MouseEvent e) {
	}


	/**
	 * Invoked when mouse button is not pressed and pointer is over header.
	 */
	@Override
	public void mouseMoved(MouseEvent e) {

		if (e.getSource().equals(getTableHeader())) {

			TableColumn column = null;
			JTableHeader header = (JTableHeader) e.getSource();

			TableColumnModel cm = header.getTable().getColumnModel();
			int viewColumn = cm.getColumnIndexAtX(e.getX());
			int modelColumn = convertColumnIndexToModel(viewColumn);

			if (viewColumn >= 0)
				column = cm.getColumn(viewColumn);

			// The tooltip is set only when the pointer moves onto a different column; model column
			// 6 gets the legend and every other column gets none.
			if (column != null && !column.equals(lastHoveredColumn)) {
				if (tableModel != null && modelColumn == 6)
					header.setToolTipText(StudyStatusRenderer.buildLegend());
				else
					header.setToolTipText(null);

				lastHoveredColumn = column;
			}
		}
	}


	@Override
	public void treeCollapsed(TreeExpansionEvent event) {
	}


	/**
	 * The last path component is taken as a view row index, mapped to the model row, and the
	 * controller is told which study was expanded.
	 */
	@Override
	public void treeExpanded(TreeExpansionEvent event) {

		Object comp = event.getPath().getLastPathComponent();

		if (comp instanceof Integer) {
			Integer i = (Integer) comp;
			int index = TableModelWrapperUtils.getActualRowAt(getModel(), i, WorklistTableModel.class);
			Study2 study = getTableModel().getStudy(index);

			if (study instanceof Study2)
				controller.fireExpandedStudy((Study2) study);
		}
	}


	@Override
	public void onChildAdded(DicomRecord node, DicomRecord child) {
	}


	@Override
	public void onChildrenCleared(DicomRecord node) {
	}


	@Override
	public void onChanged(DicomRecord node) {
	}


	/**
	 * Refreshes the progress overlay on the event thread.
	 */
	@Override
	public void onLockChanged(DicomRecord node) {

		// Lock changes can arrive from any thread; the overlay update is handed to the event
		// thread.
		SwingUtils.runOnEventThread(new Runnable() {
			public void run() {
				refreshProgress();
			}
		}, false);
	}


	@Override
	public void onCountChanged(DicomRecord node) {
	}


	/**
	 * Delegates scrolling to the controller's helper.
	 */
	@Override
	public void scrollRectToVisible(Rectangle r) {
		PatientStudyTable.scrollComponentToVisible(this, r);
	}


	@Override
	protected void processMouseEvent(MouseEvent e) {

		// Only support single LMB click, without modifier keys
		plainLeftClick = (e.getID() == MouseEvent.MOUSE_PRESSED && e.getButton() == MouseEvent.BUTTON1 && !e.isShiftDown() && !e.isControlDown());

		// The `finally` clears the flag even when dispatch throws, so `isCellSelected` never sees
		// a stale value.
		try {
			super.processMouseEvent(e);
		} finally {
			plainLeftClick = false;
		}
	}


	/**
	 * Prevent more than 1 cell to appear "selected" in a single click.
	 */
	@Override
	public boolean isCellSelected(int row, int col) {
		
		// While a plain left press is being dispatched, every cell reports itself selected. If the
		// queried cell was not selected, the existing selection is cleared first.
		boolean selected = super.isCellSelected(row, col);

		if (plainLeftClick) {
			if (!selected)
				clearSelection();

			return true;
		}
		else
			return selected;
	}


	// ---------------------------------------------------------------------
	// Inner classes
	// ---------------------------------------------------------------------

	public static class StatusRenderer extends DefaultTableCellRenderer {

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {

			// Only column 0 gets the text and icon treatment; any other column falls through to
			// the default label.
			if (col == 0) {
				JLabel l;

				if (value != null)
					l = (JLabel) super.getTableCellRendererComponent(table, value.toString(), isSelected, hasFocus, row, col);
				else
					l = (JLabel) super.getTableCellRendererComponent(table, null, isSelected, hasFocus, row, col);

				// Expects `table` to be a StudyTable and maps the view row to the model row before
				// fetching the study.
				row = TableModelWrapperUtils.getActualRowAt(table.getModel(), row, WorklistTableModel.class);
				Study2 study = ((StudyTable) table).getTableModel().getStudy(row);

				// A locked study shows the wait icon and any other study shows the study icon.
				if (study.isLocked())
					l.setIcon(PatientStudyTable.waitIcon);
				else
					l.setIcon(PatientStudyTable.studyIcon);

				return l;
			}
			else
				return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
		}
	}
}
