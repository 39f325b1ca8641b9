/* Stand-in for the embedded-browser library: states of a download. */
package com.teamdev.jxbrowser.download;

public enum DownloadState {
	IN_PROGRESS, COMPLETE, CANCELED, INTERRUPTED
}
