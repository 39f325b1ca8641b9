/* Stand-in for the embedded-browser library: event of a changed zoom level for a host. */
package com.teamdev.jxbrowser.zoom.event;

import com.teamdev.jxbrowser.zoom.ZoomLevel;

public record ZoomLevelChanged(String host, ZoomLevel level) {
}
