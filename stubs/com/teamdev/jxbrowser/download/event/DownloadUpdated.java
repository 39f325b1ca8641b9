/* Stand-in for the embedded-browser library: download progress event. */
package com.teamdev.jxbrowser.download.event;

import com.teamdev.jxbrowser.download.Download;
import com.teamdev.jxbrowser.ui.Progress;

import java.util.Optional;

public record DownloadUpdated(Download download, Optional<Progress> progress, long currentSpeed) {
}
