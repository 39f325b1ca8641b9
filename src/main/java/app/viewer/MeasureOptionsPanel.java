/*
 * Toolbar row for the rectangle and ellipse measurement tools. It shows the selected shape's pixel
 * value, physical area, perimeter and pixel statistics, and holds the measurement options that
 * ViewerSettings stores. The constructor must run initComponents before initPopup, since the popup
 * wraps the options panel built there. deactivate is the common refresh path for flips, unit
 * changes and tool shutdown. On the event thread it restores each control from the startup
 * settings with listeners detached, then passes the shape found by findSelectedMeasurement to
 * showLinearValues and showStatistics. Missing statistics are marked with -Double.MAX_VALUE
 * throughout.
 */
package app.viewer;

import com.jidesoft.popup.JidePopup;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideToggleButton;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.display.ImageDisplayPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.LayoutStyle;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

@SuppressWarnings("serial")
public class MeasureOptionsPanel extends WindowLevelToolBase {
	
    /**
     * Physical area in the selected unit squared.
     */
    private JLabel areaValue;
    private JLabel areaLabel;
    private JSeparator topSeparator;
    private JCheckBox annotCheck;
    private JCheckBox onScreenCheck;
    private JideToggleButton applySeriesToggle;
    private JSeparator bottomSeparator;
    /**
     * First value slot, labelled "px". showMeasurement fills it with getPixelArea for a rectangle
     * and getArea for an ellipse.
     */
    private JLabel lengthValue;
    private JSeparator midSeparator;
    private JLabel lengthUnit;
    /**
     * Empty label that only reserves width at the left of the row.
     */
    private JLabel leftSpacer;
    private JLabel maxLabel;
    private JLabel maxValue;
    private JLabel meanLabel;
    private JLabel meanValue;
    private JLabel minLabel;
    private JLabel minValue;
    private JLabel perimeterLabel;
    private JLabel perimeterValue;
    private JideButton deleteAllButton;
    private JideButton deleteSelectedButton;
    private JLabel stdDevLabel;
    private JLabel stdDevValue;
    
    private JComboBox<String> unitCombo;
    private JLabel unitCaption;
    
    /**
     * Holds the annotation and on-screen checkboxes; it is shown only inside optionsPopup.
     */
    private JPanel optionsPanel;
    /**
     * Created in initPopup; optionsButton shows and hides it.
     */
    private JidePopup optionsPopup;
    private JideButton optionsButton;
    
    public MeasureOptionsPanel(ViewerFrame viewer) {
    	super(viewer);
        initComponents();
        initPopup();
    }
    
    /**
     * optionsPanel must already exist here, so this runs after initComponents.
     */
    private void initPopup() {
    	optionsPopup = new JidePopup();
    	optionsPopup.setFocusable(true);
    	optionsPopup.setMovable(true);
    	optionsPopup.getContentPane().setLayout(new BorderLayout());
    	optionsPopup.getContentPane().add(optionsPanel, BorderLayout.CENTER);
    }
    
    /**
     * Adding items can select one and fire action events, so listeners are detached. Otherwise
     * onUnitChanged would save intermediate selections and refresh the panel.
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
				// update applySeries status
				ActionListener[] listeners = SwingUtils.removeActionListeners(applySeriesToggle);
				applySeriesToggle.setSelected(ViewerSettings.getInstance().isApplyToWholeSeriesEnabledOnStartup());
				SwingUtils.restoreActionListeners(applySeriesToggle, listeners);
				
				// update create annotation status
				listeners = SwingUtils.removeActionListeners(annotCheck);
				annotCheck.setSelected(ViewerSettings.getInstance().isCreateAnnotEnabledOnStartup());
				SwingUtils.restoreActionListeners(annotCheck, listeners);
				
				// update on screen meas visibility
				listeners = SwingUtils.removeActionListeners(onScreenCheck);
				onScreenCheck.setSelected(ViewerSettings.getInstance().isShowOnScreenMeasEnabledOnStartup());
				SwingUtils.restoreActionListeners(onScreenCheck, listeners);
				
				// update unit
				listeners = SwingUtils.removeActionListeners(unitCombo);
				unitCombo.setSelectedItem(ViewerSettings.getInstance().getMeasUnitOnStartup());
				SwingUtils.restoreActionListeners(unitCombo, listeners);
				// The captions follow the combo, so the area and perimeter units shown match the
				// conversion applied in showLinearValues.
				updateUnitLabels();
				
				// update label values
				showMeasurement(findSelectedMeasurement());
			}
		}, false);
    }
    
    /**
     * The panel's current overlay comes first if it is a rectangle or ellipse. Otherwise the
     * displayed image's overlay items are scanned from the end, returning the newest active
     * rectangle or ellipse. Returns null with no active panel, no image or no match.
     */
    private EditTool findSelectedMeasurement() {
	    ImageDisplayPanel panel = getActivePanel();
        DicomImage ib = null;
        if (panel != null) {
            ib = panel.getDisplayedImage();
            if (panel.getOverlay() != null) {
            	if (panel.getOverlay() instanceof RectangleMeasure || panel.getOverlay() instanceof EllipseMeasurement)
            		return panel.getOverlay();
            }
        }
        if (ib != null) {
        	Vector<EditTool> vector = ib.getOverlayItems();
        	if (vector != null) {
        		for (int i = vector.size() - 1; i >= 0; i--) {
        			EditTool graphic = vector.elementAt(i);
        			if (graphic.isActive() && (graphic instanceof RectangleMeasure || graphic instanceof EllipseMeasurement))
        				return graphic;
        		} 
        	}
        }
        return null;
    }
    
    private String selectedUnit() {
    	return (String)unitCombo.getSelectedItem();
    }
    
    /**
     * The area caption gets a superscript two, e.g. "cm²". The perimeter caption is the unit
     * followed by a localized suffix.
     */
    private void updateUnitLabels() {
    	if (areaLabel != null)
    		areaLabel.setText(selectedUnit() + "\u00b2");
    	if (perimeterLabel != null)
    		perimeterLabel.setText(selectedUnit() + " " + Messages.getPrimaryLogger().getString("tool.meas.perimeterSuffixLabel"));
    }    
    
    /**
     * Takes square millimetres and millimetres; a negative value shows "?". Area converts by the
     * square of the linear factor: 645.16 mm² gives 6.4516 for cm (÷100) and 1 for in (÷645.16,
     * which is 25.4²). Perimeter converts like a length: 254 mm gives 25.4 cm or 10 in. For a unit
     * outside mm, cm and in, the area and perimeter labels keep their old text.
     */
    public void showLinearValues(float length, float area, float perimeter)  {
    	// Guards against calls made before initComponents has created the labels.
    	if (lengthValue == null || areaValue == null || perimeterValue == null) return;

    	if (length < 0f) {
    		lengthValue.setText("?");
    	}
    	else {
    		lengthValue.setText(FormatUtil.formatFloat(length, 1));
    	}

    	if (area < 0f) {
    		areaValue.setText("?");
    	}
    	else if (selectedUnit().equals("mm")) {
    		areaValue.setText(FormatUtil.formatFloat(area, 1));
    	}
    	else if (selectedUnit().equals("cm")) {
    		areaValue.setText(FormatUtil.formatFloat(area / 100f, 2));
    	}
    	else if (selectedUnit().equals("in")) {
			areaValue.setText(FormatUtil.formatFloat(area / ((float)25.4f*(float)25.4f), 2));
    	}
    	
    	if (perimeter < 0f) {
    		perimeterValue.setText("?");
    	}
    	else if (selectedUnit().equals("mm")) {
    		perimeterValue.setText(FormatUtil.formatFloat(perimeter, 1));
    	}
    	else if (selectedUnit().equals("cm")) {
    		perimeterValue.setText(FormatUtil.formatFloat(perimeter / 10f, 2));
    	}
    	else if (selectedUnit().equals("in")) {
			perimeterValue.setText(FormatUtil.formatFloat(perimeter / (float)25.4f, 2));
    	}
    }
    
    public void showStatistics(
    		double mean,
            double min,
            double max,
            double stdDev,
            double meanSuv,
            double minSuv,
            double maxSuv,
            double stdDevSuv) {
    	
    	// Guards against calls made before the labels exist.
    	if (meanValue == null || minValue == null || maxValue == null || stdDevValue == null) return;
    	
    	// All four labels and tooltips are reset to "-" first, so every early exit below leaves
    	// dashes instead of stale numbers.
    	meanValue.setText("-");
    	minValue.setText("-");
    	maxValue.setText("-");
    	stdDevValue.setText("-"); 

    	meanValue.setToolTipText("-");
    	minValue.setToolTipText("-");
    	maxValue.setToolTipText("-");
    	stdDevValue.setToolTipText("-"); 
    	
    	// The sentinel in mean, min and max at once means no statistics; showMeasurement sends
    	// this for no selection. stdDev is not part of the test.
    	if (mean == -Double.MAX_VALUE &&
    		min == -Double.MAX_VALUE &&
    		max == -Double.MAX_VALUE )
    		return;
    	
        ImageDisplayPanel panel = getActivePanel();
        DicomImage ib = null;
        if (panel != null) {
        	ib = panel.getDisplayedImage();
        }
        // Formatting needs the displayed image; with no active panel or image, the labels stay
        // "-".
        if (ib != null) {
        	// min value
        	String minVal = "-";
        	// With an SUV value, the text is "SUVbw: " plus the SUV to two digits, followed by the
        	// raw pixel value in brackets as the image formats it. Without an SUV value, only the
        	// raw value is shown. With neither, the text is "-". Mean and max follow the same
        	// pattern.
        	if (minSuv != -Double.MAX_VALUE) {
        		minVal = "SUVbw: " + FormatUtil.formatDouble(minSuv, 2) + " [" + ib.formatPixelValue(min) + "]";
        	} else if (min != -Double.MAX_VALUE) {
        		minVal = ib.formatPixelValue(min);
        	} 
        	
        	// mean value
        	String meanVal = "-";
        	if (meanSuv != -Double.MAX_VALUE) {
        		meanVal = "SUVbw: " + FormatUtil.formatDouble(meanSuv, 2) + " [" + ib.formatPixelValue(mean) + "]";
        	} else if (mean != -Double.MAX_VALUE) {
        		meanVal = ib.formatPixelValue(mean);
        	} 	
        	
        	// max value
        	String maxVal = "-";
        	if (maxSuv != -Double.MAX_VALUE) {
        		maxVal = "SUVbw: " + FormatUtil.formatDouble(maxSuv, 2) + " [" + ib.formatPixelValue(max) + "]";
        	} else if (max != -Double.MAX_VALUE) {
        		maxVal = ib.formatPixelValue(max);
        	} 
        	
        	// stddev value
        	String stdDevVal = "-";
        	if (maxSuv != -Double.MAX_VALUE) {
        		// Std dev is not passed through formatPixelValue; in both branches it is divided
        		// by the image's window scale and formatted to two digits.
        		stdDevVal = "SUVbw: " + FormatUtil.formatDouble(stdDevSuv, 2) + " [" + FormatUtil.formatDouble(stdDev / ib.getWindowScale(), 2) + "]";
        	} else if (max != -Double.MAX_VALUE) {
        		stdDevVal = FormatUtil.formatDouble(stdDev / ib.getWindowScale(), 2);
        	} 	

        	// Tooltips repeat the text, so a value too long for its label can still be read.
        	minValue.setText(minVal);
        	minValue.setToolTipText(minVal);
        	
        	meanValue.setText(meanVal);
        	meanValue.setToolTipText(meanVal);
            
        	maxValue.setText(maxVal);
        	maxValue.setToolTipText(maxVal);

            stdDevValue.setText(stdDevVal);
            stdDevValue.setToolTipText(stdDevVal);   
        }
    }    
    
    /**
     * With null, the values are cleared to zero and the statistics to sentinels, which display as
     * "-".
     */
    private void showMeasurement(EditTool obj) {
    	if (obj == null) {
    		showLinearValues(0f, 0f, 0f);
    		showStatistics(-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE,
    				-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);
    	}
    	else if (obj instanceof RectangleMeasure) {
    		RectangleMeasure rm = (RectangleMeasure)obj;
    		// A rectangle updates the labels only while isFinished is false. Otherwise the labels
    		// keep what they showed before.
    		if (!rm.isFinished()) {
    			showLinearValues((float)rm.getPixelArea(), (float)rm.getArea(), (float)rm.getPerimeter());
    			showStatistics(rm.getMeanValue(), rm.getMinValue(), rm.getMaxValue(), rm.getStdDev(),
    					rm.getMeanSuv(), rm.getMinSuv(), rm.getMaxSuv(), rm.getStdDevSuv());
    		}
    	}
    	else if (obj instanceof EllipseMeasurement) {
    		EllipseMeasurement mm = (EllipseMeasurement)obj;
			// For an ellipse, getArea fills the px slot and getPhysicalArea the unit slot,
			// matching the rectangle's getPixelArea and getArea.
			showLinearValues((float)mm.getArea(), (float)mm.getPhysicalArea(), (float)mm.getPerimeter());
			showStatistics(mm.getMean(), mm.getMin(), mm.getMax(), mm.getStdDev(),
					mm.getMeanSuv(), mm.getMinSuv(), mm.getMaxSuv(), mm.getStdDevSuv());
    	}
    }

    /**
     * Builds two layouts. The options panel stacks the two checkboxes in their own GroupLayout.
     * The main layout is a single row: horizontally one sequence with 18-pixel gaps and a trailing
     * container gap that absorbs extra width. Vertically, all controls share one parallel group,
     * with value/label pairs in baseline groups. linkSize gives the listed components one height.
     */
    private void initComponents() {
        optionsPanel = new JPanel();
        annotCheck = new JCheckBox();
        onScreenCheck = new JCheckBox();
        leftSpacer = new JLabel();
        applySeriesToggle = new JideToggleButton();
        deleteSelectedButton = new JideButton();
        deleteAllButton = new JideButton();
        optionsButton = new JideButton();
        topSeparator = new JSeparator();
        unitCaption = new JLabel();
        unitCombo = new JComboBox<>();
        midSeparator = new JSeparator();
        lengthValue = new JLabel();
        lengthUnit = new JLabel();
        areaValue = new JLabel();
        areaLabel = new JLabel();
        perimeterValue = new JLabel();
        perimeterLabel = new JLabel();
        bottomSeparator = new JSeparator();
        minLabel = new JLabel();
        minValue = new JLabel();
        meanLabel = new JLabel();
        meanValue = new JLabel();
        maxLabel = new JLabel();
        maxValue = new JLabel();
        stdDevLabel = new JLabel();
        stdDevValue = new JLabel();
        
        annotCheck.setText(Messages.getPrimaryLogger().getString("tool.meas.createAnnotCaption"));
        annotCheck.addActionListener(new ActionListener() {
        	@Override
        	public void actionPerformed(ActionEvent evt) {
        		onAnnotChanged(evt);
        	}
        });
        
        onScreenCheck.setText(Messages.getPrimaryLogger().getString("tool.meas.showOnScreenMeasCaption"));
        onScreenCheck.addActionListener(new ActionListener() {
        	@Override
        	public void actionPerformed(ActionEvent evt) {
        		onOnScreenChanged(evt);
        	}
        });
        
        GroupLayout optionsPanelLayout = new GroupLayout(optionsPanel);
        optionsPanel.setLayout(optionsPanelLayout);
        optionsPanelLayout.setHorizontalGroup(optionsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
        .addGroup(optionsPanelLayout.createSequentialGroup()
        .addContainerGap()
        .addGroup(optionsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
        .addComponent(annotCheck)
        .addComponent(onScreenCheck))
        .addContainerGap(-1, Short.MAX_VALUE))
        );
        optionsPanelLayout.setVerticalGroup(optionsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
        .addGroup(optionsPanelLayout.createSequentialGroup()
        .addContainerGap()
        .addComponent(annotCheck)
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(onScreenCheck)
        .addContainerGap(-1, Short.MAX_VALUE))
        );
        
        // Height is fixed to the large button size; the width may stretch.
        setMaximumSize(new Dimension(10000, SwingUtils.getLargeButtonSize()));
        setMinimumSize(new Dimension(100, SwingUtils.getLargeButtonSize()));

        leftSpacer.setPreferredSize(new Dimension((int) (1.8 * SwingUtils.getToolbarSize()), SwingUtils.getLargeButtonSize()));
        
        applySeriesToggle.setText(Messages.getPrimaryLogger().getString("tool.meas.applyToWholeSeriesCaption"));
        applySeriesToggle.addActionListener(new ActionListener() {
        	@Override
        	public void actionPerformed(ActionEvent evt) {
        		onApplySeriesChanged(evt);
        	}
        });
        
        deleteSelectedButton.setAction(ImageViewer.getInstance().getActionManager().getAction("imageDelSelAnnotsSelImage"));
        // setAction copies the action's properties into the button, so the icon and text are
        // replaced afterwards with the action's small icon and a localized caption. Doing these
        // steps in the other order would let setAction overwrite them.
        deleteSelectedButton.setIcon((Icon)deleteSelectedButton.getAction().getValue(Action.SMALL_ICON));
        deleteSelectedButton.setText(Messages.getPrimaryLogger().getString("tool.annot.delSelectedCaption"));
        
        deleteAllButton.setAction(ImageViewer.getInstance().getActionManager().getAction("imageDeleteAllMeasAnnotations"));
        deleteAllButton.setIcon((Icon)deleteAllButton.getAction().getValue(Action.SMALL_ICON));
        deleteAllButton.setText(Messages.getPrimaryLogger().getString("tool.meas.delAllMeasCaption"));
        
        optionsButton.setFocusPainted(false);
        optionsButton.setIcon(toolOptionsIcon);
        optionsButton.addActionListener(new ActionListener() {
        	@Override
        	public void actionPerformed(ActionEvent evt) {
        		onOptionsClicked(evt);
        	}
        });
        
        topSeparator.setOrientation(SwingConstants.VERTICAL);
        
        unitCaption.setFont(unitCaption.getFont().deriveFont(unitCaption.getFont().getStyle() | java.awt.Font.BOLD));
        unitCaption.setText(Messages.getPrimaryLogger().getString("tool.meas.measUnitLabel"));
        
        // The combo is filled before its listener is attached, so the initial selection does not
        // reach onUnitChanged.
        populateUnits();
        unitCombo.addActionListener(new ActionListener() {
        	@Override
        	public void actionPerformed(ActionEvent evt) {
        		onUnitChanged(evt);
        	}
        });
        
        midSeparator.setOrientation(SwingConstants.VERTICAL);   
        
        lengthValue.setText("0");
        lengthUnit.setText("px");  
        
        areaValue.setText("0");
        // The captions start from the stored startup unit. The combo starts at its first item
        // until deactivate selects the stored unit.
        areaLabel.setText(ViewerSettings.getInstance().getMeasUnitOnStartup() + "\u00b2");  
        
        perimeterValue.setText("0");
        perimeterLabel.setText(ViewerSettings.getInstance().getMeasUnitOnStartup() + " " +
        		Messages.getPrimaryLogger().getString("tool.meas.perimeterSuffixLabel"));  
        
        bottomSeparator.setOrientation(SwingConstants.VERTICAL);   
        
        minLabel.setFont(minLabel.getFont().deriveFont(minLabel.getFont().getStyle() | java.awt.Font.BOLD));
        minLabel.setText(Messages.getPrimaryLogger().getString("tool.meas.minLabel"));
        minValue.setText("0");

        meanLabel.setFont(meanLabel.getFont().deriveFont(meanLabel.getFont().getStyle() | java.awt.Font.BOLD));
        meanLabel.setText(Messages.getPrimaryLogger().getString("tool.meas.meanLabel"));
        meanValue.setText("0");
        
        maxLabel.setFont(maxLabel.getFont().deriveFont(maxLabel.getFont().getStyle() | java.awt.Font.BOLD));
        maxLabel.setText(Messages.getPrimaryLogger().getString("tool.meas.maxLabel"));
        maxValue.setText("0");
        
        stdDevLabel.setFont(stdDevLabel.getFont().deriveFont(stdDevLabel.getFont().getStyle() | java.awt.Font.BOLD));
        stdDevLabel.setText(Messages.getPrimaryLogger().getString("tool.meas.stdDevLabel"));
        stdDevValue.setText("0");
        
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
            .addContainerGap()
            .addComponent(leftSpacer, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)

		// APPLY TO WHOLE SERIES
            .addGap(18, 18, 18)
            .addComponent(applySeriesToggle, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(ComponentPlacement.RELATED)
            
		// DELETE SELECTED
            .addComponent(deleteSelectedButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(ComponentPlacement.RELATED)
            
		// DELETE ALL
            .addComponent(deleteAllButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(ComponentPlacement.RELATED)
            
        // OPTIONS BUTTON
            .addComponent(optionsButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addGap(18, 18, 18)
            
        // TOP SEPARATOR
            .addComponent(topSeparator, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addGap(18, 18, 18)
            
		// MEAS UNIT CAPTION, COMBO BOX
            .addComponent(unitCaption)
            .addPreferredGap(ComponentPlacement.UNRELATED)
            .addComponent(unitCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addGap(18, 18, 18)

        // MIDDLE SEPARATOR
            .addComponent(midSeparator, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addGap(18, 18, 18)
            
        // PIXEL VALUE AND UNIT
            .addComponent(lengthValue)
            .addPreferredGap(ComponentPlacement.RELATED)
            .addComponent(lengthUnit)
            .addGap(18, 18, 18)
            
		// AREA    
            .addComponent(areaValue)
            .addPreferredGap(ComponentPlacement.RELATED)
            .addComponent(areaLabel)
            .addGap(18, 18, 18)
            
		// PERIMETER  
            .addComponent(perimeterValue)
            .addPreferredGap(ComponentPlacement.RELATED)
            .addComponent(perimeterLabel, GroupLayout.PREFERRED_SIZE, 66, GroupLayout.PREFERRED_SIZE)
            .addGap(18, 18, 18)
            
        // BOTTOM SEPARATOR
            .addComponent(bottomSeparator, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addGap(18, 18, 18)
            
        // MIN
            .addComponent(minLabel)
            .addPreferredGap(ComponentPlacement.RELATED)
            .addComponent(minValue)
            .addGap(18, 18, 18)
            
		// MEAN 
            .addComponent(meanLabel)
            .addPreferredGap(ComponentPlacement.RELATED)
            .addComponent(meanValue)
            .addGap(18, 18, 18)
            
		// MAX
            .addComponent(maxLabel)
            .addPreferredGap(ComponentPlacement.RELATED)
            .addComponent(maxValue)
            .addGap(18, 18, 18)
            
        // STD DEV
            .addComponent(stdDevLabel)
            .addPreferredGap(ComponentPlacement.RELATED)
            .addComponent(stdDevValue)
            
            .addContainerGap(-1, 32767))
            );
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addComponent(topSeparator)
            .addComponent(midSeparator)
            .addComponent(bottomSeparator)
            .addComponent(deleteAllButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addComponent(deleteSelectedButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addComponent(unitCaption, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE)
            .addComponent(applySeriesToggle, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addComponent(optionsButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addGroup(layout.createParallelGroup(Alignment.BASELINE)
            .addComponent(lengthValue)
            .addComponent(lengthUnit)
            .addComponent(areaValue)
            .addComponent(areaLabel)
            .addComponent(perimeterValue)
            .addComponent(perimeterLabel)
            )
            .addGroup(layout.createParallelGroup(Alignment.BASELINE)
            .addComponent(stdDevLabel)
            .addComponent(stdDevValue)
            )
            .addGroup(layout.createParallelGroup(Alignment.BASELINE)
            .addComponent(maxLabel)
            .addComponent(maxValue)
            )
            .addGroup(layout.createParallelGroup(Alignment.BASELINE)
            .addComponent(meanLabel)
            .addComponent(meanValue))
            .addGroup(layout.createParallelGroup(Alignment.BASELINE)
            .addComponent(minLabel)
            .addComponent(minValue))
            .addComponent(unitCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addComponent(leftSpacer, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE));
        
        layout.linkSize(SwingConstants.VERTICAL, new Component[]{applySeriesToggle, maxLabel,
        maxValue, meanLabel, meanValue, minLabel, minValue, stdDevLabel, stdDevValue, deleteAllButton,
        deleteSelectedButton, perimeterLabel, perimeterValue, lengthUnit, lengthValue, areaLabel,
        areaValue, leftSpacer, optionsButton, unitCombo, unitCaption});
    }

    /**
     * Stores the new unit in ViewerSettings, then reuses deactivate to refresh the labels with the
     * current shape.
     */
    private void onUnitChanged(ActionEvent evt) {
    	// save
		ViewerSettings.getInstance().setMeasUnit(selectedUnit());
		
		// update with current measurement
		deactivate();
    }
    
    /**
     * Stores the toggle state in ViewerSettings.
     */
    private void onApplySeriesChanged(ActionEvent evt) {
    	ViewerSettings.getInstance().setApplyToWholeSeries(applySeriesToggle.isSelected());
    }
    
    /**
     * Applying to the whole series can be toggled only while annotation creation is on: the toggle
     * is enabled exactly when the checkbox is selected.
     */
    private void onAnnotChanged(ActionEvent evt) {
    	ViewerSettings.getInstance().setCreateAnnot(annotCheck.isSelected());
    	applySeriesToggle.setEnabled(annotCheck.isSelected());
    }
    
    /**
     * Stores the checkbox state in ViewerSettings.
     */
    private void onOnScreenChanged(ActionEvent evt) {
    	ViewerSettings.getInstance().setShowOnScreenMeas(onScreenCheck.isSelected());
    }
    
    /**
     * A second click on the options button hides the popup instead of showing it again. Owner,
     * resizable and movable are set again on each click before the visibility check.
     */
    private void onOptionsClicked(ActionEvent evt) {
    	  optionsPopup.setOwner(optionsButton);
          optionsPopup.setResizable(true);
          optionsPopup.setMovable(true);
          if (optionsPopup.isPopupVisible()) {
              optionsPopup.hidePopup();
          }
          else {
        	  SwingUtilities.convertPointToScreen(optionsButton.getLocation(), optionsButton.getParent());
              optionsPopup.showPopup(optionsButton);
          }
    }
}
