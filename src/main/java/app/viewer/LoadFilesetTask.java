/*
 * Expands a user-chosen array of files and folders into an ItemList of file URLs on a worker
 * thread, and the caller reads the list through getFileset after run ends. Folders are listed
 * through FileUtils.listFiles and only their regular files are added. A path that does not exist
 * produces an information dialog on the Swing event thread. Progress is reported with fixed
 * values, and cancellation is a volatile flag checked between files.
 */
package app.viewer;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.ObservableThread;

import java.io.File;

public class LoadFilesetTask extends ObservableThread {

  private ImageViewer viewer = null;
  private File[] files = null;

  private ItemList fileset = null;
  private long startTime = 0;
  /**
   * Written by shutdown from another thread and read by both loops in run, hence volatile.
   */
  private volatile boolean cancelled = false;

  public LoadFilesetTask(ImageViewer viewer, File[] files) {
    this.viewer = viewer;
    this.files = files;
    fileset = new ItemList("");
  }

  public ItemList getFileset() {
    return this.fileset;
  }

  @Override
  public String getName() {
    return "LoadFilesetBuilder";
  }

  @Override
  public boolean isRunning() {
    return true;
  }

  @Override
  public void shutdown() {
    cancelled = true;
    try {
      Thread thread = getThread();
      if (thread != null && thread.isAlive())
        thread.interrupt();
    } catch (Throwable ex) {}
    // Fires finished here, so listeners can also get a second finished from run's finally block.
    fireFinished(this, Messages.getPrimaryLogger().getMessage("mainStatusAndProgrPanel.status.scanning"));
  }

  @Override
  public boolean isActive() {
    return cancelled;
  }

  @Override
  public long getSpeed() {
    return System.currentTimeMillis() - startTime;
  }

  @Override
  public long getElapsedTime() {
    long elapsedTime = 0L;
    // getTotal is fixed at 0, so the multiplier stays Double.MAX_VALUE and the product overflows,
    // and the method returns Long.MAX_VALUE.
    double mul = Double.MAX_VALUE;
    if (getTotal() > 0) {
      mul = getSpeed() / (double) getTotal();
    }
    elapsedTime = (long) ((getProgress() - getTotal()) * mul);
    if (elapsedTime < 0L)
      elapsedTime = 0L;
    return elapsedTime;
  }

  @Override
  public long getProgress() {
    // Fixed values: the total is unknown while folders are being listed.
    return Long.MAX_VALUE;
  }

  @Override
  public long getTotal() {
    return 0L;
  }

  @Override
  public boolean isBackground() {
    return false;
  }

  @Override
  public void run() {

    startTime = System.currentTimeMillis();
    thread = Thread.currentThread();
    cancelled = false;
    try {

      fireProgress
        (this, getProgress(), 
         Messages.getPrimaryLogger().getMessage("mainStatusAndProgrPanel.status.scanning"));

      // A single try surrounds the loop, so an exception on one file, for example from toURL, ends
      // the scan of the remaining files.
      for (int i = 0; i < files.length && !cancelled; i++) {

        if (files[i].exists()) {

          String path = files[i].getAbsolutePath();
          File file = new File(path);
          
          if (file.isDirectory()) {            
            File[] tmp = FileUtils.listFiles(file, true);            
            for (int j = 0; j < tmp.length && !cancelled; j++) 
              if (tmp[j].isFile()) 
                fileset.add(tmp[j].toURI().toURL().toString(), null);
          } else // add to fileset
            fileset.add(file.toURI().toURL().toString(), null);  

        } else {

          // The path is copied to a final local for the dialog Runnable.
          final String path = files[i].getAbsolutePath();          
          SwingUtils.runOnEventThread
            (new Runnable() {
               @Override
               public void run() {                 
                 SwingUtils.showInfoDialog
                   (viewer.getFocusedScreen(), 
                    Messages.getPrimaryLogger().getMessage("err.dlg.localFileDoesNotExistPreErr.msg")+path+
                    Messages.getPrimaryLogger().getMessage("err.dlg.localFileDoesNotExistPostErr.msg"),
                    Messages.getPrimaryLogger().getMessage("err.dlg.generic.title"),
                    0);
               }
             }, true);
        }
      }
    } catch (Exception ex) { 
      ex.printStackTrace();
    } finally {

      fireFinished
        (this, Messages.getPrimaryLogger().getMessage("mainStatusAndProgrPanel.status.scanning"));
    }
  }
}
