/*
 * Requests and releases a license from a license manager, either over a raw TCP socket to the
 * code-base host on the configured listen port when the licenseKey setting is empty, or by an HTTP
 * POST to the URL that licenseKey names. Host addresses are resolved once into static fields
 * shared by all instances and reused until reset(). requestLicense builds a binary request,
 * hex-encodes it, sends it, hex-decodes the reply and checks a seed derived from a random
 * challenge before storing license fields in DemoLicense. releaseLicense sends a similar
 * fixed-size request and reads no reply. toHex and fromHex supply the two-digits-per-byte encoding
 * used in both directions.
 */
package app.viewer;

import it.drarivo.imageviewer.ImageViewer;
import it.drarivo.imageviewer.DemoLicense;
import it.drarivo.imageviewer.display.ImageDisplayPanel;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Properties;
import java.util.Random;

public class LicenseClient
{
	/**
	 * Set only after every lookup in resolveAddresses succeeds; after an exception it stays false
	 * so the next call retries, though fields resolved before the failure keep their new values.
	 */
	private static boolean resolved = false;
	private static String documentAddress = "";
	private static String codeAddress = "";
	private static String serverAddress = "";
	/**
	 * Raw bytes of the local host address; both requests read indices 0 to 3 only.
	 */
	private static byte[] localAddress = null;
	private ImageViewer viewer = null;

	// methods
	public LicenseClient(ImageViewer viewer)
	{
		this.viewer = viewer;
	}

	/**
	 * Clears the cached results so the next resolveAddresses performs every lookup again.
	 */
	public static void reset()
	{
		resolved = false;
		documentAddress = "";
		codeAddress = "";
		serverAddress = "";
		localAddress = null;
	}

	public static void resolveAddresses()
	{
		if (!resolved)
		{
			InetAddress inetAddress;

			try
			{
				// get local address
				inetAddress = InetAddress.getLocalHost();
				localAddress = inetAddress.getAddress();

				// get document address
				inetAddress = InetAddress.getByName(ImageViewer.getInstance().applet.getDocumentBase().getHost());
				documentAddress = inetAddress.getHostAddress();

				// get code address
				inetAddress = InetAddress.getByName(ImageViewer.getInstance().applet.getCodeBase().getHost());
				codeAddress = inetAddress.getHostAddress();

				// get server address
				if (!Settings.getInstance().licenseKey.isEmpty())
				{
					// licenseKey is resolved against the document base, so a relative path yields
					// the document host while an absolute URL yields its own host.
					inetAddress = InetAddress.getByName((new URL(ImageViewer.getInstance().applet.getDocumentBase(),
							Settings.getInstance().licenseKey)).getHost());
					serverAddress = inetAddress.getHostAddress();
				}

				resolved = true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	// returns 0 when licensed, 2 when the servers differ, 3 on connection failure,
	// 4 when the license is refused and 5 on an unexpected response
	public int requestLicense()
	{
		int status = 6;

		boolean connected = false;
		OutputStream soutput = null;
		InputStream sinput = null;
		Socket s = null;

		// resolve addresses (only the first time)
		resolveAddresses();

		try
		{
			// Empty key means socket mode, where the connection opens here. Otherwise "connected"
			// only records that the license server resolves to the same address as the code base;
			// the HTTP call happens later.
			if (Settings.getInstance().licenseKey.length() == 0)
			{
				// connect to the server
				s = new Socket(codeAddress, Settings.getInstance().listenPort);

				// get streams
				soutput = s.getOutputStream();
				sinput = s.getInputStream();

				connected = true;
			}
			else
			{
				if (!codeAddress.equalsIgnoreCase(serverAddress))
				{
					status = 2;
				}
				else
				{
					connected = true;
				}
			}
		}
		catch (Exception e)
		{
			// A socket failure leaves connected false, so no request is built and 3 is returned.
			status = 3;
			e.printStackTrace();
		}

		if (connected)
		{
			byte[] respbytes = null;
			boolean error = true;

			try
			{
				// random challenge
				Random rand = new SecureRandom();
				int randval = rand.nextInt();

				// response length
				int len = 58;

				// prepare license request
				ByteArrayOutputStream licreq = new ByteArrayOutputStream();

				// check identification
				String request = "";
				licreq.write('H');

				// The two bytes after the leading 'H' depend on whether the session matches the
				// embedded keys.
				if (AppState.getInstance().getSessionId().matchesEmbeddedKeys()) // serial code session
				{
					licreq.write('B');
					licreq.write('S');
				}
				else
				{
					licreq.write('T');
					licreq.write('B');
				}

				// request challenge build
				licreq.write(localAddress[0]);
				licreq.write((byte)(randval & 0xFF));

				licreq.write(localAddress[1]);
				licreq.write((byte)((randval >> 8) & 0xFF));

				licreq.write(localAddress[2]);
				licreq.write((byte)((randval >> 16) & 0xFF));

				licreq.write(localAddress[3]);
				licreq.write((byte)((randval >> 24) & 0xFF));

				// append client session id
				String scliid = AppState.getInstance().getSessionId().getCliSessionId();
				// Keeps the last nine characters. A session id shorter than nine makes substring
				// throw, which the catch below turns into status 5.
				scliid = scliid.substring(scliid.length() - 9, scliid.length());
				while (scliid.length() < 9)
				{
					scliid = "0" + scliid;
				}
				licreq.write(scliid.getBytes(), 0, 9);

				// append user name
				String clientUser = AppState.getInstance().getSessionId().getUsername();
				byte[] clientUserArray = null;
				int clientUserLength = 0;

				if ((clientUser != null) && (!clientUser.isEmpty()))
				{
					clientUserArray = clientUser.getBytes("UTF-8");
					clientUserLength = clientUserArray.length;
				}

				// User name length goes out as two little-endian bytes followed by its UTF-8
				// bytes; "abc" gives 03 00 61 62 63, and a null or empty name gives 00 00 only.
				licreq.write((byte)(clientUserLength & 0xFF));
				licreq.write((byte)((clientUserLength >> 8) & 0xFF));

				if ((clientUserArray != null) && (clientUserArray.length > 0) && (clientUserLength > 0))
				{
					licreq.write(clientUserArray, 0, clientUserLength);
				}

				// convert the request to a hex string
				String licReqString = toHex(licreq.toByteArray());

				// call license server
				String licresp = "";
				OutputStream output = null;
				InputStream input = null;
				Socket socket = null;

				// Socket mode reuses the socket opened above and closes it after one exchange.
				if (Settings.getInstance().licenseKey.length() == 0)
				{
					output = soutput;
					input = sinput;
					socket = s;

					// send request
					output.write(licReqString.getBytes());
					output.flush();

					// read response
					byte[] lbuf = new byte[len];
					int val = 0;

					// Reads exactly len bytes one at a time. A -1 before the last byte sets error
					// and stops the loop, so error ends false only when all 58 bytes arrived.
					for (int i = 0; i < lbuf.length; i++)
					{
						val = input.read();
						if (val == -1)
						{
							error = true;
							break;
						}
						else
						{
							error = false;
						}

						lbuf[i] = (byte)(val & 0xFF);
					}

					// close streams
					output.close();
					input.close();
					socket.close();

					// get license response
					licresp = new String(lbuf);
				}
				else
				{
					// prepare request
					Properties props = new Properties();
					// HTTP mode wraps the hex request with the port and session fields as form
					// properties. A reply shorter than len characters counts as an error, while a
					// longer one is passed on to fromHex.
					props.setProperty("LicManPort", "" + Settings.getInstance().listenPort);
					props.setProperty("LicManReq", licReqString);
					props.setProperty("AuthenticationToken", AppState.getInstance().getSessionId().getAuthToken());
					props.setProperty("CliSessID", AppState.getInstance().getSessionId().getCliSessionId());
					props.setProperty("Username", AppState.getInstance().getSessionId().getUsername());

					// send request
					licresp = HttpFetch.postForString(Settings.getInstance().licenseKey, props);

					if (licresp.length() < len)
					{
						error = true;
					}
					else
					{
						error = false;
					}
				}

				if (!error)
				{
					// convert response from its hex form
					respbytes = fromHex(licresp);

					// convert response
					if (respbytes != null)
					{
						// The decoded reply is read as little-endian ints: serial from bytes 0–3,
						// a five-character code from 4–8, seed from 9–12 and two feature masks
						// from 13–16 and 17–20. A 58-character reply decodes to 29 bytes, enough
						// for all of them. fromHex returns null for odd length or a non-hex pair,
						// which takes the else branch.
						int licserial = respbytes[0] & 0x000000FF;
						licserial |= (respbytes[1] << 8) & 0x0000FF00;
						licserial |= (respbytes[2] << 16) & 0x00FF0000;
						licserial |= (respbytes[3] << 24) & 0xFF000000;

						String licval = new String(respbytes, 4, 5);

						int licseed = respbytes[9] & 0x000000FF;
						licseed |= (respbytes[10] << 8) & 0x0000FF00;
						licseed |= (respbytes[11] << 16) & 0x00FF0000;
						licseed |= (respbytes[12] << 24) & 0xFF000000;

						boolean licenseSign = true;

						// The expected seed comes from the challenge through int arithmetic that
						// wraps on overflow. Its bytes are then reordered: result byte 0 takes
						// signature byte 1, byte 1 takes byte 3, byte 2 keeps byte 2 and byte 3
						// takes byte 0.
						int signature = randval + 51376813;
						signature = signature * 21;
						signature = signature - 800578;

						// check number
						int rlicseed;
						rlicseed = (signature >> 8) & 0x000000FF;
						rlicseed |= ((signature >> 24) << 8) & 0x0000FF00;
						rlicseed |= ((signature >> 16) << 16) & 0x00FF0000;
						rlicseed |= (signature << 24) & 0xFF000000;

						// The returned seed passes if it lies within 1317 of the expected value,
						// both ends included.
						if ((licseed < (rlicseed - 1317)) || (licseed > (rlicseed + 1317)))
						{
							licenseSign = false;
						}

						int licfeat1 = respbytes[13] & 0x000000FF;
						licfeat1 |= (respbytes[14] << 8) & 0x0000FF00;
						licfeat1 |= (respbytes[15] << 16) & 0x00FF0000;
						licfeat1 |= (respbytes[16] << 24) & 0xFF000000;

						int licfeat2 = respbytes[17] & 0x000000FF;
						licfeat2 |= (respbytes[18] << 8) & 0x0000FF00;
						licfeat2 |= (respbytes[19] << 16) & 0x00FF0000;
						licfeat2 |= (respbytes[20] << 24) & 0xFF000000;

						// store license information
						DemoLicense.setDemoLevel(licserial);
						DemoLicense.setLicenseCode(licval);
						DemoLicense.setFeatureMask(licfeat1);
						DemoLicense.setExtraFeatures(licfeat2);

						// set fit to panel
						ImageDisplayPanel.getBurnerId().setShowTiledText(DemoLicense.getDemoLevel() == 1 ||
								DemoLicense.getDemoLevel() == 2);

						// register license
						if (licserial == ((byte)0x00))
						{
							// no license
							status = 4;
						}
						else if (licenseSign &&
								((licserial == 1) || (licserial == 2) ||
										(licserial == 4) ||
										(licserial == 8)))
						{
							// Success needs both the seed check and a serial of 1, 2, 4 or 8.
							// Serial 3 with a good seed sets error, and the final mapping turns it
							// into 5.
							status = 0;
						}
						else
						{
							status = 4;
							error = true;
						}
					}
					else
					{
						status = 4;
						error = true;
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				error = true;
				status = 4;
			}

			// Any nonzero status becomes 5 when error is set and 4 otherwise. Serial 0 stays 4,
			// while a bad seed, an exception (whose 4 is overwritten), a short reply or an
			// undecodable reply all end as 5.
			if (status != 0)
			{
				if (error)
				{
					status = 5;
				}
				else
				{
					status = 4;
				}
			}
		}

		return status;
	}

	/**
	 * Returns false at once when the code base and document base hosts differ, or in HTTP mode
	 * when the license server resolves elsewhere. Otherwise true means the request was written to
	 * the socket or the POST returned; no reply content is checked.
	 */
	public boolean releaseLicense()
	{
		boolean success = false;
		OutputStream soutput = null;
		InputStream sinput = null;
		Socket s = null;

		// resolve addresses (only the first time)
		resolveAddresses();

		try
		{
			// the code base and the document base must be on the same host
			if (!codeAddress.equalsIgnoreCase(documentAddress))
			{
				return false;
			}

			if (Settings.getInstance().licenseKey.length() == 0)
			{
				// connect to the server
				s = new Socket(codeAddress, Settings.getInstance().listenPort);

				// get streams
				soutput = s.getOutputStream();
				sinput = s.getInputStream();

				// set success flag
				success = true;
			}
			else
			{
				if (!codeAddress.equalsIgnoreCase(serverAddress))
				{
					return false;
				}
				else
				{
					success = true;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		if (success)
		{
			try
			{
				// prepare license request
				byte[] licreq = new byte[22];
				byte[] licresp = new byte[58]; // response length

				// check identification
				String request = "";

				if (AppState.getCurrentInstance().getSessionId().matchesEmbeddedKeys()) // serial code session
				{
					licreq[0] = (byte)'R';
					licreq[1] = (byte)'V';
					licreq[2] = (byte)'S';
				}
				else
				{
					licreq[0] = (byte)'R';
					licreq[1] = (byte)'E';
					licreq[2] = (byte)'L';
				}

				// Same interleave as in requestLicense, but in a fixed 22-byte array: address at
				// odd indices 3–9 and challenge at even indices 4–10, with bytes 11–21 left zero.
				licreq[3] = localAddress[0];
				licreq[5] = localAddress[1];
				licreq[7] = localAddress[2];
				licreq[9] = localAddress[3];

				// random challenge
				Random rand = new SecureRandom();
				int randval = rand.nextInt();

				licreq[4] = (byte)(randval & 0xFF);
				licreq[6] = (byte)((randval >> 8) & 0xFF);
				licreq[8] = (byte)((randval >> 16) & 0xFF);
				licreq[10] = (byte)((randval >> 24) & 0xFF);

				// convert the request to a hex string
				String licReqString = toHex(licreq);

				// call license server
				String licresp_string = "";
				OutputStream output = null;
				InputStream input = null;
				Socket socket = null;

				// The socket is closed right after sending; no reply is read in this mode.
				if (Settings.getInstance().licenseKey.length() == 0)
				{
					output = soutput;
					input = sinput;
					socket = s;

					// send request
					output.write(licReqString.getBytes());
					output.flush();

					// close streams
					output.close();
					input.close();
					socket.close();
				}
				else
				{
					// prepare request
					Properties props = new Properties();
					// Sends the same properties as requestLicense except the user name; the
					// returned string is not examined.
					props.setProperty("LicManPort", "" + Settings.getInstance().listenPort);
					props.setProperty("LicManReq", licReqString);
					props.setProperty("AuthenticationToken", AppState.getInstance().getSessionId().getAuthToken());
					props.setProperty("CliSessID", AppState.getInstance().getSessionId().getCliSessionId());

					// send request
					licresp_string = HttpFetch.postForString(Settings.getInstance().licenseKey, props);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				success = false;
			}
		}

		return success;
	}

	/**
	 * Maps status codes 1 to 5 to a message looked up with a key built from character codes; any
	 * other code, including 0 for success, gives an empty string.
	 */
	public String getErrorMessage(int error)
	{
		String errorString = "";

		switch (error)
		{
			case 1:
				byte[] msgref = { 101, 114, 114, 46, 100, 108, 103, 46, 100, 105, 102, 102, 83, 101, 114, 118, 101, 114,
						115, 69, 114, 114, 46, 109, 115, 103 };
				errorString = Messages.getPrimaryLogger().getString(new String(msgref));
				break;
			case 2:
				msgref = new byte[] { 101, 114, 114, 46, 100, 108, 103, 46, 108, 105, 99, 77, 97, 110, 68, 105, 102, 102, 83,
						101, 114, 118, 101, 114, 115, 69, 114, 114, 46, 109, 115, 103 };
				errorString = Messages.getPrimaryLogger().getString(new String(msgref));
				break;
			case 3:
				msgref = new byte[] { 101, 114, 114, 46, 100, 108, 103, 46, 108, 105, 99, 77, 97, 110, 67, 111, 110, 110,
						101, 99, 116, 105, 111, 110, 69, 114, 114, 46, 109, 115, 103 };
				errorString = Messages.getPrimaryLogger().getString(new String(msgref));
				break;
			case 4:
				msgref = new byte[] { 101, 114, 114, 46, 100, 108, 103, 46, 108, 105, 99, 101, 110, 115, 101, 69, 114, 114,
						46, 109, 115, 103 };
				errorString = Messages.getPrimaryLogger().getString(new String(msgref));
				break;
			case 5:
				msgref = new byte[] { 101, 114, 114, 46, 100, 108, 103, 46, 108, 105, 99, 77, 97, 110, 85, 110, 101, 120,
						112, 101, 99, 116, 101, 100, 82, 101, 115, 112, 69, 114, 114, 46, 109, 115, 103 };
				errorString = Messages.getPrimaryLogger().getString(new String(msgref));
				break;
		}

		return errorString;
	}

	/**
	 * Each byte is masked to 0–255 before formatting so negative bytes are not sign-extended, and
	 * each one takes exactly two digits; an empty array gives "".
	 */
	public static String toHex(byte[] buf)
	{
		StringBuffer hexString = new StringBuffer("");

		for (int i = 0; i < buf.length; i++)
		{
			hexString.append(FormatUtil.formatHex(buf[i] & 0xFF, 2));
		}
		return hexString.toString();
	}

	/**
	 * Strips leading and trailing newlines, carriage returns, tabs and spaces, then decodes each
	 * two-character pair as base-16. Odd length or any pair that fails to parse returns null. For
	 * example " 0aFF\n" gives {0x0A, (byte)0xFF}, and a string that is empty after trimming gives
	 * an empty array.
	 */
	public static byte[] fromHex(String s)
	{
		while ((s.startsWith("\n")) || (s.startsWith("\r")) || (s.startsWith("\t")) || (s.startsWith(" ")))
		{
			s = s.substring(1);
		}

		while ((s.endsWith("\n")) || (s.endsWith("\r")) || (s.endsWith("\t")) || (s.endsWith(" ")))
		{
			s = s.substring(0, s.length() - 1);
		}

		if (s.length() % 2 != 0)
		{
			return null;
		}

		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < s.length() / 2; i++)
		{
			try
			{
				b[i] = (byte)(Integer.parseInt(s.substring(i * 2, (i * 2) + 2), 16) & 0xff);
			}
			catch (Exception e)
			{
				return null;
			}
		}
		return b;
	}
}
