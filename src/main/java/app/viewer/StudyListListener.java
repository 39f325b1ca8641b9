package app.viewer;

/**
 * Receives list changes with the index each one refers to.
 */
public interface StudyListListener {

    public void onItemAdded( DicomStudy item, int position );
    public void onItemRemoved( DicomStudy item, int position );
    public void onCleared();
}
