/* Stand-in for Apple's macOS application API (com.apple.eawt): the smallest types the project compiles against. */
package com.apple.eawt;

import java.util.EventObject;

public abstract class AppEvent extends EventObject {
	AppEvent() {
		super(Application.getApplication());
	}

	public static class AboutEvent extends AppEvent {
	}
}
