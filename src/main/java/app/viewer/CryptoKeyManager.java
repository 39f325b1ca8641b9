/*
 * Supplies key and IV bytes for a key id and cipher name, and caches each CryptoKeys set under a
 * combined id. Every getKey or getIv call first drops entries that have been idle for over an
 * hour, then reads the cache. On a miss it posts the auth token, session id, key id and cipher
 * name to the server URL, which all instances share, and parses the XML reply. Every cache read
 * and write happens under the cache map's own lock.
 */
package app.viewer;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CryptoKeyManager implements KeyProvider
{
	/**
	 * Static, so setServerUrl changes the endpoint for every manager instance, including ones
	 * already created.
	 */
	private static String serverUrl = "";
	private String authToken;
	private String sessionId;
	private final HashMap<String,CryptoKeys> cache = new HashMap<>();
	
	public CryptoKeyManager(String authToken, String sessionId)
	{
		this.authToken = authToken;
		this.sessionId = sessionId;
	}
	
	public static void setServerUrl(String serverUrl)
	{
		CryptoKeyManager.serverUrl = serverUrl;
	}
	
	public static String getServerUrl()
	{
		return CryptoKeyManager.serverUrl;
	}
	
	/**
	 * Removes entries whose last access is more than maxAge ms before now. Calls to a CryptoKeys
	 * getter or setter refresh that time, so key sets in active use stay cached.
	 */
	public void evictExpired(long maxAge)
	{
		long now = System.currentTimeMillis();
		synchronized (cache)
		{
			Iterator<Map.Entry<String,CryptoKeys>> it = cache.entrySet().iterator();
			while (it.hasNext())
			{
				Map.Entry<String,CryptoKeys> entry = it.next();
				CryptoKeys ks = entry.getValue();
				// Example: with maxAge 3600000, an entry last read 3700000 ms ago has age 3700000
				// and is removed.
				long age = now - ks.getLastAccessTime();
				if (age > maxAge)
				{
					it.remove();
				}
			}
		}
	}
	
	@Override
	public byte[] getKey(String keyId, String algo, URL filePath)
	{
		// Clean out old keys (older than an hour)
		evictExpired(3600 * 1000);
		// Null means the server fetch failed; getOrLoad caches nothing in that case, so the next
		// call tries the server again.
		CryptoKeys ks = getOrLoad(keyId, algo);
		byte[] bytes = ks != null ? ks.getKey() : null;
		return bytes;
	}

	@Override
	public byte[] getIv(String keyId, String algo, URL filePath)
	{
		// Clean out old keys (older than an hour)
		evictExpired(3600 * 1000);
		CryptoKeys ks = getOrLoad(keyId, algo);
		byte[] bytes = ks != null ? ks.getIv() : null;
		return bytes;
	}
	
	private String joinKey(String keyOpId, String algo)
	{
		// For example, id "42" and algo "AES" give the cache key "42-AES".
		return keyOpId + "-" + algo;
	}
	
	/**
	 * Writes to the cache while holding its lock, like evictExpired.
	 */
	public void store(String loadOpId, String algo, CryptoKeys ks)
	{
		String id = joinKey(loadOpId, algo);
		synchronized (cache)
		{
			cache.put(id, ks);
		}
	}
	
	public CryptoKeys lookup(String loadOpId, String algo)
	{
		String id = joinKey(loadOpId, algo);
		CryptoKeys ks;
		synchronized (cache)
		{
			ks = cache.get(id);
		}
		return ks;
	}
	
	private CryptoKeys getOrLoad(String loadOpId, String algo)
	{
		CryptoKeys ks = lookup(loadOpId, algo);
		if (ks == null)
		{
			ks = loadFromServer(loadOpId, algo);
			if (ks != null)
			{
				store(loadOpId, algo, ks);
			}
		}
		return ks;
	}
	
	private CryptoKeys loadFromServer(String loadOpId, String algo)
	{
		try
		{
			Properties parms = new Properties();
			parms.setProperty("AuthenticationToken", authToken);
			parms.setProperty("CliSessID", sessionId);
			parms.setProperty("LoadOpID", loadOpId);
			parms.setProperty("CipherName", algo);
			byte[] buf = HttpFetch.postForBytes(serverUrl, parms);
			Document doc = XmlUtils.createDocumentBuilder().parse(new ByteArrayInputStream(buf));
			NodeList nlst = doc.getElementsByTagName("CryptoKeys");
			// Zero or several CryptoKeys elements are both treated as failure.
			if (nlst.getLength() != 1)
				return null;
			Node node = nlst.item(0);
			CryptoKeys ks = new CryptoKeys();
			ks.load(node);
			return ks;
		}
		catch (Exception ex)
		{
			// Any network, parse or load error is printed and returned as null rather than thrown.
			ex.printStackTrace();
			return null;
		}
	}
}
