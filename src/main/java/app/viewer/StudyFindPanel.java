/*
 * Builds the study search window: a strip of summary buttons, each opening a popup with the real
 * input controls, a results tree fed from the application pipeline, and a worklist table over the
 * shared registry, the last two hosted as dockable frames. Form state moves through two paths:
 * readForm copies every control into a StudyFilter, and fillForm pushes a filter back into the
 * controls with their listeners muted and then refreshes the captions through updateSummaryLabels.
 * submitSearch sends a search either by rewriting the live filter of the results model (push mode)
 * or by scheduling a new filter on the panel manager (query mode). In query mode, scheduler
 * callbacks set the searchBusy and autoRefreshing flags, which updateEnabledState turns into
 * enabled or disabled controls, and onStudySelected may copy result studies into the registry. The
 * constructor fixes the setup order, and the AE-title lists are loaded later from the first
 * doLayout.
 */
package app.viewer;

import com.jidesoft.docking.DockableFrame;
import com.jidesoft.docking.DockableHolderPanel;
import com.jidesoft.docking.DockingManager;
import com.jidesoft.grid.TableModelWrapperUtils;
import com.jidesoft.grid.TableUtils;
import com.jidesoft.popup.JidePopup;
import com.jidesoft.swing.DefaultOverlayable;
import com.jidesoft.swing.JideTabbedPane;
import com.kitfox.svg.app.beans.SVGIcon;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.frames.PurgeCriteriaDialog;
import it.drarivo.imageviewer.listeners.MessageListener;
import it.drarivo.imageviewer.widgets.ImageTabColorProvider;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * @class StudyFindPanel
 *
 * Find panel: search filter fields, patient/study results tree and the
 * worklist, hosted in dockable frames.
 */
@SuppressWarnings("serial")
public class StudyFindPanel extends DockableHolderPanel
                            implements StudyEventListener, SelectionHandler, StudyMenuListener {

	/**
	 * Six window widths, paired by index with the six entries of WINDOW_HEIGHTS, so entry 2 gives
	 * 1280 by 800 and entry 5 gives 2300 by 1400. The pairing holds only while both arrays keep
	 * the same length.
	 */
	public static final int WINDOW_WIDTHS[] = { 1100, 1100, 1280, 1600, 1900, 2300 };
	public static final int WINDOW_HEIGHTS[] = { 720, 720, 800, 950, 1050, 1400 };

	/**
	 * Owning application object. The panel reaches the panel manager through it to schedule,
	 * cancel and register listeners, and passes it to both menu controllers, the action notifier
	 * and the purge dialog.
	 */
	private ImageViewer viewer = null;

	/**
	 * Caption used as the title of the dialog that showInDialog builds.
	 */
	private String title;

	/**
	 * Shared actions. filterAction is installed both on the Filter button and on the Enter binding
	 * made by bindFilterKey, so both routes end in submitSearch. clearFilterAction drives the
	 * Clear button.
	 */
	private ClearFilterAction clearFilterAction;
	private FilterAction filterAction;

	/**
	 * In push mode, submitSearch and clearFilter rewrite in place the filter held by this table's
	 * data model, instead of scheduling a new query.
	 */
	public PatientStudyTable resultsTable;		// elements tree: patient---study--series--objects
	/**
	 * Menu controller over resultsTable. The load and copy buttons and the key-images and
	 * fresh-copy boxes act on the results through it.
	 */
	private StudyMenuController resultsController;

	/**
	 * Frame that wraps findPanel. initDocking creates it and adds it to the docking manager only
	 * when ViewerSettings.enableFind is set.
	 */
	private DockableFrame findFrame;
	/**
	 * Set by the first doLayout, so the AE-title load starts once, on the first layout pass only.
	 */
	private boolean layoutInitialized;

	/**
	 * One movable popup per summary button, each holding that criterion's input panel. initPopups
	 * builds them after initComponents has made the panels, and each show method treats its popup
	 * as a toggle.
	 */
	private JidePopup namePopup;
	private JidePopup idPopup;
	private JidePopup birthdatePopup;
	private JidePopup descriptionPopup;
	private JidePopup studyDatePopup;
	private JidePopup statusPopup;
	private JidePopup refPhysPopup;
	private JidePopup modalityPopup;
	private JidePopup accessionPopup;
	private JidePopup institutionPopup;
	private JidePopup callingAEPopup;
	private JidePopup calledAEPopup;
	private JidePopup searchOptionsPopup;

	/**
	 * Worklist view over the registry from AppState. The move, remove and clear buttons edit its
	 * study list directly.
	 */
	private WorklistPanel worklistTable;			// loaded studies table
	/**
	 * Controller behind the worklist load actions and the split button's menu item. The key-images
	 * and fresh-copy handlers also set options on it.
	 */
	private WorklistMenuController worklistController;

	/**
	 * Frame that wraps worklistPanel. It is added only when the worklist preference reports the
	 * worklist as enabled.
	 */
	private DockableFrame worklistFrame;

	/**
	 * Built lazily by showInDialog and reused while the owner stays on the same screen.
	 * onSelectionPressed can dispose it without clearing this field.
	 */
	private JDialog dialog;
	/**
	 * Viewer frame that owned the last dialog. Its screen index decides whether showInDialog
	 * rebuilds, and its window is the fallback parent for the query-all warning in submitSearch.
	 */
	private ViewerFrame ownerWindow;

	/**
	 * Set by the task's reportProgress callback and cleared by reportFailure, both registered in
	 * query mode. It is one of the two inputs of updateEnabledState.
	 */
	private boolean searchBusy;

	/**
	 * True while onProgress reports a positive value. It is the other input of updateEnabledState,
	 * and it switches the options popup between the refresh-setting controls and the
	 * refreshing-status controls.
	 */
	private boolean autoRefreshing;

	/**
	 * Strict yyyy.MM.dd parser shared by all four date combos. With leniency off, a typed month of
	 * 13 or day of 32 is rejected instead of rolling over into the next year or month.
	 */
	private java.text.SimpleDateFormat dateFormat;

	/**
	 * Margins for the summary buttons. shortInsets is for a bare caption; longInsets is for a
	 * filled caption and leaves room on the right for the overlaid reset icon. initComponents
	 * replaces both values set in the constructor.
	 */
	private Insets shortInsets;
	private Insets longInsets;

	/**
	 * Single cancel icon assigned to every reset label. It must exist before initComponents runs.
	 */
	private SVGIcon resetIcon;

	private javax.swing.JTextField accessionField;
	private javax.swing.JLabel accessionLabel;
	private javax.swing.JComboBox accessionMatchCombo;
	private javax.swing.JCheckBox autoCloseCheck;
	private javax.swing.JLabel autoRefreshLabel;
	private javax.swing.JLabel secondsLabel;
	private com.jidesoft.swing.JideButton stopRefreshButton;
	private javax.swing.JLabel refreshCountLabel;
	/**
	 * Package-private, like callingAECombo and filterCombo, so other classes in app.viewer can
	 * reach them. Both AE combos start empty and are filled later by loadCallingAETitles and
	 * loadCalledAETitles.
	 */
	javax.swing.JComboBox calledAECombo;
	private javax.swing.JLabel calledAELabel;
	javax.swing.JComboBox callingAECombo;
	private javax.swing.JLabel callingAELabel;
	private javax.swing.JCheckBox autoCopyNewOnlyCheck;
	private javax.swing.JCheckBox autoCopyCheck;
	private javax.swing.JButton deleteFilterButton;
	private javax.swing.JButton accessionButton;
	private javax.swing.JPanel accessionPanel;
	private javax.swing.JLabel accessionResetLabel;
	private javax.swing.JPanel criteriaPanel;
	private javax.swing.JButton calledAEButton;
	private javax.swing.JPanel calledAEPanel;
	private javax.swing.JLabel calledAEResetLabel;
	private javax.swing.JButton callingAEButton;
	private javax.swing.JPanel callingAEPanel;
	private javax.swing.JLabel callingAEResetLabel;
	private javax.swing.JButton institutionButton;
	private javax.swing.JPanel institutionPanel;
	private javax.swing.JLabel institutionResetLabel;
	private javax.swing.JButton modalityButton;
	private javax.swing.JPanel modalityPanel;
	private javax.swing.JLabel modalityResetLabel;
	private javax.swing.JLabel filterNameLabel;
	private javax.swing.JButton birthdateButton;
	private javax.swing.JPanel birthdatePanel;
	private javax.swing.JLabel birthdateResetLabel;
	private javax.swing.JButton idButton;
	private javax.swing.JPanel idPanel;
	private javax.swing.JLabel idResetLabel;
	private javax.swing.JButton nameButton;
	private javax.swing.JPanel namePanel;
	private javax.swing.JLabel nameResetLabel;
	private javax.swing.JButton refPhysButton;
	private javax.swing.JPanel refPhysPanel;
	private javax.swing.JLabel refPhysResetLabel;
	private javax.swing.JButton searchOptionsButton;
	private javax.swing.JPanel optionsPanel;
	private javax.swing.JButton studyDateButton;
	private javax.swing.JPanel studyDatePanel;
	private javax.swing.JLabel studyDateResetLabel;
	private javax.swing.JButton descriptionButton;
	private javax.swing.JPanel descriptionPanel;
	private javax.swing.JLabel descriptionResetLabel;
	private javax.swing.JButton statusButton;
	private javax.swing.JPanel statusPanel;
	private javax.swing.JLabel statusResetLabel;
	private javax.swing.JPanel loadOptionsPanel;
	private javax.swing.JButton clearFilterButton;
	private com.jidesoft.swing.JideButton copyAllButton;
	private com.jidesoft.swing.JideButton copySelButton;
	private javax.swing.JButton filterButton;
	private javax.swing.JPanel filterToolbar;
	private com.jidesoft.swing.JideButton loadSelButton;
	private javax.swing.JPanel findPanel;
	private javax.swing.JPanel findTreePanel;
	private javax.swing.JPanel treeContainer;
	private javax.swing.JLabel treeHeaderLabel;
	private javax.swing.JTextField institutionField;
	private javax.swing.JLabel institutionLabel;
	private javax.swing.JComboBox institutionMatchCombo;
	private javax.swing.JCheckBox loadFreshCheck;
	private javax.swing.JCheckBox keyImagesCheck;
	private javax.swing.JComboBox modalityCombo;
	private javax.swing.JLabel modalityLabel;
	private com.jidesoft.combobox.DateExComboBox birthdateFromCombo;
	private javax.swing.JLabel fromLabel;
	private javax.swing.JLabel birthdateLabel;
	private com.jidesoft.swing.JideButton birthdateResetButton;
	private com.jidesoft.combobox.DateExComboBox birthdateToCombo;
	private javax.swing.JLabel toLabel;
	private javax.swing.JTextField idField;
	private javax.swing.JLabel idLabel;
	private javax.swing.JComboBox idMatchCombo;
	private javax.swing.JTextField nameField;
	private javax.swing.JLabel nameLabel;
	private javax.swing.JComboBox nameMatchCombo;
	/**
	 * Lists the names of the saved filters from ViewerSettings. A user selection loads that filter
	 * into the form through onFilterSelected.
	 */
	javax.swing.JComboBox filterCombo;
	private javax.swing.JTextField refPhysField;
	private javax.swing.JLabel refPhysLabel;
	private javax.swing.JComboBox refPhysMatchCombo;
	private javax.swing.JCheckBox autoRefreshCheck;
	private javax.swing.JLabel autoRefreshSecondsLabel;
	/**
	 * Long-valued spinner holding the auto-refresh interval in seconds. readForm casts its value
	 * to Long, so the model and every setValue call must keep using Long.
	 */
	private javax.swing.JSpinner refreshSpinner;
	private javax.swing.JButton saveFilterButton;
	private javax.swing.JLabel searchFieldsLabel;
	private javax.swing.JSeparator searchSeparator;
	/**
	 * Tristate status boxes. State 2 on all six is what updateSummaryLabels shows as "no status
	 * criterion", and it is what clearStatusFlags restores.
	 */
	private com.jidesoft.swing.TristateCheckBox dictatedCheck;
	private com.jidesoft.swing.TristateCheckBox readCheck;
	private com.jidesoft.swing.TristateCheckBox repCompleteCheck;
	private com.jidesoft.swing.TristateCheckBox repPresentCheck;
	private com.jidesoft.swing.TristateCheckBox transcribedCheck;
	private com.jidesoft.swing.TristateCheckBox verifiedCheck;
	private com.jidesoft.swing.JideToggleButton anyDateButton;
	/**
	 * Groups the Today, Last week, Last month and Any date toggles. An empty selection is how
	 * readForm recognises a hand-edited range (preset 4).
	 */
	private javax.swing.ButtonGroup dateButtonGroup;
	private com.jidesoft.combobox.DateExComboBox studyFromCombo;
	private javax.swing.JLabel studyFromLabel;
	private javax.swing.JLabel studyDateLabel;
	private com.jidesoft.swing.JideToggleButton lastMonthButton;
	private com.jidesoft.swing.JideToggleButton lastWeekButton;
	private com.jidesoft.combobox.DateExComboBox studyToCombo;
	private javax.swing.JLabel studyToLabel;
	private com.jidesoft.swing.JideToggleButton todayButton;
	private javax.swing.JTextField descriptionField;
	private javax.swing.JLabel descriptionLabel;
	private javax.swing.JComboBox descriptionMatchCombo;
	private javax.swing.JLabel studyStatusLabel;
	/**
	 * Tab 0 is patient root and tab 1 is study root. onTabChanged maps them to display modes 0 and
	 * 1 on resultsTable.
	 */
	private com.jidesoft.swing.JideTabbedPane sideTabs;
	private com.jidesoft.swing.JideButton clearWorklistButton;
	private javax.swing.JCheckBox freshWorklistCheck;
	private javax.swing.JCheckBox keyImagesWorklistCheck;
	/**
	 * Split button whose main action opens the worklist selection through worklistController. Its
	 * popup menu adds a second entry, built in initComponents.
	 */
	private com.jidesoft.swing.JideSplitButton loadSelSplitButton;
	private javax.swing.JButton moveDownButton;
	private javax.swing.JButton moveUpButton;
	private javax.swing.JCheckBox prefetchCheck;
	private com.jidesoft.swing.JideButton purgeButton;
	private com.jidesoft.swing.JideButton removeButton;
	private javax.swing.JPanel worklistButtonPanel;
	private javax.swing.JPanel worklistPanel;
	private javax.swing.JPanel worklistSidePanel;

	public StudyFindPanel(ImageViewer viewer, String title) {
		// The panel starts with no dialog, no frames and both activity flags off.
		// updateEnabledState later derives control enabling from the two flags.
		this.layoutInitialized = false;
		this.autoRefreshing = false;
		this.dialog = null;
		this.ownerWindow = null;
		this.worklistTable = null;
		this.findFrame =  null;
		this.worklistController = null;
		this.worklistFrame = null;
		this.viewer = viewer;
		this.title = title;
		this.searchBusy = false;

		// Provisional margins only. initComponents overwrites both from the name button's actual
		// margin.
		this.shortInsets = new Insets(2,14,2,14);
		this.longInsets = new Insets(2,14,2,40);
		// Non-lenient parsing makes a mistyped date fail to parse, instead of silently landing on
		// a different day.
		this.dateFormat = new java.text.SimpleDateFormat("yyyy.MM.dd");
		this.dateFormat.setLenient(false);

		// Both actions must exist before initComponents, which installs them on the Filter and
		// Clear buttons.
		this.filterAction = new FilterAction();
		this.clearFilterAction = new ClearFilterAction();

		// Name of the filter marked as selected in settings, or null when none is. It picks the
		// entry in filterCombo, and the same filter object becomes the initial form contents
		// further down.
		String selectedFilter = null;
		StudyFilter view = ViewerSettings.getInstance().getSelectedViewSeries();
		if (view != null)
			selectedFilter = view.getFilterName();

		// Order matters here. initComponents gives resetIcon to every reset label and wraps
		// resultsTable and worklistTable in scroll panes, so the icon and both tables must exist
		// before it runs.
		initResetIcon();
		initTables();
		initWorklist();
		initComponents();
		// resetDates and selectFilter work on combos that initComponents has just created.
		resetDates();
		selectFilter(selectedFilter);
		// initPopups moves the criterion panels into popups and must come before fillForm. The
		// preset handlers that fillForm calls end with studyDatePopup.hidePopup(), which would
		// fail on a null popup.
		initPopups();
		// Needs findPanel and worklistPanel from initComponents. It also restores the saved
		// docking layout and column preferences.
		initDocking();

		if (view == null) {						// blank filter?
			// With no saved selection, the form starts from an empty filter with preset 1.
			// fillForm then selects Last week and sets the study dates to the seven days before
			// now.
			view = new StudyFilter();
			view.setDatePreset(1);
		}
		fillForm(view);

		// Needs filterToolbar, so it runs only after initComponents.
		bindFilterKey();

		// In query mode a search runs as a scheduled task. reportProgress marks the panel busy and
		// reportFailure marks it idle, both through updateEnabledState, and the panel registers
		// itself as a listener on the panel manager.
		if (Settings.getInstance().pushMode.equalsIgnoreCase("query")) {
			this.viewer.getPanelManager().getTask().addProgressListener(
					new MessageListener() {
						@Override
						public void reportProgress(String msg) {
							startSearch();
						}
						@Override
						public void reportFailure(String msg) {
							endSearch();
						}
					}
			);
			this.viewer.getPanelManager().addListener(this);
		}
	}

	/**
	 * Lays out as usual, then on the first pass only starts the AE-title load on its own thread.
	 * Later layouts skip the load because layoutInitialized stays true.
	 */
	@Override
	public void doLayout() {

		super.doLayout();

		if (!this.layoutInitialized) {
			this.loadAETitlesAsync();
			this.layoutInitialized = true;
		}
	}

	/**
	 * Loads Cancel.svg at the square button size used across this panel. The one instance is
	 * shared by all reset labels.
	 */
	private void initResetIcon() {
		resetIcon = SwingUtils.loadSvgIcon("Cancel.svg");
		resetIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
	}

	/**
	 * Configures the manager and builds both frames. Between beginLoadLayoutData and the layout
	 * load, it replaces any existing frames with those that settings enable. The saved layout and
	 * column preferences are applied next. Any Throwable from either, such as a failed layout read
	 * or a null preference string, is printed, and the docking manager falls back to its default
	 * layout.
	 */
	private void initDocking() {

		configureDocking(getDockingManager());

		this.findFrame = createFindFrame(this.findPanel);
		this.worklistFrame = createWorklistFrame(this.worklistPanel);

		getDockingManager().beginLoadLayoutData();
		getDockingManager().removeAllFrames();

		if (ViewerSettings.getInstance().enableFind)
			getDockingManager().addFrame(this.findFrame);
		if (ViewerSettings.getInstance().getWorklistPrefs().getWorklistEnabled())
			getDockingManager().addFrame(this.worklistFrame);

		try {
			this.restoreLayout(ClientSettings.getInstance().getPatientsStudiesPanelData());	// throws exception
			// Runs only after restoreLayout succeeded, so a layout failure also skips the saved
			// column preferences.
			this.restoreTablePreferences(ClientSettings.getInstance().getFindTablePrefsDescr(),
										 ClientSettings.getInstance().getWLTablePrefsDescr());
		}
		catch (Throwable x) {
			x.printStackTrace();
			getDockingManager().resetToDefault();
		}
	}

	/**
	 * Maps Enter to filterAction with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so the key works while
	 * focus is on any control inside filterToolbar, not only on the toolbar itself. The criterion
	 * fields sit in separate popups, not in the toolbar, and handle Enter through their own action
	 * listeners.
	 */
	private void bindFilterKey() {

		ActionMap actions = null;
		InputMap keys = null;

		keys = this.filterToolbar.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		keys.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "filterActionID");

		actions = this.filterToolbar.getActionMap();
		actions.put("filterActionID", this.filterAction);
	}

	/**
	 * Any positive progress value means auto-refresh is running; that value is shown as seconds.
	 * The method swaps the refresh-setting controls for the status label, counter and stop button,
	 * writes the value into the counter and the search-options caption, then re-derives form
	 * enabling. With progress 45, the button shows the searchOptions caption, " [", the
	 * autoRefreshingLabel text and " 45 s]". With 0 it returns to the plain caption.
	 */
	@Override
	public void onProgress(TaskScheduler source, long progress) {

		this.autoRefreshing = (progress > 0);

		this.autoRefreshLabel.setVisible(this.autoRefreshing);
		this.refreshCountLabel.setVisible(this.autoRefreshing);
		this.secondsLabel.setVisible(this.autoRefreshing);
		this.stopRefreshButton.setVisible(this.autoRefreshing);
		this.autoRefreshCheck.setVisible(!this.autoRefreshing);
		this.refreshSpinner.setVisible(!this.autoRefreshing);
		this.autoRefreshSecondsLabel.setVisible(!this.autoRefreshing);

		this.refreshCountLabel.setText(""+progress);
		
		if (this.autoRefreshing) {
			String menu = Messages.getPrimaryLogger().getText("findFilter.searchOptions");
			menu += " [";
			menu += Messages.getPrimaryLogger().getText("findFrame.autoRefreshingLabel");
			menu += " " + progress + " s]";
			this.searchOptionsButton.setText(menu);
		} else {
			this.searchOptionsButton.setText(Messages.getPrimaryLogger().getText("findFilter.searchOptions"));
		}

		updateEnabledState();
	}

	/**
	 * Hands the work to SwingUtils.runOnEventThread, because the result table and its model are
	 * Swing state. Nothing happens unless the filter asks for auto-copy. Each view row is mapped
	 * through TableModelWrapperUtils.getActualRowAt, because the table can wrap StudyTableModel in
	 * sorting or filtering layers while getItemAt expects the model's own row.
	 */
	@Override
	public void onStudySelected(final TaskScheduler source, final StudyFilter filter) {

		SwingUtils.runOnEventThread(new Runnable() {
			@Override
			public void run() {
				if (!filter.getAutoCopyResults())
					return;

				StudyTableModel directory = resultsTable.getDataModel();

				if (directory.getLevel() == 1) {		// studies level?
					// Each top-level row is a study here. With rows A and B and new-only set, a
					// first call copies both and marks their UIDs. A later call with rows A, B and
					// C copies only C.
					for (int i = 0; i < directory.getRowCount(); i++) {
						Study2 study =
								(Study2)directory.getItemAt(
										TableModelWrapperUtils.getActualRowAt(
												resultsTable.getModel(), i,
												StudyTableModel.class));
						if (study != null) {

							// The same copy rule applies in both branches. A study is skipped when
							// new-only is on and source already holds its UID. Otherwise it goes
							// to the registry, unless the worklist purge policy equals 1 and the
							// worklist filter accepts the study.
							if (filter.getAutoCopyResults()) {
								boolean load = true;

								if (filter.getAutoCopyNewOnly()) {
									if (source.hasKey(study.getStudyInstanceUid()))
										load = false;		// not new
								}
								if (load) {			// to download this object?
									WorkflowFilter flt = ViewerSettings.getInstance().getWorklistPrefs().getFilter();

									if (ViewerSettings.getInstance().getWorklistPrefs().getPurgePolicy() != 1
									||  flt == null
									||	!flt.accepts(study)) {
										AppState.getInstance().getRegistry().add(study);
									}
								}
							}
							// The UID is marked whether or not the study was copied. With new-only
							// on, a study that this source has seen once is never auto-copied by
							// it again.
							source.markKey(study.getStudyInstanceUid());
						}
					}
				}
				else if (directory.getLevel() == 0) {	// patients level?
					// Rows are patients here. Each patient's STUDY children, gathered with
					// childrenOfType, go through the same copy-and-mark rule as the study branch.
					// A level other than 0 or 1 copies nothing.
					for (int i = 0; i < directory.getRowCount(); i++) {
						Patient patient =
								(Patient)directory.getItemAt(
										TableModelWrapperUtils.getActualRowAt(
												resultsTable.getModel(), i,
												StudyTableModel.class));
						java.util.Vector children = patient.childrenOfType("STUDY", true, null);

						for (int c = 0; c < children.size(); c++) {
							Study2 study = (Study2)children.get(c);

							if (filter.getAutoCopyResults()) {
								boolean load = true;

								if (filter.getAutoCopyNewOnly()) {
									if (source.hasKey(study.getStudyInstanceUid()))
										load = false;		// not new
								}
								if (load) {			// to download this object?
									WorkflowFilter flt = ViewerSettings.getInstance().getWorklistPrefs().getFilter();

									if (ViewerSettings.getInstance().getWorklistPrefs().getPurgePolicy() != 1
									||  flt == null
									||	!flt.accepts(study)) {
										AppState.getInstance().getRegistry().add(study);
									}
								}
							}
							source.markKey(study.getStudyInstanceUid());
						}
					}
				}
			}}, false);
	}

	/**
	 * Selection notifications need no response here. Only presses and double clicks act, and they
	 * go through onSelectionPressed.
	 */
	@Override
	public void selectPatient(Patient patient) { }

	@Override
	public void selectStudy(Study2 study) { }

	@Override
	public void selectSeries(SeriesNode series) { }

	/**
	 * A press on a row at any level, whether patient, study, series or object, ends in
	 * onSelectionPressed, which can close the dialog when auto-close is ticked.
	 */
	@Override
	public void onPatientPressed(MouseEvent source, Patient patient, ArrayList<Patient> selection) {
		onSelectionPressed();
	}

	@Override
	public void onStudyPressed(MouseEvent source, Study2 study, ArrayList<Study2> selection) {
		onSelectionPressed();
	}

	@Override
	public void onSeriesPressed(MouseEvent source, SeriesNode series, ArrayList<SeriesNode> selection) {
		onSelectionPressed();
	}

	@Override
	public void onObjectPressed(MouseEvent source, DicomRecord object, ArrayList<DicomRecord> selection) {
		onSelectionPressed();
	}

	/**
	 * Releases and right clicks are ignored; presses already did the work.
	 */
	@Override
	public void onPatientReleased(MouseEvent source, Patient patient, ArrayList<Patient> selection) { }

	@Override
	public void onStudyReleased(MouseEvent source, Study2 study, ArrayList<Study2> selection) { }

	@Override
	public void onSeriesReleased(MouseEvent source, SeriesNode series, ArrayList<SeriesNode> selection) { }

	@Override
	public void onObjectReleased(MouseEvent source, DicomRecord object, ArrayList<DicomRecord> selection) { }

	/**
	 * A double click is handled like a press.
	 */
	@Override
	public void onDoubleClick(MouseEvent source, Study2 study, ArrayList<Study2> selection) {
		onSelectionPressed();
	}

	@Override
	public void onRightClick(MouseEvent source, Study2 study, ArrayList<Study2> selection) { }

	public JDialog getDialog() {
		return this.dialog;
	}

	/**
	 * Returns a dialog hosting this panel for the given owner, building it only when needed.
	 */
	public JDialog showInDialog(ViewerFrame owner) {

		// Rebuilds when there is no dialog yet, no recorded owner, or the owner is on a different
		// screen index. Otherwise the existing dialog is returned unchanged, even one disposed
		// earlier, since a disposed JDialog can be shown again.
		if (this.dialog == null
		||	this.ownerWindow == null
		||	this.ownerWindow.getScreenIndex() != owner.getScreenIndex()) {

			// The old dialog goes before this panel is placed into the new one. A Swing component
			// has only one parent, so adding it to mainPane takes it out of the old content pane
			// anyway.
			if (this.dialog != null)
				this.dialog.dispose();
			// Non-modal (third argument false), so the owner window stays usable while the dialog
			// is open.
			this.dialog = new JDialog(owner.getWindow(), this.title, false);
			this.ownerWindow = owner;

			this.dialog.setTitle(this.title);
			// Starts from the stored size. The resize listener below calls setSize with each new
			// size on the Dimension returned by the same getter.
			this.dialog.setSize(ClientSettings.getInstance().getPatientsStudiesDlgSize());
			this.dialog.setLayout(new BorderLayout());

			JPanel mainPane = new JPanel();
			mainPane.setLayout(new BorderLayout());
			mainPane.add(this, BorderLayout.CENTER);

			this.dialog.getContentPane().add(mainPane, BorderLayout.CENTER);
			this.dialog.validate();

			SwingUtils.wrapWithWaitLayer(this.dialog);

			// set <find> as default button on patient/studies dialog
			//
			if (ViewerSettings.getInstance().enableFind) {
				this.dialog.getRootPane().setDefaultButton(this.filterButton);
			}

			this.dialog.addComponentListener(new ComponentAdapter() {
				@Override
				public void componentResized(ComponentEvent e) {
					Dimension dim = e.getComponent().getSize();
					ClientSettings.getInstance().getPatientsStudiesDlgSize().setSize(dim);
				}
			});
			// Centred over the owner only when the dialog is created, so later calls keep wherever
			// the user moved it.
			this.dialog.setLocationRelativeTo(this.dialog.getOwner());
		}
		return this.dialog;
	}

	/**
	 * Sets the profile key under which the manager stores layouts, binary layout data, gripper,
	 * workspace and docking behaviour; the numeric options are passed through as given. The
	 * customizer runs for every tabbed pane the manager creates. It applies ImageTabColorProvider
	 * and top placement, and keeps the tab strip visible even when a pane holds a single tab.
	 */
	private void configureDocking(DockingManager mgr) {

		mgr.setProfileKey("PatientsStudiesDialog.DockingManager");

		// Called on getDockingManager(), which is the same manager initDocking passes in as mgr.
		getDockingManager().setXmlFormat(false);	// binary!

		mgr.setShowGripper(true);
		mgr.setShowWorkspace(true);
		mgr.setOutlineMode(3);
		mgr.setEasyTabDock(true);
		mgr.setAllowedDockSides(31);

		// The workspace takes a flexible layout constraint, accepts dockable frames, and paints an
		// opaque dark grey background.
		mgr.getWorkspace().setLayoutConstraint("flexible");
		mgr.getWorkspace().setAcceptDockableFrame(true);
		mgr.getWorkspace().setOpaque(true);
		mgr.getWorkspace().setBackground(Color.DARK_GRAY);

		mgr.setTabbedPaneCustomizer(new DockingManager.TabbedPaneCustomizer() {
			public void customize(JideTabbedPane tabbedPane) {
				tabbedPane.setTabColorProvider(new ImageTabColorProvider(tabbedPane));
				tabbedPane.setHideOneTab(false);
				tabbedPane.setTabPlacement(javax.swing.JTabbedPane.TOP);
			}
		});
	}

	/**
	 * Builds the find frame. It is fixed in place (neither floatable nor maximizable), has no
	 * title bar and uses the find icon. Its close action is always disabled, and it uses 400 by
	 * 400 for the docked, undocked and autohide states. Saved layouts refer to frames by the key
	 * string, so changing it drops the stored placement of this frame.
	 */
	private DockableFrame createFindFrame(JPanel content) {

		final DockableFrame frame = new DockableFrame("PatientsStudiesDialog.FindPanel.DockableFrame");
		frame.setFloatable(false);
		frame.setMaximizable(false);

		frame.setAvailableButtons(6);
		frame.setShowTitleBar(false);

		SVGIcon icon = SwingUtils.loadSvgIcon("Find.svg");
		icon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
		frame.setFrameIcon(icon);

		// The replacement action answers getValue from the original close action, so its name and
		// icon stay the same. It reports itself disabled and does nothing when performed, so the
		// frame cannot be closed from its close control.
		final Action closeAction =  frame.getCloseAction();
		frame.setCloseAction(new AbstractAction() {

			@Override
			public Object getValue(String key) {
				if (closeAction != null) {
					return closeAction.getValue(key);
				}
				return super.getValue(key);
			}

			@Override
			public void actionPerformed(ActionEvent e) {
			}

			@Override
			public boolean isEnabled() {
				return false;
			}
		});
		frame.setTitle(Messages.getPrimaryLogger().getText("findFrame.findTabTitle"));
		frame.setSideTitle(Messages.getPrimaryLogger().getText("findFrame.findTabTitle"));
		frame.setTabTitle(Messages.getPrimaryLogger().getText("findFrame.findTabTitle"));

		frame.getContentPane().add(content, BorderLayout.CENTER);
		// Initial mode, side and index are passed as raw numbers. Both frames use the same three
		// values, so they start out docked in the same place.
		frame.getContext().setInitMode(4);
		frame.getContext().setInitSide(16);
		frame.getContext().setInitIndex(0);

		frame.setDockedWidth(400);
		frame.setDockedHeight(400);
		frame.setUndockedBounds(new Rectangle(32, 32, 400, 400));

		frame.setAutohideWidth(400);
		frame.setAutohideHeight(400); // set the height when its in autohidden mode

		return frame;
	}

	/**
	 * Same construction as createFindFrame, with the worklist key, icon and titles. Keep the two
	 * in step when changing frame behaviour.
	 */
	private DockableFrame createWorklistFrame(JPanel content) {

		final DockableFrame frame = new DockableFrame("PatientsStudiesDialog.WorklistPanel.DockableFrame");

		frame.setAvailableButtons(6);
		frame.setShowTitleBar(false);

		frame.setFloatable(false);
		frame.setMaximizable(false);

		SVGIcon icon = SwingUtils.loadSvgIcon("Worklist.svg");
		icon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
		frame.setFrameIcon(icon);

		final Action closeAction =  frame.getCloseAction();
		frame.setCloseAction(new AbstractAction() {

			@Override
			public Object getValue(String key) {
				if (closeAction != null) {
					return closeAction.getValue(key);
				}
				return super.getValue(key);
			}

			@Override
			public void actionPerformed(ActionEvent e) {
			}

			@Override
			public boolean isEnabled() {
				return false;
			}
		});
		frame.setTitle(Messages.getPrimaryLogger().getText("findFrame.worklistTabTitle"));
		frame.setSideTitle(Messages.getPrimaryLogger().getText("findFrame.worklistTabTitle"));
		frame.setTabTitle(Messages.getPrimaryLogger().getText("findFrame.worklistTabTitle"));

		frame.getContentPane().add(content, BorderLayout.CENTER);
		frame.getContext().setInitMode(4);
		frame.getContext().setInitSide(16);
		frame.getContext().setInitIndex(0);

		frame.setDockedWidth(400);
		frame.setDockedHeight(400);
		frame.setUndockedBounds(new Rectangle(32, 32, 400, 400));

		frame.setAutohideWidth(400);
		frame.setAutohideHeight(400); // set the height when its in autohidden mode

		return frame;
	}

	/**
	 * A null layout means nothing was saved, so the default layout is used. Otherwise the stored
	 * bytes go to loadLayoutFrom. An IOException is printed and rethrown as a plain Exception,
	 * which initDocking catches to fall back to the default. Closing a ByteArrayInputStream has no
	 * effect, so the close on the success path only tidies up.
	 */
	public void restoreLayout(PatientsStudiesLayout prefsl) throws Exception {

		if (prefsl == null) {
			getDockingManager().resetToDefault();
		}
		else {
			try {
				ByteArrayInputStream is = new ByteArrayInputStream(prefsl.getData());
				getDockingManager().loadLayoutFrom(is);
				is.close();
			}
			catch(IOException x) {
				x.printStackTrace();

				throw(new Exception("Unable to load layout"));
			}
		}
	}

	/**
	 * Applies the saved column preference strings by name. An empty string leaves that table
	 * untouched. A string that setTablePreferenceByName rejects (returns false) falls back to the
	 * table's own column widths. A null string fails on isEmpty, and initDocking's catch handles
	 * that.
	 */
	public void restoreTablePreferences(String table1, String table2)
	{

		if (!table1.isEmpty())
			if (!TableUtils.setTablePreferenceByName(this.resultsTable, table1))
				this.resultsTable.applyColumnWidths();
		if (!table2.isEmpty())
			if (!TableUtils.setTablePreferenceByName(this.worklistTable, table2))
				this.worklistTable.setColumnWidths();
	}

	/**
	 * Snapshot of the docking layout for storage, the counterpart of restoreLayout. When saving
	 * fails, the layout carries null data.
	 */
	public PatientsStudiesLayout captureLayout()
	{
		PatientsStudiesLayout layout = new PatientsStudiesLayout();
		layout.setData(this.saveDockingLayout());	// get docking layout bytes

		return layout;
	}

	/**
	 * Reads the current column preference of a table through TableUtils by name, the getter that
	 * matches setTablePreferenceByName in restoreTablePreferences.
	 */
	public String getResultsTablePreference() {
		return TableUtils.getTablePreferenceByName(this.resultsTable);
	}

	public String getWorklistTablePreference() {
		return TableUtils.getTablePreferenceByName(this.worklistTable);
	}

	/*
	 * @return	docking layout bytes, or null on failure
	 */
	private byte[] saveDockingLayout() {
		ByteArrayOutputStream os;
		byte[] data = null;

		try
		{
			os = new ByteArrayOutputStream();
			// Writes the layout in the format chosen by setXmlFormat(false) in configureDocking.
			// Any exception leaves data null.
			getDockingManager().saveLayoutTo(os);
			os.close();

			data = os.toByteArray();
		}
		catch(Exception x) {
			x.printStackTrace();
		}
		return(data);
	}


	/**
	 * The results table's initial mode follows the saved tree view type: 0 for PatientRoot, 1 for
	 * anything else. These are the same values onTabChanged passes to setDisplayMode. The table
	 * reports row presses to this panel through addDirListener.
	 */
	private void initTables() {

		// <results> tree view pane
		//
		if (ViewerSettings.getInstance().findTreeViewType.equalsIgnoreCase("PatientRoot"))
			this.resultsTable = new PatientStudyTable(AppState.getInstance().getPipeline(), 0);
		else
			this.resultsTable = new PatientStudyTable(AppState.getInstance().getPipeline(), 1);

		this.resultsController = new StudyMenuController(this.viewer, this.resultsTable);
		this.resultsTable.addDirListener(this);
	}

	/**
	 * The worklist view is built over the same registry that onStudySelected adds studies to. It
	 * reports presses to this panel through addListener.
	 */
	private void initWorklist() {

		// <worklist> table pane
		//
		this.worklistTable = new WorklistPanel(AppState.getInstance().getRegistry());
		this.worklistController = new WorklistMenuController(this.viewer, this.worklistTable);
		this.worklistTable.addListener(this);
	}

	/**
	 * Runs FindQueryTask on a new thread at normal priority; no reference to the thread is kept.
	 * The two AE-title load methods post their combo updates with invokeLater, so they can run off
	 * the event thread.
	 */
	private void loadAETitlesAsync() {

		FindQueryTask reader = new FindQueryTask(this);
		Thread worker = new Thread(reader, "CallingCalledAETitlesInitThread");

		worker.setPriority(Thread.NORM_PRIORITY);
		worker.start();
	}

	/**
	 * Moves each criterion panel built in initComponents into its own focusable, movable
	 * JidePopup. The panels are not added to any other container, so these popups are where they
	 * appear. The search-options popup also commits a half-typed spinner value when it closes.
	 */
	private void initPopups() {

		this.namePopup = new JidePopup();
		this.namePopup.setFocusable(true);
		this.namePopup.setDefaultMoveOperation(1);
		this.namePopup.setMovable(true);

		this.namePopup.getContentPane().setLayout(new BorderLayout());
		this.namePopup.getContentPane().add(namePanel, BorderLayout.CENTER);

		this.idPopup = new JidePopup();
		this.idPopup.setFocusable(true);
		this.idPopup.setDefaultMoveOperation(1);
		this.idPopup.setMovable(true);

		this.idPopup.getContentPane().setLayout(new BorderLayout());
		this.idPopup.getContentPane().add(idPanel, BorderLayout.CENTER);

		this.birthdatePopup = new JidePopup();
		this.birthdatePopup.setFocusable(true);
		this.birthdatePopup.setDefaultMoveOperation(1);
		this.birthdatePopup.setMovable(true);

		this.birthdatePopup.getContentPane().setLayout(new BorderLayout());
		this.birthdatePopup.getContentPane().add(birthdatePanel, BorderLayout.CENTER);

		this.descriptionPopup = new JidePopup();
		this.descriptionPopup.setFocusable(true);
		this.descriptionPopup.setDefaultMoveOperation(1);
		this.descriptionPopup.setMovable(true);

		this.descriptionPopup.getContentPane().setLayout(new BorderLayout());
		this.descriptionPopup.getContentPane().add(descriptionPanel, BorderLayout.CENTER);

		this.studyDatePopup = new JidePopup();
		this.studyDatePopup.setFocusable(true);
		this.studyDatePopup.setDefaultMoveOperation(1);
		this.studyDatePopup.setMovable(true);

		this.studyDatePopup.getContentPane().setLayout(new BorderLayout());
		this.studyDatePopup.getContentPane().add(studyDatePanel, BorderLayout.CENTER);

		this.statusPopup = new JidePopup();
		this.statusPopup.setFocusable(true);
		this.statusPopup.setDefaultMoveOperation(1);
		this.statusPopup.setMovable(true);

		this.statusPopup.getContentPane().setLayout(new BorderLayout());
		this.statusPopup.getContentPane().add(statusPanel, BorderLayout.CENTER);

		this.refPhysPopup = new JidePopup();
		this.refPhysPopup.setFocusable(true);
		this.refPhysPopup.setDefaultMoveOperation(1);
		this.refPhysPopup.setMovable(true);

		this.refPhysPopup.getContentPane().setLayout(new BorderLayout());
		this.refPhysPopup.getContentPane().add(refPhysPanel, BorderLayout.CENTER);

		this.modalityPopup = new JidePopup();
		this.modalityPopup.setFocusable(true);
		this.modalityPopup.setDefaultMoveOperation(1);
		this.modalityPopup.setMovable(true);

		this.modalityPopup.getContentPane().setLayout(new BorderLayout());
		this.modalityPopup.getContentPane().add(modalityPanel, BorderLayout.CENTER);

		this.accessionPopup = new JidePopup();
		this.accessionPopup.setFocusable(true);
		this.accessionPopup.setDefaultMoveOperation(1);
		this.accessionPopup.setMovable(true);

		this.accessionPopup.getContentPane().setLayout(new BorderLayout());
		this.accessionPopup.getContentPane().add(accessionPanel, BorderLayout.CENTER);

		this.institutionPopup = new JidePopup();
		this.institutionPopup.setFocusable(true);
		this.institutionPopup.setDefaultMoveOperation(1);
		this.institutionPopup.setMovable(true);

		this.institutionPopup.getContentPane().setLayout(new BorderLayout());
		this.institutionPopup.getContentPane().add(institutionPanel, BorderLayout.CENTER);

		this.callingAEPopup = new JidePopup();
		this.callingAEPopup.setFocusable(true);
		this.callingAEPopup.setDefaultMoveOperation(1);
		this.callingAEPopup.setMovable(true);

		this.callingAEPopup.getContentPane().setLayout(new BorderLayout());
		this.callingAEPopup.getContentPane().add(callingAEPanel, BorderLayout.CENTER);

		this.calledAEPopup = new JidePopup();
		this.calledAEPopup.setFocusable(true);
		this.calledAEPopup.setDefaultMoveOperation(1);
		this.calledAEPopup.setMovable(true);

		this.calledAEPopup.getContentPane().setLayout(new BorderLayout());
		this.calledAEPopup.getContentPane().add(calledAEPanel, BorderLayout.CENTER);

		this.searchOptionsPopup = new JidePopup();
		this.searchOptionsPopup.setFocusable(true);
		this.searchOptionsPopup.setDefaultMoveOperation(1);
		this.searchOptionsPopup.setMovable(true);

		this.searchOptionsPopup.addPopupMenuListener(new PopupMenuListener() {

			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
			}

			/* commit a pending spinner edit when the popup closes
			 */
			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {

				// Without commitEdit, a value typed into the spinner but not confirmed would not
				// yet be in getValue() when readForm runs. An unparsable entry is printed, and the
				// previous value stays.
				try {
					refreshSpinner.commitEdit();
				}
				catch(ParseException x) {
					x.printStackTrace();
				}
			}

			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {
			}
		});

		this.searchOptionsPopup.getContentPane().setLayout(new BorderLayout());
		this.searchOptionsPopup.getContentPane().add(optionsPanel, BorderLayout.CENTER);
	}

	/**
	 * Clears both birthdate combos and both study date combos with their action listeners
	 * detached. Otherwise the change handlers would re-read the form, and the study date handlers
	 * would clear the preset toggles. Any date is then selected.
	 */
	private void resetDates() {

		ActionListener fromListeners[];
		ActionListener toListeners[];

		fromListeners = SwingUtils.removeActionListeners(this.birthdateFromCombo);
		toListeners = SwingUtils.removeActionListeners(this.birthdateToCombo);

		this.birthdateFromCombo.setDate(null);
		this.birthdateToCombo.setDate(null);

		SwingUtils.restoreActionListeners(this.birthdateFromCombo, fromListeners);
		SwingUtils.restoreActionListeners(this.birthdateToCombo, toListeners);

		fromListeners = SwingUtils.removeActionListeners(this.studyFromCombo);
		toListeners = SwingUtils.removeActionListeners(this.studyToCombo);

		this.studyFromCombo.setDate(null);
		this.studyToCombo.setDate(null);
		// setSelected on a toggle fires no ActionEvent, so onAnyDateClicked does not run here.
		this.anyDateButton.setSelected(true);

		SwingUtils.restoreActionListeners(this.studyFromCombo, fromListeners);
		SwingUtils.restoreActionListeners(this.studyToCombo, toListeners);
	}

	/**
	 * Rebuilds the saved-filter list from ViewerSettings with the combo's action listener
	 * detached. Adding the first item to an empty JComboBox selects it and fires an action event,
	 * which would otherwise load that filter through onFilterSelected. The method then records
	 * view as the selected filter in settings and selects it in the combo, or leaves no selection
	 * when view is null.
	 */
	private void selectFilter(String view) {

		ActionListener listeners[] = SwingUtils.removeActionListeners(this.filterCombo);
		this.filterCombo.removeAllItems();

		for (int f = 0; f < ViewerSettings.getInstance().getViewSeriesCount(); f++) {
			this.filterCombo.addItem(ViewerSettings.getInstance().getViewSeriesAt(f).getFilterName());
		}
		ViewerSettings.getInstance().selectViewSeries(view);

		if (view != null)
			this.filterCombo.setSelectedItem(view);
		else
			this.filterCombo.setSelectedIndex(-1);

		SwingUtils.restoreActionListeners(this.filterCombo, listeners);
	}

	/**
	 * Index 0 is always the localized all-modalities entry, which readForm maps to an empty
	 * modality; the codes follow it. When settings supply a viewer flags list, that list replaces
	 * the built-in codes entirely. removeAllItems first keeps repeated calls from duplicating
	 * entries.
	 */
	private void populateModalities()  {

		this.modalityCombo.removeAllItems();
		this.modalityCombo.addItem(Messages.getPrimaryLogger().getText("findFrame.allModalitiesItemLabel"));

		if (ViewerSettings.getInstance().getViewerFlagsList().isEmpty()) {
			this.modalityCombo.addItem("AU");
			this.modalityCombo.addItem("BI");
			this.modalityCombo.addItem("CD");
			this.modalityCombo.addItem("CR");
			this.modalityCombo.addItem("CT");
			this.modalityCombo.addItem("DD");
			this.modalityCombo.addItem("DF");
			this.modalityCombo.addItem("DG");
			this.modalityCombo.addItem("DX");
			this.modalityCombo.addItem("ECG");
			this.modalityCombo.addItem("EPS");
			this.modalityCombo.addItem("ES");
			this.modalityCombo.addItem("GM");
			this.modalityCombo.addItem("HC");
			this.modalityCombo.addItem("HD");
			this.modalityCombo.addItem("IO");
			this.modalityCombo.addItem("IVUS");
			this.modalityCombo.addItem("KO");
			this.modalityCombo.addItem("LS");
			this.modalityCombo.addItem("MG");
			this.modalityCombo.addItem("MR");
			this.modalityCombo.addItem("NM");
			this.modalityCombo.addItem("OP");
			this.modalityCombo.addItem("OT");
			this.modalityCombo.addItem("PR");
			this.modalityCombo.addItem("PT");
			this.modalityCombo.addItem("PX");
			this.modalityCombo.addItem("RF");
			this.modalityCombo.addItem("RG");
			this.modalityCombo.addItem("RTDOSE");
			this.modalityCombo.addItem("RTIMAGE");
			this.modalityCombo.addItem("RTPLAN");
			this.modalityCombo.addItem("RTRECORD");
			this.modalityCombo.addItem("RTSTRUCT");
			this.modalityCombo.addItem("SC");
			this.modalityCombo.addItem("SM");
			this.modalityCombo.addItem("SMR");
			this.modalityCombo.addItem("SR");
			this.modalityCombo.addItem("ST");
			this.modalityCombo.addItem("TG");
			this.modalityCombo.addItem("US");
			this.modalityCombo.addItem("XA");
			this.modalityCombo.addItem("XC");
		}
		else {
			for (String flag : ViewerSettings.getInstance().getViewerFlagsList()) {
				this.modalityCombo.addItem(flag);
			}
		}
	}

	/**
	 * Fetches calling AE titles from the storageDir service and appends each one to
	 * callingAECombo. Nothing happens when storageDir is empty or the calling-AE criterion is
	 * switched off. The POST carries the session's auth token, the client session id and Context
	 * search_calling. A null or empty reply returns quietly. A reply without exactly one
	 * AETitlesResponse element adds nothing. Any exception, including XML parse errors, is printed
	 * and ends the load.
	 */
	final void loadCallingAETitles() {

		if (Settings.getInstance().storageDir.length() > 0
		&&	ViewerSettings.getInstance().showCallingAESearchParam) {
			Properties params = new Properties();

			try {
				params.setProperty("AuthenticationToken",
								   AppState.getInstance().getSessionId().getAuthToken());
				params.setProperty("CliSessID",
								   AppState.getInstance().getSessionId().getCliSessionId());
				params.setProperty("Context", "search_calling");

				byte[] data = HttpFetch.postForBytes(Settings.getInstance().storageDir, params);
				if (data == null
				||	data.length == 0)
					return;

				// expects one <AETitlesResponse> element with <AETitle> children
				//
				DocumentBuilder builder = XmlUtils.createDocumentBuilder();
				org.w3c.dom.Document doc = builder.parse(new ByteArrayInputStream(data));
				// getElementsByTagName searches the whole document, so a response element nested
				// at any depth counts. Two or more such elements are treated the same as none.
				NodeList nodes = doc.getElementsByTagName("AETitlesResponse");

				if (nodes.getLength() == 1) {
					Node response = nodes.item(0);
					NodeList items = response.getChildNodes();

					for (int i = 0; i < items.getLength(); i++) {
						Node aet = items.item(i);
						// Only direct children named AETitle, in any letter case, are used. Text
						// nodes and other elements between them are skipped.
						if (aet.getNodeName().equalsIgnoreCase("AETitle")) {

							// Each title is captured in a final local and appended through
							// invokeLater. The combo therefore changes only on the event thread,
							// and in document order, since invokeLater runs tasks in the order
							// they were posted.
							final String aeTitle = XmlUtils.getChildTextValue(aet);
							SwingUtilities.invokeLater(new Runnable() {
								@Override
								public void run() {
									StudyFindPanel.this.callingAECombo.addItem(aeTitle);
								}});
						}
					}
				}
			}
			catch(Exception x) {
				x.printStackTrace();
			}
		}
	}

	/**
	 * Same as loadCallingAETitles for called AE titles: guarded by showCalledAESearchParam, sent
	 * with Context search_called, and filling calledAECombo.
	 */
	final void loadCalledAETitles() {

		if ((Settings.getInstance().storageDir.length() > 0)
		&&	ViewerSettings.getInstance().showCalledAESearchParam) {
			Properties params = new Properties();

			try {
				params.setProperty("AuthenticationToken",
								   AppState.getInstance().getSessionId().getAuthToken());
				params.setProperty("CliSessID",
								   AppState.getInstance().getSessionId().getCliSessionId());
				params.setProperty("Context", "search_called");

				byte[] data = HttpFetch.postForBytes(Settings.getInstance().storageDir, params);
				if (data == null
				||	data.length == 0)
					return;

				// expects one <AETitlesResponse> element with <AETitle> children
				//
				DocumentBuilder builder = XmlUtils.createDocumentBuilder();
				org.w3c.dom.Document doc = builder.parse(new ByteArrayInputStream(data));
				NodeList nodes = doc.getElementsByTagName("AETitlesResponse");

				if (nodes.getLength() == 1) {
					Node response = nodes.item(0);
					NodeList items = response.getChildNodes();

					for (int i = 0; i < items.getLength(); i++) {
						Node aet = items.item(i);
						if (aet.getNodeName().equalsIgnoreCase("AETitle")) {

							final String aeTitle = XmlUtils.getChildTextValue(aet);
							SwingUtilities.invokeLater(new Runnable() {
								@Override
								public void run() {
									StudyFindPanel.this.calledAECombo.addItem(aeTitle);
								}});
						}
					}
				}
			}
			catch(Exception x) {
				x.printStackTrace();
			}
		}
	}


	/**
	 * Rewrites each summary button from a filter. An unset criterion shows its plain caption with
	 * shortInsets and hides its reset icon. A set one shows an HTML caption with the bold field
	 * name and its value, switches to longInsets so the text clears the overlaid icon, and shows
	 * the icon. fillForm calls this, and so does every change handler, on a filter freshly read
	 * from the form.
	 */
	void updateSummaryLabels(StudyFilter view) {

		if (view.getPatientName().isEmpty()) {		// plain caption
			this.nameButton.setText(Messages.getPrimaryLogger().getPlainString("findFrame.patientNameLabel"));
			this.nameButton.setMargin(this.shortInsets);
			this.nameResetLabel.setVisible(false);
		}
		else {
			// For the value ABC with match index 1, the caption is an html string made of the bold
			// localized name, getMatchLabel(1) and ABC in double quotes. The name comes from
			// getHtmlString because it is embedded in HTML; the plain branch uses getPlainString.
			String label = "<html>";
			{
				label += "<b>" + Messages.getPrimaryLogger().getHtmlString("findFrame.patientNameLabel") + "</b> ";

				label += StudyFilter.getMatchLabel(view.getPatientNameMatch());
				label += " \"";

				label += view.getPatientName();
				label += "\"";
			}
			this.nameButton.setText(label);
			this.nameButton.setMargin(this.longInsets);
			this.nameResetLabel.setVisible(true);
		}

		if (view.getPatientID().isEmpty()) {
			this.idButton.setText(Messages.getPrimaryLogger().getPlainString("findFrame.patientIDLabel"));
			this.idButton.setMargin(this.shortInsets);
			this.idResetLabel.setVisible(false);
		}
		else {
			String label = "<html>";
			{
				label += "<b>" + Messages.getPrimaryLogger().getHtmlString("findFrame.patientIDLabel") + "</b> ";

				label += StudyFilter.getMatchLabel(view.getPatientIDMatch());
				label += " \"";

				label += view.getPatientID();
				label += "\"";
			}
			this.idButton.setText(label);
			this.idButton.setMargin(this.longInsets);
			this.idResetLabel.setVisible(true);
		}

		// Birthdate counts as set when either bound is set. The shown range comes from the
		// filter's getDateRangeText.
		if (view.getBirthdateFrom() == null
		&&	view.getBirthdateTo() == null) {
			this.birthdateButton.setText(Messages.getPrimaryLogger().getPlainString("findFrame.patientBirthdateLabel"));
			this.birthdateButton.setMargin(this.shortInsets);
			this.birthdateResetLabel.setVisible(false);
		} else {
			String label = "<html>";
			{
				label += "<b>" + Messages.getPrimaryLogger().getHtmlString("findFrame.patientBirthdateLabel") + "</b> ";

				label += view.getDateRangeText();
			}
			this.birthdateButton.setText(label);
			this.birthdateButton.setMargin(this.longInsets);
			this.birthdateResetLabel.setVisible(true);
		}

		if (view.getStudyDescr().isEmpty()) {
			this.descriptionButton.setText(Messages.getPrimaryLogger().getPlainString("findFrame.studyDescrLabel"));
			this.descriptionButton.setMargin(this.shortInsets);
			this.descriptionResetLabel.setVisible(false);
		} else {
			String label = "<html>";
			{
				label += "<b>" + Messages.getPrimaryLogger().getHtmlString("findFrame.studyDescrLabel") + "</b> ";

				label += StudyFilter.getMatchLabel(view.getStudyDescrMatch());
				label += " \"";

				label += view.getStudyDescr();
				label += "\"";
			}
			this.descriptionButton.setText(label);
			this.descriptionButton.setMargin(this.longInsets);
			this.descriptionResetLabel.setVisible(true);
		}

		if (view.getAccNum().isEmpty()) {
			this.accessionButton.setText(Messages.getPrimaryLogger().getPlainString("findFrame.accessionNumLabel"));
			this.accessionButton.setMargin(this.shortInsets);
			this.accessionResetLabel.setVisible(false);
		} else {
			String label = "<html>";
			{
				label += "<b>" + Messages.getPrimaryLogger().getHtmlString("findFrame.accessionNumLabel") + "</b> ";

				label += StudyFilter.getMatchLabel(view.getAccNumMatch());
				label += " \"";

				label += view.getAccNum();
				label += "\"";
			}
			this.accessionButton.setText(label);
			this.accessionButton.setMargin(this.longInsets);
			this.accessionResetLabel.setVisible(true);
		}

		// The institution button summarises the filter's SeriesDescr value and match mode, which
		// readForm fills from institutionField and institutionMatchCombo.
		if (view.getSeriesDescr().isEmpty()) {
			this.institutionButton.setText(Messages.getPrimaryLogger().getPlainString("series.institName"));
			this.institutionButton.setMargin(this.shortInsets);
			this.institutionResetLabel.setVisible(false);
		} else {
			String label = "<html>";
			{
				label += "<b>" + Messages.getPrimaryLogger().getHtmlString("series.institName") + "</b> ";

				label += StudyFilter.getMatchLabel(view.getSeriesDescrMatch());
				label += " \"";

				label += view.getSeriesDescr();
				label += "\"";
			}
			this.institutionButton.setText(label);
			this.institutionButton.setMargin(this.longInsets);
			this.institutionResetLabel.setVisible(true);
		}

		if (view.getRefPhysName().isEmpty()) {
			this.refPhysButton.setText(Messages.getPrimaryLogger().getPlainString("findFrame.refPhysNameLabel"));
			this.refPhysButton.setMargin(this.shortInsets);
			this.refPhysResetLabel.setVisible(false);
		} else {
			String label = "<html>";
			{
				label += "<b>" + Messages.getPrimaryLogger().getHtmlString("findFrame.refPhysNameLabel") + "</b> ";

				label += StudyFilter.getMatchLabel(view.getRefPhysNameMatch());
				label += " \"";

				label += view.getRefPhysName();
				label += "\"";
			}
			this.refPhysButton.setText(label);
			this.refPhysButton.setMargin(this.longInsets);
			this.refPhysResetLabel.setVisible(true);
		}

		// Modality counts as unset when it is null, empty or the wildcard *.
		if (view.getModality() == null
		||	view.getModality().length() == 0
		||	view.getModality().equals("*")) {
			this.modalityButton.setText(Messages.getPrimaryLogger().getPlainString("findFrame.modalityLabel"));
			this.modalityButton.setMargin(this.shortInsets);
			this.modalityResetLabel.setVisible(false);
		} else {
			String label = "<html>";
			{
				label += "<b>" + Messages.getPrimaryLogger().getHtmlString("findFrame.modalityLabel") + "</b> ";

				label += view.getModality();
			}
			this.modalityButton.setText(label);
			this.modalityButton.setMargin(this.longInsets);
			this.modalityResetLabel.setVisible(true);
		}

		// With no calling AE in the filter, the button still shows a value once the combo has
		// items: the combo's current selection. Margin and reset icon change only while the button
		// is visible; it is hidden outside query mode or when the criterion is switched off.
		if (view.getCallingAE() == null
		||	view.getCallingAE().length() == 0
		||	view.getCallingAE().equals("*")) {
			if (this.callingAECombo.getItemCount() > 0) {
				String label = "<html>";
				{
					label += "<b>" + Messages.getPrimaryLogger().getHtmlString("findFrame.callingAETitleLabel") + "</b> ";

					label += this.callingAECombo.getSelectedItem();
				}
				this.callingAEButton.setText(label);
				if (this.callingAEButton.isVisible()) {
					this.callingAEButton.setMargin(this.longInsets);
					this.callingAEResetLabel.setVisible(true);
				}
			} else {
				this.callingAEButton.setText(Messages.getPrimaryLogger().getPlainString("findFrame.callingAETitleLabel"));
				this.callingAEButton.setMargin(this.shortInsets);
				this.callingAEResetLabel.setVisible(false);
			}
		} else {
			String label = "<html>";
			{
				label += "<b>" + Messages.getPrimaryLogger().getHtmlString("findFrame.callingAETitleLabel") + "</b> ";

				label += view.getCallingAE();
			}
			this.callingAEButton.setText(label);
			if (this.callingAEButton.isVisible()) {
				this.callingAEButton.setMargin(this.longInsets);
				this.callingAEResetLabel.setVisible(true);
			}
		}

		// Same rule for the called AE button and calledAECombo.
		if (view.getCalledAE() == null
		||	view.getCalledAE().length() == 0
		||	view.getCalledAE().equals("*")) {
			if (this.calledAECombo.getItemCount() > 0) {
				String label = "<html>";
				{
					label += "<b>" + Messages.getPrimaryLogger().getHtmlString("findFrame.calledAETitleLabel") + "</b> ";

					label += this.calledAECombo.getSelectedItem();
				}
				this.calledAEButton.setText(label);
				if (this.calledAEButton.isVisible()) {
					this.calledAEButton.setMargin(this.longInsets);
					this.calledAEResetLabel.setVisible(true);
				}
			} else {
				this.calledAEButton.setText(Messages.getPrimaryLogger().getPlainString("findFrame.calledAETitleLabel"));
				this.calledAEButton.setMargin(this.shortInsets);
				this.calledAEResetLabel.setVisible(false);
			}
		} else {
			String label = "<html>";
			{
				label += "<b>" + Messages.getPrimaryLogger().getHtmlString("findFrame.calledAETitleLabel") + "</b> ";

				label += view.getCalledAE();
			}
			this.calledAEButton.setText(label);
			if (this.calledAEButton.isVisible()) {
				this.calledAEButton.setMargin(this.longInsets);
				this.calledAEResetLabel.setVisible(true);
			}
		}

		// Only preset 3 (any date) counts as no date criterion. Presets 0 to 2 and explicit ranges
		// show the text from getDateCaption.
		if (view.getDatePreset() == 3) {		// any date
			this.studyDateButton.setText(Messages.getPrimaryLogger().getPlainString("findFrame.studyDateLabel"));
			this.studyDateButton.setMargin(this.shortInsets);
			this.studyDateResetLabel.setVisible(false);
		} else {
			String label = "<html>";
			{
				label += "<b>" + Messages.getPrimaryLogger().getHtmlString("findFrame.studyDateLabel") + "</b> ";

				label += view.getDateCaption();
			}
			this.studyDateButton.setText(label);
			this.studyDateButton.setMargin(this.longInsets);
			this.studyDateResetLabel.setVisible(true);
		}

		// Status counts as unset only when all six values are 2. A single differing flag switches
		// the button to the getWorklistCaption text.
		if (view.getReadStatus() == 2
		&&	view.getDictatedStatus() == 2
		&&	view.getTranscribedStatus() == 2
		&&	view.getRepPresentStatus() == 2
		&&	view.getRepCompleteStatus() == 2
		&&	view.getVerifiedStatus() == 2) {
			this.statusButton.setText(Messages.getPrimaryLogger().getPlainString("findFrame.worklist.studyStatusLabel"));
			this.statusButton.setMargin(this.shortInsets);
			this.statusResetLabel.setVisible(false);
		} else {
			String label = "<html>";
			{
				label += "<b>" + Messages.getPrimaryLogger().getHtmlString("findFrame.worklist.studyStatusLabel") + "</b> ";

				label += view.getWorklistCaption();
			}
			this.statusButton.setText(label);
			this.statusButton.setMargin(this.longInsets);
			this.statusResetLabel.setVisible(true);
		}
	}

	/**
	 * Pushes a filter into the controls without triggering their listeners, using the Silently
	 * helpers or listeners detached by hand, so no handler re-reads a half-filled form. A null
	 * filter leaves the form as it is. The last step refreshes every summary caption from the same
	 * filter.
	 */
	private void fillForm(StudyFilter view) {

		ActionListener listeners[];

		if (view == null)			// nothing to set?
			return;

		SwingUtils.setTextSilently(this.nameField, view.getPatientName());
		SwingUtils.setSelectedIndexSilently(this.nameMatchCombo, view.getPatientNameMatch());

		SwingUtils.setTextSilently(this.idField, view.getPatientID());
		SwingUtils.setSelectedIndexSilently(this.idMatchCombo, view.getPatientIDMatch());

		SwingUtils.setDateSilently(this.birthdateFromCombo, view.getBirthdateFrom());
		SwingUtils.setDateSilently(this.birthdateToCombo, view.getBirthdateTo());

		SwingUtils.setTextSilently(this.descriptionField, view.getStudyDescr());
		SwingUtils.setSelectedIndexSilently(this.descriptionMatchCombo, view.getStudyDescrMatch());

		SwingUtils.setTextSilently(this.accessionField, view.getAccNum());
		SwingUtils.setSelectedIndexSilently(this.accessionMatchCombo, view.getAccNumMatch());

		SwingUtils.setTextSilently(this.institutionField, view.getSeriesDescr());
		SwingUtils.setSelectedIndexSilently(this.institutionMatchCombo, view.getSeriesDescrMatch());

		SwingUtils.setTextSilently(this.refPhysField, view.getRefPhysName());
		SwingUtils.setSelectedIndexSilently(this.refPhysMatchCombo, view.getRefPhysNameMatch());

		// An empty or * modality selects entry 0, the all-modalities item. Any other code is
		// selected by value.
		if (view.getModality().length() == 0
		||	view.getModality().equals("*"))
			SwingUtils.setSelectedIndexSilently(this.modalityCombo, 0);
		else
			SwingUtils.setSelectedItemSilently(this.modalityCombo, view.getModality());

		// The AE combos can still be empty because their titles load asynchronously. In that case
		// the wildcard branch leaves the combo untouched.
		if (view.getCallingAE() == null
		||	view.getCallingAE().length() == 0
		||	view.getCallingAE().equals("*")) {
			if (this.callingAECombo.getItemCount() > 0)
				SwingUtils.setSelectedIndexSilently(this.callingAECombo, 0);
		}
		else
			SwingUtils.setSelectedItemSilently(this.callingAECombo, view.getCallingAE());

		if (view.getCalledAE() == null
		||	view.getCalledAE().length() == 0
		||	view.getCalledAE().equals("*")) {
			if (this.calledAECombo.getItemCount() > 0)
				SwingUtils.setSelectedIndexSilently(this.calledAECombo, 0);
		}
		else
			SwingUtils.setSelectedItemSilently(this.calledAECombo, view.getCalledAE());


		// Presets 0 to 3 select their toggle silently, then call its click handler directly with a
		// null event. The handler works out the range from the current clock rather than from
		// stored dates, refreshes the captions and hides studyDatePopup. A saved Last week filter
		// therefore always means the seven days before now.
		if (view.getDatePreset() == 0) {			// today
			SwingUtils.setSelectedSilently(this.todayButton, true);
			this.onTodayClicked(null);
		}
		else if (view.getDatePreset() == 1) {		// last week
			SwingUtils.setSelectedSilently(this.lastWeekButton, true);
			this.onLastWeekClicked(null);
		}
		else if (view.getDatePreset() == 2) {		// last month
			SwingUtils.setSelectedSilently(this.lastMonthButton, true);
			this.onLastMonthClicked(null);
		}
		else if (view.getDatePreset() == 3) {		// any date
			SwingUtils.setSelectedSilently(this.anyDateButton, true);
			this.onAnyDateClicked(null);
		}
		else {
			// Clearing the group makes readForm classify the form as preset 4 later. The stored
			// from and to dates are set as they are.
			this.dateButtonGroup.clearSelection();

			SwingUtils.setDateSilently(this.studyFromCombo, view.getDateFrom());
			SwingUtils.setDateSilently(this.studyToCombo, view.getDateTo());
		}

		SwingUtils.setStateSilently(this.readCheck, view.getReadStatus());
		SwingUtils.setStateSilently(this.dictatedCheck, view.getDictatedStatus());
		SwingUtils.setStateSilently(this.transcribedCheck, view.getTranscribedStatus());

		SwingUtils.setStateSilently(this.repPresentCheck, view.getRepPresentStatus());
		SwingUtils.setStateSilently(this.repCompleteCheck, view.getRepCompleteStatus());
		SwingUtils.setStateSilently(this.verifiedCheck, view.getVerifiedStatus());

		listeners = SwingUtils.removeActionListeners(this.autoCopyCheck);
		{
			this.autoCopyCheck.setSelected(view.getAutoCopyResults());
		}
		SwingUtils.restoreActionListeners(this.autoCopyCheck, listeners);

		// The new-only box is enabled only while auto-copy is ticked, the same rule
		// onAutoCopyToggled applies to user clicks.
		this.autoCopyNewOnlyCheck.setSelected(view.getAutoCopyNewOnly());
		this.autoCopyNewOnlyCheck.setEnabled(this.autoCopyCheck.isSelected());

		listeners = SwingUtils.removeActionListeners(this.autoRefreshCheck);
		{
			// A positive interval ticks auto-refresh and shows that value. Zero or less unticks it
			// and puts the spinner back to the default of 60. Values are written as Long to match
			// the cast in readForm.
			if (view.getRefreshSecs() > 0) {
				this.autoRefreshCheck.setSelected(true);
				this.refreshSpinner.setValue(new Long(view.getRefreshSecs()));
			}
			else {
				this.autoRefreshCheck.setSelected(false);
				this.refreshSpinner.setValue(new Long(60));
			}
		}
		SwingUtils.restoreActionListeners(this.autoRefreshCheck, listeners);
		// Spinner and seconds label are enabled only while auto-refresh is ticked.
		this.refreshSpinner.setEnabled(this.autoRefreshCheck.isSelected());
		this.autoRefreshSecondsLabel.setEnabled(this.autoRefreshCheck.isSelected());

		this.updateSummaryLabels(view);
	}

	/**
	 * Copies every control into view, starting from view.reset() so earlier criteria do not
	 * survive. All setters run between resetChanges and notifyAndClear, the same bracket
	 * clearFilter uses on the live results filter. Text fields are trimmed, so a field holding
	 * only spaces gives an empty criterion. Match modes are stored as combo indices: 0 starts
	 * with, 1 contains, 2 equal to, in the order initComponents adds them.
	 */
	private void readForm(StudyFilter view) {

		Date from;
		Date to;

		view.resetChanges();		// set view update mode
		view.reset();				// clear all search criteria

		{
			view.setPatientName(nameField.getText().trim(), this.nameMatchCombo.getSelectedIndex());
			view.setPatientID(this.idField.getText().trim(), this.idMatchCombo.getSelectedIndex());

			from = this.birthdateFromCombo.getDate();
			to = this.birthdateToCombo.getDate();

			view.setBirthdateFrom(from);
			view.setBirthdateTo(to);

			view.setStudyDescr(this.descriptionField.getText().trim(), this.descriptionMatchCombo.getSelectedIndex());

			view.setAccNum(this.accessionField.getText().trim(), this.accessionMatchCombo.getSelectedIndex());

			view.setSeriesDescr(this.institutionField.getText().trim(), this.institutionMatchCombo.getSelectedIndex());

			view.setRefPhysName(this.refPhysField.getText().trim(), this.refPhysMatchCombo.getSelectedIndex());

			String modality = "";
			// Index 0 is the all-modalities entry and becomes an empty string. Any other index
			// stores the code text.
			int sequence = this.modalityCombo.getSelectedIndex();

			if (sequence != 0)
				modality = (String)this.modalityCombo.getItemAt(sequence);
			view.setModality(modality);

			sequence = this.callingAECombo.getSelectedIndex();

			// If nothing is selected, getSelectedIndex returns -1 and getItemAt(-1) returns null.
			// That null, like the "all" entry, maps to an empty string, the same as clearing the
			// field.
			String title = (String)this.callingAECombo.getItemAt(sequence);
			if (title == null || ObjectUtil.equalsNullSafe(title, Messages.getPrimaryLogger().getText("findFrame.allCallingAETitlesItemLabel")))
				title = "";

			view.setCallingAE(title);

			sequence = this.calledAECombo.getSelectedIndex();

			title = (String)this.calledAECombo.getItemAt(sequence);
			if (title == null || ObjectUtil.equalsNullSafe(title, Messages.getPrimaryLogger().getText("findFrame.allCalledAETitlesItemLabel")))
				title = "";

			view.setCalledAE(title);


			// Toggles are checked in the order Today, Last week, Last month, Any date. With none
			// selected, the form holds a hand-edited range, stored as preset 4 with both combo
			// dates; either date may be null.
			if (this.todayButton.isSelected())
				view.setDatePreset(0);
			else if (this.lastWeekButton.isSelected())
				view.setDatePreset(1);
			else if (this.lastMonthButton.isSelected())
				view.setDatePreset(2);
			else if (this.anyDateButton.isSelected())
				view.setDatePreset(3);
			else {
				from = this.studyFromCombo.getDate();
				to = this.studyToCombo.getDate();

				view.setDatePreset(4);			// explicit range

				view.setDateFrom(from);
				view.setDateTo(to);
			}

			// The argument order is read, dictated, transcribed, report present, report complete,
			// verified, the same order updateSummaryLabels and clearStatusFlags use.
			view.setStatuses(this.readCheck.getState(),
							 this.dictatedCheck.getState(),
							 this.transcribedCheck.getState(),
							 this.repPresentCheck.getState(),
							 this.repCompleteCheck.getState(),
							 this.verifiedCheck.getState());

			view.setAutoCopyResults(this.autoCopyCheck.isSelected());
			view.setAutoCopyNewOnly(this.autoCopyNewOnlyCheck.isSelected());

			// An unticked box stores 0 seconds. fillForm reads that back as unticked with the
			// spinner at 60.
			if (this.autoRefreshCheck.isSelected())
				view.setRefreshSecs(((Long)this.refreshSpinner.getValue()).longValue());
			else
				view.setRefreshSecs(0);
		}

		view.notifyAndClear();
	}

	/**
	 * Push mode reads the form into the filter the results model already holds and schedules
	 * nothing. Query mode reads the form into a new filter, asks for confirmation when it is
	 * blank, and passes it to the panel manager's schedule. In both modes a ClientActionNotifier
	 * is started when Settings.dateFormat is non-empty, with the action name FindPushFilter or
	 * FindQuery and the filter just written.
	 */
	public void submitSearch() {

		if (Settings.getInstance().pushMode.equalsIgnoreCase("push")) {
			StudyFilter curr = this.resultsTable.getDataModel().getFilter(); // update from form
			this.readForm(curr);

			if (Settings.getInstance().dateFormat.length() > 0) {
				ClientActionNotifier notifier = new ClientActionNotifier(this.viewer, this.ownerWindow);
				notifier.setFromPatientRecord("FindPushFilter", this.resultsTable.getDataModel().getFilter());

				notifier.start();
			}
		}
		else {
			StudyFilter curr = new StudyFilter();	// read full filter from form
			this.readForm(curr);

			// Blank means no criteria at all. The warning is parented on this panel when it is
			// visible, otherwise on the owner window, otherwise on null. Only an explicit No
			// aborts; Yes or any other response goes on to schedule.
			if (curr.getBlank()) {				// confirm query all?
				Container dlgCont = null;

				if (this.isVisible())
					dlgCont = this;
				else if (this.ownerWindow != null)
					dlgCont = this.ownerWindow.getWindow();

				int response =
						SwingUtils.showYesNoCancelDialog(
								dlgCont,
								Messages.getPrimaryLogger().getText("findFrame.confirmQueryAllWarn.msg"),
								Messages.getPrimaryLogger().getText("warn.dlg.generic.title"),
								JOptionPane.YES_NO_OPTION);
				if (response == JOptionPane.NO_OPTION) {
					return;
				}
			}

			if (Settings.getInstance().dateFormat.length() > 0) {
				ClientActionNotifier notifier = new ClientActionNotifier(this.viewer, this.ownerWindow);
				notifier.setFromPatientRecord("FindQuery", curr);

				notifier.start();
			}
			this.viewer.getPanelManager().schedule(curr);
		}
	}

	/**
	 * Resets the controls to a default StudyFilter. In push mode it also clears the live results
	 * filter, using the same resetChanges, reset, notifyAndClear sequence that readForm uses.
	 */
	private void clearFilter() {

		StudyFilter view = new StudyFilter();
		this.fillForm(view);			// reset all values to defaults

		if (Settings.getInstance().pushMode.equalsIgnoreCase("push")) {
			this.resultsTable.getDataModel().getFilter().resetChanges();

			this.resultsTable.getDataModel().getFilter().reset();
			this.resultsTable.getDataModel().getFilter().notifyAndClear();
		}
	}

	/**
	 * Called from reportProgress in the listener registered by the constructor. The form stays
	 * disabled until searchBusy is cleared again.
	 */
	private void startSearch() {

		this.searchBusy = true;
		this.updateEnabledState();
	}

	/**
	 * Called from reportFailure in the same listener.
	 */
	private void endSearch() {

		this.searchBusy = false;
		this.updateEnabledState();
	}

	/*
	 * form is editable only while no search is running and auto-refresh is off
	 */
	private void updateEnabledState() {

		// One expression gates every control listed here. The search-options button, the refresh
		// and stop controls, the load buttons and the worklist controls are not listed and stay
		// usable, so the stop button stays reachable while refreshing.
		this.filterNameLabel.setEnabled(!this.autoRefreshing && !this.searchBusy);
		this.filterCombo.setEnabled(!this.autoRefreshing && !this.searchBusy);
		this.deleteFilterButton.setEnabled(!this.autoRefreshing && !this.searchBusy);

		this.nameLabel.setEnabled(!this.autoRefreshing && !this.searchBusy);
		this.nameMatchCombo.setEnabled(!this.autoRefreshing && !this.searchBusy);
		this.nameField.setEnabled(!this.autoRefreshing && !this.searchBusy);
		this.nameButton.setEnabled(!this.autoRefreshing && !this.searchBusy);

		this.idLabel.setEnabled(!this.autoRefreshing && !this.searchBusy);
		this.idMatchCombo.setEnabled(!this.autoRefreshing && !this.searchBusy);
		this.idField.setEnabled(!this.autoRefreshing && !this.searchBusy);
		this.idButton.setEnabled(!this.autoRefreshing && !this.searchBusy);

		this.birthdateLabel.setEnabled(!this.autoRefreshing && !this.searchBusy);
		this.fromLabel.setEnabled(!this.autoRefreshing && !this.searchBusy);
		this.birthdateFromCombo.setEnabled(!this.autoRefreshing && !this.searchBusy);
		this.toLabel.setEnabled(!this.autoRefreshing && !this.searchBusy);
		this.birthdateToCombo.setEnabled(!this.autoRefreshing && !this.searchBusy);
		this.birthdateResetButton.setEnabled(!this.autoRefreshing && !this.searchBusy);
		this.birthdateButton.setEnabled(!this.autoRefreshing && !this.searchBusy);

		this.refPhysLabel.setEnabled(!this.autoRefreshing && !this.searchBusy);
		this.refPhysMatchCombo.setEnabled(!this.autoRefreshing && !this.searchBusy);
		this.refPhysField.setEnabled(!this.autoRefreshing && !this.searchBusy);
		this.refPhysButton.setEnabled(!this.autoRefreshing && !this.searchBusy);

		this.accessionLabel.setEnabled(!this.autoRefreshing && !this.searchBusy);
		this.accessionMatchCombo.setEnabled(!this.autoRefreshing && !this.searchBusy);
		this.accessionField.setEnabled(!this.autoRefreshing && !this.searchBusy);
		this.accessionButton.setEnabled(!this.autoRefreshing && !this.searchBusy);
		this.institutionButton.setEnabled(!this.autoRefreshing && !this.searchBusy);

		this.descriptionLabel.setEnabled(!this.autoRefreshing && !this.searchBusy);
		this.descriptionMatchCombo.setEnabled(!this.autoRefreshing && !this.searchBusy);
		this.descriptionField.setEnabled(!this.autoRefreshing && !this.searchBusy);
		this.descriptionButton.setEnabled(!this.autoRefreshing && !this.searchBusy);

		this.modalityLabel.setEnabled(!this.autoRefreshing && !this.searchBusy);
		this.modalityCombo.setEnabled(!this.autoRefreshing && !this.searchBusy);
		this.modalityButton.setEnabled(!this.autoRefreshing && !this.searchBusy);

		this.studyDateLabel.setEnabled(!this.autoRefreshing && !this.searchBusy);
		this.todayButton.setEnabled(!this.autoRefreshing && !this.searchBusy);
		this.lastWeekButton.setEnabled(!this.autoRefreshing && !this.searchBusy);
		this.lastMonthButton.setEnabled(!this.autoRefreshing && !this.searchBusy);
		this.anyDateButton.setEnabled(!this.autoRefreshing && !this.searchBusy);
		this.studyFromLabel.setEnabled(!this.autoRefreshing && !this.searchBusy);
		this.studyFromCombo.setEnabled(!this.autoRefreshing && !this.searchBusy);
		this.studyToLabel.setEnabled(!this.autoRefreshing && !this.searchBusy);
		this.studyToCombo.setEnabled(!this.autoRefreshing && !this.searchBusy);
		this.studyDateButton.setEnabled(!this.autoRefreshing && !this.searchBusy);

		this.callingAELabel.setEnabled(!this.autoRefreshing && !this.searchBusy);
		this.callingAECombo.setEnabled(!this.autoRefreshing && !this.searchBusy);
		this.callingAEButton.setEnabled(!this.autoRefreshing && !this.searchBusy);

		this.calledAELabel.setEnabled(!this.autoRefreshing && !this.searchBusy);
		this.calledAECombo.setEnabled(!this.autoRefreshing && !this.searchBusy);
		this.calledAEButton.setEnabled(!this.autoRefreshing && !this.searchBusy);

		this.studyStatusLabel.setEnabled(!this.autoRefreshing && !this.searchBusy);
		this.readCheck.setEnabled(!this.autoRefreshing && !this.searchBusy);
		this.dictatedCheck.setEnabled(!this.autoRefreshing && !this.searchBusy);
		this.transcribedCheck.setEnabled(!this.autoRefreshing && !this.searchBusy);
		this.repPresentCheck.setEnabled(!this.autoRefreshing && !this.searchBusy);
		this.repCompleteCheck.setEnabled(!this.autoRefreshing && !this.searchBusy);
		this.verifiedCheck.setEnabled(!this.autoRefreshing && !this.searchBusy);
		this.statusButton.setEnabled(!this.autoRefreshing && !this.searchBusy);

		this.autoCopyCheck.setEnabled(!this.autoRefreshing && !this.searchBusy);
		this.autoCopyNewOnlyCheck.setEnabled(!this.autoRefreshing && !this.searchBusy);

		this.filterButton.setEnabled(!this.autoRefreshing && !this.searchBusy);
		this.clearFilterButton.setEnabled(!this.autoRefreshing && !this.searchBusy);
		this.saveFilterButton.setEnabled(!this.autoRefreshing && !this.searchBusy);
	}

	/**
	 * Creates every control first, then configures and lays out each group: the filter toolbar,
	 * the criteria summary strip, the results tree with its load options, the worklist with its
	 * buttons, the criterion panels that initPopups later moves into popups, the options panel,
	 * and finally the summary buttons with their reset icons. Settings decide which optional
	 * criteria are visible or added at all. Several initial values, such as the match combos'
	 * index 1 and the side tab selection, are set before their listeners are attached, so setup
	 * fires no handlers.
	 */
	private void initComponents() {

		dateButtonGroup = new javax.swing.ButtonGroup();
		findPanel = new javax.swing.JPanel();
		filterToolbar = new javax.swing.JPanel();
		filterNameLabel = new javax.swing.JLabel();
		filterCombo = new javax.swing.JComboBox();
		deleteFilterButton = new javax.swing.JButton();
		filterButton = new javax.swing.JButton();
		clearFilterButton = new javax.swing.JButton();
		saveFilterButton = new javax.swing.JButton();
		criteriaPanel = new javax.swing.JPanel();
		searchOptionsButton = new javax.swing.JButton();
		searchFieldsLabel = new javax.swing.JLabel();
		searchSeparator = new javax.swing.JSeparator();
		findTreePanel = new javax.swing.JPanel();
		treeHeaderLabel = new javax.swing.JLabel();
		sideTabs = new com.jidesoft.swing.JideTabbedPane();
		treeContainer = new javax.swing.JPanel();
		loadOptionsPanel = new javax.swing.JPanel();
		copySelButton = new com.jidesoft.swing.JideButton();
		copyAllButton = new com.jidesoft.swing.JideButton();
		autoCloseCheck = new javax.swing.JCheckBox();
		keyImagesCheck = new javax.swing.JCheckBox();
		loadFreshCheck = new javax.swing.JCheckBox();
		loadSelButton = new com.jidesoft.swing.JideButton();
		worklistPanel = new javax.swing.JPanel();
		worklistButtonPanel = new javax.swing.JPanel();
		loadSelSplitButton = new com.jidesoft.swing.JideSplitButton();
		removeButton = new com.jidesoft.swing.JideButton();
		clearWorklistButton = new com.jidesoft.swing.JideButton();
		purgeButton = new com.jidesoft.swing.JideButton();
		prefetchCheck = new javax.swing.JCheckBox();
		keyImagesWorklistCheck = new javax.swing.JCheckBox();
		freshWorklistCheck = new javax.swing.JCheckBox();
		worklistSidePanel = new javax.swing.JPanel();
		moveUpButton = new javax.swing.JButton();
		moveDownButton = new javax.swing.JButton();
		namePanel = new javax.swing.JPanel();
		nameLabel = new javax.swing.JLabel();
		nameMatchCombo = new javax.swing.JComboBox();
		nameField = new javax.swing.JTextField();
		idPanel = new javax.swing.JPanel();
		idLabel = new javax.swing.JLabel();
		idMatchCombo = new javax.swing.JComboBox();
		idField = new javax.swing.JTextField();
		birthdatePanel = new javax.swing.JPanel();
		birthdateLabel = new javax.swing.JLabel();
		fromLabel = new javax.swing.JLabel();
		birthdateFromCombo = new com.jidesoft.combobox.DateExComboBox();
		toLabel = new javax.swing.JLabel();
		birthdateToCombo = new com.jidesoft.combobox.DateExComboBox();
		birthdateResetButton = new com.jidesoft.swing.JideButton();
		accessionPanel = new javax.swing.JPanel();
		accessionLabel = new javax.swing.JLabel();
		accessionMatchCombo = new javax.swing.JComboBox();
		accessionField = new javax.swing.JTextField();
		descriptionPanel = new javax.swing.JPanel();
		descriptionLabel = new javax.swing.JLabel();
		descriptionMatchCombo = new javax.swing.JComboBox();
		descriptionField = new javax.swing.JTextField();
		modalityPanel = new javax.swing.JPanel();
		modalityLabel = new javax.swing.JLabel();
		modalityCombo = new javax.swing.JComboBox();
		institutionPanel = new javax.swing.JPanel();
		institutionLabel = new javax.swing.JLabel();
		institutionMatchCombo = new javax.swing.JComboBox();
		institutionField = new javax.swing.JTextField();
		callingAEPanel = new javax.swing.JPanel();
		callingAELabel = new javax.swing.JLabel();
		callingAECombo = new javax.swing.JComboBox();
		calledAEPanel = new javax.swing.JPanel();
		calledAELabel = new javax.swing.JLabel();
		calledAECombo = new javax.swing.JComboBox();
		refPhysPanel = new javax.swing.JPanel();
		refPhysLabel = new javax.swing.JLabel();
		refPhysMatchCombo = new javax.swing.JComboBox();
		refPhysField = new javax.swing.JTextField();
		studyDatePanel = new javax.swing.JPanel();
		studyDateLabel = new javax.swing.JLabel();
		todayButton = new com.jidesoft.swing.JideToggleButton();
		lastWeekButton = new com.jidesoft.swing.JideToggleButton();
		lastMonthButton = new com.jidesoft.swing.JideToggleButton();
		anyDateButton = new com.jidesoft.swing.JideToggleButton();
		studyFromLabel = new javax.swing.JLabel();
		studyFromCombo = new com.jidesoft.combobox.DateExComboBox();
		studyToLabel = new javax.swing.JLabel();
		studyToCombo = new com.jidesoft.combobox.DateExComboBox();
		statusPanel = new javax.swing.JPanel();
		studyStatusLabel = new javax.swing.JLabel();
		readCheck = new com.jidesoft.swing.TristateCheckBox();
		dictatedCheck = new com.jidesoft.swing.TristateCheckBox();
		transcribedCheck = new com.jidesoft.swing.TristateCheckBox();
		repPresentCheck = new com.jidesoft.swing.TristateCheckBox();
		repCompleteCheck = new com.jidesoft.swing.TristateCheckBox();
		verifiedCheck = new com.jidesoft.swing.TristateCheckBox();
		optionsPanel = new javax.swing.JPanel();
		autoRefreshSecondsLabel = new javax.swing.JLabel();
		autoRefreshLabel = new javax.swing.JLabel();
		refreshCountLabel = new javax.swing.JLabel();
		secondsLabel = new javax.swing.JLabel();
		stopRefreshButton = new com.jidesoft.swing.JideButton();
		autoCopyCheck = new javax.swing.JCheckBox();
		autoCopyNewOnlyCheck = new javax.swing.JCheckBox();
		refreshSpinner = new javax.swing.JSpinner();
		autoRefreshCheck = new javax.swing.JCheckBox();
		nameButton = new javax.swing.JButton();
		nameResetLabel = new javax.swing.JLabel();
		idButton = new javax.swing.JButton();
		idResetLabel = new javax.swing.JLabel();
		birthdateButton = new javax.swing.JButton();
		birthdateResetLabel = new javax.swing.JLabel();
		descriptionButton = new javax.swing.JButton();
		descriptionResetLabel = new javax.swing.JLabel();
		refPhysButton = new javax.swing.JButton();
		refPhysResetLabel = new javax.swing.JLabel();
		studyDateButton = new javax.swing.JButton();
		studyDateResetLabel = new javax.swing.JLabel();
		statusButton = new javax.swing.JButton();
		statusResetLabel = new javax.swing.JLabel();
		accessionButton = new javax.swing.JButton();
		accessionResetLabel = new javax.swing.JLabel();
		modalityButton = new javax.swing.JButton();
		modalityResetLabel = new javax.swing.JLabel();
		callingAEButton = new javax.swing.JButton();
		callingAEResetLabel = new javax.swing.JLabel();
		calledAEButton = new javax.swing.JButton();
		calledAEResetLabel = new javax.swing.JLabel();
		institutionButton = new javax.swing.JButton();
		institutionResetLabel = new javax.swing.JLabel();

		findPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 5, 0, 5));
		findPanel.setLayout(new java.awt.BorderLayout());

		filterNameLabel.setText(Messages.getPrimaryLogger().getText("findFrame.filterNameLabel"));

		// Action events from filterCombo load a saved filter. Code that refills the combo detaches
		// this listener first (see selectFilter).
		filterCombo.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onFilterSelected(evt);
			}
		});

		deleteFilterButton.setText(Messages.getPrimaryLogger().getText("findFrame.deleteFilterCaption"));
		deleteFilterButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				deleteSelectedFilter(evt);
			}
		});

		// setAction installs the action's name as button text; the following setText writes the
		// same message key again.
		filterButton.setAction(filterAction);
		filterButton.setText(Messages.getPrimaryLogger().getText("findFrame.filterCaption"));

		clearFilterButton.setAction(this.clearFilterAction);
		clearFilterButton.setText(Messages.getPrimaryLogger().getText("findFrame.clearFilterCaption"));

		saveFilterButton.setText(Messages.getPrimaryLogger().getText("findFrame.saveFilterCaption"));
		saveFilterButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				saveFilter(evt);
			}
		});
		// WrapLayout lets the summary buttons flow onto extra rows when the strip is narrow. The
		// alignment value 3 and the 5-pixel gaps are passed as given.
		WrapLayout findLayout = new WrapLayout();
		findLayout.setAlignment(3);
		findLayout.setHgap(5);
		findLayout.setVgap(5);

		criteriaPanel.setLayout(findLayout);

		// Each summary button is wrapped in a DefaultOverlayable with its reset label on the east
		// edge, shifted by the negative 12-pixel insets. longInsets widens the button's right
		// margin, so a filled caption does not run under the icon.
		DefaultOverlayable panel = new DefaultOverlayable(nameButton,
					nameResetLabel, SwingConstants.EAST);
		panel.setOverlayLocationInsets(new Insets(0, -12, 0, -12));
		criteriaPanel.add(panel);
		panel = new DefaultOverlayable(idButton,
					idResetLabel, SwingConstants.EAST);
		panel.setOverlayLocationInsets(new Insets(0, -12, 0, -12));
		criteriaPanel.add(panel);
		panel = new DefaultOverlayable(birthdateButton,
					birthdateResetLabel, SwingConstants.EAST);
		panel.setOverlayLocationInsets(new Insets(0, -12, 0, -12));
		criteriaPanel.add(panel);
		panel = new DefaultOverlayable(modalityButton,
					modalityResetLabel, SwingConstants.EAST);
		panel.setOverlayLocationInsets(new Insets(0, -12, 0, -12));
		criteriaPanel.add(panel);
		panel = new DefaultOverlayable(descriptionButton,
					descriptionResetLabel, SwingConstants.EAST);
		panel.setOverlayLocationInsets(new Insets(0, -12, 0, -12));
		criteriaPanel.add(panel);
		panel = new DefaultOverlayable(accessionButton,
					accessionResetLabel, SwingConstants.EAST);
		panel.setOverlayLocationInsets(new Insets(0, -12, 0, -12));
		// Optional criteria are added to the strip only when enabled in ViewerSettings. Their
		// buttons are still created and kept up to date by updateSummaryLabels even when left out.
		if (ViewerSettings.getInstance().showAccNumSearchParam)
			criteriaPanel.add(panel);
		panel = new DefaultOverlayable(refPhysButton,
					refPhysResetLabel, SwingConstants.EAST);
		panel.setOverlayLocationInsets(new Insets(0, -12, 0, -12));
		if (ViewerSettings.getInstance().showRefPhysSearchParam)
			criteriaPanel.add(panel);
		panel = new DefaultOverlayable(institutionButton,
					institutionResetLabel, SwingConstants.EAST);
		panel.setOverlayLocationInsets(new Insets(0, -12, 0, -12));
		if (ViewerSettings.getInstance().showInstitutionNameSearchParam)
			criteriaPanel.add(panel);
		panel = new DefaultOverlayable(studyDateButton,
					studyDateResetLabel, SwingConstants.EAST);
		panel.setOverlayLocationInsets(new Insets(0, -12, 0, -12));
		criteriaPanel.add(panel);
		panel = new DefaultOverlayable(statusButton,
					statusResetLabel, SwingConstants.EAST);
		panel.setOverlayLocationInsets(new Insets(0, -12, 0, -12));
		// Status needs query mode plus at least one status flag. The same test sets the visibility
		// of studyStatusLabel and statusButton further down.
		if (Settings.getInstance().pushMode.equalsIgnoreCase("query")
		&&  (ViewerSettings.getInstance().enableStudyOpsIndex
		||	 ViewerSettings.getInstance().showStatusDictatedSearchParam
		||	 ViewerSettings.getInstance().showStatusTranscribedSearchParam
		||	 ViewerSettings.getInstance().showStatusRepPresentSearchParam
		||	 ViewerSettings.getInstance().showStatusRepCompleteSearchParam
		||   ViewerSettings.getInstance().showStatusVerifiedSearchParam))
			criteriaPanel.add(panel);
		panel = new DefaultOverlayable(callingAEButton,
					callingAEResetLabel, SwingConstants.EAST);
		panel.setOverlayLocationInsets(new Insets(0, -12, 0, -12));
		if (ViewerSettings.getInstance().showCallingAESearchParam)
			criteriaPanel.add(panel);
		panel = new DefaultOverlayable(calledAEButton,
					calledAEResetLabel, SwingConstants.EAST);
		panel.setOverlayLocationInsets(new Insets(0, -12, 0, -12));
		if (ViewerSettings.getInstance().showCalledAESearchParam)
			criteriaPanel.add(panel);

		searchOptionsButton.setText(Messages.getPrimaryLogger().getText("findFilter.searchOptions"));
		// The search-options button, which holds auto-copy and auto-refresh, is shown only in
		// query mode.
		searchOptionsButton.setVisible(Settings.getInstance().pushMode.equalsIgnoreCase("query"));
		searchOptionsButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				showSearchOptionsPopup(evt);
			}
		});

		searchFieldsLabel.setText(Messages.getPrimaryLogger().getText("findFilter.searchFields"));

		searchSeparator.setOrientation(javax.swing.SwingConstants.VERTICAL);

		// Save and Delete for filters are shown when a server URL is configured or when the viewer
		// is not activated.
		deleteFilterButton.setVisible(ViewerSettings.serverUrl.length() > 0
				|| !ImageViewer.getInstance().isActivated());
		saveFilterButton.setVisible(ViewerSettings.serverUrl.length() > 0
				|| !ImageViewer.getInstance().isActivated());

		// Three rows: the filter picker with Delete; the criteria strip behind its label and a
		// vertical separator; and Filter, Clear and Search options, with Save pushed right by a
		// stretchable gap.
		javax.swing.GroupLayout filterToolbarLayout = new javax.swing.GroupLayout(filterToolbar);
		filterToolbar.setLayout(filterToolbarLayout);
		filterToolbarLayout.setHorizontalGroup(
			filterToolbarLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(filterToolbarLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(filterToolbarLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
					.addGroup(javax.swing.GroupLayout.Alignment.LEADING, filterToolbarLayout.createSequentialGroup()
						.addComponent(filterNameLabel)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(filterCombo, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(deleteFilterButton))
					.addGroup(javax.swing.GroupLayout.Alignment.LEADING, filterToolbarLayout.createSequentialGroup()
						.addComponent(filterButton)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(clearFilterButton)
						.addGap(18, 18, 18)
						.addComponent(searchOptionsButton)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 768, Short.MAX_VALUE)
						.addComponent(saveFilterButton))
					.addGroup(filterToolbarLayout.createSequentialGroup()
						.addComponent(searchFieldsLabel)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(searchSeparator, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(criteriaPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
				.addContainerGap())
		);

		// Filter and Clear share one width, so their captions do not make them differ.
		filterToolbarLayout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {clearFilterButton, filterButton});

		filterToolbarLayout.setVerticalGroup(
			filterToolbarLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(javax.swing.GroupLayout.Alignment.TRAILING, filterToolbarLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(filterToolbarLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(filterNameLabel)
					.addComponent(filterCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
					.addComponent(deleteFilterButton))
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
				.addGroup(filterToolbarLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
					.addComponent(criteriaPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
					.addComponent(searchFieldsLabel)
					.addComponent(searchSeparator, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
				.addGap(18, 18, Short.MAX_VALUE)
				.addGroup(filterToolbarLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(filterButton)
					.addComponent(clearFilterButton)
					.addComponent(saveFilterButton)
					.addComponent(searchOptionsButton))
				.addContainerGap())
		);

		filterToolbarLayout.linkSize(javax.swing.SwingConstants.VERTICAL, new java.awt.Component[] {deleteFilterButton, filterNameLabel, filterCombo});

		filterToolbarLayout.linkSize(javax.swing.SwingConstants.VERTICAL, new java.awt.Component[] {criteriaPanel, searchFieldsLabel, searchSeparator});

		// Hidden toolbar controls cannot hold focus, so with the toolbar hidden only the dialog's
		// default button still maps Enter to Filter.
		if (!ViewerSettings.getInstance().showFindFilterBar)
			filterToolbar.setVisible(false);
		findPanel.add(filterToolbar, BorderLayout.NORTH);

		findTreePanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 1, 1, 1));
		findTreePanel.setOpaque(false);
		findTreePanel.setLayout(new java.awt.BorderLayout());

		treeHeaderLabel.setText(Messages.getPrimaryLogger().getText("findFrame.treeHeaderLabel"));
		findTreePanel.add(treeHeaderLabel, BorderLayout.NORTH);

		// The two tabs carry empty labels as content; only the selected index matters. It is set
		// before the change listener is attached, so construction does not rewrite
		// findTreeViewType.
		sideTabs.setTabPlacement(javax.swing.JTabbedPane.LEFT);
		sideTabs.setTabColorProvider(new ImageTabColorProvider(sideTabs));
		sideTabs.addTab(Messages.getPrimaryLogger().getText("findFrame.patientRootCaption"), PatientStudyTable.patientIcon, new javax.swing.JLabel(""));
		sideTabs.addTab(Messages.getPrimaryLogger().getText("findFrame.studyRootCaption"), PatientStudyTable.studyIcon, new javax.swing.JLabel(""));

		if (ViewerSettings.getInstance().findTreeViewType.equalsIgnoreCase("PatientRoot"))
			sideTabs.setSelectedIndex(0);
		else
			sideTabs.setSelectedIndex(1);

		sideTabs.addChangeListener(new javax.swing.event.ChangeListener() {
			public void stateChanged(javax.swing.event.ChangeEvent evt) {
				onTabChanged(evt);
			}
		});


		findTreePanel.add(sideTabs, BorderLayout.WEST);

		treeContainer.setOpaque(false);
		treeContainer.setLayout(new java.awt.BorderLayout());

		// The copy-selection and copy-all buttons appear only when the worklist is enabled. They
		// call loadAllStudies and loadVisibleStudies on the results controller, through
		// openSelected and openKeyImages.
		copySelButton.setText(Messages.getPrimaryLogger().getText("findFrame.copySelToWLCaption"));
		copySelButton.setFocusPainted(false);
		copySelButton.setMargin(new java.awt.Insets(4, 12, 4, 12));
		copySelButton.setOpaque(true);
		copySelButton.setVisible(ViewerSettings.getInstance().getWorklistPrefs().getWorklistEnabled());
		copySelButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				openSelected(evt);
			}
		});

		copyAllButton.setText(Messages.getPrimaryLogger().getText("findFrame.copyAllToWLCaption"));
		copyAllButton.setFocusPainted(false);
		copyAllButton.setMargin(new java.awt.Insets(4, 12, 4, 12));
		copyAllButton.setOpaque(true);
		copyAllButton.setVisible(ViewerSettings.getInstance().getWorklistPrefs().getWorklistEnabled());
		copyAllButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				openKeyImages(evt);
			}
		});

		// Auto-close starts from the stored preference. onSelectionPressed writes it back on every
		// press.
		autoCloseCheck.setSelected(ViewerSettings.getInstance().autoCloseFindFrame);
		autoCloseCheck.setText(Messages.getPrimaryLogger().getText("findFrame.autoCloseOnLoad"));

		keyImagesCheck.setText(Messages.getPrimaryLogger().getText("findFrame.loadKeyImagesOnly"));
		keyImagesCheck.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onKeyImagesToggled(evt);
			}
		});
		// The key-images option, here and in the worklist, is shown only when
		// Settings.isModified() returns true.
		keyImagesCheck.setVisible(Settings.getInstance().isModified());

		loadFreshCheck.setText(Messages.getPrimaryLogger().getText("findFrame.loadSelFreshCopy"));
		loadFreshCheck.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onFreshCopyToggled(evt);
			}
		});

		loadSelButton.setText(Messages.getPrimaryLogger().getText("findFrame.loadSelCaption"));
		loadSelButton.setFocusPainted(false);
		loadSelButton.setMargin(new java.awt.Insets(4, 12, 4, 12));
		loadSelButton.setOpaque(true);
		copySelButton.setVisible(ViewerSettings.getInstance().getWorklistPrefs().getWorklistEnabled());
		loadSelButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				loadSelectedDefault(evt);
			}
		});

		// The load button and the fresh-copy, key-images and auto-close boxes sit on the left, and
		// the copy buttons sit on the right after a stretchable gap. All six share one height.
		javax.swing.GroupLayout loadOptionsPanelLayout = new javax.swing.GroupLayout(loadOptionsPanel);
		loadOptionsPanel.setLayout(loadOptionsPanelLayout);
		loadOptionsPanelLayout.setHorizontalGroup(
			loadOptionsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(loadOptionsPanelLayout.createSequentialGroup()
				.addContainerGap()
				.addComponent(loadSelButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
				.addGap(18, 18, 18)
				.addComponent(loadFreshCheck)
				.addGap(18, 18, 18)
				.addComponent(keyImagesCheck)
				.addGap(18, 18, 18)
				.addComponent(autoCloseCheck)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 316, Short.MAX_VALUE)
				.addComponent(copySelButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(copyAllButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
				.addContainerGap())
		);

		loadOptionsPanelLayout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {copyAllButton, copySelButton});

		loadOptionsPanelLayout.setVerticalGroup(
			loadOptionsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(loadOptionsPanelLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(loadOptionsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
					.addComponent(loadSelButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
					.addGroup(loadOptionsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
						.addComponent(copySelButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addComponent(copyAllButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
					.addGroup(loadOptionsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
						.addComponent(autoCloseCheck)
						.addComponent(keyImagesCheck)
						.addComponent(loadFreshCheck)))
				.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);

		loadOptionsPanelLayout.linkSize(javax.swing.SwingConstants.VERTICAL, new java.awt.Component[] {autoCloseCheck, copyAllButton, copySelButton, loadSelButton, loadFreshCheck, keyImagesCheck});

		treeContainer.add(loadOptionsPanel, BorderLayout.SOUTH);


		// The results table scrolls horizontally as needed. An overlay the table creates around
		// the scroll pane becomes the centre of the tree container.
		JScrollPane scanner = new JScrollPane(resultsTable);
		scanner.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		
		DefaultOverlayable overlay = resultsTable.createOverlay(scanner);

		treeContainer.add(overlay, BorderLayout.CENTER);

		findTreePanel.add(treeContainer, BorderLayout.CENTER);

		findPanel.add(findTreePanel, BorderLayout.CENTER);

		worklistPanel.setLayout(new java.awt.BorderLayout());

		JScrollPane list = new JScrollPane(worklistTable);
		// The shared RowTransferHandler is installed on the worklist's scroll pane, for drag and
		// drop of rows into the worklist area.
		list.setTransferHandler(RowTransferHandler.getInstance());

		worklistPanel.add(list, BorderLayout.CENTER);

		loadSelSplitButton.setText(Messages.getPrimaryLogger().getText("findFrame.loadSelCaption"));
		loadSelSplitButton.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
		loadSelSplitButton.setMargin(new java.awt.Insets(4, 12, 4, 12));
		loadSelSplitButton.setMaximumSize(null);
		loadSelSplitButton.putClientProperty("JideSplitButton.alwaysPaintBackground", Boolean.TRUE);
		loadSelSplitButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				loadSelectedToWorklist(evt);
			}
		});

		// The split button's menu offers a second load route: openStudies(false, true) on the
		// worklist controller.
		JMenuItem dropItem = new JMenuItem(Messages.getPrimaryLogger().getText("findFrame.clearSelFromCache"));
		dropItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				worklistController.openStudies(false, true);
			}});
		loadSelSplitButton.getPopupMenu().add(dropItem);

		removeButton.setText(Messages.getPrimaryLogger().getText("findFrame.worklist.removeSelCaption"));
		removeButton.setFocusPainted(false);
		removeButton.setMargin(new java.awt.Insets(4, 12, 4, 12));
		removeButton.setMaximumSize(null);
		removeButton.setOpaque(true);
		SVGIcon icon = SwingUtils.loadSvgIcon("Remove.svg");
		icon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
		removeButton.setIcon(icon);
		removeButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				removeSelectedFromWorklist(evt);
			}
		});

		clearWorklistButton.setText(Messages.getPrimaryLogger().getText("findFrame.worklist.clearCaption"));
		clearWorklistButton.setFocusPainted(false);
		clearWorklistButton.setMargin(new java.awt.Insets(4, 12, 4, 12));
		clearWorklistButton.setMaximumSize(null);
		clearWorklistButton.setOpaque(true);
		icon = SwingUtils.loadSvgIcon("RemoveAll.svg");
		icon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
		clearWorklistButton.setIcon(icon);
		clearWorklistButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				clearWorklist(evt);
			}
		});

		purgeButton.setText(Messages.getPrimaryLogger().getText("findFrame.worklist.purgingCritCaption"));
		purgeButton.setFocusPainted(false);
		purgeButton.setMargin(new java.awt.Insets(4, 12, 4, 12));
		purgeButton.setMaximumSize(null);
		purgeButton.setOpaque(true);
		purgeButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				purgeCriteria(evt);
			}
		});

		// The prefetch box starts from the worklist preference and writes straight back to it on
		// each toggle; there is no separate apply step.
		prefetchCheck.setText(Messages.getPrimaryLogger().getText("findFrame.worklist.prefetchCaption"));
		prefetchCheck.setSelected(ViewerSettings.getInstance().getWorklistPrefs().getPrefetchEnabled());
		prefetchCheck.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onPrefetchToggled(evt);
			}
		});

		keyImagesWorklistCheck.setText(Messages.getPrimaryLogger().getText("findFrame.loadKeyImagesOnly"));
		keyImagesWorklistCheck.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onKeyImagesToggledInWorklist(evt);
			}
		});
		keyImagesWorklistCheck.setVisible(Settings.getInstance().isModified());

		freshWorklistCheck.setText(Messages.getPrimaryLogger().getText("findFrame.loadSelFreshCopy"));
		freshWorklistCheck.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onFreshCopyToggledInWorklist(evt);
			}
		});

		// Prefetch sits on its own row at the top. Below it are load, fresh copy and key images,
		// then remove, clear and purge pushed right by a stretchable gap.
		javax.swing.GroupLayout worklistButtonPanelLayout = new javax.swing.GroupLayout(worklistButtonPanel);
		worklistButtonPanel.setLayout(worklistButtonPanelLayout);
		worklistButtonPanelLayout.setHorizontalGroup(
			worklistButtonPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(worklistButtonPanelLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(worklistButtonPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
					.addGroup(worklistButtonPanelLayout.createSequentialGroup()
						.addComponent(prefetchCheck)
						.addGap(0, 0, Short.MAX_VALUE))
					.addGroup(worklistButtonPanelLayout.createSequentialGroup()
						.addComponent(loadSelSplitButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addGap(18, 18, 18)
						.addComponent(freshWorklistCheck)
						.addGap(18, 18, 18)
						.addComponent(keyImagesWorklistCheck)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 212, Short.MAX_VALUE)
						.addComponent(removeButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(clearWorklistButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(purgeButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)))
				.addContainerGap())
		);

		worklistButtonPanelLayout.setVerticalGroup(
			worklistButtonPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(javax.swing.GroupLayout.Alignment.TRAILING, worklistButtonPanelLayout.createSequentialGroup()
				.addContainerGap()
				.addComponent(prefetchCheck)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addGroup(worklistButtonPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
					.addGroup(javax.swing.GroupLayout.Alignment.TRAILING, worklistButtonPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
						.addComponent(loadSelSplitButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addComponent(removeButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addComponent(clearWorklistButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addComponent(purgeButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
					.addGroup(javax.swing.GroupLayout.Alignment.TRAILING, worklistButtonPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
						.addComponent(keyImagesWorklistCheck)
						.addComponent(freshWorklistCheck)))
				.addContainerGap())
		);

		worklistButtonPanelLayout.linkSize(javax.swing.SwingConstants.VERTICAL, new java.awt.Component[] {clearWorklistButton, freshWorklistCheck, keyImagesWorklistCheck, loadSelSplitButton, purgeButton, removeButton});

		worklistPanel.add(worklistButtonPanel, BorderLayout.SOUTH);

		// The up and down buttons reorder selected worklist rows and share one width in the side
		// panel.
		moveUpButton.setToolTipText(Messages.getPrimaryLogger().getText("findFrame.worklist.moveUpCaption"));
		moveUpButton.setMargin(new java.awt.Insets(2, 6, 2, 6));
		icon = SwingUtils.loadSvgIcon("Up.svg");
		icon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
		moveUpButton.setIcon(icon);
		moveUpButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				moveSelectedUp(evt);
			}
		});

		moveDownButton.setToolTipText(Messages.getPrimaryLogger().getText("findFrame.worklist.moveDownCaption"));
		moveDownButton.setMargin(new java.awt.Insets(2, 6, 2, 6));
		icon = SwingUtils.loadSvgIcon("Down.svg");
		icon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
		moveDownButton.setIcon(icon);
		moveDownButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				moveSelectedDown(evt);
			}
		});

		javax.swing.GroupLayout worklistSidePanelLayout = new javax.swing.GroupLayout(worklistSidePanel);
		worklistSidePanel.setLayout(worklistSidePanelLayout);
		worklistSidePanelLayout.setHorizontalGroup(
			worklistSidePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(worklistSidePanelLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(worklistSidePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
					.addComponent(moveUpButton)
					.addComponent(moveDownButton))
				.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);

		worklistSidePanelLayout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {moveDownButton, moveUpButton});

		worklistSidePanelLayout.setVerticalGroup(
			worklistSidePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(worklistSidePanelLayout.createSequentialGroup()
				.addContainerGap()
				.addComponent(moveUpButton)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(moveDownButton)
				.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);

		worklistPanel.add(worklistSidePanel, BorderLayout.EAST);

		// The match combos list starts with, contains and equal to, in that order. readForm stores
		// the selected index, so reordering these items changes the meaning of saved filters.
		nameLabel.setText(Messages.getPrimaryLogger().getText("findFrame.patientNameLabel"));

		nameMatchCombo.addItem(Messages.getPrimaryLogger().getText("findFrame.startsWithItemLabel"));
		nameMatchCombo.addItem(Messages.getPrimaryLogger().getText("findFrame.containsItemLabel"));
		nameMatchCombo.addItem(Messages.getPrimaryLogger().getText("findFrame.equalToItemLabel"));

		// Contains is preselected before the listener is attached, so no handler runs during
		// setup.
		nameMatchCombo.setSelectedIndex(1);
		nameMatchCombo.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onPatientNameMatchChanged(evt);
			}
		});


		// Every edit to the field builds a scratch StudyFilter from the whole form and refreshes
		// all captions, so the summary button follows the typing. The scratch filter is discarded
		// and no search starts.
		nameField.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
			public void changedUpdate(javax.swing.event.DocumentEvent evt) {
				StudyFilter view = new StudyFilter();
				StudyFindPanel.this.readForm(view);

				StudyFindPanel.this.updateSummaryLabels(view);
			}

			public void removeUpdate(javax.swing.event.DocumentEvent evt) {
				StudyFilter view = new StudyFilter();
				StudyFindPanel.this.readForm(view);

				StudyFindPanel.this.updateSummaryLabels(view);
			}
			public void insertUpdate(javax.swing.event.DocumentEvent evt) {
				StudyFilter view = new StudyFilter();
				StudyFindPanel.this.readForm(view);

				StudyFindPanel.this.updateSummaryLabels(view);
			}
		});

		// Enter in the field closes its popup and leaves the typed value in place for the next
		// search.
		nameField.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				hideNamePopup(evt);
			}
		});

		javax.swing.GroupLayout namePanelLayout = new javax.swing.GroupLayout(namePanel);
		namePanel.setLayout(namePanelLayout);
		namePanelLayout.setHorizontalGroup(
			namePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(namePanelLayout.createSequentialGroup()
				.addContainerGap()
				.addComponent(nameLabel)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(nameMatchCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(nameField, javax.swing.GroupLayout.DEFAULT_SIZE, 375, Short.MAX_VALUE)
				.addContainerGap())
		);
		namePanelLayout.setVerticalGroup(
			namePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(namePanelLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(namePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(nameLabel)
					.addComponent(nameMatchCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
					.addComponent(nameField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
				.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);

		idLabel.setText(Messages.getPrimaryLogger().getText("findFrame.patientIDLabel"));

		idMatchCombo.addItem(Messages.getPrimaryLogger().getText("findFrame.startsWithItemLabel"));
		idMatchCombo.addItem(Messages.getPrimaryLogger().getText("findFrame.containsItemLabel"));
		idMatchCombo.addItem(Messages.getPrimaryLogger().getText("findFrame.equalToItemLabel"));

		idMatchCombo.setSelectedIndex(1);
		idMatchCombo.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onIdMatchChanged(evt);
			}
		});


		idField.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
			public void changedUpdate(javax.swing.event.DocumentEvent evt) {
				StudyFilter view = new StudyFilter();
				StudyFindPanel.this.readForm(view);

				StudyFindPanel.this.updateSummaryLabels(view);
			}

			public void removeUpdate(javax.swing.event.DocumentEvent evt) {
				StudyFilter view = new StudyFilter();
				StudyFindPanel.this.readForm(view);

				StudyFindPanel.this.updateSummaryLabels(view);
			}
			public void insertUpdate(javax.swing.event.DocumentEvent evt) {
				StudyFilter view = new StudyFilter();
				StudyFindPanel.this.readForm(view);

				StudyFindPanel.this.updateSummaryLabels(view);
			}
		});

		idField.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				hideIdPopup(evt);
			}
		});

		javax.swing.GroupLayout idPanelLayout = new javax.swing.GroupLayout(idPanel);
		idPanel.setLayout(idPanelLayout);
		idPanelLayout.setHorizontalGroup(
			idPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(idPanelLayout.createSequentialGroup()
				.addContainerGap()
				.addComponent(idLabel)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(idMatchCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(idField, javax.swing.GroupLayout.DEFAULT_SIZE, 390, Short.MAX_VALUE)
				.addContainerGap())
		);
		idPanelLayout.setVerticalGroup(
			idPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(idPanelLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(idPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(idLabel)
					.addComponent(idMatchCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
					.addComponent(idField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
				.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);

		birthdateLabel.setText(Messages.getPrimaryLogger().getText("findFrame.patientBirthdateLabel"));

		fromLabel.setText(Messages.getPrimaryLogger().getText("findFrame.fromLabel"));

		birthdateFromCombo.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onBirthdateFromChanged(evt);
			}
		});

		// The birthdate combos accept typed dates in the strict yyyy.MM.dd format.
		birthdateFromCombo.setEditable(true);
		birthdateFromCombo.setFormat(this.dateFormat);
		toLabel.setText(Messages.getPrimaryLogger().getText("findFrame.toLabel"));

		birthdateToCombo.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onBirthdateToChanged(evt);
			}
		});

		birthdateToCombo.setEditable(true);
		birthdateToCombo.setFormat(this.dateFormat);
		birthdateResetButton.setText(Messages.getPrimaryLogger().getText("findFrame.patientBirthdate.reset"));
		birthdateResetButton.setFocusPainted(false);
		birthdateResetButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				resetBirthdateFilter(evt);
			}
		});

		javax.swing.GroupLayout birthdatePanelLayout = new javax.swing.GroupLayout(birthdatePanel);
		birthdatePanel.setLayout(birthdatePanelLayout);
		birthdatePanelLayout.setHorizontalGroup(
			birthdatePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(birthdatePanelLayout.createSequentialGroup()
				.addContainerGap()
				.addComponent(birthdateLabel)
				.addGap(18, 18, 18)
				.addComponent(fromLabel)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(birthdateFromCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
				.addGap(18, 18, 18)
				.addComponent(toLabel)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(birthdateToCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
				.addGap(18, 18, 18)
				.addComponent(birthdateResetButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
				.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);

		// Both birthdate combos share one width.
		birthdatePanelLayout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {birthdateFromCombo, birthdateToCombo});

		birthdatePanelLayout.setVerticalGroup(
			birthdatePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(birthdatePanelLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(birthdatePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
					.addComponent(birthdateResetButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
					.addGroup(birthdatePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
						.addComponent(birthdateLabel)
						.addComponent(fromLabel)
						.addComponent(birthdateFromCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addComponent(toLabel)
						.addComponent(birthdateToCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)))
				.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);

		// Accession controls are hidden unless enabled in settings. The summary button is also
		// left out of the strip in that case.
		accessionLabel.setText(Messages.getPrimaryLogger().getText("findFrame.accessionNumLabel"));
		accessionLabel.setVisible(ViewerSettings.getInstance().showAccNumSearchParam);

		accessionMatchCombo.addItem(Messages.getPrimaryLogger().getText("findFrame.startsWithItemLabel"));
		accessionMatchCombo.addItem(Messages.getPrimaryLogger().getText("findFrame.containsItemLabel"));
		accessionMatchCombo.addItem(Messages.getPrimaryLogger().getText("findFrame.equalToItemLabel"));

		accessionMatchCombo.setSelectedIndex(1);
		accessionMatchCombo.setVisible(ViewerSettings.getInstance().showAccNumSearchParam);
		accessionMatchCombo.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onAccessionMatchChanged(evt);
			}
		});

		accessionField.setVisible(ViewerSettings.getInstance().showAccNumSearchParam);
		accessionField.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
			public void changedUpdate(javax.swing.event.DocumentEvent evt) {
				StudyFilter view = new StudyFilter();
				StudyFindPanel.this.readForm(view);

				StudyFindPanel.this.updateSummaryLabels(view);
			}

			public void removeUpdate(javax.swing.event.DocumentEvent evt) {
				StudyFilter view = new StudyFilter();
				StudyFindPanel.this.readForm(view);

				StudyFindPanel.this.updateSummaryLabels(view);
			}
			public void insertUpdate(javax.swing.event.DocumentEvent evt) {
				StudyFilter view = new StudyFilter();
				StudyFindPanel.this.readForm(view);

				StudyFindPanel.this.updateSummaryLabels(view);
			}
		});

		accessionField.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				hideAccessionPopup(evt);
			}
		});

		javax.swing.GroupLayout accessionPanelLayout = new javax.swing.GroupLayout(accessionPanel);
		accessionPanel.setLayout(accessionPanelLayout);
		accessionPanelLayout.setHorizontalGroup(
			accessionPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(accessionPanelLayout.createSequentialGroup()
				.addContainerGap()
				.addComponent(accessionLabel)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(accessionMatchCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(accessionField, javax.swing.GroupLayout.DEFAULT_SIZE, 352, Short.MAX_VALUE)
				.addContainerGap())
		);
		accessionPanelLayout.setVerticalGroup(
			accessionPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(accessionPanelLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(accessionPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(accessionLabel)
					.addComponent(accessionMatchCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
					.addComponent(accessionField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
				.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);

		descriptionLabel.setText(Messages.getPrimaryLogger().getText("findFrame.studyDescrLabel"));

		descriptionMatchCombo.addItem(Messages.getPrimaryLogger().getText("findFrame.startsWithItemLabel"));
		descriptionMatchCombo.addItem(Messages.getPrimaryLogger().getText("findFrame.containsItemLabel"));
		descriptionMatchCombo.addItem(Messages.getPrimaryLogger().getText("findFrame.equalToItemLabel"));

		descriptionMatchCombo.setSelectedIndex(1);
		descriptionMatchCombo.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onDescriptionMatchChanged(evt);
			}
		});

		descriptionField.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
			public void changedUpdate(javax.swing.event.DocumentEvent evt) {
				StudyFilter view = new StudyFilter();
				StudyFindPanel.this.readForm(view);

				StudyFindPanel.this.updateSummaryLabels(view);
			}

			public void removeUpdate(javax.swing.event.DocumentEvent evt) {
				StudyFilter view = new StudyFilter();
				StudyFindPanel.this.readForm(view);

				StudyFindPanel.this.updateSummaryLabels(view);
			}
			public void insertUpdate(javax.swing.event.DocumentEvent evt) {
				StudyFilter view = new StudyFilter();
				StudyFindPanel.this.readForm(view);

				StudyFindPanel.this.updateSummaryLabels(view);
			}
		});

		descriptionField.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				hideDescriptionPopup(evt);
			}
		});

		javax.swing.GroupLayout descriptionPanelLayout = new javax.swing.GroupLayout(descriptionPanel);
		descriptionPanel.setLayout(descriptionPanelLayout);
		descriptionPanelLayout.setHorizontalGroup(
			descriptionPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(descriptionPanelLayout.createSequentialGroup()
				.addContainerGap()
				.addComponent(descriptionLabel)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(descriptionMatchCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(descriptionField, javax.swing.GroupLayout.DEFAULT_SIZE, 355, Short.MAX_VALUE)
				.addContainerGap())
		);
		descriptionPanelLayout.setVerticalGroup(
			descriptionPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(descriptionPanelLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(descriptionPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(descriptionLabel)
					.addComponent(descriptionMatchCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
					.addComponent(descriptionField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
				.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);

		modalityLabel.setText(Messages.getPrimaryLogger().getText("findFrame.modalityLabel"));

		// The modality list is filled before its listener is attached. Adding the first item
		// selects it, which would otherwise call onModalityChanged during setup.
		this.populateModalities();

		modalityCombo.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onModalityChanged(evt);
			}
		});

		javax.swing.GroupLayout modalityPanelLayout = new javax.swing.GroupLayout(modalityPanel);
		modalityPanel.setLayout(modalityPanelLayout);
		modalityPanelLayout.setHorizontalGroup(
			modalityPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(modalityPanelLayout.createSequentialGroup()
				.addContainerGap()
				.addComponent(modalityLabel)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(modalityCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
				.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		modalityPanelLayout.setVerticalGroup(
			modalityPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(modalityPanelLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(modalityPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(modalityLabel)
					.addComponent(modalityCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
				.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);

		institutionLabel.setText(Messages.getPrimaryLogger().getText("series.institName"));

		// The HTML form of the caption replaces the plain text set on the previous line.
		institutionLabel.setText(Messages.getPrimaryLogger().getHtmlString("series.institName"));
		institutionLabel.setVisible(ViewerSettings.getInstance().showInstitutionNameSearchParam);

		institutionMatchCombo.addItem(Messages.getPrimaryLogger().getText("findFrame.startsWithItemLabel"));
		institutionMatchCombo.addItem(Messages.getPrimaryLogger().getText("findFrame.containsItemLabel"));
		institutionMatchCombo.addItem(Messages.getPrimaryLogger().getText("findFrame.equalToItemLabel"));

		institutionMatchCombo.setSelectedIndex(1);
		institutionMatchCombo.setVisible(ViewerSettings.getInstance().showInstitutionNameSearchParam);
		institutionMatchCombo.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onInstitutionChanged(evt);
			}
		});

		institutionField.setVisible(ViewerSettings.getInstance().showInstitutionNameSearchParam);
		institutionField.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
			public void changedUpdate(javax.swing.event.DocumentEvent evt) {
				StudyFilter view = new StudyFilter();
				StudyFindPanel.this.readForm(view);

				StudyFindPanel.this.updateSummaryLabels(view);
			}

			public void removeUpdate(javax.swing.event.DocumentEvent evt) {
				StudyFilter view = new StudyFilter();
				StudyFindPanel.this.readForm(view);

				StudyFindPanel.this.updateSummaryLabels(view);
			}
			public void insertUpdate(javax.swing.event.DocumentEvent evt) {
				StudyFilter view = new StudyFilter();
				StudyFindPanel.this.readForm(view);

				StudyFindPanel.this.updateSummaryLabels(view);
			}
		});

		institutionField.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				hideInstitutionPopup(evt);
			}
		});

		javax.swing.GroupLayout institutionPanelLayout = new javax.swing.GroupLayout(institutionPanel);
		institutionPanel.setLayout(institutionPanelLayout);
		institutionPanelLayout.setHorizontalGroup(
			institutionPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(institutionPanelLayout.createSequentialGroup()
				.addContainerGap()
				.addComponent(institutionLabel)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(institutionMatchCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(institutionField, javax.swing.GroupLayout.DEFAULT_SIZE, 364, Short.MAX_VALUE)
				.addContainerGap())
		);
		institutionPanelLayout.setVerticalGroup(
			institutionPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(institutionPanelLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(institutionPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(institutionLabel)
					.addComponent(institutionMatchCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
					.addComponent(institutionField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
				.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);

		// Calling AE controls show only in query mode with the criterion enabled. The combo starts
		// empty and is filled later through loadCallingAETitles.
		callingAELabel.setText(Messages.getPrimaryLogger().getText("findFrame.callingAETitleLabel"));
		if (Settings.getInstance().pushMode.equalsIgnoreCase("query")
		&&  ViewerSettings.getInstance().showCallingAESearchParam)
			callingAELabel.setVisible(true);
		else
			callingAELabel.setVisible(false);

		if (Settings.getInstance().pushMode.equalsIgnoreCase("query")
		&&  ViewerSettings.getInstance().showCallingAESearchParam)
			callingAECombo.setVisible(true);
		else
			callingAECombo.setVisible(false);

		callingAECombo.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onCallingAEChanged(evt);
			}
		});

		javax.swing.GroupLayout callingAEPanelLayout = new javax.swing.GroupLayout(callingAEPanel);
		callingAEPanel.setLayout(callingAEPanelLayout);
		callingAEPanelLayout.setHorizontalGroup(
			callingAEPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(callingAEPanelLayout.createSequentialGroup()
				.addContainerGap()
				.addComponent(callingAELabel)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(callingAECombo, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addContainerGap())
		);
		callingAEPanelLayout.setVerticalGroup(
			callingAEPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(callingAEPanelLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(callingAEPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(callingAELabel)
					.addComponent(callingAECombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
				.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);

		// Same visibility rule for the called AE controls, filled through loadCalledAETitles.
		calledAELabel.setText(Messages.getPrimaryLogger().getText("findFrame.calledAETitleLabel"));
		if (Settings.getInstance().pushMode.equalsIgnoreCase("query")
		&&  ViewerSettings.getInstance().showCalledAESearchParam)
			calledAELabel.setVisible(true);
		else
			calledAELabel.setVisible(false);

		if (Settings.getInstance().pushMode.equalsIgnoreCase("query")
		&&  ViewerSettings.getInstance().showCalledAESearchParam)
			calledAECombo.setVisible(true);
		else
			calledAECombo.setVisible(false);

		calledAECombo.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onCalledAEChanged(evt);
			}
		});

		javax.swing.GroupLayout calledAEPanelLayout = new javax.swing.GroupLayout(calledAEPanel);
		calledAEPanel.setLayout(calledAEPanelLayout);
		calledAEPanelLayout.setHorizontalGroup(
			calledAEPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(calledAEPanelLayout.createSequentialGroup()
				.addContainerGap()
				.addComponent(calledAELabel)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(calledAECombo, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addContainerGap())
		);
		calledAEPanelLayout.setVerticalGroup(
			calledAEPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(calledAEPanelLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(calledAEPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(calledAELabel)
					.addComponent(calledAECombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
				.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);

		refPhysLabel.setText(Messages.getPrimaryLogger().getText("findFrame.refPhysNameLabel"));
		refPhysLabel.setVisible(ViewerSettings.getInstance().showRefPhysSearchParam);

		refPhysMatchCombo.addItem(Messages.getPrimaryLogger().getText("findFrame.startsWithItemLabel"));
		refPhysMatchCombo.addItem(Messages.getPrimaryLogger().getText("findFrame.containsItemLabel"));
		refPhysMatchCombo.addItem(Messages.getPrimaryLogger().getText("findFrame.equalToItemLabel"));

		refPhysMatchCombo.setSelectedIndex(1);
		refPhysMatchCombo.setVisible(ViewerSettings.getInstance().showRefPhysSearchParam);
		refPhysMatchCombo.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onRefPhysMatchChanged(evt);
			}
		});

		refPhysField.setVisible(ViewerSettings.getInstance().showRefPhysSearchParam);
		refPhysField.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
			public void changedUpdate(javax.swing.event.DocumentEvent evt) {
				StudyFilter view = new StudyFilter();
				StudyFindPanel.this.readForm(view);

				StudyFindPanel.this.updateSummaryLabels(view);
			}

			public void removeUpdate(javax.swing.event.DocumentEvent evt) {
				StudyFilter view = new StudyFilter();
				StudyFindPanel.this.readForm(view);

				StudyFindPanel.this.updateSummaryLabels(view);
			}
			public void insertUpdate(javax.swing.event.DocumentEvent evt) {
				StudyFilter view = new StudyFilter();
				StudyFindPanel.this.readForm(view);

				StudyFindPanel.this.updateSummaryLabels(view);
			}
		});

		refPhysField.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				hideRefPhysPopup(evt);
			}
		});

		javax.swing.GroupLayout refPhysPanelLayout = new javax.swing.GroupLayout(refPhysPanel);
		refPhysPanel.setLayout(refPhysPanelLayout);
		refPhysPanelLayout.setHorizontalGroup(
			refPhysPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(refPhysPanelLayout.createSequentialGroup()
				.addContainerGap()
				.addComponent(refPhysLabel)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(refPhysMatchCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(refPhysField, javax.swing.GroupLayout.DEFAULT_SIZE, 346, Short.MAX_VALUE)
				.addContainerGap())
		);
		refPhysPanelLayout.setVerticalGroup(
			refPhysPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(refPhysPanelLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(refPhysPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(refPhysLabel)
					.addComponent(refPhysMatchCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
					.addComponent(refPhysField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
				.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);

		studyDateLabel.setText(Messages.getPrimaryLogger().getText("findFrame.studyDateLabel"));

		// The four preset toggles share dateButtonGroup, so at most one is selected. Each handler
		// sets the date combos itself.
		todayButton.setText(Messages.getPrimaryLogger().getText("findFrame.todayCaption"));
		dateButtonGroup.add(todayButton);
		todayButton.setMargin(new java.awt.Insets(3, 8, 3, 8));
		todayButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onTodayClicked(evt);
			}
		});

		lastWeekButton.setText(Messages.getPrimaryLogger().getText("findFrame.lastWeekCaption"));
		dateButtonGroup.add(lastWeekButton);
		lastWeekButton.setMargin(new java.awt.Insets(3, 8, 3, 8));
		lastWeekButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onLastWeekClicked(evt);
			}
		});

		lastMonthButton.setText(Messages.getPrimaryLogger().getText("findFrame.lastMonthCaption"));
		dateButtonGroup.add(lastMonthButton);
		lastMonthButton.setMargin(new java.awt.Insets(3, 8, 3, 8));
		lastMonthButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onLastMonthClicked(evt);
			}
		});

		anyDateButton.setText(Messages.getPrimaryLogger().getText("findFrame.anyDateCaption"));
		dateButtonGroup.add(anyDateButton);
		anyDateButton.setMargin(new java.awt.Insets(3, 8, 3, 8));
		anyDateButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onAnyDateClicked(evt);
			}
		});

		studyFromLabel.setText(Messages.getPrimaryLogger().getText("findFrame.fromLabel"));

		// Editing either study date clears the preset toggles through onStudyFromChanged or
		// onStudyToChanged, which turns the form into an explicit range.
		studyFromCombo.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onStudyFromChanged(evt);
			}
		});

		studyFromCombo.setEditable(true);
		studyFromCombo.setFormat(this.dateFormat);
		studyToLabel.setText(Messages.getPrimaryLogger().getText("findFrame.toLabel"));

		studyToCombo.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onStudyToChanged(evt);
			}
		});

		studyToCombo.setEditable(true);
		studyToCombo.setFormat(this.dateFormat);
		javax.swing.GroupLayout studyDatePanelLayout = new javax.swing.GroupLayout(studyDatePanel);
		studyDatePanel.setLayout(studyDatePanelLayout);
		studyDatePanelLayout.setHorizontalGroup(
			studyDatePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(studyDatePanelLayout.createSequentialGroup()
				.addContainerGap()
				.addComponent(studyDateLabel)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(studyDatePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
					.addGroup(studyDatePanelLayout.createSequentialGroup()
						.addComponent(todayButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(lastWeekButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(lastMonthButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(anyDateButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
					.addGroup(studyDatePanelLayout.createSequentialGroup()
						.addComponent(studyFromLabel)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(studyFromCombo, javax.swing.GroupLayout.PREFERRED_SIZE, 105, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addGap(18, 18, 18)
						.addComponent(studyToLabel)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(studyToCombo, javax.swing.GroupLayout.PREFERRED_SIZE, 105, javax.swing.GroupLayout.PREFERRED_SIZE)))
				.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);

		// From and to combos share one width, as do the four preset toggles below.
		studyDatePanelLayout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {studyFromCombo, studyToCombo});

		studyDatePanelLayout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {anyDateButton, lastMonthButton, lastWeekButton, todayButton});

		studyDatePanelLayout.setVerticalGroup(
			studyDatePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(studyDatePanelLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(studyDatePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
					.addComponent(todayButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
					.addComponent(lastWeekButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
					.addComponent(lastMonthButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
					.addComponent(anyDateButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
					.addComponent(studyDateLabel))
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(studyDatePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(studyFromLabel)
					.addComponent(studyFromCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
					.addComponent(studyToLabel)
					.addComponent(studyToCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
				.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);

		studyDatePanelLayout.linkSize(javax.swing.SwingConstants.VERTICAL, new java.awt.Component[] {anyDateButton, studyDateLabel, lastMonthButton, lastWeekButton, todayButton});

		// Same query-mode-plus-any-status-flag rule as the strip and statusButton.
		studyStatusLabel.setText(Messages.getPrimaryLogger().getText("findFrame.worklist.studyStatusLabel"));
		if (Settings.getInstance().pushMode.equalsIgnoreCase("query")
		&&  (ViewerSettings.getInstance().enableStudyOpsIndex
		||   ViewerSettings.getInstance().showStatusDictatedSearchParam
		||   ViewerSettings.getInstance().showStatusTranscribedSearchParam
		||   ViewerSettings.getInstance().showStatusRepPresentSearchParam
		||   ViewerSettings.getInstance().showStatusRepCompleteSearchParam
		||   ViewerSettings.getInstance().showStatusVerifiedSearchParam))
			studyStatusLabel.setVisible(true);
		else
			studyStatusLabel.setVisible(false);

		readCheck.setText(Messages.getPrimaryLogger().getText("findFrame.worklist.readCaption"));
		readCheck.setOpaque(false);
		// State 2 is the starting state on all six boxes, the value updateSummaryLabels treats as
		// unset.
		readCheck.setState(2);
		// The read box depends on enableStudyOpsIndex; each of the other five has its own show
		// flag, always combined with query mode.
		if (Settings.getInstance().pushMode.equalsIgnoreCase("query")
		&&  ViewerSettings.getInstance().enableStudyOpsIndex)
			readCheck.setVisible(true);
		else
			readCheck.setVisible(false);

		readCheck.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onReadChanged(evt);
			}
		});

		dictatedCheck.setText(Messages.getPrimaryLogger().getText("findFrame.worklist.dictatedCaption"));
		dictatedCheck.setOpaque(false);
		dictatedCheck.setState(2);
		if (Settings.getInstance().pushMode.equalsIgnoreCase("query")
		&&  ViewerSettings.getInstance().showStatusDictatedSearchParam)
			dictatedCheck.setVisible(true);
		else
			dictatedCheck.setVisible(false);

		dictatedCheck.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onDictatedChanged(evt);
			}
		});

		transcribedCheck.setText(Messages.getPrimaryLogger().getText("findFrame.worklist.transcribedCaption"));
		transcribedCheck.setOpaque(false);
		transcribedCheck.setState(2);
		if (Settings.getInstance().pushMode.equalsIgnoreCase("query")
		&&  ViewerSettings.getInstance().showStatusTranscribedSearchParam)
			transcribedCheck.setVisible(true);
		else
			transcribedCheck.setVisible(false);

		transcribedCheck.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onTranscribedChanged(evt);
			}
		});

		repPresentCheck.setText(Messages.getPrimaryLogger().getText("findFrame.worklist.repPresentCaption"));
		repPresentCheck.setOpaque(false);
		repPresentCheck.setState(2);
		if (Settings.getInstance().pushMode.equalsIgnoreCase("query")
		&&  ViewerSettings.getInstance().showStatusRepPresentSearchParam)
			repPresentCheck.setVisible(true);
		else
			repPresentCheck.setVisible(false);

		repPresentCheck.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onRepPresentChanged(evt);
			}
		});

		repCompleteCheck.setText(Messages.getPrimaryLogger().getText("findFrame.worklist.repCompleteCaption"));
		repCompleteCheck.setOpaque(false);
		repCompleteCheck.setState(2);
		if (Settings.getInstance().pushMode.equalsIgnoreCase("query")
		&&  ViewerSettings.getInstance().showStatusRepCompleteSearchParam)
			repCompleteCheck.setVisible(true);
		else
			repCompleteCheck.setVisible(false);

		repCompleteCheck.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onRepCompleteChanged(evt);
			}
		});

		verifiedCheck.setText(Messages.getPrimaryLogger().getText("findFrame.worklist.verifiedCaption"));
		verifiedCheck.setOpaque(false);
		verifiedCheck.setState(2);
		if (Settings.getInstance().pushMode.equalsIgnoreCase("query")
		&&  ViewerSettings.getInstance().showStatusVerifiedSearchParam)
			verifiedCheck.setVisible(true);
		else
			verifiedCheck.setVisible(false);

		verifiedCheck.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onVerifiedChanged(evt);
			}
		});

		javax.swing.GroupLayout statusPanelLayout = new javax.swing.GroupLayout(statusPanel);
		statusPanel.setLayout(statusPanelLayout);
		statusPanelLayout.setHorizontalGroup(
			statusPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(statusPanelLayout.createSequentialGroup()
				.addContainerGap()
				.addComponent(studyStatusLabel)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(readCheck, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
				.addGap(18, 18, 18)
				.addComponent(dictatedCheck, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
				.addGap(18, 18, 18)
				.addComponent(transcribedCheck, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
				.addGap(18, 18, 18)
				.addComponent(repPresentCheck, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
				.addGap(18, 18, 18)
				.addComponent(repCompleteCheck, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
				.addGap(18, 18, 18)
				.addComponent(verifiedCheck, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
				.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		statusPanelLayout.setVerticalGroup(
			statusPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(statusPanelLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(statusPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(studyStatusLabel)
					.addComponent(readCheck, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
					.addComponent(dictatedCheck, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
					.addComponent(transcribedCheck, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
					.addComponent(repPresentCheck, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
					.addComponent(repCompleteCheck, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
					.addComponent(verifiedCheck, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
				.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);

		// Seconds label next to the spinner. It starts disabled and is enabled together with the
		// spinner by the auto-refresh box.
		autoRefreshSecondsLabel.setText("s");
		autoRefreshSecondsLabel.setEnabled(false);
		autoRefreshSecondsLabel.setVisible(Settings.getInstance().pushMode.equalsIgnoreCase("query"));

		// The refreshing label, counter, seconds label and stop button start hidden. onProgress
		// swaps them with the setting controls while refreshing.
		autoRefreshLabel.setText(Messages.getPrimaryLogger().getText("findFrame.autoRefreshingLabel"));
		autoRefreshLabel.setVisible(false);

		refreshCountLabel.setText("0");
		refreshCountLabel.setVisible(false);

		secondsLabel.setText("s");
		secondsLabel.setVisible(false);

		stopRefreshButton.setText(Messages.getPrimaryLogger().getText("findFrame.stopRefreshingCaption"));
		icon = SwingUtils.loadSvgIcon("Stop.svg");
		icon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
		stopRefreshButton.setIcon(icon);
		stopRefreshButton.setVisible(false);
		stopRefreshButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				stopAutoRefresh(evt);
			}
		});

		autoCopyCheck.setText(Messages.getPrimaryLogger().getText("findFrame.autoCopyResToWLCaption"));
		autoCopyCheck.setOpaque(false);
		autoCopyCheck.setVisible(Settings.getInstance().pushMode.equalsIgnoreCase("query")
				&& ViewerSettings.getInstance().getWorklistPrefs().getWorklistEnabled());
		autoCopyCheck.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onAutoCopyToggled(evt);
			}
		});

		autoCopyNewOnlyCheck.setText(Messages.getPrimaryLogger().getText("findFrame.autoCopyNewResOnly"));
		autoCopyNewOnlyCheck.setEnabled(false);
		autoCopyNewOnlyCheck.setOpaque(false);
		autoCopyNewOnlyCheck.setVisible(Settings.getInstance().pushMode.equalsIgnoreCase("query")
				&& ViewerSettings.getInstance().getWorklistPrefs().getWorklistEnabled());

		// Long-valued model: default 60, range 10 to 600, step 1. fillForm writes Long values and
		// readForm casts back to Long, so all three must agree on the type.
		refreshSpinner.setModel(new SpinnerNumberModel(Long.valueOf(60),Long.valueOf(10),Long.valueOf(600),Long.valueOf(1)));
		refreshSpinner.setEnabled(false);
		refreshSpinner.setVisible(Settings.getInstance().pushMode.equalsIgnoreCase("query"));
		refreshSpinner.addChangeListener(new javax.swing.event.ChangeListener() {
			public void stateChanged(javax.swing.event.ChangeEvent evt) {
				onRefreshIntervalChanged(evt);
			}
		});

		// The auto-refresh box only enables or disables the spinner. The interval takes effect
		// when readForm copies it into a filter at search time.
		autoRefreshCheck.setText(Messages.getPrimaryLogger().getText("findFrame.autoRefreshResEveryCaption"));
		autoRefreshCheck.setOpaque(false);
		autoRefreshCheck.setVisible(Settings.getInstance().pushMode.equalsIgnoreCase("query"));
		autoRefreshCheck.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				onAutoRefreshToggled(evt);
			}
		});

		javax.swing.GroupLayout optionsPanelLayout = new javax.swing.GroupLayout(optionsPanel);
		optionsPanel.setLayout(optionsPanelLayout);
		// Auto-refresh settings and their status twins share one row; only one set is visible at a
		// time. The new-only box is indented 21 pixels under auto-copy.
		optionsPanelLayout.setHorizontalGroup(
			optionsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(optionsPanelLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(optionsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
					.addGroup(optionsPanelLayout.createSequentialGroup()
						.addComponent(autoRefreshCheck)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(refreshSpinner, javax.swing.GroupLayout.PREFERRED_SIZE, 80, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(autoRefreshSecondsLabel)
						.addGap(0, 0, 0)
						.addComponent(autoRefreshLabel)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(refreshCountLabel)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(secondsLabel)
						.addGap(18, 18, 18)
						.addComponent(stopRefreshButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
					.addGroup(optionsPanelLayout.createSequentialGroup()
						.addGap(21, 21, 21)
						.addComponent(autoCopyNewOnlyCheck))
					.addComponent(autoCopyCheck))
				.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		optionsPanelLayout.setVerticalGroup(
			optionsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(optionsPanelLayout.createSequentialGroup()
				.addContainerGap()
				.addComponent(autoCopyCheck)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(autoCopyNewOnlyCheck)
				.addGap(18, 18, 18)
				.addGroup(optionsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
					.addGroup(optionsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
						.addComponent(refreshSpinner, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addComponent(autoRefreshCheck)
						.addComponent(autoRefreshSecondsLabel))
					.addGroup(optionsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
						.addComponent(autoRefreshLabel)
						.addComponent(refreshCountLabel)
						.addComponent(secondsLabel))
					.addComponent(stopRefreshButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
				.addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);

		optionsPanelLayout.linkSize(javax.swing.SwingConstants.VERTICAL, new java.awt.Component[] {autoRefreshLabel, secondsLabel, stopRefreshButton, refreshCountLabel});

		nameButton.setText(Messages.getPrimaryLogger().getText("findFrame.patientNameLabel"));
		nameButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				showNamePopup(evt);
			}
		});

		// The real margins come from the name button's current margin. longInsets adds the button
		// size plus 8 on the right, room for the overlaid reset icon. For a right margin of 14 and
		// a button size of 16, the right inset becomes 38.
		this.shortInsets = nameButton.getMargin();
		this.longInsets = new Insets(this.shortInsets.top, this.shortInsets.left,
									 this.shortInsets.bottom, this.shortInsets.right + SwingUtils.getButtonSize() + 8);

		// Reset labels start hidden; updateSummaryLabels shows one when its criterion is set. A
		// mouse press on it, rather than a full click, clears that criterion.
		nameResetLabel.setIcon(this.resetIcon);
		nameResetLabel.setToolTipText(Messages.getPrimaryLogger().getText("findFilter.resetField"));
		nameResetLabel.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
		nameResetLabel.setVisible(false);
		nameResetLabel.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mousePressed(java.awt.event.MouseEvent evt) {
				clearPatientName(evt);
			}
		});

		idButton.setText(Messages.getPrimaryLogger().getText("findFrame.patientIDLabel"));
		idButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				showIdPopup(evt);
			}
		});

		idResetLabel.setIcon(this.resetIcon);
		idResetLabel.setToolTipText(Messages.getPrimaryLogger().getText("findFilter.resetField"));
		idResetLabel.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
		idResetLabel.setVisible(false);
		idResetLabel.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mousePressed(java.awt.event.MouseEvent evt) {
				clearPatientId(evt);
			}
		});

		birthdateButton.setText(Messages.getPrimaryLogger().getText("findFrame.patientBirthdateLabel"));
		birthdateButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				showBirthdatePopup(evt);
			}
		});

		birthdateResetLabel.setIcon(this.resetIcon);
		birthdateResetLabel.setToolTipText(Messages.getPrimaryLogger().getText("findFilter.resetField"));
		birthdateResetLabel.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
		birthdateResetLabel.setVisible(false);
		birthdateResetLabel.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mousePressed(java.awt.event.MouseEvent evt) {
				clearBirthdate(evt);
			}
		});

		descriptionButton.setText(Messages.getPrimaryLogger().getText("findFrame.studyDescrLabel"));
		descriptionButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				showDescriptionPopup(evt);
			}
		});

		descriptionResetLabel.setIcon(this.resetIcon);
		descriptionResetLabel.setToolTipText(Messages.getPrimaryLogger().getText("findFilter.resetField"));
		descriptionResetLabel.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
		descriptionResetLabel.setVisible(false);
		descriptionResetLabel.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mousePressed(java.awt.event.MouseEvent evt) {
				clearStudyDescription(evt);
			}
		});

		refPhysButton.setText(Messages.getPrimaryLogger().getText("findFrame.refPhysNameLabel"));
		refPhysButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				showRefPhysPopup(evt);
			}
		});

		refPhysResetLabel.setIcon(this.resetIcon);
		refPhysResetLabel.setToolTipText(Messages.getPrimaryLogger().getText("findFilter.resetField"));
		refPhysResetLabel.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
		refPhysResetLabel.setVisible(false);
		refPhysResetLabel.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mousePressed(java.awt.event.MouseEvent evt) {
				clearRefPhys(evt);
			}
		});

		studyDateButton.setText(Messages.getPrimaryLogger().getText("findFrame.studyDateLabel"));
		studyDateButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				showStudyDatePopup(evt);
			}
		});

		studyDateResetLabel.setIcon(this.resetIcon);
		studyDateResetLabel.setToolTipText(Messages.getPrimaryLogger().getText("findFilter.resetField"));
		studyDateResetLabel.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
		studyDateResetLabel.setVisible(false);
		studyDateResetLabel.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mousePressed(java.awt.event.MouseEvent evt) {
				clearStudyDate(evt);
			}
		});

		// Status button visibility follows the same rule as the status label and its place in the
		// strip.
		statusButton.setText(Messages.getPrimaryLogger().getText("findFrame.worklist.studyStatusLabel"));
		if (Settings.getInstance().pushMode.equalsIgnoreCase("query")
		&&  (ViewerSettings.getInstance().enableStudyOpsIndex
		||   ViewerSettings.getInstance().showStatusDictatedSearchParam
		||   ViewerSettings.getInstance().showStatusTranscribedSearchParam
		||   ViewerSettings.getInstance().showStatusRepPresentSearchParam
		||   ViewerSettings.getInstance().showStatusRepCompleteSearchParam
		||   ViewerSettings.getInstance().showStatusVerifiedSearchParam))
			statusButton.setVisible(true);
		else
			statusButton.setVisible(false);

		statusButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				showStatusPopup(evt);
			}
		});

		statusResetLabel.setIcon(this.resetIcon);
		statusResetLabel.setToolTipText(Messages.getPrimaryLogger().getText("findFilter.resetField"));
		statusResetLabel.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
		statusResetLabel.setVisible(false);
		statusResetLabel.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mousePressed(java.awt.event.MouseEvent evt) {
				clearStatusFlags(evt);
			}
		});

		accessionButton.setText(Messages.getPrimaryLogger().getText("findFrame.accessionNumLabel"));
		accessionButton.setVisible(ViewerSettings.getInstance().showAccNumSearchParam);
		accessionButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				showAccessionPopup(evt);
			}
		});

		accessionResetLabel.setIcon(this.resetIcon);
		accessionResetLabel.setToolTipText(Messages.getPrimaryLogger().getText("findFilter.resetField"));
		accessionResetLabel.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
		accessionResetLabel.setVisible(false);
		accessionResetLabel.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mousePressed(java.awt.event.MouseEvent evt) {
				clearAccession(evt);
			}
		});

		modalityButton.setText(Messages.getPrimaryLogger().getText("findFrame.modalityLabel"));
		modalityButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				showModalityPopup(evt);
			}
		});

		modalityResetLabel.setIcon(this.resetIcon);
		modalityResetLabel.setToolTipText(Messages.getPrimaryLogger().getText("findFilter.resetField"));
		modalityResetLabel.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
		modalityResetLabel.setVisible(false);
		modalityResetLabel.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mousePressed(java.awt.event.MouseEvent evt) {
				clearModality(evt);
			}
		});

		// The calling AE button is visible only in query mode with the criterion enabled.
		// updateSummaryLabels changes its margin and reset icon only while it is visible.
		callingAEButton.setText(Messages.getPrimaryLogger().getText("findFrame.callingAETitleLabel"));
		if (Settings.getInstance().pushMode.equalsIgnoreCase("query")
		&&  ViewerSettings.getInstance().showCallingAESearchParam)
			callingAEButton.setVisible(true);
		else
			callingAEButton.setVisible(false);

		callingAEButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				showCallingAEPopup(evt);
			}
		});

		callingAEResetLabel.setIcon(this.resetIcon);
		callingAEResetLabel.setToolTipText(Messages.getPrimaryLogger().getText("findFilter.resetField"));
		callingAEResetLabel.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
		callingAEResetLabel.setVisible(false);
		callingAEResetLabel.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mousePressed(java.awt.event.MouseEvent evt) {
				clearCallingAE(evt);
			}
		});

		calledAEButton.setText(Messages.getPrimaryLogger().getText("findFrame.calledAETitleLabel"));
		if (Settings.getInstance().pushMode.equalsIgnoreCase("query")
		&&  ViewerSettings.getInstance().showCalledAESearchParam)
			calledAEButton.setVisible(true);
		else
			calledAEButton.setVisible(false);

		calledAEButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				showCalledAEPopup(evt);
			}
		});

		calledAEResetLabel.setIcon(this.resetIcon);
		calledAEResetLabel.setToolTipText(Messages.getPrimaryLogger().getText("findFilter.resetField"));
		calledAEResetLabel.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
		descriptionResetLabel.setVisible(false);
		calledAEResetLabel.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mousePressed(java.awt.event.MouseEvent evt) {
				clearCalledAE(evt);
			}
		});

		institutionButton.setText(Messages.getPrimaryLogger().getText("series.institName"));
		institutionButton.setText(Messages.getPrimaryLogger().getHtmlString("series.institName"));
		institutionButton.setVisible(ViewerSettings.getInstance().showInstitutionNameSearchParam);
		institutionButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				showInstitutionPopup(evt);
			}
		});

		institutionResetLabel.setIcon(this.resetIcon);
		institutionResetLabel.setToolTipText(Messages.getPrimaryLogger().getText("findFilter.resetField"));
		institutionResetLabel.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
		institutionResetLabel.setVisible(false);
		institutionResetLabel.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mousePressed(java.awt.event.MouseEvent evt) {
				clearInstitution(evt);
			}
		});

		// This panel's own GroupLayout holds only a flexible zero-size gap in each direction, and
		// no components are placed through it here.
		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGap(0, 0, Short.MAX_VALUE)
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGap(0, 0, Short.MAX_VALUE)
		);
	}

	/**
	 * Switches the result tree between patient root (tab 0, mode 0) and study root (tab 1, mode
	 * 1). It stores the choice in findTreeViewType, which initTables and initComponents read on
	 * the next construction.
	 */
	private void onTabChanged(javax.swing.event.ChangeEvent evt) {

		if (this.sideTabs.getSelectedIndex() == 0) {				// patient root
			ViewerSettings.getInstance().findTreeViewType = "PatientRoot";
			this.resultsTable.setDisplayMode(0);
		}
		else if (this.sideTabs.getSelectedIndex() == 1) {			// study root
			ViewerSettings.getInstance().findTreeViewType = "StudyRoot";
			this.resultsTable.setDisplayMode(1);
		}
	}

	/**
	 * Handler of the copy-selection button, which delegates to loadAllStudies on the results
	 * controller.
	 */
	private void openSelected(java.awt.event.ActionEvent evt) {

		this.resultsController.loadAllStudies();
	}

	/**
	 * Handler of the copy-all button, which delegates to loadVisibleStudies on the results
	 * controller.
	 */
	private void openKeyImages(java.awt.event.ActionEvent evt) {

		this.resultsController.loadVisibleStudies();
	}

	/**
	 * Empties the worklist's study list directly, with no confirmation.
	 */
	private void clearWorklist(java.awt.event.ActionEvent evt) {

		this.worklistTable.getStudies().clear();
	}

	/**
	 * Collects the selected studies before moving anything, because each move changes which study
	 * sits at which row. Nothing moves when the selection is empty or includes row 0. Studies move
	 * top to bottom, so of two adjacent selected rows the upper one moves first. The selection is
	 * then extended to the rows one above; rows 2 and 3 lead to rows 1 and 2 being selected.
	 */
	private void moveSelectedUp(java.awt.event.ActionEvent evt) {

		int indexes[] = this.worklistTable.getSelectedRows();
		ArrayList<Object> items = new ArrayList<Object>();

		for (int i = 0; i < indexes.length; i++) {
			items.add(this.worklistTable.getStudyModel().getStudy(indexes[i]));
		}
		if (indexes.length > 0
		&&	indexes[0] > 0) {			// first row cannot move up

			for (int i = 0; i < items.size(); i++) {
				Study2 study = (Study2)items.get(i);
				this.worklistTable.getStudies().move(study, -1);
			}					// move selection up one step

			for (int i = 0; i < indexes.length; i++) {
				this.worklistTable.getSelectionModel().addSelectionInterval(indexes[i]-1, indexes[i]-1);
			}
		}
	}

	/**
	 * Mirror of moveSelectedUp. It is blocked when the last selected row is the last row. Studies
	 * move bottom to top, so of two adjacent selected rows the lower one moves first. Rows 3 and 4
	 * lead to rows 4 and 5 being selected.
	 */
	private void moveSelectedDown(java.awt.event.ActionEvent evt) {

		int indexes[] = this.worklistTable.getSelectedRows();
		ArrayList<Object> items = new ArrayList<Object>();

		for (int i = 0; i < indexes.length; i++) {
			items.add(this.worklistTable.getStudyModel().getStudy(indexes[i]));
		}
		if (indexes.length > 0
		&&	indexes[indexes.length-1] < this.worklistTable.getStudies().size()-1) {

			for (int i = items.size()-1; i >= 0; i--) {
				Study2 study = (Study2)items.get(i);
				this.worklistTable.getStudies().move(study, 1);
			}					// move selection down one step

			for (int i = 0; i < indexes.length; i++) {
				this.worklistTable.getSelectionModel().addSelectionInterval(indexes[i]+1, indexes[i]+1);
			}
		}
	}

	/**
	 * Resolves every selected row to its study first, then removes by object. Removing by index
	 * would shift the rows still to be removed: with rows 1 and 2 selected, removing row 1 first
	 * turns the old row 2 into row 1.
	 */
	private void removeSelectedFromWorklist(java.awt.event.ActionEvent evt) {

		int indexes[] = this.worklistTable.getSelectedRows();
		ArrayList<Object> items = new ArrayList<Object>();

		for (int i = 0; i < indexes.length; i++) {
			items.add(this.worklistTable.getStudyModel().getStudy(indexes[i]));
		}
		for (int i = 0; i < items.size(); i++) {

			Study2 study = (Study2)items.get(i);
			this.worklistTable.getStudies().remove(study);
		}
	}

	/**
	 * Opens the selected worklist studies through the controller (argument true), then applies the
	 * auto-close rule.
	 */
	private void loadSelectedToWorklist(java.awt.event.ActionEvent evt) {

		this.worklistController.openWorklist(true);
		this.onSelectionPressed();
	}

	/**
	 * Edits go to a clone of the worklist preferences, so the live settings change only when the
	 * dialog's getResult() returns 0. Any other result leaves them as they were.
	 */
	private void purgeCriteria(java.awt.event.ActionEvent evt) {

		CacheSettings prefs = (CacheSettings)ViewerSettings.getInstance().getWorklistPrefs().clone();
		PurgeCriteriaDialog dialog = new PurgeCriteriaDialog(this.viewer, prefs, this.dialog, true);

		dialog.setVisible(true);

		if (dialog.getResult() == 0)		// accept new settings?
			ViewerSettings.getInstance().getWorklistPrefs().copyFrom(prefs);
	}

	/**
	 * Sets both study dates to now with the combos' listeners detached. If they fired,
	 * onStudyFromChanged would clear the toggle group and deselect Today right after it was
	 * chosen. The form is then re-read so the captions show the new range, focus returns to the
	 * toggle, and the date popup closes. fillForm calls this with a null event to turn a stored
	 * preset into concrete dates.
	 */
	private void onTodayClicked(java.awt.event.ActionEvent evt) {

		java.util.Date now = new java.util.Date();
		ActionListener fromListeners[];
		ActionListener toListeners[];

		fromListeners = SwingUtils.removeActionListeners(this.studyFromCombo);
		toListeners = SwingUtils.removeActionListeners(this.studyToCombo);

		this.studyFromCombo.setDate(now);
		this.studyToCombo.setDate(now);

		SwingUtils.restoreActionListeners(this.studyFromCombo, fromListeners);
		SwingUtils.restoreActionListeners(this.studyToCombo, toListeners);

		StudyFilter view = new StudyFilter();
		this.readForm(view);

		this.updateSummaryLabels(view);

		this.todayButton.requestFocusInWindow();
		this.studyDatePopup.hidePopup();
	}

	/**
	 * The range runs from seven days before now to now. Calendar.add on DAY_OF_MONTH carries
	 * across month and year ends, so on the 3rd of a month the start falls in the previous month.
	 */
	private void onLastWeekClicked(java.awt.event.ActionEvent evt) {

		GregorianCalendar now = (GregorianCalendar)GregorianCalendar.getInstance();
		GregorianCalendar back = (GregorianCalendar)now.clone();
		ActionListener fromListeners[];
		ActionListener toListeners[];

		back.add(GregorianCalendar.DAY_OF_MONTH, -7);

		fromListeners = SwingUtils.removeActionListeners(this.studyFromCombo);
		toListeners = SwingUtils.removeActionListeners(this.studyToCombo);

		this.studyFromCombo.setDate(back.getTime());
		this.studyToCombo.setDate(now.getTime());

		SwingUtils.restoreActionListeners(this.studyFromCombo, fromListeners);
		SwingUtils.restoreActionListeners(this.studyToCombo, toListeners);

		StudyFilter view = new StudyFilter();
		this.readForm(view);

		this.updateSummaryLabels(view);

		this.lastWeekButton.requestFocusInWindow();
		this.studyDatePopup.hidePopup();
	}

	/**
	 * Last month is a fixed 30 days back, not a calendar month. On the 31st of a 31-day month, the
	 * start lands on the 1st of the same month.
	 */
	private void onLastMonthClicked(java.awt.event.ActionEvent evt) {

		GregorianCalendar now = (GregorianCalendar)GregorianCalendar.getInstance();
		GregorianCalendar back = (GregorianCalendar)now.clone();
		ActionListener fromListeners[];
		ActionListener toListeners[];

		back.add(GregorianCalendar.DAY_OF_MONTH, -30);

		fromListeners = SwingUtils.removeActionListeners(this.studyFromCombo);
		toListeners = SwingUtils.removeActionListeners(this.studyToCombo);

		this.studyFromCombo.setDate(back.getTime());
		this.studyToCombo.setDate(now.getTime());

		SwingUtils.restoreActionListeners(this.studyFromCombo, fromListeners);
		SwingUtils.restoreActionListeners(this.studyToCombo, toListeners);

		StudyFilter view = new StudyFilter();
		this.readForm(view);

		this.updateSummaryLabels(view);

		this.lastMonthButton.requestFocusInWindow();
		this.studyDatePopup.hidePopup();
	}

	/**
	 * Clears both study dates silently and refreshes the captions. Unlike the other presets, it
	 * leaves studyDatePopup open.
	 */
	private void onAnyDateClicked(java.awt.event.ActionEvent evt) {

		ActionListener fromListeners[];
		ActionListener toListeners[];

		fromListeners = SwingUtils.removeActionListeners(this.studyFromCombo);
		toListeners = SwingUtils.removeActionListeners(this.studyToCombo);

		this.studyFromCombo.setDate(null);
		this.studyToCombo.setDate(null);

		SwingUtils.restoreActionListeners(this.studyFromCombo, fromListeners);
		SwingUtils.restoreActionListeners(this.studyToCombo, toListeners);

		StudyFilter view = new StudyFilter();
		this.readForm(view);

		this.updateSummaryLabels(view);

		this.anyDateButton.requestFocusInWindow();
	}

	/**
	 * A hand-edited date drops any preset selection, so readForm records the range as preset 4
	 * with the dates as entered.
	 */
	private void onStudyFromChanged(java.awt.event.ActionEvent evt) {

		this.dateButtonGroup.clearSelection();

		StudyFilter view = new StudyFilter();
		this.readForm(view);

		this.updateSummaryLabels(view);
	}

	/**
	 * Same as onStudyFromChanged for the upper bound.
	 */
	private void onStudyToChanged(java.awt.event.ActionEvent evt) {

		this.dateButtonGroup.clearSelection();

		StudyFilter view = new StudyFilter();
		this.readForm(view);

		this.updateSummaryLabels(view);
	}

	/**
	 * Loads the saved filter named in the combo into the form and marks it selected in settings.
	 * An unknown name or an empty selection leaves the form unchanged.
	 */
	private void onFilterSelected(java.awt.event.ActionEvent evt) {

		String filter = (String)this.filterCombo.getSelectedItem();
		StudyFilter view = ViewerSettings.getInstance().getViewSeriesByName(filter);

		if (view != null) {
			this.fillForm(view);
			ViewerSettings.getInstance().selectViewSeries(view.getFilterName());
		}
	}

	/**
	 * Deletes only after a Yes. When settings report the removal, selectFilter(null) rebuilds the
	 * list without it and clears the selection; the form keeps its current contents.
	 */
	private void deleteSelectedFilter(java.awt.event.ActionEvent evt) {

		if (this.filterCombo.getSelectedIndex() >= 0
		&& SwingUtils.showYesNoDialog(this, Messages.getPrimaryLogger().getText("warn.dlg.filterConfirmDelete.msg"),
				Messages.getPrimaryLogger().getText("warn.dlg.generic.title"),
				JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
			String view = (String) this.filterCombo.getSelectedItem();

			if (ViewerSettings.getInstance().removeViewSeries(view)) {
				this.selectFilter(null);
			}
		}
	}

	/**
	 * Prompts for a name, pre-filled with the selected filter. An existing name is overwritten
	 * only after a Yes, and readForm then writes the form into the filter returned by
	 * getViewSeriesByName; No prompts again with the same text. A new name creates, fills and adds
	 * a filter, then selects it through selectFilter. A null name, from Cancel, ends the loop.
	 */
	private void saveFilter(java.awt.event.ActionEvent evt) {

		String filter = "";
		boolean ready = false;

		if (this.filterCombo.getSelectedIndex() >= 0) {
			filter = (String)this.filterCombo.getSelectedItem();
		}

		while (!ready) {
			filter = SwingUtils.showInputDialog(this, Messages.getPrimaryLogger().getText("findFrame.enterFilterNameLabel"),
						  Messages.getPrimaryLogger().getText("findFrame.enterFilterNameTitle"),
						  JOptionPane.QUESTION_MESSAGE, filter);

			if (filter != null) {
				StudyFilter view = ViewerSettings.getInstance().getViewSeriesByName(filter);

				if (view != null) {
					if (SwingUtils.showYesNoDialog(this, Messages.getPrimaryLogger().getText("warn.dlg.filterAlreadyExisting.msg"),
								   Messages.getPrimaryLogger().getText("warn.dlg.generic.title"),
								   JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {

						this.readForm(view);
						ready = true;
					}
				}
				else {									// new name, save current filter
					view = new StudyFilter();
					view.setFilterName(filter);

					this.readForm(view);

					ViewerSettings.getInstance().addViewSeries(view);

					/*
					 * select new filter
					 */
					this.selectFilter(view.getFilterName());
					ready = true;
				}
			}
			else	// cancelled
				ready = true;
		}
	}

	/**
	 * Unticks auto-refresh, disables its spinner and seconds label, then cancels the panel
	 * manager's current job.
	 */
	private void stopAutoRefresh(java.awt.event.ActionEvent evt) {

		this.autoRefreshCheck.setSelected(false);

		this.refreshSpinner.setEnabled(false);
		this.autoRefreshSecondsLabel.setEnabled(false);

		this.viewer.getPanelManager().cancel();
	}

	private void onAutoRefreshToggled(java.awt.event.ActionEvent evt) {

		this.refreshSpinner.setEnabled(this.autoRefreshCheck.isSelected());
		this.autoRefreshSecondsLabel.setEnabled(this.autoRefreshCheck.isSelected());
	}

	/**
	 * Writes the prefetch choice straight into the worklist preferences.
	 */
	private void onPrefetchToggled(java.awt.event.ActionEvent evt) {

		ViewerSettings.getInstance().getWorklistPrefs().setPrefetchEnabled(this.prefetchCheck.isSelected());
	}

	/**
	 * The new-only option applies only while auto-copy is ticked.
	 */
	private void onAutoCopyToggled(java.awt.event.ActionEvent evt) {

		this.autoCopyNewOnlyCheck.setEnabled(this.autoCopyCheck.isSelected());
	}

	/**
	 * A birthdate change only refreshes the captions; the search waits for Filter.
	 */
	private void onBirthdateFromChanged(java.awt.event.ActionEvent evt) {

		StudyFilter view = new StudyFilter();
		this.readForm(view);

		this.updateSummaryLabels(view);
	}

	private void onBirthdateToChanged(java.awt.event.ActionEvent evt) {

		StudyFilter view = new StudyFilter();
		this.readForm(view);

		this.updateSummaryLabels(view);
	}

	/**
	 * Clears both birthdate bounds with their listeners detached, so the two change handlers do
	 * not each re-read the form. The captions are then refreshed once.
	 */
	private void resetBirthdateFilter(java.awt.event.ActionEvent evt) {

		ActionListener fromListeners[];
		ActionListener toListeners[];

		fromListeners = SwingUtils.removeActionListeners(this.birthdateFromCombo);
		toListeners = SwingUtils.removeActionListeners(this.birthdateToCombo);

		this.birthdateFromCombo.setDate(null);
		this.birthdateToCombo.setDate(null);

		SwingUtils.restoreActionListeners(this.birthdateFromCombo, fromListeners);
		SwingUtils.restoreActionListeners(this.birthdateToCombo, toListeners);

		StudyFilter view = new StudyFilter();
		this.readForm(view);

		this.updateSummaryLabels(view);
	}

	/**
	 * Toggles the name popup under its button; a second press hides it. The button's location is
	 * converted to screen coordinates through its parent, and the popup opens at the button's
	 * bottom-left corner. A one-shot 100 ms Swing timer then focuses the field and selects all its
	 * text, so typing replaces the current value. The timer callback runs on the event thread
	 * after showPopup has returned.
	 */
	private void showNamePopup(java.awt.event.ActionEvent evt) {

		this.namePopup.setOwner(this.nameButton);
		this.namePopup.setResizable(true);
		this.namePopup.setMovable(true);

		if (this.namePopup.isPopupVisible()) {
			this.namePopup.hidePopup();
		}
		else {
			Point where = this.nameButton.getLocation();
			SwingUtilities.convertPointToScreen(where, this.nameButton.getParent());

			this.namePopup.showPopup(where.x, where.y + this.nameButton.getHeight(), this.nameButton);

			ActionListener listener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {

					nameField.requestFocusInWindow();
					nameField.setSelectionStart(0);
					nameField.setSelectionEnd(nameField.getText().length());
				}
			};
			Timer timer = new Timer(100, listener);
			timer.setRepeats(false);
			timer.start();
		}
	}

	/**
	 * Same toggle and delayed focus as showNamePopup, for the patient ID field.
	 */
	private void showIdPopup(java.awt.event.ActionEvent evt) {

		this.idPopup.setOwner(this.idButton);
		this.idPopup.setResizable(true);
		this.idPopup.setMovable(true);

		if (this.idPopup.isPopupVisible()) {
			this.idPopup.hidePopup();
		}
		else {
			Point where = this.idButton.getLocation();
			SwingUtilities.convertPointToScreen(where, this.idButton.getParent());

			this.idPopup.showPopup(where.x, where.y + this.idButton.getHeight(), this.idButton);

			ActionListener listener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {

					idField.requestFocusInWindow();
					idField.setSelectionStart(0);
					idField.setSelectionEnd(idField.getText().length());
				}
			};
			Timer timer = new Timer(100, listener);
			timer.setRepeats(false);
			timer.start();
		}
	}

	/**
	 * Same toggle as showNamePopup. Focus goes to the from combo, with no text selection.
	 */
	private void showBirthdatePopup(java.awt.event.ActionEvent evt) {

		this.birthdatePopup.setOwner(this.birthdateButton);
		this.birthdatePopup.setResizable(true);
		this.birthdatePopup.setMovable(true);

		if (this.birthdatePopup.isPopupVisible()) {
			this.birthdatePopup.hidePopup();
		}
		else {
			Point where = this.birthdateButton.getLocation();
			SwingUtilities.convertPointToScreen(where, this.birthdateButton.getParent());

			this.birthdatePopup.showPopup(where.x, where.y + this.birthdateButton.getHeight(), this.birthdateButton);

			ActionListener listener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {

					birthdateFromCombo.requestFocusInWindow();
				}
			};
			Timer timer = new Timer(100, listener);
			timer.setRepeats(false);
			timer.start();
		}
	}

	/**
	 * Same toggle and delayed focus with select-all as showNamePopup, for the study description
	 * field.
	 */
	private void showDescriptionPopup(java.awt.event.ActionEvent evt) {

		this.descriptionPopup.setOwner(this.descriptionButton);
		this.descriptionPopup.setResizable(true);
		this.descriptionPopup.setMovable(true);

		if (this.descriptionPopup.isPopupVisible()) {
			this.descriptionPopup.hidePopup();
		}
		else {
			Point where = this.descriptionButton.getLocation();
			SwingUtilities.convertPointToScreen(where, this.descriptionButton.getParent());

			this.descriptionPopup.showPopup(where.x, where.y + this.descriptionButton.getHeight(), this.descriptionButton);

			ActionListener listener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {

					descriptionField.requestFocusInWindow();
					descriptionField.setSelectionStart(0);
					descriptionField.setSelectionEnd(descriptionField.getText().length());
				}
			};
			Timer timer = new Timer(100, listener);
			timer.setRepeats(false);
			timer.start();
		}
	}

	/**
	 * Same toggle and delayed focus with select-all, for the referring physician field.
	 */
	private void showRefPhysPopup(java.awt.event.ActionEvent evt) {

		this.refPhysPopup.setOwner(this.refPhysButton);
		this.refPhysPopup.setResizable(true);
		this.refPhysPopup.setMovable(true);

		if (this.refPhysPopup.isPopupVisible()) {
			this.refPhysPopup.hidePopup();
		}
		else {
			Point where = this.refPhysButton.getLocation();
			SwingUtilities.convertPointToScreen(where, this.refPhysButton.getParent());

			this.refPhysPopup.showPopup(where.x, where.y + this.refPhysButton.getHeight(), this.refPhysButton);

			ActionListener listener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {

					refPhysField.requestFocusInWindow();
					refPhysField.setSelectionStart(0);
					refPhysField.setSelectionEnd(refPhysField.getText().length());
				}
			};
			Timer timer = new Timer(100, listener);
			timer.setRepeats(false);
			timer.start();
		}
	}

	/**
	 * After the delay, focus goes to whichever of Today, Last week or Last month is selected. In
	 * every other case, including Any date, it goes to the from combo.
	 */
	private void showStudyDatePopup(java.awt.event.ActionEvent evt) {

		this.studyDatePopup.setOwner(this.studyDateButton);
		this.studyDatePopup.setResizable(true);
		this.studyDatePopup.setMovable(true);

		if (this.studyDatePopup.isPopupVisible()) {
			this.studyDatePopup.hidePopup();
		}
		else {
			Point where = this.studyDateButton.getLocation();
			SwingUtilities.convertPointToScreen(where, this.studyDateButton.getParent());

			this.studyDatePopup.showPopup(where.x, where.y + this.studyDateButton.getHeight(), this.studyDateButton);

			ActionListener listener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {

					if (todayButton.isSelected()) {
						todayButton.requestFocusInWindow();
					} else if (lastWeekButton.isSelected()) {
						lastWeekButton.requestFocusInWindow();
					}
					else  if (lastMonthButton.isSelected()) {
						lastMonthButton.requestFocusInWindow();
					}
					else {
						studyFromCombo.requestFocusInWindow();
					}
				}
			};
			Timer timer = new Timer(100, listener);
			timer.setRepeats(false);
			timer.start();
		}
	}

	/**
	 * Same toggle. Focus goes to the read box, the first in the status row.
	 */
	private void showStatusPopup(java.awt.event.ActionEvent evt) {

		this.statusPopup.setOwner(this.statusButton);
		this.statusPopup.setResizable(true);
		this.statusPopup.setMovable(true);

		if (this.statusPopup.isPopupVisible()) {
			this.statusPopup.hidePopup();
		}
		else {
			Point where = this.statusButton.getLocation();
			SwingUtilities.convertPointToScreen(where, this.statusButton.getParent());

			this.statusPopup.showPopup(where.x, where.y + this.statusButton.getHeight(), this.statusButton);

			ActionListener listener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {

					readCheck.requestFocusInWindow();
				}
			};
			Timer timer = new Timer(100, listener);
			timer.setRepeats(false);
			timer.start();
		}
	}

	/**
	 * Same toggle and delayed focus with select-all, for the accession field.
	 */
	private void showAccessionPopup(java.awt.event.ActionEvent evt) {

		this.accessionPopup.setOwner(this.accessionButton);
		this.accessionPopup.setResizable(true);
		this.accessionPopup.setMovable(true);

		if (this.accessionPopup.isPopupVisible()) {
			this.accessionPopup.hidePopup();
		}
		else {
			Point where = this.accessionButton.getLocation();
			SwingUtilities.convertPointToScreen(where, this.accessionButton.getParent());

			this.accessionPopup.showPopup(where.x, where.y + this.accessionButton.getHeight(), this.accessionButton);

			ActionListener listener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {

					accessionField.requestFocusInWindow();
					accessionField.setSelectionStart(0);
					accessionField.setSelectionEnd(accessionField.getText().length());
				}
			};
			Timer timer = new Timer(100, listener);
			timer.setRepeats(false);
			timer.start();
		}
	}

	/**
	 * After the delay, the combo's own list opens as well, so one press on the summary button
	 * leads straight to the modality choices.
	 */
	private void showModalityPopup(java.awt.event.ActionEvent evt) {

		this.modalityPopup.setOwner(this.modalityButton);
		this.modalityPopup.setResizable(true);
		this.modalityPopup.setMovable(true);

		if (this.modalityPopup.isPopupVisible()) {
			this.modalityPopup.hidePopup();
		}
		else {
			Point where = this.modalityButton.getLocation();
			SwingUtilities.convertPointToScreen(where, this.modalityButton.getParent());

			this.modalityPopup.showPopup(where.x, where.y + this.modalityButton.getHeight(), this.modalityButton);

			ActionListener listener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {

					modalityCombo.requestFocusInWindow();
					modalityCombo.showPopup();
				}
			};
			Timer timer = new Timer(100, listener);
			timer.setRepeats(false);
			timer.start();
		}
	}

	/**
	 * Same as showModalityPopup, for the calling AE combo.
	 */
	private void showCallingAEPopup(java.awt.event.ActionEvent evt) {

		this.callingAEPopup.setOwner(this.callingAEButton);
		this.callingAEPopup.setResizable(true);
		this.callingAEPopup.setMovable(true);

		if (this.callingAEPopup.isPopupVisible()) {
			this.callingAEPopup.hidePopup();
		}
		else {
			Point where = this.callingAEButton.getLocation();
			SwingUtilities.convertPointToScreen(where, this.callingAEButton.getParent());

			this.callingAEPopup.showPopup(where.x, where.y + this.callingAEButton.getHeight(), this.callingAEButton);

			ActionListener listener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {

					callingAECombo.requestFocusInWindow();
					callingAECombo.showPopup();
				}
			};
			Timer timer = new Timer(100, listener);
			timer.setRepeats(false);
			timer.start();
		}
	}

	/**
	 * Same as showModalityPopup, for the called AE combo.
	 */
	private void showCalledAEPopup(java.awt.event.ActionEvent evt) {

		this.calledAEPopup.setOwner(this.calledAEButton);
		this.calledAEPopup.setResizable(true);
		this.calledAEPopup.setMovable(true);

		if (this.calledAEPopup.isPopupVisible()) {
			this.calledAEPopup.hidePopup();
		}
		else {
			Point where = this.calledAEButton.getLocation();
			SwingUtilities.convertPointToScreen(where, this.calledAEButton.getParent());

			this.calledAEPopup.showPopup(where.x, where.y + this.calledAEButton.getHeight(), this.calledAEButton);

			ActionListener listener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {

					calledAECombo.requestFocusInWindow();
					calledAECombo.showPopup();
				}
			};
			Timer timer = new Timer(100, listener);
			timer.setRepeats(false);
			timer.start();
		}
	}

	/**
	 * Match mode changes only refresh the captions; the search itself waits for Filter.
	 */
	private void onPatientNameMatchChanged(java.awt.event.ActionEvent evt) {

		StudyFilter view = new StudyFilter();
		this.readForm(view);

		this.updateSummaryLabels(view);
	}

	private void onIdMatchChanged(java.awt.event.ActionEvent evt) {

		StudyFilter view = new StudyFilter();
		this.readForm(view);

		this.updateSummaryLabels(view);
	}

	private void onAccessionMatchChanged(java.awt.event.ActionEvent evt) {

		StudyFilter view = new StudyFilter();
		this.readForm(view);

		this.updateSummaryLabels(view);
	}

	private void onDescriptionMatchChanged(java.awt.event.ActionEvent evt) {

		StudyFilter view = new StudyFilter();
		this.readForm(view);

		this.updateSummaryLabels(view);
	}

	/**
	 * Choosing a modality also closes its popup, since one selection completes this criterion.
	 */
	private void onModalityChanged(java.awt.event.ActionEvent evt) {

		StudyFilter view = new StudyFilter();
		this.readForm(view);

		this.updateSummaryLabels(view);
		this.modalityPopup.hidePopup();
	}

	/**
	 * Picking a calling AE refreshes the captions and closes the popup. The AE combos fire this
	 * only after their listener is attached, including for items added later by the async load.
	 */
	private void onCallingAEChanged(java.awt.event.ActionEvent evt) {

		StudyFilter view = new StudyFilter();
		this.readForm(view);

		this.updateSummaryLabels(view);
		this.callingAEPopup.hidePopup();
	}

	private void onCalledAEChanged(java.awt.event.ActionEvent evt) {

		StudyFilter view = new StudyFilter();
		this.readForm(view);

		this.updateSummaryLabels(view);
		this.calledAEPopup.hidePopup();
	}

	private void onRefPhysMatchChanged(java.awt.event.ActionEvent evt) {

		StudyFilter view = new StudyFilter();
		this.readForm(view);

		this.updateSummaryLabels(view);
	}

	/**
	 * Each status box change refreshes the captions from a scratch filter; the six handlers are
	 * identical.
	 */
	private void onReadChanged(java.awt.event.ActionEvent evt) {

		StudyFilter view = new StudyFilter();
		this.readForm(view);

		this.updateSummaryLabels(view);
	}

	private void onDictatedChanged(java.awt.event.ActionEvent evt) {

		StudyFilter view = new StudyFilter();
		this.readForm(view);

		this.updateSummaryLabels(view);
	}

	private void onTranscribedChanged(java.awt.event.ActionEvent evt) {

		StudyFilter view = new StudyFilter();
		this.readForm(view);

		this.updateSummaryLabels(view);
	}

	private void onRepPresentChanged(java.awt.event.ActionEvent evt) {

		StudyFilter view = new StudyFilter();
		this.readForm(view);

		this.updateSummaryLabels(view);
	}

	private void onRepCompleteChanged(java.awt.event.ActionEvent evt) {

		StudyFilter view = new StudyFilter();
		this.readForm(view);

		this.updateSummaryLabels(view);
	}

	private void onVerifiedChanged(java.awt.event.ActionEvent evt) {

		StudyFilter view = new StudyFilter();
		this.readForm(view);

		this.updateSummaryLabels(view);
	}

	/**
	 * Same toggle as the criterion popups, but focus moves to autoCopyCheck at once, without the
	 * timer delay.
	 */
	private void showSearchOptionsPopup(java.awt.event.ActionEvent evt) {

		this.searchOptionsPopup.setOwner(this.searchOptionsButton);
		this.searchOptionsPopup.setResizable(true);
		this.searchOptionsPopup.setMovable(true);

		if (this.searchOptionsPopup.isPopupVisible()) {
			this.searchOptionsPopup.hidePopup();
		}
		else {
			Point where = this.searchOptionsButton.getLocation();
			SwingUtilities.convertPointToScreen(where, this.searchOptionsButton.getParent());

			this.searchOptionsPopup.showPopup(where.x, where.y + this.searchOptionsButton.getHeight(), this.searchOptionsButton);
			this.autoCopyCheck.requestFocusInWindow();
		}
	}

	/**
	 * Reads the whole form, blanks the name with match index 1 (contains, the default set in
	 * initComponents), and writes the result back through fillForm. The other criteria are kept,
	 * and the caption and reset icon update. As with every clear handler, a preset date range is
	 * recomputed from now during fillForm.
	 */
	private void clearPatientName(java.awt.event.MouseEvent evt) {

		StudyFilter view = new StudyFilter();
		this.readForm(view);

		view.setPatientName("", 1);
		this.fillForm(view);
	}

	private void clearPatientId(java.awt.event.MouseEvent evt) {

		StudyFilter view = new StudyFilter();
		this.readForm(view);

		view.setPatientID("", 1);
		this.fillForm(view);
	}

	/**
	 * Nulls both birthdate bounds, which updateSummaryLabels shows as unset.
	 */
	private void clearBirthdate(java.awt.event.MouseEvent evt) {

		StudyFilter view = new StudyFilter();
		this.readForm(view);

		view.setBirthdateFrom((Date)null);
		view.setBirthdateTo((Date)null);

		this.fillForm(view);
	}

	private void clearStudyDescription(java.awt.event.MouseEvent evt) {

		StudyFilter view = new StudyFilter();
		this.readForm(view);

		view.setStudyDescr("", 1);
		this.fillForm(view);
	}

	private void clearRefPhys(java.awt.event.MouseEvent evt) {

		StudyFilter view = new StudyFilter();
		this.readForm(view);

		view.setRefPhysName("", 1);
		this.fillForm(view);
	}

	/**
	 * Preset 3 with null dates makes fillForm select Any date and run onAnyDateClicked.
	 */
	private void clearStudyDate(java.awt.event.MouseEvent evt) {

		StudyFilter view = new StudyFilter();
		this.readForm(view);

		view.setDatePreset(3);			// any date
		view.setDateFrom((Date)null);
		view.setDateTo((Date)null);

		this.fillForm(view);
	}

	/**
	 * Six 2 values put every status box back to the state updateSummaryLabels shows as unset.
	 */
	private void clearStatusFlags(java.awt.event.MouseEvent evt) {

		StudyFilter view = new StudyFilter();
		this.readForm(view);

		view.setStatuses(2, 2, 2, 2, 2, 2);
		this.fillForm(view);
	}

	private void clearAccession(java.awt.event.MouseEvent evt) {

		StudyFilter view = new StudyFilter();
		this.readForm(view);

		view.setAccNum("", 1);
		this.fillForm(view);
	}

	/**
	 * An empty modality makes fillForm select entry 0, the all-modalities item.
	 */
	private void clearModality(java.awt.event.MouseEvent evt) {

		StudyFilter view = new StudyFilter();
		this.readForm(view);

		view.setModality("");
		this.fillForm(view);
	}

	/**
	 * An empty calling AE makes fillForm select the combo's first entry, if it has any.
	 * updateSummaryLabels then shows that entry on the button.
	 */
	private void clearCallingAE(java.awt.event.MouseEvent evt) {

		StudyFilter view = new StudyFilter();
		this.readForm(view);

		view.setCallingAE("");
		this.fillForm(view);
	}

	/**
	 * Same as clearCallingAE, for the called AE combo.
	 */
	private void clearCalledAE(java.awt.event.MouseEvent evt) {

		StudyFilter view = new StudyFilter();
		this.readForm(view);

		view.setCalledAE("");
		this.fillForm(view);
	}

	/**
	 * Enter in the name field ends in this method, closing the popup.
	 */
	private void hideNamePopup(java.awt.event.ActionEvent evt) {

		this.namePopup.hidePopup();
	}

	private void hideIdPopup(java.awt.event.ActionEvent evt) {

		this.idPopup.hidePopup();
	}

	private void hideAccessionPopup(java.awt.event.ActionEvent evt) {

		this.accessionPopup.hidePopup();
	}

	private void hideDescriptionPopup(java.awt.event.ActionEvent evt) {

		this.descriptionPopup.hidePopup();
	}

	private void hideRefPhysPopup(java.awt.event.ActionEvent evt) {

		this.refPhysPopup.hidePopup();
	}

	private void onRefreshIntervalChanged(javax.swing.event.ChangeEvent evt) {
	}

	private void onInstitutionChanged(java.awt.event.ActionEvent evt) {

		StudyFilter view = new StudyFilter();
		this.readForm(view);

		this.updateSummaryLabels(view);
	}

	private void hideInstitutionPopup(java.awt.event.ActionEvent evt) {

		this.institutionPopup.hidePopup();
	}

	private void showInstitutionPopup(java.awt.event.ActionEvent evt) {

		this.institutionPopup.setOwner(this.institutionButton);
		this.institutionPopup.setResizable(true);
		this.institutionPopup.setMovable(true);

		if (this.institutionPopup.isPopupVisible()) {
			this.institutionPopup.hidePopup();
		}
		else {
			Point where = this.institutionButton.getLocation();
			SwingUtilities.convertPointToScreen(where, this.institutionButton.getParent());

			this.institutionPopup.showPopup(where.x, where.y + this.institutionButton.getHeight(), this.institutionButton);

			ActionListener listener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {

					institutionField.requestFocusInWindow();
					institutionField.setSelectionStart(0);
					institutionField.setSelectionEnd(institutionField.getText().length());
				}
			};
			Timer timer = new Timer(100, listener);
			timer.setRepeats(false);
			timer.start();
		}
	}

	/**
	 * Clears the institution criterion through setSeriesDescr, the property readForm fills from
	 * institutionField.
	 */
	private void clearInstitution(java.awt.event.MouseEvent evt) {

		StudyFilter view = new StudyFilter();
		this.readForm(view);

		view.setSeriesDescr("", 1);
		this.fillForm(view);
	}

	/**
	 * Applies the key-images choice to both controllers, through setExpandChildren and
	 * setOpenInBackground. It mirrors the choice into the worklist's box silently, so the two
	 * boxes stay equal without their handlers calling each other.
	 */
	private void onKeyImagesToggled(java.awt.event.ActionEvent evt) {

		this.resultsController.setExpandChildren(this.keyImagesCheck.isSelected());
		this.worklistController.setOpenInBackground(this.keyImagesCheck.isSelected());

		SwingUtils.setSelectedSilently(this.keyImagesWorklistCheck, this.keyImagesCheck.isSelected());
	}

	/**
	 * Mirror of onKeyImagesToggled, driven from the worklist's box.
	 */
	private void onKeyImagesToggledInWorklist(java.awt.event.ActionEvent evt) {
		this.resultsController.setExpandChildren(this.keyImagesWorklistCheck.isSelected());
		this.worklistController.setOpenInBackground(this.keyImagesWorklistCheck.isSelected());

		SwingUtils.setSelectedSilently(this.keyImagesCheck, this.keyImagesWorklistCheck.isSelected());
	}

	/**
	 * Applies the fresh-copy choice through setShowAll and setKeepCurrent and mirrors it into the
	 * worklist's box silently. onFreshCopyToggledInWorklist does the reverse.
	 */
	private void onFreshCopyToggled(java.awt.event.ActionEvent evt) {

		this.resultsController.setShowAll(this.loadFreshCheck.isSelected());
		this.worklistController.setKeepCurrent(this.loadFreshCheck.isSelected());

		SwingUtils.setSelectedSilently(this.freshWorklistCheck, this.loadFreshCheck.isSelected());
	}

	private void onFreshCopyToggledInWorklist(java.awt.event.ActionEvent evt) {

		this.resultsController.setShowAll(this.freshWorklistCheck.isSelected());
		this.worklistController.setKeepCurrent(this.freshWorklistCheck.isSelected());

		SwingUtils.setSelectedSilently(this.loadFreshCheck, this.freshWorklistCheck.isSelected());
	}

	/**
	 * Loads the selected results through the results controller (argument true), then applies the
	 * auto-close rule.
	 */
	private void loadSelectedDefault(java.awt.event.ActionEvent evt) {

		this.resultsController.loadSelected(true);
		this.onSelectionPressed();
	}

	/**
	 * Stores the auto-close choice in settings on every press, then disposes the dialog when
	 * auto-close is ticked. Nothing closes when the panel is not in a dialog. The field keeps the
	 * disposed instance, so a later showInDialog on the same screen shows it again instead of
	 * building a new one.
	 */
	protected void onSelectionPressed() {

		ViewerSettings.getInstance().autoCloseFindFrame = this.autoCloseCheck.isSelected();

		JDialog dialog = this.getDialog();

		if (dialog != null && this.autoCloseCheck.isSelected()) {
			dialog.dispose();
		}
	}

	/**
	 * Action behind the Clear button. Its name comes from the same message key that initComponents
	 * sets as the button text.
	 */
	public class ClearFilterAction extends AbstractAction {

    	public ClearFilterAction() {
    		super(Messages.getPrimaryLogger().getText("findFrame.clearFilterCaption"));
		}

		@Override
		public void actionPerformed(ActionEvent ev) {

			StudyFindPanel.this.clearFilter();
		}
	}

	/**
	 * Action shared by the Filter button, the toolbar's Enter binding and, through the dialog's
	 * default button, Enter anywhere in the dialog. Every route ends in submitSearch.
	 */
	public class FilterAction extends AbstractAction {

    	public FilterAction() {
    		super(Messages.getPrimaryLogger().getText("findFrame.filterCaption"));
		}

		@Override
    	public void actionPerformed(ActionEvent ev) {

    		StudyFindPanel.this.submitSearch();
    	}
	}
}
