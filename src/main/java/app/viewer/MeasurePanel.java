/*
 * Runs the toolbar strip of an angle measurement tool: it shows two angle readouts, A and B, plus
 * controls for applying to the series, deleting annotations and opening an options popup that
 * holds two checkboxes. The readouts come from findMeasure, which prefers the active panel's
 * overlay and otherwise takes the newest active angle annotation on the displayed image. The three
 * option controls write their state straight into the ViewerSettings singleton. deactivate, also
 * reached from onFlip, resets those controls to their startup defaults without running their
 * handlers, then refreshes the readouts on the event thread.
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
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class MeasurePanel extends WindowLevelToolBase {

    /**
     * initComponents must run before initPopup, because initPopup puts the panel field, which
     * initComponents creates, into the popup; swapping them would hand a null component to the
     * popup.
     */
    public MeasurePanel(ViewerFrame contextManager) {

        super(contextManager);
        initComponents();
        initPopup();
    }

    /**
     * The popup's content is the panel with the two option checkboxes; onPopupButtonClicked shows
     * and hides it.
     */
    private void initPopup() {

        popup = new JidePopup();
        popup.setFocusable(true);
        popup.setMovable(true);
        popup.getContentPane().setLayout(new BorderLayout());
        popup.getContentPane().add(panel, BorderLayout.CENTER);
    }

    /**
     * Any flip resets the tool through deactivate; the image argument is not used.
     */
    @Override
    public void onFlip(DicomImage currentImage) {

        deactivate();
    }

    @Override
    public void deactivate() {

        // The inherited deactivation runs first; the widget reset below is then handed to the
        // event thread because it touches Swing components.
        super.deactivate();

        SwingUtils.runOnEventThread(new Runnable() {
            public void run() {

                // Each control's action listeners are detached while its selection is set to the
                // startup default and reattached afterwards, so the handlers, which write the
                // value back into ViewerSettings, stay out of the reset.
                ActionListener actions[] = SwingUtils.removeActionListeners(applyToSeriesToggle);
                applyToSeriesToggle.setSelected(ViewerSettings.getInstance().isApplyToWholeSeriesEnabledOnStartup());
                SwingUtils.restoreActionListeners(applyToSeriesToggle, actions);

                ActionListener actions2[] = SwingUtils.removeActionListeners(createAnnotationCheck);
                createAnnotationCheck.setSelected(ViewerSettings.getInstance().isCreateAnnotEnabledOnStartup());
                SwingUtils.restoreActionListeners(createAnnotationCheck, actions2);

                ActionListener actions3[] = SwingUtils.removeActionListeners(showOnScreenCheck);
                showOnScreenCheck.setSelected(ViewerSettings.getInstance().isShowOnScreenMeasEnabledOnStartup());
                SwingUtils.restoreActionListeners(showOnScreenCheck, actions3);

                // Refreshes the readouts; when no angle is found, updateFrom shows zeros.
                AngleTool measure = findMeasure();
                updateFrom(measure);
            }
        }, false);
    }

    /**
     * Lookup order: the active panel's overlay if it is an AngleTool, then the newest active
     * AngleTool among the displayed image's overlay items, else null. A null panel, image or item
     * list gives null. Each item is cast to EditTool, so an item of another type would throw
     * ClassCastException.
     */
    private AngleTool findMeasure() {

        ImageDisplayPanel visuPanel = getActivePanel();
        DicomImage image = null;
        EditTool annot = null;

        if (visuPanel != null) {
            image = visuPanel.getDisplayedImage();

            if (visuPanel.getOverlay() != null && visuPanel.getOverlay() instanceof AngleTool) {
                return (AngleTool) visuPanel.getOverlay();
            }
        }
        if (image != null) {
            Vector annotations = image.getOverlayItems();
            if (annotations != null) {
                // newest annotation first
                for (int i = annotations.size() - 1; i >= 0; i--) {
                    // Inactive items and active ones that are not AngleTool are skipped, so an
                    // older active angle can still be returned.
                    annot = (EditTool) annotations.elementAt(i);
                    if (annot.isActive()) {
                        if (annot instanceof AngleTool) {
                            return (AngleTool) annot;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * A negative angle is shown as "?", any other value as FormatUtil.formatFloat with 1 as the
     * precision argument, followed by a degree sign; so -1 gives "?" and 0 gives the formatted
     * zero. Nothing is written while either label is still null.
     */
    private void setValues(float valueA, float valueB) {
        if (valueAField != null && valueBField != null) {
            if (valueA < 0) {
                valueAField.setText("?");
            } else {
                valueAField.setText(FormatUtil.formatFloat(valueA, 1) + "\u00B0");
            }
            if (valueB < 0) {
                valueBField.setText("?");
            } else {
                valueBField.setText(FormatUtil.formatFloat(valueB, 1) + "\u00B0");
            }
        }
    }

    /**
     * A null measure shows both readouts as formatted zeros, not "?". An EditTool that is not an
     * AngleTool leaves the labels unchanged.
     */
    private void updateFrom(EditTool measure) {

        if (measure == null) {
            setValues(0, 0.0f);
        } else {

            if (measure instanceof AngleTool) {
                AngleTool angle = (AngleTool) measure;
                setValues(angle.getAngleA(), angle.getAngleB());
            }
        }
    }

    /**
     * Creates every component, lays the two checkboxes out vertically in the popup panel, and
     * places the rest in one horizontal toolbar row on this component.
     */
    private void initComponents() {

        panel = new JPanel();
        createAnnotationCheck = new JCheckBox();
        showOnScreenCheck = new JCheckBox();
        sizeLabel = new JLabel();
        applyToSeriesToggle = new JideToggleButton();
        deleteSelectedButton = new JideButton();
        deleteAllButton = new JideButton();
        popupButton = new JideButton();
        separator = new JSeparator();
        labelA = new JLabel();
        valueAField = new JLabel();
        labelB = new JLabel();
        valueBField = new JLabel();

        createAnnotationCheck.setText(Messages.getPrimaryLogger().getString("tool.meas.createAnnotCaption"));
        createAnnotationCheck.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onCreateAnnotationChanged(evt);
            }
        });

        showOnScreenCheck.setText(Messages.getPrimaryLogger().getString("tool.meas.showOnScreenMeasCaption"));
        showOnScreenCheck.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onShowOnScreenChanged(evt);
            }
        });

        GroupLayout panelLayout = new GroupLayout(panel);
        panel.setLayout(panelLayout);
        panelLayout.setHorizontalGroup(
            panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(createAnnotationCheck)
                    .addComponent(showOnScreenCheck))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        panelLayout.setVerticalGroup(
            panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(createAnnotationCheck)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(showOnScreenCheck)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // The height is pinned to the toolbar row height; only the width can vary, from 100 to
        // 10000.
        setMaximumSize(new Dimension(10000, SwingUtils.getToolbarRowHeight()));
        setMinimumSize(new Dimension(100, SwingUtils.getToolbarRowHeight()));

        // The width is 1.8 times the button size, truncated by the int cast; for a button size of
        // 20 it is 36.
        sizeLabel.setPreferredSize(new Dimension((int) (SwingUtils.getButtonSize() * 1.8), SwingUtils.getToolbarRowHeight()));

        applyToSeriesToggle.setText(Messages.getPrimaryLogger().getString("tool.meas.applyToWholeSeriesCaption"));
        applyToSeriesToggle.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onApplyToSeriesChanged(evt);
            }
        });

        // The action is looked up by key in the viewer's action manager; its small icon is copied
        // onto the button, and the text is then replaced with a localized caption.
        deleteSelectedButton.setAction(ImageViewer.getInstance().getActionManager().getAction("imageDelSelAnnotsSelImage"));
        deleteSelectedButton.setIcon((Icon) deleteSelectedButton.getAction().getValue(Action.SMALL_ICON));
        deleteSelectedButton.setText(Messages.getPrimaryLogger().getString("tool.annot.delSelectedCaption"));

        deleteAllButton.setAction(ImageViewer.getInstance().getActionManager().getAction("imageDeleteAllMeasAnnotations"));
        deleteAllButton.setIcon((Icon) deleteAllButton.getAction().getValue(Action.SMALL_ICON));
        deleteAllButton.setText(Messages.getPrimaryLogger().getString("tool.meas.delAllMeasCaption"));

        popupButton.setFocusPainted(false);
        popupButton.setIcon(toolOptionsIcon);
        popupButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onPopupButtonClicked(evt);
            }
        });

        separator.setOrientation(SwingConstants.VERTICAL);

        labelA.setFont(labelA.getFont().deriveFont(labelA.getFont().getStyle() | Font.BOLD));
        labelA.setText("A =");

        valueAField.setText("0");

        labelB.setFont(labelB.getFont().deriveFont(labelB.getFont().getStyle() | Font.BOLD));
        labelB.setText("B =");
        // B is hidden when AngleTool.isFlipLabels() is true; this is read only here, during
        // construction, so a later change is not reflected.
        labelB.setVisible(!AngleTool.isFlipLabels());

        valueBField.setText("0");
        valueBField.setVisible(!AngleTool.isFlipLabels());

        // The horizontal order is: size label, 18-pixel gap, the three buttons and the popup
        // button, 18-pixel gap, separator, 18-pixel gap, then the A and B readouts; the trailing
        // container gap absorbs extra width.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(sizeLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(applyToSeriesToggle, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(deleteSelectedButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(deleteAllButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(popupButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(separator, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(labelA)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(valueAField)
                .addGap(18, 18, 18)
                .addComponent(labelB)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(valueBField)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // Every component sits in a single parallel group, so each spans the whole row height;
        // only the four readout labels are aligned to a shared baseline.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(separator)
            .addComponent(deleteAllButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addComponent(deleteSelectedButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addComponent(applyToSeriesToggle, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addComponent(popupButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(labelA)
                .addComponent(valueAField)
                .addComponent(labelB)
                .addComponent(valueBField))
            .addComponent(sizeLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        );

        // Gives the listed components one common height; the separator is left out, so it keeps
        // its own height.
        layout.linkSize(SwingConstants.VERTICAL, new Component[]{labelA, valueAField, applyToSeriesToggle, labelB, valueBField, deleteAllButton, deleteSelectedButton, sizeLabel, popupButton});
    }

    /**
     * Persists the toggle state as soon as it is clicked.
     */
    private void onApplyToSeriesChanged(ActionEvent evt) {
        ViewerSettings.getInstance().setApplyToWholeSeries(applyToSeriesToggle.isSelected());
    }

    /**
     * Besides persisting the setting, this enables the apply-to-series toggle only while
     * annotation creation is checked.
     */
    private void onCreateAnnotationChanged(ActionEvent evt) {
        ViewerSettings.getInstance().setCreateAnnot(createAnnotationCheck.isSelected());
        applyToSeriesToggle.setEnabled(createAnnotationCheck.isSelected());
    }

    /**
     * Persists the on-screen measurement choice.
     */
    private void onShowOnScreenChanged(ActionEvent evt) {
        ViewerSettings.getInstance().setShowOnScreenMeas(showOnScreenCheck.isSelected());
    }

    /**
     * Each click toggles the popup. The owner and the resizable and movable flags are set again
     * before every show, anchoring the popup to the button.
     */
    private void onPopupButtonClicked(ActionEvent evt) {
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
     * Created in initPopup; the component fields below are created in initComponents.
     */
    private JidePopup popup;
    private javax.swing.JLabel labelA;
    private javax.swing.JLabel valueAField;
    private com.jidesoft.swing.JideToggleButton applyToSeriesToggle;
    private javax.swing.JLabel labelB;
    private javax.swing.JLabel valueBField;
    private javax.swing.JSeparator separator;
    private javax.swing.JCheckBox createAnnotationCheck;
    private com.jidesoft.swing.JideButton deleteAllButton;
    private com.jidesoft.swing.JideButton deleteSelectedButton;
    private javax.swing.JCheckBox showOnScreenCheck;
    private javax.swing.JLabel sizeLabel;
    private com.jidesoft.swing.JideButton popupButton;
    private javax.swing.JPanel panel;
}
