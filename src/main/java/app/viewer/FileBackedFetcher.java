/*
 * Keeps the image passed to apply and, on loadFile, extracts a PDF file from that image's dataset
 * for getFile to return. apply must run before loadFile.
 */
package app.viewer;

import java.io.File;

public class FileBackedFetcher implements ImageAction
{
    protected DicomImage element;
    protected File file;
    
    @Override
    public void apply(DicomImage imageElement) throws Exception
    {
        this.element = imageElement;
    }
    
    public void loadFile(ValueWriter reader) throws Throwable
    {
        try
        {
            if (reader != null)
                reader.writeTimestamped(this, Long.MAX_VALUE, null);
            
            DicomObject dset = element.getDataset();
            file = (new EncapsulatedPdf()).extractPdfFile(dset);
        }
        finally
        {
            // Sits in finally, so a non-null reader gets this closing write even when extraction
            // throws.
            if (reader != null)
                reader.writeValue(this, null);
        }
    }
    
    public File getFile()
    {
        return file;
    }

}
