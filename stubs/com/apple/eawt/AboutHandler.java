/* Stand-in for Apple's macOS application API (com.apple.eawt): the smallest types the project compiles against. */
package com.apple.eawt;

public interface AboutHandler {
	void handleAbout(AppEvent.AboutEvent e);
}
