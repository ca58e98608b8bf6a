/*
 * Keeps printer drivers in one map keyed by each driver's fully qualified class name, starting
 * with a single BTPrinter; listing and lookup all read that map.
 */
package com.solralio.vmf;

import java.util.Collection;
import java.util.HashMap;

/**
 * Keeps the registered printer drivers, keyed by class name.
 */
public class ImplPrinterDriverManager implements PrinterDriverManager {
    private HashMap<String, Printer> drivers =
            new HashMap<String, Printer>();

    public ImplPrinterDriverManager() {
        // BTPrinter is registered under its class name, "com.solralio.vmf.BTPrinter".
        addPrinterDriver(new BTPrinter());
    }

    @Override
    public void addPrinterDriver(Printer printer) {
        // A second driver of the same class replaces the first, since both share one key.
        drivers.put(printer.getClass().getName(), printer);
    }

    @Override
    public Printer[] getRegisteredPrinters() {
        Collection<Printer> printers = drivers.values();
        // Order follows HashMap iteration, not registration order.
        return printers.toArray(new Printer[printers.size()]);
    }

    @Override
    public String[] getRegisteredPrinterNames() {
        Collection<String> strings = drivers.keySet();
        return strings.toArray(new String[strings.size()]);
    }

    @Override
    public Printer getPrinterByName(String name) {
        // Returns null for an unregistered name.
        return drivers.get(name);
    }
}
