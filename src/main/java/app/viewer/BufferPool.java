package app.viewer;

/**
 * Pooled arrays are matched by exact length; callers must not keep using an array after they
 * recycle it.
 */
public interface BufferPool {
	
	/**
	 * Release allocated buffers.
	 */
	void clear();
	
	/**
	 * Provides a byte array.
	 */
	byte[] acquireBytes(final int length);
	
	/**
	 * Provides a short array.
	 */
	short[] acquireShorts(final int length);
	
	/**
	 * Provides an int array.
	 */
	int[] acquireInts(final int length);
	
	/**
	 * Recycle a byte array.
	 */
	void recycleBytes(byte[] array);
	
	/**
	 * Recycle a short array.
	 */
	void recycleShorts(short[] array);
	
}
