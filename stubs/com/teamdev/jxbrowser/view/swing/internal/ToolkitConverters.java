/* Stand-in for the embedded-browser library: conversions to AWT geometry. */
package com.teamdev.jxbrowser.view.swing.internal;

import com.teamdev.jxbrowser.ui.Point;
import com.teamdev.jxbrowser.ui.Size;

import java.awt.Dimension;

public final class ToolkitConverters {
	private ToolkitConverters() {
	}

	public static java.awt.Point toPoint(Point p) {
		return new java.awt.Point(p.x(), p.y());
	}

	public static Dimension toDimension(Size s) {
		return new Dimension(s.width(), s.height());
	}
}
