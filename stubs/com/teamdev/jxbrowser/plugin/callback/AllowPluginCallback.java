/* Stand-in for the embedded-browser library: callback deciding whether a plugin may run. */
package com.teamdev.jxbrowser.plugin.callback;

import com.teamdev.jxbrowser.net.MimeType;

import java.util.List;

public interface AllowPluginCallback {
	Response on(Params params);

	interface Params {
		Plugin plugin();
	}

	interface Plugin {
		List<MimeType> mimeTypes();
	}

	record Response(boolean allowed) {
		public static Response allow() {
			return new Response(true);
		}
	}
}
