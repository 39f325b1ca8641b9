package app.viewer;

/** The application's log (AppLogger's LogConfig), used as the message logger. */
public class FileLogger {

	/**
	 * Each call asks AppLogger for its LogConfig. Nothing is cached here.
	 */
	public static LogConfig getInstance() {
		return AppLogger.getInstance().getLogConfig();
	}
}
