/*
 * Shows two checkboxes that control how images are requested: lossy versions first, and the
 * original version automatically after a lossy one. Their values are read from and written to
 * ViewerSettings. markInitialized builds the controls, then fills them from the settings, then
 * calls the superclass. Saving happens on Ok or Apply only when the initialized flag is set, and a
 * failed save makes those checks return false. The second box counts only while the first is
 * ticked. Otherwise it is disabled and cleared, and false is saved for it.
 */
package app.viewer;

import it.drarivo.imageviewer.ImageViewer;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;

/**
 * Load settings panel
 */
public class LoadSettingsPanel extends SettingsPanel {

    // Controls
    private JPanel panel;
    private JCheckBox lossyFirstCheckBox;
    private JCheckBox origAfterLossyCheckBox;

    /**
     * Constructor
     */
    public LoadSettingsPanel(ImageViewer viewer, SettingsDialog dialog) {
        super(viewer, dialog);
    }

    @Override
    public void markInitialized() {
        // The controls must exist before loadSettings sets their state.
        buildComponents();
        loadSettings();
        super.markInitialized();
    }

    @Override
    public boolean isApplyAllowed() {
        if (initialized)
            return saveSettings();
        return true;
    }

    @Override
    public boolean isCancelAllowed() {
        return true;
    }

    @Override
    public boolean isOkAllowed() {
        if (initialized)
            return saveSettings();
        return true;
    }

    private void loadSettings() {
        try {
            lossyFirstCheckBox.setSelected(ViewerSettings.getInstance().isReqImgsAsLossyFirst());
            origAfterLossyCheckBox.setSelected(ViewerSettings.getInstance().isReqImgsAsOrigAfterLossyAuto());
            // Calling setSelected fires no action event, so the enabled state is set here from the
            // loaded value rather than by onLossyCheckChanged.
            origAfterLossyCheckBox.setEnabled(lossyFirstCheckBox.isSelected());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private boolean saveSettings() {
        try {
            ViewerSettings.getInstance().setReqImgsAsLossyFirst(lossyFirstCheckBox.isSelected());
            // While lossy-first is off, original-after-lossy is stored as false, whatever its box
            // shows.
            if (lossyFirstCheckBox.isSelected()) {
                ViewerSettings.getInstance().setReqImgsAsOrigAfterLossyAuto(origAfterLossyCheckBox.isSelected());
            } else {
                ViewerSettings.getInstance().setReqImgsAsOrigAfterLossyAuto(false);
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            // Reporting false lets the caller refuse Ok or Apply when the settings could not be
            // written.
            return false;
        }
    }

    private void buildComponents() {
        panel = new JPanel();
        lossyFirstCheckBox = new JCheckBox();
        origAfterLossyCheckBox = new JCheckBox();

        panel.setBorder(BorderFactory.createTitledBorder(Messages.getPrimaryLogger().getString("loadSettingsFrame.imageLoadCaption")));
        // The titled panel is visible only if the sync scroll setting is on when the controls are
        // built.
        panel.setVisible(Settings.getInstance().isSyncScroll());

        lossyFirstCheckBox.setText(Messages.getPrimaryLogger().getString("loadSettingsFrame.loadLossyImgsFirstCaption")); // NOI18N
        lossyFirstCheckBox.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onLossyCheckChanged(evt);
            }

        });

        origAfterLossyCheckBox.setText(Messages.getPrimaryLogger().getString("loadSettingsFrame.loadOrigVersAfterLossyAutoCaption")); // NOI18N

        GroupLayout panelLayout = new GroupLayout(panel);
        panel.setLayout(panelLayout);
        panelLayout.setHorizontalGroup(
                panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(panelLayout.createSequentialGroup().addContainerGap().addGroup(panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(panelLayout.createSequentialGroup().
                addGap(21, 21, 21).
                addComponent(origAfterLossyCheckBox)).
                addComponent(lossyFirstCheckBox)).
                        addContainerGap(270, Short.MAX_VALUE)));
        panelLayout.setVerticalGroup(
                panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(panelLayout.createSequentialGroup().addContainerGap().
                addComponent(lossyFirstCheckBox).
                addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).
                addComponent(origAfterLossyCheckBox).addContainerGap(-1, Short.MAX_VALUE)));

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().
                addContainerGap().
                addComponent(panel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).
                addContainerGap()));
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().
                addContainerGap().
                addComponent(panel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).
                addContainerGap(-1, Short.MAX_VALUE)));
    }

    private void onLossyCheckChanged(java.awt.event.ActionEvent evt) {
        // Unticking lossy-first also clears the dependent box, so a disabled box never stays
        // ticked.
        origAfterLossyCheckBox.setEnabled(lossyFirstCheckBox.isSelected());
        if (!lossyFirstCheckBox.isSelected()) {
            origAfterLossyCheckBox.setSelected(false);
        }

    }
}
