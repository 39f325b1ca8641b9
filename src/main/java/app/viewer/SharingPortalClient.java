/*
 * Talks to a sharing portal over HTTP: each instance method packs form parameters into a
 * Properties object, posts them with HttpFetch.postForBytes to a configured endpoint, parses the
 * reply as XML and builds a result object from the single expected element. Every request carries
 * the authentication token and client session id given to the constructor, plus the fixed
 * application name and version, the demo level and the serial number. Endpoint URLs, link
 * templates, the serial number and the enabled flag are static, so all instances share them. The
 * build methods fill placeholders in link templates with URL-encoded values.
 */
package app.viewer;

import it.drarivo.imageviewer.DemoLicense;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SharingPortalClient {

	/**
	 * Fixed at construction and sent as AuthenticationToken and CliSessID with every request.
	 */
	private String authToken;
	private String cliSessId;
	
	/**
	 * Neither argument may be null, since each is later passed to Properties.setProperty.
	 */
	public SharingPortalClient(String authToken, String cliSessId) {
		this.authToken = authToken;
		this.cliSessId = cliSessId;
	}
	
	/**
	 * Every parameter value must be non-null, since Properties.setProperty rejects null. The reply
	 * must contain exactly one UserAccount element anywhere in the document, because
	 * getElementsByTagName searches all descendants; zero or several make the method throw, and
	 * exceptions from postForBytes or the parser propagate.
	 */
	public AccountInfo getSharingAccount(String userEmail, 
			String userPassword) throws Exception {
		Properties params = new Properties();
		params.setProperty("AuthenticationToken", authToken);
		params.setProperty("CliSessID", cliSessId);
		params.setProperty("UserEmail", userEmail);
		params.setProperty("UserPassword", userPassword);
		params.setProperty("SharingApp", SharingPortalClient.SHARING_APP);
		params.setProperty("SharingAppVer", SharingPortalClient.SHARING_APP_VER);
		params.setProperty("SharingAppLicType", "" + DemoLicense.getDemoLevel());
		params.setProperty("SharingAppSerialNum", SharingPortalClient.getSerialNumber());
		// The whole response is held in memory before parsing.
		byte[] data = HttpFetch.postForBytes(userAccountUrl, params);
		DocumentBuilder docBuilder = XmlUtils.createDocumentBuilder();
		// A reply that is not well-formed XML makes parse throw.
		Document doc = docBuilder.parse(new ByteArrayInputStream(data));
		NodeList nl = doc.getElementsByTagName("UserAccount");
		if (nl.getLength() == 1) {
			Node nd = nl.item(0);
			AccountInfo acctInfo = new AccountInfo();
			acctInfo.readXml(nd, false);
			return acctInfo;
		}
		throw new Exception("Incorrect XML during reading of getSharingAccount's XML response");
	}
	
	
	/**
	 * Sends the credentials and storage details of acctInfo plus a Locale; acctInfo itself is not
	 * changed, and the returned AccountInfo is a new object built from the reply.
	 */
	public AccountInfo createSharingAccount(AccountInfo acctInfo) throws Exception {
		Properties params = new Properties();
		params.setProperty("AuthenticationToken", authToken);
		params.setProperty("CliSessID", cliSessId);
		// If the locale entry is null, setProperty throws NullPointerException before anything is
		// sent.
		params.setProperty("Locale", Messages.getPrimaryLogger().get("locale"));
		params.setProperty("UserEmail", acctInfo.getUserEmail());
		params.setProperty("UserPassword", acctInfo.getUserPassword());
		params.setProperty("StorageAccessToken", acctInfo.getStorageAccessToken());
		params.setProperty("StorageServiceName", acctInfo.getStorageServiceName());	
		params.setProperty("SharingApp", SharingPortalClient.SHARING_APP);
		params.setProperty("SharingAppVer", SharingPortalClient.SHARING_APP_VER);	
		params.setProperty("SharingAppLicType", "" + DemoLicense.getDemoLevel());
		params.setProperty("SharingAppSerialNum", SharingPortalClient.getSerialNumber());	
		byte[] data = HttpFetch.postForBytes(createUserAccountUrl, params);
		DocumentBuilder docBuilder = XmlUtils.createDocumentBuilder();
		Document doc = docBuilder.parse(new ByteArrayInputStream(data));
		NodeList nl = doc.getElementsByTagName("UserAccount");
		if (nl.getLength() == 1) {
			Node nd = nl.item(0);
			AccountInfo item = new AccountInfo();
			item.readXml(nd, false);
			return item;
		}
		throw new Exception("Incorrect XML during reading of createSharingAccount's XML response");
	}
	
	/**
	 * Same request as createSharingAccount without the Locale parameter, posted to the update
	 * endpoint; the reply is checked and parsed the same way.
	 */
	public AccountInfo updateSharingAccount(AccountInfo acctInfo) throws Exception {
		Properties params = new Properties();
		params.setProperty("AuthenticationToken", authToken);
		params.setProperty("CliSessID", cliSessId);		
		params.setProperty("UserEmail", acctInfo.getUserEmail());
		params.setProperty("UserPassword", acctInfo.getUserPassword());
		params.setProperty("StorageAccessToken", acctInfo.getStorageAccessToken());
		params.setProperty("StorageServiceName", acctInfo.getStorageServiceName());	
		params.setProperty("SharingApp", SharingPortalClient.SHARING_APP);
		params.setProperty("SharingAppVer", SharingPortalClient.SHARING_APP_VER);	
		params.setProperty("SharingAppLicType", "" + DemoLicense.getDemoLevel());
		params.setProperty("SharingAppSerialNum", SharingPortalClient.getSerialNumber());	
		byte[] data = HttpFetch.postForBytes(updateUserAccountUrl, params);
		DocumentBuilder docBuilder = XmlUtils.createDocumentBuilder();
		Document doc = docBuilder.parse(new ByteArrayInputStream(data));
		NodeList nl = doc.getElementsByTagName("UserAccount");
		if (nl.getLength() == 1) {
			Node nd = nl.item(0);
			AccountInfo item = new AccountInfo();
			item.readXml(nd, false);
			return item;
		}
		throw new Exception("Incorrect XML during reading of createSharingAccount's XML response");
	}	
	
	/**
	 * Requires sender account, recipient account and encryption to be set, since their getters are
	 * dereferenced. Study fields are sent as the ShareOp holds them, so loadStudyInfo must have
	 * run beforehand if they should come from the tree. The returned ShareOp is new and holds only
	 * what readXml parses.
	 */
	public ShareOp createShareOp(ShareOp shareOp) throws Exception {
		Properties params = new Properties();
		params.setProperty("AuthenticationToken", authToken);
		params.setProperty("CliSessID", cliSessId);
		params.setProperty("Locale", Messages.getPrimaryLogger().get("locale"));
		params.setProperty("ShareOpId", shareOp.getShareOpId());
		params.setProperty("SharingApp", SharingPortalClient.SHARING_APP);
		params.setProperty("SharingAppVer", SharingPortalClient.SHARING_APP_VER);	
		params.setProperty("SharingAppLicType", "" + DemoLicense.getDemoLevel());
		params.setProperty("SharingAppSerialNum", SharingPortalClient.getSerialNumber());	
		params.setProperty("InitialTreeURL", shareOp.getInitialTreeUrl());
		params.setProperty("SenderEmail", shareOp.getSenderAccount().getUserEmail());
		params.setProperty("RecipientEmail", shareOp.getRecipientAccount().getUserEmail());
		// Booleans and numbers go as text: a true flag becomes "true" and a total of 1048576 bytes
		// becomes "1048576".
		params.setProperty("SendPwdToRcptByEmail", "" + shareOp.isSendPwdToRecipient());
		params.setProperty("Notes", shareOp.getNotes());
		// DICOM information
		params.setProperty("StudyDescr", shareOp.getStudyDescr());
		params.setProperty("StudyDate", shareOp.getStudyDate());
		params.setProperty("StudyTime", shareOp.getStudyTime());
		params.setProperty("ModsInStudy", shareOp.getModsInStudy());
		params.setProperty("PatientName", shareOp.getPatientName());
		params.setProperty("NumOfFiles", "" + shareOp.getNumFiles());
		params.setProperty("TotalByteSize", "" + shareOp.getTotalByteSize());
		
		// Salt and IV pass through Base64Util.encode to become form text; the password and
		// iteration count are sent as they are.
		params.setProperty("CryptPassword", shareOp.getEncryption().getKeys().getPassword());
		params.setProperty("CryptSalt", Base64Util.encode(shareOp.getEncryption().getKeys().getSalt()));
		params.setProperty("CryptIterations", "" + shareOp.getEncryption().getKeys().getIterations());
		params.setProperty("CryptIV", Base64Util.encode(shareOp.getEncryption().getKeys().getIv()));
		
		byte[] data = HttpFetch.postForBytes(createShareOpUrl, params);
		DocumentBuilder docBuilder = XmlUtils.createDocumentBuilder();
		Document doc = docBuilder.parse(new ByteArrayInputStream(data));
		NodeList nl = doc.getElementsByTagName("ShareOp");
		if (nl.getLength() == 1) {
			Node nd = nl.item(0);
			ShareOp item = new ShareOp();
			item.readXml(nd);
			return item;
		}
		throw new Exception("Incorrect XML during reading of createShareOp's XML response");
	}	
	
	/**
	 * Authenticates with the email and password of shareOp's sender account, so a sender account
	 * must be set; the reply must hold exactly one AssociateCredit element.
	 */
	public AssociateCreditResponse associateCredit(ShareOp shareOp) throws Exception {
		Properties params = new Properties();
		params.setProperty("AuthenticationToken", authToken);
		params.setProperty("CliSessID", cliSessId);
		params.setProperty("Locale", Messages.getPrimaryLogger().get("locale"));
		params.setProperty("ShareOpId", shareOp.getShareOpId());
		params.setProperty("SharingApp", SharingPortalClient.SHARING_APP);
		params.setProperty("SharingAppVer", SharingPortalClient.SHARING_APP_VER);	
		params.setProperty("SharingAppLicType", "" + DemoLicense.getDemoLevel());
		params.setProperty("SharingAppSerialNum", SharingPortalClient.getSerialNumber());
		params.setProperty("UserEmail", shareOp.getSenderAccount().getUserEmail());
		params.setProperty("UserPassword", shareOp.getSenderAccount().getUserPassword());
		byte[] data = HttpFetch.postForBytes(associateCreditUrl, params);
		DocumentBuilder docBuilder = XmlUtils.createDocumentBuilder();
		Document doc = docBuilder.parse(new ByteArrayInputStream(data));
		NodeList nl = doc.getElementsByTagName("AssociateCredit");
		if (nl.getLength() == 1) {
			Node nd = nl.item(0);
			AssociateCreditResponse item = new AssociateCreditResponse();
			item.readXml(nd);
			return item;
		}
		throw new Exception("Incorrect XML during reading of associateCredit's XML response");
	}
	
	private static final String SHARING_APP = "RemotEye Viewer";
	private static final String SHARING_APP_VER = "10.0.2";
	
	/**
	 * Read only through getEnabled; nothing in this class consults it before sending.
	 */
	private static boolean enabled = true;
	
	private static String userAccountUrl = "https://www.imagehub.example/REV/getUserAccount";
	private static String createUserAccountUrl = "https://www.imagehub.example/REV/createUserAccount";
	private static String updateUserAccountUrl = "https://www.imagehub.example/REV/updateUserAccount";
	private static String createShareOpUrl = "https://www.imagehub.example/REV/createShareOp";
	private static String associateCreditUrl = "https://www.imagehub.example/REV/associateCredit";	
	/**
	 * The default holds only the _ESPUSEREMAIL_ and _SHAREOPID_ placeholders; the _AUTHTOKEN_ and
	 * _CLISESSID_ replacements in buildShareUrl matter only for a template set through
	 * setShareUrlTemplate that contains them.
	 */
	private static String shareUrlTemplate =
			"https://www.imagehub.example/?UserEmail=_ESPUSEREMAIL_&ShareOpId=_SHAREOPID_";
	private static String howItWorksUrl = "https://www.imagehub.example/html/Index/HowItWorks";
	private static String pricingUrl = "https://www.imagehub.example/html/Index/Pricing";
	private static String paymentUrlTemplate = "https://www.imagehub.example/html/PaymentOp?shareOpID=_SHAREOPID_&UserEmail=_ESPUSEREMAIL_";
	private static String forgotPasswordUrlTemplate =
			"https://www.imagehub.example/?panel=forgotPassword&UserEmail=_ESPUSEREMAIL_";
	/**
	 * Empty until setSerialNumber is called, and sent as the empty string in the meantime.
	 */
	private static String serialNumber = "";
	

	
	public static boolean getEnabled() {
		return enabled;
	}
	public static String getUserAccountUrl() {
		return userAccountUrl;
	}
	public static String getCreateUserAccountUrl() {
		return createUserAccountUrl;
	}
	
	public static String getUpdateUserAccountUrl() {
		return updateUserAccountUrl;
	}
	public static String getCreateShareOpUrl() {
		return createShareOpUrl;
	}
	public static String getAssociateCreditUrl() {
		return associateCreditUrl;
	}
	public static String getShareUrlTemplate() {
		return shareUrlTemplate;
	}
	public static String buildShareUrl(String recipEmail, String shareOpId) {
		String result = shareUrlTemplate;
		try {
			result = StringUtils.replaceAll(result, "_AUTHTOKEN_", URLEncoder.encode(AppState.getInstance().getSessionId().getAuthToken(), "UTF-8"));
			result = StringUtils.replaceAll(result, "_CLISESSID_", URLEncoder.encode(AppState.getInstance().getSessionId().getCliSessionId(), "UTF-8"));
			result = StringUtils.replaceAll(result, "_ESPUSEREMAIL_", URLEncoder.encode(recipEmail, "UTF-8"));
			result = StringUtils.replaceAll(result, "_SHAREOPID_", URLEncoder.encode(shareOpId, "UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public static String getHowItWorksUrl() {
		return howItWorksUrl;
	}
	public static String getPricingUrl() {
		return pricingUrl;
	}
	public static String getPaymentUrlTemplate() {
		return paymentUrlTemplate;
	}
	/**
	 * Same filling as buildShareUrl, applied to the payment template with the sender's email; the
	 * default payment template likewise has no token or session placeholders.
	 */
	public static String buildPaymentUrl(String senderEmail, String shareOpId) {
		String result = paymentUrlTemplate;
		try {
			result = StringUtils.replaceAll(result, "_AUTHTOKEN_", URLEncoder.encode(AppState.getInstance().getSessionId().getAuthToken(), "UTF-8"));
			result = StringUtils.replaceAll(result, "_CLISESSID_", URLEncoder.encode(AppState.getInstance().getSessionId().getCliSessionId(), "UTF-8"));
			result = StringUtils.replaceAll(result, "_ESPUSEREMAIL_", URLEncoder.encode(senderEmail, "UTF-8"));
			result = StringUtils.replaceAll(result, "_SHAREOPID_", URLEncoder.encode(shareOpId, "UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}	
	
	public static String getForgotPasswordUrlTemplate() {
		return forgotPasswordUrlTemplate;
	}
	/**
	 * Fills only the email placeholder; if encoding throws, for example on a null email, the
	 * unfilled template is returned.
	 */
	public static String buildForgotPasswordUrl(String email) {
		String result = forgotPasswordUrlTemplate;
		try {
			result = StringUtils.replaceAll(result, "_ESPUSEREMAIL_", URLEncoder.encode(email, "UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public static void setEnabled(boolean newValue) {
		SharingPortalClient.enabled = newValue;
	}
	
	/**
	 * Each request reads its static URL field when it posts, so a new value applies to all later
	 * requests from every instance.
	 */
	public static void setUserAccountUrl(String newValue) {
		SharingPortalClient.userAccountUrl = newValue;
	}
	public static void setCreateUserAccountUrl(String newValue) {
		SharingPortalClient.createUserAccountUrl = newValue;
	}
	public static void setCreateShareOpUrl(String newValue) {
		SharingPortalClient.createShareOpUrl = newValue;
	}
	public static void setAssociateCreditUrl(String newValue) {
		SharingPortalClient.associateCreditUrl = newValue;
	}
	public static void setUpdateUserAccountUrl(String newValue) {
		SharingPortalClient.updateUserAccountUrl = newValue;
	}
	public static void setShareUrlTemplate(String newValue) {
		SharingPortalClient.shareUrlTemplate = newValue;
	}
	public static void setHowItWorksUrl(String newValue) {
		SharingPortalClient.howItWorksUrl = newValue;
	}	
	public static void setPricingUrl(String newValue) {
		SharingPortalClient.pricingUrl = newValue;
	}
	public static void setPaymentUrlTemplate(String newValue) {
		SharingPortalClient.paymentUrlTemplate = newValue;
	}
	public static void setForgotPasswordUrlTemplate(String newValue) {
		SharingPortalClient.forgotPasswordUrlTemplate = newValue;
	}
	public static void setSerialNumber(String serialNumber) {
		SharingPortalClient.serialNumber = serialNumber;
	}
	public static String getSerialNumber() {
		return serialNumber;
	}
}
