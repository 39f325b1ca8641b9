/*
 * Models one graphic layer of a presentation state: the images it refers to, its name, its text
 * annotations and its graphic objects. loadFrom builds ReferencedImage, GraphicAnnotation and
 * GraphicObject entries from their sequences, and saveTo writes them back with the same tags. The
 * add methods let callers build a layer in code. The getters return the live Vectors, so changes
 * made through them appear in the next saveTo.
 */
package app.viewer;

import java.util.Vector;

public class GraphicLayer
{
	private DicomPresentationState dicomFile = null;
	/**
	 * Holds ReferencedImage entries. addOrMergeReference merges them by UID, but loadFrom appends
	 * directly.
	 */
	private Vector referencedImages = new Vector();
	private String layerName = "";
	/**
	 * Holds the GraphicAnnotation entries read from and written to sequence 0070,0008.
	 */
	private Vector textObjects = new Vector();
	/**
	 * Holds the GraphicObject entries read from and written to sequence 0070,0009.
	 */
	private Vector graphicObjects = new Vector();
	
	public GraphicLayer(DicomPresentationState file)
	{
		dicomFile = file;
	}
	
	/**
	 * Appends to all three lists, so a second load duplicates entries. Null sequence items are
	 * skipped. A missing name element keeps the earlier name. The casts assume each tag holds a
	 * SequenceElement.
	 */
	public void loadFrom(SequenceItem item)
	{
		SequenceElement refSeq = (SequenceElement)item.findElement("0008,1140");
		if (refSeq != null)
		{
			Vector refSeqItems = refSeq.getItems();
			for (int j=0; j<refSeqItems.size(); j++)
			{
				SequenceItem refItem = (SequenceItem)refSeqItems.elementAt(j);
				if (refItem != null)
				{
					ReferencedImage ref = new ReferencedImage(dicomFile);
					ref.readFrom(refItem);
					referencedImages.addElement(ref);
				}
			}
		}
		// This local shadows the field, which is why the assignment below goes through this.
		DicomElement layerName = item.findElement("0070,0002");
		if (layerName != null)
		{
			this.layerName = layerName.getValue();
		}
		SequenceElement graphicAnnotations = (SequenceElement)item.findElement("0070,0008");
		if (graphicAnnotations != null)
		{
			Vector items = graphicAnnotations.getItems();
			for (int j=0; j<items.size(); j++)
			{
				SequenceItem subItem = (SequenceItem)items.elementAt(j);
				if (subItem != null)
				{
					GraphicAnnotation annotation = new GraphicAnnotation(dicomFile);
					annotation.readFrom(subItem);
					textObjects.addElement(annotation);
				}
			}
		}
		// This local shadows the field; parsed objects are added to this.graphicObjects.
		SequenceElement graphicObjects = (SequenceElement)item.findElement("0070,0009"); 
		if (graphicObjects != null)
		{
			Vector items = graphicObjects.getItems();
			for (int j=0; j<items.size(); j++)
			{
				SequenceItem subItem = (SequenceItem)items.elementAt(j);
				if (subItem != null)
				{
					GraphicObject object = new GraphicObject(dicomFile);
					object.load(subItem);
					this.graphicObjects.addElement(object);
				}
			}
		}
	}
	
	/**
	 * The reference sequence, the name, and both annotation sequences are always written, even
	 * when empty, in the order 0008,1140, 0070,0002, 0070,0008, 0070,0009. Each child item is
	 * created with ds and filled by the child's own writer before being added. Null list entries
	 * are skipped.
	 */
	public void saveTo(SequenceItem server, int byteOrder, DicomObject ds)
	{
		SequenceElement refSeq = new SequenceElement();
		refSeq.setTag("0008,1140");
		refSeq.setByteOrder(byteOrder);
		server.addElement((DicomElement)refSeq);	
		for (int j=0; j<referencedImages.size(); j++)
		{
			ReferencedImage refItem = (ReferencedImage)referencedImages.elementAt(j);
			if (refItem != null)
			{
				SequenceItem subItem = new SequenceItem(ds);
				refItem.writeTo(subItem, byteOrder, ds);
				refSeq.addItem(subItem);
			}
		}
		// The name is written as a code string even when it is empty.
		CodeStringValue layerName = new CodeStringValue();
		layerName.setTag("0070,0002");
		layerName.setValueString(this.layerName);
		layerName.setByteOrder(byteOrder);
		server.addElement(layerName);
		SequenceElement graphicAnnotations = new SequenceElement();
		graphicAnnotations.setTag("0070,0008");
		graphicAnnotations.setByteOrder(byteOrder);
		server.addElement((DicomElement)graphicAnnotations);
		for (int j=0; j<textObjects.size(); j++)
		{
			GraphicAnnotation annotation = (GraphicAnnotation)textObjects.elementAt(j);
			if (annotation != null)
			{
				SequenceItem subItem = new SequenceItem(ds);
				annotation.writeTo(subItem, byteOrder, ds);
				graphicAnnotations.addItem(subItem);
			}
		}
		SequenceElement graphicObjects = new SequenceElement();
		graphicObjects.setTag("0070,0009");
		graphicObjects.setByteOrder(byteOrder);
		server.addElement((DicomElement)graphicObjects);
		for (int j=0; j<this.graphicObjects.size(); j++)
		{
			GraphicObject object = (GraphicObject)this.graphicObjects.elementAt(j);
			if (object != null)
			{
				SequenceItem subItem = new SequenceItem(ds);
				object.store(subItem, byteOrder, ds);
				graphicObjects.addItem(subItem);
			}
		}
	}
	
	/**
	 * Returns the live list, not a copy.
	 */
	public Vector getTextObjects()
	{
		return textObjects;
	}
	
	public Vector getGraphicObjects()
	{
		return graphicObjects;
	}
	
	public Vector getReferencedImages()
	{
		return referencedImages;
	}
	
	public String getLayerName()
	{
		return layerName;
	}
	
	public void addTextObject(GraphicAnnotation annotation)
	{
		textObjects.addElement(annotation);
	}
	
	public void addGraphicObject(GraphicObject object)
	{
		graphicObjects.addElement(object);
	}
	
	/**
	 * Uses the same merge as DisplayedArea.addOrMergeItem. A match on class and instance UID,
	 * ignoring case, either keeps all frames, widens the entry to all frames when the new frame
	 * list is null, or adds each new frame number. Without a match, the argument is appended and
	 * returned.
	 */
	public ReferencedImage addOrMergeReference(ReferencedImage newItem)
	{
		for (int i=0; i<referencedImages.size(); i++)
		{
			ReferencedImage refItem = (ReferencedImage)referencedImages.elementAt(i);
			if (newItem.getClassUid().equalsIgnoreCase(refItem.getClassUid()) && 
					newItem.getInstanceUid().equalsIgnoreCase(refItem.getInstanceUid()))
			{
				if (refItem.getFrames() == null) // refItem contains all frames, nothing to change
					return refItem;
				else if (newItem.getFrames() == null) // changed selection to all frames
				{
					refItem.setFrames((int[])null);
					return refItem;
				}
				else	// add frame numbers of newItem to existing selection of refItem
				{
					int[] frameNbrs = newItem.getFrames();
					for (int j=0; j<frameNbrs.length; j++)
						refItem.addFrame(frameNbrs[j]);
					return refItem;
				}
			}
		}
		// UID combination not present yet, add item
		referencedImages.addElement(newItem);
		return newItem;
	}

	public void setLayerName(String layerName)
	{
		this.layerName = layerName;
	}
}
