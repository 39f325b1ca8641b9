/*
 * Describes one toolbar button with five strings (action id, action command, and optional forced
 * label, tooltip and icon URL) and tells weakly held listeners when a setter changes one of them.
 * Setters compare the old and new value and call fireChanged only when they differ. fireChanged
 * takes a snapshot of the live listeners under the list's lock and calls them outside it. copy,
 * clone and copyFrom move only the five strings, so listeners stay with the instance they were
 * registered on.
 */
package app.viewer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class ButtonDescr implements Cloneable {

	private String 	actionId, actionCommand,
                    forcedLabel, forcedTooltip,
                    forcedIconUrl;

    /**
     * Listeners are held through weak references, so registering does not keep one alive, and
     * collected entries are pruned during snapshot and removal. The field is transient, so Gson
     * skips it when a toolbar is written as JSON, and the initializer gives every new instance its
     * own empty list.
     */
    private final transient ArrayList<WeakReference<ButtonDescrListener>> listeners = new ArrayList();

	public ButtonDescr() {

	}

	public ButtonDescr( String actionId, String actionCommand ) {
		this.actionId = actionId;
		this.actionCommand = actionCommand;
	}

	/**
	 * The fresh instance starts with an empty listener list, and copyFrom then fills its five
	 * strings.
	 */
	public ButtonDescr copy() {
		ButtonDescr result = new ButtonDescr();
		result.copyFrom(ButtonDescr.this);

		return result;
	}

	/**
	 * Overwrites all five strings without firing a change, even when values differ. A null src
	 * leaves this object untouched.
	 */
	public void copyFrom(ButtonDescr src) {
		if(src == null) {
			return;
        }

		actionId = src.actionId;
		actionCommand = src.actionCommand;

        forcedLabel = src.forcedLabel;
        forcedTooltip = src.forcedTooltip;
        forcedIconUrl = src.forcedIconUrl;
	}

    /**
     * Returns the live listeners in registration order, or null when none remain, so callers must
     * check for null. Working from a copy lets callbacks run without the lock held, so a listener
     * may add or remove listeners inside onChanged.
     */
    protected ArrayList<ButtonDescrListener> snapshotListeners() {
        ArrayList<ButtonDescrListener> result = null;

        synchronized(listeners) {
            if(listeners.isEmpty() == false) {
                for(Iterator<WeakReference<ButtonDescrListener>> it = listeners.iterator();it.hasNext();) {
                    WeakReference<ButtonDescrListener> ref = it.next();
                    ButtonDescrListener listener = ref.get();

                    if(listener == null) {
                        it.remove();

                    } else {
                        if(result == null) {
                            result = new ArrayList();
                        }

                        result.add(listener);
                    }
                }
            }
        }

        return result;
    }

    public void addListener(ButtonDescrListener listener) {
        synchronized(listeners) {
            listeners.add(new WeakReference(listener));
        }
    }

    /**
     * Removes only the first entry whose listener equals the argument, so a listener added twice
     * needs two calls. Cleared entries found before the match are pruned along the way.
     */
    public void removeListener(ButtonDescrListener listener) {
        synchronized(listeners) {
            if(listeners.isEmpty() == false) {
                for(Iterator<WeakReference<ButtonDescrListener>> it = listeners.iterator();it.hasNext();) {
                    WeakReference<ButtonDescrListener> ref = it.next();
                    ButtonDescrListener listenerFromArray = ref.get();

                    if(listenerFromArray == null) {
                        it.remove();

                    } else if(listenerFromArray.equals(listener) == true) {
                        it.remove();
                        break;
                    }
                }
            }
        }
    }

	public void fireChanged() {
        ArrayList<ButtonDescrListener> internalListeners = snapshotListeners();

        for(int i = 0;internalListeners != null && i < internalListeners.size();i++) {
            internalListeners.get(i).onChanged(ButtonDescr.this);
		}
	}

	public String getActionId() {
		return actionId;
	}

	public String getActionCommand() {
		return actionCommand;
	}

    public String getForcedLabel() {
        return forcedLabel;
    }

    public String getForcedTooltip() {
        return forcedTooltip;
    }

    public String getForcedIconUrl() {
        return forcedIconUrl;
    }

	/**
	 * Every setter follows this pattern: it stores the value and fires only when
	 * ObjectUtil.equalsNullSafe reports a difference, so setting the same value twice notifies
	 * once.
	 */
	public void setActionId(String actionId) {
		if( !ObjectUtil.equalsNullSafe(this.actionId, actionId) ) {
            this.actionId = actionId;
            
            fireChanged();
        }
	}

	public void setActionCommand(String actionCommand) {
		if( !ObjectUtil.equalsNullSafe(this.actionCommand, actionCommand) ) {
            this.actionCommand = actionCommand;
            
            fireChanged();
        }
	}

    public void setForcedLabel(String forcedLabel) {
        if( !ObjectUtil.equalsNullSafe(this.forcedLabel, forcedLabel) ) {
            this.forcedLabel = forcedLabel;

             fireChanged();
        }
    }

	public void setForcedTooltip(String forcedTooltip) {
        if( !ObjectUtil.equalsNullSafe(this.forcedTooltip, forcedTooltip) ) {
            this.forcedTooltip = forcedTooltip;
            
            fireChanged();
        }
	}

    public void setForcedIconUrl(String forcedIconUrl) {
        if( !ObjectUtil.equalsNullSafe(this.forcedIconUrl, forcedIconUrl) ) {
            this.forcedIconUrl = forcedIconUrl;
            
            fireChanged();
        }
    }

	/**
	 * Delegates to copy rather than Object.clone, so the result gets its own listener list instead
	 * of sharing this one's.
	 */
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}
}
