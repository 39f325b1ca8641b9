package app.viewer;

import java.util.Base64;

/** Base64 text for binary values (keys, salts, IVs) sent in forms and XML. */
public class Base64Util {

	public static String encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(String text) {
		// The MIME decoder ignores line breaks and other non-alphabet characters. encode writes a
		// single line.
		return Base64.getMimeDecoder().decode(text);
	}
}
