/* Stand-in for the embedded-browser library: a size. */
package com.teamdev.jxbrowser.ui;

public record Size(int width, int height) {
	public boolean isEmpty() {
		return width <= 0 || height <= 0;
	}
}
