package app.viewer;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.zip.ZipInputStream;

/**
 * Reads ZIP archives from the server or from files. Entry names without the UTF-8 flag are decoded
 * as IBM437, the ZIP default, so archives made by other tools do not fail on non-ASCII names;
 * names flagged UTF-8 are still read as UTF-8.
 */
public class ZipInputStreamWrapper extends ZipInputStream {

	public ZipInputStreamWrapper(InputStream in) {
		// The charset is used only for entries without the UTF-8 flag.
		super(in, Charset.forName("IBM437"));
	}
}
