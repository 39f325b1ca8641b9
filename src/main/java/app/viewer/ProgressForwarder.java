/*
 * Passes progress events from a volume generator on to the progressTarget of the owning
 * VolumeCheckTaskProgress. writeTimestamped and writeTimestampedLog are handed on unchanged.
 * writeValue does the same, then has the event thread build an MprPanel from series and add it to
 * the owner viewer's image panel.
 */
package app.viewer;

import it.drarivo.imageviewer.display.MprPanel;

/**
 * internal class for forwarding the progress events to the progress target
 */
class ProgressForwarder implements ValueWriter {

    @Override
    public void writeTimestamped(Object objectToLockOn, long startTimestamp, String title) {
        owner.progressTarget.writeTimestamped(objectToLockOn, startTimestamp, title);
    }

    @Override
    public void writeTimestampedLog(Object objectToLockOn, long startTimestamp, String message) {
        owner.progressTarget.writeTimestampedLog(objectToLockOn, startTimestamp, message);
    }

    @Override
    public void writeValue(Object objectToLockOn, String singleValue) {
        owner.progressTarget.writeValue(objectToLockOn, singleValue);
        // open the generated MPR panel on the event thread
        SwingUtils.runOnEventThread(new Runnable() {
            @Override
            public void run() {
                // Each writeValue call schedules one more panel, so every value the generator
                // sends adds a panel to the image panel.
                MprPanel imagePanel = new MprPanel(owner.outer.viewer, owner.viewer.getImagePanel(), series);
                owner.viewer.getImagePanel().addMprPanel(imagePanel, true);
            }
        }, true);
    }
    
    final VolumeBuilder series;
    final VolumeCheckTaskProgress owner;
    
    ProgressForwarder(VolumeCheckTaskProgress owner, VolumeBuilder series) {
        this.owner = owner;
        this.series = series;
    }
}
