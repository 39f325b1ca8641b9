/*
 * Runs a background loop that, once a minute, asks the shared TransferableList to remove the
 * entries matching the current filter whenever mode is 1. setMode and setTask take the same lock
 * as the loop, so each pass sees a matching mode and filter; stop clears running, which the loop
 * checks only between passes.
 */
package app.viewer;

public class PeriodicRunner implements Runnable
	{
	private TransferableList model = null;
	private int mode = 0; // 1=remove matching
	private ObservableFilter task = null;
	private final Object lock = new Object();
	private boolean running = true;
	private Thread worker = null;
	//---------------------------------------------------------------
	public PeriodicRunner(TransferableList model) {this.model = model;}
	//---------------------------------------------------------------
	public Thread getWorker() {return this.worker;}
	//---------------------------------------------------------------
	public void setMode(int mode) {synchronized (this.lock) {this.mode = mode;}}
	//---------------------------------------------------------------
	public void setTask(ObservableFilter task) {synchronized (this.lock) {this.task = task;}}
	//---------------------------------------------------------------
	@Override
	public void run()
		{
		this.worker = Thread.currentThread();
		this.running = true;
		while (this.running && !Thread.currentThread().isInterrupted())
			{
			try
				{
				synchronized (this.lock)
					{
					if (this.mode == 1) // remove matching
						{if (this.task != null) this.model.removeMatching(this.task);}
					}
				// The sleep runs outside the lock, so setMode and setTask never wait out the
				// minute.
				Thread.sleep(60000);
				}
			catch (Exception e) {e.printStackTrace();}
			}
		}
	//---------------------------------------------------------------
	public Thread startWorker()
		{
		// The thread is named after the class's simple name.
		this.worker = new Thread(this, getClass().getSimpleName());
		this.worker.setPriority(Thread.NORM_PRIORITY);
		this.worker.start();
		return this.worker;
		}
	//---------------------------------------------------------------
	public void stop() {this.running = false;}
	//---------------------------------------------------------------
	} // class PeriodicRunner
