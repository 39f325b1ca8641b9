/*
 * Keeps the list of running ObservableThread tasks and attaches each to the job panel of every
 * main screen of the viewer. addTask registers this manager as a weak listener of the task. When
 * the task calls fireFinished, writeValue removes it through removeTask unless it is a background
 * task; progress and step events are ignored.
 */
package it.drarivo.imageviewer;

import app.viewer.ValueWriter;
import app.viewer.ViewerFrame;

import java.util.ArrayList;

/**
 * <p>Title: TaskManager</p>
 * <p>Description: Manages asynchronous tasks by using ObservableThreads</p>
 */
public class TaskManager implements ValueWriter
{
    protected ImageViewer  viewer = null ;

    protected final ArrayList<ObservableThread> tasks=new ArrayList<>() ;

    public TaskManager(ImageViewer viewer) {
        this.viewer = viewer ;
    }

    /**
     * Returns the first task in the list that is not marked as hidden.
     *
     * @return ObservableThread
     */
    public ObservableThread getFirstVisibleTask () {
        // Returns null when the list is empty or every task is hidden.
        for (int ii=0 ; ii<tasks.size() ; ii++) {
            if (!((ObservableThread)tasks.get(ii)).isHidden()) {
                return (ObservableThread)tasks.get(ii) ;
            }
        }
        return null ;
    }

    /**
     * Because the task holds only a weak reference to this manager, registering does not keep the
     * manager alive; job panels are attached only on screens whose isMainScreen is true.
     */
    public synchronized void addTask (ObservableThread thread)
    {
        thread.addWeakListener(this) ;
        tasks.add(thread) ;
        ViewerFrame vf ;
        for (int ii=0 ; ii<viewer.getScreenCount() ; ii++) {
            vf = viewer.getScreenAt(ii) ;
            if (vf.isMainScreen()) {
                vf.getBottomBar().getJobPanel().addJobListener(thread) ;
            }
        }
    }

    /**
     * Undoes addTask in the same order: weak listener, list entry, then the job listener on each
     * main screen.
     */
    public synchronized void removeTask (ObservableThread thread)
    {
        thread.removeWeakListener(this) ;
        tasks.remove(thread) ;
        ViewerFrame vf ;
        for (int ii=0 ; ii<viewer.getScreenCount() ; ii++) {
            vf = viewer.getScreenAt(ii) ;
            if (vf.isMainScreen()) {
                vf.getBottomBar().getJobPanel().removeJobListener(thread) ;
            }
        }
    }

    public void writeTimestamped (Object source, long a, String b)
    {
    }

    public void writeTimestampedLog (Object source, long a, String b)
    {
    }

    /**
     * Removes a non-background task once it notifies this manager.
     *
     * @param source Object
     * @param msg String
     */
    public void writeValue (Object source, String msg)
    {
        boolean remove=false ;

        ObservableThread task ;
        // Removal needs an ObservableThread source that is not a background task and is still in
        // the list, so a second finish report for the same task does nothing: the first removes
        // it, and on the second contains returns false.
        if (source instanceof ObservableThread) {
            task = (ObservableThread)source ;
            if (!task.isBackground()) {
                synchronized (tasks) {
                    remove = tasks.contains(task) ;
                }
                if (remove) {
                    removeTask(task) ;
                }
            }
        }
    }
}
