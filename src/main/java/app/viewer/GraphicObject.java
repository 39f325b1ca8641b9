/*
 * Maps one graphic annotation between a DICOM sequence item and fields: its type, column and row
 * counts, a float point array, a label and a visibility flag. load reads each element that is
 * present, and store appends a new element for every field in the given byte order. The row count
 * sizes the point array, so rows has to be loaded before the points.
 */
package app.viewer;

public class GraphicObject {
	private DicomPresentationState context = null;
	private String graphicType = "PIXEL";
	/**
	 * This is the default column count; load replaces it only when the element holds exactly one
	 * value.
	 */
	private int columns = 2;
	private int rows = 0;
	private float[] points = null;
	private String label = "";
	private boolean visible = false;
		
	public GraphicObject(DicomPresentationState
			context) {
		this.context = context;
	}

	public void load(SequenceItem ae) {
		
		// Graphic type
		DicomElement an = ae.findElement("0070,0005");
		if(an != null) {
			graphicType = an.getValue();
		}
		
		//Number of columns
		UnsignedShortElement ner1 = (UnsignedShortElement)ae.findElement("0070,0020");
		if(ner1 != null) {
			int[] na = ner1.getValues();
			if(na != null && na.length == 1) {
				columns = na[0];
			}
		}
		
		//Number of rows
		UnsignedShortElement ner2 = (UnsignedShortElement)ae.findElement("0070,0021");
		if(ner2 != null) {
			int[] na = ner2.getValues();
			if(na != null && na.length == 1) {
				rows = na[0];
			}
		}
		
		//Point array of floats
		points = new float[rows*2];
		// points was just reallocated as two floats per row, even if no point element exists. For
		// example, rows 4 gives 8 zeros, which are filled only when the element also holds exactly
		// 8 floats.
		FloatValue fae = (FloatValue)ae.findElement("0070,0022");
		if(fae != null) {
			float[] fa = fae.getValues();
			if(fa != null && fa.length == 2*rows) {
				for(int k=0;k<fa.length;k++) {
					this.points[k] = fa[k];
				}
			}
		}
		
		//Graphic label
		an = ae.findElement("0070,0023");
		if(an != null) {
			this.label = an.getValue();		
		}

		//Graphic visibility flag
		an = ae.findElement("0070,0024");
		if(an != null) {
			String s = an.getValue();
			// Only Y, ignoring case and surrounding spaces, makes the object visible, and a
			// missing element keeps the current flag.
			if(s.trim().equalsIgnoreCase("Y"))
				visible = true;
			else
				visible = false;		
		}
	}

	public void store(SequenceItem ae, int byteOrder, DicomObject obj) {
		
		// Graphic type
		CodeStringValue aj = new CodeStringValue();
		aj.setTag("0070,0005");
		aj.setValueString(graphicType);
		aj.setByteOrder(byteOrder);
		ae.addElement(aj);	

		//Columns
		int[] aq1 = new int[1];
		aq1[0] = this.columns;
		UnsignedShortElement an1 = new UnsignedShortElement();
		an1.setTag("0070,0020");
		an1.setValues(aq1);
		an1.setByteOrder(byteOrder);
		ae.addElement(an1);
		
		//Rows
		int[] aq2 = new int[1];
		aq2[0] = this.rows;
		UnsignedShortElement an2 = new UnsignedShortElement();
		an2.setTag("0070,0021");
		an2.setValues(aq2);
		an2.setByteOrder(byteOrder);
		ae.addElement(an2);

		//Points
		FloatValue fae = new FloatValue();
		fae.setTag("0070,0022");
		// points is written as held, so it should contain 2 * rows floats to match the row count
		// written above; setPoints and setRows do not check this.
		fae.setValues(points);
		fae.setByteOrder(byteOrder);
		ae.addElement(fae);
		
		// Graphic Label
		aj = new CodeStringValue();
		aj.setTag("0070,0023");
		aj.setValueString(label);
		aj.setByteOrder(byteOrder);
		ae.addElement(aj);	

		// Graphic Visibility
		aj = new CodeStringValue();
		aj.setTag("0070,0024");
		if(visible)
			aj.setValueString("Y");
		else
			aj.setValueString("N");
		aj.setByteOrder(byteOrder);
		ae.addElement(aj);	
	}

	public String getLabel() {
		return label;
	}
	
	public String getGraphicType() {
		return graphicType;
	}
	
	public int getRows() {
		return rows;
	}

	public float[] getPoints() {
		return points;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setGraphicType(String type) {
		this.graphicType = type;
	}

	public void setRows(int rows) {
		this.rows = rows;
	}

	public void setPoints(float[] points) {
		this.points = points;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

}
