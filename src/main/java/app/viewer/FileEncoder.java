package app.viewer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/** File contents as Base64 text, e.g. for data: URLs of images in HTML reports. */
public class FileEncoder {

	/**
	 * Reads the whole file into memory. A missing or unreadable file throws IOException.
	 */
	public static String toBase64(String path) throws IOException {
		return Base64Util.encode(Files.readAllBytes(Paths.get(path)));
	}
}
