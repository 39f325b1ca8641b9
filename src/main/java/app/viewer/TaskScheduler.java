/*
 * Runs a SeriesRetrieveJob for a StudyFilter on a java.util.Timer, once or every refreshSecs
 * seconds. It reports position changes and each finished run to weakly held StudyEventListener
 * objects. schedule replaces any current timer, and cancel stops it. A set of string keys persists
 * between runs unless the filter's auto-copy settings clear it.
 */
package app.viewer;

import it.drarivo.imageviewer.ImageViewer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Timer;

public class TaskScheduler {

	private ImageViewer viewer;
	private DicomTree settings;
	private SeriesRetrieveJob task;
	private final Object lock = new Object();
	private Timer timer = null;
	private long position = 0;
	private HashSet<String> keys = new HashSet<String>();
	/**
	 * Weak references, so being registered here does not keep a listener alive; getListeners
	 * removes entries whose listener is gone.
	 */
	private final ArrayList<WeakReference<StudyEventListener>> listeners = new ArrayList<WeakReference<StudyEventListener>>();

	public TaskScheduler(ImageViewer viewer, DicomTree settings) {
		this.viewer = viewer;
		this.settings = settings;
		this.task = new SeriesRetrieveJob(this.settings);
		this.task.setRunning(true);
	}
	
	public void register() {
		viewer.getComponentManager().addTask(task);
	}

	public void addListener(StudyEventListener listener) {
		synchronized (listeners) {
			listeners.add(new WeakReference<StudyEventListener>(listener));
		}
	}
	
	// Returns the still-alive listeners, pruning collected ones; null if none
	protected ArrayList<StudyEventListener> getListeners() {
		ArrayList<StudyEventListener> ret = null;
		synchronized (listeners) {
			if (!listeners.isEmpty()) {
				Iterator<WeakReference<StudyEventListener>> it = listeners
						.iterator();
				while (it.hasNext()) {
					StudyEventListener listener = it.next().get();
					if (listener != null) {
						if (ret == null) {
							ret = new ArrayList<StudyEventListener>();
						}
						ret.add(listener);
					} else {
						it.remove();
					}
				}
			}
		}
		return ret;
	}
	
	public void notifyProgress(long pos) {
		ArrayList<StudyEventListener> listeners = getListeners();
		for (int j = 0; (listeners != null) && j < listeners.size(); j++) {
			listeners.get(j).onProgress(this, pos);
		}
	}

	public void notifyResult(StudyFilter filter) {
		ArrayList<StudyEventListener> listeners = getListeners();
		for (int j = 0; (listeners != null) && j < listeners.size(); j++) {
			listeners.get(j).onStudySelected(this, filter);
		}
	}
	
	public void markKey(String key) {
		keys.add(key);
	}
	
	public boolean hasKey(String key) {
		return keys.contains(key);
	}
	
	public SeriesRetrieveJob getTask() {
		return task;
	}
	
	/**
	 * Notifies only when the value changes: setting 5 twice fires one onProgress.
	 */
	public void setPosition(long pos) {
		if (position != pos) {
			position = pos;
			notifyProgress(pos);
		}
	}

	public void cancel() {
		synchronized (lock) {
			if (timer != null) {
				timer.cancel();
				timer = null;
				setPosition(0);
			}
		}
	}
	
	/**
	 * Cancels any previous Timer and starts a new one whose task runs at once. With refreshSecs 30
	 * the task repeats every 30000 ms and the reported position is 30. setPosition runs while lock
	 * is held, so onProgress runs under it.
	 */
	public WaitableTimerTask schedule(final StudyFilter filter) {
		synchronized (lock) {
			if (timer != null) {
				timer.cancel();
			}
			timer = new Timer();
			WaitableTimerTask timerTask = new WaitableTimerTask() {

				@Override
				public void run() {
					try {
						runTask(filter);
					} finally {
						// In finally, so waiters are signalled even when runTask throws.
						signalDone();
					}
				}
			};
			if (filter.getRefreshSecs() > 0) {
				timer.schedule(timerTask, 0, 1000L * filter.getRefreshSecs());
				setPosition(filter.getRefreshSecs());
			} else {
				timer.schedule(timerTask, 0);
				setPosition(filter.getRefreshSecs());
			}
			return timerTask;
		}
	}

	private void runTask(StudyFilter filter) {
		settings.clear();
		task.applyCriteria(filter);
		task.setLoadChildren(ViewerSettings.getInstance().enableQueryByClick);
		task.run();
		// Keys are kept only when both auto-copy results and auto-copy new-only are true; any
		// other combination clears them before listeners are told.
		if (!filter.getAutoCopyResults() || !filter.getAutoCopyNewOnly()) {
			keys.clear();
		}
		notifyResult(filter);
	}
}
