/*
 * Runs as an observable worker over a queue of items. For each item it passes the item's URL to
 * the data dictionary store's download and open, and cancels that series' background loads. It
 * then acts once per distinct study: when asked, it cancels matching loader work and clears the
 * app store's cache for that study, and when a proxy user is configured it sends a ClearCache
 * request to the server. Afterwards run may hand the same queue to the study loader, and finally
 * it fires a finished event.
 */
package app.viewer;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.ObservableThread;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ClearCacheTask extends ObservableThread {

	private long startTime = 0;    
	private ItemQueue studies;
	private boolean clearStudyCache = false;
	private boolean clearViewerCache = false;

	public ClearCacheTask(ItemQueue studies, boolean clearStudyCache, boolean clearViewerCache) {

		this.studies = studies;
		this.clearStudyCache = clearStudyCache;
		this.clearViewerCache = clearViewerCache;
	}

	/**
	 * A failure on one item is printed and the loop moves on. The study is recorded before the
	 * download, so an item whose later steps throw still takes part in the per-study pass.
	 */
	public void clearCaches() {

		// Maps each study UID to the first item seen for it, so the second loop runs once per
		// study. For example, three items from two studies give two entries.
		HashMap seriesKo = new HashMap<>();
		RemoteStore store = Messages.getDataDictionary();

		for (int i = 0; i < studies.size(); i++) {
			try {

				DicomObject ko = studies.getItem(i);
				ko.getSopInstanceUidCached();	
				if (!seriesKo.containsKey(ko.getStudyUidCached())) {

					seriesKo.put(ko.getStudyUidCached(), ko);

				}

				store.download(new URL(ko.getUrlString()));		
				store.open(ko.getSopInstanceUidCached(), 999);		
				ImageViewer.getInstance().getBackgroundLoader().cancelFor(ko.getStudyUidCached(),ko.getSeriesUidCached());									
			}
			catch (Throwable t) {

				t.printStackTrace();
			}
		}

		for (Map.Entry entry : (Set<Map.Entry>) seriesKo.entrySet()) {

			DicomObject ko = (DicomObject) entry.getValue();

			// clearStudyCache controls only the local cancellation and cache clearing. The server
			// request below depends only on the proxyUser setting.
			if (clearStudyCache) {

				DicomLoader.getInstance().cancelMatching(ko.getStudyUidCached());	
				AppState.getInstance().getStore().clearCaches(ko.getStudyUidCached());
			}

			if (Settings.getInstance().proxyUser != null && !Settings.getInstance().proxyUser.isEmpty()) {

				// The updater runs synchronously on this thread.
				StudyStatusUpdater query = new StudyStatusUpdater(ImageViewer.getInstance(), ImageViewer.getInstance().getFocusedScreen());
				query.setQueryType(0);
				query.setPatientId(ko.getPatientIdCached());
				query.setIssuerOfPatientId(ko.getIssuerOfPatientIdCached());
				query.setStudyInstanceUid(ko.getStudyUidCached());
				query.setAccessionNumber(ko.getAccessionNumberCached());
				query.setCallingAeTitle(ko.getReferencedUid());
				query.setCalledAeTitle(ko.getReferencedPath());
				query.setAction("ClearCache");
				query.run();

				// A failed server request is only reported on stderr and does not stop the
				// remaining studies.
				if (!query.wasSuccessful()) {

					System.err.println("Failed to clear server-side cache related to study ["+ko.getStudyUidCached()+"]");	    			
				}
			}
		}        		

	}

	@Override
	public String getName() {

		return "ClearCacheHelper";
	}

	@Override
	public boolean isRunning() {

		return true;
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

	@Override
	public void shutdown() {

		// Interrupts the worker stored in thread.
		Thread t = thread;
		if (t != null)
			t.interrupt();
	}

	@Override
	public boolean isActive() {

		// Reads the interrupted flag of whichever thread calls it, which need not be the worker
		// thread.
		return Thread.currentThread().isInterrupted();
	}


	@Override
	public void run() {

		// Stores the worker thread so that shutdown can interrupt it. A shutdown made while thread
		// is still null does nothing.
		thread = Thread.currentThread();
		startTime = System.currentTimeMillis();
		fireProgress(this, Long.MAX_VALUE, "");
		clearCaches();

		// The queue is re-enqueued only after all clearing has finished, so any reload comes after
		// the caches were cleared.
		if (clearViewerCache) {

			ImageViewer.getInstance().getStudyLoader().enqueue(studies);
		}

		fireFinished(this, "");
	}

}
