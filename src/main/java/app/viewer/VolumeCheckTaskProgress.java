/*
 * As a Runnable, validates series for volume building and starts a VolumeGenerator whose progress
 * goes to a ProgressForwarder. run shows a checking message on progressDialog, analyzes a
 * VolumeBuilder made from series and tests the returned flag bits in a fixed order. Each problem
 * gets a dialog with viewer as parent, shown on the event thread. If nothing blocks, the forwarder
 * sends the generator's messages to progressTarget and opens an MprPanel in viewer's image panel
 * for each value it receives.
 */
package app.viewer;

import it.drarivo.imageviewer.frames.ProgressDialog;
import javax.swing.JOptionPane;

/**
 * internal class for check the volume's images' consistency
 */
class VolumeCheckTaskProgress implements Runnable {

    @Override
    public void run() {
        // An exception anywhere in the checks is printed and not rethrown; run then ends without
        // starting a generator.
        try {
            progressDialog.writeTimestamped(this, Long.MAX_VALUE, Messages.getPrimaryLogger().getMessage("mpr.checkingSourceSeries"));
            VolumeBuilder volProg = new VolumeBuilder(series);
            // Error bits are 0x100 through 0x4000 and 0x8000, and each one stops the process. Bits
            // 1 and 2 are warnings that ask the user whether to continue.
            int flags = volProg.analyze();
            progressDialog.writeValue(this, "");
            // result is true until the first failing test, and every test is guarded by result &&,
            // so only one error dialog can appear. With flags 0x4002, the 0x4000 dimension error
            // is shown and the skew question never comes up.
            boolean result = true;
            if (result && (flags & 0x100) != 0) {
                // non-grayscale images  -  show a dialog to inform this and return
                SwingUtils.runOnEventThread(new Runnable() {
                    @Override
                    public void run() {
                        SwingUtils.showInfoDialog(viewer, Messages.getPrimaryLogger().getMessage("err.dlg.volume.notGrayscaleImages.msg"), Messages.getPrimaryLogger().getMessage("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE);
                    }
                }, true);
                result = false;
            }
            if (result && (flags & 0x200) != 0) {
                // missing DCM attrs  -  show a dialog to inform this and return
                SwingUtils.runOnEventThread(new Runnable() {
                    @Override
                    public void run() {
                        SwingUtils.showInfoDialog(viewer, Messages.getPrimaryLogger().getMessage("err.dlg.volume.missingDICOMAttrs.msg"), Messages.getPrimaryLogger().getMessage("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE);
                    }
                }, true);
                result = false;
            }
            if (result && (flags & 0x400) != 0) {
                // invalid view  -  show a dialog to inform this and return
                SwingUtils.runOnEventThread(new Runnable() {
                    @Override
                    public void run() {
                        SwingUtils.showInfoDialog(viewer, Messages.getPrimaryLogger().getMessage("err.dlg.volume.invalidViewSeries.msg"), Messages.getPrimaryLogger().getMessage("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE);
                    }
                }, true);
                result = false;
            }
            if (result && (flags & 0x800) != 0) {
                // too few images  -  show a dialog to inform this and return
                SwingUtils.runOnEventThread(new Runnable() {
                    @Override
                    public void run() {
                        SwingUtils.showInfoDialog(viewer, Messages.getPrimaryLogger().getMessage("err.dlg.volume.tooFewImages.msg"), Messages.getPrimaryLogger().getMessage("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE);
                    }
                }, true);
                result = false;
            }
            if (result && (flags & 0x1000) != 0) {
                // invalid images ordering  -  show a dialog to inform this and return
                SwingUtils.runOnEventThread(new Runnable() {
                    @Override
                    public void run() {
                        SwingUtils.showInfoDialog(viewer, Messages.getPrimaryLogger().getMessage("err.dlg.volume.outOfOrderImages.msg"), Messages.getPrimaryLogger().getMessage("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE);
                    }
                }, true);
                result = false;
            }
            if (result && (flags & 0x2000) != 0) {
                // non-uniform pixel spacing  -  show a dialog to inform this and return
                SwingUtils.runOnEventThread(new Runnable() {
                    @Override
                    public void run() {
                        SwingUtils.showInfoDialog(viewer, Messages.getPrimaryLogger().getMessage("err.dlg.volume.notUnifPxSpacing.msg"), Messages.getPrimaryLogger().getMessage("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE);
                    }
                }, true);
                result = false;
            }
            if (result && (flags & 0x4000) != 0) {
                // images with different dimensions  -  show a dialog to inform this and return
                SwingUtils.runOnEventThread(new Runnable() {
                    @Override
                    public void run() {
                        SwingUtils.showInfoDialog(viewer, Messages.getPrimaryLogger().getMessage("err.dlg.volume.notUnifImageDim.msg"), Messages.getPrimaryLogger().getMessage("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE);
                    }
                }, true);
                result = false;
            }
            if (result && (flags & 1) != 0) {
                // non-uniform slice spacing  -  show a warning dialog to allow the user decide if will continue
                final boolean[] isPositive = new boolean[]{true};
                // The answer goes through a one-element array because the anonymous Runnable may
                // capture only effectively final locals. Only a JOptionPane.NO_OPTION return makes
                // it false.
                SwingUtils.runOnEventThread(new Runnable() {
                    @Override
                    public void run() {
                        if (SwingUtils.showYesNoDialog(viewer, Messages.getPrimaryLogger().getMessage("warn.dlg.volume.notUnifSlicesSpacing.msg"), Messages.getPrimaryLogger().getMessage("warn.dlg.generic.title"), 0) == JOptionPane.NO_OPTION) {
                            isPositive[0] = false;
                        }
                    }
                }, true);
                // The array is read as soon as runOnEventThread returns, so the reply takes effect
                // only if that call, given true, has blocked until the dialog closed. A No for
                // flags 3 ends the checks before the skew question.
                result &= isPositive[0];
            }
            if (result && (flags & 2) != 0) {
                // skewed volume  -  show a warning dialog to allow the user decide if will continue
                final boolean[] isPositive = new boolean[]{true};
                SwingUtils.runOnEventThread(new Runnable() {
                    @Override
                    public void run() {
                        if (SwingUtils.showYesNoDialog(viewer, Messages.getPrimaryLogger().getMessage("warn.dlg.volume.skewedVolume.msg"), Messages.getPrimaryLogger().getMessage("warn.dlg.generic.title"), 0) == JOptionPane.NO_OPTION) {
                            isPositive[0] = false;
                        }
                    }
                }, true);
                result &= isPositive[0];
            }
            // The image-type test follows the two warnings, so bit 0x8000 can still reject a
            // series after the user accepted both.
            if (result && (flags & 0x8000) != 0) {
                // non-uniform image type  -  show a dialog to inform this and return
                SwingUtils.runOnEventThread(new Runnable() {
                    @Override
                    public void run() {
                        SwingUtils.showInfoDialog(viewer, Messages.getPrimaryLogger().getMessage("err.dlg.volume.notUnifImageType.msg"), Messages.getPrimaryLogger().getMessage("err.dlg.generic.title"), JOptionPane.ERROR_MESSAGE);
                    }
                }, true);
                result = false;
            }
            if (result) {
                // no problems found - launch the mpr view generator process
                VolumeGenerator volGen = new VolumeGenerator(volProg);
                // ProgressForwarder is given this task and reads its progressTarget and viewer. It
                // builds each MprPanel from volProg, the builder that was already analyzed here.
                volGen.addListener(new ProgressForwarder(this, volProg));
                volGen.start();
            }
        } catch (Exception e) {
            // an exception occured
            e.printStackTrace();
        } finally {
            // Clears the progress value on every exit, including after an exception or a rejected
            // check.
            progressDialog.writeValue(this, "");
        }
    }
    
    /**
     * These are set once in the constructor. run and its dialog Runnables read viewer and series,
     * and ProgressForwarder later reads outer, viewer and progressTarget.
     */
    final ImageViewerMenuActions outer;
    final ViewerFrame viewer;
    /**
     * progressTarget is where ProgressForwarder sends the generator's messages and values; run
     * itself uses progressDialog instead.
     */
    final ProgressDialog progressTarget;
    final Series series;
    final ProgressDialog progressDialog;
    
    /**
     * The parameter order differs from the field order. progressDialog and progressTarget share a
     * type, so a call that swaps them still compiles and sends the generator's progress to the
     * other dialog.
     */
    VolumeCheckTaskProgress(ImageViewerMenuActions outer, ProgressDialog progressDialog, Series series, ViewerFrame viewer, ProgressDialog progressTarget) {
        this.outer = outer;
        this.progressDialog = progressDialog;
        this.series = series;
        this.viewer = viewer;
        this.progressTarget = progressTarget;
    }
}
