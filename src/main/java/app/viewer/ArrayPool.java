package app.viewer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Recycles primitive arrays held through weak references.
 */
public class ArrayPool implements BufferPool {
	
	// Debug output flag.
	private static boolean debug = false;
	
	// Array allocation lock.
	private final Object lock = new Object();
	
	// Pools of available references to recycle.
	private final ArrayList<WeakReference<byte[]>> bytePool = new ArrayList<WeakReference<byte[]>>();
	/**
	 * Weak references let the collector reclaim idle pooled arrays, so a recycled array may be
	 * gone on the next acquire.
	 */
	private final ArrayList<WeakReference<short[]>> shortPool = new ArrayList<WeakReference<short[]>>();
	private final ArrayList<WeakReference<int[]>> intPool = new ArrayList<WeakReference<int[]>>();
	
	/**
	 * Allocates a byte array of specified length.
	 */
	public static final byte[] allocBytes(final int length) {
		byte[] result = null;
		// Allocation is tried up to three times: once as is, then after forced collection, then
		// after collection plus a short pause; the third failure is rethrown.
		for (int pass = 0; pass < 3; pass++) {
			if (result != null)
				break;
			try {
				result = new byte[length];
				break;
			}
			catch (OutOfMemoryError e) {
				if (pass == 0) {
					System.gc();
					System.gc();
				}
				else if (pass == 1) {
					System.gc();
					System.gc();
					try { Thread.sleep(250); } catch (Exception ignored) {}
				}
				else
					throw e;
			}
		}
		return result;
	}

	/**
	 * Allocates a short array of specified length.
	 */
	public static final short[] allocShorts(final int length) {
		short[] result = null;
		for (int pass = 0; pass < 3; pass++) {
			if (result != null)
				break;
			try {
				result = new short[length];
				break;
			}
			catch (OutOfMemoryError e) {
				if (pass == 0) {
					System.gc();
					System.gc();
				}
				else if (pass == 1) {
					System.gc();
					System.gc();
					try { Thread.sleep(250); } catch (Exception ignored) {}
				}
				else
					throw e;
			}
		}
		return result;
	}

	/**
	 * Allocates an int array of specified length.
	 */
	public static final int[] allocInts(final int length) {
		int[] result = null;
		for (int pass = 0; pass < 3; pass++) {
			if (result != null)
				break;
			try {
				result = new int[length];
				break;
			}
			catch (OutOfMemoryError e) {
				if (pass == 0) {
					System.gc();
					System.gc();
				}
				else if (pass == 1) {
					System.gc();
					System.gc();
					try { Thread.sleep(250); } catch (Exception ignored) {}
				}
				else
					throw e;
			}
		}
		return result;
	}
	
	/**
	 * Allocate a byte array.
	 */
	@Override
	public byte[] acquireBytes(final int length) {
		byte[] b = null;
		synchronized (lock) {
			b = pollBytes(length);
			// Allocation stays under the lock, so a thread stuck in the collection retries blocks
			// the whole pool.
			if (b == null)
				b = allocBytes(length);
		}
		return b;
	}

	/**
	 * Allocate a short array.
	 */
	@Override
	public short[] acquireShorts(final int length) {
		short[] s = null;
		synchronized (lock) {
			s = pollShorts(length);
			if (s == null)
				s = allocShorts(length);
		}
		return s;
	}

	/**
	 * Allocate as int array.
	 */
	@Override
	public int[] acquireInts(final int length) {
		int[] s = null;
		synchronized (lock) {
			s = pollInts(length);
			if (s == null)
				s = allocInts(length);
		}
		return s;
	}
	
	/**
	 * Flush the cache.
	 */
	@Override
	public void clear() {
		synchronized (lock) {
			bytePool.clear();
			shortPool.clear();
			intPool.clear();
		}
	}
	
	/**
	 * Add a byte array to the cache.
	 */
	@Override
	public void recycleBytes(byte[] b) {
		synchronized (lock) {
			bytePool.add(new WeakReference<byte[]>(b));
		}
	}

	/**
	 * Add a short array to the cache.
	 */
	@Override
	public void recycleShorts(short[] s) {
		synchronized (lock) {
			shortPool.add(new WeakReference<short[]>(s));
		}
	}

	/**
	 * Polls a byte array of given length from cache.
	 * @param length Length of the array.
	 */
	private byte[] pollBytes(final int length) {
		byte[] result = null;
		synchronized (lock) {
			// Cleared references are dropped during the scan, so the index only moves forward on a
			// mismatch.
			for (int i = 0; i < bytePool.size();) {
				WeakReference<byte[]> ref = bytePool.get(i);
				byte[] array = ref.get();
				if (array == null)
					bytePool.remove(i);
				else if (array.length == length) {
					bytePool.remove(i);
					if (debug)
						System.out.println("Recycling " + array.toString() + "...");
					// The first array of exactly the requested length is removed and reused;
					// contents are not cleared.
					return array;
				}
				else
					i++;
			}
		}
		return result;
	}

	/**
	 * Polls a short array of given length from cache.
	 * @param length Length of the array.
	 */
	private short[] pollShorts(final int length) {
		short[] result = null;
		synchronized (lock) {
			for (int i = 0; i < shortPool.size();) {
				WeakReference<short[]> ref = shortPool.get(i);
				short[] array = ref.get();
				if (array == null)
					shortPool.remove(i);
				else if (array.length == length) {
					shortPool.remove(i);
					if (debug)
						System.out.println("Recycling " + array.toString() + "...");
					return array;
				}
				else
					i++;
			}
		}
		return result;
	}

	/**
	 * Polls an int array of given length from cache.
	 * @param length Length of the array.
	 */
	private int[] pollInts(final int length) {
		int[] result = null;
		synchronized (lock) {
			for (int i = 0; i < intPool.size();) {
				WeakReference<int[]> ref = intPool.get(i);
				int[] array = ref.get();
				if (array == null)
					intPool.remove(i);
				else if (array.length == length) {
					intPool.remove(i);
					if (debug)
						System.out.println("Recycling " + array.toString() + "...");
					return array;
				}
				else
					i++;
			}
		}
		return result;
	}

}
