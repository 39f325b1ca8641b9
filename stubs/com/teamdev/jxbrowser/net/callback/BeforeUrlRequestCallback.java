/* Stand-in for the embedded-browser library: callback run before a URL request is sent. */
package com.teamdev.jxbrowser.net.callback;

public interface BeforeUrlRequestCallback {
	Response on(Params params);

	interface Params {
		String url();
	}

	record Response() {
		public static Response proceed() {
			return new Response();
		}
	}
}
