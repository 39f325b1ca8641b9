package app.viewer;

/**
 * Checked exception carrying only a message, no cause.
 */
public class SaveException extends Exception {

	public SaveException(String message) {
		super(message);
	}
}
