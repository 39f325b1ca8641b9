/* Stand-in for the embedded-browser library: a point. */
package com.teamdev.jxbrowser.ui;

public record Point(int x, int y) {
}
