package app.viewer;

/**
 * Told by DicomObject.readDataSet/continueDataSet when the dataset has been read completely.
 */
public interface LoadListener {
    /**
     * Receives the finished dataset itself, so one listener can serve several datasets.
     */
    public void onLoaded(DicomObject dataset);
}
