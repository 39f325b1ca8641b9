/* Stand-in for the embedded-browser library: a download, observed for the Download* events. */
package com.teamdev.jxbrowser.download;

import com.teamdev.jxbrowser.download.event.DownloadCanceled;
import com.teamdev.jxbrowser.download.event.DownloadPaused;
import com.teamdev.jxbrowser.event.Observable;

public final class Download extends Observable {
	private volatile DownloadState state = DownloadState.IN_PROGRESS;
	private volatile boolean paused;

	public DownloadState state() {
		return state;
	}

	public boolean isPaused() {
		return paused;
	}

	public void pause() {
		paused = true;
		fire(new DownloadPaused(this));
	}

	public void resume() {
		paused = false;
	}

	public void cancel() {
		state = DownloadState.CANCELED;
		fire(new DownloadCanceled(this));
	}
}
