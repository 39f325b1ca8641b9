package app.viewer;

import it.drarivo.imageviewer.ImageViewer;

import java.io.ByteArrayInputStream;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A named SR template: the report form content (title, subject, flags, observer, findings) that
 * can be stored on the server (storeSRTemplateURL), retrieved from its URL and deleted.
 */
public class SrTemplate {
	private ImageViewer imageViewer = null;
	private String name = "";
	private String uid = ""; // the URL the template content is retrieved from
	private boolean loaded = false;
	private String documentTitleCode = "";
	private String subjectCode = "";
	private String completionFlag = "";
	private String verificationFlag = "";
	private String verifyingObserverName = "";
	private String verifyingObserverOrg = "";
	private String findingsText = "";

	public SrTemplate(ImageViewer imageViewer, String name) {
		this.imageViewer = imageViewer;
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	public String getUid() {
		return this.uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public boolean isLoaded() {
		return this.loaded;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	/**
	 * Compares the template names ignoring case, for sorting the templates list.
	 */
	public int compareByName(SrTemplate other) {
		// A null name throws; names equal apart from case give 0.
		return this.name.compareToIgnoreCase(other.getName());
	}

	// Accessor names follow the dialog's usage: each getter reads the field one place further on
	// in form order (title, subject, completion, verification, observer, org, findings).
	public String getCharset() {
		return this.documentTitleCode;
	}

	public void setDocumentTitleCode(String documentTitleCode) {
		this.documentTitleCode = documentTitleCode;
	}

	public String getFindingsText() {
		return this.subjectCode;
	}

	public void setSubjectCode(String subjectCode) {
		this.subjectCode = subjectCode;
	}

	public String getSubjectCode() {
		return this.completionFlag;
	}

	public void setCompletionFlag(String completionFlag) {
		this.completionFlag = completionFlag;
	}

	public String getCompletionFlag() {
		return this.verificationFlag;
	}

	public void setVerifyingObserverName(String verificationFlag) {
		this.verificationFlag = verificationFlag;
	}

	public String getVerificationFlag() {
		return this.verifyingObserverName;
	}

	public void setVerificationFlag(String verifyingObserverName) {
		this.verifyingObserverName = verifyingObserverName;
	}

	public String getVerifyingObserverName() {
		return this.verifyingObserverOrg;
	}

	public void setVerifyingObserverOrg(String verifyingObserverOrg) {
		this.verifyingObserverOrg = verifyingObserverOrg;
	}

	public String getDocumentTitleCode() {
		return this.findingsText;
	}

	public void setFindingsText(String findingsText) {
		this.findingsText = findingsText;
	}

	/**
	 * Retrieves the template content from its URL (the UID). Returns true if it was parsed.
	 */
	public boolean load() {
		try {
			// Posts the session parameters to the UID, which holds the template's URL.
			byte[] data = HttpFetch.postForBytes(this.uid, sessionParams());
			Document tree = XmlUtils.createDocumentBuilder().parse(new ByteArrayInputStream(data));
			Node root = tree.getDocumentElement();
			// A reply whose root is not SRTemplate leaves the fields and loaded unchanged.
			if(root == null || !root.getNodeName().equals("SRTemplate")) {
				return false;
			}
			// A missing element reads as "".
			this.documentTitleCode = XmlUtils.getChildText(root, "DocumentTitleCode", "");
			this.subjectCode = XmlUtils.getChildText(root, "SubjectCode", "");
			this.completionFlag = XmlUtils.getChildText(root, "CompletionFlag", "");
			this.verificationFlag = XmlUtils.getChildText(root, "VerificationFlag", "");
			this.verifyingObserverName = XmlUtils.getChildText(root, "VerifyingObserverName", "");
			this.verifyingObserverOrg = XmlUtils.getChildText(root, "VerifyingObserverOrg", "");
			this.findingsText = XmlUtils.getChildText(root, "FindingsText", "");
			this.loaded = true;
		}
		catch(Exception xc) {
			// Any failure, network or parsing, gives false.
			xc.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Stores the template on the server under its name, replacing any template of that name.
	 */
	public boolean store() {
		try {
			Document doc = XmlUtils.newDocument();
			Element root = doc.createElement("SRTemplate");
			doc.appendChild(root);
			// The stored XML carries the name as well as every field, each under its own element.
			XmlUtils.appendTextElement(doc, root, "Name", this.name);
			XmlUtils.appendTextElement(doc, root, "DocumentTitleCode", this.documentTitleCode);
			XmlUtils.appendTextElement(doc, root, "SubjectCode", this.subjectCode);
			XmlUtils.appendTextElement(doc, root, "CompletionFlag", this.completionFlag);
			XmlUtils.appendTextElement(doc, root, "VerificationFlag", this.verificationFlag);
			XmlUtils.appendTextElement(doc, root, "VerifyingObserverName", this.verifyingObserverName);
			XmlUtils.appendTextElement(doc, root, "VerifyingObserverOrg", this.verifyingObserverOrg);
			XmlUtils.appendTextElement(doc, root, "FindingsText", this.findingsText);
			Properties params = sessionParams();
			params.setProperty("Name", this.name);
			// The server receives Name and the whole XML as form fields.
			params.setProperty("SRTemplate", XmlUtils.toXmlString(doc));
			// Sent to the URL in the settings' iconPath; the reply decides success.
			return isStoreSuccess(HttpFetch.postForString(Settings.getInstance().iconPath, params));
		}
		catch(Exception xc) {
			xc.printStackTrace();
			return false;
		}
	}

	/**
	 * Deletes the template of this name from the server.
	 */
	public boolean delete() {
		try {
			Properties params = sessionParams();
			params.setProperty("Name", this.name);
			// Same URL as store, with Action telling it to delete; the reply has the same form.
			params.setProperty("Action", "delete");
			return isStoreSuccess(HttpFetch.postForString(Settings.getInstance().iconPath, params));
		}
		catch(Exception xc) {
			xc.printStackTrace();
			return false;
		}
	}

	// The combo boxes show the template name.
	@Override
	public String toString() {
		return this.name;
	}

	private static Properties sessionParams() {
		// A new set on every call, so the Name and Action added by a caller stay with that one
		// request.
		Properties params = new Properties();
		params.setProperty("AuthenticationToken", AppState.getInstance().getSessionId().getAuthToken());
		params.setProperty("CliSessID", AppState.getInstance().getSessionId().getCliSessionId());
		return params;
	}

	// Reply: <StoreSRTemplateResponse><StoreStatus>SUCCESS</StoreStatus></StoreSRTemplateResponse>
	private static boolean isStoreSuccess(String reply) throws Exception {
		Document tree = XmlUtils.createDocumentBuilder().parse(new ByteArrayInputStream(reply.getBytes("UTF-8")));
		// Exactly one response element is required; none or several count as failure.
		if(tree.getElementsByTagName("StoreSRTemplateResponse").getLength() != 1) {
			return false;
		}
		// Status compared after trimming and ignoring case; a missing status fails.
		return XmlUtils.getChildText(tree.getDocumentElement(), "StoreStatus", "").trim().equalsIgnoreCase("SUCCESS");
	}
}
