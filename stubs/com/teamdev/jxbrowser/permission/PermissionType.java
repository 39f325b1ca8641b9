/* Stand-in for the embedded-browser library: types of permission a page may request. */
package com.teamdev.jxbrowser.permission;

public enum PermissionType {
	AUDIO_CAPTURE, VIDEO_CAPTURE, NOTIFICATIONS, GEOLOCATION;

	public int getNumber() {
		return ordinal() + 1;
	}

	public Descriptor getValueDescriptor() {
		return new Descriptor(name(), "PermissionType." + name());
	}

	public record Descriptor(String getName, String getFullName) {
	}
}
