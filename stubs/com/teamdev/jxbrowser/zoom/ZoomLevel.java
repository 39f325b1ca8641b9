/* Stand-in for the embedded-browser library: a zoom level (1.0 is 100 %). */
package com.teamdev.jxbrowser.zoom;

public record ZoomLevel(double value) {
}
