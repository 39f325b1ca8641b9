/*
 * Toolbar row for the calibration tool. It shows the selected measuring line's length in pixels
 * and in the chosen unit, and turns a typed real length into pixel spacing for the image.
 * deactivate is the common refresh path: flips, unit changes and tool shutdown all go through it.
 * On the event thread it re-selects the stored unit, finds a line with findCalibration and shows
 * it. onMeasureUpdated is the other entry, called as a ToolListener when a line is drawn.
 * Calibrated lengths are handled in millimetres and converted only for display.
 */
package app.viewer;

import com.jidesoft.swing.JideButton;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.display.ImageDisplayPanel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;

@SuppressWarnings("serial")
public class CalibrationPanel extends WindowLevelToolBase implements ToolListener {
	
    /**
     * Shows the unit name next to the calibrated length; updateUnitLabel keeps it in step with the
     * combo.
     */
    private JLabel unitValue;
    /**
     * Line length in pixels, or "?" when a negative length is passed in.
     */
    private JLabel xValue;
    private JSeparator topSeparator;
    private JSeparator bottomSeparator;
    private JLabel pixelUnitLabel;
    /**
     * Line length in the selected unit; its text also seeds the input dialog in onMeasureUpdated.
     */
    private JLabel yValue;
    /**
     * Empty label that only reserves width at the left of the row, sized from the toolbar size in
     * initComponents.
     */
    private JLabel leftSpacer;
    private JideButton clearCalibButton;
    private JideButton clearAllCalibButton;
    
    private JComboBox<String> unitCombo;
    private JLabel unitCaption;
    
    public CalibrationPanel(ViewerFrame viewer) {
    	super(viewer);
        initComponents();
    }
    
    /**
     * Adding items to a JComboBox can select one and fire action events, so listeners are detached
     * first. Otherwise onUnitChanged would store each intermediate selection in ViewerSettings and
     * refresh the panel.
     */
    private void populateUnits() {
        // save the current listeners
        ActionListener[] listeners = SwingUtils.removeActionListeners(unitCombo);
        
        // populate units
        unitCombo.removeAllItems();
        unitCombo.addItem("mm");
        unitCombo.addItem("cm");
        unitCombo.addItem("in");
                
        // restore the listeners
        SwingUtils.restoreActionListeners(unitCombo, listeners);
    }	
    
	@Override
	public void onFlip(DicomImage image) {
    	// deactivate tool
		deactivate();
    }
	
    @Override
    public void deactivate() {
    	super.deactivate();
    	
    	// show current measurement and restore control states
    	SwingUtils.runOnEventThread(new Runnable() {
			@Override
			public void run() {				
				// update unit
				ActionListener[] listeners = SwingUtils.removeActionListeners(unitCombo);
				// Listeners are off here because JComboBox fires an action event on every
				// setSelectedItem, even an unchanged one. onUnitChanged calls deactivate, which
				// would run this step again without end.
				unitCombo.setSelectedItem(ViewerSettings.getInstance().getMeasUnitOnStartup());
				SwingUtils.restoreActionListeners(unitCombo, listeners);
				updateUnitLabel();
				
				// update label values
				showMeasurement(findCalibration());
			}
		}, false);
    }
    
    /**
     * The panel's current overlay wins if it is a MeasureLineTool. Otherwise the displayed image's
     * overlay items are scanned from the end, so the last-added active MeasureLineTool is
     * returned. Returns null with no active panel, no image or no such line.
     */
    private MeasureLineTool findCalibration() {
	    ImageDisplayPanel panel = getActivePanel();
        DicomImage ib = null;
        if (panel != null) {
            ib = panel.getDisplayedImage();
            if (panel.getOverlay() != null) {
            	if (panel.getOverlay() instanceof MeasureLineTool)
            		return (MeasureLineTool)panel.getOverlay();
            }
        }
        if (ib != null) {
        	Vector<EditTool> vector = ib.getOverlayItems();
        	if (vector != null) {
        		for (int i = vector.size() - 1; i >= 0; i--) {
        			EditTool graphic = vector.elementAt(i);
        			if (graphic.isActive() && graphic instanceof MeasureLineTool)
        				return (MeasureLineTool)graphic;
        		} 
        	}
        }
        return null;
    }
    
    private String selectedUnit() {
    	return (String)unitCombo.getSelectedItem();
    }
    
    private void updateUnitLabel() {
    	if (unitValue != null) {
    		unitValue.setText(selectedUnit());
    	}
    }    
    
    /**
     * Takes pixels and millimetres; a negative value shows "?". The calibrated value is converted
     * for the selected unit: 127 mm stays 127 for mm, becomes 12.7 for cm (÷10) and 5 for in
     * (÷25.4), before formatting. For a unit outside these three, the calibrated label keeps its
     * old text.
     */
    private void showCalibratedValues(float pixelVal, float calibratedVal)  {
    	// Guards against calls made before initComponents has created the labels.
    	if (xValue == null || yValue == null) return;

    	if (pixelVal < 0f) {
    		xValue.setText("?");
    	}
    	else {
    		xValue.setText(FormatUtil.formatFloat(pixelVal, 1));
    	}
    	if (calibratedVal < 0f) {
    		yValue.setText("?");
    	}
    	else if (selectedUnit().equals("mm")) {
    		yValue.setText(FormatUtil.formatFloat(calibratedVal, 1));
    	}
    	else if (selectedUnit().equals("cm")) {
    		yValue.setText(FormatUtil.formatFloat(calibratedVal / 10f, 2));
    	}
    	else if (selectedUnit().equals("in")) {
			yValue.setText(FormatUtil.formatFloat(calibratedVal / (float)25.4f, 2));
    	}
    }
    
    private void showMeasurement(EditTool obj) {
    	// With no line found, both labels reset to zero rather than "?".
    	if (obj == null) {
    		showCalibratedValues(0f, 0f);
    	}
    	else if (obj instanceof MeasureLineTool) {
    		MeasureLineTool lm = (MeasureLineTool)obj;
    		showCalibratedValues((float)lm.getLength(), (float)lm.getCalibratedLength());
    	}
    }

    /**
     * The calibration line reports itself once drawn: its lengths are shown, then the real length
     * entered in the selected unit sets the image's pixel spacing so that the line measures that much.
     */
    @Override
    public void onMeasureUpdated(MeasureLineTool tool) {
    	showMeasurement(tool);
    	// A zero-length line would divide by zero below, so no dialog is shown for it.
    	if (tool.getLength() <= 0)
    		return;
    	String txt = SwingUtils.showInputDialog(this, Messages.getPrimaryLogger().getString("tool.measCalibr.knownLengthLabel") + " " + selectedUnit(),
    			Messages.getPrimaryLogger().getString("tool.measCalibr.knownLengthTitle"), JOptionPane.QUESTION_MESSAGE, yValue.getText());
    	// Null means the dialog was cancelled; the image keeps its current calibration.
    	if (txt == null)
    		return;
    	float mm;
    	try {
    		// The input is read in the selected unit and converted to millimetres: "2.5" with in
    		// gives 63.5 mm, and "5" with cm gives 50 mm. Unparseable text ends the handler
    		// without changing anything.
    		mm = Float.parseFloat(txt.trim()) * (selectedUnit().equals("cm") ? 10f : selectedUnit().equals("in") ? 25.4f : 1f);
    	} catch (NumberFormatException e) {
    		return;
    	}
    	// Pixel spacing is set the same on both axes: a 200-pixel line entered as 50 mm gives 0.25
    	// mm per pixel.
    	tool.getModel().setCalibration(mm / tool.getLength(), mm / tool.getLength());
    	showCalibratedValues((float)tool.getLength(), mm);
    }

    /**
     * Every control sits in one vertical parallel group, and linkSize gives them the same height,
     * so they form a single row. The horizontal sequence spaces them with 18-pixel gaps. The
     * trailing gap (0 to 32767, preferring 316) takes up extra width.
     */
    private void initComponents() {
        leftSpacer = new JLabel();
        clearCalibButton = new JideButton();
        clearAllCalibButton = new JideButton();
        topSeparator = new JSeparator();
        unitCaption = new JLabel();
        unitCombo = new JComboBox<>();
        bottomSeparator = new JSeparator();
        xValue = new JLabel();
        pixelUnitLabel = new JLabel();
        yValue = new JLabel();
        unitValue = new JLabel();
        
        // Height is fixed to the large button size; the width may stretch.
        setMaximumSize(new Dimension(10000, SwingUtils.getLargeButtonSize()));
        setMinimumSize(new Dimension(100, SwingUtils.getLargeButtonSize()));

        leftSpacer.setPreferredSize(new Dimension((int) (1.8 * SwingUtils.getToolbarSize()), SwingUtils.getLargeButtonSize()));
        
        // Both buttons take their text, icon and behaviour from actions registered in the viewer's
        // action manager.
        clearCalibButton.setAction(ImageViewer.getInstance().getActionManager().getAction("imageClearCalibrOnSelImage"));
        clearAllCalibButton.setAction(ImageViewer.getInstance().getActionManager().getAction("imageClearCalibrOnSelViewSeries"));
        
        topSeparator.setOrientation(SwingConstants.VERTICAL);
        
        unitCaption.setFont(unitCaption.getFont().deriveFont(unitCaption.getFont().getStyle() | java.awt.Font.BOLD));
        unitCaption.setText(Messages.getPrimaryLogger().getString("tool.meas.measUnitLabel"));
        
        // The combo is filled before the listener is attached, so the initial selection does not
        // go through onUnitChanged.
        populateUnits();
        unitCombo.addActionListener(new ActionListener() {
        	@Override
        	public void actionPerformed(ActionEvent evt) {
        		onUnitChanged(evt);
        	}
        });
        
        bottomSeparator.setOrientation(SwingConstants.VERTICAL);   
        
        xValue.setText("0");
        pixelUnitLabel.setText("px");  
        
        yValue.setText("0");
        // The unit label starts from the stored startup unit. The combo starts at its first item
        // until deactivate selects the stored one.
        unitValue.setText(ViewerSettings.getInstance().getMeasUnitOnStartup());  
        
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
            .addContainerGap()
            .addComponent(leftSpacer, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)

		// CLEAR CALIB
            .addGap(18, 18, 18)
            .addComponent(clearCalibButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(ComponentPlacement.RELATED)
            
		// CLEAR ALL CALIB
            .addComponent(clearAllCalibButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addGap(18, 18, 18)
            
        // TOP SEPARATOR
            .addComponent(topSeparator, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addGap(18, 18, 18)
            
		// MEAS UNIT CAPTION, COMBO BOX
            .addComponent(unitCaption)
            .addPreferredGap(ComponentPlacement.UNRELATED)
            .addComponent(unitCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addGap(18, 18, 18)

        // BOTTOM SEPARATOR
            .addComponent(bottomSeparator, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addGap(18, 18, 18)
            
        // DISTANCE
            .addComponent(xValue)
            .addPreferredGap(ComponentPlacement.RELATED)
            .addComponent(pixelUnitLabel)
            .addGap(18, 18, 18)
            
		// CALIBRATED DISTANCE    
            .addComponent(yValue)
            .addPreferredGap(ComponentPlacement.RELATED)
            .addComponent(unitValue)
            
            .addGap(0, 316, 32767))
            );
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addComponent(topSeparator)
            .addComponent(bottomSeparator)
            .addComponent(clearAllCalibButton, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE)
            .addComponent(clearCalibButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addComponent(unitCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addComponent(pixelUnitLabel)
            .addComponent(xValue)
            .addComponent(unitValue)
            .addComponent(yValue)
            .addComponent(leftSpacer, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addComponent(unitCaption, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE)
            );
        layout.linkSize(SwingConstants.VERTICAL, new Component[]{clearCalibButton,
        clearAllCalibButton, unitValue, yValue, pixelUnitLabel, xValue, leftSpacer, unitCombo, unitCaption});
    }

    /**
     * Stores the new unit in ViewerSettings, then reuses deactivate to refresh the labels with the
     * current line.
     */
    private void onUnitChanged(ActionEvent evt) {
    	// save
		ViewerSettings.getInstance().setMeasUnit(selectedUnit());
		
		// update with current measurement
		deactivate();
    }
}
