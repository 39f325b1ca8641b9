/*
 * Supplies one row per series of a study that passes the study filter, with four fixed columns,
 * and marks every row as expandable. It listens to the study, to each displayed series and to the
 * filter: added series append rows, cleared studies and filter refreshes reload the whole list,
 * and series changes update single rows. Notifications are posted to the event thread, and
 * seriesList and rowIndex are guarded by the lock object. close undoes the listener registrations.
 */
package app.viewer;

import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.HeaderStyleModel;
import com.jidesoft.grid.HierarchicalTableModel;

import java.awt.Font;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

public class SeriesTableModel
extends AbstractTableModel
implements 
DicomRecordListener, ViewStateListener, 
HeaderStyleModel, HierarchicalTableModel {
	private StudyTableModel context;
	private Study2 study;
	private final Object lock = new Object();
	private Vector<SeriesNode> seriesList;
	/**
	 * Maps a series to the row it was first fetched at; filled lazily by getValueAt, which
	 * subscribes to the series at the same time.
	 */
	private HashMap<SeriesNode, Integer> rowIndex = new HashMap<SeriesNode, Integer>(); 
	
	/**
	 * Every ChildRow handed out by getChildValueAt, kept so close(true) can release them.
	 */
	private final ArrayList<ChildRow> childList = new ArrayList<ChildRow>();

	/** 
	 * Header display style
	 */
	private static final CellStyle normalStyle;
	private static final CellStyle headerStyle;
	
	static{
		// Header row 0 is bold italic, centered and shows the series icon; other header rows use
		// the default style.
		normalStyle = new CellStyle();
		headerStyle = new CellStyle();
		headerStyle.setHorizontalAlignment(SwingConstants.CENTER); 
		headerStyle.setVerticalAlignment(SwingConstants.CENTER);
		Font f = SwingUtils.defaultFont.deriveFont(Font.BOLD | Font.ITALIC);
		headerStyle.setFont(f);
		headerStyle.setIcon(SeriesTable.seriesIcon);
	}	
	
	public SeriesTableModel(StudyTableModel context, Study2 study){
		super();		
		this.context = context;
		// The filter listener is added before reloadSeries, the study listener after it.
		this.context.getFilter().addListener(this);
		this.study = study;
		this.reloadSeries();
		this.study.addListener(this);
	}	
	
	/**
	 * closeChildren chooses whether the ChildRow objects handed out are also released;
	 * SeriesTable.release passes false.
	 */
	public void close(boolean closeChildren){
		if(context != null)
			context.getFilter().removeListener(this);
		study.removeListener(this);
		releaseSeries();
		if(closeChildren)
			clearChildren();
	}
	
	private void clearChildren(){
		synchronized(childList){
			for(int i=0; i<childList.size(); i++){
				childList.get(i).release();
			}
			childList.clear();
		}
	}
		
	/**
	 * Unsubscribes only from series recorded in rowIndex, which are the ones getValueAt subscribed
	 * to.
	 */
	private void releaseSeries(){
		synchronized(lock){
			Iterator<SeriesNode> it = rowIndex.keySet().iterator();
			SeriesNode currentSeries;
			while(it.hasNext()){
				currentSeries = it.next();
				currentSeries.removeListener(this);
			}
			this.rowIndex.clear();
		}
	}
	
	/**
	 * Rebuilds seriesList from the study's SERIES children, dropping those the filter rejects
	 * unless the filter is empty.
	 */
	private void reloadSeries(){
		synchronized(lock){
			releaseSeries();
			seriesList = study.childrenOfType("SERIES", false, null);
			StudyFilter filter = context.getFilter();
			SeriesNode s;
			if(!filter.getEmpty()){
				// Removing shifts later entries down, so i advances only on a match: for [A, B, C]
				// with B rejected, i=0 keeps A, at i=1 B is removed and j becomes 2, i=1 then
				// keeps C and i=2 ends the loop.
				for(int i=0, j=seriesList.size(); i<j;){
					s = seriesList.get(i);
					if(!filter.matchesItem(s)){
						seriesList.remove(i);
						j--; // stay on the same index
					}else{
						i++;
					}											
				}
			}			
		}
	}
	
	public Study2 getStudy(){
		return this.study;
	}
	
	public SeriesNode getSeries(int rowIndex){
		synchronized(lock){
			// Rows past the end, or a list not yet loaded, give null instead of an exception.
			if(this.seriesList != null && rowIndex < seriesList.size())
				return seriesList.get(rowIndex);
			else return null;
		}
	}
	
	/**
	 * Both overrides reload before notifying, so every full refresh reapplies the filter and
	 * clears rowIndex.
	 */
	public void fireTableDataChanged(){
		this.reloadSeries();
		super.fireTableDataChanged();	
	}
	
	public void fireTableStructureChanged(){ 
		this.reloadSeries();
		super.fireTableStructureChanged();		
	}

	@Override
	public CellStyle getHeaderStyleAt(int row, int col) {
		if( row == 0 ) {
			return headerStyle;
		}else {
			return normalStyle;
		}
	}
	
	@Override
	public boolean isHeaderStyleOn() {
		return true;
	}
	
	@Override
	public int getColumnCount() {
		// Fixed at four columns, matching the cases in getColumnName and getValueAt; SeriesTable's
		// width setup relies on this count.
		return 4;
	}

	@Override
	public String getColumnName(int column){
		switch (column) {
		case 0:
			return Messages.getPrimaryLogger().getString("findFrame.treeView.seriesNumberCaption");
		case 1:
			return Messages.getPrimaryLogger().getString("findFrame.treeView.seriesModalityCaption");	
		case 2:
			return Messages.getPrimaryLogger().getString("findFrame.treeView.seriesDescrCaption");
		case 3:
			return Messages.getPrimaryLogger().getString("series.institName");
		}
		return "";
	}
	
	@Override
	public int getRowCount() {
		synchronized(lock){
			if( seriesList != null ) return seriesList.size();
			else return 0;
		}
	}

	@Override
	public Object getValueAt(int row, int column) {
		synchronized(lock){
			if( seriesList != null ) {
				if(row<seriesList.size()){
					SeriesNode s = seriesList.get(row);
					if(!rowIndex.containsKey(s)){
						// The first fetch of a row records its index and subscribes to that
						// series; after reloadSeries clears the map, the next fetch registers it
						// again.
						rowIndex.put(s, new Integer(row));
						s.addListener(this);
					}						
					switch (column) {
					case 0: return new NumericString(s.getSeriesNumber());
					case 1: return s.getModality();
					case 2: return s.getSeriesDescription();
					case 3: return s.getInstitutionName();
					default: return "";
					}
				}
			}			
			return null;
		}
	}
	
	public Class<?> getColumnClass(int column){
		switch (column) {
		case 0: return NumericString.class;
		default: return String.class;
		}
	}
	
	/**
	 * Returns a new ChildRow for the series on each call and records it in childList; null when
	 * the row is out of range.
	 */
	public Object getChildValueAt(int row){
		synchronized(lock){
			if(seriesList != null && row<seriesList.size()){
				SeriesNode series = seriesList.get(row);
				ChildRow cr = new ChildRow(series);
				synchronized(childList){
					childList.add(cr);
				}
				return cr;
			}
		}
		return null;				
	}
	
	@Override
	public boolean hasChild(int row){
		// Every row reports a child, so each series row can be expanded.
		return true;
	}
	
	@Override
	public boolean isExpandable(int row){
		return true;
	}
	
	@Override
	public boolean isHierarchical(int row){
		return true;
	}	
		
	/**
	 * These helpers post the notification through SwingUtils.runOnEventThread instead of firing it
	 * on the caller's thread.
	 */
	protected void fireRowChanged(int row, int column){
		final TableModelEvent e = new TableModelEvent(this, row, row, column, TableModelEvent.UPDATE);
		SwingUtils.runOnEventThread(new Runnable() {
			public void run() {			
				fireTableChanged(e);
			}		
		}, false);
	}
	
	protected void fireRowUpdated(final int row){
		SwingUtils.runOnEventThread(new Runnable() {
			public void run() {			
				fireTableRowsUpdated(row, row);
			}		
		}, false);
	}
	
	protected void fireRowInserted(final int row){
		SwingUtils.runOnEventThread(new Runnable() {
			public void run() {
				fireTableRowsInserted(row, row);
			}
		}, false);
	}
	
	protected void fireAllChanged(){
		SwingUtils.runOnEventThread(new Runnable() {
			public void run() {
				fireTableDataChanged();
			}		
		}, false);
	}		
		
	/**
	 * Handles events from the underlying record structure
	 */
	public void onChildAdded(DicomRecord parent, DicomRecord child) {
		StudyFilter filter = context.getFilter();
		// Only series added directly under a study become rows; other additions are ignored.
		if(parent instanceof Study2){
			if(child instanceof SeriesNode){
				addSeries(child);
			}
		}
	}

	public void onChildrenCleared(DicomRecord parent) {
		if(parent instanceof Study2){
			// A cleared study reloads all rows; a cleared series only refreshes its own row.
			fireAllChanged();			
		}else if(parent instanceof SeriesNode){
			fireChildUpdated(parent);			
		}
	}
	
	public void onChanged(DicomRecord item) {
		if(item instanceof SeriesNode){
			fireChildUpdated(item);			
		}
	}

	public void onLockChanged(DicomRecord item) {
		if(item instanceof SeriesNode){
			// Lock changes refresh column 0, where the table shows the lock icon.
			fireChildCellChanged(0, item);			
		}
	}
	
	public void onCountChanged(DicomRecord item) {}
		
	/**
	 * Adds a series from specified record
	 */
	private void addSeries(DicomRecord r){
		StudyFilter filter = context.getFilter();
		if(r instanceof SeriesNode){
			synchronized(lock){
				SeriesNode s = (SeriesNode)r;
				// A series is appended only if the filter accepts it and it is not already listed,
				// so duplicate add events insert nothing; with 5 rows it is inserted at index 5.
				if((filter.getEmpty() ||
						filter.matchesItem(s)) &&
						seriesList != null && !seriesList.contains(s)){
					seriesList.add(s);
					fireRowInserted(seriesList.size()-1);
				}
			}
		}
	}
	
	/** 
	 * Fires one cell change of given column in given row 
	 */
	private void fireChildCellChanged(int col, DicomRecord r){
		if(r instanceof SeriesNode){
			SeriesNode s = (SeriesNode)r;
			// rowIndex holds only rows already fetched by getValueAt, so a series not yet
			// displayed fires nothing.
			Integer row = rowIndex.get(s);
			if(row != null)
				fireRowChanged(row.intValue(), col);
		}
	}
	
	/**
	 * Fires an update of a complete row, corresponding to passed item
	 */
	private void fireChildUpdated(DicomRecord r){
		if(r instanceof SeriesNode){
			SeriesNode s = (SeriesNode)r;
			Integer row = rowIndex.get(s);
			if(row != null)
				fireRowUpdated(
				((Integer)row).intValue());				
		}
	}		
    
	public void onViewStateChanged(StudyFilter filter, boolean windowing,
			boolean undo, boolean refresh){
		// Only a refresh request reloads the list; the windowing and undo flags are not used here.
		if(refresh)
			fireAllChanged();				
	}		
}
