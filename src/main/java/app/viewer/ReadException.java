package app.viewer;

/**
 * Checked exception carrying only a message, no cause.
 */
public class ReadException extends Exception {

	public ReadException(String message) {
		super(message);
	}
}
