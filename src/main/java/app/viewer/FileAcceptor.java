package app.viewer;

import java.io.File;

/**
 * Simple interface to know whether a file can be accepted
 */
public interface FileAcceptor {
	/**
	 * Indicates whether the file corresponds to a valid file
	 * @param file file to check
	 * @return true if the file can is valid, false otherwise
	 */
	public boolean accept(Object source, File file);

}
