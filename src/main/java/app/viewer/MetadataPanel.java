/*
 * Edits the image-matching rules and text overlay settings of one hanging protocol, all held in
 * the HangingProtocolFrame given to the constructor. The constructor first builds every widget in
 * buildLayout and then the OverlayPreviewPanel inner class. That panel arranges four corner
 * editors, four swap buttons and one shared popup in a layered pane. loadFromSettings copies the
 * settings into the widgets with their listeners suspended, and saveToSettings writes the widgets
 * back. Each import and swap handler runs save, then changes the settings object directly, then
 * load, so edits made on screen survive the round trip. The import handlers read their values from
 * the image shown in the viewer's selected display panel.
 */
package app.viewer;

import com.jidesoft.combobox.ColorExComboBox;
import com.jidesoft.swing.JideButton;
import com.kitfox.svg.app.beans.SVGIcon;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.display.ImageDisplayPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentListener;

//
// This panel provides the matching tool that allows selecting which
// combination of metadata rules are to be matched for this hanging protocol.
//

public class MetadataPanel extends JPanel
{
	/**
	 * Model that this panel reads and writes. loadFromSettings returns early when it is null, but
	 * the preview's buildLayers reads the four corner line sets from it, so construction needs a
	 * non-null value.
	 */
	private HangingProtocolFrame settings;
	
	/**
	 * Created after buildLayout in the constructor, because it hosts the swap buttons that
	 * buildLayout creates.
	 */
	private OverlayPreviewPanel overlayPanel;
	
	//==================================================//
	//  Icons                                           //
	//==================================================//

	private SVGIcon importIcon;
	/**
	 * The icon instances are shared: swapHorizIcon serves both the top and bottom swap buttons,
	 * swapVertIcon both side buttons, and importIcon all nine import buttons. Resizing one of them
	 * therefore changes every button that uses it.
	 */
	private SVGIcon swapHorizIcon;
	private SVGIcon swapVertIcon;
	private SVGIcon resetIcon;

	//==================================================//
	//  Static properties                               //
	//==================================================//
	
	public static final String[] viewCodes = new String[] {
		"R-10224", "R-10226", "R-10228", "R-10230",
		"R-10242", "R-10244", "R-102D0", "R-40AAA",
		"R-1024A", "R-1024B", };
		
	//==================================================//
	//  Variables                                       //
	//==================================================//
	
	private static final HashMap<Integer,String> textKeysByTag = new LinkedHashMap<Integer,String>();
	
	static {
		// The map is a LinkedHashMap, so iteration follows this insertion order rather than
		// numeric order; for example, 1104 is visited before 1101. tagForKey depends on this order
		// when two keys resolve to the same text, and returns the entry inserted first.
		textKeysByTag.put(0, "textOverlay.txtImmediateField");
		textKeysByTag.put(1000, "textOverlay.dcmAttributeField");
		textKeysByTag.put(1100, "textOverlay.imgSizesWarnField");
		textKeysByTag.put(1104, "textOverlay.imgDistortedWarnField");
		textKeysByTag.put(1101, "textOverlay.imgEnhWarnField");
		textKeysByTag.put(1102, "textOverlay.imgModWarnField");
		textKeysByTag.put(1103, "textOverlay.imgLossyWarnField");
		textKeysByTag.put(1200, "textOverlay.imgSmartDateField");
		textKeysByTag.put(1201, "textOverlay.imgSmartTimeField");
		textKeysByTag.put(1202, "textOverlay.imgSmartLaterViewField");
		textKeysByTag.put(1203, "textOverlay.imgNumInSeriesField");
		textKeysByTag.put(1204, "textOverlay.imgWWWLField");
		textKeysByTag.put(1205, "textOverlay.imgSmartPatientAgeField");
		textKeysByTag.put(1300, "textOverlay.imgPeakKVField");
		textKeysByTag.put(1301, "textOverlay.imgXRayTubeCurrField");
		textKeysByTag.put(1302, "textOverlay.imgExpTimeField");
		textKeysByTag.put(1303, "textOverlay.imgExpField");
		textKeysByTag.put(1304, "textOverlay.imgSliceLocField");
		textKeysByTag.put(1305, "textOverlay.imgSliceThicknessField");
		textKeysByTag.put(1306, "textOverlay.imgImgPosPatientField");
		textKeysByTag.put(1307, "textOverlay.imgContrBolusAgentField");
		textKeysByTag.put(1400, "textOverlay.imgMREchoTimeField");
		textKeysByTag.put(1401, "textOverlay.imgMRRepTimeField");
		textKeysByTag.put(1402, "textOverlay.imgMRNumAvgsField");
		textKeysByTag.put(1403, "textOverlay.imgMRAcqMatrixField");
		textKeysByTag.put(1500, "textOverlay.imgMGBodyPartThicknessField");
		textKeysByTag.put(1501, "textOverlay.imgMGCompForceField");
		textKeysByTag.put(1502, "textOverlay.imgMGOrganDoseField");
		textKeysByTag.put(1503, "textOverlay.imgMGRefByCADField");
		textKeysByTag.put(1600, "textOverlay.imgUSStageViewField");
		textKeysByTag.put(2000, "textOverlay.dispZoomField");
		textKeysByTag.put(2001, "textOverlay.dispDFOVField");
		textKeysByTag.put(3000, "textOverlay.dispFPSField");
		textKeysByTag.put(4000, "textOverlay.thickSlabField");
		}
	
	//==================================================//
	//  Parts                                           //
	//==================================================//

	private JComboBox bodyPartCombo;
	private JComboBox bodyPartMatchCombo;
	private JComboBox frameLateralityCombo;
	private JLabel frameLateralityLabel;
	private JComboBox imageLateralityCombo;
	private JLabel imageLateralityLabel;
	private JideButton importBodyPartButton;
	private JideButton importFrameLateralityButton;
	private JideButton importImageLateralityButton;
	private JideButton importLateralityButton;
	private JideButton importManufacturerButton;
	private JideButton importModalityButton;
	private JideButton importSopClassButton;
	private JideButton importViewCodeButton;
	private JideButton importViewPositionButton;
	private JComboBox lateralityCombo;
	private JLabel lateralityLabel;
	private JLabel manufacturerLabel;
	private JComboBox manufacturerCombo;
	private JTextField manufacturerField;
	private JComboBox modalityCombo;
	private JLabel modalityLabel;
	private JComboBox modalityMatchCombo;
	private JLabel bodyPartLabel;
	private ColorExComboBox overlayColorCombo;
	private JLabel overlayColorLabel;
	private JLabel overlayTextLabel;
	private JTextField overlayTextField;
	/**
	 * Black holder that the constructor fills with the OverlayPreviewPanel at BorderLayout.CENTER,
	 * once buildLayout has given it that layout.
	 */
	private JPanel previewContainer;	
	private JLabel overlaySizeLabel;
	private JideButton resetSizeButton;
	/**
	 * Holds ten times the base-2 logarithm of the font size factor. buildLayout limits it to
	 * -10..10, so only factors from 0.5 to 2.0 can be represented.
	 */
	private JSlider overlaySizeSlider;
	private JPanel matchingPanel;
	private JPanel outputPanel;
	private JComboBox sopClassCombo;
	private JLabel sopClassLabel;
	/**
	 * The four swap buttons are created and wired in buildLayout, but they are added to the
	 * preview's layered pane and positioned by its doLayout, not by this panel's GroupLayout.
	 */
	private JideButton swapBottomButton;
	private JideButton swapLeftButton;
	private JideButton swapRightButton;
	private JideButton swapTopButton;
	private JComboBox viewCodeCombo;
	private JLabel viewCodeLabel;
	private JComboBox viewPositionCombo;
	private JLabel viewPositionLabel;

	//==================================================//
	//  User interface                                  //
	//==================================================//

	public MetadataPanel(HangingProtocolFrame settings)
	{
		// Stored before anything else, because buildLayers below reads the corner line sets from
		// it.
		this.settings = settings;

		// The icons must exist before buildLayout, which assigns them to the swap, import and
		// reset buttons; with a still-null field those buttons would get no icon.
		createIcons();
		// Creates previewContainer and the swap buttons that the preview code below relies on.
		buildLayout();
		
		//---------------------------------//
		// Configure the overlay preview   //
		//---------------------------------//
		
		overlayPanel = new OverlayPreviewPanel();
		// Builds the layered content: the background, the popup, the four corner editors bound to
		// the settings' line sets, and the swap buttons taken from this outer panel.
		overlayPanel.buildLayers();
		previewContainer.add(overlayPanel, BorderLayout.CENTER);
	}
	
	public void initialize()
	{
	}
	
	/**
	 * The import and reset icons are square at the button size, and the swap icons are square at
	 * the toolbar size.
	 */
	private void createIcons()
	{
		importIcon = SwingUtils.loadSvgIcon("ImportImage.svg");
		importIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
		
		swapHorizIcon = SwingUtils.loadSvgIcon("SwapHoriz.svg");
		swapHorizIcon.setPreferredSize(new Dimension(SwingUtils.getToolbarSize(), SwingUtils.getToolbarSize()));
		
		swapVertIcon = SwingUtils.loadSvgIcon("SwapVert.svg");
		swapVertIcon.setPreferredSize(new Dimension(SwingUtils.getToolbarSize(), SwingUtils.getToolbarSize()));
		
		resetIcon = SwingUtils.loadSvgIcon("Reset.svg");
		resetIcon.setPreferredSize(new Dimension(SwingUtils.getButtonSize(), SwingUtils.getButtonSize()));
	}
	
	//==================================================//
	//  Accessors                                       //
	//==================================================//

	public static String keyForTag(int tag)
	{
		// Plain map lookup. A tag that was never put in the static block gives null:
		// keyForTag(1105) is null, while keyForTag(1104) gives the distorted-warning key.
		return textKeysByTag.get(tag);
	}
	
	/**
	 * Reverse of keyForTag, but it compares display text. Each stored key is resolved through
	 * Messages and compared with the argument, so the caller must pass the text shown to the user,
	 * not the message key itself.
	 */
	public static int tagForKey(String key)
	{
		// Scans all 34 entries in insertion order; the first entry whose resolved text is equal
		// wins.
		for(Map.Entry<Integer,String> entry : textKeysByTag.entrySet()) {
			// The comparison is case-sensitive, so text that differs from the localised message
			// only in case finds nothing and leads to -1.
			if(Messages.getPrimaryLogger().getMessage(entry.getValue()).equals(key)) {
				return entry.getKey();
			}
		}
		
		// -1 lies outside every tag in the map, so callers can tell "no match" apart from the tag
		// 0 entry.
		return -1;
	}
	
	//==================================================//
	//  Input/Output                                    //
	//==================================================//

	private ImageDisplayPanel findActiveDisplay()
	{
		// Null while this panel is not inside a window. The method then returns null without
		// showing any message.
		Window window = SwingUtilities.getWindowAncestor(this);
		
		if(window == null) {
			return null;
		}
		
		Rectangle bounds = window.getBounds();
		// A 1x1 rectangle at the window's centre is used to pick the screen. A window at (100, 50)
		// sized 800x600 probes the point (500, 350).
		Rectangle centerRect = new Rectangle(bounds.x + bounds.width / 2, bounds.y + bounds.height / 2, 1, 1);

		// Which viewer frame counts is decided only by that centre point, so a window that spans
		// two screens belongs to the screen under its middle.
		ViewerFrame viewerFrame = ImageViewer.getInstance().screenContaining(centerRect);
		
		// Both of these cases return null silently, unlike the missing-selection case below, which
		// shows a dialog.
		if(viewerFrame == null || viewerFrame.getImagePanel() == null) {
			return null; //No viewer on the screen showing this window
		}
		
		// The selection comes from the global display manager, not from viewerFrame. The screen
		// check above only requires that some viewer frame with an image panel lies under this
		// window.
		ImageDisplayPanel selectedDisplay = ImageViewer.getInstance().getDisplayManager().getSelectedPanel();
		
		// Only this case informs the user, through an error dialog with the localised
		// no-selected-study text; callers just see null and stop.
		if(selectedDisplay == null) {
			SwingUtils.showInfoDialog(this,
				Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.noSelStudyOnThisScreenError"),
				Messages.getPrimaryLogger().getMessage("err.dlg.generic.title"),
				JOptionPane.ERROR_MESSAGE);
			
			return null;
		}
		else {
			return selectedDisplay;
		}
	}

	//==================================================//
	//  Overlay preview                                 //
	//==================================================//

	public OverlayPreviewPanel getOverlayPanel()
	{
		return overlayPanel;
	}
	
	/**
	 * Delegates to showAllPopups, which clears the selected row in every corner editor.
	 */
	public void refreshOverlay()
	{
		overlayPanel.showAllPopups();
	}
	
	//==================================================//
	//  Layout management                               //
	//==================================================//
	
	private void populateMatchingCombo(JComboBox combo)
	{
		// The order of these five items defines the match-type numbers stored in the settings:
		// index 0 is the any-value entry, 1 contains, 2 equals, 3 the regex entry and 4
		// doesn't-contain. Load and save use the selected index directly, and the import handlers
		// write 2 to choose equals, so reordering the items would change the meaning of stored
		// protocols.
		combo.setFont(SwingUtils.defaultFont);
		combo.addItem(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.matchingType.anyValueLabel"));
		combo.addItem(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.matchingType.containsLabel"));
		combo.addItem(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.matchingType.equalsLabel"));
		combo.addItem(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.matchingType.matchesRegEx"));
		combo.addItem(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.matchingType.doesntContainLabel"));
	}
	
	/**
	 * Item positions are tied to loadFromSettings and saveToSettings, which map index 1 to "R" and
	 * index 2 to "L"; the item text is never parsed back.
	 */
	private void populateLateralityCombo()
	{		
		lateralityCombo.setFont(SwingUtils.defaultFont);
		lateralityCombo.addItem(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.matchingType.anyValueLabel"));
		lateralityCombo.addItem("R (Right)");
		lateralityCombo.addItem("L (Left)");
	}
	
	/**
	 * Five items: index 0 means match type 0, and indexes 1 to 4 map to "R", "L", "U" and "B" in
	 * both load and save.
	 */
	private void populateImageLateralityCombo()
	{		
		imageLateralityCombo.setFont(SwingUtils.defaultFont);
		imageLateralityCombo.addItem(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.matchingType.anyValueLabel"));
		imageLateralityCombo.addItem("R (Right)");
		imageLateralityCombo.addItem("L (Left)");
		imageLateralityCombo.addItem("U (Unpaired)");
		imageLateralityCombo.addItem("B (Both left and right)");
	}
	
	/**
	 * Same five entries and index mapping as the image laterality combo; each combo gets its own
	 * copy of the items.
	 */
	private void populateFrameLateralityCombo()
	{
		frameLateralityCombo.setFont(SwingUtils.defaultFont);
		frameLateralityCombo.addItem(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.matchingType.anyValueLabel"));
		frameLateralityCombo.addItem("R (Right)");
		frameLateralityCombo.addItem("L (Left)");
		frameLateralityCombo.addItem("U (Unpaired)");
		frameLateralityCombo.addItem("B (Both left and right)");
	}
	
	/**
	 * This combo is not editable, so only these eight codes or the any-value entry can be chosen.
	 * saveToSettings stores the selected text itself as the view position.
	 */
	private void populateViewPositionCombo()
	{
		viewPositionCombo.setFont(SwingUtils.defaultFont);
		viewPositionCombo.addItem(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.matchingType.anyValueLabel"));
		viewPositionCombo.addItem("AP");
		viewPositionCombo.addItem("PA");
		viewPositionCombo.addItem("LL");
		viewPositionCombo.addItem("RL");
		viewPositionCombo.addItem("RLD");
		viewPositionCombo.addItem("LLD");
		viewPositionCombo.addItem("RLO");
		viewPositionCombo.addItem("LLO");
	}

	/**
	 * Items are localised labels, one per viewCodes entry in the same order, after the any-value
	 * entry. Item i+1 therefore stands for viewCodes[i], and saveToSettings relies on this.
	 */
	private void populateViewCodeCombo()
	{
		viewCodeCombo.setFont(SwingUtils.defaultFont);
		viewCodeCombo.addItem(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.matchingType.anyValueLabel"));
		for(int i = 0; i < viewCodes.length; i++) {
			viewCodeCombo.addItem(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.viewCode." + viewCodes[i]));
		}
	}
	
	/**
	 * Index 0 is a plain String and every later item is a CodeLabel. That is why saveToSettings
	 * casts to CodeLabel only when the index is above 0.
	 */
	private void populateSopClassCombo()
	{
		sopClassCombo.setFont(SwingUtils.defaultFont);
		sopClassCombo.addItem(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.matchingType.anyValueLabel"));
		
		ArrayList<String> codes = new ArrayList<String>();
		// addCodes is called with 0 and then 1, appending to the same list, so the codes from the
		// first call appear first in the combo.
		ImageRegistry.getInstance().addCodes(codes, 0);
		ImageRegistry.getInstance().addCodes(codes, 1);
		
		for(int i = 0; i < codes.size(); i++) {
			// Each code is turned back into its CodeLabel, so the combo shows labels while
			// saveToSettings can still read the code through getCode.
			CodeLabel label = ImageRegistry.getInstance().findByCode(codes.get(i));
			sopClassCombo.addItem(label);
		}
	}
	
	/**
	 * buildLayout makes this combo editable, so these entries are only suggestions; a typed body
	 * part is saved as entered.
	 */
	private void populateBodyPartCombo()
	{
		bodyPartCombo.setFont(SwingUtils.defaultFont);
		bodyPartCombo.addItem("ABDOMEN");
		bodyPartCombo.addItem("ANKLE");
		bodyPartCombo.addItem("ARM");
		bodyPartCombo.addItem("BREAST");
		bodyPartCombo.addItem("CHEST");
		bodyPartCombo.addItem("CLAVICLE");
		bodyPartCombo.addItem("COCCYX");
		bodyPartCombo.addItem("CSPINE");
		bodyPartCombo.addItem("ELBOW");
		bodyPartCombo.addItem("EXTREMITY");
		bodyPartCombo.addItem("FOOT");
		bodyPartCombo.addItem("HAND");
		bodyPartCombo.addItem("HEAD");
		bodyPartCombo.addItem("HEART");
		bodyPartCombo.addItem("HIP");
		bodyPartCombo.addItem("JAW");
		bodyPartCombo.addItem("KNEE");
		bodyPartCombo.addItem("LEG");
		bodyPartCombo.addItem("LSPINE");
		bodyPartCombo.addItem("NECK");
		bodyPartCombo.addItem("PELVIS");
		bodyPartCombo.addItem("SKULL");
		bodyPartCombo.addItem("SHOULDER");
		bodyPartCombo.addItem("SSPINE");
		bodyPartCombo.addItem("TSPINE");
	}
	
	private void populateModalityCombo()
	{
		// The combo is cleared first, so a repeated call does not duplicate the entries. Because
		// the combo is editable, codes outside this list can still be typed and saved.
		modalityCombo.removeAllItems();
		modalityCombo.addItem("AU"); //Audio
		modalityCombo.addItem("BI"); //Biomagnetic Imaging
		modalityCombo.addItem("CD"); //Color-flow Doppler
		modalityCombo.addItem("CR");
		modalityCombo.addItem("CT");
		modalityCombo.addItem("DD"); //Duplex Doppler
		modalityCombo.addItem("DF"); //Digital Fluoroscopy
		modalityCombo.addItem("DG"); //Diaphanography
		modalityCombo.addItem("DX");
		modalityCombo.addItem("ECG");
		modalityCombo.addItem("EPS"); //Cardiac Electrophysiology
		modalityCombo.addItem("ES"); //Endoscopy
		modalityCombo.addItem("GM"); //General Microscopy
		modalityCombo.addItem("HC"); //Hard Copy
		modalityCombo.addItem("HD"); //Hemodynamic Waveform
		modalityCombo.addItem("IO"); //Intra-oral Radiography
		modalityCombo.addItem("IVUS"); //Intravascular Ultrasound
		modalityCombo.addItem("KO"); //Key Object Selection
		modalityCombo.addItem("LS"); //Laser surface scan
		modalityCombo.addItem("MG");
		modalityCombo.addItem("MR");
		modalityCombo.addItem("NM");
		modalityCombo.addItem("OP"); //Ophthalmic Photography
		modalityCombo.addItem("OT"); //Other
		modalityCombo.addItem("PR");
		modalityCombo.addItem("PT");
		modalityCombo.addItem("PX"); //Panoramic X-Ray
		modalityCombo.addItem("RF"); //Radiofluoroscopy
		modalityCombo.addItem("RG"); //Radiographic Imaging
		modalityCombo.addItem("RTDOSE");
		modalityCombo.addItem("RTIMAGE");
		modalityCombo.addItem("RTPLAN");
		modalityCombo.addItem("RTRECORD");
		modalityCombo.addItem("RTSTRUCT");
		modalityCombo.addItem("SC"); //Sec Capture
		modalityCombo.addItem("SM"); //Microscopy
		modalityCombo.addItem("SMR"); //Stereometric Relationship
		modalityCombo.addItem("SR");
		modalityCombo.addItem("ST"); //Single-photon emission computed tomography
		modalityCombo.addItem("TG"); //Thermography
		modalityCombo.addItem("US");
		modalityCombo.addItem("XA");
		modalityCombo.addItem("XC"); //External-camera Photography
	}
	
	//--------------------------------//
	// Functions to handle settings   //
	//--------------------------------//
	
	public void loadFromSettings()
	{
		// With no settings nothing is loaded, and the widgets keep their current state.
		if(settings == null) {
			return;
		}
		
		//Text properties
				
		DocumentListener[] listeners1 = SwingUtils.removeDocumentListeners(overlayTextField);
		// Document listeners are detached around setText and then restored, so loading the
		// description is not reported to them as a user edit.
		overlayTextField.setText(settings.getDescription());
		SwingUtils.restoreDocumentListeners(overlayTextField, listeners1);

		//Modality

		ActionListener[] listeners2 = SwingUtils.removeActionListeners(modalityMatchCombo);
		// The stored match type is used directly as an index into the five matching entries. Any
		// value outside -1..4 makes setSelectedIndex throw IllegalArgumentException.
		modalityMatchCombo.setSelectedIndex(settings.getModalityMatchType());
		
		// The enabled state is set by hand here, because the action listeners removed above keep
		// onModalityChanged from running.
		if(settings.getModalityMatchType() > 0) {
			modalityCombo.setEnabled(true);
			modalityCombo.setSelectedItem(settings.getModality());
		}
		else {
			// For any-value matching the value combo is disabled and emptied. The combo is
			// editable, so the empty string becomes its selected item.
			modalityCombo.setEnabled(false);
			modalityCombo.setSelectedItem("");
		}
		
		SwingUtils.restoreActionListeners(modalityMatchCombo, listeners2);
		
		//SOP Class UID

		ActionListener[] listeners2b = SwingUtils.removeActionListeners(sopClassCombo);
		
		// A null or empty UID selects the any-value entry at index 0.
		if(settings.getSopClassUid() == null || settings.getSopClassUid().isEmpty()) {
			sopClassCombo.setSelectedIndex(0);
		}
		else {
			// If the UID has no registered CodeLabel, the combo keeps whatever it showed before
			// instead of being cleared.
			CodeLabel label = ImageRegistry.getInstance().findByCode(settings.getSopClassUid());
			
			if(label != null) {
				sopClassCombo.setSelectedItem(label);
			}	
		}
		
		SwingUtils.restoreActionListeners(sopClassCombo, listeners2b);

		//Manufacturer
		
		ActionListener[] listeners4 = SwingUtils.removeActionListeners(manufacturerCombo);
		// Here manufacturerCombo is the match-type chooser. The value itself lives in
		// manufacturerField, which is enabled only for match types above 0.
		manufacturerCombo.setSelectedIndex(settings.getManufacturerMatchType());
		
		if(settings.getManufacturerMatchType() > 0) {
			manufacturerField.setEnabled(true);
			manufacturerField.setText(settings.getManufacturer());
		}
		else {
			manufacturerField.setEnabled(false);
			manufacturerField.setText("");
		}
		
		SwingUtils.restoreActionListeners(manufacturerCombo, listeners4);
		
		//Body part examined
		
		ActionListener[] listeners5 = SwingUtils.removeActionListeners(bodyPartMatchCombo);
		// bodyPartCombo is editable, so setSelectedItem accepts a stored body part even when it is
		// not one of the listed entries.
		bodyPartMatchCombo.setSelectedIndex(settings.getBodyPartExMatchType());
		
		if(settings.getBodyPartExMatchType() > 0) {
			bodyPartCombo.setEnabled(true);
			bodyPartCombo.setSelectedItem(settings.getBodyPartEx());
		}
		else {
			bodyPartCombo.setEnabled(false);
			bodyPartCombo.setSelectedItem("");
		}
		
		SwingUtils.restoreActionListeners(bodyPartMatchCombo, listeners5);
		
		//Laterality
		
		ActionListener[] listeners6 = SwingUtils.removeActionListeners(lateralityCombo);
		
		// Laterality has no match-type combo of its own. Match type 0 shows the any-value entry,
		// and any other type is expressed only through the R or L selection.
		if(settings.getLateralityMatchType() == 0) {
			lateralityCombo.setSelectedIndex(0); //Any value
		}
		else {
			String laterality = settings.getLaterality();
			
			// The comparison ignores case. A stored value other than R or L leaves the previous
			// selection unchanged.
			if(laterality.equalsIgnoreCase("R")) {
				lateralityCombo.setSelectedIndex(1);
			}
			else if(laterality.equalsIgnoreCase("L")) {
				lateralityCombo.setSelectedIndex(2);
			}
		}
		
		SwingUtils.restoreActionListeners(lateralityCombo, listeners6);
		
		//Image Laterality
		
		ActionListener[] listeners6b = SwingUtils.removeActionListeners(imageLateralityCombo);
		
		// Same scheme as laterality, with four codes: R, L, U and B map to indexes 1 to 4.
		if(settings.getImageLateralityMatchType() == 0) {
			imageLateralityCombo.setSelectedIndex(0);
		}
		else {
			String laterality = settings.getImageLaterality();
			
			if(laterality.equalsIgnoreCase("R")) { //Right
				imageLateralityCombo.setSelectedIndex(1);
			}
			else if(laterality.equalsIgnoreCase("L")) { //Left
				imageLateralityCombo.setSelectedIndex(2);
			}
			else if(laterality.equalsIgnoreCase("U")) { //Unpaired
				imageLateralityCombo.setSelectedIndex(3);
			}
			else if(laterality.equalsIgnoreCase("B")) { //Both left and right
				imageLateralityCombo.setSelectedIndex(4);
			}
		}
		
		SwingUtils.restoreActionListeners(imageLateralityCombo, listeners6b);
		
		//Frame Laterality
		
		ActionListener[] listeners6c = SwingUtils.removeActionListeners(frameLateralityCombo);
		
		if(settings.getFrameLateralityMatchType() == 0) {
			frameLateralityCombo.setSelectedIndex(0);
		}
		else {
			// Codes are compared without regard to case, so a stored "b" selects index 4 just as
			// "B" would.
			String laterality = settings.getFrameLaterality();
			
			if(laterality.equalsIgnoreCase("R")) { //Right
				frameLateralityCombo.setSelectedIndex(1);
			}
			else if(laterality.equalsIgnoreCase("L")) { //Left
				frameLateralityCombo.setSelectedIndex(2);
			}
			else if(laterality.equalsIgnoreCase("U")) { //Unpaired
				frameLateralityCombo.setSelectedIndex(3);
			}
			else if(laterality.equalsIgnoreCase("B")) { //Both left and right
				frameLateralityCombo.setSelectedIndex(4);
			}
		}
		
		SwingUtils.restoreActionListeners(frameLateralityCombo, listeners6c);
		
		//View position
		
		ActionListener[] listeners7 = SwingUtils.removeActionListeners(viewPositionCombo);
		
		// Any non-zero type selects by text. The combo is not editable, so a stored position
		// outside its list leaves the current selection unchanged.
		if(settings.getViewPositionMatchType() == 0) {
			viewPositionCombo.setSelectedIndex(0); //Any value
		}
		else {
			viewPositionCombo.setSelectedItem(settings.getViewPosition());
		}
		
		SwingUtils.restoreActionListeners(viewPositionCombo, listeners7);
		
		//View code
		
		ActionListener[] listeners8 = SwingUtils.removeActionListeners(viewCodeCombo);
		
		if(settings.getViewCodeMatchType() == 0) {
			viewCodeCombo.setSelectedIndex(0); //Any value
		}
		else {
			// The combo holds localised labels, so the stored code is turned into label text the
			// same way populateViewCodeCombo builds it. The selection changes only if that text
			// equals one of the combo's items.
			String val = Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.viewCode." + settings.getViewCode());
			viewCodeCombo.setSelectedItem(val);
		}
		
		SwingUtils.restoreActionListeners(viewCodeCombo, listeners8);
		
		//Overlay properties
		
		ActionListener[] listeners9 = SwingUtils.removeActionListeners(overlayColorCombo);
		// Colour combo listeners are suspended in the same way, so loading a colour is not treated
		// as a user choice.
		overlayColorCombo.setSelectedColor(settings.getTextColor());
		SwingUtils.restoreActionListeners(overlayColorCombo, listeners9);
		
		// JSlider keeps its value inside the -10..10 range set in buildLayout. A factor above 2.0
		// or below 0.5 is therefore shown at the nearest end: a factor of 4.0 computes to 20 and
		// displays as 10.
		ChangeListener[] listeners11 = SwingUtils.removeChangeListeners(overlaySizeSlider);
		// The slider stores the font size factor as ten times its base-2 logarithm, rounded to
		// the nearest integer. A factor of 2.0 gives 10, 1.0 gives 0 and 0.5 gives -10.
		// A factor of 0.7 gives -5.15, which
		// becomes -5.
		overlaySizeSlider.setValue((int)Math.round(Math.log(settings.getFontSizeFactor()) / Math.log(2.0d) * 10.0d));
		SwingUtils.restoreChangeListeners(overlaySizeSlider, listeners11);
		
		//Done
		
		SwingUtils.focusTextField(overlayTextField, true);
		// Once every field is set, the four corner editors rebuild their lines and the preview is
		// revalidated and repainted, so the results of swaps and imports appear on screen.
		overlayPanel.updateCorners();
	}
	
	public void saveToSettings()
	{
		// Writes every widget back into settings in one pass. The import and swap handlers call
		// this first, so on-screen edits are kept before they change settings directly and reload.
		settings.setDescription(overlayTextField.getText());
		
		//Modality
		
		if(modalityCombo.getSelectedIndex() == 0) {
			settings.setModality("");
		}
		else {			
			String str = (String)modalityCombo.getSelectedItem();
			settings.setModality(str);
		}
		
		// The match type is the index into the five populateMatchingCombo entries, stored
		// unchanged.
		settings.setModalityMatchType(modalityMatchCombo.getSelectedIndex());
		settings.setModality((String)modalityCombo.getSelectedItem());
		
		//SOP Class
		
		if(sopClassCombo.getSelectedIndex() == 0) {
			// Index 0 is the any-value String and is stored as an empty UID, the same value
			// loadFromSettings treats as "any value".
			settings.setSopClassUid("");
		}
		else {
			CodeLabel label = (CodeLabel)sopClassCombo.getSelectedItem();
			
			// With no selection the index is -1 and the item is null; that case also stores an
			// empty UID.
			if(label != null) {
				settings.setSopClassUid(label.getCode());
			}
			else {
				settings.setSopClassUid("");
			}
		}
		
		//Manufacturer
		
		settings.setManufacturerMatchType(manufacturerCombo.getSelectedIndex());
		settings.setManufacturer(manufacturerField.getText());
		
		// The body part match type and text are stored as shown, including the text of a disabled
		// combo, which loadFromSettings emptied for any-value matching.
		settings.setBodyPartExMatchType(bodyPartMatchCombo.getSelectedIndex());
		settings.setBodyPartEx((String)bodyPartCombo.getSelectedItem());
		
		//Laterality (match type 0 = any value, 2 = equals)
		
		if(lateralityCombo.getSelectedIndex() == 0) {
			settings.setLateralityMatchType(0);
			settings.setLaterality("");
		}
		else {
			// A non-zero index always means exact matching; contains or regex matching cannot be
			// chosen for laterality in this panel.
			settings.setLateralityMatchType(2);
			
			if(lateralityCombo.getSelectedIndex() == 1) { //Right
				settings.setLaterality("R");
			}
			else if(lateralityCombo.getSelectedIndex() == 2) { //Left
				settings.setLaterality("L");
			}
		}
		
		//Image laterality
		
		if(imageLateralityCombo.getSelectedIndex() == 0) {
			// Index 0 clears both the match type and the value, so the next load shows the
			// any-value entry again.
			settings.setImageLateralityMatchType(0);
			settings.setImageLaterality("");
		}
		else {
			settings.setImageLateralityMatchType(2);
			
			if(imageLateralityCombo.getSelectedIndex() == 1) { //Right
				settings.setImageLaterality("R");
			}
			else if(imageLateralityCombo.getSelectedIndex() == 2) { //Left
				settings.setImageLaterality("L");
			}
			else if(imageLateralityCombo.getSelectedIndex() == 3) { //Unpaired
				settings.setImageLaterality("U");
			}
			else if(imageLateralityCombo.getSelectedIndex() == 4) { //Both left and right
				settings.setImageLaterality("B");
			}
		}
		
		//Frame laterality
		
		if(frameLateralityCombo.getSelectedIndex() == 0) {
			settings.setFrameLateralityMatchType(0);
			settings.setFrameLaterality("");
		}
		else {
			settings.setFrameLateralityMatchType(2);
			
			if(frameLateralityCombo.getSelectedIndex() == 1) { //Right
				settings.setFrameLaterality("R");
			}
			else if(frameLateralityCombo.getSelectedIndex() == 2) { //Left
				settings.setFrameLaterality("L");
			}
			else if(frameLateralityCombo.getSelectedIndex() == 3) { //Unpaired
				settings.setFrameLaterality("U");
			}
			else if(frameLateralityCombo.getSelectedIndex() == 4) { //Both left and right
				settings.setFrameLaterality("B");
			}
		}
		
		//View position
		
		if(viewPositionCombo.getSelectedIndex() == 0 
		   && viewPositionCombo.getSelectedItem().equals(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.matchingType.anyValueLabel")))
		{
			// Both the index and the any-value text must match. Any other selection is saved as
			// exact matching on the text shown.
			settings.setViewPositionMatchType(0);
			settings.setViewPosition("");
		}
		else {
			settings.setViewPositionMatchType(2);
			settings.setViewPosition((String)viewPositionCombo.getSelectedItem());
		}
		
		//View code
		
		if(viewCodeCombo.getSelectedIndex() == 0
		   && viewCodeCombo.getSelectedItem().equals(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.matchingType.anyValueLabel")))
		{
			settings.setViewCodeMatchType(0);
			settings.setViewCode("");
		}
		else {
			settings.setViewCodeMatchType(2);
			// Item i+1 stands for viewCodes[i] because of the leading any-value entry. For
			// example, index 3 stores viewCodes[2], "R-10228". The code, not the localised label,
			// is what ends up in the settings.
			settings.setViewCode(viewCodes[viewCodeCombo.getSelectedIndex() - 1]);
		}
		
		//Overlay properties
		
		settings.setTextColor(overlayColorCombo.getSelectedColor());
		// Inverse of the mapping in loadFromSettings: factor = 2^(value/10). A slider value of -5
		// gives 2^-0.5, about 0.707; 0 gives exactly 1.0 and 10 gives exactly 2.0. Loading 0.707
		// again yields -5, so a save and load round trip keeps the slider position.
		settings.setFontSizeFactor(Math.pow(2.0d, ((double)overlaySizeSlider.getValue() / 10.0d)));
		// The corners refresh their lines after a save, whereas loadFromSettings calls
		// updateCorners, which rebuilds them instead.
		overlayPanel.refreshCorners();
	}
	
	//==================================================//
	//  Layout helper functions                         //
	//==================================================//
	
	private void buildLayout()
	{					
		// Every widget is created before any is configured, because the layout groups below refer
		// to all of them.
		swapTopButton = new JideButton();
		swapBottomButton = new JideButton();
		swapLeftButton = new JideButton();
		swapRightButton = new JideButton();
		overlayTextLabel = new JLabel();
		overlayTextField = new JTextField();
		previewContainer = new JPanel();
		matchingPanel = new JPanel();
		modalityLabel = new JLabel();
		modalityMatchCombo = new JComboBox();
		modalityCombo = new JComboBox();
		sopClassLabel = new JLabel();
		sopClassCombo = new JComboBox();
		manufacturerLabel = new JLabel();
		manufacturerCombo = new JComboBox();
		manufacturerField = new JTextField();
		bodyPartLabel = new JLabel();
		bodyPartMatchCombo = new JComboBox();
		lateralityLabel = new JLabel();
		lateralityCombo = new JComboBox();
		imageLateralityLabel = new JLabel();
		imageLateralityCombo = new JComboBox();
		frameLateralityLabel = new JLabel();
		frameLateralityCombo = new JComboBox();
		viewPositionLabel = new JLabel();
		viewPositionCombo = new JComboBox();
		viewCodeLabel = new JLabel();
		viewCodeCombo = new JComboBox();
		bodyPartCombo = new JComboBox();
		importModalityButton = new JideButton();
		importSopClassButton = new JideButton();
		importManufacturerButton = new JideButton();
		importBodyPartButton = new JideButton();
		importLateralityButton = new JideButton();
		importImageLateralityButton = new JideButton();
		importFrameLateralityButton = new JideButton();
		importViewPositionButton = new JideButton();
		importViewCodeButton = new JideButton();
		outputPanel = new JPanel();
		overlayColorLabel = new JLabel();
		overlayColorCombo = new ColorExComboBox();
		overlaySizeLabel = new JLabel();
		overlaySizeSlider = new JSlider();
		resetSizeButton = new JideButton();

		//================================================//
		//  Swap buttons                                  //
		//================================================//

		swapTopButton.setMargin(new Insets(4, 4, 4, 4));
		// Opaque, so the button paints its own background above the preview's background icon in
		// the layered pane.
		swapTopButton.setOpaque(true);
		swapTopButton.setIcon(swapHorizIcon);
		
		// Each swap button calls its own swap handler, which saves, exchanges two corners' line
		// sets and reloads.
		swapTopButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				swapTopRow(evt);
			}
		});
		
		swapBottomButton.setMargin(new Insets(4, 4, 4, 4));
		swapBottomButton.setOpaque(true);
		swapBottomButton.setIcon(swapHorizIcon);
		
		swapBottomButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				swapBottomRow(evt);
			}
		});
		
		swapLeftButton.setMargin(new Insets(4, 4, 4, 4));
		swapLeftButton.setOpaque(true);
		swapLeftButton.setIcon(swapVertIcon);
		
		swapLeftButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				swapLeftColumn(evt);
			}
		});
		
		swapRightButton.setMargin(new Insets(4, 4, 4, 4));
		swapRightButton.setOpaque(true);
		swapRightButton.setIcon(swapVertIcon);
		
		swapRightButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				swapRightColumn(evt);
			}
		});
		
		overlayTextLabel.setText(Messages.getPrimaryLogger().getMessage("textOverlay.overlayTextDescr"));
		overlayTextLabel.setText(overlayTextLabel.getText() + ":");
		
		//================================================//
		//  Preview panel                                 //
		//================================================//

		previewContainer.setBackground(Color.black);
		// BorderLayout lets the constructor fill the whole container with the preview panel at
		// CENTER.
		previewContainer.setLayout(new BorderLayout());
		
		//================================================//
		//  Matching/output panels                        //
		//================================================//

		matchingPanel.setBorder(BorderFactory.createTitledBorder(Messages.getPrimaryLogger().getMessage("textOverlay.matchingParamsTitle")));

		modalityLabel.setText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.modalityLabel"));
		
		// The list is filled before the action listener is added. Adding the first item to an
		// empty combo selects it and fires an action event, which would otherwise call
		// onModalityChanged during construction.
		populateMatchingCombo(modalityMatchCombo);
		
		modalityMatchCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				onModalityChanged(evt);
			}
		});
		
		// Editable from the start; onModalityChanged later switches editability together with the
		// enabled state.
		modalityCombo.setEditable(true);
		populateModalityCombo();
		
		sopClassLabel.setText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.sopClassLabel"));
		// The prototype text fixes the combo's preferred width, so long SOP class labels do not
		// dictate the width of the panel.
		sopClassCombo.setPrototypeDisplayValue("Ultrasound Multi-frame Image Storage []");
		populateSopClassCombo();

		manufacturerLabel.setText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.manufacturerLabel"));
		
		// manufacturerCombo gets the same five matching entries, and the free-text value goes into
		// manufacturerField.
		populateMatchingCombo(manufacturerCombo);
		
		manufacturerCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				onManufacturerChanged(evt);
			}
		});
		
		bodyPartLabel.setText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.bodyPartExaminedLabel"));
		
		populateMatchingCombo(bodyPartMatchCombo);
		
		bodyPartMatchCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				onBodyPartChanged(evt);
			}
		});
		
		lateralityLabel.setText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.lateralityLabel"));
		populateLateralityCombo();

		imageLateralityLabel.setText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.imageLateralityLabel"));
		populateImageLateralityCombo();

		frameLateralityLabel.setText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.frameLateralityLabel"));
		populateFrameLateralityCombo();
		
		viewPositionLabel.setText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.viewPositionLabel"));
		populateViewPositionCombo();

		viewCodeLabel.setText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.viewCodeLabel"));
		populateViewCodeCombo();
		
		// Editable, so body parts outside the listed codes can be typed in.
		bodyPartCombo.setEditable(true);
		populateBodyPartCombo();
		
		//--------------------------------//
		//  Import from image buttons     //
		//--------------------------------//
		
		importModalityButton.setToolTipText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.importFromImage"));
		// All import buttons share one tooltip and the shared importIcon. Focus painting is turned
		// off, so no focus indicator is drawn on them after a click.
		importModalityButton.setFocusPainted(false);
		importModalityButton.setIcon(importIcon);
		
		// Each import button runs one import handler, and every handler needs a selected display
		// panel found through findActiveDisplay.
		importModalityButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				importModality(evt);
			}
		});
		
		importSopClassButton.setToolTipText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.importFromImage"));
		importSopClassButton.setFocusPainted(false);
		importSopClassButton.setIcon(importIcon);
		
		importSopClassButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				importSopClass(evt);
			}
		});
		
		importManufacturerButton.setToolTipText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.importFromImage"));
		importManufacturerButton.setFocusPainted(false);
		importManufacturerButton.setIcon(importIcon);
		
		importManufacturerButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
			importManufacturer(evt);
		}
		});
		
		importBodyPartButton.setToolTipText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.importFromImage"));
		importBodyPartButton.setFocusPainted(false);
		importBodyPartButton.setIcon(importIcon);
		
		importBodyPartButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
			importBodyPart(evt);
		}
		});
		
		importLateralityButton.setToolTipText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.importFromImage"));
		importLateralityButton.setFocusPainted(false);
		importLateralityButton.setIcon(importIcon);
		
		importLateralityButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
			importLateralityFromImage(evt);
		}
		});
		
		importImageLateralityButton.setToolTipText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.importFromImage"));
		importImageLateralityButton.setFocusPainted(false);
		importImageLateralityButton.setIcon(importIcon);
		
		importImageLateralityButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
			importImageLaterality(evt);
		}
		});
		
		importFrameLateralityButton.setToolTipText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.importFromImage"));
		importFrameLateralityButton.setFocusPainted(false);
		importFrameLateralityButton.setIcon(importIcon);
		
		importFrameLateralityButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
			importFrameLaterality(evt);
		}
		});
		
		importViewPositionButton.setToolTipText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.importFromImage"));
		importViewPositionButton.setFocusPainted(false);
		importViewPositionButton.setIcon(importIcon);
		
		importViewPositionButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
			importViewPosition(evt);
		}
		});

		importViewCodeButton.setToolTipText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.importFromImage"));
		importViewCodeButton.setFocusPainted(false);
		importViewCodeButton.setIcon(importIcon);
		
		importViewCodeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
			importViewCode(evt);
		}
		});
		
		//--------------------------------//
		//  Layout manager                //
		//--------------------------------//
		
		GroupLayout mpLayout = new GroupLayout(matchingPanel);
		// matchingPanel has one row per matched attribute: a label, an optional match-type combo,
		// a value widget and an import button.
		matchingPanel.setLayout(mpLayout);
		
		// Horizontally the rows sit in one parallel group. The laterality, view position and view
		// code rows are followed by a stretchable gap, so their combos keep their preferred width
		// instead of filling the row.
		mpLayout.setHorizontalGroup(
			mpLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(mpLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(mpLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(mpLayout.createSequentialGroup()
						.addComponent(bodyPartLabel)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(bodyPartMatchCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(bodyPartCombo, 0, 144, Short.MAX_VALUE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(importBodyPartButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addGroup(GroupLayout.Alignment.TRAILING, mpLayout.createSequentialGroup()
						.addComponent(modalityLabel)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(modalityMatchCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(modalityCombo, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(importModalityButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addGroup(mpLayout.createSequentialGroup()
						.addComponent(sopClassLabel)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(sopClassCombo, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(importSopClassButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addGroup(mpLayout.createSequentialGroup()
						.addGroup(mpLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addGroup(mpLayout.createSequentialGroup()
								.addComponent(lateralityLabel)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(lateralityCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(importLateralityButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
							.addGroup(mpLayout.createSequentialGroup()
								.addComponent(imageLateralityLabel)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(imageLateralityCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(importImageLateralityButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
							.addGroup(mpLayout.createSequentialGroup()
								.addComponent(frameLateralityLabel)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(frameLateralityCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(importFrameLateralityButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
							.addGroup(mpLayout.createSequentialGroup()
								.addComponent(viewPositionLabel)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(viewPositionCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(importViewPositionButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
							.addGroup(mpLayout.createSequentialGroup()
								.addComponent(viewCodeLabel)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(viewCodeCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(importViewCodeButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
						.addGap(0, 0, Short.MAX_VALUE))
					.addGroup(mpLayout.createSequentialGroup()
						.addComponent(manufacturerLabel)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(manufacturerCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(manufacturerField)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(importManufacturerButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
					.addContainerGap())
		);
		
		// All match-type and fixed-choice combos share one width, and all row labels share
		// another, so the value columns line up across rows.
		mpLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] {bodyPartMatchCombo, frameLateralityCombo, imageLateralityCombo, lateralityCombo, modalityMatchCombo, viewCodeCombo, viewPositionCombo});
		mpLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] {frameLateralityLabel, imageLateralityLabel, lateralityLabel, manufacturerLabel, modalityLabel, bodyPartLabel, sopClassLabel, viewCodeLabel, viewPositionLabel});
		
		// Vertically, each row is a baseline group of label and combos placed beside its import
		// button. Rows are stacked with related gaps, and all spare height is left at the bottom.
		mpLayout.setVerticalGroup(
			mpLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(mpLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(mpLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(mpLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
							.addComponent(modalityLabel)
							.addComponent(modalityCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
							.addComponent(modalityMatchCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.addComponent(importModalityButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addGroup(mpLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(mpLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(sopClassLabel)
						.addComponent(sopClassCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.addComponent(importSopClassButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addGroup(mpLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(mpLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
							.addComponent(manufacturerLabel)
							.addComponent(manufacturerCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
							.addComponent(manufacturerField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.addComponent(importManufacturerButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addGroup(mpLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(mpLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
							.addComponent(bodyPartLabel)
							.addComponent(bodyPartMatchCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
							.addComponent(bodyPartCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.addComponent(importBodyPartButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addGroup(mpLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(mpLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
							.addComponent(lateralityLabel)
							.addComponent(lateralityCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.addComponent(importLateralityButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addGroup(mpLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(mpLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
							.addComponent(imageLateralityLabel)
							.addComponent(imageLateralityCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.addComponent(importImageLateralityButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addGroup(mpLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addComponent(importFrameLateralityButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addGroup(mpLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
							.addComponent(frameLateralityLabel)
							.addComponent(frameLateralityCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addGroup(mpLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addComponent(importViewPositionButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addGroup(mpLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
							.addComponent(viewPositionLabel)
							.addComponent(viewPositionCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addGroup(mpLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addComponent(importViewCodeButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addGroup(mpLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
							.addComponent(viewCodeLabel)
							.addComponent(viewCodeCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
					.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
		
		// GroupLayout gives linked components the larger of their preferred heights, so each
		// import button is exactly as tall as its row's combo.
		mpLayout.linkSize(SwingConstants.VERTICAL, new Component[] {imageLateralityCombo, importImageLateralityButton});	
		mpLayout.linkSize(SwingConstants.VERTICAL, new Component[] {importLateralityButton, lateralityCombo});	
		mpLayout.linkSize(SwingConstants.VERTICAL, new Component[] {frameLateralityCombo, importFrameLateralityButton});		
		mpLayout.linkSize(SwingConstants.VERTICAL, new Component[] {importViewPositionButton, viewPositionCombo});		
		mpLayout.linkSize(SwingConstants.VERTICAL, new Component[] {importViewCodeButton, viewCodeCombo});
		mpLayout.linkSize(SwingConstants.VERTICAL, new Component[] {bodyPartCombo, bodyPartMatchCombo, importBodyPartButton});		
		mpLayout.linkSize(SwingConstants.VERTICAL, new Component[] {importModalityButton, modalityCombo, modalityMatchCombo});		
		mpLayout.linkSize(SwingConstants.VERTICAL, new Component[] {importSopClassButton, sopClassCombo, sopClassLabel});		
		mpLayout.linkSize(SwingConstants.VERTICAL, new Component[] {importManufacturerButton, manufacturerField, manufacturerCombo, manufacturerLabel});		
				
		// The output panel holds the text colour and size. Their values reach the settings only in
		// saveToSettings.
		outputPanel.setBorder(BorderFactory.createTitledBorder(Messages.getPrimaryLogger().getMessage("textOverlay.outputParamsTitle")));
		
		overlayColorLabel.setText(Messages.getPrimaryLogger().getMessage("textOverlay.overlayTextColor"));
		
		overlayColorCombo.setAllowDefaultColor(false);
		overlayColorCombo.setColorValueVisible(false);
		
		overlaySizeLabel.setText(Messages.getPrimaryLogger().getMessage("textOverlay.overlayTextSize"));
		
		// The range -10..10 maps to factors 0.5..2.0 through 2^(value/10), and the start value 0
		// stands for a factor of 1.0. Setting the maximum first clamps the default value to 10
		// before the minimum and the value 0 are applied.
		overlaySizeSlider.setMaximum(10);
		overlaySizeSlider.setMinimum(-10);
		overlaySizeSlider.setValue(0);
		
		resetSizeButton.setText(Messages.getPrimaryLogger().getMessage("generic.reset"));
		resetSizeButton.setMargin(new Insets(4, 4, 4, 4));
		resetSizeButton.setIcon(resetIcon);
		
		// Reset only moves the slider; the settings change when saveToSettings next runs.
		resetSizeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				resetOverlaySize(evt);
			}
		});
		
		GroupLayout orLayout = new GroupLayout(outputPanel);
		outputPanel.setLayout(orLayout);
		
		orLayout.setHorizontalGroup(
			orLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(orLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(orLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
						.addGroup(orLayout.createSequentialGroup()
						.addComponent(overlayColorLabel)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(overlayColorCombo, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE))
						.addGroup(orLayout.createSequentialGroup()
						.addComponent(overlaySizeLabel)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(overlaySizeSlider, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)))
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addComponent(resetSizeButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		
		// The colour combo, fixed at 120 pixels, and the slider get a common width. The two labels
		// are linked too, so both rows start their widgets at the same x.
		orLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] {overlayColorLabel, overlaySizeLabel});
		orLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] {overlayColorCombo, overlaySizeSlider});		
		
		orLayout.setVerticalGroup(
			orLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(orLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(orLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addComponent(overlayColorLabel)
						.addComponent(overlayColorCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addGroup(orLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addComponent(overlaySizeLabel)
						.addComponent(overlaySizeSlider, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(resetSizeButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
					
		orLayout.linkSize(SwingConstants.VERTICAL, new Component[] {overlayColorCombo, overlayColorLabel});
		// The size label, slider and reset button share one height, so the reset button lines up
		// with the slider row.
		orLayout.linkSize(SwingConstants.VERTICAL, new Component[] {overlaySizeLabel, resetSizeButton, overlaySizeSlider});

		//================================================//
		//  Overall layout                                //
		//================================================//

		GroupLayout mainLayout = new GroupLayout(this);
		// Top row: the description label and field, with 190 pixels left empty to the right. Below
		// it, the matching and output panels are stacked in one column beside the preview
		// container, which prefers a width of 537.
		setLayout(mainLayout);
		
		mainLayout.setHorizontalGroup(
			mainLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(mainLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(mainLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(mainLayout.createSequentialGroup()
						.addComponent(overlayTextLabel)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(overlayTextField)
						.addGap(190, 190, 190))
						.addGroup(mainLayout.createSequentialGroup()
						.addGroup(mainLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
							.addComponent(matchingPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
							.addComponent(outputPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(previewContainer, GroupLayout.DEFAULT_SIZE, 537, Short.MAX_VALUE)))
					.addContainerGap())
		);
		
		// Vertically the preview spans the height of both side panels, preferring 481 pixels. An
		// 18-pixel gap separates the matching and output panels, and the output panel takes any
		// extra height.
		mainLayout.setVerticalGroup(
			mainLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(mainLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(mainLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(overlayTextLabel)
						.addComponent(overlayTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
					.addGroup(mainLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(previewContainer, GroupLayout.DEFAULT_SIZE, 481, Short.MAX_VALUE)
							.addGroup(mainLayout.createSequentialGroup()
								.addComponent(matchingPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addGap(18, 18, 18)
								.addComponent(outputPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
					.addContainerGap())
		);
	}

	//==================================================//
	//  Event handlers                                  //
	//==================================================//
	
	private void onBodyPartChanged(ActionEvent e)
	{ 
		// Index 0 is the any-value entry, so only a real match type lets the user edit the body
		// part value.
		if(bodyPartMatchCombo.getSelectedIndex() > 0) {
			bodyPartCombo.setEnabled(true);
		}
		else {
			bodyPartCombo.setEnabled(false);
		}
	}
	
	private void onModalityChanged(ActionEvent e)
	{
		// Enabled and editable follow the match type together; for any-value matching the combo
		// cannot be used at all.
		if(modalityMatchCombo.getSelectedIndex() > 0) {
			modalityCombo.setEnabled(true);
			modalityCombo.setEditable(true);
		}
		else {
			modalityCombo.setEnabled(false);
			modalityCombo.setEditable(false);
		}
	}
	
	/**
	 * Sets exact laterality matching from the shown image. If no display is found, nothing
	 * changes. If the panel shows no image or the image has no dataset, the save and reload still
	 * run, but the settings keep their previous values.
	 */
	private void importLateralityFromImage(ActionEvent e)
	{	
		ImageDisplayPanel panel = findActiveDisplay();
		
		if(panel == null) {
			return;
		}
		
		// Saving first keeps unsaved edits in the other widgets, because loadFromSettings at the
		// end overwrites every widget from the settings.
		saveToSettings();
		
		DicomImage image = panel.getDisplayedImage();
		
		if(image != null) {
			DicomObject dataset = image.getDataset();
			
			if(dataset != null) {
				// The raw value is stored as it is. loadFromSettings only selects R or L, so any
				// other value leaves the combo on its previous entry, and the next save writes
				// that entry back.
				settings.setLaterality(dataset.getLateralityRaw());
				settings.setLateralityMatchType(2);
			}
		}
		
		// Reloading shows the imported value and, through loadFromSettings, rebuilds the corner
		// editors.
		loadFromSettings();
	}
	
	/**
	 * Same save, change and load sequence as importLateralityFromImage, applied to image
	 * laterality.
	 */
	private void importImageLaterality(ActionEvent e)
	{	
		ImageDisplayPanel panel = findActiveDisplay();
		
		if(panel == null) {
			return;
		}
		
		saveToSettings();
		
		DicomImage image = panel.getDisplayedImage();
		
		if(image != null) {
			DicomObject dataset = image.getDataset();
			
			if(dataset != null) {
				// The match type is always forced to 2 here, even if the user had chosen "any
				// value" before.
				settings.setImageLaterality(dataset.getImageLateralityRaw());
				settings.setImageLateralityMatchType(2);
			}
		}
		
		loadFromSettings();
	}
	
	private void importFrameLaterality(ActionEvent e)
	{
		ImageDisplayPanel panel = findActiveDisplay();
		
		if(panel == null) {
			return;
		}
		
		saveToSettings();
		
		DicomImage image = panel.getDisplayedImage();
		
		if(image != null) {
			DicomObject dataset = image.getDataset();
			
			if(dataset != null) {
				/* Get the LATERALITY of the current image (current frame) */
				
				settings.setFrameLaterality(dataset.getFrameLateralityRaw(image.getIndex()));
				// Forced to exact matching, like the other laterality imports.
				settings.setFrameLateralityMatchType(2);
			}
		}
		
		loadFromSettings();
	}
	
	/**
	 * Imports the view position with exact matching. loadFromSettings can show it only if the text
	 * is one of the eight listed positions.
	 */
	private void importViewPosition(ActionEvent e)
	{	
		ImageDisplayPanel panel = findActiveDisplay();
		
		if(panel == null) {
			return;
		}
		
		saveToSettings();
		
		DicomImage image = panel.getDisplayedImage();
		
		if(image != null) {
			DicomObject dataset = image.getDataset();
			
			if(dataset != null) {
				/* Get the VIEW POSITION from the image's metadata dataset */
				
				settings.setViewPosition(dataset.getViewPosition());
				settings.setViewPositionMatchType(2);
			}
		}
		
		loadFromSettings();
	}
	
	/**
	 * Stores the image's code with exact matching. The combo shows it only if the code's localised
	 * label is one of the items built from viewCodes.
	 */
	private void importViewCode(ActionEvent e)
	{	
		ImageDisplayPanel panel = findActiveDisplay();
		
		if(panel == null) {
			return;
		}
		
		saveToSettings();
		
		DicomImage image = panel.getDisplayedImage();
		
		if(image != null) {
			DicomObject dataset = image.getDataset();
			
			if(dataset != null) {
				/* Get the VIEW CODE from the image's metadata dataset */
				
				settings.setViewCode(dataset.getViewCodeValue());
				settings.setViewCodeMatchType(2);
			}
		}
		
		loadFromSettings();
	}
	
	/**
	 * Unlike the laterality imports, an existing non-zero match type such as contains or regex is
	 * kept; only any-value is upgraded to equals (2).
	 */
	private void importModality(ActionEvent e)
	{
		ImageDisplayPanel panel = findActiveDisplay();
		
		if(panel == null) {
			return;
		}
		
		saveToSettings();
		
		DicomImage image = panel.getDisplayedImage();
		
		if(image != null) {
			DicomObject dataset = image.getDataset();
			
			if(dataset != null) {
				if(settings.getModalityMatchType() == 0) {
					settings.setModalityMatchType(2);
				}
				
				// With a kept contains or regex type, the imported modality becomes the pattern
				// for that type.
				settings.setModality(dataset.getModalityCached());
			}
		}
		
		loadFromSettings();
	}
	
	/**
	 * Body part import keeps a non-zero match type and switches any-value to equals, as
	 * importModality does.
	 */
	private void importBodyPart(ActionEvent e)
	{
		ImageDisplayPanel panel = findActiveDisplay();
		
		if(panel == null) {
			return;
		}
		
		saveToSettings();
				
		DicomImage image = panel.getDisplayedImage();
		
		if(image != null) {
			DicomObject dataset = image.getDataset();
			
			if(dataset != null) {				
				if(settings.getBodyPartExMatchType() == 0) {
					settings.setBodyPartExMatchType(2);
				}
				
				settings.setBodyPartEx(dataset.getBodyPartExamined());
			}
		}
		
		loadFromSettings();
	}
	
	/**
	 * Clears the corner selection before saving, so no row stays selected across the reload, and
	 * then swaps the top-left and top-right line sets.
	 */
	private void swapTopRow(ActionEvent e)
	{
		overlayPanel.showAllPopups();
		
		saveToSettings();
		
		// Both copies are taken before either copyFrom, because writing into top-left first would
		// lose its contents before top-right could receive them.
		OverlayText tempLine1 = settings.getTopLeftLines().copy();
		OverlayText tempLine2 = settings.getTopRightLines().copy();
		settings.getTopLeftLines().copyFrom(tempLine2);
		settings.getTopRightLines().copyFrom(tempLine1);
		
		// The reload rebuilds every corner, so the preview shows the exchanged lines.
		loadFromSettings();
	}
	
	/**
	 * Same steps as swapTopRow, for the two bottom corners.
	 */
	private void swapBottomRow(ActionEvent e)
	{
		overlayPanel.showAllPopups();
		
		saveToSettings();
		
		OverlayText tempLine1 = settings.getBottomLeftLines().copy();
		OverlayText tempLine2 = settings.getBottomRightLines().copy();
		settings.getBottomLeftLines().copyFrom(tempLine2);
		settings.getBottomRightLines().copyFrom(tempLine1);
		
		loadFromSettings();
	}
	
	/**
	 * Swaps vertically, top-left with bottom-left, using the same copy-then-copyFrom order.
	 */
	private void swapLeftColumn(ActionEvent e)
	{
		overlayPanel.showAllPopups();
		
		saveToSettings();
		
		OverlayText tempLine1 = settings.getTopLeftLines().copy();
		OverlayText tempLine2 = settings.getBottomLeftLines().copy();
		settings.getTopLeftLines().copyFrom(tempLine2);
		settings.getBottomLeftLines().copyFrom(tempLine1);
		
		loadFromSettings();
	}
	
	/**
	 * Swaps top-right with bottom-right, in the same order as the other swaps.
	 */
	private void swapRightColumn(ActionEvent e)
	{
		overlayPanel.showAllPopups();
		
		saveToSettings();
		
		OverlayText tempLine1 = settings.getTopRightLines().copy();
		OverlayText tempLine2 = settings.getBottomRightLines().copy();
		settings.getTopRightLines().copyFrom(tempLine2);
		settings.getBottomRightLines().copyFrom(tempLine1);
		
		loadFromSettings();
	}
	
	/**
	 * Listeners are suspended, so resetting to 0, a factor of 1.0, fires no change events. The
	 * settings take the new factor only at the next saveToSettings.
	 */
	private void resetOverlaySize(ActionEvent e)
	{
		ChangeListener[] listeners = SwingUtils.removeChangeListeners(overlaySizeSlider);
		overlaySizeSlider.setValue(0);
		SwingUtils.restoreChangeListeners(overlaySizeSlider, listeners);
	}
	
	/**
	 * SOP class import has no match type to set. An empty UID means "any value", so any imported
	 * non-empty UID turns on matching by itself.
	 */
	private void importSopClass(ActionEvent e)
	{
		ImageDisplayPanel panel = findActiveDisplay();
		
		if(panel == null) {
			return;
		}
		
		saveToSettings();
		
		DicomImage image = panel.getDisplayedImage();
		
		if(image != null) {
			DicomObject dataset = image.getDataset();
			
			if(dataset != null) {
				settings.setSopClassUid(dataset.getSopClassUidCached());
			}
		}
		
		// If the imported UID has no CodeLabel in the registry, the combo keeps its previous entry
		// after this reload.
		loadFromSettings();
	}

	/**
	 * Same enabling rule as onModalityChanged, applied to the free-text manufacturer field.
	 */
	private void onManufacturerChanged(ActionEvent arg0)
	{
		if(manufacturerCombo.getSelectedIndex() > 0) {
			manufacturerField.setEnabled(true);
			manufacturerField.setEditable(true);
		}
		else {
			manufacturerField.setEnabled(false);
			manufacturerField.setEditable(false);
		}
	}
	
	/**
	 * Keeps a non-zero manufacturer match type and upgrades any-value to equals; the raw
	 * manufacturer text becomes the field's content on reload.
	 */
	private void importManufacturer(ActionEvent e)
	{
		ImageDisplayPanel panel = findActiveDisplay();
		
		if(panel == null) {
			return;
		}
		
		saveToSettings();
				
		DicomImage image = panel.getDisplayedImage();
		
		if(image != null) {
			DicomObject dataset = image.getDataset();
			
			if(dataset != null) {				
				if(settings.getManufacturerMatchType() == 0) {
					settings.setManufacturerMatchType(2);
				}
				
				settings.setManufacturer(dataset.getManufacturerRaw());
			}
		}
		
		loadFromSettings();
	}

	//==================================================//
	//  Subclass OverlayPreviewPanel                    //
	//==================================================//
	
	public class OverlayPreviewPanel extends JPanel implements MouseListener
	{
		/**
		 * Uses a null layout, so every child is sized and placed by hand in doLayout.
		 */
		private JLayeredPane layers;
		private TextOverlayEditor topLeftCorner;
		private TextOverlayEditor topRightCorner;
		private TextOverlayEditor bottomLeftCorner;
		private TextOverlayEditor bottomRightCorner;
		/**
		 * A single popup shared by all four corner editors as their listener; it stays hidden
		 * until showPopup.
		 */
		private TextOverlayPanel popupPanel;
		private JLabel backgroundLabel;
		private SVGIcon sagittalIcon;
	
		/**
		 * Must run once before the panel is laid out, because doLayout dereferences the fields it
		 * creates. It also reads the four line sets from the outer settings, so those settings
		 * must be non-null.
		 */
		public void buildLayers()
		{
			// Background icon; doLayout resizes it to 80% of the panel's shorter side.
			sagittalIcon = SwingUtils.loadSvgIcon("ViewSideSagittal.svg");
			
			setBackground(Color.BLACK);
			setLayout(new BorderLayout());
			
			layers = new JLayeredPane();
			// With no layout manager on the pane, nothing moves the children except the setSize
			// and setLocation calls in doLayout.
			layers.setLayout(null);
			
			//-----------------------------------//
			//  Organ icon in the background     //
			//-----------------------------------//
			
			backgroundLabel = new JLabel();
			backgroundLabel.setIcon(sagittalIcon);
			backgroundLabel.setHorizontalAlignment(SwingConstants.CENTER);
			backgroundLabel.setVerticalAlignment(SwingConstants.CENTER);
			// Layer order, from lowest to highest: the background on DEFAULT_LAYER, the corners on
			// PALETTE_LAYER, the swap buttons on MODAL_LAYER and the popup on POPUP_LAYER, so the
			// popup draws over everything else.
			layers.add(backgroundLabel, JLayeredPane.DEFAULT_LAYER);
			
			//-----------------------------------//
			//  The role of this panel is to     //
			//  show a pop-up after a text item  //
			//  is selected.                     //
			//-----------------------------------//
			
			popupPanel = new TextOverlayPanel(null);
			popupPanel.attach();
			popupPanel.setVisible(false);
			// Added hidden; showPopup and hidePopup switch its visibility, and positionPopup
			// places it.
			layers.add(popupPanel, JLayeredPane.POPUP_LAYER);
			
			//-----------------------------------//
			//  Corners of the grid              //
			//-----------------------------------//
			
			topLeftCorner = new TextOverlayEditor(settings.getTopLeftLines());
			// Each corner editor wraps one of the settings' line sets. Alignment 0 is used for
			// both left corners and 2 for both right corners, and every corner reports to the same
			// popup.
			topLeftCorner.notifyChanged();
			topLeftCorner.getLinesPanel().getRowLayout().setAlignment(0);
			topLeftCorner.setListener(popupPanel);
			topLeftCorner.setTitle(Messages.getPrimaryLogger().getMessage("textOverlay.topLeft"));
			layers.add(topLeftCorner, JLayeredPane.PALETTE_LAYER);
			
			topRightCorner = new TextOverlayEditor(settings.getTopRightLines());
			topRightCorner.notifyChanged();
			topRightCorner.getLinesPanel().getRowLayout().setAlignment(2);
			topRightCorner.setListener(popupPanel);
			topRightCorner.setTitle(Messages.getPrimaryLogger().getMessage("textOverlay.topRight"));
			layers.add(topRightCorner, JLayeredPane.PALETTE_LAYER);
			
			bottomLeftCorner = new TextOverlayEditor(settings.getBottomLeftLines());
			bottomLeftCorner.notifyChanged();
			bottomLeftCorner.getLinesPanel().getRowLayout().setAlignment(0);
			bottomLeftCorner.setListener(popupPanel);
			bottomLeftCorner.setTitle(Messages.getPrimaryLogger().getMessage("textOverlay.bottomLeft"));
			layers.add(bottomLeftCorner, JLayeredPane.PALETTE_LAYER);
			
			bottomRightCorner = new TextOverlayEditor(settings.getBottomRightLines());
			bottomRightCorner.notifyChanged();
			bottomRightCorner.getLinesPanel().getRowLayout().setAlignment(2);
			bottomRightCorner.setTitle(Messages.getPrimaryLogger().getMessage("textOverlay.bottomRight"));
			bottomRightCorner.setListener(popupPanel);
			layers.add(bottomRightCorner, JLayeredPane.PALETTE_LAYER);
			
			//-----------------------------------//
			//  Buttons to swap the corners      //
			//-----------------------------------//
			
			layers.add(swapTopButton, JLayeredPane.MODAL_LAYER);
			// The swap buttons are outer-panel fields, but this pane is the only container they
			// are ever added to.
			layers.add(swapBottomButton, JLayeredPane.MODAL_LAYER);
			layers.add(swapLeftButton, JLayeredPane.MODAL_LAYER);
			layers.add(swapRightButton, JLayeredPane.MODAL_LAYER);
			
			//-----------------------------------//
			//  Done                             //
			//-----------------------------------//
			
			add(layers, BorderLayout.CENTER);
			
			// The panel listens to clicks on itself; see mouseClicked.
			addMouseListener(this);
		}
		
		/**
		 * Places every child in absolute coordinates with a 5-pixel margin. For a 600x400 panel
		 * with 150x80 corners, top-right lands at (445, 5), bottom-left at (5, 315) and
		 * bottom-right at (445, 315).
		 */
		@Override
		public void doLayout()
		{
			// super.doLayout lets BorderLayout stretch the layered pane over the panel first; the
			// children are then placed using this panel's size.
			super.doLayout();
			
			int width = getWidth();
			int height = getHeight();
			int margin = 5;
			
			if(sagittalIcon != null) {
				// 80% of the shorter side: a 600x400 panel gives a 320x320 icon, which the label's
				// centre alignment keeps in the middle.
				int size = (int)(Math.min(getWidth(), getHeight()) * 0.8d);
				sagittalIcon.setPreferredSize(new Dimension(size, size));
			}
			
			// The background label covers the whole pane, so its centred icon stays in the middle.
			backgroundLabel.setSize(width, height);
			backgroundLabel.setLocation(0, 0);
			
			// Corners take their preferred size, so the lines they hold determine how large each
			// corner is.
			topLeftCorner.setSize(topLeftCorner.getPreferredSize());
			topRightCorner.setSize(topRightCorner.getPreferredSize());
			bottomLeftCorner.setSize(bottomLeftCorner.getPreferredSize());
			bottomRightCorner.setSize(bottomRightCorner.getPreferredSize());
			
			topLeftCorner.setLocation(margin, margin);
			topRightCorner.setLocation(width - margin - topRightCorner.getWidth(), margin);
			bottomLeftCorner.setLocation(margin, height - margin - bottomLeftCorner.getHeight());
			bottomRightCorner.setLocation(width - margin - bottomRightCorner.getWidth(), height - margin - bottomRightCorner.getHeight());
			
			swapTopButton.setSize(swapTopButton.getPreferredSize());
			// The top swap button is centred horizontally: a 32-pixel button in a 600-pixel panel
			// starts at x = 300 - 16 = 284.
			swapTopButton.setLocation(width / 2 - swapTopButton.getWidth() / 2, margin);
			
			swapBottomButton.setSize(swapBottomButton.getPreferredSize());
			swapBottomButton.setLocation(width / 2 - swapBottomButton.getWidth() / 2, height - margin - swapBottomButton.getHeight());
			
			swapLeftButton.setSize(swapLeftButton.getPreferredSize());
			swapLeftButton.setLocation(margin, height / 2 - swapLeftButton.getHeight() / 2);
			
			swapRightButton.setSize(swapRightButton.getPreferredSize());
			// The side buttons are centred vertically against the panel's left and right edges.
			swapRightButton.setLocation(width - margin - swapRightButton.getWidth(), height / 2 - swapRightButton.getHeight() / 2);
			
			// The popup is set to its preferred size before positionPopup, which uses its width
			// and height.
			popupPanel.setSize(popupPanel.getPreferredSize());
			positionPopup();
		}
		
		/**
		 * Clears the selected row in all four corner editors; positionPopup then finds no active
		 * corner and centres the popup.
		 */
		public void showAllPopups()
		{
			topLeftCorner.clearSelection();
			topRightCorner.clearSelection();
			bottomLeftCorner.clearSelection();
			bottomRightCorner.clearSelection();
		}
		
		/**
		 * Calls refreshLines on each corner. saveToSettings uses this, while loadFromSettings
		 * calls updateCorners.
		 */
		public void refreshCorners()
		{
			topLeftCorner.refreshLines();
			topRightCorner.refreshLines();
			bottomLeftCorner.refreshLines();
			bottomRightCorner.refreshLines();
		}
		
		/**
		 * Calls rebuildLines on each corner, then revalidates and repaints, so changed corner
		 * sizes reach doLayout.
		 */
		public void updateCorners()
		{
			topLeftCorner.rebuildLines();
			topRightCorner.rebuildLines();
			bottomLeftCorner.rebuildLines();
			bottomRightCorner.rebuildLines();
			
			revalidate();
			repaint();
		}
		
		/**
		 * Checks the corners in a fixed order (top-left, top-right, bottom-left, bottom-right) and
		 * returns the first selected row, or null when no corner has one.
		 */
		public DraggableItemLabel2 getActiveCorner()
		{
			DraggableItemLabel2 selectedRow = null;
			
			selectedRow = topLeftCorner.getSelectedRow();
			if(selectedRow != null) return selectedRow;
			
			selectedRow = topRightCorner.getSelectedRow();
			if(selectedRow != null) return selectedRow;
			
			selectedRow = bottomLeftCorner.getSelectedRow();
			if(selectedRow != null) return selectedRow;
			
			selectedRow = bottomRightCorner.getSelectedRow();
			if(selectedRow != null) return selectedRow;
			
			// Reached only when every corner returned null, so the result here is null.
			return selectedRow;
		}
		
		public void positionPopup()
		{
			// With a selected row, the popup opens beside that row's corner; otherwise it is
			// centred in the panel.
			DraggableItemLabel2 cornerLabel = getActiveCorner();
			
			if(cornerLabel != null) {
				Point cornerLoc = cornerLabel.getLocation();
				// Converts the row's location from its parent's coordinates to this panel's, so y
				// can be compared with corner and popup positions.
				Point rowLoc = SwingUtilities.convertPoint(cornerLabel.getParent(), cornerLoc, this);
				int margin = 2;
				int x = 0;
				int y = 0;
				
				// isDescendingFrom finds which corner owns the row. The four branches differ in
				// the border side and in whether the popup hangs below or above the row.
				if(SwingUtilities.isDescendingFrom(cornerLabel, topLeftCorner)) {
					Point loc = topLeftCorner.getLocation();
					popupPanel.getSideBorder().setSide(0);
					popupPanel.getSideBorder().setOffset(popupPanel.getSideBorder().getOffset());
					
					// Left corners put the popup just to their right, 2 pixels past the corner's
					// edge, and limit its width to the space left up to the panel's right edge.
					x = loc.x + topLeftCorner.getWidth() + margin;
					// The row's vertical centre ends up the side border's offset below the popup's
					// top edge: with the row centre at 120 and an offset of 30, y is 90.
					y = rowLoc.y + cornerLabel.getHeight() / 2 - popupPanel.getSideBorder().getOffset();
					
					popupPanel.setMaximumSize(new Dimension(getWidth() - x, getHeight()));
				}
				else if(SwingUtilities.isDescendingFrom(cornerLabel, bottomLeftCorner)) {
					Point loc = bottomLeftCorner.getLocation();
					popupPanel.getSideBorder().setSide(0);
					// For bottom corners the side border offset is replaced by the popup height
					// minus its current value, and y is measured from the popup's bottom. The row
					// centre then lies that many pixels above the popup's bottom edge, and the
					// popup extends upward.
					popupPanel.getSideBorder().setOffset(popupPanel.getHeight() - popupPanel.getSideBorder().getOffset());
					
					x = loc.x + bottomLeftCorner.getWidth() + margin;
					y = rowLoc.y + cornerLabel.getHeight() / 2 - popupPanel.getHeight() + popupPanel.getSideBorder().getOffset();
					
					popupPanel.setMaximumSize(new Dimension(getWidth() - x, getHeight()));
				}
				else if(SwingUtilities.isDescendingFrom(cornerLabel, topRightCorner)) {
					Point loc = topRightCorner.getLocation();
					popupPanel.getSideBorder().setSide(1);
					popupPanel.getSideBorder().setOffset(popupPanel.getSideBorder().getOffset());
					
					// Right corners put the popup 2 pixels to their left, so its x depends on its
					// own current width. Its width is limited to the space left of the corner.
					x = loc.x - popupPanel.getWidth() - margin;
					y = rowLoc.y + cornerLabel.getHeight() / 2 - popupPanel.getSideBorder().getOffset();
					
					popupPanel.setMaximumSize(new Dimension(loc.x - margin, getHeight()));
				}
				else if(SwingUtilities.isDescendingFrom(cornerLabel, bottomRightCorner)) {
					Point loc = bottomRightCorner.getLocation();
					popupPanel.getSideBorder().setSide(1);
					popupPanel.getSideBorder().setOffset(popupPanel.getHeight() - popupPanel.getSideBorder().getOffset());
					
					x = loc.x - popupPanel.getWidth() - margin;
					y = rowLoc.y + cornerLabel.getHeight() / 2 - popupPanel.getHeight() + popupPanel.getSideBorder().getOffset();
					
					popupPanel.setMaximumSize(new Dimension(loc.x - margin, getHeight()));
				}
				
				// delta moves the popup back inside the panel vertically. If the popup overflows
				// the bottom, that shift replaces the one for the top, so a popup taller than the
				// panel aligns with the bottom edge.
				int delta = 0;
				
				// For example, y = -10 gives delta = 10, and the popup moves to y = 0.
				if(y < 0) {
					delta = -y;
				}
				
				// For example, a panel height of 400, a popup height of 150 and y = 300 give delta
				// = -50, placing the popup at y = 250.
				if(y + popupPanel.getHeight() > getHeight()) {
					delta = getHeight() - (y + popupPanel.getHeight());
				}
				
				popupPanel.setLocation(x, y + delta);
				// The side border offset moves by -delta, so for the top-corner layout it keeps
				// marking the same panel height. In the y = -10 case an offset of 30 becomes 20,
				// which still lands on the row centre at 20.
				popupPanel.getSideBorder().setOffset(popupPanel.getSideBorder().getOffset() - delta);
			}
			else {
				// Centred fallback: a 200x100 popup in a 600x400 panel goes to (200, 150).
				popupPanel.setLocation((getWidth() - popupPanel.getWidth()) / 2, (getHeight() - popupPanel.getHeight()) / 2);
			}
		}
		
		public void showPopup()
		{
			// Positions the popup at once instead of waiting for the next doLayout; revalidate and
			// repaint then redraw the pane.
			popupPanel.setVisible(true);
			positionPopup();
			revalidate();
			repaint();
		}
		
		/**
		 * Only hides the popup; the corner selections stay as they are.
		 */
		public void hidePopup()
		{
			popupPanel.setVisible(false);
			revalidate();
			repaint();
		}
		
		//==================================================//
		//  Mouse events                                    //
		//==================================================//
		
		public void mouseClicked(MouseEvent e)
		{			
			// A click on the preview panel itself clears the selection in all four corners; the
			// popup's visibility is not changed here.
			showAllPopups();
		}
		
		public void mousePressed(MouseEvent e)
		{
			//Nothing has to be done.
		}
		
		public void mouseReleased(MouseEvent e)
		{
			//Nothing has to be done.
		}
		
		public void mouseEntered(MouseEvent e)
		{
			//Nothing has to be done.
		}
		
		public void mouseExited(MouseEvent e)
		{
			//Nothing has to be done.
		}
	}
}
