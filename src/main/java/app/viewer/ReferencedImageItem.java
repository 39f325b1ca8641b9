/*
 * Loads and stores the image reference of a content item, after the base class has handled its own
 * elements. load reads a class UID, an instance UID and optional frame numbers from the first item
 * of the sequence tagged 0008,1199. store writes a one-item sequence under the same tags back into
 * root, so values read by load are written again in the same place.
 */
package app.viewer;

import java.util.Vector;

public class ReferencedImageItem extends ContentItem
{
	protected String sopClassUid = "";
	protected String sopInstanceUid = "";
	protected int[] referencedFrames = null;

	@Override
	public void load(DicomObject keys, SequenceItem root)
	{
		super.load(keys, root);

		// Only the first sequence item is read and any later items are ignored. A missing sequence
		// or element leaves its field at the default: an empty string, or null frames.
		SequenceElement sq = (SequenceElement)root.findElement("0008,1199");
		if (sq != null)
		{
			Vector items = sq.getItems();
			if (items.size() > 0)
			{
				SequenceItem item = null;
				DicomElement el = null;
				item = (SequenceItem)items.elementAt(0);
				el = item.findElement("0008,1150");
				if (el != null)
					sopClassUid = el.getValue();
				el = item.findElement("0008,1155");
				if (el != null)
					sopInstanceUid = el.getValue();
				el = item.findElement("0040,A0B0");
				if (el != null)
				{
					// The element is cast to UnsignedShortElement, so an element of another class
					// under this tag throws ClassCastException.
					referencedFrames = ((UnsignedShortElement)el).getValues();
				}
			}
		}
	}

	@Override
	public void store(SequenceItem root, int endian, DicomObject keys, String spechar)
	{
		super.store(root, endian, keys, spechar);

		SequenceElement sq = new SequenceElement();
		sq.setTag("0008,1199");
		sq.setByteOrder(endian);
		// The sequence is attached to root before being filled.
		root.addElement((DicomElement)sq);

		// The new item is created with root's parent and its syntax is set from endian, the same
		// as every element added below.
		SequenceItem item = new SequenceItem(root.getParent());
		item.setSyntax(endian);
		sq.addItem(item);

		UidElement el = new UidElement();
		el.setTag("0008,1150");
		el.setByteOrder(endian);
		el.setValueString(sopClassUid);
		item.addElement(el);

		el = new UidElement();
		el.setTag("0008,1155");
		el.setByteOrder(endian);
		el.setValueString(sopInstanceUid);
		item.addElement(el);

		// The frame numbers read in load, if any, go back under the same tag.
		if (referencedFrames != null)
		{
			UnsignedShortElement frames = new UnsignedShortElement();
			frames.setTag("0040,A0B0");
			frames.setByteOrder(endian);
			frames.setValues(referencedFrames);
			item.addElement(frames);
		}
	}

	public String getSopClassUid()
	{
		return sopClassUid;
	}

	public String getSopInstanceUid()
	{
		return sopInstanceUid;
	}

	/**
	 * Delegates rendering to the visitor's visitCompositeReference; a null visitor leaves buf
	 * unchanged.
	 */
	@Override
	public void format(ReportVisitor visitor, StringBuffer buf, int nesting, Object extra)
	{
		if (visitor != null)
			visitor.visitCompositeReference(this, buf, nesting, extra);
	}
}
