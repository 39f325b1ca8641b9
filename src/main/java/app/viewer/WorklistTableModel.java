/*
 * Builds a table model that lists one patient's studies, one row per study across eight columns,
 * filtered by the StudyFilter of the surrounding StudyTableModel. reloadStudies rebuilds the row
 * list from the patient record; it runs at construction and on every data or structure change.
 * Listeners on the patient, the filter and each displayed study turn record changes into row
 * inserts, row updates or full reloads, which are posted to the event thread. Each row expands
 * into a SeriesTableModel created on demand and tracked so that dispose can close it. lock guards
 * studies and studyIndex, while children uses its own monitor.
 */
package app.viewer;

import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.HeaderStyleModel;
import com.jidesoft.grid.HierarchicalTableModel;

import java.awt.Font;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

public class WorklistTableModel extends AbstractTableModel implements
		DicomRecordListener, ViewStateListener, HeaderStyleModel, HierarchicalTableModel
{
	/**
	 * Supplies the filter and is handed to each child model.
	 */
	private StudyTableModel context;	
	
	private Patient root;		
	private final Object lock = new Object();
	
	/**
	 * Rows in display order; null until the first reload.
	 */
	private Vector<Study2> studies;
	/**
	 * Maps a study to the row at which getValueAt first read it, and marks which studies this
	 * model listens to; it is cleared on reload, so a study not yet displayed raises no row
	 * events.
	 */
	private HashMap<Study2, Integer> studyIndex = new HashMap<Study2, Integer>();		
	private final ArrayList<SeriesTableModel> children = new ArrayList<SeriesTableModel>();	
	
	private static final CellStyle headerStyle;
	private static final CellStyle topHeaderStyle;
	/**
	 * Header row 0 is centered, italic and bold and carries the study icon; deeper header rows use
	 * a plain style.
	 */
	static
	{
		headerStyle = new CellStyle();
		
		topHeaderStyle = new CellStyle();
		topHeaderStyle.setHorizontalAlignment(SwingConstants.CENTER);
		topHeaderStyle.setVerticalAlignment(SwingConstants.CENTER);
		Font hf = SwingUtils.defaultFont.deriveFont(Font.ITALIC | Font.BOLD);
		topHeaderStyle.setFont(hf);		
		topHeaderStyle.setIcon(PatientStudyTable.studyIcon);
	}	
	
	public WorklistTableModel(StudyTableModel context, Patient root)
	{
		this.context = context;
		this.context.getFilter().addListener(this);
		this.root = root;
		reloadStudies();
		root.addListener(this);
	}
	
	/**
	 * Detaches from the filter, the patient and every indexed study; child models are closed only
	 * when closeChildren is true.
	 */
	public void dispose(boolean closeChildren)
	{
		if (context != null)
		{
			context.getFilter().removeListener(this);
		}
		root.removeListener(this);
		unregisterStudies();
		if (closeChildren)
		{
			clearChildren();
		}
	}
	
	private void clearChildren()
	{
		synchronized (children)
		{
			for (int i = 0; i < children.size(); i++)
			{
				SeriesTableModel ch = children.get(i);
				// Each child is closed with true before the list is emptied.
				ch.close(true);
			}
			children.clear();
		}
	}	
	
	private void unregisterStudies()
	{
		synchronized (lock)
		{
			for (Study2 bk : studyIndex.keySet())
			{			
				bk.removeListener(this);
			}
			studyIndex.clear();
		}
	}
	
	private void reloadStudies()
	{
		synchronized (lock)
		{
			// Indexes are dropped here and rebuilt lazily as getValueAt reads rows.
			unregisterStudies();
			studies = root.childrenOfType("STUDY", false, null);
			StudyFilter filter = context.getFilter();
			// A rejected study is removed without advancing i, so the element that shifts into
			// slot i is tested next. For example, with [A, B, C] and B rejected, B is removed at i
			// = 1, cnt becomes 2, and C is then tested at index 1.
			if (!filter.getEmpty())
			{
				// keep only the studies accepted by the filter
				for (int i = 0, cnt = studies.size(); i < cnt; )
				{
					Study2 bk = studies.get(i);
					if (!filter.matchesStudy(bk, true))
					{
						studies.remove(i);
						cnt--;
					}
					else
						i++;
				}
			}
		}
	}
	
	public Patient getRoot()
	{
		return root;
	}
	
	public Study2 getStudy(int row)
	{
		synchronized (lock)
		{
			// A row at or past the end yields null instead of throwing.
			if (studies != null && row < studies.size())
				return studies.get(row);
			else
				return null;
		}
	}
	
	@Override
	public void fireTableDataChanged() 
	{
		// Reloading before notifying means listeners already see the new list when the event
		// arrives.
		reloadStudies();
		super.fireTableDataChanged();
	}
	
	@Override
	public void fireTableStructureChanged()
	{
		reloadStudies();
		super.fireTableStructureChanged();
	}		
	
	@Override
	public CellStyle getHeaderStyleAt(int row, int col)
	{
		if (row == 0)
			return topHeaderStyle;
		else
			return headerStyle;
	}

	@Override
	public boolean isHeaderStyleOn()
	{
		return true;
	}		
	
	@Override
	public int getColumnCount()
	{
		// StudyDescription
		// Modality
		// ReferringPhysician
		// StudyDate
		// StudyTime
		// AccessionNumber
		// StudyStatus
		// InstitutionName
		return 8;
	}

	@Override
	public String getColumnName(int column)
	{
		switch (column)
		{
		case 0:
			// study description
			return Messages.getPrimaryLogger().getString(
					"findFrame.treeView.studyDescrCaption");
		case 1:
			// modality
			return Messages.getPrimaryLogger().getString(
					"findFrame.treeView.seriesModalityCaption");
		case 2:
			// ref phys
			return Messages.getPrimaryLogger().getString(
					"findFrame.treeView.refPhysCaption");
		case 3:
			return Messages.getPrimaryLogger().getString(
					"findFrame.treeView.studyDateCaption");
		case 4:			
			return Messages.getPrimaryLogger().getString(
					"findFrame.treeView.studyTimeCaption");
		case 5:
			return Messages.getPrimaryLogger().getString(
					"findFrame.treeView.studyAccNumCaption");
		case 6:
			return Messages.getPrimaryLogger().getString(
					"findFrame.treeView.studyStatusCaption");
		case 7:
			return Messages.getPrimaryLogger().getString(
					"series.institName");
		}
		return "";
	}

	@Override
	public int getRowCount()
	{
		synchronized (lock)
		{
			if (studies != null)
				return studies.size();
			else
				return 0;
		}
	}

	@Override
	public Object getValueAt(int row, int column)
	{
		synchronized (lock)
		{
			if (studies != null)
			{
				if (row < studies.size())
				{
					Study2 bk = studies.get(row);
					// A study is indexed and listened to the first time any of its cells is read.
					if (!studyIndex.containsKey(bk))
					{
						studyIndex.put(bk, new Integer(row));
						bk.addListener(this);
					}						
					switch (column)
					{
					case 0:
						return bk.getStudyDescription();
					case 1:
						return bk.getModalitiesString();
					case 2:
						// Columns 2 and 3 are wrapped in the types that getColumnClass reports for
						// them.
						return new NameValue(bk.getRefPhysName());
					case 3:
						return new DisplayString(bk.getStudyDate());
					case 4:
						return TimeElement.formatTime(bk.getStudyTime());
					case 5:
						return bk.getAccessionNumber();
					case 6:
						// Returns the Study2 itself, the value type StudyStatusRenderer reads to
						// draw badges.
						return bk;
					case 7:
						return bk.getInstNamesString();
					}
					return "";
				}
				else
					return null;
			}
			else
				return null;
		}
	}

	@Override
	public Class<?> getColumnClass(int column)
	{
		if (column == 3)
			return DisplayString.class;
		else if (column == 2)
			return NameValue.class;
		return String.class;
	}
	
	@Override
	public Object getChildValueAt(int row)
	{
		synchronized (lock)
		{
			if (studies != null && row < studies.size())
			{
				Study2 bk = studies.get(row);
				// Each call builds a new child model and records it, so dispose(true) closes every
				// child ever created.
				SeriesTableModel child = new SeriesTableModel(context, bk);
				synchronized (children)
				{
					children.add(child);
				}
				return child;
			}
			else
				return null;
		}
	}

	@Override
	public boolean hasChild(int row)
	{
		// Every row can be expanded, whether or not the study has series.
		return true;
	}

	@Override
	public boolean isExpandable(int row)
	{
		return true;
	}

	@Override
	public boolean isHierarchical(int row)
	{
		return true;
	}
	
	protected void fireRowEvent(final int row, final int column)
	{
		// The event is built on the calling thread, and it is fired on the event thread.
		final TableModelEvent e = new TableModelEvent(
				this, row, row, column, TableModelEvent.UPDATE);
		SwingUtils.runOnEventThread(new Runnable()
		{
			@Override
			public void run()
			{
				fireTableChanged(e);
			}
		}, false);
	}

	protected void fireRowUpdated(final int row)
	{	
		SwingUtils.runOnEventThread(new Runnable()
		{
			@Override
			public void run()
			{
				fireTableRowsUpdated(row, row);
			}
		}, false);
	}
	
	protected void fireRowInserted(final int row)
	{
		SwingUtils.runOnEventThread(new Runnable()
		{
			@Override
			public void run()
			{
				fireTableRowsInserted(row, row);
			}
		}, false);
	}	
	
	protected void fireDataChanged()
	{
		SwingUtils.runOnEventThread(new Runnable()
		{
			@Override
			public void run()
			{
				// This calls the overridden fireTableDataChanged, so the reload also runs on the
				// event thread.
				fireTableDataChanged();
			}
		}, false);
	}	
	
	// listener interface
	@Override
	public void onChildAdded(DicomRecord parent, DicomRecord child)
	{
		StudyFilter filter = context.getFilter();		
		// When a record is added under a study and the filter is active, the study is offered
		// again, since its new content may now match the filter.
		if (parent instanceof Patient && child instanceof Study2)
		{
			addStudy(child);
		}
		else if (parent instanceof Study2 && !filter.getEmpty())
		{
			addStudy(parent);
		}
	}
	
	@Override
	public void onChildrenCleared(DicomRecord parent)
	{
		// A cleared patient triggers a full reload; a cleared study only refreshes its own row.
		if (parent instanceof Patient)
			fireDataChanged();
		else if (parent instanceof Study2)
			fireStudyUpdated(parent);
	}

	@Override
	public void onChanged(DicomRecord obj)
	{
		if (obj instanceof Study2)
			fireStudyUpdated(obj);
	}	

	@Override
	public void onCountChanged(DicomRecord obj)
	{
	}
	
	@Override
	public void onLockChanged(DicomRecord obj)
	{
		// Posts an update event for column 0 of the study's indexed row.
		if (obj instanceof Study2)
			fireStudyChanged(0, obj);
	}
	
	private void addStudy(DicomRecord obj)
	{
		StudyFilter filter = context.getFilter();		
		if (obj instanceof Study2)
		{			
			synchronized (lock)
			{
				Study2 bk = (Study2)obj;
				// Duplicates are rejected by contains, and an accepted study is appended, so the
				// insert event uses the last index, size() - 1. It is indexed only once its cells
				// are read.
				if ((filter.getEmpty() || filter.matchesStudy(bk, true))
						&& studies != null && !studies.contains(bk))
				{
					studies.add(bk);
					fireRowInserted(studies.size() - 1);
				}
			}
		}
	}
		
	private void fireStudyChanged(int column, DicomRecord obj)
	{
		if (obj instanceof Study2)
		{
			Study2 bk = (Study2)obj;
			Integer in = studyIndex.get(bk);
			if (in != null)
				fireRowEvent(in.intValue(), column);
		}
	}
	
	private void fireStudyUpdated(DicomRecord obj)
	{
		if (obj instanceof Study2)
		{
			Study2 bk = (Study2)obj;
			Integer in = studyIndex.get(bk);
			if (in != null)
				fireRowUpdated(in.intValue());
		}
	}	
	
	@Override
	public void onViewStateChanged(StudyFilter filter, boolean clientView, 
		boolean structureModified, boolean contentModified)
	{
		// A filter change reloads the rows only when the view structure or content was modified.
		if (structureModified || contentModified)
			fireDataChanged();
	}
}
