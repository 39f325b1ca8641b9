/*
 * Runs a series retrieve job for a study filter on a java.util.Timer and copies the retrieved
 * studies into the application's registry. scheduleRefresh replaces any earlier timer, so each
 * scheduler keeps one schedule at a time. It returns a task that signals completion after each
 * run. registerLoader hands the same job to the viewer's component manager.
 */
package app.viewer;

import it.drarivo.imageviewer.ImageViewer;

import java.util.Timer;
import java.util.Vector;

public class StudyRefreshScheduler {
    private ImageViewer viewer;
    private SeriesRetrieveJob loader;
    private final Object lock = new Object();
    private Timer timer = null;

    public StudyRefreshScheduler(ImageViewer viewer) {
        this.viewer = viewer;
        this.loader = new SeriesRetrieveJob(new DicomTree());
        this.loader.setRunning(true);
    }

    public void registerLoader() {
        viewer.getComponentManager().addTask(loader);
    }

    public void cancelTimer() {
        synchronized (lock) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
    }

    public WaitableTimerTask scheduleRefresh(final StudyFilter filter) {
        synchronized (lock) {
            // Cancelling the earlier timer first means repeated calls replace the schedule instead
            // of stacking timers.
            if (timer != null) {
                timer.cancel();
            }

            timer = new Timer();
            final WaitableTimerTask task = new WaitableTimerTask() {
                public void run() {
                    try {
                        refreshStudy(filter);
                    } finally {
                        // signalDone sits in finally, so anyone waiting on the task is released
                        // even when refreshStudy throws.
                        signalDone();
                    }
                }
            };

            // A positive interval repeats the run, e.g. 30 seconds gives a period of 30 * 1000 =
            // 30000 ms; zero or a negative value runs it once, immediately.
            if (filter.getRefreshSecs() > 0) {
                timer.schedule(task, 0, filter.getRefreshSecs() * 1000L);
            } else {
                timer.schedule(task, 0);
            }

            return task;
        }
    }

    private synchronized void refreshStudy(final StudyFilter filter) {
        // The job's previous results are cleared first, so each run starts from an empty result
        // set.
        loader.getHandler().clear();
        loader.applyCriteria(filter);
        loader.setLoadChildren(true);
        loader.setQueryLevel(1);
        loader.run();

        WorkflowFilter workflowFilter = ViewerSettings.getInstance().getWorklistPrefs().getFilter();
        // The registry is emptied only for auto-refresh filters; otherwise new studies are added
        // to what it already holds.
        if (filter.getAutoRefresh()) {
            AppState.getInstance().getRegistry().clear();
        }

        Vector studies = this.loader.getHandler().getEntries("STUDY");
        for (int i = 0; i < studies.size(); i++) {
            Study2 study = (Study2) studies.get(i);
            // A study is skipped only when the purge policy is 1, a worklist filter exists and
            // that filter accepts the study; every other study is added.
            if (ViewerSettings.getInstance().getWorklistPrefs().getPurgePolicy() != 1 || workflowFilter == null || !workflowFilter.accepts(study)) {
                AppState.getInstance().getRegistry().add(study);
            }
        }
    }
}
