package app.viewer;

/**
 * Spatial attributes of one frame: position and orientation in patient space, pixel spacing and
 * slice thickness. Per-frame and shared functional groups of enhanced objects are consulted
 * before the top-level elements. Spacings are in mm.
 */
public class ImageGeometry {

	private double[] position = null;
	private double[] orientation = null;
	private double[] pixelSpacing = null;
	private double[] imagerPixelSpacing = null;
	private double[] aspect = null;
	private double sliceThickness = 0.0;
	private SequenceElement regions = null;

	/**
	 * Never returns null. With no dataset, or with elements missing or unparsable, the getters
	 * fall back to their defaults: origin, identity orientation, spacing 0.
	 */
	public static ImageGeometry create(DicomObject dataset, int frameIndex) {
		ImageGeometry g = new ImageGeometry();
		if (dataset == null) return g;
		g.position = doubles(find(dataset, frameIndex, "0020,9113", "0020,0032"), 3);
		g.orientation = doubles(find(dataset, frameIndex, "0020,9116", "0020,0037"), 6);
		g.pixelSpacing = doubles(find(dataset, frameIndex, "0028,9110", "0028,0030"), 2);
		g.imagerPixelSpacing = doubles(dataset.getElement("0018,1164"), 2);
		g.aspect = doubles(dataset.getElement("0028,0034"), 2);
		// Slice thickness is looked up in the same macro as the pixel spacing.
		double[] thickness = doubles(find(dataset, frameIndex, "0028,9110", "0018,0050"), 1);
		if (thickness != null) g.sliceThickness = thickness[0];
		// Only a non-empty regions sequence is kept, so regionDelta needs to test for null alone.
		DicomElement regions = dataset.getElement("0018,6011");
		if (regions instanceof SequenceElement && ((SequenceElement) regions).getItemCount() > 0)
			g.regions = (SequenceElement) regions;
		return g;
	}

	// The element in the macro sequence of the frame's per-frame group, of the shared group, or at top level.
	private static DicomElement find(DicomObject dataset, int frameIndex, String macro, String tag) {
		// A frame index past the last per-frame item yields null here and falls through to the
		// shared group.
		DicomElement e = fromGroup(dataset.getElement("5200,9230"), frameIndex, macro, tag);
		// The shared group holds one item for all frames, hence index 0.
		if (e == null) e = fromGroup(dataset.getElement("5200,9229"), 0, macro, tag);
		if (e == null) e = dataset.getElement(tag);
		return e;
	}

	private static DicomElement fromGroup(DicomElement group, int index, String macro, String tag) {
		if (!(group instanceof SequenceElement) || ((SequenceElement) group).getItemCount() <= index) return null;
		DicomElement m = ((SequenceElement) group).getItem(index).findElement(macro);
		if (!(m instanceof SequenceElement) || ((SequenceElement) m).getItemCount() == 0) return null;
		// Only the first item of the macro sequence is consulted.
		return ((SequenceElement) m).getItem(0).findElement(tag);
	}

	/**
	 * Parses the first count backslash-separated values and ignores extra ones. Returns null when
	 * the element is absent, empty, short or not numeric. A decimal comma is accepted, e.g.
	 * "0,5\0,25" gives {0.5, 0.25}.
	 */
	private static double[] doubles(DicomElement e, int count) {
		if (e == null || e.getValueLength() == 0) return null;
		String[] items = e.getValue().trim().split("\\\\");
		if (items.length < count) return null;
		double[] values = new double[count];
		try {
			for (int i = 0; i < count; i++) values[i] = Double.parseDouble(items[i].trim().replace(',', '.'));
		} catch (NumberFormatException ex) {
			return null;
		}
		return values;
	}

	public boolean hasPixelSpacing() {
		return pixelSpacing != null && pixelSpacing[0] > 0 && pixelSpacing[1] > 0;
	}

	public boolean hasImagerPixelSpacing() {
		return imagerPixelSpacing != null && imagerPixelSpacing[0] > 0 && imagerPixelSpacing[1] > 0;
	}

	/** Row spacing over column spacing (or the Pixel Aspect Ratio); 1 when unknown. */
	public double getAspectRatio() {
		// Pixel Spacing stores row spacing first, e.g. 0.5\0.25 gives 2.0.
		if (hasPixelSpacing()) return pixelSpacing[0] / pixelSpacing[1];
		if (hasImagerPixelSpacing()) return imagerPixelSpacing[0] / imagerPixelSpacing[1];
		if (aspect != null && aspect[0] > 0 && aspect[1] > 0) return aspect[0] / aspect[1];
		return 1.0;
	}

	/** Horizontal spacing at pixel (x, y): from the ultrasound region holding it, else the pixel spacing; 0 when unknown. */
	public double getSpacingXAt(int x, int y) {
		double[] d = regionDelta(x, y);
		if (d != null) return d[0];
		// The second value is the column (horizontal) spacing.
		if (hasPixelSpacing()) return pixelSpacing[1];
		if (hasImagerPixelSpacing()) return imagerPixelSpacing[1];
		return 0.0;
	}

	public double getSpacingYAt(int x, int y) {
		double[] d = regionDelta(x, y);
		if (d != null) return d[1];
		if (hasPixelSpacing()) return pixelSpacing[0];
		if (hasImagerPixelSpacing()) return imagerPixelSpacing[0];
		return 0.0;
	}

	// Physical delta X/Y in mm of the region (spatial units, cm) containing the pixel.
	private double[] regionDelta(int x, int y) {
		if (regions == null) return null;
		for (int i = 0; i < regions.getItemCount(); i++) {
			SequenceItem item = regions.getItem(i);
			double[] x0 = doubles(item.findElement("0018,6018"), 1), y0 = doubles(item.findElement("0018,601A"), 1);
			double[] x1 = doubles(item.findElement("0018,601C"), 1), y1 = doubles(item.findElement("0018,601E"), 1);
			double[] ux = doubles(item.findElement("0018,6024"), 1), uy = doubles(item.findElement("0018,6026"), 1);
			double[] dx = doubles(item.findElement("0018,602C"), 1), dy = doubles(item.findElement("0018,602E"), 1);
			if (x0 == null || y0 == null || x1 == null || y1 == null || dx == null || dy == null) continue;
			if (x < x0[0] || x > x1[0] || y < y0[0] || y > y1[0]) continue;
			if (ux == null || uy == null || ux[0] != 3 || uy[0] != 3) continue;
			return new double[] { Math.abs(dx[0]) * 10.0, Math.abs(dy[0]) * 10.0 };
		}
		return null;
	}

	/**
	 * A missing position reads as the origin.
	 */
	public double getPosX() { return position != null ? position[0] : 0.0; }
	public double getPosY() { return position != null ? position[1] : 0.0; }
	public double getPosZ() { return position != null ? position[2] : 0.0; }

	/**
	 * A missing orientation reads as rows along X and columns along Y.
	 */
	public double getRowX() { return orientation != null ? orientation[0] : 1.0; }
	public double getRowY() { return orientation != null ? orientation[1] : 0.0; }
	public double getRowZ() { return orientation != null ? orientation[2] : 0.0; }

	public double getColX() { return orientation != null ? orientation[3] : 0.0; }
	public double getColY() { return orientation != null ? orientation[4] : 1.0; }
	public double getColZ() { return orientation != null ? orientation[5] : 0.0; }

	public double getSliceThickness() {
		return sliceThickness;
	}
}
