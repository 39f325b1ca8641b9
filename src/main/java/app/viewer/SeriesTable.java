/*
 * Displays the series of one study as a sortable nested table, and acts as parent for the item
 * tables expanded below each series. The constructor wires it to its model, the owner's selection
 * group, mouse handling and the owner's series factory, then builds a grouped header whose caption
 * carries the row count. An overlay spinner follows the study's lock state, refreshed when the
 * study reports a lock change. Child ItemTables registered through addChild are released with this
 * table and join collectSelected; release undoes the constructor's registrations.
 */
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
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

public class SeriesTable extends HierarchicalTable
implements DicomRecordListener, TreeExpansionListener {	
	/** 
	 * Table cell renderer 
	 */
	private static SeriesCellRenderer renderer = null;
	/**
	 * Reference to containing patient and studyTable
	 */
	private PatientStudyTable owner = null;
	/**
	 * Reference to the table owning this series component
	 */
	private HierarchicalTable parentTable = null;
	/**
	 * Data table model
	 */
	private SeriesTableModel seriesModel;		
	/**
	 * Loading operations flag and overlay animation
	 */
	private boolean loading = false;	
	/**
	 * Overlay for animated 'please wait...' icon
	 */
	private DefaultOverlayable overlay = null;  
	/**
	 * Animated icon for 'wait...' state
	 */
	private InfiniteProgressPanel progressPanel = null;
	/** 
	 * Series column group 
	 */
	private TableColumnGroup seriesColumnGroup;
	/**
	 * Total items count
	 */
	private int itemCount = 0;
	/**
	 * Table fully initialized and ready for use
	 */
	private boolean initialized = false;
	/**
	 * Icon to be used for each series row
	 */
	public static final SVGIcon seriesIcon;
	/**
	 * Child item tables currently expanded
	 */
	private final ArrayList<ItemTable> childComponents = new ArrayList<ItemTable>();
	
	static{
		// Loaded once for the class and shared by every series row and by the model's header
		// style, sized to a square of the button size.
		seriesIcon = SwingUtils.loadSvgIcon("Series.svg");
		seriesIcon.setPreferredSize(new Dimension(
				SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
	}
	
	/**
	 * Constructor
	 */
	public SeriesTable(PatientStudyTable owner, HierarchicalTable parentTable, TableModel model){
		// JTable calls tableChanged during this super call, before any field here is set, which is
		// why tableChanged returns early until initialized is true.
		super(model);
		this.owner = owner;
		this.parentTable = parentTable;
		// The model must be a SeriesTableModel or null, otherwise this cast fails.
		this.seriesModel = (SeriesTableModel)model;
		if(seriesModel != null && seriesModel.getStudy() != null )
        	seriesModel.getStudy().addListener(this);
		setOpaque(true);
		setDoubleClickEnabled(false);
		setName("Series-level table");
		// Rows expanded in this table get their child panels from the owner's series factory.
		setComponentFactory(owner.getSeriesFactory());
		
		addMouseListener(owner);
		addTreeExpansionListener(this); 
		
		// Joining the owner's group ties this table's selection to the other tables in it;
		// linkSelection takes it out again.
		this.owner.getSelectionGroup().add(getSelectionModel());
			
		// buildColumnGroup must run before updateCaption, which writes into the column group it
		// creates.
		this.buildColumnGroup();
		
		this.updateCaption();
		
		configureRenderers();
		sortByFirstColumn();
		setColumnWidths();
			
		initialized = true;
	}
	
	/**
	 * Undoes the constructor's listener registrations and releases every registered child item
	 * table; the model is closed with closeChildren false, so its ChildRow objects are not
	 * released here.
	 */
	public void release(){
		if(seriesModel != null){
			if(seriesModel.getStudy() != null)
				seriesModel.getStudy().removeListener(this);
			seriesModel.close(false);
		}	
		removeMouseListener(owner);
		removeTreeExpansionListener(this);
	    
	    clearChildren();
	}
	
	private void clearChildren(){
		// All access to childComponents goes through this monitor, including iteration in
		// linkSelection and collectSelected.
		synchronized(childComponents){
			for(int i=0; i<childComponents.size(); i++){
				childComponents.get(i).release();
			}
			childComponents.clear();
		}
	}
	
	public void addChild(ItemTable childComponent){
		synchronized(childComponents){
			childComponents.add(childComponent);
		}
	}
	
	public void removeChild(ItemTable childComponent){
		synchronized(childComponents){
			childComponents.remove(childComponent);
		}
	}
	
	/**
	 * Removes this table's selection model from the group and has each child item table do the
	 * same, so a whole subtree leaves the group in one call.
	 */
	public void linkSelection(ListSelectionModelGroup group){
		group.remove(this.getSelectionModel());
		synchronized(childComponents){
			for(int i=0; i<childComponents.size(); i++){
				childComponents.get(i).linkSelection(group);
			}
		}
	}
	
	/**
	 * Wraps the data component in an overlay holding a 24x24 spinner at the top edge and returns
	 * the wrapper the factory places in the parent table. The initial state follows the study's
	 * lock: locked shows and starts the spinner, otherwise it is hidden.
	 */
	public DefaultOverlayable attachOverlay(JComponent dataComponent){
		overlay = new DefaultOverlayable(dataComponent);
		progressPanel = new InfiniteProgressPanel(){
			public Dimension getPreferredSize() {
				return new Dimension(24, 24);					
			}								
		};			
		overlay.addOverlayComponent(progressPanel);
		overlay.setOverlayLocation(
				progressPanel,  
				SwingConstants.NORTH);
		if(seriesModel != null && seriesModel.getStudy().isLocked())
			startLoading();
		else
			stopLoading();
		return overlay;		
	}
	
	/**
	 * Shows the loading overlay and starts its animation
	 */
	public synchronized void startLoading(){
		// The flag is set even before an overlay exists, so refreshLoading compares against the
		// requested state.
		loading = true;
		if(progressPanel != null) 
			progressPanel.start();
		if(overlay != null) 
			overlay.setOverlayVisible(true);
	}
	
	/**
	 * Hides the loading overlay and stops its animation
	 */	
	public synchronized void stopLoading(){
		loading = false;
		if(progressPanel != null) 
			progressPanel.stop();
		if(overlay != null) 
			overlay.setOverlayVisible(false);		
	}
	
	public void configureRenderers(){
		PaddedTableCellRenderer regularRenderer = new PaddedTableCellRenderer();
		// Column 0 gets the shared series renderer with its icon; every other column shares one
		// padded renderer created per call.
		for(int col=0; col<getColumnModel().getColumnCount(); col++){
			if(col==0)
				getColumnModel().getColumn(0).setCellRenderer(getRenderer());
			else
				getColumnModel().getColumn(col).setCellRenderer(regularRenderer);
		}
	}
	
	private void buildColumnGroup(){
		if(seriesModel != null && getColumnModel().getColumnCount() > 0){
			// Switches to a nested header and puts every model column under one group whose
			// caption shows the series count.
			setNestedTableHeader(true);
			NestedTableHeader header = (NestedTableHeader)getTableHeader();
	        header.setUseNativeHeaderRenderer(true);
	        // Create caption for the column group
			this.itemCount = 0;
			seriesColumnGroup = new TableColumnGroup(
					Messages.getPrimaryLogger().getString("findFrame.seriesCaption") + 
					" (" + itemCount + " " +
					Messages.getPrimaryLogger().getString("findFrame.itemsDisplayedCaption") + ")");
	        for(int col=0; col<seriesModel.getColumnCount(); col++){
	        	seriesColumnGroup.add(getColumnModel().getColumn(col));			        	
	        }
	        // Existing groups are cleared first so a rebuild after a structure change does not add
	        // a second group.
	        header.clearColumnGroups();
	        header.addColumnGroup(seriesColumnGroup);	        
		}
		SwingUtils.styleTable(this);
	}	
	
	private void updateCaption(){
		// Rewrites the header only when the row count differs from the cached count, so plain row
		// updates leave it unchanged.
		if(seriesModel != null && this.itemCount != seriesModel.getRowCount()){
			this.itemCount = seriesModel.getRowCount();
			seriesColumnGroup.setHeaderValue(
					Messages.getPrimaryLogger().getString("findFrame.seriesCaption") + 
					" (" + itemCount + " " +
					Messages.getPrimaryLogger().getString("findFrame.itemsDisplayedCaption") + ")");				
		}
	}
	
	/** 
	 * Sets the preferred widths of the individual columns
	 */
	private void setColumnWidths(){
		// Assumes at least four columns whenever any exist, which the model's fixed column count
		// provides.
		if(getColumnModel().getColumnCount() > 0){
			getColumnModel().getColumn(0).setPreferredWidth(150);
			getColumnModel().getColumn(1).setPreferredWidth(100);
			getColumnModel().getColumn(2).setPreferredWidth(300);
			getColumnModel().getColumn(3).setPreferredWidth(150);
		}
	}
	
	/**
	 * Sorts by the first column
	 */
	public void sortByFirstColumn(){
		if(getColumnModel().getColumnCount() > 0)
			sortColumn(0, true, true);		
	}		

	/**
	 * Refreshes the loading overlay display
	 * according to the study lock state and current
	 * table state
	 */
	public synchronized void refreshLoading(){
		// Acts only when the study lock and the loading flag disagree, so repeated lock events do
		// not restart the spinner.
		if(seriesModel != null && seriesModel.getStudy().isLocked() && !loading)
			startLoading();
		else if(seriesModel != null && !seriesModel.getStudy().isLocked() && loading) 
			stopLoading();
	}
	
	/**
	 * Handles table model changes
	 */
	public void tableChanged(final TableModelEvent e){
		super.tableChanged(e);	
		if(!initialized) return;
		// A first row of -1 marks a structure change, after which Swing recreates the columns and
		// loses the group and renderers, so they are rebuilt; any other change only refreshes the
		// caption.
		if(e.getFirstRow() == -1){
			buildColumnGroup();
			configureRenderers();
			sortByFirstColumn();				
		}
		updateCaption();
	}
	
	/**
	 * Calls release when the table is collected, swallowing any failure so finalization never
	 * throws.
	 */
	public void finalize(){
		try{
			release();
			super.finalize();
		}catch(Throwable t){}
	}
	
	/**
	 * Lazily creates one renderer shared by all series tables; synchronized so only one instance
	 * is ever built.
	 */
	public static synchronized SeriesCellRenderer getRenderer(){		
		if( renderer == null )
			renderer = new SeriesCellRenderer();
		return renderer;
	}
	
	public SeriesTableModel getSeriesModel() {
		return seriesModel;
	}
	
	/**
	 * Appends the selected series in view order, mapping each view row through any sorting wrapper
	 * to its SeriesTableModel row. With bubbleUp, each child item table then appends its own
	 * selection. Nothing is added when the model is null.
	 */
	public void collectSelected(ArrayList<DicomRecord> outList, boolean bubbleUp){
		if(seriesModel != null){
			int[] sel = this.getSelectedRows();
			int actualRow;
			for(int i=0; i<sel.length; i++){
				actualRow = TableModelWrapperUtils.getActualRowAt(
						getModel(), sel[i], SeriesTableModel.class);
				outList.add(seriesModel.getSeries(actualRow));
			}
			// Collect selection from children tables as well
			if(bubbleUp){
				synchronized(childComponents){
					for(int c=0; c<childComponents.size(); c++){
						// Ask each child for collection as well
						childComponents.get(c).collectSelected(outList);
					}
				}
			}
		}
	}
		
	/**
	 * Delegates scrolling to PatientStudyTable
	 */
	public void scrollRectToVisible(Rectangle aRect){
		PatientStudyTable.scrollComponentToVisible(this, aRect);
	}
	
	/**
	 * Collapsing needs no action; expanding a row tells the owner which series was opened.
	 */
	public void treeCollapsed(TreeExpansionEvent arg0) {}
	public void treeExpanded(TreeExpansionEvent event) {
		// The last path component is taken as the expanded view row; paths ending in anything but
		// an Integer are ignored.
		if(event.getPath().getLastPathComponent() instanceof Integer){
			Integer rawRow = (Integer)event.getPath().getLastPathComponent();
			// Fire 'expanded' event
			int modelRow = TableModelWrapperUtils.getActualRowAt(
					getModel(), rawRow, SeriesTableModel.class);
			// getSeries returns null for rows beyond the list, which the instanceof check below
			// also filters out.
			DicomRecord nextItem = getSeriesModel().getSeries(modelRow);						
			if(nextItem instanceof SeriesNode){		
				owner.fireExpandedSeries((SeriesNode)nextItem);
			}
		}
	}
	
	/**
	 * Column 0 shows the series number as text plus an icon, the wait icon while the series is
	 * locked and the series icon otherwise; other columns render as defaults. The table must be a
	 * SeriesTable, since the renderer reads its model.
	 */
	public static class SeriesCellRenderer
	extends DefaultTableCellRenderer {				
		public Component getTableCellRendererComponent(
				JTable table, Object value, 
				boolean isSelected, boolean hasFocus, int row, int column) {				
			if(column != 0){
				return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			}else{
				JLabel cell;
				if( value != null ){ 
					cell = (JLabel)super.getTableCellRendererComponent(
							table, value.toString(), isSelected, hasFocus, row, column);						
				}else{
					cell = (JLabel)super.getTableCellRendererComponent(
							table, null, isSelected, hasFocus, row, column);
				}
				// The view row is mapped back to the model row so the icon matches the series
				// actually shown in the sorted row.
				int actualRow = TableModelWrapperUtils.getActualRowAt(table.getModel(), row, SeriesTableModel.class);
				if(((SeriesTable)table).getSeriesModel().getSeries(actualRow).isLocked())
					cell.setIcon(PatientStudyTable.waitIcon);
				else cell.setIcon(SeriesTable.seriesIcon);
				return cell;
			}
		}	
	}

	/**
	 * Structure and data events are handled by SeriesTableModel; the table itself reacts only to
	 * lock changes.
	 */
	@Override
	public void onChildAdded(DicomRecord parent, DicomRecord child) {}
	@Override
	public void onChildrenCleared(DicomRecord parent) {}
	@Override
	public void onChanged(DicomRecord item) {}

	@Override
	public void onLockChanged(DicomRecord item) {
		// The overlay refresh is handed to SwingUtils.runOnEventThread so the spinner and overlay
		// are changed on the event thread.
		SwingUtils.runOnEventThread(new Runnable() {
			public void run() {
				refreshLoading();
			}
		}, false);		
	}
	
	@Override
	public void onCountChanged(DicomRecord item) {}
}
