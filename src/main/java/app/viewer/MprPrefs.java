/*
 * Holds three thick-slab settings with their defaults and stores them as children of an MPRPrefs
 * element. On reading, any child that is absent keeps the current value.
 */
package app.viewer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MprPrefs 
{
	/**
	 * Defaults are 11 slices, mode 1 and 2.0 mm spacing; they stay in place when no stored value
	 * is read.
	 */
	private int thickSlabNumOfSlices = 11;
	private int thickSlabMode = 1;
	private double thickSlabSpacingMm = 2.0;

	public int getThickSlabNumOfSlices()
	{
		return thickSlabNumOfSlices;
	}

	public int getThickSlabMode()
	{
		return thickSlabMode;
	}

	public double getThickSlabSpacingMm()
	{
		return thickSlabSpacingMm;
	}

	public void setThickSlabNumOfSlices(int thickSlabNumOfSlices)
	{
		this.thickSlabNumOfSlices = thickSlabNumOfSlices;
	}

	public void setThickSlabMode(int thickSlabMode)
	{
		this.thickSlabMode = thickSlabMode;
	}

	public void setThickSlabSpacingMm(double thickSlabSpacingMm)
	{
		this.thickSlabSpacingMm = thickSlabSpacingMm;
	}

	public Element writeXml(Document xmlDoc, Element parentElem)
	{
		Element elem = XmlUtils.appendTextElement(xmlDoc, parentElem, "MPRPrefs", null);
		XmlUtils.appendTextElement(xmlDoc, elem, "ThickSlabNumOfSlices", "" + thickSlabNumOfSlices);
		XmlUtils.appendTextElement(xmlDoc, elem, "ThickSlabMode", "" + thickSlabMode);
		// This XML name differs from the field name. readXml reads the same
		// ThickSlabSlicesSpacingMm key, so both sides must change together.
		XmlUtils.appendTextElement(xmlDoc, elem, "ThickSlabSlicesSpacingMm", "" + thickSlabSpacingMm);
		return elem;
	}

	public void readXml(Element elem)
	{
		if (elem != null)
		{
			thickSlabNumOfSlices = XmlUtils.getChildInt(elem, "ThickSlabNumOfSlices", thickSlabNumOfSlices);
			thickSlabMode = XmlUtils.getChildInt(elem, "ThickSlabMode", thickSlabMode);
			thickSlabSpacingMm = XmlUtils.getChildDouble(elem, "ThickSlabSlicesSpacingMm", thickSlabSpacingMm);
		}
	}
}
