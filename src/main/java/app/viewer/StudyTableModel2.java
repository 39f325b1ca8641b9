/*
 * Presents a TransferableList of studies as twelve patient and study columns, with its own header
 * style. The model listens to the list for inserts, removals and clears. It registers with each
 * study the first time getValueAt reads that study's row and records the row in a map guarded by a
 * lock. Callbacks may arrive on any thread, so each notification is re-posted through
 * SwingUtils.runOnEventThread before the table events fire.
 */
package app.viewer;

import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.HeaderStyleModel;

import java.awt.Font;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

public class StudyTableModel2 extends AbstractTableModel 
	implements DicomRecordListener, StudyListListener, HeaderStyleModel
{
	/**
	 * May be null, in which case the model reports zero rows and getValueAt returns null.
	 */
	private TransferableList studies;
    private final Object lock = new Object();
	/**
	 * Studies this model is registered with, mapped to the row at which each was first displayed;
	 * onCountChanged uses it to find the row to refresh.
	 */
	private HashMap<Study2, Integer> rowIndexByStudy = new HashMap<Study2, Integer>();
	private static final CellStyle defaultHeaderStyle;
	private static final CellStyle firstRowHeaderStyle;
	
	static {
		defaultHeaderStyle = new CellStyle();
		
		// Header row 0 is centered, bold italic and three points larger than the default font,
		// with the study icon.
		firstRowHeaderStyle = new CellStyle();
		firstRowHeaderStyle.setHorizontalAlignment(SwingConstants.CENTER);
		firstRowHeaderStyle.setVerticalAlignment(SwingConstants.CENTER);
		Font font = SwingUtils.defaultFont;
		font = font.deriveFont(Font.BOLD|Font.ITALIC, font.getSize()+3);
		firstRowHeaderStyle.setFont(font);
		firstRowHeaderStyle.setIcon(PatientStudyTable.studyIcon);
	}
	
	/**
	 * Registers with the list only when one is given; a null list leaves the model empty.
	 */
	public StudyTableModel2(TransferableList studies)
	{
		this.studies = studies;
		if (this.studies != null)
			this.studies.addListener(this);
	}

	/**
	 * Detaches this model from every study it registered with and forgets their rows, so a cleared
	 * list leaves no study listeners behind.
	 */
	private void unregisterAllStudies()
	{
		synchronized(lock) 
		{
			for (Iterator<Study2> iterator = rowIndexByStudy.keySet().iterator(); iterator.hasNext();) {
				Study2 study = iterator.next();
				study.removeListener(this);
			}
			rowIndexByStudy.clear();
		}
	}	

	public void fireTableDataChanged() {
		super.fireTableDataChanged();
	}
	
	public void fireTableStructureChanged() {
		super.fireTableStructureChanged();
	}

	public TransferableList getStudies()
	{
		return studies;
	}
	
	public Study2 getStudy(int index)
	{
		if (studies != null)
			return studies.getItem(index);
		return null;
	}

	/*
	 * Header row 0 gets its own style; the other header rows use the default one.
	 */
	@Override
	public CellStyle getHeaderStyleAt(int row, int column) {
		if (row == 0)
		{
			return firstRowHeaderStyle;
		}
		else
		{
			return defaultHeaderStyle;
		}
	}

	@Override
	public boolean isHeaderStyleOn() {
    	return true;
	}

	@Override
	public int getColumnCount() {
		// Patient Name, Patient ID, Patient Birth Date, Patient Sex
		// StudyDescription, Modalities, Referring Physician
		// Date, Time, Accession Number, Number of Study Insts, Status
		return 12;
	}

	public String getColumnName(int column) 
	{ 
		switch (column) {
			case 0: 
				return Messages.getPrimaryLogger().getString("findFrame.treeView.patientNameCaption");
			case 1:
				return Messages.getPrimaryLogger().getString("findFrame.treeView.patientIDCaption");
			case 2:
				return Messages.getPrimaryLogger().getString("findFrame.treeView.patientBirthdateCaption");
			case 3:
				return Messages.getPrimaryLogger().getString("findFrame.treeView.patientSexCaption");
			case 4:
				return Messages.getPrimaryLogger().getString("findFrame.treeView.studyDescrCaption");
			case 5:
				return Messages.getPrimaryLogger().getString("findFrame.treeView.seriesModalityCaption");
			case 6:
				return Messages.getPrimaryLogger().getString("findFrame.treeView.refPhysCaption");
			case 7:
				return Messages.getPrimaryLogger().getString("findFrame.treeView.studyDateCaption");
			case 8:
				return Messages.getPrimaryLogger().getString("findFrame.treeView.studyTimeCaption");
			case 9:
				return Messages.getPrimaryLogger().getString("findFrame.treeView.studyAccNumCaption");
			case 10:
				return Messages.getPrimaryLogger().getString("findFrame.treeView.numOfStudyInstsCaption");
			case 11:
				return Messages.getPrimaryLogger().getString("findFrame.treeView.studyStatusCaption");
		}
		return "";
	}
	
	@Override
	public int getRowCount() 
	{
		if (studies != null)
			return studies.size();
		else
			return 0;
	}

	@Override
	public Object getValueAt(int rowIndex, int colIndex) 
	{
		if (studies != null)
		{
			if (rowIndex < studies.size())
			{
				Study2 study = studies.getItem(rowIndex); 
				synchronized(lock)
				{
					// The first display of a study registers this model as its listener, so later
					// count and change callbacks reach this table.
					if (!rowIndexByStudy.containsKey(study))
					{
						rowIndexByStudy.put(study, new Integer(rowIndex));
						study.addListener(this);
					}
				}
				// Assumes every study's parent is a Patient, since the cast is unchecked.
				Patient parent = (Patient)study.getParent();
				switch (colIndex)
				{
				case 0: 
					return new NameValue(parent.getName());
				case 1:
					return parent.getPatientId();
				case 2:
					return new DisplayString(parent.getBirthDate());
				case 3:
					return parent.getSex();
				case 4:
					return study.getStudyDescription();
				case 5:
					return study.getModalitiesString();
				case 6:
					return new NameValue(study.getRefPhysName());
				case 7:
					return new DisplayString(study.getStudyDate());
				case 8:
					return TimeElement.formatTime(study.getStudyTime());
				case 9:
					return study.getAccessionNumber();
				case 10:
					// A negative instance count is shown as an empty cell.
					if (study.getNumOfRelInstances() >= 0)
						return study.getNumOfRelInstances() + "";
					else
						return "";
				case 11:
					// The status column returns the study itself, for the status renderer
					// installed on column 11 to draw.
					return study;
				}
			}
			else
				return null;
		}
		else
			return null;
		// Reached only for a column outside 0 to 11.
		return "";
	}

    /**
     * Columns 2 and 7 hold dates and 0 and 6 hold names, matching the wrapper objects getValueAt
     * returns; every other column is declared as String.
     */
    public Class getColumnClass(int column) {
        if (column == 7 || column == 2)
        	return DisplayString.class;
        else if (column == 0 || column == 6)
        	return NameValue.class;
        return String.class;
    }

	/**
	 * Builds the update event for one cell now and fires it later on the event thread.
	 */
	protected void notifyRowChanged(final int rowIndex, final int colIndex)
	{
		final TableModelEvent event = 
			new TableModelEvent(this, rowIndex, rowIndex, colIndex, TableModelEvent.UPDATE);
		SwingUtils.runOnEventThread(new Runnable(){
			public void run()
			{	
				fireTableChanged(event);
			}
		}, false);
	}
	
	protected void notifyRowsInserted(final int startRow)
	{
		SwingUtils.runOnEventThread(new Runnable(){
			public void run()
			{	
				fireTableRowsInserted(startRow, startRow);
			}
		}, false);
	}
	
	protected void notifyRowsDeleted(final int startRow)
	{
		SwingUtils.runOnEventThread(new Runnable(){
			public void run()
			{	
				fireTableRowsDeleted(startRow, startRow);
			}
		}, false);
	}
	
	protected void notifyDataChanged()
	{	
		SwingUtils.runOnEventThread(new Runnable(){
			public void run()
			{
				fireTableDataChanged();
			}
		}, false);
	}

	// StudyListListener
	public void onCleared()
	{
		// Drops the per-study registrations before the full refresh, since the studies in the map
		// may no longer be listed.
		unregisterAllStudies();
		notifyDataChanged();
	}
	
	public void onItemAdded(Study2 item, int pos)
	{
		notifyRowsInserted(pos);
	}
	
	public void onItemRemoved(Study2 item, int pos)
	{
    	synchronized(lock)
    	{
    		// Only studies this model registered with are detached; rows never displayed have
    		// nothing to undo.
    		if (rowIndexByStudy.get(item) != null)
    		{
    			item.removeListener(this);
    			rowIndexByStudy.remove(item);
    		}
    	}
		notifyRowsDeleted(pos);
	}

	// DicomRecordListener
	public void onChildAdded(DicomRecord parent, DicomRecord item) { }
	
	public void onChildrenCleared(DicomRecord parent)
	{
		notifyDataChanged();
	}
	
	/**
	 * Any change to a registered study refreshes the whole table rather than just its row.
	 */
	public void onChanged(DicomRecord record)
	{
		notifyDataChanged();
	}
	
	public void onLockChanged(DicomRecord record)
	{
		
	}
	
	public void onCountChanged(DicomRecord record)
	{
		// Only study records are handled; the refresh targets column 0 of the study's recorded
		// row, and studies never displayed are ignored.
		if (record instanceof Study2)
		{
			Study2 study = (Study2)record;
	        Integer row;
	        synchronized(lock)
	        {
	        	row = (Integer)rowIndexByStudy.get(study);
	        }
	        if (row != null)
	        {
	        	notifyRowChanged(row.intValue(), 0);
	        }
		}
	}

}
