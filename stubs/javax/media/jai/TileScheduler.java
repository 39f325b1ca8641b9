/* Stand-in for JAI's javax.media.jai.TileScheduler (Java Advanced Imaging); the stand-in renders on the calling thread. */
package javax.media.jai;

/**
 * JAI's TileScheduler also schedules, prefetches and cancels tiles; this stub declares only the
 * parallelism settings.
 */
public interface TileScheduler {
	void setParallelism(int parallelism);
	int getParallelism();
	void setPrefetchParallelism(int parallelism);
	int getPrefetchParallelism();
}
