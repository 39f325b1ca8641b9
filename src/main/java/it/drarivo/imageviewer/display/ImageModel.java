package it.drarivo.imageviewer.display;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Contains all the information regarding an image to be viewed. The basic structure is very simple, but some
 * fields not always are used.
 * Currently, the structure is:<br>
 *  - <b>renderedImage</b>: contains the image to be visualized. In some cases can be null, and can be composed
 * of one or more images.<br>
 *  - <b>bufferedImage</b>: used to store color information, is not necessarily used in all cases. If the object
 * uses a rendered image which can contain several images (planes), this object contains a single image to
 * manage brightness and contrast and represents the active plane visualized (frame).<br>
 *  - <b>locked</b>: used to "lock" the contents of the object<br>
 *  - <b>scale</b>: the scaling (a multiplier) of the image<br>
 *  - <b>thumbnail</b>: the drawable small image used as preview<br>
 * 
 *
 */
public class ImageModel {

	private static long nextId = 0;
	private static final Object idLock = new Object();
	/**
	 * This ID uniquely identifies the {@link ImageModel} object. It is set automatically on
	 * the constructor, using an incrementing counter.
	 */
	private long id;
	/**
	 * This object can contain the data of a set of frames, which can be interpreted in several
	 * ways.<br>
	 * <b>Note</b>: the rendered image is not a single standard java image, but it is a multi-frame
	 * data structure which contain a stack of images (frames). For details see {@link RenderedImage}.
	 */
	private RenderedImage renderedImage;
	/**
	 * Used to synchronize operation that modifies this object.
	 */
	private final Object lock = new Object();
	/**
	 * The level (a multiplier) of scaling to be applied for the image display.
	 */
	private float scale = 1.0F;
	/**
	 * The image of the active plane (frame), used to adjust brightness and contrast.
	 */
	private BufferedImage bufferedImage;
	/**
	 * True if this object contains a non-empty image.
	 */
	private boolean loaded = false;
	/**
	 * A small image used to draw a preview.
	 */
	private BufferedImage thumbnail;
	/**
	 * True if that can't be edited.
	 * 
	 */
	private boolean locked = false;

	private boolean visible = false;

	private boolean modified = false;

	/**
	 * Only weak references are held, so a listener that is no longer referenced elsewhere is
	 * dropped without calling removeListener. Callers must keep their own strong reference.
	 */
	protected final ArrayList<WeakReference<ImageModelListener>> listeners = new ArrayList<WeakReference<ImageModelListener>>();
	
	public ImageModel() {
		super();
		// idLock is static, so ids stay unique across all instances and threads. The first id is 0
		// and ids rise by one per construction.
		synchronized (idLock) {
			this.id = nextId++;
		}
	}
	public void addListener(ImageModelListener listener) {
		synchronized (this.listeners) {
			this.listeners.add(new WeakReference<ImageModelListener>(listener));
		}
	}
	/**
	 * The lock is taken once per step, so other threads may change the list between steps. Cleared
	 * references met along the way are removed without advancing the index, since the next element
	 * shifts into its place. Only the first matching listener is removed.
	 */
	public void removeListener(ImageModelListener listener) {
		boolean stop = false;
		int index = 0;
		while (!stop) {
			synchronized (this.listeners) {
				if (index < this.listeners.size()) {
					WeakReference<ImageModelListener> weakListener = this.listeners.get(index);
					ImageModelListener ml = weakListener.get();
					if (ml != null) {
						if (ml.equals(listener)) {
							this.listeners.remove(index);
							stop = true;
						} else {
							index++;
						}
					} else {
						// The index is not incremented here because the remaining elements have
						// shifted down by one.
						this.listeners.remove(index);
					}
				} else {
					stop = true;
				}
			}
		}
	}
	/**
	 * Returns a copy of the live listeners, dropping cleared references.
	 * 
	 * @return the listeners, or null if there are none
	 */
	protected ArrayList<ImageModelListener> snapshotListeners() {
		// This stays null when no listener is still alive. That spares an allocation on the common
		// empty path, and callers must check for null.
		ArrayList<ImageModelListener> localListeners = null;
		synchronized (this.listeners) {
			if (!this.listeners.isEmpty()) {
				for (Iterator<WeakReference<ImageModelListener>> iter = this.listeners.iterator(); iter.hasNext();) {
					WeakReference<ImageModelListener> weakListener = iter.next();
					ImageModelListener listener = weakListener.get();
					if (listener != null) {
						if (localListeners == null) {
							localListeners = new ArrayList<ImageModelListener>();
						}
						localListeners.add(listener);
					} else {
						// Cleared references are pruned here too, so the list does not grow with
						// listeners that were collected without being removed.
						iter.remove();
					}
				}
			}
		}
		return localListeners;
	}
	/**
	 * Listeners are called outside the lock on a snapshot, so a listener may add or remove
	 * listeners during modelChanged without a concurrent modification error.
	 */
	public void notifyListeners() {
		ArrayList<ImageModelListener> listeners = this.snapshotListeners();
		for (int i = 0; listeners != null && i < listeners.size(); i++) {
			ImageModelListener listener = listeners.get(i);
			listener.modelChanged(this);
		}
	}
	public RenderedImage getRenderedImage() {
		return this.renderedImage;
	}
	/**
	 * The lock is exposed so that callers can group several setter calls into one atomic change.
	 * The setters do not take it themselves.
	 */
	public Object getLock() {
		return lock;
	}
	public void setRenderedImage(RenderedImage ri) {
		this.renderedImage = ri;
	}
	public float getScale() {
		return this.scale;
	}
	public void setScale(float scale) {
		this.scale = scale;
	}
	public BufferedImage getBufferedImage() {
		return this.bufferedImage;
	}
	public void setBufferedImage(BufferedImage buffImage) {
		this.bufferedImage = buffImage;
	}
	public boolean isLoaded() {
		return this.loaded;
	}
	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}
	public boolean isLocked() {
		return this.locked;
	}
	public void setLocked(boolean locked) {
		this.locked = locked;
	}
	public BufferedImage getThumbnail() {
		return this.thumbnail;
	}
	public void setThumbnail(BufferedImage thumbnail) {
		this.thumbnail = thumbnail;
	}
	public boolean isModified() {
		return this.modified;
	}
	public boolean isVisible() {
		return this.visible;
	}
	public void setModified(boolean m) {
		this.modified = m;
	}
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
