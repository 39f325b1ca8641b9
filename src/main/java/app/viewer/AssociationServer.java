/*
 * Listens for DICOM client connections on the configured port and hands each accepted socket to a
 * new ScuClientThread together with this server. startServer runs acceptConnections on a new
 * thread through run, which logs a setup failure instead of throwing it. Association handlers are
 * added and removed through a list guarded by its own lock, so stopServer can close the handlers
 * not marked failed before it closes the listening socket. Closing that socket, from stopServer or
 * from the shutdown hook the constructor registers, is what ends the accept loop.
 */
package app.viewer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class AssociationServer implements Runnable {
	private ImplementationIdentity config = null;
	private ServerSocket serverSocket = null;
	private final ArrayList<Association> handlers = new ArrayList<Association>();
	private Thread serverThread = null;

	public AssociationServer(ImplementationIdentity config) {
		this.config = config;
		// The hook reads the socket through the getter at JVM exit, so it closes whichever socket
		// acceptConnections opened; a close failure is ignored because the JVM is already
		// stopping.
		Thread shutdownHook = new Thread() {
			@Override
			public void run() {
				if (AssociationServer.this.getServerSocket() != null) {
					try {
						AssociationServer.this.getServerSocket().close();
					} catch (Throwable ignored) {
					}
				}
			}
		};
		Runtime.getRuntime().addShutdownHook(shutdownHook);
	}

	public ImplementationIdentity getConfig() {
		return this.config;
	}

	public ServerSocket getServerSocket() {
		return this.serverSocket;
	}

	public void acceptConnections() throws IOException, UnknownHostException {
		String bindAddress = this.config.getBindAddress();
		int serverPort = this.config.getPort();
		String message = "(Server) Preparing to accept DICOM client connections on server port " + serverPort + "...";
		Messages.getMessageLogger().logInfo("ConnectionServer", message);
		// An empty bind address listens on all local addresses; a non-empty one is resolved first
		// and may throw UnknownHostException. A backlog of 0 lets ServerSocket use its default
		// queue length.
		if (bindAddress.length() > 0) {
			InetAddress addr = InetAddress.getByName(bindAddress);
			this.serverSocket = new ServerSocket(serverPort, 0, addr);
		} else {
			this.serverSocket = new ServerSocket(serverPort);
		}

		while(true) {
			message = "(Server) Ready to accept DICOM client connections on server port " + serverPort + ".";
			Messages.getMessageLogger().logInfo("ConnectionServer", message);
			Object placeholder = null;
			Socket clientSocket;
			try {
				// When the socket is closed, accept throws, and the loop logs and returns; that is
				// its only exit.
				clientSocket = this.serverSocket.accept();
			} catch (Exception e) {
				Messages.getMessageLogger().logError("ConnectionServer",
						"(Server) Server socket stopped. Finished serving client connections.");
				return;
			}

			message = "(Server) Client connection received (from IP " + clientSocket.getInetAddress().getHostAddress()
					+ ", port " + clientSocket.getPort() + ").";
			Messages.getMessageLogger().logInfo("ConnectionServer", message);
			ScuClientThread clientThread = new ScuClientThread(this, clientSocket);
			clientThread.start();
		}
	}

	public void addHandler(Association handler) {
		synchronized (this.handlers) {
			this.handlers.add(handler);
		}
	}

	public void removeHandler(Association handler) {
		synchronized (this.handlers) {
			for (int i = 0; i < this.handlers.size(); i++) {
				// Handlers are matched by association id rather than by identity, and only the
				// first match is removed.
				if (ObjectUtil.equalsNullSafe(this.handlers.get(i).getAssociationId(), handler.getAssociationId())) {
					this.handlers.remove(i);
					break;
				}
			}
		}
	}

	public void stopServer() {
		synchronized (this.handlers) {
			for (int i = 0; i < this.handlers.size(); i++) {
				if (!this.handlers.get(i).isFailed()) {
					this.handlers.get(i).closeSocket();
				}
			}
		}

		try {
			if (this.serverSocket != null) {
				this.serverSocket.close();
				this.serverSocket = null;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

	}

	public Thread startServer() {
		Thread serverThread = new Thread(this, "ConnectionServer");
		serverThread.setPriority(5);
		serverThread.start();
		return serverThread;
	}

	@Override
	public void run() {
		this.serverThread = Thread.currentThread();

		try {
			this.acceptConnections();
		} catch (Exception e) {
			Messages.getMessageLogger().logError("ConnectionServer",
					"Exception while accepting connections: " + e.toString() + " [" + e.getMessage() + "]");
		}

	}
}
