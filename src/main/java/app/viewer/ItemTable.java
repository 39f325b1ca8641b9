package app.viewer;

import com.jidesoft.grid.HierarchicalTable;
import com.jidesoft.grid.ListSelectionModelGroup;
import com.jidesoft.grid.NestedTableHeader;
import com.jidesoft.grid.TableColumnGroup;
import com.jidesoft.grid.TableModelWrapperUtils;
import com.jidesoft.swing.DefaultOverlayable;
import com.jidesoft.swing.InfiniteProgressPanel;
import com.kitfox.svg.app.beans.SVGIcon;

import it.drarivo.imageviewer.widgets.PaddedTableCellRenderer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

/**
 * Last level of the patient/study/series hierarchy: the instances of an expanded series row. It
 * has no children of its own; the owning SeriesTable releases it.
 */
public class ItemTable extends HierarchicalTable implements DicomRecordListener {
	/**
	 * Icon to be used for each instance row
	 */
	public static final SVGIcon imageIcon;
	private PatientStudyTable owner = null;
	private HierarchicalTable parentTable = null;
	private ChildRow childModel;
	private DefaultOverlayable overlay = null;
	private InfiniteProgressPanel progressPanel = null;
	private TableColumnGroup itemsColumnGroup;
	private int itemCount = 0;
	/**
	 * Stays false during construction, so table events fired by super(model) and the setup calls
	 * skip the rebuild in tableChanged.
	 */
	private boolean initialized = false;

	static{
		// Loaded once and shared by all item tables, sized to the button size.
		imageIcon = SwingUtils.loadSvgIcon("EmptyImage.svg");
		imageIcon.setPreferredSize(new Dimension(
				SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
	}

	public ItemTable(PatientStudyTable owner, HierarchicalTable parentTable, TableModel model){
		super(model);
		this.owner = owner;
		this.parentTable = parentTable;
		// The model must be a ChildRow or the cast fails; a null model is tolerated throughout.
		this.childModel = (ChildRow)model;
		// Lets lock changes on the series toggle the wait overlay; release removes this
		// registration.
		if(childModel != null && childModel.getSeries() != null)
			childModel.getSeries().addListener(this);
		setOpaque(true);
		setDoubleClickEnabled(false);
		setName("Item-level table");
		addMouseListener(owner);
		// Joins the owner's selection group; linkSelection removes it again.
		this.owner.getSelectionGroup().add(getSelectionModel());
		this.buildColumnGroup();
		this.updateCaption();
		configureRenderers();
		// The initial sort uses the first column, when there is one.
		if(getColumnModel().getColumnCount() > 0)
			sortColumn(0, true, true);
		initialized = true;
	}

	/**
	 * Undoes the constructor's listener registrations and releases the model; group membership is
	 * left to linkSelection.
	 */
	public void release(){
		if(childModel != null){
			if(childModel.getSeries() != null)
				childModel.getSeries().removeListener(this);
			childModel.release();
		}
		removeMouseListener(owner);
	}

	public void linkSelection(ListSelectionModelGroup group){
		group.remove(this.getSelectionModel());
	}

	/**
	 * Wraps dataComponent with a small progress indicator at the top, whose initial state follows
	 * the series lock.
	 */
	public DefaultOverlayable attachOverlay(JComponent dataComponent){
		overlay = new DefaultOverlayable(dataComponent);
		progressPanel = new InfiniteProgressPanel(){
			public Dimension getPreferredSize() {
				return new Dimension(24, 24);
			}
		};
		overlay.addOverlayComponent(progressPanel);
		overlay.setOverlayLocation(progressPanel, SwingConstants.NORTH);
		refreshLoading();
		return overlay;
	}

	/**
	 * Shows the 'wait' overlay while the series is locked (its instances being queried)
	 */
	public synchronized void refreshLoading(){
		// Before attachOverlay there is no panel or overlay, so only the lock is read.
		boolean locked = childModel != null && childModel.getSeries() != null && childModel.getSeries().isLocked();
		if(progressPanel != null){
			if(locked) progressPanel.start();
			else progressPanel.stop();
		}
		if(overlay != null)
			overlay.setOverlayVisible(locked);
	}

	private void configureRenderers(){
		PaddedTableCellRenderer regularRenderer = new PaddedTableCellRenderer();
		// The first column gets the icon renderer; all other columns share one renderer instance.
		for(int col=0; col<getColumnModel().getColumnCount(); col++)
			getColumnModel().getColumn(col).setCellRenderer(col == 0 ? new ItemCellRenderer() : regularRenderer);
	}

	private void buildColumnGroup(){
		if(childModel != null && getColumnModel().getColumnCount() > 0){
			setNestedTableHeader(true);
			NestedTableHeader header = (NestedTableHeader)getTableHeader();
			header.setUseNativeHeaderRenderer(true);
			// Reset together with the 0 caption, so updateCaption writes the real count
			// afterwards.
			this.itemCount = 0;
			itemsColumnGroup = new TableColumnGroup(captionFor(0));
			// Assumes the column model has at least as many columns as childModel reports.
			for(int col=0; col<childModel.getColumnCount(); col++)
				itemsColumnGroup.add(getColumnModel().getColumn(col));
			// Old groups are cleared so repeated rebuilds do not stack headers.
			header.clearColumnGroups();
			header.addColumnGroup(itemsColumnGroup);
			getColumnModel().getColumn(0).setPreferredWidth(150);
			if(getColumnModel().getColumnCount() > 1)
				getColumnModel().getColumn(1).setPreferredWidth(300);
		}
		SwingUtils.styleTable(this);
	}

	private static String captionFor(int count){
		return "(" + count + " " + Messages.getPrimaryLogger().getString("findFrame.itemsDisplayedCaption") + ")";
	}

	private void updateCaption(){
		// The caption is rewritten only when the row count has changed.
		if(childModel != null && itemsColumnGroup != null && this.itemCount != childModel.getRowCount()){
			this.itemCount = childModel.getRowCount();
			itemsColumnGroup.setHeaderValue(captionFor(itemCount));
		}
	}

	public void tableChanged(final TableModelEvent e){
		super.tableChanged(e);
		if(!initialized) return;
		// A first row of -1 (TableModelEvent.HEADER_ROW) means the structure or all data changed,
		// so the columns may be new and the group and renderers are rebuilt.
		if(e.getFirstRow() == -1){
			buildColumnGroup();
			configureRenderers();
		}
		updateCaption();
	}

	public ChildRow getChildModel(){
		return childModel;
	}

	public void collectSelected(ArrayList<DicomRecord> outList){
		if(childModel != null){
			int[] sel = this.getSelectedRows();
			// Selected view rows are mapped through the sort and filter wrappers to ChildRow
			// indices.
			for(int i=0; i<sel.length; i++)
				outList.add(childModel.getChildAt(
						TableModelWrapperUtils.getActualRowAt(getModel(), sel[i], ChildRow.class)));
		}
	}

	/**
	 * Delegates scrolling to PatientStudyTable
	 */
	public void scrollRectToVisible(Rectangle aRect){
		PatientStudyTable.scrollComponentToVisible(this, aRect);
	}

	public static class ItemCellRenderer extends DefaultTableCellRenderer {
		public Component getTableCellRendererComponent(
				JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {
			JLabel cell = (JLabel)super.getTableCellRendererComponent(
					table, value == null ? null : value.toString(), isSelected, hasFocus, row, column);
			// Maps the view row to the model row, so the icon matches its record even when the
			// table is sorted.
			int actualRow = TableModelWrapperUtils.getActualRowAt(table.getModel(), row, ChildRow.class);
			DicomRecord r = ((ItemTable)table).getChildModel().getChildAt(actualRow);
			cell.setIcon(r != null && r.isLocked() ? PatientStudyTable.waitIcon : imageIcon);
			return cell;
		}
	}

	@Override
	public void onChildAdded(DicomRecord parent, DicomRecord child) {}
	@Override
	public void onChildrenCleared(DicomRecord parent) {}
	@Override
	public void onChanged(DicomRecord item) {}

	@Override
	public void onLockChanged(DicomRecord item) {
		// Lock changes may arrive off the event thread; the overlay is updated on it.
		SwingUtils.runOnEventThread(new Runnable() {
			public void run() {
				refreshLoading();
			}
		}, false);
	}

	@Override
	public void onCountChanged(DicomRecord item) {}
}
