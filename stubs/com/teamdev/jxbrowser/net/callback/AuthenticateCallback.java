/* Stand-in for the embedded-browser library: callback asked for credentials. */
package com.teamdev.jxbrowser.net.callback;

public interface AuthenticateCallback {
	void on(Params params, Action action);

	interface Params {
		String url();
	}

	interface Action {
		void authenticate(String user, String password);

		void cancel();
	}
}
