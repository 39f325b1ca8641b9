/* Stand-in for the embedded-browser library: engine-wide zoom levels, observed for ZoomLevelChanged. */
package com.teamdev.jxbrowser.zoom;

import com.teamdev.jxbrowser.event.Observable;

public final class ZoomLevels extends Observable {
}
