/* Stand-in for the embedded-browser library: a media capture device. */
package com.teamdev.jxbrowser.media;

public record MediaDevice(String name, MediaDeviceType type) {
}
