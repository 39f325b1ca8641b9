/* Stand-in for Apple's macOS application API (com.apple.eawt): the smallest types the project compiles against. */
package com.apple.eawt;

import java.awt.Desktop;

/** Routes the application menu's About item to the handler through java.awt.Desktop where supported. */
public class Application {
	private static final Application application = new Application();

	public static Application getApplication() {
		return application;
	}

	public void setAboutHandler(AboutHandler handler) {
		if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.APP_ABOUT))
			Desktop.getDesktop().setAboutHandler(handler == null ? null : e -> handler.handleAbout(new AppEvent.AboutEvent()));
	}
}
