/*
 * Base for a task that runs on its own thread and reports to listeners kept in two lists: one with
 * strong references, one with WeakReference entries so registration does not keep a listener
 * alive. Subclasses supply run and the progress getters, and call fireProgress, fireStep and
 * fireFinished. Each fire method copies both lists under that list's own lock, then calls the
 * listeners outside any lock, weak ones first, so a listener may add or remove listeners while
 * being notified. fireFinished also sets pending and wakes threads waiting on lock.
 */
package it.drarivo.imageviewer;

import app.viewer.Lifecycle;
import app.viewer.ValueWriter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Base class for a background task that reports progress to strong and weak ValueWriter lists.
 * Each list has its own lock.
 */
public abstract class ObservableThread implements Lifecycle, Runnable
{
    protected Thread thread=null ;
    /**
     * Set true by fireFinished and back to false by fireProgress; no lock guards it.
     */
    protected boolean pending=false ;
    /**
     * fireFinished calls notifyAll on this object after setting pending, so a thread waiting on it
     * wakes when the task reports completion; it is separate from the two listener-list locks.
     */
    protected final Object	lock=new Object() ;
    protected final ArrayList<ValueWriter>	listeners = new ArrayList<>() ;		  // forte
    protected final ArrayList<WeakReference<ValueWriter>>	weakListeners = new ArrayList<>() ; // debole

    public abstract String    getName () ;
    public abstract boolean   isRunning () ;
    public abstract long      getTotal () ;
    public abstract long      getProgress () ;
    public abstract long      getSpeed () ;
    public abstract long      getElapsedTime () ;
    public abstract boolean   isBackground () ;
    public boolean            isHidden () {
        return false ;
    }

    /**
     * Duplicates are kept, so a listener added twice is notified twice per event.
     */
    public void addListener (ValueWriter listener) {
        synchronized (listeners) {
            listeners.add(listener) ;
        }
    }

    /**
     * Only a WeakReference is stored, so the entry goes dead once nothing else references the
     * listener; dead entries are pruned lazily by removeWeakListener and copyWeakListeners.
     */
    public void addWeakListener (ValueWriter listener)
    {
        synchronized (weakListeners) {
            weakListeners.add(new WeakReference(listener)) ;
        }
    }

    /**
     * Scans by index, taking the lock afresh for each element. A cleared reference is removed in
     * place without advancing ii, and the first live entry equal to listener is removed, ending
     * the scan. Example: entries [dead, A, B] with listener B: the dead entry at 0 is removed, A
     * now at 0 is kept and ii becomes 1, then B is removed.
     */
    public void removeWeakListener (ValueWriter listener)
    {
        int ii=0 ;
        WeakReference wr = null ;
        ValueWriter pl ;
        boolean search=true ;

        while (search) {
            synchronized (weakListeners) {
                if (ii<weakListeners.size()) {
                    wr = (WeakReference)weakListeners.get(ii) ;
                    pl = (ValueWriter)wr.get() ;
                    if (pl!=null) {
                        // vive?
                        if (pl.equals(listener)) {
                            weakListeners.remove(ii) ;
                            search=false ;
                        }
                        ii++ ;
                    } else {
                        // Remove dead objects
                        weakListeners.remove(ii) ;
                    }
                } else {
                    search=false ;
                }
            }
        }
    }

    /**
     * Returns null rather than an empty list when no live listener exists, which is why every fire
     * loop tests copy for null; dead references met on the way are removed through the iterator.
     */
    protected ArrayList<ValueWriter> copyWeakListeners ()
    {
        ArrayList<ValueWriter> copy = null ;
        synchronized (weakListeners) {
            if (!weakListeners.isEmpty()) {
                Iterator it = weakListeners.iterator() ;
                while (it.hasNext()) {
                    WeakReference wr = (WeakReference)it.next() ;
                    ValueWriter pl = (ValueWriter)wr.get() ;
                    if (pl!=null) {
                        if (copy==null) {
                            copy = new ArrayList<>() ;
                        }
                        copy.add(pl) ;
                    } else {
                        it.remove() ;
                    }
                }
            }
        }
        return copy ;
    }

    /**
     * Returns a shallow clone taken under the lock, so notification walks a snapshot and later
     * adds do not affect it; the result is never null.
     */
    protected ArrayList<ValueWriter> copyListeners () {
        ArrayList<ValueWriter> copy = null ;
        synchronized (listeners) {
            copy = (ArrayList<ValueWriter>)listeners.clone() ;
        }
        return copy ;
    }

    /**
     * Each call creates and starts a new Thread running this object's run at normal priority and
     * overwrites thread, so getThread returns the most recently started one.
     */
    public Thread start () {
        String threadName = getClass().getSimpleName() + "_" + getName() ;
        thread = new Thread(this,threadName) ;
        thread.setPriority(Thread.NORM_PRIORITY) ;
        thread.start() ;
        return thread ;
    }

    public Thread getThread () {
        return thread ;
    }

    /**
     * Sends the total to each listener through writeTimestamped.
     */
    protected void fireProgress (Object source, long total, String msg)
    {
        ArrayList copy ;

        // pending is cleared before listeners run, so they see the task as not finished yet.
        pending=false ;

        // Weak reference listeners
        copy = copyWeakListeners() ;
        for (int ii=0 ; copy!=null&&ii<copy.size() ; ii++) {
            ((ValueWriter)copy.get(ii)).writeTimestamped(source, total, msg) ;
        }

        // Listeners
        copy = copyListeners() ;
        for (int ii=0 ; copy!=null&&ii<copy.size() ; ii++) {
            ((ValueWriter)copy.get(ii)).writeTimestamped(source, total, msg) ;
        }
    }

    /**
     * Sends progress through writeTimestampedLog; unlike the other two fire methods it leaves
     * pending unchanged.
     */
    protected void fireStep (Object source, long progress, String msg)
    {
        ArrayList copy ;

        // Weak reference listeners
        copy = copyWeakListeners() ;
        for (int ii=0 ; copy!=null&&ii<copy.size() ; ii++) {
            ((ValueWriter)copy.get(ii)).writeTimestampedLog (source, progress, msg) ;
        }

        // Listeners
        copy = copyListeners() ;
        for (int ii=0 ; copy!=null&&ii<copy.size() ; ii++) {
            ((ValueWriter)copy.get(ii)).writeTimestampedLog (source, progress, msg) ;
        }
    }

    protected void fireFinished (Object source, String msg)
    {
        ArrayList copy ;

        // pending is set and waiters are woken before any listener receives writeValue, so a woken
        // thread may carry on while listeners are still being told.
        pending=true ;
        synchronized (lock) {
            lock.notifyAll() ;
        }

        // Weak reference listeners
        copy = copyWeakListeners() ;
        // Listeners get writeValue; TaskManager reacts to this call by dropping tasks that are not
        // background tasks.
        for (int ii=0 ; copy!=null&&ii<copy.size() ; ii++) {
            ((ValueWriter)copy.get(ii)).writeValue(source, msg) ;
        }

        // Listeners
        copy = copyListeners() ;
        for (int ii=0 ; copy!=null&&ii<copy.size() ; ii++) {
            ((ValueWriter)copy.get(ii)).writeValue(source, msg) ;
        }
    }
}
