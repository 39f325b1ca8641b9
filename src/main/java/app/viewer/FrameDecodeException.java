package app.viewer;

/* A frame that cannot be decoded: thrown by decodeFrame, which declares LoadException. */
public class FrameDecodeException extends LoadException {

	/**
	 * Being a LoadException, it passes through methods that declare only LoadException.
	 */
	public FrameDecodeException(String message) {
		super(message);
	}
}
