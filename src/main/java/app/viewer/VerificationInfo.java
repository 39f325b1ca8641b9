/*
 * Holds one verifying observer's name, organization, date-time string and optional coded observer
 * entry, and moves them between these fields and a DICOM sequence item. load copies whichever
 * elements are present into the fields, the setters and stampDateTime change them in memory, and
 * write appends freshly built elements for them to a target item.
 */
package app.viewer;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

/** This class is used to load and save Verification information 
in Structured Reports. */
public class VerificationInfo {
    protected String observerName = "";
    protected ConceptCode observerItem = null;
    protected String organization = "";
    protected String dateTime = "";

    public VerificationInfo() {
    }

    public void load(SequenceItem item) {
        DicomElement e = null;
        SequenceElement seq = null;

        // A field is only overwritten when its element exists, so calling load on a reused object
        // keeps earlier values for any missing tags.
        e = item.findElement("0040,A075");
        if (e != null)
            observerName = e.getValue();

        // The cast throws ClassCastException if the element under this tag is not a
        // SequenceElement, and only the first item of the sequence is read.
        seq = (SequenceElement)item.findElement("0040,A088");
        if (seq != null) {
            Vector items = seq.getItems();
            if (items.size() > 0) {
                SequenceItem subItem = (SequenceItem)items.elementAt(0);
                observerItem = new ConceptCode();
                observerItem.load(subItem);
            }
        }

        e = item.findElement("0040,A027");
        if (e != null)
            organization = e.getValue();

        e = item.findElement("0040,A030");
        if (e != null)
            dateTime = e.getValue();
    }

    public void write(SequenceItem item, int byteOrder, DicomObject parent)
    {
        String specificCharset = "";

        // The charset comes from the parent's 0008,0005 element and is applied to every text
        // element written below; when that element is absent or has a zero read length, an empty
        // charset is used.
        DicomElement e = parent.getElement("0008,0005");
        if (e != null && e.getReadLength() != 0)
            specificCharset = e.getValue();

        DicomElement newElem = null;

        // Elements are appended in ascending tag order: A027, A030, A075, then A088.
        newElem = new LongStringValue();
        newElem.setTag("0040,A027");
        newElem.setSpecificCharset(specificCharset);
        ((LongStringValue)newElem).setValueString(organization);
        newElem.setByteOrder(byteOrder);
        item.addElement(newElem);

        newElem = new DateTimeValue();
        newElem.setTag("0040,A030");
        newElem.setSpecificCharset(specificCharset);
        ((DateTimeValue)newElem).setValueString(dateTime);
        newElem.setByteOrder(byteOrder);
        item.addElement(newElem);

        newElem = new PersonNameValue();
        newElem.setTag("0040,A075");
        newElem.setSpecificCharset(specificCharset);
        ((PersonNameValue)newElem).setValueString(observerName);
        newElem.setByteOrder(byteOrder);
        item.addElement(newElem);

        // The sequence element is always written, and it stays empty when observerItem is null.
        SequenceElement newSeq = new SequenceElement();
        newSeq.setTag("0040,A088");
        newSeq.setByteOrder(byteOrder);
        item.addElement(newSeq);

        if (observerItem != null)  {
            SequenceItem subItem = new SequenceItem(parent);
            observerItem.store(subItem, byteOrder, specificCharset);
            newSeq.addItem(subItem);
        }
    }

    public String getObserverName() {
        return observerName;
    }

    public String getOrganization() {
        return organization;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setObserverName(String name) {
        observerName = name;
    }

    public void setOrganization(String org) {
        organization = org;
    }

    public void stampDateTime() {
        // Uses the default time zone and locale, producing a 14-digit YYYYMMDDHHMMSS string with
        // no fractional seconds or offset.
        Calendar calendar = GregorianCalendar.getInstance();
        String newDateTime = "";
        newDateTime += FormatUtil.formatDecimal(calendar.get(Calendar.YEAR),4);
        // Calendar.MONTH is zero-based, so March (2) is written as 03.
        newDateTime += FormatUtil.formatDecimal((calendar.get(Calendar.MONTH)+1),2);
        newDateTime += FormatUtil.formatDecimal(calendar.get(Calendar.DAY_OF_MONTH),2);
        newDateTime += FormatUtil.formatDecimal(calendar.get(Calendar.HOUR_OF_DAY),2);
        newDateTime += FormatUtil.formatDecimal(calendar.get(Calendar.MINUTE),2);
        newDateTime += FormatUtil.formatDecimal(calendar.get(Calendar.SECOND),2);
        dateTime = newDateTime;
    }
}
