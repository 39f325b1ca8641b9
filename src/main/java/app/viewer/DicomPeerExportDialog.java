/*
 * Builds a modal dialog where the user picks series, a destination device and export options, then
 * hands the choice to the annotation manager for DICOM export. The constructor builds the widgets,
 * then populateSeries expands the studies behind the viewer's loaded groups into one checkbox per
 * series, and populateDestinations fills the device combo. seriesCheckBoxes and seriesList are
 * parallel by index, and doExport relies on that to map ticked boxes back to SeriesNode objects.
 * doExport also writes the option checkboxes and device name back to ViewerSettings, and those
 * same settings set the initial state the next time the dialog opens.
 */
package app.viewer;

import it.drarivo.imageviewer.ImageViewer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;

/**
 *
 * Dialog for exporting the selected series to a DICOM peer node.
 */
@SuppressWarnings("unchecked")
public class DicomPeerExportDialog extends JDialog {
    /**
     * Preferred width per UI font size index; getPreferredSize reads widths and heights with the
     * same index, so index 2 gives a 1300 x 850 dialog. Both arrays have six entries, so the index
     * must stay within 0..5.
     */
    public final static int[] widths = {1000, 1000, 1300, 1600, 1900, 2300};
    public final static int[] heights = {680, 680, 850, 950, 1050, 1400};

    /**
     * Owning frame: its window parents this modal dialog, and it is passed on to the export call
     * and to the anonymization preferences dialog.
     */
    private final ViewerFrame model;

    /**
     * One checkbox per element of seriesList, at the same index. It stays null when no series was
     * found, which is why every handler checks for null before looping.
     */
    private JCheckBox[] seriesCheckBoxes = null;
    /**
     * SeriesNode entries from every study in studyList, in study order; index n here matches
     * seriesCheckBoxes[n].
     */
    private final Vector seriesList = new Vector();
    /**
     * Distinct studies reached from the loaded groups; duplicates are rejected with
     * Vector.contains, which compares with equals.
     */
    private final Vector studyList = new Vector();


    /**
     * Creates new form DicomPeerExportDialog
     */
    public DicomPeerExportDialog(ViewerFrame model) {
        super(model.getWindow(), true);
        this.model = model;
        // Must run before the two populate calls, because they write into seriesContainerPanel and
        // destinationCombo, which are created here.
        initComponents();
        populateSeries();
        populateDestinations();
        // Centering comes last so it uses the size set by pack and the populated content.
        SwingUtils.centerDialog(this);
    }

    
    @Override
    public Dimension getPreferredSize() {
        // Both arrays are indexed by the current font size index, so larger UI fonts get a larger
        // dialog.
        return new Dimension(widths[SwingUtils.getFontSizeIndex()], heights[SwingUtils.getFontSizeIndex()]);
    }


    /**
     * Two passes: first find the distinct studies that own the first image of each loaded group,
     * then list every series of those studies. So series of a study that are not loaded are
     * offered too; for example two loaded groups from one study that has three series give one
     * study and three checkboxes.
     */
    private void populateSeries() {
        studyList.removeAllElements();
        seriesList.removeAllElements();
        List list = AppState.getInstance().getStore().getPrimaryQueue().collectGroups();
        int n;
        for (n = 0; n < list.size(); n++) {
            Series ds = (Series) list.get(n);
            // Only the first image's record is used to find the study; a group whose first image
            // has no record contributes nothing.
            DicomRecord dr = ds.getImage(0).getRecord();
            if (dr != null) {
                SeriesNode s = (SeriesNode) dr.getParent();        // TODO Check instanceof
                if (s != null) {
                    Study2 st = (Study2) s.getParent();
                    // Several groups from the same study add it only once, so its series are not
                    // listed twice.
                    if (st != null && !studyList.contains(st)) {
                        studyList.addElement(st);
                    }
                }
            }
        }
        for (n = 0; n < studyList.size(); n++) {
            Study2 st = (Study2) studyList.elementAt(n);
            // Collects the study's nodes of type "SERIES" with the arguments shown and appends
            // them after those of earlier studies.
            Vector vc = st.childrenOfType("SERIES", true, null);
            seriesList.addAll(vc);
        }
        // Clears earlier checkboxes so refilling the panel does not show duplicates.
        seriesContainerPanel.removeAll();
        // With no series the checkbox array is not created, and doExport then sends an empty list.
        if (seriesList.size() > 0) {
            seriesCheckBoxes = new JCheckBox[seriesList.size()];
            for (n = 0; n < seriesCheckBoxes.length; n++) {
                SeriesNode s = (SeriesNode) seriesList.elementAt(n);
                Study2 st = (Study2) s.getParent();          // TODO Check instanceof
                Patient pt = (Patient) st.getParent();
                // HTML caption with bold labels, e.g. "Series: # 3 [CT, "Axial"] - Study: "Head"
                // [Date: ...] - Patient: name [ID: ...]". It assumes each series has a Study2
                // parent and each study a Patient parent.
                String camption = "<html><b>Series:</b> # " + s.getSeriesNumber() + " [" + s.getModality() + ", \"" + s.getSeriesDescription() + "\"]" +
                " - <b>Study:</b> \"" + st.getStudyDescription() + "\"" +
                " [Date: " + DateValue.formatDefault(st.getStudyDate()) + "]" +
                " - <b>Patient:</b> " + pt.getName() +
                " [ID: " + pt.getPatientId() + "]</html>";
                seriesCheckBoxes[n] = new JCheckBox();
                seriesCheckBoxes[n].setFont(SwingUtils.defaultFont);
                // Zero margin keeps the stacked rows tight in the column layout.
                seriesCheckBoxes[n].setMargin(new Insets(0, 0, 0, 0));
                seriesCheckBoxes[n].setText(camption);
                seriesContainerPanel.add(seriesCheckBoxes[n]);
            }
        }
    }


    /**
     * Lists only devices whose capability flag is set and preselects the one whose name equals the
     * stored destination from the last export, falling back to the first entry. With no capable
     * device the combo stays empty and doExport returns without doing anything.
     */
    private void populateDestinations() {
        boolean selected = false;
        boolean filled = false;
        DicomDeviceTableModel devs = ViewerSettings.getInstance().getDicomDevices();

        destinationCombo.removeAllItems();
        for (int n = 0; n < devs.getDeviceCount(); n++) {
            if (devs.getDevice(n).hasCapabilityFlag()) {
                destinationCombo.addItem(devs.getDevice(n));
                filled = true;
                // Every matching name moves the selection, so if two devices share the stored name
                // the later one ends up selected.
                if (devs.getDevice(n).getName().equals(ViewerSettings.getInstance().getDcmSendDestNode())) {
                    // The item was just appended, so its index is the item count minus one.
                    destinationCombo.setSelectedIndex(destinationCombo.getItemCount() - 1);
                    selected = true;
                }
            }
        }

        // The filled guard matters because JComboBox.setSelectedIndex(0) on an empty combo throws
        // IllegalArgumentException.
        if (!selected && filled) {
            destinationCombo.setSelectedIndex(0);
        }
    }


    /**
     * The export writer callbacks may run on another thread, so the button change is routed to the
     * Swing event thread through SwingUtils.runOnEventThread.
     */
    private void setExportButtonEnabled(boolean enabled) {
        SwingUtils.runOnEventThread(new Runnable() {
            @Override
            public void run() {
                exportButton.setEnabled(enabled);
            }
        }, false);
    }


    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Generated form code: creates every widget, sets its text from the message bundle, wires
        // its listener and lays the widgets out with GroupLayout.
        expPresentationStateCheckBox = new JCheckBox();
        destinationCombo = new JComboBox();
        expKeyImagesCheckBox = new JCheckBox();
        exportButton = new JButton();
        seriesListLabel = new JLabel();
        seriesPanel = new JPanel();
        seriesScrollPane = new JScrollPane();
        seriesContainerPanel = new JPanel();
        anonymLabel = new JLabel();
        anonymCheckBox = new JCheckBox();
        anonymPrefsButton = new JButton();
        selectAllButton = new JButton();
        expOrigFilesCheckBox = new JCheckBox();
        deselectAllButton = new JButton();
        destinationHeadingLabel = new JLabel();
        dicomHeadingLabel = new JLabel();
        destinationNodeLabel = new JLabel();
        cancelButton = new JButton();

        // Closing the window disposes the dialog without saving any option, the same as the cancel
        // button.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(Messages.getPrimaryLogger().getMessage("export.toDICOMPeer"));

        // The option checkboxes start from the values doExport stored last time.
        expPresentationStateCheckBox.setSelected(ViewerSettings.getInstance().isDcmSendPs());
        expPresentationStateCheckBox.setText(Messages.getPrimaryLogger().getMessage("export.expPSCaption"));
        expPresentationStateCheckBox.setMargin(new Insets(0, 2, 0, 2));

        expKeyImagesCheckBox.setSelected(ViewerSettings.getInstance().isDcmSendKi());
        expKeyImagesCheckBox.setText(Messages.getPrimaryLogger().getMessage("export.expKICaption"));
        expKeyImagesCheckBox.setMargin(new Insets(0, 2, 0, 2));

        exportButton.setText(Messages.getPrimaryLogger().getMessage("export.asDicom"));
        exportButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                doExport(evt);
            }
        });

        // Bold section headings are derived from the label's current font, so the font size and
        // family are kept.
        seriesListLabel.setFont(seriesListLabel.getFont().deriveFont(seriesListLabel.getFont().getStyle() | Font.BOLD));
        seriesListLabel.setText(Messages.getPrimaryLogger().getMessage("export.seriesListLabel"));

        seriesPanel.setBackground(new Color(255, 0, 0));
        seriesPanel.setLayout(new BorderLayout());

        // Caps the scroll pane size.
        seriesScrollPane.setMaximumSize(new Dimension(800, 300));

        seriesContainerPanel.setLayout(null);
        
        // A ColumnLayout with fill width replaces the null layout, so each series checkbox is
        // stacked and stretched to the panel's width.
        ColumnLayout layout = new ColumnLayout(0);
        layout.setFillWidth(true);
        seriesContainerPanel.setLayout(layout);
        
        // The container panel is the scroll pane's view, so a long series list scrolls instead of
        // growing the dialog.
        seriesScrollPane.setViewportView(seriesContainerPanel);
        seriesPanel.add(seriesScrollPane, BorderLayout.CENTER);

        anonymLabel.setFont(anonymLabel.getFont().deriveFont(anonymLabel.getFont().getStyle() | Font.BOLD));
        anonymLabel.setText(Messages.getPrimaryLogger().getMessage("export.anonymLabel"));

        anonymCheckBox.setSelected(ViewerSettings.getInstance().isDcmSendAnonymize());
        anonymCheckBox.setText(Messages.getPrimaryLogger().getMessage("export.anonymCaption"));
        anonymCheckBox.setMargin(new Insets(0, 2, 0, 2));
        anonymCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onAnonymizeToggled(evt);
            }
        });

        anonymPrefsButton.setText(Messages.getPrimaryLogger().getMessage("export.anonymPrefsCaption"));
        // Keeps the preferences button in step with the stored anonymize flag from the start;
        // onAnonymizeToggled keeps it in step afterwards.
        anonymPrefsButton.setEnabled(ViewerSettings.getInstance().isDcmSendAnonymize());
        anonymPrefsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onAnonymPrefs(evt);
            }
        });

        selectAllButton.setText(Messages.getPrimaryLogger().getMessage("export.selectAllSeriesCaption"));
        selectAllButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onSelectAll(evt);
            }
        });

        expOrigFilesCheckBox.setSelected(ViewerSettings.getInstance().isDcmSendOrigFiles());
        expOrigFilesCheckBox.setText(Messages.getPrimaryLogger().getMessage("export.expOrigFiles"));
        expOrigFilesCheckBox.setMargin(new Insets(0, 2, 0, 2));

        deselectAllButton.setText(Messages.getPrimaryLogger().getMessage("export.deselectAllSeriesCaption"));
        deselectAllButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onDeselectAll(evt);
            }
        });

        destinationHeadingLabel.setFont(destinationHeadingLabel.getFont().deriveFont(destinationHeadingLabel.getFont().getStyle() | Font.BOLD));
        destinationHeadingLabel.setText(Messages.getPrimaryLogger().getMessage("export.destinationHeading"));

        dicomHeadingLabel.setFont(dicomHeadingLabel.getFont().deriveFont(dicomHeadingLabel.getFont().getStyle() | Font.BOLD));
        dicomHeadingLabel.setText(Messages.getPrimaryLogger().getMessage("export.dicomObjectsToExport"));

        destinationNodeLabel.setText(Messages.getPrimaryLogger().getMessage("export.destinationNode"));

        cancelButton.setText(Messages.getPrimaryLogger().getMessage("frame.generic.cancelCaption"));
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onCancel(evt);
            }
        });

        GroupLayout layout1 = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout1);
        // Horizontally the series panel stretches to the full width, while the export/cancel pair
        // and the select/deselect pair are pushed to the trailing edge by flexible gaps.
        layout1.setHorizontalGroup(
            layout1.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout1.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout1.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout1.createSequentialGroup()
                        .addGap(10, 10, 10)
                        .addComponent(destinationNodeLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(destinationCombo, GroupLayout.PREFERRED_SIZE, 300, GroupLayout.PREFERRED_SIZE)
                        .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addGroup(layout1.createSequentialGroup()
                        .addGroup(layout1.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(seriesPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addGroup(layout1.createSequentialGroup()
                                .addGroup(layout1.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addComponent(dicomHeadingLabel)
                                    .addComponent(anonymLabel)
                                    .addGroup(layout1.createSequentialGroup()
                                        .addGap(10, 10, 10)
                                        .addGroup(layout1.createParallelGroup(GroupLayout.Alignment.LEADING)
                                            .addComponent(expOrigFilesCheckBox)
                                            .addComponent(expPresentationStateCheckBox)
                                            .addComponent(expKeyImagesCheckBox)
                                            .addGroup(layout1.createSequentialGroup()
                                                .addComponent(anonymCheckBox)
                                                .addGap(18, 18, 18)
                                                .addComponent(anonymPrefsButton))))
                                    .addComponent(seriesListLabel)
                                    .addComponent(destinationHeadingLabel))
                                .addGap(0, 364, Short.MAX_VALUE))
                            .addGroup(GroupLayout.Alignment.TRAILING, layout1.createSequentialGroup()
                                .addGap(0, 0, Short.MAX_VALUE)
                                .addComponent(exportButton)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(cancelButton)))
                        .addContainerGap())))
            .addGroup(GroupLayout.Alignment.TRAILING, layout1.createSequentialGroup()
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(selectAllButton)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(deselectAllButton)
                .addContainerGap())
        );
        // Vertically the series panel is the only component with an unbounded maximum (minimum
        // 152), so extra dialog height goes to the series list.
        layout1.setVerticalGroup(
            layout1.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout1.createSequentialGroup()
                .addContainerGap()
                .addComponent(seriesListLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(seriesPanel, GroupLayout.DEFAULT_SIZE, 152, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout1.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(deselectAllButton)
                    .addComponent(selectAllButton))
                .addGap(18, 18, 18)
                .addComponent(dicomHeadingLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(expOrigFilesCheckBox)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(expPresentationStateCheckBox)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(expKeyImagesCheckBox)
                .addGap(18, 18, 18)
                .addComponent(anonymLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout1.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(anonymCheckBox)
                    .addComponent(anonymPrefsButton))
                .addGap(18, 18, 18)
                .addComponent(destinationHeadingLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout1.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(destinationNodeLabel)
                    .addComponent(destinationCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(layout1.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(exportButton)
                    .addComponent(cancelButton))
                .addContainerGap())
        );

        // Packs to the preferred size, which getPreferredSize overrides from the font size tables.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Stores the chosen options and destination in ViewerSettings, gathers the ticked series and
     * starts the export with a writer that switches the export button. The dialog stays open
     * afterwards; only cancel or the window close button dispose it.
     */
    private void doExport(ActionEvent evt) {//GEN-FIRST:event_doExport
        // With no capable device in the combo nothing is exported and no setting changes.
        if (destinationCombo.getSelectedItem() == null) {
            return;
        }
        // Saved options become the initial checkbox states the next time the dialog is built.
        ViewerSettings.getInstance().setDcmSendAnonymize(anonymCheckBox.isSelected());
        ViewerSettings.getInstance().setDcmSendOrigFiles(expOrigFilesCheckBox.isSelected());
        ViewerSettings.getInstance().setDcmSendPs(expPresentationStateCheckBox.isSelected());
        ViewerSettings.getInstance().setDcmSendKi(expKeyImagesCheckBox.isSelected());

        if (destinationCombo.getSelectedItem() != null) {
            // The device name saved here is what populateDestinations matches to preselect the
            // device next time.
            ViewerSettings.getInstance().setDcmSendDestNode(((DicomDevice) destinationCombo.getSelectedItem()).getName());
        }

        ArrayList outList = new ArrayList();
        int selCount = 0;

        if (seriesCheckBoxes != null) {
            // Relies on seriesCheckBoxes and seriesList sharing indices: box n stands for
            // seriesList element n.
            for (int n = 0; n < seriesCheckBoxes.length; n++) {
                if (seriesCheckBoxes[n].isSelected()) {
                    outList.add((SeriesNode) seriesList.elementAt(n));
                    selCount++;
                }
            }
        }

        final DicomDevice destination = (DicomDevice) destinationCombo.getSelectedItem();
        // The export reports through this writer: writeTimestamped disables the export button and
        // writeValue enables it again, both through the event thread; log messages are ignored.
        final ValueWriter writer = new ValueWriter() {
            @Override
            public void writeValue(Object value, String id) {
                setExportButtonEnabled(true);
            }
            
            @Override
            public void writeTimestampedLog(Object value, long time, String message) {
            }
            
            @Override
            public void writeTimestamped(Object value, long time, String id) {
                setExportButtonEnabled(false);
            }
        };
        // The options are read live from the checkboxes, matching what was just stored in the
        // settings, and this dialog is passed along with the owning frame.
        ImageViewer.getInstance().getAnnotationManager().exportDicomToPeer(model, this, outList, expOrigFilesCheckBox.isSelected(), expPresentationStateCheckBox.isSelected(), expKeyImagesCheckBox.isSelected(), destination, anonymCheckBox.isSelected(), writer);
    }//GEN-LAST:event_doExport

    private void onAnonymizeToggled(ActionEvent evt) {//GEN-FIRST:event_onAnonymizeToggled
        // The preferences button is only usable while anonymization is ticked.
        anonymPrefsButton.setEnabled(anonymCheckBox.isSelected());
    }//GEN-LAST:event_onAnonymizeToggled

    private void onAnonymPrefs(ActionEvent evt) {//GEN-FIRST:event_onAnonymPrefs
        // Opens the anonymization preferences dialog with this dialog passed along.
        new AnonymPrefsDialog(ImageViewer.getInstance(), model, this).setVisible(true);
    }//GEN-LAST:event_onAnonymPrefs

    private void onSelectAll(ActionEvent evt) {//GEN-FIRST:event_onSelectAll
        // Does nothing when no series checkboxes were created.
        if (seriesCheckBoxes != null) {
            for (int n = 0; n < seriesCheckBoxes.length; n++) {
                seriesCheckBoxes[n].setSelected(true);
            }
        }
    }//GEN-LAST:event_onSelectAll

    private void onDeselectAll(ActionEvent evt) {//GEN-FIRST:event_onDeselectAll
        // Does nothing when no series checkboxes were created.
        if (seriesCheckBoxes != null) {
            for (int n = 0; n < seriesCheckBoxes.length; n++) {
                seriesCheckBoxes[n].setSelected(false);
            }
        }
    }//GEN-LAST:event_onDeselectAll

    private void onCancel(ActionEvent evt) {//GEN-FIRST:event_onCancel
        // Cancel disposes without writing anything to ViewerSettings; only doExport stores
        // settings.
        dispose();
    }//GEN-LAST:event_onCancel


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton anonymPrefsButton;
    /**
     * Its selection sets both the preferences button state and the anonymize flag passed to the
     * export.
     */
    private JCheckBox anonymCheckBox;
    private JLabel anonymLabel;
    private JButton cancelButton;
    private JButton deselectAllButton;
    private JLabel destinationHeadingLabel;
    private JLabel destinationNodeLabel;
    /**
     * Holds DicomDevice objects, which doExport casts the selected item back to.
     */
    private JComboBox destinationCombo;
    private JCheckBox expKeyImagesCheckBox;
    private JCheckBox expOrigFilesCheckBox;
    private JCheckBox expPresentationStateCheckBox;
    private JButton exportButton;
    private JButton selectAllButton;
    private JPanel seriesPanel;
    private JLabel seriesListLabel;
    /**
     * Holds the series checkboxes that populateSeries rebuilds.
     */
    private JPanel seriesContainerPanel;
    private JScrollPane seriesScrollPane;
    private JLabel dicomHeadingLabel;
    // End of variables declaration//GEN-END:variables

}
