/*
 * Maps a graphic layer's attributes between a DICOM sequence item and fields. load copies each
 * element that is present and keeps field defaults for missing ones. store appends freshly built
 * elements for every field, using the given byte order. The layer description is tagged with the
 * specific character set found in the enclosing object, if there is one.
 */
package app.viewer;

public class GraphicLayer2 {
	private DicomPresentationState context = null;
	private String layerName = "";
	private int layerOrder = 0;
	/**
	 * 0xffff is kept for grayscale and for each RGB component when load finds no value.
	 */
	private int grayscaleValue = 0xffff;
	private int redValue = 0xffff;
	private int greenValue = 0xffff;
	private int blueValue = 0xffff;
	private String layerDescription = "";
		
	public GraphicLayer2(DicomPresentationState
			context) {
		this.context = context;
	}

	public void load(SequenceItem ae) {
		
		// Layer name handling
		DicomElement an = ae.findElement("0070,0002");
		if(an != null) {
			layerName = an.getValue();
		}
		IntegerStringValue ar = (IntegerStringValue)ae.findElement("0070,0062");
		// A value that is not a plain decimal integer makes Integer.parseInt throw
		// NumberFormatException, which propagates out of load.
		if(ar != null && ar.getValueLength() != 0) {
			layerOrder = (Integer.parseInt(ar.getValue()));
		}

		// Grayscale value for monochrome layer
		UnsignedShortElement an1 = (UnsignedShortElement)ae.findElement("0070,0066");
		if(an1 != null && an1.getValueLength() != 0) {
			grayscaleValue = an1.getValues()[0];
		}

		// RGB value for color layer
		UnsignedShortElement an2 = (UnsignedShortElement)ae.findElement("0070,0067");
		// The RGB element is taken only when its value length is 6 bytes, which is three 16-bit
		// values. Any other length keeps the previous colour.
		if(an2 != null && an2.getValueLength() == 6) {
			redValue = an2.getValues()[0];
			greenValue = an2.getValues()[1];
			blueValue = an2.getValues()[2];
		}
		
		// Layer description
		an = ae.findElement("0070,0068");
		if(an != null) {
			layerDescription = an.getValue();		
		}
	}

	public void store(SequenceItem ae, int byteOrder, DicomObject obj) {
		
		// Stays empty when the object has no specific character set element or that element has no
		// value.
		String specificCharset = "";
		DicomElement an = obj.getElement("0008,0005");
		if(an != null && an.getValueLength() != 0) {
			specificCharset = an.getValue();
		}
		
		// Layer Name handling
		CodeStringValue aj = new CodeStringValue();
		aj.setTag("0070,0002");
		aj.setValueString(layerName);
		aj.setByteOrder(byteOrder);
		ae.addElement(aj);	
		
		IntegerStringValue ar = new IntegerStringValue();
		ar.setTag("0070,0062");
		ar.setValueString(""+layerOrder);
		ar.setByteOrder(byteOrder);
		ae.addElement(ar);	

		//Graylevel value for monochrome layer
		int[] aq1 = new int[1];
		// Grayscale and RGB are written every time, even when they still hold the 0xffff default.
		aq1[0] = grayscaleValue;
		UnsignedShortElement an1 = new UnsignedShortElement();
		an1.setTag("0070,0066");
		an1.setValues(aq1);
		an1.setByteOrder(byteOrder);
		ae.addElement(an1);
		
		//RGB value for color layer
		int[] aq2 = new int[3];
		aq2[0] = redValue;
		aq2[1] = greenValue;
		aq2[2] = blueValue;
		UnsignedShortElement an2 = new UnsignedShortElement();
		an2.setTag("0070,0067");
		an2.setValues(aq2);
		an2.setByteOrder(byteOrder);
		ae.addElement(an2);
		
		// Layer Description
		LongStringValue as = new LongStringValue();
		as.setTag("0070,0068");
		as.setSpecificCharset(specificCharset);
		as.setValueString(layerDescription);
		as.setByteOrder(byteOrder);
		ae.addElement(as);
	}

	public String getLayerName() {
		return layerName;
	}
	
	public int getLayerOrder() {
		return layerOrder;
	}

	public void setLayerName(String name) {
		this.layerName = name;
	}

	public void setLayerOrder(int order) {
		this.layerOrder = order;
	}

	public void setLayerDescription(String text) {
		this.layerDescription = text;
	}

}
