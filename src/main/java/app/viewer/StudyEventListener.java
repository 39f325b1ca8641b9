package app.viewer;

/**
 * Receives notifications from a {@link TaskScheduler}.
 */
public interface StudyEventListener {
    /**
     * progress is a raw count, with no unit set by this interface.
     */
    void onProgress(TaskScheduler scheduler, long progress);

    void onStudySelected(TaskScheduler scheduler, StudyFilter task);
}
