/*
 * Builds and reads DICOM datasets that carry a PDF document, as the dicom object types used below.
 * A caller typically constructs an instance, which gets fresh SOP instance and series UIDs. It
 * then calls loadFromDataset to copy patient and study data from an existing dataset or create
 * defaults, loadPdfFile to read the PDF bytes from filePath, setNowDateTime for series and content
 * timestamps, and finally writeToDataset to emit every field as a tagged element. extractPdfFile
 * goes the other way, writing the embedded bytes of a stored dataset back out to a temporary PDF
 * file. All data passes between these steps through the protected string fields and the
 * pdfBytes/pdfLength pair.
 */
package app.viewer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

/** Class to store Encapsulated PDF information */
public class EncapsulatedPdf extends MessageService{
  /* Specific character set written to the dataset */
  protected String characterSet = "ISO_IR 192";
  
  //General Information
  protected String contentDate = "";
  /**
   * Empty until setNowDateTime fills it together with contentDate; writeToDataset writes both as
   * tags 0008,0012 and 0008,0013 whether or not they were set.
   */
  protected String contentTime = "";
  protected String implementationUid = "";
  /**
   * Stays "1" unless loadFromDataset finds an existing PDF series to join, in which case it
   * becomes one more than the highest instance number found there.
   */
  protected String instanceNumber = "1";
  protected String patientOrientation = "";
  
  //study&series info
  protected String acquisitionDate = "";
  protected String acquisitionTime = "";
  protected String studyDate = "";
  protected String studyTime = "";
  protected String studyDescription = "";
  protected String accessionNumber = "";
  
  //other info
  protected String modality = "OT";
  /**
   * Only a default: loadFromDataset overwrites it with the manufacturer value of the source
   * dataset when one is given.
   */
  protected String manufacturer = "Acmeview";
  protected String institutionName = "";
  protected String referringPhysicianName = "";
  
  //patient info
  protected String patientName = "";
  protected String patientId = "";
  protected String patientIdIssuer = "";
  protected String patientBirthDate = "";
  protected String patientSex = "";
  
  //uids
  protected String studyUid = "";
  /**
   * Generated per instance in the constructor and replaced only when loadFromDataset joins the
   * series of a dataset that already carries this SOP class and modality "OT".
   */
  protected String seriesUid = "";
  protected String studyId = "";
  protected String seriesDate = "";
  protected String seriesTime = "";
  protected String seriesNumber = "";
  protected String seriesDescription = "";
  /**
   * Written unchanged to tag 0008,0064; no shown method changes this field or burnedInAnnotation
   * below.
   */
  protected String conversionType = "SD";
  protected String burnedInAnnotation = "NO";
  protected String documentTitle = "";
  
  //pdf
  protected byte[] pdfBytes = null;
  /**
   * True byte count of the PDF, which can be one less than pdfBytes.length because loadPdfFile
   * pads the buffer to an even size; writeToDataset writes it to 0042,0015 only when it is above
   * zero.
   */
  protected long pdfLength = 0;
  
  //Private Data
  private String reportType = "report";
  /**
   * No shown method assigns this field, so writeToDataset writes it to private tag 0009,FF02 as an
   * empty value.
   */
  private String privateNote = "";
  /**
   * Must be set through setFilePath before loadPdfFile, which reads the PDF from this path.
   */
  protected String filePath = "";
  
  
  /** Contructor */
  public EncapsulatedPdf() {
    // serviceKey is later written as the SOP instance UID (0008,0018) and title as the SOP class
    // UID (0008,0016), so each new instance gets a distinct instance UID.
    this.serviceKey = UidElement.generateUid();
    this.title = "1.2.840.10008.5.1.4.1.1.104.1";
    
    this.seriesUid = UidElement.generateUid();
    // Kept in a field, but writeToDataset reads the implementation class UID from
    // ImplementationIdentity again instead of using this value.
    this.implementationUid = ImplementationIdentity.getInstance().getImplementationClassUid();
  }//constructor
  
  
  /** Saves the embedded pdf to a temporary file and returns it */
  public File extractPdfFile(DicomObject dataset) throws FileNotFoundException, IOException {
    // The cast assumes the element stored under 0042,0011 is an OtherByteElement; any other
    // element type at that tag raises ClassCastException.
    OtherByteElement pixelElement = (OtherByteElement)dataset.getElement("0042,0011");
    if(pixelElement!=null) {
      byte[] values = pixelElement.getValueBytes(false);
      if(values!=null && values.length>0) {
        // The temp file name is built from the configured base directory plus the dataset's SOP
        // instance UID, so re-extracting the same instance overwrites the same file.
        String basePath = ImplementationIdentity.getInstance().getCustomProperty();
        String tempPath = basePath + "/PdfFile_" + dataset.getSopInstanceUidCached() +".tmp.pdf";
        File file = new File(tempPath);
        // Both sides are canonicalised so that a UID containing path separators or ".." segments,
        // which would put the file anywhere but directly inside the base directory, is rejected
        // with an IOException before anything is written.
        File baseDir = new File(basePath + "/").getCanonicalFile();
        if(!baseDir.equals(file.getCanonicalFile().getParentFile())) {
          throw new IOException("Invalid SOP Instance UID for pdf file name");
        }//if
        // Creates the base directory on first use; the result of mkdirs is not checked, so a
        // failure only shows up when the FileOutputStream is opened.
        File parent = file.getParentFile();
        if(parent.exists()==false) {
          parent.mkdirs();
        }//if
        
        //use the stored pdf length if present
        int pdfLength = values.length;
        UnsignedLongElement lengthElement = (UnsignedLongElement)dataset.getElement("0042,0015");
        if(lengthElement!=null && lengthElement.getValues()!=null && lengthElement.getValues().length>0) {
          // The unsigned long is narrowed to int, and it is used as the write length without being
          // compared to values.length.
          pdfLength = (int)lengthElement.getValues()[0];
        }//if
        
        FileOutputStream out = new FileOutputStream(file);
        out.write(values, 0, pdfLength);
        out.close();
        return file;
      }//if
    }//if
    // Returned when the dataset has no 0042,0011 element or its value is empty, so callers must
    // handle a null file.
    return null;
  }//extractPdfFile
  
  
  /** Method to populate basic data from dicom image */
  public void loadFromDataset(DicomObject dataset) {
    // Without a source dataset, only study date/time, study UID and patient id get defaults;
    // series number stays "" and instance number stays at its current value.
    if(dataset==null) {
      //create default
      Calendar calendar = GregorianCalendar.getInstance();
      // Builds an eight-digit date as year (4 digits), month and day (2 digits each);
      // Calendar.MONTH is zero-based, hence the +1, so January becomes "01".
      String date = "" + FormatUtil.formatDecimal(calendar.get(Calendar.YEAR), 4);
      date += "" + FormatUtil.formatDecimal(calendar.get(Calendar.MONTH) + 1, 2);
      date += "" + FormatUtil.formatDecimal(calendar.get(Calendar.DAY_OF_MONTH), 2);
      // Time is six digits in 24-hour form, e.g. 9:05:07 in the afternoon gives "210507" built
      // from HOUR_OF_DAY, MINUTE and SECOND.
      String time = "" + FormatUtil.formatDecimal(calendar.get(Calendar.HOUR_OF_DAY), 2);
      time += "" + FormatUtil.formatDecimal(calendar.get(Calendar.MINUTE), 2);
      time += "" + FormatUtil.formatDecimal(calendar.get(Calendar.SECOND), 2);
      
      this.studyDate = date;
      this.studyTime = time;
      // A new study UID and a generated patient id are used so the document does not share
      // identifiers with any existing study.
      this.studyUid = UidElement.generateUid();
      this.patientId = StringUtils.nextUniqueId();
      return;
    }//if
    
    //data
    this.studyDate = dataset.getStudyDateCached();
    this.studyTime = dataset.getStudyTimeCached();
    this.studyDescription = dataset.getStudyDescriptionCached();
    this.accessionNumber = dataset.getAccessionNumberCached();
    this.manufacturer = dataset.getManufacturerRaw();
    this.institutionName = dataset.getInstitutionNameRaw();
    this.referringPhysicianName = dataset.getReferringPhysicianCached();
    
    //patient
    this.patientName = dataset.getPatientNameCached();
    this.patientId = dataset.getPatientIdCached();
    // The issuer field is filled from the dataset's patient comments value; writeToDataset emits
    // it as 0010,0021 only when it ends up non-empty.
    this.patientIdIssuer = dataset.getPatientCommentsCached();
    this.patientBirthDate = dataset.getPatientBirthCached();
    this.patientSex = dataset.getPatientSexCached();
    //uids
    this.studyUid = dataset.getStudyUidCached();
    this.studyId = dataset.getStudyIdCached();
    
    //retrieve current series to check instance number
    Series currentSeries = null;
    Study currentStudy = null;
    // Series and study are taken from the first file item only; both stay null when the dataset
    // has no file items or that item has no series, which disables the numbering searches below.
    if(dataset.getFileItems().isEmpty()==false) {
      DicomImage dicomImage = dataset.getFileItem(0);
      if(dicomImage!=null) {
        currentSeries = dicomImage.getSeries();
        if(currentSeries!=null) {
          currentStudy = currentSeries.getStudy();
        }//if
      }//if
    }//if
    
    //if the dataset is already an encapsulated pdf, add this one to its series
    if(dataset.getSopClassUidCached().equals("1.2.840.10008.5.1.4.1.1.104.1") && dataset.getModalityCached().equals("OT")) {
      this.seriesUid = dataset.getSeriesUidCached();
      this.seriesDate = dataset.getSeriesDateSimple();
      this.seriesTime = dataset.getSeriesTimeSimple2();
      this.seriesNumber = dataset.getSeriesNumberCached();
      this.seriesDescription = dataset.getSeriesDescriptionCached();
      
      //now calculate instance number trying to find max instance number in current series
      int maxInstance = 1;
      if(currentSeries!=null) {
        Vector dicomImages = currentSeries.getImages();
        for(int i=0; i<dicomImages.size(); i++) {
          try{
            maxInstance = Math.max(maxInstance, Integer.parseInt(((DicomImage)dicomImages.get(i)).getDataset().getInstanceNumberText()));
          }catch(Throwable ex) {
            ex.printStackTrace();
          }//catch
        }//for i
      }//if
      
      this.instanceNumber = "" + (maxInstance+1);
    }else {
      //find a series number, starting at 30000, not yet used in the study
      int maxSeriesNumber = 30000;
      if(currentStudy!=null) {
        boolean match = true;
        while(match) {
          match = false;
          ArrayList serieses = currentStudy.getSeriesList();
          for(int i=0; i<serieses.size(); i++) {
            Series currentSer = (Series)serieses.get(i);
            String curValue = currentSer.getStudyTime();
            try{
              if(Integer.parseInt(curValue) == maxSeriesNumber) {
                maxSeriesNumber++;
                match = true;
                break;
              }//if
            }catch(Exception ex) {
              ex.printStackTrace();
            }//catch
          }//for i
        }//while match
      }//if
      this.seriesNumber = "" + maxSeriesNumber;
      // A document placed in a newly numbered series is always its first instance.
      this.instanceNumber = "1";
    }//if-else
  }//loadFromDataset
  
  
  /** Loads the pdf bytes from the current selected pdf file */
  public void loadPdfFile() throws IllegalArgumentException, FileNotFoundException, IOException {
    // Requires an existing file whose name ends in ".pdf" in any letter case; anything else,
    // including an empty filePath, raises IllegalArgumentException.
    File file = new File(filePath);
    if(file.exists() && file.getName().toLowerCase().endsWith(".pdf")) {
      //load values
      int length = (int)file.length();
      setPdfLength(length);
      int bufferLength = length;
      // Odd sizes get one extra zero byte, e.g. 1001 bytes become a 1002-byte buffer, while
      // pdfLength keeps 1001 for tag 0042,0015.
      if(bufferLength%2!=0) {
        //this is a tag so must be aligned to 2 bytes
        bufferLength++;
      }//if
      
      this.setPdfBytes( new byte[bufferLength] );
      int offset = 0;
      FileInputStream inStream = new FileInputStream(file);
      int readLen;
      // Each read asks for at most 32 KB and never more than length-offset, so the padding byte is
      // never overwritten.
      int maxReadLen = 1024*32; //read 32K each time
      // The loop ends when read returns -1 at end of file, or returns 0 once offset reaches length
      // and the requested count drops to 0.
      while( (readLen=inStream.read(this.pdfBytes, offset, Math.min(maxReadLen, (length-offset))))>0) {
        offset += readLen;
      }//while
      inStream.close();
    }else{
      throw new IllegalArgumentException("The provided file is not a valid PDF file (" + file.getAbsolutePath() + ")");
    }//if-else
  }//loadPdfFile
  
  
  /** Sets series and content date and time to now */
  public void setNowDateTime() {
    // Series and content timestamps share one Calendar reading in the same eight-digit date and
    // six-digit time format that loadFromDataset uses; study date and time are left as they are.
    Calendar calendar = GregorianCalendar.getInstance();
    
    //create date
    String date = "" + FormatUtil.formatDecimal(calendar.get(Calendar.YEAR), 4);
    date += "" + FormatUtil.formatDecimal(calendar.get(Calendar.MONTH) + 1, 2);
    date += "" + FormatUtil.formatDecimal(calendar.get(Calendar.DAY_OF_MONTH), 2);
    //now create time
    String time = "" + FormatUtil.formatDecimal(calendar.get(Calendar.HOUR_OF_DAY), 2);
    time += "" + FormatUtil.formatDecimal(calendar.get(Calendar.MINUTE), 2);
    time += "" + FormatUtil.formatDecimal(calendar.get(Calendar.SECOND), 2);
		
		//store
		this.seriesDate = date;
		this.seriesTime = time;
		this.contentDate = date;
		this.contentTime = time;
	}//setNowDateTime
	
	
  /** Saves current state to dicom object */
  public void writeToDataset(DicomObject dataset) {
    // Set first because every element below takes its byte order from getTransferSyntaxCode(), so
    // changing this value later would leave the elements out of step.
    dataset.setTransferSyntaxCode(1);
    //set number of frames
    dataset.setNumberOfFrames(1);
    
    //specific character set
    CodeStringValue charsetElement = new CodeStringValue();
    charsetElement.setTag("0008,0005"); //set character set
    charsetElement.setValueString(this.characterSet);
    charsetElement.setByteOrder(dataset.getTransferSyntaxCode());
    // The character set element is filled from characterSet, the same value given to each text
    // element below through setSpecificCharset.
    dataset.insertElementSorted(charsetElement);
		
		DateValue instanceDate = new DateValue();
		instanceDate.setTag("0008,0012");
		instanceDate.setValueString(this.contentDate);
		instanceDate.setByteOrder(dataset.getTransferSyntaxCode());
		dataset.insertElementSorted(instanceDate);
		
		TimeElement instanceTime = new TimeElement();
		instanceTime.setTag("0008,0013");
		instanceTime.setValueString(this.contentTime);
		instanceTime.setByteOrder(dataset.getTransferSyntaxCode());
		dataset.insertElementSorted(instanceTime);
		
		UidElement implClassUid = new UidElement();
		implClassUid.setTag("0008,0014");
		// Reads the implementation class UID from ImplementationIdentity at write time, not from
		// the implementationUid field.
		implClassUid.setValueString(ImplementationIdentity.getInstance().getImplementationClassUid());
		implClassUid.setByteOrder(dataset.getTransferSyntaxCode());
		dataset.insertElementSorted(implClassUid);
		
		//sop class uid
		UidElement sopClassUid = new UidElement();
		sopClassUid.setTag("0008,0016");
		// title holds the SOP class UID assigned in the constructor.
		sopClassUid.setValueString(this.title);
		sopClassUid.setByteOrder(dataset.getTransferSyntaxCode());
		dataset.insertElementSorted(sopClassUid);
		
		//sop instance uid
		UidElement sopInstanceUid = new UidElement();
		sopInstanceUid.setTag("0008,0018");
		// serviceKey is the per-instance UID from the constructor, so writing the same object
		// twice produces two datasets with the same instance UID.
		sopInstanceUid.setValueString(this.serviceKey);
		sopInstanceUid.setByteOrder(dataset.getTransferSyntaxCode());
		dataset.insertElementSorted(sopInstanceUid);
		
		//study date
		DateValue studyDateElement = new DateValue();
		studyDateElement.setTag("0008,0020"); //set Study date
		studyDateElement.setValueString(this.studyDate);
		studyDateElement.setByteOrder(dataset.getTransferSyntaxCode());
		dataset.insertElementSorted(studyDateElement);
		
		//series date
		DateValue seriesDateElement = new DateValue();
		seriesDateElement.setTag("0008,0021"); //set Series date
		seriesDateElement.setValueString(this.seriesDate);
		seriesDateElement.setByteOrder(dataset.getTransferSyntaxCode());
		dataset.insertElementSorted(seriesDateElement);
		
		//Acquisition date
		DateValue acquisitionDate = new DateValue();
		acquisitionDate.setTag("0008,0023"); //set Acquisition date
		// acquisitionDate and acquisitionTime are never assigned by shown methods, so these two
		// tags are written empty.
		acquisitionDate.setValueString(this.acquisitionDate);
		acquisitionDate.setByteOrder(dataset.getTransferSyntaxCode());
		dataset.insertElementSorted(acquisitionDate);
		
		//Study time
		TimeElement studyTimeElement = new TimeElement();
		studyTimeElement.setTag("0008,0030"); //set Study time
		studyTimeElement.setValueString(this.studyTime);
		studyTimeElement.setByteOrder(dataset.getTransferSyntaxCode());
		dataset.insertElementSorted(studyTimeElement);
		
		//Acquisition time
		TimeElement acquisitionTime = new TimeElement();
		acquisitionTime.setTag("0008,0033"); //set Acquisition time
		acquisitionTime.setValueString(this.acquisitionTime);
		acquisitionTime.setByteOrder(dataset.getTransferSyntaxCode());
		dataset.insertElementSorted(acquisitionTime);
		
		//Set Accession number
		ShortStringElement accessionNumberElement = new ShortStringElement();
		accessionNumberElement.setTag("0008,0050"); //set accession number
		// Text elements get the specific character set so their strings are encoded the same way
		// as declared in 0008,0005.
		accessionNumberElement.setSpecificCharset(this.characterSet);
		accessionNumberElement.setByteOrder(dataset.getTransferSyntaxCode());
		accessionNumberElement.setValueString(this.accessionNumber);
		dataset.insertElementSorted(accessionNumberElement);
		
		//Modality
		CodeStringValue modalityElement = new CodeStringValue();
		modalityElement.setTag("0008,0060"); //Other
		modalityElement.setByteOrder(dataset.getTransferSyntaxCode());
		modalityElement.setValueString(this.modality);
		dataset.insertElementSorted(modalityElement);
		
		//Conversion Type
		CodeStringValue convTypeElement = new CodeStringValue();
		convTypeElement.setTag("0008,0064"); //SD
		convTypeElement.setByteOrder(dataset.getTransferSyntaxCode());
		convTypeElement.setValueString(this.conversionType);
		dataset.insertElementSorted(convTypeElement);
		
		//Set Manufacturer
		LongStringValue manufacturerElement = new LongStringValue();
		manufacturerElement.setTag("0008,0070");
		manufacturerElement.setSpecificCharset(this.characterSet);
		manufacturerElement.setValueString(manufacturer);
		manufacturerElement.setByteOrder(dataset.getTransferSyntaxCode());
		dataset.insertElementSorted(manufacturerElement);
		
		//Set Institution Name
		LongStringValue instNameElement = new LongStringValue();
		instNameElement.setTag("0008,0080");
		instNameElement.setSpecificCharset(this.characterSet);
		instNameElement.setValueString(institutionName);
		instNameElement.setByteOrder(dataset.getTransferSyntaxCode());
		dataset.insertElementSorted(instNameElement);
		
		//Set Referring Physician Name
		PersonNameValue referringPhysicianNameElement = new PersonNameValue();
		referringPhysicianNameElement.setTag("0008,0090");
		referringPhysicianNameElement.setSpecificCharset(this.characterSet);
		referringPhysicianNameElement.setValueString(referringPhysicianName);
		referringPhysicianNameElement.setByteOrder(dataset.getTransferSyntaxCode());
		dataset.insertElementSorted(referringPhysicianNameElement);
		
		//Set Study Description
		LongStringValue studyDescriptionElement = new LongStringValue();
		studyDescriptionElement.setTag("0008,1030");
		studyDescriptionElement.setSpecificCharset(this.characterSet);
		studyDescriptionElement.setValueString(this.studyDescription);
		studyDescriptionElement.setByteOrder(dataset.getTransferSyntaxCode());
		dataset.insertElementSorted(studyDescriptionElement);
		
    //Series Description
		LongStringValue seriesDescriptionElement = new LongStringValue();
		seriesDescriptionElement.setTag("0008,103E");
		seriesDescriptionElement.setSpecificCharset(this.characterSet);
		seriesDescriptionElement.setValueString(this.seriesDescription);
		seriesDescriptionElement.setByteOrder(dataset.getTransferSyntaxCode());
		dataset.insertElementSorted(seriesDescriptionElement);
		
		SequenceElement sequenceElement = new SequenceElement();
		sequenceElement.setTag("0008,2218");
		// Written as an empty sequence with value length 0 and no items.
		sequenceElement.setValueLength(0L);
		sequenceElement.setByteOrder(dataset.getTransferSyntaxCode());
		dataset.insertElementSorted(sequenceElement);
		
    //private tags
		LongStringValue privateGroupElement = new LongStringValue();
		// Private creator element for group 0009; the two private elements that follow are written
		// in the same group after it.
		privateGroupElement.setTag("0009,00FF");
		privateGroupElement.setSpecificCharset(this.characterSet);
		privateGroupElement.setValueString("Acmeview Ltd");
		privateGroupElement.setByteOrder(dataset.getTransferSyntaxCode());
		dataset.insertElementSorted(privateGroupElement);
		
		//private tag 0009,FF01
		ShortStringElement typeElement = new ShortStringElement();
		typeElement.setTag("0009,FF01");
		typeElement.setSpecificCharset(this.characterSet);
		// reportType defaults to "report" and can be changed only through setReportType.
		typeElement.setValueString(reportType);
		typeElement.setByteOrder(dataset.getTransferSyntaxCode());
		dataset.insertElementSorted(typeElement);
		
		//private tag 0009,FF02 is an empty tag
		PersonNameValue dicomPrivateNote = new PersonNameValue();
		dicomPrivateNote.setTag("0009,FF02");
		dicomPrivateNote.setSpecificCharset(this.characterSet);
		dicomPrivateNote.setValueString(privateNote);
		dicomPrivateNote.setByteOrder(dataset.getTransferSyntaxCode());
		dataset.insertElementSorted(dicomPrivateNote);
		
    //patient info
		PersonNameValue patientNameElement = new PersonNameValue();
		patientNameElement.setTag("0010,0010");
		patientNameElement.setSpecificCharset(this.characterSet);
		patientNameElement.setValueString(this.patientName);
		patientNameElement.setByteOrder(dataset.getTransferSyntaxCode());
		dataset.insertElementSorted(patientNameElement);
		
		LongStringValue patientIdElement = new LongStringValue();
		patientIdElement.setTag("0010,0020");
		patientIdElement.setSpecificCharset(this.characterSet);
		patientIdElement.setValueString(patientId);
		patientIdElement.setByteOrder(dataset.getTransferSyntaxCode());
		dataset.insertElementSorted(patientIdElement);
		
		// The issuer element is added only for a non-null, non-empty value, unlike the other
		// patient elements, which are written even when empty.
		if(this.patientIdIssuer!=null && !this.patientIdIssuer.isEmpty()){
			LongStringValue patientIdIssuer = new LongStringValue();
			patientIdIssuer.setTag("0010,0021");
			patientIdIssuer.setSpecificCharset(this.characterSet);
			patientIdIssuer.setValueString(this.patientIdIssuer);
			patientIdIssuer.setByteOrder(dataset.getTransferSyntaxCode());
			dataset.insertElementSorted(patientIdIssuer);
		}//if
		
		DateValue patientBirthDateElement = new DateValue();
		patientBirthDateElement.setTag("0010,0030");
		patientBirthDateElement.setValueString(this.patientBirthDate);
		patientBirthDateElement.setByteOrder(dataset.getTransferSyntaxCode());
		dataset.insertElementSorted(patientBirthDateElement);
		
    // Sex F M
		CodeStringValue patientSexElement = new CodeStringValue();
		patientSexElement.setTag("0010,0040");
		// patientSex is written unchecked as a code string; loadFromDataset copies it from the
		// source, and in the no-dataset case it stays "".
		patientSexElement.setValueString(this.patientSex);
		patientSexElement.setByteOrder(dataset.getTransferSyntaxCode());
		dataset.insertElementSorted(patientSexElement);
		
    //index info
		UidElement studyUidElement = new UidElement();
		studyUidElement.setTag("0020,000D"); //Study UID
		studyUidElement.setValueString(this.studyUid);
		studyUidElement.setByteOrder(dataset.getTransferSyntaxCode());
		dataset.insertElementSorted(studyUidElement);
		
		UidElement seriesUidElement = new UidElement();
		seriesUidElement.setTag("0020,000E"); //Series UID
		seriesUidElement.setValueString(this.seriesUid);
		seriesUidElement.setByteOrder(dataset.getTransferSyntaxCode());
		dataset.insertElementSorted(seriesUidElement);
		
		ShortStringElement studyIdElement = new ShortStringElement();
		studyIdElement.setTag("0020,0010"); //Study ID
		studyIdElement.setSpecificCharset(this.characterSet);
		studyIdElement.setValueString(this.studyId);
		studyIdElement.setByteOrder(dataset.getTransferSyntaxCode());
		dataset.insertElementSorted(studyIdElement);
		
		IntegerStringValue seriesNumberElement = new IntegerStringValue();
		seriesNumberElement.setTag("0020,0011");
		// seriesNumber is "" when loadFromDataset ran without a dataset and setSeriesNumber was
		// not called, so the element is written empty.
		seriesNumberElement.setValueString(this.seriesNumber);
		seriesNumberElement.setByteOrder(dataset.getTransferSyntaxCode());
		dataset.insertElementSorted(seriesNumberElement);
		
		IntegerStringValue instanceNumberElement = new IntegerStringValue();
		instanceNumberElement.setTag("0020,0013");
		instanceNumberElement.setValueString(this.instanceNumber);
		instanceNumberElement.setByteOrder(dataset.getTransferSyntaxCode());
		dataset.insertElementSorted(instanceNumberElement);
		
		CodeStringValue patientOrientationElement = new CodeStringValue();
		patientOrientationElement.setTag("0020,0020"); //patient orientation
		patientOrientationElement.setValueString(this.patientOrientation);
		patientOrientationElement.setByteOrder(dataset.getTransferSyntaxCode());
		dataset.insertElementSorted(patientOrientationElement);
		
		CodeStringValue burnedInAnnotationElement = new CodeStringValue();
		burnedInAnnotationElement.setTag("0028,0301"); //No for burned in annotation
		burnedInAnnotationElement.setValueString(this.burnedInAnnotation);
		burnedInAnnotationElement.setByteOrder(dataset.getTransferSyntaxCode());
		dataset.insertElementSorted(burnedInAnnotationElement);
		
		ShortTextElement documentTitleElement = new ShortTextElement();
		documentTitleElement.setTag("0042,0010");
		documentTitleElement.setByteOrder(dataset.getTransferSyntaxCode());
		documentTitleElement.setSpecificCharset(this.characterSet);
		documentTitleElement.setValueString(this.documentTitle);
		dataset.insertElementSorted(documentTitleElement);
		
		OtherByteElement encryptedAttribute = new OtherByteElement();
		encryptedAttribute.setTag("0042,0011");
		// Writes the whole buffer including any padding byte from loadPdfFile; the unpadded size
		// is carried separately in 0042,0015.
		encryptedAttribute.setValue(this.pdfBytes, false);
		encryptedAttribute.setByteOrder(dataset.getTransferSyntaxCode());
		dataset.insertElementSorted(encryptedAttribute);
		
		LongStringValue mimeTypeElement = new LongStringValue();
		mimeTypeElement.setTag("0042,0012");
		mimeTypeElement.setByteOrder(dataset.getTransferSyntaxCode());
		mimeTypeElement.setSpecificCharset(this.characterSet);
		mimeTypeElement.setValueString("application/pdf");
		dataset.insertElementSorted(mimeTypeElement);
		
		// With the default length of 0 the length element is omitted, and extractPdfFile then
		// falls back to the full stored value length.
		if(pdfLength>0) {
			UnsignedLongElement lengthElement = new UnsignedLongElement();
			lengthElement.setTag("0042,0015");
			lengthElement.setByteOrder(dataset.getTransferSyntaxCode());
			lengthElement.setSpecificCharset(this.characterSet);
			lengthElement.setValues( new long[]{pdfLength} );
			dataset.insertElementSorted(lengthElement);
    }//if
  }//writeToDataset


  /**
   * @return the instanceNumber
   */
  public String getInstanceNumber() {
    return instanceNumber;
  }

  /**
   * @return the studyDate
   */
  public String getStudyDate() {
    return studyDate;
  }

  /**
   * @return the studyTime
   */
  public String getStudyTime() {
    return studyTime;
  }

  /**
   * @return the studyDescription
   */
  public String getStudyDescription() {
    return studyDescription;
  }

  /**
   * @return the accessionNumber
   */
  public String getAccessionNumber() {
    return accessionNumber;
  }

  /**
   * @return the institutionName
   */
  public String getInstitutionName() {
    return institutionName;
  }

  /**
   * @return the referringPhysicianName
   */
  public String getReferringPhysicianName() {
    return referringPhysicianName;
  }

  /**
   * @return the patientName
   */
  public String getPatientName() {
    return patientName;
  }

  /**
   * @return the patientId
   */
  public String getPatientId() {
    return patientId;
  }

  /**
   * @return the patientBirthDate
   */
  public String getPatientBirthDate() {
    return patientBirthDate;
  }

  /**
   * @return the patientSex
   */
  public String getPatientSex() {
    return patientSex;
  }

  /**
   * @return the studyUid
   */
  public String getStudyUid() {
    return studyUid;
  }

  /**
   * @return the seriesUid
   */
  public String getSeriesUid() {
    return seriesUid;
  }

  /**
   * @return the studyId
   */
  public String getStudyId() {
    return studyId;
  }

  /**
   * @return the seriesNumber
   */
  public String getSeriesNumber() {
    return seriesNumber;
  }

  /**
   * @return the seriesDescription
   */
  public String getSeriesDescription() {
    return seriesDescription;
  }

  /**
   * @return the filePath
   */
  public String getFilePath() {
    return filePath;
  }

  /**
   * @param instanceNumber the instanceNumber to set
   */
  public void setInstanceNumber(String instanceNumber) {
    this.instanceNumber = instanceNumber;
  }

  /**
   * @param studyDate the studyDate to set
   */
  public void setStudyDate(String studyDate) {
    this.studyDate = studyDate;
  }

  /**
   * @param studyTime the studyTime to set
   */
  public void setStudyTime(String studyTime) {
    this.studyTime = studyTime;
  }

  /**
   * @param studyDescription the studyDescription to set
   */
  public void setStudyDescription(String studyDescription) {
    this.studyDescription = studyDescription;
  }

  /**
   * @param accessionNumber the accessionNumber to set
   */
  public void setAccessionNumber(String accessionNumber) {
    this.accessionNumber = accessionNumber;
  }

  /**
   * @param institutionName the institutionName to set
   */
  public void setInstitutionName(String institutionName) {
    this.institutionName = institutionName;
  }

  /**
   * @param referringPhysicianName the referringPhysicianName to set
   */
  public void setReferringPhysicianName(String referringPhysicianName) {
    this.referringPhysicianName = referringPhysicianName;
  }

  /**
   * @param patientName the patientName to set
   */
  public void setPatientName(String patientName) {
    this.patientName = patientName;
  }

  /**
   * @param patientId the patientId to set
   */
  public void setPatientId(String patientId) {
    this.patientId = patientId;
  }

  /**
   * @param patientBirthDate the patientBirthDate to set
   */
  public void setPatientBirthDate(String patientBirthDate) {
    this.patientBirthDate = patientBirthDate;
  }

  /**
   * @param patientSex the patientSex to set
   */
  public void setPatientSex(String patientSex) {
    this.patientSex = patientSex;
  }

  /**
   * @param studyUid the studyUid to set
   */
  public void setStudyUid(String studyUid) {
    this.studyUid = studyUid;
  }

  /**
   * @param seriesUid the seriesUid to set
   */
  public void setSeriesUid(String seriesUid) {
    this.seriesUid = seriesUid;
  }

  /**
   * @param studyId the studyId to set
   */
  public void setStudyId(String studyId) {
    this.studyId = studyId;
  }

  /**
   * @param seriesNumber the seriesNumber to set
   */
  public void setSeriesNumber(String seriesNumber) {
    this.seriesNumber = seriesNumber;
  }

  /**
   * @param seriesDescription the seriesDescription to set
   */
  public void setSeriesDescription(String seriesDescription) {
    this.seriesDescription = seriesDescription;
  }

  /**
   * @param pdfBytes the pdfBytes to set
   */
  public void setPdfBytes(byte[] pdfBytes) {
    // Callers setting bytes directly should set pdfLength to the unpadded byte count as well, as
    // loadPdfFile does, since writeToDataset writes both.
    this.pdfBytes = pdfBytes;
  }

  /**
   * @param pdfLength the pdfLength to set
   */
  public void setPdfLength(long pdfLength) {
    // Stored as long but written as the single value of an unsigned long element; extractPdfFile
    // later narrows it back to int.
    this.pdfLength = pdfLength;
  }

  /**
   * @param filePath the filePath to set
   */
  public void setFilePath(String filePath) {
    // Only read by loadPdfFile, so it must be set before that call to load a new PDF.
    this.filePath = filePath;
  }

  /**
   * @param reportType the reportType to set
   */
  public void setReportType(String reportType) {
    // Written to private tag 0009,FF01 by writeToDataset.
    this.reportType = reportType;
  }
}//EncapsulatedPdf
