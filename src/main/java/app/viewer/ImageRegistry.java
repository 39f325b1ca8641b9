package app.viewer;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Registry of the SOP classes known to the viewer, keyed by UID. Level 0 holds the image storage
 * classes, level 1 the other storage classes (presentation states, reports, RT, documents) and
 * level 9 the verification service.
 */
public class ImageRegistry {

	/**
	 * Created on the first getInstance call; the synchronized accessor keeps it to one instance.
	 */
	private static ImageRegistry instance = null;

	/**
	 * Insertion order is kept, so collectUids returns UIDs in the order they are registered below.
	 */
	private final LinkedHashMap<String, CodeLabel> entries = new LinkedHashMap<String, CodeLabel>();

	/**
	 * Levels are 0 for image storage, 1 for non-image storage and 9 for verification; callers pick
	 * a level through collectUids.
	 */
	private ImageRegistry() {
		add("1.2.840.10008.5.1.4.1.1.1", "Computed Radiography Image Storage", 0);
		add("1.2.840.10008.5.1.4.1.1.1.1", "Digital X-Ray Image Storage - For Presentation", 0);
		add("1.2.840.10008.5.1.4.1.1.1.1.1", "Digital X-Ray Image Storage - For Processing", 0);
		add("1.2.840.10008.5.1.4.1.1.1.2", "Digital Mammography X-Ray Image Storage - For Presentation", 0);
		add("1.2.840.10008.5.1.4.1.1.1.2.1", "Digital Mammography X-Ray Image Storage - For Processing", 0);
		add("1.2.840.10008.5.1.4.1.1.1.3", "Digital Intra-Oral X-Ray Image Storage - For Presentation", 0);
		add("1.2.840.10008.5.1.4.1.1.1.3.1", "Digital Intra-Oral X-Ray Image Storage - For Processing", 0);
		add("1.2.840.10008.5.1.4.1.1.2", "CT Image Storage", 0);
		add("1.2.840.10008.5.1.4.1.1.2.1", "Enhanced CT Image Storage", 0);
		add("1.2.840.10008.5.1.4.1.1.3.1", "Ultrasound Multi-frame Image Storage", 0);
		add("1.2.840.10008.5.1.4.1.1.4", "MR Image Storage", 0);
		add("1.2.840.10008.5.1.4.1.1.4.1", "Enhanced MR Image Storage", 0);
		add("1.2.840.10008.5.1.4.1.1.6.1", "Ultrasound Image Storage", 0);
		add("1.2.840.10008.5.1.4.1.1.7", "Secondary Capture Image Storage", 0);
		add("1.2.840.10008.5.1.4.1.1.7.1", "Multi-frame Single Bit Secondary Capture Image Storage", 0);
		add("1.2.840.10008.5.1.4.1.1.7.2", "Multi-frame Grayscale Byte Secondary Capture Image Storage", 0);
		add("1.2.840.10008.5.1.4.1.1.7.3", "Multi-frame Grayscale Word Secondary Capture Image Storage", 0);
		add("1.2.840.10008.5.1.4.1.1.7.4", "Multi-frame True Color Secondary Capture Image Storage", 0);
		add("1.2.840.10008.5.1.4.1.1.12.1", "X-Ray Angiographic Image Storage", 0);
		add("1.2.840.10008.5.1.4.1.1.12.2", "X-Ray Radiofluoroscopic Image Storage", 0);
		add("1.2.840.10008.5.1.4.1.1.13.1.3", "Breast Tomosynthesis Image Storage", 0);
		add("1.2.840.10008.5.1.4.1.1.20", "Nuclear Medicine Image Storage", 0);
		add("1.2.840.10008.5.1.4.1.1.77.1.1.1", "Video Endoscopic Image Storage", 0);
		add("1.2.840.10008.5.1.4.1.1.77.1.4", "VL Photographic Image Storage", 0);
		add("1.2.840.10008.5.1.4.1.1.77.1.4.1", "Video Photographic Image Storage", 0);
		add("1.2.840.10008.5.1.4.1.1.77.1.5.1", "Ophthalmic Photography 8 Bit Image Storage", 0);
		add("1.2.840.10008.5.1.4.1.1.128", "Positron Emission Tomography Image Storage", 0);
		add("1.2.840.10008.5.1.4.1.1.130", "Enhanced PET Image Storage", 0);
		add("1.2.840.10008.5.1.4.1.1.481.1", "RT Image Storage", 0);
		// From here on, the non-image storage classes get level 1.
		add("1.2.840.10008.5.1.4.1.1.11.1", "Grayscale Softcopy Presentation State Storage", 1);
		add("1.2.840.10008.5.1.4.1.1.11.2", "Color Softcopy Presentation State Storage", 1);
		add("1.2.840.10008.5.1.4.1.1.11.3", "Pseudo-Color Softcopy Presentation State Storage", 1);
		add("1.2.840.10008.5.1.4.1.1.11.4", "Blending Softcopy Presentation State Storage", 1);
		add("1.2.840.10008.5.1.4.1.1.88.11", "Basic Text SR Storage", 1);
		add("1.2.840.10008.5.1.4.1.1.88.22", "Enhanced SR Storage", 1);
		add("1.2.840.10008.5.1.4.1.1.88.33", "Comprehensive SR Storage", 1);
		add("1.2.840.10008.5.1.4.1.1.88.50", "Mammography CAD SR Storage", 1);
		add("1.2.840.10008.5.1.4.1.1.88.59", "Key Object Selection Document Storage", 1);
		add("1.2.840.10008.5.1.4.1.1.88.65", "Chest CAD SR Storage", 1);
		add("1.2.840.10008.5.1.4.1.1.88.67", "X-Ray Radiation Dose SR Storage", 1);
		add("1.2.840.10008.5.1.4.1.1.104.1", "Encapsulated PDF Storage", 1);
		add("1.2.840.10008.5.1.4.1.1.481.2", "RT Dose Storage", 1);
		add("1.2.840.10008.5.1.4.1.1.481.3", "RT Structure Set Storage", 1);
		add("1.2.840.10008.5.1.4.1.1.481.4", "RT Beams Treatment Record Storage", 1);
		add("1.2.840.10008.5.1.4.1.1.481.5", "RT Plan Storage", 1);
		add("1.2.840.10008.5.1.4.1.1.481.6", "RT Brachy Treatment Record Storage", 1);
		add("1.2.840.10008.5.1.4.1.1.481.7", "RT Treatment Summary Record Storage", 1);
		// Verification is the only entry at level 9.
		add("1.2.840.10008.1.1", "Verification SOP Class", 9);
	}

	private void add(String uid, String name, int level) {
		// A repeated UID would replace the earlier entry's value but keep its original position.
		entries.put(uid, new CodeLabel(uid, name, "SOP Class", "", level));
	}

	public static synchronized ImageRegistry getInstance() {
		if (instance == null) {
			instance = new ImageRegistry();
		}
		return instance;
	}

	/**
	 * The entry of a SOP class UID, or null when it is not known.
	 */
	public CodeLabel lookup(String uid) {
		// trim also strips NUL characters, the padding byte of DICOM UID values, so padded UIDs
		// still match.
		return (uid == null) ? null : entries.get(uid.trim());
	}

	/**
	 * Same as lookup.
	 */
	public CodeLabel findByCode(String code) {
		return lookup(code);
	}

	/**
	 * Appends the UIDs of the given level to the list.
	 */
	public void collectUids(ArrayList<String> list, int level) {
		for (CodeLabel label : entries.values()) {
			if (label.getLevel() == level) {
				list.add(label.getCode());
			}
		}
	}

	/**
	 * Same as collectUids.
	 */
	public void addCodes(ArrayList<String> list, int level) {
		collectUids(list, level);
	}
}
