/* Stand-in for the embedded-browser library: callback choosing the capture device for a page. */
package com.teamdev.jxbrowser.media.callback;

import com.teamdev.jxbrowser.media.MediaDevice;
import com.teamdev.jxbrowser.media.MediaDeviceType;

import java.util.List;

public interface SelectMediaDeviceCallback {
	Response on(Params params);

	interface Params {
		List<MediaDevice> mediaDevices();

		MediaDeviceType mediaDeviceType();
	}

	record Response(MediaDevice device) {
		public static Response select(MediaDevice device) {
			return new Response(device);
		}
	}
}
