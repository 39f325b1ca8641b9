package app.viewer;

import java.net.URLEncoder;

/**
 * A URL called periodically (periodicCallURL_n); the runner that calls it is its handler.
 */
public class ServiceRequest {
    private String url;
    private long timeoutMillis;
    /**
     * Null until setHandler is called.
     */
    private PeriodicCallsRunner handler = null;

    public ServiceRequest(String url, long timeoutMillis) {
        this.url = url;
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * Appends the session credentials to the URL, like the other web-server calls, unless it
     * already carries an AuthenticationToken.
     */
    public void applyCredentials(String authToken, String cliSessId) {
        // The name is matched only at a parameter start, so another name ending in it does not
        // count; a second call adds nothing.
        if (this.url.contains("?AuthenticationToken=") || this.url.contains("&AuthenticationToken="))
            return;
        try {
            // Joins with "&" when a query is already there: "x?a=1" becomes
            // "x?a=1&AuthenticationToken=…&CliSessID=…".
            this.url += (this.url.indexOf('?') != -1) ? "&" : "?";
            this.url += "AuthenticationToken=" + URLEncoder.encode(authToken, "UTF-8")
                    + "&CliSessID=" + URLEncoder.encode(cliSessId, "UTF-8");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getUrl() {
        return this.url;
    }

    public long getTimeoutMillis() {
        return this.timeoutMillis;
    }

    public PeriodicCallsRunner getHandler() {
        return this.handler;
    }

    public void setHandler(PeriodicCallsRunner handler) {
        this.handler = handler;
    }
}
