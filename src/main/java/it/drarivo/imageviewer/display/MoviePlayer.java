/*
 * Plays a series in a MultiImagePanel as a movie on a background thread, stepping the first image
 * panel through the series' images at a rate derived from the first image's frame time. play()
 * starts the thread, whose run() sets state to 1, loops in playFrames() until the running flag
 * clears or a play-once pass ends, then sets state back to 0. waitForState() lets callers block on
 * those transitions through stateLock. onViewChanged() reacts to a new series by stopping,
 * recomputing the rate and possibly restarting. Listeners are held weakly and notified with
 * snapshots of the live ones.
 */
package it.drarivo.imageviewer.display;

import app.viewer.AppLogger;
import app.viewer.DicomImage;
import app.viewer.DicomObject;
import app.viewer.Messages;
import app.viewer.ImageListener;
import app.viewer.Series;
import app.viewer.SeriesListener;
import app.viewer.TransferSyntax;
import app.viewer.SwingUtils;
import app.viewer.ViewerSettings;

import it.drarivo.imageviewer.ImageViewer;

import java.awt.image.RenderedImage;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.SwingUtilities;

public class MoviePlayer implements SeriesListener, ImageListener, ViewListener, Runnable
{
	private MultiImagePanel panel = null;
	private ImageViewer viewer = null;

	/**
	 * 0 while no player thread is running, 1 from the moment run() starts until playFrames()
	 * returns; written only in run() and read by isRunning() and waitForState().
	 */
	private int state = 0;

	private final Object stateLock = new Object();

	/**
	 * Cleared by requestStop() to end the frame loop; set again by play() before a new thread
	 * starts.
	 */
	private boolean running = true;

	private final Object wakeLock = new Object();

	private long frameCount = 0;

	/**
	 * Notified by onOpen() so the player thread wakes early while waiting for an image to finish
	 * loading.
	 */
	private final Object waitLock = new Object();

	private final Object imageLock = new Object();

	private long lastCheck = 0;
	/**
	 * Ring buffer of recent frame timestamps in milliseconds; setFrameRate() resizes it to
	 * frameRate + 1 entries, which at the target rate spans one second of frames.
	 */
	private long[] frameTimes = new long[2];
	/**
	 * Slot of the oldest timestamp in frameTimes; meaningful only while sampleCount > 0.
	 */
	private int timeIndex = -1;
	private int sampleCount = 0;

	/**
	 * Target frames per second, within 1..200 whenever it comes from computeFrameRate().
	 */
	private int frameRate = 1;

	// 0 = play once, 1 = loop, 2 = ping-pong
	private int loopMode = 1;

	private Thread thread = null;

	/**
	 * Weak references, so registering does not keep a listener reachable through this player;
	 * cleared entries are pruned on the next scan.
	 */
	private final ArrayList<WeakReference<MovieListener>> listeners = new ArrayList<WeakReference<MovieListener>>();

	public MoviePlayer(ImageViewer viewer, MultiImagePanel panel)
	{
		this.viewer = viewer;
		this.panel = panel;
	}

	public void attach()
	{
		panel.addListener(this);
	}

	/**
	 * Only signals the thread to stop and does not wait for it to finish before unregistering from
	 * the panel.
	 */
	public void detach()
	{
		requestStop();
		panel.removeListener(this);
	}

	/**
	 * Returns a copy of the live listeners, or null when there are none, pruning cleared
	 * references on the way; callers iterate the copy so callbacks run outside the lock.
	 */
	protected ArrayList<MovieListener> getListeners()
	{
		ArrayList<MovieListener> listeners = null;

		synchronized (this.listeners)
		{
			if (!this.listeners.isEmpty())
			{
				Iterator<WeakReference<MovieListener>> it = this.listeners.iterator();

				while (it.hasNext())
				{
					MovieListener listener = it.next().get();

					if (listener != null)
					{
						if (listeners == null)
						{
							listeners = new ArrayList<MovieListener>();
						}

						listeners.add(listener);
					}
					else
					{
						it.remove();
					}
				}
			}
		}

		return listeners;
	}

	public void addListener(MovieListener listener)
	{
		synchronized (this.listeners)
		{
			this.listeners.add(new WeakReference<MovieListener>(listener));
		}
	}

	/**
	 * Removes the first entry equal to the listener and also drops any cleared references met
	 * before it.
	 */
	public void removeListener(MovieListener listener)
	{
		synchronized (this.listeners)
		{
			if (!this.listeners.isEmpty())
			{
				Iterator<WeakReference<MovieListener>> it = this.listeners.iterator();

				while (it.hasNext())
				{
					MovieListener next = it.next().get();

					if (next != null)
					{
						if (next.equals(listener))
						{
							it.remove();

							break;
						}
					}
					else
					{
						it.remove();
					}
				}
			}
		}
	}

	/**
	 * Notifies this player's listeners first, then the viewer's display manager; fireStopped()
	 * follows the same order.
	 */
	public void fireStarted()
	{
		ArrayList<MovieListener> listeners = getListeners();

		for (int i = 0; (listeners != null) && (i < listeners.size()); i++)
		{
			listeners.get(i).movieStarted(this);
		}

		ImageViewer.getInstance().getDisplayManager().fireMovieStarted(this);
	}

	public void fireStopped()
	{
		ArrayList<MovieListener> listeners = getListeners();

		for (int i = 0; (listeners != null) && (i < listeners.size()); i++)
		{
			listeners.get(i).movieStopped(this);
		}

		ImageViewer.getInstance().getDisplayManager().fireMovieStopped(this);
	}

	public void fireFrameIndexChanged(int index)
	{
		ArrayList<MovieListener> listeners = getListeners();

		for (int i = 0; (listeners != null) && (i < listeners.size()); i++)
		{
			listeners.get(i).frameIndexChanged(this, index);
		}
	}

	public void fireFrameCountChanged(int count)
	{
		ArrayList<MovieListener> listeners = getListeners();

		for (int i = 0; (listeners != null) && (i < listeners.size()); i++)
		{
			listeners.get(i).frameCountChanged(this, count);
		}
	}

	public void fireFrameRateChanged(double rate)
	{
		ArrayList<MovieListener> listeners = getListeners();

		for (int i = 0; (listeners != null) && (i < listeners.size()); i++)
		{
			listeners.get(i).frameRateChanged(this, rate);
		}
	}

	@Override
	public void onViewChanged(Series oldSeries, Series newSeries)
	{
		boolean cine = false;

		// The rate is recomputed when a first series arrives or nothing is playing, or when
		// playing and the current rate still equals the one derived from the old series, so a rate
		// changed away from that value survives a series switch during playback.
		if (((oldSeries == null) && (newSeries != null)) || !isRunning())
		{
			updateFrameRate();
		}
		else if ((oldSeries != null) && isRunning() && (getFrameRate() == computeFrameRate(oldSeries)))
		{
			updateFrameRate();
		}

		synchronized (this)
		{
			if ((newSeries != null) && (newSeries.getImageCount() > 0))
			{
				DicomImage image = newSeries.getImage(0);
				DicomObject dataset = null;

				if (image != null)
				{
					dataset = image.getDataset();
				}

				// Cine playback needs a dataset on the first image that is not MPEG-encoded, an
				// untransformed image and a series flagged as cine.
				if ((dataset != null) && !TransferSyntax.isMpeg(dataset.getTransferSyntaxCode()) && !image.isTransformed() && newSeries.hasCine())
				{
					cine = true;
				}
			}

			// Stopping and waiting for state 0 keeps a single player thread; waitForState(1) then
			// blocks until the new thread has entered run(). A running movie restarts for any cine
			// series, a stopped one only when auto-start is enabled.
			if (isRunning())
			{
				requestStop();

				waitForState(0);

				if (cine)
				{
					play();

					waitForState(1);
				}
			}
			else
			{
				requestStop();

				waitForState(0);

				if (ViewerSettings.getInstance().isAutoStartPlayOnSeriesHang() && cine)
				{
					play();

					waitForState(1);
				}
			}
		}
	}

	@Override
	public void onImagesChanged(ImageDisplayPanel p, DicomImage oi, DicomImage ni)
	{
	}

	/**
	 * Reached while the player thread waits for an unloaded image; waking waitLock lets it recheck
	 * the image state before its 500 ms timeout.
	 */
	@Override
	public void onOpen(DicomImage image)
	{
		synchronized (waitLock)
		{
			waitLock.notifyAll();
		}
	}

	@Override
	public void onClose(DicomImage image)
	{
	}

	@Override
	public void onSave(DicomImage image)
	{
	}

	@Override
	public void onDelete(DicomImage image)
	{
	}

	@Override
	public void onExport(DicomImage image)
	{
	}

	@Override
	public void onPrint(DicomImage image)
	{
	}

	@Override
	public void onSelect(DicomImage image)
	{
	}

	@Override
	public void onRefresh(DicomImage image)
	{
	}

	@Override
	public void onZoom(DicomImage image)
	{
	}

	@Override
	public void onRotate(DicomImage image)
	{
	}

	@Override
	public void onFlip(DicomImage image)
	{
	}

	@Override
	public void onReset(DicomImage image)
	{
	}

	@Override
	public void onClear(DicomImage image)
	{
	}

	@Override
	public void onImagesCompared(RenderedImage image0, RenderedImage image1)
	{
	}

	@Override
	public void onImageAdded(Series series, DicomImage image)
	{
		synchronized (imageLock)
		{
			imageLock.notifyAll();
		}
	}

	@Override
	public void onImageReplaced(Series series, DicomImage oi, DicomImage ni)
	{
	}

	@Override
	public void onSelectedChanged(Series series, boolean selected)
	{
	}

	@Override
	public void onCineChanged(Series series, boolean cine)
	{
	}

	public boolean isRunning()
	{
		return (state == 1);
	}

	public int getFrameRate()
	{
		return frameRate;
	}

	/**
	 * Resizing the ring buffer discards all recorded timestamps, so pacing and the average rate
	 * start over.
	 */
	public void setFrameRate(int rate)
	{
		if (frameRate != rate)
		{
			frameRate = rate;

			frameTimes = new long[frameRate + 1];
			timeIndex = -1;
			sampleCount = 0;

			fireFrameIndexChanged(frameRate);
		}
	}

	public void updateFrameRate()
	{
		setFrameRate(computeFrameRate(panel.getSeries()));
	}

	/**
	 * Derives frames per second from the first image's frame time in ms: 33.3 ms gives 1000 / 33.3
	 * ≈ 30.03, returned as 30. A zero frame time falls back to 100 ms (10 fps) for multi-frame
	 * data and 1000 ms (1 fps) otherwise; a null series or missing dataset gives 1.
	 */
	public int computeFrameRate(Series series)
	{
		double interval = 1000.0;

		if (series == null)
		{
			return 1;
		}

		DicomImage image = series.getImage(0);
		DicomObject dataset = null;

		if (image != null)
		{
			dataset = image.getDataset();
		}

		if (dataset != null)
		{
			interval = dataset.getFrameTime();

			if (interval == 0.0)
			{
				if (dataset.getNumberOfFrames() > 1)
				{
					interval = 100.0;
				}
				else
				{
					interval = 1000.0;
				}
			}
		}

		double rate = 1000.0 / interval;

		// clamp to 1..200 frames per second
		if (rate > 200.0)
		{
			return 200;
		}

		if (rate < 1.0)
		{
			return 1;
		}

		// Adding 0.5 before truncation rounds to nearest: 12.5 fps becomes 13.
		return (int) (rate + 0.5);
	}

	public void setLoopMode(int mode)
	{
		if (loopMode != mode)
		{
			loopMode = mode;

			fireFrameCountChanged(loopMode);
		}
	}

	// stores the time into a ring buffer of the last frameRate + 1 frames
	private void recordFrameTime(long time)
	{
		if (sampleCount == 0)
		{
			timeIndex = 0;
			frameTimes[timeIndex] = time;

			sampleCount++;
		}
		else if (sampleCount < frameTimes.length)
		{
			// Writes just after the newest stored entry, wrapping around the array.
			frameTimes[(timeIndex + sampleCount) % frameTimes.length] = time;

			sampleCount++;
		}
		else
		{
			// Buffer full: the oldest timestamp is overwritten and timeIndex advances so it again
			// points at the oldest one.
			frameTimes[timeIndex] = time;

			timeIndex = (timeIndex + 1) % frameTimes.length;
		}
	}

	/**
	 * Returns how long to sleep before the next frame: the rest of one interval since the newest
	 * timestamp, e.g. at 10 fps (100 ms) with the last frame at 1000 and now 1030 it returns 70.
	 * If now is past the oldest timestamp plus sampleCount intervals, playback is behind schedule
	 * and it returns 0 so frames follow without sleeping.
	 */
	private long computeDelay(long time)
	{
		if (sampleCount <= 0)
		{
			return 0;
		}

		double interval = (1000.0 / frameRate);

		double start = frameTimes[timeIndex];
		double end = frameTimes[(timeIndex + (sampleCount - 1)) % frameTimes.length];

		if (time > start + (sampleCount * interval))
		{
			return 0;
		}

		return (long) (Math.max(0, interval - ((double) time - end)));
	}

	/**
	 * Averages over the sampleCount - 1 gaps in the buffer: 11 timestamps spanning 1000 ms give
	 * 1000 / 100 = 10 fps. With fewer than two samples it reports the target rate.
	 */
	public double getAverageFrameRate()
	{
		if (sampleCount < 2)
		{
			return frameRate;
		}

		long start = frameTimes[timeIndex];
		long end = frameTimes[(timeIndex + sampleCount - 1) % frameTimes.length];

		return (1000.0 / ((double) (end - start) / (double) (sampleCount - 1)));
	}

	@Override
	public void run()
	{
		AppLogger.getInstance().getLogConfig().debug("SeriesDisplayPanelMoviePlayer.run().GC() - START");
		System.gc();
		AppLogger.getInstance().getLogConfig().debug("SeriesDisplayPanelMoviePlayer.run().GC() - END");

		// Publishing state 1 and notifying stateLock releases callers blocked in waitForState(1).
		state = 1;

		synchronized (stateLock)
		{
			stateLock.notifyAll();
		}

		fireStarted();

		playFrames();

		// thread is cleared before state drops to 0; a play() that finds no thread still waits for
		// state 0, so the old run() has finished before a new thread starts.
		thread = null;
		state = 0;

		synchronized (stateLock)
		{
			stateLock.notifyAll();
		}

		fireStopped();
	}

	private void playFrames()
	{
		int frame = 0;
		int delta = 1;
		long delay = 0;

		Messages.getCodecProvider();

		ImageDisplayPanel2 displayPanel = panel.getPanel(0);

		Series series = panel.getSeries();

		if (series == null)
		{
			return;
		}

		// Playback resumes from the current image's frame number, used as an index into the
		// series, and restarts at 0 when that is past the end.
		if (displayPanel.getCurrentImage() != null)
		{
			frame = displayPanel.getCurrentImage().getCurrentFrame();

			if (frame >= series.getImageCount())
			{
				frame = 0;
			}
		}

		long lastFrame = 0;

		// Counters reset per run; with sampleCount at 0 the first computeDelay() returns 0, so the
		// first frame shows at once.
		frameCount = 0;

		sampleCount = 0;

		lastCheck = 0;

		while (running)
		{
			try
			{
				// About once a second, listeners receive the measured average rate.
				if ((System.currentTimeMillis() - lastCheck) > 1000)
				{
					lastCheck = System.currentTimeMillis();

					fireFrameRateChanged(getAverageFrameRate());
				}

				delay = computeDelay(System.currentTimeMillis());

				if (delay > 0)
				{
					Thread.sleep(delay);
				}

				// The time is recorded after sleeping, just before the frame is shown, so the
				// buffer tracks actual display times.
				recordFrameTime(System.currentTimeMillis());

				// Checked again after the sleep so a stop requested meanwhile does not show one
				// more frame.
				if (!running)
				{
					break;
				}

				DicomImage image = series.getImage(frame);

				if (image != null)
				{
					// wait until the image has been read
					if (image.getState() != 1)
					{
						// Registering as an image listener routes onOpen() to waitLock; the 500 ms
						// timed wait rechecks the state even if a notification is missed.
						image.addListener(this);

						while (image.getState() != 1)
						{
							synchronized (waitLock)
							{
								waitLock.wait(500);
							}
						}

						image.removeListener(this);
					}

					displayPanel.setCurrentImage(image, true);
				}

				// delta != 0 steps forward and delta == 0 steps backward, the return leg of
				// ping-pong.
				if (delta != 0)
				{
					frame++;
				}
				else
				{
					frame--;
				}

				// Ping-pong lower bounce: after frame 0 the index becomes -1, so it jumps to 1 and
				// turns forward again.
				if (frame == -1)
				{
					frame = 1;
					delta = 1;
				}

				// Past the last image: mode 0 ends the run, mode 1 wraps to 0, mode 2 turns back,
				// so with 5 images the index 5 after frame 4 becomes 3. Any other mode ends the
				// run.
				if (frame == series.getImageCount())
				{
					if (loopMode == 0)
					{
						return;
					}
					else if (loopMode == 1)
					{
						frame = 0;
					}
					else if (loopMode == 2)
					{
						delta = 0;
						frame = frame - 2;
					}
					else
					{
						return;
					}
				}

				frameCount++;
			}
			catch (java.lang.OutOfMemoryError e)
			{
				// Errors are caught per frame so the loop goes on with the next iteration.
				e.printStackTrace();

				handleOutOfMemory();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs on the player thread; invokeAndWait blocks it until the dialog call on the event thread
	 * returns, and any failure of that hand-off is ignored.
	 */
	private final void handleOutOfMemory()
	{
		AppLogger.getInstance().getLogConfig().debug("SeriesDisplayPanelMoviePlayer.manageOutOfMemory().GC_1() - START");
		System.gc();
		AppLogger.getInstance().getLogConfig().debug("SeriesDisplayPanelMoviePlayer.manageOutOfMemory().GC_1() - END");

		try
		{
			SwingUtilities.invokeAndWait(new Runnable()
			{
				@Override
				public void run()
				{
					SwingUtils.showInfoDialog(panel, Messages.getPrimaryLogger().getString("err.dlg.outOfMemory.msg"), Messages.getPrimaryLogger().getString("err.dlg.generic.title"), 0);
				}
			});
		}
		catch (Exception e)
		{
		}

		AppLogger.getInstance().getLogConfig().debug("SeriesDisplayPanelMoviePlayer.manageOutOfMemory().GC_2() - START");
		System.gc();
		AppLogger.getInstance().getLogConfig().debug("SeriesDisplayPanelMoviePlayer.manageOutOfMemory().GC_2() - END");
	}

	/**
	 * Blocks until state equals the argument, rechecking at least once a second and ignoring
	 * interrupts; since only run() changes state, this waits on the player thread's transitions.
	 */
	public void waitForState(int state)
	{
		synchronized (stateLock)
		{
			while (this.state != state)
			{
				try
				{
					stateLock.wait(1000);
				}
				catch (Exception e)
				{
				}
			}

			stateLock.notifyAll();
		}
	}

	/**
	 * Only clears the flag; the player thread notices it at its next check, so callers that need
	 * it finished follow with waitForState(0).
	 */
	public synchronized void requestStop()
	{
		running = false;
		synchronized (wakeLock)
		{
			wakeLock.notifyAll();
		}
	}

	/**
	 * Does nothing while a thread is playing and not asked to stop. Otherwise, if a thread object
	 * remains it only notifies wakeLock; if none, it waits for state 0, sets running and starts a
	 * new thread.
	 */
	public synchronized void play()
	{
		if (isRunning())
		{
			if (running)
			{
				return;
			}
		}

		if (thread != null)
		{
			synchronized (wakeLock)
			{
				wakeLock.notifyAll();
			}
		}
		else
		{
			waitForState(0);

			running = true;

			startThread();
		}
	}

	private Thread startThread()
	{
		thread = new Thread(this);
		thread.setName("MoviePlayer");
		thread.setPriority(Thread.NORM_PRIORITY);
		thread.start();
		return thread;
	}
}
