package app.viewer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * The Class ListenerHub.
 */
public class ListenerHub implements FlagSetter {

  /** The last cleanup time. */
  protected long lastCleanupTime = 0;

  /** The map of listener by key. */
  protected final HashMap<String, ArrayList<WeakReference<FlagSetter>>> listenersByKey =
      new HashMap<String, ArrayList<WeakReference<FlagSetter>>>();

  /**
   * Instantiates a new listener hub.
   */
  public ListenerHub() {}

  /**
   * Adds the listener.
   *
   * @param listener the listener
   * @param key the key
   */
  public void addListener(FlagSetter listener, String key) {
    // Entries are held through WeakReference, so the hub never keeps a listener alive. The caller
    // must hold its own strong reference, or the listener is dropped silently once collected.
    // There is no duplicate check: a listener added twice under one key is called twice per
    // dispatch.
    synchronized (listenersByKey) {
      ArrayList<WeakReference<FlagSetter>> listeners = listenersByKey.get(key);
      if (listeners == null) {
        listeners = new ArrayList<WeakReference<FlagSetter>>();
        listenersByKey.put(key, listeners);
      }

      listeners.add(new WeakReference<FlagSetter>(listener));
    }
  }

  /**
   * Removes the listener.
   *
   * @param listener the listener
   * @param key the key
   */
  public void removeListener(FlagSetter listener, String key) {
    // This removes only the first entry equal to the listener, compared by equals, and prunes
    // cleared references met on the way. If the listener is absent, the whole list is walked. A
    // list emptied here stays in the map until purgeCleared runs.
    synchronized (listenersByKey) {
      ArrayList<WeakReference<FlagSetter>> listeners = listenersByKey.get(key);
      if (listeners != null) {
        boolean found = false;
        int i = 0;
        FlagSetter listenerWEntry = null;
        while (!found) {
          if (i < listeners.size()) {
            listenerWEntry = listeners.get(i).get();
            if (listenerWEntry != null) {
              if (listenerWEntry.equals(listener)) {
                listeners.remove(i);
                found = true;
              }
              i++;
            } else {
              // The index stays put after a removal because the next entry shifts into slot i.
              listeners.remove(i);
            }
          } else {
            found = true;
          }
        }
      }
    }
  }

  /**
   * Purges cleared listeners if the last purge is more than a minute ago.
   */
  private void cleanupIfDue() {

    // lastCleanupTime starts at 0, so the first dispatch always purges. It is read here outside
    // the lock, so two threads may both decide to purge. purgeCleared takes the lock, so those
    // purges run one after the other.
    long now = System.currentTimeMillis();

    // 60000 ms gives at most one full sweep of all keys per minute. Each dispatch still prunes
    // cleared entries under its own key on every call.
    if ((now - lastCleanupTime) > 60000) {
      purgeCleared();
    }
  }

  /**
   * Purge cleared.
   */
  private void purgeCleared() {
    synchronized (listenersByKey) {
      Set<String> keys = listenersByKey.keySet();
      Iterator<String> iterator = keys.iterator();
      while (iterator.hasNext()) {
        String key = iterator.next();
        ArrayList<WeakReference<FlagSetter>> listeners = listenersByKey.get(key);

        boolean found = false;
        int i = 0;
        FlagSetter listenerWEntry = null;
        while (!found) {
          if (i < listeners.size()) {
            listenerWEntry = listeners.get(i).get();
            if (listenerWEntry == null) {
              // The index is not advanced after a removal, since the next entry has moved into
              // slot i.
              listeners.remove(i);
            } else {
              i++;
            }
          } else {
            found = true;
          }
        }

        // Empty lists are dropped through the iterator. That is the only way to remove from the
        // key set while iterating it without a ConcurrentModificationException.
        if (listeners.isEmpty()) {
          iterator.remove();
        }
      }

      lastCleanupTime = System.currentTimeMillis();
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see app.viewer.FlagSetter#setEnabled(java.lang.String, boolean)
   */
  @Override
  public void setEnabled(String key, boolean val) {

    // The hub is itself a FlagSetter, so it can be registered in another hub and forward flags on.
    // Every setter delegates to the matching dispatch method.
    this.dispatchEnabled(key, val);
  }

  /*
   * (non-Javadoc)
   *
   * @see app.viewer.FlagSetter#setVisible(java.lang.String, boolean)
   */
  @Override
  public void setVisible(String key, boolean val) {

    this.dispatchVisible(key, val);
  }

  /*
   * (non-Javadoc)
   *
   * @see app.viewer.FlagSetter#setSelected(java.lang.String, boolean)
   */
  @Override
  public void setSelected(String key, boolean val) {

    this.dispatchSelected(key, val);
  }

  /*
   * (non-Javadoc)
   *
   * @see app.viewer.FlagSetter#setReadOnly(java.lang.String, boolean)
   */
  @Override
  public void setReadOnly(String key, boolean val) {

    this.dispatchReadOnly(key, val);
  }

  /*
   * (non-Javadoc)
   *
   * @see app.viewer.FlagSetter#setModified(java.lang.String, boolean)
   */
  @Override
  public void setModified(String key, boolean val) {

    this.dispatchModified(key, val);
  }

  /*
   * (non-Javadoc)
   *
   * @see app.viewer.FlagSetter#setLocked(java.lang.String, boolean)
   */
  @Override
  public void setLocked(String key, boolean val) {

    this.dispatchLocked(key, val);
  }

  /*
   * (non-Javadoc)
   *
   * @see app.viewer.FlagSetter#setExpanded(java.lang.String, boolean)
   */
  @Override
  public void setExpanded(String key, boolean val) {

    this.dispatchExpanded(key, val);
  }

  /**
   * Calls setEnabled on every live listener registered for the key.
   *
   * @param key the key
   * @param entry the value
   */
  public void dispatchEnabled(String key, boolean entry) {

    // The seven dispatch methods share this body and differ only in the call made on each
    // listener. A change to the walk must be repeated in all of them.
    cleanupIfDue();

    ArrayList<WeakReference<FlagSetter>> listeners = null;
    // Only the lookup is locked. If a concurrent purge drops this list from the map, the walk
    // continues on the detached list. A listener added under the key after that goes into a new
    // list that this walk never sees.
    synchronized (listenersByKey) {
      listeners = listenersByKey.get(key);
    }

    if (listeners != null) {
      boolean found = false;
      int i = 0;
      while (!found) {
        FlagSetter listenerWEntry = null;
        // The lock is taken for each step and released before the listener is called. A callback
        // therefore runs without holding it, and other threads can add or remove listeners
        // meanwhile. Because the walk is by index, removing an earlier entry during a callback
        // shifts the list and the next listener is skipped. Entries appended meanwhile are still
        // reached in the same dispatch.
        synchronized (listenersByKey) {
          if (i < listeners.size()) {
            listenerWEntry = listeners.get(i).get();
            if (listenerWEntry != null) {
              i++;
            } else {
              // No advance after the removal, because the following entry shifts into slot i.
              listeners.remove(i);
            }
          } else {
            found = true;
          }
        }

        if (listenerWEntry != null) {
          listenerWEntry.setEnabled(key, entry);
        }
      }
    }
  }

  /**
   * Calls setVisible on every live listener registered for the key.
   *
   * @param key the key
   * @param entry the value
   */
  public void dispatchVisible(String key, boolean entry) {

    cleanupIfDue();

    ArrayList<WeakReference<FlagSetter>> listeners = null;
    synchronized (listenersByKey) {
      listeners = listenersByKey.get(key);
    }

    if (listeners != null) {
      boolean found = false;
      int i = 0;
      while (!found) {
        FlagSetter listenerWEntry = null;
        synchronized (listenersByKey) {
          if (i < listeners.size()) {
            listenerWEntry = listeners.get(i).get();
            if (listenerWEntry != null) {
              i++;
            } else {
              listeners.remove(i);
            }
          } else {
            found = true;
          }
        }

        if (listenerWEntry != null) {
          listenerWEntry.setVisible(key, entry);
        }
      }
    }
  }

  /**
   * Calls setSelected on every live listener registered for the key.
   *
   * @param key the key
   * @param entry the value
   */
  public void dispatchSelected(String key, boolean entry) {

    cleanupIfDue();

    ArrayList<WeakReference<FlagSetter>> listeners = null;
    synchronized (listenersByKey) {
      listeners = listenersByKey.get(key);
    }

    if (listeners != null) {
      boolean found = false;
      int i = 0;
      while (!found) {
        FlagSetter listenerWEntry = null;
        synchronized (listenersByKey) {
          if (i < listeners.size()) {
            listenerWEntry = listeners.get(i).get();
            if (listenerWEntry != null) {
              i++;
            } else {
              listeners.remove(i);
            }
          } else {
            found = true;
          }
        }

        if (listenerWEntry != null) {
          listenerWEntry.setSelected(key, entry);
        }
      }
    }
  }

  /**
   * Calls setReadOnly on every live listener registered for the key.
   *
   * @param key the key
   * @param entry the value
   */
  public void dispatchReadOnly(String key, boolean entry) {

    cleanupIfDue();

    ArrayList<WeakReference<FlagSetter>> listeners = null;
    synchronized (listenersByKey) {
      listeners = listenersByKey.get(key);
    }

    if (listeners != null) {
      boolean found = false;
      int i = 0;
      while (!found) {
        FlagSetter listenerWEntry = null;
        synchronized (listenersByKey) {
          if (i < listeners.size()) {
            listenerWEntry = listeners.get(i).get();
            if (listenerWEntry != null) {
              i++;
            } else {
              listeners.remove(i);
            }
          } else {
            found = true;
          }
        }

        if (listenerWEntry != null) {
          listenerWEntry.setReadOnly(key, entry);
        }
      }
    }
  }

  /**
   * Calls setModified on every live listener registered for the key.
   *
   * @param key the key
   * @param entry the value
   */
  public void dispatchModified(String key, boolean entry) {

    cleanupIfDue();

    ArrayList<WeakReference<FlagSetter>> listeners = null;
    synchronized (listenersByKey) {
      listeners = listenersByKey.get(key);
    }

    if (listeners != null) {
      boolean found = false;
      int i = 0;
      while (!found) {
        FlagSetter listenerWEntry = null;
        synchronized (listenersByKey) {
          if (i < listeners.size()) {
            listenerWEntry = listeners.get(i).get();
            if (listenerWEntry != null) {
              i++;
            } else {
              listeners.remove(i);
            }
          } else {
            found = true;
          }
        }

        if (listenerWEntry != null) {
          listenerWEntry.setModified(key, entry);
        }
      }
    }
  }

  /**
   * Calls setLocked on every live listener registered for the key.
   *
   * @param key the key
   * @param entry the value
   */
  public void dispatchLocked(String key, boolean entry) {

    cleanupIfDue();

    ArrayList<WeakReference<FlagSetter>> listeners = null;
    synchronized (listenersByKey) {
      listeners = listenersByKey.get(key);
    }

    if (listeners != null) {
      boolean found = false;
      int i = 0;
      while (!found) {
        FlagSetter listenerWEntry = null;
        synchronized (listenersByKey) {
          if (i < listeners.size()) {
            listenerWEntry = listeners.get(i).get();
            if (listenerWEntry != null) {
              i++;
            } else {
              listeners.remove(i);
            }
          } else {
            found = true;
          }
        }

        if (listenerWEntry != null) {
          listenerWEntry.setLocked(key, entry);
        }
      }
    }
  }

  /**
   * Calls setExpanded on every live listener registered for the key.
   *
   * @param key the key
   * @param entry the value
   */
  public void dispatchExpanded(String key, boolean entry) {

    cleanupIfDue();

    ArrayList<WeakReference<FlagSetter>> listeners = null;
    synchronized (listenersByKey) {
      listeners = listenersByKey.get(key);
    }

    if (listeners != null) {
      boolean found = false;
      int i = 0;
      while (!found) {
        FlagSetter listenerWEntry = null;
        synchronized (listenersByKey) {
          if (i < listeners.size()) {
            listenerWEntry = listeners.get(i).get();
            if (listenerWEntry != null) {
              i++;
            } else {
              listeners.remove(i);
            }
          } else {
            found = true;
          }
        }

        if (listenerWEntry != null) {
          listenerWEntry.setExpanded(key, entry);
        }
      }
    }
  }
}
