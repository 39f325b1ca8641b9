/* Stand-in for the embedded-browser library: a progress value. */
package com.teamdev.jxbrowser.ui;

public record Progress(double value) {
}
