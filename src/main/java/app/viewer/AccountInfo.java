package app.viewer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The Class AccountInfo.
 */
public class AccountInfo implements Cloneable {

  /** The status. */
  private String status = "";

  /** The status details. */
  private String statusDetails = "";

  /** The storage access token. */
  private String storageAccessToken = "";

  /** The storage service name. */
  private String storageServiceName = "Dropbox";

  /** The user email. */
  private String userEmail = "";

  /** The user password. */
  private String userPassword = "";

  /** The can change storage token. */
  private boolean canChangeStorageToken = true;

  /** The can buy credits. */
  private boolean canBuyCredits = true;

  /** The can change the ESP account. */
  private boolean canChangeEspAccount = true;

  /** The credits remaining. */
  private int creditsRemaining = 0;

  /**
   * Instantiates a new account info.
   */
  public AccountInfo() {}

  /**
   * Instantiates a new account info.
   *
   * @param userEmail the user email
   * @param userPassword the user password
   */
  public AccountInfo(String userEmail, String userPassword) {
    // Only the credentials are set here. Every other field keeps its declared default, so the
    // storage service name stays "Dropbox", all three capability flags start true and credits
    // start at 0.
    this.userEmail = userEmail;
    this.userPassword = userPassword;
  }

  /**
   * Copy.
   *
   * @return the account info
   */
  public AccountInfo copy() {
    // The copy is filled field by field through copyFrom, so a field added to this class is copied
    // only if copyFrom also assigns it. The strings are immutable, so sharing them between the two
    // instances is enough.
    AccountInfo copy = new AccountInfo();
    copy.copyFrom(this);
    return copy;
  }

  /**
   * Copy from.
   *
   * @param other the other
   */
  public void copyFrom(AccountInfo other) {

    // A null source leaves this instance unchanged rather than resetting it to defaults.
    if (other != null) {
      status = other.status;
      statusDetails = other.statusDetails;
      storageAccessToken = other.storageAccessToken;
      storageServiceName = other.storageServiceName;
      userEmail = other.userEmail;
      userPassword = other.userPassword;

      canChangeStorageToken = other.canChangeStorageToken;
      canBuyCredits = other.canBuyCredits;
      canChangeEspAccount = other.canChangeEspAccount;

      creditsRemaining = other.creditsRemaining;
    }
  }

  /**
   * Gets the status.
   *
   * @return the status
   */
  public String getStatus() {
    return status;
  }

  /**
   * Gets the status details.
   *
   * @return the status details
   */
  public String getStatusDetails() {
    return statusDetails;
  }

  /**
   * Gets the storage access token.
   *
   * @return the storage access token
   */
  public String getStorageAccessToken() {
    return storageAccessToken;
  }

  /**
   * Gets the storage service name.
   *
   * @return the storage service name
   */
  public String getStorageServiceName() {
    return storageServiceName;
  }

  /**
   * Gets the user password.
   *
   * @return the user password
   */
  public String getUserPassword() {
    return userPassword;
  }

  /**
   * Gets the user email.
   *
   * @return the user email
   */
  public String getUserEmail() {
    return userEmail;
  }

  /**
   * Checks if is can change storage token.
   *
   * @return true, if is can change storage token
   */
  public boolean isCanChangeStorageToken() {
    return canChangeStorageToken;
  }

  /**
   * Checks if is can buy credits.
   *
   * @return true, if is can buy credits
   */
  public boolean isCanBuyCredits() {
    return canBuyCredits;
  }

  /**
   * Checks if is can change the ESP account.
   *
   * @return true, if is can change ESP account
   */
  public boolean isCanChangeEspAccount() {
    return canChangeEspAccount;
  }

  /**
   * Gets the credits remaining.
   *
   * @return the credits remaining
   */
  public int getCreditsRemaining() {
    return creditsRemaining;
  }

  /**
   * Sets the storage access token.
   *
   * @param val the new storage access token
   */
  public void setStorageAccessToken(String val) {
    storageAccessToken = val;
  }

  /**
   * Sets the storage service name.
   *
   * @param val the new storage service name
   */
  public void setStorageServiceName(String val) {
    storageServiceName = val;
  }

  /**
   * Sets the user password.
   *
   * @param val the new user password
   */
  public void setUserPassword(String val) {
    userPassword = val;
  }

  /**
   * Sets the user email.
   *
   * @param val the new user email
   */
  public void setUserEmail(String val) {
    userEmail = val;
  }

  /**
   * Sets the can change storage token.
   *
   * @param val the new can change storage token
   */
  public void setCanChangeStorageToken(boolean val) {
    canChangeStorageToken = val;
  }

  /**
   * Sets the can buy credits.
   *
   * @param val the new can buy credits
   */
  public void setCanBuyCredits(boolean val) {
    canBuyCredits = val;
  }

  /**
   * Sets the can change the ESP account.
   *
   * @param val the new can change ESP account
   */
  public void setCanChangeEspAccount(boolean val) {
    canChangeEspAccount = val;
  }

  /**
   * Sets the credits remaining.
   *
   * @param val the new credits remaining
   */
  public void setCreditsRemaining(int val) {
    creditsRemaining = val;
  }

  /**
   * Write xml.
   *
   * @param doc the doc
   * @param nodeAccount the node account
   * @param isEncrypted the is encrypted
   */
  public void writeXml(Document doc, Element nodeAccount, boolean isEncrypted) {

    // Only the four credential and storage fields are written. A node produced only by this method
    // comes back from readXml with the fallback values for the rest: empty status text, all flags
    // true and zero credits.
    if (isEncrypted) {
      // If encrypting a field throws, the exception is printed and swallowed. Elements already
      // appended stay in nodeAccount, so the node can end up holding only some of the four fields.
      try {
        // Encryption uses the same xorKeyA and xorKeyB pair that readXml decrypts with. The two
        // sides must stay in step, or stored values will not decode to what was written.
        XmlUtils.appendTextElement(doc, nodeAccount, "StorageAccessToken",
            CryptoUtil.encrypt(storageAccessToken, ClientSettings.xorKeyA, ClientSettings.xorKeyB));
        XmlUtils.appendTextElement(doc, nodeAccount, "StorageServiceName",
            CryptoUtil.encrypt(storageServiceName, ClientSettings.xorKeyA, ClientSettings.xorKeyB));
        XmlUtils.appendTextElement(doc, nodeAccount, "UserEmail",
            CryptoUtil.encrypt(userEmail, ClientSettings.xorKeyA, ClientSettings.xorKeyB));
        XmlUtils.appendTextElement(doc, nodeAccount, "UserPassword",
            CryptoUtil.encrypt(userPassword, ClientSettings.xorKeyA, ClientSettings.xorKeyB));
        // Status, status details, permissions and credits are not written.
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
      XmlUtils.appendTextElement(doc, nodeAccount, "StorageAccessToken", storageAccessToken);
      XmlUtils.appendTextElement(doc, nodeAccount, "StorageServiceName", storageServiceName);
      XmlUtils.appendTextElement(doc, nodeAccount, "UserEmail", userEmail);
      XmlUtils.appendTextElement(doc, nodeAccount, "UserPassword", userPassword);
      // Status, status details, permissions and credits are not written.
    }
  }

  /**
   * Read xml.
   *
   * @param nodeAccount the node account
   * @param isEncrypted the is encrypted
   */
  public void readXml(Node nodeAccount, boolean isEncrypted) {

    if (isEncrypted) {
      // If a decrypt throws, the exception is printed and swallowed. Fields assigned before the
      // failure hold the new values and the rest keep what they had, so the object can mix old and
      // new data.
      try {
        // Even in the encrypted form only the four credential and storage fields are decrypted.
        // Status, details, flags and credits are read as plain text in both branches.
        status = XmlUtils.getChildText(nodeAccount, "Status", "");
        statusDetails = XmlUtils.getChildText(nodeAccount, "StatusDetails", "");
        storageAccessToken = CryptoUtil.decrypt(
            XmlUtils.getChildText(nodeAccount, "StorageAccessToken", ""), ClientSettings.xorKeyA,
            ClientSettings.xorKeyB);
        storageServiceName = CryptoUtil.decrypt(
            XmlUtils.getChildText(nodeAccount, "StorageServiceName", ""), ClientSettings.xorKeyA,
            ClientSettings.xorKeyB);
        userEmail = CryptoUtil.decrypt(XmlUtils.getChildText(nodeAccount, "UserEmail", ""),
            ClientSettings.xorKeyA, ClientSettings.xorKeyB);
        userPassword = CryptoUtil.decrypt(XmlUtils.getChildText(nodeAccount, "UserPassword", ""),
            ClientSettings.xorKeyA, ClientSettings.xorKeyB);

        // A missing flag falls back to true and missing credits fall back to 0, matching the field
        // defaults.
        canChangeStorageToken =
            XmlUtils.getChildBoolean(nodeAccount, "CanChangeStorageToken", true);
        canBuyCredits = XmlUtils.getChildBoolean(nodeAccount, "CanBuyCredits", true);
        canChangeEspAccount = XmlUtils.getChildBoolean(nodeAccount, "CanChangeESPAccount", true);

        creditsRemaining = XmlUtils.getChildInt(nodeAccount, "CreditsRemaining", 0);
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
      status = XmlUtils.getChildText(nodeAccount, "Status", "");
      statusDetails = XmlUtils.getChildText(nodeAccount, "StatusDetails", "");
      storageAccessToken = XmlUtils.getChildText(nodeAccount, "StorageAccessToken", "");
      storageServiceName = XmlUtils.getChildText(nodeAccount, "StorageServiceName", "");
      userEmail = XmlUtils.getChildText(nodeAccount, "UserEmail", "");
      userPassword = XmlUtils.getChildText(nodeAccount, "UserPassword", "");

      canChangeStorageToken = XmlUtils.getChildBoolean(nodeAccount, "CanChangeStorageToken", true);
      canBuyCredits = XmlUtils.getChildBoolean(nodeAccount, "CanBuyCredits", true);
      canChangeEspAccount = XmlUtils.getChildBoolean(nodeAccount, "CanChangeESPAccount", true);

      creditsRemaining = XmlUtils.getChildInt(nodeAccount, "CreditsRemaining", 0);
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see java.lang.Object#clone()
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
    // This returns copy() instead of super.clone(), so CloneNotSupportedException is never thrown
    // here despite the declaration. The result is always a plain AccountInfo built by copyFrom.
    return copy();
  }
}
