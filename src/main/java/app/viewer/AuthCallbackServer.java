/*
 * Runs a one-shot local HTTP endpoint that receives the browser redirect at the end of an OAuth
 * authorization and hands its parameters to a waiting thread. startServer binds to localhost,
 * trying successive ports, and registers this object as handler for the callback path. handle runs
 * on a pool thread: it parses query and POST parameters into the shared map, answers with a
 * bundled HTML page and sets finished under lock. The caller blocks in awaitCallback, then calls
 * stopServer and reads getParameters, in that order.
 */
package app.viewer;

import com.dropbox.core.DbxException;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class AuthCallbackServer implements HttpHandler
{
	protected HttpServer server = null;
	/**
	 * Starting port; startServer resets it and advances it past busy ports, so after startup it
	 * holds the bound port that the redirect URI must use.
	 */
	protected int port = 9876;
	/**
	 * Written by the handler thread and read through getParameters after awaitCallback returns; a
	 * key given without '=' is stored with a null value.
	 */
	protected Map<String, String> parameters = new HashMap<String, String>();
	/**
	 * Set by handle when a request completes, whether or not it succeeded; awaitCallback polls it.
	 */
	protected boolean finished = false;
	protected final Object lock = new Object();
	
	public AuthCallbackServer()
	{
	}
	
	public int getPort()
	{
		return port;
	}
	
	public void startServer() throws DbxException
	{
		boolean started = false;
		port = 9876;
		
		// Binding may fail on a busy port
		// -> keep trying on the next port until started or 5 seconds have passed
		
		long startTime = System.currentTimeMillis();
		// For example, if 9876 and 9877 are busy the server ends up on 9878; after about five
		// seconds of failed binds the loop gives up.
		while (!started && System.currentTimeMillis() - startTime <= 5000)
		{
			try
			{
				server = HttpServer.create(null, 0);
				server.bind(new InetSocketAddress("localhost", port), 0);
				started = true;					
			}
			catch (Exception e)
			{
				e.printStackTrace();
				started = false;
				
				if (server != null)
				{
					server.stop(0);
					server = null;
				}
			
				port ++;
			}
		}
				
		if (!started)
			throw new DbxException("Unable to start the local HTTP server for authorization callback");
		
		// Errors from here on are only printed, so a server that bound but failed to start still
		// returns normally.
		try
		{
			server.createContext("/ViewerEmbeddedServer/AuthorizeCallback", this);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void stopServer()
	{
		if (server != null)
		{
			server.stop(1);
			server = null;
		}
	}
	
	@Override
	public void handle(HttpExchange arg0) throws IOException 
	{
		try	 
		{
			// The map is parked on the exchange so the read helpers fetch it back from there;
			// query parameters are parsed before POST ones, so a POST value replaces a query value
			// with the same key.
			arg0.setAttribute("GetPostParameters", parameters);
			readQueryParameters(arg0);
			readPostParameters(arg0);
			
			// Drains whatever body the POST parser left unread before the response is sent.
			InputStream is = arg0.getRequestBody();
			int c;
			int count = 0;
			while ((c = is.read()) != -1)
				count ++;
			
			is.close();
			
			setContentType(arg0, "text/html");
			// Length 0 makes the body chunked, since the page size is unknown until it is streamed
			// below.
			arg0.sendResponseHeaders(200, 0);
			
			is = this.getClass().getResourceAsStream("/it/drarivo/imageviewer/export/dropbox/DropboxAuthOK.htm");
			OutputStream os = arg0.getResponseBody();
			byte[] b = new byte[1024];
			int read = -1;
			while ((read = is.read(b)) > 0)
			{
				os.write(b, 0, read);
			}

			is.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Runs even on failure, so awaitCallback is always woken and the exchange closed.
			finished = true;
			synchronized (lock)
			{
				lock.notifyAll();
			}
			
			arg0.close();
		}
	}

	public void awaitCallback(Lifecycle lifecycle)
	{
		// Each round waits at most one second and loops until finished; it also returns early once
		// a given lifecycle reports active.
		while (!finished)
		{
			synchronized (lock)
			{
				try
				{
					lock.wait(1000);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			
			if (lifecycle != null && lifecycle.isActive())
				break;
		}
	}
	
	/**
	 * Repackages each value as a one-element array, the shape the SDK's redirect finish takes;
	 * keys with a null value are left out.
	 */
	public Map<String, String[]> getParameters()
	{
		Map<String, String[]> result = new HashMap<String, String[]>();
		for (String key : parameters.keySet())
		{
			String value = parameters.get(key);
			if (value != null)
			{
				result.put(key, new String[] { value } );
			}
		}
		
		return result;
	}
	
	@SuppressWarnings("unchecked")
	private void readQueryParameters(HttpExchange arg0) throws UnsupportedEncodingException
	{
		Map<String, String> getPostParameters = (Map<String, String>)arg0.getAttribute("GetPostParameters");
		String qs = arg0.getRequestURI().getRawQuery();
		parseParameters(qs, getPostParameters);
	}
	
	@SuppressWarnings("unchecked")
	private void readPostParameters(HttpExchange arg0) throws IOException
	{
		if ("post".equalsIgnoreCase(arg0.getRequestMethod()))
		{
			Map<String, String> getPostParameters = (Map<String, String>)arg0.getAttribute("GetPostParameters");
			InputStreamReader isr = new InputStreamReader(arg0.getRequestBody(), "utf-8");
			BufferedReader br = new BufferedReader(isr);

			String qs = br.readLine();
			parseParameters(qs, getPostParameters);
		}
	}
	
	private void parseParameters(String qs, Map<String, String> getPostParameters) throws UnsupportedEncodingException
	{
		if (qs != null)
		{
			// Each pair splits on '=' and only its first two parts are used: "code=ab%3D" gives
			// code -> "ab=", while "a=b=c" gives a -> "b".
			String[] pairs = qs.split("[&]");
			
			for (String p: pairs)
			{
				String[] curr = p.split("[=]");
				String key = null;
				String value = null;
				if (curr.length > 0)
				{
					key = URLDecoder.decode(curr[0], "utf-8");
				}
				
				if (curr.length > 1)
				{
					value = URLDecoder.decode(curr[1], "utf-8");
				}
				
				getPostParameters.put(key, value);
			}
		}
	}
	
	public void setContentType(HttpExchange arg0, String contentType)
	{
		Headers headers = arg0.getResponseHeaders();
		headers.set("Content-Type", contentType);
	}
}
