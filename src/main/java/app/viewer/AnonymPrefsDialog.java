/*
 * Builds a modal dialog that edits the anonymization preferences held in
 * ViewerSettings.getInstance().dcmAnonymPreferences, and writes them back only when OK passes
 * validation. The constructor works in a fixed order: it creates an empty table model, builds the
 * Swing component tree, adds one AnonymDataElementPanel row per standard tag across nine group
 * tabs, and then loads the stored values into the rows, checkboxes, index fields and
 * other-elements table. Each row lives in two places at once. Its tab's content panel is what the
 * per-tab and all-groups select, deselect and clear buttons walk, and the rowPanels list is what
 * loadFromSettings and applySettings walk. tagSet records every standard tag, so the
 * other-elements table can refuse those tags. applySettings parses the four index fields first and
 * touches the stored preferences only when all four parse, so a failed OK leaves the dialog open
 * and the settings unchanged.
 */
package app.viewer;

import com.jidesoft.swing.JideTabbedPane;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.widgets.ImageTabColorProvider;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.GridLayout;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;

/**
 * Finestra per la customizzazione delle opzioni di anonimizzazione.
 */

public class AnonymPrefsDialog extends JDialog
{
  /**
   * Passed unchanged to every AnonymDataElementPanel built by addTagRow and to each TagEditDialog
   * opened by onAddTag and onEditTag; this class reads it nowhere else.
   */
  private ImageViewer imageViewer = null;
  /**
   * Handed to each row panel together with imageViewer when addTagRow builds it; this class uses
   * it in no other way.
   */
  private ViewerFrame profile = null;
  /**
   * Every row panel created by addTagRow, in creation order across all nine groups.
   * loadFromSettings calls refresh on each entry and applySettings calls save on each, so a panel
   * that is shown but not added here is never loaded or stored. It is a raw Vector, so entries are
   * cast back to AnonymDataElementPanel wherever they are used.
   */
  private Vector rowPanels = new Vector();
  /**
   * Tag strings of every standard row, filled by addTagRow. It does two jobs. It suppresses a
   * second row when a tag is listed in two groups, and it makes onAddTag and onEditTag reject a
   * custom element whose tag is already a standard one. Matching is plain String equality, so
   * "0008,103E" and "0008,103e" are treated as different tags.
   */
  private HashSet<String> tagSet = new HashSet<String>();
  /**
   * Colour toggle for the next row added: true selects evenRowColor, false selects oddRowColor.
   * Each add*Tags method sets it back to true first, so every tab starts its stripes the same way
   * whatever the previous tab's row count was.
   */
  private boolean alternateRow = true;
  /**
   * Background of the first row in each tab and of every second row after it.
   */
  private final Color evenRowColor = new Color(60, 63, 65);
  /**
   * Background of the rows in between, a little darker than evenRowColor, which gives each tab its
   * striped look.
   */
  private final Color oddRowColor = new Color(45, 48, 50);
  /**
   * Model behind the other-elements table. The constructor starts it as a fresh DataElementTable,
   * and loadFromSettings then replaces it with the object returned by copy() on the stored
   * elements. The add, edit, remove and remove-all handlers all act on whatever object this field
   * holds at that moment, and applySettings hands that same object to setOtherElements.
   */
  DataElementTable tableModel = null;
  
    /**
     * Builds the dialog as a modal child of parent and fills it; each step below depends on the
     * one before it having run.
     */
    public AnonymPrefsDialog(ImageViewer imageViewer, ViewerFrame profile, Dialog parent)
  {
    // The true argument makes the dialog modal, so showing it blocks the caller until OK, Cancel
    // or the close box disposes it.
    super(parent, true);
    this.imageViewer = imageViewer;
    this.profile = profile;
    // Must run before initComponents, which passes tableModel to tagTable.setModel. JTable rejects
    // a null model with an IllegalArgumentException, so swapping these two lines would abort
    // construction.
    createTableModel();
    // Creates the nine content panels and every other widget; initTagGroups adds rows into those
    // panels, so it cannot run earlier.
    initComponents();
    // Fills rowPanels and tagSet. This has to precede loadFromSettings, or the refresh loop there
    // would walk an empty list and the rows would show no stored state.
    initTagGroups();
    // Overwrites the placeholder "1" texts and checkbox states set in initComponents, and replaces
    // the empty table model with the stored other elements.
    loadFromSettings();
    okButton.setDefaultCapable(true);
    // Pressing Enter in the dialog then triggers onOk, so it goes through the same validation in
    // applySettings as clicking OK.
    getRootPane().setDefaultButton(okButton);
    SwingUtils.centerDialog(this);
  } // Costruttore
  
  /**
   * Gives tagTable a non-null, empty model during construction; loadFromSettings replaces it
   * before the dialog is shown.
   */
  private void createTableModel()
  {
    tableModel = new DataElementTable();
  } // createTableModel
  
  /**
   * Adds the nine groups in the same order as the sub-tabs. The order also decides which tab keeps
   * a tag that two lists name, because addTagRow skips any tag already in tagSet and so the
   * earlier call wins. For example, 0032,1060 appears in both the study and the procedure lists;
   * addStudyTags runs first, so the study tab shows it and the procedure tab gets 25 rows instead
   * of 26.
   */
  private void initTagGroups()
  {
    addPatientTags();
    addVisitTags();
    addStudyTags();
    addProcedureTags();
    addSeriesTags();
    addImageTags();
    addResultsTags();
    addInterpretationTags();
    addEquipmentTags();
  } // initTagGroups
  
  /**
   * Copies every stored preference into the widgets: the four flags, the four start indices, each
   * row's own state and the other-elements model. It is public, so it can be called again on an
   * open dialog to throw away unsaved edits. The table model is replaced rather than reloaded, so
   * the previous model object is simply no longer referenced.
   */
  public void loadFromSettings()
  {
    // Each checkbox mirrors one stored flag; applySettings reads these same four boxes back in the
    // same pairing.
    anonPrivateCheck.setSelected(ViewerSettings.getInstance().dcmAnonymPreferences.isAnonymizePrivateData());
    genNewStudyCheck.setSelected(ViewerSettings.getInstance().dcmAnonymPreferences.isNewStudyUid());
    genNewSeriesCheck.setSelected(ViewerSettings.getInstance().dcmAnonymPreferences.isNewSeriesUid());
    genNewSopCheck.setSelected(ViewerSettings.getInstance().dcmAnonymPreferences.isNewSopInstanceUid());
    // The "" + int concatenation turns each stored start index into its decimal text; for example,
    // a stored 12 becomes "12", which applySettings later trims and parses back to 12.
    patientIndexField.setText("" + ViewerSettings.getInstance().dcmAnonymPreferences.getPatientIndexStart());
    studyIndexField.setText("" + ViewerSettings.getInstance().dcmAnonymPreferences.getStudyIndexStart());
    fileIndexField.setText("" + ViewerSettings.getInstance().dcmAnonymPreferences.getFileIndexStart());
    
    // The global sequence start is loaded the same way as the three indices above and validated
    // with them on OK.
    globalSeqField.setText("" + ViewerSettings.getInstance().dcmAnonymPreferences.getGlobalSeqStart());
    // Each row panel reads its own stored state for its tag; what refresh reads and how it shows
    // it is decided by AnonymDataElementPanel.
    for(int i = 0; i < rowPanels.size(); ++i)
      ((AnonymDataElementPanel)rowPanels.elementAt(i)).refresh();
    // Whatever copy() returns becomes the model that the Other tab edits from now on;
    // applySettings later stores that same object through setOtherElements.
    tableModel = ViewerSettings.getInstance().dcmAnonymPreferences.getOtherElements().copy();
    // tagTable still points at the model set in initComponents, so it must be pointed at the new
    // object, or it would keep showing and editing the old one.
    tagTable.setModel(tableModel);
    // Tells the table that all rows may have changed, so it redraws from the new model.
    tableModel.fireTableDataChanged();
  } // loadFromSettings
  
  /**
   * Checks the four index fields and, only if all of them parse, writes every widget value back to
   * the preferences and returns true. On a parse failure it returns false and changes nothing
   * stored. bWarn chooses between an error dialog with focus moved to the bad field, and a silent
   * false for callers that handle the failure themselves.
   */
  public boolean applySettings(boolean bWarn)
  {
    // Leading and trailing blanks are trimmed, so " 12 " is accepted as 12, while an inner blank
    // such as "1 2" still fails to parse.
    String patientIndexString = patientIndexField.getText().trim();
    String studyIndexString = studyIndexField.getText().trim();
    String fileIndexString = fileIndexField.getText().trim();
    String globalSeqString = globalSeqField.getText().trim();
    
    // These 1 values are never stored: either all four parses succeed and replace them, or the
    // method returns before any setter runs.
    int patientIndex = 1;
    int studyIndex = 1;
    int fileIndex = 1;
    int globalSeqStart = 1;
    // Holds the field being parsed at each moment, so the catch block knows which one failed; it
    // is always assigned before the first parse.
    JTextField field = null;
    
    // The fields are parsed one after another, and field is moved before each parse, so it names
    // the first field that fails. For example, with patient "3" and study "x", field is
    // studyIndexField when parseInt throws, and the file and sequence fields are never checked.
    // Any int is accepted, including 0 and negatives; letters, an empty field, or a value beyond
    // Integer.MAX_VALUE such as "99999999999" throws NumberFormatException.
    try
    {
      field = patientIndexField;
      patientIndex = Integer.parseInt(patientIndexString);
      field = studyIndexField;
      studyIndex = Integer.parseInt(studyIndexString);
      field = fileIndexField;
      fileIndex = Integer.parseInt(fileIndexString);
      field = globalSeqField;
      globalSeqStart = Integer.parseInt(globalSeqString);
    } // try
    catch(Exception ex)
    {
      // With bWarn false, the caller gets only the false result and no message is shown.
      if (bWarn)
      {
        // The message and title come from the Messages bundle, and the dialog is shown over this
        // dialog's content pane.
        SwingUtils.showInfoDialog(getContentPane(), Messages.getPrimaryLogger().getString("anonymPrefsFrame.advSettings.dynFields.incorrectStartValue.msg"), Messages.getPrimaryLogger().getString("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE);
        // Puts the cursor into the field whose parse failed, so the user can correct it straight
        // away.
        field.requestFocus();
      } // if
      
      // Returning here, before reset, is what keeps the stored preferences untouched when any
      // index field is invalid.
      return(false);
    } // catch
    
    // reset() runs before every setter, so each value set below replaces whatever reset left. Any
    // preference that has no setter call here keeps the value reset gives it, which is how
    // preferences not shown in the dialog are handled.
    ViewerSettings.getInstance().dcmAnonymPreferences.reset();
    // Each setter stores the state of the checkbox that loadFromSettings filled from the matching
    // getter.
    ViewerSettings.getInstance().dcmAnonymPreferences.setAnonymizePrivateData(anonPrivateCheck.isSelected());
    ViewerSettings.getInstance().dcmAnonymPreferences.setNewStudyUid(genNewStudyCheck.isSelected());
    ViewerSettings.getInstance().dcmAnonymPreferences.setNewSeriesUid(genNewSeriesCheck.isSelected());
    ViewerSettings.getInstance().dcmAnonymPreferences.setNewSopInstanceUid(genNewSopCheck.isSelected());
    // Stores the parsed start values; for example, a patient field of "5" results in
    // setPatientIndexStart(5).
    ViewerSettings.getInstance().dcmAnonymPreferences.setPatientIndexStart(patientIndex);
    ViewerSettings.getInstance().dcmAnonymPreferences.setStudyIndexStart(studyIndex);
    ViewerSettings.getInstance().dcmAnonymPreferences.setFileIndexStart(fileIndex);
    ViewerSettings.getInstance().dcmAnonymPreferences.setGlobalSeqStart(globalSeqStart);
    // Every row writes its own state for its tag. The rows come from rowPanels, so the standard
    // tags in all nine tabs are saved, not only those on the visible tab.
    for(int i = 0; i < rowPanels.size(); ++i)
      ((AnonymDataElementPanel)rowPanels.elementAt(i)).save();
    // Stores the model object that the Other tab edited, the one loadFromSettings installed,
    // including any additions, edits and removals made since.
    ViewerSettings.getInstance().dcmAnonymPreferences.setOtherElements(tableModel);
    
    // True tells onOk that it may dispose the dialog.
    return(true);
  } // applySettings
  
  /**
   * Fills the patient tab. Like every add*Tags method, it restarts the stripe colour, adds one row
   * per tag string in display order, then gives the content panel a one-column GridLayout sized to
   * the number of rows actually added.
   */
  private void addPatientTags()
  {
    // Restarts striping, so this tab's first row uses evenRowColor however many rows the previous
    // tab had.
    alternateRow = true;
    addTagRow(patientContent, "PATIENT", "0010,0010");
    addTagRow(patientContent, "PATIENT", "0010,0020");
    addTagRow(patientContent, "PATIENT", "0010,0021");
    addTagRow(patientContent, "PATIENT", "0010,0030");
    addTagRow(patientContent, "PATIENT", "0010,0032");
    addTagRow(patientContent, "PATIENT", "0010,0040");
    addTagRow(patientContent, "PATIENT", "0010,1000");
    addTagRow(patientContent, "PATIENT", "0010,1001");
    addTagRow(patientContent, "PATIENT", "0010,1005");
    addTagRow(patientContent, "PATIENT", "0010,1010");
    addTagRow(patientContent, "PATIENT", "0010,1020");
    addTagRow(patientContent, "PATIENT", "0010,1030");
    addTagRow(patientContent, "PATIENT", "0010,1040");
    addTagRow(patientContent, "PATIENT", "0010,1060");
    addTagRow(patientContent, "PATIENT", "0010,1080");
    addTagRow(patientContent, "PATIENT", "0010,1081");
    addTagRow(patientContent, "PATIENT", "0010,1090");
    addTagRow(patientContent, "PATIENT", "0010,2150");
    addTagRow(patientContent, "PATIENT", "0010,2152");
    addTagRow(patientContent, "PATIENT", "0010,2154");
    addTagRow(patientContent, "PATIENT", "0010,2160");
    addTagRow(patientContent, "PATIENT", "0010,2180");
    addTagRow(patientContent, "PATIENT", "0010,21B0");
    addTagRow(patientContent, "PATIENT", "0010,21F0");
    addTagRow(patientContent, "PATIENT", "0010,4000");
    // The GridLayout replaces the GroupLayout that initComponents set on this panel. With rows
    // equal to the component count (25 here) and one column, the row panels are stacked vertically
    // in equal-height cells.
    patientContent.setLayout(new GridLayout(patientContent.getComponents().length, 1));
    // The rows were added after the panel was already laid out, so the panel is marked invalid and
    // laid out again.
    patientContent.revalidate();
  } // addPatientTags
  
  /**
   * Fills the visit tab with 19 rows. None of these tags is listed by addPatientTags, which runs
   * earlier, so every one of them gets a row.
   */
  private void addVisitTags()
  {
    alternateRow = true;
    addTagRow(visitContent, "VISIT", "0008,0080");
    addTagRow(visitContent, "VISIT", "0008,0081");
    addTagRow(visitContent, "VISIT", "0008,0090");
    addTagRow(visitContent, "VISIT", "0008,0092");
    addTagRow(visitContent, "VISIT", "0008,0094");
    addTagRow(visitContent, "VISIT", "0038,0010");
    addTagRow(visitContent, "VISIT", "0038,0011");
    addTagRow(visitContent, "VISIT", "0038,0020");
    addTagRow(visitContent, "VISIT", "0038,0021");
    addTagRow(visitContent, "VISIT", "0038,0030");
    addTagRow(visitContent, "VISIT", "0038,0032");
    addTagRow(visitContent, "VISIT", "0038,001A");
    addTagRow(visitContent, "VISIT", "0038,001B");
    addTagRow(visitContent, "VISIT", "0038,001C");
    addTagRow(visitContent, "VISIT", "0038,001D");
    addTagRow(visitContent, "VISIT", "0038,001E");
    addTagRow(visitContent, "VISIT", "0038,0300");
    addTagRow(visitContent, "VISIT", "0038,0400");
    addTagRow(visitContent, "VISIT", "0038,4000");
    // The 19 rows become the GridLayout's row count.
    visitContent.setLayout(new GridLayout(visitContent.getComponents().length, 1));
    visitContent.revalidate();
  } // addVisitTags
  
  /**
   * Fills the study tab with 36 rows. It runs before addProcedureTags, so this tab keeps
   * 0032,1060, which the procedure list also names.
   */
  private void addStudyTags()
  {
    alternateRow = true;
    addTagRow(studyContent, "STUDY", "0008,0020");
    addTagRow(studyContent, "STUDY", "0008,0030");
    addTagRow(studyContent, "STUDY", "0008,0050");
    addTagRow(studyContent, "STUDY", "0008,1030");
    addTagRow(studyContent, "STUDY", "0008,1048");
    addTagRow(studyContent, "STUDY", "0008,1050");
    addTagRow(studyContent, "STUDY", "0008,1060");
    addTagRow(studyContent, "STUDY", "0008,1080");
    addTagRow(studyContent, "STUDY", "0020,0010");
    addTagRow(studyContent, "STUDY", "0032,0012");
    addTagRow(studyContent, "STUDY", "0032,0032");
    addTagRow(studyContent, "STUDY", "0032,0033");
    addTagRow(studyContent, "STUDY", "0032,0034");
    addTagRow(studyContent, "STUDY", "0032,0035");
    addTagRow(studyContent, "STUDY", "0032,1000");
    addTagRow(studyContent, "STUDY", "0032,1001");
    addTagRow(studyContent, "STUDY", "0032,1010");
    addTagRow(studyContent, "STUDY", "0032,1011");
    addTagRow(studyContent, "STUDY", "0032,1020");
    addTagRow(studyContent, "STUDY", "0032,1021");
    addTagRow(studyContent, "STUDY", "0032,1030");
    addTagRow(studyContent, "STUDY", "0032,1032");
    addTagRow(studyContent, "STUDY", "0032,1033");
    addTagRow(studyContent, "STUDY", "0032,1040");
    addTagRow(studyContent, "STUDY", "0032,1041");
    addTagRow(studyContent, "STUDY", "0032,1050");
    addTagRow(studyContent, "STUDY", "0032,1051");
    addTagRow(studyContent, "STUDY", "0032,1060");
    addTagRow(studyContent, "STUDY", "0032,4000");
    addTagRow(studyContent, "STUDY", "0040,2001");
    addTagRow(studyContent, "STUDY", "0040,2004");
    addTagRow(studyContent, "STUDY", "0040,2005");
    addTagRow(studyContent, "STUDY", "0040,2008");
    addTagRow(studyContent, "STUDY", "0040,2009");
    addTagRow(studyContent, "STUDY", "0040,2010");
    addTagRow(studyContent, "STUDY", "0040,2400");
    // One column with 36 rows, one per row panel added above.
    studyContent.setLayout(new GridLayout(studyContent.getComponents().length, 1));
    studyContent.revalidate();
  } // addStudyTags
  
  /**
   * Fills the procedure tab. By the time this runs, 0032,1060 is already in tagSet from
   * addStudyTags, so addTagRow returns early for it without toggling alternateRow. The next tag,
   * 0040,0001, therefore becomes the tab's first row and takes evenRowColor.
   */
  private void addProcedureTags()
  {
    alternateRow = true;
    // Skipped: the study tab already shows this tag, and its row there is the only one that loads
    // and saves it.
    addTagRow(procContent, "PROCEDURE", "0032,1060");
    addTagRow(procContent, "PROCEDURE", "0040,0001");
    addTagRow(procContent, "PROCEDURE", "0040,0002");
    addTagRow(procContent, "PROCEDURE", "0040,0003");
    addTagRow(procContent, "PROCEDURE", "0040,0004");
    addTagRow(procContent, "PROCEDURE", "0040,0005");
    addTagRow(procContent, "PROCEDURE", "0040,0006");
    addTagRow(procContent, "PROCEDURE", "0040,0007");
    addTagRow(procContent, "PROCEDURE", "0040,0010");
    addTagRow(procContent, "PROCEDURE", "0040,0011");
    addTagRow(procContent, "PROCEDURE", "0040,0241");
    addTagRow(procContent, "PROCEDURE", "0040,0242");
    addTagRow(procContent, "PROCEDURE", "0040,0243");
    addTagRow(procContent, "PROCEDURE", "0040,0244");
    addTagRow(procContent, "PROCEDURE", "0040,0245");
    addTagRow(procContent, "PROCEDURE", "0040,0250");
    addTagRow(procContent, "PROCEDURE", "0040,0251");
    addTagRow(procContent, "PROCEDURE", "0040,0254");
    addTagRow(procContent, "PROCEDURE", "0040,0255");
    addTagRow(procContent, "PROCEDURE", "0040,0280");
    addTagRow(procContent, "PROCEDURE", "0040,0400");
    addTagRow(procContent, "PROCEDURE", "0040,1002");
    addTagRow(procContent, "PROCEDURE", "0040,1400");
    addTagRow(procContent, "PROCEDURE", "0040,1004");
    addTagRow(procContent, "PROCEDURE", "0040,1005");
    addTagRow(procContent, "PROCEDURE", "0040,1010");
    // getComponents().length counts only the rows actually added, so the grid gets 25 rows rather
    // than 26, and no empty cell is left for the skipped tag.
    procContent.setLayout(new GridLayout(procContent.getComponents().length, 1));
    procContent.revalidate();
  } // addProcedureTags
  
  /**
   * Fills the series tab with four rows.
   */
  private void addSeriesTags()
  {
    alternateRow = true;
    addTagRow(seriesContent, "SERIES", "0008,0021");
    addTagRow(seriesContent, "SERIES", "0008,0031");
    addTagRow(seriesContent, "SERIES", "0008,103E");
    addTagRow(seriesContent, "SERIES", "0008,1070");
    seriesContent.setLayout(new GridLayout(seriesContent.getComponents().length, 1));
    seriesContent.revalidate();
  } // addSeriesTags
  
  /**
   * Fills the image tab with nine rows; the last, 0020,4000, is a different tag from 0032,4000 in
   * the study list, so it is not skipped.
   */
  private void addImageTags()
  {
    alternateRow = true;
    addTagRow(imageContent, "IMAGE", "0008,0012");
    addTagRow(imageContent, "IMAGE", "0008,0013");
    addTagRow(imageContent, "IMAGE", "0008,0022");
    addTagRow(imageContent, "IMAGE", "0008,0023");
    addTagRow(imageContent, "IMAGE", "0008,002A");
    addTagRow(imageContent, "IMAGE", "0008,0032");
    addTagRow(imageContent, "IMAGE", "0008,0033");
    addTagRow(imageContent, "IMAGE", "0008,2111");
    addTagRow(imageContent, "IMAGE", "0020,4000");
    imageContent.setLayout(new GridLayout(imageContent.getComponents().length, 1));
    imageContent.revalidate();
  } // addImageTags
  
  /**
   * Fills the results tab with three rows.
   */
  private void addResultsTags()
  {
    alternateRow = true;
    addTagRow(resultsContent, "RESULTS", "4008,0042");
    addTagRow(resultsContent, "RESULTS", "4008,0300");
    addTagRow(resultsContent, "RESULTS", "4008,4000");
    resultsContent.setLayout(new GridLayout(resultsContent.getComponents().length, 1));
    resultsContent.revalidate();
  } // addResultsTags
  
  /**
   * Fills the interpretation tab with 16 rows.
   */
  private void addInterpretationTags()
  {
    alternateRow = true;
    addTagRow(interpContent, "INTERPRETATION", "4008,0100");
    addTagRow(interpContent, "INTERPRETATION", "4008,0101");
    addTagRow(interpContent, "INTERPRETATION", "4008,0102");
    addTagRow(interpContent, "INTERPRETATION", "4008,0103");
    addTagRow(interpContent, "INTERPRETATION", "4008,0108");
    addTagRow(interpContent, "INTERPRETATION", "4008,0109");
    addTagRow(interpContent, "INTERPRETATION", "4008,010A");
    addTagRow(interpContent, "INTERPRETATION", "4008,010B");
    addTagRow(interpContent, "INTERPRETATION", "4008,010C");
    addTagRow(interpContent, "INTERPRETATION", "4008,0112");
    addTagRow(interpContent, "INTERPRETATION", "4008,0113");
    addTagRow(interpContent, "INTERPRETATION", "4008,0114");
    addTagRow(interpContent, "INTERPRETATION", "4008,0115");
    addTagRow(interpContent, "INTERPRETATION", "4008,0119");
    addTagRow(interpContent, "INTERPRETATION", "4008,011A");
    addTagRow(interpContent, "INTERPRETATION", "4008,0202");
    interpContent.setLayout(new GridLayout(interpContent.getComponents().length, 1));
    interpContent.revalidate();
  } // addInterpretationTags
  
  /**
   * Fills the equipment tab with eight rows. This is the last group, so once it has run, tagSet
   * holds every standard tag that onAddTag and onEditTag must refuse.
   */
  private void addEquipmentTags()
  {
    alternateRow = true;
    addTagRow(equipContent, "EQUIPMENT", "0008,0070");
    addTagRow(equipContent, "EQUIPMENT", "0008,1010");
    addTagRow(equipContent, "EQUIPMENT", "0008,1040");
    addTagRow(equipContent, "EQUIPMENT", "0008,1090");
    addTagRow(equipContent, "EQUIPMENT", "0018,1000");
    addTagRow(equipContent, "EQUIPMENT", "0018,1020");
    addTagRow(equipContent, "EQUIPMENT", "0018,1200");
    addTagRow(equipContent, "EQUIPMENT", "0018,1201");
    equipContent.setLayout(new GridLayout(equipContent.getComponents().length, 1));
    equipContent.revalidate();
  } // addEquipmentTags
  
  /**
   * Creates one row panel for tag, colours it, and registers it in three places: the tab's
   * container, rowPanels and tagSet. All three must stay in step, because the buttons, load/save
   * and the duplicate checks each read a different one of them.
   */
  private void addTagRow(JPanel container, String groupName, String tag)
  {
    // A tag already shown in an earlier tab gets no second row, so only one panel saves it.
    if (tagSet.contains(tag))
      return;
    // Each panel receives the viewer, the profile, this dialog and the tag string; what it
    // displays and stores for that tag is up to the panel.
    AnonymDataElementPanel rowPanel = new AnonymDataElementPanel(imageViewer, profile, this, tag);
    
    // alternateRow is flipped only after a row has really been added, so a skipped duplicate
    // leaves a gap in neither the list nor the stripes.
    if (alternateRow)
      rowPanel.setBackground(evenRowColor);
    else
      rowPanel.setBackground(oddRowColor);
    // Adds the row to the visible tab. The select, deselect and clear handlers find rows through
    // this container, not through rowPanels.
    container.add(rowPanel);
    // Adds the row to the list used for load and save; a row missing from here would be shown but
    // never refreshed or stored.
    rowPanels.add(rowPanel);
    // Records the tag, so no later group and no custom element in the Other tab can claim it
    // again.
    tagSet.add(tag);
    alternateRow = !alternateRow;
  } // addTagRow

  /**
   * Visualizza la dialog.
   *
   * @param visible Se true visualizza la dialog.
   */
  @Override
  public void setVisible(boolean visible)
  {
    // The dialog is modal, so setVisible(true) returns only after dispose has been called by onOk,
    // onCancel or the close box.
    super.setVisible(visible);
  } // setVisible

  /**
   * Inizializza i componenti della gui.
   */
    //GEN-BEGIN:initComponents
  private void initComponents() {
    // Creates every widget, sets its text from the Messages bundle, connects the listeners to the
    // handler methods, and lays out three top-level tabs (standard elements with nine group
    // sub-tabs, other elements, advanced settings) above the OK and Cancel buttons. Both tabbed
    // panes are created as JideTabbedPane but stored in JTabbedPane fields, which is why the
    // setTabColorProvider calls below need casts.
    tabbedPane = new JideTabbedPane();
    allModulesPanel = new JPanel();
    stdTabs = new JideTabbedPane();
    patientTab = new JPanel();
    patientScrollPane = new JScrollPane();
    patientContent = new JPanel();
    patientFooter = new JPanel();
    patientLabel = new JLabel();
    patientSelectButton = new JButton();
    patientDeselectButton2 = new JButton();
    patientClearButton = new JButton();
    visitTab = new JPanel();
    visitScrollPane = new JScrollPane();
    visitContent = new JPanel();
    visitFooter = new JPanel();
    visitLabel = new JLabel();
    visitSelectButton = new JButton();
    visitDeselectButton = new JButton();
    visitClearButton = new JButton();
    studyTab = new JPanel();
    studyScrollPane = new JScrollPane();
    studyContent = new JPanel();
    studyFooter = new JPanel();
    studyLabel = new JLabel();
    studySelectButton = new JButton();
    studyDeselectButton = new JButton();
    studyClearButton = new JButton();
    procTab = new JPanel();
    procScrollPane = new JScrollPane();
    procContent = new JPanel();
    procFooter = new JPanel();
    procLabel = new JLabel();
    procSelectButton = new JButton();
    procDeselectButton = new JButton();
    procClearButton = new JButton();
    seriesTab = new JPanel();
    seriesScrollPane = new JScrollPane();
    seriesContent = new JPanel();
    seriesFooter = new JPanel();
    seriesLabel = new JLabel();
    seriesSelectButton = new JButton();
    seriesDeselectButton = new JButton();
    seriesClearButton = new JButton();
    imageTab = new JPanel();
    imageScrollPane = new JScrollPane();
    imageContent = new JPanel();
    imageFooter = new JPanel();
    imageLabel = new JLabel();
    imageSelectButton = new JButton();
    imageDeselectButton = new JButton();
    imageClearButton = new JButton();
    resultsTab = new JPanel();
    resultsScrollPane = new JScrollPane();
    resultsContent = new JPanel();
    resultsFooter = new JPanel();
    resultsLabel = new JLabel();
    resultsSelectButton = new JButton();
    resultsDeselectButton = new JButton();
    resultsClearButton = new JButton();
    interpTab = new JPanel();
    interpScrollPane = new JScrollPane();
    interpContent = new JPanel();
    interpFooter = new JPanel();
    interpLabel = new JLabel();
    interpSelectButton = new JButton();
    interpDeselectButton2 = new JButton();
    interpClearButton2 = new JButton();
    equipTab = new JPanel();
    equipScrollPane = new JScrollPane();
    equipContent = new JPanel();
    equipFooter = new JPanel();
    equipLabel = new JLabel();
    equipSelectButton = new JButton();
    equipDeselectButton = new JButton();
    equipClearButton = new JButton();
    withinAllLabel = new JLabel();
    allSelectButton = new JButton();
    allDeselectButton = new JButton();
    allClearButton = new JButton();
    otherPanel = new JPanel();
    otherLabel = new JLabel();
    otherScrollPane = new JScrollPane();
    tagTable = new JTable();
    otherAddButton = new JButton();
    otherRemoveButton = new JButton();
    otherClearButton = new JButton();
    otherEditButton = new JButton();
    optionsPanel = new JPanel();
    anonPrivateCheck = new JCheckBox();
    genNewStudyCheck = new JCheckBox();
    genNewSeriesCheck = new JCheckBox();
    genNewSopCheck = new JCheckBox();
    dynFieldsPanel = new JPanel();
    patientIndexLabel = new JLabel();
    studyIndexLabel = new JLabel();
    fileIndexLabel = new JLabel();
    globalSeqLabel = new JLabel();
    globalSeqField = new JTextField();
    fileIndexField = new JTextField();
    patientIndexField = new JTextField();
    studyIndexField = new JTextField();
    okButton = new JButton();
    cancelButton = new JButton();

    // Closing with the window's close box disposes without calling applySettings, which has the
    // same effect as Cancel.
    setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
    setTitle(Messages.getPrimaryLogger().getString("anonymPrefsFrame.frameTitle"));
    // The size is fixed at whatever pack() computes at the end of this method.
    setResizable(false);
    ((JideTabbedPane)tabbedPane).setTabColorProvider(new ImageTabColorProvider((JideTabbedPane)tabbedPane));
    ((JideTabbedPane)stdTabs).setTabColorProvider(new ImageTabColorProvider((JideTabbedPane)stdTabs));
    // The nine group sub-tabs are listed down the left edge of the standard-elements tab.
    stdTabs.setTabPlacement(JTabbedPane.LEFT);

    patientTab.setLayout(new BorderLayout());

    // Scrolls 16 pixels per arrow click or wheel step instead of the much smaller default, so the
    // long row lists can be moved through at a usable speed.
    patientScrollPane.getVerticalScrollBar().setUnitIncrement(16);

    // This GroupLayout holds nothing but a gap. addPatientTags, which runs after initComponents,
    // replaces it with a GridLayout, so these sizes do not shape the final rows.
    javax.swing.GroupLayout patientContentLayout = new javax.swing.GroupLayout(patientContent);
    patientContent.setLayout(patientContentLayout);
    patientContentLayout.setHorizontalGroup(
      patientContentLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGap(0, 815, Short.MAX_VALUE)
    );
    patientContentLayout.setVerticalGroup(
      patientContentLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGap(0, 971, Short.MAX_VALUE)
    );
    // The content panel is the scrolled view, and the footer added below stays fixed while the
    // rows scroll.
    patientScrollPane.setViewportView(patientContent);

    patientTab.add(patientScrollPane, BorderLayout.CENTER);

    // All nine group footers use the same label and button captions; only the handler that each
    // button calls differs.
    patientLabel.setText(Messages.getPrimaryLogger().getString("anonymPrefsFrame.stdDataElems.withinModuleLabel"));

    patientSelectButton.setText(Messages.getPrimaryLogger().getString("anonymPrefsFrame.stdDataElems.selectAllCaption"));
    // Acts only on the patient tab's rows; allSelectButton reaches them through selectAllGroups,
    // which calls this same handler.
    patientSelectButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        selectAllPatient(evt);
      }
    });

    patientDeselectButton2.setText(Messages.getPrimaryLogger().getString("anonymPrefsFrame.stdDataElems.deselectAllCaption"));
    patientDeselectButton2.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        deselectAllPatient(evt);
      }
    });

    patientClearButton.setText(Messages.getPrimaryLogger().getString("anonymPrefsFrame.stdDataElems.clearAllCustValuesCaption"));
    patientClearButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        clearPatientCustom(evt);
      }
    });

    javax.swing.GroupLayout patientFooterLayout = new javax.swing.GroupLayout(patientFooter);
    patientFooter.setLayout(patientFooterLayout);
    patientFooterLayout.setHorizontalGroup(
      patientFooterLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(patientFooterLayout.createSequentialGroup()
        .addContainerGap()
        .addComponent(patientLabel)
        .addGap(18, 18, 18)
        .addComponent(patientSelectButton)
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(patientDeselectButton2)
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(patientClearButton)
        .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
    );
    // Gives the three footer buttons the same width; the VERTICAL linkSize after the vertical
    // group does the same for their height.
    patientFooterLayout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {patientClearButton, patientDeselectButton2, patientSelectButton});

    patientFooterLayout.setVerticalGroup(
      patientFooterLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(patientFooterLayout.createSequentialGroup()
        .addContainerGap()
        .addGroup(patientFooterLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
          .addComponent(patientLabel)
          .addComponent(patientSelectButton)
          .addComponent(patientDeselectButton2)
          .addComponent(patientClearButton))
        .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
    );
    patientFooterLayout.linkSize(javax.swing.SwingConstants.VERTICAL, new java.awt.Component[] {patientClearButton, patientDeselectButton2, patientSelectButton});

    // The footer goes to SOUTH, outside the scroll pane, so its buttons stay visible however far
    // the rows are scrolled.
    patientTab.add(patientFooter, BorderLayout.SOUTH);

    // Sub-tab order follows the order of these addTab calls, which matches the order of the
    // add*Tags calls in initTagGroups.
    stdTabs.addTab(Messages.getPrimaryLogger().getString("anonymPrefsFrame.stdDataElems.patient.frameTitle"), patientTab);

    visitTab.setLayout(new BorderLayout());

    visitScrollPane.getVerticalScrollBar().setUnitIncrement(16);

    // Placeholder layout; addVisitTags replaces it with a one-column GridLayout.
    javax.swing.GroupLayout visitContentLayout = new javax.swing.GroupLayout(visitContent);
    visitContent.setLayout(visitContentLayout);
    visitContentLayout.setHorizontalGroup(
      visitContentLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGap(0, 815, Short.MAX_VALUE)
    );
    visitContentLayout.setVerticalGroup(
      visitContentLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGap(0, 602, Short.MAX_VALUE)
    );
    visitScrollPane.setViewportView(visitContent);

    visitTab.add(visitScrollPane, BorderLayout.CENTER);

    visitLabel.setText(Messages.getPrimaryLogger().getString("anonymPrefsFrame.stdDataElems.withinModuleLabel"));

    visitSelectButton.setText(Messages.getPrimaryLogger().getString("anonymPrefsFrame.stdDataElems.selectAllCaption"));
    visitSelectButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        selectAllVisit(evt);
      }
    });

    visitDeselectButton.setText(Messages.getPrimaryLogger().getString("anonymPrefsFrame.stdDataElems.deselectAllCaption"));
    visitDeselectButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        deselectAllVisit(evt);
      }
    });

    visitClearButton.setText(Messages.getPrimaryLogger().getString("anonymPrefsFrame.stdDataElems.clearAllCustValuesCaption"));
    visitClearButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        clearVisitCustom(evt);
      }
    });

    javax.swing.GroupLayout visitFooterLayout = new javax.swing.GroupLayout(visitFooter);
    visitFooter.setLayout(visitFooterLayout);
    visitFooterLayout.setHorizontalGroup(
      visitFooterLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(visitFooterLayout.createSequentialGroup()
        .addContainerGap()
        .addComponent(visitLabel)
        .addGap(18, 18, 18)
        .addComponent(visitSelectButton)
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(visitDeselectButton)
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(visitClearButton)
        .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
    );
    visitFooterLayout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {visitClearButton, visitDeselectButton, visitSelectButton});

    visitFooterLayout.setVerticalGroup(
      visitFooterLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(visitFooterLayout.createSequentialGroup()
        .addContainerGap()
        .addGroup(visitFooterLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
          .addComponent(visitLabel)
          .addComponent(visitSelectButton)
          .addComponent(visitDeselectButton)
          .addComponent(visitClearButton))
        .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
    );
    visitFooterLayout.linkSize(javax.swing.SwingConstants.VERTICAL, new java.awt.Component[] {visitClearButton, visitDeselectButton, visitSelectButton});

    visitTab.add(visitFooter, BorderLayout.SOUTH);

    stdTabs.addTab(Messages.getPrimaryLogger().getString("anonymPrefsFrame.stdDataElems.visit.frameTitle"), visitTab);

    studyTab.setLayout(new BorderLayout());

    studyScrollPane.getVerticalScrollBar().setUnitIncrement(16);

    // Placeholder layout; addStudyTags replaces it with a one-column GridLayout.
    javax.swing.GroupLayout studyContentLayout = new javax.swing.GroupLayout(studyContent);
    studyContent.setLayout(studyContentLayout);
    studyContentLayout.setHorizontalGroup(
      studyContentLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGap(0, 815, Short.MAX_VALUE)
    );
    studyContentLayout.setVerticalGroup(
      studyContentLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGap(0, 602, Short.MAX_VALUE)
    );
    studyScrollPane.setViewportView(studyContent);

    studyTab.add(studyScrollPane, BorderLayout.CENTER);

    studyLabel.setText(Messages.getPrimaryLogger().getString("anonymPrefsFrame.stdDataElems.withinModuleLabel"));

    studySelectButton.setText(Messages.getPrimaryLogger().getString("anonymPrefsFrame.stdDataElems.selectAllCaption"));
    studySelectButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        selectAllStudy(evt);
      }
    });

    studyDeselectButton.setText(Messages.getPrimaryLogger().getString("anonymPrefsFrame.stdDataElems.deselectAllCaption"));
    studyDeselectButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        deselectAllStudy(evt);
      }
    });

    studyClearButton.setText(Messages.getPrimaryLogger().getString("anonymPrefsFrame.stdDataElems.clearAllCustValuesCaption"));
    studyClearButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        clearStudyCustom(evt);
      }
    });

    javax.swing.GroupLayout studyFooterLayout = new javax.swing.GroupLayout(studyFooter);
    studyFooter.setLayout(studyFooterLayout);
    studyFooterLayout.setHorizontalGroup(
      studyFooterLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(studyFooterLayout.createSequentialGroup()
        .addContainerGap()
        .addComponent(studyLabel)
        .addGap(18, 18, 18)
        .addComponent(studySelectButton)
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(studyDeselectButton)
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(studyClearButton)
        .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
    );
    studyFooterLayout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {studyClearButton, studyDeselectButton, studySelectButton});

    studyFooterLayout.setVerticalGroup(
      studyFooterLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(studyFooterLayout.createSequentialGroup()
        .addContainerGap()
        .addGroup(studyFooterLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
          .addComponent(studyLabel)
          .addComponent(studySelectButton)
          .addComponent(studyDeselectButton)
          .addComponent(studyClearButton))
        .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
    );
    studyFooterLayout.linkSize(javax.swing.SwingConstants.VERTICAL, new java.awt.Component[] {studyClearButton, studyDeselectButton, studySelectButton});

    studyTab.add(studyFooter, BorderLayout.SOUTH);

    stdTabs.addTab(Messages.getPrimaryLogger().getString("anonymPrefsFrame.stdDataElems.study.frameTitle"), studyTab);

    procTab.setLayout(new BorderLayout());

    procScrollPane.getVerticalScrollBar().setUnitIncrement(16);

    // Placeholder layout; addProcedureTags replaces it with a one-column GridLayout.
    javax.swing.GroupLayout procContentLayout = new javax.swing.GroupLayout(procContent);
    procContent.setLayout(procContentLayout);
    procContentLayout.setHorizontalGroup(
      procContentLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGap(0, 815, Short.MAX_VALUE)
    );
    procContentLayout.setVerticalGroup(
      procContentLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGap(0, 1016, Short.MAX_VALUE)
    );
    procScrollPane.setViewportView(procContent);

    procTab.add(procScrollPane, BorderLayout.CENTER);

    procLabel.setText(Messages.getPrimaryLogger().getString("anonymPrefsFrame.stdDataElems.withinModuleLabel"));

    procSelectButton.setText(Messages.getPrimaryLogger().getString("anonymPrefsFrame.stdDataElems.selectAllCaption"));
    procSelectButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        selectAllProcedure(evt);
      }
    });

    procDeselectButton.setText(Messages.getPrimaryLogger().getString("anonymPrefsFrame.stdDataElems.deselectAllCaption"));
    procDeselectButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        deselectAllProcedure(evt);
      }
    });

    procClearButton.setText(Messages.getPrimaryLogger().getString("anonymPrefsFrame.stdDataElems.clearAllCustValuesCaption"));
    procClearButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        clearProcedureCustom(evt);
      }
    });

    javax.swing.GroupLayout procFooterLayout = new javax.swing.GroupLayout(procFooter);
    procFooter.setLayout(procFooterLayout);
    procFooterLayout.setHorizontalGroup(
      procFooterLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(procFooterLayout.createSequentialGroup()
        .addContainerGap()
        .addComponent(procLabel)
        .addGap(18, 18, 18)
        .addComponent(procSelectButton)
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(procDeselectButton)
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(procClearButton)
        .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
    );
    procFooterLayout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {procClearButton, procDeselectButton, procSelectButton});

    // Components in this BASELINE parallel group are listed in a different order from the
    // horizontal group, but order inside a parallel group has no effect on placement, so this
    // footer lines up like the others.
    procFooterLayout.setVerticalGroup(
      procFooterLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(procFooterLayout.createSequentialGroup()
        .addContainerGap()
        .addGroup(procFooterLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
          .addComponent(procLabel)
          .addComponent(procDeselectButton)
          .addComponent(procClearButton)
          .addComponent(procSelectButton))
        .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
    );
    procFooterLayout.linkSize(javax.swing.SwingConstants.VERTICAL, new java.awt.Component[] {procClearButton, procDeselectButton, procSelectButton});

    procTab.add(procFooter, BorderLayout.SOUTH);

    stdTabs.addTab(Messages.getPrimaryLogger().getString("anonymPrefsFrame.stdDataElems.procStep.frameTitle"), procTab);

    seriesTab.setLayout(new BorderLayout());

    seriesScrollPane.getVerticalScrollBar().setUnitIncrement(16);

    // Placeholder layout; addSeriesTags replaces it with a one-column GridLayout.
    javax.swing.GroupLayout seriesContentLayout = new javax.swing.GroupLayout(seriesContent);
    seriesContent.setLayout(seriesContentLayout);
    seriesContentLayout.setHorizontalGroup(
      seriesContentLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGap(0, 815, Short.MAX_VALUE)
    );
    seriesContentLayout.setVerticalGroup(
      seriesContentLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGap(0, 1016, Short.MAX_VALUE)
    );
    seriesScrollPane.setViewportView(seriesContent);

    seriesTab.add(seriesScrollPane, BorderLayout.CENTER);

    seriesLabel.setText(Messages.getPrimaryLogger().getString("anonymPrefsFrame.stdDataElems.withinModuleLabel"));

    seriesSelectButton.setText(Messages.getPrimaryLogger().getString("anonymPrefsFrame.stdDataElems.selectAllCaption"));
    seriesSelectButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        selectAllSeries(evt);
      }
    });

    seriesDeselectButton.setText(Messages.getPrimaryLogger().getString("anonymPrefsFrame.stdDataElems.deselectAllCaption"));
    seriesDeselectButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        deselectAllSeries(evt);
      }
    });

    seriesClearButton.setText(Messages.getPrimaryLogger().getString("anonymPrefsFrame.stdDataElems.clearAllCustValuesCaption"));
    seriesClearButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        clearSeriesCustom(evt);
      }
    });

    javax.swing.GroupLayout seriesFooterLayout = new javax.swing.GroupLayout(seriesFooter);
    seriesFooter.setLayout(seriesFooterLayout);
    seriesFooterLayout.setHorizontalGroup(
      seriesFooterLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(seriesFooterLayout.createSequentialGroup()
        .addContainerGap()
        .addComponent(seriesLabel)
        .addGap(18, 18, 18)
        .addComponent(seriesSelectButton)
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(seriesDeselectButton)
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(seriesClearButton)
        .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
    );
    seriesFooterLayout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {seriesClearButton, seriesDeselectButton, seriesSelectButton});

    seriesFooterLayout.setVerticalGroup(
      seriesFooterLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(seriesFooterLayout.createSequentialGroup()
        .addContainerGap()
        .addGroup(seriesFooterLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
          .addComponent(seriesLabel)
          .addComponent(seriesSelectButton)
          .addComponent(seriesDeselectButton)
          .addComponent(seriesClearButton))
        .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
    );
    seriesFooterLayout.linkSize(javax.swing.SwingConstants.VERTICAL, new java.awt.Component[] {seriesClearButton, seriesDeselectButton, seriesSelectButton});

    seriesTab.add(seriesFooter, BorderLayout.SOUTH);

    stdTabs.addTab(Messages.getPrimaryLogger().getString("anonymPrefsFrame.stdDataElems.series.frameTitle"), seriesTab);

    imageTab.setLayout(new BorderLayout());

    imageScrollPane.getVerticalScrollBar().setUnitIncrement(16);

    // Placeholder layout; addImageTags replaces it with a one-column GridLayout.
    javax.swing.GroupLayout imageContentLayout = new javax.swing.GroupLayout(imageContent);
    imageContent.setLayout(imageContentLayout);
    imageContentLayout.setHorizontalGroup(
      imageContentLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGap(0, 815, Short.MAX_VALUE)
    );
    imageContentLayout.setVerticalGroup(
      imageContentLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGap(0, 1016, Short.MAX_VALUE)
    );
    imageScrollPane.setViewportView(imageContent);

    imageTab.add(imageScrollPane, BorderLayout.CENTER);

    imageLabel.setText(Messages.getPrimaryLogger().getString("anonymPrefsFrame.stdDataElems.withinModuleLabel"));

    imageSelectButton.setText(Messages.getPrimaryLogger().getString("anonymPrefsFrame.stdDataElems.selectAllCaption"));
    imageSelectButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        selectAllImage(evt);
      }
    });

    imageDeselectButton.setText(Messages.getPrimaryLogger().getString("anonymPrefsFrame.stdDataElems.deselectAllCaption"));
    imageDeselectButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        deselectAllImage(evt);
      }
    });

    imageClearButton.setText(Messages.getPrimaryLogger().getString("anonymPrefsFrame.stdDataElems.clearAllCustValuesCaption"));
    imageClearButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        clearImageCustom(evt);
      }
    });

    javax.swing.GroupLayout imageFooterLayout = new javax.swing.GroupLayout(imageFooter);
    imageFooter.setLayout(imageFooterLayout);
    imageFooterLayout.setHorizontalGroup(
      imageFooterLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(imageFooterLayout.createSequentialGroup()
        .addContainerGap()
        .addComponent(imageLabel)
        .addGap(18, 18, 18)
        .addComponent(imageSelectButton)
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(imageDeselectButton)
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(imageClearButton)
        .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
    );
    imageFooterLayout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {imageClearButton, imageDeselectButton, imageSelectButton});

    imageFooterLayout.setVerticalGroup(
      imageFooterLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(imageFooterLayout.createSequentialGroup()
        .addContainerGap()
        .addGroup(imageFooterLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
          .addComponent(imageLabel)
          .addComponent(imageDeselectButton)
          .addComponent(imageClearButton)
          .addComponent(imageSelectButton))
        .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
    );
    imageFooterLayout.linkSize(javax.swing.SwingConstants.VERTICAL, new java.awt.Component[] {imageClearButton, imageDeselectButton, imageSelectButton});

    imageTab.add(imageFooter, BorderLayout.SOUTH);

    stdTabs.addTab(Messages.getPrimaryLogger().getString("anonymPrefsFrame.stdDataElems.image.frameTitle"), imageTab);

    resultsTab.setLayout(new BorderLayout());

    resultsScrollPane.getVerticalScrollBar().setUnitIncrement(16);

    // Placeholder layout; addResultsTags replaces it with a one-column GridLayout.
    javax.swing.GroupLayout resultsContentLayout = new javax.swing.GroupLayout(resultsContent);
    resultsContent.setLayout(resultsContentLayout);
    resultsContentLayout.setHorizontalGroup(
      resultsContentLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGap(0, 815, Short.MAX_VALUE)
    );
    resultsContentLayout.setVerticalGroup(
      resultsContentLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGap(0, 1016, Short.MAX_VALUE)
    );
    resultsScrollPane.setViewportView(resultsContent);

    resultsTab.add(resultsScrollPane, BorderLayout.CENTER);

    resultsLabel.setText(Messages.getPrimaryLogger().getString("anonymPrefsFrame.stdDataElems.withinModuleLabel"));

    resultsSelectButton.setText(Messages.getPrimaryLogger().getString("anonymPrefsFrame.stdDataElems.selectAllCaption"));
    resultsSelectButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        selectAllResults(evt);
      }
    });

    resultsDeselectButton.setText(Messages.getPrimaryLogger().getString("anonymPrefsFrame.stdDataElems.deselectAllCaption"));
    resultsDeselectButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        deselectAllResults(evt);
      }
    });

    resultsClearButton.setText(Messages.getPrimaryLogger().getString("anonymPrefsFrame.stdDataElems.clearAllCustValuesCaption"));
    resultsClearButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        clearResultsCustom(evt);
      }
    });

    javax.swing.GroupLayout resultsFooterLayout = new javax.swing.GroupLayout(resultsFooter);
    resultsFooter.setLayout(resultsFooterLayout);
    resultsFooterLayout.setHorizontalGroup(
      resultsFooterLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(resultsFooterLayout.createSequentialGroup()
        .addContainerGap()
        .addComponent(resultsLabel)
        .addGap(18, 18, 18)
        .addComponent(resultsSelectButton)
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(resultsDeselectButton)
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(resultsClearButton)
        .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
    );
    resultsFooterLayout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {resultsClearButton, resultsDeselectButton, resultsSelectButton});

    resultsFooterLayout.setVerticalGroup(
      resultsFooterLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(resultsFooterLayout.createSequentialGroup()
        .addContainerGap()
        .addGroup(resultsFooterLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
          .addComponent(resultsLabel)
          .addComponent(resultsSelectButton)
          .addComponent(resultsDeselectButton)
          .addComponent(resultsClearButton))
        .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
    );
    resultsFooterLayout.linkSize(javax.swing.SwingConstants.VERTICAL, new java.awt.Component[] {resultsClearButton, resultsDeselectButton, resultsSelectButton});

    resultsTab.add(resultsFooter, BorderLayout.SOUTH);

    stdTabs.addTab(Messages.getPrimaryLogger().getString("anonymPrefsFrame.stdDataElems.results.frameTitle"), resultsTab);

    interpTab.setLayout(new BorderLayout());

    interpScrollPane.getVerticalScrollBar().setUnitIncrement(16);

    // Placeholder layout; addInterpretationTags replaces it with a one-column GridLayout.
    javax.swing.GroupLayout interpContentLayout = new javax.swing.GroupLayout(interpContent);
    interpContent.setLayout(interpContentLayout);
    interpContentLayout.setHorizontalGroup(
      interpContentLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGap(0, 815, Short.MAX_VALUE)
    );
    interpContentLayout.setVerticalGroup(
      interpContentLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGap(0, 1016, Short.MAX_VALUE)
    );
    interpScrollPane.setViewportView(interpContent);

    interpTab.add(interpScrollPane, BorderLayout.CENTER);

    interpLabel.setText(Messages.getPrimaryLogger().getString("anonymPrefsFrame.stdDataElems.withinModuleLabel"));

    interpSelectButton.setText(Messages.getPrimaryLogger().getString("anonymPrefsFrame.stdDataElems.selectAllCaption"));
    interpSelectButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        selectAllInterp(evt);
      }
    });

    interpDeselectButton2.setText(Messages.getPrimaryLogger().getString("anonymPrefsFrame.stdDataElems.deselectAllCaption"));
    interpDeselectButton2.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        deselectAllInterp(evt);
      }
    });

    interpClearButton2.setText(Messages.getPrimaryLogger().getString("anonymPrefsFrame.stdDataElems.clearAllCustValuesCaption"));
    interpClearButton2.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        clearInterpCustom(evt);
      }
    });

    javax.swing.GroupLayout interpFooterLayout = new javax.swing.GroupLayout(interpFooter);
    interpFooter.setLayout(interpFooterLayout);
    interpFooterLayout.setHorizontalGroup(
      interpFooterLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(interpFooterLayout.createSequentialGroup()
        .addContainerGap()
        .addComponent(interpLabel)
        .addGap(18, 18, 18)
        .addComponent(interpSelectButton)
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(interpDeselectButton2)
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(interpClearButton2)
        .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
    );
    interpFooterLayout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {interpClearButton2, interpDeselectButton2, interpSelectButton});

    interpFooterLayout.setVerticalGroup(
      interpFooterLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(interpFooterLayout.createSequentialGroup()
        .addContainerGap()
        .addGroup(interpFooterLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
          .addComponent(interpLabel)
          .addComponent(interpSelectButton)
          .addComponent(interpDeselectButton2)
          .addComponent(interpClearButton2))
        .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
    );
    interpFooterLayout.linkSize(javax.swing.SwingConstants.VERTICAL, new java.awt.Component[] {interpClearButton2, interpDeselectButton2, interpSelectButton});

    interpTab.add(interpFooter, BorderLayout.SOUTH);

    stdTabs.addTab(Messages.getPrimaryLogger().getString("anonymPrefsFrame.stdDataElems.interpr.frameTitle"), interpTab);

    equipTab.setLayout(new BorderLayout());

    equipScrollPane.getVerticalScrollBar().setUnitIncrement(16);

    // Placeholder layout; addEquipmentTags replaces it with a one-column GridLayout.
    javax.swing.GroupLayout equipContentLayout = new javax.swing.GroupLayout(equipContent);
    equipContent.setLayout(equipContentLayout);
    equipContentLayout.setHorizontalGroup(
      equipContentLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGap(0, 815, Short.MAX_VALUE)
    );
    equipContentLayout.setVerticalGroup(
      equipContentLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGap(0, 1016, Short.MAX_VALUE)
    );
    equipScrollPane.setViewportView(equipContent);

    equipTab.add(equipScrollPane, BorderLayout.CENTER);

    equipSelectButton.setText(Messages.getPrimaryLogger().getString("anonymPrefsFrame.stdDataElems.selectAllCaption"));
    equipSelectButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        selectAllEquip(evt);
      }
    });

    equipDeselectButton.setText(Messages.getPrimaryLogger().getString("anonymPrefsFrame.stdDataElems.deselectAllCaption"));
    equipDeselectButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        deselectAllEquip(evt);
      }
    });

    equipClearButton.setText(Messages.getPrimaryLogger().getString("anonymPrefsFrame.stdDataElems.clearAllCustValuesCaption"));
    equipClearButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        clearEquipCustom(evt);
      }
    });

    javax.swing.GroupLayout equipFooterLayout = new javax.swing.GroupLayout(equipFooter);
    equipFooter.setLayout(equipFooterLayout);
    // The label text is set after the layout object is created, but before pack, so its size is
    // known when the layout is computed.
    equipLabel.setText(Messages.getPrimaryLogger().getString("anonymPrefsFrame.stdDataElems.withinModuleLabel"));

    equipFooterLayout.setHorizontalGroup(
      equipFooterLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(equipFooterLayout.createSequentialGroup()
        .addContainerGap()
        .addComponent(equipLabel)
        .addGap(18, 18, 18)
        .addComponent(equipSelectButton)
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(equipDeselectButton)
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(equipClearButton)
        .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
    );
    equipFooterLayout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {equipClearButton, equipDeselectButton, equipSelectButton});

    equipFooterLayout.setVerticalGroup(
      equipFooterLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(equipFooterLayout.createSequentialGroup()
        .addContainerGap()
        .addGroup(equipFooterLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
          .addComponent(equipLabel)
          .addComponent(equipSelectButton)
          .addComponent(equipDeselectButton)
          .addComponent(equipClearButton))
        .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
    );
    equipFooterLayout.linkSize(javax.swing.SwingConstants.VERTICAL, new java.awt.Component[] {equipClearButton, equipDeselectButton, equipSelectButton});

    equipTab.add(equipFooter, BorderLayout.SOUTH);

    stdTabs.addTab(Messages.getPrimaryLogger().getString("anonymPrefsFrame.stdDataElems.equipment.frameTitle"), equipTab);

    // Footer under the sub-tabs whose three buttons act on all nine groups at once, through the
    // combined handlers at the end of the class.
    withinAllLabel.setText(Messages.getPrimaryLogger().getString("anonymPrefsFrame.stdDataElems.withinAllModulesLabel"));

    allSelectButton.setText(Messages.getPrimaryLogger().getString("anonymPrefsFrame.stdDataElems.selectAllCaption"));
    // selectAllGroups calls the nine per-tab select handlers in tab order.
    allSelectButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        selectAllGroups(evt);
      }
    });

    allDeselectButton.setText(Messages.getPrimaryLogger().getString("anonymPrefsFrame.stdDataElems.deselectAllCaption"));
    // deselectAllGroups calls the nine per-tab deselect handlers in tab order.
    allDeselectButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        deselectAllGroups(evt);
      }
    });

    allClearButton.setText(Messages.getPrimaryLogger().getString("anonymPrefsFrame.stdDataElems.clearAllCustValuesCaption"));
    // clearAllGroups calls the nine per-tab clear handlers in tab order.
    allClearButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        clearAllGroups(evt);
      }
    });

    javax.swing.GroupLayout allModulesLayout = new javax.swing.GroupLayout(allModulesPanel);
    allModulesPanel.setLayout(allModulesLayout);
    allModulesLayout.setHorizontalGroup(
      allModulesLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(allModulesLayout.createSequentialGroup()
        .addContainerGap()
        .addGroup(allModulesLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
          .addComponent(stdTabs, javax.swing.GroupLayout.DEFAULT_SIZE, 847, Short.MAX_VALUE)
          .addGroup(allModulesLayout.createSequentialGroup()
            .addComponent(withinAllLabel)
            .addGap(18, 18, 18)
            .addComponent(allSelectButton)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(allDeselectButton)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(allClearButton)))
        .addContainerGap())
    );
    // The three all-groups buttons share one width, and the VERTICAL call below gives them one
    // height.
    allModulesLayout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {allClearButton, allDeselectButton, allSelectButton});

    allModulesLayout.setVerticalGroup(
      allModulesLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, allModulesLayout.createSequentialGroup()
        .addContainerGap()
        .addComponent(stdTabs, javax.swing.GroupLayout.DEFAULT_SIZE, 381, Short.MAX_VALUE)
        .addGap(18, 18, 18)
        .addGroup(allModulesLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
          .addComponent(withinAllLabel)
          .addComponent(allSelectButton)
          .addComponent(allDeselectButton)
          .addComponent(allClearButton))
        .addContainerGap())
    );
    allModulesLayout.linkSize(javax.swing.SwingConstants.VERTICAL, new java.awt.Component[] {allClearButton, allDeselectButton, allSelectButton});

    // First top-level tab: the nested group sub-tabs with the all-groups footer beneath them.
    tabbedPane.addTab(Messages.getPrimaryLogger().getString("anonymPrefsFrame.stdDataElems.frameTitle"), allModulesPanel);

    otherLabel.setText(Messages.getPrimaryLogger().getString("anonymPrefsFrame.otherDataElems.headLabel"));

    // At this point tableModel is still the empty model from createTableModel; loadFromSettings
    // later points the table at the stored elements.
    tagTable.setModel(tableModel);
    // Single selection means getSelectedRow in onEditTag and onRemoveTag always refers to one row,
    // or returns -1 when none is selected.
    tagTable.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
    // A double-click on a row opens the edit dialog through onTableClick.
    tagTable.addMouseListener(new java.awt.event.MouseAdapter() {
      public void mouseClicked(java.awt.event.MouseEvent evt) {
        onTableClick(evt);
      }
    });

    otherScrollPane.setViewportView(tagTable);
    SwingUtils.styleTable(tagTable);

    otherAddButton.setText(Messages.getPrimaryLogger().getString("anonymPrefsFrame.otherDataElems.addCaption"));
    otherAddButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        onAddTag(evt);
      }
    });

    otherRemoveButton.setText(Messages.getPrimaryLogger().getString("anonymPrefsFrame.otherDataElems.removeCaption"));
    otherRemoveButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        onRemoveTag(evt);
      }
    });

    otherClearButton.setText(Messages.getPrimaryLogger().getString("anonymPrefsFrame.otherDataElems.removeAllCaption"));
    otherClearButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        onRemoveAllTags(evt);
      }
    });

    otherEditButton.setText(Messages.getPrimaryLogger().getString("anonymPrefsFrame.otherDataElems.editCaption"));
    otherEditButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        onEditTag(evt);
      }
    });

    javax.swing.GroupLayout otherPanelLayout = new javax.swing.GroupLayout(otherPanel);
    otherPanel.setLayout(otherPanelLayout);
    // The gap between Edit and Remove is allowed to grow, so on a wide panel Add and Edit stay at
    // the left while Remove and Remove All move to the right edge.
    otherPanelLayout.setHorizontalGroup(
      otherPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(otherPanelLayout.createSequentialGroup()
        .addContainerGap()
        .addGroup(otherPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
          .addComponent(otherScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 847, Short.MAX_VALUE)
          .addComponent(otherLabel)
          .addGroup(otherPanelLayout.createSequentialGroup()
            .addComponent(otherAddButton)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(otherEditButton)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 375, Short.MAX_VALUE)
            .addComponent(otherRemoveButton)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(otherClearButton)))
        .addContainerGap())
    );
    // All four table buttons share one width.
    otherPanelLayout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {otherAddButton, otherEditButton, otherClearButton, otherRemoveButton});

    otherPanelLayout.setVerticalGroup(
      otherPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(otherPanelLayout.createSequentialGroup()
        .addContainerGap()
        .addComponent(otherLabel)
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(otherScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 373, Short.MAX_VALUE)
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(otherPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
          .addComponent(otherAddButton)
          .addComponent(otherClearButton)
          .addComponent(otherRemoveButton)
          .addComponent(otherEditButton))
        .addContainerGap())
    );
    otherPanelLayout.linkSize(javax.swing.SwingConstants.VERTICAL, new java.awt.Component[] {otherAddButton, otherEditButton, otherClearButton, otherRemoveButton});

    // Second top-level tab: the table of extra elements that are not in any group tab.
    tabbedPane.addTab(Messages.getPrimaryLogger().getString("anonymPrefsFrame.otherDataElems.frameTitle"), otherPanel);

    // Initial state comes from the stored preferences; loadFromSettings sets these same four
    // checkboxes again once construction finishes.
    anonPrivateCheck.setSelected(ViewerSettings.getInstance().dcmAnonymPreferences.isAnonymizePrivateData());
    anonPrivateCheck.setText(Messages.getPrimaryLogger().getString("anonymPrefsFrame.advSettings.anonPrivDataElemsCaption"));

    genNewStudyCheck.setSelected(ViewerSettings.getInstance().dcmAnonymPreferences.isNewStudyUid());
    genNewStudyCheck.setText(Messages.getPrimaryLogger().getString("anonymPrefsFrame.advSettings.genNewStudyInstUIDsCaption"));

    genNewSeriesCheck.setSelected(ViewerSettings.getInstance().dcmAnonymPreferences.isNewSeriesUid());
    genNewSeriesCheck.setText(Messages.getPrimaryLogger().getString("anonymPrefsFrame.advSettings.genNewSeriesInstUIDsCaption"));

    genNewSopCheck.setSelected(ViewerSettings.getInstance().dcmAnonymPreferences.isNewSopInstanceUid());
    genNewSopCheck.setText(Messages.getPrimaryLogger().getString("anonymPrefsFrame.advSettings.genNewSOPInstUIDsCaption"));

    // The titled border groups the four start-index fields under one heading.
    dynFieldsPanel.setBorder(BorderFactory.createTitledBorder(Messages.getPrimaryLogger().getString("anonymPrefsFrame.advSettings.dynFields.frameTitle")));
    patientIndexLabel.setText(Messages.getPrimaryLogger().getString("anonymPrefsFrame.advSettings.dynFields.patientIndexStartsFrom"));

    studyIndexLabel.setText(Messages.getPrimaryLogger().getString("anonymPrefsFrame.advSettings.dynFields.studyIndexStartsFrom"));

    fileIndexLabel.setText(Messages.getPrimaryLogger().getString("anonymPrefsFrame.advSettings.dynFields.fileIndexStartsFrom"));

    globalSeqLabel.setText(Messages.getPrimaryLogger().getString("anonymPrefsFrame.advSettings.dynFields.globalSeqStartsFrom"));

    // Placeholder text; loadFromSettings overwrites all four index fields with the stored start
    // values before the dialog is shown.
    globalSeqField.setText("1");

    fileIndexField.setText("1");

    patientIndexField.setText("1");

    studyIndexField.setText("1");

    javax.swing.GroupLayout dynFieldsLayout = new javax.swing.GroupLayout(dynFieldsPanel);
    dynFieldsPanel.setLayout(dynFieldsLayout);
    dynFieldsLayout.setHorizontalGroup(
      dynFieldsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(dynFieldsLayout.createSequentialGroup()
        .addContainerGap()
        .addGroup(dynFieldsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
          .addComponent(globalSeqLabel)
          .addComponent(fileIndexLabel)
          .addComponent(studyIndexLabel)
          .addComponent(patientIndexLabel))
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(dynFieldsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
          .addComponent(patientIndexField, javax.swing.GroupLayout.PREFERRED_SIZE, 60, javax.swing.GroupLayout.PREFERRED_SIZE)
          .addComponent(fileIndexField, javax.swing.GroupLayout.PREFERRED_SIZE, 60, javax.swing.GroupLayout.PREFERRED_SIZE)
          .addComponent(globalSeqField, javax.swing.GroupLayout.PREFERRED_SIZE, 60, javax.swing.GroupLayout.PREFERRED_SIZE)
          .addComponent(studyIndexField, javax.swing.GroupLayout.PREFERRED_SIZE, 60, javax.swing.GroupLayout.PREFERRED_SIZE))
        .addContainerGap(611, Short.MAX_VALUE))
    );
    // The four index fields share one width, 60 pixels preferred, so their right edges line up.
    dynFieldsLayout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {fileIndexField, globalSeqField, patientIndexField, studyIndexField});

    dynFieldsLayout.setVerticalGroup(
      dynFieldsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(dynFieldsLayout.createSequentialGroup()
        .addContainerGap()
        .addGroup(dynFieldsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
          .addComponent(patientIndexLabel)
          .addComponent(patientIndexField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(dynFieldsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
          .addComponent(studyIndexLabel)
          .addComponent(studyIndexField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(dynFieldsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
          .addComponent(fileIndexLabel)
          .addComponent(fileIndexField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(dynFieldsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
          .addComponent(globalSeqLabel)
          .addComponent(globalSeqField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
        .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
    );
    dynFieldsLayout.linkSize(javax.swing.SwingConstants.VERTICAL, new java.awt.Component[] {fileIndexField, globalSeqField, patientIndexField, studyIndexField});

    javax.swing.GroupLayout optionsLayout = new javax.swing.GroupLayout(optionsPanel);
    optionsPanel.setLayout(optionsLayout);
    optionsLayout.setHorizontalGroup(
      optionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(optionsLayout.createSequentialGroup()
        .addContainerGap()
        .addGroup(optionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
          .addComponent(dynFieldsPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
          .addComponent(anonPrivateCheck)
          .addComponent(genNewStudyCheck)
          .addComponent(genNewSeriesCheck)
          .addComponent(genNewSopCheck))
        .addContainerGap())
    );
    optionsLayout.setVerticalGroup(
      optionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(optionsLayout.createSequentialGroup()
        .addContainerGap()
        .addComponent(anonPrivateCheck)
        .addGap(18, 18, 18)
        .addComponent(genNewStudyCheck)
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(genNewSeriesCheck)
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(genNewSopCheck)
        .addGap(18, 18, 18)
        .addComponent(dynFieldsPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
        .addContainerGap(166, Short.MAX_VALUE))
    );
    // Third top-level tab: the flags and start indices that applySettings validates and stores.
    tabbedPane.addTab(Messages.getPrimaryLogger().getString("anonymPrefsFrame.advSettings.frameTitle"), optionsPanel);

    okButton.setText(Messages.getPrimaryLogger().getString("frame.generic.okCaption"));
    // OK runs applySettings with warnings on, and closes only if it succeeds.
    okButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        onOk(evt);
      }
    });

    cancelButton.setText(Messages.getPrimaryLogger().getString("frame.generic.cancelCaption"));
    // Cancel closes the dialog without applying anything.
    cancelButton.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        onCancel(evt);
      }
    });

    javax.swing.GroupLayout contentLayout = new javax.swing.GroupLayout(getContentPane());
    getContentPane().setLayout(contentLayout);
    contentLayout.setHorizontalGroup(
      contentLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, contentLayout.createSequentialGroup()
        .addContainerGap()
        .addGroup(contentLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
          .addComponent(tabbedPane, javax.swing.GroupLayout.Alignment.LEADING)
          .addGroup(contentLayout.createSequentialGroup()
            .addComponent(okButton)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(cancelButton)))
        .addContainerGap())
    );
    // OK and Cancel share one width; the VERTICAL link below matches their height.
    contentLayout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {cancelButton, okButton});

    contentLayout.setVerticalGroup(
      contentLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, contentLayout.createSequentialGroup()
        .addContainerGap()
        .addComponent(tabbedPane)
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(contentLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
          .addComponent(cancelButton)
          .addComponent(okButton))
        .addContainerGap())
    );
    contentLayout.linkSize(javax.swing.SwingConstants.VERTICAL, new java.awt.Component[] {cancelButton, okButton});

    // Sizes the dialog to its preferred layout; because setResizable(false) was called above, this
    // size is final.
    pack();
  }// </editor-fold>//GEN-END:initComponents

  /**
   * Closes only if applySettings returns true. When an index field is bad, applySettings shows the
   * error and focuses that field, and the dialog stays open for correction.
   */
  private void onOk(java.awt.event.ActionEvent evt)//GEN-FIRST:event_onOk
  {//GEN-HEADEREND:event_onOk
    if (applySettings(true))
      dispose();
  }//GEN-LAST:event_onOk

  /**
   * Disposes without calling applySettings, so no setter on the preferences runs and the row
   * panels' save is never called.
   */
  private void onCancel(java.awt.event.ActionEvent evt)//GEN-FIRST:event_onCancel
  {//GEN-HEADEREND:event_onCancel
    dispose();
  }//GEN-LAST:event_onCancel

  /**
   * Every child of patientContent is cast to AnonymDataElementPanel. This holds only because
   * addTagRow is the only code that adds children there; any other component added to a content
   * panel would make this and the matching handlers throw ClassCastException.
   */
  private void selectAllPatient(java.awt.event.ActionEvent evt)//GEN-FIRST:event_selectAllPatient
  {//GEN-HEADEREND:event_selectAllPatient
    Component[] items = patientContent.getComponents();

    // Calls setEnabledState(true) on each patient row; if the panel had no rows, the loop would
    // simply do nothing.
    for(int i = 0; i < items.length; ++i)
      ((AnonymDataElementPanel)items[i]).setEnabledState(true);
  }//GEN-LAST:event_selectAllPatient

  /**
   * Same walk as selectAllPatient, switching each patient row's enabled state off.
   */
  private void deselectAllPatient(java.awt.event.ActionEvent evt)//GEN-FIRST:event_deselectAllPatient
  {//GEN-HEADEREND:event_deselectAllPatient
    Component[] items = patientContent.getComponents();

    for(int i = 0; i < items.length; ++i)
      ((AnonymDataElementPanel)items[i]).setEnabledState(false);
  }//GEN-LAST:event_deselectAllPatient

  /**
   * Passes null to each patient row's setCustomValue; what a null custom value means is decided by
   * the panel.
   */
  private void clearPatientCustom(java.awt.event.ActionEvent evt)//GEN-FIRST:event_clearPatientCustom
  {//GEN-HEADEREND:event_clearPatientCustom
    Component[] items = patientContent.getComponents();

    for(int i = 0; i < items.length; ++i)
      ((AnonymDataElementPanel)items[i]).setCustomValue(null);
  }//GEN-LAST:event_clearPatientCustom

  /**
   * Same pattern as the patient handlers, over the rows in visitContent.
   */
  private void selectAllVisit(java.awt.event.ActionEvent evt)//GEN-FIRST:event_selectAllVisit
  {//GEN-HEADEREND:event_selectAllVisit
    Component[] items = visitContent.getComponents();

    for(int i = 0; i < items.length; ++i)
      ((AnonymDataElementPanel)items[i]).setEnabledState(true);
  }//GEN-LAST:event_selectAllVisit

  private void deselectAllVisit(java.awt.event.ActionEvent evt)//GEN-FIRST:event_deselectAllVisit
  {//GEN-HEADEREND:event_deselectAllVisit
    Component[] items = visitContent.getComponents();

    for(int i = 0; i < items.length; ++i)
      ((AnonymDataElementPanel)items[i]).setEnabledState(false);
  }//GEN-LAST:event_deselectAllVisit

  private void clearVisitCustom(java.awt.event.ActionEvent evt)//GEN-FIRST:event_clearVisitCustom
  {//GEN-HEADEREND:event_clearVisitCustom
    Component[] items = visitContent.getComponents();

    for(int i = 0; i < items.length; ++i)
      ((AnonymDataElementPanel)items[i]).setCustomValue(null);
  }//GEN-LAST:event_clearVisitCustom

  /**
   * Same pattern, over studyContent. This includes 0032,1060, because the study tab owns that tag.
   */
  private void selectAllStudy(java.awt.event.ActionEvent evt)//GEN-FIRST:event_selectAllStudy
  {//GEN-HEADEREND:event_selectAllStudy
    Component[] items = studyContent.getComponents();

    for(int i = 0; i < items.length; ++i)
      ((AnonymDataElementPanel)items[i]).setEnabledState(true);
  }//GEN-LAST:event_selectAllStudy

  private void deselectAllStudy(java.awt.event.ActionEvent evt)//GEN-FIRST:event_deselectAllStudy
  {//GEN-HEADEREND:event_deselectAllStudy
    Component[] items = studyContent.getComponents();

    for(int i = 0; i < items.length; ++i)
      ((AnonymDataElementPanel)items[i]).setEnabledState(false);
  }//GEN-LAST:event_deselectAllStudy

  private void clearStudyCustom(java.awt.event.ActionEvent evt)//GEN-FIRST:event_clearStudyCustom
  {//GEN-HEADEREND:event_clearStudyCustom
    Component[] items = studyContent.getComponents();

    for(int i = 0; i < items.length; ++i)
      ((AnonymDataElementPanel)items[i]).setCustomValue(null);
  }//GEN-LAST:event_clearStudyCustom

  /**
   * Acts on the 25 procedure rows only. 0032,1060 has no row here, so it is changed only through
   * the study buttons or the all-groups buttons.
   */
  private void selectAllProcedure(java.awt.event.ActionEvent evt)//GEN-FIRST:event_selectAllProcedure
  {//GEN-HEADEREND:event_selectAllProcedure
    Component[] items = procContent.getComponents();

    for(int i = 0; i < items.length; ++i)
      ((AnonymDataElementPanel)items[i]).setEnabledState(true);
  }//GEN-LAST:event_selectAllProcedure

  private void deselectAllProcedure(java.awt.event.ActionEvent evt)//GEN-FIRST:event_deselectAllProcedure
  {//GEN-HEADEREND:event_deselectAllProcedure
    Component[] items = procContent.getComponents();

    for(int i = 0; i < items.length; ++i)
      ((AnonymDataElementPanel)items[i]).setEnabledState(false);
  }//GEN-LAST:event_deselectAllProcedure

  private void clearProcedureCustom(java.awt.event.ActionEvent evt)//GEN-FIRST:event_clearProcedureCustom
  {//GEN-HEADEREND:event_clearProcedureCustom
    Component[] items = procContent.getComponents();

    for(int i = 0; i < items.length; ++i)
      ((AnonymDataElementPanel)items[i]).setCustomValue(null);
  }//GEN-LAST:event_clearProcedureCustom

  /**
   * Same pattern, over the four rows in seriesContent.
   */
  private void selectAllSeries(java.awt.event.ActionEvent evt)//GEN-FIRST:event_selectAllSeries
  {//GEN-HEADEREND:event_selectAllSeries
    Component[] items = seriesContent.getComponents();

    for(int i = 0; i < items.length; ++i)
      ((AnonymDataElementPanel)items[i]).setEnabledState(true);
  }//GEN-LAST:event_selectAllSeries

  private void deselectAllSeries(java.awt.event.ActionEvent evt)//GEN-FIRST:event_deselectAllSeries
  {//GEN-HEADEREND:event_deselectAllSeries
    Component[] items = seriesContent.getComponents();

    for(int i = 0; i < items.length; ++i)
      ((AnonymDataElementPanel)items[i]).setEnabledState(false);
  }//GEN-LAST:event_deselectAllSeries

  private void clearSeriesCustom(java.awt.event.ActionEvent evt)//GEN-FIRST:event_clearSeriesCustom
  {//GEN-HEADEREND:event_clearSeriesCustom
    Component[] items = seriesContent.getComponents();

    for(int i = 0; i < items.length; ++i)
      ((AnonymDataElementPanel)items[i]).setCustomValue(null);
  }//GEN-LAST:event_clearSeriesCustom

  /**
   * Same pattern, over the nine rows in imageContent.
   */
  private void selectAllImage(java.awt.event.ActionEvent evt)//GEN-FIRST:event_selectAllImage
  {//GEN-HEADEREND:event_selectAllImage
    Component[] items = imageContent.getComponents();

    for(int i = 0; i < items.length; ++i)
      ((AnonymDataElementPanel)items[i]).setEnabledState(true);
  }//GEN-LAST:event_selectAllImage

  private void deselectAllImage(java.awt.event.ActionEvent evt)//GEN-FIRST:event_deselectAllImage
  {//GEN-HEADEREND:event_deselectAllImage
    Component[] items = imageContent.getComponents();

    for(int i = 0; i < items.length; ++i)
      ((AnonymDataElementPanel)items[i]).setEnabledState(false);
  }//GEN-LAST:event_deselectAllImage

  private void clearImageCustom(java.awt.event.ActionEvent evt)//GEN-FIRST:event_clearImageCustom
  {//GEN-HEADEREND:event_clearImageCustom
    Component[] items = imageContent.getComponents();

    for(int i = 0; i < items.length; ++i)
      ((AnonymDataElementPanel)items[i]).setCustomValue(null);
  }//GEN-LAST:event_clearImageCustom

  /**
   * Same pattern, over the three rows in resultsContent.
   */
  private void selectAllResults(java.awt.event.ActionEvent evt)//GEN-FIRST:event_selectAllResults
  {//GEN-HEADEREND:event_selectAllResults
    Component[] items = resultsContent.getComponents();

    for(int i = 0; i < items.length; ++i)
      ((AnonymDataElementPanel)items[i]).setEnabledState(true);
  }//GEN-LAST:event_selectAllResults

  private void deselectAllResults(java.awt.event.ActionEvent evt)//GEN-FIRST:event_deselectAllResults
  {//GEN-HEADEREND:event_deselectAllResults
    Component[] items = resultsContent.getComponents();

    for(int i = 0; i < items.length; ++i)
      ((AnonymDataElementPanel)items[i]).setEnabledState(false);
  }//GEN-LAST:event_deselectAllResults

  private void clearResultsCustom(java.awt.event.ActionEvent evt)//GEN-FIRST:event_clearResultsCustom
  {//GEN-HEADEREND:event_clearResultsCustom
    Component[] items = resultsContent.getComponents();

    for(int i = 0; i < items.length; ++i)
      ((AnonymDataElementPanel)items[i]).setCustomValue(null);
  }//GEN-LAST:event_clearResultsCustom

  /**
   * Same pattern, over the 16 rows in interpContent.
   */
  private void selectAllInterp(java.awt.event.ActionEvent evt)//GEN-FIRST:event_selectAllInterp
  {//GEN-HEADEREND:event_selectAllInterp
    Component[] items = interpContent.getComponents();

    for(int i = 0; i < items.length; ++i)
      ((AnonymDataElementPanel)items[i]).setEnabledState(true);
  }//GEN-LAST:event_selectAllInterp

  private void deselectAllInterp(java.awt.event.ActionEvent evt)//GEN-FIRST:event_deselectAllInterp
  {//GEN-HEADEREND:event_deselectAllInterp
    Component[] items = interpContent.getComponents();

    for(int i = 0; i < items.length; ++i)
      ((AnonymDataElementPanel)items[i]).setEnabledState(false);
  }//GEN-LAST:event_deselectAllInterp

  private void clearInterpCustom(java.awt.event.ActionEvent evt)//GEN-FIRST:event_clearInterpCustom
  {//GEN-HEADEREND:event_clearInterpCustom
    Component[] items = interpContent.getComponents();

    for(int i = 0; i < items.length; ++i)
      ((AnonymDataElementPanel)items[i]).setCustomValue(null);
  }//GEN-LAST:event_clearInterpCustom

  /**
   * Same pattern, over the eight rows in equipContent.
   */
  private void selectAllEquip(java.awt.event.ActionEvent evt)//GEN-FIRST:event_selectAllEquip
  {//GEN-HEADEREND:event_selectAllEquip
    Component[] items = equipContent.getComponents();

    for(int i = 0; i < items.length; ++i)
      ((AnonymDataElementPanel)items[i]).setEnabledState(true);
  }//GEN-LAST:event_selectAllEquip

  private void deselectAllEquip(java.awt.event.ActionEvent evt)//GEN-FIRST:event_deselectAllEquip
  {//GEN-HEADEREND:event_deselectAllEquip
    Component[] items = equipContent.getComponents();

    for(int i = 0; i < items.length; ++i)
      ((AnonymDataElementPanel)items[i]).setEnabledState(false);
  }//GEN-LAST:event_deselectAllEquip

  private void clearEquipCustom(java.awt.event.ActionEvent evt)//GEN-FIRST:event_clearEquipCustom
  {//GEN-HEADEREND:event_clearEquipCustom
    Component[] items = equipContent.getComponents();

    for(int i = 0; i < items.length; ++i)
      ((AnonymDataElementPanel)items[i]).setCustomValue(null);
  }//GEN-LAST:event_clearEquipCustom

  /**
   * Opens a TagEditDialog on a new TagValue and shows it again until the user either enters a tag
   * that is neither standard nor already in the table, or the dialog returns a null result. The
   * same dialog object is reused on each retry instead of being rebuilt.
   */
  private void onAddTag(java.awt.event.ActionEvent evt)//GEN-FIRST:event_onAddTag
  {//GEN-HEADEREND:event_onAddTag
    // Initial TagValue handed to the dialog for the user to fill in.
    TagValue newTag = new TagValue("0000,0000");
    TagEditDialog dlg = new TagEditDialog(imageViewer, this, newTag);
    // Stays true while the user's last entry was rejected, which makes the loop show the dialog
    // again.
    boolean bContinue = true;

    while(bContinue)
    {
      dlg.setVisible(true);

      // A null result ends the loop and leaves the table unchanged.
      TagValue retTag = dlg.getResult();

      if (retTag != null)
      {
        // Standard tags are refused first. A tag that already has a row in a group tab cannot also
        // be a custom element, so no tag is ever saved by two different paths.
        if (tagSet.contains(retTag.getTag()))
          SwingUtils.showInfoDialog(getContentPane(), Messages.getPrimaryLogger().getString("anonymPrefsFrame.otherDataElems.deIsStandardError.msg"), Messages.getPrimaryLogger().getString("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE);
        else if (tableModel.findByTag(retTag.getTag()) != null)
          SwingUtils.showInfoDialog(getContentPane(), Messages.getPrimaryLogger().getString("anonymPrefsFrame.otherDataElems.deAlreadyPresentError.msg"), Messages.getPrimaryLogger().getString("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE);
        else
        {
          // Reached only when both checks pass; clearing bContinue below then ends the loop.
          tableModel.addElement(retTag);
          // Tells the table to redraw, so the new row appears.
          tableModel.fireTableDataChanged();
          bContinue = false;
        } // else
      } // if
      else
        bContinue = false;
    } // while
  }//GEN-LAST:event_onAddTag

  /**
   * Edits the selected row through a copy, so a cancelled or rejected edit leaves the row as it
   * was. If the tag is unchanged, the row is updated in place. If the tag is new, it must pass the
   * same two checks as in onAddTag, and then the old entry is removed by tag and the updated
   * object is added again.
   */
  private void onEditTag(java.awt.event.ActionEvent evt)//GEN-FIRST:event_onEditTag
  {//GEN-HEADEREND:event_onEditTag
    // Returns -1 when no row is selected, in which case nothing happens. The view row is used
    // directly as the model index, since the shown code sets no sorter on tagTable.
    int index = tagTable.getSelectedRow();

    if (index != -1)
    {
      TagValue tagValue = tableModel.getElement(index);
      // The dialog edits newTag, the object copy() returned, not the row's own object, so the row
      // changes only through the copyFrom calls below.
      TagValue newTag = tagValue.copy();
      TagEditDialog dlg = new TagEditDialog(imageViewer, this, newTag);
      boolean bContinue = true;

      while(bContinue)
      {
        dlg.setVisible(true);

        TagValue retTag = dlg.getResult();

        if (retTag != null)
        {
          // Same tag: the duplicate checks are skipped, because findByTag would find this very row
          // and wrongly reject the edit.
          if (retTag.getTag().equals(tagValue.getTag()))
          {
            // Overwrites the row's values with the dialog's result; the row keeps its object and
            // its place in the model.
            tagValue.copyFrom(retTag);
            tableModel.fireTableDataChanged();
            bContinue = false;
          } // if
          else
            if (tagSet.contains(retTag.getTag()))
              SwingUtils.showInfoDialog(getContentPane(), Messages.getPrimaryLogger().getString("anonymPrefsFrame.otherDataElems.deIsStandardError.msg"), Messages.getPrimaryLogger().getString("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE);
            else if (tableModel.findByTag(retTag.getTag()) != null)
              SwingUtils.showInfoDialog(getContentPane(), Messages.getPrimaryLogger().getString("anonymPrefsFrame.otherDataElems.deAlreadyPresentError.msg"), Messages.getPrimaryLogger().getString("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE);
            else
            {
              // Removes by the old tag before copyFrom changes it; in the reverse order,
              // removeByTag would search for the new tag and leave the old entry in place.
              tableModel.removeByTag(tagValue.getTag());
              tagValue.copyFrom(retTag);
              // Adds the same object back, now carrying the new tag and values.
              tableModel.addElement(tagValue);
              tableModel.fireTableDataChanged();
              bContinue = false;
            } // else
        } // if
        else
          bContinue = false;
      } // while
    } // if
  }//GEN-LAST:event_onEditTag

  /**
   * Removes the selected row by its index, and does nothing when no row is selected.
   */
  private void onRemoveTag(java.awt.event.ActionEvent evt)//GEN-FIRST:event_onRemoveTag
  {//GEN-HEADEREND:event_onRemoveTag
    int index = tagTable.getSelectedRow();

    if (index != -1)
    {
      // The selected row index is passed straight to the model, which matches because the table
      // applies no sorting or filtering.
      tableModel.removeAt(index);
      tableModel.fireTableDataChanged();
    } // if
  }//GEN-LAST:event_onRemoveTag

  /**
   * Empties the custom-element table without asking for confirmation; the stored preferences
   * change only if OK then succeeds.
   */
  private void onRemoveAllTags(java.awt.event.ActionEvent evt)//GEN-FIRST:event_onRemoveAllTags
  {//GEN-HEADEREND:event_onRemoveAllTags
    tableModel.removeAll();
    tableModel.fireTableDataChanged();
  }//GEN-LAST:event_onRemoveAllTags

  /**
   * A double-click opens the editor for the selected row; the first click of the pair has already
   * selected that row.
   */
  private void onTableClick(java.awt.event.MouseEvent evt)//GEN-FIRST:event_onTableClick
  {//GEN-HEADEREND:event_onTableClick
    // onEditTag ignores its event argument, so passing null is enough.
    if (evt.getClickCount() == 2)
      onEditTag(null);
  }//GEN-LAST:event_onTableClick

  /**
   * Runs the nine per-tab select handlers in turn, passing the event through unchanged.
   */
  private void selectAllGroups(java.awt.event.ActionEvent evt)//GEN-FIRST:event_selectAllGroups
  {//GEN-HEADEREND:event_selectAllGroups
    selectAllPatient(evt);
    selectAllVisit(evt);
    selectAllStudy(evt);
    selectAllProcedure(evt);
    selectAllSeries(evt);
    selectAllImage(evt);
    selectAllResults(evt);
    selectAllInterp(evt);
    selectAllEquip(evt);
  }//GEN-LAST:event_selectAllGroups

  /**
   * Turns off every row in all nine tabs by running each per-tab deselect handler.
   */
  private void deselectAllGroups(java.awt.event.ActionEvent evt)//GEN-FIRST:event_deselectAllGroups
  {//GEN-HEADEREND:event_deselectAllGroups
    deselectAllPatient(evt);
    deselectAllVisit(evt);
    deselectAllStudy(evt);
    deselectAllProcedure(evt);
    deselectAllSeries(evt);
    deselectAllImage(evt);
    deselectAllResults(evt);
    deselectAllInterp(evt);
    deselectAllEquip(evt);
  }//GEN-LAST:event_deselectAllGroups

  /**
   * Clears the custom values of every row in all nine tabs by running each per-tab clear handler.
   */
  private void clearAllGroups(java.awt.event.ActionEvent evt)//GEN-FIRST:event_clearAllGroups
  {//GEN-HEADEREND:event_clearAllGroups
    clearPatientCustom(evt);
    clearVisitCustom(evt);
    clearStudyCustom(evt);
    clearProcedureCustom(evt);
    clearSeriesCustom(evt);
    clearImageCustom(evt);
    clearResultsCustom(evt);
    clearInterpCustom(evt);
    clearEquipCustom(evt);
  }//GEN-LAST:event_clearAllGroups


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JPanel optionsPanel;
    /**
     * Top-level tabs for standard elements, other elements and advanced settings, created as a
     * JideTabbedPane.
     */
    private JTabbedPane tabbedPane;
    private JCheckBox anonPrivateCheck;
    private JButton cancelButton;
    private JPanel dynFieldsPanel;
    private JButton equipClearButton;
    private JButton equipDeselectButton;
    private JButton equipSelectButton;
    private JLabel fileIndexLabel;
    /**
     * Text parsed by applySettings as the file index start.
     */
    private JTextField fileIndexField;
    private JCheckBox genNewSopCheck;
    private JCheckBox genNewSeriesCheck;
    private JCheckBox genNewStudyCheck;
    private JButton allClearButton;
    private JButton allDeselectButton;
    private JButton allSelectButton;
    private JLabel globalSeqLabel;
    /**
     * Text parsed by applySettings as the global sequence start; it is checked after the three
     * index fields.
     */
    private JTextField globalSeqField;
    private JButton imageClearButton;
    private JButton imageDeselectButton;
    private JButton imageSelectButton;
    private JButton interpClearButton2;
    private JButton interpDeselectButton2;
    private JButton interpSelectButton;
    private JButton okButton;
    private JButton otherAddButton;
    private JButton otherEditButton;
    private JLabel otherLabel;
    private JButton otherClearButton;
    private JButton otherRemoveButton;
    private JScrollPane otherScrollPane;
    /**
     * Shows tableModel; its selected row is what Edit, Remove and a double-click act on.
     */
    private JTable tagTable;
    private JPanel otherPanel;
    private JButton patientClearButton;
    private JButton patientDeselectButton2;
    private JLabel patientIndexLabel;
    /**
     * Text parsed first by applySettings, as the patient index start.
     */
    private JTextField patientIndexField;
    private JButton patientSelectButton;
    private JButton procClearButton;
    private JButton procDeselectButton;
    private JButton procSelectButton;
    private JButton resultsClearButton;
    private JButton resultsDeselectButton;
    private JButton resultsSelectButton;
    private JButton seriesClearButton;
    private JButton seriesDeselectButton;
    private JButton seriesSelectButton;
    private JPanel equipTab;
    private JPanel equipContent;
    private JScrollPane equipScrollPane;
    private JPanel equipFooter;
    private JPanel imageTab;
    private JPanel imageContent;
    private JScrollPane imageScrollPane;
    private JPanel imageFooter;
    private JPanel interpTab;
    private JPanel interpContent;
    private JScrollPane interpScrollPane;
    private JPanel interpFooter;
    private JPanel patientTab;
    /**
     * Holds only AnonymDataElementPanel rows, which the patient handlers rely on when they cast.
     */
    private JPanel patientContent;
    private JScrollPane patientScrollPane;
    private JPanel patientFooter;
    private JPanel procTab;
    /**
     * Holds the 25 procedure rows; the tag shown in the study tab has no row here.
     */
    private JPanel procContent;
    private JScrollPane procScrollPane;
    private JPanel procFooter;
    private JPanel resultsTab;
    private JPanel resultsContent;
    private JScrollPane resultsScrollPane;
    private JPanel resultsFooter;
    private JPanel seriesTab;
    private JPanel seriesContent;
    private JScrollPane seriesScrollPane;
    private JPanel seriesFooter;
    private JPanel studyTab;
    private JPanel studyContent;
    private JScrollPane studyScrollPane;
    private JPanel studyFooter;
    private JPanel visitTab;
    private JPanel visitContent;
    private JScrollPane visitScrollPane;
    private JPanel visitFooter;
    private JPanel allModulesPanel;
    /**
     * Nested tabs for the nine groups, placed on the left and created as a JideTabbedPane.
     */
    private JTabbedPane stdTabs;
    private JButton studyClearButton;
    private JButton studyDeselectButton;
    private JLabel studyIndexLabel;
    /**
     * Text parsed by applySettings as the study index start.
     */
    private JTextField studyIndexField;
    private JButton studySelectButton;
    private JButton visitClearButton;
    private JButton visitDeselectButton;
    private JButton visitSelectButton;
    private JLabel withinAllLabel;
    private JLabel equipLabel;
    private JLabel imageLabel;
    private JLabel interpLabel;
    private JLabel patientLabel;
    private JLabel procLabel;
    private JLabel resultsLabel;
    private JLabel seriesLabel;
    private JLabel studyLabel;
    private JLabel visitLabel;
    // End of variables declaration//GEN-END:variables

} // AnonymPrefsDialog
