/*
 * Shows a modeless, undecorated progress window driven by three calls. writeTimestamped starts a
 * run with a maximum. writeTimestampedLog reports the current value and refreshes a time-remaining
 * estimate at most once a second. writeValue marks completion and disposes the window. Each call
 * updates fields on the calling thread, then copies them into Swing components inside a runnable
 * handed to SwingUtils.runOnEventThread. A state field decides whether progress reports reach the
 * screen. Cancelling, whether from the button or an outside shutdown call, sets a flag that
 * isActive returns and forwards shutdown to an optional listener.
 */
package it.drarivo.imageviewer.frames;

import app.viewer.Messages;
import app.viewer.Lifecycle;
import app.viewer.StringUtils;
import app.viewer.SwingUtils;
import app.viewer.ValueWriter;

import com.kitfox.svg.app.beans.SVGIcon;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JDialog;
import javax.swing.LayoutStyle;

/**
 * Acts as the progress sink (ValueWriter) for a task and as its cancel target (Lifecycle). The six
 * constructors differ only in owner type and whether a cancel listener is supplied.
 */
public class ProgressDialog extends JDialog implements ValueWriter, Lifecycle {
    private javax.swing.JButton cancelButton;
    private javax.swing.JLabel iconLabel;
    private javax.swing.JLabel messageLabel;
    private javax.swing.JProgressBar progressBar;
    private javax.swing.JLabel timeRemainingLabel;
    private javax.swing.JLabel timeRemainingValueLabel;
    private javax.swing.JLabel pleaseWaitLabel;
    /**
     * Fixed range of the progress bar. Long progress values are scaled into 0..1000, so the
     * int-based bar can display totals beyond the int range.
     */
    private int progressMax = 1000;
    /**
     * 0 until writeTimestamped, 1 while running, 2 after writeValue. Progress reports are pushed
     * to the components only in state 1.
     */
    private int state;
    private long progressValue;
    /**
     * Long.MAX_VALUE here selects the indeterminate bar with the time-remaining labels hidden.
     */
    private long totalValue;
    private long startTime;
    /**
     * Time of the last estimate. writeTimestampedLog recomputes the estimate only when at least
     * 1000 ms have passed since it.
     */
    private long lastEstimateTime;
    private boolean cancelVisible;
    private boolean cancelled;
    private String messageText;
    private String timeRemainingText;
    private String cancelButtonText;
    /**
     * Optional, may stay null. shutdown forwards to it so the running task can stop.
     */
    private Lifecycle cancelListener;

    /**
     * Frame-owned, non-modal dialog without a cancel listener.
     */
    public ProgressDialog(java.awt.Frame parent, String title, String textMessage, boolean showCancel, String cancelText) {
        super(parent, title, false);
        
        try {
            progressValue = 0;
            totalValue = 0;
            startTime = 0;
            lastEstimateTime = 0;
            cancelVisible = true;
            cancelled = false;
            messageText = "";
            timeRemainingText = "";
            cancelButtonText = "";
            cancelListener = null;
            // Overrides the default set two lines above. The button visibility is applied once, in
            // initComponents.
            cancelVisible = showCancel;
            messageText = textMessage;
            cancelButtonText = cancelText;
            
            // Must follow the field assignments, because initComponents reads messageText,
            // cancelButtonText and cancelVisible to build the labels and button.
            initComponents();
            
            // The dialog is undecorated, so this 4-pixel line border is the only visible frame.
            getRootPane().setBorder(BorderFactory.createLineBorder(new Color(46, 116, 167), 4));
            // Keeping the window unfocusable means showing it does not take keyboard focus from
            // the owner.
            setFocusable(false);
            setFocusableWindowState(false);
        } catch (Throwable ex) {
            // errors while building the dialog are ignored
        }
    }
    
    /**
     * Same setup as the Frame constructor, owned by a Dialog.
     */
    public ProgressDialog(java.awt.Dialog parent, String title, String textMessage, boolean showCancel, String cancelText) {
        super(parent, title, false);
        
        try {
            progressValue = 0;
            totalValue = 0;
            startTime = 0;
            lastEstimateTime = 0;
            cancelVisible = true;
            cancelled = false;
            messageText = "";
            timeRemainingText = "";
            cancelButtonText = "";
            cancelListener = null;
            cancelVisible = showCancel;
            messageText = textMessage;
            cancelButtonText = cancelText;
            
            initComponents();
            
            getRootPane().setBorder(BorderFactory.createLineBorder(new Color(46, 116, 167), 4));
            setFocusable(false);
            setFocusableWindowState(false);
        } catch (Throwable ex) {
            // errors while building the dialog are ignored
        }
    }
    
    /**
     * Accepts any Window owner, so the modality is passed as ModalityType.MODELESS instead of a
     * boolean.
     */
    public ProgressDialog(java.awt.Window parent, String title, String textMessage, boolean showCancel, String cancelText) {
        super(parent, title, Dialog.ModalityType.MODELESS);
        
        try {
            progressValue = 0;
            totalValue = 0;
            startTime = 0;
            lastEstimateTime = 0;
            cancelVisible = true;
            cancelled = false;
            messageText = "";
            timeRemainingText = "";
            cancelButtonText = "";
            cancelListener = null;
            cancelVisible = showCancel;
            messageText = textMessage;
            cancelButtonText = cancelText;
            
            initComponents();
            
            getRootPane().setBorder(BorderFactory.createLineBorder(new Color(46, 116, 167), 4));
            setFocusable(false);
            setFocusableWindowState(false);
        } catch (Throwable ex) {
            // errors while building the dialog are ignored
        }
    }
    
    /**
     * Frame-owned variant that also registers the cancel listener at construction.
     */
    public ProgressDialog(java.awt.Frame parent, String title, String textMessage, boolean showCancel, String cancelText, Lifecycle bckgr) {
        super(parent, title, false);
        
        try {
            progressValue = 0;
            totalValue = 0;
            startTime = 0;
            lastEstimateTime = 0;
            cancelVisible = true;
            cancelled = false;
            messageText = "";
            timeRemainingText = "";
            cancelButtonText = "";
            cancelListener = null;
            cancelVisible = showCancel;
            cancelListener = bckgr;
            messageText = textMessage;
            cancelButtonText = cancelText;
            
            initComponents();
            
            getRootPane().setBorder(BorderFactory.createLineBorder(new Color(46, 116, 167), 4));
            setFocusable(false);
            setFocusableWindowState(false);
        } catch (Throwable ex) {
            // errors while building the dialog are ignored
        }
    }
    
    /**
     * Dialog-owned variant with a cancel listener.
     */
    public ProgressDialog(java.awt.Dialog parent, String title, String textMessage, boolean showCancel, String cancelText, Lifecycle bckgr) {
        super(parent, title, false);
        
        try {
            progressValue = 0;
            totalValue = 0;
            startTime = 0;
            lastEstimateTime = 0;
            cancelVisible = true;
            cancelled = false;
            messageText = "";
            timeRemainingText = "";
            cancelButtonText = "";
            cancelListener = null;
            cancelVisible = showCancel;
            cancelListener = bckgr;
            messageText = textMessage;
            cancelButtonText = cancelText;
            
            initComponents();
            
            getRootPane().setBorder(BorderFactory.createLineBorder(new Color(46, 116, 167), 4));
            setFocusable(false);
            setFocusableWindowState(false);
        } catch (Throwable ex) {
            // errors while building the dialog are ignored
        }
    }
    
    /**
     * Window-owned, modeless variant with a cancel listener.
     */
    public ProgressDialog(java.awt.Window parent, String title, String textMessage, boolean showCancel, String cancelText, Lifecycle bckgr) {
        super(parent, title, Dialog.ModalityType.MODELESS);
        
        try {
            progressValue = 0;
            totalValue = 0;
            startTime = 0;
            lastEstimateTime = 0;
            cancelVisible = true;
            cancelled = false;
            messageText = "";
            timeRemainingText = "";
            cancelButtonText = "";
            cancelListener = null;
            cancelVisible = showCancel;
            cancelListener = bckgr;
            messageText = textMessage;
            cancelButtonText = cancelText;
            
            initComponents();
            
            getRootPane().setBorder(BorderFactory.createLineBorder(new Color(46, 116, 167), 4));
            setFocusable(false);
            setFocusableWindowState(false);
        } catch (Throwable ex) {
            // errors while building the dialog are ignored
        }
    }
    
    /**
     * Replaces any listener given to a constructor. Passing null makes cancel only set the flag.
     */
    public void setCancelListener(Lifecycle cancelListener) {
        this.cancelListener = cancelListener;
    }

    @Override
    public void setVisible(boolean b) {
        super.setVisible(b);
    }
    
    /**
     * Starts a run. It resets the cancel flag and the clock, so one dialog can be restarted. A
     * maximum of Long.MAX_VALUE switches to indeterminate display.
     */
    @Override
    public void writeTimestamped(Object source, final long maximum, final String message) {
        totalValue = maximum;
        cancelled = false;
        startTime = System.currentTimeMillis();
        lastEstimateTime = startTime;
        timeRemainingText = "?";
        
        // Set before the runnable is posted, so progress reports arriving right after this call
        // are already forwarded.
        state = 1;
        
        SwingUtils.runOnEventThread(new Runnable() {
            @Override
            public void run() {
                if (message != null) {
                    messageLabel.setText(message);
                }
                
                // Determinate branch: the time labels are shown and the bar is reset to 0 of
                // progressMax.
                if (totalValue != Long.MAX_VALUE) {
                    timeRemainingLabel.setVisible(true);
                    timeRemainingValueLabel.setVisible(true);
                    timeRemainingValueLabel.setText(timeRemainingText);
                    
                    progressBar.setStringPainted(true);
                    progressBar.setIndeterminate(false);
                    progressBar.setMinimum(0);
                    progressBar.setMaximum(progressMax);
                    progressBar.setValue(0);
                    validate();
                } else {
                    timeRemainingLabel.setVisible(false);
                    timeRemainingValueLabel.setVisible(false);
                    
                    progressBar.setStringPainted(false);
                    progressBar.setIndeterminate(true);
                    validate();
                }
                
                SwingUtils.centerDialog(ProgressDialog.this);
                
                // The dialog appears only if it has an owner and that owner is currently visible;
                // otherwise the components are updated but the window stays hidden.
                if (getOwner() != null && getOwner().isVisible()) {
                    ProgressDialog.this.setVisible(true);
                }
            }
        }, false);
    }
    
    /**
     * Records progress. The estimate is refreshed at most once per second, and the components are
     * updated only while state is 1.
     */
    @Override
    public void writeTimestampedLog(Object source, long value, final String message) {
        // Negative values are dropped entirely and leave the stored value and estimate unchanged.
        if (value < 0) {
            return;
        }

        progressValue = value;
        
        long now = System.currentTimeMillis();
        // Throttles the estimate. Calls arriving within a second of the last estimate reuse the
        // old timeRemainingText.
        if (now - lastEstimateTime >= 1000) {
            final long elapsed = now - startTime;
            
            if (elapsed <= 0) {
                timeRemainingText = "?";
            } else {
                // Linear extrapolation from the average time per unit so far. Example: total 1000,
                // value 250, elapsed 5000 ms gives 20 ms per unit, and 750 remaining units give
                // 15000 ms for formatDuration.
                long totalRemainingMs = (long) ((totalValue - value) * ((double) elapsed / value));
                timeRemainingText = StringUtils.formatDuration(totalRemainingMs);
            }
            
            lastEstimateTime = now;
        }
        
        // Reports before writeTimestamped or after writeValue update the fields but never touch
        // the components.
        if (state == 1) {
            SwingUtils.runOnEventThread(new Runnable() {
                @Override
                public void run() {
                    if (message != null) {
                        messageLabel.setText(message);
                    }
                    // An indeterminate bar means an unknown total, so neither the estimate nor a
                    // fraction is shown.
                    if (!progressBar.isIndeterminate()) {
                        timeRemainingValueLabel.setText(timeRemainingText);
                        // Scales into the bar range. Example: 250 of 1000 gives 0.25 × 1000 = 250,
                        // while 3000000000 of 6000000000 gives 500 without int overflow.
                        progressBar.setValue((int) ((double) progressValue / totalValue * progressMax));   
                    }
                }
            }, false);
        }
    }
    
    /**
     * Finishes the run. Setting state 2 first stops later progress reports from being posted
     * before the dialog is disposed.
     */
    @Override
    public void writeValue(Object source, String message) {
        state = 2;
        timeRemainingText = "00:00:00";
        
        SwingUtils.runOnEventThread(new Runnable() {
            @Override
            public void run() {
                timeRemainingValueLabel.setText(timeRemainingText);
                // Turns off indeterminate mode so the full bar is drawn, even for a run started
                // with Long.MAX_VALUE.
                progressBar.setIndeterminate(false);
                progressBar.setValue(progressBar.getMaximum());
                dispose();
            }
        }, false);
    }
    
    /**
     * Called from the cancel button or from outside. It is synchronized with isActive so the flag
     * is read consistently across threads.
     */
    @Override
    public synchronized void shutdown() {
        cancelled = true;

        if (cancelListener != null) {
            cancelListener.shutdown();
        }
    }

    /**
     * Returns the cancelled flag. It is true once shutdown has run and false again after the next
     * writeTimestamped.
     */
    @Override
    public synchronized boolean isActive() {
        return cancelled;
    }

    /**
     * Builds the components from the fields set in the constructor and lays them out with
     * GroupLayout.
     */
    private void initComponents() {
        iconLabel = new javax.swing.JLabel();
        progressBar = new javax.swing.JProgressBar();
        messageLabel = new javax.swing.JLabel();
        timeRemainingLabel = new javax.swing.JLabel();
        timeRemainingValueLabel = new javax.swing.JLabel();
        cancelButton = new javax.swing.JButton();
        pleaseWaitLabel = new javax.swing.JLabel();

        // Closing the window does nothing. The dialog goes away only through writeValue's dispose
        // or other code.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setUndecorated(true);
        setResizable(false);

        // Assumes loadSvgIcon yields an SVGIcon. The cast on the next line sizes it to the toolbar
        // icon size.
        iconLabel.setIcon(SwingUtils.loadSvgIcon("Wait.svg"));
        ((SVGIcon) iconLabel.getIcon()).setPreferredSize(new Dimension(SwingUtils.getToolbarSize(), SwingUtils.getToolbarSize()));
        progressBar.setDoubleBuffered(true);
        progressBar.setStringPainted(true);
        messageLabel.setText(messageText);
        // Both fixed labels come from the primary message bundle by key, so their text follows the
        // active locale.
        timeRemainingLabel.setText(Messages.getPrimaryLogger().getString("progressFrames.timeRemainingLabel"));
        timeRemainingValueLabel.setText("?");
        cancelButton.setText(cancelButtonText);
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onCancelClicked(evt);
            }
        });
        pleaseWaitLabel.setText(Messages.getPrimaryLogger().getString("progressFrames.pleaseWaitLabel"));
        // Applied only here, so changing cancelVisible later has no effect on the button.
        cancelButton.setVisible(cancelVisible);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Horizontally, the icon sits on the left and the labels, progress bar and message stack
        // beside it. The bar prefers 489 pixels and can grow, and cancel is aligned right.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(iconLabel)
                        .addGap(10, 10, 10)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(pleaseWaitLabel)
                                .addGap(18, 18, 18)
                                .addComponent(timeRemainingLabel)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(timeRemainingValueLabel)
                                .addGap(0, 0, Short.MAX_VALUE))
                            .addComponent(progressBar, GroupLayout.DEFAULT_SIZE, 489, Short.MAX_VALUE)
                            .addComponent(messageLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                    .addComponent(cancelButton, GroupLayout.Alignment.TRAILING))
                .addContainerGap())
        );
        // Vertically, the message, bar and baseline-aligned status labels stack beside the icon,
        // followed by a flexible gap of at least 25 pixels before the cancel button.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(iconLabel)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(messageLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(progressBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(pleaseWaitLabel)
                            .addComponent(timeRemainingLabel)
                            .addComponent(timeRemainingValueLabel))))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 25, Short.MAX_VALUE)
                .addComponent(cancelButton)
                .addContainerGap())
        );
        // Sizes the window to its preferred layout once. Later text changes call validate but do
        // not repack.
        pack();
    }
    
    /**
     * Takes the same path as an outside shutdown: it sets the flag and notifies the listener, but
     * does not close the dialog.
     */
    private void onCancelClicked(ActionEvent evt) {
        shutdown();
    }
}
