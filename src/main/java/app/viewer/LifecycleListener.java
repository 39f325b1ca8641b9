/*
 * Callbacks for start, stop, pause, resume, and progress reported as current of total.
 */
package app.viewer;

public interface LifecycleListener {

    void onStart();
    void onStop();
    void onPause();
    void onResume();
    void onProgress(long current, long total);

}
