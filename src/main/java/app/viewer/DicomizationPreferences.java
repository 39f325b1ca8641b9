package app.viewer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Choices of the dicomization dialogs (images and PDF documents), kept between uses and saved with
 * the user settings.
 */
public class DicomizationPreferences {
    /**
     * All options start false, so a new instance saves every option as false.
     */
    private boolean newStudyPerImage = false;
    private boolean newSeriesPerImage = false;
    private boolean newStudyForEachDoc = false;
    private boolean newSeriesForEachDoc = false;
    private boolean pdfReport = false;
    private boolean autoExportToServer = false;

    public DicomizationPreferences() {
    }

    public boolean isNewStudyPerImage() {
        return this.newStudyPerImage;
    }

    public void setNewStudyPerImage(boolean v) {
        this.newStudyPerImage = v;
    }

    public boolean isNewSeriesPerImage() {
        return this.newSeriesPerImage;
    }

    public void setNewSeriesPerImage(boolean v) {
        this.newSeriesPerImage = v;
    }

    public boolean isNewStudyForEachDoc() {
        return this.newStudyForEachDoc;
    }

    public void setNewStudyForEachDoc(boolean v) {
        this.newStudyForEachDoc = v;
    }

    public boolean isNewSeriesForEachDoc() {
        return this.newSeriesForEachDoc;
    }

    public void setNewSeriesForEachDoc(boolean v) {
        this.newSeriesForEachDoc = v;
    }

    public boolean isPdfReport() {
        return this.pdfReport;
    }

    public void setPdfReport(boolean v) {
        this.pdfReport = v;
    }

    public boolean isAutoExportToServer() {
        return this.autoExportToServer;
    }

    public void setAutoExportToServer(boolean v) {
        this.autoExportToServer = v;
    }

    /**
     * The element names must match those in readXml. A renamed element is not found when read
     * back, and its option keeps its current value.
     */
    public void writeXml(Document doc, Element parent) {
        // Booleans are written as the text "true" or "false".
        XmlUtils.appendTextElement(doc, parent, "NewStudyPerImage", "" + this.newStudyPerImage);
        XmlUtils.appendTextElement(doc, parent, "NewSeriesPerImage", "" + this.newSeriesPerImage);
        XmlUtils.appendTextElement(doc, parent, "NewStudyForEachDoc", "" + this.newStudyForEachDoc);
        XmlUtils.appendTextElement(doc, parent, "NewSeriesForEachDoc", "" + this.newSeriesForEachDoc);
        XmlUtils.appendTextElement(doc, parent, "PdfReport", "" + this.pdfReport);
        XmlUtils.appendTextElement(doc, parent, "AutoExportToServer", "" + this.autoExportToServer);
    }

    /**
     * Options keep their current values when a child element is missing.
     */
    public void readXml(Node node) {
        // Passing the current value as the default lets a file that lacks some elements load
        // without resetting those options.
        this.newStudyPerImage = XmlUtils.getChildBoolean(node, "NewStudyPerImage", this.newStudyPerImage);
        this.newSeriesPerImage = XmlUtils.getChildBoolean(node, "NewSeriesPerImage", this.newSeriesPerImage);
        this.newStudyForEachDoc = XmlUtils.getChildBoolean(node, "NewStudyForEachDoc", this.newStudyForEachDoc);
        this.newSeriesForEachDoc = XmlUtils.getChildBoolean(node, "NewSeriesForEachDoc", this.newSeriesForEachDoc);
        this.pdfReport = XmlUtils.getChildBoolean(node, "PdfReport", this.pdfReport);
        this.autoExportToServer = XmlUtils.getChildBoolean(node, "AutoExportToServer", this.autoExportToServer);
    }
}
