/* Stand-in for JAI's javax.media.jai.TileCache (Java Advanced Imaging): the memory kept for computed images. */
package javax.media.jai;

/**
 * JAI's TileCache also declares methods to add, get and remove tiles; this stub has only the
 * memory settings.
 */
public interface TileCache {
	void flush();
	void setMemoryCapacity(long memoryCapacity);
	long getMemoryCapacity();
	void setMemoryThreshold(float memoryThreshold);
	float getMemoryThreshold();
}
