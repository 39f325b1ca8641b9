/*
 * Holds the displayed-area selection of a presentation state: the referenced images with optional
 * frame lists, the top-left and bottom-right corners, size mode, pixel spacing, aspect ratio and
 * magnification. loadFrom fills these from a sequence item by DICOM tag, and saveTo writes them
 * back in the same layout. initFromImage supplies pixel spacing or an aspect ratio taken from an
 * image. applyOrientation remaps the corners for rotation and flip, and transformX and transformY
 * map fractions from 0 to 1 into the corner rectangle.
 */
package app.viewer;

import java.awt.image.RenderedImage;
import java.util.Vector;

public class DisplayedArea
{
	private DicomPresentationState dicomFile = null;
	/**
	 * Holds ReferencedImage entries. addOrMergeItem keeps one entry per class and instance UID
	 * pair, but loadFrom appends without merging.
	 */
	private Vector items = new Vector();
	private int topLeftX = 0;
	private int topLeftY = 0;
	private int bottomRightX = 0;
	private int bottomRightY = 0;
	/**
	 * Used and written back by saveTo unless a loaded size mode element replaces it.
	 */
	private String sizeMode = "SCALE TO FIT";
	private String pixelSpacing = "";
	private String aspectRatio = "";
	/**
	 * Zero means unset; saveTo writes magnification only when it is positive.
	 */
	private float magnification = 0f;
	private int rotation = 0;
	private boolean flipped = false;
	
	public DisplayedArea(DicomPresentationState file)
	{
		dicomFile = file;
	}
	
	/**
	 * Appends to the existing reference list instead of replacing it, so loading twice duplicates
	 * references. Each corner is applied only when its element has exactly two values, and
	 * magnification only when it has exactly one. Missing elements leave earlier values in place.
	 * The casts assume each tag holds the expected element class.
	 */
	public void loadFrom(SequenceItem item)
	{
		SequenceElement e1 = (SequenceElement)item.findElement("0008,1140");
		if (e1 != null)
		{
			Vector items = e1.getItems();
			for (int j=0; j<items.size(); j++)
			{
				SequenceItem item2 = (SequenceItem)items.elementAt(j);
				if (item2 != null)
				{
					ReferencedImage loadedRef = new ReferencedImage(dicomFile);
					loadedRef.readFrom(item2);
					this.items.addElement(loadedRef);
				}
			}
		}
		SignedLongElement e2 = (SignedLongElement)item.findElement("0070,0052");
		if (e2 != null)
		{
			int[] v2 = e2.getValues();
			if (v2 != null && v2.length == 2)
			{
				topLeftX = v2[0];
				topLeftY = v2[1];
			}
		}
		SignedLongElement e3 = (SignedLongElement)item.findElement("0070,0053");
		if (e3 != null)
		{
			int[] v3 = e3.getValues();
			if (v3 != null && v3.length == 2)
			{
				bottomRightX = v3[0];
				bottomRightY = v3[1];
			}
		}
		DicomElement e4 = item.findElement("0070,0100");
		if (e4 != null)
		{
			sizeMode = e4.getValue();
		}
		DicomElement e5 = item.findElement("0070,0101");
		if (e5 != null)
		{
			pixelSpacing = e5.getValue();
		}
		DicomElement e6 = item.findElement("0070,0102");
		if (e6 != null)
		{
			aspectRatio = e6.getValue();
		}
		FloatValue e7 = (FloatValue)item.findElement("0070,0103");
		if (e7 != null)
		{
			float[] v7 = e7.getValues();
			if (v7 != null && v7.length == 1)
			{
				magnification = v7[0];
			}
		}
	}
	
	/**
	 * The reference sequence (possibly empty), both corners and the size mode are always written.
	 * Pixel spacing, aspect ratio and magnification are written only when set. Elements are added
	 * in ascending tag order.
	 */
	public void saveTo(SequenceItem superItem, int byteOrder, DicomObject flow)
	{
		SequenceElement container = new SequenceElement();
		container.setTag("0008,1140");
		container.setByteOrder(byteOrder);
		superItem.addElement((DicomElement)container);
		for (int j=0; j<items.size(); j++)
		{
			ReferencedImage refItem = (ReferencedImage)items.elementAt(j);
			if (refItem != null)
			{
				SequenceItem child = new SequenceItem(flow);
				refItem.writeTo(child, byteOrder, flow);
				container.addItem(child);
			}
		}
		int[] topLeft = new int[2];
		topLeft[0] = topLeftX;
		topLeft[1] = topLeftY;
		SignedLongElement e2 = new SignedLongElement();
		e2.setTag("0070,0052");
		e2.setValues(topLeft);
		e2.setByteOrder(byteOrder);
		superItem.addElement(e2);
		int[] bottomRight = new int[2];
		bottomRight[0] = bottomRightX;
		bottomRight[1] = bottomRightY;
		SignedLongElement e3 = new SignedLongElement();
		e3.setTag("0070,0053");
		e3.setValues(bottomRight);
		e3.setByteOrder(byteOrder);
		superItem.addElement(e3);
		CodeStringValue e4 = new CodeStringValue();
		e4.setTag("0070,0100");
		e4.setValueString(sizeMode);
		e4.setByteOrder(byteOrder);
		superItem.addElement(e4);
		if (pixelSpacing != null && pixelSpacing.length() > 0) // optional
		{
			DecimalStringValue e5 = new DecimalStringValue();
			e5.setTag("0070,0101");
			e5.setValueString(pixelSpacing);
			e5.setByteOrder(byteOrder);
			superItem.addElement(e5);
		}
		if (aspectRatio != null && aspectRatio.length() > 0) // optional
		{
			IntegerStringValue e6 = new IntegerStringValue();
			e6.setTag("0070,0102");
			e6.setValueString(aspectRatio);
			e6.setByteOrder(byteOrder);
			superItem.addElement(e6);
		}
		if (magnification > 0f) // optional
		{
			float[] v7 = new float[1];
			v7[0] = magnification;
			FloatValue e7 = new FloatValue();
			e7.setTag("0070,0103");
			e7.setValues(v7);
			e7.setByteOrder(byteOrder);
			superItem.addElement(e7);
		}
	}
	
	/**
	 * Pixel spacing is taken only when the image has a rescale and both spacings at position (0,0)
	 * are positive. It is stored as row then column spacing: Y 0.5 and X 0.25 give "0.5\0.25". A
	 * non-empty element 0028,0034 supplies the aspect ratio.
	 */
	public void initFromImage(DicomObject ds, DicomImage image)
	{
		if (image.hasRescale() && image.getPixelSpacingX(0, 0) > 0 && image.getPixelSpacingY(0, 0) > 0)
			pixelSpacing = ""+image.getPixelSpacingY(0, 0)+"\\"+image.getPixelSpacingX(0, 0);
		DicomElement e1 = ds.getElement("0028,0034");
		if (e1 != null && e1.getValueLength() > 0)
			aspectRatio = e1.getValue();
		else
			e1 = null; // reset to null
		// neither pixel spacing nor aspect ratio known: use a default aspect ratio
		if (pixelSpacing.length() == 0 && e1 == null)
		{
			// Runs only when no pixel spacing was set and no usable aspect ratio element exists.
			// The 1\1 default ensures saveTo writes at least one of the two.
			pixelSpacing = ""; // force zero length
			aspectRatio = "1\\1";
		}
	}
	
	public Vector getItems()
	{
		return items;
	}
	
	public String getPixelSpacing()
	{
		return pixelSpacing;
	}
	
	/**
	 * Entries match on both class and instance UID, ignoring case. A null frame list means all
	 * frames. With existing frames {1,2}, new frames {3} add 3 to the existing entry, and new
	 * frames of null widen it to all frames. The returned object is the entry held in the list,
	 * which may not be the argument.
	 */
	public ReferencedImage addOrMergeItem(ReferencedImage newItem)
	{
		for (int i=0; i<items.size(); i++)
		{
			ReferencedImage refItem = (ReferencedImage)items.elementAt(i);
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
		items.addElement(newItem);
		return newItem;
	}
	
	public void setTopLeft(int x, int y)
	{
		topLeftX = x;
		topLeftY = y;
	}
	
	public void setBottomRight(int x, int y)
	{
		bottomRightX = x;
		bottomRightY = y;
	}
	
	/**
	 * Rotation runs in 90-degree steps, so 180 runs the loop twice, and a value such as 45 still
	 * runs it once because the test is r < rotation. Each step maps (x,y) to (H-1-y, x), then
	 * swaps the two X values so the top-left stays left. For example, with a 100x50 image and area
	 * (10,5)-(30,20), one step gives (44,10)-(29,30), then (29,10)-(44,30) after the swap, and the
	 * size becomes 50x100.
	 */
	public void applyOrientation(int newRotation, boolean newFlip, RenderedImage toBeRotated)
	{
		rotation = newRotation;
		flipped = newFlip;
		int imgWidth = toBeRotated.getWidth();
		int imgHeight = toBeRotated.getHeight();
		for (int r=0; r<rotation; r+=90)
		{
			int tmp = 0;
			// swap coordinates to match rotated image angle!!
			// x' = H - 1 - y; y' = x
			
			tmp = (imgHeight - 1 - topLeftY);
			topLeftY = topLeftX;
			topLeftX = tmp;
			tmp = (imgHeight - 1 - bottomRightY);
			bottomRightY = bottomRightX;
			bottomRightX = tmp;
			
			tmp = topLeftX; topLeftX = bottomRightX; bottomRightX = tmp;
			
			// swap horizontal and vertical sizes
			tmp = imgWidth;
			imgWidth = imgHeight;
			imgHeight = tmp;
		}
		// Mirrors both X values using the width after rotation; Y is unchanged.
		if (newFlip)
		{
			// ver mirror: x' = w - 1 - x ; y' = y
			int tmp = (imgWidth - 1 - topLeftX); // ver mirror
			topLeftX = tmp;
			tmp = (imgWidth - 1 - bottomRightX);
			bottomRightX = tmp;
		}
	}
	
	/**
	 * Linear interpolation between the corners: with topLeftX 10 and bottomRightX 30, x = 0 gives
	 * 10, x = 0.5 gives 20 and x = 1 gives 30.
	 */
	public float transformX(float x)
	{
		return topLeftX + x*(bottomRightX - topLeftX);
	}
	
	public float transformY(float y)
	{
		return topLeftY + y*(bottomRightY - topLeftY);
	}
}
