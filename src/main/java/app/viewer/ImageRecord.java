/*
 * Adds the image-level fields (instance number, image type, frame count, key frames) to a
 * DicomRecord in a DICOM directory. Values come in from a dataset through readFields or from XML
 * through readXml. They go out as a directory record item through writeRecord or as XML through
 * writeXml. The setters fire change notifications, while readFields assigns fields directly and
 * fires none. Records sort by numeric instance number, then by SOP instance UID.
 */
package app.viewer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A record referencing a DICOM image in a DICOM directory.
 */
public class ImageRecord extends DicomRecord {

	/**
	 * Empty strings and 0 mean not set: writeRecord leaves out the frame count while it is 0, and
	 * writeXml leaves out KeyFrames while it is empty.
	 */
	private String imageNumber = "";
	private String imageType = "";
	private int numOfFrames = 0;
	private String keyFrames = "";

	/**
	 * Creates a record from a DICOM object.
	 */
	public ImageRecord(final DicomObject obj, final DicomTree tree, final SequenceItem item) {
		super(obj, tree, item);
		setRecordType("IMAGE");
		// Both constructors set readOnly after the superclass constructor has run.
		readOnly = true;
	}
	
	/**
	 * Creates a record with given image number.
	 */
	public ImageRecord(final String name, final DicomTree tree) {
		super("IMAGE", "", "", "", tree);
		// Here the image number comes from name instead of from a dataset.
		this.imageNumber = name;
		readOnly = true;
	}

	/**
	 * Copy from specified record.
	 */
	@Override
	public void copyFrom(final DicomRecord record) {
		super.copyFrom(record);
		if ((record instanceof ImageRecord) == false)
			return;
		ImageRecord irec = (ImageRecord)record;
		setImageNumber(irec.imageNumber);
		setImageType(irec.imageType);
		setNumOfFrames(irec.numOfFrames);
	}

	/**
	 * Get image number.
	 */
	public String getImageNumber() {
		return imageNumber;
	}
	
	/**
	 * Get number of frames.
	 */
	public int getNumOfFrames() {
		return numOfFrames;
	}
	
	/**
	 * Returns true if key frames are specified for this image.
	 */
	@Override
	public boolean isFixed() {
		if ((keyFrames == null) || keyFrames.isEmpty())
			return false;
		return true;
	}

	/**
	 * Set image number.
	 */
	public void setImageNumber(final String s) {
		// Setters compare null-safely and return early on equal values, so setting "5" twice
		// notifies only once.
		if (ObjectUtil.equalsNullSafe(imageNumber, s))
			return;
		imageNumber = s;
		fireChanged(this);
	}

	/**
	 * Set number of frames.
	 */
	public void setNumOfFrames(final int num) {
		if (numOfFrames == num)
			return;
		numOfFrames = num;
		fireChanged(this);
	}

	/**
	 * Set image type.
	 */
	public void setImageType(final String s) {
		if (ObjectUtil.equalsNullSafe(imageType, s))
			return;
		imageType = s;
		fireChanged(this);
	}

	/**
	 * Set specified key frames.
	 */
	public void setKeyFrames(final String s) {
		if (ObjectUtil.equalsNullSafe(keyFrames, s))
			return;
		keyFrames = s;
		fireChanged(this);
	}

	/**
	 * Initialize record contents.
	 */
	@Override
	public void readFields() {
		// Reads Image Type (0008,0008), Instance Number (0020,0013) and Number of Frames
		// (0028,0008); an absent element leaves its field as it was.
		DicomElement elem = dataset.findElement("0008,0008");
		if (elem != null)
			imageType = elem.getValue();
		elem = dataset.findElement("0020,0013");
		if (elem != null)
			imageNumber = elem.getValue();
		elem = dataset.findElement("0028,0008");
		if (elem != null) {
			String text = elem.getValue();
			try {
				// Spaces are trimmed, so " 12 " gives 12; text that does not parse gives 0.
				numOfFrames = Integer.parseInt(text.trim());
			}
			catch (Exception ignored) {
				numOfFrames = 0;
			}
		}
	}

	/**
	 * Convert to a DICOM record element.
	 */
	@Override
	public long writeRecord(final int syntax, long offset) {
		long bytesWritten = offset;

		// Each call replaces dataset with a new item, so elements from readFields or an earlier
		// write are dropped.
		dataset = new SequenceItem();
		dataset.setSyntax(syntax);
	
		// The first four elements hold the record's links: offset of the next record (0004,1400),
		// the in-use flag written as 0xFFFF or 0 (0004,1410), the offset of the child records
		// (0004,1420) and the record type (0004,1430).
		UnsignedLongElement offsElem = new UnsignedLongElement();
		long[] offsetInt = new long[1];
		offsetInt[0] = this.offset;
		offsElem.setByteOrder(syntax);
		offsElem.setTag("0004,1400");
		offsElem.setValues(offsetInt);
		
		UnsignedShortElement usElem = new UnsignedShortElement();
		int[] inUseInt = new int[1];
		if (inUse)
			inUseInt[0] = 0xFFFF;
		else
			inUseInt[0] = 0;
		usElem.setTag("0004,1410");
		usElem.setByteOrder(syntax);
		usElem.setValues(inUseInt);
		
		UnsignedLongElement childElem = new UnsignedLongElement();
		long[] childInt = new long[1];
		childInt[0] = childOffset;
		childElem.setTag("0004,1420");
		childElem.setByteOrder(syntax);
		childElem.setValues(childInt);
		
		CodeStringValue recTypeElem = new CodeStringValue();
		recTypeElem.setTag("0004,1430");
		recTypeElem.setByteOrder(syntax);
		recTypeElem.setValueString(recordType);
		
		CodeStringValue pathElem = new CodeStringValue();
		pathElem.setTag("0004,1500");
		pathElem.setByteOrder(syntax);
		// The path is made relative to the file-set label with backslashes: label "/cd" and
		// filePath "/cd/DICOM/IM1" give "DICOM\IM1", while a path outside the label keeps its
		// slashes.
		String path = filePath;
		if (fileSet != null) {
			String fsLabel = fileSet.getLabel();
			if ((fsLabel.length() > 0) && path.startsWith(fsLabel)) {
				path = path.substring(fsLabel.length()).replace('/', '\\');
				while (path.startsWith("\\"))
					path = path.substring(1);
			}
		}
		pathElem.setValueString(path);
		
		UidElement scuidElem = new UidElement();
		scuidElem.setTag("0004,1510");
		scuidElem.setByteOrder(syntax);
		scuidElem.setValueString(sopClassUid);
		
		UidElement sicuidElem = new UidElement();
		sicuidElem.setTag("0004,1511");
		sicuidElem.setByteOrder(syntax);
		sicuidElem.setValueString(sopInstanceUid);
		
		UidElement syntaxElem = new UidElement();
		syntaxElem.setTag("0004,1512");
		syntaxElem.setByteOrder(syntax);
		syntaxElem.setValueString(transferSyntaxUid);
		
		dataset.addElement(offsElem);
		dataset.addElement(usElem);
		dataset.addElement(childElem);
		dataset.addElement(recTypeElem);
		dataset.addElement(pathElem);
		dataset.addElement(scuidElem);
		dataset.addElement(sicuidElem);
		dataset.addElement(syntaxElem);
		CodeStringValue csElem = new CodeStringValue();
		csElem.setTag("0008,0005");
		csElem.setByteOrder(syntax);
		csElem.setValueString(characterSet);
		dataset.addElement(csElem);
		csElem = new CodeStringValue();
		csElem.setTag("0008,0008");
		csElem.setByteOrder(syntax);
		csElem.setValueString(imageType);
		IntegerStringValue isElem = new IntegerStringValue();
		isElem.setTag("0020,0013");
		isElem.setByteOrder(syntax);
		isElem.setValueString(imageNumber);
		IntegerStringValue isElem2 = null;
		// Number of Frames is written only for positive counts, so a record with 0 frames has no
		// such element.
		if (numOfFrames > 0) {
			isElem2 = new IntegerStringValue();
			isElem2.setTag("0028,0008");
			isElem2.setByteOrder(syntax);
			isElem2.setValueString("" + numOfFrames);
		}
		dataset.addElement(csElem);
		dataset.addElement(isElem);
		if (isElem2 != null)
			dataset.addElement(isElem2);
		if (fileSet != null)
			fileSet.addDirectoryRecord(dataset);
		// The starting offset is taken off again, so the record's own length is returned, which
		// the parent records add to their running offset.
		bytesWritten += dataset.getTotalLength() - offset;
		return bytesWritten;
	}

	/**
	 * Compares this object with the specified object for order. Returns a negative
	 * integer, zero, or a positive integer as this object is less than, equal to,
	 * or greater than the specified object.
	 */
	@Override
	public int compareTo(final Object obj) {
		// Returns -1 so that this record sorts before any object that is not an ImageRecord.
		if ((obj instanceof ImageRecord) == false)
			return -1;
		if (equals(obj))
			return 0;
		ImageRecord irec = (ImageRecord)obj;
		int cmp = 0;
		String ins1 = imageNumber.trim();
		String ins2 = irec.getImageNumber().trim();
		// When both numbers are present they compare as integers, so "2" sorts before "10", and a
		// number that does not parse counts as 0. An empty number sorts before a present one, and
		// any tie falls back to the SOP instance UID.
		if ((ins1.length() > 0) && (ins2.length() > 0)) {
			int ni1 = 0;
			try {
				ni1 = Integer.parseInt(ins1);
			}
			catch (Exception e) {
				cmp = 0;
			}
			int ni2 = 0;
			try {
				ni2 = Integer.parseInt(ins2);
			}
			catch (Exception e) {
				cmp = 0;
			}
			if (ni1 > ni2)
				cmp = 1;
			else if (ni1 < ni2)
				cmp = -1;
		}
		else if (ins1.isEmpty() && (ins2.isEmpty() == false)) {
			cmp = -1;
		}
		else if (ins2.isEmpty() && (ins1.isEmpty() == false)) {
			cmp = 1;
		}
		if (cmp == 0)
			cmp = sopInstanceUid.compareTo(irec.getSopInstanceUid());
		return cmp;
	}

	/**
	 * Checks for equality.
	 */
	@Override
	public boolean equals(Object obj) {
		if ((obj instanceof ImageRecord) == false)
			return false;
		ImageRecord irec = (ImageRecord)obj;
		// Equality compares the image number and SOP instance UID joined by a dot; hashCode uses
		// the UID alone.
		String s1 = imageNumber + "." + sopInstanceUid;
		String s2 = irec.imageNumber + "." + irec.sopInstanceUid;
		return s1.equals(s2);
	}

	/**
	 * Returns a hash code for this object.
	 */
	@Override
	public int hashCode() {
		return sopInstanceUid.hashCode();
	}

	/**
	 * Returns a string representation of the object.
	 */
	@Override
	public String toString() {
		// Hidden records show as "..." in place of their number.
		if (isHidden())
			return "...";
		return "Image number: " + imageNumber;
	}

	/**
	 * Read contents from an XML document.
	 */
	@Override
	public void readXml(final Node node) {
		super.readXml(node);
		String iNum = XmlUtils.getChildText(node, "InstanceNumber", "");
		String iType = XmlUtils.getChildText(node, "ImageType", "");
		int numFrames = XmlUtils.getChildInt(node, "NumOfFrames", 0);
		// Missing children fall back to empty text or 0, and the values go through the setters, so
		// each change fires a notification.
		String kFrames = XmlUtils.getChildText(node, "KeyFrames", "").trim();
		setImageNumber(iNum);
		setImageType(iType);
		setNumOfFrames(numFrames);
		setKeyFrames(kFrames);
	}

	/**
	 * Write contents to an XML document.
	 */
	@Override
	public void writeXml(final Document doc, final Element parent) {
		super.writeXml(doc, parent);
		XmlUtils.appendTextElement(doc, parent, "InstanceNumber", imageNumber);
		XmlUtils.appendTextElement(doc, parent, "ImageType", imageType);
		XmlUtils.appendTextElement(doc, parent, "NumOfFrames", "" + numOfFrames);
		// KeyFrames is written only when set, and readXml defaults it to empty when it is absent.
		if (isFixed()) {
			XmlUtils.appendTextElement(doc, parent, "KeyFrames", keyFrames);
		}
	}
}
