/*
 * Does all its work inside run(), on whichever thread calls it, and passes each structured report
 * from the data source to the consumer table model. In query push mode it first refreshes the data
 * source's series with an all-wildcard SeriesRetrieveJob. It then collects one distinct reference
 * per SR document, downloads them all, and loads each one as an ImagingReport.
 */
package app.viewer;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.frames.ProgressDialog;
import it.drarivo.imageviewer.listeners.MessageListener;

import java.awt.Dialog;
import java.util.Vector;

/**
 * Retrieves the SR documents of the data source and passes them
 * to the consumer.
 */
public class SrRetrieverThread implements Runnable {
	private ImageViewer imageViewer = null;
	private ViewerFrame study = null;
	private Dialog dialog = null;
	/**
	 * This name is passed to both listener calls. Change it with setThreadName before calling run.
	 */
	private String threadName = "SR_RETRIEVER_THREAD";
	private ReportTableModel consumer = null;
	/**
	 * When this is null, run skips every retrieval step and only handles the dialog and the
	 * listener.
	 */
	private Study2 dataSource = null;
	private MessageListener listener = null;
	private boolean showProgress = true;

	/**
	 * The dialog may be null, but then study supplies the progress dialog's parent window, so
	 * study must be non-null whenever progress is shown.
	 */
	public SrRetrieverThread(ImageViewer imageViewer, ViewerFrame study, Dialog dialog, ReportTableModel consumer, Study2 dataSource) {
		this.imageViewer = imageViewer;
		this.study = study;
		this.dialog = dialog;
		this.consumer = consumer;
		this.dataSource = dataSource;
	}

	/**
	 * Returns the study the thread is working on.
	 * @return A study instance or null.
	 */
	public ViewerFrame getStudy() {
		return this.study;
	}
	
	public ReportTableModel getConsumer() {
		return this.consumer;
	}

	public void setThreadName(String threadName) {
		this.threadName = threadName;
	}
	
	/**
	 * Sets the listener to be notified when processing starts on this thread,
	 * and when it's about to finish.
	 * @param listener A listener instance.
	 */
	public void setListener(MessageListener listener) {
		this.listener = listener;
	}

	/**
	 * Sets whether to show progress dialog during download or not.
	 * @param showProgress True for progress, false otherwise.
	 */
	public void setShowProgress(boolean showProgress) {
		this.showProgress = showProgress;
	}
	
	/**
	 * Runs the report retriever thread, showing progress information, then sends the instances to the consumer.
	 */
	@Override
	public void run() {
		if(this.listener != null) {
			this.listener.reportProgress(this.threadName);
		}
		
		ProgressDialog dlg = null;
		if(this.showProgress) {
			if(this.dialog != null) {
				dlg = new ProgressDialog(this.dialog, Messages.getPrimaryLogger().getMessage("queryServerProgrFrame.title"), Messages.getPrimaryLogger().getMessage("queryServerProgrFrame.instProgressLabel"), false, Messages.getPrimaryLogger().getMessage("frame.generic.stopCaption"));
			}
			else {
				dlg = new ProgressDialog(this.study.getWindow(), Messages.getPrimaryLogger().getMessage("queryServerProgrFrame.title"), Messages.getPrimaryLogger().getMessage("queryServerProgrFrame.instProgressLabel"), false, Messages.getPrimaryLogger().getMessage("frame.generic.stopCaption"));
			}
			dlg.writeTimestamped(this, Long.MAX_VALUE, "");
		}
		
		if(this.dataSource != null) {
			// Runs only when pushMode equals "query", ignoring case. In any other mode, the series
			// the data source already holds are used as they are.
			if(Settings.getInstance().pushMode.equalsIgnoreCase("query")) {
				// The job is registered and then run synchronously on this thread, so the series
				// read below reflect its result. The data source must also be a DicomRecord for
				// the cast to its root.
				SeriesRetrieveJob q = new SeriesRetrieveJob(AppState.getInstance().getPipeline());
				this.imageViewer.getComponentManager().addTask(q);
				q.setPatientID("*");
				q.setPatientName("*");
				q.setStudyDate("*");
				q.setStudyDescription("*");
				q.setAccessionNumber("*");
				q.setInstitutionName("*");
				q.setRefPhysName("*");
				q.setCallingAETitle("*");
				q.setCalledAETitle("*");
				q.setModality("*");
				q.setRoot((DicomRecord)this.dataSource);
				q.setQueryChildren(true);
				q.setForceReload(true);
				q.setMergeMode(1);
				q.setLoadChildren(false);
				q.run();
			}
			// contains uses equals, so two documents whose first items are equal produce a single
			// download.
			Vector srRefs = new Vector();
			Vector series = this.dataSource.childrenOfType("SERIES", false, null);
			for(int i = 0; i < series.size(); i++) {
				SeriesNode item = (SeriesNode)series.elementAt(i);
				if(item.getModality().equals("SR")) {
					Vector instances = item.sortedChildren(false, null);
					for(int k = 0; k < instances.size(); k++) {
						DicomRecord record = (DicomRecord)instances.elementAt(k);
						if(record instanceof SrDocument) {
							// Only the first item of each queue is taken. An empty queue
							// contributes nothing.
							ItemQueue q = ((SrDocument)record).toDicomFile();
							if(q.size() > 0) {
								DicomObject obj = null;
								DicomObject srRef = q.getItem(0);
								if(!srRefs.contains(srRef)) {
									srRefs.addElement(srRef);
								}
							}
						}
					}
				}
			}
			
			new InstanceDownloader(this.imageViewer, srRefs, 100).run();
			
			for(int i = 0; i < srRefs.size(); i++) {
				// Each reference has its own try block, so a failure is printed and the loop moves
				// on to the next one.
				try {
					DicomObject obj = null;
					obj = (DicomObject)srRefs.elementAt(i);
					obj.openSource();
					obj.readDataSet(true, 3);
					obj.closeInput();
					ImagingReport document = new ImagingReport(obj);
					document.load();
					this.consumer.addDocument(document);
				}
				catch(Exception xc) {
					xc.printStackTrace();
				}
			}
		}

		if(this.showProgress && dlg != null) {
			dlg.writeValue(this, "");
		}
		
		if(this.listener != null) {
			this.listener.reportFailure(this.threadName);
		}
	}
}
