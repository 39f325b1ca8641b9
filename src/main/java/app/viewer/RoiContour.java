/*
 * Holds one contour of a structure-set ROI, filled from a DICOM sequence item by readAttributes.
 * It keeps a number, the images it refers to, a name, a declared point count and the point
 * coordinates. Fields whose element is absent keep their defaults (0, empty string, null points),
 * and numeric fields fall back to 0 when their text does not parse. Points are kept only when the
 * coordinate text splits into exactly three values per declared point and every value parses.
 */
package app.viewer;

import java.util.StringTokenizer;
import java.util.Vector;

public class RoiContour
{
    private int roiNumber = 0;
    //
    private Vector contourImages = new Vector();
    private String roiName = "";
    private int numberOfPoints    = 0;
    /**
     * Stays null unless the 3006,0050 text agrees with the point count read just before it.
     */
    private Point3D[] points           = null;

    private StructureSetRoi structureSet = null;

	//---------------------------------------------------------------------------------
    public RoiContour(StructureSetRoi structureSet)
    {
        this.structureSet = structureSet;
    }

	//---------------------------------------------------------------------------------
    public StructureSetRoi getStructureSet()
    {
        return structureSet;
    }

	//---------------------------------------------------------------------------------
    public String getRoiName()
    {
        return roiName;
    }

	//---------------------------------------------------------------------------------
    public int getNumberOfPoints()
    {
        return numberOfPoints;
    }

	//---------------------------------------------------------------------------------
    public Point3D[] getPoints()
    {
        return points;
    }

	//---------------------------------------------------------------------------------
    public void readAttributes(SequenceItem attrs)
    {
        SequenceElement sa = null;
        Vector items = null;
        ReferencedImage rimage = null;
        SequenceItem item = null;
        DicomElement a = null;
        String s = "";

        // A missing element leaves roiNumber unchanged, while unparsable text sets it to 0.
        a = attrs.findElement("3006,0048");
        if (a != null)
        {
            s = a.getValue();
            try
            {
                roiNumber = Integer.parseInt(s);
            }
            catch (Exception e)
            {
                roiNumber = 0;
            }
        }

        sa = (SequenceElement)attrs.findElement("3006,0016");
        if (sa != null)
        {
            items = sa.getItems();
            for (int i = 0; i < items.size(); i++)
            {
                item = (SequenceItem)items.elementAt(i);
                if (item != null)
                {
                    // Each non-null item becomes a ReferencedImage, constructed with null, that
                    // reads itself from the item and is appended to contourImages; null items are
                    // skipped.
                    rimage = new ReferencedImage(null);
                    rimage.readFrom(item);
                    contourImages.addElement(rimage);
                }
            }
        }

        a = attrs.findElement("3006,0042");
        if (a != null)
        {
            roiName = a.getValue();
        }

        // The count must be read before the coordinates, because the token check below compares
        // against it.
        a = attrs.findElement("3006,0046");
        if (a != null)
        {
            s = a.getValue();
            try
            {
                numberOfPoints = Integer.parseInt(s);
            }
            catch (Exception e)
            {
                numberOfPoints = 0;
            }
        }

        a = attrs.findElement("3006,0050");
        if (a != null)
        {
            s = a.getValue();

            // points are stored as x\y\z triples
            StringTokenizer stk = new StringTokenizer(s, "\\");
            // Example: a count of 2 needs exactly six tokens such as 1\2\3\4\5\6, giving (1,2,3)
            // and (4,5,6). Seven tokens, or six tokens with a count of 3, leave points null. A
            // count of 0 with empty text gives an empty array.
            if (stk.countTokens() % 3 == 0 && stk.countTokens() / 3 == numberOfPoints)
            {
                points = new Point3D[numberOfPoints];
                int i = 0;
                try
                {
                    while (stk.hasMoreTokens())
                    {
                        points[i] = new Point3D();
                        points[i].x = Double.parseDouble(stk.nextToken());
                        points[i].y = Double.parseDouble(stk.nextToken());
                        points[i].z = Double.parseDouble(stk.nextToken());
                        i++;
                    }
                }
                catch (Exception e)
                {
                    // The partly filled array is dropped, so points is either complete or null.
                    points = null; // parsing failed
                }
            }
        }
    } //readAttributes
	//---------------------------------------------------------------------------------
}
