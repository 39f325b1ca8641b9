/*
 * Carries a named list of images, without duplicates, through drag and drop or the clipboard
 * within one JVM. Its only flavor is a JVM-local object reference to this class, so
 * getTransferData hands the receiver this same object.
 */
package app.viewer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;

public class ImageTransferable implements Transferable {

	private String						name	= "";
	private ArrayList<DicomImage>	images	= new ArrayList<DicomImage>();

	public void addImage(DicomImage image){
		// Duplicates are found with equals, so adding an equal image again leaves the count
		// unchanged.
		if (!images.contains(image)){
			images.add(image);
		}
	}

	public int getImageCount(){
		return images.size();
	}
	
	public DicomImage getImage(int index){
		return images.get(index);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
		// Only a flavor whose representation class is exactly this class is served; any other
		// flavor raises UnsupportedFlavorException.
		if (flavor.getRepresentationClass() != null
				&& flavor.getRepresentationClass().equals(getClass()) ){
			return this;
		}
		else{
			throw new UnsupportedFlavorException(flavor);
		}
	}

	public DataFlavor[] getTransferDataFlavors() {
		DataFlavor[] result;
		DataFlavor flavor = null;
		flavor = createFlavor();
		// createFlavor returns null when the DataFlavor cannot be built, and then no flavors are
		// offered.
		if (flavor != null) {
			result = new DataFlavor[] { flavor };
		}
		else{
			result = new DataFlavor[0];
		}
		return result;
	}

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		boolean result;
		if ( flavor.getRepresentationClass() != null
		&& flavor.getRepresentationClass().equals(getClass()) ){
			result = true;
		} 
		else {
			result = false;
		}
		return result;
	}

	public static DataFlavor createFlavor() {
		DataFlavor flavor = null;
		try {
			flavor= new DataFlavor("application/x-java-jvm-local-objectref;class=" + ImageTransferable.class.getName());
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		return flavor;
	}
}
