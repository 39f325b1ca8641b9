/*
 * Callback receiving a study filter, two open flags and an enabled flag.
 */
package app.viewer;

public interface ViewStateListener {
    void onViewStateChanged(StudyFilter studyFilter, boolean isOpen, boolean isOpen2, boolean isEnabled);
}
