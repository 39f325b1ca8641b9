/*
 * Logging sink whose three methods discard every message unless overridden.
 */
package app.viewer;

public class MessageLogger {
	public void logInfo(String context, String message) {}
	public void logWarning(String context, String message) {}
	public void logError(String context, String message) {}
}
