package app.viewer;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Application log: timestamped lines to the console and/or to a daily file in the log
 * directory, each output switched on separately.
 */
public class LogConfig extends MessageLogger {
	private String logDirectory = "";
	private boolean fileEnabled = false;
	private boolean consoleEnabled = false;

	public void setLogDirectory(String logDirectory) {
		this.logDirectory = logDirectory;
	}

	public void setFileEnabled(boolean fileEnabled) {
		this.fileEnabled = fileEnabled;
	}

	public void setConsoleEnabled(boolean consoleEnabled) {
		this.consoleEnabled = consoleEnabled;
	}

	public synchronized void log(String message) {
		// Returns before any formatting when both outputs are off.
		if (!consoleEnabled && !fileEnabled) return;
		Date now = new Date();
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(now) + " " + message;
		if (consoleEnabled) System.out.println(line);
		if (fileEnabled) {
			File dir = new File(logDirectory);
			// Created on every write, so a removed log directory comes back.
			dir.mkdirs();
			// The file name comes from the line's own timestamp, so lines after midnight go to a
			// new file. Each line opens the file in append mode.
			File file = new File(dir, "log_" + new SimpleDateFormat("yyyyMMdd").format(now) + ".txt");
			try (PrintWriter out = new PrintWriter(new FileWriter(file, true))) {
				out.println(line);
			} catch (Exception e) {
				// Write failures are only printed; the console copy has already been written.
				e.printStackTrace();
			}
		}
	}

	public void debug(String message) {
		log("[DEBUG] " + message);
	}

	public void info(String message) {
		log("[INFO] " + message);
	}

	@Override
	public void logInfo(String context, String message) {
		log("[INFO] " + context + ": " + message);
	}

	@Override
	public void logWarning(String context, String message) {
		log("[WARN] " + context + ": " + message);
	}

	@Override
	public void logError(String context, String message) {
		log("[ERROR] " + context + ": " + message);
	}
}
