/*
 * Scans one or more ItemLists of file or URL rows on a worker thread and turns them into an
 * ItemQueue of DICOM objects for the study loader. run calls scan, then shows a nothing-to-load
 * warning, opens a FindFrame series browser over resultSet, or notifies and enqueues the queue. In
 * remote mode each row becomes a DicomObject built from its URL. Otherwise rows are first
 * rewritten by resolveSeries and findZipArchives and then opened one by one through scanFileAt,
 * which unpacks archives and feeds parsed objects into resultSet and the pipeline. totalFiles and
 * scannedFiles are shared counters that these helpers raise or lower as rows are removed or
 * inserted, and the progress getters report them.
 */
package app.viewer;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.ObservableThread;
import it.drarivo.imageviewer.frames.FindFrame;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Progress goes out through fireProgress, fireStep and fireFinished, and cancellation is the
 * cancelled flag that isActive reports.
 */
public class LoadFileSetScanner extends ObservableThread {

  private ImageViewer viewer = null;
  private LoadOptions options = null;
  byte[] buffer = new byte[131072];
  private FilesDownloader zipLoader = null;

  /**
   * Tree filled by loadDicomFile and extractZip during a local scan; scan collects its SERIES
   * entries into result, and run hands the same tree to FindFrame. A remote scan leaves it empty.
   */
  private DicomTree resultSet = null;
  /**
   * Vector of ItemList; scan edits these lists in place as rows are removed, replaced or inserted.
   */
  private Vector filesets = null;
  
  private ItemQueue result = null;
  private long startTime = 0;
  private boolean cancelled = false;
  /**
   * totalFiles starts as the sum of the list sizes and is moved up or down by resolveSeries,
   * scanFileAt and extractZipEntries; scannedFiles counts loop passes, including passes whose row
   * was an archive that was then replaced by its entries.
   */
  private int totalFiles = 0;  
  private int scannedFiles = 0;
  /**
   * Passed only to ClientActionNotifier in run; URL resolution in scan uses a local URL variable
   * of the same name.
   */
  private String baseUrl = "";
  /**
   * True builds DicomObjects straight from the row URLs and rules out the series browser in run.
   */
  private boolean remote = false;
  /**
   * When false, run neither shows nor enqueues anything, and directory trees found while loading
   * are also appended to Settings' highlightedItems.
   */
  private boolean openViewer = true;
  private boolean skipSeriesView = false;
  /**
   * When false, findZipArchives is not called, and archive rows met in scanFileAt are closed and
   * skipped.
   */
  private boolean downloadZips = true;
  private boolean addToResults = true;

  /**
   * Wraps the single ItemList in a fresh Vector, so scan treats both constructors the same way.
   */
  public LoadFileSetScanner(ImageViewer viewer, LoadOptions opts, ItemList itemset, boolean openViewer, String baseUrl, boolean remote) {
    this.viewer = viewer;
    this.options = opts;
    this.filesets = new Vector();
    filesets.addElement(itemset);
    this.openViewer = openViewer;
    this.baseUrl = baseUrl;
    this.remote = remote;
  }

  /**
   * Keeps the caller's Vector itself, so the caller's ItemList objects carry the edits that scan
   * makes.
   */
  public LoadFileSetScanner(ImageViewer viewer, LoadOptions opts, Vector imagesets, boolean openViewer, String baseUrl, boolean remote) {
    this.viewer = viewer;
    this.options = opts;
    this.filesets = imagesets;
    this.openViewer = openViewer;
    this.baseUrl = baseUrl;
    this.remote = remote;
  }

  @Override
  public String getName() {
    return "LoadFileSetScanner";
  }

  @Override
  public boolean isRunning() {
    return true;
  }

  @Override
  public void shutdown() {
    // scan's per-file loop checks this flag through isActive, stops before its next row, and scan
    // then returns null.
    cancelled = true;
    try {
      Thread thread = getThread();
      if (thread != null && thread.isAlive())
        thread.interrupt();
    } catch (Throwable ex) {}
  }

  @Override
  public boolean isActive() {
    // Returns the cancellation flag: true means shutdown was requested.
    return cancelled;
  }

  @Override
  public long getSpeed() {
    return System.currentTimeMillis() - startTime;
  }

  @Override
  public long getElapsedTime() {
    long elapsedTime = 0L;
    // If nothing has been scanned, the multiplier stays Double.MAX_VALUE. Any remaining row then
    // makes the product overflow to infinity, which the long cast clamps to Long.MAX_VALUE. With
    // totalFiles at 0 the result is 0.
    double mul = Double.MAX_VALUE;
    if (getTotal() > 0) {
      // Example: 20 of 100 rows scanned after 4000 ms gives mul = 200 ms per row and a result of
      // (100 - 20) * 200 = 16000 ms.
      mul = getSpeed() / (double) getTotal();
    }
    elapsedTime = (long) ((getProgress() - getTotal()) * mul);
    // scannedFiles can exceed totalFiles because an archive row is counted as scanned while being
    // subtracted from totalFiles, so the difference is clamped here.
    if (elapsedTime < 0L)
      elapsedTime = 0L;
    return elapsedTime;
  }

  @Override
  public long getProgress() {
    // getProgress reports totalFiles and getTotal reports scannedFiles, and getElapsedTime depends
    // on that pairing.
    return totalFiles;
  }

  @Override
  public long getTotal() {
    return scannedFiles;
  }

  @Override
  public boolean isBackground() {
    return false;
  }

  public void setDownloadZips(boolean v) {
    this.downloadZips = v;
  }

  public void setSkipSeriesView(boolean v) {
    this.skipSeriesView = v;
  }

  @Override
  public void run() {

    // Resetting the flag here clears any shutdown requested before the thread started; scan resets
    // it again.
    cancelled = false;
    thread = Thread.currentThread();

    // Falls back to default options and to the focused screen. setView on a caller-supplied
    // options object changes that object too.
    LoadOptions opts = options;
    if (opts == null)
      opts = new LoadOptions();
    if (opts.getView() == null)
      opts.setView(ImageViewer.getInstance().getFocusedScreen());

    // null means the scan was cancelled or the ZIP downloader still reported active, and in that
    // case nothing is shown or loaded.
    result = scan();

    if (result != null) {

      if (openViewer) {
        if (result.isEmpty()) {
          ViewerFrame screen = opts.getView();
          screen.showNothingToLoadWarning();
        } else if (!remote && result.countDistinctNames() > 1 && !skipSeriesView) {
          // If the tree holds no SERIES entry, neither the browser nor the loader is invoked for
          // this result.
          Vector sets = resultSet.collectEntries("SERIES", false, null);
          // opts is copied to a final local so the anonymous Runnable can read it.
          final LoadOptions captured = opts;
          if (sets.size()>0)
            SwingUtils.runOnEventThread
              (new Runnable() {
                 @Override
                 public void run() {
                   new FindFrame(viewer, captured.getView(), 
                                 resultSet, captured).setVisible(true);
                 }
               }, true);
        } else {
          // notify client action
          if (Settings.getInstance().dateFormat.length()>0 && result.size()>0) {
            // The notifier is started only when Settings.dateFormat is non-empty, and it is given
            // the queue, the baseUrl string and the SERIES level.
            ClientActionNotifier notifier = 
              new ClientActionNotifier(viewer, null);
            notifier.setFromImageSet
              (result, baseUrl, "SERIES");
            notifier.start();          
          }      
          // The queue carries opts, including the view chosen above, into the study loader.
          result.setLoadOptions(opts);
          if (Settings.getInstance().isSyncScroll() &&
              ViewerSettings.getInstance().isDcmSendOrigFiles())
            result.refresh(0);
          viewer.getStudyLoader().enqueue(result);
        }
      }    
    }
    
  }

  /**
   * Runs on the calling thread and resets resultSet, result and both counters on each call, so a
   * second call rebuilds from filesets that the first call has already edited.
   */
  public ItemQueue scan() {

    // detect if applet
    URL baseUrl = null;
    // This URL shadows the String field and stays null unless viewer.applet is set. new URL(null,
    // name) then accepts only an absolute name and otherwise throws MalformedURLException.
    if (viewer.applet != null) 
      baseUrl = HttpFetch.getBaseUrl();

    startTime = System.currentTimeMillis();
    thread = Thread.currentThread();
    cancelled = false;

    resultSet = new DicomTree();
    result = new ItemQueue();

    totalFiles = 0;
    scannedFiles = 0;

    // The finally block fires fireFinished on every exit, including the early null returns.
    try {
      
      // count total files
      for (int k = 0; k < filesets.size(); k++) {
        // totalFiles is seeded before any row is rewritten, so the starting total can differ from
        // the final count.
        ItemList fileset = (ItemList) filesets.elementAt(k);
        totalFiles += fileset.size();
      }

      DebugLog.log(viewer, "Scanning load filesets (total num of files to scan = "+totalFiles+")...");

      fireProgress(this, totalFiles, Messages.getPrimaryLogger().getMessage("mainStatusAndProgrPanel.status.scanning"));

      if (remote) {
        
        for (int k = 0; k < filesets.size(); k++) {
          ItemList fileset = (ItemList) filesets.elementAt(k);                  
          for (int i = 0; i < fileset.size(); i++) {
            // A malformed URL is printed and skipped, but its row is still counted as scanned.
            try {
              URL url = new URL(baseUrl, fileset.getItemName(i));
              DicomObject dco = new DicomObject(url.toString(), true);
              result.add(dco);
            } catch (MalformedURLException ex) {
              ex.printStackTrace();
            }
            scannedFiles++;
            fireStep(this, scannedFiles, 
                     Messages.getPrimaryLogger().getMessage("mainStatusAndProgrPanel.status.scanning"));
          }
          
        }        
        result.assignSlots(1000, 1001, 1);
        
      } else {

        for (int k = 0; k < filesets.size(); k++) {
          ItemList fileset = (ItemList) filesets.elementAt(k);
          
          // resolve items given by SOP instance UIDs
          resolveSeries(fileset);
          
          if (downloadZips) {
            // download local ZIPs
            DebugLog.log(viewer, "Downloading ZIP files to local...");         
            findZipArchives(fileset);
            // findZipArchives runs the downloader synchronously; if it still reports active
            // afterwards, scan returns null without scanning.
            if (zipLoader != null && zipLoader.isActive())
              return null;   
          }
          
          // scanFileAt returns 0 when the row at i was an archive that it removed. The same index
          // is then read again and holds either the first extracted entry or the next original
          // row; otherwise it returns 1. Example: a ZIP at index 3 with two file entries becomes
          // rows 3 and 4, which are scanned next. The size is re-read on each pass because the
          // list grows and shrinks.
          for (int i = 0; i < fileset.size() && !isActive();) {
            i += scanFileAt(fileset, i);
            scannedFiles++;
            if (!isActive())
              fireStep(this, scannedFiles, 
                       Messages.getPrimaryLogger().getMessage("mainStatusAndProgrPanel.status.scanning"));
          }
        }

        // create result set
        Vector series = resultSet.collectEntries("SERIES", true, null);
        // Each series node of the tree filled during scanning becomes an ItemQueue through
        // toDicomFile, and the queues are appended in the order collectEntries returns them.
        for (int k = 0; k < series.size(); k++) {
          SeriesNode ser = (SeriesNode) series.elementAt(k);
          ItemQueue slot = ser.toDicomFile();
          result.addAll(slot);  
        }
      }

      // A shutdown during the last row still discards the whole result.
      if (isActive())
        return null;

      return result;
      
    } finally {
      
      fireFinished(this, Messages.getPrimaryLogger().getMessage("mainStatusAndProgrPanel.status.scanning"));

    }
  }

  /**
   * Opens the row, writes back the URL the connection reports, and then either unpacks an archive
   * or parses one DICOM object. Any exception is printed and the current ret is returned, so an
   * archive row already removed still yields 0 and its index is revisited.
   */
  private int scanFileAt(ItemList fileset, int i) {

    int ret = 1;
    try {

      ResourceConnection dr = HttpFetch.open(fileset.getItemName(i)); 
      fileset.setItemName(dr.getUrl().toString(), i);

      DebugLog.log(this.viewer, "Scanning file "+dr.getUrl().toString()+"...");

      // Archives are recognised by either ZIP content type or by a .zip or .dcz suffix, all
      // compared case-insensitively.
      if (dr.getContentType().equalsIgnoreCase("application/zip") ||
          dr.getContentType().equalsIgnoreCase("application/x-zip-compressed") ||
          dr.getUrl().toString().toLowerCase().endsWith(".zip") ||
          dr.getUrl().toString().toLowerCase().endsWith(".dcz")) // unzip
      {

        if (!downloadZips) {
          // The archive is closed unread and counts as one scanned row.
          dr.closeAll();
          return ret;
        }

        // Long.MAX_VALUE is reported as the step while the archive is unpacked, and the real
        // scannedFiles value is reported again after extraction.
        fireStep(this, Long.MAX_VALUE, 
                 Messages.getPrimaryLogger().getMessage("mainStatusAndProgrPanel.status.scanning"));

        // containsDicomdir opens its own connection and reads the archive once before the
        // extraction reads it again.
        if (containsDicomdir(this.viewer, dr.getUrl())) { //contains directory, use the dicomdir as a table of contents
          // The archive row is removed and uncounted in both branches. extractZipEntries then
          // inserts and counts one row per file entry at the same index, while extractZip inserts
          // none.
          fileset.removeAt(i);
          totalFiles--;
          ret = 0;
          extractZip(dr);
        } else { 
          fileset.removeAt(i);
          totalFiles--;
          ret = 0;
          extractZipEntries(dr, fileset, i);
        }         

        fireStep(this, scannedFiles, 
                 Messages.getPrimaryLogger().getMessage("mainStatusAndProgrPanel.status.scanning"));
      } else {        
        loadDicomFile(dr);
      }

      dr.closeAll();

    } catch (Exception ex) {
      ex.printStackTrace();
    }

    return ret;
  }

  private void findZipArchives(ItemList fileset) {

    if (fileset==null)
      return;

    // Each row is resolved and written back even when it turns out not to be an archive, so later
    // scanning opens the same URL.
    int count = fileset.size();
    Vector zips = new Vector();

    for (int i = 0; i < count; i++) {
      try {

        URL baseUrl = null;
        if (viewer.applet != null) 
          baseUrl = HttpFetch.getBaseUrl();

        URL url = new URL(baseUrl, fileset.getItemName(i));
        URL headerUrl = null;

        // resolveUrl may map the row to another URL, and the result replaces the row's name.
        url = Messages.getDataDictionary().resolveUrl
          (url, null, 999);
        fileset.setItemName(url.toString(), i);

        if (!HttpFetch.isFileUrl(url)) { 
          // For a non-file URL with a query, the content type is probed with &headersOnly=true
          // appended, and headerUrl keeps the plain URL for the download. Example: a URL ending in
          // ?id=5 is probed as ?id=5&headersOnly=true.
          if (url.getQuery() != null && url.getQuery().length() > 0) {
            String text = url.toString();
            text += "&headersOnly=true";
            headerUrl = url;                    
            url = new URL(text);
          }
        }

        DebugLog.log(this.viewer, "Verifying if file "+url.toString()+" is a ZIP archive...");

        String protocol = url.getProtocol();
        String ctype = "";
        if (!protocol.equalsIgnoreCase("FILE") && 
            !protocol.equalsIgnoreCase("FTP")) {
          // A URL containing the non-empty logDir is treated as a ZIP without any network request.
          if (Settings.getInstance().logDir.length() > 0 && 
              url.toString().indexOf(Settings.getInstance().logDir) != -1) {
            ctype = "application/x-zip-compressed";
          } else {
            // The connection is opened only to read its content type and is closed straight away.
            ResourceConnection dr = HttpFetch.open(url.toString());
            ctype = dr.getContentType();
            dr.closeAll();
          }
        }

        // FILE URLs are never queued here, even with a .zip name, and are unpacked later by
        // scanFileAt. FTP URLs get no content-type probe and qualify only by a .zip or .dcz
        // suffix.
        if (!protocol.equalsIgnoreCase("FILE") && 
            (ctype.equalsIgnoreCase("application/zip") ||
             ctype.equalsIgnoreCase("application/x-zip-compressed") ||
             url.toString().toLowerCase().endsWith(".zip") ||
             url.toString().toLowerCase().endsWith(".dcz"))) {
          // prepare to download
          if (headerUrl != null)
            url = headerUrl;
          zips.addElement(url.toString());
        }

      } catch (Exception ex) {}
    }

    DebugLog.log(this.viewer, "Num of found ZIP archives: "+zips.size());

    if (zips.size() == 0)
      return;

    // The downloader is registered with the component manager and run on this scanner's thread, so
    // scan waits for it. zipLoader keeps the latest one for the check in scan.
    zipLoader = new FilesDownloader(viewer, zips, ".zip");            
    viewer.getComponentManager().addTask(zipLoader);
    zipLoader.run();
  }
  
  /**
   * Streams entries and returns true at the first one whose name ends with DICOMDIR in any case.
   * An archive without one, or any error while reading, gives false. It is static and needs no
   * scanner state.
   */
  public static boolean containsDicomdir(ImageViewer viewer, URL url) {

    ZipInputStream zis = null;
    ZipEntry entry = null;
    ResourceConnection dr = null;

    try {
      
      dr = HttpFetch.open(url.toString());

      zis = new ZipInputStreamWrapper(dr.getInputStream());
      entry = null;
      int count = 0;
      while ((entry = zis.getNextEntry()) != null) {
        
        count++;
        
        if (entry.getName().toUpperCase().endsWith("DICOMDIR")) {
          
          return true;
        } 

        if (entry != null)
          zis.closeEntry(); 
        
      }

    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      // Close errors are swallowed so the method still returns its result.
      try {
        
        if (entry != null)
          zis.closeEntry();
        if (zis != null)
          zis.close();     
        
        dr.closeAll();
      } catch (Exception ex) {}
    }

    return false;
  }

  private void resolveSeries(ItemList fileset) {

    Vector sopsToResolve = new Vector();
    ItemList directFilesGroup = new ItemList("");

    boolean canResolve = true;
    for (int i = 0; i < fileset.size(); i++) {
      try {

        String url = fileset.getItemName(i);
        // The item values are the row's SOP instance UIDs. A local path or a row without values
        // cannot be looked up, and one such row blocks the remote lookup for the whole list.
        Vector sops = fileset.getItemValues(i);

        // check if valid file
        if (HttpFetch.isLocalPath(url) || (sops==null)) {
          canResolve = false;
          continue;
        }

        // check if all are known
        int num = 0;
        for (int k = 0; k < sops.size(); k++) {
          String sop = (String) sops.elementAt(k);
          if (Messages.getDataDictionary().probe
              (sop, 1))
            num++;          
          else 
            sopsToResolve.addElement(sop);
        }
        // A row whose UIDs are all known, including a row with an empty UID list, is replaced by
        // one row per UID named by its resolved URL. Example: three known UIDs at index 2 go to
        // rows 2, 3 and 4, i becomes 4, and the loop continues at 5, with totalFiles up by two.
        if (num == sops.size()) { // all are known
          // remove from itemset row
          int index = i;
          fileset.removeAt(i);
          this.totalFiles--;
          // create new rows
          for (int k = 0; k < sops.size(); k++) {
            String sop = (String) sops.elementAt(k);
            Vector vec = new Vector();
            vec.addElement(sop);
            fileset.insert
              (Messages.getDataDictionary().resolveUrl
               (null, sop, 1).toString(), vec, index++);
            totalFiles++;
          }
          // continue after the inserted rows
          i = index - 1;
        } else { 
          // create fileset from local files
          for (int k = 0; k < sops.size(); k++) {
            String sop = (String) sops.elementAt(k);
            URL resolvedUrl = Messages.getDataDictionary().resolveUrl
              (null, sop, 1);
            // A mixed row keeps its original entry; each of its UIDs that resolves to a file URL
            // is also gathered into directFilesGroup.
            if (resolvedUrl != null && HttpFetch.isFileUrl(resolvedUrl)) {
              Vector vec = new Vector();
              vec.addElement(sop);          
              directFilesGroup.add(resolvedUrl.toString(), vec);                    
            }
          }
        }
        
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }

    // The lookup needs at least one unknown UID, no blocking row and a non-empty logDir.
    if (sopsToResolve.size() > 0 && 
        canResolve && Settings.getInstance().logDir.length() > 0) {
      // With UIDs a and b the query is SOPInstanceUIDs=a,b. It is joined to logDir with '?', or
      // with '&' if logDir already contains '?', and &post=true follows.
      String query = "SOPInstanceUIDs=";
      for (int i = 0; i < sopsToResolve.size(); i++)
        if (i != 0) 
          query += ","+(String) sopsToResolve.elementAt(i);
        else 
          query += (String) sopsToResolve.elementAt(i);

      String postId = "";
      String url = "";
      if (Settings.getInstance().logDir.indexOf('?') != -1) {
        url = Settings.getInstance().logDir + "&" + query+"&post=true";
      } else {
        url = Settings.getInstance().logDir + "?" + query+"&post=true";
      }

      // The gathered file rows are appended, totalFiles is corrected by the size change E - S
      // caused by keepFileUrlsOnly, and one row for the logDir URL carrying every unresolved UID
      // is added last.
      fileset.appendAll(directFilesGroup);
      totalFiles++;

      int S = fileset.size();
      fileset.keepFileUrlsOnly();
      int E = fileset.size();

      this.totalFiles += (E-S);
      fileset.add(url, sopsToResolve);
      this.totalFiles++;
    }
  }

  //
  // unzips the archive of the specified connection into a new local directory
  //
  private void extractZip(ResourceConnection dr) 
    throws IOException {

    // Each call unpacks into a fresh folder named ZIP_ plus a unique id under the session path.
    String destPath = ClientSettings.getInstance().getLocalStoragePrefs().getSessionPath();
    String zipDir = destPath + "/ZIP_" + StringUtils.nextUniqueId();
    
    ZipInputStream zis = new ZipInputStreamWrapper(dr.getInputStream());
    InputStream is = zis;
    DicomTree lastTreeToImport = null;

    ZipEntry entry = null;
    int count = 0;
    try {

      while ((entry = zis.getNextEntry()) != null) {
        count++;

        if (!entry.isDirectory()) {

          if (entry.getName().toUpperCase().endsWith("DICOMDIR")) {

            // The DICOMDIR entry is parsed straight from the zip stream and is not written to disk
            // here.
            CaptureInputStream ins = new CaptureInputStream(is);
            DicomObject data = new DicomObject(dr.getUrl().toString(), ins, Long.MAX_VALUE);
            data.readDataSet(true, 3);
            DicomTree template = new DicomTree(data);
            
            String dirUrl = dr.getUrl().toString()+" -> "+entry.getName();
            // AppState's table maps keys of the form archive URL, " -> ", entry name to local
            // URLs. A hit means this archive was unpacked before, so the tree reuses the stored
            // label instead of the new zipDir.
            String zipFileUrl = (String) AppState.getInstance().table.get(dirUrl);

            if (zipFileUrl == null) {
              File targetDirectory = new File(zipDir);
              template.setLabel
                (targetDirectory.toURI().toURL().toString()+"/"+entry.getName());
              AppState.getInstance().table.put
                (dirUrl, 
                 targetDirectory.toURI().toURL().toString()+"/"+entry.getName());
            } else {
              template.setLabel(zipFileUrl);
            }

            template.readDirectoryRecords();
            // The directory tree is imported into the shared pipeline and, when addToResults
            // holds, also into resultSet for this scan's result.
            AppState.getInstance().getPipeline().importPatients(template);

            if (!openViewer) // add to highlighted items
              Settings.getInstance().highlightedItems.addElement(template);

            if (addToResults)
              resultSet.importPatients(template);

          } else {

            String fname = entry.getName();
            String fileurl = dr.getUrl().toString()+" -> "+fname;
            
            // An entry already in the table is not written again, and the earlier local copy
            // stands.
            if ((String) AppState.getInstance().table.get(fileurl) == null) {               

              String file = zipDir + "/" + fname;
              File targetFile = new File(file);
              // An entry whose canonical path leaves zipDir, such as ../x, is skipped and gets no
              // table entry.
              if (isInsideDir(new File(zipDir), targetFile)) {
                if (targetFile.exists())
                  targetFile.delete();

                String dirs = targetFile.getParent();

                if (dirs != null) {
                  File d = new File(dirs);
                  if (!d.exists())
                    d.mkdirs();
                }

                // Deleting first lets createNewFile succeed. If it still returns false, the entry
                // is skipped without a table entry.
                if (targetFile.createNewFile()) {
                  // Reading from the ZipInputStream yields only the current entry's bytes, so each
                  // file gets exactly its own entry.
                  FileUtils.writeStreamToFile(is, targetFile);
                  AppState.getInstance().table.put(fileurl, targetFile.toURI().toURL().toString());
                }
              }
            }                
          }

        } else {

          String fname = entry.getName();
          // Directory keys use "->" without spaces plus a "(d)" suffix, so they never collide with
          // file keys.
          String dirurl = dr.getUrl().toString() + "->" + fname + "(d)";
          if ((String) AppState.getInstance().table.get(dirurl) == null) {
            String dirname = zipDir + "/" + fname;
            File targetDir = new File(dirname);
            if (isInsideDir(new File(zipDir), targetDir)) {
              if (!targetDir.exists())
                targetDir.mkdirs();
              AppState.getInstance().table.put
                (dirurl, targetDir.toURI().toURL().toString());
            }
          }
        }
        
        if (entry != null)
          zis.closeEntry();
      }
      
    } catch (Exception e) {
      
      // An error stops processing the rest of the archive but keeps what was already written, and
      // the stream is closed either way.
      e.printStackTrace();
      
    } finally {
      
      zis.close();
    }
  }

  private static boolean isInsideDir(File dir, File target) throws IOException {
    String base = dir.getCanonicalPath();
    String path = target.getCanonicalPath();
    // The separator-terminated prefix stops a sibling such as ZIP_123/x from passing as inside
    // ZIP_12; the folder itself also counts as inside.
    String prefix = base.endsWith(File.separator) ? base : base + File.separator;
    return path.equals(base) || path.startsWith(prefix);
  }

  /**
   * Writes each file entry to its own flat DcmFile_<id>.dcm under the session path, dropping the
   * entry's folders. It inserts one row per file, starting at index, and returns how many rows it
   * inserted.
   */
  private int extractZipEntries(ResourceConnection dr, ItemList fileset, int index)
    throws IOException {

    ZipInputStream zis = new ZipInputStreamWrapper(dr.getInputStream());
    InputStream is = zis;
    ZipEntry entry = null;

    int items = 0;
    int i = 0;
    try {
      
      while ((entry = zis.getNextEntry()) != null) {
        
        i++;

        if (!entry.isDirectory()) {

          // check if not already unzipped            
          Object key = null;
          // The key uses "->" without spaces, unlike extractZip's file keys, so mappings made by
          // one method are not found by the other.
          String fileurl = dr.getUrl().toString() +"->"+entry.getName();
          String targetUrl = (String) AppState.getInstance().table.get(fileurl);
          if (targetUrl == null) {

            String destPath = ClientSettings.getInstance().getLocalStoragePrefs().getSessionPath();            
            String file = destPath + "/DcmFile_" + StringUtils.nextUniqueId() + ".dcm";
            File targetFile = new File(file);
            if (targetFile.exists())
              targetFile.delete();
            String dirs = targetFile.getParent();

            if (dirs != null) {
              File d = new File(dirs);
              if (!d.exists())
                d.mkdirs();
            }

            if (targetFile.createNewFile()) {
              FileUtils.writeStreamToFile(is, targetFile);
              // Inserting at index + items keeps the archive's entry order. Example: entries a and
              // b at index 4 become rows 4 and 5.
              fileset.insert(targetFile.toURI().toURL().toString(), null, index+items);
              this.totalFiles++;
              items++;
              AppState.getInstance().table.put(fileurl, targetFile.toURI().toURL().toString());
            }

          } else {
            // An entry unpacked earlier is reused from its stored local URL without writing it
            // again.
            fileset.insert(targetUrl, null, index+items);
            this.totalFiles++;
            items++;
          }
        } 
        
        if (entry != null)
          zis.closeEntry();
      }

    } catch (Exception e) {
      
      e.printStackTrace();
      
    } finally {
      
      zis.close();
    }

    return items;
  }

  private void loadDicomFile(ResourceConnection dr) throws LoadException {
    CaptureInputStream ins = 
      new CaptureInputStream(dr.getInputStream());
    DicomObject dco = null;
    // The expected length comes from the connection when there is one, and Long.MAX_VALUE
    // otherwise.
    if (dr.getConnection() != null) {
      dco = new DicomObject(dr.getUrl().toString(), ins, dr.getConnection().getContentLength());          
    } else {
      dco = new DicomObject(dr.getUrl().toString(), ins, Long.MAX_VALUE);
    }
    
    // The capture stream's decrypt and encrypt flags are set before readDataSet is called.
    // Decryption is only turned on for URLs the data dictionary reports as existing.
    if (Messages.getDataDictionary().isConnected()) {
      if (Messages.getDataDictionary().exists(dr.getUrl()))
        ins.setDecrypt(true);
      ins.setEncrypt(true);
    }
    
    dco.readDataSet(true, 1);
    
    // A raw-type object is read as a directory, and its records are expanded into a tree labelled
    // with the source URL.
    if (dco.isRawType()) {
      DicomTree dit = new DicomTree(dco);
      dit.setLabel(dr.getUrl().toString());
      dit.readDirectoryRecords();
      AppState.getInstance().getPipeline().importPatients(dit);
         
      if (!openViewer) // add to highlighted items
        Settings.getInstance().highlightedItems.addElement(dit);
      
      if (addToResults)
        resultSet.importPatients(dit);
    } else {
      // An ordinary object is added to the shared pipeline and to this scan's resultSet.
      dco.addToTree(AppState.getInstance().getPipeline());
      
      if (addToResults)
        dco.addToTree(resultSet);
    }
    
    
    dco.closeInput();
    
  }
}
