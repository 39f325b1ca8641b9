/*
 * Backs a three-column Swing table (name, AE title, host) with an ordered list of DicomDevice
 * objects. Every change to the list ends in fireDevicesChanged, which passes a table refresh to
 * SwingUtils.runOnEventThread. The list can be deep-copied, and it is saved to and loaded from XML
 * as one DICOMDevice child element per device.
 */
package app.viewer;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DicomDeviceTableModel extends AbstractTableModel implements Cloneable
{
	private ArrayList<DicomDevice> devices = new ArrayList<DicomDevice>(); 
	
	public DicomDeviceTableModel copy()
	{
		DicomDeviceTableModel tab = new DicomDeviceTableModel();
		tab.copyFrom(this);
		return tab;
	}
	
	public void copyFrom(DicomDeviceTableModel tab)
	{
		if (tab != null)
		{
			// Clears first, so the result equals tab's list instead of being appended to it. Each
			// device is copied through its own copy method, so PrinterSettings entries stay
			// printers.
			clear();
			for (int i=0; i<tab.getDeviceCount(); i++)
			{
				DicomDevice dev = tab.getDevice(i);
				addDevice(dev.copy());
			}
		}
	}
	
	public void fireDevicesChanged()
	{
		Runnable r = new Runnable()
		{
			public void run()
			{
				fireTableDataChanged();
			}
		};
		
		SwingUtils.runOnEventThread(r, false);
	}

	public void addDevice(DicomDevice d)
	{
		devices.add(d);
		fireDevicesChanged();
	}
	
	public int getDeviceCount()
	{
		return devices.size(); 
	}
	
	public DicomDevice getDevice(int row)
	{
		// Rows at or past the end give null; a negative row goes on to ArrayList.get, which
		// throws.
		if (row >= devices.size()) return null;
		return (DicomDevice) devices.get(row);
	}
	
	public DicomDevice findDevice(String devName)
	{
		for (int i=0; i<devices.size(); i++)
		{
			DicomDevice dicomDevice = (DicomDevice) devices.get(i);
			// Returns the first device whose name equals devName, so when names repeat, later
			// entries are never returned.
			if (dicomDevice.getName().equals(devName)) return dicomDevice;
		}
		return null;
	}
	
	public void clear()
	{
		devices.clear();
		fireDevicesChanged();
	}

	public void removeDevice(int row)
	{
		if (row < devices.size())
			devices.remove(row);
		
		// Fires even when row was out of range and nothing was removed.
		fireDevicesChanged();
	}
	
	public void setDevice(DicomDevice device, int row)
	{
		// Unlike getDevice, this throws from ArrayList.set when row is out of range.
		devices.set(row, device);
		fireDevicesChanged();
	}
	
	public int getColumnCount()
	{
		return 3;
	}
	
	public int getRowCount()
	{
		return getDeviceCount();
	}
	
	public String getColumnName(int col)
	{
		switch(col)
		{
			case 0:
				return Messages.getPrimaryLogger().getString("dicomDevice.name");
			case 1:
				return Messages.getPrimaryLogger().getString("dicomDevice.aeTitle");
			case 2:
				return Messages.getPrimaryLogger().getString("dicomDevice.hostName");
			default:
				return "";
		}
	}
	
	public Object getValueAt(int row, int col)
	{
		DicomDevice dicomDevice = (DicomDevice) devices.get(row);
		if (dicomDevice == null) return null;
		switch(col)
		{
		case 0:
			return dicomDevice.getName();
		case 1:
			return dicomDevice.getAeTitle();
		case 2:
			return dicomDevice.getHost();
		}
		return null;
	}
	
	public void writeXml(Document doc, Element parent)
	{
		for (int i=0; i < getDeviceCount(); i++)
		{
			DicomDevice dev = getDevice(i);
			Element devEl = XmlUtils.appendTextElement(doc, parent, "DICOMDevice", null);
			dev.writeXml(doc, devEl);
		}
	}
	
	public void readXml(Node node)
	{
		// Always empties the list first, so a null node leaves the model empty. Only direct
		// children named DICOMDevice are read, and each one added fires its own change event.
		clear();
		if (node != null)
		{			
			NodeList list = node.getChildNodes();
			for (int i=0; i<list.getLength(); i++)
			{
				Node node2 = list.item(i);
				if (node2.getNodeName().equals("DICOMDevice"))
				{
					DicomDevice dicomDevice = new DicomDevice();
					dicomDevice.readXml(node2);
					addDevice(dicomDevice);
				}
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return (DicomDeviceTableModel) copy();
	}
	
	
}
