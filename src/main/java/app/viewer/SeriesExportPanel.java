/*
 * A Swing panel that exports image series as video through the viewer's annotation manager,
 * letting the user pick the current or all series, optional cropping, a quality percentage and a
 * frame rate. initialize builds the controls, presets the frame rate from the selected image's
 * frame time, then hands over to ViewerPanel.initialize. The export button runs startExport, which
 * stores the choices in ViewerSettings, starts the export with a ValueWriter callback, and links a
 * document-modal progress dialog to the returned exporter for cancelling. The callback disables
 * the export button while progress arrives, shows the result dialogs on the event thread at the
 * end, and enables the button again.
 */
package app.viewer;

import com.kitfox.svg.app.beans.SVGIcon;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.frames.ProgressDialog;

import java.awt.Dialog;

import javax.swing.JOptionPane;

@SuppressWarnings("serial")
public class SeriesExportPanel extends ViewerPanel {

    /**
     * The viewer and the export dialog go straight to ViewerPanel; startExport later reads the
     * model, destination and parent window from that context.
     */
    public SeriesExportPanel(ImageViewer vi, ExportFormatDialog context) {
        super(vi, context);
    }

    /**
     * Components must exist before updateFpsControls writes to the frames-per-second slider and
     * label, so initComponents runs first and the superclass step last.
     */
    @Override
    public void initialize() {
        initComponents();
        updateFpsControls();
        super.initialize();
    }

    /**
     * Goes through SwingUtils.runOnEventThread, so the ValueWriter callbacks in startExport can
     * call this whatever thread they arrive on.
     */
    private void setExportEnabled(final boolean enabled) {
        SwingUtils.runOnEventThread(new Runnable() {

            @Override
            public void run() {
                exportButton.setEnabled(enabled);
            }
        },false);
    }

    /**
     * Cropping is offered only for the current series. Clearing the box when it becomes disabled
     * matters because startExport reads cropCheckBox.isSelected() without checking whether it is
     * enabled.
     */
    private void updateCropEnabled() {
        cropCheckBox.setEnabled(curSeriesButton.isSelected());
        if (!cropCheckBox.isEnabled())
            cropCheckBox.setSelected(false);
    }

    /**
     * Derives the default rate from the selected image's frame time in milliseconds: fps = 1000 /
     * frameTime, clamped to the slider range 1..50 and rounded to the nearest integer. For
     * example, 40 ms gives 25, 33.3 ms gives 30.03 and then 30, 10 ms gives 100 and clamps to 50,
     * and 2000 ms gives 0.5 and clamps to 1.
     */
    private void updateFpsControls() {
        double mltp = 1000.0;
        final DicomImage curImg= ImageViewer.getInstance().getDisplayManager().getSelectedImage();
        DicomObject d=null;
        if (curImg!=null)
            d=curImg.getDataset();
        // With no selected image, no dataset or a frame time of 0, the frame time stays 1000 ms,
        // which gives 1 fps. A zero frame time is replaced before the division, so it never
        // divides by zero.
        if (d != null) {
            mltp = d.getFrameTime();
            if (mltp == 0.0)
                mltp = 1000.0;
        }
        double fps = 1000.0 / mltp;
        if (fps > 50) {
            fpsValueLabel.setText("50");
            fpsSlider.setValue(50);
        } else if (fps < 1) {
            fpsValueLabel.setText("1");
            fpsSlider.setValue(1);
        } else {
            // Adding .5 before the int cast rounds positive values half up, so 24.6 becomes 25 and
            // 24.4 becomes 24.
            fpsValueLabel.setText("" + (int) (fps + .5));
            fpsSlider.setValue((int) (fps + .5));
        }
    }

    // <editor-fold defaultstate="collapsed" desc="Generated
    // Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        seriesGroup = new javax.swing.ButtonGroup();
        exportButton = new javax.swing.JButton();
        seriesLabel = new javax.swing.JLabel();
        warningPane = new javax.swing.JTextPane();
        fpsSlider = new javax.swing.JSlider();
        fpsValueLabel = new javax.swing.JLabel();
        fpsLabel = new javax.swing.JLabel();
        qualitySlider = new javax.swing.JSlider();
        curSeriesButton = new javax.swing.JRadioButton();
        allSeriesButton = new javax.swing.JRadioButton();
        qualityLabel = new javax.swing.JLabel();
        qualityValueLabel = new javax.swing.JLabel();
        warningIconLabel = new javax.swing.JLabel();
        cropCheckBox = new javax.swing.JCheckBox();

        exportButton.setText(Messages.getPrimaryLogger().getText("export.asAVI")); // NOI18N
        exportButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                startExport(evt);
            }
        });

        seriesLabel.setFont(seriesLabel.getFont().deriveFont(
                seriesLabel.getFont().getStyle() | java.awt.Font.BOLD));
        seriesLabel.setText(Messages.getPrimaryLogger().getText("export.expSeriesLabel")); // NOI18N

        // Giving the text pane the look-and-feel's label background and no border makes the
        // warning read as a plain label instead of an editable field.
        warningPane.setBackground(javax.swing.UIManager.getDefaults().getColor(
                "Label.background"));
        warningPane.setBorder(null);
        warningPane.setText(Messages.getPrimaryLogger().getText("export.lossyVideoWarningLabel")); // NOI18N

        fpsSlider.setMajorTickSpacing(5);
        fpsSlider.setMaximum(50);
        fpsSlider.setMinimum(1);
        fpsSlider.setMinorTickSpacing(1);
        fpsSlider.setValue(25);
        fpsSlider.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                onFpsSliderChanged(evt);
            }
        });

        fpsValueLabel.setText("25"); // NOI18N

        fpsLabel.setFont(fpsLabel.getFont().deriveFont(
                fpsLabel.getFont().getStyle() | java.awt.Font.BOLD));
        fpsLabel.setText(Messages.getPrimaryLogger().getText("export.fpsLabel")); // NOI18N

        qualitySlider.setMajorTickSpacing(10);
        qualitySlider.setMinimum(1);
        qualitySlider.setMinorTickSpacing(2);
        qualitySlider.setValue(ViewerSettings.getInstance().aviExportQuality);
        qualitySlider.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                onQualitySliderChanged(evt);
            }
        });

        // The shared ButtonGroup makes the current-series and all-series options mutually
        // exclusive, so startExport sees at most one of them selected.
        seriesGroup.add(curSeriesButton);
        curSeriesButton.setText(Messages.getPrimaryLogger().getText("export.curSeriesCaption")); // NOI18N
        curSeriesButton.setMargin(new java.awt.Insets(0, 2, 0, 2));
        curSeriesButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onCurSeriesChanged(evt);
            }
        });

        seriesGroup.add(allSeriesButton);
        allSeriesButton.setText(Messages.getPrimaryLogger().getText("export.allSeriesCaption")); // NOI18N
        allSeriesButton.setMargin(new java.awt.Insets(0, 2, 0, 2));
        allSeriesButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onAllSeriesChanged(evt);
            }
        });

        qualityLabel.setFont(qualityLabel.getFont().deriveFont(
                qualityLabel.getFont().getStyle() | java.awt.Font.BOLD));
        qualityLabel.setText(Messages.getPrimaryLogger().getText("export.qualityLabel")); // NOI18N

        qualityValueLabel.setText(ViewerSettings.getInstance().aviExportQuality+"%"); // NOI18N

        // The warning icon is scaled to the toolbar icon size so it matches the rest of the
        // viewer's SVG icons.
        SVGIcon warningIcon = SwingUtils.loadSvgIcon("WarningISO.svg");
        SwingUtils.resizeSvgIcon(warningIcon, SwingUtils.getToolbarSize());
        warningIconLabel.setIcon(warningIcon);

        cropCheckBox.setText(Messages.getPrimaryLogger().getText("export.cropToVisibleCaption")); // NOI18N

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(seriesLabel)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(10, 10, 10)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(allSeriesButton)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(curSeriesButton)
                                .addGap(18, 18, 18)
                                .addComponent(cropCheckBox))))
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(qualityLabel)
                            .addComponent(fpsLabel))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(qualityValueLabel)
                            .addComponent(fpsValueLabel))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(fpsSlider, javax.swing.GroupLayout.PREFERRED_SIZE, 133, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(qualitySlider, javax.swing.GroupLayout.PREFERRED_SIZE, 133, javax.swing.GroupLayout.PREFERRED_SIZE)))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(warningIconLabel)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(warningPane, javax.swing.GroupLayout.DEFAULT_SIZE, 488, Short.MAX_VALUE))
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(exportButton)))
                .addContainerGap())
        );

        // Links the horizontal size of the two radio buttons so they take the same width and stay
        // aligned.
        layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {allSeriesButton, curSeriesButton});

        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(seriesLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(curSeriesButton)
                    .addComponent(cropCheckBox))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(allSeriesButton)
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(qualityLabel)
                        .addComponent(qualityValueLabel))
                    .addComponent(qualitySlider, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(fpsLabel)
                        .addComponent(fpsValueLabel))
                    .addComponent(fpsSlider, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(warningPane, javax.swing.GroupLayout.PREFERRED_SIZE, 70, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(warningIconLabel))
                .addGap(18, 18, Short.MAX_VALUE)
                .addComponent(exportButton)
                .addContainerGap())
        );
        
        // Restores the last series choice from the settings: "SelSeries" and "AllSeries" are
        // compared ignoring case, and any other stored value falls back to the current series.
        if (ViewerSettings.getInstance().aviExportSelection.equalsIgnoreCase("SelSeries"))
            curSeriesButton.setSelected(true);
        else if (ViewerSettings.getInstance().aviExportSelection.equalsIgnoreCase("AllSeries"))
            allSeriesButton.setSelected(true);
        else
            curSeriesButton.setSelected(true);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * The slider values are read before the settings change, and the settings are written before
     * exportAvi runs, because the selection is passed to the export from ViewerSettings rather
     * than from the buttons.
     */
    private void startExport(java.awt.event.ActionEvent evt){//GEN-FIRST:event_startExport
        int fps=this.fpsSlider.getValue();
        // If neither radio button is selected, the stored selection keeps its previous value and
        // is passed to exportAvi as it stands.
        if (this.curSeriesButton.isSelected())
            ViewerSettings.getInstance().aviExportSelection="SelSeriesFirstImage";
        else if (this.allSeriesButton.isSelected())
            ViewerSettings.getInstance().aviExportSelection="AllSeriesFirstImage";
        ViewerSettings.getInstance().aviExportQuality=this.qualitySlider.getValue();
        
        
        final ProgressDialog progress=new ProgressDialog(
                this.getContext(), 
                Messages.getPrimaryLogger().getText("filesExportProgrFrame.title"),
                Messages.getPrimaryLogger().getText("filesExportProgrFrame.instProgressLabel"), 
                true, 
                Messages.getPrimaryLogger().getText("frame.generic.stopCaption"), 
                null);
        // DOCUMENT_MODAL blocks input only to the windows that share the dialog's top-level owner,
        // leaving other top-level windows usable while the export runs.
        progress.setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);
        
        // The exporter reports through these three callbacks. The value strings it passes are not
        // shown: each call forwards the same localized progress label to the dialog.
        ValueWriter vw=new ValueWriter() {

            @Override
            public void writeTimestamped(Object writer, long time, String value) {
                ImageExporter exporter=(ImageExporter)writer;
                // This runs on every progress update, so the button stays disabled however often
                // progress arrives until writeValue enables it again.
                setExportEnabled(false); // while the export runs, the export button stays disabled
                progress.writeTimestamped(writer, time, Messages.getPrimaryLogger().getText("filesExportProgrFrame.instProgressLabel"));
            }

            @Override
            public void writeTimestampedLog(Object writer, long time, String value) {
                progress.writeTimestampedLog(writer, time, Messages.getPrimaryLogger().getText("filesExportProgrFrame.instProgressLabel"));
            }

            // Treated as the completion signal: it queues the result dialogs on the event thread,
            // enables the button and passes the final update to the progress dialog.
            @Override
            public void writeValue(Object writer, String value) {
                ImageExporter ie=(ImageExporter)writer;
                SwingUtils.runOnEventThread(new Runnable() {
                    // The exporter is copied into a field of the Runnable so the queued task reads
                    // the exporter that finished, not some later state.
                    final ImageExporter finishedExporter;
                    {finishedExporter=ie;}
                    @Override
                    public void run() {
                        // Success with a positive exported count gives an information message.
                        // Success with nothing exported gives a warning, so an empty selection
                        // does not look like a finished video.
                        if(finishedExporter.isSuccess()){
                            if (finishedExporter.getExportedCount()>0)
                                SwingUtils.showInfoDialog(
                                    SeriesExportPanel.this, 
                                    Messages.getPrimaryLogger().getText("export.exportCompletedOK.msg"),
                                    Messages.getPrimaryLogger().getText("msg.dlg.generic.title"),
                                    JOptionPane.INFORMATION_MESSAGE
                                );
                            else SwingUtils.showInfoDialog(
                                    SeriesExportPanel.this, 
                                    Messages.getPrimaryLogger().getText("warn.nothingToExport.msg"),
                                    Messages.getPrimaryLogger().getText("warn.dlg.generic.title"),
                                    JOptionPane.WARNING_MESSAGE
                                );
                        }else{
                            // On failure with a positive total byte count, an extra error dialog
                            // shows the text of getShareUrl() before the generic export error
                            // message. With zero bytes only the generic message appears.
                            if (finishedExporter.getTotalBytes()>0) SwingUtils.showInfoDialog(
                                    SeriesExportPanel.this, 
                                    finishedExporter.getShareUrl(),
                                    Messages.getPrimaryLogger().getText("err.dlg.generic.title"),
                                    JOptionPane.ERROR_MESSAGE
                                );
                            SwingUtils.showInfoDialog(
                                    SeriesExportPanel.this, 
                                    Messages.getPrimaryLogger().getText("export.exportError.msg"),
                                    Messages.getPrimaryLogger().getText("err.dlg.generic.title"),
                                    JOptionPane.ERROR_MESSAGE
                                );
                        }
                    }
                }, false);
                // The button is enabled here, outside the queued Runnable, through its own
                // runOnEventThread call.
                setExportEnabled(true);
                progress.writeValue(writer, Messages.getPrimaryLogger().getText("filesExportProgrFrame.instProgressLabel")); 
            }
            
        };
        
        // The context supplies the model, the parent window and the destination. The selection
        // comes from the settings written above, and the crop flag is false whenever all series is
        // chosen because updateCropEnabled clears it.
        ImageExporter imexpJpg=ImageViewer.getInstance().getAnnotationManager().exportAvi(
                this.getContext().getModel(), 
                this.getContext(), 
                this.getContext().getDestination(), 
                ViewerSettings.getInstance().aviExportSelection, 
                this.cropCheckBox.isSelected(),
                fps,
                vw
            );
        // A null return leaves the progress dialog with no cancel listener. Otherwise the dialog's
        // stop button is wired to this exporter.
        if (imexpJpg != null)
            progress.setCancelListener(imexpJpg);
        
    }//GEN-LAST:event_startExport

    /**
     * Fires on every slider movement, so the number label always shows the current frame rate,
     * including values set by updateFpsControls.
     */
    private void onFpsSliderChanged(javax.swing.event.ChangeEvent evt) {// GEN-FIRST:event_onFpsSliderChanged
        fpsValueLabel.setText(fpsSlider.getValue() + "");
    }// GEN-LAST:event_onFpsSliderChanged

    private void onQualitySliderChanged(javax.swing.event.ChangeEvent evt) {// GEN-FIRST:event_onQualitySliderChanged
        qualityValueLabel.setText(qualitySlider.getValue() + "%");
    }// GEN-LAST:event_onQualitySliderChanged

    /**
     * Both radio handlers call updateCropEnabled, so switching either way enables or clears the
     * crop box.
     */
    private void onCurSeriesChanged(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_onCurSeriesChanged
        updateCropEnabled();
    }// GEN-LAST:event_onCurSeriesChanged

    private void onAllSeriesChanged(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_onAllSeriesChanged
        updateCropEnabled();
    }// GEN-LAST:event_onAllSeriesChanged

    // <editor-fold defaultstate="collapsed" desc="Generated
    // Code">//GEN-BEGIN:variables
    private javax.swing.JRadioButton allSeriesButton;
    /**
     * Checked by startExport as the crop flag. It is enabled only while the current-series option
     * is selected.
     */
    private javax.swing.JCheckBox cropCheckBox;
    private javax.swing.JRadioButton curSeriesButton;
    private javax.swing.JTextPane warningPane;
    private javax.swing.JLabel seriesLabel;
    private javax.swing.ButtonGroup seriesGroup;
    private javax.swing.JButton exportButton;
    private javax.swing.JLabel fpsLabel;
    /**
     * Holds the frame rate passed to exportAvi. It is bounded 1..50 and preset from the selected
     * image's frame time.
     */
    private javax.swing.JSlider fpsSlider;
    private javax.swing.JLabel fpsValueLabel;
    private javax.swing.JLabel qualityLabel;
    /**
     * Its value is saved to ViewerSettings.aviExportQuality on each export and reloaded when the
     * panel is built.
     */
    private javax.swing.JSlider qualitySlider;
    private javax.swing.JLabel qualityValueLabel;
    private javax.swing.JLabel warningIconLabel;
    // End of variables declaration//GEN-END:variables
    // </editor-fold>
}
