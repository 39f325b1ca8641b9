/* Stand-in for the embedded-browser library: callback run when a page's window object is ready, before page scripts. */
package com.teamdev.jxbrowser.browser.callback;

import com.teamdev.jxbrowser.frame.Frame;

public interface InjectJsCallback {
	Response on(Params params);

	interface Params {
		Frame frame();
	}

	record Response() {
		public static Response proceed() {
			return new Response();
		}
	}
}
