package app.viewer;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

/**
 * Looks up the system printers by name.
 */
public class PrinterLookup
{
	public static PrintService getDefaultPrinter()
	{
		// Null when the system has no default printer.
		return PrintServiceLookup.lookupDefaultPrintService();
	}

	public static PrintService[] listPrinters()
	{
		// No flavor or attribute filter: every installed printer.
		return PrintServiceLookup.lookupPrintServices(null, null);
	}

	/**
	 * Returns the printer with exactly this name, or null when there is none.
	 */
	public static PrintService findPrinter(String name)
	{
		for (PrintService service : listPrinters())
		{
			// Case-sensitive match; a null name finds nothing.
			if (service.getName().equals(name))
				return service;
		}
		return null;
	}

	public static PrintService findService(String name)
	{
		return findPrinter(name);
	}
}
