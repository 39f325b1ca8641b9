package app.viewer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.DeflaterOutputStream;

/**
 * One request to a URL (HTTP(S) or local file). Form or multipart output is written before
 * openWithTimeout sends the request; redirects are not followed but reported by getRedirectUrl.
 */
public class ResourceConnection
{
	private static final String CRLF = "\r\n";

	private URL url;
	private URLConnection connection = null;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	private URL redirectUrl = null;
	private String boundary = null;

	public ResourceConnection(URL url) throws IOException
	{
		this.url = url;
		// openConnection does not connect yet, so request settings can still be made.
		this.connection = url.openConnection();
		// With redirects off a 3xx reply reaches openWithTimeout and its Location is reported
		// instead of followed.
		if (connection instanceof HttpURLConnection)
			((HttpURLConnection)connection).setInstanceFollowRedirects(false);
	}

	// POST with an url-encoded form body
	public void openFormOutput() throws IOException
	{
		// Method and headers must be set before getOutputStream or openWithTimeout.
		connection.setDoOutput(true);
		if (connection instanceof HttpURLConnection)
			((HttpURLConnection)connection).setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	}

	// POST with a multipart/form-data body
	public void openMultipartOutput() throws IOException
	{
		// Boundary made from the clock in hex; addField, addFile and finishMultipart need this
		// call first.
		boundary = "----------" + Long.toHexString(System.currentTimeMillis()) + Long.toHexString(System.nanoTime());
		connection.setDoOutput(true);
		if (connection instanceof HttpURLConnection)
			((HttpURLConnection)connection).setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
	}

	public OutputStream getOutputStream() throws IOException
	{
		// an HTTP body is held here until openWithTimeout, so the connection opens with its timeouts
		if (outputStream == null)
			outputStream = connection instanceof HttpURLConnection ? new ByteArrayOutputStream() : connection.getOutputStream();
		return outputStream;
	}

	public void writeString(String s) throws IOException
	{
		// Every text piece is sent as UTF-8 bytes.
		getOutputStream().write(s.getBytes("UTF-8"));
	}

	public void addField(String name, String value) throws IOException
	{
		writeString("--" + boundary + CRLF);
		// Each part is: boundary line, headers, blank line, content, CRLF.
		writeString("Content-Disposition: form-data; name=\"" + name + "\"" + CRLF + CRLF);
		writeString(value + CRLF);
	}

	// the file content goes as a part named name, deflate-compressed when deflate is set
	public void addFile(String name, File file, boolean deflate) throws IOException
	{
		writeString("--" + boundary + CRLF);
		writeString("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + file.getName() + "\"" + CRLF);
		writeString("Content-Type: application/octet-stream" + CRLF + CRLF);
		OutputStream os = getOutputStream();
		OutputStream target = os;
		if (deflate)
		{
			// the part must not close the request stream
			target = new DeflaterOutputStream(new FilterOutputStream(os)
			{
				// FilterOutputStream would otherwise pass an array on one byte at a time.
				public void write(byte[] b, int off, int len) throws IOException { out.write(b, off, len); }
				// Called when the deflater finishes; flushing instead of closing keeps the request
				// stream open for the next part.
				public void close() throws IOException { flush(); }
			});
		}
		FileInputStream fis = new FileInputStream(file);
		try
		{
			byte[] buffer = new byte[65536];
			int n;
			// read gives -1 at the end of the file; up to 64 KiB per read.
			while ((n = fis.read(buffer)) > 0)
				target.write(buffer, 0, n);
		}
		finally
		{
			fis.close();
		}
		if (deflate)
			target.close();
		writeString(CRLF);
	}

	public void finishMultipart() throws IOException
	{
		// The closing boundary ends with "--"; nothing belongs after it.
		writeString("--" + boundary + "--" + CRLF);
	}

	public void closeOutput() throws IOException
	{
		if (outputStream != null)
		{
			outputStream.flush();
			outputStream.close();
		}
	}

	/**
	 * Sends the request. A 3xx reply with a Location header sets the redirect URL; otherwise the
	 * reply body is opened (an HTTP error throws, e.g. FileNotFoundException for 404).
	 */
	public void openWithTimeout(int timeoutMillis) throws IOException
	{
		connection.setConnectTimeout(timeoutMillis);
		connection.setReadTimeout(timeoutMillis);
		// A buffered HTTP body is sent here, after the timeouts are set; writing it opens the
		// connection, so the connect() below then has no effect.
		if (outputStream instanceof ByteArrayOutputStream)
		{
			OutputStream os = connection.getOutputStream();
			((ByteArrayOutputStream)outputStream).writeTo(os);
			os.close();
		}
		connection.connect();
		if (connection instanceof HttpURLConnection)
		{
			HttpURLConnection http = (HttpURLConnection)connection;
			int code = http.getResponseCode();
			String location = http.getHeaderField("Location");
			// A 3xx without Location is handled as a normal reply and its body is opened.
			if (code >= 300 && code < 400 && location != null)
			{
				// Resolved against the request URL, so a relative Location works.
				redirectUrl = new URL(url, location);
				return;
			}
		}
		// Not reached after a redirect, so inputStream stays null in that case.
		inputStream = connection.getInputStream();
	}

	public URL getRedirectUrl()
	{
		return redirectUrl;
	}

	public URL getUrl()
	{
		return url;
	}

	public URLConnection getConnection()
	{
		return connection;
	}

	public InputStream getInputStream()
	{
		return inputStream;
	}

	// Long.MAX_VALUE when the length is unknown
	public long getContentLength()
	{
		long len = connection.getContentLengthLong();
		return len < 0 ? Long.MAX_VALUE : len;
	}

	public String getContentType()
	{
		String type = connection.getContentType();
		// A reply without Content-Type gives "".
		return type == null ? "" : type;
	}

	public int readBytes(byte[] buffer) throws IOException
	{
		// Gives -1 at the end of the body; openWithTimeout must have opened the body first.
		return inputStream.read(buffer);
	}

	public void closeAll()
	{
		// Close errors are ignored so the rest is still released; the fields are nulled so a
		// second call closes nothing.
		try
		{
			if (inputStream != null) inputStream.close();
		}
		catch (IOException e) {}
		try
		{
			if (outputStream != null) outputStream.close();
		}
		catch (IOException e) {}
		if (connection instanceof HttpURLConnection)
			((HttpURLConnection)connection).disconnect();
		inputStream = null;
		outputStream = null;
	}
}
