/*
 * Shows the patients or studies of a DicomTree in a JIDE hierarchical table. Level 0 lists
 * patients and level 1 lists studies, and each level has its own nested child factory. The
 * constructor builds the model, header group, renderers, sort and widths in a fixed order, then
 * sets initialized so that later structure changes rerun that layout through tableChanged.
 * mouseClicked accepts clicks from this table and from StudyTable, SeriesTable and ItemTable
 * sources, resolves the clicked record and the selected records, and passes them to weakly held
 * SelectionHandler listeners; tree expansion is passed on the same way. The source's lock state
 * drives an overlay spinner through onStateChanged.
 */
package app.viewer;

import com.jidesoft.grid.AutoResizePopupMenuCustomizer;
import com.jidesoft.grid.HierarchicalTable;
import com.jidesoft.grid.ListSelectionModelGroup;
import com.jidesoft.grid.NestedTableHeader;
import com.jidesoft.grid.SortableTableModel;
import com.jidesoft.grid.TableColumnChooser;
import com.jidesoft.grid.TableColumnChooserPopupMenuCustomizer;
import com.jidesoft.grid.TableColumnGroup;
import com.jidesoft.grid.TableHeaderPopupMenuInstaller;
import com.jidesoft.grid.TableModelWrapperUtils;
import com.jidesoft.swing.DefaultOverlayable;
import com.jidesoft.swing.InfiniteProgressPanel;
import com.kitfox.svg.app.beans.SVGIcon;

import it.drarivo.imageviewer.widgets.PaddedTableCellRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class PatientStudyTable extends HierarchicalTable implements TreeListener, MouseListener, MouseMotionListener, TreeExpansionListener {
	
	public final static Color grayColor = new Color(235, 235, 235);
	public final static Color blueColor = new Color(207, 235, 255);
	public final static Color peachColor = new Color(255, 231, 203);
	public final static Color greenColor = new Color(211, 255, 218); 
	
	//Source tree provides the data for this table
	private DicomTree source;
	
	//Underlying table model for the source tree
	private StudyTableModel dataModel;
	
	//The tables share the same selection group
	private ListSelectionModelGroup selectionGroup = new ListSelectionModelGroup();
	
	//Factory used at patient level
	private NestedPatientFactory patientFactory;
	
	//Factory used at study level
	private ChildTableComponentFactory studyFactory;
	
	//Factory used for series
	private NestedSeriesFactory seriesFactory;
	
	//Progress bar
	private boolean busy = false;
	/**
	 * Both stay null until createOverlay runs; before then showProgress and hideProgress only flip
	 * busy.
	 */
	private DefaultOverlayable overlay = null;
	private InfiniteProgressPanel progressPanel = null;
	
	//Header group for the table header, it displays the number of elements
	private TableColumnGroup headerGroup;
	/**
	 * Counts last written into the header caption; updateHeaderCaption compares the model's row
	 * count with these to decide whether to rewrite it.
	 */
	private int studyCount = 0;
	private int patientCount = 0;
	/**
	 * False while the constructor runs, so tableChanged events fired by setModel and sorting skip
	 * the layout rebuild that the constructor performs itself.
	 */
	private boolean initialized = false;
	/**
	 * Lets mouseMoved change the header tooltip only when the pointer enters a different column,
	 * not on every move.
	 */
	private TableColumn lastHoveredColumn = null;
	/**
	 * True only while processMouseEvent handles a plain left press; isCellSelected reads it during
	 * that call.
	 */
	private boolean selectingByMouse = false;

	//SVG
	public final static SVGIcon patientIcon = SwingUtils.loadSvgIcon("Patient.svg");
	public final static SVGIcon studyIcon = SwingUtils.loadSvgIcon("Study.svg");
	public final static SVGIcon waitIcon = SwingUtils.loadSvgIcon("Wait.svg");
	public final static SVGIcon patientFilteredIcon = SwingUtils.loadSvgIcon("PatientFiltered.svg");
	public final static SVGIcon studyFilteredIcon = SwingUtils.loadSvgIcon("StudyFiltered.svg");
	static {
		patientIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
		studyIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
		waitIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));	
		patientFilteredIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));	
		studyFilteredIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
	}

	// DICOM Directory Listeners
	private final ArrayList<StudyTable> patientTableListeners = new ArrayList<StudyTable>();
	private final ArrayList<SeriesTable> studyTableListeners = new ArrayList<SeriesTable>();
	/**
	 * Held weakly, so registering a handler does not keep it alive; cleared entries are removed in
	 * getLiveDirListeners.
	 */
	private final ArrayList<WeakReference<SelectionHandler>> weakDirListeners = new ArrayList<WeakReference<SelectionHandler>>();
	
	/**
	 * mode is the model level, 0 for patients or 1 for studies, and it chooses the child factory.
	 * A null source is not registered as a tree listener but is still passed to the model.
	 */
	public PatientStudyTable(DicomTree source, int mode) {
		//Initialize structure
		this.source = source;
		if (this.source != null) this.source.addListener(this);
		patientFactory = new NestedPatientFactory(this);
		studyFactory = new ChildTableComponentFactory(this);
		seriesFactory = new NestedSeriesFactory(this);
		dataModel = new StudyTableModel(this.source);
		dataModel.setLevel(mode);
		setModel(dataModel);
		setAutoResizeMode(256);
		setAutoRefreshOnRowUpdate(false);
		setDoubleClickEnabled(false);
		setName("Patients/Studies Table");
		//Install columns menu
		final TableHeaderPopupMenuInstaller installer = new TableHeaderPopupMenuInstaller(this);
		installer.addTableHeaderPopupMenuCustomizer(new AutoResizePopupMenuCustomizer());
		installer.addTableHeaderPopupMenuCustomizer(new TableColumnChooserPopupMenuCustomizer());
		//Initialize factories according to selected mode
		if (dataModel.getLevel() == 0) setComponentFactory(getPatientFactory());
		else setComponentFactory(getStudyFactory());
		// Adds this table's row selection model to the group that getSelectionGroup exposes to
		// other tables.
		selectionGroup.add(getSelectionModel());
        setFillsViewportHeight(true);
		addMouseListener(this);
		addTreeExpansionListener(this);
		
		//Nested table header
		setupHeaderGroup();
		// Must follow setupHeaderGroup, because the caption is written into the headerGroup it
		// creates; the counts were just reset to 0, so any non-zero row count rewrites it.
		updateHeaderCaption();
		configureCellRenderers();
		applyInitialSort();
		applyColumnWidths();
		hideCompactColumns();
		
		initDragAndDrop();
		// Set last, so any tableChanged call during construction only passes through to the
		// superclass.
		initialized = true;
	}
	
	/**
	 * Rows are dragged through the shared RowTransferHandler instance, and drops are placed
	 * between rows rather than onto them.
	 */
	private void initDragAndDrop() {
		setTransferHandler(RowTransferHandler.getInstance());
		setDragEnabled(true);
		setDropMode(DropMode.INSERT_ROWS);
	}
	
	/**
	 * Column 0 gets the icon renderer, column 12 at study level gets the status renderer, and
	 * every other column shares one padded renderer. Example: a study-level model with 13 columns
	 * gives 0 icon, 1–11 padded, 12 status.
	 */
	private void configureCellRenderers() {
		PaddedTableCellRenderer renderer = new PaddedTableCellRenderer();
		for (int i=0; i<getColumnModel().getColumnCount(); i++) {
			if (i == 0) getColumnModel().getColumn(0).setCellRenderer(new IconCellRenderer());
			else if (dataModel != null && dataModel.getLevel() == 1 && i == 12) getColumnModel().getColumn(12).setCellRenderer(new StudyStatusRenderer());
			else getColumnModel().getColumn(i).setCellRenderer(renderer);
		}
	}

	/**
	 * Only at study level and only once columns exist: columns 11 and 10 are hidden through
	 * TableColumnChooser, which leaves them available in the column chooser menu.
	 */
	public void hideCompactColumns() {
		if (getColumnModel().getColumnCount() > 0 && dataModel != null && dataModel.getLevel() == 1) {
			TableColumnChooser.hideColumn(this, 11);
			TableColumnChooser.hideColumn(this, 10);
		}
	}

	/**
	 * Sets only preferred widths, chosen by level and guarded by the column count; a model at
	 * another level or with too few columns keeps its current widths.
	 */
	public void applyColumnWidths() {
		if (getColumnModel() != null) {
			// Patient level
			if (getColumnModel().getColumnCount() >= 4 && dataModel != null && dataModel.getLevel() == 0) {
				getColumnModel().getColumn(0).setPreferredWidth(520);
				getColumnModel().getColumn(1).setPreferredWidth(250);
				getColumnModel().getColumn(2).setPreferredWidth(100);
				getColumnModel().getColumn(3).setPreferredWidth(60);
			}
			// Study level
			else if (getColumnModel().getColumnCount() >= 12 && dataModel != null && dataModel.getLevel() == 1) {
				getColumnModel().getColumn(0).setPreferredWidth(185);
				getColumnModel().getColumn(1).setPreferredWidth(90);
				getColumnModel().getColumn(2).setPreferredWidth(75);
				getColumnModel().getColumn(3).setPreferredWidth(40);
				getColumnModel().getColumn(4).setPreferredWidth(130);
				getColumnModel().getColumn(5).setPreferredWidth(55);
				getColumnModel().getColumn(6).setPreferredWidth(100);
				getColumnModel().getColumn(7).setPreferredWidth(85);
				getColumnModel().getColumn(8).setPreferredWidth(85);
				getColumnModel().getColumn(9).setPreferredWidth(90);
				getColumnModel().getColumn(10).setPreferredWidth(80);
				getColumnModel().getColumn(11).setPreferredWidth(55);
				getColumnModel().getColumn(12).setPreferredWidth(85);
			}
		}
	}
	
	/**
	 * Builds one nested header group spanning every column, captioned with a zero count, and
	 * installs it as the only group. It reruns on each structure change, so clearColumnGroups and
	 * the remove-then-add of the motion listener keep groups and listeners from piling up.
	 */
	private void setupHeaderGroup() {
		if (dataModel != null && getColumnModel().getColumnCount() > 0) {
			setNestedTableHeader(true);
			((NestedTableHeader) getTableHeader()).setUseNativeHeaderRenderer(true);
			// Reset so the next updateHeaderCaption sees a mismatch and writes the real count over
			// the zero placeholder.
			patientCount = 0;
			studyCount = 0;
			if (dataModel.getLevel() == 1) headerGroup = new TableColumnGroup(Messages.getPrimaryLogger().getString("findFrame.studiesCaption") + " (0 " + Messages.getPrimaryLogger().getString("findFrame.itemsDisplayedCaption") + ")");
			else if (dataModel.getLevel() == 0) headerGroup = new TableColumnGroup(Messages.getPrimaryLogger().getString("findFrame.patientsCaption") + " (0 " + Messages.getPrimaryLogger().getString("findFrame.itemsDisplayedCaption") + ")");
			// Adds column i of the view column model for each model column index, so every visible
			// column sits under the single caption.
			for (int i=0; i<dataModel.getColumnCount(); i++) headerGroup.add(getColumnModel().getColumn(i));
			((NestedTableHeader) getTableHeader()).clearColumnGroups();
			((NestedTableHeader) getTableHeader()).addColumnGroup(headerGroup);
			getTableHeader().removeMouseMotionListener(this);
			getTableHeader().addMouseMotionListener(this);
		}
		// Styling is applied even when there is no model or no columns yet.
		SwingUtils.styleTable(this);
	}
	
	/**
	 * Rewrites the caption for the current level when the row count differs from the stored one,
	 * or when the filtering flag and the filter's emptiness disagree (&& binds before ||).
	 * Example: the caption shows 40 studies and the model now has 35 rows, so studyCount becomes
	 * 35 and the header is repainted with 35.
	 */
	private void updateHeaderCaption() {
		if (dataModel != null && dataModel.getLevel() == 1) {
			if (studyCount != dataModel.getRowCount() || dataModel.isFiltering() && dataModel.getFilter().getEmpty() || !dataModel.isFiltering() && !dataModel.getFilter().getEmpty()) {
				studyCount = dataModel.getRowCount();
				if (headerGroup != null) headerGroup.setHeaderValue(Messages.getPrimaryLogger().getString("findFrame.studiesCaption") + " (" + studyCount + " " + Messages.getPrimaryLogger().getString("findFrame.itemsDisplayedCaption") + ")");
				if (getTableHeader() != null) getTableHeader().repaint();
			}
			
		}
		else if (dataModel != null && dataModel.getLevel() == 0) {
			if (patientCount != dataModel.getRowCount() || dataModel.isFiltering() && dataModel.getFilter().getEmpty() || !dataModel.isFiltering() && !dataModel.getFilter().getEmpty()) {
				patientCount = dataModel.getRowCount();
				if (headerGroup != null) headerGroup.setHeaderValue(Messages.getPrimaryLogger().getString("findFrame.patientsCaption") + " (" + patientCount + " " + Messages.getPrimaryLogger().getString("findFrame.itemsDisplayedCaption") + ")");
				if (getTableHeader() != null) getTableHeader().repaint();
			}
		}
	}
	
	/**
	 * At study level the table sorts on column 7 and then on column 8, and column 12 is made
	 * unsortable when the model is a SortableTableModel; at patient level it sorts on column 0
	 * only. Nothing happens before columns exist.
	 */
	public void applyInitialSort() {
		if (dataModel != null && getColumnModel().getColumnCount() > 0) {
			if (dataModel.getLevel() == 1) {
				sortColumn(7, true, false);
				sortColumn(8, false, true);
				//Disable sort status column in Study Level
				if (getModel() instanceof SortableTableModel) 
				((SortableTableModel)getModel()).setColumnSortable(12, false);
			}
			else if (dataModel.getLevel() == 0) {
				sortColumn(0, true, true);
			}
		}
	}
	
	/**
	 * Wraps the given component in an overlay carrying a spinner pinned at the top; the caller
	 * must place the returned overlay in the UI in place of the component. The fixed 24x24 size
	 * keeps the spinner small whatever the overlay's size.
	 */
	public DefaultOverlayable createOverlay(javax.swing.JComponent component) {
		overlay = new DefaultOverlayable(component);
		progressPanel = new InfiniteProgressPanel() {
			@Override
			public Dimension getPreferredSize() {
				return new Dimension(24, 24);
			}
		};
		overlay.addOverlayComponent(progressPanel);
		overlay.setOverlayLocation(progressPanel, SwingUtilities.NORTH);
		//Initialize progress according to directory state
		if (source != null && source.isLocked()) showProgress();
		else hideProgress();
		return overlay;
	}
	
	/**
	 * Compares the source's lock with busy, so the spinner is started or stopped only when the
	 * lock state changes. Requires a non-null source.
	 */
	public synchronized void refreshProgress() {
		if (source.isLocked() && !busy) showProgress();
		else if (!source.isLocked() && busy) hideProgress();
	}
	
	/**
	 * Synchronized with refreshProgress and hideProgress, so busy and the spinner change together.
	 */
	public synchronized void showProgress() {
		busy = true;
		if (progressPanel != null) progressPanel.start();
		if (overlay != null) overlay.setOverlayVisible(true);
	}
	
	public synchronized void hideProgress() {
		busy = false;
		if (progressPanel != null) progressPanel.stop();
		if (overlay != null) overlay.setOverlayVisible(false);
	}
	
	/**
	 * After the superclass rebuilds the columns, a HEADER_ROW event marks a structure change, so
	 * renderers, the header group, sort and widths are reapplied to the new columns; the caption
	 * is checked for every change.
	 */
	@Override
	public void tableChanged(TableModelEvent evt) {
		super.tableChanged(evt);
		//Refresh the table layout and the nested header group when the structure changes
		if (initialized) {
			if (evt.getFirstRow() == TableModelEvent.HEADER_ROW) {
				configureCellRenderers();
				setupHeaderGroup();
				applyInitialSort();
				applyColumnWidths();
			}
        	//Update header caption
        	updateHeaderCaption();
		}
	}
	
	/**
	 * Nested tables registered here are asked for their selection by getSelectedObjects at patient
	 * level; the study-level list below is used the same way.
	 */
	public void addPatientTableListener(StudyTable patientTable) {
		synchronized (patientTableListeners) {
			patientTableListeners.add(patientTable);
		}
	}
	
	public void addStudyTableListener(SeriesTable studyTable) {
		synchronized (studyTableListeners) {
			studyTableListeners.add(studyTable);
		}
	}
	
	public void removePatientTableListener(StudyTable patientTable) {
		synchronized (patientTableListeners) {
			patientTableListeners.remove(patientTable);
		}
	}
	
	public void removeStudyTableListener(SeriesTable studyTable) {
		synchronized (studyTableListeners) {
			studyTableListeners.remove(studyTable);
		}
	}
	
	/**
	 * Returns a fresh list of handlers still reachable and removes cleared references in place
	 * under the lock. It returns null, not an empty list, when none are left, which is why every
	 * fire loop tests for null.
	 */
	protected ArrayList<SelectionHandler> getLiveDirListeners() {
		synchronized (weakDirListeners) {
			ArrayList<SelectionHandler> liveListeners = null;
			if (!weakDirListeners.isEmpty()) {
				Iterator<WeakReference<SelectionHandler>> it = weakDirListeners.iterator();
				while (it.hasNext()) {
					SelectionHandler selHandler = it.next().get();
					if (selHandler != null) {
						if (liveListeners == null) liveListeners = new ArrayList<SelectionHandler>();
						liveListeners.add(selHandler);
					} else it.remove();
				}
			}
			return liveListeners;
		}
	}
	
	/**
	 * Duplicates are not checked; a handler added twice receives each event twice.
	 */
	public void addDirListener(SelectionHandler listener) {
		synchronized (weakDirListeners) {
			weakDirListeners.add(new WeakReference<SelectionHandler>(listener));
		}
	}
	
	/**
	 * Every fire method follows this pattern: it logs to standard output, takes a snapshot of live
	 * handlers and calls one handler method on each, in registration order, outside the lock.
	 */
	public void fireDoubleClickedPatient(MouseEvent evt, Patient patient, ArrayList<Patient> selectedObjects) {
		System.out.println("fireDoubleClickedPatientDirRec() --> " + patient.toString());
		//Fire programmatic events
		ArrayList<SelectionHandler> listeners = getLiveDirListeners();
		for (int i=0; listeners != null && i<listeners.size(); i++) {
			SelectionHandler listener = listeners.get(i);
			listener.onPatientPressed(evt, patient, selectedObjects);
		}
	}
	
	public void fireDoubleClickedStudy(MouseEvent evt, Study2 study, ArrayList<Study2> selectedObjects) {
		System.out.println("fireDoubleClickedStudyDirRec() --> " + study.toString());
		//Fire programmatic events
		ArrayList<SelectionHandler> listeners = getLiveDirListeners();
		for (int i=0; listeners != null && i<listeners.size(); i++) {
			SelectionHandler listener = listeners.get(i);
			listener.onStudyPressed(evt, study, selectedObjects);
		}
	}
	
	public void fireDoubleClickedSeries(MouseEvent evt, SeriesNode series, ArrayList<SeriesNode> selectedObjects) {
		System.out.println("fireDoubleClickedSeriesDirRec() --> " + series.toString());
		//Fire programmatic events
		ArrayList<SelectionHandler> listeners = getLiveDirListeners();
		for (int i=0; listeners != null && i<listeners.size(); i++) {
			SelectionHandler listener = listeners.get(i);
			listener.onSeriesPressed(evt, series, selectedObjects);
		}
	}
	
	public void fireDoubleClickedInstance(MouseEvent evt, DicomRecord record, ArrayList<DicomRecord> selectedObjects) {
		System.out.println("fireDoubleClickedInstanceDirRec() --> " + record.toString());
		//Fire programmatic events
		ArrayList<SelectionHandler> listeners = getLiveDirListeners();
		for (int i=0; listeners != null && i<listeners.size(); i++) {
			SelectionHandler listener = listeners.get(i);
			listener.onObjectPressed(evt, record, selectedObjects);
		}
	}
	
	/**
	 * Expansion events call the handlers' select methods rather than their pressed or released
	 * methods.
	 */
	public void fireExpandedPatient(Patient patient) {
		System.out.println("fireExpandedPatientDirRec() --> " + patient.toString());
		//Fire programmatic events
		ArrayList<SelectionHandler> listeners = getLiveDirListeners();
		for (int i=0; listeners != null && i<listeners.size(); i++) {
			SelectionHandler listener = listeners.get(i);
			listener.selectPatient(patient);
		}
	}
	
	public void fireExpandedStudy(Study2 study) {
		System.out.println("fireExpandedStudyDirRec() --> " + study.toString());
		//Fire programmatic events
		ArrayList<SelectionHandler> listeners = getLiveDirListeners();
		for (int i=0; listeners != null && i<listeners.size(); i++) {
			SelectionHandler listener = listeners.get(i);
			listener.selectStudy(study);
		}
	}
	
	public void fireExpandedSeries(SeriesNode series) {
		System.out.println("fireExpandedSeriesDirRec() --> " + series.toString());
		//Fire programmatic events
		ArrayList<SelectionHandler> listeners = getLiveDirListeners();
		for (int i=0; listeners != null && i<listeners.size(); i++) {
			SelectionHandler listener = listeners.get(i);
			listener.selectSeries(series);
		}
	}

	/**
	 * Right clicks are passed to the handlers' released methods.
	 */
	public void fireRightClickedPatient(MouseEvent evt, Patient patient, ArrayList<Patient> selectedObjects) {
		System.out.println("fireRightClickedPatientDirRec() --> " + patient.toString());
		//Fire programmatic events
		ArrayList<SelectionHandler> listeners = getLiveDirListeners();
		for (int i=0; listeners != null && i<listeners.size(); i++) {
			SelectionHandler listener = listeners.get(i);
			listener.onPatientReleased(evt, patient, selectedObjects);
		}
	}
	
	public void fireRightClickedStudy(MouseEvent evt, Study2 study, ArrayList<Study2> selectedObjects) {
		System.out.println("fireRightClickedStudyDirRec() --> " + study.toString());
		//Fire programmatic events
		ArrayList<SelectionHandler> listeners = getLiveDirListeners();
		for (int i=0; listeners != null && i<listeners.size(); i++) {
			SelectionHandler listener = listeners.get(i);
			listener.onStudyReleased(evt, study, selectedObjects);
		}
	}
	
	public void fireRightClickedSeries(MouseEvent evt, SeriesNode series, ArrayList<SeriesNode> selectedObjects) {
		System.out.println("fireRightClickedSeriesDirRec() --> " + series.toString());
		//Fire programmatic events
		ArrayList<SelectionHandler> listeners = getLiveDirListeners();
		for (int i=0; listeners != null && i<listeners.size(); i++) {
			SelectionHandler listener = listeners.get(i);
			listener.onSeriesReleased(evt, series, selectedObjects);
		}
	}

	public void fireRightClickedInstance(MouseEvent evt, DicomRecord record, ArrayList<DicomRecord> selectedObjects) {
		System.out.println("fireRightClickedInstanceDirRec() --> " + record.toString());
		//Fire programmatic events
		ArrayList<SelectionHandler> listeners = getLiveDirListeners();
		for (int i=0; listeners != null && i<listeners.size(); i++) {
			SelectionHandler listener = listeners.get(i);
			listener.onObjectReleased(evt, record, selectedObjects);
		}
	}

	public NestedPatientFactory getPatientFactory() {
		return patientFactory;
	}

	public ChildTableComponentFactory getStudyFactory() {
		return studyFactory;
	}
	
	public NestedSeriesFactory getSeriesFactory() {
		return seriesFactory;
	}
	
	/**
	 * Walks the view rows in their current sorted and filtered order and maps each through the
	 * model wrappers to a StudyTableModel index, so the result is in display order.
	 */
	public ArrayList<DicomRecord> getAllRows() {
		ArrayList<DicomRecord> ret = new ArrayList<DicomRecord>();
		if (dataModel != null) {
			int rowCount = getModel().getRowCount();
			for (int i=0; i<rowCount; i++) {
				int selRow = TableModelWrapperUtils.getActualRowAt(getModel(), i, StudyTableModel.class);
				ret.add(dataModel.getItemAt(selRow));
			}
		}
		return ret;
	}
	
	/**
	 * Collects this table's selected records in view order. When collectAllListeners is true, each
	 * registered nested table of the current level (StudyTable at patient level, SeriesTable at
	 * study level) then appends its own selection to the same list. An empty selection here still
	 * gathers the nested selections.
	 */
	public ArrayList<DicomRecord> getSelectedObjects(boolean collectAllListeners) {
		ArrayList<DicomRecord> ret = new ArrayList<DicomRecord>();
		if (dataModel != null) {
			int[] rows = getSelectedRows();
			for (int i=0; i<rows.length; i++) {
				int selRow = TableModelWrapperUtils.getActualRowAt(getModel(), rows[i], StudyTableModel.class);
				ret.add(dataModel.getItemAt(selRow));
			}
			if (collectAllListeners && dataModel.getLevel() == 0) {
				synchronized (patientTableListeners) {
					for (int i=0; i<patientTableListeners.size(); i++) patientTableListeners.get(i).collectSelected(ret, collectAllListeners);
				}
			}
			else if (collectAllListeners && dataModel.getLevel() == 1) {
				synchronized (studyTableListeners) {
					for (int i=0; i<studyTableListeners.size(); i++) studyTableListeners.get(i).collectSelected(ret, collectAllListeners);
				}
			}
		}
		return ret;
	}

	/**
	 * Does nothing when the level is unchanged. Otherwise rows are collapsed before the factory is
	 * swapped, so no child built by the old factory stays open. Column 0 gets a new icon renderer
	 * after the level changes.
	 */
	public void setDisplayMode(int mode) {
		if (dataModel != null && dataModel.getLevel() != mode) {
			collapseAllRows();
			if (mode == 0) setComponentFactory(getPatientFactory());
			else setComponentFactory(getStudyFactory());
			dataModel.setLevel(mode);
			getColumnModel().getColumn(0).setCellRenderer(new IconCellRenderer());
		}
	}
	
	public DicomTree getSource() {
		return source;
	}

	public StudyTableModel getDataModel() {
		return dataModel;
	}

	public ListSelectionModelGroup getSelectionGroup() {
		return selectionGroup;
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		//do nothing
	}

	/**
	 * Reached only for the header, where setupHeaderGroup registers it. The view column is
	 * converted to a model index so the status legend tooltip follows column 12 even after columns
	 * are reordered. A position past the last column leaves the tooltip unchanged.
	 */
	@Override
	public void mouseMoved(MouseEvent e) {
		if (e.getSource().equals(getTableHeader())) {
			TableColumn column = null;
			JTableHeader header = (JTableHeader)e.getSource();
			TableColumnModel columnModel = header.getTable().getColumnModel();
			int viewColumn = columnModel.getColumnIndexAtX(e.getX());
			int column1 = convertColumnIndexToModel(viewColumn);
			if (viewColumn >= 0) column = columnModel.getColumn(viewColumn);
			if (column != null && !column.equals(lastHoveredColumn)) {
				if (dataModel != null && dataModel.getLevel() == 1 && column1 == 12) {
					header.setToolTipText(StudyStatusRenderer.buildLegend());
				} else {
					header.setToolTipText(null);
				}
				lastHoveredColumn = column;
			}
		}
	}
	
	@Override
	public void mouseClicked(MouseEvent e) {
		// A click on a row that is outside the selection first selects that row alone, so the
		// event acts on it; a click inside a multi-selection keeps the whole selection. Every view
		// row is mapped through the model wrappers to the model of the table's own type.
		if (e.getSource() instanceof JTable) {
			JTable clickedTable = (JTable)e.getSource();
			//Force selection of the entry under mouse when it is not in the selection
			Point p = e.getPoint();
			int row = clickedTable.rowAtPoint(p);
			//Click outside of any row
			if (row < 0) return;
			if (!clickedTable.getSelectionModel().isSelectedIndex(row)) clickedTable.setRowSelectionInterval(row, row);
			//Get selected rows in clicked table
			int[] selRows = clickedTable.getSelectedRows();
			//Local variables
			DicomRecord selObject = null;
			ArrayList<Patient> patients = new ArrayList<Patient>();
			ArrayList<Study2> studies = new ArrayList<Study2>();
			ArrayList<SeriesNode> series = new ArrayList<SeriesNode>();
			ArrayList<DicomRecord> instances = new ArrayList<DicomRecord>();
			//Collect selected object
			if (clickedTable instanceof PatientStudyTable) {
				int selRow = TableModelWrapperUtils.getActualRowAt(clickedTable.getModel(), row, StudyTableModel.class);
				// The clicked row's record becomes selObject; the loop below gathers every
				// selected record into the list for its type.
				selObject = dataModel.getItemAt(selRow);
			}
			else if (clickedTable instanceof StudyTable) {
				int selRow = TableModelWrapperUtils.getActualRowAt(clickedTable.getModel(), row, WorklistTableModel.class);
				selObject = ((StudyTable)clickedTable).getTableModel().getStudy(selRow);
			}
			else if (clickedTable instanceof SeriesTable) {
				int selRow = TableModelWrapperUtils.getActualRowAt(clickedTable.getModel(), row, SeriesTableModel.class);
				selObject = ((SeriesTable)clickedTable).getSeriesModel().getSeries(selRow);
			}
			else if (clickedTable instanceof ItemTable) {
				int selRow = TableModelWrapperUtils.getActualRowAt(clickedTable.getModel(), row, ChildRow.class);
				selObject = ((ItemTable)clickedTable).getChildModel().getChildAt(selRow);
			}
			//Collect selected rows in clicked table
			for (int i=0; i<selRows.length; i++) {
				int selRow;
				if (clickedTable instanceof PatientStudyTable) {
					selRow = TableModelWrapperUtils.getActualRowAt(clickedTable.getModel(), selRows[i], StudyTableModel.class);
					// At patient level the selected rows fill patients; at study level they fill
					// studies. Each record is cast to the type of its level.
					if (dataModel.getLevel() == 0) patients.add((Patient)dataModel.getItemAt(selRow));
					else if (dataModel.getLevel() == 1) studies.add((Study2)dataModel.getItemAt(selRow));
				}
				else if (clickedTable instanceof StudyTable) {
					selRow = TableModelWrapperUtils.getActualRowAt(clickedTable.getModel(), selRows[i], WorklistTableModel.class);
					studies.add(((StudyTable)clickedTable).getTableModel().getStudy(selRow));
				}
				else if (clickedTable instanceof SeriesTable) {
					selRow = TableModelWrapperUtils.getActualRowAt(clickedTable.getModel(), selRows[i], SeriesTableModel.class);
					series.add(((SeriesTable)clickedTable).getSeriesModel().getSeries(selRow));
				}
				else if (clickedTable instanceof ItemTable) {
					selRow = TableModelWrapperUtils.getActualRowAt(clickedTable.getModel(), selRows[i], ChildRow.class);
					instances.add(((ItemTable)clickedTable).getChildModel().getChildAt(selRow));
				}
			}
			//Fire double click and right click events
			if (selObject instanceof Patient && e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) fireDoubleClickedPatient(e, (Patient)selObject, patients);
			else if (selObject instanceof Patient && e.getClickCount() == 1 && SwingUtilities.isRightMouseButton(e)) fireRightClickedPatient(e, (Patient)selObject, patients);
			else if (selObject instanceof Study2 && e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) fireDoubleClickedStudy(e, (Study2)selObject, studies);
			else if (selObject instanceof Study2 && e.getClickCount() == 1 && SwingUtilities.isRightMouseButton(e)) fireRightClickedStudy(e, (Study2)selObject, studies);
			else if (selObject instanceof SeriesNode && e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) fireDoubleClickedSeries(e, (SeriesNode)selObject, series);
			else if (selObject instanceof SeriesNode && e.getClickCount() == 1 && SwingUtilities.isRightMouseButton(e)) fireRightClickedSeries(e, (SeriesNode)selObject, series);
			else if (selObject instanceof DicomRecord && e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) fireDoubleClickedInstance(e, selObject, instances);
			else if (selObject instanceof DicomRecord && e.getClickCount() == 1 && SwingUtilities.isRightMouseButton(e)) fireRightClickedInstance(e, selObject, instances);
		}
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		//do nothing
	}

	@Override
	public void mouseExited(MouseEvent e) {
		//do nothing
	}

	@Override
	public void mousePressed(MouseEvent e) {
		//do nothing
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		//do nothing
	}
	
	@Override
	public void treeCollapsed(TreeExpansionEvent e) {
		//do nothing
	}

	@Override
	public void treeExpanded(TreeExpansionEvent e) {
		// For top-level rows the last path element is an Integer view row, which is mapped to a
		// model row before lookup; other path elements and other record types fire nothing.
		Object last = e.getPath().getLastPathComponent();
		if (last instanceof Integer) {
			Integer i = (Integer)last;
			int genuineRow = TableModelWrapperUtils.getActualRowAt(getModel(), i, StudyTableModel.class);
			DicomRecord dirRec = getDataModel().getItemAt(genuineRow);
			if (dirRec instanceof Patient) fireExpandedPatient((Patient)dirRec);
			else if (dirRec instanceof Study2) fireExpandedStudy((Study2)dirRec);
		}
	}

	
	/**
	 * Scrolls a rectangle of a nested component into view inside the main viewport of the hierarchical table.
	 * @param component nested component the rectangle belongs to
	 * @param r rectangle in the component's coordinates
	 */
	public static void scrollComponentToVisible(Component component, Rectangle r) {
		// Starts from the component's offset in its parent and adds each ancestor's position until
		// it reaches the viewport marked with the main-viewport client property. Example: a
		// component at (5,10) inside a panel at (0,200) moves r by (5,210).
		int x = component.getX();
		int y = component.getY();
		Container parent = component.getParent();
		while (parent != null && (!(parent instanceof JViewport) || ((JViewport)parent).getClientProperty("HierarchicalTable.mainViewport") == null)) {
			Rectangle bounds = parent.getBounds();
			x += bounds.x;
			y += bounds.y;
			parent = parent.getParent();
		}
		// Without a marked viewport nothing scrolls. The rectangle is shifted only for the call
		// and shifted back after, so the caller's r is unchanged on return.
		if (parent != null) {
			r.x += x; r.y += y;
			((JComponent)parent).scrollRectToVisible(r);
			r.x -= x; r.y -= y;
		}
	}
	
	@Override
	public void onTreeChanged(DicomTree sender) {
		//Close all nodes if the underlying tree changes
		collapseAllRows();
	}

	@Override
	public void onPatientChanged(DicomTree sender, Patient patient) {
		//do nothing
		
	}

	@Override
	public void onStudyChanged(DicomTree sender, Study2 study) {
		//do nothing
		
	}

	@Override
	public void onStateChanged(final DicomTree sender) {
		// Tree state changes may arrive off the event thread, so the spinner update is moved onto
		// it.
		SwingUtils.runOnEventThread(new Runnable() {
			@Override
			public void run() {
				refreshProgress();
			}
		}, false);
	}

	/**
	 * Casts the table to PatientStudyTable, so it works only on this table. It keeps an
	 * EmptyBorder with left and right insets of 6, replaces any other border with the shared
	 * padding, and sets the wait icon for a locked patient or study and the level icon otherwise.
	 */
	public static class IconCellRenderer extends DefaultTableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			PatientStudyTable t = (PatientStudyTable)table;
			JLabel label = (JLabel)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			//Paddings
			Border existingBorder = label.getBorder();
			if (existingBorder instanceof EmptyBorder) {
				Insets ins = ((EmptyBorder)existingBorder).getBorderInsets();
				if (ins.left != 6 || ins.right != 6) label.setBorder(PaddedTableCellRenderer.padding);
			}
			else label.setBorder(PaddedTableCellRenderer.padding);
			//End paddings
			if (column == 0) {
				if (t.getDataModel().getLevel() == 0) {
					int rowPatient = TableModelWrapperUtils.getActualRowAt(table.getModel(), row, StudyTableModel.class);
					Patient pat = (Patient)t.getDataModel().getItemAt(rowPatient);
					if (pat != null) {
						if (pat.isLocked()) label.setIcon(PatientStudyTable.waitIcon);
						else label.setIcon(PatientStudyTable.patientIcon);
					}
					return label;
				}
				else if (t.getDataModel().getLevel() == 1) {
					int rowStudy = TableModelWrapperUtils.getActualRowAt(table.getModel(), row, StudyTableModel.class);
					Study2 study = (Study2)t.getDataModel().getItemAt(rowStudy);
					if (study != null) {
						if (study.isLocked()) label.setIcon(PatientStudyTable.waitIcon);
						else label.setIcon(PatientStudyTable.studyIcon);
					}
					return label;
				}
			} else if (column == 12 & t.getDataModel().getLevel() == 1) {
				// Study status column in study level
			}
			return label;
		}
	}

	@Override
	protected void processMouseEvent(MouseEvent e) {
		// The flag is set only for a plain left press, without Shift or Control, and is cleared in
		// finally even if the superclass throws, so isCellSelected behaves normally outside this
		// call.
		selectingByMouse = (e.getID() == MouseEvent.MOUSE_PRESSED
			&& SwingUtilities.isLeftMouseButton(e)
			&& !e.isShiftDown()
			&& !e.isControlDown());
		try {
			super.processMouseEvent(e);
		} finally {
			selectingByMouse = false;
		}
	}

	@Override
	public boolean isCellSelected(int rowIndex, int columnIndex) {
		// During a plain left press, a press on an unselected cell first clears the selection, and
		// every cell then reports selected, so the superclass handles the press as if it landed on
		// a selected cell. At all other times the superclass answer is returned.
		boolean selected = super.isCellSelected(rowIndex, columnIndex);
		if (selectingByMouse) {
			if (!selected) {
				clearSelection();
			}
			return true;
		}
		return selected;
	}
}
