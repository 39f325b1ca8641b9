/*
 * Toolbar panel for a horizontal-or-vertical distance tool: it shows the selected measurement's
 * distance in pixels and in a chosen unit, shows and edits its orientation, and keeps related
 * preferences in ViewerSettings. The constructor builds every widget in initComponents before
 * createPopup moves contentPanel, with its two option checkboxes, into a movable JidePopup toggled
 * by popupButton. Listeners write each change into ViewerSettings; a change in the type combo also
 * sets the orientation of the last active measurement on the displayed image. deactivate, also run
 * on an image flip or a unit change, reloads the controls from the settings with listeners
 * detached and refreshes values and type from the current annotation.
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

public class HVDistanceMeasurePanel extends WindowLevelToolBase {

    private JLabel unitCaptionLabel;
    private JComboBox<String> unitComboBox;
    private JSeparator unitSeparator;
    private JSeparator valueSeparator;
    /**
     * Shows the measured distance in pixels, or "?" when the value passed in is negative.
     */
    private JLabel xValueLabel;
    /**
     * Shows the scaled distance converted into the unit selected in unitComboBox, or "?" when
     * negative.
     */
    private JLabel yValueLabel;
    private JLabel pixelLabel;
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
    private JLabel spacerLabel;
    /**
     * Button bound to the action manager's "imageMeasCTRSelImage" action.
     */
    private JideButton measureCtrButton;
    /**
     * Orientation chooser whose item index is the orientation value used by MeasureHvDistance and
     * by the default-mode setting.
     */
    private JComboBox typeComboBox;
    private JLabel typeCaptionLabel;

    /**
     * initComponents must run before createPopup, because createPopup adds contentPanel, which is
     * null until initComponents creates it.
     */
    public HVDistanceMeasurePanel(ViewerFrame viewer) {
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
     * Fills the units in a fixed order: mm, cm, in. Listeners are detached around the refill
     * because removing and adding items can change the selection and fire action events, which
     * would call onUnitChanged and store a unit. In the constructor no listener is attached yet.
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
        // A flip of the displayed image resets the panel the same way leaving the tool does.
        deactivate();
    }

    @Override
    public void deactivate() {
        // The base class teardown runs first on the calling thread; the control refresh is handed
        // to the Swing event thread.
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

                // Set after the combo so the suffix names the same unit used for the converted
                // value.
                updateUnitLabel();

                // The values come from the active panel's overlay if there is one, otherwise from
                // the displayed image's last active overlay item, otherwise the labels are zeroed.
                ImageDisplayPanel activePanel = getActivePanel();
                DicomImage image = null;
                boolean updatedFromInteractiveAnnotation = false;
                if (activePanel != null) {
                    image = activePanel.getDisplayedImage();

                    if (activePanel.getOverlay() != null) {
                        updatedFromInteractiveAnnotation = true;
                        // Any non-null overlay counts as found; if it is not a MeasureHvDistance,
                        // updateFromAnnotation changes nothing and the labels keep their earlier
                        // text.
                        updateFromAnnotation(activePanel.getOverlay());
                    }
                }

                if (!updatedFromInteractiveAnnotation && image != null && image.getOverlayItems() != null) {
                    // Scans from the highest index down; the first active item of any EditTool
                    // type stops the scan, whether or not it is a MeasureHvDistance. With items [A
                    // active, B active], B at index 1 is used.
                    for (int i = image.getOverlayItems().size() - 1; i >= 0; i--) {
                        EditTool tool = (EditTool) image.getOverlayItems().elementAt(i);
                        if (tool.isActive()) {
                            updatedFromInteractiveAnnotation = true;
                            updateFromAnnotation(tool);
                            break;
                        }
                    }
                }

                // Only when neither source supplied an annotation are the labels reset to 0.
                if (!updatedFromInteractiveAnnotation) {
                    updateFromAnnotation(null);
                }
            }
        }, false);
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
            // A negative value marks an unknown result and is shown as "?".
            if (pixelValue < 0) {
                xValueLabel.setText("?");
            } else {
                xValueLabel.setText(FormatUtil.formatFloat(pixelValue, 1));
            }
            if (unitValue < 0) {
                yValueLabel.setText("?");
            } else {
                // unitValue is read as millimetres: 25.4 shows as 25.4 for mm with 1 passed for
                // formatting, 25.4 / 10 = 2.54 for cm and 25.4 / 25.4 = 1.00 for in, both with 2
                // passed. Any other unit leaves yValueLabel unchanged.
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
     * Takes any EditTool, but only a MeasureHvDistance changes the labels and the type combo; null
     * resets both labels to 0 and leaves the type combo as it is.
     */
    private void updateFromAnnotation(EditTool annot) {
        if (annot == null) {
            updateValueLabels(0, 0);
            return;
        }

        if (annot instanceof MeasureHvDistance) {
            MeasureHvDistance distAnnot = (MeasureHvDistance) annot;
            // getDistance feeds the pixel label and getScaledDistance the unit label; both doubles
            // are narrowed to float.
            updateValueLabels((float) distAnnot.getDistance(), (float) distAnnot.getScaledDistance());
            // The combo's listeners are detached so that showing the annotation's orientation does
            // not call onTypeChanged, which would store it as the default mode and write it back
            // to an annotation.
            ActionListener[] listeners = SwingUtils.removeActionListeners(typeComboBox);
            // The orientation is used directly as a combo index, so only 0 or 1 match the two
            // items; JComboBox.setSelectedIndex throws IllegalArgumentException for values from 2
            // up or below -1.
            typeComboBox.setSelectedIndex(((MeasureHvDistance) annot).getOrientation());
            SwingUtils.restoreActionListeners(typeComboBox, listeners);
        }
    }

    /**
     * Stores the type as the default mode first, so it is kept even when there is no image to
     * change. Then only the last active MeasureHvDistance in the displayed image's overlay items,
     * by highest index, gets the new orientation; any others are left alone.
     */
    private void setTypeOnAnnotation(int type) {
        ViewerSettings.getInstance().setMeasHvDistDefaultMode(type);
        ImageDisplayPanel activePanel = getActivePanel();
        DicomImage image = null;
        if (activePanel != null) {
            image = activePanel.getDisplayedImage();
        }
        // With no active panel, no displayed image or no overlay list there is nothing to change;
        // the default mode is already saved.
        if (image == null || (image != null && image.getOverlayItems() == null)) {
            return;
        } else {
            // Unlike the scan in deactivate, active items of other types are skipped here and the
            // search goes on to lower indices.
            for (int i = image.getOverlayItems().size() - 1; i >= 0; i--) {
                EditTool tool = (EditTool) image.getOverlayItems().elementAt(i);
                if (tool.isActive() && tool instanceof MeasureHvDistance) {
                    ((MeasureHvDistance) tool).setOrientation(type);
                    return;
                }
            }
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
        measureCtrButton = new JideButton();
        popupButton = new JideButton();
        unitSeparator = new JSeparator();
        unitCaptionLabel = new JLabel();
        unitComboBox = new JComboBox<String>();
        typeCaptionLabel = new JLabel();
        typeComboBox = new JComboBox();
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

        // Width is 1.8 times the toolbar size, truncated to int: a toolbar size of 40 gives 72.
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

        // Only the action is set, so the button's text and icon are whatever Swing copies from
        // that action.
        measureCtrButton.setAction(ImageViewer.getInstance().getActionManager().getAction("imageMeasCTRSelImage"));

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
        // on mm until deactivate applies the stored unit.
        populateUnits();
        unitComboBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                onUnitChanged(evt);
            }
        });

        typeCaptionLabel.setFont(typeCaptionLabel.getFont().deriveFont(typeCaptionLabel.getFont().getStyle() | Font.BOLD));
        typeCaptionLabel.setText(Messages.getPrimaryLogger().get("tool.MeasHVDistance.type"));

        // Item order defines the orientation values: index 0 is the typeV entry and index 1 the
        // typeH entry.
        typeComboBox.addItem(Messages.getPrimaryLogger().get("tool.MeasHVDistance.typeV"));
        typeComboBox.addItem(Messages.getPrimaryLogger().get("tool.MeasHVDistance.typeH"));
        // Set before the listener is attached, so the initial selection does not call
        // onTypeChanged.
        typeComboBox.setSelectedIndex(ViewerSettings.getInstance().getMeasHvDistDefaultMode());
        typeComboBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                onTypeChanged(evt);
            }
        });

        valueSeparator.setOrientation(SwingConstants.VERTICAL);

        // Both value labels start at 0, the text updateFromAnnotation shows when there is no
        // annotation.
        xValueLabel.setText("0");

        pixelLabel.setText("px");

        yValueLabel.setText("0");

        // Read from the settings, so it can differ from the combo's initial mm until deactivate
        // brings them into line.
        unitLabel.setText(ViewerSettings.getInstance().getMeasUnitOnStartup());

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // Left to right: spacer, apply-to-series toggle, delete selected, delete all, measure
        // button, popup button, separator, unit caption and combo, type caption and combo,
        // separator, pixel value with px, unit value with unit label; the last gap stretches to
        // take up spare width.
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup().addContainerGap().addComponent(spacerLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addGap(18, 18, 18).addComponent(applyToSeriesButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(deleteSelectedButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(deleteAllButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(measureCtrButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(popupButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addGap(18, 18, 18).addComponent(unitSeparator, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addGap(18, 18, 18).addComponent(unitCaptionLabel).addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(unitComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addGap(18, 18, 18).addComponent(typeCaptionLabel).addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(typeComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addGap(18, 18, 18).addComponent(valueSeparator, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addGap(18, 18, 18).addComponent(xValueLabel).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(pixelLabel).addGap(18, 18, 18).addComponent(yValueLabel).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(unitLabel).addGap(0, 0, Short.MAX_VALUE)));
        // xValueLabel and pixelLabel sit in a baseline-aligned group so the number and its px
        // suffix line up.
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(unitSeparator).addComponent(valueSeparator).addComponent(deleteAllButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(deleteSelectedButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(unitComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(pixelLabel).addComponent(xValueLabel)).addComponent(typeComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(unitLabel).addComponent(yValueLabel).addComponent(applyToSeriesButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(popupButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(measureCtrButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(spacerLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(unitCaptionLabel, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE).addComponent(typeCaptionLabel));

        // All listed controls get one common height.
        layout.linkSize(SwingConstants.VERTICAL, new Component[]{applyToSeriesButton, deleteAllButton, deleteSelectedButton, unitLabel, yValueLabel, pixelLabel, xValueLabel, popupButton, spacerLabel, measureCtrButton, typeComboBox, typeCaptionLabel, unitComboBox, unitCaptionLabel});
    }

    /**
     * Stores the new unit, then reuses deactivate to reload the controls and redisplay the value
     * in the new unit.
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

    /**
     * The selected index is passed on as the orientation value, 0 for the typeV item and 1 for the
     * typeH item.
     */
    private void onTypeChanged(ActionEvent evt) {
        setTypeOnAnnotation(typeComboBox.getSelectedIndex());
    }
}
