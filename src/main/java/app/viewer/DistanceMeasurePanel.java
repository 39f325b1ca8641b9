/*
 * Toolbar panel for a straight-line distance tool: it shows the selected measurement's length in
 * pixels and in a chosen unit, and lets the user change the measurement preferences held in
 * ViewerSettings. The constructor builds every widget in initComponents and only then wraps
 * contentPanel, which holds two option checkboxes, in a movable JidePopup that popupButton opens
 * and closes. Each widget listener writes its new state straight into ViewerSettings. deactivate,
 * also triggered by an image flip or a unit change, reloads the controls from the settings with
 * their listeners detached, then refreshes the value labels from the measurement that
 * getSelectedMeasure finds.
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
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class DistanceMeasurePanel extends WindowLevelToolBase {
    private JLabel unitCaptionLabel;
    private JComboBox<String> unitComboBox;
    private JSeparator unitSeparator;
    private JSeparator valueSeparator;
    /**
     * Shows the measurement length in pixels, or "?" when the value passed in is negative.
     */
    private JLabel xValueLabel;
    /**
     * Shows the calibrated length converted into the unit selected in unitComboBox, or "?" when
     * negative.
     */
    private JLabel yValueLabel;
    /**
     * Fixed "px" suffix placed after xValueLabel.
     */
    private JLabel pixelLabel;
    /**
     * Suffix after yValueLabel that repeats the selected unit.
     */
    private JLabel unitLabel;
    private JideToggleButton applyToSeriesButton;
    /**
     * Holds the option checkboxes; it is shown inside popup rather than in this panel's own
     * layout.
     */
    private JPanel contentPanel;
    private JCheckBox createAnnotCheckBox;
    private JCheckBox showOnScreenCheckBox;
    private JidePopup popup;
    private JideButton popupButton;
    private JideButton deleteAllButton;
    private JideButton deleteSelectedButton;
    /**
     * Empty label whose preferred width reserves space at the left end of the toolbar row.
     */
    private JLabel spacerLabel;

    /**
     * initComponents has to run before createPopup, because createPopup adds contentPanel, which
     * stays null until initComponents creates it.
     */
    public DistanceMeasurePanel(ViewerFrame viewer) {
        super(viewer);

        initComponents();

        createPopup();
    }

    /**
     * Builds the options popup once; togglePopup later only sets its owner and flags and shows or
     * hides it.
     */
    private void createPopup() {
        popup = new JidePopup();
        popup.setFocusable(true);
        popup.setMovable(true);
        popup.getContentPane().setLayout(new BorderLayout());
        popup.getContentPane().add(contentPanel, BorderLayout.CENTER);
    }

    /**
     * Fills the units in a fixed order: mm, cm, in. Listeners are taken off around the refill
     * because removing and adding items can change the selection and fire action events, which
     * would call onUnitChanged and write to the settings. During construction no listener is
     * attached yet, so nothing is removed.
     */
    private void populateUnits() {
        ActionListener[] listeners = SwingUtils.removeActionListeners(unitComboBox);
        unitComboBox.removeAllItems();
        unitComboBox.addItem("mm");
        unitComboBox.addItem("cm");
        unitComboBox.addItem("in");

        SwingUtils.restoreActionListeners(unitComboBox, listeners);
    }

    @Override
    public void onFlip(DicomImage image) {
        // A flip of the displayed image resets the panel the same way leaving the tool does, so
        // the controls and labels match the current state.
        deactivate();
    }

    @Override
    public void deactivate() {
        // The base class teardown runs first on the calling thread; the control refresh below is
        // handed to the Swing event thread, where component state may be changed.
        super.deactivate();
        SwingUtils.runOnEventThread(new Runnable() {
            @Override
            public void run() {
                // Listeners are detached so that restoring the settings does not fire them
                ActionListener[] listeners = SwingUtils.removeActionListeners(applyToSeriesButton);
                applyToSeriesButton.setSelected(ViewerSettings.getInstance().isApplyToWholeSeriesEnabledOnStartup());
                SwingUtils.restoreActionListeners(applyToSeriesButton, listeners);

                listeners = SwingUtils.removeActionListeners(createAnnotCheckBox);
                createAnnotCheckBox.setSelected(ViewerSettings.getInstance().isCreateAnnotEnabledOnStartup());
                SwingUtils.restoreActionListeners(createAnnotCheckBox, listeners);


                listeners = SwingUtils.removeActionListeners(showOnScreenCheckBox);
                showOnScreenCheckBox.setSelected(ViewerSettings.getInstance().isShowOnScreenMeasEnabledOnStartup());
                SwingUtils.restoreActionListeners(showOnScreenCheckBox, listeners);

                listeners = SwingUtils.removeActionListeners(unitComboBox);
                // If the stored unit is not one of the three items, this non-editable JComboBox
                // keeps its current selection.
                unitComboBox.setSelectedItem(ViewerSettings.getInstance().getMeasUnitOnStartup());
                SwingUtils.restoreActionListeners(unitComboBox, listeners);

                // Runs after the combo is set so that the suffix and the converted value below use
                // the same unit.
                updateUnitLabel();
                // A null result from getSelectedMeasure makes both value labels show 0.
                updateFromAnnotation(getSelectedMeasure());
            }

        }, false);
    }

    /**
     * Finds the measurement to display. An overlay on the active panel wins if it is a
     * MeasureLineTool; otherwise the displayed image's overlay items are scanned from the highest
     * index down and the first active MeasureLineTool met is returned. Returns null when there is
     * no active panel, no displayed image, no overlay list or no match.
     */
    private MeasureLineTool getSelectedMeasure() {
        ImageDisplayPanel activePanel = getActivePanel();
        DicomImage image = null;
        if (activePanel != null) {
            image = activePanel.getDisplayedImage();

            // An overlay of another type does not end the search; control falls through to the
            // scan of the image's overlay items.
            if (activePanel.getOverlay() != null) {
                if (activePanel.getOverlay() instanceof MeasureLineTool) {
                    return (MeasureLineTool) activePanel.getOverlay();
                }
            }
        }

        if (image != null) {
            Vector overlays = image.getOverlayItems();
            if (overlays != null) {
                // Walking backwards means that with items [A active, B inactive, C active], all
                // MeasureLineTool, C at index 2 is returned.
                for (int i = overlays.size() - 1; i >= 0; i--) {
                    EditTool tool = (EditTool) overlays.elementAt(i);
                    if (tool.isActive()) {
                        if (tool instanceof MeasureLineTool) {
                            return (MeasureLineTool) tool;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Yields null while the combo has no selection.
     */
    private String getSelectedUnit() {
        return (String) unitComboBox.getSelectedItem();
    }

    private void updateUnitLabel() {
        if (unitLabel != null) {
            unitLabel.setText(getSelectedUnit());
        }
    }

    private void updateValueLabels(float pixelValue, float unitValue) {
        if (xValueLabel != null && yValueLabel != null) {
            // A negative value marks an unknown result and is shown as "?" instead of a number.
            if (pixelValue < 0) {
                xValueLabel.setText("?");
            } else {
                xValueLabel.setText(FormatUtil.formatFloat(pixelValue, 1));
            }
            if (unitValue < 0) {
                yValueLabel.setText("?");
            } else {
                // unitValue is read as millimetres: 50.8 shows as 50.8 for mm with 1 passed for
                // formatting, 50.8 / 10 = 5.08 for cm and 50.8 / 25.4 = 2.00 for in, both with 2
                // passed. A unit other than these three leaves yValueLabel unchanged.
                if (getSelectedUnit().equals("mm")) {
                    yValueLabel.setText(FormatUtil.formatFloat(unitValue, 1));
                } else if (getSelectedUnit().equals("cm")) {
                    yValueLabel.setText(FormatUtil.formatFloat(unitValue / 10.0f, 2));
                } else if (getSelectedUnit().equals("in")) {
                    yValueLabel.setText(FormatUtil.formatFloat(unitValue / 25.4f, 2));
                }
            }
        }
    }

    /**
     * Takes any EditTool, but only a MeasureLineTool changes the labels; other types leave them as
     * they were. Null resets both labels to 0.
     */
    private void updateFromAnnotation(EditTool annot) {
        if (annot == null) {
            updateValueLabels(0, 0);
            return;
        }
        if (annot instanceof MeasureLineTool) {
            MeasureLineTool distAnnot = (MeasureLineTool) annot;
            // getLength feeds the pixel label and getCalibratedLength the unit label; both doubles
            // are narrowed to float.
            updateValueLabels((float) distAnnot.getLength(), (float) distAnnot.getCalibratedLength());
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {
        // Every widget is created before any is configured, since the listeners and the layouts
        // below refer to several of them.
        contentPanel = new JPanel();
        createAnnotCheckBox = new JCheckBox();
        showOnScreenCheckBox = new JCheckBox();
        spacerLabel = new JLabel();
        applyToSeriesButton = new JideToggleButton();
        deleteSelectedButton = new JideButton();
        deleteAllButton = new JideButton();
        popupButton = new JideButton();
        unitSeparator = new JSeparator();
        unitCaptionLabel = new JLabel();
        unitComboBox = new JComboBox<String>();
        valueSeparator = new JSeparator();
        xValueLabel = new JLabel();
        pixelLabel = new JLabel();
        yValueLabel = new JLabel();
        unitLabel = new JLabel();

        createAnnotCheckBox.setText(Messages.getPrimaryLogger().get("tool.meas.createAnnotCaption"));
        createAnnotCheckBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                onCreateAnnotChanged(evt);
            }
        });

        showOnScreenCheckBox.setText(Messages.getPrimaryLogger().get("tool.meas.showOnScreenMeasCaption"));
        showOnScreenCheckBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                onShowOnScreenChanged(evt);
            }
        });

        GroupLayout contentPanelLayout = new GroupLayout(contentPanel);
        contentPanel.setLayout(contentPanelLayout);
        contentPanelLayout.setHorizontalGroup(contentPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(contentPanelLayout.createSequentialGroup().addContainerGap().addGroup(contentPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(createAnnotCheckBox).addComponent(showOnScreenCheckBox)).addContainerGap(
                        GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
        contentPanelLayout.setVerticalGroup(contentPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
                contentPanelLayout.createSequentialGroup().addContainerGap().addComponent(createAnnotCheckBox).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(showOnScreenCheckBox).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

        // Minimum and maximum height are both the large button size, fixing the row height, while
        // the width may range from 100 to 10000.
        setMaximumSize(new Dimension(10000, SwingUtils.getLargeButtonSize()));
        setMinimumSize(new Dimension(100, SwingUtils.getLargeButtonSize()));

        // Width is 1.8 times the toolbar size, truncated to int: a toolbar size of 32 gives 57.6,
        // so 57.
        spacerLabel.setPreferredSize(new Dimension((int) (SwingUtils.getToolbarSize() * 1.8), SwingUtils.getLargeButtonSize()));

        applyToSeriesButton.setText(Messages.getPrimaryLogger().get("tool.meas.applyToWholeSeriesCaption"));
        applyToSeriesButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                onApplyToSeriesChanged(evt);
            }
        });

        // The button takes a shared action from the application's action manager; the action's
        // small icon and a localized caption are then set on the button.
        deleteSelectedButton.setAction(ImageViewer.getInstance().getActionManager().getAction("imageDelSelAnnotsSelImage"));
        deleteSelectedButton.setIcon((Icon) deleteSelectedButton.getAction().getValue(Action.SMALL_ICON));
        deleteSelectedButton.setText(Messages.getPrimaryLogger().get("tool.annot.delSelectedCaption"));

        deleteAllButton.setAction(ImageViewer.getInstance().getActionManager().getAction("imageDeleteAllMeasAnnotations"));
        deleteAllButton.setIcon((Icon) deleteAllButton.getAction().getValue(Action.SMALL_ICON));
        deleteAllButton.setText(Messages.getPrimaryLogger().get("tool.meas.delAllMeasCaption"));

        popupButton.setFocusPainted(false);
        // toolOptionsIcon is inherited from the base class.
        popupButton.setIcon(toolOptionsIcon);
        popupButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                togglePopup(evt);
            }
        });

        unitSeparator.setOrientation(SwingConstants.VERTICAL);

        unitCaptionLabel.setFont(unitCaptionLabel.getFont().deriveFont(unitCaptionLabel.getFont().getStyle() | Font.BOLD));
        unitCaptionLabel.setText(Messages.getPrimaryLogger().get("tool.meas.measUnitLabel"));

        // Filled before its listener is attached, so adding items fires nothing; the combo starts
        // on mm, the first item, until deactivate applies the stored unit.
        populateUnits();
        unitComboBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                onUnitChanged(evt);
            }
        });

        valueSeparator.setOrientation(SwingConstants.VERTICAL);

        // Both value labels start at 0, the same text updateFromAnnotation shows when there is no
        // measurement.
        xValueLabel.setText("0");

        pixelLabel.setText("px");

        yValueLabel.setText("0");

        // Read from the settings, so it can differ from the combo's initial mm until deactivate
        // brings them into line.
        unitLabel.setText(ViewerSettings.getInstance().getMeasUnitOnStartup());

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // Left to right: spacer, apply-to-series toggle, delete selected, delete all, popup
        // button, separator, unit caption and combo, separator, pixel value with px, unit value
        // with unit label; the last gap stretches to take up spare width.
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup().addContainerGap().addComponent(spacerLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addGap(18, 18, 18).addComponent(applyToSeriesButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(deleteSelectedButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(deleteAllButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(popupButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addGap(18, 18, 18).addComponent(unitSeparator, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addGap(18, 18, 18).addComponent(unitCaptionLabel).addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(unitComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addGap(18, 18, 18).addComponent(valueSeparator, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addGap(18, 18, 18).addComponent(xValueLabel).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(pixelLabel).addGap(18, 18, 18).addComponent(yValueLabel).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(unitLabel).addGap(0, 114, Short.MAX_VALUE)));
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(unitSeparator).addComponent(valueSeparator).addComponent(deleteAllButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(deleteSelectedButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(unitCaptionLabel, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE).addComponent(pixelLabel).addComponent(xValueLabel).addComponent(unitLabel).addComponent(yValueLabel).addComponent(applyToSeriesButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(popupButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(spacerLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(unitComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE));

        // All listed controls get one common height.
        layout.linkSize(SwingConstants.VERTICAL, new Component[]{applyToSeriesButton, deleteAllButton, deleteSelectedButton, unitLabel, yValueLabel, pixelLabel, xValueLabel, spacerLabel, popupButton, unitComboBox, unitCaptionLabel});
    }

    /**
     * Stores the new unit, then reuses deactivate to reload the controls and redisplay the
     * measured value in the new unit.
     */
    private void onUnitChanged(ActionEvent evt) {
        ViewerSettings.getInstance().setMeasUnit(getSelectedUnit());
        deactivate();
    }

    private void onApplyToSeriesChanged(ActionEvent evt) {
        ViewerSettings.getInstance().setApplyToWholeSeries(applyToSeriesButton.isSelected());
    }

    private void onCreateAnnotChanged(ActionEvent evt) {
        ViewerSettings.getInstance().setCreateAnnot(createAnnotCheckBox.isSelected());
        // applyToSeriesButton is usable only while annotation creation is switched on.
        applyToSeriesButton.setEnabled(createAnnotCheckBox.isSelected());
    }

    private void onShowOnScreenChanged(ActionEvent evt) {
        ViewerSettings.getInstance().setShowOnScreenMeas(showOnScreenCheckBox.isSelected());
    }

    /**
     * Works as a toggle: a click hides a visible popup, otherwise shows it anchored to
     * popupButton. Owner, resizable and movable are set again on every call.
     */
    private void togglePopup(ActionEvent evt) {
        popup.setOwner(popupButton);
        popup.setResizable(true);
        popup.setMovable(true);
        if (popup.isPopupVisible()) {
            popup.hidePopup();
        } else {
            SwingUtilities.convertPointToScreen(popupButton.getLocation(), popupButton.getParent());
            popup.showPopup(popupButton);
        }
    }
}
