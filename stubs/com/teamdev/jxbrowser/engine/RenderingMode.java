/* Stand-in for the embedded-browser library: rendering modes (both render through Swing here). */
package com.teamdev.jxbrowser.engine;

public enum RenderingMode {
	HARDWARE_ACCELERATED, OFF_SCREEN
}
