/*
 * Shows a study list as a table built on StudyTableModel2, under a nested header whose single
 * column group shows the study count. The constructor sets up the column group, caption,
 * renderers, widths, hidden column and drag and drop in that order, then sets initialized so later
 * header rebuilds repeat that setup through tableChanged. Mouse clicks become double- and
 * right-click callbacks to listeners held by weak reference, and hovering the header over column
 * 11 shows the status legend. A plain left press is dispatched with every cell reported as
 * selected, so the press is treated as landing on a selected row.
 */
package app.viewer;

import com.jidesoft.grid.AutoResizePopupMenuCustomizer;
import com.jidesoft.grid.JideTable;
import com.jidesoft.grid.NestedTableHeader;
import com.jidesoft.grid.TableColumnChooser;
import com.jidesoft.grid.TableColumnChooserPopupMenuCustomizer;
import com.jidesoft.grid.TableColumnGroup;
import com.jidesoft.grid.TableHeaderPopupMenuInstaller;
import com.jidesoft.grid.TableModelWrapperUtils;
import com.kitfox.svg.app.beans.SVGIcon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.DropMode;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class WorklistPanel extends JideTable implements MouseListener, MouseMotionListener
{
	public static final Color highlightColor = new Color(255,0xd3,0xd3);
	
	private TransferableList studies;
	private StudyTableModel2 model;
	private TableColumnGroup studiesColumnGroup;
	/**
	 * Row count last written into the group caption; updateHeaderCaption rewrites the caption only
	 * when the model count differs from it.
	 */
	private int displayedRowCount = 0;

	/**
	 * False while the constructor runs, so tableChanged events raised by setModel skip the setup
	 * the constructor performs itself.
	 */
	private boolean initialized = false;
	/**
	 * Last header column under the pointer, so the tooltip is changed only when the pointer enters
	 * a new column.
	 */
	private TableColumn lastHoveredColumn = null;
	/**
	 * True only while a plain left-button press is being dispatched; read by isCellSelected.
	 */
	private boolean selectingWithMouse = false;

	/**
	 * Each icon is sized to the button size once, when the class loads.
	 */
	public static final SVGIcon studyIcon = SwingUtils.loadSvgIcon("Study.svg");
	static {
		studyIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(),SwingUtils.getButtonSize()));
	}
	public static final SVGIcon prefetchingIcon;
	static {
		prefetchingIcon = SwingUtils.loadSvgIcon("StudyPrefetching.svg");
		prefetchingIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(),SwingUtils.getButtonSize()));
	}
	public static final SVGIcon prefetchedIcon;
	static {
		prefetchedIcon = SwingUtils.loadSvgIcon("StudyPrefetched.svg");
		prefetchedIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(),SwingUtils.getButtonSize()));
	}
	
	public static class StatusIconRenderer extends DefaultTableCellRenderer
	{
		public StatusIconRenderer()
		{
			super();
		}

		public Component getTableCellRendererComponent(JTable table, 
				Object value, boolean isSelected, boolean hasFocus, int row, int column) 
		{
			// Assumes the renderer is installed on a WorklistPanel, since the table is cast
			// without a check.
			WorklistPanel panel = (WorklistPanel)table;
			if (column == 0)
			{
				JLabel cell=(JLabel)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				StudyTableModel2 model = panel.getStudyModel();
				// The view row is mapped through sorting or filtering wrappers so the icon matches
				// the right study.
				int rowIndex = TableModelWrapperUtils.getActualRowAt(table.getModel(), row, StudyTableModel2.class);
				Study2 study = model.getStudy(rowIndex);
				// 1 = prefetch in progress, 2 = prefetch done
				if (study.getPrefetchStatus() == 1)
					cell.setIcon(prefetchingIcon);
				else if (study.getPrefetchStatus() == 2)
					cell.setIcon(prefetchedIcon);
				else
					cell.setIcon(studyIcon);
				return cell;
			}
			else
				return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);		
		}
	}

	public WorklistPanel(TransferableList studies) 
	{
		this.studies = studies;
		model = new StudyTableModel2(this.studies);
		this.setModel(model);
		this.setName("Patients/Studies Table");
		this.setAutoResizeMode(256);		
		TableHeaderPopupMenuInstaller installer = new TableHeaderPopupMenuInstaller(this);
		installer.addTableHeaderPopupMenuCustomizer(new AutoResizePopupMenuCustomizer());
		installer.addTableHeaderPopupMenuCustomizer(new TableColumnChooserPopupMenuCustomizer());
		setFillsViewportHeight(true);
		addMouseListener(this);

		// Order matters: the column group must exist before updateHeaderCaption writes a caption
		// into it.
		setupColumnGroups();
		updateHeaderCaption();
		installRenderers();
		setColumnWidths();
		hideStudyInstancesColumn();
		configureDragAndDrop();
		initialized = true;
	}

    private void configureDragAndDrop()
	{
		setTransferHandler(RowTransferHandler.getInstance());
        setDragEnabled(true);
        // Drops insert between rows, so importData receives an insertion row rather than a target
        // row.
        setDropMode(DropMode.INSERT_ROWS);
	}    

	private void installRenderers()
	{
		// Renderers attach by column-model position, so they are installed only once columns
		// exist; column 11 draws the status value.
		if (getColumnModel().getColumnCount() > 0) 
		{
			getColumnModel().getColumn(0).setCellRenderer(new StatusIconRenderer());
			if (model != null)
				getColumnModel().getColumn(11).setCellRenderer(new StudyStatusRenderer());
		}
	}

	public void hideStudyInstancesColumn()
	{
		// Column 10, the instance count, starts hidden.
		if (getColumnModel().getColumnCount() > 0)
			TableColumnChooser.hideColumn(this, 10);
	}

	public void setColumnWidths()
	{
		// Column 10 gets no preferred width because it starts hidden.
		if (model != null)
		{
			getColumnModel().getColumn(0).setPreferredWidth(185);
			getColumnModel().getColumn(1).setPreferredWidth(90);
			getColumnModel().getColumn(2).setPreferredWidth(75);
			getColumnModel().getColumn(3).setPreferredWidth(40);
			getColumnModel().getColumn(4).setPreferredWidth(100);
			getColumnModel().getColumn(5).setPreferredWidth(55);
			getColumnModel().getColumn(6).setPreferredWidth(100);
			getColumnModel().getColumn(7).setPreferredWidth(75);
			getColumnModel().getColumn(8).setPreferredWidth(75);
			getColumnModel().getColumn(9).setPreferredWidth(80);
			getColumnModel().getColumn(11).setPreferredWidth(85);
		}
	}
	
	private void setupColumnGroups()
	{
		if (model != null && getColumnModel().getColumnCount() > 0)
		{			
			setNestedTableHeader(true);
			((NestedTableHeader)getTableHeader()).setUseNativeHeaderRenderer(true);
			// Resetting the count to 0 lets the next updateHeaderCaption rewrite the caption with
			// the real count.
			displayedRowCount = 0;
			studiesColumnGroup = 
				new TableColumnGroup(Messages.getPrimaryLogger().getString("findFrame.studiesCaption")+" (0 "+
					Messages.getPrimaryLogger().getString("findFrame.itemsDisplayedCaption")+")");
			for (int i = 0; i < model.getColumnCount(); ++i)
				studiesColumnGroup.add(getColumnModel().getColumn(i));
            ((NestedTableHeader)getTableHeader()).clearColumnGroups();
			((NestedTableHeader)getTableHeader()).addColumnGroup(studiesColumnGroup);				
			// Removing before adding keeps repeated setup calls from registering the header
			// listener twice.
			getTableHeader().removeMouseMotionListener(this);
			getTableHeader().addMouseMotionListener(this);
		}
		SwingUtils.styleTable(this);
	}
	
	private void updateHeaderCaption()
	{
		if (model != null && displayedRowCount != model.getRowCount())
		{
			this.displayedRowCount = model.getRowCount();
			studiesColumnGroup.setHeaderValue(Messages.getPrimaryLogger().getString("findFrame.studiesCaption")+" ("+
				displayedRowCount+' '+Messages.getPrimaryLogger().getString("findFrame.itemsDisplayedCaption")+')');
			if (getTableHeader() != null)
				getTableHeader().repaint();
		}
	}
	
	public void tableChanged(TableModelEvent evt)
	{
		super.tableChanged(evt);
		
		if (initialized == false)
			return;
		
		// A HEADER_ROW event means the columns were rebuilt, so the renderers, the column group
		// and the widths are set up again.
		if (evt.getFirstRow() == TableModelEvent.HEADER_ROW)
		{
			installRenderers();
			setupColumnGroups();
			setColumnWidths();
		}
		// Every other change only needs the count in the caption checked.
		updateHeaderCaption();
	}

	/**
	 * Weak references let a registered listener be collected without being removed here first.
	 */
	private final ArrayList<WeakReference<StudyMenuListener>> listeners = new ArrayList<WeakReference<StudyMenuListener>>();

    protected ArrayList<StudyMenuListener> getLiveListeners()
	{
        // Stays null when no live listener remains, which the fire methods check for; cleared
        // references are pruned along the way.
        ArrayList<StudyMenuListener> live = null;
		synchronized (listeners) {
			if (!listeners.isEmpty())
			{
				for (Iterator<WeakReference<StudyMenuListener>> iterator = listeners.iterator(); iterator
						.hasNext();) 
				{
					StudyMenuListener listener = iterator.next().get();
					if (listener != null)
					{
						if (live == null)
							live = new ArrayList<StudyMenuListener>();
						live.add(listener);
					}
					else
						iterator.remove();
				}
			}
		}
        // Callers invoke the listeners on this copy, outside the lock.
        return live;
	}

	public void addListener(StudyMenuListener listener) {
		synchronized (listeners) {
			listeners.add(new WeakReference<StudyMenuListener>(listener));
		}
	}

	public void fireDoubleClicked(MouseEvent evt, Study2 study, ArrayList<Study2> selectedStudies)
	{
		System.out.println("fireDoubleClickedStudyDirRec() --> "+study.toString());
		ArrayList<StudyMenuListener> list = getLiveListeners();
		for (int i = 0; list != null && i < list.size(); ++i)
			list.get(i).onDoubleClick(evt, study,selectedStudies);
	}
	
	public void fireRightClicked(MouseEvent evt, Study2 study, ArrayList<Study2> selectedStudies)
	{
		System.out.println("fireRightClickedStudyDirRec() --> "+study.toString());
		ArrayList<StudyMenuListener> list = getLiveListeners();
		for (int i = 0; list != null && i < list.size(); ++i)
			list.get(i).onRightClick(evt, study,selectedStudies);
	}

	public ArrayList<Study2> getSelectedStudies(boolean activatedOnly)
	{
		ArrayList<Study2> result = new ArrayList<Study2>();
		if (model != null)
		{
			int rowArray[] = getSelectedRows();
			for (int i = 0; i < rowArray.length; i++)
			{
				int rowNum = rowArray[i];
				// Each selected view row is mapped back to its model row before the study is read.
				int rowIndex = TableModelWrapperUtils.getActualRowAt(getModel(), rowNum, StudyTableModel2.class);
				result.add(model.getStudy(rowIndex));				
			}
		}
		return result;
	}

	public TransferableList getStudies() {
		return studies;
	}
	
	public StudyTableModel2 getStudyModel()
	{
		return model;
	}

	@Override
	public void mouseClicked(MouseEvent evt) {
        if (evt.getSource() instanceof JTable)
        {
    		JTable table = (JTable)evt.getSource();
    		int rowNum = table.rowAtPoint(evt.getPoint());
    		// Click below the last row
    		if (rowNum < 0)
    			return;
            // Clicking a row outside the selection selects only that row, while clicking inside it
            // keeps the selection for a multi-row action.
            if (!table.getSelectionModel().isSelectedIndex(rowNum))
            	table.setRowSelectionInterval(rowNum, rowNum);
    		int rowArray[] = table.getSelectedRows();
    		Study2 study = null;
    		ArrayList<Study2> selectedStudies = new ArrayList<Study2>();
    		if (table instanceof WorklistPanel)
    		{
    			// The clicked study is looked up through its model row, as every selected row is
    			// below.
    			int rowIndex = TableModelWrapperUtils.getActualRowAt(table.getModel(), rowNum, StudyTableModel2.class);
    			study = (model.getStudy(rowIndex));
    		}
    		for (int i = 0; i < rowArray.length; i++)
    		{
    			if (table instanceof WorklistPanel)
    			{
    				int rowIndex = TableModelWrapperUtils.getActualRowAt(table.getModel(), rowArray[i], StudyTableModel2.class);
    				selectedStudies.add(model.getStudy(rowIndex));				
    			}
    		}
    		// A left double click fires onDoubleClick and a single right click fires onRightClick;
    		// other clicks do nothing.
    		if (study instanceof Study2 && evt.getClickCount() == 2 &&
    			SwingUtilities.isLeftMouseButton(evt))
    			fireDoubleClicked(evt, (Study2)study,selectedStudies);
    		else if (study instanceof Study2 && evt.getClickCount() == 1 &&
        		SwingUtilities.isRightMouseButton(evt))
        		fireRightClicked(evt, (Study2)study,selectedStudies);
		}
	}

	@Override
	public void mouseEntered(MouseEvent arg0) {
	}
	
	@Override
	public void mouseExited(MouseEvent arg0) {
	}

	@Override
	public void mousePressed(MouseEvent arg0) {
	}

	@Override
	public void mouseReleased(MouseEvent arg0) {
	}

	public void mouseDragged(MouseEvent e)
	{
		
	}

	public void mouseMoved(MouseEvent e)
	{
		// Only events from the header are handled; this listener is registered on the header in
		// setupColumnGroups.
		if (e.getSource().equals(getTableHeader()))
		{
			TableColumn curHoveredColumn = null;
			JTableHeader header = (JTableHeader)e.getSource();
			TableColumnModel columnModel = header.getTable().getColumnModel();
			int viewColumn = columnModel.getColumnIndexAtX(e.getX());
			// The model index is compared, so the status legend stays with column 11 even after
			// columns are moved.
			int column = convertColumnIndexToModel(viewColumn);
			if (viewColumn >= 0)
				curHoveredColumn = columnModel.getColumn(viewColumn);
			if (curHoveredColumn != null && !curHoveredColumn.equals(lastHoveredColumn))
			{
				if (model != null && column == 11)
					header.setToolTipText(StudyStatusRenderer.buildLegend());
				else
					header.setToolTipText(null);
				lastHoveredColumn = curHoveredColumn;
			}
		}
	}
	
    protected void processMouseEvent(MouseEvent e) 
    {
    	// Only a left press without Shift or Control counts; those modifiers keep their normal
    	// selection behaviour.
    	selectingWithMouse = (e.getID() == MouseEvent.MOUSE_PRESSED && 
    		SwingUtilities.isLeftMouseButton(e) && 
    		!e.isShiftDown() && !e.isControlDown());
    	// The finally block resets the flag, so it never outlives this one event.
    	try { super.processMouseEvent(e); }
    	finally { selectingWithMouse = false; }
    }

    public boolean isCellSelected(int row, int column) 
    {
    	boolean isSelected = super.isCellSelected(row, column);
    	// During the press every cell reports as selected, and an unselected pressed cell first
    	// clears the old selection, so the press is handled as one on a selected row and a drag
    	// can begin from it.
    	if (selectingWithMouse)
    	{
    		if (!isSelected)
    			clearSelection();
    		return true;
    	}
    	return isSelected;
    }
}
