/*
 * Decides whether X.509 certificate chains are trusted for TLS. When a delegate trust manager is
 * given, every check and the issuer list go to it. Otherwise a chain whose first certificate
 * equals one of the supplied certificates is accepted directly. Any other chain is checked by a
 * newly built platform default trust manager, which throws CertificateException on rejection.
 */
package app.viewer;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/** 
* Trust manager checking client and server certificates with the delegate,
* the given certificate chain or the platform's default trust manager.
* Accepted issuers come from the delegate or the given certificate chain.
*/
public class CertChainTrustManager implements X509TrustManager 
{
	/**
	 * When non-null, it takes over all three methods and the supplied certificate chain is
	 * ignored.
	 */
	private X509TrustManager delegate = null;
	private Certificate[] certChain = null;
	
	public CertChainTrustManager(X509TrustManager delegate, Certificate[] certChain)
	{
		this.delegate = delegate;
		this.certChain = certChain;
	}
	
	public void checkClientTrusted(X509Certificate[] xcs, String authType) throws CertificateException
	{
		if (delegate != null)
			delegate.checkClientTrusted(xcs, authType);
		else if (!leafInCertChain(xcs))
			platformTrustManager().checkClientTrusted(xcs, authType);
	}

	public void checkServerTrusted(X509Certificate[] xcs, String authType) throws CertificateException 
	{
		if (delegate != null)
			delegate.checkServerTrusted(xcs, authType);
		else if (!leafInCertChain(xcs))
			platformTrustManager().checkServerTrusted(xcs, authType);
	}

	/**
	 * Only the leaf at index 0 is compared, by equals, against each supplied certificate;
	 * intermediates in the presented chain are not examined. Null or empty input returns false,
	 * which sends the chain on to the platform check.
	 */
	private boolean leafInCertChain(X509Certificate[] xcs)
	{
		if (certChain == null || xcs == null || xcs.length == 0 || xcs[0] == null)
			return false;
		for (int i=0; i<certChain.length; i++)
		{
			if (xcs[0].equals(certChain[i]))
				return true;
		}
		return false;
	}

	/**
	 * A new factory is built on every call. Initialising it with a null KeyStore makes it use the
	 * platform's default trust store. Lookup or init failures are wrapped as CertificateException,
	 * so callers see the same exception type as for a rejection.
	 */
	private static X509TrustManager platformTrustManager() throws CertificateException
	{
		try
		{
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore)null);
			TrustManager[] managers = factory.getTrustManagers();
			for (int i=0; i<managers.length; i++)
			{
				if (managers[i] instanceof X509TrustManager)
					return (X509TrustManager)managers[i];
			}
		}
		catch (GeneralSecurityException e)
		{
			throw new CertificateException(e);
		}
		throw new CertificateException("No default X509 trust manager available");
	}

	/**
	 * Without a delegate, each supplied certificate is cast to X509Certificate, so the chain must
	 * hold only X.509 certificates or a ClassCastException results. With neither a delegate nor a
	 * chain it returns null.
	 */
	public X509Certificate[] getAcceptedIssuers() 
	{
		if (delegate != null)
			return delegate.getAcceptedIssuers();
		else if (certChain != null)
		{
			X509Certificate[] certs = new X509Certificate[certChain.length];
			for (int i=0; i<certs.length; i++)
			{
				certs[i] = (X509Certificate)certChain[i];
			}
			return certs;
		}
		else
			return null;
	}
}
