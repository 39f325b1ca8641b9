/*
 * Models a read-only RT TREAT RECORD directory record with an instance number, treatment date and
 * treatment time held as strings. Values arrive from a DicomObject through loadAttributes or from
 * the record's own dataset item through readFields. writeRecord packs them into a fresh
 * SequenceItem that it registers with the owning file set. Every setter fires a change event only
 * on a real change, and copyFrom and readXml use the setters. Ordering is by numeric instance
 * number, then SOP instance UID.
 */
package app.viewer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RtTreatmentRecord extends DicomRecord
{
    /**
     * Empty-string defaults let compareTo trim and writeRecord write these fields before any load.
     */
    private String instanceNumber    = "";
    private String treatmentDate     = "";
    private String treatmentTime     = "";

    public RtTreatmentRecord(DicomObject obj,DicomTree tree,SequenceItem item)
        {
        super(obj,tree,item);
        setRecordType("RT TREAT RECORD");
        readOnly = true;
        }

    /**
     * The instance number is assigned directly here, so creating the record fires no change event.
     */
    public RtTreatmentRecord(String newNumber,DicomTree tree)
        {
        super("RT TREAT RECORD","","","",tree);
        instanceNumber = newNumber;
        readOnly = true;
        }

    /* Copy the contents of another object into this one. */
    /*-----------------------------------------------------*/
    @Override
    public void copyFrom(DicomRecord src)
        {
        super.copyFrom(src);

        // A src of another record type still has its base fields copied above, but the three
        // fields below are left alone. Copies go through the setters, so only differing values
        // fire events.
        if (!(src instanceof RtTreatmentRecord))
            return;

        RtTreatmentRecord srcRecord = (RtTreatmentRecord)src;

        setInstanceNumber(srcRecord.instanceNumber);
        setTreatmentDate(srcRecord.treatmentDate);
        setTreatmentTime(srcRecord.treatmentTime);
        }

    /**
     * Absent tags keep the current field values, and fields are assigned directly without change
     * events. Because of the cast, an element under the instance number tag that is not an
     * IntegerStringValue throws ClassCastException.
     */
    public void loadAttributes(DicomObject obj)
        {
       DicomElement elem = null;

        if ((elem = obj.getElement("0020,0013")) != null)
            instanceNumber = ((IntegerStringValue)elem).getValue();

        if ((elem = obj.getElement("3008,0250")) != null)
            treatmentDate = elem.getValue();

        if ((elem = obj.getElement("3008,0251")) != null)
            treatmentTime = elem.getValue();
        }

    /**
     * Reads the same three tags as loadAttributes, but from this record's dataset item via
     * findElement.
     */
    @Override
    public void readFields()
        {
        DicomElement elem = null;

        if ((elem = dataset.findElement("0020,0013")) != null)
            instanceNumber = ((IntegerStringValue)elem).getValue();

        if ((elem = dataset.findElement("3008,0250")) != null)
            treatmentDate = elem.getValue();

        if ((elem = dataset.findElement("3008,0251")) != null)
            treatmentTime = elem.getValue();
        }

    /**
     * Builds a new dataset item on every call and discards the previous one. The order is the
     * common entries, then the character set, then instance number, date and time.
     */
    @Override
     public long writeRecord(int compressedSyntax,long offset)
        {
        long start = offset;
        long[] longVals = new long[1];
        long[] childVals = new long[1];
        int[]  shortVals = new int[1];
        
        dataset = new SequenceItem();
        dataset.setSyntax(compressedSyntax);
                
        UnsignedLongElement nextOffset = new UnsignedLongElement();
        longVals[0] = offset;
        nextOffset.setByteOrder(compressedSyntax);
        nextOffset.setTag("0004,1400");
        nextOffset.setValues(longVals);

        UnsignedShortElement inUse = new UnsignedShortElement();
        // A set in-use flag is stored as 0xffff, a clear one as 0.
        if (this.inUse)
            shortVals[0] = 0xffff;
        else
            shortVals[0] = 0;
        inUse.setTag("0004,1410");
        inUse.setByteOrder(compressedSyntax);
        inUse.setValues(shortVals);
        
        UnsignedLongElement childOffset = new UnsignedLongElement();
        childVals[0] = this.childOffset;
        childOffset.setTag("0004,1420");
        childOffset.setByteOrder(compressedSyntax);
        childOffset.setValues(childVals);

        CodeStringValue recType = new CodeStringValue();
        recType.setTag("0004,1430");
        recType.setByteOrder(compressedSyntax);
        recType.setValueString(recordType);

        CodeStringValue refFile = new CodeStringValue();
        refFile.setTag("0004,1500");
        refFile.setByteOrder(compressedSyntax);
        // When the path starts with a non-empty file set label, the label is removed, forward
        // slashes become backslashes and leading backslashes are dropped: label "/base" and path
        // "/base/RT/t1" yield "RT\t1". Otherwise the path is kept whole.
        String refStr = filePath;
        if (fileSet != null)
            {
            String cutString = fileSet.getLabel();
            if ((cutString.length() > 0) &&
                (filePath.startsWith(cutString)))
                {
                refStr = refStr.substring(cutString.length());
                refStr = refStr.replace('/','\\');
                while (refStr.startsWith("\\"))
                    refStr  = refStr.substring(1);
                }
            }
        refFile.setValueString(refStr);
    
        UidElement refClass = new UidElement();
        refClass.setTag("0004,1510");
        refClass.setByteOrder(compressedSyntax);
        refClass.setValueString(sopClassUid);

        UidElement refInstance = new UidElement();
        refInstance.setTag("0004,1511");
        refInstance.setByteOrder(compressedSyntax);
        refInstance.setValueString(sopInstanceUid);
        
        UidElement refSyntax = new UidElement();
        refSyntax.setTag("0004,1512");
        refSyntax.setByteOrder(compressedSyntax);
        refSyntax.setValueString(transferSyntaxUid);

        dataset.addElement(nextOffset);
        dataset.addElement(inUse);
        dataset.addElement(childOffset);
        dataset.addElement(recType);
        dataset.addElement(refFile);
        dataset.addElement(refClass);
        dataset.addElement(refInstance);
        dataset.addElement(refSyntax);

        /*--------------------------------------------------------------------
        /-- Now we create elements which are specific to the record type.
        /-------------------------------------------------------------------*/                
        CodeStringValue charset = new CodeStringValue();
        charset.setTag("0008,0005");
        charset.setByteOrder(compressedSyntax);
        charset.setValueString(characterSet);
        dataset.addElement(charset);

        IntegerStringValue instanceNumberElem = new IntegerStringValue();
        instanceNumberElem.setTag("0020,0013");
        instanceNumberElem.setByteOrder(compressedSyntax);
        instanceNumberElem.setValueString(instanceNumber);
       
        DateValue dateElem = new DateValue();
        dateElem.setTag("3008,0250");
        dateElem.setByteOrder(compressedSyntax);
        dateElem.setValueString(treatmentDate);
   
        TimeElement timeElem = new TimeElement();
        timeElem.setTag("3008,0251");
        timeElem.setByteOrder(compressedSyntax);
        timeElem.setValueString(treatmentTime);

        // These three are appended only after the character set element.
        dataset.addElement(instanceNumberElem);
        dataset.addElement(dateElem);
        dataset.addElement(timeElem);
        
        /*---------------------------------------------------------------
        /-- Add this item to the file set which managed it.
        /---------------------------------------------------------------*/
        if (fileSet != null)
            fileSet.addDirectoryRecord(dataset);
        
        // Because start was set to offset, this equals the item's total length; for example,
        // offset 40 and length 300 give 40 + 300 - 40 = 300.
        return(start + dataset.getTotalLength() - offset);
        }

    /**
     * Arguments that are not RtTreatmentRecords give -1, and equal records give 0.
     */
    @Override
    public int compareTo(Object other)
        {
        /* Sort order is by instance number, then by SOP instance UID. */
        /*---------------------------------------------------------------*/
        if (!(other instanceof RtTreatmentRecord))
            return(-1);

        if (this.equals(other))
            return(0);

        RtTreatmentRecord otherRecord = (RtTreatmentRecord)other;

        int result = 0;
        int val1,val2;

        /* First by instance number. */
        /*--------------------------------*/
        String str1 = instanceNumber.trim();
        String str2 = otherRecord.getInstanceNumber().trim();

        // When both numbers are non-blank, each parses to an int, with 0 for unparsable text, so
        // "2" against "11" gives -1 and "abc" against "0" ties. A blank number comes before a
        // non-blank one. Ties and two blanks fall through to comparing UIDs as strings.
        if ((str1.length() > 0) && (str2.length() > 0))
            {
            try { val1 = Integer.parseInt(str1); }
            catch (Exception ex) { val1 = 0;     }
            try { val2 = Integer.parseInt(str2); }
            catch (Exception ex) { val2 = 0;     }

            if (val1 > val2)
                result = 1;
            else if (val1 < val2)
                result = -1;
            }
        else if ( (str1.length() == 0) && (str2.length() > 0))
            result = -1;
        else if ( (str2.length() == 0) && (str1.length() > 0))
            result = 1;

        /* Last by SOP instance UIDs. */
        /*----------------------------*/
        if (result == 0)
            result = (sopInstanceUid.compareTo(otherRecord.getSopInstanceUid()));

        return(result);
        }

    @Override
    public boolean equals(Object other)
        {
        /* Instance number and SOP instance UID must both match. */
        /*-------------------------------------------------------*/
        if (!(other instanceof RtTreatmentRecord))
            return(false);

        RtTreatmentRecord otherRecord = (RtTreatmentRecord)other;

        // Number and UID are joined with a dot, so "7" and "1.4" become "7.1.4", and both joined
        // strings must match.
        return((instanceNumber+"."+sopInstanceUid).equals(
                  otherRecord.instanceNumber+"."+otherRecord.sopInstanceUid));
        }

    @Override
    public int hashCode()
        {
        // Only the UID feeds the hash; the instance number is ignored.
        return(sopInstanceUid.hashCode());
        }

    @Override
    public String toString()
        {
        // A hidden record prints as "..." rather than its number.
        if (isHidden())
            return("...");
        else
            return("RT Treatment number: " + instanceNumber);
        }

    public String getInstanceNumber()
        { return(instanceNumber); }

    public void setInstanceNumber(String newNumber)
        {
        // The null-safe check suppresses the change event when the same value is set again; the
        // date and time setters behave the same way.
        if (!ObjectUtil.equalsNullSafe(instanceNumber,newNumber))
            {
            instanceNumber = newNumber;
            fireChanged(this);
            }
        }

    public void setTreatmentDate(String newDate)
        {
        if (!ObjectUtil.equalsNullSafe(treatmentDate,newDate))
            {
            treatmentDate = newDate;
            fireChanged(this);
            }
        }

    public void setTreatmentTime(String newTime)
        {
        if (!ObjectUtil.equalsNullSafe(treatmentTime,newTime))
            {
            treatmentTime = newTime;
            fireChanged(this);
            }
        }

    /* Populate this struct from an XML node. */
    /*---------------------------------------------*/
    @Override
    public void readXml(Node node)
        {
        // Besides the base fields, only the instance number is restored, passing "" as the
        // fallback and going through the setter. Treatment date and time are not read from XML.
        super.readXml(node);

        /* Get the RT treatment info. */
        /*----------------------------*/
        String instanceNumStr = XmlUtils.getChildText(node,"InstanceNumber","");

        setInstanceNumber(instanceNumStr);
        }

    /* Write contents of this record as XML. */
    /*----------------------------------------*/
    @Override
    public void writeXml(Document doc,Element elem)
        {
        // Writes only the instance number beside the base fields, the same field readXml reads.
        super.writeXml(doc,elem);

        XmlUtils.appendTextElement(doc,elem,"InstanceNumber",instanceNumber);
        }

}
