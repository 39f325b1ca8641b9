/*
 * Runs as one download worker thread. run takes DicomObject items from a shared ItemQueue, and
 * download fetches each one through HttpFetch. Plain streams and each zip entry go through
 * decodeStream, which decodes into a cache file and moves it into place once the item is complete.
 * The same object is the ValueWriter the streams report to, turning byte counts into a progress
 * percent on current. It is also passed to the decoder as its callback, whose hooks register
 * datasets and images with the application state. State changes are relayed to DownloadListeners;
 * current, totalSize, zipMode and the zip size fields are shared by these paths and only
 * meaningful while an item is processed.
 */
package app.viewer;

import it.drarivo.imageviewer.ImageViewer;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DicomDownloader implements ElementFileListener, ElementVisitor, ValueWriter, Lifecycle, Runnable {

   /**
    * Shared by every worker instance, so at most one local file is decoded at a time across the
    * whole pool.
    */
   private static final Object decodeLock = new Object();
   private ImageViewer viewer;
   private ItemQueue queue;
   private Study series;
   /**
    * Starts true; run flips it only on transitions, so listeners get one onBusy when work begins
    * and one onIdle when the queue runs dry, not one per item.
    */
   private boolean idle;
   private int index;
   /**
    * Set by shutdown and tested by run's loop and by isActive; run clears it again when it starts.
    */
   private boolean stopped;
   private Thread thread;
   /**
    * Item being processed; the notify methods and writer callbacks report against it, and it is
    * null before the first item or after a poll returns nothing.
    */
   private DicomObject current;
   /**
    * Content length of the current download, used as the percent denominator; Long.MAX_VALUE means
    * no length has been recorded, which makes writeTimestampedLog skip the percent calculation.
    */
   private long totalSize;
   /**
    * True only while download is extracting a zip archive; it switches the percent formula and
    * stops handleElement from flushing.
    */
   private boolean zipMode;
   /**
    * Sum of the compressed sizes of the zip entries already passed, added by extractZip after each
    * entry.
    */
   private long bytesDone;
   /**
    * Compressed and uncompressed sizes of the zip entry being read, as reported by its ZipEntry.
    */
   private long compressedSize;
   private long entrySize;
   private final ArrayList<DownloadListener> listeners = new ArrayList<DownloadListener>();

   public DicomDownloader(ImageViewer viewer, ItemQueue queue, int index) {
      this.viewer = null;
      this.queue = null;
      series = null;
      idle = true;
      this.index = 0;
      stopped = false;
      thread = null;
      current = null;
      totalSize = Long.MAX_VALUE;
      zipMode = false;
      bytesDone = 0L;
      compressedSize = 0L;
      entrySize = 0L;
      this.viewer = viewer;
      this.queue = queue;
      this.index = index;
   }

   public void addListener(DownloadListener listener) {
      synchronized(listeners) {
         listeners.add(listener);
      }
   }

   /**
    * Remembers the study of the image's series so DicomLoader can compare what each worker is on,
    * then tells every listener about the image.
    */
   public void notifySeries(DicomImage img) {
      series = img.getSeries().getStudy();
      synchronized(listeners) {
         for(int i = 0; i < listeners.size(); ++i) {
            listeners.get(i).onSeriesChanged(img);
         }

      }
   }

   public void notifyDataSet(DicomObject dataSet) {
      synchronized(listeners) {
         for(int i = 0; i < listeners.size(); ++i) {
            listeners.get(i).onDataSetChanged(dataSet);
         }

      }
   }

   /**
    * These relays pass the current item, which listeners receive as null when no item is in
    * progress.
    */
   public void notifyProgress(int percent, String text) {
      synchronized(listeners) {
         for(int i = 0; i < listeners.size(); ++i) {
            listeners.get(i).onDataSetProgress(current, percent, text);
         }

      }
   }

   public void notifyProgressText(int percent, String text) {
      synchronized(listeners) {
         for(int i = 0; i < listeners.size(); ++i) {
            listeners.get(i).onDataSetStatus(current, percent, text);
         }

      }
   }

   public void notifyMessage(String text) {
      synchronized(listeners) {
         for(int i = 0; i < listeners.size(); ++i) {
            listeners.get(i).onDataSetMessage(current, text);
         }

      }
   }

   /**
    * Called when the worker runs out of work; clearing series means this worker no longer matches
    * any study in DicomLoader's switch check.
    */
   public void resetSeries() {
      series = null;
      synchronized(listeners) {
         for(int i = 0; i < listeners.size(); ++i) {
            listeners.get(i).onIdle();
         }

      }
   }

   public void notifyStarted() {
      synchronized(listeners) {
         for(int i = 0; i < listeners.size(); ++i) {
            listeners.get(i).onBusy();
         }

      }
   }

   public void broadcastMessage(String message) {
      synchronized(listeners) {
         for(int i = 0; i < listeners.size(); ++i) {
            listeners.get(i).onMessage(message);
         }

      }
   }

   /**
    * In compact view, a remote item with more frames than the head of the queue is flushed; zip
    * entries are excluded, and the queue lock is held so the head cannot change while it is read.
    */
   @Override
   public void handleElement(DicomObject element) {
      if (Settings.getInstance().isCompactView() && !zipMode) {
         synchronized(queue.getItems()) {
            if (!queue.isEmpty()) {
               DicomObject head = queue.getItem(0);
               if (current != null && head != null) {
                  if (!HttpFetch.isLocalPath(current.getUrlString())) {
                     if (current.getFrameCount() > head.getFrameCount()) {
                        current.flushIfRemote();
                     }
                  }
               }
            }
         }
      }

   }

   /**
    * Attaches a dataset to the pipeline tree only the first time it is seen, so repeat calls do
    * not add it again, then reports it to listeners.
    */
   @Override
   public void handleAttribute(DicomObject element) {
      if (element.getParentSequence() == null) {
         element.setParentSequence(element.addToTree(AppState.getInstance().getPipeline()));
      }

      notifyDataSet(element);
   }

   /**
    * Does the same tree attachment for the image's dataset, then adds the image to the store's
    * primary queue and announces the image that call returns.
    */
   @Override
   public void handleReader(DicomImage image) {
      DicomObject dataSet = image.getDataset();
      if (dataSet.getParentSequence() == null) {
         dataSet.setParentSequence(dataSet.addToTree(AppState.getInstance().getPipeline()));
      }

      StudySource store = AppState.getInstance().getStore();
      notifySeries(store.getPrimaryQueue().addImage(image));
   }

   @Override
   public void writeReader(DicomImage image) {
   }

   @Override
   public void saveElement(DicomObject element, File file) {
   }

   /**
    * Called when a connection opens, with its content length; that length becomes the denominator
    * for the following writeTimestampedLog calls, and the item's percent restarts at 0.
    */
   @Override
   public void writeTimestamped(Object objectID, long length, String text) {
      totalSize = length;
      if (current != null) {
         current.setProgressPercent(0);
      }

      notifyProgress(100, text);
   }

   @Override
   public void writeTimestampedLog(Object objectID, long bytesRead, String text) {
      if (current != null) {
         // A negative byte count or an unknown total leaves the stored percent unchanged, but the
         // status text is still sent with it.
         if (bytesRead >= 0L && totalSize != Long.MAX_VALUE) {
            // Zip example: totalSize 1000, 400 bytes of earlier entries, current entry 200
            // compressed and 500 uncompressed, 250 read: (0.4 + 0.2 * 0.5) * 100 + 0.5 = 50.5, so
            // 50. Plain example: 250 of 1000 gives 25.5, so 25.
            if (zipMode) {
               // finished entries plus the share of the current entry
               int percent = (int)(((double)bytesDone / totalSize + (double)compressedSize / totalSize * ((double)bytesRead / entrySize)) * 100.0D + 0.5D);
               current.setProgressPercent(percent);
            } else {
               int percent = (int)((double)bytesRead / totalSize * 100.0D + 0.5D);
               current.setProgressPercent(percent);
            }
         }

         notifyProgressText(current.getProgressPercent(), text);
      }
   }

   /**
    * Called when a stream ends or fails; forces the item to 100 percent before relaying the text.
    */
   @Override
   public void writeValue(Object object, String text) {
      if (current != null) {
         current.setProgressPercent(100);
      }

      notifyMessage(text);
   }

   public Study getSeries() {
      return series;
   }

   /**
    * Loops until shutdown or interrupt: waits for an item, downloads it, requeues it if only
    * partly read, and turns failures into messages; when the loop ends it clears thread and
    * returns, so the worker does not restart itself.
    */
   @Override
   public void run() {
      stopped = false;
      thread = Thread.currentThread();
      DebugLog.log(viewer, "Downloader #" + index + " started");

      while(true) {
         while(!stopped && !Thread.currentThread().isInterrupted()) {
            // Polls until an item arrives or stopped is set; awaitNotEmpty blocks between polls so
            // an empty queue does not spin.
            for(current = queue.poll(); current == null && !stopped; current = queue.poll()) {
               if (!idle) {
                  idle = true;
                  resetSeries();
               }

               queue.awaitNotEmpty();
            }

            if (idle) {
               idle = false;
               notifyStarted();
            }

            if (current != null) {
               DebugLog.log(viewer, "DICOMDownDecoder #" + index + ": dequeued DataSet " + current + "...");
               AppLogger.getInstance().getLogConfig().info("DICOMDownDecoder #" + index + ": dequeued DataSet " + current.getSopInstanceUidCached() + "...");
               // The worker listens to the item only while processing it and removes itself below,
               // on success or failure.
               current.addListener(this);

               try {
                  this.download(this, Messages.getPrimaryLogger().getString("mainStatusAndProgrPanel.status.downloading"));
                  AppLogger.getInstance().getLogConfig().info("DICOMDownDecoder #" + index + ": finished down-decoding DataSet " + current.getSopInstanceUidCached() + ".");

                  // An item still flagged as reading goes back into the queue, sorted into place,
                  // so a later pass resumes it from its byte offset through openAt and
                  // continueDataSet.
                  if (current.isReadingFlag()) {
                     synchronized(queue.getItems()) {
                        queue.add(current);
                        queue.sort();
                     }
                  }
               } catch (Exception e) {
                  e.printStackTrace();
                  current.setProgressPercent(100);
                  // Status 5 is the same value decodeStream sets on failure, and with 100 percent
                  // DicomLoader's progress counts the item as finished.
                  current.setStatus(5);
                  current.notifyStatusChanged();
                  // No message is broadcast once shutdown has begun or when the item's status is
                  // 3; otherwise the text is the item's URL with the exception message, or a
                  // localized fallback when that message is empty.
                  if (!stopped && current.getStatus() != 3) {
                     String errmsg = "";
                     String message;
                     if (e.getMessage() != null && !e.getMessage().equals("")) {
                        message = current.getUrlString() + ": " + e.getMessage() + ".";
                     } else {
                        message = (current.getUrlString() + ": " + Messages.getPrimaryLogger().getString("err.dlg.decodingExc.msg"));
                     }

                     broadcastMessage(message);
                  }
               }

               current.removeListener(this);
            }
         }

         // Clearing thread lets DicomLoader.waitWorkers stop waiting on this worker.
         thread = null;
         DebugLog.log(viewer, "Downloader #" + index + " exited");
         return;
      }
   }

   /**
    * Fetches and decodes current, reporting through writer; returns false once shutdown has been
    * requested and true otherwise, and run does not use the result.
    */
   private boolean download(ValueWriter writer, String text) throws LoadException {
      String iuid = current.getSopInstanceUidCached();
      Object lock;
      // Downloads of the same SOP instance share the store's cached object as a lock, so two
      // workers cannot handle one instance at once; an item with an empty UID gets a private lock
      // and is never serialized.
      if (iuid.length() > 0) {
         lock = AppState.getInstance().getStore().getCachedObject(iuid);
      } else {
         lock = new Object();
      }

      ResourceConnection conn = null;
      CaptureInputStream is = null;
      ZipInputStream zis = null;

      synchronized(lock) {
         try {
            // Resets the per-download counters so the zip progress formula starts from zero for
            // each item.
            totalSize = bytesDone = 0L;
            String url = current.getUrlString();
            URL bu = new URL(HttpFetch.getBaseUrl(), url);
            int attempts = 1;
            // Storage mode 0 passes 999 as the attempt count to resolveUrl; every other mode
            // passes 1.
            if (current.getStorageMode() == 0) {
               attempts = 999;
            }

            RemoteStore dd = Messages.getDataDictionary();
            URL u = dd.resolveUrl(bu, iuid, attempts);
            // An item still flagged as reading is reopened at the offset it had reached, so only
            // the rest is fetched.
            if (current.isReadingFlag()) {
               conn = HttpFetch.openAt(u.toString(), current.getBytesRead());
            } else {
               conn = HttpFetch.open(u.toString());
            }

            // The URL the connection reports replaces the item's URL, so later messages and cache
            // copying use the address actually read.
            URL codeFile = conn.getUrl();
            current.setUrlString(codeFile.toString());
            if (writer != null) {
               writer.writeTimestamped(this, conn.getContentLength(), text);
            }

            // The response is treated as a zip archive when the content type is one of the two zip
            // types or the URL ends in .zip or .dcz, ignoring case; anything else is decoded as a
            // single stream.
            if (!conn.getContentType().equalsIgnoreCase("application/zip") && !conn.getContentType().equalsIgnoreCase("application/x-zip-compressed") && !conn.getUrl().toString().toLowerCase().endsWith(".zip") && !conn.getUrl().toString().toLowerCase().endsWith(".dcz")) {
               try {
                  is = new CaptureInputStream(conn.getInputStream());
                  // With a connected data dictionary the captured stream is set to encrypt, and
                  // also to decrypt when the dictionary already holds this URL.
                  if (dd.isConnected()) {
                     if (dd.exists(codeFile)) {
                        is.setDecrypt(true);
                     }
                     is.setEncrypt(true);
                  }

                  this.decodeStream(current, is, writer);
               } finally {
                  is.close();
                  is = null;
               }
            } else {
               zipMode = true;

               try {
                  zis = new ZipInputStreamWrapper(conn.getInputStream());
                  extractZip(current, zis, writer);
               } finally {
                  zis.close();
                  zis = null;
               }
            }

            // Partly read items skip the final writeValue, so they are not shown at 100 percent
            // before being requeued.
            if (!current.isReadingFlag() && writer != null) {
               writer.writeValue(this, text);
            }
         } catch (LoadException r) {
            if (writer != null) {
               writer.writeValue(this, text);
            }

            throw r;
         } catch (Exception e) {
            e.printStackTrace();
            if (writer != null) {
               writer.writeValue(this, text);
            }

            throw new LoadException(e.getClass().getName() + ": " + e.getMessage());
         } finally {
            // Runs on success and failure: zipMode must be cleared before the next item, and any
            // failure while closing, including a connection that was never opened, is ignored so
            // the original outcome stands.
            zipMode = false;

            try {
               conn.closeAll();
            } catch (Exception e) {
            }

            conn = null;
         }

         if (isActive()) {
            return false;
         } else {
            return true;
         }
      }
   }

   public boolean isIdle() {
      return idle;
   }

   /**
    * Used by DicomLoader.stopWorkers; it does not set stopped, so the worker keeps taking items
    * afterwards.
    */
   public void cancelCurrent() {
      if (current != null) {
         current.closeFileQuietly();
      }

   }

   /**
    * The argument is compared with the item's cached study UID, null-safely, so two nulls count as
    * a match.
    */
   public void cancelMatching(String seriesUID) {
      if (current != null) {
         String uid = current.getStudyUidCached();
         if (ObjectUtil.equalsNullSafe(uid, seriesUID)) {
            current.closeFileQuietly();
         }
      }

   }

   /**
    * Priority 5 is Thread.NORM_PRIORITY; the thread is returned so callers can join it, and run
    * stores itself in the field again when it begins.
    */
   public Thread start() {
      thread = new Thread(this, "DICOMDownDecoder");
      thread.setPriority(5);
      thread.start();
      return thread;
   }

   public Thread getThread() {
      return thread;
   }

   /**
    * Sets stopped and interrupts the worker thread, whose loop also checks the interrupt flag;
    * errors while interrupting are only printed.
    */
   @Override
   public void shutdown() {
      stopped = true;

      try {
         Thread ex = getThread();
         if (ex != null && ex.isAlive()) {
            ex.interrupt();
         }
      } catch (Throwable t) {
         t.printStackTrace();
      }

   }

   /**
    * Reports whether shutdown was requested, not whether work is in progress.
    */
   @Override
   public boolean isActive() {
      return stopped;
   }

   /**
    * Decodes every non-directory entry of the archive as its own DicomObject, in archive order,
    * all sharing the outer item's user object; the outer item itself is not decoded here.
    */
   private void extractZip(DicomObject dcm, ZipInputStream zis, ValueWriter writer) throws Exception {
      ZipEntry entry = null;
      DicomObject dicomEntry = null;
      int count = 0;

      for(int done = 0; (entry = zis.getNextEntry()) != null; ++count) {
         // Sizes are recorded before decoding so writeTimestampedLog can scale this entry's bytes
         // read against its share of the archive.
         entrySize = entry.getSize();
         compressedSize = entry.getCompressedSize();
         if (!entry.isDirectory()) {
            // Each entry is named by appending its path inside the archive to the archive's URL.
            dicomEntry = new DicomObject(dcm.getUrlString() + "/" + entry.getName(), true);
            dicomEntry.setUserObject(dcm.getUserObject());

            try {
               CaptureInputStream cis = new CaptureInputStream(zis);
               if (Messages.getDataDictionary().isConnected()) {
                  cis.setEncrypt(true);
               }

               this.decodeStream(dicomEntry, cis, writer);
            } finally {
               // Detaching the stream keeps the entry from holding the shared zip stream, which
               // moves on to the next entry.
               dicomEntry.setInputStream((CaptureInputStream)null);
               dicomEntry = null;
            }

            ++done;
         }

         // Directory entries still add their compressed size, keeping bytesDone in step with how
         // far the archive has been read.
         bytesDone += compressedSize;
         zis.closeEntry();
      }

   }

   /**
    * Decodes one stream into dcm: remote data is written to a cache file and, once fully read,
    * moved to its final cache path, copied and uploaded; a local item with a known file is read in
    * place. On any failure the item is closed, set to status 5 at 100 percent, and the exception
    * is rethrown.
    */
   private void decodeStream(DicomObject dcm, CaptureInputStream cis, ValueWriter writer) throws LoadException, Exception {
      String cacheFile = "";
      boolean readFromCache = false;
      LocalCacheResolver dd = (LocalCacheResolver)Messages.getDataDictionary();
      ClientSettings.getInstance().getLocalStoragePrefs().getSessionPath();

      try {
         dcm.setInputStream(cis);
         int status;
         // A cache file is needed unless the item is a local path that already has a file.
         if (!HttpFetch.isLocalPath(dcm.getUrlString()) || dcm.getFile() == null) {
            // A resumed item reuses its base directory as the target; otherwise a UID longer than
            // three characters gives a dictionary path with a unique suffix, and anything else a
            // uniquely named .dcm under the dictionary root.
            if (dcm.isReadingFlag() && dcm.getBaseDirectory().length() > 0) {
               cacheFile = dcm.getBaseDirectory();
            } else if (dcm.getSopInstanceUidCached().length() > 3) {
               cacheFile = dd.buildPath(dcm.getSopInstanceUidCached(), 1, true) + "_" + StringUtils.nextUniqueId();
            } else {
               cacheFile = dd.getRootPath() + "/TmpDcmFile_" + StringUtils.nextUniqueId() + ".dcm";
            }

            DebugLog.log(viewer, "DICOMDownDecoder #" + index + ": down-decoding DICOM file " + dcm.getUrlString() + " --> " + cacheFile + ")...");
            dcm.setCharsetByName(cacheFile);
         } else {
            readFromCache = true;
            DebugLog.log(viewer, "DICOMDownDecoder #" + index + ": down-decoding DICOM file " + dcm.getUrlString() + "...");
         }

         // The stream reports its byte counts to writer, which drives the progress percent.
         dcm.getInputStream().setListener(writer);
         dcm.setProgressPercent(0);
         // Local files are decoded under the shared static lock, one at a time across all workers;
         // remote items decode concurrently, resumed ones continuing where they stopped.
         if (HttpFetch.isLocalPath(dcm.getUrlString())) {
            // local files are decoded one at a time
            synchronized(DicomDownloader.decodeLock) {
               dcm.readDataSet(true, 5, ClientSettings.getInstance().getLocalStoragePrefs().getSessionPath(), AppState.getInstance().getStore().getPrimaryQueue(), this, true);
            }
         } else if (dcm.isReadingFlag()) {
            dcm.continueDataSet(5, ClientSettings.getInstance().getLocalStoragePrefs().getSessionPath(), AppState.getInstance().getStore().getPrimaryQueue(), this, true);
         } else {
            dcm.readDataSet(true, 5, ClientSettings.getInstance().getLocalStoragePrefs().getSessionPath(), AppState.getInstance().getStore().getPrimaryQueue(), this, true);
         }

         dcm.closeStreamQuietly();
         // Finalizing happens only when the item is fully read and its status is not 3; a partly
         // read item keeps its file for the next pass.
         if (!dcm.isReadingFlag() && dcm.getStatus() != 3) {
            dcm.setProgressPercent(100);
            dcm.setStatus(10);
            dcm.notifyStatusChanged();
            // Status 1 is used unless the item's private data is writable, which selects 0; the
            // value picks the final cache path and is sent with the upload.
            status = 1;
            if (dcm.isPrivateDataWritable()) {
               status = 0;
            }

            // Only downloaded data needs moving; a file read in place stays where it is.
            if (!readFromCache) {
               // move the downloaded file to its final cache location
               String targetPath = dd.buildPath(dcm.getSopInstanceUidCached(), status, true);
               File tempFile = new File(cacheFile);
               File targetFile = new File(targetPath);
               File dcmFile = tempFile;
               synchronized(dcm.getFileLock()) {
                  // If the move fails but a file already exists at the target, the temporary copy
                  // is deleted and the existing one is used; if both fail, the temporary file is
                  // kept and dcm.setFile is not called.
                  if (FileUtils.moveFile(cacheFile, targetPath)) {
                     dcmFile = targetFile;
                     dcm.setFile(targetFile);
                  } else if (targetFile.exists()) {
                     tempFile.delete();
                     dcmFile = targetFile;
                     dcm.setFile(targetFile);
                  }
               }

               Messages.getDataDictionary().copyFile(new URL(dcm.getUrlString()), dcmFile.toURI().toURL());
               Messages.getDataDictionary().upload(dcm.getSopInstanceUidCached(), status, dcmFile.getAbsolutePath());
            }

            // With sync scroll and both send options enabled, a status-0 item with pixel data is
            // also queued, as a filtered one-item queue, to the viewer's study loader.
            if (Settings.getInstance().isSyncScroll() && ViewerSettings.getInstance().isDcmSendOrigFiles() && ViewerSettings.getInstance().isDcmSendPs() && status == 0 && dcm.hasPixelData()) {
               ItemQueue single = new ItemQueue();
               single.add(dcm);
               ItemQueue filtered = single.copyFiltered(false);
               filtered.refresh(1);
               filtered.offsetAll(500000000);
               viewer.getStudyLoader().enqueue(filtered);
            }
         }

      } catch (LoadException le) {
         dcm.closeStreamQuietly();
         dcm.setProgressPercent(100);
         dcm.setStatus(5);
         dcm.notifyStatusChanged();
         throw le;
      } catch (Exception e) {
         e.printStackTrace();
         dcm.closeStreamQuietly();
         dcm.setProgressPercent(100);
         dcm.setStatus(5);
         dcm.notifyStatusChanged();
         throw e;
      }
   }
}
