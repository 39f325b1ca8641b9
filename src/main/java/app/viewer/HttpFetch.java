/*
 * Static helpers that open local or remote resources through ResourceConnection, follow redirects,
 * send URL-encoded or multipart form data, and read responses as bytes, text or a file. Shared
 * static state affects every call: the base URL that resolves relative locations, the timeout and
 * the SSL install flag. openAt is the main path. It rewrites the location, resolves it against
 * baseUrl and the optional data dictionary, opens it, and repeats on redirect. copyToFile adds
 * encryption conversion and progress logging. The post helpers pair openGet or openHead with
 * writeForm or writeMultipart before opening.
 */
package app.viewer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class HttpFetch
{
	/**
	 * Set only after installTrustAll succeeds; that method is synchronized, so the check-and-set
	 * does not race.
	 */
	private static boolean sslInstalled = false;
	/**
	 * While null, every location passed in must be an absolute URL, because new URL(null, spec)
	 * rejects relative specs.
	 */
	private static URL baseUrl = null;
	private static int timeoutMillis = 30000;
	
	public static ResourceConnection open(String fileRef) throws Exception
	{
		return openAt(fileRef, 0);
	}
	
	/**
	 * Example: "data/x.dcm?a=1&post=true" becomes a POST to "data/x.dcm" with form data
	 * "a=1&post=true", so the marker itself is sent. usePost and formData live outside the loop
	 * and carry over to redirect targets unless a target resolves to a file URL. For remote
	 * locations, startOffset is appended again on each pass.
	 */
	public static ResourceConnection openAt(String fileRef, long startOffset) throws Exception
	{
		URL currentLocation = null;
		String nextLoc = fileRef;
		String formData = "";
		boolean usePost = false;
		ResourceConnection connection = null;
		// follow URL redirection
		while (nextLoc != null)
		{
			if (nextLoc.indexOf("&post=true") != -1)
			{
				// use HTTP POST, the query part is sent as form data
				//
				usePost = true;
				int qPos = nextLoc.indexOf('?');
				if (qPos != -1)
				{
					formData = nextLoc.substring(qPos+1);
					nextLoc = nextLoc.substring(0, qPos);
				}
			}
			// Local paths cannot carry query arguments, so everything from "?" on is dropped.
			if (isLocalPath(nextLoc)) // local file / directory
			{
				int pos = nextLoc.indexOf("?");
				if (pos >= 0)
					nextLoc = nextLoc.substring(0, pos); // strip query args from local path
			}
			else // remote/absolute URL, add startOffset param
			{
				// Example: "a?x=1" with offset 500 becomes "a?x=1&startOffset=500", and "a"
				// becomes "a?startOffset=500".
				if (startOffset > 0)
				{
					if (nextLoc.indexOf("?") != -1) // argument already exists
						nextLoc += ("&startOffset="+startOffset);
					else
						nextLoc += ("?startOffset="+startOffset);
				}
			}
			
			currentLocation = new URL(baseUrl, nextLoc);
			// The data dictionary may replace the resolved URL; null and 999 are passed through as
			// they stand.
			if (Messages.getDataDictionary() != null)
				currentLocation = Messages.getDataDictionary().resolveUrl(currentLocation, null, 999);
			if (isFileUrl(currentLocation)) // local request, cannot use form data/POST with local files
				usePost = false;
			connection = new ResourceConnection(currentLocation);
			if (usePost)
			{
				// The form body must be written and the writer closed before openWithTimeout,
				// which sends the request.
				connection.openFormOutput();
				OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
				writer.write(formData);
				writer.flush();
				writer.close();
			}
			connection.openWithTimeout(timeoutMillis);
			
			// A non-null redirect closes this connection and restarts the loop with the new
			// location. When the loop ends, the connection is open on the final location.
			URL newLoc = connection.getRedirectUrl();
			if (newLoc != null) // redirection required, repeat process for new URL
			{
				connection.closeAll();
				connection = null;
				nextLoc = newLoc.toString();
			}
			else // all done
				nextLoc = null;
		}
		return connection;
	}	

	public static ResourceConnection openGet(String location) throws Exception
	{
		URL url = new URL(baseUrl, location);
		ResourceConnection connection = new ResourceConnection(url);
		connection.openFormOutput();
		return connection;
	}
	
	public static ResourceConnection openHead(String location) throws Exception
	{
		URL url = new URL(baseUrl, location);
		ResourceConnection connection = new ResourceConnection(url);
		connection.openMultipartOutput();
		return connection;
	}	
	
	/**
	 * Builds "k1=v1&k2=v2" with UTF-8 URL encoding, so key "a b" and value "c&d" give "a+b=c%26d".
	 * Pair order follows the Properties hash enumeration. The output is closed at the end, so
	 * openWithTimeout must follow to get the response.
	 */
	public static void writeForm(ResourceConnection connection, Properties property) throws Exception
	{
		String form = "";
		Enumeration keyNodes = property.keys();
		while (keyNodes.hasMoreElements())
		{
			String key = (String)keyNodes.nextElement();
			String value = property.getProperty(key);
			
			if (form.length() > 0) form += "&";
			String key_encoded = URLEncoder.encode(key, "UTF-8");
			String value_encoded = URLEncoder.encode(value, "UTF-8");
			form += (key_encoded+"="+value_encoded);
		}
		OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
		writer.write(form);
		writer.flush();
		writer.close();
		connection.closeOutput();
	}
	
	// write the properties as multipart form data
	//
	public static void writeMultipart(ResourceConnection connection, Properties property) throws Exception
	{
		Enumeration keyNodes = property.keys();
		while (keyNodes.hasMoreElements())
		{
			String key = (String)keyNodes.nextElement();
			String value = property.getProperty(key);
			
			// This prefix is tested before "file." because it also starts with "file.".
			// "file.deflate.img" becomes field "img" with the deflate flag, and "file.img" becomes
			// field "img" without it.
			if (key.startsWith("file.deflate."))
			{
				// interpret value as filename, added with the deflate flag set
				String key_dec = key.substring(13);
				connection.addFile(key_dec, new File(value), true);
			}
			else if (key.startsWith("file."))
			{
				// interpret value as filename, added as is
				String key_dec = key.substring(5);
				connection.addFile(key_dec, new File(value), false);
			}
			else
			{
				connection.addField(key, value);
			}
		}
		connection.finishMultipart();
		connection.closeOutput();
	}	
	
	/**
	 * Reads in 128 KiB chunks until readBytes returns zero or less, then returns all the bytes
	 * collected.
	 */
	public static byte[] readBytes(ResourceConnection connection) throws Exception
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte readBuf[] = new byte[131072];
		int bytesRead = 0;
		while ((bytesRead = connection.readBytes(readBuf))>0)
		{
			bos.write(readBuf, 0, bytesRead);
		}
		bos.close();
		return bos.toByteArray();
	}
	
	/**
	 * Lines are decoded as UTF-8 and rejoined with "\n", so CRLF input becomes LF and a trailing
	 * newline is always present on non-empty output.
	 */
	public static String readString(ResourceConnection connection) throws Exception
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
		StringBuffer strbuf = new StringBuffer("");
		String line = "";
		while ((line = reader.readLine()) != null)
		{
			strbuf.append(line);
			strbuf.append("\n");
		}
		reader.close();
		return strbuf.toString();
	}
	
	/**
	 * Deletes any existing target, creates missing parent folders, then streams chunks into an
	 * EncryptingOutputStream. Returns false when the file cannot be created. Progress maps bytes
	 * into [minValue, maxValue]: with 10 and 50, 250 of 1000 bytes logs 10 + 0.25*40 = 20. An
	 * unknown length logs Long.MAX_VALUE. On an exception the partial file is deleted and the
	 * exception rethrown. If runner reports active, reading stops after the current chunk, the
	 * file is deleted and false is returned.
	 */
	public static boolean copyToFile(ResourceConnection connection, String targetFile, ValueWriter logger, 
			long minValue, long maxValue, String logMessage, Lifecycle runner) throws Exception
	{
		boolean writeSuccess = true;
		File tempTarget = new File(targetFile);
		if (tempTarget.exists()) // delete before fetching new data
			tempTarget.delete();
		String targetFolder = tempTarget.getParent();
		if (targetFolder != null)
		{
			File targetDir = new File(targetFolder);
			if (!targetDir.exists())
				targetDir.mkdirs();
		}
		byte[] buffer = new byte[131072];
		if (tempTarget.createNewFile()) 
		{
			EncryptingOutputStream os = new EncryptingOutputStream(new FileOutputStream(tempTarget));
			int bytesRead = 0;
			int totalBytes = 0;
			// A local source under a name the data dictionary accepts is decoded while reading,
			// and a target under such a name is encoded while writing. When both hold, the bytes
			// are copied unchanged.
			boolean fromEnc = false, toEnc = false; // handle encryption/decryption on the fly
			// getDataDictionary is null-checked here, as in openAt.
			if (Messages.getDataDictionary() != null && Messages.getDataDictionary().isConnected()) // is encryption enabled?
			{
				if (connection.getUrl() != null && connection.getUrl().getProtocol().equalsIgnoreCase("file")) // source are local file(s)
				{
					File fromFile = new File(connection.getUrl().toURI());
					if (Messages.getDataDictionary().isValidName(fromFile.getAbsolutePath()))
						fromEnc = true;
				}
				if (Messages.getDataDictionary().isValidName(tempTarget.getAbsolutePath())) // to encrypted location
					toEnc = true;
				if (fromEnc && toEnc) // both encrypted, copy without conversion
				{
					fromEnc = false;
					toEnc = false;
				}
			}
			try
			{
				while (true)
				{
					bytesRead = connection.readBytes(buffer);
					if (fromEnc)
						FileUtils.decode(buffer, 0, bytesRead); // decrypt on the fly
					if (bytesRead > 0)
					{
						if (toEnc)
							FileUtils.encode(buffer, 0, bytesRead); // encrypt on the fly
						os.write(buffer, 0, bytesRead);
						totalBytes += bytesRead;
						if (logger != null)
						{
							long percent = Long.MAX_VALUE;
							if (connection.getContentLength() != Long.MAX_VALUE && connection.getContentLength() > 0)
								percent = (long)(minValue + 
								(double)totalBytes/(double)connection.getContentLength()*(maxValue - minValue));
							logger.writeTimestampedLog(connection, percent, logMessage);
						}
						if (runner != null && runner.isActive()) break;
					}
					else
					{
						break;
					}
				}
			}
			catch (Exception e)
			{
				writeSuccess = false;
				throw e;
			}
			finally
			{
				if (os != null) os.close();
				if (tempTarget != null && tempTarget.exists() && !writeSuccess) // cleanup in case of error
					tempTarget.delete();
			}
			if (logger != null)
				logger.writeTimestampedLog(connection, maxValue, logMessage);
			if (runner != null && runner.isActive())
			{
				tempTarget.delete();
				writeSuccess = false;
			}
		}
		else
		{
			writeSuccess = false;
		}
		return writeSuccess;
	}

	/**
	 * Never throws. Failures print a stack trace and, if logDisplay is given, post a level-2
	 * TimestampedItem whose text comes from the primary logger. After a successful remote
	 * download, the data dictionary receives the source and target URLs through copyFile. The
	 * connection is always closed. The method also returns false when runner reports active at the
	 * end.
	 */
	public static boolean downloadToFile(String fileRef, String targetFilePath, ValueWriter logger, 
			int minValue, int maxValue, String logMessage, Lifecycle runner, TimestampedItemListener logDisplay)
	{
		boolean success = false;
		ResourceConnection connection = null;
		try
		{
			connection = open(fileRef);
			File targetFile = new File(targetFilePath);
			success = copyToFile(connection, targetFilePath, logger, minValue, maxValue, logMessage, runner);
			if (success && !isFileUrl(connection.getUrl()) && Messages.getDataDictionary() != null) // feedback of cached file
				Messages.getDataDictionary().copyFile(connection.getUrl(), targetFile.toURI().toURL());
		}
		catch (FileNotFoundException fe)
		{
			success = false;
			fe.printStackTrace();
			if (logDisplay != null)
				logDisplay.onItem(new TimestampedItem(2, (""+fe.getMessage()+": "+Messages.getPrimaryLogger().getText("err.dlg.fileNotFoundExc.msg"))));
		}
		catch (Exception e)
		{
			success = false;
			e.printStackTrace();
			if (logDisplay != null)
				logDisplay.onItem(new TimestampedItem(2, Messages.getPrimaryLogger().getText("err.dlg.unableToDownloadFileExc.msg")));
		}
		finally
		{
			if (connection != null)
			{
				try
				{
					connection.closeAll();
					connection = null;
				}
				catch (Exception e) {}
			}
		}
		if (runner != null)	if (runner.isActive()) success = false;
		return success;
	}
	
	/**
	 * Any failure returns "", so callers cannot tell an empty response from an error.
	 */
	public static String fetchString(String location)
	{
		try
		{
			ResourceConnection connection = open(location);
			String result = readString(connection);
			connection.closeAll();
			return result;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return "";
		}
	}	
	
	/**
	 * Any failure returns an empty array, just as an empty response would.
	 */
	public static byte[] fetchBytes(String location)
	{
		try
		{
			ResourceConnection connection = open(location);
			byte[] result = readBytes(connection);
			connection.closeAll();
			return result;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return new byte[0];
		}
	}
	
	/**
	 * On each redirect the same form parameters are written again to the new location before it is
	 * opened.
	 */
	public static String postForString(String location, Properties formParams) throws Exception
	{
		ResourceConnection connection = null;
		String nextLoc = location;
		while (nextLoc != null)
		{
			connection = openGet(nextLoc);
			writeForm(connection, formParams);
			connection.openWithTimeout(timeoutMillis);
			URL newLoc = connection.getRedirectUrl();
			if (newLoc != null) // redirection required, repeat process for new URL
			{
				connection.closeAll();
				connection = null;
				nextLoc = newLoc.toString();
			}
			else
				nextLoc = null;
		}
		String result = readString(connection);
		connection.closeAll();
		return result;
	}
	
	public static byte[] postForBytes(String location, Properties formParams) throws Exception
	{
		ResourceConnection connection = null;
		String nextLoc = location;
		while (nextLoc != null)
		{
			connection = openGet(nextLoc);
			writeForm(connection, formParams);
			connection.openWithTimeout(timeoutMillis);
			URL newLoc = connection.getRedirectUrl();
			if (newLoc != null) // redirection required, repeat process for new URL
			{
				connection.closeAll();
				connection = null;
				nextLoc = newLoc.toString();
			}
			else
				nextLoc = null;
		}
		byte[] result = readBytes(connection);
		connection.closeAll();
		return result;
	}
	
	/**
	 * Follows redirects like postForString but sends the parameters as multipart data, so "file."
	 * keys upload files, and those files are re-sent to each redirect target.
	 */
	public static String postMultipartForString(String location, Properties formParams) throws Exception
	{
		ResourceConnection connection = null;
		String nextLoc = location;
		while (nextLoc != null)
		{
			connection = openHead(nextLoc);
			writeMultipart(connection, formParams);
			connection.openWithTimeout(timeoutMillis);
			URL newLoc = connection.getRedirectUrl();
			if (newLoc != null) // redirection required, repeat process for new URL
			{
				connection.closeAll();
				connection = null;
				nextLoc = newLoc.toString();
			}
			else
				nextLoc = null;
		}
		String result = readString(connection);
		connection.closeAll();
		return result;
	}
	
	/**
	 * Sets process-wide defaults for HttpsURLConnection. The AllHostsVerifier is created before it
	 * is installed, so it keeps and defers to the previous default verifier. The trust manager has
	 * no delegate and no chain, so every chain goes to the platform default trust manager. A
	 * failure is printed and leaves the flag false, so a later call tries again.
	 */
	public static synchronized void installTrustAll()
	{
		if (!sslInstalled)
		{
			try 
			{
				HttpsURLConnection.setDefaultHostnameVerifier(new AllHostsVerifier());
				CertChainTrustManager manager = new CertChainTrustManager(null, null);
				TrustManager[] mgrs = new TrustManager[1];
				mgrs[0] = manager;
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(null, mgrs, null);
				HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
				sslInstalled = true;
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	}

	public static URL getBaseUrl()
	{
		return baseUrl;
	}

	public static void setBaseUrl(URL baseUrl)
	{
		HttpFetch.baseUrl = baseUrl;
	}

	public static void setTimeoutMillis(int timeoutMillis)
	{
		HttpFetch.timeoutMillis = timeoutMillis;
	}

	/**
	 * Resolves the location against baseUrl; an unparseable location counts as not local.
	 */
	public static boolean isLocalPath(String location)
	{
		try
		{
			URL url = new URL(baseUrl, location);
			return isFileUrl(url);
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	public static boolean isFileUrl(URL url)
	{
		return (url != null && url.getProtocol().equalsIgnoreCase("file"));
	}
}
