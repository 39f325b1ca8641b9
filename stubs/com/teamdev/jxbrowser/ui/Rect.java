/* Stand-in for the embedded-browser library: a rectangle. */
package com.teamdev.jxbrowser.ui;

public record Rect(Point origin, Size size) {
}
