/*
 * Adds a completion signal to a TimerTask. signalDone sets done under the lock and wakes any
 * waiters, and awaitDone blocks until done is set.
 */
package app.viewer;

import java.util.TimerTask;

//============================================================================
public abstract class WaitableTimerTask extends TimerTask
	{
	protected final Object lock = new Object();
	protected boolean done = false;
	//---------------------------------------------------------------
	public void signalDone()
		{
		synchronized (this.lock)
			{this.done = true; this.lock.notifyAll();}
		}
	//---------------------------------------------------------------
	public void awaitDone()
		{
		synchronized (this.lock)
			{
			while (!this.done)
				{
				// The 1 s timed wait rechecks done every second; exceptions are printed, and the
				// wait goes on.
				try {this.lock.wait(1000);}
				catch (Exception e) {e.printStackTrace();}
				}
			}
		}
	//---------------------------------------------------------------
	} // WaitableTimerTask
//============================================================================
