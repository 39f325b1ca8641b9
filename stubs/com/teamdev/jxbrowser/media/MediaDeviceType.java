/* Stand-in for the embedded-browser library: kinds of media device. */
package com.teamdev.jxbrowser.media;

public enum MediaDeviceType {
	AUDIO_DEVICE, VIDEO_DEVICE
}
