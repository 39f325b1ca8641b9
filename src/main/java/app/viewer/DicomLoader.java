/*
 * Coordinates a pool of DicomDownloader workers that share readQueue: enqueue adds each batch to
 * readQueue, which the workers consume, and to decodeQueue, which is kept only to measure
 * progress. run starts the workers, waits until all their threads exit, and repeats until shutdown
 * or interrupt. Workers report back through the DownloadListener methods; the loader dispatches
 * finished datasets to the store, decides which study is current, collects error text for a dialog
 * and forwards events to LoaderListeners. running is true when every worker is idle and readQueue
 * is empty; updateRunning(true) recomputes it, other reads use the cached value.
 */
package app.viewer;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.ObservableThread;
import it.drarivo.imageviewer.frames.ErrorDialog;

import java.util.ArrayList;

import javax.swing.SwingUtilities;

public class DicomLoader extends ObservableThread implements DownloadListener {
	private ImageViewer viewer;
	private long lastUpdateTime;
	private long startTime;
	private long elapsedTime;
	private long estimatedRemaining;
	private int receivedCount;
	private int changedCount;
	private long totalBytes;
	private long doneBytes;
	private ItemQueue readQueue;
	private ItemQueue decodeQueue;
	private Study currentSeries;
	private final Object stateLock;
	private DicomDownloader[] workers;
	private boolean running;
	/**
	 * Volatile because shutdown sets it from another thread while run's loop reads it.
	 */
	private volatile boolean stopRequested;
	private String errorHtml;
	private final Object errorLock;
	private int errorCount;
	private final ArrayList<LoaderListener> listeners3;
	/**
	 * Set by each constructor call, so getInstance returns the most recently created loader until
	 * clearInstance.
	 */
	private static DicomLoader instance;

	public DicomLoader(ImageViewer viewer) {
		lastUpdateTime = 0L;
		startTime = 0L;
		elapsedTime = 0L;
		estimatedRemaining = 0L;
		receivedCount = 0;
		changedCount = 0;
		totalBytes = 0L;
		doneBytes = 0L;
		readQueue = new ItemQueue();
		decodeQueue = new ItemQueue();
		currentSeries = null;
		stateLock = new Object();
		workers = null;
		this.running = true;
		errorHtml = "";
		errorLock = new Object();
		errorCount = 0;
		listeners3 = new ArrayList();
		this.viewer = viewer;
		readQueue.setAutoSort(true);
		instance = this;
	}

	public static void clearInstance() {
		instance = null;
	}

	public static DicomLoader getInstance() {
		return instance;
	}

	@Override
	public String getName() {
		return "DICOMLoader";
	}

	@Override
	public boolean isRunning() {
		return true;
	}

	/**
	 * Clears pending work and shuts down every worker that has a thread; errors are swallowed so
	 * one failing worker does not stop the rest from being shut down.
	 */
	@Override
	public void shutdown() {
		stopRequested = true;
		readQueue.clear();

		try {
			synchronized(stateLock) {
				if (workers != null) {
					for(int i = 0; i < workers.length; ++i) {
						try {
							if (workers[i].getThread() != null) {
								workers[i].shutdown();
							}
						} catch (Throwable theError) {
						}
					}
				}
			}
		} catch (Throwable ignored) {
		}

	}

	@Override
	public boolean isActive() {
		return false;
	}

	/**
	 * Milliseconds since the current batch started, as of the last updateProgress.
	 */
	@Override
	public long getSpeed() {
		return elapsedTime;
	}

	/**
	 * Returns the remaining-time estimate in milliseconds computed by updateProgress.
	 */
	@Override
	public long getElapsedTime() {
		return estimatedRemaining;
	}

	/**
	 * Returns totalBytes, 100 units per tracked item; getTotal returns the units done.
	 */
	@Override
	public long getProgress() {
		return totalBytes;
	}

	@Override
	public long getTotal() {
		return doneBytes;
	}

	@Override
	public boolean isBackground() {
		return true;
	}

	/**
	 * Uses the cached running flag without recomputing it.
	 */
	@Override
	public boolean isHidden() {
		return this.updateRunning(false);
	}

	public void addListener(LoaderListener listener) {
		synchronized(listeners3) {
			listeners3.add(listener);
		}
	}

	public void removeListener(LoaderListener listener) {
		synchronized(listeners3) {
			listeners3.remove(listener);
		}
	}

	public void notifySeriesChanged(Study what) {
		synchronized(listeners3) {
			for(int i = 0; i < listeners3.size(); ++i) {
				LoaderListener l = listeners3.get(i);
				l.onSeriesAdded(what);
			}

		}
	}

	public void notifySeriesEnded(Study whatStore) {
		synchronized(listeners3) {
			for(int i = 0; i < listeners3.size(); ++i) {
				LoaderListener listener = listeners3.get(i);
				listener.onSeriesRemoved(whatStore);
			}

		}
	}

	/**
	 * Called when loading goes quiet: closes the current study, drops the progress list, shows any
	 * collected errors, then signals finished and onLoadStart to listeners.
	 */
	public void startLoading() {
		if (currentSeries != null) {
			notifySeriesEnded(currentSeries);
			currentSeries = null;
		}

		synchronized(decodeQueue.getItems()) {
			decodeQueue.clear();
			if (errorHtml.length() > 0) {
				showErrorDialog();
			}
		}

		this.fireFinished(this, Messages.getPrimaryLogger().getString("mainStatusAndProgrPanel.status.downloading"));
		synchronized(listeners3) {
			for(int i = 0; i < listeners3.size(); ++i) {
				LoaderListener listener = listeners3.get(i);
				listener.onLoadStart();
			}

		}
	}

	/**
	 * Called when a worker becomes busy after the loader was idle; reports progress at the current
	 * total.
	 */
	public void pauseLoading() {
		synchronized(listeners3) {
			for(int i = 0; i < listeners3.size(); ++i) {
				LoaderListener loader = listeners3.get(i);
				loader.onLoadPause();
			}

		}

		this.fireProgress(this, totalBytes, Messages.getPrimaryLogger().getString("mainStatusAndProgrPanel.status.downloading"));
	}

	public void broadcastMessage(String message) {
		synchronized(listeners3) {
			for(int i = 0; i < listeners3.size(); ++i) {
				LoaderListener listener = listeners3.get(i);
				listener.onLoaderMessage(message);
			}

		}
	}

	/**
	 * Queues are cleared both before and after cancelling, because a worker finishing its item may
	 * requeue it in between; the forced update recalculates progress without firing a step.
	 */
	public void stopWorkers() {
		synchronized(stateLock) {
			synchronized(readQueue.getItems()) {
				readQueue.clear();
				decodeQueue.clear();
			}

			if (workers != null) {
				for(int i = 0; i < workers.length; ++i) {
					workers[i].cancelCurrent();
				}
			}

			synchronized(readQueue.getItems()) {
				readQueue.clear();
				decodeQueue.clear();
			}

			this.updateProgress(true);
		}
	}

	/**
	 * Same pattern, removing only items matching the given name.
	 */
	public void cancelMatching(String seriesUID) {
		synchronized(stateLock) {
			synchronized(readQueue.getItems()) {
				readQueue.removeByName(seriesUID);
				decodeQueue.removeByName(seriesUID);
			}

			if (workers != null) {
				for(int i = 0; i < workers.length; ++i) {
					workers[i].cancelMatching(seriesUID);
				}
			}

			synchronized(readQueue.getItems()) {
				readQueue.removeByName(seriesUID);
				decodeQueue.removeByName(seriesUID);
			}

			this.updateProgress(true);
		}
	}

	/**
	 * If the loader is idle when the batch arrives, timing, counters, errors and the progress list
	 * restart so the estimate covers only the new work; otherwise the batch joins the run in
	 * progress.
	 */
	public void enqueue(ItemQueue queue) {
		boolean started = false;
		synchronized(stateLock) {
			synchronized(queue.getItems()) {
				queue.sort();
				showQueueInfo(queue);
			}

			synchronized(readQueue.getItems()) {
				if (this.updateRunning(true)) {
					boolean currentlyStopped = true;
					startTime = System.currentTimeMillis();
					estimatedRemaining = 0L;
					receivedCount = 0;
					changedCount = 0;
					decodeQueue.clear();
					synchronized(errorLock) {
						errorCount = 0;
					}
				}

				readQueue.addAll(queue);
				readQueue.sort();
				decodeQueue.addAll(queue);
				this.updateProgress(true);
			}
		}
	}

	@Override
	public void run() {
		// Each pass starts a fresh set of workers; when they all exit without a stop request,
		// running is set and startLoading runs before the next pass.
		thread = Thread.currentThread();
		errorHtml = "";
		errorCount = 0;
		DebugLog.log(viewer, "DICOMLoader thread started...");
		boolean keepRunning = true;

		while(keepRunning && !stopRequested && !Thread.currentThread().isInterrupted()) {
			this.startWorkers();
			waitWorkers();
			if (stopRequested || Thread.currentThread().isInterrupted()) {
				break;
			}
			running = true;
			this.startLoading();
		}

		DebugLog.log(viewer, "Exiting from loader thread");
	}

	/**
	 * Synchronized so counting and dispatch from several workers do not interleave. Datasets below
	 * status 9 are only counted; failures while dispatching become loader messages.
	 */
	@Override
	public synchronized void onDataSetChanged(DicomObject dcm) {
		++receivedCount;
		if (dcm.getStatus() < 9) {
			return;
		}

		try {
			AppState.getInstance().getStore().dispatchObject(dcm);
		} catch (Exception ex) {
			ex.printStackTrace();
			String e = "";
			if (ex.getMessage() != null && !ex.getMessage().equals("")) {
				e = (dcm.getUrlString() + ": " + ex.getMessage() + ".");
			} else {
				e = (dcm.getUrlString() + ": " + Messages.getPrimaryLogger().getString("err.dlg.decodingExc.msg"));
			}

			this.onMessage(e);
		}

	}

	@Override
	public synchronized void onSeriesChanged(DicomImage img) {
		++changedCount;
		// Example with three workers on study A when an image from B arrives: if workers report B,
		// B and nothing, otherCount is 3 and B becomes current; if one still reports A, the count
		// is 2 and A stays.
		if (currentSeries != null && !currentSeries.equals(img.getSeries().getStudy())) {
			int otherCount = 0;

			for(int i = 0; i < workers.length; ++i) {
				if (!currentSeries.equals(workers[i].getSeries())) {
					++otherCount;
				}
			}

			// switch only when no worker is still on the current series
			if (otherCount == workers.length) {
				this.notifySeriesEnded(currentSeries);
				this.notifySeriesChanged(img.getSeries().getStudy());
				currentSeries = img.getSeries().getStudy();
			}
		} else if (currentSeries == null) {
			this.notifySeriesChanged(img.getSeries().getStudy());
			currentSeries = img.getSeries().getStudy();
		}

		// The image is also queued to the viewer's stringTable when one exists.
		if (viewer.stringTable != null) {
			viewer.stringTable.enqueue(img);
		}

	}

	@Override
	public void onDataSetProgress(DicomObject dcm, int p, String txt) {
		this.refreshProgress();
	}

	@Override
	public void onDataSetStatus(DicomObject dcm, int p, String txt) {
		this.refreshProgress();
	}

	@Override
	public void onDataSetMessage(DicomObject dcm, String msg) {
		this.refreshProgress();
	}

	/**
	 * Recomputes running; startLoading runs only on the change from busy to idle, when the last
	 * worker idles with readQueue empty.
	 */
	@Override
	public void onIdle() {
		synchronized(stateLock) {
			boolean wasRunning = this.updateRunning(false);
			if (this.updateRunning(true) && !wasRunning) {
				this.startLoading();
			}

		}
	}

	/**
	 * Forces running false without recounting, so the next onIdle sees a transition, and pauses
	 * only if the loader had been idle.
	 */
	@Override
	public void onBusy() {
		synchronized(stateLock) {
			boolean wasRunning = this.updateRunning(false);
			running = false;
			if (wasRunning) {
				this.pauseLoading();
			}

		}
	}

	/**
	 * Errors are numbered from 0 under errorLock, so the first two messages become Error 0 and
	 * Error 1 in the dialog text.
	 */
	@Override
	public void onMessage(String msg) {
		synchronized(errorLock) {
			errorHtml = errorHtml + "<b>Error " + errorCount++ + "</b>: " + msg + "<br><br>";
		}

		this.broadcastMessage(msg);
	}

	/**
	 * Worker count comes from ViewerSettings; every worker shares readQueue and reports to this
	 * loader.
	 */
	private void startWorkers() {
		synchronized(stateLock) {
			workers = null;
			workers = new DicomDownloader[ViewerSettings.getInstance().downloaderCount];

			for(int i = 0; i < ViewerSettings.getInstance().downloaderCount; ++i) {
				workers[i] = new DicomDownloader(viewer, readQueue, i);
				workers[i].addListener(this);
				workers[i].start();
			}

		}
	}

	/**
	 * Joins in one-second slices until each thread is gone or has cleared its field; an exception
	 * while joining restores the interrupt flag and returns, which run then treats as a stop.
	 */
	private void waitWorkers() {
		DebugLog.log(viewer, "Waiting for exit of all down-decoder threads...");
		if (workers != null && workers.length != 0) {
			for(int i = 0; i < workers.length; ++i) {
				while(workers[i] != null && workers[i].getThread() != null && workers[i].getThread().isAlive()) {
					try {
						workers[i].getThread().join(1000L);
					} catch (Exception e) {
						Thread.currentThread().interrupt();
						return;
					}
				}
			}

			DebugLog.log(viewer, "All down-decoder threads exited");
		} else {
			DebugLog.log(viewer, "All down-decoder threads exited");
		}
	}

	/**
	 * Only when a time format is configured, starts a separate notifier thread for the queued
	 * instances.
	 */
	public void showQueueInfo(ItemQueue queue) {
		if (Settings.getInstance().timeFormat.length() > 0) {
			ClientWillLoadNotifier notifier = new ClientWillLoadNotifier();
			notifier.addInstances(queue);
			notifier.startThread();
		}

	}

	/**
	 * invokeAndWait blocks until the dialog has been shown on the Swing event thread; errorHtml is
	 * cleared afterwards even if showing failed.
	 */
	private void showErrorDialog() {
		this.errorHtml = "<html>" + this.errorHtml + "</html>";

		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					ErrorDialog errDlg = new ErrorDialog(viewer, viewer.getFocusedScreen(), errorHtml);
					errDlg.setVisible(true);
				}
			});
		} catch (Exception e) {
		}

		this.errorHtml = "";
	}

	public void refreshProgress() {
		this.updateProgress(false);
	}

	/**
	 * Counts 100 units per item in decodeQueue: status 2, 5 or 9 and above count in full, others
	 * by their percent. Example: four items, two finished and two at 40 and 0 percent, give 240 of
	 * 400; after 12000 ms that is 50 ms per unit, so 160 units left estimate 8000 ms.
	 */
	public void updateProgress(boolean forced) {
		boolean due = true;
		long now = System.currentTimeMillis();
		elapsedTime = now - startTime;
		// throttle updates to one per second unless forced
		if (now - lastUpdateTime < 1000L) {
			due = false;
		}

		if (due || forced) {
			synchronized(decodeQueue.getItems()) {
				doneBytes = 0L;
				totalBytes = (long)(100 * decodeQueue.size());

				for(int i = 0; i < decodeQueue.size(); ++i) {
					DicomObject item = decodeQueue.getItem(i);
					if (item.getStatus() == 2 || item.getStatus() == 5 || item.getStatus() >= 9) {
						doneBytes += 100L;
					} else {
						doneBytes += (long)item.getProgressPercent();
					}
				}
			}

			double rate = Double.MAX_VALUE;
			if (doneBytes > 0L) {
				rate = (double)elapsedTime / (double)doneBytes;
			}

			estimatedRemaining = (long)((double)(totalBytes - doneBytes) * rate);
			if (estimatedRemaining < 0L) {
				estimatedRemaining = Long.MAX_VALUE;
			}

			lastUpdateTime = System.currentTimeMillis();
			// Forced updates refresh the numbers silently; only unforced ones fire a step to
			// observers.
			if (!forced) {
				this.fireStep(this, doneBytes, Messages.getPrimaryLogger().getString("mainStatusAndProgrPanel.status.downloading"));
			}
		}

	}

	/**
	 * With force, recomputes running from worker idleness and readQueue; without it, returns the
	 * last computed value.
	 */
	public boolean updateRunning(boolean force) {
		if (force) {
			boolean allIdle = true;
			synchronized(stateLock) {
				if (workers != null) {
					for(int i = 0; i < workers.length; ++i) {
						if (!workers[i].isIdle()) {
							allIdle = false;
						}
					}
				}
			}

			running = allIdle && readQueue.isEmpty();
		}

		return running;
	}
}
