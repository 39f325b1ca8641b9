/*
 * Describes a network peer by display name, host, AE title, TCP port and a set of capability bits,
 * and reads and writes these as child elements of an XML node.
 */
package app.viewer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DicomDevice implements Cloneable
{
	protected String name = "DICOM Device";
	protected String host = "localhost";
	protected String aeTitle = "AE_TITLE";
	protected int port = 104;
	/**
	 * Bit flags: hasCapabilityFlag tests bit 0x01, and PrinterSettings sets 0x10.
	 */
	protected int capabilities = 0;	
	
	public DicomDevice copy()
	{
		DicomDevice dev = new DicomDevice();
		dev.copyFrom(this);
		return dev;
	}
	
	/**
	 * Copies only the base fields. PrinterSettings overrides copy, so copying a table keeps each
	 * printer's extra fields.
	 */
	public void copyFrom(DicomDevice dev)
	{
		if (dev != null)
		{
			this.name = dev.name;
			this.host = dev.host;
			this.aeTitle = dev.aeTitle;
			this.port = dev.port;
			this.capabilities = dev.capabilities;
		}
	}
	
	public String toString()
	{
		return name;
	}
	
	public String getName()
	{
		return name;
	}
	
	public String getHost()
	{
		return host;
	}
	
	public String getAeTitle()
	{
		return aeTitle;
	}
	
	public int getPort()
	{
		return port;
	}
	
	public boolean hasCapabilityFlag()
	{
		// True when bit 0 is set; for example, capabilities 0x11 gives true and 0x10 gives false.
		if ((capabilities & 0x01) != 0)
			return true;
		else
			return false;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public void setHost(String host)
	{
		this.host = host;
	}
	
	public void setAeTitle(String aeTitle)
	{
		this.aeTitle = aeTitle;
	}
	
	public void setPort(int port)
	{
		this.port = port;
	}
	
	public void setCapabilities(int flags)
	{
		this.capabilities = flags;
	}
	
	public void writeXml(Document doc, Element parent)
	{
		XmlUtils.appendTextElement(doc, parent, "DeviceName", name);
		XmlUtils.appendTextElement(doc, parent, "HostName", host);
		// Port and capabilities are written as decimal text; for example, port 104 becomes "104".
		XmlUtils.appendTextElement(doc, parent, "TcpPort", "" + port);
		XmlUtils.appendTextElement(doc, parent, "AETitle", aeTitle);
		XmlUtils.appendTextElement(doc, parent, "DevCapability", "" + capabilities);
	}
	
	public void readXml(Node parent)
	{
		// Each read passes the current value as its fallback, so a missing element leaves that
		// field unchanged.
		name = XmlUtils.getChildText(parent, "DeviceName", name);
		host = XmlUtils.getChildText(parent, "HostName", host);
		port = XmlUtils.getChildInt(parent, "TcpPort", port);
		aeTitle = XmlUtils.getChildText(parent, "AETitle", aeTitle);
		capabilities = XmlUtils.getChildInt(parent, "DevCapability", capabilities);
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return (DicomDevice) copy();
	}
}
