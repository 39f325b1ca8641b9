/* Stand-in for the embedded-browser library: download event. */
package com.teamdev.jxbrowser.download.event;

import com.teamdev.jxbrowser.download.Download;

public record DownloadInterrupted(Download download) {
}
