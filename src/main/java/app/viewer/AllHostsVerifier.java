package app.viewer;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/** 
 * Hands host names over to the default verifier in place when created.
 */
public class AllHostsVerifier implements HostnameVerifier 
{
	private final HostnameVerifier platformVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

	public boolean verify(String s, SSLSession sslSession) 
	{
		// The self-check stops endless recursion; a missing platform verifier rejects every host.
		return platformVerifier != null && platformVerifier != this && platformVerifier.verify(s, sslSession);
	}
}
