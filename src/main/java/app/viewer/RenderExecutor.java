package app.viewer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A singleton to hold and manage a thread pool for
 * doing image rendering in parallel.
 *
 */
public class RenderExecutor {
	/**
	 * Both the pool size and the number of tiles per image, so each pass yields exactly 8 tasks.
	 */
	private static int THREADS = 8;
	private static RenderExecutor instance = null;
	
	private ExecutorService pool = null;
	
	public synchronized static RenderExecutor getInstance() {
		if(instance == null) {
			instance = new RenderExecutor();
			// The pool is created lazily on first use and never shut down.
			instance.pool = Executors.newFixedThreadPool( THREADS );
		}
		return instance;
	}
	
	/**
	 * Submits <b>source</b> to this executor.
	 * @param source
	 */
	public FutureGroup submitTasks(LazyRenderedImage2 source) {
		FutureGroup group = new FutureGroup();
		for(int count=0; count<THREADS; count++)
			group.add( pool.submit(new RenderTask(source, count, THREADS)) );
		return group;
	}
}
