/*
 * Shows a modal dialog where the user picks the web browser's microphone and camera and can clear
 * the stored browser permissions. The constructors build the form through initComponents, which
 * fills both combo boxes from the media devices the browser engine reports and preselects the
 * device saved in the client's web browser settings. OK writes both selected names into that
 * settings object, saves through flushSettings and disposes; Cancel and closing the window dispose
 * without writing the choices. Reset clears the permissions on the same settings object at once,
 * whichever button closes the dialog later.
 */
package app.viewer;

import com.teamdev.jxbrowser.media.MediaDevice;
import com.teamdev.jxbrowser.media.MediaDeviceType;
import com.teamdev.jxbrowser.media.MediaDevices;

import java.util.List;

/** Диалог настройки микрофона и камеры веб-браузера.
 *
 */
public class MediaSettingsDialog extends javax.swing.JDialog
{
    /** Создает диалог с заданным родительским окном.
     */
    public MediaSettingsDialog(java.awt.Frame parent)
    {
        // The true argument makes the dialog modal, so showing it blocks input to the parent
        // window until it is disposed.
        super(parent, true);
        
        // initComponents ends with pack(), so the dialog already has its packed size when it is
        // centred.
        initComponents();
        SwingUtils.centerDialog(this);
    }
    
    /** Создает диалог с заданным родительским диалогом.
     */
    public MediaSettingsDialog(java.awt.Dialog frame)
    {
        // Same order as the Frame constructor: modal super call, form build, then centring.
        super(frame, true);
        
        initComponents();
        SwingUtils.centerDialog(this);
    }
    
    private void populateMicrophones()
    {
    	// Devices come from the browser engine's media devices and the saved choice from the
    	// shared web browser settings; both are looked up anew on each call.
    	MediaDevices farm = BrowserEngineManager.getInstance().initEngine(null).mediaDevices();
    	PermissionSet perms = ClientSettings.getInstance().getWebBrowserSettings();
    	
    	// Заполняем микрофоны
    	List<MediaDevice> devices = farm.list(MediaDeviceType.AUDIO_DEVICE);
    	boolean fHasDevice = false;
    	// Clearing first keeps a second call from appending duplicate names.
    	micCombo.removeAllItems();
    	// Only device names go into the combo, so the saved setting and the value read back in
    	// onOkClicked are names, not device objects.
    	for (MediaDevice device : devices)
    	{
    		fHasDevice = true;
    		// Добавляем в комбо
    		micCombo.addItem(device.name());
    	}
    	
    	// Выбираем настроенный пользователем микрофон
    	if (perms.getDefaultAudioDevice() != null && perms.getDefaultAudioDevice().isEmpty()==false)
    		micCombo.setSelectedItem(perms.getDefaultAudioDevice());
    	else if (fHasDevice!=false)
    		micCombo.setSelectedIndex(0);
    }
    
    /**
     * Same steps as populateMicrophones, applied to video devices, cameraCombo and the saved
     * default video device.
     */
    private void populateCameras()
    {
    	MediaDevices farm = BrowserEngineManager.getInstance().initEngine(null).mediaDevices();
    	PermissionSet perms = ClientSettings.getInstance().getWebBrowserSettings();
    	
    	// Заполняем камеры
    	List<MediaDevice> devices = farm.list(MediaDeviceType.VIDEO_DEVICE);
    	boolean fHasDevice = false;
    	cameraCombo.removeAllItems();
    	for (MediaDevice device : devices)
    	{
    		fHasDevice = true;
    		// Добавляем в комбо
    		cameraCombo.addItem(device.name());
    	}
    	
    	// Выбираем настроенную пользователем камеру
    	if (perms.getDefaultVideoDevice() != null && perms.getDefaultVideoDevice().isEmpty()==false)
    		cameraCombo.setSelectedItem(perms.getDefaultVideoDevice());
    	else if (fHasDevice!=false)
    		cameraCombo.setSelectedIndex(0);
    }
    
    /** Сохраняет настройки.
     * 
     */
    private void flushSettings()
    {
        // Any Throwable from saveDefault is printed and swallowed, so onOkClicked still disposes
        // the dialog when saving fails.
        try
        {
            ClientSettings.getInstance().saveDefault();
        }
        catch(Throwable ex)
        {
            ex.printStackTrace();
        }
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents()
    {

        micLabel = new javax.swing.JLabel();
        micCombo = new javax.swing.JComboBox<>();
        cameraLabel = new javax.swing.JLabel();
        cameraCombo = new javax.swing.JComboBox<>();
        permissionsPanel = new javax.swing.JPanel();
        resetButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();
        okButton = new javax.swing.JButton();

        // Closing the window disposes it without running onOkClicked, so it behaves like Cancel.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(Messages.getPrimaryLogger().getMessage("webBrowser.settings"));

        micLabel.setText(Messages.getPrimaryLogger().getMessage("webBrowser.micToUse"));

        // Must run after micCombo is constructed above, since it fills that combo, and before
        // pack() so the layout is sized with the device names present.
        populateMicrophones();

        cameraLabel.setText(Messages.getPrimaryLogger().getMessage("webBrowser.videoCamToUse"));

        // Likewise needs cameraCombo to exist and runs before pack().
        populateCameras();

        permissionsPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(Messages.getPrimaryLogger().getMessage("webBrowser.permissions")));

        resetButton.setText(Messages.getPrimaryLogger().getMessage("webBrowser.permissions.resetAll"));
        resetButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onResetClicked(evt);
            }
        });

        javax.swing.GroupLayout permissionsPanelLayout = new javax.swing.GroupLayout(permissionsPanel);
        permissionsPanel.setLayout(permissionsPanelLayout);
        permissionsPanelLayout.setHorizontalGroup(
            permissionsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(permissionsPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(resetButton)
                .addContainerGap(427, Short.MAX_VALUE))
        );
        permissionsPanelLayout.setVerticalGroup(
            permissionsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(permissionsPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(resetButton)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        cancelButton.setText(Messages.getPrimaryLogger().getMessage("frame.generic.cancelCaption"));
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onCancelClicked(evt);
            }
        });

        okButton.setText(Messages.getPrimaryLogger().getMessage("frame.generic.okCaption"));
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onOkClicked(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(permissionsPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(okButton)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(cancelButton))
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(micLabel)
                            .addComponent(cameraLabel))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(cameraCombo, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(micCombo, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))))
                .addContainerGap())
        );

        // OK and Cancel share one width, and the two labels share one width so both combo boxes
        // start at the same x position.
        layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {cancelButton, okButton});

        layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {micLabel, cameraLabel});

        // From top to bottom: microphone row, camera row, an 18-pixel gap, the permissions panel,
        // a stretchable gap of at least 18 pixels, then the button row.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(micLabel)
                    .addComponent(micCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(cameraLabel)
                    .addComponent(cameraCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addComponent(permissionsPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(cancelButton)
                    .addComponent(okButton))
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void onOkClicked(java.awt.event.ActionEvent evt)//GEN-FIRST:event_onOkClicked
    {//GEN-HEADEREND:event_onOkClicked
    	// The same settings object that the populate methods read receives the choices.
    	PermissionSet perms = ClientSettings.getInstance().getWebBrowserSettings();
    	
    	// Сохраняем
    	perms.setDefaultAudioDevice((String)micCombo.getSelectedItem());
    	// With an empty list getSelectedItem returns null, so null is stored; the populate methods
    	// treat null as no saved choice and fall back to the first device.
    	perms.setDefaultVideoDevice((String)cameraCombo.getSelectedItem());
    	// Saving comes after both setters, so the saved settings hold both new device names.
    	flushSettings();
    	
    	// Закрываем диалог
    	dispose();
    }//GEN-LAST:event_onOkClicked

    /**
     * Nothing is written back: the combo selections are dropped, but permissions already cleared
     * by Reset stay cleared.
     */
    private void onCancelClicked(java.awt.event.ActionEvent evt)//GEN-FIRST:event_onCancelClicked
    {//GEN-HEADEREND:event_onCancelClicked
        // Закрываем окно
    	dispose();
    }//GEN-LAST:event_onCancelClicked

    /**
     * Acts on the settings object immediately and does not call flushSettings; the dialog stays
     * open and the device combos are untouched.
     */
    private void onResetClicked(java.awt.event.ActionEvent evt)//GEN-FIRST:event_onResetClicked
    {//GEN-HEADEREND:event_onResetClicked
        // Сбрасываем все разрешения
    	ClientSettings.getInstance().getWebBrowserSettings().clearPermissions();
    }//GEN-LAST:event_onResetClicked

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton cancelButton;
    /**
     * Holds camera names as plain strings; onOkClicked casts the selection back to String.
     */
    private javax.swing.JComboBox<String> cameraCombo;
    private javax.swing.JLabel cameraLabel;
    /**
     * Holds microphone names under the same String contract as cameraCombo.
     */
    private javax.swing.JComboBox<String> micCombo;
    private javax.swing.JLabel micLabel;
    private javax.swing.JButton okButton;
    /**
     * Titled panel whose only child is resetButton.
     */
    private javax.swing.JPanel permissionsPanel;
    private javax.swing.JButton resetButton;
    // End of variables declaration//GEN-END:variables
}
