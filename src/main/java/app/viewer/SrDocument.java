/*
 * Models a read-only SR DOCUMENT directory record: an instance number, completion and verification
 * flags, a verification date-time, content date and time, a root concept name, and a ConceptCode
 * tree loaded from the first item of a content sequence. loadAttributes reads these from a
 * DicomObject, including the greatest verification stamp when the document is marked VERIFIED;
 * readFields reads most of them from the record's dataset item. writeRecord rebuilds that item,
 * stores the concept tree back into it and registers it with the file set. Setters fire a change
 * event only on a real change, and records sort by instance number, then by UID.
 */
package app.viewer;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SrDocument extends DicomRecord
{
    /**
     * The instance number is private while the other fields are protected, so subclasses reach it
     * only through its getter and setter.
     */
    private    String      instanceNumber    = "";
    protected  String      completionFlag    = "";
    protected  String      verificationFlag  = "";
    /**
     * "00000000" serves as the no-verification marker: loadAttributes compares stamps against it,
     * and writeRecord omits the verification element while the field still holds this value.
     */
    protected  String      verificationDateTime = "00000000";
    protected  String      contentDate    = "";
    protected  String      contentTime    = "";
    protected  String      rootConceptName = "";
    
    /**
     * Stays null until a content sequence with at least one item is loaded; while it is null,
     * writeRecord writes the sequence with no item.
     */
    protected  ConceptCode contentTree = null;

    public SrDocument(DicomObject obj,DicomTree tree,SequenceItem item)
        {
        super(obj,tree,item);
        setRecordType("SR DOCUMENT");
        readOnly = true;
        }

    /**
     * The instance number is set directly, so no change event fires here.
     */
    public SrDocument(String newNumber,DicomTree tree)
        {
        super("SR DOCUMENT","","","",tree);
        instanceNumber = newNumber;
        readOnly = true;
        }

    /* Copy the contents of another object into this one. */
    /*-----------------------------------------------------*/
    @Override
    public void copyFrom(DicomRecord src)
        {
        super.copyFrom(src);

        // For a src of another record type, only the base fields above are copied. Otherwise seven
        // fields go through their setters, firing an event for each one that differs; the content
        // tree is not copied and keeps its current value.
        if (!(src instanceof SrDocument))
            return;

        SrDocument srcDoc = (SrDocument)src;

        setInstanceNumber(srcDoc.instanceNumber);
        setCompletionFlag(srcDoc.completionFlag);
        setVerificationFlag(srcDoc.verificationFlag);
        setVerificationDateTime(srcDoc.verificationDateTime);
        setContentDate(srcDoc.contentDate);
        setContentTime(srcDoc.contentTime);
        setRootConceptName(srcDoc.rootConceptName);
        }

    /**
     * Unlike loadAttributes, this reads the instance number without a cast and does not read the
     * verification date-time, which keeps its value. Absent tags leave fields unchanged, and no
     * change events fire.
     */
    @Override
    public void readFields()
        {
        DicomElement elem = null;
        DateTimeValue dtv = null;

        if ((elem = dataset.findElement("0020,0013")) != null)
            instanceNumber = elem.getValue();

        if ((elem = dataset.findElement("0040,A491")) != null)
            completionFlag = elem.getValue();

        if ((elem = dataset.findElement("0040,A493")) != null)
            verificationFlag = elem.getValue();

        if ((elem = dataset.findElement("0008,0023")) != null)
            contentDate = elem.getValue();

        if ((elem = dataset.findElement("0008,0033")) != null)
            contentTime = elem.getValue();

        SequenceItem     seqItem  = null;
        SequenceElement  seqElem  = null;
        Vector           seqVect  = null;
        PersonNameValue  pn       = null;
        
        // Only the first item of the sequence becomes the content tree, replacing any earlier
        // tree; an empty sequence leaves the old tree in place. The findElement result is cast to
        // SequenceElement, so another element class under this tag throws ClassCastException.
        if ((seqElem = (SequenceElement)dataset.findElement("0040,A043")) != null)
            {
            seqVect = ((SequenceElement)seqElem).getItems();
            if (seqVect.size() > 0)
                {
                seqItem = (SequenceItem)seqVect.elementAt(0);
                contentTree = new ConceptCode();
                contentTree.load(seqItem);
                }
            }
        }

    /**
     * Reads the same scalar tags as readFields, but from a DicomObject and with the instance
     * number cast to IntegerStringValue, then reads the verification stamps and the content tree.
     * Fields are assigned directly, so no change events fire.
     */
    public void loadAttributes(DicomObject obj)
        {
        DicomElement elem = null;
        DateTimeValue dtv = null;

        if ((elem = obj.getElement("0020,0013")) != null)
            instanceNumber = ((IntegerStringValue)elem).getValue();

        if ((elem = obj.getElement("0040,A491")) != null)
            completionFlag = elem.getValue();

        if ((elem = obj.getElement("0040,A493")) != null)
            verificationFlag = elem.getValue();

        if ((elem = obj.getElement("0008,0023")) != null)
            contentDate = elem.getValue();

        if ((elem = obj.getElement("0008,0033")) != null)
            contentTime = elem.getValue();

        /* Look up the verification date/time. */
        /*-------------------------------------*/
        SequenceItem     seqItem  = null;
        SequenceElement  seqElem  = null;
        Vector           seqVect  = null;
        PersonNameValue  pn       = null;
        
        // Stamps are read only when the flag, whether just loaded or kept from before, is exactly
        // "VERIFIED"; the comparison is case-sensitive.
        if (verificationFlag.equals("VERIFIED"))
            {
            if ((seqElem = (SequenceElement)obj.getElement("0040,A073")) != null)
                {
                seqVect = ((SequenceElement)seqElem).getItems();

                for (int i=0; i < seqVect.size(); i++)
                    {
                    seqItem = (SequenceItem)seqVect.elementAt(i);
                    if (seqItem != null)
                        {
                        // Keeps whichever stamp compares greatest as a string. The field is not
                        // reset first, so its current value, starting at "00000000", takes part.
                        // Stamps are compared character by character, so "2" beats "10" because
                        // '2' > '1'. Null items and items without the stamp are skipped.
                        if ((elem = seqItem.findElement("0040,A030")) != null)
                            {
                            // If there are multiple verification stamps, we save the latest one
                            if (elem.getValue().compareTo(verificationDateTime) > 0)
                                verificationDateTime = elem.getValue();
                            }
                        }// if item != null
                    }// for each item
                }// if (seqElem != null)
            }// if VERIFIED

        // As in readFields, only the first item of a non-empty sequence is loaded into a new
        // ConceptCode.
        if ((seqElem = (SequenceElement)obj.getElement("0040,A043")) != null)
            {
            seqVect = ((SequenceElement)seqElem).getItems();
            if (seqVect.size() > 0)
                {
                seqItem = (SequenceItem)seqVect.elementAt(0);
                contentTree = new ConceptCode();
                contentTree.load(seqItem);
                }
            }
        }

    /**
     * Replaces dataset with a new item built in the given syntax on each call. Common entries come
     * first, then the character set, then the record fields in the order added below. The item is
     * registered with the file set when one exists.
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
        // The path loses a leading non-empty file set label, has slashes turned into backslashes,
        // and has leading backslashes removed, so "/base/SR/d1" under label "/base" becomes
        // "SR\d1". A missing file set, an empty label or a non-matching path leaves it unchanged.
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
        

        DateTimeValue dateTimeElem = null;
        // The verification element is built, and later added, only when a stamp has replaced the
        // "00000000" marker.
        if (!verificationDateTime.equals("00000000"))
            {
            dateTimeElem = new DateTimeValue();
            dateTimeElem.setTag("0040,A030");
            dateTimeElem.setByteOrder(compressedSyntax);
            dateTimeElem.setValueString(verificationDateTime);
            dateTimeElem.setByteOrder(compressedSyntax);
            }
        CodeStringValue  completionFlagElem = new CodeStringValue();
        completionFlagElem.setTag("0040,A491");
        completionFlagElem.setByteOrder(compressedSyntax);
        completionFlagElem.setValueString(completionFlag);

        CodeStringValue  verificationFlagElem = new CodeStringValue();
        verificationFlagElem.setTag("0040,A493");
        verificationFlagElem.setByteOrder(compressedSyntax);
        verificationFlagElem.setValueString(verificationFlag);
        
        DateValue dateElem = new DateValue();
        dateElem.setTag("0008,0023");
        dateElem.setByteOrder(compressedSyntax);
        dateElem.setValueString(contentDate);
   
        TimeElement timeElem = new TimeElement();
        timeElem.setTag("0008,0033");
        timeElem.setByteOrder(compressedSyntax);
        timeElem.setValueString(contentTime);

        // The sequence element is always added; it carries one item holding the stored content
        // tree, or no item when the tree is null.
        SequenceElement conceptNameElem = new SequenceElement();
        conceptNameElem.setTag("0040,A043");
        conceptNameElem.setByteOrder(compressedSyntax);
        if (contentTree != null)
            {
            SequenceItem conceptItem = new SequenceItem();
            contentTree.store(conceptItem,compressedSyntax,this.characterSet);
            conceptNameElem.addItem(conceptItem);
            }
        
        // The final order after the character set is content date, content time, instance number,
        // the optional verification stamp, concept sequence, completion flag, verification flag.
        dataset.addElement(dateElem);
        dataset.addElement(timeElem);
        dataset.addElement(instanceNumberElem);
        if (dateTimeElem != null)
            dataset.addElement(dateTimeElem);
        dataset.addElement((DicomElement)conceptNameElem);
        dataset.addElement(completionFlagElem);
        dataset.addElement(verificationFlagElem);

        /*---------------------------------------------------------------
        /-- Add this item to the file set which managed it.
        /---------------------------------------------------------------*/
        if (fileSet != null)
            fileSet.addDirectoryRecord(dataset);
        
        // start equals offset, so the result is the item's total length, for example 512 + 180 -
        // 512 = 180.
        return(start + dataset.getTotalLength() - offset);
        }

    /**
     * Returns -1 for anything that is not an SrDocument, and 0 when equals holds.
     */
    @Override
    public int compareTo(Object other)
        {
        /* Sort order is by instance number, then by SOP instance UID. */
        /*---------------------------------------------------------------*/
        if (!(other instanceof SrDocument))
            return(-1);

        if (this.equals(other))
            return(0);

        SrDocument otherDoc = (SrDocument)other;

        int result = 0;
        int val1,val2;

        /* First by instance number. */
        /*--------------------------------*/
        String str1 = instanceNumber.trim();
        String str2 = otherDoc.getInstanceNumber().trim();

        // Two non-blank numbers are parsed, with unparsable text counting as 0, so "12" against
        // "3" gives 1, while "0" against "abc" ties and falls to UID order. A blank number sorts
        // before a non-blank one. Ties and double blanks fall back to comparing UIDs as strings.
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
            result = (sopInstanceUid.compareTo(otherDoc.getSopInstanceUid()));

        return(result);
        }

    @Override
    public boolean equals(Object other)
        {
        /* Instance number and SOP instance UID must both match. */
        /*-------------------------------------------------------*/
        if (!(other instanceof SrDocument))
            return(false);

        SrDocument otherDoc = (SrDocument)other;

        // Both the instance number and the UID take part through the dot-joined strings, so "4"
        // and "1.9" give "4.1.9".
        return((instanceNumber+"."+sopInstanceUid).equals(
                  otherDoc.instanceNumber+"."+otherDoc.sopInstanceUid));
        }

    @Override
    public int hashCode()
        {
        // The hash depends on the UID only.
        return(sopInstanceUid.hashCode());
        }

    @Override
    public String toString()
        {
        // Hidden records display as "...".
        if (isHidden())
            return("...");
        else
            return("SR Document number: " + instanceNumber);
        }

    public String getInstanceNumber()
        { return(instanceNumber); }

    public String getRootConceptName()
        { return(rootConceptName); }

    public String getContentDate()
        { return(contentDate);     }

    public String getContentTime()
        { return(contentTime);     }
    
    /**
     * Returns the record's own tree object, not a copy, or null when none has been loaded.
     */
    public ConceptCode getContentTree()
        { return(contentTree);     }
        
    public void setInstanceNumber(String newNumber)
        {
        // The null-safe check means setting the same value again fires no event; every setter
        // below repeats this pattern.
        if (!ObjectUtil.equalsNullSafe(instanceNumber,newNumber))
            {
            instanceNumber = newNumber;
            fireChanged(this);
            }
        }

    public void setRootConceptName(String newName)
        {
        if (!ObjectUtil.equalsNullSafe(rootConceptName,newName))
            {
            rootConceptName = newName;
            fireChanged(this);
            }
        }

    public void setCompletionFlag(String newValue)
        {
        if (!ObjectUtil.equalsNullSafe(completionFlag,newValue))
            {
            completionFlag = newValue;
            fireChanged(this);
            }
        }

    public void setVerificationFlag(String newValue)
        {
        if (!ObjectUtil.equalsNullSafe(verificationFlag,newValue))
            {
            verificationFlag = newValue;
            fireChanged(this);
            }
        }

    /**
     * Also receives the verification stamp from copyFrom, where it fires an event only if the
     * stamp differs.
     */
    public void setVerificationDateTime(String newDTString)
        {
        if (!ObjectUtil.equalsNullSafe(verificationDateTime,newDTString))
            {
            verificationDateTime = newDTString;
            fireChanged(this);
            }
        }

    public void setContentDate(String newDate)
        {
        if (!ObjectUtil.equalsNullSafe(contentDate,newDate))
            {
            contentDate = newDate;
            fireChanged(this);
            }
        }

    public void setContentTime(String newTime)
        {
        if (!ObjectUtil.equalsNullSafe(contentTime,newTime))
            {
            contentTime = newTime;
            fireChanged(this);
            }
        }

    /* Populate this struct from an XML node. */
    /*---------------------------------------------*/
    @Override
    public void readXml(Node node)
        {
        // After the base fields, six values are read with "" as each fallback and applied through
        // the setters, so only the ones that differ fire events. The verification date-time and
        // the content tree are not read from XML and keep their current values.
        super.readXml(node);

        /* Get the SR document info. */
        /*---------------------------*/
        String instanceNumStr  = XmlUtils.getChildText(node,"InstanceNumber","");
        String contentDateStr  = XmlUtils.getChildText(node,"ContentDate","");
        String contentTimeStr  = XmlUtils.getChildText(node,"ContentTime","");
        String rootConceptName = XmlUtils.getChildText(node,"RootConceptName","");
        String completionFlag  = XmlUtils.getChildText(node,"CompletionFlag","");
        String verificationFlag = XmlUtils.getChildText(node,"VerificationFlag","");

        setInstanceNumber(instanceNumStr);
        setContentDate(contentDateStr);
        setContentTime(contentTimeStr);
        setRootConceptName(rootConceptName);
        setCompletionFlag(completionFlag);
        setVerificationFlag(verificationFlag);
        }

    /* Write contents of this record as XML. */
    /*----------------------------------------*/
    @Override
    public void writeXml(Document doc,Element elem)
        {
        // Writes, after the base fields, the same six values that readXml reads back.
        super.writeXml(doc,elem);

        XmlUtils.appendTextElement(doc,elem,"InstanceNumber",instanceNumber);
        XmlUtils.appendTextElement(doc,elem,"ContentDate",contentDate);
        XmlUtils.appendTextElement(doc,elem,"ContentTime",contentTime);
        XmlUtils.appendTextElement(doc,elem,"RootConceptName",rootConceptName);
        XmlUtils.appendTextElement(doc,elem,"CompletionFlag",completionFlag);
        XmlUtils.appendTextElement(doc,elem,"VerificationFlag",verificationFlag);
        }

}
