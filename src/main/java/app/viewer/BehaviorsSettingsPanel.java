/*
 * Builds a settings page of a Swing dialog that edits viewer behaviour options kept in the
 * ViewerSettings singleton: study combine and close policies, mouse, scrolling, cine and series
 * split options, and the save-on-exit policy. The constructor builds nothing; markInitialized runs
 * buildUi, setupPopup and then loadSettings, which copies the stored values into the widgets. OK
 * and Apply call saveSettings once initialized, writing every widget back, and Cancel writes
 * nothing. Each of the four split criteria check boxes enables a rules button that toggles one
 * shared popup holding that criterion's rule panel, where each rule check box enables its text
 * field.
 */
package app.viewer;

import com.jidesoft.popup.JidePopup;

import it.drarivo.imageviewer.ImageViewer;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

/**
 * Suppresses the serial warning raised because this Serializable Swing subclass declares no
 * serialVersionUID. The initialized flag read by the Allowed methods is inherited from
 * SettingsPanel and is not declared here.
 */
@SuppressWarnings("serial")
public class BehaviorsSettingsPanel extends SettingsPanel{
	/**
	 * One popup instance is shared by all four rules buttons. Each show method swaps its content
	 * to the matching rule panel, so only one criterion's rules can be on screen at a time. It is
	 * created with the object but gets its layout and focus settings only in setupPopup.
	 */
	private JidePopup rulesPopup = new JidePopup();
	/**
	 * Mirrors isAutoSelectPanelOnMouseWheel and is the only widget in mouseWheelPanel.
	 */
	private JCheckBox autoSelPanelCheck;
	/**
	 * Mirrors isAutoStartPlayOnSeriesHang and is the only widget in cineLoopsPanel.
	 */
	private javax.swing.JCheckBox autoStartPlayCheck;
    /**
     * Sync scroll pair in syncScrollGroup. saveSettings writes true only when the enable radio is
     * selected, so every other state, including the disable radio, is stored as false.
     */
    private JRadioButton syncScrollDisableRadio;
    private JRadioButton syncScrollEnableRadio;
    /**
     * Titled box whose only content is autoStartPlayCheck.
     */
    private JPanel cineLoopsPanel;
    /**
     * Close policy trio in closeStudyGroup, stored as 3 for ask, 2 for keep and 1 for remove.
     */
    private JRadioButton closeAskRadio;
    /**
     * Lets at most one of the three close policy radios be selected at a time.
     */
    private javax.swing.ButtonGroup closeStudyGroup;
    private JRadioButton closeKeepRadio;
    /**
     * Explanatory label placed above the close radios, which sit 10 pixels further in.
     */
    private JLabel closeStudyLabel;
    private JRadioButton closeRemoveRadio;
    /**
     * Combine policy trio in studyCombineGroup2, stored as 1 for add, 2 for remove and 3 for ask.
     */
    private JRadioButton combineAddRadio;
    private javax.swing.JRadioButton combineAskRadio;
    private javax.swing.JRadioButton combineRemoveRadio;
    /**
     * Mirrors getBValueEnabled of the display markers settings and enables bValueRulesButton while
     * it is selected.
     */
    private javax.swing.JCheckBox diffBValueCheck;
    /**
     * Opens or closes rulesPopup showing bValueRulesPanel; it stays disabled until diffBValueCheck
     * is selected.
     */
    private javax.swing.JButton bValueRulesButton;
    /**
     * Each rule below is a check box plus the text field it enables. An unticked box stores an
     * empty string, and an empty stored string loads back as an unticked box with a disabled
     * field.
     */
    private javax.swing.JCheckBox bValueManufCheck;
    private javax.swing.JTextField bValueManufField;
    private javax.swing.JCheckBox bValueManufModelCheck;
    private javax.swing.JTextField bValueManufModelField;
    /**
     * Rule panel for the bValue criterion. It is shown only inside rulesPopup and never in this
     * page's own layout.
     */
    private javax.swing.JPanel bValueRulesPanel;
    private javax.swing.JCheckBox bValueDescrCheck;
    private javax.swing.JTextField bValueDescrField;
    /**
     * Mirrors getImageTypeEnabled and enables imageTypeRulesButton while selected.
     */
    private JCheckBox diffImageTypeCheck;
    /**
     * Toggles rulesPopup with imageTypeRulesPanel; it starts disabled and follows
     * diffImageTypeCheck.
     */
    private javax.swing.JButton imageTypeRulesButton;
    /**
     * Same box and field pairing as the bValue rules, stored through the ImageTypeUnless setters.
     */
    private javax.swing.JCheckBox imageTypeManufCheck;
    private javax.swing.JTextField imageTypeManufField;
    private javax.swing.JCheckBox imageTypeManufModelCheck;
    private javax.swing.JTextField imageTypeManufModelField;
    /**
     * Shown only inside rulesPopup, through showImageTypePopup.
     */
    private javax.swing.JPanel imageTypeRulesPanel;
    private javax.swing.JCheckBox imageTypeDescrCheck;
    private javax.swing.JTextField imageTypeDescrField;
    /**
     * Mirrors getTetrEnabled and drives the enabled state of tetrRulesButton.
     */
    private JCheckBox diffTetrCheck;
    private javax.swing.JButton tetrRulesButton;
    private javax.swing.JCheckBox tetrManufCheck;
    private javax.swing.JTextField tetrManufField;
    private javax.swing.JCheckBox tetrManufModelCheck;
    private javax.swing.JTextField tetrManufModelField;
    /**
     * tetr rule panel, shown only through showTetrPopup.
     */
    private javax.swing.JPanel tetrRulesPanel;
    private javax.swing.JCheckBox tetrDescrCheck;
    private javax.swing.JTextField tetrDescrField;
    /**
     * Mirrors getTempPosIdEnabled and drives the enabled state of tempPosRulesButton.
     */
    private javax.swing.JCheckBox diffTempPosCheck;
    private javax.swing.JButton tempPosRulesButton;
    private javax.swing.JCheckBox tempPosManufCheck;
    private javax.swing.JTextField tempPosManufField;
    private javax.swing.JCheckBox tempPosManufModelCheck;
    private javax.swing.JTextField tempPosManufModelField;
    /**
     * tempPos rule panel, shown only through showTempPosPopup.
     */
    private javax.swing.JPanel tempPosRulesPanel;
    private javax.swing.JCheckBox tempPosDescrCheck;
    private javax.swing.JTextField tempPosDescrField;
    /**
     * Holds the two frame scroll radios. The combine radios are in studyCombineGroup2.
     */
    private javax.swing.ButtonGroup studyCombineGroup;
    /**
     * Frame scroll pair. saveSettings writes true only for the overflow radio.
     */
    private JRadioButton frameScrollDontOverflowRadio;
    private JRadioButton frameScrollOverflowRadio;
    private JPanel frameScrollPanel;
    private JLabel frameScrollLabel;
    /**
     * Titled box whose only content is quickToolOnLongPressCheck.
     */
    private JPanel mouseButtonsPanel;
    /**
     * Titled box whose only content is autoSelPanelCheck.
     */
    private JPanel mouseWheelPanel;
    /**
     * Mirrors isQuickToolSelectionOnLongPress; no listener is attached to it.
     */
    private JCheckBox quickToolOnLongPressCheck;
    /**
     * Save-on-exit trio in saveOnExitGroup, stored through setDicomAnonymPolicy as 1 for save, 2
     * for don't save and 3 for ask.
     */
    private javax.swing.JRadioButton saveOnExitAskRadio;
    private javax.swing.ButtonGroup saveOnExitGroup;
    private javax.swing.JRadioButton saveOnExitDontSaveRadio;
    private javax.swing.JLabel saveOnExitLabel;
    private javax.swing.JRadioButton saveOnExitSaveRadio;
    private JPanel saveOnExitPanel;
    /**
     * Heading text above the four split criteria rows.
     */
    private javax.swing.JLabel seriesSplitLabel;
    private javax.swing.JPanel closeStudyPanel;
    /**
     * Holds the three combine policy radios, so selecting one deselects the others.
     */
    private javax.swing.ButtonGroup studyCombineGroup2;
    private javax.swing.JLabel studyCombLabel;
    /**
     * Titled box with studyCombLabel and the three combine radios indented beneath it.
     */
    private JPanel studyLoadPanel;
    /**
     * Holds the two sync scroll radios.
     */
    private javax.swing.ButtonGroup syncScrollGroup;
    private JPanel syncScrollPanel;
    private JLabel syncScrollLabel;
    /**
     * Holds the heading and four rows, each a criterion check box followed, after a fixed 18-pixel
     * gap, by its rules button.
     */
    private JPanel seriesSplitPanel;
	
	/**
	 * Only hands the viewer and dialog to SettingsPanel. No widget exists until markInitialized
	 * calls buildUi, so every widget field is null before then.
	 */
	public BehaviorsSettingsPanel(ImageViewer aViewer,SettingsDialog panelContext) {
		super(aViewer,panelContext);
	}
	
	/**
	 * Order matters here: loadSettings writes into widgets that buildUi creates, so running it
	 * first would throw a NullPointerException that loadSettings' own catch only prints.
	 * super.markInitialized runs last, after the widgets already hold the stored values.
	 */
	@Override
	public void markInitialized() {
		buildUi();
		setupPopup();
		loadSettings();
		super.markInitialized();
	}

	/**
	 * Configures the shared popup once. With a BorderLayout content pane, each rule panel added at
	 * CENTER fills the popup and follows it when the user resizes it.
	 */
	private void setupPopup() {
		// Lets the popup take keyboard focus so the rule text fields inside it can be typed into.
		rulesPopup.setFocusable(true);
        rulesPopup.setMovable(true);
        rulesPopup.getContentPane().setLayout(new BorderLayout());
	}
	
	/**
	 * Apply proceeds only if saving succeeds; saveSettings returns false after an exception, which
	 * blocks Apply. Without the initialized flag set, nothing is written and Apply is allowed.
	 */
	@Override
	public boolean isApplyAllowed() {
		if(initialized) return saveSettings();
		return true;
	}
	
	/**
	 * Cancel is never blocked. This panel writes nothing on Cancel, so edits made in its widgets
	 * since the last OK or Apply are not stored by it.
	 */
	@Override
	public boolean isCancelAllowed() {
		return true;
	}
	
	/**
	 * Same gate as isApplyAllowed: once initialized, OK writes the widgets back and is allowed
	 * only if saveSettings returns true.
	 */
	@Override
	public boolean isOkAllowed() {
		if(initialized) return saveSettings();
		return true;
	}
	
	/**
	 * Copies the stored values into the widgets. The try spans the whole method, so an exception
	 * part way through leaves the earlier widgets updated and the later ones in their previous
	 * state.
	 */
	private void loadSettings() {
		try{
			// 1 = add, 2 = remove, anything else = ask
			switch(ViewerSettings.getInstance().getCombineNewStudyPolicy()) {
			case 1:
				combineAddRadio.setSelected(true);
				break;
			case 2:
				combineRemoveRadio.setSelected(true);
				break;
			// Also covers 3, the value saveSettings writes for Ask, so Ask survives a save and
			// reload; any unknown stored number is shown as Ask too.
			default:
				combineAskRadio.setSelected(true);				
				break;
			}
			// 1 = remove, 2 = keep, anything else = ask
			switch(ViewerSettings.getInstance().getCloseStudyPolicy()) {
			case 1:
				closeRemoveRadio.setSelected(true);
				break;
			case 2:
				closeKeepRadio.setSelected(true);
				break;			
			// The 3 that saveSettings writes for Ask lands here, along with any other unmapped
			// value.
			default:
				closeAskRadio.setSelected(true);				
				break;
			}
			// The boolean maps onto the two radios of studyCombineGroup; selecting one in a
			// ButtonGroup deselects the other.
			if(ViewerSettings.getInstance().isFrameScrollOverflowToOtherSeries())
				frameScrollOverflowRadio.setSelected(true);
			else
				frameScrollDontOverflowRadio.setSelected(true);
			// These check boxes have no listeners attached, so they are set directly without the
			// detach and restore guard used further down.
			quickToolOnLongPressCheck.setSelected(ViewerSettings.getInstance().isQuickToolSelectionOnLongPress());
			autoSelPanelCheck.setSelected(ViewerSettings.getInstance().isAutoSelectPanelOnMouseWheel());
			// True selects the enable radio and false the disable radio; the getter name is used
			// as it stands.
			if(ViewerSettings.getInstance().isAutoSyncScrollEnabledByDefaultCtmr())
				syncScrollEnableRadio.setSelected(true);
			else
				syncScrollDisableRadio.setSelected(true);
			// Also listener-free, so it is set directly.
			autoStartPlayCheck.setSelected(ViewerSettings.getInstance().isAutoStartPlayOnSeriesHang());
			{
        		// Detaches the box's action listeners for the update and puts the same array back
        		// afterwards, so onDiffImageTypeToggled is not run by this load; the rules button
        		// is set right after from the same stored value.
        		ActionListener []listeners = SwingUtils.removeActionListeners(diffImageTypeCheck);
				diffImageTypeCheck.setSelected(ViewerSettings.getInstance().getDisplayMarkersSettings().getImageTypeEnabled());
				// Keeps the rules button in step with the box: while the criterion is off, its
				// rules cannot be opened.
				imageTypeRulesButton.setEnabled(ViewerSettings.getInstance().getDisplayMarkersSettings().getImageTypeEnabled());
        		// Restores the listeners removed above, so later user clicks toggle the rules
        		// button again.
        		SwingUtils.restoreActionListeners(diffImageTypeCheck, listeners);				
			}
			{
        		// Same detach, set, enable, restore pattern for the tetr criterion and
        		// tetrRulesButton.
        		ActionListener []listeners = SwingUtils.removeActionListeners(diffTetrCheck);				
				diffTetrCheck.setSelected(ViewerSettings.getInstance().getDisplayMarkersSettings().getTetrEnabled());
				tetrRulesButton.setEnabled(ViewerSettings.getInstance().getDisplayMarkersSettings().getTetrEnabled());
        		SwingUtils.restoreActionListeners(diffTetrCheck, listeners);				
			}
			{
        		// Same pattern for the tempPos criterion, read through getTempPosIdEnabled.
        		ActionListener []listeners = SwingUtils.removeActionListeners(diffTempPosCheck);				
				diffTempPosCheck.setSelected(ViewerSettings.getInstance().getDisplayMarkersSettings().getTempPosIdEnabled());
				tempPosRulesButton.setEnabled(ViewerSettings.getInstance().getDisplayMarkersSettings().getTempPosIdEnabled());
        		SwingUtils.restoreActionListeners(diffTempPosCheck, listeners);				
			}
			{
        		// Same pattern for the bValue criterion and bValueRulesButton.
        		ActionListener []listeners = SwingUtils.removeActionListeners(diffBValueCheck);				
				diffBValueCheck.setSelected(ViewerSettings.getInstance().getDisplayMarkersSettings().getBValueEnabled());
				bValueRulesButton.setEnabled(ViewerSettings.getInstance().getDisplayMarkersSettings().getBValueEnabled());
        		SwingUtils.restoreActionListeners(diffBValueCheck, listeners);				
			}
			{
        		// Each rule block reads one stored string. Empty means the rule is off, so the box
        		// is cleared and the field disabled and emptied; otherwise the box is ticked and
        		// the field enabled and filled. Example: a stored value of abc shows a ticked box
        		// beside an editable field holding abc.
        		ActionListener []listeners = SwingUtils.removeActionListeners(imageTypeDescrCheck);								
				if(ViewerSettings.getInstance().getDisplayMarkersSettings().getImageTypeUnlessSeriesDescrContains().isEmpty()) {
					imageTypeDescrCheck.setSelected(false);
					imageTypeDescrField.setEnabled(false);
					// Clearing the text drops anything left in the field from an earlier load or
					// edit, so the widget matches the stored empty value.
					imageTypeDescrField.setText("");
				}
				else {
					imageTypeDescrCheck.setSelected(true);
					imageTypeDescrField.setEnabled(true);
					imageTypeDescrField.setText(ViewerSettings.getInstance().getDisplayMarkersSettings().getImageTypeUnlessSeriesDescrContains());				
				}
        		// The listeners go back on only after box and field agree with each other.
        		SwingUtils.restoreActionListeners(imageTypeDescrCheck, listeners);								
			}
			{
        		// Same rule pattern for the image type manufacturer string.
        		ActionListener []listeners = SwingUtils.removeActionListeners(imageTypeManufCheck);								
				if(ViewerSettings.getInstance().getDisplayMarkersSettings().getImageTypeUnlessManufContains().isEmpty()) {
					imageTypeManufCheck.setSelected(false);
					imageTypeManufField.setEnabled(false);
					imageTypeManufField.setText("");
				}
				else {
					imageTypeManufCheck.setSelected(true);
					imageTypeManufField.setEnabled(true);
					imageTypeManufField.setText(ViewerSettings.getInstance().getDisplayMarkersSettings().getImageTypeUnlessManufContains());				
				}
        		SwingUtils.restoreActionListeners(imageTypeManufCheck, listeners);								
			}
			{
        		// Same rule pattern for the image type manufacturer model name string.
        		ActionListener []listeners = SwingUtils.removeActionListeners(imageTypeManufModelCheck);								
				if(ViewerSettings.getInstance().getDisplayMarkersSettings().getImageTypeUnlessManufModNameContains().isEmpty()) {
					imageTypeManufModelCheck.setSelected(false);
					imageTypeManufModelField.setEnabled(false);
					imageTypeManufModelField.setText("");
				}
				else {
					imageTypeManufModelCheck.setSelected(true);
					imageTypeManufModelField.setEnabled(true);
					imageTypeManufModelField.setText(ViewerSettings.getInstance().getDisplayMarkersSettings().getImageTypeUnlessManufModNameContains());				
				}
        		SwingUtils.restoreActionListeners(imageTypeManufModelCheck, listeners);								
			}
			{
        		// Same rule pattern for the tetr series description string.
        		ActionListener []listeners = SwingUtils.removeActionListeners(tetrDescrCheck);								
				if(ViewerSettings.getInstance().getDisplayMarkersSettings().getTetrUnlessSeriesDescrContains().isEmpty()) {
					tetrDescrCheck.setSelected(false);
					tetrDescrField.setEnabled(false);
					tetrDescrField.setText("");
				}
				else {
					tetrDescrCheck.setSelected(true);
					tetrDescrField.setEnabled(true);
					tetrDescrField.setText(ViewerSettings.getInstance().getDisplayMarkersSettings().getTetrUnlessSeriesDescrContains());				
				}
        		SwingUtils.restoreActionListeners(tetrDescrCheck, listeners);								
			}
			{
        		// Same rule pattern for the tetr manufacturer string.
        		ActionListener []listeners = SwingUtils.removeActionListeners(tetrManufCheck);								
				if(ViewerSettings.getInstance().getDisplayMarkersSettings().getTetrUnlessManufContains().isEmpty()) {
					tetrManufCheck.setSelected(false);
					tetrManufField.setEnabled(false);
					tetrManufField.setText("");
				}
				else {
					tetrManufCheck.setSelected(true);
					tetrManufField.setEnabled(true);
					tetrManufField.setText(ViewerSettings.getInstance().getDisplayMarkersSettings().getTetrUnlessManufContains());				
				}
        		SwingUtils.restoreActionListeners(tetrManufCheck, listeners);								
			}
			{
        		// Same rule pattern for the tetr manufacturer model name string.
        		ActionListener []listeners = SwingUtils.removeActionListeners(tetrManufModelCheck);								
				if(ViewerSettings.getInstance().getDisplayMarkersSettings().getTetrUnlessManufModNameContains().isEmpty()) {
					tetrManufModelCheck.setSelected(false);
					tetrManufModelField.setEnabled(false);
					tetrManufModelField.setText("");
				}
				else {
					tetrManufModelCheck.setSelected(true);
					tetrManufModelField.setEnabled(true);
					tetrManufModelField.setText(ViewerSettings.getInstance().getDisplayMarkersSettings().getTetrUnlessManufModNameContains());				
				}
        		SwingUtils.restoreActionListeners(tetrManufModelCheck, listeners);								
			}
			{
        		// Same rule pattern for the tempPos series description string.
        		ActionListener []listeners = SwingUtils.removeActionListeners(tempPosDescrCheck);								
				if(ViewerSettings.getInstance().getDisplayMarkersSettings().getTempPosIdUnlessSeriesDescrContains().isEmpty()) {
					tempPosDescrCheck.setSelected(false);
					tempPosDescrField.setEnabled(false);
					tempPosDescrField.setText("");
				}
				else {
					tempPosDescrCheck.setSelected(true);
					tempPosDescrField.setEnabled(true);
					tempPosDescrField.setText(ViewerSettings.getInstance().getDisplayMarkersSettings().getTempPosIdUnlessSeriesDescrContains());				
				}
        		SwingUtils.restoreActionListeners(tempPosDescrCheck, listeners);								
			}
			{
        		// Same rule pattern for the tempPos manufacturer string.
        		ActionListener []listeners = SwingUtils.removeActionListeners(tempPosManufCheck);								
				if(ViewerSettings.getInstance().getDisplayMarkersSettings().getTempPosIdUnlessManufContains().isEmpty()) {
					tempPosManufCheck.setSelected(false);
					tempPosManufField.setEnabled(false);
					tempPosManufField.setText("");
				}
				else {
					tempPosManufCheck.setSelected(true);
					tempPosManufField.setEnabled(true);
					tempPosManufField.setText(ViewerSettings.getInstance().getDisplayMarkersSettings().getTempPosIdUnlessManufContains());				
				}
        		SwingUtils.restoreActionListeners(tempPosManufCheck, listeners);								
			}
			{
        		// Same rule pattern for the tempPos manufacturer model name string.
        		ActionListener []listeners = SwingUtils.removeActionListeners(tempPosManufModelCheck);								
				if(ViewerSettings.getInstance().getDisplayMarkersSettings().getTempPosIdUnlessManufModNameContains().isEmpty()) {
					tempPosManufModelCheck.setSelected(false);
					tempPosManufModelField.setEnabled(false);
					tempPosManufModelField.setText("");
				}
				else {
					tempPosManufModelCheck.setSelected(true);
					tempPosManufModelField.setEnabled(true);
					tempPosManufModelField.setText(ViewerSettings.getInstance().getDisplayMarkersSettings().getTempPosIdUnlessManufModNameContains());				
				}
        		SwingUtils.restoreActionListeners(tempPosManufModelCheck, listeners);								
			}
			{
        		// Same rule pattern for the bValue series description string.
        		ActionListener []listeners = SwingUtils.removeActionListeners(bValueDescrCheck);								
				if(ViewerSettings.getInstance().getDisplayMarkersSettings().getBValueUnlessSeriesDescrContains().isEmpty()) {
					bValueDescrCheck.setSelected(false);
					bValueDescrField.setEnabled(false);
					bValueDescrField.setText("");
				}
				else {
					bValueDescrCheck.setSelected(true);
					bValueDescrField.setEnabled(true);
					bValueDescrField.setText(ViewerSettings.getInstance().getDisplayMarkersSettings().getBValueUnlessSeriesDescrContains());				
				}
        		SwingUtils.restoreActionListeners(bValueDescrCheck, listeners);								
			}
			{
        		// Same rule pattern for the bValue manufacturer string.
        		ActionListener []listeners = SwingUtils.removeActionListeners(bValueManufCheck);								
				if(ViewerSettings.getInstance().getDisplayMarkersSettings().getBValueUnlessManufContains().isEmpty()) {
					bValueManufCheck.setSelected(false);
					bValueManufField.setEnabled(false);
					bValueManufField.setText("");
				}
				else {
					bValueManufCheck.setSelected(true);
					bValueManufField.setEnabled(true);
					bValueManufField.setText(ViewerSettings.getInstance().getDisplayMarkersSettings().getBValueUnlessManufContains());				
				}
        		SwingUtils.restoreActionListeners(bValueManufCheck, listeners);								
			}
			{
        		// Same rule pattern for the bValue manufacturer model name string.
        		ActionListener []listeners = SwingUtils.removeActionListeners(bValueManufModelCheck);								
				if(ViewerSettings.getInstance().getDisplayMarkersSettings().getBValueUnlessManufModNameContains().isEmpty()) {
					bValueManufModelCheck.setSelected(false);
					bValueManufModelField.setEnabled(false);
					bValueManufModelField.setText("");
				}
				else {
					bValueManufModelCheck.setSelected(true);
					bValueManufModelField.setEnabled(true);
					bValueManufModelField.setText(ViewerSettings.getInstance().getDisplayMarkersSettings().getBValueUnlessManufModNameContains());				
				}
        		SwingUtils.restoreActionListeners(bValueManufModelCheck, listeners);								
			}
			// 1 = save, 2 = don't save, anything else = ask
			switch(ViewerSettings.getInstance().getDicomAnonymPolicy()) {
			case 1:
				saveOnExitSaveRadio.setSelected(true);
				break;
			case 2:
				saveOnExitDontSaveRadio.setSelected(true);				
				break;
			// Covers 3, which saveSettings writes for Ask, and any other stored value.
			default:
				saveOnExitAskRadio.setSelected(true);												
				break;
			}
		}
		catch(Exception e) {
			// The failure is only printed; markInitialized goes on and the page is marked
			// initialized with whatever the widgets hold.
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes the widget state back to ViewerSettings. The result is true when every write completes.
	 * If any exception is thrown, it is printed and the result is false, and the writes made
	 * before the failure stay in effect.
	 */
	private boolean saveSettings() {
		try{
			// The else-if chain writes one of the numbers loadSettings reads back: ask 3, remove
			// 2, add 1. If no radio of the group were selected, nothing would be written and the
			// stored policy would stay as it was; loadSettings selects one radio in each group.
			if(combineAskRadio.isSelected()) {
				ViewerSettings.getInstance().setCombineNewStudyPolicy(3);
			}
			else 
			if(combineRemoveRadio.isSelected()) {
				ViewerSettings.getInstance().setCombineNewStudyPolicy(2);
			}
			else 
			if(combineAddRadio.isSelected()) {
				ViewerSettings.getInstance().setCombineNewStudyPolicy(1);
			}
			// Close policy chain: ask 3, keep 2, remove 1, matching the cases in loadSettings.
			if(closeAskRadio.isSelected()) {
				ViewerSettings.getInstance().setCloseStudyPolicy(3);
			}
			else 
			if(closeKeepRadio.isSelected()) {
				ViewerSettings.getInstance().setCloseStudyPolicy(2);
			}
			else 
			if(closeRemoveRadio.isSelected()) {
				ViewerSettings.getInstance().setCloseStudyPolicy(1);
			}
			// Both branches write, so the stored boolean is true exactly when the overflow radio
			// is selected.
			if(frameScrollOverflowRadio.isSelected()) {
				ViewerSettings.getInstance().setFrameScrollOverflowToOtherSeries(true);
			}
			else {
				ViewerSettings.getInstance().setFrameScrollOverflowToOtherSeries(false);
			}
			// Plain check boxes are copied straight to their setters.
			ViewerSettings.getInstance().setQuickToolSelectionOnLongPress(quickToolOnLongPressCheck.isSelected());
			ViewerSettings.getInstance().setAutoSelectPanelOnMouseWheel(autoSelPanelCheck.isSelected());
			// The enable radio gives true; any other state, including the disable radio, gives
			// false.
			if(syncScrollEnableRadio.isSelected()) {
				ViewerSettings.getInstance().setAutoSyncScrollEnabledByDefaultCtmr(true);
			}
			else {
				ViewerSettings.getInstance().setAutoSyncScrollEnabledByDefaultCtmr(false);
			}
			// Written from the cine loops box, like the other plain check boxes.
			ViewerSettings.getInstance().setAutoStartPlayOnSeriesHang(autoStartPlayCheck.isSelected());
			// The four criteria flags are saved independently of their rules, so an unticked
			// criterion still keeps the rule strings written below.
			ViewerSettings.getInstance().getDisplayMarkersSettings().setImageTypeEnabled(diffImageTypeCheck.isSelected());
			ViewerSettings.getInstance().getDisplayMarkersSettings().setTetrEnabled(diffTetrCheck.isSelected());
			ViewerSettings.getInstance().getDisplayMarkersSettings().setTempPosIdEnabled(diffTempPosCheck.isSelected());
			ViewerSettings.getInstance().getDisplayMarkersSettings().setBValueEnabled(diffBValueCheck.isSelected());
			// Each rule saves the field text only while its box is ticked, otherwise an empty
			// string. The text is stored untrimmed: a ticked box with an empty field saves an
			// empty string and reloads unticked, while a single space is saved as is and reloads
			// ticked.
			if(imageTypeDescrCheck.isSelected())
				ViewerSettings.getInstance().getDisplayMarkersSettings().setImageTypeUnlessSeriesDescrContains(imageTypeDescrField.getText());
			else
				ViewerSettings.getInstance().getDisplayMarkersSettings().setImageTypeUnlessSeriesDescrContains("");
			if(imageTypeManufCheck.isSelected())
				ViewerSettings.getInstance().getDisplayMarkersSettings().setImageTypeUnlessManufContains(imageTypeManufField.getText());
			else
				ViewerSettings.getInstance().getDisplayMarkersSettings().setImageTypeUnlessManufContains("");
			if(imageTypeManufModelCheck.isSelected())
				ViewerSettings.getInstance().getDisplayMarkersSettings().setImageTypeUnlessManufModNameContains(imageTypeManufModelField.getText());
			else
				ViewerSettings.getInstance().getDisplayMarkersSettings().setImageTypeUnlessManufModNameContains("");
			// tetr rules follow the same ticked-text, unticked-empty rule.
			if(tetrDescrCheck.isSelected())
				ViewerSettings.getInstance().getDisplayMarkersSettings().setTetrUnlessSeriesDescrContains(tetrDescrField.getText());
			else
				ViewerSettings.getInstance().getDisplayMarkersSettings().setTetrUnlessSeriesDescrContains("");
			if(tetrManufCheck.isSelected())
				ViewerSettings.getInstance().getDisplayMarkersSettings().setTetrUnlessManufContains(tetrManufField.getText());
			else
				ViewerSettings.getInstance().getDisplayMarkersSettings().setTetrUnlessManufContains("");
			if(tetrManufModelCheck.isSelected())
				ViewerSettings.getInstance().getDisplayMarkersSettings().setTetrUnlessManufModNameContains(tetrManufModelField.getText());
			else
				ViewerSettings.getInstance().getDisplayMarkersSettings().setTetrUnlessManufModNameContains("");
			// tempPos rules follow the same ticked-text, unticked-empty rule.
			if(tempPosDescrCheck.isSelected())
				ViewerSettings.getInstance().getDisplayMarkersSettings().setTempPosIdUnlessSeriesDescrContains(tempPosDescrField.getText());
			else
				ViewerSettings.getInstance().getDisplayMarkersSettings().setTempPosIdUnlessSeriesDescrContains("");
			if(tempPosManufCheck.isSelected())
				ViewerSettings.getInstance().getDisplayMarkersSettings().setTempPosIdUnlessManufContains(tempPosManufField.getText());
			else
				ViewerSettings.getInstance().getDisplayMarkersSettings().setTempPosIdUnlessManufContains("");
			if(tempPosManufModelCheck.isSelected())
				ViewerSettings.getInstance().getDisplayMarkersSettings().setTempPosIdUnlessManufModNameContains(tempPosManufModelField.getText());
			else
				ViewerSettings.getInstance().getDisplayMarkersSettings().setTempPosIdUnlessManufModNameContains("");

			// bValue rules follow the same ticked-text, unticked-empty rule.
			if(bValueDescrCheck.isSelected())
				ViewerSettings.getInstance().getDisplayMarkersSettings().setBValueUnlessSeriesDescrContains(bValueDescrField.getText());
			else
				ViewerSettings.getInstance().getDisplayMarkersSettings().setBValueUnlessSeriesDescrContains("");
			if(bValueManufCheck.isSelected())
				ViewerSettings.getInstance().getDisplayMarkersSettings().setBValueUnlessManufContains(bValueManufField.getText());
			else
				ViewerSettings.getInstance().getDisplayMarkersSettings().setBValueUnlessManufContains("");
			if(bValueManufModelCheck.isSelected())
				ViewerSettings.getInstance().getDisplayMarkersSettings().setBValueUnlessManufModNameContains(bValueManufModelField.getText());
			else
				ViewerSettings.getInstance().getDisplayMarkersSettings().setBValueUnlessManufModNameContains("");
			
			// Save-on-exit chain: ask 3, save 1, don't save 2, matching the switch in
			// loadSettings.
			if(saveOnExitAskRadio.isSelected()) {
				ViewerSettings.getInstance().setDicomAnonymPolicy(3);
			}
			else 
			if(saveOnExitSaveRadio.isSelected()) {
				ViewerSettings.getInstance().setDicomAnonymPolicy(1);
			}
			else 
			if(saveOnExitDontSaveRadio.isSelected()) {
				ViewerSettings.getInstance().setDicomAnonymPolicy(2);
			}
			// Reached only when every write above completed.
			return true;
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Creates every widget, gives each its text and listeners, lays out the four rule panels and
	 * the nine titled boxes, and finally lays out this page. All visible text comes from
	 * Messages.getPrimaryLogger().getString with a resource key. It is called from markInitialized
	 * before setupPopup and loadSettings.
	 */
	private void buildUi(){
    	// Button groups are created first so the radios can be added to them further down.
    	studyCombineGroup2 = new javax.swing.ButtonGroup();
        closeStudyGroup = new javax.swing.ButtonGroup();
        saveOnExitGroup = new javax.swing.ButtonGroup();
        syncScrollGroup = new javax.swing.ButtonGroup();
        studyCombineGroup = new javax.swing.ButtonGroup();
        // Rule panels and their widgets. These panels are not placed in this page's layout and
        // appear only inside rulesPopup.
        imageTypeRulesPanel = new javax.swing.JPanel();
        imageTypeDescrCheck = new javax.swing.JCheckBox();
        imageTypeDescrField = new javax.swing.JTextField();
        imageTypeManufCheck = new javax.swing.JCheckBox();
        imageTypeManufModelCheck = new javax.swing.JCheckBox();
        imageTypeManufField = new javax.swing.JTextField();
        imageTypeManufModelField = new javax.swing.JTextField();
        tetrRulesPanel = new javax.swing.JPanel();
        tetrDescrCheck = new javax.swing.JCheckBox();
        tetrDescrField = new javax.swing.JTextField();
        tetrManufCheck = new javax.swing.JCheckBox();
        tetrManufModelCheck = new javax.swing.JCheckBox();
        tetrManufField = new javax.swing.JTextField();
        tetrManufModelField = new javax.swing.JTextField();
        tempPosRulesPanel = new javax.swing.JPanel();
        tempPosDescrCheck = new javax.swing.JCheckBox();
        tempPosDescrField = new javax.swing.JTextField();
        tempPosManufCheck = new javax.swing.JCheckBox();
        tempPosManufModelCheck = new javax.swing.JCheckBox();
        tempPosManufField = new javax.swing.JTextField();
        tempPosManufModelField = new javax.swing.JTextField();
        bValueRulesPanel = new javax.swing.JPanel();
        bValueDescrCheck = new javax.swing.JCheckBox();
        bValueDescrField = new javax.swing.JTextField();
        bValueManufCheck = new javax.swing.JCheckBox();
        bValueManufModelCheck = new javax.swing.JCheckBox();
        bValueManufField = new javax.swing.JTextField();
        bValueManufModelField = new javax.swing.JTextField();
        // Titled boxes of the main page, created here and filled further down.
        studyLoadPanel = new javax.swing.JPanel();
        studyCombLabel = new javax.swing.JLabel();
        combineRemoveRadio = new javax.swing.JRadioButton();
        combineAskRadio = new javax.swing.JRadioButton();
        combineAddRadio = new javax.swing.JRadioButton();
        closeStudyPanel = new javax.swing.JPanel();
        closeStudyLabel = new javax.swing.JLabel();
        closeKeepRadio = new javax.swing.JRadioButton();
        closeAskRadio = new javax.swing.JRadioButton();
        closeRemoveRadio = new javax.swing.JRadioButton();
        saveOnExitPanel = new javax.swing.JPanel();
        saveOnExitLabel = new javax.swing.JLabel();
        saveOnExitSaveRadio = new javax.swing.JRadioButton();
        saveOnExitAskRadio = new javax.swing.JRadioButton();
        saveOnExitDontSaveRadio = new javax.swing.JRadioButton();
        syncScrollPanel = new javax.swing.JPanel();
        syncScrollLabel = new javax.swing.JLabel();
        syncScrollEnableRadio = new javax.swing.JRadioButton();
        syncScrollDisableRadio = new javax.swing.JRadioButton();
        frameScrollPanel = new javax.swing.JPanel();
        frameScrollLabel = new javax.swing.JLabel();
        frameScrollDontOverflowRadio = new javax.swing.JRadioButton();
        frameScrollOverflowRadio = new javax.swing.JRadioButton();
        cineLoopsPanel = new javax.swing.JPanel();
        autoStartPlayCheck = new javax.swing.JCheckBox();
        seriesSplitPanel = new javax.swing.JPanel();
        seriesSplitLabel = new javax.swing.JLabel();
        // Criteria check boxes and their rules buttons, all placed in seriesSplitPanel.
        diffImageTypeCheck = new javax.swing.JCheckBox();
        diffTetrCheck = new javax.swing.JCheckBox();
        diffTempPosCheck = new javax.swing.JCheckBox();
        diffBValueCheck = new javax.swing.JCheckBox();
        imageTypeRulesButton = new javax.swing.JButton();
        tetrRulesButton = new javax.swing.JButton();
        tempPosRulesButton = new javax.swing.JButton();
        bValueRulesButton = new javax.swing.JButton();
        mouseWheelPanel = new javax.swing.JPanel();
        autoSelPanelCheck = new javax.swing.JCheckBox();
        mouseButtonsPanel = new javax.swing.JPanel();
        quickToolOnLongPressCheck = new javax.swing.JCheckBox();

        // All four rule panels share this heading key.
        imageTypeRulesPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(Messages.getPrimaryLogger().getString("dispSettings.splitSeriesUnlessRulesHeading")));

        // The listener only enables or disables the matching field; nothing reaches ViewerSettings
        // until saveSettings runs.
        imageTypeDescrCheck.setText(Messages.getPrimaryLogger().getString("dispSettings.unlessSeDescrContains"));
        imageTypeDescrCheck.addActionListener(
        		new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						onImageTypeDescrToggled(e);
					}
        		}
        );

        // Fields start disabled; loadSettings enables any whose stored rule is non-empty.
        imageTypeDescrField.setEnabled(false);

        // Manufacturer rule box, wired like the description box above it to its own field.
        imageTypeManufCheck.setText(Messages.getPrimaryLogger().getString("dispSettings.unlessManufContains"));
        imageTypeManufCheck.addActionListener(
        		new ActionListener() {
        			public void actionPerformed(ActionEvent e) {
        				onImageTypeManufToggled(e);
        			}
        		}
        );

        imageTypeManufModelCheck.setText(Messages.getPrimaryLogger().getString("dispSettings.unlessManufModelNameContains"));
        imageTypeManufModelCheck.addActionListener(
        		new ActionListener() {
        			public void actionPerformed(ActionEvent e) {
        				onImageTypeManufModelToggled(e);
        			}
        		}
        );

        imageTypeManufField.setEnabled(false);

        imageTypeManufModelField.setEnabled(false);

        // Each rule panel uses this same GroupLayout form: three rows of check box plus field,
        // framed by container gaps.
        javax.swing.GroupLayout imageTypeRulesPanelLayout = new javax.swing.GroupLayout(imageTypeRulesPanel);
        imageTypeRulesPanel.setLayout(imageTypeRulesPanelLayout);
        // Each row runs check box, related gap, field. The two manufacturer fields prefer 303
        // pixels and may grow to Short.MAX_VALUE, so they stretch when the popup is widened; the
        // description field uses its own size limits.
        imageTypeRulesPanelLayout.setHorizontalGroup(
            imageTypeRulesPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(imageTypeRulesPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(imageTypeRulesPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(imageTypeRulesPanelLayout.createSequentialGroup()
                        .addComponent(imageTypeDescrCheck)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(imageTypeDescrField))
                    .addGroup(imageTypeRulesPanelLayout.createSequentialGroup()
                        .addComponent(imageTypeManufModelCheck)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(imageTypeManufModelField, javax.swing.GroupLayout.DEFAULT_SIZE, 303, Short.MAX_VALUE))
                    .addGroup(imageTypeRulesPanelLayout.createSequentialGroup()
                        .addComponent(imageTypeManufCheck)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(imageTypeManufField, javax.swing.GroupLayout.DEFAULT_SIZE, 303, Short.MAX_VALUE)))
                .addContainerGap())
        );
       // Gives the three boxes one common width, that of the widest, so the three fields start at
       // the same x.
       imageTypeRulesPanelLayout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {imageTypeManufCheck, imageTypeManufModelCheck, imageTypeDescrCheck});

        // The vertical group fixes the row order on screen as description, manufacturer,
        // manufacturer model, whatever the order in the horizontal group. BASELINE lines up each
        // box's text with its field's text.
        imageTypeRulesPanelLayout.setVerticalGroup(
            imageTypeRulesPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(imageTypeRulesPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(imageTypeRulesPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(imageTypeDescrCheck)
                    .addComponent(imageTypeDescrField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(imageTypeRulesPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(imageTypeManufCheck)
                    .addComponent(imageTypeManufField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(imageTypeRulesPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(imageTypeManufModelCheck)
                    .addComponent(imageTypeManufModelField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // tetr rule panel, built like the image type one with its own widgets.
        tetrRulesPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(Messages.getPrimaryLogger().getString("dispSettings.splitSeriesUnlessRulesHeading")));

        tetrDescrCheck.setText(Messages.getPrimaryLogger().getString("dispSettings.unlessSeDescrContains"));
        // The listener enables or disables tetrDescrField only.
        tetrDescrCheck.addActionListener(
        		new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						onTetrDescrToggled(e);
					}
				}
        );

        tetrDescrField.setEnabled(false);

        tetrManufCheck.setText(Messages.getPrimaryLogger().getString("dispSettings.unlessManufContains"));
        tetrManufCheck.addActionListener(
        		new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						onTetrManufToggled(e);
					}
				}
        );
        tetrManufModelCheck.setText(Messages.getPrimaryLogger().getString("dispSettings.unlessManufModelNameContains"));
        tetrManufModelCheck.addActionListener(
        		new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						onTetrManufModelToggled(e);
					}        
				}
        );
        tetrManufField.setEnabled(false);

        tetrManufModelField.setEnabled(false);

        // Same three-row layout as imageTypeRulesPanel.
        javax.swing.GroupLayout tetrRulesPanelLayout = new javax.swing.GroupLayout(tetrRulesPanel);
        tetrRulesPanel.setLayout(tetrRulesPanelLayout);
        tetrRulesPanelLayout.setHorizontalGroup(
            tetrRulesPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(tetrRulesPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(tetrRulesPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(tetrRulesPanelLayout.createSequentialGroup()
                        .addComponent(tetrDescrCheck)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(tetrDescrField))
                    .addGroup(tetrRulesPanelLayout.createSequentialGroup()
                        .addComponent(tetrManufModelCheck)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(tetrManufModelField, javax.swing.GroupLayout.DEFAULT_SIZE, 303, Short.MAX_VALUE))
                    .addGroup(tetrRulesPanelLayout.createSequentialGroup()
                        .addComponent(tetrManufCheck)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(tetrManufField, javax.swing.GroupLayout.DEFAULT_SIZE, 303, Short.MAX_VALUE)))
                .addContainerGap())
        );
        // Equal-width boxes so the tetr fields line up in one column.
        tetrRulesPanelLayout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {tetrManufCheck, tetrManufModelCheck, tetrDescrCheck});

        // Rows top to bottom: description, manufacturer, manufacturer model.
        tetrRulesPanelLayout.setVerticalGroup(
            tetrRulesPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(tetrRulesPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(tetrRulesPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(tetrDescrCheck)
                    .addComponent(tetrDescrField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(tetrRulesPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(tetrManufCheck)
                    .addComponent(tetrManufField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(tetrRulesPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(tetrManufModelCheck)
                    .addComponent(tetrManufModelField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // tempPos rule panel, same structure with its own widgets.
        tempPosRulesPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(Messages.getPrimaryLogger().getString("dispSettings.splitSeriesUnlessRulesHeading")));

        tempPosDescrCheck.setText(Messages.getPrimaryLogger().getString("dispSettings.unlessSeDescrContains"));
        tempPosDescrCheck.addActionListener(
        		new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						onTempPosDescrToggled(e);
					}
				}
        );        
        tempPosDescrField.setEnabled(false);

        tempPosManufCheck.setText(Messages.getPrimaryLogger().getString("dispSettings.unlessManufContains"));
        tempPosManufCheck.addActionListener(
        		new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						onTempPosManufToggled(e);
					}
				}
        );        
        tempPosManufModelCheck.setText(Messages.getPrimaryLogger().getString("dispSettings.unlessManufModelNameContains"));
        tempPosManufModelCheck.addActionListener(
        		new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						onTempPosManufModelToggled(e);
					}
				}
        );
        
        tempPosManufField.setEnabled(false);

        tempPosManufModelField.setEnabled(false);

        // Same three-row layout as imageTypeRulesPanel.
        javax.swing.GroupLayout tempPosRulesPanelLayout = new javax.swing.GroupLayout(tempPosRulesPanel);
        tempPosRulesPanel.setLayout(tempPosRulesPanelLayout);
        tempPosRulesPanelLayout.setHorizontalGroup(
            tempPosRulesPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(tempPosRulesPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(tempPosRulesPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(tempPosRulesPanelLayout.createSequentialGroup()
                        .addComponent(tempPosDescrCheck)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(tempPosDescrField))
                    .addGroup(tempPosRulesPanelLayout.createSequentialGroup()
                        .addComponent(tempPosManufModelCheck)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(tempPosManufModelField, javax.swing.GroupLayout.DEFAULT_SIZE, 303, Short.MAX_VALUE))
                    .addGroup(tempPosRulesPanelLayout.createSequentialGroup()
                        .addComponent(tempPosManufCheck)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(tempPosManufField, javax.swing.GroupLayout.DEFAULT_SIZE, 303, Short.MAX_VALUE)))
                .addContainerGap())
        );
        // Equal-width boxes so the tempPos fields line up in one column.
        tempPosRulesPanelLayout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {tempPosManufCheck, tempPosManufModelCheck, tempPosDescrCheck});

        // Rows top to bottom: description, manufacturer, manufacturer model.
        tempPosRulesPanelLayout.setVerticalGroup(
            tempPosRulesPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(tempPosRulesPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(tempPosRulesPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(tempPosDescrCheck)
                    .addComponent(tempPosDescrField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(tempPosRulesPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(tempPosManufCheck)
                    .addComponent(tempPosManufField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(tempPosRulesPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(tempPosManufModelCheck)
                    .addComponent(tempPosManufModelField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // bValue rule panel, same structure with its own widgets.
        bValueRulesPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(Messages.getPrimaryLogger().getString("dispSettings.splitSeriesUnlessRulesHeading")));

        bValueDescrCheck.setText(Messages.getPrimaryLogger().getString("dispSettings.unlessSeDescrContains"));
        bValueDescrCheck.addActionListener(
        		new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						onBValueDescrToggled(e);
					}
				}
        );
        
        bValueDescrField.setEnabled(false);

        bValueManufCheck.setText(Messages.getPrimaryLogger().getString("dispSettings.unlessManufContains"));
        bValueManufCheck.addActionListener(
        		new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						onBValueManufToggled(e);
					}
				}
        );
        bValueManufModelCheck.setText(Messages.getPrimaryLogger().getString("dispSettings.unlessManufModelNameContains"));
        bValueManufModelCheck.addActionListener(
        		new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						onBValueManufModelToggled(e);
					}
				}
        );        
        bValueManufField.setEnabled(false);

        bValueManufModelField.setEnabled(false);

        // Same three-row layout as imageTypeRulesPanel.
        javax.swing.GroupLayout bValueRulesPanelLayout = new javax.swing.GroupLayout(bValueRulesPanel);
        bValueRulesPanel.setLayout(bValueRulesPanelLayout);
        bValueRulesPanelLayout.setHorizontalGroup(
            bValueRulesPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(bValueRulesPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(bValueRulesPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(bValueRulesPanelLayout.createSequentialGroup()
                        .addComponent(bValueDescrCheck)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(bValueDescrField))
                    .addGroup(bValueRulesPanelLayout.createSequentialGroup()
                        .addComponent(bValueManufModelCheck)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(bValueManufModelField, javax.swing.GroupLayout.DEFAULT_SIZE, 303, Short.MAX_VALUE))
                    .addGroup(bValueRulesPanelLayout.createSequentialGroup()
                        .addComponent(bValueManufCheck)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(bValueManufField, javax.swing.GroupLayout.DEFAULT_SIZE, 303, Short.MAX_VALUE)))
                .addContainerGap())
        );
        // Equal-width boxes so the bValue fields line up in one column.
        bValueRulesPanelLayout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {bValueManufCheck, bValueManufModelCheck, bValueDescrCheck});

        // Rows top to bottom: description, manufacturer, manufacturer model.
        bValueRulesPanelLayout.setVerticalGroup(
            bValueRulesPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(bValueRulesPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(bValueRulesPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(bValueDescrCheck)
                    .addComponent(bValueDescrField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(bValueRulesPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(bValueManufCheck)
                    .addComponent(bValueManufField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(bValueRulesPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(bValueManufModelCheck)
                    .addComponent(bValueManufModelField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Study load box: a label with the three combine radios indented below it.
        studyLoadPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(Messages.getPrimaryLogger().getString("loadSettingsFrame.studyLoadCaption")));

        studyCombLabel.setText(Messages.getPrimaryLogger().getString("loadSettingsFrame.studyCombPolicy"));

        // Adding each radio to studyCombineGroup2 makes selecting one deselect the others.
        studyCombineGroup2.add(combineRemoveRadio);
        combineRemoveRadio.setText(Messages.getPrimaryLogger().getString("loadSettingsFrame.studyCombPolicyRem"));

        studyCombineGroup2.add(combineAskRadio);
        // The key msg.askUser is shared by the ask radios of the combine, close and save-on-exit
        // groups.
        combineAskRadio.setText(Messages.getPrimaryLogger().getString("msg.askUser"));

        studyCombineGroup2.add(combineAddRadio);
        combineAddRadio.setText(Messages.getPrimaryLogger().getString("loadSettingsFrame.studyCombPolicyAdd"));

        javax.swing.GroupLayout studyLoadPanelLayout = new javax.swing.GroupLayout(studyLoadPanel);
        studyLoadPanel.setLayout(studyLoadPanelLayout);
        // Radios are indented by a fixed 10-pixel gap under the label; the trailing gap may grow
        // to Short.MAX_VALUE, so the content stays at the left when the box widens.
        studyLoadPanelLayout.setHorizontalGroup(
            studyLoadPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(studyLoadPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(studyLoadPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(studyCombLabel)
                    .addGroup(studyLoadPanelLayout.createSequentialGroup()
                        .addGap(10, 10, 10)
                        .addGroup(studyLoadPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(combineRemoveRadio)
                            .addComponent(combineAskRadio)
                            .addComponent(combineAddRadio))))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // Vertical order is ask, remove, add, unlike the order in which the radios are created and
        // grouped.
        studyLoadPanelLayout.setVerticalGroup(
            studyLoadPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(studyLoadPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(studyCombLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(combineAskRadio)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(combineRemoveRadio)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(combineAddRadio)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Close study box, in the same label-over-radios form.
        closeStudyPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(Messages.getPrimaryLogger().getString("closeStudy.policyShortDescr")));

        closeStudyLabel.setText(Messages.getPrimaryLogger().getString("closeStudy.policyDescr"));

        // closeStudyGroup makes the three close radios exclusive.
        closeStudyGroup.add(closeKeepRadio);
        closeKeepRadio.setText(Messages.getPrimaryLogger().getString("closeStudy.keepInMemory"));

        closeStudyGroup.add(closeAskRadio);
        closeAskRadio.setText(Messages.getPrimaryLogger().getString("msg.askUser"));

        closeStudyGroup.add(closeRemoveRadio);
        closeRemoveRadio.setText(Messages.getPrimaryLogger().getString("closeStudy.remFromMemory"));

        javax.swing.GroupLayout closeStudyPanelLayout = new javax.swing.GroupLayout(closeStudyPanel);
        closeStudyPanel.setLayout(closeStudyPanelLayout);
        // The trailing container gap prefers 269 pixels and may grow, so this box's preferred
        // width is its widest label or radio plus that gap.
        closeStudyPanelLayout.setHorizontalGroup(
            closeStudyPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(closeStudyPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(closeStudyPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(closeStudyLabel)
                    .addGroup(closeStudyPanelLayout.createSequentialGroup()
                        .addGap(10, 10, 10)
                        .addGroup(closeStudyPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(closeKeepRadio)
                            .addComponent(closeAskRadio)
                            .addComponent(closeRemoveRadio))))
                .addContainerGap(269, Short.MAX_VALUE))
        );
        // Rows top to bottom: label, ask, keep, remove.
        closeStudyPanelLayout.setVerticalGroup(
            closeStudyPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(closeStudyPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(closeStudyLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(closeAskRadio)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(closeKeepRadio)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(closeRemoveRadio)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Save-on-exit box in the same form, with its radios in saveOnExitGroup.
        saveOnExitPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(Messages.getPrimaryLogger().getString("export.userSettings.saveOnExitPolicyShortDescr")));

        saveOnExitLabel.setText(Messages.getPrimaryLogger().getString("export.userSettings.saveOnExitPolicyDescr"));

        saveOnExitGroup.add(saveOnExitSaveRadio);
        saveOnExitSaveRadio.setText(Messages.getPrimaryLogger().getString("export.userSettings.saveCaption"));

        saveOnExitGroup.add(saveOnExitAskRadio);
        saveOnExitAskRadio.setText(Messages.getPrimaryLogger().getString("msg.askUser"));

        saveOnExitGroup.add(saveOnExitDontSaveRadio);
        saveOnExitDontSaveRadio.setText(Messages.getPrimaryLogger().getString("export.userSettings.dontSaveCaption"));

        javax.swing.GroupLayout saveOnExitPanelLayout = new javax.swing.GroupLayout(saveOnExitPanel);
        saveOnExitPanel.setLayout(saveOnExitPanelLayout);
        saveOnExitPanelLayout.setHorizontalGroup(
            saveOnExitPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(saveOnExitPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(saveOnExitPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(saveOnExitLabel)
                    .addGroup(saveOnExitPanelLayout.createSequentialGroup()
                        .addGap(10, 10, 10)
                        .addGroup(saveOnExitPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(saveOnExitSaveRadio)
                            .addComponent(saveOnExitAskRadio)
                            .addComponent(saveOnExitDontSaveRadio))))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // Rows top to bottom: label, ask, save, don't save.
        saveOnExitPanelLayout.setVerticalGroup(
            saveOnExitPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(saveOnExitPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(saveOnExitLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(saveOnExitAskRadio)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(saveOnExitSaveRadio)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(saveOnExitDontSaveRadio)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Sync scroll box with a label and two radios.
        syncScrollPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(Messages.getPrimaryLogger().getString("syncScroll.policyShortDescr")));

        syncScrollLabel.setText(Messages.getPrimaryLogger().getString("syncScroll.policyDescr"));

        syncScrollGroup.add(syncScrollEnableRadio);
        syncScrollEnableRadio.setText(Messages.getPrimaryLogger().getString("syncScroll.enableByDefault"));

        syncScrollGroup.add(syncScrollDisableRadio);
        syncScrollDisableRadio.setText(Messages.getPrimaryLogger().getString("syncScroll.disableByDefault"));

        javax.swing.GroupLayout syncScrollPanelLayout = new javax.swing.GroupLayout(syncScrollPanel);
        syncScrollPanel.setLayout(syncScrollPanelLayout);
        // The trailing gap prefers 387 pixels and may grow.
        syncScrollPanelLayout.setHorizontalGroup(
            syncScrollPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(syncScrollPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(syncScrollPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(syncScrollLabel)
                    .addGroup(syncScrollPanelLayout.createSequentialGroup()
                        .addGap(10, 10, 10)
                        .addGroup(syncScrollPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(syncScrollEnableRadio)
                            .addComponent(syncScrollDisableRadio))))
                .addContainerGap(387, Short.MAX_VALUE))
        );
        // Rows top to bottom: label, disable, enable.
        syncScrollPanelLayout.setVerticalGroup(
            syncScrollPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(syncScrollPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(syncScrollLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(syncScrollDisableRadio)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(syncScrollEnableRadio)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Frame scroll box; its radios go into studyCombineGroup.
        frameScrollPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(Messages.getPrimaryLogger().getString("frameScroll.policyShortDescr")));

        frameScrollLabel.setText(Messages.getPrimaryLogger().getString("frameScroll.policyDescr"));

        // studyCombineGroup makes the two frame scroll radios exclusive and holds no other
        // buttons.
        studyCombineGroup.add(frameScrollDontOverflowRadio);
        frameScrollDontOverflowRadio.setText(Messages.getPrimaryLogger().getString("frameScroll.dontOverflowToOtherSeries"));

        studyCombineGroup.add(frameScrollOverflowRadio);
        frameScrollOverflowRadio.setText(Messages.getPrimaryLogger().getString("frameScroll.overflowToOtherSeries"));

        javax.swing.GroupLayout frameScrollPanelLayout = new javax.swing.GroupLayout(frameScrollPanel);
        frameScrollPanel.setLayout(frameScrollPanelLayout);
        frameScrollPanelLayout.setHorizontalGroup(
            frameScrollPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(frameScrollPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(frameScrollPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(frameScrollLabel)
                    .addGroup(frameScrollPanelLayout.createSequentialGroup()
                        .addGap(10, 10, 10)
                        .addGroup(frameScrollPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(frameScrollDontOverflowRadio)
                            .addComponent(frameScrollOverflowRadio))))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // Rows top to bottom: label, overflow, don't overflow.
        frameScrollPanelLayout.setVerticalGroup(
            frameScrollPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(frameScrollPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(frameScrollLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(frameScrollOverflowRadio)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(frameScrollDontOverflowRadio)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Cine loops box holding the single auto play check box.
        cineLoopsPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(Messages.getPrimaryLogger().getString("dispSettingsFrame.cineLoopsPrefsCaption")));

        autoStartPlayCheck.setText(Messages.getPrimaryLogger().getString("dispSettingsFrame.autoStartPlayOnHangCaption"));

        javax.swing.GroupLayout cineLoopsPanelLayout = new javax.swing.GroupLayout(cineLoopsPanel);
        cineLoopsPanel.setLayout(cineLoopsPanelLayout);
        // The trailing gap prefers 385 pixels and may grow.
        cineLoopsPanelLayout.setHorizontalGroup(
            cineLoopsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(cineLoopsPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(autoStartPlayCheck)
                .addContainerGap(385, Short.MAX_VALUE))
        );
        cineLoopsPanelLayout.setVerticalGroup(
            cineLoopsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(cineLoopsPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(autoStartPlayCheck)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Series split box: a heading, then four rows of criterion check box and rules button.
        seriesSplitPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(Messages.getPrimaryLogger().getString("dispSettings.viewSeriesSplittingCriteria")));

        seriesSplitLabel.setText(Messages.getPrimaryLogger().getString("dispSettings.splitSeriesHeading"));

        diffImageTypeCheck.setText(Messages.getPrimaryLogger().getString("dispSettings.diffImageType"));
        // The listener keeps imageTypeRulesButton enabled exactly while this box is ticked by the
        // user.
        diffImageTypeCheck.addActionListener(
        		new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						onDiffImageTypeToggled(e);
					}
        		}
        );

        diffTetrCheck.setText(Messages.getPrimaryLogger().getString("dispSettings.diffTETR"));
        // Same wiring for tetrRulesButton.
        diffTetrCheck.addActionListener(
        		new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						onDiffTetrToggled(e);
					}
        		}
        );
       
        diffTempPosCheck.setText(Messages.getPrimaryLogger().getString("dispSettings.diffTempPosId"));
        // Same wiring for tempPosRulesButton.
        diffTempPosCheck.addActionListener(
        		new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						onDiffTempPosToggled(e);
					}
        		}
        );
        
        diffBValueCheck.setText(Messages.getPrimaryLogger().getString("dispSettings.diffBValue"));
        // Same wiring for bValueRulesButton.
        diffBValueCheck.addActionListener(
        		new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						onDiffBValueToggled(e);
					}
        		}
        );

        // All four rules buttons share one text key and start disabled; loadSettings enables those
        // whose criterion is stored as enabled.
        imageTypeRulesButton.setText(Messages.getPrimaryLogger().getString("dispSettings.splitSeriesUnless"));
        imageTypeRulesButton.setEnabled(false);
        // Each rules button opens or closes rulesPopup with its own rule panel.
        imageTypeRulesButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                showImageTypePopup(evt);
            }
        });

        tetrRulesButton.setText(Messages.getPrimaryLogger().getString("dispSettings.splitSeriesUnless"));
        tetrRulesButton.setEnabled(false);
        tetrRulesButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                showTetrPopup(evt);
            }
        });

        tempPosRulesButton.setText(Messages.getPrimaryLogger().getString("dispSettings.splitSeriesUnless"));
        tempPosRulesButton.setEnabled(false);
        tempPosRulesButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                showTempPosPopup(evt);
            }
        });

        bValueRulesButton.setText(Messages.getPrimaryLogger().getString("dispSettings.splitSeriesUnless"));
        bValueRulesButton.setEnabled(false);
        bValueRulesButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                showBValuePopup(evt);
            }
        });

        javax.swing.GroupLayout seriesSplitPanelLayout = new javax.swing.GroupLayout(seriesSplitPanel);
        seriesSplitPanel.setLayout(seriesSplitPanelLayout);
        // Rows are listed bValue first here, but the vertical group below decides their order on
        // screen; each row is check box, fixed 18-pixel gap, button.
        seriesSplitPanelLayout.setHorizontalGroup(
            seriesSplitPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(seriesSplitPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(seriesSplitPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(seriesSplitPanelLayout.createSequentialGroup()
                        .addComponent(diffBValueCheck)
                        .addGap(18, 18, 18)
                        .addComponent(bValueRulesButton))
                    .addGroup(seriesSplitPanelLayout.createSequentialGroup()
                        .addComponent(diffTempPosCheck)
                        .addGap(18, 18, 18)
                        .addComponent(tempPosRulesButton))
                    .addGroup(seriesSplitPanelLayout.createSequentialGroup()
                        .addComponent(diffTetrCheck)
                        .addGap(18, 18, 18)
                        .addComponent(tetrRulesButton))
                    .addGroup(seriesSplitPanelLayout.createSequentialGroup()
                        .addComponent(diffImageTypeCheck)
                        .addGap(18, 18, 18)
                        .addComponent(imageTypeRulesButton))
                    .addComponent(seriesSplitLabel))
                .addContainerGap(328, Short.MAX_VALUE))
        );
        // Gives the four criterion boxes equal width so the four buttons line up in one column.
        seriesSplitPanelLayout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {diffBValueCheck, diffImageTypeCheck, diffTetrCheck, diffTempPosCheck});

        // Rows top to bottom: heading, image type, tetr, tempPos, bValue, each BASELINE-aligned
        // with its button.
        seriesSplitPanelLayout.setVerticalGroup(
            seriesSplitPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(seriesSplitPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(seriesSplitLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(seriesSplitPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(diffImageTypeCheck)
                    .addComponent(imageTypeRulesButton))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(seriesSplitPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(diffTetrCheck)
                    .addComponent(tetrRulesButton))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(seriesSplitPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(diffTempPosCheck)
                    .addComponent(tempPosRulesButton))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(seriesSplitPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(diffBValueCheck)
                    .addComponent(bValueRulesButton))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Mouse wheel box with a single check box.
        mouseWheelPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(Messages.getPrimaryLogger().getString("mouseWheel.policyShortDescr")));

        autoSelPanelCheck.setText(Messages.getPrimaryLogger().getString("mouseWheel.autoSelPanel"));

        javax.swing.GroupLayout mouseWheelPanelLayout = new javax.swing.GroupLayout(mouseWheelPanel);
        mouseWheelPanel.setLayout(mouseWheelPanelLayout);
        // The trailing gap prefers 317 pixels and may grow.
        mouseWheelPanelLayout.setHorizontalGroup(
            mouseWheelPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(mouseWheelPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(autoSelPanelCheck)
                .addContainerGap(317, Short.MAX_VALUE))
        );
        mouseWheelPanelLayout.setVerticalGroup(
            mouseWheelPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(mouseWheelPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(autoSelPanelCheck)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Mouse buttons box with a single check box.
        mouseButtonsPanel.setBorder(BorderFactory.createTitledBorder(Messages.getPrimaryLogger().getString("mouseButtons.policyShortDescr")));

        quickToolOnLongPressCheck.setText(Messages.getPrimaryLogger().getString("mouseButtons.quickToolSelOnLongPress"));

        // Same GroupLayout form as the other single-box panels, written with the imported class
        // names.
        GroupLayout mouseButtonsPanelLayout = new GroupLayout(mouseButtonsPanel);
        mouseButtonsPanel.setLayout(mouseButtonsPanelLayout);
        mouseButtonsPanelLayout.setHorizontalGroup(
            mouseButtonsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(mouseButtonsPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(quickToolOnLongPressCheck)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        mouseButtonsPanelLayout.setVerticalGroup(
            mouseButtonsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(mouseButtonsPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(quickToolOnLongPressCheck)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // This page's own layout stacks the nine titled boxes in one column; the rule panels are
        // not among them.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // Every box may grow to Short.MAX_VALUE horizontally, so all share the full page width
        // inside the container gaps.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(studyLoadPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(closeStudyPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(saveOnExitPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(syncScrollPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(frameScrollPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(cineLoopsPanel, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(seriesSplitPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(mouseWheelPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(mouseButtonsPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        // Vertical order differs from the horizontal list: study load, close study, mouse buttons,
        // mouse wheel, frame scroll, sync scroll, cine loops, series split, save on exit. Boxes
        // keep their preferred heights with fixed 18-pixel gaps, except an UNRELATED gap after the
        // close study box, and the final gap takes any spare height.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(studyLoadPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(closeStudyPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(mouseButtonsPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(mouseWheelPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(frameScrollPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(syncScrollPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(cineLoopsPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(seriesSplitPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(saveOnExitPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
	}
	
    /**
     * Toggles rulesPopup for the image type rules. The content is swapped before the visibility
     * check, so if the popup is already showing, from any of the four buttons, this click hides it
     * and a further click is needed to show this panel.
     */
    private void showImageTypePopup(ActionEvent e) {
    	// Clears whichever rule panel the shared popup held before.
    	rulesPopup.getContentPane().removeAll();
    	// Adding the panel here detaches it from any previous parent, since a Swing component has
    	// only one parent.
    	rulesPopup.getContentPane().add(imageTypeRulesPanel,BorderLayout.CENTER);
    	// Revalidates so the content pane lays out the newly added panel.
    	rulesPopup.getContentPane().revalidate();        
    	// Ties the popup to this button, the same component passed to showPopup below.
    	rulesPopup.setOwner(imageTypeRulesButton);
    	rulesPopup.setResizable(true);
    	rulesPopup.setMovable(true);
    	if (rulesPopup.isPopupVisible()) {
    		rulesPopup.hidePopup();
    	}
    	else{
    		// getLocation returns a new Point in parent coordinates, so converting it in place
    		// leaves the button itself untouched.
    		Point p = imageTypeRulesButton.getLocation();
    		// Converts the point from the parent's coordinates to screen coordinates.
    		SwingUtilities.convertPointToScreen(p, imageTypeRulesButton.getParent());
    		// x is the button's screen x minus the panel's preferred width less the button width,
    		// so the popup's right edge lines up with the button's; y sits just under it. Example:
    		// button at (500, 250), 120 by 25, panel 450 wide gives x = 500 - (450 - 120) = 170
    		// and y = 275, and 170 + 450 = 620 = 500 + 120. The double is truncated to int.
    		rulesPopup.showPopup((int)(p.x-(imageTypeRulesPanel.getPreferredSize().getWidth()-imageTypeRulesButton.getWidth())), p.y + imageTypeRulesButton.getHeight(), imageTypeRulesButton);
    	}    	
    }

    /**
     * Enables the field only while its box is ticked. The text stays in a disabled field, but
     * saveSettings stores an empty string for an unticked rule. The other eleven handlers below
     * work the same way for their own pair.
     */
    private void onImageTypeDescrToggled(ActionEvent e) {
    	imageTypeDescrField.setEnabled(imageTypeDescrCheck.isSelected());
    }
    
    private void onImageTypeManufToggled(ActionEvent e) {
    	imageTypeManufField.setEnabled(imageTypeManufCheck.isSelected());
    }
    private void onImageTypeManufModelToggled(ActionEvent e) {
    	imageTypeManufModelField.setEnabled(imageTypeManufModelCheck.isSelected());
    }
    private void onTetrDescrToggled(ActionEvent e) {
    	tetrDescrField.setEnabled(tetrDescrCheck.isSelected());
    }
    
    private void onTetrManufToggled(ActionEvent e) {
    	tetrManufField.setEnabled(tetrManufCheck.isSelected());
    }
    private void onTetrManufModelToggled(ActionEvent e) {
    	tetrManufModelField.setEnabled(tetrManufModelCheck.isSelected());
    }
    private void onTempPosDescrToggled(ActionEvent e) {
    	tempPosDescrField.setEnabled(tempPosDescrCheck.isSelected());
    }
    
    private void onTempPosManufToggled(ActionEvent e) {
    	tempPosManufField.setEnabled(tempPosManufCheck.isSelected());
    }
    private void onTempPosManufModelToggled(ActionEvent e) {
    	tempPosManufModelField.setEnabled(tempPosManufModelCheck.isSelected());
    }

    private void onBValueDescrToggled(ActionEvent e) {
    	bValueDescrField.setEnabled(bValueDescrCheck.isSelected());
    }
    
    private void onBValueManufToggled(ActionEvent e) {
    	bValueManufField.setEnabled(bValueManufCheck.isSelected());
    }
    private void onBValueManufModelToggled(ActionEvent e) {
    	bValueManufModelField.setEnabled(bValueManufModelCheck.isSelected());
    }
    
    /**
     * Same toggle as showImageTypePopup, with tetrRulesPanel anchored to tetrRulesButton.
     */
    private void showTetrPopup(ActionEvent e) {
    	rulesPopup.getContentPane().removeAll();
    	rulesPopup.getContentPane().add(tetrRulesPanel,BorderLayout.CENTER);
    	rulesPopup.getContentPane().revalidate();
    	rulesPopup.setOwner(tetrRulesButton);
    	rulesPopup.setResizable(true);
    	rulesPopup.setMovable(true);
    	if (rulesPopup.isPopupVisible()) {
    		rulesPopup.hidePopup();
    	}
    	else{
    		Point p = tetrRulesButton.getLocation();
    		SwingUtilities.convertPointToScreen(p, tetrRulesButton.getParent());
    		// Right-aligns the popup with tetrRulesButton and places it just below, as for the
    		// image type popup.
    		rulesPopup.showPopup((int)(p.x-(tetrRulesPanel.getPreferredSize().getWidth()-tetrRulesButton.getWidth())),p.y + tetrRulesButton.getHeight(), tetrRulesButton);
    	}
    	
    }

    /**
     * Same toggle as showImageTypePopup, with tempPosRulesPanel anchored to tempPosRulesButton.
     */
    private void showTempPosPopup(ActionEvent e) {
    	rulesPopup.getContentPane().removeAll();
    	rulesPopup.getContentPane().add(tempPosRulesPanel,BorderLayout.CENTER);
    	rulesPopup.getContentPane().revalidate();
    	rulesPopup.setOwner(tempPosRulesButton);
    	rulesPopup.setResizable(true);
    	rulesPopup.setMovable(true);
    	if (rulesPopup.isPopupVisible()) {
    		rulesPopup.hidePopup();
    	}
    	else{
    		Point p = tempPosRulesButton.getLocation();
    		SwingUtilities.convertPointToScreen(p, tempPosRulesButton.getParent());
    		// Right-aligns the popup with tempPosRulesButton and places it just below it.
    		rulesPopup.showPopup((int)(p.x-(tempPosRulesPanel.getPreferredSize().getWidth()-tempPosRulesButton.getWidth())),p.y + tempPosRulesButton.getHeight(), tempPosRulesButton);
    	}
    	
    }

    /**
     * Same toggle as showImageTypePopup, with bValueRulesPanel anchored to bValueRulesButton.
     */
    private void showBValuePopup(ActionEvent e) {
    	rulesPopup.getContentPane().removeAll();
    	rulesPopup.getContentPane().add(bValueRulesPanel,BorderLayout.CENTER);
    	rulesPopup.getContentPane().revalidate();
    	rulesPopup.setOwner(bValueRulesButton);
    	rulesPopup.setResizable(true);
    	rulesPopup.setMovable(true);
    	if (rulesPopup.isPopupVisible()) {
    		rulesPopup.hidePopup();
    	}
    	else{
    		Point p = bValueRulesButton.getLocation();
    		SwingUtilities.convertPointToScreen(p, bValueRulesButton.getParent());
    		// Right-aligns the popup with bValueRulesButton and places it just below it.
    		rulesPopup.showPopup((int)(p.x-(bValueRulesPanel.getPreferredSize().getWidth()-bValueRulesButton.getWidth())),p.y + bValueRulesButton.getHeight(), bValueRulesButton);
    	}
    	
    }

    /**
     * Runs on user clicks while its listener is attached; loadSettings detaches it and sets the
     * button itself. Its only effect is the button's enabled state; the criterion flag is written
     * only by saveSettings.
     */
    private void onDiffImageTypeToggled(ActionEvent e) {
    	imageTypeRulesButton.setEnabled(diffImageTypeCheck.isSelected());
    }
    
    /**
     * Same as onDiffImageTypeToggled, for the tetr criterion and tetrRulesButton.
     */
    private void onDiffTetrToggled(ActionEvent e) {
    	tetrRulesButton.setEnabled(diffTetrCheck.isSelected());
    }

    /**
     * Same as onDiffImageTypeToggled, for the tempPos criterion and tempPosRulesButton.
     */
    private void onDiffTempPosToggled(ActionEvent e) {
    	tempPosRulesButton.setEnabled(diffTempPosCheck.isSelected());
    }
    
    /**
     * Same as onDiffImageTypeToggled, for the bValue criterion and bValueRulesButton.
     */
    private void onDiffBValueToggled(ActionEvent e) {
    	bValueRulesButton.setEnabled(diffBValueCheck.isSelected());
    }
}
