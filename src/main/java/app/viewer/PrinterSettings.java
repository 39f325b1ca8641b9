package app.viewer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A DICOM print device with film and layout options. It is stored as strings and ints in the same
 * form it is written to XML.
 */
public class PrinterSettings extends DicomDevice implements Cloneable
{
	private boolean color;
	private String priority;
	private String mediumType;
	private String filmDestination;
	private int numberOfCopies;
	private String imageDisplayFormat;
	private String filmSizeId;
	private String filmOrientation;
	private String magnificationType;
	private String smoothingType;
	private String borderDensity;
	private String emptyImageDensity;
	private int minDensity;
	private int maxDensity;
	private String trim;
	private String configInfo;	
	
	public PrinterSettings()
	{
		color = false;
		priority = "MED"; // MED, HIGH, LOW
		mediumType = "BLUE FILM"; // BLUE FILM, CLEAR FILM, PAPER
		filmDestination = "PROCESSOR"; // PROCESSOR, MAGAZINE
		numberOfCopies = 1;
		// The backslash is doubled for Java, so the stored value is STANDARD\1,1, meaning one row
		// and one column.
		imageDisplayFormat = "STANDARD\\1,1"; // STANDARD\ROWS,COLUMNS
		filmSizeId = "8INX10IN"; // 8INX10IN, 10INX12IN, ...
		filmOrientation = "PORTRAIT"; // PORTRAIT or LANDCAPE
		magnificationType = "CUBIC";
		smoothingType = "SMOOTH";
		borderDensity = "BLACK";
		emptyImageDensity = "BLACK";
		minDensity = 0;
		maxDensity = 300;
		trim = "NO";
		configInfo = "";
		
		// 0x10 marks the device as a printer. Bit 0x01 stays clear, so hasCapabilityFlag returns
		// false.
		this.capabilities = 0x10; // printer
	}
	
	public PrinterSettings copySettings()
	{
		PrinterSettings pri = new PrinterSettings();
		pri.copyFrom(this);
		return pri;
	}
	
	/**
	 * Overload for PrinterSettings: it copies the base device fields first, then the print
	 * options. Calling copyFrom with a plain DicomDevice reference runs only the base version.
	 */
	public void copyFrom(PrinterSettings pri)
	{
		if (pri != null)
		{
			super.copyFrom(pri);
			this.color = pri.color;
			this.priority = pri.priority;
			this.mediumType = pri.mediumType;
			this.filmDestination = pri.filmDestination;
			this.numberOfCopies = pri.numberOfCopies;
			this.imageDisplayFormat = pri.imageDisplayFormat;
			this.filmSizeId = pri.filmSizeId;
			this.filmOrientation = pri.filmOrientation;
			this.magnificationType = pri.magnificationType;
			this.smoothingType = pri.smoothingType;
			this.borderDensity = pri.borderDensity;
			this.emptyImageDensity = pri.emptyImageDensity;
			this.minDensity = pri.minDensity;
			this.maxDensity = pri.maxDensity;
			this.trim = pri.trim;
			this.configInfo = pri.configInfo;
		}
	}
	
	
	/**
	 * Determine if color (true) or monochrome layout be used
	 * @return	True if color, otherwise, monochrome.
	 */
	public boolean isColor() 
	{
		return color;
	}

	/**
	 * Set color (true) or monochrome.
	 * @param color, True=color, False=monochrome.
	 */
	public void setColor(boolean color) 
	{
		this.color = color;
	}
	
	/**
	 * Get the requested print job priority. (HIGH, MED, LOW).
	 * @return	String, indicating the print job's priority.
	 */
	public String getPriority() 
	{
		return priority;
	}
	
	/**
	 * Set the print job priority (HIGH, MED, LOW).
	 * @param priority	Sting, contain the print job's priority.
	 */
	public void setPriority(String priority) 
	{
		this.priority = priority;
	}
	
	/**
	 * Get medium type (BLUE FILM, CLEAR FILM, PAPER)
	 * @return, String, Contains the desired medium type.
	 */
	public String getMediumType() 
	{
		return mediumType;
	}
	
	/**
	 * Set medium type (BLUE FILM, CLEAR FILM, PAPER)
	 * @param mediumType, String, Desired medium type.
	 */
	public void setMediumType(String mediumType) 
	{
		this.mediumType = mediumType;
	}
	
	/**
	 * Get film destination (PROCESSOR or MAGAZINE).
	 * @return	String, Film destination.
	 */
	public String getFilmDestination() 
	{
		return filmDestination;
	}
	
	/**
	 * Set film destination. (PROCESSOR or MAGAZINE).
	 * @param filmDestination, String, Desired film destination.
	 */
	public void setFilmDestination(String filmDestination) 
	{
		this.filmDestination = filmDestination;
	}
	
	/**
	 * Number of print copies.
	 * @return, int, number of print copies.
	 */
	public int getNumberOfCopies() 
	{
		return numberOfCopies;
	}

	/**
	 * Set number of print copies
	 * @param numberOfCopies, int, desired number of copies.
	 */
	public void setNumberOfCopies(int numberOfCopies) 
	{
		this.numberOfCopies = numberOfCopies;
	}

	public String getImageDisplayFormat() 
	{
		return imageDisplayFormat;
	}

	public String getFilmSizeId() 
	{
		return filmSizeId;
	}

	public String getFilmOrientation() 
	{
		return filmOrientation;
	}
		
	/**
	 * The base device fields come first, then the print fields, in the same element; readXml reads
	 * them in the same order.
	 */
	public void writeXml(Document doc, Element parent)
	{
		super.writeXml(doc, parent);
		
		XmlUtils.appendTextElement(doc, parent, "Color", "" + color);
		XmlUtils.appendTextElement(doc, parent, "Priority", priority);
		XmlUtils.appendTextElement(doc, parent, "MediumType", mediumType);
		XmlUtils.appendTextElement(doc, parent, "FilmDest", filmDestination);
		XmlUtils.appendTextElement(doc, parent, "NumOfCopies", "" + numberOfCopies);
		XmlUtils.appendTextElement(doc, parent, "ImageDispFormat", imageDisplayFormat);
		XmlUtils.appendTextElement(doc, parent, "FilmSizeID", filmSizeId);
		XmlUtils.appendTextElement(doc, parent, "FilmOrient", filmOrientation);
		XmlUtils.appendTextElement(doc, parent, "MagnifType", magnificationType);
		XmlUtils.appendTextElement(doc, parent, "SmoothType", smoothingType);
		XmlUtils.appendTextElement(doc, parent, "BorderDens", borderDensity);
		XmlUtils.appendTextElement(doc, parent, "EmptyImageDens", emptyImageDensity);
		XmlUtils.appendTextElement(doc, parent, "MinDens", "" + minDensity);
		XmlUtils.appendTextElement(doc, parent, "MaxDens", "" + maxDensity);
		XmlUtils.appendTextElement(doc, parent, "Trim", trim);
		XmlUtils.appendTextElement(doc, parent, "ConfigInfo", configInfo);
	}
	
	/**
	 * Every missing child keeps its current value, so older configs missing newer elements load
	 * with constructor defaults.
	 */
	public void readXml(Node parent)
	{
		super.readXml(parent);
		
		color = XmlUtils.getChildBoolean(parent, "Color", color);
		priority = XmlUtils.getChildText(parent, "Priority", priority);
		mediumType = XmlUtils.getChildText(parent, "MediumType", mediumType);
		filmDestination = XmlUtils.getChildText(parent, "FilmDest", filmDestination);
		numberOfCopies = XmlUtils.getChildInt(parent, "NumOfCopies", numberOfCopies);
		imageDisplayFormat = XmlUtils.getChildText(parent, "ImageDispFormat", imageDisplayFormat);
		filmSizeId = XmlUtils.getChildText(parent, "FilmSizeID", filmSizeId);
		filmOrientation = XmlUtils.getChildText(parent, "FilmOrient", filmOrientation);
		magnificationType = XmlUtils.getChildText(parent, "MagnifType", magnificationType);
		smoothingType = XmlUtils.getChildText(parent, "SmoothType", smoothingType);
		borderDensity = XmlUtils.getChildText(parent, "BorderDens", borderDensity);
		emptyImageDensity = XmlUtils.getChildText(parent, "EmptyImageDens", emptyImageDensity);
		minDensity = XmlUtils.getChildInt(parent, "MinDens", minDensity);
		maxDensity = XmlUtils.getChildInt(parent, "MaxDens", maxDensity);
		trim = XmlUtils.getChildText(parent, "Trim", trim);
		configInfo = XmlUtils.getChildText(parent, "ConfigInfo", configInfo);
	}
	
	/**
	 * Overrides the base copy so that copying through a DicomDevice reference, as
	 * DicomDeviceTableModel does, keeps the printer fields.
	 */
	public DicomDevice copy()
	{
		return copySettings();
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return (PrinterSettings) copySettings();
	}		
}
