/*
 * Models a read-only RT STRUCTURE SET directory record that holds an instance number, label, date
 * and time as strings. loadAttributes fills these from a DicomObject, and readFields fills them
 * from the record's own dataset item. writeRecord turns them back into a new SequenceItem and
 * hands it to the owning file set. Setters raise a change event only when a value differs, and
 * copyFrom and readXml go through them. Records sort by numeric instance number, then by SOP
 * instance UID.
 */
package app.viewer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RtStructureSet extends DicomRecord {
    /**
     * Fields start as empty strings, so compareTo can trim the instance number and writeRecord can
     * write the others before anything has been loaded.
     */
    private String instanceNumber = "";
    private String structureSetLabel = "";
    private String structureSetDate = "";
    private String structureSetTime = "";

    public RtStructureSet(DicomObject obj, DicomTree tree, SequenceItem item) {
        super(obj, tree, item);
        setRecordType("RT STRUCTURE SET");
        readOnly = true;
    }

    /**
     * Builds a record from an instance number alone; the field is assigned directly, so no change
     * event fires.
     */
    public RtStructureSet(String newRsNumber, DicomTree tree) {
        super("RT STRUCTURE SET", "", "", "", tree);
        instanceNumber = newRsNumber;
        readOnly = true;
    }

    /* Copy the contents of another object into this one. */
    /*-----------------------------------------------------*/
    @Override
    public void copyFrom(DicomRecord src) {
        super.copyFrom(src);

        // Base fields are copied even when src is another record type, but in that case the four
        // fields here stay as they were. Each copy goes through its setter, so only fields that
        // differ fire a change event.
        if (!(src instanceof RtStructureSet))
            return;

        RtStructureSet srcSet = (RtStructureSet) src;
        
        setInstanceNumber(srcSet.instanceNumber);
        setStructureSetLabel(srcSet.structureSetLabel);
        setStructureSetDate(srcSet.structureSetDate);
        setStructureSetTime(srcSet.structureSetTime);
    }

    /**
     * Reads each tag from the object; an absent tag leaves its field unchanged, and direct
     * assignment means no change event. The instance number element is cast to IntegerStringValue,
     * so an element of any other class under that tag throws ClassCastException.
     */
    public void loadAttributes(DicomObject obj) {
        DicomElement elem = null;

        if ((elem = obj.getElement("0020,0013")) != null)
            instanceNumber = ((IntegerStringValue) elem).getValue();

        if ((elem = obj.getElement("3006,0002")) != null)
            structureSetLabel = elem.getValue();

        if ((elem = obj.getElement("3006,0008")) != null)
            structureSetDate = elem.getValue();

        if ((elem = obj.getElement("3006,0009")) != null)
            structureSetTime = elem.getValue();
    }

    /**
     * Uses the same four tags as loadAttributes, looked up in this record's own dataset item with
     * findElement; absent tags again leave fields unchanged.
     */
    @Override
    public void readFields() {
        DicomElement elem = null;

        if ((elem = dataset.findElement("0020,0013")) != null)
            instanceNumber = ((IntegerStringValue) elem).getValue();

        if ((elem = dataset.findElement("3006,0002")) != null)
            structureSetLabel = elem.getValue();
        if ((elem = dataset.findElement("3006,0008")) != null)
            structureSetDate = elem.getValue();
        if ((elem = dataset.findElement("3006,0009")) != null)
            structureSetTime = elem.getValue();
    }

    /**
     * Each call replaces dataset with a new item in the given syntax, so anything in the old item
     * is dropped. Common entries come first, then the character set, then the four fields here.
     */
    @Override
     public long writeRecord(int compressedSyntax, long offset) {
        long start = offset;
        long[] longVals = new long[1];
        long[] childVals = new long[1];
        int[] shortVals = new int[1];
        
        dataset = new SequenceItem();
        dataset.setSyntax(compressedSyntax);
                
        UnsignedLongElement nextOffset = new UnsignedLongElement();
        longVals[0] = offset;
        nextOffset.setByteOrder(compressedSyntax);
        nextOffset.setTag("0004,1400");
        nextOffset.setValues(longVals);

        UnsignedShortElement inUse = new UnsignedShortElement();
        // The in-use flag becomes 0xffff when set and 0 otherwise.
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
        // The stored path is made relative to the file set label. With label "/base" and path
        // "/base/RS/f1", removing the label gives "/RS/f1", turning slashes into backslashes gives
        // "\RS\f1", and stripping leading backslashes gives "RS\f1". With no file set, an empty
        // label, or a path outside the label, the path is written unchanged.
        String refStr = filePath;
        if (fileSet != null) {
            String cutString = fileSet.getLabel();
            if ((cutString.length() > 0) && (filePath.startsWith(cutString))) {
                refStr = refStr.substring(cutString.length());
                refStr = refStr.replace('/', '\\');
                while (refStr.startsWith("\\"))
                    refStr = refStr.substring(1);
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

        IntegerStringValue instanceNumElem = new IntegerStringValue();
        instanceNumElem.setTag("0020,0013");
        instanceNumElem.setByteOrder(compressedSyntax);
        instanceNumElem.setValueString(instanceNumber);
        
        ShortStringElement labelElem = new ShortStringElement();
        labelElem.setTag("3006,0002");
        labelElem.setByteOrder(compressedSyntax);
        labelElem.setValueString(structureSetLabel);
       
        DateValue dateElem = new DateValue();
        dateElem.setTag("3006,0008");
        dateElem.setByteOrder(compressedSyntax);
        dateElem.setValueString(structureSetDate);
   
        TimeElement timeElem = new TimeElement();
        timeElem.setTag("3006,0009");
        timeElem.setByteOrder(compressedSyntax);
        timeElem.setValueString(structureSetTime);

        // These are added after the character set, so they follow it in the order instance number,
        // label, date, time.
        dataset.addElement(instanceNumElem);
        dataset.addElement(labelElem);
        dataset.addElement(dateElem);
        dataset.addElement(timeElem);
        
        /*---------------------------------------------------------------
        /-- Add this item to the file set which managed it.
        /---------------------------------------------------------------*/
        if (fileSet != null)
            fileSet.addDirectoryRecord(dataset);
        
        // start equals offset, so this is the item's total length: offset 1000 and length 250 give
        // 1000 + 250 - 1000 = 250.
        return (start + dataset.getTotalLength() - offset);
    }

    @Override
    public int compareTo(Object other) {
        /* Sort order is by instance number, then by SOP instance UID. */
        /*---------------------------------------------------------------*/
        if (!(other instanceof RtStructureSet))
            return (-1);

        if (this.equals(other))
            return (0);

        RtStructureSet otherSet = (RtStructureSet) other;

        int result = 0;
        int val1, val2;

        /* First by instance number. */
        /*--------------------------------*/
        String str1 = instanceNumber.trim();
        String str2 = otherSet.getInstanceNumber().trim();

        // When both numbers are present, each is parsed as an int and unparsable text counts as 0,
        // so "10" against "9" gives 1, while "x" against "0" ties and falls through to the UID. A
        // blank number sorts before a non-blank one, and two blanks also fall through to the UID.
        // A non-RtStructureSet argument always gives -1.
        if ((str1.length() > 0) && (str2.length() > 0)) {
            try {
                val1 = Integer.parseInt(str1);
            } catch (Exception ex) {
                val1 = 0;
            }
            try {
                val2 = Integer.parseInt(str2);
            } catch (Exception ex) {
                val2 = 0;
            }

            if (val1 > val2) {
                result = 1;
            } else if (val1 < val2) {
                result = -1;
            }
        } else if ((str1.length() == 0) && (str2.length() > 0)) {
            result = -1;
        } else if ((str2.length() == 0) && (str1.length() > 0)) {
            result = 1;
        }

        /* Last by SOP instance UIDs. */
        /*----------------------------*/
        if (result == 0)
            result = (sopInstanceUid.compareTo(otherSet.getSopInstanceUid()));

        return (result);
    }

    @Override
    public boolean equals(Object other) {
        /* Instance number and SOP instance UID must both match. */
        /*-------------------------------------------------------*/
        if (!(other instanceof RtStructureSet))
            return (false);

        RtStructureSet otherSet = (RtStructureSet) other;

        // Joins number and UID with a dot on each side, so instance number "3" and UID "1.2"
        // compare as "3.1.2".
        return ((instanceNumber + "." + sopInstanceUid)
                .equals(otherSet.instanceNumber + "." + otherSet.sopInstanceUid));
    }

    @Override
    public int hashCode() {
        // Uses the UID alone, so records that share a UID share a hash whatever their instance
        // numbers.
        return (sopInstanceUid.hashCode());
    }

    @Override
    public String toString() {
        if (isHidden())
            return ("...");
        else
            return ("RT Structure number: " + instanceNumber);
    }

    public String getInstanceNumber() {
        return (instanceNumber);
    }

    public void setInstanceNumber(String newNumber) {
        // The null-safe comparison means setting the same value again fires no change event; the
        // three setters below follow the same rule.
        if (!ObjectUtil.equalsNullSafe(instanceNumber, newNumber)) {
            instanceNumber = newNumber;
            fireChanged(this);
        }
    }

    public void setStructureSetLabel(String newLabel) {
        if (!ObjectUtil.equalsNullSafe(structureSetLabel, newLabel)) {
            structureSetLabel = newLabel;
            fireChanged(this);
        }
    }

    public void setStructureSetDate(String newDate) {
        if (!ObjectUtil.equalsNullSafe(structureSetDate, newDate)) {
            structureSetDate = newDate;
            fireChanged(this);
        }
    }

    public void setStructureSetTime(String newTime) {
        if (!ObjectUtil.equalsNullSafe(structureSetTime, newTime)) {
            structureSetTime = newTime;
            fireChanged(this);
        }
    }

    /* Populate this struct from an XML node. */
    /*---------------------------------------------*/
    @Override
    public void readXml(Node node) {
        // After the base fields, only the instance number is read, with "" passed as the fallback.
        // It goes through the setter, so a change event fires if it differs. Label, date and time
        // are not read from XML.
        super.readXml(node);

        /* Get the RT STRUCTURE info. */
        /*--------------------------------*/
        String instanceNumStr = XmlUtils.getChildText(node, "InstanceNumber", "");

        setInstanceNumber(instanceNumStr);
    }

    /* Write contents of this record as XML. */
    /*----------------------------------------*/
    @Override
    public void writeXml(Document doc, Element elem) {
        // Only the instance number is added beside the base fields, matching what readXml reads
        // back.
        super.writeXml(doc, elem);

        XmlUtils.appendTextElement(doc, elem, "InstanceNumber", instanceNumber);
    }
}
