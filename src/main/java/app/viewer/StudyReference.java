/*
 * Holds one referenced study of the evidence tree: a study UID plus a list of ReferencedSeries.
 * readFrom fills it from an evidence sequence item. writeTo writes the series sequence, then the
 * study UID, into an item, turning off each series' image list before writing it.
 * KeyObjectSelection searches the list returned by getSeries directly and adds new series through
 * getOrAddSeries.
 */
package app.viewer;

import java.util.Vector;

/**
 * A study referenced by a key object selection document, with its referenced series.
 */
public class StudyReference {
    private String studyUid = "";
    /**
     * getSeries returns this same Vector, so callers see and change the held series directly.
     */
    private Vector series = new Vector();

    public StudyReference() {
        super();
    }

    /**
     * Constructs the study reference from the specified sequence item.
     */
    public void readFrom(SequenceItem item) {
        DicomElement element;

        element = item.findElement("0020,000D");
        if (element != null) {
            this.studyUid = element.getValue();
        }

        SequenceElement sequence =
            (SequenceElement) item.findElement("0008,1115");
        // Series items are appended to those already held; null items are skipped, and each is
        // read with image lists turned off.
        if (sequence != null) {
            Vector items = sequence.getItems();
            SequenceItem sitem;
            ReferencedSeries series;
            for (int i=0; i<items.size(); i++) {
                sitem = (SequenceItem) items.elementAt(i);
                if (sitem != null) {
                    series = new ReferencedSeries(null);
                    series.setUseImageList(false);
                    series.readFrom(sitem);
                    this.series.addElement(series);
                }
            }
        }
    }

    /**
     * Writes this study reference to the specified sequence item.
     */
    public void writeTo(SequenceItem item, int transferSyntaxCode, DicomObject dataset) {
        ReferencedSeries series;
        SequenceElement sequence = new SequenceElement();
        sequence.setTag("0008,1115");
        sequence.setByteOrder(transferSyntaxCode);
        item.addElement(sequence);
        SequenceItem ritem;
        // Series are written in list order, each into its own item of the 0008,1115 sequence.
        for (int i=0; i< this.series.size(); i++) {
            series = (ReferencedSeries) this.series.elementAt(i);
            series.setUseImageList(false);
            if (series != null) {
                ritem = new SequenceItem(dataset);
                series.writeTo(ritem, transferSyntaxCode, dataset);
                sequence.addItem(ritem);
            }
        }

        // Study instance UID, written after the series sequence
        UidElement uidElement = new UidElement();
        uidElement.setTag("0020,000D");
        uidElement.setByteOrder(transferSyntaxCode);
        uidElement.setValueString(this.studyUid);
        item.addElement(uidElement);
    }

    public String getStudyUid() {
        return studyUid;
    }

    public Vector getSeries() {
        return series;
    }

    public void setStudyUid(String uid) {
        this.studyUid = uid;
    }

    /**
     * Returns the held series whose UID matches the argument's, ignoring case, and does not store
     * the argument in that case. With "abc" held, passing "ABC" returns the held entry. Otherwise
     * the argument is appended and returned.
     */
    public ReferencedSeries getOrAddSeries(ReferencedSeries temp) {
        ReferencedSeries rs;
        for (int i=0; i<series.size(); i++) {
            rs = (ReferencedSeries) series.elementAt(i);
            if (temp.getSeriesUid().equalsIgnoreCase(rs.getSeriesUid())) return rs;
        }
        series.addElement(temp);
        return temp;
    }
}
