/*
 * Holds a named list of Series without duplicates and offers itself for drag and drop as a
 * JVM-local reference, so a drop target gets this same instance.
 */
package app.viewer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;

/**
 * DnD container class for Series objects
 */
public class SeriesCollection implements Transferable {

    private String name = "";
    private ArrayList<Series> series = new ArrayList<Series>();

    /**
     * Series does not override equals, so duplicates are detected by identity and insertion order
     * is kept.
     */
    public void add(Series s) {
        if (this.series.contains(s) == false) {
            this.series.add(s);
        }
    }

    public int size() {
        return this.series.size();
    }

    public Series get(int index) {
        return this.series.get(index);
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Accepts only a flavor whose representation class is exactly SeriesCollection; any other
     * flavor throws UnsupportedFlavorException.
     */
    @Override
    public Object getTransferData(DataFlavor F) throws UnsupportedFlavorException, IOException {
        if (F.getRepresentationClass() != null && F.getRepresentationClass().equals(this.getClass())) {
            return this;
        }
        throw new UnsupportedFlavorException(F);
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        DataFlavor df = SeriesCollection.createDataFlavor();

        DataFlavor[] flavors;
        if (df != null) {
            flavors = new DataFlavor[]{df};
        } else {
            flavors = new DataFlavor[0];
        }

        return flavors;
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor F) {
        if (F.getRepresentationClass() != null && F.getRepresentationClass().equals(this.getClass())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds a JVM-local objectref flavor for this class; a failing constructor prints its trace
     * and returns null, and getTransferDataFlavors then offers no flavors.
     */
    public static DataFlavor createDataFlavor() {
        DataFlavor dataFlavor = null;
        try {
            String mimeType = "application/x-java-jvm-local-objectref;class=" + SeriesCollection.class.getName();
            dataFlavor = new DataFlavor(mimeType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataFlavor;
    }
}
