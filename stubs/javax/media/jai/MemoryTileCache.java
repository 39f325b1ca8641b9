/* Stand-in for JAI's default memory tile cache (com.sun.media.jai.util.SunTileCache): keeps operation renderings up to a memory capacity, least recently used freed first. */
package javax.media.jai;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class MemoryTileCache implements TileCache {

	private final LinkedHashMap<RenderedOp, Long> entries = new LinkedHashMap<>(16, 0.75f, true);
	private long memoryCapacity = 16L * 1024L * 1024L;
	private float memoryThreshold = 0.75f;
	private long used;
	private TileRecycler tileRecycler;

	public synchronized void setMemoryCapacity(long memoryCapacity) {
		this.memoryCapacity = memoryCapacity;
		trim(null);
	}

	public long getMemoryCapacity() { return memoryCapacity; }
	/**
	 * JAI throws IllegalArgumentException for a threshold outside 0 to 1; this stub stores any
	 * value.
	 */
	public void setMemoryThreshold(float memoryThreshold) { this.memoryThreshold = memoryThreshold; }
	public float getMemoryThreshold() { return memoryThreshold; }
	public synchronized long getCacheMemoryUsed() { return used; }
	public void setTileRecycler(TileRecycler tileRecycler) { this.tileRecycler = tileRecycler; }

	public synchronized void flush() {
		for (RenderedOp op : entries.keySet())
			op.evict();
		entries.clear();
		used = 0;
	}

	synchronized void add(RenderedOp op, long size) {
		Long old = entries.put(op, size);
		used += size - (old == null ? 0 : old);
		if (used > memoryCapacity)
			trim(op);
	}

	synchronized void remove(RenderedOp op) {
		Long old = entries.remove(op);
		if (old != null)
			used -= old;
	}

	/** Frees the least recently used renderings, except keep's, down to the threshold. */
	private void trim(RenderedOp keep) {
		long target = (long) (memoryCapacity * memoryThreshold);
		for (Iterator<Map.Entry<RenderedOp, Long>> it = entries.entrySet().iterator(); it.hasNext() && used > target;) {
			Map.Entry<RenderedOp, Long> e = it.next();
			if (e.getKey() != keep) {
				e.getKey().evict();
				used -= e.getValue();
				it.remove();
			}
		}
	}
}
