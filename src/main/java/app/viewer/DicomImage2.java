/*
 * Builds a secondary capture image record: it gathers patient, study and series attributes plus
 * pixel layout fields, then writes them as tagged elements into a DicomObject. The constructor
 * draws fresh instance and series UIDs. loadFrom copies identity and series data from a source
 * object, or invents a study when there is none. setImage followed by loadImageData turns a
 * BufferedImage into raw sample bytes and the layout fields that describe them, and
 * refreshDateTime stamps the creation time. writeTo reads only the fields, so whatever these calls
 * left there, defaults included, is what gets written; without loadImageData, rows and columns
 * stay 0 and the 16-bit gray defaults remain.
 */
package app.viewer;

import java.awt.image.BufferedImage;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

/**
 * All state lives in the protected fields below, which writeTo serialises one element per field
 * and which subclasses can read directly.
 */
public class DicomImage2 extends MessageService{
	
	protected String description = "";
	
	protected String author = "";
	
	/**
	 * Written as tag 0008,0005 and also handed to every text element built with setSpecificCharset
	 * in writeTo, so changing it changes how all those strings are encoded.
	 */
	protected String specificCharacterSet = "ISO_IR 192";
	
	/**
	 * Overwritten by each refreshDateTime call from the current calendar, together with
	 * instanceCreationTime; empty until then.
	 */
	protected String instanceCreationDate = ""; // creator date
	
	protected String instanceCreationTime= ""; // creator time
	
	protected String implementationUid = "";
	
	/**
	 * Kept as text because it is written as an integer string; loadFrom sets it to one past the
	 * highest number in a matching series, or to "1" for a new series.
	 */
	protected String instanceNumber = "1";

	protected String sopInstanceUid = "";

	protected String sopClassUid = "";
	
	protected String patientOrientation = "";
	
	protected String contentDate = "";
	
	protected String contentTime = "";
	
	/**
	 * Replaced with the current date by loadFrom when it gets no source object.
	 */
	protected String studyDate = ""; // copied from DICOM source
	
	protected String studyTime = ""; // copied from DICOM source
	
	protected String studyDescription = "";
	
	protected String accessionNumber = "";
	
	protected String modality = "OT";
	
	protected String manufacturer = "ExampleVendor";
	
	protected String institutionName = "";
	
	protected String referringPhysicianName = "";
	
	protected String patientName = "";
	
	protected String patientId = "";
	
	protected String patientIdIssuer = "";
	
	protected String patientBirthDate = "";
	
	protected String patientSex = "";
	
	protected String studyInstanceUid = "";
	
	protected String seriesInstanceUid = "";
	
	protected String studyId = "";
	
	protected String seriesDate = "";
	
	protected String seriesTime = "";
	
	protected String seriesNumber = "";
	
	protected String seriesDescription = "";
	
	/**
	 * Written as tag 0008,0064 next to the modality.
	 */
	protected String conversionType = "SI";
	
	protected int samplesPerPixel = 1;
	
	protected String photometricInterpretation = "MONOCHROME2";
	
	/**
	 * Rows and columns stay 0 until loadImageData sets them from the image height and width.
	 */
	protected int rows = 0;
	
	protected int columns = 0;
	
	/**
	 * The defaults describe 16-bit unsigned gray; loadImageData overwrites all three per image
	 * type, for example 8, 8 and 7 for byte images.
	 */
	protected int bitsAllocated = 16;
	
	protected int bitsStored = 16;
	
	protected int highBit = 15;
	
	protected int pixelRepresentation = 0;
	
	/**
	 * Written only when samplesPerPixel exceeds 1; 0 keeps the samples of each pixel together, as
	 * the RGB branches of loadImageData produce them.
	 */
	protected int planarConfiguration = 0;
	
	/**
	 * Defaults match the 16-bit gray defaults above; each loadImageData branch sets its own pair.
	 */
	protected double windowCenter = 32768;
	
	protected double windowWidth = 65535;
	
	protected double rescaleIntercept = 0;
	
	protected double rescaleSlope = 1;
	
	protected String rescaleType = "US"; // US == unspecified
	
	protected String burnedInAnnotation = "NO"; // NO,YES = no, yes
	
	protected String lossyCompression = "00"; // 00, 01 = no, yes
	
	protected String lossyCompressionMethod = "";
	
	protected String presentationLutShape = "IDENTITY";
	
	/**
	 * Sample bytes produced by loadImageData or given through setPixelData; the converting
	 * branches size it from the image, e.g. a 512×512 16-bit gray image gives 512·512·2 = 524288
	 * bytes.
	 */
	protected byte[] pixelData = null;
	
	protected String annotation = "";
	
	/**
	 * Only stored and returned in this class; loadImageData converts the image field, not this
	 * one.
	 */
	protected BufferedImage sourceImage;
	
	protected BufferedImage image;

	/**
	 * Returned live by getLines; sortLines replaces the field with whatever simplifyTransforms
	 * returns, so a list obtained earlier may no longer be the one held here.
	 */
	protected ArrayList<String> lines = new ArrayList<String>();
	
	/**
	 * Every new object gets its own instance and series UID; loadFrom may later replace the series
	 * UID when the source already is a secondary capture.
	 */
	public DicomImage2() {
		this.sopInstanceUid = UidElement.generateUid();
		this.sopClassUid = "1.2.840.10008.5.1.4.1.1.7"; // SOP Class
		this.seriesInstanceUid = UidElement.generateUid();
		this.implementationUid = ImplementationIdentity.getInstance().getImplementationClassUid();
	}

	/**
	 * Appends without checks, so duplicates are kept until sortLines runs.
	 */
	public void addLine(String modifier) {
		lines.add( modifier);
	}

	public ArrayList<String> getLines() {
		return lines;
	}

	/**
	 * Reassigns the field rather than sorting in place; see the note on the lines field.
	 */
	public void sortLines() {
		lines = ImageTransformer.simplifyTransforms( lines);
	}
	
	/**
	 * Copies identity fields from the source and then picks series values, reusing the source
	 * series when the source is itself a secondary capture and otherwise choosing a free series
	 * number in the source study.
	 */
	public void loadFrom(DicomObject dicomObject) {
		if (dicomObject == null) {
			// With no source, study date and time come from the current calendar, and a new study
			// UID and patient id are generated, so two calls give two unrelated studies.
			Calendar cal = GregorianCalendar.getInstance();
			String s = "";
			s += "" + FormatUtil.formatDecimal(cal.get(Calendar.YEAR), 4);
			// Calendar.MONTH counts from 0, hence the +1, so March gives 3.
			s += FormatUtil.formatDecimal(cal.get(Calendar.MONTH) + 1, 2);
			s += FormatUtil.formatDecimal(cal.get(Calendar.DAY_OF_MONTH), 2);
			String sDate = s;
			s = "";
			s += "" + FormatUtil.formatDecimal(cal.get(Calendar.HOUR_OF_DAY), 2);
			s += FormatUtil.formatDecimal(cal.get(Calendar.MINUTE), 2);
			s += FormatUtil.formatDecimal(cal.get(Calendar.SECOND), 2);
			String sTime = s;
			this.studyDate = sDate;
			this.studyTime = sTime;
			// now generate a study instance uid and a patient id
			this.studyInstanceUid = UidElement.generateUid();
			// Each call without a source gets a new id from StringUtils.nextUniqueId.
			this.patientId = StringUtils.nextUniqueId();
			// Returns before the series logic, so seriesNumber stays empty and instanceNumber
			// keeps its "1"; seriesDate and seriesTime also stay empty, which lets refreshDateTime
			// fill them.
			return;
		}
		// description and author carry the referenced UID and path; writeTo hands them back
		// through setReferencedValue and setReferencedPath.
		this.description = dicomObject.getReferencedUid();
		this.author = dicomObject.getReferencedPath();
		this.studyDate = dicomObject.getStudyDateCached();
		this.studyTime = dicomObject.getStudyTimeCached();
		this.studyDescription = dicomObject.getStudyDescriptionCached();
		this.accessionNumber = dicomObject.getAccessionNumberCached();
		this.referringPhysicianName = dicomObject.getReferringPhysicianCached();
		this.institutionName = dicomObject.getInstitutionNameRaw();
		this.patientName = dicomObject.getPatientNameCached();
		this.patientId = dicomObject.getPatientIdCached();
		// patientIdIssuer takes the value of getPatientCommentsCached; writeTo writes it only when
		// non-empty.
		this.patientIdIssuer = dicomObject.getPatientCommentsCached();
		this.patientBirthDate = dicomObject.getPatientBirthCached();
		this.patientSex = dicomObject.getPatientSexCached();
		this.studyInstanceUid = dicomObject.getStudyUidCached();
		this.studyId = dicomObject.getStudyIdCached();
		// DEFINE A SERIES NUMBER. If source image has a series number, set the same
		// if not,create a new series number starting from 20000
		Series equivalentSeries = null;
		Study equivalentStudy = null;
		// Only the first file item is consulted; with no items, or an item without a series, both
		// stay null and the branches below use their fallback values.
		if (!dicomObject.getFileItems().isEmpty()) {
			DicomImage ref = dicomObject.getFileItem(0);
			if (ref != null) {
				equivalentSeries = ref.getSeries();
				if (equivalentSeries != null) {
					equivalentStudy = equivalentSeries.getStudy();
				}
			}
		}
		// Matches the same SOP class UID the constructor sets, together with modality "OT", so
		// secondary capture output added to an existing secondary capture series joins that
		// series.
		if (dicomObject.getSopClassUidCached().equals("1.2.840.10008.5.1.4.1.1.7") && dicomObject.getModalityCached().equals("OT")) {
			// This means this file is already a secondary capture file
			this.seriesInstanceUid = dicomObject.getSeriesUidCached();
			// Series fields are copied only in this branch; the other branch leaves them empty and
			// keeps the constructor's series UID.
			this.seriesDate = dicomObject.getSeriesDateSimple();
			this.seriesTime = dicomObject.getSeriesTimeSimple2();
			this.seriesNumber = dicomObject.getSeriesNumberCached();
			this.seriesDescription = dicomObject.getSeriesDescriptionCached();
			// define the next instance number based on equivalent series
			int maxInstanceNumber = 1;
			// Starting from 1 means a missing or empty series gives "2", and images numbered 1 and
			// 4 give "5".
			if (equivalentSeries != null) {
				Vector images = equivalentSeries.getImages();
				for (int i = 0; i < images.size(); i++) {
					// Catching Throwable keeps one bad image from stopping the scan: an
					// unparseable number, a null dataset or a wrong element type is printed and
					// that image is skipped.
					try {
						maxInstanceNumber = Math.max(maxInstanceNumber,
								Integer.parseInt(((DicomImage) images.get(i)).getDataset().getInstanceNumberText()));
					} catch (Throwable nfe) {
						nfe.printStackTrace();
					}
				}
			}
			this.instanceNumber = "" + (maxInstanceNumber + 1);
		} else {
			// generate a new series number for an unknown series of images from
			// unknown source
			int seriesCount = 20000;
			// Probes upward from 20000 against each series' getStudyTime value; a match bumps the
			// candidate and restarts from the first series, because an entry already passed may
			// hold the new value. Example: values 20001 then 20000 — pass one hits 20000 and moves
			// to 20001, pass two hits the first entry and moves to 20002, pass three finds
			// nothing. Each bump needs a distinct value in a finite list, so the loop ends.
			if (equivalentStudy != null) {
				boolean keepLooking = true;
				while (keepLooking) {
					keepLooking = false;
					ArrayList seriesList = equivalentStudy.getSeriesList();
					for (int i = 0; i < seriesList.size(); i++) {
						String sn = ((Series) seriesList.get(i)).getStudyTime();
						try {
							int number = Integer.parseInt(sn);
							if (number == seriesCount) {
								keepLooking = true;
								seriesCount++;
								break;
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			}
			// A new series always starts at instance "1"; the series UID stays the one generated
			// in the constructor.
			this.seriesNumber = "" + seriesCount;
			this.instanceNumber = "1"; // first instance of a new series
		}
	}

	/**
	 * Converts the image field into pixelData and sets every layout field to match, choosing a
	 * branch by image type; layout is decided here, not in writeTo.
	 */
	public void loadImageData() throws IllegalArgumentException {
		// With no image nothing changes, and writeTo then writes whatever pixelData and layout
		// fields already hold.
		if (image == null) {
			return;
		}
		// Bank 0 of the byte buffer is taken directly as the pixel bytes, one byte per pixel.
		if (image.getType() == BufferedImage.TYPE_BYTE_GRAY) {
			// this image should have only a channel
			this.pixelData = ((DataBufferByte) image.getData().getDataBuffer()).getData(0);
			this.samplesPerPixel = 1;
			this.photometricInterpretation = "MONOCHROME2";
			this.rows = image.getHeight();
			this.columns = image.getWidth();
			this.bitsAllocated = 8;
			this.bitsStored = 8;
			this.highBit = 7;
			this.pixelRepresentation = 0;
			// A centre of 128 and width of 256 span the full 0–255 range of 8-bit samples.
			this.windowCenter = 128;
			this.windowWidth = 256;
			this.rescaleIntercept = 0;
			this.rescaleSlope = 1;
			this.rescaleType = "US";
		} else if (image.getType() == BufferedImage.TYPE_USHORT_GRAY) {
			// this image should have only a channel; each 16 bit sample is copied low byte first
			short[] data = ((DataBufferUShort) image.getData().getDataBuffer()).getData(0);
			// Two bytes per sample, low byte first: 0x1234 becomes 0x34 then 0x12.
			this.pixelData = new byte[ data.length * 2];
			for (int i = 0 ; i < data.length ; i++) {
				this.pixelData[2 * i] = (byte) (data[ i] & 0xff);
				this.pixelData[2 * i + 1] = (byte) ((data[ i] >> 8) & 0xff);
			}
			this.samplesPerPixel = 1;
			this.photometricInterpretation = "MONOCHROME2";
			this.rows = image.getHeight();
			this.columns = image.getWidth();
			this.bitsAllocated = 16;
			this.bitsStored = 16;
			this.highBit = 15;
			this.pixelRepresentation = 0;
			// Centre 32768 with width 65536 spans the full unsigned 16-bit range.
			this.windowCenter = 32768;
			this.windowWidth = 65536;
			this.rescaleIntercept = 0;
			this.rescaleSlope = 1;
			this.rescaleType = "US";
		} else if (image.getType() == BufferedImage.TYPE_INT_RGB) {
			// TYPE_INT_RGB packs each pixel as 0x00RRGGBB in one int; the shifts split it, so
			// 0x00112233 becomes 0x11, 0x22, 0x33, three bytes per pixel.
			int[] data = ((DataBufferInt) image.getData().getDataBuffer()).getData(0);
			// copy the pixel data as byte array
			this.pixelData = new byte[ data.length * 3];
			int cursor = 0;
			for (int i = 0 ; i < data.length ; i++) {
				this.pixelData[cursor++] = (byte) ((data[ i] >> 16) & 0xff);
				this.pixelData[cursor++] = (byte) ((data[ i] >> 8) & 0xff);
				this.pixelData[cursor++] = (byte)  (data[ i]       & 0xff);
			}
			this.samplesPerPixel = 3;
			this.photometricInterpretation = "RGB";
			this.rows = image.getHeight();
			this.columns = image.getWidth();
			this.bitsAllocated = 8;
			this.bitsStored = 8;
			this.highBit = 7;
			this.pixelRepresentation = 0;
			this.planarConfiguration = 0; // (R1,G1,B1,R2,G2,B2,...)
			this.windowCenter = 256;
			this.windowWidth = 128;
			this.rescaleIntercept = 0;
			this.rescaleSlope = 1;
			this.rescaleType = "US";
		} else if ((image.getType() == BufferedImage.TYPE_3BYTE_BGR || image.getType() == BufferedImage.TYPE_CUSTOM)
				&& image.getSampleModel() instanceof ComponentSampleModel && image.getSampleModel().getNumBands() == 3) {
			// Handles any 3-band byte image whose sample model is component based, so TYPE_CUSTOM
			// layouts are read through their band offsets and strides rather than assumed to be
			// tightly packed.
			byte[] dataByte = ((DataBufferByte) image.getData().getDataBuffer()).getData(0);
			ComponentSampleModel model = (ComponentSampleModel) image.getSampleModel();
			int[] bandOffsets = model.getBandOffsets();
			// bandOffsets holds the byte position of bands 0, 1 and 2 within a pixel, so the copy
			// below writes the bytes of band 0, band 1 and band 2 in that order for each pixel.
			int offsetB = bandOffsets[0];
			int offsetG = bandOffsets[1];
			int offsetR = bandOffsets[2];
			int width = image.getWidth();
			int height = image.getHeight();
			// DICOM values need an even byte length, so an odd total gets one extra byte: a 3×3
			// image gives 27 bytes, rounded to 28, and the last byte stays 0.
			int byteSize = (width * height) * 3;
			if (byteSize % 2 != 0) {
				byteSize++;
			}
			this.pixelData = new byte[byteSize];
			// now copy the easiest but slowest way
			int cursor = 0;
			for (int y = 0; y < height; y++) {
				// Positions come from the strides, so padded rows are skipped: with pixel stride 3
				// and scanline stride 30, pixel (2,1) starts at 30 + 6 = 36.
				int rowStart = y * model.getScanlineStride();
				for (int x = 0; x < width; x++) {
					int pixelStart = rowStart + (x * model.getPixelStride());
					int pixelB = (dataByte[pixelStart + offsetB] & 0xff);
					int pixelG = (dataByte[pixelStart + offsetG] & 0xff);
					int pixelR = (dataByte[pixelStart + offsetR] & 0xff);
					this.pixelData[cursor++] = (byte) pixelB;
					this.pixelData[cursor++] = (byte) pixelG;
					this.pixelData[cursor++] = (byte) pixelR;
				}
			}
			this.samplesPerPixel = 3;
			this.photometricInterpretation = "RGB";
			this.rows = height;
			this.columns = width;
			this.bitsAllocated = 8;
			this.bitsStored = 8;
			this.highBit = 7;
			this.pixelRepresentation = 0;
			this.planarConfiguration = 0; // (R1,G1,B1,R2,G2,B2,...)
			this.windowCenter = 256;
			this.windowWidth = 128;
			this.rescaleIntercept = 0;
			this.rescaleSlope = 1;
			this.rescaleType = "US";	
		} 
		else if ( image.getType() == BufferedImage.TYPE_4BYTE_ABGR
				&& image.getSampleModel() instanceof ComponentSampleModel && image.getSampleModel().getNumBands() == 4) {
			// Same layout walk as the 3-band branch, but each pixel has four bands and only three
			// bytes per pixel are written.
			byte[] dataByte = ((DataBufferByte) image.getData().getDataBuffer()).getData(0);
			ComponentSampleModel model = (ComponentSampleModel) image.getSampleModel();
			int[] bandOffsets = model.getBandOffsets();
			// offsets are in bands; the last band holds alpha
			int offsetB = bandOffsets[0];
			int offsetG = bandOffsets[1];
			int offsetR = bandOffsets[2];
			// The alpha band is read only to scale the other three; it is not written out.
			int offsetA = bandOffsets[3];
			int width = image.getWidth();
			int height = image.getHeight();
			int byteSize = (width * height) * 3;
			if (byteSize % 2 != 0) {
				byteSize++;
			}
			this.pixelData = new byte[byteSize];
			int cursor = 0;
			int existingPixel = 0;
			int existingPixelCount = 0;
			for (int y = 0; y < height; y++) {
				int rowStart = y * model.getScanlineStride();
				for (int x = 0; x < width; x++) {
					int pixelStart = rowStart + (x * model.getPixelStride());
					int pixelA = (dataByte[pixelStart + offsetA] & 0xff);
					// Each colour byte is multiplied by alpha/255 in integer arithmetic: 200 with
					// alpha 128 gives 25600/255 = 100, alpha 0 gives 0, and alpha 255 leaves the
					// byte unchanged.
					int pixelB = (dataByte[pixelStart + offsetB] & 0xff) * pixelA / 255;
					int pixelG = (dataByte[pixelStart + offsetG] & 0xff) * pixelA / 255;
					int pixelR = (dataByte[pixelStart + offsetR] & 0xff) * pixelA / 255;

					this.pixelData[cursor++] = (byte) pixelB;
					this.pixelData[cursor++] = (byte) pixelG;
					this.pixelData[cursor++] = (byte) pixelR;
				}
			}
			this.samplesPerPixel = 3;
			this.photometricInterpretation = "RGB";
			this.rows = height;
			this.columns = width;
			this.bitsAllocated = 8;
			this.bitsStored = 8;
			this.highBit = 7;
			this.pixelRepresentation = 0;
			this.planarConfiguration = 0; // (R1,G1,B1,R2,G2,B2,...)
			this.windowCenter = 256;
			this.windowWidth = 128;
			this.rescaleIntercept = 0;
			this.rescaleSlope = 1;
			this.rescaleType = "US";	
		} else {
			// Any other type, including TYPE_CUSTOM without three component bands, ends here, and
			// all fields keep the values they had before the call.
			throw new IllegalArgumentException("The provided image has an unsopported or unknown image type (" + image.getType() + ")");
		}
	}

	/**
	 * Stamps instance creation date and time on every call, and fills series date and time only
	 * when they are still missing.
	 */
	public void refreshDateTime() {
		Calendar cal = GregorianCalendar.getInstance();
		String s = "";
		s += "" + FormatUtil.formatDecimal(cal.get(Calendar.YEAR), 4);
		s += FormatUtil.formatDecimal(cal.get(Calendar.MONTH) + 1, 2);
		s += FormatUtil.formatDecimal(cal.get(Calendar.DAY_OF_MONTH), 2);
		String sDate = s;
		s = "";
		s += "" + FormatUtil.formatDecimal(cal.get(Calendar.HOUR_OF_DAY), 2);
		s += FormatUtil.formatDecimal(cal.get(Calendar.MINUTE), 2);
		s += FormatUtil.formatDecimal(cal.get(Calendar.SECOND), 2);
		String sTime = s;
		// && binds tighter than ||, so both values are replaced when either is null or when both
		// are empty; seriesDate "" with seriesTime "120000" is kept as is.
		if (this.seriesDate == null || this.seriesTime == null || this.seriesDate.isEmpty() && this.seriesTime.isEmpty()) {
			this.seriesDate = sDate;
			this.seriesTime = sTime;
		}
		this.instanceCreationDate = sDate; // creation date
		this.instanceCreationTime = sTime; // creation time
	}

	public void writeTo(DicomObject dicomObject) {
		// Set before any element is built, because each element reads it through setByteOrder;
		// moving this line later would give the earlier elements a different byte order.
		dicomObject.setTransferSyntaxCode( 1);
		// Hands back the values loadFrom read with getReferencedUid and getReferencedPath.
		dicomObject.setReferencedValue(this.description);
		dicomObject.setReferencedPath(this.author);
		{
			CodeStringValue e = new CodeStringValue();
			e.setTag("0008,0005");
			e.setValueString( specificCharacterSet);
			e.setByteOrder(dicomObject.getTransferSyntaxCode());
			dicomObject.insertElementSorted(e);
		}
		{
			DateValue e = new DateValue();
			e.setTag("0008,0012");
			e.setValueString( instanceCreationDate);
			e.setByteOrder(dicomObject.getTransferSyntaxCode());
			dicomObject.insertElementSorted(e);
		}
		{
			TimeElement e = new TimeElement();
			e.setTag("0008,0013");
			e.setValueString( instanceCreationTime);
			e.setByteOrder(dicomObject.getTransferSyntaxCode());
			dicomObject.insertElementSorted(e);
		}
		{
			// Fetched again from ImplementationIdentity instead of being read from the
			// implementationUid field.
			UidElement e = new UidElement();
			e.setTag("0008,0014");
			e.setValueString(ImplementationIdentity.getInstance().getImplementationClassUid());
			e.setByteOrder(dicomObject.getTransferSyntaxCode());
			dicomObject.insertElementSorted(e);
		}
		{
			UidElement e = new UidElement(); // sop class
			e.setTag("0008,0016");
			e.setValueString( sopClassUid);
			e.setByteOrder(dicomObject.getTransferSyntaxCode());
			dicomObject.insertElementSorted(e);
		}
		{
			UidElement e = new UidElement(); // sop instance
			e.setTag("0008,0018");
			e.setValueString( sopInstanceUid);
			e.setByteOrder(dicomObject.getTransferSyntaxCode());
			dicomObject.insertElementSorted(e);
		}
		{
			DateValue e = new DateValue();
			e.setTag("0008,0020");
			e.setValueString( studyDate);
			e.setByteOrder(dicomObject.getTransferSyntaxCode());
			dicomObject.insertElementSorted(e);
		}
		{
			DateValue e = new DateValue();
			e.setTag("0008,0021");
			e.setValueString( seriesDate);
			e.setByteOrder(dicomObject.getTransferSyntaxCode());
			dicomObject.insertElementSorted(e);
		}
		{
			DateValue e = new DateValue();
			e.setTag("0008,0023");
			e.setValueString( contentDate);
			e.setByteOrder(dicomObject.getTransferSyntaxCode());
			dicomObject.insertElementSorted(e);
		}
		{
			TimeElement e = new TimeElement();
			e.setTag("0008,0030");
			e.setValueString( studyTime);
			e.setByteOrder(dicomObject.getTransferSyntaxCode());
			dicomObject.insertElementSorted(e);
		}
		{
			TimeElement e = new TimeElement();
			e.setTag("0008,0033");
			e.setValueString( contentTime);
			e.setByteOrder(dicomObject.getTransferSyntaxCode());
			dicomObject.insertElementSorted(e);
		}
		{
			ShortStringElement e = new ShortStringElement();
			e.setTag("0008,0050");
			e.setSpecificCharset( specificCharacterSet);
			e.setByteOrder(dicomObject.getTransferSyntaxCode());
			e.setValueString( accessionNumber);
			dicomObject.insertElementSorted(e);
		}
		{
			CodeStringValue e = new CodeStringValue();
			e.setTag("0008,0060");
			e.setByteOrder(dicomObject.getTransferSyntaxCode());
			e.setValueString( modality);
			dicomObject.insertElementSorted(e);
		}
		{
			CodeStringValue e = new CodeStringValue(); // Secondary capture image, also known as conversion type
			e.setTag("0008,0064");
			e.setByteOrder(dicomObject.getTransferSyntaxCode());
			e.setValueString( conversionType);
			dicomObject.insertElementSorted(e);
		}
		{
			LongStringValue e = new LongStringValue();
			e.setTag("0008,0070");
			e.setSpecificCharset( specificCharacterSet);
			e.setValueString( manufacturer);
			e.setByteOrder(dicomObject.getTransferSyntaxCode());
			dicomObject.insertElementSorted(e);
		}
		{
			LongStringValue e = new LongStringValue();
			e.setTag("0008,0080");
			e.setSpecificCharset( specificCharacterSet);
			e.setValueString( institutionName);
			e.setByteOrder(dicomObject.getTransferSyntaxCode());
			dicomObject.insertElementSorted(e);
		}
		{
			PersonNameValue e = new PersonNameValue();
			e.setTag("0008,0090");
			e.setSpecificCharset( specificCharacterSet);
			e.setValueString( referringPhysicianName);
			e.setByteOrder(dicomObject.getTransferSyntaxCode());
			dicomObject.insertElementSorted(e);
		}
		{
			LongStringValue e = new LongStringValue();
			e.setTag("0008,1030");
			e.setSpecificCharset( specificCharacterSet);
			e.setValueString( studyDescription);
			e.setByteOrder(dicomObject.getTransferSyntaxCode());
			dicomObject.insertElementSorted(e);
		}
		{
			LongStringValue e = new LongStringValue();
			e.setTag("0008,103E");
			e.setSpecificCharset( specificCharacterSet);
			e.setValueString( seriesDescription);
			e.setByteOrder(dicomObject.getTransferSyntaxCode());
			dicomObject.insertElementSorted(e);
		}
		{
			// Written as an empty sequence with zero value length.
			SequenceElement seq = new SequenceElement();
			seq.setTag("0008,2218");
			seq.setValueLength(0);
			seq.setByteOrder(dicomObject.getTransferSyntaxCode());
			dicomObject.insertElementSorted(seq);
		}
		{
			PersonNameValue e = new PersonNameValue();
			e.setTag("0010,0010");
			e.setSpecificCharset( specificCharacterSet);
			e.setValueString( patientName);
			e.setByteOrder(dicomObject.getTransferSyntaxCode());
			dicomObject.insertElementSorted(e);
		}
		{
			LongStringValue e = new LongStringValue();
			e.setTag("0010,0020");
			e.setSpecificCharset( specificCharacterSet);
			e.setValueString( patientId);
			e.setByteOrder(dicomObject.getTransferSyntaxCode());
			dicomObject.insertElementSorted(e);
		}
		// Skipped when null or empty, so the element appears only when loadFrom or a subclass
		// supplied a value.
		if ( patientIdIssuer != null && ! patientIdIssuer.isEmpty()) {
			LongStringValue e = new LongStringValue();
			e.setTag("0010,0021");
			e.setSpecificCharset( specificCharacterSet);
			e.setValueString( patientIdIssuer);
			e.setByteOrder(dicomObject.getTransferSyntaxCode());
			dicomObject.insertElementSorted(e);
		}
		{
			DateValue e = new DateValue();
			e.setTag("0010,0030");
			e.setValueString( patientBirthDate);
			e.setByteOrder(dicomObject.getTransferSyntaxCode());
			dicomObject.insertElementSorted(e);
		}
		{
			CodeStringValue e = new CodeStringValue();
			e.setTag("0010,0040");
			e.setValueString(patientSex);
			e.setByteOrder(dicomObject.getTransferSyntaxCode());
			dicomObject.insertElementSorted(e);
		}
		{
			UidElement e = new UidElement();
			e.setTag("0020,000D");
			e.setValueString( studyInstanceUid);
			e.setByteOrder(dicomObject.getTransferSyntaxCode());
			dicomObject.insertElementSorted(e);
		}
		{
			UidElement e = new UidElement();
			e.setTag("0020,000E");
			e.setValueString( seriesInstanceUid);
			e.setByteOrder(dicomObject.getTransferSyntaxCode());
			dicomObject.insertElementSorted(e);
		}
		{
			ShortStringElement e = new ShortStringElement();
			e.setTag("0020,0010");
			e.setSpecificCharset( specificCharacterSet);
			e.setValueString( studyId);
			e.setByteOrder(dicomObject.getTransferSyntaxCode());
			dicomObject.insertElementSorted(e);
		}
		{
			IntegerStringValue e = new IntegerStringValue(); // Series Number
			e.setTag("0020,0011");
			e.setValueString( seriesNumber);
			e.setByteOrder(dicomObject.getTransferSyntaxCode());
			dicomObject.insertElementSorted(e);
		}
		{
			IntegerStringValue e = new IntegerStringValue(); // Instance Number (image number)
			e.setTag("0020,0013");
			e.setValueString( instanceNumber);
			e.setByteOrder(dicomObject.getTransferSyntaxCode());
			dicomObject.insertElementSorted(e);
		}
		{
			CodeStringValue e = new CodeStringValue();
			e.setTag("0020,0020");
			e.setValueString( patientOrientation);
			e.setByteOrder(dicomObject.getTransferSyntaxCode());
			dicomObject.insertElementSorted(e);
		}
		{
			UnsignedShortElement e = new UnsignedShortElement();
			e.setTag("0028,0002");
			e.setValues(new int [] { samplesPerPixel});
			e.setByteOrder(dicomObject.getTransferSyntaxCode());
			dicomObject.insertElementSorted(e);
		}
		{
			CodeStringValue e = new CodeStringValue();
			e.setTag("0028,0004");
			e.setValueString( photometricInterpretation);
			e.setByteOrder(dicomObject.getTransferSyntaxCode());
			dicomObject.insertElementSorted(e);
		}
		{
			UnsignedShortElement e = new UnsignedShortElement();
			e.setTag("0028,0010");
			e.setValues(new int [] { rows });
			e.setByteOrder(dicomObject.getTransferSyntaxCode());
			dicomObject.insertElementSorted(e);
		}
		{
			UnsignedShortElement e = new UnsignedShortElement();
			e.setTag("0028,0011");
			e.setValues(new int [] { columns });
			e.setByteOrder(dicomObject.getTransferSyntaxCode());
			dicomObject.insertElementSorted(e);
		}
		{
			UnsignedShortElement e = new UnsignedShortElement();
			e.setTag("0028,0100");
			e.setValues(new int [] { bitsAllocated });
			e.setByteOrder(dicomObject.getTransferSyntaxCode());
			dicomObject.insertElementSorted(e);
		}
		{
			UnsignedShortElement e = new UnsignedShortElement();
			e.setTag("0028,0101");
			e.setValues(new int [] { bitsStored });
			e.setByteOrder(dicomObject.getTransferSyntaxCode());
			dicomObject.insertElementSorted(e);
		}
		{
			UnsignedShortElement e = new UnsignedShortElement();
			e.setTag("0028,0102");
			e.setValues(new int [] { highBit });
			e.setByteOrder(dicomObject.getTransferSyntaxCode());
			dicomObject.insertElementSorted(e);
		}
		{
			UnsignedShortElement e = new UnsignedShortElement();
			e.setTag("0028,0103");
			e.setValues(new int [] { pixelRepresentation });
			e.setByteOrder(dicomObject.getTransferSyntaxCode());
			dicomObject.insertElementSorted(e);
		}
		// Present only for multi-sample images, that is after the RGB branches of loadImageData;
		// gray output omits it.
		if ( samplesPerPixel > 1) {
			UnsignedShortElement e = new UnsignedShortElement();
			e.setTag("0028,0006");
			e.setValues(new int [] { planarConfiguration });
			e.setByteOrder(dicomObject.getTransferSyntaxCode());
			dicomObject.insertElementSorted(e);
		}
		{
			CodeStringValue e = new CodeStringValue(); // "Burned in annoatation"
			e.setTag("0028,0301");
			e.setValueString( burnedInAnnotation);
			e.setByteOrder(dicomObject.getTransferSyntaxCode());
			dicomObject.insertElementSorted(e);
		}
		{
			// String concatenation of a double always yields a decimal point, so 128 is written as
			// "128.0".
			DecimalStringValue e = new DecimalStringValue(); // "Window center"
			e.setTag("0028,1050");
			e.setValueString( "" + windowCenter);
			e.setByteOrder(dicomObject.getTransferSyntaxCode());
			dicomObject.insertElementSorted(e);
		}
		{
			DecimalStringValue e = new DecimalStringValue(); // "Window Width"
			e.setTag("0028,1051");
			e.setValueString( "" + windowWidth);
			e.setByteOrder(dicomObject.getTransferSyntaxCode());
			dicomObject.insertElementSorted(e);
		}
		{
			DecimalStringValue e = new DecimalStringValue(); // "Rescale Intercept"
			e.setTag("0028,1052");
			e.setValueString( "" + rescaleIntercept);
			e.setByteOrder(dicomObject.getTransferSyntaxCode());
			dicomObject.insertElementSorted(e);
		}
		{
			DecimalStringValue e = new DecimalStringValue(); // "Rescale Slope"
			e.setTag("0028,1053");
			e.setValueString( "" + rescaleSlope);
			e.setByteOrder(dicomObject.getTransferSyntaxCode());
			dicomObject.insertElementSorted(e);
		}
		{
			LongStringValue e = new LongStringValue(); // "Rescale Type"
			e.setTag("0028,1054");
			e.setSpecificCharset( specificCharacterSet);
			e.setValueString( rescaleType);
			e.setByteOrder(dicomObject.getTransferSyntaxCode());
			dicomObject.insertElementSorted(e);
		}
		{
			CodeStringValue e = new CodeStringValue(); // "Lossy Image Compression"
			e.setTag("0028,2110");
			e.setValueString( lossyCompression);
			e.setByteOrder(dicomObject.getTransferSyntaxCode());
			dicomObject.insertElementSorted(e);
		}
		{
			CodeStringValue e = new CodeStringValue(); // "Lossy Image Compression Method"
			e.setTag("0028,2114");
			e.setValueString( lossyCompressionMethod);
			e.setByteOrder(dicomObject.getTransferSyntaxCode());
			dicomObject.insertElementSorted(e);
		}
		{
			CodeStringValue e = new CodeStringValue(); // "Presentation LUT shape"
			e.setTag("2050,0020");
			e.setValueString( presentationLutShape);
			e.setByteOrder(dicomObject.getTransferSyntaxCode());
			dicomObject.insertElementSorted(e);
		}
		{
			// Bytes given through setPixelData are written the same way, with no check against
			// rows, columns or samples.
			OtherByteElement e = new OtherByteElement();
			e.setTag("7FE0,0010");
			// pixelData is written as loaded. It is null if loadImageData never ran.
			e.setValue(pixelData, false);
			e.setByteOrder(dicomObject.getTransferSyntaxCode());
			dicomObject.insertElementSorted(e);
		}
	}

	public String getInstanceNumber() {
		return instanceNumber;
	}

	public String getStudyDate() {
		return studyDate;
	}

	public String getStudyTime() {
		return studyTime;
	}

	public String getStudyDescription() {
		return studyDescription;
	}

	public String getAccessionNumber() {
		return accessionNumber;
	}

	public String getInstitutionName() {
		return institutionName;
	}

	public String getReferringPhysicianName() {
		return referringPhysicianName;
	}

	public String getPatientName() {
		return patientName;
	}

	public String getPatientId() {
		return patientId;
	}

	public String getPatientBirthDate() {
		return patientBirthDate;
	}

	public String getPatientSex() {
		return patientSex;
	}

	public String getStudyInstanceUid() {
		return studyInstanceUid;
	}

	public String getSeriesInstanceUid() {
		return seriesInstanceUid;
	}

	public String getStudyId() {
		return studyId;
	}

	public String getSeriesNumber() {
		return seriesNumber;
	}

	public String getSeriesDescription() {
		return seriesDescription;
	}

	public String getAnnotation() {
		return annotation;
	}

	public BufferedImage getSourceImage() {
		return sourceImage;
	}

	public BufferedImage getImage() {
		return image;
	}

	/**
	 * Setters store values as given, without format or null checks; writeTo later writes them
	 * unchanged.
	 */
	public void setInstanceNumber(String instanceNumber) {
		this.instanceNumber = instanceNumber;
	}

	public void setStudyDate(String studyDate) {
		this.studyDate = studyDate;
	}

	public void setStudyTime(String studyTime) {
		this.studyTime = studyTime;
	}

	public void setStudyDescription(String studyDescription) {
		this.studyDescription = studyDescription;
	}

	public void setAccessionNumber(String accessionNumber) {
		this.accessionNumber = accessionNumber;
	}

	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	public void setInstitutionName(String institutionName) {
		this.institutionName = institutionName;
	}

	public void setReferringPhysicianName(String referringPhysicianName) {
		this.referringPhysicianName = referringPhysicianName;
	}

	public void setPatientName(String patientName) {
		this.patientName = patientName;
	}

	public void setPatientId(String patientId) {
		this.patientId = patientId;
	}

	public void setPatientBirthDate(String patientBirthDate) {
		this.patientBirthDate = patientBirthDate;
	}
	
	public void setPatientSex(String value) {
		this.patientSex = value;
	}

	public void setStudyInstanceUid(String value) {
		this.studyInstanceUid = value;
	}

	public void setSeriesInstanceUid(String value) {
		this.seriesInstanceUid = value;
	}
	
	public void setStudyId(String value) {
		this.studyId = value;
	}
	
	public void setSeriesNumber(String value) {
		this.seriesNumber = value;
	}

	public void setSeriesDescription(String value) {
		this.seriesDescription = value;
	}

	/**
	 * Replaced by the next loadImageData call that has a non-null image.
	 */
	public void setPixelData(byte[] pixelData) {
		this.pixelData = pixelData;
	}

	public void setAnnotation(String annotation) {
		this.annotation = annotation;
	}

	public void setSourceImage(BufferedImage sourceImage) {
		this.sourceImage = sourceImage;
	}

	/**
	 * Only stores the image; loadImageData must run afterwards for pixelData and the layout fields
	 * to follow it.
	 */
	public void setImage(BufferedImage image) {
		this.image = image;
	}
}
