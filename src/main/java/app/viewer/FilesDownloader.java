/*
 * Downloads a fixed list of URLs one after another into uniquely named files in the session
 * folder, keeping the paths of successful downloads. The thread is its own ValueWriter: HttpFetch
 * reports per-file progress through writeTimestampedLog, and each callback fires a step counting
 * 100 units per finished file plus the current file's reported value. A start event comes first,
 * and a finished event is fired even when a download throws.
 */
package app.viewer;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.ObservableThread;

import java.util.ArrayList;
import java.util.Collection;

public class FilesDownloader extends ObservableThread implements ValueWriter {
	private ImageViewer viewer;
	private long startTime;
	private boolean stopped;
	private int totalFiles;
	private int doneFiles;
	private int currentFileBytes;
	private String extension;
	private final ArrayList<String> sources;
	private final ArrayList<String> downloaded;

	public FilesDownloader(ImageViewer viewer, Collection urls, String extension) {
		startTime = 0L;
		stopped = false;
		totalFiles = 0;
		doneFiles = 0;
		currentFileBytes = 0;
		this.extension = ".dwl";
		sources = new ArrayList();
		downloaded = new ArrayList();
		this.viewer = viewer;
		sources.addAll(urls);
		totalFiles = sources.size();
		this.extension = extension;
	}

	@Override
	public String getName() {
		return "FilesDownloader";
	}

	@Override
	public boolean isRunning() {
		return true;
	}

	@Override
	public void shutdown() {
		stopped = true;

		try {
			Thread current = this.getThread();
			if (current != null && current.isAlive()) {
				current.interrupt();
			}
		} catch (Throwable ignored) {
		}

	}

	@Override
	public boolean isActive() {
		return stopped;
	}

	/**
	 * Milliseconds since run began.
	 */
	@Override
	public long getSpeed() {
		return System.currentTimeMillis() - startTime;
	}

	/**
	 * Scales elapsed time per done unit to the units left: 23000 ms for 230 of 500 units is 100 ms
	 * per unit, so 270 units left give 27000 ms.
	 */
	@Override
	public long getElapsedTime() {
		long estimate = 0L;
		double rate = Double.MAX_VALUE;
		if (this.getTotal() > 0L) {
			rate = (double)this.getSpeed() / (double)this.getTotal();
		}

		long remaining = (long)((double)(this.getProgress() - this.getTotal()) * rate);
		if (remaining < 0L) {
			remaining = 0L;
		}

		return remaining;
	}

	/**
	 * Total units, 100 per file.
	 */
	@Override
	public long getProgress() {
		return (long)(totalFiles * 100);
	}

	@Override
	public long getTotal() {
		return (long)(doneFiles * 100 + currentFileBytes);
	}

	@Override
	public boolean isBackground() {
		return false;
	}

	@Override
	public void writeTimestamped(Object objectID, long length, String text) {
		this.fireStep(this, this.getTotal(), Messages.getPrimaryLogger().getString("mainStatusAndProgrPanel.status.downloading"));
	}

	/**
	 * HttpFetch is called with 0 and 100 below, and the value received here is added to doneFiles
	 * * 100 in getTotal.
	 */
	@Override
	public void writeTimestampedLog(Object objectID, long bytesRead, String text) {
		currentFileBytes = (int)bytesRead;
		this.fireStep(this, this.getTotal(), Messages.getPrimaryLogger().getString("mainStatusAndProgrPanel.status.downloading"));
	}

	@Override
	public void writeValue(Object object, String text) {
		this.fireStep(this, this.getTotal(), Messages.getPrimaryLogger().getString("mainStatusAndProgrPanel.status.downloading"));
	}

	@Override
	public void run() {
		startTime = System.currentTimeMillis();
		thread = Thread.currentThread();
		stopped = false;
		doneFiles = 0;
		currentFileBytes = 0;

		try {
			this.fireProgress(this, this.getProgress(), Messages.getPrimaryLogger().getString("mainStatusAndProgrPanel.status.downloading"));
			int i = 0;

			// Stops before the next file once shutdown has been called; a failed download still
			// counts as done so progress keeps moving.
			while(i < sources.size() && !this.isActive()) {
				String localFolder = ClientSettings.getInstance().getLocalStoragePrefs().getSessionPath();
				String localPath = localFolder + "/DwlFile_" + StringUtils.nextUniqueId() + extension;
				DebugLog.log(viewer, "Downloading " + sources.get(i) + "...");
				if (HttpFetch.downloadToFile(sources.get(i), localPath, this, 0, 100, Messages.getPrimaryLogger().getString("mainStatusAndProgrPanel.status.downloading"), this, null)) {
					downloaded.add(localPath);
				}

				++doneFiles;
				++i;
			}
		} finally {
			this.fireFinished(this, Messages.getPrimaryLogger().getString("mainStatusAndProgrPanel.status.downloading"));
		}

	}
}
