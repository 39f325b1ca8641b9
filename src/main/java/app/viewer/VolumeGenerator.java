package app.viewer;

import it.drarivo.imageviewer.ObservableThread;

/**
 * Builds the volume of a checked series on its own thread. Listeners get the start event, then
 * either the completion event (writeValue) once the volume is ready, or a step event when the
 * build failed.
 */
public class VolumeGenerator extends ObservableThread {

	private final VolumeBuilder volume;
	private long startTime = 0;
	private boolean running = false;

	public VolumeGenerator(VolumeBuilder volume) {
		this.volume = volume;
	}

	@Override
	public String getName() {
		return "VolumeGenerator";
	}

	@Override
	public boolean isRunning() {
		return running;
	}

	@Override
	public long getTotal() {
		// No progress is measured: the total is unbounded and progress and speed are -1.
		return Long.MAX_VALUE;
	}

	@Override
	public long getProgress() {
		return -1;
	}

	@Override
	public long getSpeed() {
		return -1;
	}

	@Override
	public long getElapsedTime() {
		// -1 whenever the build is not running.
		return running ? System.currentTimeMillis() - startTime : -1;
	}

	@Override
	public boolean isBackground() {
		return false;
	}

	/** The build cannot be interrupted; the volume is discarded by whoever closes it. */
	@Override
	public void shutdown() {
	}

	@Override
	public boolean isActive() {
		return running;
	}

	@Override
	public void run() {
		running = true;
		startTime = System.currentTimeMillis();
		fireProgress(this, startTime, null);
		try {
			// mode 1 writes the volume to a raw file on disk
			volume.build(1);
			// Cleared before the event, so listeners already see the generator stopped.
			running = false;
			fireFinished(this, null);
		} catch (Throwable t) {
			t.printStackTrace();
			running = false;
			volume.close();
			fireStep(this, System.currentTimeMillis(), t.getMessage());
		}
	}
}
