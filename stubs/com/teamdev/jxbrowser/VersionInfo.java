/* Stand-in for the embedded-browser library: version of the Swing-rendered replacement (no Chromium inside). */
package com.teamdev.jxbrowser;

public final class VersionInfo {
	private VersionInfo() {
	}

	public static String version() {
		return "Swing stand-in " + System.getProperty("java.version");
	}

	/**
	 * Always "none", unlike JxBrowser, which gives the version of its bundled Chromium.
	 */
	public static String chromiumVersion() {
		return "none";
	}
}
