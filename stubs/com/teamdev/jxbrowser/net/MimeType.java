/* Stand-in for the embedded-browser library: a MIME type. */
package com.teamdev.jxbrowser.net;

public record MimeType(String value) {
	public static MimeType of(String value) {
		return new MimeType(value);
	}
}
