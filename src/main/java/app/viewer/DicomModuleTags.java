package app.viewer;

import java.util.Hashtable;
import java.util.Vector;

public class DicomModuleTags 
{
	/**
	 * Maps a module name such as "PATIENT" to a Vector of tag strings; it is filled once in the
	 * static block and never changed afterwards.
	 */
	private static final Hashtable moduleTags = new Hashtable();
	
	static
	{
		// Tags are written as "gggg,eeee", a four-digit hex group and element joined by a comma,
		// with upper-case hex digits as in "0008,002A". A lookup must use the same form.
		Vector equipmentTags = new Vector();
		equipmentTags.addElement("0008,0070"); //Manufacturer
		equipmentTags.addElement("0008,0080"); //InstitutionName
		equipmentTags.addElement("0008,0081"); //InstitutionAddress
		equipmentTags.addElement("0008,1010"); //StationName
		equipmentTags.addElement("0008,1040"); //InstitutionalDepartmentName
		equipmentTags.addElement("0008,1090"); //ManufacturerModelName
		equipmentTags.addElement("0018,1000"); //DeviceSerialNumber
		equipmentTags.addElement("0018,1020"); //SoftWareVersion
		equipmentTags.addElement("0018,1050"); //SpatialResolution
		equipmentTags.addElement("0018,1200"); //DateOfLastCalibration
		equipmentTags.addElement("0018,1201"); //TimeOfLastCalibration
		equipmentTags.addElement("0028,0120"); //PixelPaddingValue
		// Module keys are upper-case with no spaces, so "GENERALIMAGE" is found and "General
		// Image" is not.
		moduleTags.put("EQUIPMENT", equipmentTags);

		Vector generalImageTags = new Vector();
		generalImageTags.addElement("0020,0013"); //InstanceNumber
		generalImageTags.addElement("0020,0020"); //PatientOrientation
		generalImageTags.addElement("0008,0023"); //ContentDate
		generalImageTags.addElement("0008,0033"); //ContentTime
		generalImageTags.addElement("0008,0008"); //ImageType
		generalImageTags.addElement("0020,0012"); //AcquisitionNumber
		generalImageTags.addElement("0008,0022"); //AcquisitionDate
		generalImageTags.addElement("0008,0032"); //AcquisitionTime
		// This is the only tag in this file with a hex letter in the element; a lower-case
		// spelling would not match it.
		generalImageTags.addElement("0008,002A"); //AcquisitionDateTime

		generalImageTags.addElement("0008,1140"); //ReferencedImageSequence
		generalImageTags.addElement("0008,1150"); //ReferenceSOPClassUID
		generalImageTags.addElement("0008,1155"); //ReferenceSOPInstanceUID
		generalImageTags.addElement("0008,1160"); //ReferencedFrameNumber
		generalImageTags.addElement("0008,2111"); //DerivationDescription
		generalImageTags.addElement("0008,2112"); //SourceImageSequence
		// "0008,1150", "0008,1155" and "0008,1160" are added a second time, so this Vector holds
		// duplicates and its size counts them twice.
		generalImageTags.addElement("0008,1150"); //ReferenceSOPClassUID
		generalImageTags.addElement("0008,1155"); //ReferenceSOPInstanceUID
		generalImageTags.addElement("0008,1160"); //ReferencedFrameNumber
		generalImageTags.addElement("0020,1002"); //ImagesInAcquisition
		generalImageTags.addElement("0020,4000"); //ImageComment
		generalImageTags.addElement("0028,0300"); //QuanlityControlImage
		generalImageTags.addElement("0028,0301"); //BurnedInAnnotation

		generalImageTags.addElement("0028,2110"); //LossyImageCompression
		generalImageTags.addElement("0028,2112"); //LossyImageCompressionRatio
		generalImageTags.addElement("0088,0200"); //IconImageSequence
		generalImageTags.addElement("2050,0020"); //PresentationLUTShape
		moduleTags.put("GENERALIMAGE", generalImageTags);

		Vector mrImageTags = new Vector();
		mrImageTags.addElement("0018,0080"); //Rcpeation Time
		mrImageTags.addElement("0018,0081"); //Echo Time
		mrImageTags.addElement("0018,0094"); //PercentPhaseFieldOfView
		moduleTags.put("MRIMAGE", mrImageTags);

		Vector imagePixelTags = new Vector();
		imagePixelTags.addElement("0028,0002"); //SamplePerPixel
		imagePixelTags.addElement("0028,0004"); //PhotometricInterpretation
		imagePixelTags.addElement("0028,0008"); //NumberOfFrames
		imagePixelTags.addElement("0028,0010"); //Rows
		imagePixelTags.addElement("0028,0011"); //Columns
		imagePixelTags.addElement("0028,0100"); //BitsAllocated
		imagePixelTags.addElement("0028,0101"); //BitsStored
		imagePixelTags.addElement("0028,0102"); //HighBit
		imagePixelTags.addElement("0028,0103"); //PixelRepresentation
		// The only tag in this file whose group has a letter, "7FE0"; it keeps the upper-case form
		// as well.
		imagePixelTags.addElement("7FE0,0010"); //PixelData
		imagePixelTags.addElement("0028,0006"); //PlanarConfiguration
		imagePixelTags.addElement("0028,0034"); //PixelAspectRatio
		imagePixelTags.addElement("0028,0106"); //Smallest Image Pixel Value
		imagePixelTags.addElement("0028,0107"); //Largest Image Pixel Value
		imagePixelTags.addElement("0028,1101"); //RedLookupTableDescriptor
		imagePixelTags.addElement("0028,1102"); //GreenLookupTableDescriptor
		imagePixelTags.addElement("0028,1103"); //BlueLookupTableDescriptor
		imagePixelTags.addElement("0028,1201"); //RedPaletteColorData
		imagePixelTags.addElement("0028,1202"); //GreenPaletteColorData
		imagePixelTags.addElement("0028,1203"); //BluePaletteColorData
		moduleTags.put("IMAGEPIXEL", imagePixelTags);

		Vector imagePlaneTags = new Vector();
		imagePlaneTags.addElement("0028,0030"); //PixelSpacing (ImageSpacing)
		imagePlaneTags.addElement("0020,0037"); //ImageOrientationPatient (ImageOrientation)
		imagePlaneTags.addElement("0020,0032"); //ImagePositionPane (ImagePosition)
		imagePlaneTags.addElement("0018,0050"); //Slice Thickness (SliceThickness)
		imagePlaneTags.addElement("0020,1041"); //SliceLocation
		moduleTags.put("IMAGEPLANE", imagePlaneTags);

		Vector metaInfoTags = new Vector();
		// Every tag in this module is in group "0002".
		metaInfoTags.addElement("0002,0000"); //MetaElementGroupLength
		metaInfoTags.addElement("0002,0001"); //FileMetaInfoVersion
		metaInfoTags.addElement("0002,0002"); //MediaStorageSOPClassUID
		metaInfoTags.addElement("0002,0003"); //MediaStorageSOPInstanceUID
		metaInfoTags.addElement("0002,0010"); //TransferSyntaxUID
		metaInfoTags.addElement("0002,0012"); //ImplementClassUID
		metaInfoTags.addElement("0002,0013"); //ImplmentClassVersionName
		metaInfoTags.addElement("0002,0016"); //SourceApplicationEntityTitle
		metaInfoTags.addElement("0002,0100"); //PrivateInformationCreatorUID
		metaInfoTags.addElement("0002,0102"); //PrivateInformation
		moduleTags.put("METAINFO", metaInfoTags);

		Vector patientTags = new Vector();
		patientTags.addElement("0010,0010"); //PatientName
		patientTags.addElement("0010,0020"); //PatientID
		patientTags.addElement("0010,0030"); //PatientBirthDate
		patientTags.addElement("0010,0040"); //PatientSex
		patientTags.addElement("0008,1120"); //ReferenceddPatientSequence
		// The two reference UID tags also appear in the image, series and study lists, so one tag
		// string can belong to more than one module.
		patientTags.addElement("0008,1150"); //ReferenceSOPClassUID
		patientTags.addElement("0008,1155"); //ReferenceSOPInstanceUID
		patientTags.addElement("0010,0032"); //PatientBirthTime
		patientTags.addElement("0010,1000"); //OtherPatientIDs
		patientTags.addElement("0010,1001"); //OtherPatientNames
		patientTags.addElement("0010,2160"); //EthicGroup
		patientTags.addElement("0010,21B0"); //AdditionalPatientHistory
		patientTags.addElement("0010,4000"); //PatientComments
		moduleTags.put("PATIENT", patientTags);

		Vector seriesTags = new Vector();
		seriesTags.addElement("0008,0060"); //Modality
		seriesTags.addElement("0020,000E"); //SeriesInstanceUID
		seriesTags.addElement("0020,0011"); //SeriesNumber
		seriesTags.addElement("0020,0060"); //Laterality
		seriesTags.addElement("0008,0021"); //SeriesDate
		seriesTags.addElement("0008,0031"); //SeriesTime
		seriesTags.addElement("0008,1050"); //PerformingPhysicianName
		seriesTags.addElement("0018,1030"); //ProtocolName
		seriesTags.addElement("0008,103E"); //SeriesDescription
		seriesTags.addElement("0008,1070"); //OperatorName
		seriesTags.addElement("0008,1111"); //ReferencedPrfocedureSequence
		seriesTags.addElement("0008,1150"); //ReferenceSOPClassUID
		seriesTags.addElement("0008,1155"); //ReferenceSOPInstanceUID
		seriesTags.addElement("0018,0015"); //BodyPartExamined
		seriesTags.addElement("0018,5100"); //Patient Position
		seriesTags.addElement("0028,0108"); //Smallest Pixel
		seriesTags.addElement("0028,0109"); //Largest Pixel
		seriesTags.addElement("0040,0275"); //RequestAttributesSequence
		seriesTags.addElement("0040,1001"); //RequestedProcedureID
		seriesTags.addElement("0040,0009"); //ScheduledProcedureStepID
		seriesTags.addElement("0040,0007"); //ScheduledProcedureStepDescription
		seriesTags.addElement("0040,0008"); //ScheduledProtocolCodeSequence
		seriesTags.addElement("0040,0253"); //PerformedProcedureStepID
		seriesTags.addElement("0040,0244"); //PerformedProcedureStepStartDate
		seriesTags.addElement("0040,0245"); //PerformedProcedureStepStartTime
		seriesTags.addElement("0040,0254"); //PerformedProcedureStepDescription
		seriesTags.addElement("0040,0260"); //PerformedProtocolCodeSequence
		seriesTags.addElement("0040,0280"); //CommentsOnPerformedProcedureStep
		moduleTags.put("SERIES", seriesTags);
	
		Vector studyTags = new Vector();
		studyTags.addElement("0020,000D"); //StudyInstanceUID
		studyTags.addElement("0008,0020"); //StudyDate
		studyTags.addElement("0008,0030"); //StudyTime
		studyTags.addElement("0008,0090"); //ReferringPhysician
		studyTags.addElement("0020,0010"); //StudyID
		studyTags.addElement("0008,0050"); //AccessionNumber
		studyTags.addElement("0008,1030"); //StudyDescription
		studyTags.addElement("0008,1048"); //PhysciansOfRecord
		studyTags.addElement("0008,1060"); //NameOfPhysciansReadingStudy
		studyTags.addElement("0008,1110"); //ReferencedStudySequence
		studyTags.addElement("0008,1150"); //ReferenceSOPClassUID
		studyTags.addElement("0008,1155"); //ReferenceSOPInstanceUID
		studyTags.addElement("0008,1032"); //ProcedureCodeSequence
		studyTags.addElement("0032,4000"); //StudyComments
		moduleTags.put("STUDY", studyTags);

		// The variable name is spelled "trail", but the key stored below is "CLINICALTRIAL", and
		// only the key matters to callers.
		Vector clinicaltrailTags = new Vector();
		clinicaltrailTags.addElement("0012,0010"); //ClinicalTrialSponserName
		clinicaltrailTags.addElement("0012,0020"); //ClinicalTrialProtocolID
		clinicaltrailTags.addElement("0012,0021"); //ClinicalTrialProtocolName
		clinicaltrailTags.addElement("0012,0030"); //ClinicalTrialSiteID
		clinicaltrailTags.addElement("0012,0031"); //ClinicalTrialSiteName
		clinicaltrailTags.addElement("0012,0040"); //ClinicalTrialSubjectID
		clinicaltrailTags.addElement("0012,0042"); //ClinicalTrialSubjectReadingID
		clinicaltrailTags.addElement("0012,0050"); //ClinicalTrialTimePointID
		clinicaltrailTags.addElement("0012,0051"); //ClinicalTrialTimePointDescription
		clinicaltrailTags.addElement("0012,0060"); //ClinicalTrialCoordinatingCenterName
		clinicaltrailTags.addElement("0012,0062"); //PatientIdentityRemoved
		clinicaltrailTags.addElement("0012,0063"); //DeidentificationMethod
		clinicaltrailTags.addElement("0012,0064"); //DeidentificationMethodCodeSequence

		// This is the last of the ten keys: EQUIPMENT, GENERALIMAGE, MRIMAGE, IMAGEPIXEL,
		// IMAGEPLANE, METAINFO, PATIENT, SERIES, STUDY and CLINICALTRIAL.
		moduleTags.put("CLINICALTRIAL", clinicaltrailTags);
	}

	/**
	 * Returns a vector of tags associated with the given module identifier.
	 * @param identifier The name of the module (GENERALIMAGE, IMAGEPIXEL, PATIENT, etc...) to find tags for
	 * @return Vector A vector of tags repesenting the standard tags associated with the given module
	 */
	public static Vector getModuleTags(String identifier)
	{
		// Returns null for an unknown or wrongly cased name, and Hashtable throws
		// NullPointerException for a null name. The returned Vector is the stored one, so a caller
		// that changes it changes the table for every later caller.
		return (Vector)moduleTags.get(identifier);
	}	
}
