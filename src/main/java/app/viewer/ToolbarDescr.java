/*
 * Keeps an ordered list of ButtonDescr plus a description, and converts it to and from JSON with
 * Gson. It notifies weakly held ToolbarDescrListeners after edits made through its add, insert,
 * remove, clear and copyFrom methods. Listener handling mirrors ButtonDescr: take a snapshot under
 * the lock, then call back outside it. A button's own field changes reach only that button's
 * listeners, not the toolbar's.
 */
package app.viewer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ToolbarDescr implements Cloneable {

	private String description;
    private List<ButtonDescr> buttonDescrsList = new ArrayList();

    private final transient ArrayList<WeakReference<ToolbarDescrListener>> listeners = new ArrayList();

	public ToolbarDescr() {
	}

	public ToolbarDescr copy() {
		ToolbarDescr result = new ToolbarDescr();
		result.copyFrom(ToolbarDescr.this);

		return result;
	}

	/**
	 * Each source button is copied with ButtonDescr.copy, so the two toolbars share no button
	 * objects afterwards. This toolbar's listeners are then told once.
	 */
	public void copyFrom(ToolbarDescr src) {
		if(src == null) {
			return;
        }

		description = src.description;

        buttonDescrsList.clear();
        
		for(int i = 0;i < src.buttonDescrsList.size();i++) {
			ButtonDescr buttonDescr = src.buttonDescrsList.get(i).copy();
            buttonDescrsList.add( buttonDescr );
		}

        fireChanged();
	}

    protected ArrayList<ToolbarDescrListener> snapshotListeners() {
        ArrayList<ToolbarDescrListener> result = null;

        synchronized(listeners) {
            if(listeners.isEmpty() == false) {
                for(Iterator<WeakReference<ToolbarDescrListener>> it = listeners.iterator();it.hasNext();) {
                    WeakReference<ToolbarDescrListener> ref = it.next();
                    ToolbarDescrListener listener = ref.get();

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

    public void addListener(ToolbarDescrListener listener) {
        synchronized(listeners) {
            listeners.add(new WeakReference(listener));
        }
    }

	public void fireChanged() {
        ArrayList<ToolbarDescrListener> internalListeners = snapshotListeners();

        for(int i = 0;internalListeners != null && i < internalListeners.size();i++) {
            internalListeners.get(i).onChanged(ToolbarDescr.this);
		}
	}

    /**
     * Adds d's button objects themselves, not copies, so both toolbars hold the same instances. No
     * listener is notified.
     */
    public void appendAll( ToolbarDescr d ) {
        buttonDescrsList.addAll( d.buttonDescrsList );
    }

    /**
     * Puts d's buttons at the front in d's order, sharing the instances and notifying nobody.
     */
    public void prependAll( ToolbarDescr d ) {
        buttonDescrsList.addAll( 0, d.buttonDescrsList );
    }

	public void addButton( ButtonDescr button ) {
		buttonDescrsList.add(button);

        fireChanged();
	}

	public void insertButton( int index, ButtonDescr button ) {
		buttonDescrsList.add( index, button );
        fireChanged();
	}

	public void addNewButton(String actionId, String actionCommand) {
		buttonDescrsList.add(new ButtonDescr(actionId, actionCommand));
        fireChanged();
	}

	/**
	 * Matches with ButtonDescr.equals, which that class does not override, so only the same object
	 * is removed. A change fires only when something was removed.
	 */
	public void removeButton(ButtonDescr descr) {
        if( buttonDescrsList.remove( descr ) )
            fireChanged();
	}

	public void clearButtons() {
		buttonDescrsList.clear();
        fireChanged();
	}

	public int getButtonCount() {
		return buttonDescrsList.size();
	}

	/**
	 * Returns the backing list itself, so edits made through it change this toolbar without firing
	 * a change.
	 */
	public ArrayList<ButtonDescr> getButtons() {
		return (ArrayList)buttonDescrsList;
	}

    public ButtonDescr getButton( int index ) {
        return buttonDescrsList.get( index );
    }

	/**
	 * Gson writes the description and the buttons but skips the transient listener lists. HTML
	 * escaping is off, so characters such as < and & appear literally.
	 */
	public String toJson() {
		GsonBuilder builder = new GsonBuilder().disableHtmlEscaping();

		Gson gson = builder.create();

		String result = gson.toJson(this);

		return result;
	}

	public static ToolbarDescr fromJson(String src) {
        GsonBuilder builder = new GsonBuilder().disableHtmlEscaping();

		Gson gson = builder.create();

        ToolbarDescr result = gson.fromJson( src, ToolbarDescr.class );

		return result;
	}

	public Object clone() throws CloneNotSupportedException {
		return copy();
	}
}
