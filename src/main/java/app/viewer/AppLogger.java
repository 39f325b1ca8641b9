/*
 * Holds one shared logging configuration, created with a log directory under the user's home
 * folder and both file and console output turned off.
 */
package app.viewer;

/** 
 * Class holds global application logging settings.
 */
public class AppLogger {	
	protected static final Object lock = new Object();
	
	protected LogConfig logConfig;
	
	protected static AppLogger instance = null;	
	
	public AppLogger() {
		super();
		this.logConfig = new LogConfig();
		this.logConfig.setLogDirectory(System.getProperty("user.home") + "/.RemotEye/logs");
		this.logConfig.setFileEnabled(false);
		this.logConfig.setConsoleEnabled(false);
	}
	
	public static void reset() {
		// Drops the shared instance so that the next getInstance call builds a new one with the
		// default settings.
		AppLogger.instance = null;
	}
	
	public static AppLogger getInstance() {
		if(AppLogger.instance != null)
			return AppLogger.instance;
		// Runs only while no instance is cached; it builds one and stores it for later callers.
		synchronized(AppLogger.lock) {
			AppLogger.instance = new AppLogger();			
			return AppLogger.instance;
		}
	}

	/**
	 * Returns the logging configuration of this application.
	 */
	public LogConfig getLogConfig() {
		return logConfig;
	}	
}
