package app.viewer;

import it.drarivo.imageviewer.ImageViewer;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Modal dialog that adds (mode 0) or edits (mode 1) one hanging view: its name, series grid and
 * hanging flags. The result goes to the ViewSaveCallback, which refuses a name already in use;
 * the dialog then stays open. While it is open, the owning HangingProtocolDialog and the
 * settings dialog behind it are locked.
 */
public class HangingProtocolDialog2 extends JDialog {

    /**
     * Receives the view when OK is pressed. replaceView gets the name the view had when the
     * dialog opened. Both return false to refuse the view.
     */
    public interface ViewSaveCallback {
        public boolean addView(ViewConfig view);
        public boolean replaceView(ViewConfig view, String newName);
    }

    // owner window, a HangingProtocolDialog whose own owner is the settings dialog
    final Dialog owner;
    /**
     * This view is edited in place when OK is pressed, even if the callback then refuses it.
     */
    private final ViewConfig view;
    private final int mode;
    /**
     * Kept apart because onOkClicked overwrites the view's name before replaceView needs the old
     * one.
     */
    private final String originalName;
    /**
     * Must be set before OK is pressed, because onOkClicked calls it without a null check.
     */
    private ViewSaveCallback callback = null;

    private final JTextField nameField = new JTextField(20);
    private final JSpinner rowsSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 16, 1));
    private final JSpinner colsSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 16, 1));
    private final JCheckBox autoHangingCheck = new JCheckBox();
    private final JCheckBox singlePanelCheck = new JCheckBox();

    public HangingProtocolDialog2(ImageViewer viewer, ViewerFrame context, Dialog owner, ViewConfig view, int mode) {
        super(owner, true);
        // Document modality blocks only the owner chain. Other top-level windows stay usable.
        setModalityType(ModalityType.DOCUMENT_MODAL);
        this.owner = owner;
        this.view = view;
        this.mode = mode;
        this.originalName = view.getViewName();
        initComponents();
        pack();
        SwingUtils.centerDialog(this);
        // The owner is locked as soon as the dialog is built, whether or not it is ever shown.
        // dispose undoes this.
        new CleanupTask(this, false).start();
    }

    public void setCallback(ViewSaveCallback callback) {
        this.callback = callback;
    }

    @Override
    public void dispose() {
        // Cancel, OK and the close box (DISPOSE_ON_CLOSE) all end here, so each of them queues the
        // unlock.
        new CleanupTask(this, true).start();
        super.dispose();
    }

    private void initComponents() {
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(Messages.getPrimaryLogger().getMessage(mode == 0 ? "hangingProtocolFrame.addHangingView" : "hangingProtocolFrame.editHangingView"));
        nameField.setText(view.getViewName());
        rowsSpinner.setValue(view.getSeriesRows());
        colsSpinner.setValue(view.getSeriesCols());
        autoHangingCheck.setText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.autoHangingLabel"));
        autoHangingCheck.setSelected(view.isAutoHanging());
        singlePanelCheck.setText(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.singleSePanelPerViewSeriesLabel"));
        singlePanelCheck.setSelected(view.isUseSingleSePanelPerViewSeries());

        // Zero rows means any number of rows in two columns: each label sits beside its field, and
        // the two check boxes share the last row.
        JPanel fields = new JPanel(new GridLayout(0, 2, 6, 6));
        fields.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        fields.add(new JLabel(Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.viewNameLabel")));
        fields.add(nameField);
        fields.add(new JLabel(Messages.getPrimaryLogger().getMessage("display.seriesTilingCaption")));
        JPanel grid = new JPanel(new GridLayout(1, 2, 6, 0));
        grid.add(rowsSpinner);
        grid.add(colsSpinner);
        fields.add(grid);
        fields.add(autoHangingCheck);
        fields.add(singlePanelCheck);

        JButton okButton = new JButton(Messages.getPrimaryLogger().getMessage("frame.generic.okCaption"));
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onOkClicked();
            }
        });
        JButton cancelButton = new JButton(Messages.getPrimaryLogger().getMessage("frame.generic.cancelCaption"));
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                dispose();
            }
        });
        // Enter triggers OK.
        getRootPane().setDefaultButton(okButton);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(okButton);
        buttons.add(cancelButton);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(fields, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
    }

    /**
     * The view is written before the callback sees it; a refused view keeps the new values and
     * the dialog stays open.
     */
    private void onOkClicked() {
        String name = nameField.getText().trim();
        // A blank or all-space name is refused, and only the trimmed name is stored.
        if (name.length() == 0) {
            SwingUtils.showInfoDialog(this, Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.invalidViewNameError.msg"),
                    Messages.getPrimaryLogger().getMessage("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        view.setViewName(name);
        view.setSeriesRows(((Number) rowsSpinner.getValue()).intValue());
        view.setSeriesCols(((Number) colsSpinner.getValue()).intValue());
        view.setAutoHanging(autoHangingCheck.isSelected());
        view.setUseSingleSePanelPerViewSeries(singlePanelCheck.isSelected());
        // Mode 0 adds the view. Any other mode replaces the entry found under the name the view
        // had on opening.
        boolean ok = mode == 0 ? callback.addView(view) : callback.replaceView(view, originalName);
        if (!ok) {
            SwingUtils.showInfoDialog(this, Messages.getPrimaryLogger().getMessage("hangingProtocolFrame.existingViewNameError.msg"),
                    Messages.getPrimaryLogger().getMessage("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        dispose();
    }

    /**
     * Task that runs on a background thread but queues all of its UI changes onto the Swing event
     * thread.
     */
    static class CleanupTask extends Thread {
       /**
        * False locks the controls and shows progress; true unlocks them.
        */
       final boolean startCleanup;
       final HangingProtocolDialog2 outer;
       CleanupTask(HangingProtocolDialog2 outer, boolean startCleanup) {
          super();
          this.outer = outer;
          this.startCleanup = startCleanup;
       }

       /**
        * run only queues the two tasks, so the thread ends at once.
        */
       public void run() {

          // The dialog update is queued before the owner window update, and invokeLater runs them in
          // that order.
          SwingUtilities.invokeLater(new Runnable() {
        	  final CleanupTask cleanupTask;
        	  { 
        	    cleanupTask = CleanupTask.this;
        	  }
              @Override
        	  public void run(){
           	    // The owner must be a HangingProtocolDialog, or this cast fails on the event
           	    // thread.
           	    if( !cleanupTask.startCleanup ){ 
           		    ((HangingProtocolDialog)cleanupTask.outer.owner).lockControls();
           		    ((HangingProtocolDialog)cleanupTask.outer.owner).showProgress();
           	    }else{ 
           		    ((HangingProtocolDialog)cleanupTask.outer.owner).unlockControls();
           		}
           	  }
          });  /* invokeLater */

          SwingUtilities.invokeLater(new Runnable() {
              final CleanupTask cleanupTask;
              { 
                  cleanupTask = CleanupTask.this;
              }
              @Override
              public void run() {            
                // The owner window is optional; without one, only the dialog's controls are changed.
                if( cleanupTask.outer.owner.getOwner() != null ){
                  if( !cleanupTask.startCleanup ){ 
                	  ((PanelContext)cleanupTask.outer.owner.getOwner()).disableButtons();
                	  ((PanelContext)cleanupTask.outer.owner.getOwner()).showBusyCursor();
                	} else{ 
                	  ((PanelContext)cleanupTask.outer.owner.getOwner()).enableButtons();
                	}
                }            
              }
          });  /* invokeLater */

       }
    }
}
