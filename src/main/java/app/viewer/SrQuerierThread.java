package app.viewer;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.frames.ProgressDialog;
import it.drarivo.imageviewer.listeners.MessageListener;

import java.awt.Dialog;
import java.util.Vector;

/**
 * Searches the data source for SR series and finds the highest
 * series number among them.
 */
public class SrQuerierThread implements Runnable {
	private ImageViewer imageViewer = null;
	private ViewerFrame study = null;
	private Dialog dialog = null;
	private Study2 dataSource = null;
	private DicomImage resultList = null;
	private int maxSeriesNumber = 0;
	private MessageListener listener = null;
	private boolean showProgress = true;
	
	/**
	 * Constructor
	 * @param dialog An optional parent dialog for the progress dialog.
	 * @param resultList The result list returned by getResultList.
	 * @param dataSource The data source of the SR series.
	 */
	public SrQuerierThread(ImageViewer imageViewer, ViewerFrame study, Dialog dialog, DicomImage resultList, Study2 dataSource) {
		this.imageViewer = imageViewer;
		this.study = study;
		this.dialog = dialog;
		this.resultList = resultList;
		this.dataSource = dataSource;
	}
	
	/**
	 * Returns the study the thread is working on.
	 * @return A study instance or null.
	 */
	public ViewerFrame getStudy() {
		return this.study;
	}
	
	/**
	 * Returns the highest series number of all SR series.
	 * @return A series number.
	 */
	public int getMaxSeriesNumber() {
		return this.maxSeriesNumber;
	}
	
	/**
	 * Returns the result list given to the constructor.
	 * @return A result list.
	 */
	public DicomImage getResultList() {
		return this.resultList;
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
	 * Sets whether to show progress dialog while running or not.
	 * @param showProgress True for progress, false otherwise.
	 */
	public void setShowProgress(boolean showProgress) {
		this.showProgress = showProgress;
	}
	
	/**
	 * Queries the series of the data source if needed, then finds the highest
	 * series number among the SR series.
	 */
	@Override
	public void run() {
		// The listener is told before any dialog or query so it can track this work from its
		// start.
		if(this.listener != null) {
			this.listener.reportProgress("SR_QUERIER_THREAD");
		}
		
		ProgressDialog dlg = null;
		if(this.showProgress) {
			if(this.dialog != null) {
				dlg = new ProgressDialog(this.dialog, Messages.getPrimaryLogger().getMessage("queryServerProgrFrame.title"), Messages.getPrimaryLogger().getMessage("queryServerProgrFrame.instProgressLabel"), false, Messages.getPrimaryLogger().getMessage("frame.generic.stopCaption"));
			}
			else {
				dlg = new ProgressDialog(this.study.getWindow(), Messages.getPrimaryLogger().getMessage("queryServerProgrFrame.title"), Messages.getPrimaryLogger().getMessage("queryServerProgrFrame.instProgressLabel"), false, Messages.getPrimaryLogger().getMessage("frame.generic.stopCaption"));
			}
			// Long.MAX_VALUE is passed as the total, so the dialog has no real amount to measure
			// against while the query runs.
			dlg.writeTimestamped(this, Long.MAX_VALUE, "");
		}
		
		if(this.dataSource != null) {
			// Only in query push mode is the series list refreshed from the server first;
			// otherwise the children already loaded are used as they are.
			if(Settings.getInstance().pushMode.equalsIgnoreCase("query")) {
				SeriesRetrieveJob q = new SeriesRetrieveJob(AppState.getInstance().getPipeline());
				this.imageViewer.getComponentManager().addTask(q);
				// Every match key is a wildcard, so the job is narrowed only by the root record
				// set below.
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
				q.setQueryChildren(false);
				q.setForceReload(true);
				q.setMergeMode(1);
				q.setLoadChildren(true);
				q.run();
			}
			// The scan starts from maxSeriesNumber as left by any earlier run, and stays 0 when no
			// SR series has a numeric number.
			Vector series = this.dataSource.childrenOfType("SERIES", false, null);
			for(int i = 0; i < series.size(); i++) {
				SeriesNode item = (SeriesNode)series.elementAt(i);
				// Comparison is exact, so a modality written in another case is not counted.
				if(item.getModality().equals("SR")) {
					int seriesNumber = 0;
					try {
						seriesNumber = Integer.parseInt(item.getSeriesNumber());
						if(seriesNumber > this.maxSeriesNumber) {
							this.maxSeriesNumber = seriesNumber;
						}
					}
					catch(Exception xc) {
						// series without a numeric series number are skipped
					}
				}
			}
		}
		
		if(this.showProgress && dlg != null) {
			dlg.writeValue(this, "");
		}
		
		if(this.listener != null) {
			// The listener hears this call on every exit, whatever was found, so it serves as the
			// end-of-work signal.
			this.listener.reportFailure("SR_QUERIER_THREAD");
		}
	}
}
