/*
 * Carries one study-sharing operation: sender and recipient accounts, encryption settings, notes,
 * file count and size, and descriptive study fields. The study fields are either set directly or
 * derived by loadStudyInfo from the first study in the attached DicomTree.
 * SharingPortalClient.createShareOp sends them, and the ShareOp it returns is filled by readXml
 * from the server's reply, which is the only place status and statusDetails are set.
 */
package app.viewer;

import com.dropbox.core.v2.users.FullAccount;

import java.util.Vector;

import org.w3c.dom.Node;

public class ShareOp {

	/**
	 * Null until readXml runs.
	 */
	private String status;
	private String statusDetails;
	private AccountInfo senderAccount;
	private AccountInfo recipientAccount;
	private DropboxAuthInfo encryption;
	private FullAccount dropboxAccount;
	
	private boolean checked = false;
	
	/**
	 * Text fields start as empty strings because createShareOp hands them to
	 * Properties.setProperty, which throws NullPointerException for a null value; setting one to
	 * null makes that request fail.
	 */
	private String shareOpId = "";
	private String initialTreeUrl = "";
	private String notes = "";
	private String studyDescr = "";
	private String studyDate = "";
	private String studyTime = "";	
	private String patientName = "";
	private String modsInStudy = "";
	private int numFiles = 0;
	private long totalByteSize = 0;
	private boolean sendPwdToRecipient = false;
	private boolean anonymize = false;
	
	/**
	 * Read only by loadStudyInfo.
	 */
	private DicomTree studyTree;
	
	public ShareOp() {}
	
	/**
	 * Clearing first means a missing tree or a tree with no studies leaves empty fields rather
	 * than values from an earlier tree.
	 */
	public void loadStudyInfo() {
		// Reset descr, date, time, patient name and modalities
		studyDescr = "";	
		studyDate = "";	
		studyTime = "";	
		patientName = "";
		modsInStudy = "";
		// Only the first study found is used
		if (studyTree != null) {
			Vector foundStudies = studyTree.collectEntries("STUDY", true, null);
			if ( (foundStudies != null) && (foundStudies.size() > 0) ) {
				// The first entry is cast to Study2 and its parent to Patient, so an entry of
				// another type throws ClassCastException.
				Study2 study = (Study2)foundStudies.elementAt(0);
				Patient patient = (Patient)study.getParent();
				studyDescr = study.getStudyDescription();
				studyDate = study.getStudyDate();
				studyTime = study.getStudyTime();
				modsInStudy = study.getModalitiesString();
				patientName = patient.getName();
			}			
		}
	}
	
	

	public String getStatus() {
		return status;
	}
	
	public String getStatusDetails() {
		return statusDetails;
	}
	

	
	public AccountInfo getSenderAccount() {
		return senderAccount;
	}
	
	public AccountInfo getRecipientAccount() {
		return recipientAccount;
	}
	
	public DropboxAuthInfo getEncryption() {
		return encryption;
	}
	
	public FullAccount getDropboxAccount() {
		return dropboxAccount;
	}
	
	public boolean isChecked() {
		return checked;
	}
	
	public String getShareOpId() {
		return shareOpId;
	}
	
	public String getInitialTreeUrl() {
		return initialTreeUrl;
	}
	
	public String getStudyDescr() {
		return studyDescr;
	}
	
	public String getNotes() {
		return notes;
	}	
	public String getStudyDate() {
		return studyDate;
	}
	public String getStudyTime() {
		return studyTime;
	}
	
	public String getPatientName() {
		return patientName;
	}	
	
	public String getModsInStudy() {
		return modsInStudy;
	}

	public int getNumFiles() {
		return numFiles;
	}	

	public long getTotalByteSize() {
		return totalByteSize;
	}
	
	public boolean isSendPwdToRecipient() {
		return sendPwdToRecipient;
	}	
	
	
	public void setSenderAccount(AccountInfo senderAccount) {
		this.senderAccount = senderAccount;
	}
	
	public void setRecipientAccount(AccountInfo recipientAccount) {
		this.recipientAccount = recipientAccount;
	}
	
	public void setEncryption(DropboxAuthInfo encryption) {
		this.encryption = encryption;
	}
	
	public void setDropboxAccount(FullAccount dropboxAccount) {
		this.dropboxAccount = dropboxAccount;
	}	
	
	public void setChecked(boolean checked) {
		this.checked = checked;
	}
	
	public void setShareOpId(String shareOpId) {
		this.shareOpId = shareOpId;
	}
	
	public void setInitialTreeUrl(String initialTreeUrl) {
		this.initialTreeUrl = initialTreeUrl;
	}
	
	public void setNotes(String notes) {
		this.notes = notes;
	}

	public void setStudyDescr(String studyDescr) {
		this.studyDescr = studyDescr;
	}

	public void setStudyDate(String studyDate) {
		this.studyDate = studyDate;
	}

	public void setStudyTime(String studyTime) {
		this.studyTime = studyTime;
	}	
	
	public void setPatientName(String patientName) {
		this.patientName = patientName;
	}	

	public void setModsInStudy(String modsInStudy) {
		this.modsInStudy = modsInStudy;
	}

	public void setNumFiles(int numFiles) {
		this.numFiles = numFiles;
	}	

	public void setTotalByteSize(long totalByteSize) {
		this.totalByteSize = totalByteSize;
	}

	public void setAnonymize(boolean anonymize) {
		this.anonymize = anonymize;
	}

	public void setSendPwdToRecipient(boolean sendPwdToRecipient) {
		this.sendPwdToRecipient = sendPwdToRecipient;
	}	

	/**
	 * Changing the tree does not update the study fields; loadStudyInfo must be called afterwards
	 * to derive them.
	 */
	public void setStudyTree(DicomTree studyTree) {
		this.studyTree = studyTree;
	}
	
	

	/**
	 * Only the status, id, URL, notes and study text fields are read, each defaulting to an empty
	 * string when its element is missing; accounts, encryption, counts and flags keep their
	 * current values, which for a fresh instance are the field defaults.
	 */
	public void readXml(Node rootNode) {
		status = XmlUtils.getChildText(rootNode, "Status", "");
		statusDetails = XmlUtils.getChildText(rootNode, "StatusDetails", "");
		
		shareOpId = XmlUtils.getChildText(rootNode, "ShareOpId", "");
		initialTreeUrl = XmlUtils.getChildText(rootNode, "InitialTreeURL", "");
		notes = XmlUtils.getChildText(rootNode, "Notes", "");
		studyDescr = XmlUtils.getChildText(rootNode, "StudyDescr", "");
		studyDate = XmlUtils.getChildText(rootNode, "StudyDate", "");
		studyTime = XmlUtils.getChildText(rootNode, "StudyTime", "");
		patientName = XmlUtils.getChildText(rootNode, "PatientName", "");
		modsInStudy = XmlUtils.getChildText(rootNode, "ModsInStudy", "");
	}
}
