/* Stand-in support for the servers the viewer talks to (web server, licence manager, sharing portal): one HTTP request
   of com.sun.net.httpserver with its query, url-encoded form or multipart fields, and the replies. */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.InflaterInputStream;

final class Request {

	interface Handler { void handle(Request r) throws Exception; }

	private static final Pattern PART_NAME = Pattern.compile("(?i)[; ]name=\"([^\"]*)\"");

	final HttpExchange exchange;
	final Map<String, String> params = new TreeMap<>();
	final Map<String, byte[]> files = new HashMap<>();

	Request(HttpExchange exchange) throws IOException {
		this.exchange = exchange;
		form(exchange.getRequestURI().getRawQuery());
		byte[] body = exchange.getRequestBody().readAllBytes();
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data"))
			multipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
		else if (body.length > 0)
			form(new String(body, StandardCharsets.ISO_8859_1));
		// "file.deflate.X" parts come with the field Content-Encoding=deflate
		if ("deflate".equalsIgnoreCase(params.get("Content-Encoding")))
			for (Map.Entry<String, byte[]> e : files.entrySet())
				e.setValue(new InflaterInputStream(new ByteArrayInputStream(e.getValue())).readAllBytes());
	}

	/** Binds a server to 127.0.0.1 only (port 0 picks a free one). */
	static HttpServer server(int port) throws IOException {
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.setExecutor(Executors.newCachedThreadPool());
		return s;
	}

	static void on(HttpServer server, String path, Handler h) {
		server.createContext(path, x -> {
			try {
				h.handle(new Request(x));
			} catch (Exception e) {
				e.printStackTrace();
				try {
					x.sendResponseHeaders(500, -1);
				} catch (IOException ignored) {
				}
			} finally {
				x.close();
			}
		});
	}

	String param(String name) {
		String v = params.get(name);
		return v == null ? "" : v;
	}

	boolean isTrue(String name) {
		return param(name).equalsIgnoreCase("true");
	}

	String path() {
		return exchange.getRequestURI().getPath();
	}

	/** The server's own address as the client reached it, e.g. http://127.0.0.1:8080 */
	String base() {
		return "http://" + exchange.getRequestHeaders().getFirst("Host");
	}

	void reply(int code, String type, byte[] data) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		if (data.length > 0)
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(data);
			}
	}

	void text(String s) throws IOException {
		reply(200, "text/plain; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
	}

	void xml(String s) throws IOException {
		reply(200, "text/xml; charset=UTF-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + s).getBytes(StandardCharsets.UTF_8));
	}

	void notFound() throws IOException {
		reply(404, "text/plain", new byte[0]);
	}

	static String el(String name, Object value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder("<").append(name).append('>');
		for (char c : s.toCharArray())
			sb.append(c == '<' ? "&lt;" : c == '>' ? "&gt;" : c == '&' ? "&amp;" : String.valueOf(c));
		return sb.append("</").append(name).append('>').toString();
	}

	private void form(String s) {
		if (s == null)
			return;
		for (String kv : s.split("&")) {
			if (kv.isEmpty())
				continue;
			int i = kv.indexOf('=');
			params.put(decode(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : decode(kv.substring(i + 1)));
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s; // the viewer sends some values without encoding them
		}
	}

	private void multipart(byte[] b, String boundary) {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int p = indexOf(b, delim, 0);
		while (p >= 0) {
			int start = p + delim.length;
			if (start + 1 >= b.length || (b[start] == '-' && b[start + 1] == '-'))
				break;
			start += 2;
			int next = indexOf(b, delim, start);
			int headEnd = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (next < 0 || headEnd < 0 || headEnd > next)
				break;
			String head = new String(b, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] content = Arrays.copyOfRange(b, headEnd + 4, next - 2);
			Matcher m = PART_NAME.matcher(head);
			if (m.find()) {
				if (head.contains("filename="))
					files.put(m.group(1), content);
				else
					params.put(m.group(1), new String(content, StandardCharsets.UTF_8));
			}
			p = next;
		}
	}

	private static int indexOf(byte[] b, byte[] what, int from) {
		outer:
		for (int i = from; i <= b.length - what.length; i++) {
			for (int j = 0; j < what.length; j++)
				if (b[i + j] != what[j])
					continue outer;
			return i;
		}
		return -1;
	}
}
