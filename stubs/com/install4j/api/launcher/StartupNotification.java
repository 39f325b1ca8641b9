/* Stand-in for the install4j launcher API (com.install4j.api.launcher): an in-process registry of the startup listener. */
package com.install4j.api.launcher;

/** A later launch of the application hands its arguments (e.g. a JNLP file) to the registered listener. */
public class StartupNotification {
	public interface Listener {
		void startupPerformed(String parameters);
	}

	private static Listener listener;

	public static synchronized void registerStartupListener(Listener l) {
		// This stub only stores the listener and never calls it, unlike install4j.
		listener = l;
	}
}
