/*
 * Writes the image passed to apply into a file and keeps that file for getOutputFile. The path is
 * the directory from ImplementationIdentity's custom property, then "Movie_", the dataset's SOP
 * instance UID and ".tmp.mpg". Any missing parent directories are created before the write.
 */
package app.viewer;

import java.io.File;
import java.io.FileOutputStream;

public class MovieExporter
implements ImageAction {
    protected DicomImage request;
    protected File outputFile;

    @Override
    public void apply(DicomImage request) throws Exception {
        this.request = request;
    }

    /**
     * apply must run before this, or request is null. The finally block passes this to
     * action.writeValue even when the write throws.
     */
    public void export(ValueWriter action) throws Throwable {
        try {
            if (action != null) {
                action.writeTimestamped(this, Long.MAX_VALUE, null);
            }
            DicomObject dataset = this.request.getDataset();
            String filePath = ImplementationIdentity.getInstance().getCustomProperty() + "/Movie_" + dataset.getSopInstanceUidCached() + ".tmp.mpg";
            File file = new File(filePath);
            File parentDir = file.getParentFile();
            if (!parentDir.exists()) {
                parentDir.mkdirs();
            }
            FileOutputStream fileOut = new FileOutputStream(file);
            this.request.writeTo(fileOut);
            fileOut.close();
            this.outputFile = file;
        }
        finally {
            if (action != null) {
                action.writeValue(this, null);
            }
        }
    }

    public File getOutputFile() {
        return this.outputFile;
    }
}
