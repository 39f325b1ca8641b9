/*
 * Table model listing either studies (level 1, thirteen columns) or patients (level 0, four
 * columns) from a DicomTree, narrowed by a StudyFilter. reload rebuilds the shown list from a copy
 * of the tree's entries minus filter rejects, and it runs before every data or structure
 * notification because both fire methods are overridden. getValueAt maps each record to its row
 * and subscribes to it on first display, so record events become single-row updates, while tree
 * events append matching new records through addItem. Lists and maps are guarded by lock, and each
 * row reports a child model built on demand.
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

/** Специализация табличной модели для таблицы пациентов/исследований.
 *
 */
public class StudyTableModel extends AbstractTableModel
implements TreeListener, DicomRecordListener, ViewStateListener, HeaderStyleModel, HierarchicalTableModel
{
	/** Дерево данных.
	 * Может быть null.
	 * 
	 */
	private DicomTree tree;
	
	/** Уровень отображаемых данных.
	 * 1 при отображении исследований, 0 при отображении пациентов.
	 * 
	 */
	private int level = 1;
	
	/** Объект синхронизации.
	 * 
	 */
	private final Object lock = new Object();
	
	/** Перечень пациентов для отображения по форме пациента.
	 * Имеет значение, когда level==0.
	 * 
	 */
	private Vector<Patient> patients;
	/** Соответствие: пациент -> положение в таблице.
	 * 
	 */
	private HashMap<Patient,Integer> patientRows = new HashMap<Patient,Integer>(); 
	
	/** Перечень исследований для отображения по форме исследования.
	 * Содержимое имеет значение, когда level==1.
	 * 
	 */
	private Vector<Study2> studies;
	/** Соответствие: исследование -> положение в таблице.
	 * 
	 */
	private HashMap<Study2,Integer> studyRows = new HashMap<Study2,Integer>();
	
	/** Фильтр записей.
	 * 
	 */
	private StudyFilter filter;
	/** Статус применения фильтра.
	 * true, если применен непустой фильтр.
	 */
	private boolean filtering = false;
	
	/** Дочерние модели, выданные для пациентов.
	 * 
	 */
	private final ArrayList<WorklistTableModel> worklistModels = new ArrayList<WorklistTableModel>();
	/** Дочерние модели, выданные для исследований.
	 * 
	 */
	private final ArrayList<SeriesTableModel> seriesModels = new ArrayList<SeriesTableModel>();
	
    // Стили заголовков
    private static final CellStyle plainHeaderStyle = new CellStyle();
    /**
     * Header styles for row 0: patient or study icon, each with a filtered variant;
     * plainHeaderStyle, left unconfigured, serves deeper header rows.
     */
    private static final CellStyle patientHeaderStyle = new CellStyle();
    private static final CellStyle studyHeaderStyle = new CellStyle();
    private static final CellStyle patientFilteredStyle = new CellStyle();
    private static final CellStyle studyFilteredStyle = new CellStyle();
    
    static
    {
        patientHeaderStyle.setHorizontalAlignment(SwingConstants.CENTER);
        patientHeaderStyle.setVerticalAlignment(SwingConstants.CENTER);
        Font f = SwingUtils.defaultFont;
        // Each configured style uses the default font in bold italic, three points larger, so a
        // 12-point default gives 15.
        f = f.deriveFont(Font.BOLD | Font.ITALIC, f.getSize()+3);
        patientHeaderStyle.setFont(f);
        patientHeaderStyle.setIcon(PatientStudyTable.patientIcon);
        
        studyHeaderStyle.setHorizontalAlignment(SwingConstants.CENTER);
        studyHeaderStyle.setVerticalAlignment(SwingConstants.CENTER);
        f = SwingUtils.defaultFont;
        f = f.deriveFont(Font.BOLD | Font.ITALIC, f.getSize()+3);
        studyHeaderStyle.setFont(f);
        studyHeaderStyle.setIcon(PatientStudyTable.studyIcon);
        
        patientFilteredStyle.setHorizontalAlignment(SwingConstants.CENTER);
        patientFilteredStyle.setVerticalAlignment(SwingConstants.CENTER);
        f = SwingUtils.defaultFont;
        f = f.deriveFont(Font.BOLD | Font.ITALIC, f.getSize()+3);
        patientFilteredStyle.setFont(f);
        patientFilteredStyle.setIcon(PatientStudyTable.patientFilteredIcon);
        
        studyFilteredStyle.setHorizontalAlignment(SwingConstants.CENTER);
        studyFilteredStyle.setVerticalAlignment(SwingConstants.CENTER);
        f = SwingUtils.defaultFont;
        f = f.deriveFont(Font.BOLD | Font.ITALIC, f.getSize()+3);
        studyFilteredStyle.setFont(f);
        studyFilteredStyle.setIcon(PatientStudyTable.studyFilteredIcon);
    }
    
    /** Конструктор.
     * 
     * @param tree дерево для авомтаического показа данных, может быть null.
     */
    public StudyTableModel(DicomTree tree)
    {
    	super();
    	
    	// A null tree is allowed: reload then leaves both lists null and getRowCount returns 0.
    	this.tree = tree;
    	
    	this.filter = new StudyFilter();
    	// The model listens to its own filter; onViewStateChanged turns any reported change into a
    	// full reload.
    	this.filter.addListener(this);
    	
    	// The list is built before subscribing to the tree, so the first contents come from this
    	// call rather than from tree events.
    	reload();
    	
    	if (this.tree != null)
    		this.tree.addListener(this);
    }
    
    /** Возвращает true, если табличная модель фильтрует данные.
     * 
     * @return 
     */
    public boolean isFiltering()
    {
    	// Only getHeaderStyleAt sets this flag, so it reflects the filter as of the last time
    	// header row 0 was styled.
    	return filtering;
    }
    
    public void fireTableDataChanged()
    {
    	// Reloading before notifying means listeners that query the model on this event see the
    	// rebuilt list; fireDataChanged, tree changes and filter changes all end here.
    	reload();
    	
    	super.fireTableDataChanged();
    }
    
    public void fireTableStructureChanged()
    {
    	// setLevel relies on this to rebuild the list for the new level before listeners reread
    	// columns and rows.
    	reload();
    	
    	super.fireTableStructureChanged();
    }
    
    /** Возвращает фильтр.
     * 
     * @return 
     */
    public StudyFilter getFilter()
    {
    	return filter;
    }
    
    /** Сбрасывает соответствия записей и строк таблицы.
     * 
     */
    private void clearRowMaps()
    {
    	synchronized(lock)
    	{
    		// Unsubscribing every record reached through getValueAt keeps records dropped by a
    		// reload from sending updates under stale row numbers.
    		for(Patient pat : patientRows.keySet())
    			pat.removeListener(this);
    		
    		patientRows.clear();
    		
    		for(Study2 study : studyRows.keySet())
    		{
    			study.removeListener(this);
    		}
    		
    		studyRows.clear();
    	}
    }
    
    /** Перегружает данные, учитывая применение фильтра.
     *  
     */
    private void reload()
    {
    	// clearRowMaps takes the same lock again, which Java monitors allow because they are
    	// reentrant.
    	synchronized(lock)
    	{
    		clearRowMaps();
    		
    		Study2 study = null;
    		Patient pat = null;
    		
	    	// After a reload at level 0 or 1 only the list for that level can be non-null; the
	    	// other is set to null.
	    	if (level==1)
	    	{
	    		// Формируем список исследований
	    		studies = null;
	    		patients = null;
	    		
	    		if (tree != null)
	    		{
		    		// Vector.clone is a shallow copy, so removals below change only this model's
		    		// list and not the tree's Vector; the records themselves are shared.
		    		studies = (Vector<Study2>)tree.getEntries("STUDY").clone();
		    		
		    		if (!filter.getEmpty())
		    		{
		    			// Применяем фильтрацию
		    			int c = studies.size();
		    			int i = 0;
		    			// Removing at i shifts the next record into i, so i advances only when a
		    			// record is kept and c shrinks on removal; for [A,B,C] with B rejected, A
		    			// is kept, B goes, C moves to index 1 and is checked, ending with [A,C].
		    			while(i < c)
		    			{
		    				study = studies.get(i);
		    				// Studies are tested with matchesStudy(study, false) both here and in
		    				// addItem, so both paths apply the same rule.
		    				if (!filter.matchesStudy(study, false))
		    				{
		    					studies.remove(i);
		    					c--;
		    				}
		    				else
		    					i++;
		    			}
		    		} // filter.empty
	    		} // tree!=null
	    	}
	    	else
	    	if (level==0)
	    	{
	    		// Формируем список пациентов
	    		patients = null;
	    		studies = null;
	    		
	    		if (tree != null)
	    		{
		    		patients = (Vector<Patient>)tree.getEntries("PATIENT").clone();
		    		
		    		if (!filter.getEmpty())
		    		{
		    			// Применяем фильтрацию
		    			int c = patients.size();
		    			int i = 0;
		    			while(i < c)
		    			{
		    				pat = patients.get(i);
		    				// Patients are tested with matchesPatient(pat, true), the same call
		    				// addItem makes.
		    				if (!filter.matchesPatient(pat, true))
		    				{
		    					patients.remove(i);
		    					c--;
		    				}
		    				else
		    					i++;
		    			}
		    		} // filter.empty
	    		} // tree!=null
	    	}
    	}
    }
    
    /** Возвращает уровень отображаемых данных.
     * 
     * @return 1 при отображении исследований, 0 при отображении пациентов.
     */
    public int getLevel()
    {
    	return level;
    }
    
    /** Устанавливает ровень отображаемых данных.
     * 
     * @param level 1 при отображении исследований, 0 при отображении пациентов.
     */
    public void setLevel(int level)
    {
    	// An equal level does nothing; any new value causes a structure change, and a value other
    	// than 0 or 1 gives zero columns and rows.
    	if (this.level != level)
    	{
    		this.level = level;
    		
    		fireTableStructureChanged();
    	}
    }
    
    /** Возвращает DicomRecord для заданной строки.
     * 
     * @param row
     * @return 
     */
    public DicomRecord getItemAt(int row)
    {
    	synchronized(lock)
    	{
    		// Out-of-range rows, a null list or a level other than 0 or 1 give null instead of an
    		// exception.
    		if ((level == 1) && (studies != null) && (row >= 0) && (row < studies.size()))
    			return studies.get(row);
    		else
    		if ((level == 0) && (patients != null) && (row >= 0) && (row < patients.size()))
    			return patients.get(row);
    		else
    			return null;
    	}
    }
    
    public CellStyle getHeaderStyleAt(int row, int column)
    {
        // Row 0 picks the icon by level, with any level other than 0 getting the study styles, and
        // by whether the filter is empty, recording the result in filtering.
        if (row==0)
        {
            if (level==0)
            {
            	if (!filter.getEmpty())
            	{
            		filtering = true;
            		return patientFilteredStyle;
            	}
            	else
            	{
            		filtering = false;
            		return patientHeaderStyle;
            	}
            }
            else
            {
            	if (!filter.getEmpty())
            	{
            		filtering = true;
            		return studyFilteredStyle;
            	}
            	else
            	{
            		filtering = false;
            		return studyHeaderStyle;
            	}
            }
        }
        else
        {
            return plainHeaderStyle;
        }
    }
    
    public boolean isHeaderStyleOn()
    {
        return true;
    }
    
	@Override
	public int getColumnCount()
	{
		// Counts match getColumnName: 13 study columns, 4 patient columns.
		if (level==1)
			return 13;
		else if (level==0)
			return 4;
		else
			return 0;
	}
	
	@Override
	public String getColumnName(int col)
	{
		// Level 1 repeats the four patient columns first, so indexes 0 to 3 mean the same thing at
		// both levels.
		if (level==1)
		{
			switch(col)
			{
			case 0:
				return Messages.getPrimaryLogger().getMessage("findFrame.treeView.patientNameCaption");
			
			case 1:
				return Messages.getPrimaryLogger().getMessage("findFrame.treeView.patientIDCaption");
			
			case 2:
				return Messages.getPrimaryLogger().getMessage("findFrame.treeView.patientBirthdateCaption");
				
			case 3:
				return Messages.getPrimaryLogger().getMessage("findFrame.treeView.patientSexCaption");
				
			case 4:
				return Messages.getPrimaryLogger().getMessage("findFrame.treeView.studyDescrCaption");
				
			case 5:
				return Messages.getPrimaryLogger().getMessage("findFrame.treeView.seriesModalityCaption");
				
			case 6:
				return Messages.getPrimaryLogger().getMessage("findFrame.treeView.refPhysCaption");
				
			case 7:
				return Messages.getPrimaryLogger().getMessage("findFrame.treeView.studyDateCaption");
				
			case 8:
				return Messages.getPrimaryLogger().getMessage("findFrame.treeView.studyTimeCaption");
				
			case 9:
				return Messages.getPrimaryLogger().getMessage("findFrame.treeView.studyAccNumCaption");
				
			case 10:
				return Messages.getPrimaryLogger().getMessage("series.institName");
				
			case 11:
				return Messages.getPrimaryLogger().getMessage("findFrame.treeView.numOfStudyInstsCaption");
				
			case 12:
				return Messages.getPrimaryLogger().getMessage("findFrame.treeView.studyStatusCaption");
				
			// Indexes outside the range give an empty caption.
			default:
				return "";
			}
		}
		else if (level==0)
		{
			switch(col)
			{
			case 0:
				return Messages.getPrimaryLogger().getMessage("findFrame.treeView.patientNameCaption");
			
			case 1:
				return Messages.getPrimaryLogger().getMessage("findFrame.treeView.patientIDCaption");
			
			case 2:
				return Messages.getPrimaryLogger().getMessage("findFrame.treeView.patientBirthdateCaption");
				
			case 3:
				return Messages.getPrimaryLogger().getMessage("findFrame.treeView.patientSexCaption");
				
			default:
				return "";
			}
		}
		else
		{
			return "";
		}
	}
	
    @Override
    public int getRowCount()
    {
    	synchronized(lock)
    	{
	    	if (level==1)
	    	{
	    		if (studies != null)
	    		{
	    			return studies.size();
	    		}
	    		else
	    			return 0;
	    	}
	    	else
	    	if (level==0)
	    	{
	    		if (patients != null)
	    		{
	    			return patients.size();
	    		}
	    		else
	    			return 0;
	    	}
	    	else
	    		return 0;
    	}
    }
    
    /** Возвращает значение ячейки.
     * 
     * @param row
     * @param col
     * @return 
     */
    public Object getValueAt(int row, int col)
    {
    	synchronized(lock)
    	{
	    	if (level==1)
	    	{
	    		if (this.studies != null)
	    		{
	    			// Rows at or past the end give null; the row must be non-negative, since
	    			// Vector.get rejects negative indexes.
	    			if (row < studies.size())
	    			{
	    				Study2 study = studies.get(row);
	    				// A record is mapped and subscribed the first time any of its cells is
	    				// read; the stored row is that index and stays until the next reload
	    				// clears the map, and rows never displayed get no record events forwarded.
	    				if (!studyRows.containsKey(study))
	    				{
	    					studyRows.put(study, new Integer(row));
	    					study.addListener(this);
	    				}
	    				
		    			// A study's parent is expected to be a Patient; the patient columns at
		    			// level 1 come from it.
		    			Patient pat = (Patient)study.getParent();
			    		switch(col)
		    			{
		    			case 0:
		    				return new NameValue(pat.getName());
		    				
		    			case 1:
		    				// A non-empty issuer is appended in brackets: ID 123 with issuer X
		    				// gives "123 [X]"; a null or empty issuer gives the bare ID.
		    				if (pat.getIssuer() != null && pat.getIssuer().length()>0)
		    					return pat.getPatientId() + " [" + pat.getIssuer() + "]";
		    				else
		    					return pat.getPatientId();
		    				
		    			case 2:
		    				return new DisplayString(pat.getBirthDate());
		    				
		    			case 3:
		    				return pat.getSex();
		    				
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
		    				return study.getInstNamesString();
		    				
		    			case 11:
		    				// A negative count such as -1 shows as an empty cell; 0 and up show as
		    				// text, e.g. "7".
		    				if (study.getNumOfRelInstances() >= 0)
		    					return "" + study.getNumOfRelInstances();
		    				else
		    					return "";
		    					
		    			case 12:
		    				// The status column returns the Study2 record itself rather than text.
		    				return study;
		    				
		    			default:
		    				return "";
		    			}
	    			}
	    			else
	    				return null;
	    		}
	    		else
	    			return null;
	    	}
	    	else
	    	if (level==0)
	    	{
	    		if (patients != null)
	    		{
	    			if (row < patients.size())
	    			{
	    				Patient pat = patients.get(row);
	    				if (!patientRows.containsKey(pat))
	    				{
	    					patientRows.put(pat, new Integer(row));
	    					pat.addListener(this);
	    				}
	    				
			    		switch(col)
		    			{
		    			case 0:
		    				return new NameValue(pat.getName());
		    				
		    			case 1:
		    				if (pat.getIssuer() != null && pat.getIssuer().length()>0)
		    					return pat.getPatientId() + " [" + pat.getIssuer() + "]";
		    				else
		    					return pat.getPatientId();
		    				
		    			case 2:
		    				return new DisplayString(pat.getBirthDate());
		    				
		    			case 3:
		    				return pat.getSex();
		    				
		    			default:
		    				return "";
		    			}
	    			}
	    			else
	    				return null;
	    		}
	    		else
	    			return null;
	    	}
	    	else
	    		return null;
    	}
    }
    
    public Class<?> getColumnClass(int columnIndex)
    {
    	// Date columns (2 and 7) report DisplayString and name columns (0 and 6) NameValue,
    	// matching the objects getValueAt builds; at level 0 only columns 0 and 2 differ from
    	// String.
    	if (level==1 && (columnIndex==7 || columnIndex==2))
    	{
    		return DisplayString.class;
    	}
    	else
    	if (level==1 && (columnIndex==0 || columnIndex==6))
    	{
    		return NameValue.class;
    	}
    	else
    	if (level==0 && columnIndex==2)
    	{
    		return DisplayString.class;
    	}
    	else
    	if (level==0 && columnIndex==0)
    	{
    		return NameValue.class;
    	}
    	else
    		return String.class;
    }
    
    // -- Интерфейс HierarchicalTableModel --
    /** Возвращает значение для дочерней таблицы.
     * 
     * @param row
     * @return 
     */
	@Override
	public Object getChildValueAt(int row)
	{
		synchronized(lock)
		{
	    	if (level==1)
	    	{
	    		if (this.studies != null)
	    		{
	    			if (row < studies.size())
	    			{
	    				Study2 study = studies.get(row);
	    				// A new child model is made on each call with this model as parent and
	    				// appended to seriesModels under that list's own lock, inside the model
	    				// lock.
	    				SeriesTableModel m = new SeriesTableModel(this,study);
	    				synchronized(seriesModels)
	    				{
	    					seriesModels.add(m);
	    				}
	    				return m;
	    			}
	    			else
	    				return null;
	    		}
	    		else
	    			return null;
	    	}
	    	else
	    	if (level==0)
	    	{
	    		if (this.patients != null)
	    		{
	    			if (row < patients.size())
	    			{
	    				Patient pat = patients.get(row);
	    				WorklistTableModel m = new WorklistTableModel(this,pat);
	    				synchronized(worklistModels)
	    				{
	    					worklistModels.add(m);
	    				}
	    				return m;
	    			}
	    			else
	    				return null;
	    		}
	    		else
	    			return null;
	    	}
	    	else
	    		return null;
		}
	}
	
	/**
	 * Every row reports a child and is expandable and hierarchical, whatever the record holds.
	 */
	public boolean hasChild(int row)
	{
		return true;
	}
	
    public boolean isExpandable(int rowIndex)
    {
        return true;
    }
    
    public boolean isHierarchical(int row)
    {
    	return true;
    }
    // --
    
    /** Посылает уведомление, что обновилась строка таблицы.
     * 
     * @param row
     * @param colStart
     */
    protected void fireRowChanged(int row,int colStart)
    {
    	// The event is built on the calling thread and fired through SwingUtils.runOnEventThread;
    	// it names one row and the single column colStart.
    	final TableModelEvent evt = new TableModelEvent(this,row,row,colStart,TableModelEvent.UPDATE);
    	SwingUtils.runOnEventThread(new Runnable()
		{
			public void run()
			{
				fireTableChanged(evt);
			}
		},
		false);
    }
    
    /** Посылает уведомление, что обновилась строка таблицы.
     * 
     * @param row
     */
    protected void fireRowUpdated(final int row)
    {
    	SwingUtils.runOnEventThread(new Runnable()
		{
			public void run()
			{
				// Marks all columns of the one row as updated.
				fireTableRowsUpdated(row,row);
			}
		},
		false);
    }
    
    /** Посылает уведомление, что вставлена запись.
     * 
     * @param row
     */
    protected void fireRowInserted(final int row)
    {
    	SwingUtils.runOnEventThread(new Runnable()
		{
			public void run()
			{
				// Fired with the index the record was appended at.
				fireTableRowsInserted(row,row);
			}
		},
		false);
    }
    
    /** Посылает уведомление, что данные изменились.
     * 
     */
    protected void fireDataChanged()
    {
    	SwingUtils.runOnEventThread(new Runnable()
		{
			public void run()
			{
				// Calls the overridden fireTableDataChanged, so a reload runs before listeners are
				// told.
				fireTableDataChanged();
			}
		},
		false);
    }
    
    // -- Listeners --
    public void onTreeChanged(DicomTree tree)
    {
    	// Any tree-wide change triggers a full reload.
    	fireDataChanged();
    }

    public void onPatientChanged(DicomTree tree,Patient pat)
    {
    	// Changed patients and studies go through addItem, which only appends records new to the
    	// current list that pass the filter; rows already shown are not refreshed here.
    	addItem(pat);
    }
    
    public void onStudyChanged(DicomTree tree,Study2 study)
    {
    	addItem(study);
    }
    
    public void onStateChanged(DicomTree tree)
    {
    }
    
    public void onChildAdded(final DicomRecord rec,final DicomRecord child)
    {
    	// With an empty filter the parent's inclusion does not depend on its children, so only a
    	// filtered view rechecks it.
    	if (!filter.getEmpty())
    	{
    		// Запись могла начать соответствовать фильтру за счет добавленного ребенка,
    		// поэтому пробуем добавить ее в таблицу.
    		addItem(rec);
    	}
    }
    
    public void onChildrenCleared(final DicomRecord rec)
    {
    	fireItemUpdated(rec);
    }
    
    public void onChanged(final DicomRecord rec)
    {
    	fireItemUpdated(rec);
    }
    
    public void onLockChanged(final DicomRecord rec)
    {
    	// A lock change refreshes only column 0 of the record's row.
    	fireItemChanged(0, rec);
    }
    
    /**
     * Count changes are ignored, as are state changes in onStateChanged.
     */
    public void onCountChanged(final DicomRecord rec)
    {
    }
    
    /** Добавляет запись в таблицу, учитывая фильтрацию.
     * 
     */
    private void addItem(final DicomRecord rec)
    {
    	// Records of the kind not shown at the current level are ignored.
    	if (level==0 && rec instanceof Patient)
    	{
    		synchronized(lock)
    		{
	    		Patient pat = (Patient)rec;
	    		if (filter.getEmpty() || filter.matchesPatient(pat, true))
	    		{
	    			if (patients != null)
	    			{
	    				// contains keeps a record from being listed twice; a new one goes to the
	    				// end, so with 5 rows it becomes row 5 and that insert is fired.
	    				if (patients.contains(pat)==false)
	    				{
	    					patients.add(pat);
	    					// The new row is not put into patientRows here; getValueAt maps it
	    					// when it is first displayed.
	    					fireRowInserted(patients.size()-1);
	    				}
	    			}
	    		}
    		}
    	}
    	else
    	if (level==1 && rec instanceof Study2)
    	{
    		synchronized(lock)
    		{
	    		Study2 study = (Study2)rec;
	    		if (filter.getEmpty() || filter.matchesStudy(study, false))
	    		{
	    			if (studies != null)
	    			{
	    				if (studies.contains(study)==false)
	    				{
	    					studies.add(study);
	    					fireRowInserted(studies.size()-1);
	    				}
	    			}
	    		}
    		}
    	}
    }
    
    /** Посылает уведомление, что для записи изменилось значение указанной ячейки.
     * 
     * @param col колонка, в которой изменилось значение.
     * @param rec
     */
    private void fireItemChanged(int col,DicomRecord rec)
    {
    	if (this.level==0 && rec instanceof Patient)
    	{
    		Patient pat = (Patient)rec;
    		// Rows not yet read through getValueAt have no map entry, so no event is sent for
    		// them.
    		Integer row = patientRows.get(pat);
    		if (row != null)
    		{
    			fireRowChanged(row.intValue(), col);
    		}
    	}
    	else
    	if (this.level==1 && rec instanceof Study2)
    	{
    		Study2 study = (Study2)rec;
    		Integer row = studyRows.get(study);
    		if (row != null)
    		{
    			fireRowChanged(row.intValue(), col);
    		}
    	}
    }
    
    /** Посылает уведомление, что запись обновилась.
     * 
     * @param rec
     */
    private void fireItemUpdated(DicomRecord rec)
    {
    	if (this.level==0 && rec instanceof Patient)
    	{
    		Patient pat = (Patient)rec;
    		Integer row = patientRows.get(pat);
    		if (row != null)
    		{
    			fireRowUpdated(row.intValue());
    		}
    	}
    	else
    	if (this.level==1 && rec instanceof Study2)
    	{
    		Study2 study = (Study2)rec;
    		Integer row = studyRows.get(study);
    		if (row != null)
    		{
    			fireRowUpdated(row.intValue());
    		}
    	}
    }
    // --
    
    public void onViewStateChanged(StudyFilter filter,boolean fChangedFilter,boolean fChangedView,boolean fChangedOptions)
    {
    	// Any of the three flags causes a full reload; when all are false nothing happens.
    	if (fChangedFilter || fChangedView || fChangedOptions)
    		fireDataChanged();
    }
}
