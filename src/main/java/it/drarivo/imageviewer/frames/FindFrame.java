/*
 * Builds a modeless search dialog that edits a study filter and lists the matching studies in a
 * patient/study table. Eight criterion buttons sit in a wrapping bar. Each opens a movable popup
 * with that criterion's widgets and carries an overlaid reset icon, shown only while the criterion
 * is set. Widget edits copy every widget into a throwaway StudyFilter through readFields and
 * redraw the button captions with showCriteria. Only the Filter and Clear buttons write into the
 * filter held by the table's data model. fillFields goes the other way, from a filter into the
 * widgets, and the reset icons read, change one criterion, then fill back.
 */
package it.drarivo.imageviewer.frames;

import app.viewer.Messages;
import app.viewer.DicomTree;
import app.viewer.LoadOptions;
import app.viewer.PatientStudyTable;
import app.viewer.StudyFilter;
import app.viewer.StudyMenuController;
import app.viewer.SwingUtils;
import app.viewer.ViewerFrame;
import app.viewer.ViewerSettings;
import app.viewer.WrapLayout;

import com.jidesoft.popup.JidePopup;
import com.jidesoft.swing.DefaultOverlayable;
import com.kitfox.svg.app.beans.SVGIcon;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.widgets.ImageTabColorProvider;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * One instance is the action, mouse and change listener for its own widgets. Each callback picks a
 * handler by comparing the event source with the widget fields, so a widget registered with this
 * object but missing from those comparisons is ignored.
 */
public class FindFrame extends JDialog
		implements java.awt.event.ActionListener, java.awt.event.MouseListener, javax.swing.event.ChangeListener
{
	/**
	 * Indexes of the three operator combo items, in the order buildUi adds them. readFields passes
	 * the selected index straight to the filter setters, so reordering the items changes which
	 * match each index means. CONTAINS (1) is the default selection and the value every reset
	 * handler writes back.
	 */
	public static int STARTS_WITH = 0;
	public static int CONTAINS = 1;
	public static int EQUAL_TO = 2;
	
	/**
	 * Used only to build the StudyMenuController in initQuery.
	 */
	private ImageViewer viewer = null;
	/**
	 * Supplies the owner window passed to the JDialog constructor.
	 */
	private ViewerFrame context = null;
	/**
	 * Result table built in initQuery. Its data model holds the filter that applyFields and
	 * resetFields overwrite and that the constructor loads into the widgets. buildUi places it in
	 * the centre of the dialog.
	 */
	private PatientStudyTable queryTree = null;
	/**
	 * Loads the rows selected in queryTree when the Load button is pressed, using the options set
	 * from state.
	 */
	private StudyMenuController executor = null;
	private DicomTree model = null;
	/**
	 * Load options handed to the executor once, in initQuery.
	 */
	private LoadOptions state = null;
	/**
	 * One popup per criterion button. initPopups moves the matching panel built by buildUi into
	 * it, and the click handlers show or hide it below its button.
	 */
	private JidePopup popupPatientName;
	private JidePopup popupPatientId;
	private JidePopup popupBirthdate;
	private JidePopup popupStudyDescr;
	private JidePopup popupStudyDate;
	private JidePopup popupRefPhys;
	private JidePopup popupModality;
	private JidePopup popupAccession;
	
	/**
	 * Shared by all four date combos, for display and for typed input: four-digit year, then
	 * two-digit month and day, separated by dots.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");
	/**
	 * Placeholder insets (top, left, bottom, right). buildUi replaces both from the real default
	 * margin of patientNameButton before any caption is drawn.
	 */
	private Insets normalMargin = new Insets(2, 14, 2, 14); 
	private Insets wideMargin = new Insets(2, 14, 2, 40); 
	/**
	 * Icon for every reset label. It must be loaded before buildUi, which assigns it to each
	 * label.
	 */
	private SVGIcon cancelIcon;
    private javax.swing.JPanel accessionPanel;
    private javax.swing.JLabel accessionLabel;
    private javax.swing.JComboBox accessionOperator;
    private javax.swing.JTextField accessionField;
    private javax.swing.JButton accessionButton;
    private javax.swing.JLabel accessionResetLabel;
    private javax.swing.JButton studyDateButton;
    private javax.swing.JLabel studyDateResetLabel;
    private javax.swing.JPanel studyDatePanel;
    private javax.swing.JLabel studyDateFromLabel;
    private javax.swing.JLabel studyDateToLabel;
    private com.jidesoft.combobox.DateExComboBox studyDateFrom;
    private com.jidesoft.combobox.DateExComboBox studyDateTo;
    /**
     * Holds the four study date preset toggles, so at most one is selected. With none selected,
     * readFields treats the two date combos as a custom range (preset 4). Clearing this group is
     * how hand-edited dates enter that state.
     */
    private javax.swing.ButtonGroup dateGroup;
    private com.jidesoft.swing.JideToggleButton todayToggle;
    private javax.swing.JLabel studyDateLabel;
    private com.jidesoft.swing.JideToggleButton lastMonthToggle;
    private com.jidesoft.swing.JideToggleButton lastWeekToggle;
    private com.jidesoft.swing.JideToggleButton anyDateToggle;
    private javax.swing.JLabel modalityResetLabel;
    private javax.swing.JButton modalityButton;
    private javax.swing.JComboBox refPhysOperator;
    private javax.swing.JTextField refPhysField;
    private javax.swing.JPanel refPhysPanel;
    private javax.swing.JLabel refPhysLabel;
    private javax.swing.JPanel modalityPanel;
    private javax.swing.JLabel modalityLabel;
    private javax.swing.JComboBox modalityCombo;
    private javax.swing.JPanel studyDescrPanel;
    private javax.swing.JLabel studyDescrLabel;
    private javax.swing.JComboBox studyDescrOperator;
    private javax.swing.JTextField studyDescrField;
    private javax.swing.JLabel studyDescrResetLabel;
    private javax.swing.JButton studyDescrButton;
    private javax.swing.JPanel patientIdPanel;
    private javax.swing.JLabel patientIdLabel;
    private javax.swing.JComboBox patientIdOperator;
    private javax.swing.JTextField patientIdField;
    private javax.swing.JLabel patientIdResetLabel;
    private javax.swing.JButton patientIdButton;
    private javax.swing.JPanel birthdatePanel;
    private javax.swing.JLabel birthdateLabel;
    private javax.swing.JLabel birthdateFromLabel;
    private com.jidesoft.combobox.DateExComboBox birthdateFrom;
    private javax.swing.JLabel birthdateToLabel;
    private com.jidesoft.combobox.DateExComboBox birthdateTo;
    /**
     * Button inside the birthdate popup that empties both birthdate combos. It is separate from
     * birthdateResetLabel, the icon overlaid on the bar button.
     */
    private com.jidesoft.swing.JideButton birthdateResetButton;
    private javax.swing.JLabel birthdateResetLabel;
    private javax.swing.JButton birthdateButton;
    private javax.swing.JPanel patientNamePanel;
    private javax.swing.JLabel patientNameLabel;
    private javax.swing.JComboBox patientNameOperator;
    private javax.swing.JTextField patientNameField;
    private javax.swing.JLabel patientNameResetLabel;
    private javax.swing.JButton patientNameButton;
    private javax.swing.JLabel refPhysResetLabel;
    private javax.swing.JButton refPhysButton;
    private javax.swing.JPanel loadPanel;
    private javax.swing.JPanel fieldsPanel;
    private javax.swing.JLabel searchFieldsLabel;
    private javax.swing.JSeparator separator;
    private javax.swing.JButton clearFilterButton;
    private javax.swing.JButton filterButton;
    /**
     * Top strip with the criterion buttons and the Filter and Clear buttons. It is hidden when the
     * showFindFilterBar setting is off.
     */
    private javax.swing.JPanel filterBar;
    private javax.swing.JButton loadButton;
    private javax.swing.JPanel treePanel;
    private javax.swing.JPanel treeCenterPanel;
    private javax.swing.JLabel treeHeaderLabel;
    /**
     * Only its tab strip is used. The selected tab picks the table's display mode through
     * onRootChanged.
     */
    private com.jidesoft.swing.JideTabbedPane rootTabs;
    private javax.swing.JPanel mainPanel;

	/** Creates the find dialog, owned by the window of the given panel. */
	public FindFrame(ImageViewer viewer, ViewerFrame context, DicomTree model, LoadOptions state)
    {
        // The owner is the panel's window, and false makes the dialog modeless, so the main window
        // stays usable while it is open.
        super(context.getWindow(), false);
		this.viewer = viewer;
		this.context = context;
		this.model = model;
		this.state = state;
        // Order matters: buildUi assigns cancelIcon to the reset labels, so icons come first.
        this.loadIcons();
		// queryTree must exist before buildUi, which wraps it in a scroll pane.
		this.initQuery();
        this.buildUi();
		// Starts with an empty study date range and the any-date toggle selected. fillFields below
		// may replace this with the table's stored preset.
		this.resetDates();
		// Runs after buildUi because each popup takes ownership of a panel that buildUi creates.
		this.initPopups();
		// Shows the filter already held by the table's data model, so reopening the dialog keeps
		// the last search. A null filter leaves the widgets at their defaults.
		this.fillFields(queryTree.getDataModel().getFilter());
		SwingUtils.wrapWithWaitLayer(this);
		// Enter anywhere in the dialog presses the Filter button and so runs applyFields.
		getRootPane().setDefaultButton(this.filterButton);
		// This fixed size replaces the packed size computed at the end of buildUi. Centring comes
		// after it so the final size is used.
		setSize(new Dimension(1024, 720));
		SwingUtils.centerDialog(this);
    }
	
	/**
	 * Loads the shared reset icon and sizes it to a square of the standard button size. The same
	 * size is added to wideMargin in buildUi, so the icon fits in the reserved padding.
	 */
	private void loadIcons()
	{
		cancelIcon = SwingUtils.loadSvgIcon("Cancel.svg");
		cancelIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
	}
	
	/**
	 * Creates the result table over the shared DicomTree model and the controller that loads its
	 * selected rows. Both depend only on constructor arguments, so this runs before any widget
	 * exists.
	 */
	private void initQuery()
	{
		// create the query result table
		queryTree = new PatientStudyTable(model, 1);
		// initialize the query executor
		executor = new StudyMenuController(viewer, queryTree);
		executor.setOptions(state);
	}
	
	/**
	 * Wraps each criterion panel in its own movable, focusable popup with a BorderLayout content
	 * pane. These panels are never added to another container in buildUi, so the popups are their
	 * only place on screen; adding a panel elsewhere would take it out of its popup.
	 */
	private void initPopups()
	{
		popupPatientName = new JidePopup();
		popupPatientName.setFocusable(true);
		popupPatientName.setDefaultMoveOperation(1);
		popupPatientName.setMovable(true);
		popupPatientName.getContentPane().setLayout(new BorderLayout());
		popupPatientName.getContentPane().add(patientNamePanel, BorderLayout.CENTER);

		popupPatientId = new JidePopup();
		popupPatientId.setFocusable(true);
		popupPatientId.setDefaultMoveOperation(1);
		popupPatientId.setMovable(true);
		popupPatientId.getContentPane().setLayout(new BorderLayout());
		popupPatientId.getContentPane().add(patientIdPanel, BorderLayout.CENTER);

		popupBirthdate = new JidePopup();
		popupBirthdate.setFocusable(true);
		popupBirthdate.setDefaultMoveOperation(1);
		popupBirthdate.setMovable(true);
		popupBirthdate.getContentPane().setLayout(new BorderLayout());
		popupBirthdate.getContentPane().add(birthdatePanel, BorderLayout.CENTER);

		popupStudyDescr = new JidePopup();
		popupStudyDescr.setFocusable(true);
		popupStudyDescr.setDefaultMoveOperation(1);
		popupStudyDescr.setMovable(true);
		popupStudyDescr.getContentPane().setLayout(new BorderLayout());
		popupStudyDescr.getContentPane().add(studyDescrPanel, BorderLayout.CENTER);

		popupStudyDate = new JidePopup();
		popupStudyDate.setFocusable(true);
		popupStudyDate.setDefaultMoveOperation(1);
		popupStudyDate.setMovable(true);
		popupStudyDate.getContentPane().setLayout(new BorderLayout());
		popupStudyDate.getContentPane().add(studyDatePanel, BorderLayout.CENTER);

		popupRefPhys = new JidePopup();
		popupRefPhys.setFocusable(true);
		popupRefPhys.setDefaultMoveOperation(1);
		popupRefPhys.setMovable(true);
		popupRefPhys.getContentPane().setLayout(new BorderLayout());
		popupRefPhys.getContentPane().add(refPhysPanel, BorderLayout.CENTER);

		popupModality = new JidePopup();
		popupModality.setFocusable(true);
		popupModality.setDefaultMoveOperation(1);
		popupModality.setMovable(true);
		popupModality.getContentPane().setLayout(new BorderLayout());
		popupModality.getContentPane().add(modalityPanel, BorderLayout.CENTER);

		popupAccession = new JidePopup();
		popupAccession.setFocusable(true);
		popupAccession.setDefaultMoveOperation(1);
		popupAccession.setMovable(true);
		popupAccession.getContentPane().setLayout(new BorderLayout());
		popupAccession.getContentPane().add(accessionPanel, BorderLayout.CENTER);
	}

	/**
	 * Clears the study date range and marks the any-date preset. The date combo listeners are
	 * detached first because setDate would fire them. Their handler clears dateGroup, which would
	 * undo the any-date selection made here.
	 */
	private void resetDates()
	{
		ActionListener dfl[] = SwingUtils.removeActionListeners(studyDateFrom);
		ActionListener dtl[] = SwingUtils.removeActionListeners(studyDateTo);
		
		studyDateFrom.setDate(null);
		studyDateTo.setDate(null);
		// setSelected on a toggle fires no action event, so no onAnyDateSelected call happens
		// here. The listeners are restored right after.
		anyDateToggle.setSelected(true);
		
		SwingUtils.restoreActionListeners(studyDateFrom, dfl);
		SwingUtils.restoreActionListeners(studyDateTo, dtl);
	}
	
	/**
	 * Fills the modality list. Index 0 is always the localized "all modalities" item: readFields
	 * maps index 0 to an empty modality, and fillFields maps an empty value or "*" back to index
	 * 0. That first entry must therefore stay at index 0.
	 */
	private void populateModalities()
	{
		modalityCombo.removeAllItems();

		modalityCombo.addItem(Messages.getPrimaryLogger().getString("findFrame.allModalitiesItemLabel"));
		
		// An empty flag list in the settings gives the built-in list of codes below. A non-empty
		// list replaces it entirely, in the order the settings return it, with no duplicate check.
		if(ViewerSettings.getInstance().getViewerFlagsList().isEmpty()) {
			modalityCombo.addItem("AU");
			modalityCombo.addItem("BI");
			modalityCombo.addItem("CD");
			modalityCombo.addItem("CR");
			modalityCombo.addItem("CT");
			modalityCombo.addItem("DD");
			modalityCombo.addItem("DF");
			modalityCombo.addItem("DG");
			modalityCombo.addItem("DX");
			modalityCombo.addItem("ECG");
			modalityCombo.addItem("EPS");
			modalityCombo.addItem("ES");
			modalityCombo.addItem("GM");
			modalityCombo.addItem("HC");
			modalityCombo.addItem("HD");
			modalityCombo.addItem("IO");
			modalityCombo.addItem("IVUS");
			modalityCombo.addItem("KO");
			modalityCombo.addItem("LS");
			modalityCombo.addItem("MG");
			modalityCombo.addItem("MR");
			modalityCombo.addItem("NM");
			modalityCombo.addItem("OP");
			modalityCombo.addItem("OT");
			modalityCombo.addItem("PR");
			modalityCombo.addItem("PT");
			modalityCombo.addItem("PX");
			modalityCombo.addItem("RF");
			modalityCombo.addItem("RG");
			modalityCombo.addItem("RTDOSE");
			modalityCombo.addItem("RTIMAGE");
			modalityCombo.addItem("RTPLAN");
			modalityCombo.addItem("RTRECORD");
			modalityCombo.addItem("RTSTRUCT");
			modalityCombo.addItem("SC");
			modalityCombo.addItem("SM");
			modalityCombo.addItem("SMR");
			modalityCombo.addItem("SR");
			modalityCombo.addItem("ST");
			modalityCombo.addItem("TG");
			modalityCombo.addItem("US");
			modalityCombo.addItem("XA");
			modalityCombo.addItem("XC");			
			
		} else {
			
			// Each configured entry is added as plain text, and readFields sends the selected text
			// to the filter unchanged.
			for(String sflag : ViewerSettings.getInstance().getViewerFlagsList())
				modalityCombo.addItem(sflag);
		}
	}
	
	/**
	 * Redraws the caption, margin and reset icon of each criterion button from a filter. An unset
	 * criterion shows only the plain caption with normalMargin and a hidden reset icon. A set one
	 * shows an HTML caption with the value and the wider margin, leaving room for the overlaid
	 * icon. The string getters must not return null here, since isEmpty is called on them
	 * directly.
	 */
	private void showCriteria(StudyFilter filter)
	{
		// patient name
		if( filter.getPatientName().isEmpty() )
		{
			patientNameButton.setText( Messages.getPrimaryLogger().getPlainString("findFrame.patientNameLabel") );
			patientNameButton.setMargin(normalMargin);
			patientNameResetLabel.setVisible( false );
		}
		else
		{
			// Example: name "ABC" with operator CONTAINS gives the bold caption, then the filter's
			// label for match index 1, then "ABC" in quotes. The HTML form of the caption string
			// is used because this text is rendered as HTML.
			String label = "<html><b>";
			label += Messages.getPrimaryLogger().getHtmlString("findFrame.patientNameLabel");
			label += "</b> ";
			label += StudyFilter.getMatchLabel( filter.getPatientNameMatch() );
			label += " \"";
			label += filter.getPatientName(); 
			label += "\"";
			patientNameButton.setText( label );
			patientNameButton.setMargin(wideMargin);
			patientNameResetLabel.setVisible( true );
		}
		
		// pat id
		if( filter.getPatientID().isEmpty() )
		{
			patientIdButton.setText( Messages.getPrimaryLogger().getPlainString("findFrame.patientIDLabel") );
			patientIdButton.setMargin(normalMargin);
			patientIdResetLabel.setVisible( false );
		}
		else
		{
			String label = "<html><b>";
			label += Messages.getPrimaryLogger().getHtmlString("findFrame.patientIDLabel");
			label += "</b> ";
			label += StudyFilter.getMatchLabel( filter.getPatientIDMatch() );
			label += " \"";
			label += filter.getPatientID(); 
			label += "\"";
			patientIdButton.setText( label );
			patientIdButton.setMargin(wideMargin);
			// Show the reset item
			patientIdResetLabel.setVisible( true );
		}
		
		// birthdate
		if( filter.getBirthdateFrom() != null || filter.getBirthdateTo() != null )
		{
			String label = "<html><b>";
			label += Messages.getPrimaryLogger().getHtmlString("findFrame.patientBirthdateLabel");
			label += "</b> ";
			label += filter.getDateRangeText();
			birthdateButton.setText( label );
			birthdateButton.setMargin(wideMargin);
			birthdateResetLabel.setVisible( true );
		}
		else
		{
			birthdateButton.setText(Messages.getPrimaryLogger().getPlainString("findFrame.patientBirthdateLabel"));
			birthdateButton.setMargin(normalMargin);
			birthdateResetLabel.setVisible( false );
		}
		
		// study descr
		if( filter.getStudyDescr().isEmpty() )
		{
			studyDescrButton.setText( Messages.getPrimaryLogger().getPlainString("findFrame.studyDescrLabel") );
			studyDescrButton.setMargin(normalMargin);
			studyDescrResetLabel.setVisible( false );
		}
		else
		{
			String label = "<html><b>";
			label += Messages.getPrimaryLogger().getHtmlString("findFrame.studyDescrLabel");
			label += "</b> ";
			label += StudyFilter.getMatchLabel( filter.getStudyDescrMatch() );
			label += " \"";
			label += filter.getStudyDescr(); 
			label += "\"";
			studyDescrButton.setText( label );
			studyDescrButton.setMargin(wideMargin);
			// Show the reset item
			studyDescrResetLabel.setVisible( true );
		}
		
		// Acc #
		if( filter.getAccNum().isEmpty() )
		{
			accessionButton.setText( Messages.getPrimaryLogger().getPlainString("findFrame.accessionNumLabel") );
			accessionButton.setMargin(normalMargin);
			accessionResetLabel.setVisible( false );
		}
		else
		{
			String label = "<html><b>";
			label += Messages.getPrimaryLogger().getHtmlString("findFrame.accessionNumLabel");
			label += "</b> ";
			label += StudyFilter.getMatchLabel( filter.getAccNumMatch() );
			label += " \"";
			label += filter.getAccNum(); 
			label += "\"";
			accessionButton.setText( label );
			accessionButton.setMargin(wideMargin);
			accessionResetLabel.setVisible( true );
		}
		
		// ref phys
		if( filter.getRefPhysName().isEmpty() )
		{
			refPhysButton.setText( Messages.getPrimaryLogger().getPlainString("findFrame.refPhysNameLabel") );
			refPhysButton.setMargin(normalMargin);
			refPhysResetLabel.setVisible( false );
		}
		else
		{
			String label = "<html><b>";
			label += Messages.getPrimaryLogger().getHtmlString("findFrame.refPhysNameLabel");
			label += "</b> ";
			label += StudyFilter.getMatchLabel( filter.getRefPhysNameMatch() );
			label += " \"";
			label += filter.getRefPhysName(); 
			label += "\"";
			refPhysButton.setText( label );
			refPhysButton.setMargin(wideMargin);
			refPhysResetLabel.setVisible( true );
		}
		
		// modality
		if( filter.getModality() == null || filter.getModality().length() == 0 || filter.getModality().equals("*") )
		{
			modalityButton.setText( Messages.getPrimaryLogger().getPlainString("findFrame.modalityLabel") );
			modalityButton.setMargin(normalMargin);
			modalityResetLabel.setVisible( false );
		}
		else
		{
			String label = "<html><b>";
			label += Messages.getPrimaryLogger().getHtmlString("findFrame.modalityLabel");
			label += "</b> ";
			label += filter.getModality();
			modalityButton.setText( label );
			modalityButton.setMargin(wideMargin);
			modalityResetLabel.setVisible( true );
		}
		
		// study date (preset 3 = any date)
		if( filter.getDatePreset() == 3 )
		{
			studyDateButton.setText( Messages.getPrimaryLogger().getPlainString("findFrame.studyDateLabel") );
			studyDateButton.setMargin(normalMargin);
			studyDateResetLabel.setVisible( false );
		}
		else
		{
			String label = "<html><b>";
			label += Messages.getPrimaryLogger().getHtmlString("findFrame.studyDateLabel");
			label += "</b> ";
			label += filter.getDateCaption();
			studyDateButton.setText( label );
			studyDateButton.setMargin(wideMargin);
			studyDateResetLabel.setVisible( true );
		}
	}

	/** Fill in the interface with the parameters stored in the filter object */
	private void fillFields(StudyFilter filter)
	{
		// A null filter leaves every widget untouched.
		if( filter == null )
			return;
		
		// patient name
		patientNameField.setText( filter.getPatientName() );
		// The stored match index selects the operator item directly, so it must be 0, 1 or 2 or
		// the combo rejects it.
		patientNameOperator.setSelectedIndex( filter.getPatientNameMatch() );
		// patient id
		patientIdField.setText( filter.getPatientID() );
		patientIdOperator.setSelectedIndex( filter.getPatientIDMatch() );
		// birth date
		birthdateFrom.setDate( filter.getBirthdateFrom() );
		birthdateTo.setDate( filter.getBirthdateTo() );
		// study descr
		studyDescrField.setText( filter.getStudyDescr() );
		studyDescrOperator.setSelectedIndex( filter.getStudyDescrMatch() );
		// accession number
		accessionField.setText( filter.getAccNum() );
		accessionOperator.setSelectedIndex( filter.getAccNumMatch() );
		// ref. phys.
		refPhysField.setText( filter.getRefPhysName() );
		refPhysOperator.setSelectedIndex( filter.getRefPhysNameMatch() );
		// modality
		if( filter.getModality().length() == 0 || filter.getModality().equals( "*" ) )
			modalityCombo.setSelectedIndex(0);
		else
			modalityCombo.setSelectedItem( filter.getModality() );
		// study date presets: 0 today, 1 last week, 2 last month, 3 any date, otherwise a range
		if(filter.getDatePreset() == 0)
		{
			todayToggle.setSelected(true);
			// The handlers never read their event argument, so null is passed.
			onTodaySelected(null);
		}
		else if(filter.getDatePreset() == 1)
		{
			lastWeekToggle.setSelected(true);
			onLastWeekSelected(null);
		}
		else if(filter.getDatePreset() == 2)
		{
			lastMonthToggle.setSelected(true);
			onLastMonthSelected(null);
		}
		else if(filter.getDatePreset() == 3)
		{
			anyDateToggle.setSelected(true);
			onAnyDateSelected(null);
		}
		else
		{
			// Custom range: the date listeners are detached so setDate does not fire
			// onStudyDateFromChanged. The group is cleared so no preset is selected and readFields
			// will report preset 4.
			ActionListener dfl[] = SwingUtils.removeActionListeners(studyDateFrom);
			ActionListener dtl[] = SwingUtils.removeActionListeners(studyDateTo);
			dateGroup.clearSelection();
			
			studyDateFrom.setDate(filter.getDateFrom() );
			studyDateTo.setDate(filter.getDateTo() );
			
			SwingUtils.restoreActionListeners(studyDateFrom, dfl);
			SwingUtils.restoreActionListeners(studyDateTo, dtl);
		}
		
		// Destrutturare il filtro, in modo da mostrare il widget
		// alla necessità
		showCriteria(filter);
	}

	/** Fill in an object with the parameters in the interface */
	private void readFields(StudyFilter filter)
	{
		// Overwrites every criterion in the target, so the result depends only on the current
		// widgets, not on what the filter held before. Callers pass either a scratch filter, to
		// redraw captions, or the table's own filter, in applyFields and resetFields.
		filter.resetChanges();
		filter.reset();
		// patient name
		filter.setPatientName(patientNameField.getText().trim(), patientNameOperator.getSelectedIndex());
		// patient id
		filter.setPatientID(patientIdField.getText().trim(), patientIdOperator.getSelectedIndex());
		// birth date
		java.util.Date birthdateFromObj = birthdateFrom.getDate();
		java.util.Date birthdateToObj = birthdateTo.getDate();
		filter.setBirthdateFrom( birthdateFromObj );
		filter.setBirthdateTo( birthdateToObj );
		// study descr
		filter.setStudyDescr(studyDescrField.getText().trim(), studyDescrOperator.getSelectedIndex());
		// accession number
		filter.setAccNum(accessionField.getText().trim(), accessionOperator.getSelectedIndex());
		// ref. phys.
		filter.setRefPhysName(refPhysField.getText().trim(), refPhysOperator.getSelectedIndex());
		// modality
		String comboText = "";
		// Index 0 is the "all modalities" item and maps to an empty string. Any other index sends
		// that item's text.
		if( modalityCombo.getSelectedIndex() != 0 )
			comboText = (String)modalityCombo.getItemAt(modalityCombo.getSelectedIndex());
		filter.setModality(comboText);
		// study date
		if( todayToggle.isSelected() )
			filter.setDatePreset(0);
		else if( lastWeekToggle.isSelected() )
			filter.setDatePreset(1);
		else if( lastMonthToggle.isSelected() )
			filter.setDatePreset(2);
		else if( anyDateToggle.isSelected() )
			filter.setDatePreset(3);
		else 
		{
			java.util.Date datesFromObj = studyDateFrom.getDate();
			java.util.Date datesToObj = studyDateTo.getDate();
			// No toggle selected means a custom range. Either bound may be null when its combo is
			// empty.
			filter.setDatePreset(4);
			filter.setDateFrom(datesFromObj);
			filter.setDateTo(datesToObj);
		}
		filter.notifyAndClear();
	}
	
	/**
	 * Copies the widgets into the filter object held by the table's data model. This is the step
	 * the Filter button and the Enter key run; widget edits alone never reach that filter.
	 */
	public void applyFields()
	{
		StudyFilter filter = queryTree.getDataModel().getFilter();
		readFields(filter);
	}

	/**
	 * Fills the widgets from a new StudyFilter first, then reads them back into the table's
	 * filter. That order leaves the widgets and the table's filter holding the same default
	 * criteria.
	 */
	public void resetFields()
	{
		fillFields( new StudyFilter() );
		StudyFilter filter = queryTree.getDataModel().getFilter();
		readFields(filter);
	}
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void buildUi()
    {

        // Every widget is constructed before any is configured. The listeners attached below read
        // all of them through readFields, so none of them can meet an unassigned field once it
        // fires.
        dateGroup = new javax.swing.ButtonGroup();
        patientIdResetLabel = new javax.swing.JLabel();
        studyDateButton = new javax.swing.JButton();
        patientNameButton = new javax.swing.JButton();
        patientNameResetLabel = new javax.swing.JLabel();
        birthdateResetLabel = new javax.swing.JLabel();
        birthdateButton = new javax.swing.JButton();
        refPhysButton = new javax.swing.JButton();
        studyDescrResetLabel = new javax.swing.JLabel();
        studyDateResetLabel = new javax.swing.JLabel();
        refPhysResetLabel = new javax.swing.JLabel();
        patientIdButton = new javax.swing.JButton();
        studyDescrButton = new javax.swing.JButton();
        accessionButton = new javax.swing.JButton();
        accessionResetLabel = new javax.swing.JLabel();
        modalityButton = new javax.swing.JButton();
        modalityResetLabel = new javax.swing.JLabel();
        patientNamePanel = new javax.swing.JPanel();
        patientNameLabel = new javax.swing.JLabel();
        patientNameOperator = new javax.swing.JComboBox<>();
        patientNameField = new javax.swing.JTextField();
        patientIdPanel = new javax.swing.JPanel();
        patientIdLabel = new javax.swing.JLabel();
        patientIdOperator = new javax.swing.JComboBox<>();
        patientIdField = new javax.swing.JTextField();
        birthdatePanel = new javax.swing.JPanel();
        birthdateLabel = new javax.swing.JLabel();
        birthdateFromLabel = new javax.swing.JLabel();
        birthdateFrom = new com.jidesoft.combobox.DateExComboBox();
        birthdateToLabel = new javax.swing.JLabel();
        birthdateTo = new com.jidesoft.combobox.DateExComboBox();
        birthdateResetButton = new com.jidesoft.swing.JideButton();
        accessionPanel = new javax.swing.JPanel();
        accessionLabel = new javax.swing.JLabel();
        accessionOperator = new javax.swing.JComboBox<>();
        accessionField = new javax.swing.JTextField();
        studyDescrPanel = new javax.swing.JPanel();
        studyDescrLabel = new javax.swing.JLabel();
        studyDescrOperator = new javax.swing.JComboBox<>();
        studyDescrField = new javax.swing.JTextField();
        modalityPanel = new javax.swing.JPanel();
        modalityLabel = new javax.swing.JLabel();
        modalityCombo = new javax.swing.JComboBox<>();
        refPhysPanel = new javax.swing.JPanel();
        refPhysLabel = new javax.swing.JLabel();
        refPhysOperator = new javax.swing.JComboBox<>();
        refPhysField = new javax.swing.JTextField();
        studyDatePanel = new javax.swing.JPanel();
        studyDateLabel = new javax.swing.JLabel();
        todayToggle = new com.jidesoft.swing.JideToggleButton();
        lastWeekToggle = new com.jidesoft.swing.JideToggleButton();
        lastMonthToggle = new com.jidesoft.swing.JideToggleButton();
        anyDateToggle = new com.jidesoft.swing.JideToggleButton();
        studyDateFromLabel = new javax.swing.JLabel();
        studyDateFrom = new com.jidesoft.combobox.DateExComboBox();
        studyDateToLabel = new javax.swing.JLabel();
        studyDateTo = new com.jidesoft.combobox.DateExComboBox();
        mainPanel = new javax.swing.JPanel();
        filterBar = new javax.swing.JPanel();
        searchFieldsLabel = new javax.swing.JLabel();
        separator = new javax.swing.JSeparator();
        fieldsPanel = new javax.swing.JPanel();
        filterButton = new javax.swing.JButton();
        clearFilterButton = new javax.swing.JButton();
        treePanel = new javax.swing.JPanel();
        treeHeaderLabel = new javax.swing.JLabel();
        rootTabs = new com.jidesoft.swing.JideTabbedPane();
        treeCenterPanel = new javax.swing.JPanel();
        loadPanel = new javax.swing.JPanel();
        loadButton = new javax.swing.JButton();

        // Each reset label gets the same icon, tooltip and hand cursor and starts hidden.
        // showCriteria shows it once its criterion is set, and mousePressed routes the press by
        // source.
        patientIdResetLabel.setIcon(cancelIcon);
        patientIdResetLabel.setToolTipText(Messages.getPrimaryLogger().getString("findFilter.resetField"));
        patientIdResetLabel.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
        patientIdResetLabel.setVisible(false);
        patientIdResetLabel.addMouseListener(this);

        studyDateButton.setText(Messages.getPrimaryLogger().getString("findFrame.studyDateLabel"));
        studyDateButton.addActionListener(this);

        patientNameButton.setText(Messages.getPrimaryLogger().getString("findFrame.patientNameLabel"));
        patientNameButton.addActionListener(this);
        // The base margin comes from the look and feel's default for this button. wideMargin adds
        // the icon size plus 8 px on the right for the overlaid reset icon. Example: a right
        // margin of 14 with a button size of 16 becomes 38.
        normalMargin = patientNameButton.getMargin();
        wideMargin = new Insets(normalMargin.top, normalMargin.left, normalMargin.bottom, normalMargin.right + SwingUtils.getButtonSize() + 8);

        patientNameResetLabel.setIcon(cancelIcon);
        patientNameResetLabel.setToolTipText(Messages.getPrimaryLogger().getString("findFilter.resetField"));
        patientNameResetLabel.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
        patientNameResetLabel.setVisible(false);
        patientNameResetLabel.addMouseListener(this);

        birthdateResetLabel.setIcon(cancelIcon);
        birthdateResetLabel.setToolTipText(Messages.getPrimaryLogger().getString("findFilter.resetField"));
        birthdateResetLabel.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
        birthdateResetLabel.setVisible(false);
        birthdateResetLabel.addMouseListener(this);

        birthdateButton.setText(Messages.getPrimaryLogger().getString("findFrame.patientBirthdateLabel"));
        birthdateButton.addActionListener(this);

        refPhysButton.setText(Messages.getPrimaryLogger().getString("findFrame.refPhysNameLabel"));
        refPhysButton.addActionListener(this);

        studyDescrResetLabel.setIcon(cancelIcon);
        studyDescrResetLabel.setToolTipText(Messages.getPrimaryLogger().getString("findFilter.resetField"));
        studyDescrResetLabel.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
        studyDescrResetLabel.setVisible(false);
        studyDescrResetLabel.addMouseListener(this);

        studyDateResetLabel.setIcon(cancelIcon);
        studyDateResetLabel.setToolTipText(Messages.getPrimaryLogger().getString("findFilter.resetField"));
        studyDateResetLabel.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
        studyDateResetLabel.setVisible(false);
        studyDateResetLabel.addMouseListener(this);

        refPhysResetLabel.setIcon(cancelIcon);
        refPhysResetLabel.setToolTipText(Messages.getPrimaryLogger().getString("findFilter.resetField"));
        refPhysResetLabel.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
        refPhysResetLabel.setVisible(false);
        refPhysResetLabel.addMouseListener(this);

        patientIdButton.setText(Messages.getPrimaryLogger().getString("findFrame.patientIDLabel"));
        patientIdButton.addActionListener(this);

        studyDescrButton.setText(Messages.getPrimaryLogger().getString("findFrame.studyDescrLabel"));
        studyDescrButton.addActionListener(this);

        accessionButton.setText(Messages.getPrimaryLogger().getString("findFrame.accessionNumLabel"));
        // When the accession setting is off, both this button and the popup widgets are hidden.
        // Their values are still read and written by readFields and fillFields.
        accessionButton.setVisible(ViewerSettings.getInstance().showAccNumSearchParam);
        accessionButton.addActionListener(this);

        accessionResetLabel.setIcon(cancelIcon);
        accessionResetLabel.setToolTipText(Messages.getPrimaryLogger().getString("findFilter.resetField"));
        accessionResetLabel.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
        accessionResetLabel.setVisible(false);
        accessionResetLabel.addMouseListener(this);

        modalityButton.setText(Messages.getPrimaryLogger().getString("findFrame.modalityLabel"));
        modalityButton.addActionListener(this);

        modalityResetLabel.setIcon(cancelIcon);
        modalityResetLabel.setToolTipText(Messages.getPrimaryLogger().getString("findFilter.resetField"));
        modalityResetLabel.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
        modalityResetLabel.setVisible(false);
        modalityResetLabel.addMouseListener(this);

        patientNameLabel.setText(Messages.getPrimaryLogger().getString("findFrame.patientNameLabel"));

        patientNameOperator.addItem(Messages.getPrimaryLogger().getString("findFrame.startsWithItemLabel"));
        patientNameOperator.addItem(Messages.getPrimaryLogger().getString("findFrame.containsItemLabel"));
        patientNameOperator.addItem(Messages.getPrimaryLogger().getString("findFrame.equalToItemLabel"));
        // Each operator combo starts on CONTAINS, the same index the reset handlers restore.
        patientNameOperator.setSelectedIndex(CONTAINS);
        patientNameOperator.addActionListener(this);

        // Every insert or removal in the field rebuilds a scratch filter from all widgets and
        // redraws the captions, so the button text follows typing live. The table's filter is left
        // alone until Filter is pressed. changedUpdate covers attribute changes and does the same
        // work.
        patientNameField.getDocument().addDocumentListener(new DocumentListener() {
            public void changedUpdate(DocumentEvent e) {
                StudyFilter filter = new StudyFilter();
                readFields(filter);
                showCriteria(filter);
            }
            public void removeUpdate(DocumentEvent e) {
                StudyFilter filter = new StudyFilter();
                readFields(filter);
                showCriteria(filter);
            }
            public void insertUpdate(DocumentEvent e) {
                StudyFilter filter = new StudyFilter();
                readFields(filter);
                showCriteria(filter);
            }
        });

        // Label, operator and field sit on one row. The field's preferred width is 375 px and its
        // maximum is unbounded, so it takes any extra width of a resized popup. The same pattern
        // repeats for the other text criteria with different preferred widths.
        javax.swing.GroupLayout patientNamePanelLayout = new javax.swing.GroupLayout(patientNamePanel);
        patientNamePanel.setLayout(patientNamePanelLayout);
        patientNamePanelLayout.setHorizontalGroup(
            patientNamePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(patientNamePanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(patientNameLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(patientNameOperator, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(patientNameField, javax.swing.GroupLayout.DEFAULT_SIZE, 375, Short.MAX_VALUE)
                .addContainerGap())
        );
        // Baseline alignment keeps the label, combo and field text on one line.
        patientNamePanelLayout.setVerticalGroup(
            patientNamePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(patientNamePanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(patientNamePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(patientNameLabel)
                    .addComponent(patientNameOperator, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(patientNameField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        patientIdLabel.setText(Messages.getPrimaryLogger().getString("findFrame.patientIDLabel"));

        patientIdOperator.addItem(Messages.getPrimaryLogger().getString("findFrame.startsWithItemLabel"));
        patientIdOperator.addItem(Messages.getPrimaryLogger().getString("findFrame.containsItemLabel"));
        patientIdOperator.addItem(Messages.getPrimaryLogger().getString("findFrame.equalToItemLabel"));
        patientIdOperator.setSelectedIndex(CONTAINS);
        patientIdOperator.addActionListener(this);

        patientIdField.getDocument().addDocumentListener(new DocumentListener() {
            public void changedUpdate(DocumentEvent e) {
                StudyFilter filter = new StudyFilter();
                readFields(filter);
                showCriteria(filter);
            }
            public void removeUpdate(DocumentEvent e) {
                StudyFilter filter = new StudyFilter();
                readFields(filter);
                showCriteria(filter);
            }
            public void insertUpdate(DocumentEvent e) {
                StudyFilter filter = new StudyFilter();
                readFields(filter);
                showCriteria(filter);
            }
        });

        javax.swing.GroupLayout patientIdPanelLayout = new javax.swing.GroupLayout(patientIdPanel);
        patientIdPanel.setLayout(patientIdPanelLayout);
        patientIdPanelLayout.setHorizontalGroup(
            patientIdPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(patientIdPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(patientIdLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(patientIdOperator, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(patientIdField, javax.swing.GroupLayout.DEFAULT_SIZE, 390, Short.MAX_VALUE)
                .addContainerGap())
        );
        patientIdPanelLayout.setVerticalGroup(
            patientIdPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(patientIdPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(patientIdPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(patientIdLabel)
                    .addComponent(patientIdOperator, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(patientIdField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        birthdateLabel.setText(Messages.getPrimaryLogger().getString("findFrame.patientBirthdateLabel"));

        birthdateFromLabel.setText(Messages.getPrimaryLogger().getString("findFrame.fromLabel"));

        // Editable, so dates can be typed in dateFormat as well as picked. Each change reaches
        // onBirthdateFromChanged through actionPerformed.
        birthdateFrom.addActionListener(this);
        birthdateFrom.setEditable(true);
        birthdateFrom.setFormat(dateFormat);
        
        birthdateToLabel.setText(Messages.getPrimaryLogger().getString("findFrame.toLabel"));

        birthdateTo.addActionListener(this);
        birthdateTo.setEditable(true);
        birthdateTo.setFormat(dateFormat);
        
        // Empties both birthdate bounds from inside the popup and dispatches to
        // onResetBirthdateFields.
        birthdateResetButton.setText(Messages.getPrimaryLogger().getString("findFrame.patientBirthdate.reset"));
        birthdateResetButton.setFocusPainted(false);
        birthdateResetButton.addActionListener(this);

        javax.swing.GroupLayout birthdatePanelLayout = new javax.swing.GroupLayout(birthdatePanel);
        birthdatePanel.setLayout(birthdatePanelLayout);
        // Single row: label, "from" combo, "to" combo, then the reset button. Fixed 18 px gaps
        // separate the groups, and the trailing gap absorbs spare width.
        birthdatePanelLayout.setHorizontalGroup(
            birthdatePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(birthdatePanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(birthdateLabel)
                .addGap(18, 18, 18)
                .addComponent(birthdateFromLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(birthdateFrom, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(birthdateToLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(birthdateTo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(birthdateResetButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        birthdatePanelLayout.setVerticalGroup(
            birthdatePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(birthdatePanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(birthdatePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(birthdateResetButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addGroup(birthdatePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(birthdateLabel)
                        .addComponent(birthdateFromLabel)
                        .addComponent(birthdateFrom, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addComponent(birthdateToLabel)
                        .addComponent(birthdateTo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        accessionLabel.setText(Messages.getPrimaryLogger().getString("findFrame.accessionNumLabel"));
        // The accession label, operator and field follow the same visibility setting as the
        // accession button.
        accessionLabel.setVisible(ViewerSettings.getInstance().showAccNumSearchParam);

        accessionOperator.addItem(Messages.getPrimaryLogger().getString("findFrame.startsWithItemLabel"));
        accessionOperator.addItem(Messages.getPrimaryLogger().getString("findFrame.containsItemLabel"));
        accessionOperator.addItem(Messages.getPrimaryLogger().getString("findFrame.equalToItemLabel"));
        accessionOperator.setSelectedIndex(CONTAINS);
        accessionOperator.setVisible(ViewerSettings.getInstance().showAccNumSearchParam);
        accessionOperator.addActionListener(this);

        accessionField.setVisible(ViewerSettings.getInstance().showAccNumSearchParam);

        accessionField.getDocument().addDocumentListener(new DocumentListener() {
            public void changedUpdate(DocumentEvent e) {
                StudyFilter filter = new StudyFilter();
                readFields(filter);
                showCriteria(filter);
            }
            public void removeUpdate(DocumentEvent e) {
                StudyFilter filter = new StudyFilter();
                readFields(filter);
                showCriteria(filter);
            }
            public void insertUpdate(DocumentEvent e) {
                StudyFilter filter = new StudyFilter();
                readFields(filter);
                showCriteria(filter);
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
                .addComponent(accessionOperator, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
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
                    .addComponent(accessionOperator, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(accessionField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        studyDescrLabel.setText(Messages.getPrimaryLogger().getString("findFrame.studyDescrLabel"));

        studyDescrOperator.addItem(Messages.getPrimaryLogger().getString("findFrame.startsWithItemLabel"));
        studyDescrOperator.addItem(Messages.getPrimaryLogger().getString("findFrame.containsItemLabel"));
        studyDescrOperator.addItem(Messages.getPrimaryLogger().getString("findFrame.equalToItemLabel"));
        studyDescrOperator.setSelectedIndex(CONTAINS);
        studyDescrOperator.addActionListener(this);

        studyDescrField.getDocument().addDocumentListener(new DocumentListener() {
            public void changedUpdate(DocumentEvent e) {
                StudyFilter filter = new StudyFilter();
                readFields(filter);
                showCriteria(filter);
            }
            public void removeUpdate(DocumentEvent e) {
                StudyFilter filter = new StudyFilter();
                readFields(filter);
                showCriteria(filter);
            }
            public void insertUpdate(DocumentEvent e) {
                StudyFilter filter = new StudyFilter();
                readFields(filter);
                showCriteria(filter);
            }
        });

        javax.swing.GroupLayout studyDescrPanelLayout = new javax.swing.GroupLayout(studyDescrPanel);
        studyDescrPanel.setLayout(studyDescrPanelLayout);
        studyDescrPanelLayout.setHorizontalGroup(
            studyDescrPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(studyDescrPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(studyDescrLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(studyDescrOperator, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(studyDescrField, javax.swing.GroupLayout.DEFAULT_SIZE, 355, Short.MAX_VALUE)
                .addContainerGap())
        );
        studyDescrPanelLayout.setVerticalGroup(
            studyDescrPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(studyDescrPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(studyDescrPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(studyDescrLabel)
                    .addComponent(studyDescrOperator, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(studyDescrField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        modalityLabel.setText(Messages.getPrimaryLogger().getString("findFrame.modalityLabel"));

        // The modality list is filled before the combo's listener is added. The selection change
        // caused by the first addItem therefore runs no onModalityChanged.
        populateModalities();
        
        modalityCombo.addActionListener(this);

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

        refPhysLabel.setText(Messages.getPrimaryLogger().getString("findFrame.refPhysNameLabel"));
        // The referring-physician label, operator and field are hidden together when this setting
        // is off. refPhysButton keeps its default visibility.
        refPhysLabel.setVisible(ViewerSettings.getInstance().showRefPhysSearchParam);

        refPhysOperator.addItem(Messages.getPrimaryLogger().getString("findFrame.startsWithItemLabel"));
        refPhysOperator.addItem(Messages.getPrimaryLogger().getString("findFrame.containsItemLabel"));
        refPhysOperator.addItem(Messages.getPrimaryLogger().getString("findFrame.equalToItemLabel"));
        refPhysOperator.setSelectedIndex(CONTAINS);
        refPhysOperator.setVisible(ViewerSettings.getInstance().showRefPhysSearchParam);
        refPhysOperator.addActionListener(this);

        refPhysField.setVisible(ViewerSettings.getInstance().showRefPhysSearchParam);

        refPhysField.getDocument().addDocumentListener(new DocumentListener() {
            public void changedUpdate(DocumentEvent e) {
                StudyFilter filter = new StudyFilter();
                readFields(filter);
                showCriteria(filter);
            }
            public void removeUpdate(DocumentEvent e) {
                StudyFilter filter = new StudyFilter();
                readFields(filter);
                showCriteria(filter);
            }
            public void insertUpdate(DocumentEvent e) {
                StudyFilter filter = new StudyFilter();
                readFields(filter);
                showCriteria(filter);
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
                .addComponent(refPhysOperator, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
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
                    .addComponent(refPhysOperator, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(refPhysField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        studyDateLabel.setText(Messages.getPrimaryLogger().getString("findFrame.studyDateLabel"));
        
        todayToggle.setText(Messages.getPrimaryLogger().getString("findFrame.todayCaption"));
        todayToggle.setMargin(new java.awt.Insets(3, 8, 3, 8));
        todayToggle.addActionListener(this);
        // Each preset toggle joins dateGroup, so selecting one deselects the others and readFields
        // finds at most one.
        dateGroup.add(todayToggle);
        
        lastWeekToggle.setText(Messages.getPrimaryLogger().getString("findFrame.lastWeekCaption"));
        lastWeekToggle.setMargin(new java.awt.Insets(3, 8, 3, 8));
        lastWeekToggle.addActionListener(this);
        dateGroup.add(lastWeekToggle);
        
        lastMonthToggle.setText(Messages.getPrimaryLogger().getString("findFrame.lastMonthCaption"));
        lastMonthToggle.setMargin(new java.awt.Insets(3, 8, 3, 8));
        lastMonthToggle.addActionListener(this);
        dateGroup.add(lastMonthToggle);
        
        anyDateToggle.setText(Messages.getPrimaryLogger().getString("findFrame.anyDateCaption"));
        anyDateToggle.setMargin(new java.awt.Insets(3, 8, 3, 8));
        anyDateToggle.addActionListener(this);
        dateGroup.add(anyDateToggle);
        
        studyDateFromLabel.setText(Messages.getPrimaryLogger().getString("findFrame.fromLabel"));

        // Editing either study date fires onStudyDateFromChanged or onStudyDateToChanged. Those
        // clear the preset selection, so the dates are then read as a custom range.
        studyDateFrom.addActionListener(this);
        studyDateFrom.setEditable(true);
        studyDateFrom.setFormat(dateFormat);
        
        studyDateToLabel.setText(Messages.getPrimaryLogger().getString("findFrame.toLabel"));

        studyDateTo.addActionListener(this);
        studyDateTo.setEditable(true);
        studyDateTo.setFormat(dateFormat);
        
        javax.swing.GroupLayout studyDatePanelLayout = new javax.swing.GroupLayout(studyDatePanel);
        studyDatePanel.setLayout(studyDatePanelLayout);
        // The four presets sit on one row and the from/to combos on a second row under the
        // caption. Each date combo is fixed at 105 px because its minimum and maximum are its
        // preferred size.
        studyDatePanelLayout.setHorizontalGroup(
            studyDatePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(studyDatePanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(studyDateLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(studyDatePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(studyDatePanelLayout.createSequentialGroup()
                        .addComponent(todayToggle, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(lastWeekToggle, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(lastMonthToggle, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(anyDateToggle, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addGroup(studyDatePanelLayout.createSequentialGroup()
                        .addComponent(studyDateFromLabel)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(studyDateFrom, javax.swing.GroupLayout.PREFERRED_SIZE, 105, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addComponent(studyDateToLabel)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(studyDateTo, javax.swing.GroupLayout.PREFERRED_SIZE, 105, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        studyDatePanelLayout.setVerticalGroup(
            studyDatePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(studyDatePanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(studyDatePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(todayToggle, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(lastWeekToggle, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(lastMonthToggle, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(anyDateToggle, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(studyDateLabel))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(studyDatePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(studyDateFromLabel)
                    .addComponent(studyDateFrom, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(studyDateToLabel)
                    .addComponent(studyDateTo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        setTitle(Messages.getPrimaryLogger().getString("openStudiesFrame.frameTitle"));

        mainPanel.setLayout(new java.awt.BorderLayout());

        searchFieldsLabel.setText(Messages.getPrimaryLogger().getString("findFilter.searchFields"));

        separator.setOrientation(javax.swing.SwingConstants.VERTICAL);

        // WrapLayout moves criterion buttons onto further rows when the bar is narrower than all
        // eight in one line.
        WrapLayout flowLayout = new WrapLayout();
        flowLayout.setAlignment(3);
        flowLayout.setHgap(5);
        flowLayout.setVgap(5);
        fieldsPanel.setLayout(flowLayout);

        // Each criterion button is wrapped with its reset label overlaid at the east edge. The
        // overlay, not the bare button, is what goes into the bar. The negative horizontal insets
        // shift the icon position relative to that edge.
        DefaultOverlayable overlay = new DefaultOverlayable(patientNameButton, patientNameResetLabel, javax.swing.SwingConstants.EAST);
        overlay.setOverlayLocationInsets(new Insets(0, -12, 0, -12));
        fieldsPanel.add( overlay );

        overlay = new DefaultOverlayable(patientIdButton, patientIdResetLabel, javax.swing.SwingConstants.EAST);
        overlay.setOverlayLocationInsets(new Insets(0, -12, 0, -12));
        fieldsPanel.add( overlay );

        overlay = new DefaultOverlayable(birthdateButton, birthdateResetLabel, javax.swing.SwingConstants.EAST);
        overlay.setOverlayLocationInsets(new Insets(0, -12, 0, -12));
        fieldsPanel.add( overlay );

        overlay = new DefaultOverlayable(modalityButton, modalityResetLabel, javax.swing.SwingConstants.EAST);
        overlay.setOverlayLocationInsets(new Insets(0, -12, 0, -12));
        fieldsPanel.add( overlay );
        
        overlay = new DefaultOverlayable(studyDescrButton, studyDescrResetLabel, javax.swing.SwingConstants.EAST);
        overlay.setOverlayLocationInsets(new Insets(0, -12, 0, -12));
        fieldsPanel.add( overlay );

        overlay = new DefaultOverlayable(accessionButton, accessionResetLabel, javax.swing.SwingConstants.EAST);
        overlay.setOverlayLocationInsets(new Insets(0, -12, 0, -12));
        fieldsPanel.add( overlay );
        
        overlay = new DefaultOverlayable(refPhysButton, refPhysResetLabel, javax.swing.SwingConstants.EAST);
        overlay.setOverlayLocationInsets(new Insets(0, -12, 0, -12));
        fieldsPanel.add( overlay );
        
        overlay = new DefaultOverlayable(studyDateButton, studyDateResetLabel, javax.swing.SwingConstants.EAST);
        overlay.setOverlayLocationInsets(new Insets(0, -12, 0, -12));
        fieldsPanel.add( overlay );

        // Filter writes the widgets into the table's filter. Clear resets both the widgets and
        // that filter.
        filterButton.setText(Messages.getPrimaryLogger().getString("findFrame.filterCaption"));
        filterButton.addActionListener(this);

        clearFilterButton.setText(Messages.getPrimaryLogger().getString("findFrame.clearFilterCaption"));
        clearFilterButton.addActionListener(this);
        
        javax.swing.GroupLayout filterBarLayout = new javax.swing.GroupLayout(filterBar);
        filterBar.setLayout(filterBarLayout);
        // The fields row has the label, a vertical separator and the wrapping fields panel, which
        // takes the remaining width. A second row holds Filter and Clear, left-aligned, with a
        // growing gap after them.
        filterBarLayout.setHorizontalGroup(
            filterBarLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(filterBarLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(filterBarLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, filterBarLayout.createSequentialGroup()
                        .addComponent(searchFieldsLabel)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(separator, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(fieldsPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addGroup(filterBarLayout.createSequentialGroup()
                        .addComponent(filterButton)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(clearFilterButton)
                        .addGap(0, 649, Short.MAX_VALUE)))
                .addContainerGap())
        );
        filterBarLayout.setVerticalGroup(
            filterBarLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, filterBarLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(filterBarLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(fieldsPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(searchFieldsLabel)
                    .addComponent(separator, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, Short.MAX_VALUE)
                .addGroup(filterBarLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(filterButton)
                    .addComponent(clearFilterButton))
                .addContainerGap())
        );
        
        // Linking the vertical sizes gives the label, separator and fields panel one shared
        // height, so the separator spans every wrapped row of buttons.
        filterBarLayout.linkSize(javax.swing.SwingConstants.VERTICAL, new java.awt.Component[] {fieldsPanel, searchFieldsLabel, separator});

        // With the bar hidden, criteria can only change through the stored filter loaded in the
        // constructor.
        if (!ViewerSettings.getInstance().showFindFilterBar) {
			filterBar.setVisible(false);
        }

        mainPanel.add(filterBar, BorderLayout.NORTH);

        // The tree panel is transparent, with a 10 px top gap under the filter bar.
        treePanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 1, 1, 1));
        treePanel.setOpaque(false);
        treePanel.setLayout(new BorderLayout());

        treeHeaderLabel.setText(Messages.getPrimaryLogger().getString("findFrame.treeHeaderLabel"));
        treePanel.add(treeHeaderLabel, BorderLayout.NORTH);

        rootTabs.setTabPlacement(javax.swing.SwingConstants.LEFT);
        rootTabs.setTabColorProvider(new ImageTabColorProvider(rootTabs));
        // Each tab's content is an empty label. Only the strip matters, showing the patient and
        // study icons owned by PatientStudyTable.
        rootTabs.addTab(Messages.getPrimaryLogger().getString("findFrame.patientRootCaption"), PatientStudyTable.patientIcon, new javax.swing.JLabel(""));
        rootTabs.addTab(Messages.getPrimaryLogger().getString("findFrame.studyRootCaption"), PatientStudyTable.studyIcon, new javax.swing.JLabel(""));
        // The settings value is compared without regard to case, and any other value selects the
        // study tab. findTreeViewType must not be null.
        if(ViewerSettings.getInstance().findTreeViewType.equalsIgnoreCase("PatientRoot")){
        	rootTabs.setSelectedIndex(0);
        } else {
        	rootTabs.setSelectedIndex(1);
        }
        
        // The change listener is added after the initial selection, so that selection does not
        // pass through onRootChanged or write the setting back.
        rootTabs.addChangeListener(this);
        
        // The vertical tab strip sits to the left of the result table.
        treePanel.add(rootTabs, BorderLayout.WEST);
        treeCenterPanel.setOpaque(false);
        treeCenterPanel.setLayout(new BorderLayout());

        // Add selection load button
        loadButton.setText(Messages.getPrimaryLogger().getString("findFrame.loadSelCaption"));
        loadButton.addActionListener(this);

        javax.swing.GroupLayout loadPanelLayout = new javax.swing.GroupLayout(loadPanel);
        loadPanel.setLayout(loadPanelLayout);
        // Load is left-aligned, with a trailing gap of at least 700 px that can grow.
        loadPanelLayout.setHorizontalGroup(
            loadPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(loadPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(loadButton)
                .addContainerGap(700, Short.MAX_VALUE))
        );
        loadPanelLayout.setVerticalGroup(
            loadPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(loadPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(loadButton)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        treeCenterPanel.add(loadPanel, BorderLayout.SOUTH);

        // The table scrolls horizontally when needed. The overlay created by the table wraps the
        // scroll pane and is what gets added.
        javax.swing.JScrollPane scrollPane = new javax.swing.JScrollPane(queryTree);
        scrollPane.setHorizontalScrollBarPolicy(javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        DefaultOverlayable noteOverlay = queryTree.createOverlay(scrollPane);
        // result table in the center of the center panel
        treeCenterPanel.add(noteOverlay, BorderLayout.CENTER);

        treePanel.add(treeCenterPanel, BorderLayout.CENTER);

        mainPanel.add(treePanel, BorderLayout.CENTER);

        getContentPane().add(mainPanel, BorderLayout.CENTER);

        // Packing gives the dialog a preferred size, which the constructor then replaces with a
        // fixed one.
        pack();
    }

	
	/**
	 * All action events from this dialog's widgets arrive here and go to one handler by source
	 * identity. A new widget registered with this listener needs its own branch, or its events are
	 * dropped.
	 */
	public void actionPerformed(ActionEvent e)
	{
        if(e.getSource() == filterButton) {
            onFilter(e);
        }
        else if(e.getSource() == clearFilterButton) {
            onClearFilter(e);
        }
        else if(e.getSource() == loadButton) {
            onLoadSelected(e);
        }
        else if(e.getSource() == studyDateButton) {
            onStudyDateClick(e);
        }
        else if(e.getSource() == patientNameButton) {
            onPatientNameClick(e);
        }
        else if(e.getSource() == birthdateButton) {
            onBirthdateClick(e);
        }
        else if(e.getSource() == refPhysButton) {
            onRefPhysClick(e);
        }
        else if(e.getSource() == patientIdButton) {
            onPatientIdClick(e);
        }
        else if(e.getSource() == studyDescrButton) {
            onStudyDescrClick(e);
        }
        else if(e.getSource() == accessionButton) {
            onAccessionClick(e);
        }
        else if(e.getSource() == modalityButton) {
            onModalityClick(e);
        }
        else if(e.getSource() == patientNameOperator) {
            onPatientNameOperatorChanged(e);
        }
        else if(e.getSource() == patientIdOperator) {
            onPatientIdOperatorChanged(e);
        }
        else if(e.getSource() == birthdateFrom) {
            onBirthdateFromChanged(e);
        }
        else if(e.getSource() == birthdateTo) {
            onBirthdateToChanged(e);
        }
        else if(e.getSource() == birthdateResetButton) {
            onResetBirthdateFields(e);
        }
        else if(e.getSource() == accessionOperator) {
            onAccessionOperatorChanged(e);
        }
        else if(e.getSource() == studyDescrOperator) {
            onStudyDescrOperatorChanged(e);
        }
        else if(e.getSource() == modalityCombo) {
            onModalityChanged(e);
        }
        else if(e.getSource() == refPhysOperator) {
            onRefPhysOperatorChanged(e);
        }
        else if(e.getSource() == todayToggle) {
            onTodaySelected(e);
        }
        else if(e.getSource() == lastWeekToggle) {
            onLastWeekSelected(e);
        }
        else if(e.getSource() == lastMonthToggle) {
            onLastMonthSelected(e);
        }
        else if(e.getSource() == anyDateToggle) {
            onAnyDateSelected(e);
        }
        else if(e.getSource() == studyDateFrom) {
            onStudyDateFromChanged(e);
        }
        else if(e.getSource() == studyDateTo) {
            onStudyDateToChanged(e);
        }
    }

    /**
     * Only presses are handled, in mousePressed, so this and the other empty callbacks exist to
     * satisfy MouseListener.
     */
    public void mouseClicked(java.awt.event.MouseEvent e) {
    }
    
    public void mouseEntered(java.awt.event.MouseEvent e) {
    }
    
    public void mouseExited(java.awt.event.MouseEvent e) {
    }
    
    /**
     * Reset icons react on press rather than click. Each press clears one criterion in the widgets
     * only; the table's filter changes when Filter is pressed.
     */
    public void mousePressed(java.awt.event.MouseEvent e) {
        if(e.getSource() == patientIdResetLabel) {
            onResetPatientId(e);
        }
        else if(e.getSource() == patientNameResetLabel) {
            onResetPatientName(e);
        }
        else if(e.getSource() == birthdateResetLabel) {
            onResetBirthdate(e);
        }
        else if(e.getSource() == studyDescrResetLabel) {
            onResetStudyDescr(e);
        }
        else if(e.getSource() == studyDateResetLabel) {
            onResetStudyDate(e);
        }
        else if(e.getSource() == refPhysResetLabel) {
            onResetRefPhys(e);
        }
        else if(e.getSource() == accessionResetLabel) {
            onResetAccession(e);
        }
        else if(e.getSource() == modalityResetLabel) {
            onResetModality(e);
        }
    }
    
    public void mouseReleased(java.awt.event.MouseEvent e) {
    }
	/**
	 * Only rootTabs registers this listener, so other change sources are ignored.
	 */
	public void stateChanged(javax.swing.event.ChangeEvent e)
	{
		if(e.getSource() == rootTabs) {
			onRootChanged(e);
		}
	}

	/**
	 * Tab 0 selects patient display mode 0 and tab 1 selects study mode 1, and the choice is
	 * stored in the shared settings object. The next dialog opens on the same tab, by the check in
	 * buildUi. Other indexes change nothing.
	 */
	private void onRootChanged(javax.swing.event.ChangeEvent evt)
	{
		if( rootTabs.getSelectedIndex() == 0 ) {
			ViewerSettings.getInstance().findTreeViewType = "PatientRoot";
			queryTree.setDisplayMode( 0 );
		} else if( rootTabs.getSelectedIndex() == 1 ) {
			ViewerSettings.getInstance().findTreeViewType = "StudyRoot";
			queryTree.setDisplayMode( 1 );
        }
    }

	/**
	 * Loads the rows selected in the table through the executor. The search widgets play no part
	 * here.
	 */
	private void onLoadSelected(java.awt.event.ActionEvent evt)
	{
		executor.loadSelectedWith(true, false);
    }

	/**
	 * Copies the current widgets into a scratch filter, clears only the patient ID with the
	 * operator back at CONTAINS, and pushes the result into the widgets. The other criteria come
	 * back as they were, and fillFields redraws the captions, hiding this reset icon.
	 */
	private void onResetPatientId(MouseEvent evt)
	{
		StudyFilter filter = new StudyFilter();
		readFields(filter);
		filter.setPatientID("", 1);
		fillFields(filter);
    }

	/**
	 * The button toggles its popup: a second press while it is open hides it. Owner, resizable and
	 * movable are set again on every press before the check.
	 */
	private void onStudyDateClick(java.awt.event.ActionEvent evt)
	{
		popupStudyDate.setOwner(studyDateButton);
		popupStudyDate.setResizable(true);
		popupStudyDate.setMovable(true);
		if (popupStudyDate.isPopupVisible()) {
			popupStudyDate.hidePopup();
		}
		else {
			// The button's location is relative to its parent, so it is converted to screen
			// coordinates. The popup then opens at the button's left edge, just below it.
			Point buttonLocation = studyDateButton.getLocation();
			SwingUtilities.convertPointToScreen(buttonLocation, studyDateButton.getParent());
			popupStudyDate.showPopup(buttonLocation.x, buttonLocation.y + studyDateButton.getHeight(), studyDateButton);
            // Focus goes to the selected preset toggle. With any date or no preset selected, it
            // goes to the from-date combo.
            ActionListener taskPerformer = new ActionListener() {
	            public void actionPerformed(ActionEvent evt) {
	                if(todayToggle.isSelected())
	                	todayToggle.requestFocusInWindow();
	                else if(lastWeekToggle.isSelected())
	                	lastWeekToggle.requestFocusInWindow();
	                else if(lastMonthToggle.isSelected())
	                	lastMonthToggle.requestFocusInWindow();
	                else
	                	studyDateFrom.requestFocusInWindow();
	            }
            };
            // A single-shot 100 ms Swing timer delays the focus request. It runs on the event
            // thread after showPopup has returned and the popup is showing.
            Timer timer = new Timer(100, taskPerformer);
            timer.setRepeats(false);
            timer.start();
		}
	}

	/**
	 * Same toggle pattern as the study date popup. After the delay, the name field takes focus
	 * with all its text selected, so typing replaces the old value.
	 */
	private void onPatientNameClick(java.awt.event.ActionEvent evt)
	{
		popupPatientName.setOwner(patientNameButton);
		popupPatientName.setResizable(true);
		popupPatientName.setMovable(true);
		if (popupPatientName.isPopupVisible()) {
			popupPatientName.hidePopup();
		}
		else {
			Point buttonLocation = patientNameButton.getLocation();
			SwingUtilities.convertPointToScreen(buttonLocation, patientNameButton.getParent());
			popupPatientName.showPopup(buttonLocation.x, buttonLocation.y + patientNameButton.getHeight(), patientNameButton);
            ActionListener taskPerformer = new ActionListener() {
	            public void actionPerformed(ActionEvent evt) {
	    			patientNameField.requestFocusInWindow();
	    			patientNameField.setSelectionStart(0);
	    			patientNameField.setSelectionEnd(patientNameField.getText().length());
	            }
            };
            Timer timer = new Timer(100, taskPerformer);
            timer.setRepeats(false);
            timer.start();
		}
	}

	/**
	 * Clears only the patient name, with the operator at CONTAINS, and keeps every other widget
	 * value, through the same read, change and fill pattern as the other reset icons.
	 */
	private void onResetPatientName(MouseEvent evt)
	{
		StudyFilter filter = new StudyFilter();
		readFields(filter);
		filter.setPatientName("", 1);
		fillFields(filter);
    }

	/**
	 * Clears both birthdate bounds, so the criterion counts as unset and its icon is hidden by the
	 * closing showCriteria.
	 */
	private void onResetBirthdate(MouseEvent evt)
	{
		StudyFilter filter = new StudyFilter();
		readFields(filter);
		filter.setBirthdateFrom((Date) null);
		filter.setBirthdateTo((Date) null);
		fillFields(filter);
    }

	/**
	 * Opens or hides the birthdate popup below its button and, after the delay, focuses the
	 * from-date combo. No text is selected because the combo is not a text field.
	 */
	private void onBirthdateClick(java.awt.event.ActionEvent evt)
	{
		popupBirthdate.setOwner(birthdateButton);
		popupBirthdate.setResizable(true);
		popupBirthdate.setMovable(true);
		if (popupBirthdate.isPopupVisible()) {
			popupBirthdate.hidePopup();
		}
		else {
			Point buttonLocation = birthdateButton.getLocation();
			SwingUtilities.convertPointToScreen(buttonLocation, birthdateButton.getParent());
			popupBirthdate.showPopup(buttonLocation.x, buttonLocation.y + birthdateButton.getHeight(), birthdateButton);
            ActionListener taskPerformer = new ActionListener() {
	            public void actionPerformed(ActionEvent evt) {
	    			birthdateFrom.requestFocusInWindow();
	            }
        };
        Timer timer = new Timer(100, taskPerformer);
        timer.setRepeats(false);
        timer.start();
		}
	}

    /**
     * Toggles the referring-physician popup below its button. After the delay, the field takes
     * focus with its text selected.
     */
    private void onRefPhysClick(ActionEvent evt)
    {
		popupRefPhys.setOwner(refPhysButton);
		popupRefPhys.setResizable(true);
		popupRefPhys.setMovable(true);
		if (popupRefPhys.isPopupVisible()) {
			popupRefPhys.hidePopup();
		}
		else {
			Point buttonLocation = refPhysButton.getLocation();
			SwingUtilities.convertPointToScreen(buttonLocation, refPhysButton.getParent());
			popupRefPhys.showPopup(buttonLocation.x, buttonLocation.y + refPhysButton.getHeight(), refPhysButton);
            ActionListener taskPerformer = new ActionListener() {
	            public void actionPerformed(ActionEvent evt) {
	    			refPhysField.requestFocusInWindow();
	    			refPhysField.setSelectionStart(0);
	    			refPhysField.setSelectionEnd( refPhysField.getText().length() );
	            }
            };
            Timer timer = new Timer(100, taskPerformer);
            timer.setRepeats(false);
            timer.start();
		}
	}

	/**
	 * Clears the study description, with the operator at CONTAINS, keeping the other criteria.
	 */
	private void onResetStudyDescr(MouseEvent evt)
	{
		StudyFilter filter = new StudyFilter();
		readFields(filter);
		filter.setStudyDescr("", 1);
		fillFields(filter);
    }

	/**
	 * Preset 3 with null bounds makes fillFields select the any-date toggle and run
	 * onAnyDateSelected, which empties both combos again.
	 */
	private void onResetStudyDate(MouseEvent evt)
	{
		StudyFilter filter = new StudyFilter();
		readFields(filter);
		filter.setDatePreset(3);
		filter.setDateFrom((Date) null);
		filter.setDateTo((Date) null);
		fillFields(filter);
    }

	/**
	 * Clears the referring-physician name, with the operator at CONTAINS, keeping the other
	 * criteria.
	 */
	private void onResetRefPhys(MouseEvent evt)
	{
		StudyFilter filter = new StudyFilter();
		readFields(filter);
		filter.setRefPhysName("", 1);
		fillFields(filter);
    }

	/**
	 * Toggles the patient ID popup below its button. After the delay, the field takes focus with
	 * all text selected.
	 */
	private void onPatientIdClick(java.awt.event.ActionEvent evt)
	{
		popupPatientId.setOwner(patientIdButton);
		popupPatientId.setResizable(true);
		popupPatientId.setMovable(true);
		if (popupPatientId.isPopupVisible()) {
			popupPatientId.hidePopup();
		}
		else {
			Point buttonLocation = patientIdButton.getLocation();
			SwingUtilities.convertPointToScreen(buttonLocation, patientIdButton.getParent());
			popupPatientId.showPopup(buttonLocation.x, buttonLocation.y + patientIdButton.getHeight(), patientIdButton);
            ActionListener taskPerformer = new ActionListener() {
	            public void actionPerformed(ActionEvent evt) {
	    			patientIdField.requestFocusInWindow();
	    			patientIdField.setSelectionStart(0);
	    			patientIdField.setSelectionEnd(patientIdField.getText().length());
	            }
            };
            Timer timer = new Timer(100, taskPerformer);
            timer.setRepeats(false);
            timer.start();
		}
	}

	/**
	 * Toggles the study description popup below its button. After the delay, the field takes focus
	 * with its text selected.
	 */
	private void onStudyDescrClick(java.awt.event.ActionEvent evt)
	{
		popupStudyDescr.setOwner(studyDescrButton);
		popupStudyDescr.setResizable(true);
		popupStudyDescr.setMovable(true);
		if (popupStudyDescr.isPopupVisible()) {
			popupStudyDescr.hidePopup();
		}
		else {
			Point buttonLocation = studyDescrButton.getLocation();
			SwingUtilities.convertPointToScreen(buttonLocation, studyDescrButton.getParent());
			popupStudyDescr.showPopup(buttonLocation.x, buttonLocation.y + studyDescrButton.getHeight(), studyDescrButton);
            ActionListener taskPerformer = new ActionListener() {
	            public void actionPerformed(ActionEvent evt) {
	    			studyDescrField.requestFocusInWindow();
	    			studyDescrField.setSelectionStart(0);
	    			studyDescrField.setSelectionEnd(studyDescrField.getText().length());
	            }
            };
            Timer timer = new Timer(100, taskPerformer);
            timer.setRepeats(false);
            timer.start();
		}
	}

	/**
	 * Clears the accession number, with the operator at CONTAINS. This runs even when the
	 * accession widgets are hidden by settings.
	 */
	private void onResetAccession(MouseEvent evt)
	{
		StudyFilter filter = new StudyFilter();
		readFields(filter);
		filter.setAccNum("", 1);
		fillFields(filter);
    }

	/**
	 * Toggles the accession popup below its button. After the delay, the field takes focus with
	 * its text selected.
	 */
	private void onAccessionClick(java.awt.event.ActionEvent evt)
	{
		popupAccession.setOwner(accessionButton);
		popupAccession.setResizable(true);
		popupAccession.setMovable(true);
		if (popupAccession.isPopupVisible()) {
			popupAccession.hidePopup();
		}
		else {
			Point buttonLocation = accessionButton.getLocation();
			SwingUtilities.convertPointToScreen(buttonLocation, accessionButton.getParent());
			popupAccession.showPopup(buttonLocation.x, buttonLocation.y + accessionButton.getHeight(), accessionButton);
            ActionListener taskPerformer = new ActionListener() {
	            public void actionPerformed(ActionEvent evt) {
	    			accessionField.requestFocusInWindow();
	    			accessionField.setSelectionStart(0);
	    			accessionField.setSelectionEnd(accessionField.getText().length());
	            }
            };
            Timer timer = new Timer(100, taskPerformer);
            timer.setRepeats(false);
            timer.start();
		}
	}

	/**
	 * An empty modality makes fillFields select index 0, the "all modalities" item.
	 */
	private void onResetModality(MouseEvent evt)
	{
		StudyFilter filter = new StudyFilter();
		readFields(filter);
		filter.setModality("");
		fillFields(filter);
    }

	/**
	 * Toggles the modality popup below its button. After the delay, the combo takes focus and
	 * opens its own drop-down list, so one more click picks a value.
	 */
	private void onModalityClick(java.awt.event.ActionEvent evt)
	{
		popupModality.setOwner(modalityButton);
		popupModality.setResizable(true);
		popupModality.setMovable(true);
		if (popupModality.isPopupVisible()) {
			popupModality.hidePopup();
		}
		else {
			Point buttonLocation = modalityButton.getLocation();
			SwingUtilities.convertPointToScreen(buttonLocation, modalityButton.getParent());
			popupModality.showPopup(buttonLocation.x, buttonLocation.y + modalityButton.getHeight(), modalityButton);
            ActionListener taskPerformer = new ActionListener() {
	            public void actionPerformed(ActionEvent evt) {
	    			modalityCombo.requestFocusInWindow();
	    			modalityCombo.showPopup();
	            }
            };
            Timer timer = new Timer(100, taskPerformer);
            timer.setRepeats(false);
            timer.start();
		}
	}

	/**
	 * Operator changes only redraw the captions from a scratch filter. The same holds for the
	 * other operator, birthdate and modality handlers that follow.
	 */
	private void onPatientNameOperatorChanged(java.awt.event.ActionEvent evt)
	{
		StudyFilter filter = new StudyFilter();
		this.readFields(filter);
		this.showCriteria(filter);
	}

	private void onPatientIdOperatorChanged(java.awt.event.ActionEvent evt)
	{
		StudyFilter filter = new StudyFilter();
		this.readFields(filter);
		this.showCriteria(filter);
	}

	private void onBirthdateFromChanged(java.awt.event.ActionEvent evt)
	{
		StudyFilter filter = new StudyFilter();
		this.readFields(filter);
		this.showCriteria(filter);
	}

	private void onBirthdateToChanged(java.awt.event.ActionEvent evt)
	{
		StudyFilter filter = new StudyFilter();
		this.readFields(filter);
		this.showCriteria(filter);
	}

	/**
	 * Both birthdate combos are emptied with their listeners detached, so the two setDate calls do
	 * not each trigger a refresh. Then one scratch read redraws the captions.
	 */
	private void onResetBirthdateFields(java.awt.event.ActionEvent evt)
	{
		ActionListener ael1[] = SwingUtils.removeActionListeners(birthdateFrom);
		ActionListener ael2[] = SwingUtils.removeActionListeners(birthdateTo);
		
		birthdateFrom.setDate(null);
		birthdateTo.setDate(null);
		
		SwingUtils.restoreActionListeners(birthdateFrom, ael1);
		SwingUtils.restoreActionListeners(birthdateTo, ael2);

		StudyFilter filter = new StudyFilter();
		this.readFields(filter);
		this.showCriteria(filter);
	}

	private void onAccessionOperatorChanged(java.awt.event.ActionEvent evt)
	{
		StudyFilter filter = new StudyFilter();
		this.readFields(filter);
		this.showCriteria(filter);
	}

	private void onStudyDescrOperatorChanged(java.awt.event.ActionEvent evt)
	{
		StudyFilter filter = new StudyFilter();
		this.readFields(filter);
		this.showCriteria(filter);
	}

	private void onModalityChanged(java.awt.event.ActionEvent evt)
	{
		StudyFilter filter = new StudyFilter();
		this.readFields(filter);
		this.showCriteria(filter);
	}

	private void onRefPhysOperatorChanged(ActionEvent e)
	{
		StudyFilter filter = new StudyFilter();
		this.readFields(filter);
		this.showCriteria(filter);
	}

	/**
	 * "Today" sets both bounds to the same current moment, time included, with the date listeners
	 * detached. Otherwise the edit handlers would clear the toggle this handler serves.
	 */
	private void onTodaySelected(ActionEvent evt)
	{
        Date today = new Date();
		ActionListener ael1[] = SwingUtils.removeActionListeners(studyDateFrom);
		ActionListener ael2[] = SwingUtils.removeActionListeners(studyDateTo);
        
		studyDateFrom.setDate( today );
        studyDateTo.setDate( today );
        
		SwingUtils.restoreActionListeners(studyDateFrom, ael1);
		SwingUtils.restoreActionListeners(studyDateTo, ael2);

		StudyFilter filter = new StudyFilter();
		this.readFields(filter);
		this.showCriteria(filter);
		// Focus returns to the toggle, which also places it when fillFields calls this handler
		// with a null event.
		this.todayToggle.requestFocusInWindow();
	}

	private void onLastWeekSelected(ActionEvent evt)
	{
        // The current time is cloned before the shift, so the two ends of the range are computed
        // from one reading of the clock.
        GregorianCalendar today = (GregorianCalendar) GregorianCalendar.getInstance();
        GregorianCalendar last_week = (GregorianCalendar) today.clone();
        // Seven calendar days back from now. Example: a search run now covers the instant seven
        // days earlier up to the current moment.
        last_week.add(Calendar.DATE, -7);
        
		ActionListener ael1[] = SwingUtils.removeActionListeners(studyDateFrom);
		ActionListener ael2[] = SwingUtils.removeActionListeners(studyDateTo);

		studyDateFrom.setDate(last_week.getTime() );
        studyDateTo.setDate(today.getTime() );
        
		SwingUtils.restoreActionListeners(studyDateFrom, ael1);
		SwingUtils.restoreActionListeners(studyDateTo, ael2);

		StudyFilter filter = new StudyFilter();
		this.readFields(filter);
		this.showCriteria(filter);
		this.lastWeekToggle.requestFocusInWindow();
	}

	private void onLastMonthSelected(ActionEvent evt)
	{
        GregorianCalendar today = (GregorianCalendar) GregorianCalendar.getInstance();
        GregorianCalendar last_month = (GregorianCalendar) today.clone();
        // A fixed 30 days back, not a calendar month. Months of 28, 29 or 31 days still give a
        // 30-day window.
        last_month.add(Calendar.DATE, -30);
        
		ActionListener ael1[] = SwingUtils.removeActionListeners(studyDateFrom);
		ActionListener ael2[] = SwingUtils.removeActionListeners(studyDateTo);

		studyDateFrom.setDate(last_month.getTime() );
		studyDateTo.setDate(today.getTime() );
        
		SwingUtils.restoreActionListeners(studyDateFrom, ael1);
		SwingUtils.restoreActionListeners(studyDateTo, ael2);

		StudyFilter filter = new StudyFilter();
		this.readFields(filter);
		this.showCriteria(filter);
		this.lastMonthToggle.requestFocusInWindow();
	}

	/**
	 * Empties both date combos with their listeners detached, so the any-date toggle stays
	 * selected and readFields reports preset 3.
	 */
	private void onAnyDateSelected(ActionEvent evt)
	{
		ActionListener ael1[] = SwingUtils.removeActionListeners(studyDateFrom);
		ActionListener ael2[] = SwingUtils.removeActionListeners(studyDateTo);
		
        studyDateFrom.setDate( null );
        studyDateTo.setDate( null );

		SwingUtils.restoreActionListeners(studyDateFrom, ael1);
		SwingUtils.restoreActionListeners(studyDateTo, ael2);

		StudyFilter filter = new StudyFilter();
		this.readFields(filter);
		this.showCriteria(filter);
		this.anyDateToggle.requestFocusInWindow();
	}

	/**
	 * A hand-edited date drops any preset: with no toggle selected, readFields reports preset 4
	 * with the combo values. Example: changing the from date while "last week" is on turns it into
	 * a custom range starting at the new date.
	 */
	private void onStudyDateFromChanged(java.awt.event.ActionEvent evt)
	{
		this.dateGroup.clearSelection();
		StudyFilter filter = new StudyFilter();
		this.readFields(filter);
		this.showCriteria(filter);
	}

	private void onStudyDateToChanged(java.awt.event.ActionEvent evt)
	{
		this.dateGroup.clearSelection();
		StudyFilter filter = new StudyFilter();
		this.readFields(filter);
		this.showCriteria(filter);
	}

	/**
	 * Writes the widgets into the table's filter. This is the only handler besides Clear that
	 * touches that filter.
	 */
	private void onFilter(java.awt.event.ActionEvent evt)
	{
        applyFields();
    }

	/**
	 * Resets the widgets and the table's filter to a new StudyFilter's defaults in one step.
	 */
	private void onClearFilter(java.awt.event.ActionEvent evt)
	{
        resetFields();
    }
}
