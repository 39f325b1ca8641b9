/*
 * Toolbar panel for the window width and level of the image shown in the selected display panel of
 * one viewer frame. deactivate syncs the sensitivity slider from ViewerSettings, fills the width
 * and level fields from the displayed image and rebuilds the preset combo for that image's
 * modality. Typed values and chosen presets go the other way: they are turned back into stored
 * units and passed to the annotations helper. Whenever code changes the slider or the combo, their
 * listeners are taken off first and put back afterwards, so the change neither writes settings nor
 * applies a preset. The sensitivity slider sits in a movable popup opened from popupButton.
 */
package app.viewer;

import com.jidesoft.popup.JidePopup;
import com.jidesoft.swing.JideButton;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.display.ImageDisplayPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.Action;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class WindowLevelPanel extends WindowLevelToolBase {

    /**
     * The order matters: createPopup places optionsPanel, which initComponents creates, and
     * updateSensitivityLabel reads the slider built there.
     */
    public WindowLevelPanel(ViewerFrame viewerFrame) {
        super(viewerFrame);
        initComponents();
        createPopup();
        updateSensitivityLabel();
    }

    @Override
    public void deactivate() {
        // The flag is cleared at once, while the widget refresh runs through
        // SwingUtils.runOnEventThread because it touches Swing components.
        super.deactivate();
        SwingUtils.runOnEventThread(new Runnable() {

            @Override
            public void run() {
                // Listeners are detached so that setting the slider from the stored setting does
                // not call onSensitivityChanged and write the same value back.
                ChangeListener[] sensitivityListeners = SwingUtils.removeChangeListeners(sensitivitySlider);
                sensitivitySlider.setValue(ViewerSettings.getInstance().winLevelSensitivity);
                SwingUtils.restoreChangeListeners(sensitivitySlider, sensitivityListeners);

                updateSensitivityLabel();

                // With no selected panel in this frame, or no displayed image, updateValueFields
                // gets null and shows a dash in both fields.
                DicomImage pref = null;
                ImageDisplayPanel imagePanel = getActivePanel();
                if (imagePanel != null) {
                    pref = imagePanel.getDisplayedImage();
                }
                updateValueFields(pref);
                // The combo is rebuilt only when the modality differs from the one cached in
                // lastPresetKey.
                refreshPresets(presetCombo);
            }
        }, false);
    }

    /**
     * Movable popup holding optionsPanel with the sensitivity controls; togglePopup shows and
     * hides it.
     */
    private JidePopup popup;

    /**
     * Must run after initComponents, because optionsPanel has to exist before it is added to the
     * popup's content pane.
     */
    private void createPopup() {
        popup = new JidePopup();
        popup.setFocusable(true);
        popup.setMovable(true);

        popup.getContentPane().setLayout(new BorderLayout());
        popup.getContentPane().add(optionsPanel, BorderLayout.CENTER);
    }

    /**
     * Shows the image's window in display units. Values come from the window width and level when
     * the width is nonzero, otherwise from getDisplayWidth and getDisplayHeight. Without LUT data
     * the stored rescale is undone as width / scale and (level - offset) / scale, so scale 2,
     * offset 100, width 800 and level 300 give 400 and 100. A null image shows a dash in both
     * fields.
     */
    public void updateValueFields(DicomImage image) {
        // Does nothing if it is called before initComponents has created the fields.
        if (widthField == null || levelField == null) {
            return;
        }
        if (image != null) {
            double winWidthValue;
            double winLevelValue;
            if (image.getWindowWidth() != 0) {
                winWidthValue = image.getWindowWidth();
                winLevelValue = image.getWindowLevel();
            } else {
                winWidthValue = image.getDisplayWidth();
                winLevelValue = image.getDisplayHeight();
            }

            double convertedWidth = 0;
            double convertedLevel = 0;

            // With a modality LUT the values are used as they are, otherwise the rescale is undone
            if (image.getLutData() != null) {
                convertedWidth = winWidthValue;
                convertedLevel = winLevelValue;
            } else {
                convertedWidth = (double) (winWidthValue / image.getWindowScale());
                convertedLevel = (double) ((winLevelValue - image.getWindowOffset()) / image.getWindowScale());
            }

            // Two decimals are kept only when the scale is not 1 and LUT data exists; in that case
            // the values are the raw window values, since the conversion above was skipped.
            if (image.getWindowScale() != 1.0f && image.getLutData() != null) {
                if (image.getWidthPixels() != 0 && image.getHeightPixels() != 0) {
                    widthField.setText("" + FormatUtil.formatDouble(convertedWidth, 2) + " HU");
                    levelField.setText("" + FormatUtil.formatDouble(convertedLevel, 2) + " HU");
                } else {
                    widthField.setText("" + FormatUtil.formatDouble(convertedWidth, 2));
                    levelField.setText("" + FormatUtil.formatDouble(convertedLevel, 2));
                }
            } else {
                // Rounds half away from zero: 12.5 becomes 13 and -12.5 becomes -13, where a plain
                // cast would give 12 and -12.
                int intWinWidth = 0;
                int intWinLevel = 0;
                if (convertedWidth >= 0d) {
                    intWinWidth = (int) (convertedWidth + 0.5d);
                } else {
                    intWinWidth = (int) (convertedWidth - 0.5d);
                }
                if (convertedLevel >= 0d) {
                    intWinLevel = (int) (convertedLevel + 0.5d);
                } else {
                    intWinLevel = (int) (convertedLevel - 0.5d);
                }
                // The HU suffix is added only when both pixel dimensions are nonzero;
                // applyTypedValues strips it again before parsing.
                if (image.getWidthPixels() != 0 && image.getHeightPixels() != 0) {
                    widthField.setText("" + intWinWidth + " HU");
                    levelField.setText("" + intWinLevel + " HU");
                } else {
                    widthField.setText("" + intWinWidth);
                    levelField.setText("" + intWinLevel);
                }
            }
        } else {
            widthField.setText("-");
            levelField.setText("-");
        }
    }

    /**
     * A plus sign is added when the stored setting is nonnegative, so 3 reads +3, while a negative
     * number already carries its minus sign. The sign test reads the setting but the number comes
     * from the slider; the two match after onSensitivityChanged or deactivate has run.
     */
    private void updateSensitivityLabel() {
        if (ViewerSettings.getInstance().winLevelSensitivity >= 0) {
            sensitivityLabel.setText(Messages.getPrimaryLogger().getMessage("tool.windowLevel.sensitivityLabel") + " +" + sensitivitySlider.getValue());
        } else {
            sensitivityLabel.setText(Messages.getPrimaryLogger().getMessage("tool.windowLevel.sensitivityLabel") + " " + sensitivitySlider.getValue());
        }
    }
    /**
     * Modality the combo was last built for, with the empty string standing for no image.
     * addPreset resets it to the empty string so that the next call with a modality rebuilds the
     * list.
     */
    private String lastPresetKey = "";

    /**
     * Fills the combo with a no-preset label at index 0, then the presets for any modality, then
     * those for the image's modality. It selects the first preset in that order whose matches
     * accepts the image, or index 0 if none does. Two images of the same modality in a row make it
     * return at once, so the list and the user's selection stay as they are.
     */
    private void refreshPresets(JComboBox presetCombo) {
        ImageDisplayPanel imagePanel = getActivePanel();
        DicomImage image = null;
        String keyToTest = "";
        if (imagePanel != null) {
            image = imagePanel.getDisplayedImage();
            if (image != null) {
                keyToTest = image.getDataset().getModality();
            }
        }
        WindowLevelPreset preselectedPreset = null;
        // Returns before touching the combo when the modality equals the cached one; this includes
        // the case of no image while the cache is empty.
        if (ObjectUtil.equalsNullSafe(keyToTest, lastPresetKey)) {
            return;
        }
        // Listeners are detached so that clearing, filling and selecting items does not fire
        // onPresetSelected and apply a preset to the image.
        ActionListener[] presetComboListeners = SwingUtils.removeActionListeners(presetCombo);
        presetCombo.removeAllItems();
        presetCombo.addItem(Messages.getPrimaryLogger().getMessage("tool.windowLevel.noPresetLabel"));
        List<WindowLevelPreset> presets = ViewerSettings.getInstance().getWindowLevelPresets().getAnyModalityPresets();
        for (WindowLevelPreset preset : presets) {
            if (preselectedPreset == null && preset.matches(image)) {
                preselectedPreset = preset;
            }
            presetCombo.addItem(preset);
        }
        // Modality-specific presets are looked up only when a displayed image supplied a modality.
        if (!keyToTest.isEmpty()) {
            List<WindowLevelPreset> modalityPresets = ViewerSettings.getInstance().getWindowLevelPresets().getPresetsByModality(keyToTest);
            for (WindowLevelPreset preset : modalityPresets) {
                if (preselectedPreset == null && preset.matches(image)) {
                    preselectedPreset = preset;
                }
                presetCombo.addItem(preset);
            }
        }

        if (preselectedPreset != null) {
            presetCombo.setSelectedItem(preselectedPreset);
        } else {
            presetCombo.setSelectedIndex(0);
        }
        SwingUtils.restoreActionListeners(presetCombo, presetComboListeners);
        // The cache is updated only after a complete rebuild.
        this.lastPresetKey = keyToTest;
    }

    /**
     * Applies the selected combo entry to the displayed image. Index 0, the label string, resets
     * the window. Index 1 and up are presets, converted to stored units as width * scale and
     * center * scale + offset, the reverse of updateValueFields: scale 2, offset 100 and preset
     * 400 / 100 give 800 and 300. An index of -1 does nothing.
     */
    private void applyPreset() {
        ImageDisplayPanel imagePanel = getActivePanel();
        DicomImage image = null;
        if (imagePanel != null) {
            image = imagePanel.getDisplayedImage();
        }
        if (image == null) {
            return;
        }
        WindowLevelPreset preset = null;
        int selectedIndex = presetCombo.getSelectedIndex();
        if (selectedIndex >= 1) {
            // Only entries from index 1 on are presets; index 0 holds the label string.
            preset = (WindowLevelPreset) presetCombo.getItemAt(selectedIndex);
            // With LUT data the preset values are passed unchanged, matching how updateValueFields
            // shows them.
            if (image.getLutData() != null) {
                ImageViewer.getInstance().getAnnotationsHelper().setWindowValues(viewerContext, preset.getWindowWidth(), preset.getWindowCenter());
            } else {
                // The int casts truncate toward zero, so 150.7 becomes 150.
                ImageViewer.getInstance().getAnnotationsHelper().setWindowValues(viewerContext,
                        (int) ((double) preset.getWindowWidth() * image.getWindowScale()),
                        (int) ((double) preset.getWindowCenter() * image.getWindowScale() + image.getWindowOffset()));
            }
        } else if (selectedIndex == 0) {
            ImageViewer.getInstance().getAnnotationsHelper().resetWindowLevel(viewerContext);
        }

    }

    /**
     * Reads both fields, drops a trailing HU in any letter case, parses the values and sends them
     * to the annotations helper with the same conversion as applyPreset. Text that does not parse,
     * such as the dash shown when there is no image, ends the method without a message. With no
     * displayed image the values are parsed and then dropped.
     */
    private void applyTypedValues() {
        ImageDisplayPanel imagePanel = getActivePanel();
        DicomImage image = null;
        if (imagePanel != null) {
            image = imagePanel.getDisplayedImage();
        }
        // The width text is trimmed before the suffix check, so trailing spaces after HU still
        // match.
        String widthStr = widthField.getText().trim();
        String levelStr = levelField.getText();
        if (widthStr.toLowerCase().endsWith("hu")) {
            widthStr = widthStr.substring(0, widthStr.length() - 2).trim();
        }
        if (levelStr.toLowerCase().endsWith("hu")) {
            levelStr = levelStr.substring(0, levelStr.length() - 2).trim();
        }

        double convertedWinWidth = 0;
        double convertedWinLevel = 0;

        // Both values are parsed before anything is applied, so one bad field leaves the window
        // unchanged.
        try {
            convertedWinWidth = Double.parseDouble(widthStr);
            convertedWinLevel = Double.parseDouble(levelStr);
        } catch (Exception ex) {
            return;
        }
        if (image != null) {
            if (image.getLutData() != null) {
                // Casting to int truncates typed decimals, so 40.9 is sent as 40.
                ImageViewer.getInstance().getAnnotationsHelper().setWindowValues(viewerContext, (int) convertedWinWidth, (int) convertedWinLevel);
            } else {
                ImageViewer.getInstance().getAnnotationsHelper().setWindowValues(viewerContext,
                        (int) ((double) convertedWinWidth * image.getWindowScale()), (int) ((double) convertedWinLevel * image.getWindowScale() + image.getWindowOffset()));
            }
        }
    }

    /**
     * A new image only sets the active flag through activate; in this class the fields are
     * refreshed only in deactivate.
     */
    @Override
    public void displayedImageChanged(ImageDisplayPanel panel, DicomImage oldValue, DicomImage newValue) {
        activate();
    }

    /**
     * Closing an image runs deactivate, which re-reads the slider, the fields and the presets from
     * the current state.
     */
    @Override
    public void onClose(DicomImage image) {
        deactivate();
    }

    @Override
    public void selectedImageDisplayPanelChanged(ImageDisplayPanel oldPanel, ImageDisplayPanel newPanel) {
        activate();
    }

    /**
     * Builds every widget, the options panel layout and the toolbar layout; the horizontal group
     * places the controls left to right in toolbar order.
     */
    private void initComponents() {

        optionsPanel = new JPanel();
        sensitivityLabel = new JLabel();
        sensitivitySlider = new JSlider();
        previewLabel = new JLabel();
        // Each JideButton subclass moves its tooltip up by one large button height so that it
        // shows above the button.
        autoWindowButton = new JideButton() {

            @Override
            public Point getToolTipLocation(MouseEvent event) {
                return new Point(0, -SwingUtils.getLargeButtonSize());
            }
        };
        resetButton = new JideButton() {

            @Override
            public Point getToolTipLocation(MouseEvent event) {
                return new Point(0, -SwingUtils.getLargeButtonSize());
            }
        };
        popupButton = new JideButton() {

            @Override
            public Point getToolTipLocation(MouseEvent event) {
                return new Point(0, -SwingUtils.getLargeButtonSize());
            }
        };
        separator = new JSeparator();
        widthLabel = new JLabel();
        widthField = new JTextField();
        levelLabel = new JLabel();
        levelField = new JTextField();
        presetsLabel = new JLabel();
        presetCombo = new JComboBox<WindowLevelPreset>();
        addPresetButton = new JideButton() {

            @Override
            public Point getToolTipLocation(MouseEvent event) {
                return new Point(0, -SwingUtils.getLargeButtonSize());
            }
        };

        sensitivityLabel.setText(Messages.getPrimaryLogger().getMessage("tool.windowLevel.sensitivityLabel"));

        // Sensitivity runs from -10 to 10 in steps of 1, matching the signed label built by
        // updateSensitivityLabel.
        sensitivitySlider.setMajorTickSpacing(1);
        sensitivitySlider.setMaximum(10);
        sensitivitySlider.setMinimum(-10);
        sensitivitySlider.setMinorTickSpacing(1);
        sensitivitySlider.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent evt) {
                onSensitivityChanged(evt);
            }
        });

        GroupLayout optionsPanelLayout = new GroupLayout(optionsPanel);
        optionsPanel.setLayout(optionsPanelLayout);
        optionsPanelLayout.setHorizontalGroup(
                optionsPanelLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(optionsPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(optionsPanelLayout.createParallelGroup(Alignment.LEADING)
                .addComponent(sensitivityLabel)
                .addComponent(sensitivitySlider, GroupLayout.PREFERRED_SIZE, 72, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(118, Short.MAX_VALUE))
        );
        optionsPanelLayout.setVerticalGroup(
                optionsPanelLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(optionsPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(sensitivityLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(sensitivitySlider, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // The label and the slider are given the same height.
        optionsPanelLayout.linkSize(SwingConstants.VERTICAL, new Component[]{sensitivityLabel, sensitivitySlider});

        // The height is fixed at one large button, while the width may range from 100 to 10000.
        setMaximumSize(new Dimension(10000, SwingUtils.getLargeButtonSize()));
        setMinimumSize(new Dimension(100, SwingUtils.getLargeButtonSize()));

        // previewLabel is 1.8 toolbar sizes wide; for example, a toolbar size of 30 gives 54
        // pixels after truncation.
        previewLabel.setPreferredSize(new Dimension((int) (SwingUtils.getToolbarSize() * 1.8d), SwingUtils.getLargeButtonSize()));

        // The button runs the action registered under this id, and its icon is taken from that
        // action's SMALL_ICON value.
        autoWindowButton.setAction(ImageViewer.getInstance().getActionManager().getAction("imageAutoWindow"));
        autoWindowButton.setIcon((Icon) autoWindowButton.getAction().getValue(Action.SMALL_ICON));
        autoWindowButton.setFocusPainted(false);

        resetButton.setAction(ImageViewer.getInstance().getActionManager().getAction("imageResetWindowLevel"));
        resetButton.setIcon((Icon) resetButton.getAction().getValue(Action.SMALL_ICON));
        resetButton.setFocusPainted(false);

        popupButton.setFocusPainted(false);
        popupButton.setIcon(toolOptionsIcon);
        popupButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                togglePopup(evt);
            }
        });

        separator.setOrientation(SwingConstants.VERTICAL);

        widthLabel.setFont(widthLabel.getFont().deriveFont(widthLabel.getFont().getStyle() | Font.BOLD));
        widthLabel.setText(Messages.getPrimaryLogger().getMessage("tool.windowLevel.winWidthLabel"));

        // Pressing Enter in either field applies both fields through applyTypedValues.
        widthField.addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent evt) {
                onWidthKey(evt);
            }
        });

        levelLabel.setFont(levelLabel.getFont().deriveFont(levelLabel.getFont().getStyle() | Font.BOLD));
        levelLabel.setText(Messages.getPrimaryLogger().getMessage("tool.windowLevel.winLevelLabel"));

        levelField.addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent evt) {
                onLevelKey(evt);
            }
        });

        presetsLabel.setText(Messages.getPrimaryLogger().getMessage("tool.windowLevel.presetsLabel"));

        // Fires on the user's choice; refreshPresets detaches this listener while it rebuilds the
        // list.
        presetCombo.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                onPresetSelected(evt);
            }
        });

        addPresetButton.setToolTipText("");
        addPresetButton.setFocusPainted(false);
        addPresetButton.setIcon(addIcon);
        addPresetButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                addPreset(evt);
            }
        });

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(previewLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(autoWindowButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(resetButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(popupButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(separator, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(widthLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(widthField, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(levelLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(levelField, GroupLayout.PREFERRED_SIZE, 69, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(presetsLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(presetCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(addPresetButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(154, Short.MAX_VALUE))
        );

        // The width and level fields are linked to a single width despite the preferred 70 and 69
        // above.
        layout.linkSize(SwingConstants.HORIZONTAL, new Component[]{levelField, widthField});

        layout.setVerticalGroup(
                layout.createParallelGroup(Alignment.LEADING)
                .addComponent(separator)
                .addComponent(autoWindowButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(resetButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                .addComponent(presetCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(widthField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(levelField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addComponent(popupButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(previewLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(widthLabel)
                .addComponent(levelLabel)
                .addComponent(presetsLabel)
                .addComponent(addPresetButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        );

        layout.linkSize(SwingConstants.VERTICAL, new Component[]{previewLabel, levelField});

        // These controls share one height so that they line up on the toolbar row.
        layout.linkSize(SwingConstants.VERTICAL, new Component[]{addPresetButton, autoWindowButton, presetsLabel, presetCombo, resetButton, popupButton, levelLabel, widthLabel, widthField});
    }

    private void onWidthKey(KeyEvent evt) {
        if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
            applyTypedValues();
        }
    }

    private void onLevelKey(KeyEvent evt) {
        if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
            applyTypedValues();
        }
    }

    private void onPresetSelected(ActionEvent evt) {
        applyPreset();
    }

    private void onSensitivityChanged(ChangeEvent evt) {
        ViewerSettings.getInstance().winLevelSensitivity = sensitivitySlider.getValue();
        updateSensitivityLabel();
    }

    /**
     * Owner, resizing and moving are set on every call before toggling; a visible popup is hidden
     * and a hidden one is shown anchored to popupButton.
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
     * Creates a preset named after the current count, for example Contrast preset 4 when three
     * presets exist, with width 256 and center 128, and lets the dialog edit it. The dialog is
     * shown again after each error until the checks pass or the user closes it with anything other
     * than OK.
     */
    private void addPreset(ActionEvent evt) {
        String descrKey = "Contrast preset " + (ViewerSettings.getInstance().getWindowLevelPresets().size() + 1);
        WindowLevelPreset newPreset = new WindowLevelPreset(descrKey, 256, 128);
        WinLevelPresetDialog dlg = new WinLevelPresetDialog(ImageViewer.getInstance(), viewerContext, viewerContext.getWindow(), newPreset);
        dlg.importModality();
        dlg.importWinLevel();

        boolean valid = false;
        // Show the dialog again until the preset is valid or the user cancels
        do {
            dlg.setVisible(true);
            if (dlg.getResult() == JOptionPane.OK_OPTION) {
                // The checks read newPreset, the object handed to the dialog. A description
                // already in use is rejected first; then the key stroke is checked against other
                // presets and then against key bindings.
                if (ViewerSettings.getInstance().getWindowLevelPresets().findByDescription(newPreset.getDescription()) != null) {
                    valid = false;
                    SwingUtils.showInfoDialog(this, Messages.getPrimaryLogger().getMessage("winLevelPresetsFrame.presetForDescrAlreadyExistsError"), Messages.getPrimaryLogger().getMessage("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE);
                } else {
                    WindowLevelPreset presetForKs = ViewerSettings.getInstance().getWindowLevelPresets().findByKeyStroke(newPreset.getKeyStroke());
                    KeyBindingTableModel keyBindings = ViewerSettings.getInstance().getKeyBindings();
                    KeyAction actionForKs = null;
                    if (keyBindings == null) {
                        keyBindings = ViewerSettings.getInstance().getKeyBindings();
                    }
                    if (keyBindings != null) {
                        actionForKs = keyBindings.findByKeyStroke(newPreset.getKeyStroke());
                    }
                    if (presetForKs != null) {
                        valid = false;
                        SwingUtils.showInfoDialog(this, Messages.getPrimaryLogger().getMessage("winLevelPresetsFrame.presetForKeyStrokeAlreadyExistsError"), Messages.getPrimaryLogger().getMessage("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE);
                    } else if (actionForKs != null) {
                        valid = false;
                        SwingUtils.showInfoDialog(this, Messages.getPrimaryLogger().getMessage("winLevelPresetsFrame.actionForKeyStrokeAlreadyExistsError"), Messages.getPrimaryLogger().getMessage("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE);
                    } else {
                        // On success the cache is cleared and the combo is rebuilt so that the new
                        // preset appears.
                        valid = true;
                        ViewerSettings.getInstance().getWindowLevelPresets().addOrUpdate(newPreset, false);
                        lastPresetKey = "";
                        refreshPresets(presetCombo);
                    }
                }
            }
        } while (!valid && dlg.getResult() == JOptionPane.OK_OPTION);
    }

    private JideButton addPresetButton;
    private JideButton autoWindowButton;
    private JSeparator separator;
    private JLabel presetsLabel;
    /**
     * Raw combo whose index 0 holds the no-preset label String and whose later entries are
     * WindowLevelPreset objects.
     */
    private JComboBox presetCombo;
    private JideButton resetButton;
    private JLabel previewLabel;
    private JideButton popupButton;
    private JPanel optionsPanel;
    private JLabel sensitivityLabel;
    private JSlider sensitivitySlider;
    private JLabel levelLabel;
    private JTextField levelField;
    private JLabel widthLabel;
    private JTextField widthField;
}
