/*
 * Walks the studies of the shared TransferableList on a minimum-priority thread and writes each
 * object whose resolved URL is not a file URL into the local cache directory. List callbacks and
 * setActive clear continueWork, which ends the current pass so the next begins at the first study;
 * cancelFor sets cancelled and interrupts the worker. Completed series and studies are kept as
 * UIDs in two sets so later passes skip them. Each study's reference count records its state: 1
 * while in progress, 2 once prefetched, 0 if cut short or failed. With deferred set, the object
 * does not listen to the list and run makes one pass only.
 */
package app.viewer;

import it.drarivo.imageviewer.ImageViewer;

import java.io.File;
import java.net.URL;
import java.util.HashSet;
import java.util.Vector;

// Thread to prefetch all the SOP instances in a list of studies
public class Prefetcher implements StudyListListener, Runnable
	{
	private ImageViewer viewer = null;
	private TransferableList model = null;
	private boolean active = false;
	private String cacheDir = "";
	private boolean deferred = false;
	private Thread worker = null;
	/**
	 * Attempts per instance; after a success the remaining attempts do nothing.
	 */
	private int retries = 3;
	private boolean running = true;
	private boolean continueWork = true;
	private boolean cancelled = false;
	/**
	 * UIDs of the instance being fetched, set only inside downloadInstance while it downloads;
	 * cancelFor compares against them.
	 */
	private String currentStudyUid = "";
	private String currentSeriesUid = "";
	private String currentInstanceUid = "";
	/**
	 * UIDs of studies whose every instance downloaded without a failed attempt in a pass that was
	 * not cut short.
	 */
	private HashSet prefetchedStudies = new HashSet();
	private HashSet prefetchedSeries = new HashSet();
	//---------------------------------------------------------------
	public Prefetcher(ImageViewer viewer, TransferableList model, boolean active, String cacheDir, boolean deferred)
		{this.viewer = viewer; this.model = model; this.active = active; this.cacheDir = cacheDir; this.deferred = deferred;
		// A deferred prefetcher never registers, so list changes do not restart it.
		if (!this.deferred) this.model.addListener(this);}
	//---------------------------------------------------------------
	// Stops the current download if it belongs to the given study or series
	// and forgets that they were prefetched.
	public void cancelFor(String studyUid, String seriesUid)
		{
		// Either UID matching is enough to cancel and interrupt the worker.
		if (ObjectUtil.equalsNullSafe(this.currentStudyUid, studyUid) ||
			ObjectUtil.equalsNullSafe(this.currentSeriesUid, seriesUid))
			{
			this.cancelled = true;
			try
				{
				if (this.worker != null)
					{if (this.worker.isAlive()) this.worker.interrupt();}
				}
			catch (Throwable ignored) {}
			}
		// The UIDs are forgotten even when nothing was being downloaded for them, so the next pass
		// walks them again.
		this.prefetchedStudies.remove(studyUid);
		this.prefetchedSeries.remove(seriesUid);
		Study2 study = null;
		// Under the list lock, resets the reference count of the first study with this UID to 0.
		synchronized (this.model.getLock())
			{
			for (int i=0; i<this.model.size(); i++)
				{
				study = this.model.getItem(i);
				if (study != null)
					{if (study.getStudyInstanceUid().equals(studyUid))
						{study.setReferenceCount(0); break;}}
				}
			}
		}
	//---------------------------------------------------------------
	@Override
	public void onItemAdded(Study2 study, int index) {this.continueWork = false;} // restart
	//---------------------------------------------------------------
	@Override
	public void onItemRemoved(Study2 study, int index) {this.continueWork = false;} // restart
	//---------------------------------------------------------------------------
	@Override
	public void onCleared() {this.continueWork = false;} // restart
	//---------------------------------------------------------------
	public void stop() {this.continueWork = false; this.running = false;}
	//---------------------------------------------------------------
	public boolean getActive() {return this.active;}
	//---------------------------------------------------------------
	public boolean isStudyPrefetched(String studyUid)
		{
		if (this.prefetchedStudies.contains(studyUid)) return true;
		return false;
		}
	//---------------------------------------------------------------
	public boolean isSeriesPrefetched(String seriesUid)
		{
		if (this.prefetchedSeries.contains(seriesUid)) return true;
		return false;
		}
	//---------------------------------------------------------------
	public void setActive(boolean active)
		{
		if (this.active != active)
			{
			this.active = active;
			this.continueWork = false; // restart
			}
		}
	//---------------------------------------------------------------
	public void setCacheDir(String cacheDir)
		{
		if (!ObjectUtil.equalsNullSafe(this.cacheDir, cacheDir))
			{this.cacheDir = cacheDir;}
		}
	//---------------------------------------------------------------
	public Thread getWorker() {return this.worker;}
	//---------------------------------------------------------------
	@Override
	public void run()
		{
		this.worker = Thread.currentThread();
		// startIndex stays 0, so every pass begins at the first study.
		int startIndex = 0;
		int studyIndex = 0;
		// Polls once a second until AppState's flagC is set or AppState is gone.
		waitForModel();
		boolean studyLoaded = true;
		while (this.running && AppState.getInstance() != null)
			{
			// Clearing running before the pass makes the outer loop stop after this single pass.
			if (this.deferred) this.running = false; // do it once only
			studyIndex = startIndex;
			studyLoaded = true;
			this.continueWork = true; // restart
			this.currentStudyUid = "";
			// Ends on a null item (end of the list), on a restart request from a listener or
			// setActive, when inactive, or on cancel.
			while (studyLoaded && this.continueWork  && getActive() && !this.cancelled)
				{
				try
					{
					boolean someFailed = false;
					Study2 study = null;
					synchronized (this.model.getLock())
						{
						study = this.model.getItem(studyIndex);
						studyIndex++; // increment
						if (study == null) studyLoaded = false;
						}
					if (study != null)
						{
						// Marks the study in progress; an already prefetched study goes straight
						// to 2 and is skipped.
						study.setReferenceCount(1);
						if (isStudyPrefetched(study.getStudyInstanceUid()))
							{study.setReferenceCount(2); continue;} // already prefetched...
						// track prefetch...
						if (Settings.getInstance().dateFormat.length() > 0)
							{ClientActionNotifier tracker = new ClientActionNotifier(this.viewer, null);
							tracker.setFromStudy(study, "StudyPrefetchStart");
							tracker.run();}
						//--------------------
						Vector series = findSeries(study);
						for (int i=0; i<series.size() && this.continueWork; i++)
							{
							boolean seriesFailed = false;
							if (this.cancelled) break;
							SeriesNode dicomSeries = (SeriesNode) series.elementAt(i);
							// Recorded series are skipped without querying their instances, though
							// the study itself is still walked.
							if (!isSeriesPrefetched(dicomSeries.getSeriesUid()))
								{
								Vector instances = findInstances(dicomSeries);
								DicomRecord instance = null;
								for (int j=0; j<instances.size() && this.continueWork; j++)
									{
									if (this.cancelled) break;
									instance = (DicomRecord) instances.elementAt(j);
									boolean ok = false;
									// Example: with retries 3, failure, failure, then success
									// leaves someFailed and seriesFailed true, so neither the
									// series nor the study is recorded, although the file was
									// cached.
									for (int k=0; k<this.retries; k++)
										{
										try
											{
											if (!ok)
												{
												ok = downloadInstance(instance);
												if (!ok) {someFailed = true; seriesFailed = true;}
												}
											}
										catch (Throwable t) {t.printStackTrace(); someFailed = true; seriesFailed = true;}
										}
									}
								// A series is recorded only if the pass was not cut short and none
								// of its attempts failed.
								if (this.continueWork && !this.cancelled)
									{if (!seriesFailed)
										{this.prefetchedSeries.add(dicomSeries.getSeriesUid());}}
								}
							}
						// A study is recorded and set to 2 only when complete with no failed
						// attempt; otherwise its count drops back to 0.
						if (this.continueWork && !this.cancelled)
							{
							if (!someFailed)
								{
								this.prefetchedStudies.add(study.getStudyInstanceUid());
								study.setReferenceCount(2);
								}
							else study.setReferenceCount(0);
							}
						else study.setReferenceCount(0);
						// track end of prefetch...
						if (Settings.getInstance().dateFormat.length() > 0)
							{ClientActionNotifier tracker = new ClientActionNotifier(this.viewer, null);
							tracker.setFromStudy(study, "StudyPrefetchEnd");
							tracker.run();}
						//---------------------
						} // if
					} // try
				catch (Throwable t) {t.printStackTrace();}
				// Never go out of the above loop on errors
				}
			// While inactive, the outer loop keeps polling every 10 s until setActive turns it
			// back on.
			if (!this.cancelled && this.running && ((this.continueWork || !getActive() || !studyLoaded)))
				{
				// Wait before the next pass, unless the pass was cut short
				// by a model update.
				try {Thread.sleep(10000);} catch (InterruptedException ignored) {}
				}
			// Thread.interrupted clears the interrupt left by cancelFor, so it does not cut short
			// the next pass's sleeps and downloads.
			if (this.cancelled) {this.cancelled = false; Thread.interrupted();}
			} // while (this.running && AppState.getInstance() != null)
		} // run()
	//---------------------------------------------------------------------------
	public Thread startWorker()
		{
		this.worker = new Thread(this, getClass().getSimpleName());
		// Minimum priority, below the NORM_PRIORITY used by PeriodicRunner's thread.
		this.worker.setPriority(Thread.MIN_PRIORITY);
		this.worker.start();
		return this.worker;
		}
	//---------------------------------------------------------------------------
	private boolean downloadInstance(DicomRecord instance) throws Exception
		{
		SeriesNode ser = (SeriesNode) instance.getParent();
		Study2 stu = (Study2) ser.getParent();
		String studyUid = stu.getStudyInstanceUid();
		String seriesUid = ser.getSeriesUid();
		String instanceUid = instance.getSopInstanceUid();
		// Locks the object the store returns for this UID, so code that locks the same object does
		// not run alongside the download.
		synchronized (AppState.getInstance().getStore().getCachedObject(instanceUid))
			{
			URL url = new URL(HttpFetch.getBaseUrl(), instance.getFullPath());
			// When the resolved URL is a file URL nothing is fetched, and true is returned, so the
			// instance counts as done.
			if (!HttpFetch.isFileUrl(Messages.getDataDictionary().resolveUrl(url, instanceUid, 1)))
				{
				this.currentStudyUid = studyUid;
				this.currentSeriesUid = seriesUid;
				this.currentInstanceUid = instanceUid;
				// A non-empty Settings.timeFormat turns on a notice for the instance about to be
				// loaded, sent on its own thread.
				if (Settings.getInstance().timeFormat.length() > 0)
					{
					ClientWillLoadNotifier n = new ClientWillLoadNotifier();
					n.addInstances(instance.toDicomFile());
					n.startThread();
					}
				//----------------------------------------------------------
				String cacheFile = LocalCacheResolver.buildCachePath(this.cacheDir, instanceUid, 1, true);
				// Note the names: file is the ".tmp" download target and tmp is the final cache
				// path it is renamed to.
				File file = new File(cacheFile + ".tmp");
				File tmp = new File(cacheFile);
				DebugLog.log(viewer, "Prefetching SOP Instance " + instanceUid + ": "
					+ url + " --> " + file.getAbsolutePath() + ")...");
				boolean downloaded = HttpFetch.downloadToFile(url.toString(), file.getAbsolutePath(), null, 0, 0, null, null, null);
				if (downloaded)
					{
					// Files of 132 bytes or less are deleted and count as failed; larger ones are
					// renamed into place before copyFile and upload are given the final path.
					if (file.length() > 132L)
						{
						if (file.renameTo(tmp))
							{
							try {Messages.getDataDictionary().copyFile(url, tmp.toURI().toURL());}
							catch (Exception e) {e.printStackTrace();}
							Messages.getDataDictionary().upload(instanceUid, 1, tmp.getAbsolutePath());
							}
						} // fine check
					else {downloaded = false; file.delete();}
					}
				// Clearing the UIDs stops cancelFor from matching this instance once its download
				// is over.
				this.currentStudyUid = "";
				this.currentSeriesUid = "";
				this.currentInstanceUid = "";
				return downloaded;
				} // if
			return true;
			} // synchronized
		}
	//---------------------------------------------------------------
	private Vector findSeries(Study2 study)
		{
		// For a hidden study the series are queried anew, replace the study's children and are
		// marked hidden, so findInstances queries their instances as well; otherwise the existing
		// SERIES children are used.
		Vector v = null;
		// handle hidden...
		if (study.isHidden()) // hidden
			{
			SeriesRetrieveJob job = new SeriesRetrieveJob(null);
			job.setQueryLevel(1);
			job.setCalledAETitle(study.getCalledAeTitle());
			job.setCallingAETitle(study.getCallingAeTitle());
			job.setModality("*");
			v = job.querySeries(study);
			study.removeAllChildren();
			SeriesNode ser = null;
			for (int j=0; j<v.size(); j++)
				{ser = (SeriesNode) v.elementAt(j); study.addChild(ser); ser.setHidden(true);}
			}
		else // not hidden
			{
			v = study.childrenOfType("SERIES", true, null);
			}
		return v;
		}
	//---------------------------------------------------------------
	private Vector findInstances(SeriesNode series)
		{
		// Hidden series get their instances by a query that replaces their children; visible
		// series collect IMAGE children first and append the other listed types, so images are
		// fetched first.
		Vector v = null;
		// handle hidden...
		if (series.isHidden()) // hidden
			{
			Study2 study = (Study2) series.getParent();
			SeriesRetrieveJob job = new SeriesRetrieveJob(null);
			job.setQueryLevel(1);
			job.setCalledAETitle(study.getCalledAeTitle());
			job.setCallingAETitle(study.getCallingAeTitle());
			v = job.queryInstances(series);
			series.removeAllChildren();
			DicomRecord on = null;
			for (int j=0; j<v.size(); j++) {on = (DicomRecord) v.elementAt(j); series.addChild(on);}
			}
		else // not hidden
			{
			// Get all children of type IMAGE, then add the other object types
			v = series.childrenOfType("IMAGE", true, null);
			//--------------------------------------------------------------
			// retrieve all objects...
			series.addChildrenOfType(v, "PRESENTATION", true, null);
			series.addChildrenOfType(v, "ENCAP DOC", true, null);
			series.addChildrenOfType(v, "SR DOCUMENT", true, null);
			series.addChildrenOfType(v, "RT DOSE", true, null);
			series.addChildrenOfType(v, "RT STRUCTURE SET", true, null);
			series.addChildrenOfType(v, "RT PLAN", true, null);
			series.addChildrenOfType(v, "RT TREAT RECORD", true, null);
			series.addChildrenOfType(v, "KEY OBJECT DOC", true, null);
			//-------------------------------------------------------------
			}
		return v;
		}
	//---------------------------------------------------------------
	private void waitForModel()
		{
		// Returns at once if AppState is gone; run's outer loop then exits too.
		while (AppState.getInstance() != null && !AppState.getInstance().flagC)
			{try {Thread.sleep(1000);} catch (Exception ex) {}}
		}
	//---------------------------------------------------------------
	} // class Prefetcher
