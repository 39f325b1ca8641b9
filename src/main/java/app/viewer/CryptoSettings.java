package app.viewer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Object for storing crypto settings.
 */
public class CryptoSettings {

	// Passphrase.
	private String password;
	// Salt used for generating the key.
	private String salt;
	// Number of key derivation iterations.
	private int iterations = 1024;
	// Initialization vector.
	private String iv;
	
	/**
	 * Convert to a JSON string.
	 */
	public String toJson2() {
		// Every field, password included, is serialized; disabling HTML escaping keeps characters
		// like '=' and '<' literal in Base64 text.
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		String json = gson.toJson(this);
		return json;
	}
	
	/**
	 * Saves this object as a JSON file on disk.
	 */
	public void saveToFile(final String filename) throws IOException {
		byte[] data = toJson2().getBytes("UTF-8");
		File file = new File(filename);
		File dir = file.getParentFile();
		// Missing parent folders are created; a mkdirs failure shows up when the stream is opened.
		if ((dir != null) && (dir.exists() == false))
			dir.mkdirs();
		// Overwrites any existing file; the stream is left unclosed if write throws.
		FileOutputStream os = new FileOutputStream(file);
		os.write(data);
		os.close();
	}
	
	/**
	 * @param iv the iv to set
	 */
	public void setIv(String iv) {
		this.iv = iv;
	}

	/**
	 * @param pw the password to set
	 */
	public void setPassword(String pw) {
		this.password = pw;
	}
	
	/**
	 * @param salt the salt to set
	 */
	public void setSalt(String salt) {
		this.salt = salt;
	}

	/**
	 * @param iterations the iterations to set
	 */
	public void setIterations(int iterations) {
		// Iteration count feeds key derivation, so changing it breaks keys derived before with the
		// old count.
		this.iterations = iterations;
	}
}
