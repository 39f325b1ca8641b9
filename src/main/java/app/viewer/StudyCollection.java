/*
 * Holds a named list of Study objects without duplicates and offers itself for drag and drop as a
 * JVM-local reference, handing a drop target this same instance.
 */
package app.viewer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;

/**
 * DnD container class for Study objects
 */
public class StudyCollection implements Transferable {

    private String name = "";
    private ArrayList<Study> studies = new ArrayList<Study>();

    /**
     * Duplicates are detected with the list's contains, that is Study.equals, and insertion order
     * is kept.
     */
    public void add(Study study) {
        if (this.studies.contains(study) == false) {
            this.studies.add(study);
        }
    }

    public int size() {
        return this.studies.size();
    }

    public Study get(int index) {
        return this.studies.get(index);
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Only a flavor whose representation class is exactly StudyCollection is accepted; others
     * throw UnsupportedFlavorException.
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
        DataFlavor df = StudyCollection.createDataFlavor();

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
     * Returns null, after printing the stack trace, if the flavor cannot be built, so
     * getTransferDataFlavors then offers an empty array.
     */
    public static DataFlavor createDataFlavor() {
        DataFlavor dataFlavor = null;
        try {
            String mimeType = "application/x-java-jvm-local-objectref;class=" + StudyCollection.class.getName();
            dataFlavor = new DataFlavor(mimeType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataFlavor;
    }
}
