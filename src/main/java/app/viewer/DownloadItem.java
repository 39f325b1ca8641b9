/*
 * Wraps a JxBrowser Download together with display data (title, path, progress, speed, a numeric
 * state code, start and end times) and renders it as one line of text. The cancel, pause and
 * resume methods forward to the Download only when its current state allows the step. The open
 * methods hand the file, or its parent folder, to the desktop. Callers push the state code, path,
 * progress and speed in through setters. setState stamps the end time for terminal codes, and
 * toString combines the time, file name, localized state text and, while started, progress and
 * speed.
 */
package app.viewer;

import com.teamdev.jxbrowser.download.Download;
import com.teamdev.jxbrowser.download.DownloadState;

import java.awt.Desktop;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 
 * Download item
 * 
 *
 */
public class DownloadItem {	

	/**
	 * The wrapped engine download; every control and open method checks it for null before
	 * touching it.
	 */
	private Download download;	
	private String title;
	private String path;
	/**
	 * Shown by toString followed by " %", so it is read as a percentage.
	 */
	private int progress;
	/**
	 * Bytes per second as set by the caller; it stays 0 until setSpeed is called.
	 */
	private long speed = 0;
	/**
	 * State code mapped by getStateText: 0 unknown, 1 started, 2 paused, 3 interrupted, 4
	 * canceled, 5 finished.
	 */
	private int state = 0;
	private Date startDate;
	/**
	 * Null until setState receives code 3, 4 or 5; toString prefers it over startDate once it is
	 * set.
	 */
	private Date endDate;
	
	public DownloadItem(Download download) {
		super();
		this.download = download;
		// The start time is when this wrapper is created, not a time read from the Download.
		this.startDate = new Date();		
	}
	
	/** Cancel download */
	public void cancel() {
		// Only an in-progress download is cancelled; in any other state the call does nothing.
		if( this.download != null && this.download.state().equals(DownloadState.IN_PROGRESS)) {
			this.download.cancel();
		}		
	}
	
	/** Pause download */
	public void pause() {
		// Both conditions must hold, so calling pause again on an already paused download does
		// nothing.
		if( this.download != null && this.download.state().equals(DownloadState.IN_PROGRESS) &&  
				!this.download.isPaused()) {
			this.download.pause();
		}		
	}
	
	/** Resume download */
	public void resume() {
		// Acts only when the download itself reports paused, whatever the stored state code says.
		if( this.download != null && this.download.isPaused()) {
			this.download.resume();
		}		
	}
	
	/** Open download */
	public void open() {		
		// Any failure, such as a missing path or a desktop without browse support, is caught below
		// and only printed, so callers get no error signal.
		try {
			// The file location comes from setPath, not from the Download, so the path must be set
			// before the download completes.
			if( this.download != null && this.download.state().equals(DownloadState.COMPLETE)) {				
				File f = new File( this.getPath() );								
				Desktop.getDesktop().browse(f.toURI());									
			}
		} catch( Throwable t ) {
			t.printStackTrace();
		}		
	}
	
	/** Open download folder */
	public void openFolder() {		
		try {
			File f = new File( this.getPath() );											
			// No state check here, so the folder can be opened while the download is still
			// running; a path with no parent yields null and the resulting exception is caught.
			Desktop.getDesktop().browse(f.getParentFile().toURI());
		} catch( Throwable t ) {
			t.printStackTrace();
		}		
	}

	public Download getDownload() {
		return download;
	}

	public int getState() {
		return state;
	}
	
	/** Get download state as text */
	public String getStateText() {
		// Any code outside 0..5 falls back to the same unknown message as code 0.
		switch(this.state) {
			case 0 : return Messages.getPrimaryLogger().getMessage("webBrowser.download.statusUnknown");
			case 1 : return Messages.getPrimaryLogger().getMessage("webBrowser.download.statusStarted");
			case 2 : return Messages.getPrimaryLogger().getMessage("webBrowser.download.statusPaused");
			case 3 : return Messages.getPrimaryLogger().getMessage("webBrowser.download.statusInterrupted");
			case 4 : return Messages.getPrimaryLogger().getMessage("webBrowser.download.statusCanceled");
			case 5 : return Messages.getPrimaryLogger().getMessage("webBrowser.download.statusFinished");
			default : return Messages.getPrimaryLogger().getMessage("webBrowser.download.statusUnknown");
		}
	}

	public void setState(int state) {
		this.state = state;
		// Codes 3, 4 and 5 are terminal; each such call overwrites endDate, so the last terminal
		// call sets the shown time.
		if( state == 4 || state == 3 || state == 5 ) {
			this.endDate = new Date();
		}
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getFileName() {
		// The path must be set first; new File(null) throws a NullPointerException.
		File f = new File(this.path);
		return f.getName();
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}
	
	/** Get download speed as text */
	public String getSpeedText() {
		// Uses binary units. For example, 1023 gives "1023 bytes/s", and 1536 gives 1536 / 1024.0
		// = 1.5 before formatting, followed by " KB/s".
		if( this.speed < 1024 ) {
			return this.speed + " bytes/s";
		} else if( this.speed < 1024*1024 ) {
			return FormatUtil.formatDouble(this.speed / 1024.0, 1) + " KB/s";
		} else if( this.speed < 1024*1024*1024) {
			return FormatUtil.formatDouble(this.speed / (1024.0*1024.0), 1) + " MB/s";
		} else {
			return FormatUtil.formatDouble(this.speed / (1024.0*1024.0*1024.0), 1) + " GB/s";
		}
	}

	public void setSpeed(long speed) {
		this.speed = speed;
	}

	/** Get start date as text */
	public String getStartTimeText() {		
		// A new formatter on each call, because SimpleDateFormat instances are not thread-safe to
		// share.
		return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(this.startDate);
	}
	
	/** Get end date as text */
	public String getEndTimeText() {		
		// Requires endDate to be non-null, which only setState with a terminal code provides;
		// toString calls this only under that guard.
		return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(this.endDate);
	}
	
	/** Get textual description of download item */
	@Override
	public String toString() {		
		File f = new File(this.getPath());
		String s = "";
		// The end time takes priority, so finished, canceled or interrupted items show when they
		// stopped.
		if( this.endDate != null ) {
			s = this.getEndTimeText() + ">  ";
		} else if( this.startDate != null ) {
			s = this.getStartTimeText() + ">  ";
		}
		s += f.getName() + " [" + this.getStateText() + "]";
		// Progress and speed are appended only in state 1, giving for example "<time>>  file.zip
		// [<state text>] - 40 % (1.5 KB/s)".
		if( this.getState() == 1 ) {
			s+= " - " + this.getProgress() + " %";
			s+= " (" + this.getSpeedText() + ")";
		}
		return s;
	}
	
}
