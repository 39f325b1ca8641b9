/*
 * Backs a three-column Swing table (name, AE title, host) of PrinterSettings held in a Vector.
 * Every mutation ends in fireDevicesChanged, which passes a table refresh to
 * SwingUtils.runOnEventThread. The list deep-copies through PrinterSettings.copySettings. In XML
 * it is stored as one DICOMPrinter element per printer, each holding both the base device fields
 * and the print settings.
 */
package app.viewer;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PrinterTableModel extends AbstractTableModel implements Cloneable
{
	/**
	 * Raw Vector: only PrinterSettings are added here, and every reader casts each element back to
	 * that type.
	 */
	private Vector printers = new Vector();
	
	public PrinterTableModel copy()
	{
		PrinterTableModel tab = new PrinterTableModel();
		tab.copyFrom(this);
		return tab;
	}
	
	public void copyFrom(PrinterTableModel tab)
	{
		if (tab != null)
		{
			// Clearing first makes the result match tab instead of adding to the existing rows.
			clear();
			for (int i=0; i<tab.getPrinterCount(); i++)
			{
				PrinterSettings pri = tab.getPrinter(i);
				addPrinter(pri.copySettings());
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

	public void addPrinter(PrinterSettings d)
	{
		printers.addElement(d);
		fireDevicesChanged();
	}
	
	public int getPrinterCount()
	{
		return printers.size(); 
	}
	
	public PrinterSettings getPrinter(int row)
	{
		// Rows past the end give null; a negative row throws from Vector.elementAt.
		if (row >= printers.size()) return null;
		return (PrinterSettings) printers.elementAt(row);
	}
	
	public PrinterSettings findPrinter(String devName)
	{
		for (int i=0; i<printers.size(); i++)
		{
			PrinterSettings dicomDevice = (PrinterSettings) printers.elementAt(i);
			// When names repeat, the first printer with the matching name wins.
			if (dicomDevice.getName().equals(devName)) return dicomDevice;
		}
		return null;
	}
	
	public void clear()
	{
		printers.removeAllElements();
		fireDevicesChanged();
	}

	public void removePrinter(int row)
	{
		if (row < printers.size())
			printers.removeElementAt(row);
		
		// The change event fires even when no row was removed.
		fireDevicesChanged();
	}
	
	public void setPrinter(PrinterSettings device, int row)
	{
		printers.setElementAt(device, row);
		fireDevicesChanged();
	}
	
	public int getColumnCount()
	{
		return 3;
	}
	
	public int getRowCount()
	{
		return getPrinterCount();
	}
	
	public String getColumnName(int col)
	{
		// Header text comes from the same message keys the device table uses.
		if (col == 0) return Messages.getPrimaryLogger().getText("dicomDevice.name");
		if (col == 1) return Messages.getPrimaryLogger().getText("dicomDevice.aeTitle");
		if (col == 2) return Messages.getPrimaryLogger().getText("dicomDevice.hostName");
		return "";
	}
	
	public Object getValueAt(int row, int col)
	{
		PrinterSettings dicomDevice = (PrinterSettings) printers.elementAt(row);
		if (dicomDevice == null) return null;
		if (col == 0) return dicomDevice.getName();
		if (col == 1) return dicomDevice.getAeTitle();
		if (col == 2) return dicomDevice.getHost();
		
		return null;
	}
	
	public void writeXml(Document doc, Element parent)
	{
		for (int i=0; i < getPrinterCount(); i++)
		{
			// Each printer writes its base and print fields into its own DICOMPrinter wrapper
			// element.
			Element devEl = XmlUtils.appendTextElement(doc, parent, "DICOMPrinter", null);
			PrinterSettings s = getPrinter(i);			
			s.writeXml(doc, devEl);
		}
	}
	
	public void readXml(Node node)
	{
		// A null node leaves the model empty. Children with other names, such as whitespace text
		// nodes, are skipped.
		clear();
		if (node != null)
		{			
			NodeList list = node.getChildNodes();
			for (int i=0; i<list.getLength(); i++)
			{
				Node node2 = list.item(i);
				if (node2.getNodeName().equals("DICOMPrinter"))
				{
					PrinterSettings pri = new PrinterSettings();
					pri.readXml(node2);
					addPrinter(pri);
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
		return (PrinterTableModel) copy();
	}
}
