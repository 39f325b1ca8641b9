package it.drarivo.imageviewer.display;

/**
 * Colours of the three MPR planes (axial, coronal, sagittal) as VTK RGB triples.
 */
public class DisplayColors {

	/**
	 * Indexed by plane: 0 axial red, 1 coronal green, 2 sagittal blue; components run from 0 to 1.
	 */
	public static final double[][] planeColors = {
		{ 1.0, 0.0, 0.0 },
		{ 0.0, 1.0, 0.0 },
		{ 0.0, 0.0, 1.0 }
	};
}
