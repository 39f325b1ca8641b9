/*
 * Holds a ReportItem that callers set and read; apply only fetches the image's dataset and stores
 * nothing.
 */
package app.viewer;

public class ResultHolder
implements ImageAction {
    protected ReportItem result = null;

    @Override
    public void apply(DicomImage request) {
        request.getDataset();
    }

    public ReportItem getResult() {
        return this.result;
    }

    public void setResult(ReportItem result) {
        this.result = result;
    }
}
