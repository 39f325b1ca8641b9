/*
 * Rebuilds and loads a query result when a QUERY_THREAD failure is reported to this listener.
 * runQuery turns either every PATIENT entry of dataSource or the single selected node into an
 * ItemQueue tagged with depth, and starts a ClientActionNotifier when dateFormat is set. Patient
 * and study nodes also yield an ItemList, which is loaded through a remote LoadFileSetScanner.
 * Other results go to a ClearCacheTask or to the study loader, depending on the load options.
 */
package app.viewer;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.listeners.MessageListener;

import java.awt.Component;
import java.util.Vector;

public class QueryListener implements MessageListener {

  private DicomTree dataSource = null;
  private DicomRecord queryNode = null;
  private LoadOptions options = null;
  private int depth = 0;
  private String title = "";
  private ViewerFrame progress = null;
  private Component parentComponent = null;
  private ImageViewer viewer = null;

  public QueryListener(DicomTree dataSource, DicomRecord queryNode, LoadOptions opts, 
                       int depth, String title, ImageViewer viewer,
                       ViewerFrame progress, 
                       Component parentComponent) {

    this.viewer = viewer;
    this.dataSource = dataSource;
    this.queryNode = queryNode;
    this.options = opts;
    this.depth = depth;
    this.title = title;
    this.progress = progress;
    this.parentComponent = parentComponent;
  }

  @Override
  public void reportProgress(String message) {
  }

  @Override
  public void reportFailure(String id) {
    // Only the QUERY_THREAD id triggers a query; other failures are ignored.
    if (id.equals("QUERY_THREAD"))
      runQuery();
  }

  public void runQuery() {

    // level names the query level for the notifier. It stays empty when no node is given or the
    // node's type is not matched.
    String level = "";
    Object loadTask = null;
    Component parent = this.parentComponent;
    if (parentComponent != null && parent.isVisible()) {
      parent = parentComponent;
    } else {
      parent = progress.getWindow();
    }
    // A caller-supplied options object is reused, so setView changes it for the caller as well.
    LoadOptions opts = null;
    if (options != null)
      opts = options;
    else 
      opts = new LoadOptions();
    opts.setView(progress);

    ItemQueue result = new ItemQueue();
    ItemList result2 = null;
    if (queryNode == null) {      
      // With no node, every patient in dataSource is loaded; a null dataSource gives an empty
      // result and nothing is loaded.
      if (dataSource != null) {
        Vector pats = dataSource.collectEntries("PATIENT", false, null);        
        for (int i = 0; i < pats.size(); i++) {
          Patient pat = (Patient) pats.elementAt(i);
          ItemQueue tmp = pat.buildDicomFile(opts.getCloseOnDone());
          // Each queue gets depth through broadcastInt before being merged into result.
          tmp.broadcastInt(depth);
          result.addAll(tmp);
        }
      }
    } else { // single node
      // Record types are matched case-insensitively. An unmatched type leaves result empty.
      if (queryNode.getRecordType().equalsIgnoreCase("PATIENT")) {
        level = "PATIENT";
        Patient pat = (Patient) queryNode;        
        ItemQueue tmp = pat.buildDicomFile(opts.getCloseOnDone());
        tmp.broadcastInt(depth);
        result.addAll(tmp);
        // Only PATIENT and STUDY set result2, which later sends loading through LoadFileSetScanner
        // instead of through result.
        result2 = pat.buildResultSet();          
      } else if (queryNode.getRecordType().equalsIgnoreCase("STUDY")) {
        level = "STUDY";
        Study2 study = (Study2) queryNode;
        ItemQueue tmp = study.buildDicomFile(opts.getCloseOnDone());
        tmp.broadcastInt(depth);
        result.addAll(tmp);
        result2 = study.buildFileset();  
      } else if (queryNode.getRecordType().equalsIgnoreCase("SERIES")) {
        level = "SERIES";
        SeriesNode ser = (SeriesNode) queryNode;        
        Study2 study = (Study2) ((SeriesNode) queryNode).getParent();
        ItemQueue tmp = ser.buildDicomFile(opts.getCloseOnDone());
        tmp.broadcastInt(depth);
        result.addAll(tmp);
      } else if (queryNode.getRecordType().equalsIgnoreCase("IMAGE")) {        
        ImageRecord img = (ImageRecord) queryNode;        
        SeriesNode ser = (SeriesNode) img.getParent();
        // IMAGE, PRESENTATION, SR DOCUMENT and ENCAP DOC all report the INSTANCE level.
        level = "INSTANCE";
        ItemQueue tmp = img.buildDicomFile(opts.getCloseOnDone());
        tmp.broadcastInt(depth);
        result.addAll(tmp);        
      } else if (queryNode.getRecordType().equalsIgnoreCase("PRESENTATION")) {        
        PresentationState state = (PresentationState) queryNode;
        SeriesNode ser = (SeriesNode) state.getParent();
        level = "INSTANCE";
        ItemQueue tmp = state.buildDicomFile(opts.getCloseOnDone());
        tmp.broadcastInt(depth);
        result.addAll(tmp);
      } else if (queryNode.getRecordType().equalsIgnoreCase("SR DOCUMENT")) {        
        SrDocument srdoc = (SrDocument) queryNode;
        SeriesNode ser = (SeriesNode) srdoc.getParent();
        level = "INSTANCE";
        ItemQueue tmp = srdoc.buildDicomFile(opts.getCloseOnDone());
        tmp.broadcastInt(depth);
        result.addAll(tmp);
      } else if (queryNode.getRecordType().equalsIgnoreCase("ENCAP DOC")) {        
        EncapsulatedDocRecord encapdoc = (EncapsulatedDocRecord) queryNode;
        SeriesNode ser = (SeriesNode) encapdoc.getParent();
        Study2 study = (Study2) ser.getParent();        
        level = "INSTANCE";
        ItemQueue tmp = encapdoc.buildDicomFile(opts.getCloseOnDone());
        tmp.broadcastInt(depth);
        result.addAll(tmp);
      }
    }
    
    // The notifier receives title as its base string and progress as its view.
    if (Settings.getInstance().dateFormat.length()>0 && result.size()>0) {
      ClientActionNotifier notifier = 
        new ClientActionNotifier(viewer, progress);
      notifier.setFromImageSet(result, title, level);
      notifier.start();     
    }      
    
    if (result2 != null) {
        // The scanner runs in remote mode with title as its baseUrl string, which it passes only
        // to its own notifier. The series browser is skipped, and the scanner runs on its own
        // thread after registration.
        LoadFileSetScanner task = new LoadFileSetScanner
          (viewer, opts, result2, true, title, true);
        task.setSkipSeriesView(true);          
        viewer.getComponentManager().addTask(task);
        task.start();
    }
    else if (result.size() > 0) {
      
        // The queue carries opts, whose view was set to progress above.
        result.setLoadOptions(opts);
        
        if (Settings.getInstance().isSyncScroll() && 
            ViewerSettings.getInstance().isReqImgsAsLossyFirst())
          result.refresh(0);
          
        // ClearCacheTask runs on the calling thread and gets openInBackground for both flags.
        // Without reuseWindow the queue is enqueued only when openInBackground is set, so with
        // both off nothing is loaded here.
        if (opts.getReuseWindow()) { 

          ClearCacheTask task = new ClearCacheTask
            (result, opts.getOpenInBackground(), opts.getOpenInBackground());
          ImageViewer.getInstance().getComponentManager().addTask(task);
          task.run();
          
        } else {
          if (opts.getOpenInBackground())
            viewer.getStudyLoader().enqueue(result);
        }         
    }     

  }
}
