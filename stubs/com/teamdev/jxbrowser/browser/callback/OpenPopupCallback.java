/* Stand-in for the embedded-browser library: callback asked to show a popup browser. */
package com.teamdev.jxbrowser.browser.callback;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.ui.Rect;

public interface OpenPopupCallback {
	Response on(Params params);

	interface Params {
		Browser popupBrowser();

		Rect initialBounds();
	}

	record Response() {
		public static Response proceed() {
			return new Response();
		}
	}
}
