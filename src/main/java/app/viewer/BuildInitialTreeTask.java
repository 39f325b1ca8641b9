/*
 * Runs as an observable worker that downloads an XML tree from the URL held in the calledAeTitle
 * setting, parses it into a DOM document and passes it to the pipeline's readXml, with this task
 * as the PathResolver. run records its thread and start time and clears the cancelled flag.
 * shutdown sets that flag, interrupts the thread and fires a finished event, and run checks the
 * flag after the download so it can stop before parsing. resolvePath builds a per-record URL
 * carrying the session's auth token and client session id, plus the AE titles when the record sits
 * under a SeriesNode inside a Study2.
 */
package app.viewer;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.ObservableThread;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;

public class BuildInitialTreeTask extends ObservableThread implements PathResolver 
{
    /**
     * Used only as the source argument when logging the early exit from run.
     */
    private ImageViewer viewer = null;    
    /**
     * Set at the start of run. getSpeed reports the milliseconds since this value, so before run
     * starts it counts from the epoch.
     */
    private long startTime = 0;    
    /**
     * Set by shutdown and reset by run, and returned by isActive, so isActive() being true here
     * means the task was cancelled.
     */
    private boolean cancelled = false;    

    public BuildInitialTreeTask(ImageViewer viewer) {

        this.viewer = viewer;
    }

    @Override
    public String getName() {

        return "BuildInitialTreeHelper";
    }

    @Override
    public boolean isRunning() {

        return true;
    }

    @Override
    public void shutdown() {

		// The flag is set before the interrupt so that run, once the download returns, sees the
		// cancellation through isActive and stops before parsing.
		cancelled = true;
		// Any failure while getting or interrupting the thread is swallowed, so the finished event
		// below is always fired.
		try {
								
			Thread thread = getThread();
			if(thread != null) {

			    if(thread.isAlive()) {
			    	
			        thread.interrupt();
			    }
			}
		}
		catch(Throwable t) {}

    	// Listeners are told the task finished as soon as shutdown is called, without waiting for
    	// run to return. run skips its own finished event while cancelled is set.
    	fireFinished(this, Messages.getPrimaryLogger().getString("mainStatusAndProgrPanel.status.scanning") ); //$NON-NLS-1$        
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
    	
        return -1;
    }

    @Override
    public long getProgress() {
    	
        return Long.MAX_VALUE;
    }

    @Override
    public long getTotal() {
    	
        return -1;
    }

    @Override
    public boolean isBackground() {
    	
        return false;
    }

    /**
     * Fetches the initial tree XML from the configured URL, adding the session
     * credentials if missing, and loads it into the pipeline.
     */
    @Override
    public void run() {
    	
    	startTime = System.currentTimeMillis();
    	// Records the worker thread in the inherited thread field before any blocking work starts.
    	thread = Thread.currentThread();    	
    	// Clearing the flag here lets the same task instance run again after an earlier shutdown.
    	cancelled = false;
    	    	    	
		// With an empty calledAeTitle setting, run does nothing: no progress event, no download
		// and no finished event.
		if (Settings.getInstance().calledAeTitle.length() > 0) {
			
			fireProgress(this, Long.MAX_VALUE, Messages.getPrimaryLogger().getString("mainStatusAndProgrPanel.status.scanning") );		     			

			String urlString = Settings.getInstance().calledAeTitle;
			try {
				// Credentials are appended only when neither ?AuthenticationToken= nor
				// &AuthenticationToken= appears. The separator is & if the URL already has a
				// query, otherwise ?. For example, host/tree becomes
				// host/tree?AuthenticationToken=<token>&CliSessID=<id>, while host/tree?a=1 gets
				// &AuthenticationToken=... appended.
				if (!Settings.getInstance().calledAeTitle.contains("?AuthenticationToken=") && !Settings.getInstance().calledAeTitle.contains("&AuthenticationToken=")) {
					if (Settings.getInstance().calledAeTitle.indexOf("?") != -1) {
						urlString += "&";						
					}
					else {
						urlString += "?";						
					}
					// Both values are URL-encoded as UTF-8. If the encoding or a session lookup
					// throws, the catch below leaves urlString as it was after the separator was
					// added.
					urlString += "AuthenticationToken=" + URLEncoder.encode(AppState.getInstance().getSessionId().getAuthToken(),"UTF-8") + "&CliSessID=" + URLEncoder.encode(AppState.getInstance().getSessionId().getCliSessionId(), "UTF-8");
				}
			}
			catch (Exception e) {
				
				e.printStackTrace();
			}
						
			// Blocks until the download returns; cancellation is checked only afterwards.
			byte []fileContent = HttpFetch.fetchBytes( urlString );

			// A shutdown during the download marks the tree load as cancelled in AppState and
			// returns before parsing, without a finished event from run.
			if (isActive()) {
				
				AppState.getInstance().treeLoadCancelled=true;				
				DebugLog.log(viewer, "Exiting tree building thread (BuildInitialTreeHelper)"); //$NON-NLS-1$
				return;
			}
	
			try	{

				DocumentBuilder builder = XmlUtils.createDocumentBuilder();		
				ByteArrayInputStream stream = new ByteArrayInputStream(fileContent);
				Document doc = builder.parse(stream);
					
				// The pipeline receives the parsed document together with this task as the
				// PathResolver it may use to build record URLs.
				AppState.getInstance().getPipeline().readXml(doc, this);
				stream.close();
			}
			catch (Exception e) {
				
				// Parse or read failures are only printed, and control still reaches the finished
				// check below.
				e.printStackTrace();
			}
			
		    // Rechecked after parsing, so a shutdown during readXml does not lead to a second
		    // finished event from run.
		    if (!isActive()) {
		    	
		    	fireFinished(this, Messages.getPrimaryLogger().getString("mainStatusAndProgrPanel.status.scanning") );		     			
		    }
		}
    }
 
    
	/**
	 * Builds the URL used to load one record. A record that has a file path keeps it and gains any
	 * missing AuthenticationToken, CliSessID, CallingAETitle and CalledAETitle parameters. A
	 * record without a file path gets a new URL based on the tempDir setting. Returns an empty
	 * string if any step throws.
	 */
	@Override
	public String resolvePath(DicomRecord set, String studyUID, String seriesUID, String objectUID) {
		
    	String restorationPath = set.getFilePath();
    	String finalPath = ""; //$NON-NLS-1$
    	Study2 data = null;
    	
		// data stays null unless the record's parent is a SeriesNode whose own parent is a Study2.
		// Only then are AE title values available.
		if (set.getParent() != null  && set.getParent() instanceof SeriesNode) {
			
			SeriesNode series = (SeriesNode) set.getParent();
			if (series.getParent() != null  && series.getParent() instanceof Study2) {
				
				data = ((Study2) series.getParent());
			}
		}
		
		try {

			// A record with no file path gets a URL built on tempDir that carries every
			// identifier. The AE titles are added only when the record sits under a SeriesNode
			// inside a Study2.
			if (restorationPath.length() == 0) {
				
				// The separator rule is the same as in run: & when tempDir already contains ?,
				// otherwise ?.
				if (Settings.getInstance().tempDir.indexOf("?") != -1) {
					
					finalPath = Settings.getInstance().tempDir + "&"; //$NON-NLS-1$
				}
				else {
					
					finalPath = Settings.getInstance().tempDir + "?"; //$NON-NLS-1$
				}
				// With tempDir host/get and objectUID 1.2, the result starts
				// host/get?SOPInstanceUID=1.2&AuthenticationToken=... and continues with studyUID,
				// seriesUID and objectUID, so the object UID is sent both as SOPInstanceUID and as
				// objectUID.
				finalPath += "SOPInstanceUID="+ URLEncoder.encode(objectUID,"UTF-8") //$NON-NLS-1$
					+ "&"; //$NON-NLS-1$
				finalPath += "AuthenticationToken=" + URLEncoder.encode(AppState.getInstance().getSessionId().getAuthToken(), "UTF-8")+ "&CliSessID=" + URLEncoder.encode(AppState.getInstance().getSessionId().getCliSessionId(), "UTF-8") + "&" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				
				+ "studyUID=" + URLEncoder.encode(studyUID,"UTF-8") + "&" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ "seriesUID="+ URLEncoder.encode(seriesUID,"UTF-8") + "&" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ "objectUID="+ URLEncoder.encode(objectUID,"UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				if (data!=null) {
					finalPath += "&CallingAETitle="+ URLEncoder.encode(data.getCallingAeTitle(),"UTF-8")+ "&CalledAETitle="+ URLEncoder.encode(data.getCalledAeTitle(),"UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
			}
			else {
				
				// Each parameter is checked on its own, as ?name= or &name=, so a path that
				// already carries some of them gets only the rest.
				finalPath = restorationPath;

				if (finalPath.indexOf("?AuthenticationToken=") == -1 && finalPath.indexOf("&AuthenticationToken=") == -1) {
					if (finalPath.indexOf("?") != -1) {
						
						finalPath += "&"; //$NON-NLS-1$
					}
					else {
						
						finalPath += "?"; //$NON-NLS-1$
					}
					finalPath += "AuthenticationToken=" + URLEncoder.encode(AppState.getInstance().getSessionId().getAuthToken(),"UTF-8"); //$NON-NLS-1$
				}
				
				// The separator is chosen again for each parameter, because the step above may
				// have just added the first ?.
				if (finalPath.indexOf("?CliSessID=") == -1 && finalPath.indexOf("&CliSessID=") == -1) {
					if (finalPath.indexOf("?") != -1) {
						
						finalPath += "&"; //$NON-NLS-1$
					}
					else {
						
						finalPath += "?"; //$NON-NLS-1$
					}
					finalPath += "CliSessID=" + URLEncoder.encode(AppState.getInstance().getSessionId().getCliSessionId(),"UTF-8"); //$NON-NLS-1$
				}


				// The title values come from the enclosing Study2 and are written only when data
				// was found.
				if (finalPath.indexOf("?CallingAETitle=") == -1 && finalPath.indexOf("&CallingAETitle=") == -1) {
					if (finalPath.indexOf("?") != -1) {
						finalPath += "&"; //$NON-NLS-1$
					}
					else {
						finalPath += "?"; //$NON-NLS-1$
					}
					if (data!=null)
						finalPath += "CallingAETitle=" + URLEncoder.encode(data.getCallingAeTitle(),"UTF-8"); //$NON-NLS-1$
				}
				
				if (finalPath.indexOf("?CalledAETitle=") == -1 && finalPath.indexOf("&CalledAETitle=") == -1) {
					if (finalPath.indexOf("?") != -1) {
						finalPath += "&"; //$NON-NLS-1$
					}
					else {
						finalPath += "?"; //$NON-NLS-1$
					}
					if (data!=null)
						finalPath += "CalledAETitle=" + URLEncoder.encode(data.getCalledAeTitle(),"UTF-8");	//$NON-NLS-1$				
				}
				
			}

		}
		catch (Exception e) {
			
			// Any exception raised while building the URL, including one from a null value passed
			// to URLEncoder.encode, makes the method return an empty string instead of a partial
			// URL.
			e.printStackTrace();
			finalPath = ""; //$NON-NLS-1$
		}
		
		return finalPath;
	}    
}
