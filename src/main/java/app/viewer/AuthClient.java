/*
 * Talks to an authentication service at the static authUrl. authenticate and changePassword post
 * the credentials, session id and token as form properties, and parseResponse turns the XML reply
 * into status fields and, on success, a new token, an optional checksum and a username. Callers
 * read the outcome from the boolean result and from getStatus and getStatusDetails, which every
 * failure path sets. matchesEmbeddedKeys is a local comparison against fixed credentials held in
 * the code and makes no request.
 */
package app.viewer;

import java.io.ByteArrayInputStream;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AuthClient {
    /**
     * Static and shared by every instance, so setting it affects all clients; clearAuthUrl empties
     * it again.
     */
    public static String authUrl = "";
    protected String username = "";
    protected String password = "";
    protected String newPassword = "";
    protected String cliSessionId = "";
    protected String authToken = "";
    protected String authTokenChecksum = "";
    protected String status = "";
    protected String statusDetails = "";

    /**
     * The new password, checksum and status fields start empty; the constructor does not check its
     * arguments for null.
     */
    public AuthClient(String user, String pass, String sessionId, String token) {
        this.username = user;
        this.password = pass;
        this.cliSessionId = sessionId;
        this.authToken = token;
    }

    public static void clearAuthUrl() {
        authUrl = "";
    }

    public String getUsername() {
        return this.username;
    }

    public String getCliSessionId() {
        return this.cliSessionId;
    }

    public String getAuthToken() {
        return this.authToken;
    }

    public String getAuthTokenChecksum() {
        return this.authTokenChecksum;
    }

    public String getStatus() {
        return this.status;
    }

    public String getStatusDetails() {
        return this.statusDetails;
    }

    // Checks the credentials against the built-in service account.
    public boolean matchesEmbeddedKeys() {
        // Null credentials never match.
        if (this.username == null || this.password == null) {
            return false;
        }
        // getBytes uses the platform default charset, so non-ASCII input converts differently per
        // platform.
        byte[] username_b = this.username.getBytes();
        byte[] password_b = this.password.getBytes();
        byte[] storedUserB = "SERVICE_USER_PLACEHOLDER".getBytes();
        byte[] storedPassB = "SERVICE_PASSWORD_PLACEHOLDER".getBytes();
        // Lengths are compared first, which also keeps the byte loops below within both arrays.
        if (username_b.length != storedUserB.length) {
            return false;
        }
        if (password_b.length != storedPassB.length) {
            return false;
        }
        for (int i = 0; i < storedUserB.length; i++) {
            if (storedUserB[i] != username_b[i]) {
                return false;
            }
        }
        for (int i = 0; i < storedPassB.length; i++) {
            if (storedPassB[i] != password_b[i]) {
                return false;
            }
        }
        return true;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public void setAuthTokenChecksum(String authTokenChecksum) {
        this.authTokenChecksum = authTokenChecksum;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setStatusDetails(String statusDetails) {
        this.statusDetails = statusDetails;
    }

    /**
     * Properties rejects null values with a NullPointerException, so a null token, session id,
     * username or password lands in the catch below as FAILURE_CONN without any request being
     * sent.
     */
    public boolean authenticate() {
        Properties props = null;
        try {
            props = new Properties();
            props.setProperty("Action", "authenticate");
            props.setProperty("AuthenticationToken", this.authToken);
            props.setProperty("CliSessID", this.cliSessionId);
            props.setProperty("Username", this.username);
            props.setProperty("Password", this.password);
            byte[] msg = HttpFetch.postForBytes(authUrl, props);
            return parseResponse(msg);
        } catch (Exception e) {
            // Any failure of the post, including a bad URL, is reported as a connection failure.
            setStatus("FAILURE_CONN");
            setStatusDetails("Exception during connection to the authenticationURL");
            e.printStackTrace();
            return false;
        }
    }

    public boolean changePassword() {
        Properties props = null;
        try {
            props = new Properties();
            props.setProperty("Action", "changePassword");
            props.setProperty("AuthenticationToken", this.authToken);
            props.setProperty("CliSessID", this.cliSessionId);
            props.setProperty("Username", this.username);
            props.setProperty("Password", this.password);
            props.setProperty("NewPassword", this.newPassword);
            byte[] msg = HttpFetch.postForBytes(authUrl, props);
            return parseResponse(msg);
        } catch (Exception e) {
            setStatus("FAILURE_CONN");
            setStatusDetails("Exception during connection to the authenticationURL");
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Succeeds only when the reply holds exactly one AuthenticationResponse element whose
     * AuthenticationStatus is SUCCESS in any letter case and which carries an AuthenticationToken
     * and a Username; the token checksum is optional. For example, a reply with status DENIED
     * returns false but keeps DENIED and the server's details as the status.
     */
    private boolean parseResponse(byte[] data) {
        if (data == null || data.length == 0) {
            setStatus("FAILURE_PARSING_RESP");
            setStatusDetails("Empty or null authentication response");
            return false;
        }
        try {
            DocumentBuilder builder = XmlUtils.createDocumentBuilder();
            Document doc = builder.parse(new ByteArrayInputStream(data));
            NodeList responseNodes = doc.getElementsByTagName("AuthenticationResponse");
            if (responseNodes.getLength() != 1) {
                setStatus("FAILURE_PARSING_RESP");
                setStatusDetails("Authentication response does not include the <AuthenticationResponse> element");
                return false;
            }
            Node respNode = responseNodes.item(0);
            // Status and details are stored before they are checked, so a reply other than success
            // keeps the server's own text; details default to empty.
            String status = XmlUtils.getChildText(respNode, "AuthenticationStatus", (String) null);
            String details = XmlUtils.getChildText(respNode, "AuthenticationStatusDetails", "");
            setStatus(status);
            setStatusDetails(details);
            if (status != null) {
                if (status.equalsIgnoreCase("SUCCESS")) {
                    String token = XmlUtils.getChildText(respNode, "AuthenticationToken", (String) null);
                    // The token is stored before Username is checked, so a reply missing only
                    // Username still replaces the token while returning false.
                    if (token != null) {
                        setAuthToken(token);
                        String tokenChecksum = XmlUtils.getChildText(respNode, "AuthenticationTokenChecksum", (String) null);
                        if (tokenChecksum != null) {
                            setAuthTokenChecksum(tokenChecksum);
                        }
                        String username = XmlUtils.getChildText(respNode, "Username", (String) null);
                        if (username != null) {
                            setUsername(username);
                            return true;
                        }
                        setStatus("FAILURE_PARSING_RESP");
                        setStatusDetails("The <AuthenticationResponse> element does not contain a <Username> element");
                        return false;
                    }
                    setStatus("FAILURE_PARSING_RESP");
                    setStatusDetails("The <AuthenticationResponse> element does not contain an <AuthenticationToken> element");
                    return false;
                }
                // A status other than SUCCESS is left as the server sent it.
                return false;
            }
            setStatus("FAILURE_PARSING_RESP");
            setStatusDetails("The <AuthenticationResponse> element does not contain an <AuthenticationStatus> element");
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            setStatus("FAILURE_PARSING_RESP");
            setStatusDetails("Generic exception while parsing the XML authentication response");
            return false;
        }
    }
}
