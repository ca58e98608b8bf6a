package com.solralio.vmf;

/**
 * Gives access to the printer drivers registered with VMF, so that applications can pick a printer
 * by name or use whichever printer is available.
 */
public interface PrinterDriverManager {
	/**Returns the registered printers.*/
	Printer[] getRegisteredPrinters(); 
	/**Returns the names of the registered printers.*/
	String[] getRegisteredPrinterNames();
	/**
	 * Selects one printer by name, for applications that need a specific device rather than any
	 * available one.
	 */
	Printer	 getPrinterByName(final String aPrinterName);
	/**Registers a printer driver.*/
	void addPrinterDriver(Printer printer);
}
