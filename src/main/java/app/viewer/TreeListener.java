/*
 * Callbacks DicomTree invokes on tree, study, patient and lock-state changes; listeners are held
 * only weakly.
 */
package app.viewer;

public interface TreeListener {
    public void onTreeChanged(DicomTree set);

    public void onStudyChanged(DicomTree set, Study2 study);

    public void onPatientChanged(DicomTree set, Patient patient);

    public void onStateChanged(DicomTree set);
}
