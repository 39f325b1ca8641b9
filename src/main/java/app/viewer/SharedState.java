/*
 * Holds a shared static timestamp and lock; reset sets the timestamp back to zero.
 */
package app.viewer;

public class SharedState
{	
	protected static long lastTime = 0;
	protected static final Object lock = new Object();
	
	public static void reset()
	{
		lastTime = 0;
	}
}
