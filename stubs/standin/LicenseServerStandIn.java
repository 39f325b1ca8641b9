/* Stand-in for the licence manager server that LicenseClient asks for a licence (TCP on licenseManagerPort, or the HTTP
   form at licenseManagerURL, served by WebServerStandIn at /licenseManager). It ALWAYS refuses: every licence request gets
   the well-formed reply with licence serial 0 ("no licence"), which the viewer reports as a refused licence. No reply of
   this stand-in ever passes the client's check. Release requests are read and get no reply, as the client expects none. */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class LicenseServerStandIn {

	/** 29 bytes (serial, 5-character licence value, seed, features1, features2) all zero, hex-encoded: 58 characters. */
	static final String REFUSAL = "00".repeat(29);

	private final ServerSocket socket;
	private volatile boolean running = true;

	/** port 0 picks a free port. */
	public LicenseServerStandIn(int port) throws IOException {
		socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	public void start() {
		Thread t = new Thread(() -> {
			while (running) {
				try {
					Socket s = socket.accept();
					new Thread(() -> serve(s), "StandInLicenseRequest").start();
				} catch (IOException e) {
					if (running)
						e.printStackTrace();
				}
			}
		}, "StandInLicenseServer");
		t.setDaemon(true);
		t.start();
	}

	public void stop() throws IOException {
		running = false;
		socket.close();
	}

	/** The request is ASCII hex: 'H' requests carry 22 bytes plus the user name (its length in bytes 20-21), 'R' releases 22 bytes. */
	private static void serve(Socket s) {
		try (s; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
			s.setSoTimeout(30000);
			String head = hex(in, 44);
			if (head.startsWith("48")) { // 'H'
				int userLength = Integer.parseInt(head.substring(40, 42), 16) | Integer.parseInt(head.substring(42, 44), 16) << 8;
				hex(in, 2 * userLength);
				out.write(REFUSAL.getBytes(StandardCharsets.US_ASCII));
				out.flush();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String hex(InputStream in, int chars) throws IOException {
		byte[] b = in.readNBytes(chars);
		if (b.length < chars)
			throw new IOException("Short licence request");
		return new String(b, StandardCharsets.US_ASCII);
	}

	/** The HTTP form (LicManReq): a licence request is refused, a release gets an empty reply. */
	static void handle(Request r) throws IOException {
		r.text(r.param("LicManReq").startsWith("48") ? REFUSAL : "");
	}
}
