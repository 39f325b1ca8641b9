/*
 * Holds the settings for one study-load request. Each instance gets its own token from
 * StringUtils.nextUniqueId() when it is created. The defaults are: load in the background, no
 * position (-1), no window reuse, not closed when done, and not a startup load. Callers set what
 * they need and pass the object on to the study manager.
 */
package app.viewer;

public class LoadOptions {

	/**
	 * Set once per instance, so every study loaded with the same options object shares this value.
	 */
	private String token = StringUtils.nextUniqueId();

	private ViewerFrame view = null;

	private boolean keepCurrent = false;
	private boolean reuseWindow = false;
	private boolean openInBackground = true;
	private boolean closeOnDone = false;

	/**
	 * -1 is the default and means no position has been chosen.
	 */
	private int position = -1;

	public LoadOptions() {
	}

	public ViewerFrame getView() {
		return view;
	}

	public boolean getKeepCurrent() {
		return keepCurrent;
	}

	public boolean getReuseWindow() {
		return reuseWindow;
	}

	public boolean getOpenInBackground() {
		return openInBackground;
	}

	public boolean getCloseOnDone() {
		return closeOnDone;
	}

	public int getPosition() {
		return position;
	}

	public void setView(ViewerFrame view) {
		this.view = view;
	}

	public void setKeepCurrent(boolean keepCurrent) {
		this.keepCurrent = keepCurrent;
	}

	public void setReuseWindow(boolean reuseWindow) {
		this.reuseWindow = reuseWindow;
	}

	public void setOpenInBackground(boolean openInBackground) {
		this.openInBackground = openInBackground;
	}

	public void setCloseOnDone(boolean closeOnDone) {
		this.closeOnDone = closeOnDone;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	// startup auto-load: made at startup, load a fresh copy, conflict policy 1 = Add, 2 = RemExist, 3 = Ask
	private boolean startup = false;
	private boolean confirmExit = false;
	/**
	 * The default of 0 is none of the three policies listed above.
	 */
	private int conflictMode = 0;

	public boolean isStartup() {
		return startup;
	}

	public boolean isConfirmExit() {
		return confirmExit;
	}

	public int getConflictMode() {
		return conflictMode;
	}

	public void setStartup(boolean startup) {
		this.startup = startup;
	}

	public void setConfirmExit(boolean confirmExit) {
		this.confirmExit = confirmExit;
	}

	public void setConflictMode(int conflictMode) {
		this.conflictMode = conflictMode;
	}
}
