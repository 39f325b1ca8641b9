/*
 * Keeps an ordered list of Study2 items with no duplicates, reports each addition, removal and
 * clear to weakly held StudyListListeners, and serves as a JVM-local drag-and-drop Transferable.
 * Item edits hold the lock object while calling the notify methods, so listeners run on the
 * editing thread with the list locked. Because Java monitors are reentrant, they may call back
 * into this list. The listener list has its own separate monitor.
 */
package app.viewer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

public class TransferableList implements Transferable {

	/**
	 * Guards items. getLock exposes it so callers can hold it across several calls, such as size
	 * followed by getItem, without the list changing in between.
	 */
	private final Object lock = new Object();


	private final ArrayList<Study2> items = new ArrayList<Study2>();

    private final ArrayList<WeakReference<StudyListListener>> listeners = new ArrayList();

    public TransferableList() {
        
    }

    public void addListener( StudyListListener l ) {
        synchronized( listeners ) {
            listeners.add( new WeakReference( l ) );
        }
    }

    /**
     * Uses the same walk as ObservableFilter.notifyChanged: one slot is read under the listeners
     * monitor, the callback runs outside it, and cleared slots are removed in place. notifyRemoved
     * and notifyCleared repeat this walk with a different callback.
     */
    public void notifyAdded( Study2 item, int position ) {
        int i;
        boolean notFinished = true;

        StudyListListener l;

        for( i = 0, l = null; notFinished; l = null ) {
            synchronized( listeners ) {
                if( i < listeners.size() ) {
                    l = listeners.get( i ).get();

                    if( l != null )
                        i++;
                    else
                        listeners.remove( i );

                } else
                    notFinished = false;
            }

            if( l != null )
                l.onItemAdded( item, position );
        }
    }

    public void notifyRemoved( Study2 item, int position ) {
        int i;
        boolean notFinished = true;

        StudyListListener l;

        for( i = 0, l = null; notFinished; l = null ) {
            synchronized( listeners ) {
                if( i < listeners.size() ) {
                    l = listeners.get( i ).get();

                    if( l != null )
                        i++;
                    else
                        listeners.remove( i );

                } else
                    notFinished = false;
            }

            if( l != null )
                l.onItemRemoved( item, position );
        }
    }

    public void notifyCleared() {
        int i;
        boolean notFinished = true;

        StudyListListener l;

        for( i = 0, l = null; notFinished; l = null ) {
            synchronized( listeners ) {
                if( i < listeners.size() ) {
                    l = listeners.get( i ).get();

                    if( l != null )
                        i++;
                    else
                        listeners.remove( i );

                } else
                    notFinished = false;
            }

            if( l != null )
                l.onCleared();
        }
    }

	/**
	 * If an equal item is already present, its contents are refreshed from item through copyFrom
	 * and -1 is returned without notification. Otherwise item is appended, for example at index 3
	 * in a list of three, and that index is reported and returned.
	 */
	public int add( Study2 item ){
		synchronized(lock){
            int idx = items.indexOf( item );
            Study2 prevObj = null;

            if( idx >= 0 )
                prevObj = items.get( idx );

            if( prevObj == null ) {
                items.add( item );
                notifyAdded( item, items.size() - 1 );
                return items.size() - 1;
            } else {
                prevObj.copyFrom( item );
                return -1;
            }
		}
	}

	/**
	 * Unlike add, an item already present is left unchanged and -1 is returned. pos must lie
	 * between 0 and size, or ArrayList.add throws IndexOutOfBoundsException.
	 */
	public int insert( int pos, Study2 item ){
		synchronized(lock){
            if( !items.contains( item ) ) {
			    items.add( pos, item );
                notifyAdded( item, pos );
			    return pos;
            }
		}
		return -1;
	}

	public int remove( Study2 item ){
		synchronized(lock){
			int pos = items.indexOf( item );

			if( pos >= 0 ) {
                items.remove( pos );
                notifyRemoved( item, pos );
            }
			return pos;
		}
	}

	/**
	 * Listeners see a removal followed by an addition. The new index is clamped to the list as it
	 * stands after removal. With five items, moving index 1 by -3 gives -2, which is clamped to 0.
	 * Moving it by +10 gives 11, which is clamped to 4, the end.
	 */
	public void move( Study2 item, int direction ){
        if( direction == 0 )
            return;

        synchronized(lock){
			int oldPos = items.indexOf( item );

            if( oldPos >= 0 ) {
                items.remove( oldPos );
                notifyRemoved( item, oldPos );

                int newPos = oldPos + direction;

                if( newPos < 0 )
                    newPos = 0;

                if( newPos > items.size() )
                    newPos = items.size();

                items.add( newPos, item );
                notifyAdded( item, newPos );
            }
		}

	}

    /**
     * i counts kept items, so each reported position is the index in the list at that moment. For
     * [A, B, C] with A and C accepted, A is reported at 0 and C at 1.
     */
    public void removeMatching( ObservableFilter filter ) {
        synchronized( lock ) {
            int i = 0;
            for( Iterator<Study2> it = items.iterator(); it.hasNext(); ) {
                Study2 item = it.next();

                if( filter.accepts( item ) ) {
                    it.remove();
                    notifyRemoved( item, i );
                } else
                    i++;
            }
        }
    }

	public Object getLock(){
		return lock;
	}

	public int size(){
		synchronized(lock){
			return items.size();
		}
	}

	/**
	 * An index at or past the end returns null, while a negative index reaches ArrayList.get and
	 * throws.
	 */
	public Study2 getItem( int i ){
		synchronized(lock){
			if( i < items.size() )
				return items.get( i );
			else
				return null;
		}
	}

	public Study2 findItemByName( String studyInstanceUid ) {
		synchronized(lock){
			for( int i = 0; i < items.size(); i++ )
				if( items.get(i).getStudyInstanceUid().equals( studyInstanceUid ) )
					return items.get( i );

            return null;
        }
	}

	public SeriesNode findSeriesByName( String seriesInstanceUid ) {
		synchronized(lock){
            for( int i = 0; i < items.size(); i++ ) {
                Study2 study = items.get(i);

				// The child search result is cast to SeriesNode unchecked, and series UIDs are
				// compared on every study in list order. The first match wins.
				Vector series = study.childrenOfType( "SERIES", false, null );

                for( int iS = 0; iS < series.size(); iS++ ) {
                    SeriesNode ds = (SeriesNode)series.get( iS );

                    if( ds.getSeriesUid().equals( seriesInstanceUid ) )
                        return ds;
                }
            }

            return null;
        }
	}

	public int indexOf( Study2 item ){
		synchronized(lock){
            return items.indexOf( item );
        }
	}

	/**
	 * Listeners are told only when the list actually held items.
	 */
	public void clear(){
		synchronized(lock){
            if( !items.isEmpty() ) {
                items.clear();
                notifyCleared();
            }
        }
	}

    private static DataFlavor flavor = null;

    /**
     * Accepts a flavor only when its representation class is exactly this runtime class, and
     * returns this list itself, so the receiver works on the live object.
     */
    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {

        if( flavor.getRepresentationClass() != null && flavor.getRepresentationClass().equals( getClass() ) )
            return this;
        else
            throw new UnsupportedFlavorException( flavor );
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        DataFlavor flavor = null, flavors[];

        flavor = getFlavor();
        if( flavor != null )
            flavors = new DataFlavor[] { flavor };
        else
            flavors = new DataFlavor[0];

        return flavors;
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        if( flavor.getRepresentationClass() != null && flavor.getRepresentationClass().equals( getClass() ) )
            return true;
        
        return false;
    }

    /**
     * Builds the flavor lazily from the JVM-local object MIME type naming this class. If
     * construction fails, the trace is printed, flavor stays null, and the next call tries again.
     */
    public static DataFlavor getFlavor() {
        if( flavor == null ) {
            try {
                String mime = DataFlavor.javaJVMLocalObjectMimeType + ";class=" + TransferableList.class.getName();
                flavor = new DataFlavor( mime );
            } catch( Exception ex ) {
                ex.printStackTrace();
                flavor = null;
            }
        }

        return flavor;
    }
}
