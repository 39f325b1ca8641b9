/*
 * Assembles one ROI of an RT structure set from the contour-level item passed to readAttributes
 * and from the parent object of that item. readAttributes first reads the ROI number and the red,
 * green and blue values, then builds a RoiContour for every contour item. After that it scans the
 * parent's structure-set ROI and observation sequences for entries with the same number, so the
 * number must be read before the parent scans. If the number is missing or unparsable it stays 0
 * and matches parent entries whose number is 0 or absent. Contours and observations receive this
 * instance as their owner.
 */
package app.viewer;

import java.util.StringTokenizer;
import java.util.Vector;

public class StructureSetRoi
{
    // this class collects the information on one ROI from:
    //  3006,0040 ->  contour level
    //  3006,0020 ->  structure set ROI items of the parent
    //  3006,0080 ->  observation items of the parent
    private int roiNumber            = 0;
    /**
     * The defaults 255, 255, 0 remain when 3006,002A is absent or does not have exactly three
     * parts. They are restored if any part fails to parse.
     */
    private int red                           = 255;
    private int green                      = 255;
    private int blue                          = 0;
    private String frameOfReferenceUid = "";
    private String roiName                = "";
    private String description         = "";

    // the following is read from 3006,0020
    private String roiVolume = "";
    private String generationDescription  = ""; // not used, yet
    private String generationLabel   = "";  // not used, yet

    private RtStructureReport structureSet = null;

    /**
     * Holds one RoiContour per contour item, in sequence order; getRois returns this same Vector,
     * not a copy.
     */
    private Vector rois              = new Vector();
    /**
     * Collects RoiObservation objects from the parent's observation sequence whose number matches
     * this ROI.
     */
    private Vector observations = new Vector();

	//---------------------------------------------------------------------------------
    public StructureSetRoi(RtStructureReport structureSet)
    {
        this.structureSet = structureSet;
    }

	//---------------------------------------------------------------------------------
    public RtStructureReport getStructureSet()
    {
        return structureSet;
    }

	//---------------------------------------------------------------------------------
    public int getRoiNumber()
    {
        return roiNumber;
    }

	//---------------------------------------------------------------------------------
    public int getRed()
    {
        return red;
    }

	//---------------------------------------------------------------------------------
    public int getGreen()
    {
        return green;
    }

	//---------------------------------------------------------------------------------
    public int getBlue()
    {
        return blue;
    }

	//---------------------------------------------------------------------------------
    public String getFrameOfReferenceUid()
    {
        return frameOfReferenceUid;
    }

	//---------------------------------------------------------------------------------
    public String getRoiName()
    {
        return roiName;
    }

	//---------------------------------------------------------------------------------
    public String getRoiVolume()
    {
        return roiVolume;
    }

	//---------------------------------------------------------------------------------
    public Vector getRois()
    {
        return rois;
    }

	//---------------------------------------------------------------------------------
    public void readAttributes(SequenceItem attrs)
    {
        SequenceElement sa = null;
        Vector items = null;
        SequenceItem item = null;
        DicomElement a = null;

        String s = "";

        // Read first because both parent scans match against it.
        a = attrs.findElement("3006,0084");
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
        }//if

        a = attrs.findElement("3006,002A");
        if (a != null)
        {
            s = a.getValue();
            StringTokenizer stk = new StringTokenizer(s, "\\");
            // Example: text 255\0\0 yields red 255, green 0, blue 0. Text with two or four parts
            // is ignored and the current values stay.
            if (stk.countTokens() == 3)
            {
                try
                {
                    red = Integer.parseInt(stk.nextToken());
                    green = Integer.parseInt(stk.nextToken());
                    blue = Integer.parseInt(stk.nextToken());
                }
                catch (Exception e)
                {
                    red  = 255;
                    green = 255;
                    blue  = 0;
                }
            }
        }//if

        // Contour Sequence
        sa = (SequenceElement)attrs.findElement("3006,0040");
        // Every item in the contour sequence becomes a RoiContour owned by this instance, read
        // right away and appended in order.
        if (sa != null)
        {
            items = sa.getItems();
            for (int i = 0; i < items.size(); i++)
            {
                item = (SequenceItem)items.elementAt(i);
                RoiContour rc = new RoiContour(this);
                rc.readAttributes(item);
                rois.addElement(rc);
            }
        }

        // the parent object holds further information needed to complete
        // the initialization of the current instance

        DicomObject parentAttrs = attrs.getParent();
        // Without a parent object, only the number, colour values and contours are filled. Name,
        // frame of reference UID, volume and observations keep their defaults.
        if (parentAttrs != null)
        {
            // 3006,0020 Structure Set ROI Sequence
            sa = (SequenceElement)parentAttrs.getElement("3006,0020");
            if (sa != null)
            {
                items = sa.getItems();
                for (int i = 0; i < items.size(); i++)
                {
                    item = (SequenceItem)items.elementAt(i);
                    if (item != null)
                    {
                        // An entry without 3006,0022 counts as number 0, so it matches only when
                        // roiNumber is also 0; unparsable text skips the entry.
                        int ri = 0;
                        a = item.findElement("3006,0022");
                        if (a != null)
                        {
                            s = a.getValue();
                            try
                            {
                                ri = Integer.parseInt(s);
                            }
                            catch (Exception e)
                            {
                                // skip items with an unreadable ROI number
                                continue;
                            }
                        }//if

                        // The matching entry supplies the frame of reference UID, name,
                        // description, volume and generation text, each only if present.
                        if (ri == roiNumber)
                        {
                            a = item.findElement("3006,0024");
                            if (a != null)
                            {
                                frameOfReferenceUid = a.getValue();
                            }

                            a = item.findElement("3006,0026");
                            if (a != null)
                            {
                                roiName = a.getValue();
                            }

                            a = item.findElement("3006,0028");
                            if (a != null)
                            {
                                description = a.getValue();
                            }

                            a = item.findElement("3006,002C");
                            if (a != null)
                            {
                                roiVolume = a.getValue();
                            }

                            a = item.findElement("3006,0036");
                            if (a != null)
                            {
                                generationDescription = a.getValue();
                            }

                            a = item.findElement("3006,0038");
                            if (a != null)
                            {
                                generationLabel = a.getValue();
                            }
                            // Only the first matching entry is used; later entries with the same
                            // number are ignored.
                            break;
                        }
                    }//if item
                }//for
            }//if

            // get structure set ROI observations
            sa = (SequenceElement)parentAttrs.getElement("3006,0080");
            // This scan has no break: every observation entry whose 3006,0084 number matches
            // becomes a RoiObservation, so several can be kept.
            if (sa != null)
            {
                items = sa.getItems();
                for (int i = 0; i < items.size(); i++)
                {
                    item = (SequenceItem)items.elementAt(i);
                    if (item != null)
                    {
                        // As in the scan above, a missing number counts as 0 and unparsable text
                        // skips the entry.
                        int ri = 0;
                        a = item.findElement("3006,0084");
                        if (a != null)
                        {
                            s = a.getValue();
                            try
                            {
                                ri = Integer.parseInt(s);
                            }
                            catch (Exception e)
                            {
                                // skip items with an unreadable ROI number
                                continue;
                            }
                        }//if

                        if (ri == roiNumber)
                        {
                            RoiObservation ro = new RoiObservation(this);
                            ro.readAttributes(item);
                            observations.addElement(ro);
                            ro = null;
                        }
                    }//if item
                }//for
            }//if
        }//if
    }//readAttributes
	//---------------------------------------------------------------------------------
}
