package app.viewer;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * Child model of a series row: the rows are the instance records of the series. It listens to the
 * series and reloads when children are added or cleared, until release.
 */
public class ChildRow extends AbstractTableModel implements DicomRecordListener {
	private SeriesNode series;
	/**
	 * Guards children, which reloadChildren replaces on the event thread while table calls read
	 * it.
	 */
	private final Object lock = new Object();
	private Vector<DicomRecord> children = new Vector<DicomRecord>();

	public ChildRow(SeriesNode series){
		super();
		this.series = series;
		// Loaded before the listener is added. A null series leaves the model empty and
		// unregistered.
		this.reloadChildren();
		if(series != null)
			series.addListener(this);
	}

	/**
	 * Without this call the series keeps a reference to the model and keeps sending it events.
	 */
	public void release(){
		if(series != null)
			series.removeListener(this);
	}

	private void reloadChildren(){
		synchronized(lock){
			// The whole vector is swapped under the lock, so readers see either the old list or
			// the new one.
			if(series != null)
				children = series.sortedChildren(true, null);
		}
	}

	public SeriesNode getSeries(){
		return series;
	}

	public DicomRecord getChildAt(int row){
		synchronized(lock){
			if(row >= 0 && row < children.size())
				return children.get(row);
			// Rows out of range give null, which getValueAt turns into an empty cell.
			return null;
		}
	}

	@Override
	public int getRowCount(){
		synchronized(lock){
			return children.size();
		}
	}

	@Override
	public int getColumnCount(){
		return 2;
	}

	@Override
	public String getColumnName(int column){
		if(column == 0)
			return Messages.getPrimaryLogger().getString("sr.instNumLabel");
		return Messages.getPrimaryLogger().getString("hangingProtocolFrame.sopClassLabel");
	}

	public Class<?> getColumnClass(int column){
		return column == 0 ? NumericString.class : String.class;
	}

	@Override
	public Object getValueAt(int row, int column){
		DicomRecord r = getChildAt(row);
		if(r == null)
			return null;
		// Images show their instance number, other records their own description.
		if(column == 0)
			return new NumericString(r instanceof ImageRecord ? ((ImageRecord)r).getImageNumber() : r.toString());
		return r.getSopClassUid();
	}

	private void fireAllChanged(){
		// Reload and event both run on the event thread, so the table never sees a row count
		// change without its event.
		SwingUtils.runOnEventThread(new Runnable() {
			public void run() {
				reloadChildren();
				fireTableDataChanged();
			}
		}, false);
	}

	@Override
	public void onChildAdded(DicomRecord parent, DicomRecord child){
		fireAllChanged();
	}

	@Override
	public void onChildrenCleared(DicomRecord parent){
		fireAllChanged();
	}

	/**
	 * Only added or cleared children change the rows. Other notifications are ignored.
	 */
	@Override
	public void onChanged(DicomRecord item){}

	@Override
	public void onLockChanged(DicomRecord item){}

	@Override
	public void onCountChanged(DicomRecord item){}
}
