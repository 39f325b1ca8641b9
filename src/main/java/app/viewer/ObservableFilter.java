/*
 * Base for filters whose accepts method decides whether a Study2 passes, and which notify weakly
 * referenced FilterListeners of changes.
 */
package app.viewer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public abstract class ObservableFilter {

    protected final ArrayList<WeakReference<FilterListener>> listeners = new ArrayList();

    public ObservableFilter() {

    }

    public void addListener( FilterListener l ) {
        synchronized( listeners ) {
            listeners.add( new WeakReference( l ) );
        }
    }


    /**
     * The lock is held only while one slot is read, so callbacks run unlocked. A cleared slot is
     * removed without advancing i, which lets the next entry shift into that slot.
     */
    public void notifyChanged( ObservableFilter filter ) {
        int i;
        FilterListener l;
        boolean notFinished = true;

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
                l.onChanged( filter );
        }
    }

    public abstract boolean accepts( Study2 study );
}
