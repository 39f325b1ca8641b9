/* Stand-in for the embedded-browser library: the engine's media devices; the Swing renderer captures nothing, so it offers no devices. */
package com.teamdev.jxbrowser.media;

import com.teamdev.jxbrowser.event.Observable;

import java.util.List;

public final class MediaDevices extends Observable {
	public List<MediaDevice> list(MediaDeviceType type) {
		return List.of();
	}
}
