/*
 * Owns one association on a socket and queues what arrives on it for other threads: requests
 * (PduItem) in arrival order and responses (DicomMessage) looked up by id or command field. run
 * starts a DicomReceiverDispatcher, runs the server session or client reader, then marks the
 * receiver connected and, once the dispatcher exits, stopped. Both add methods number items from
 * their own counter and wake every waiter on one shared monitor. Waiters also poll every 2 seconds
 * and give up once connected or stopped is set, so they stop returning items once the session call
 * has come back.
 */
package app.viewer;

import java.net.Socket;
import java.util.Vector;

public class DicomReceiver implements Runnable {
	
	private Socket socket = null;
	
	private Association association = null;
	
	private DimseManager listener = null;
	
	private Thread thread = null;
	
	// The sub thread for reading the channel and send
	// the elements to the receiver
	private DicomReceiverDispatcher reader = null;
	
	// List of received requests waiting to be taken
	private Vector pendingRequests = new Vector();
	
	private int nextRequestId = 0;
	
	// List of received responses waiting to be taken
	private Vector pendingResponses = new Vector();
	
	private int nextResponseId = 0;
	
	private boolean connected = false;
	
	private boolean stopped = false;
	
	private final Object stopLock = new Object();
	
	private final Object monitor = new Object();
	
	/**
	 * Registers itself with the association as its PDU queue before any thread runs.
	 */
	public DicomReceiver(Socket socket, Association association, DimseManager dimseManager) {
		this.socket = socket;
		this.association = association;
		this.association.setPduQueue(this);
		this.listener = dimseManager;
	}
	
	public boolean isStopped() {
		return this.stopped;
	}
	
	public boolean isConnected() {
		return this.connected;
	}
	
	/**
	 * The id is assigned and the item queued under the list lock, so ids are unique and increase
	 * in queue order; the wake-up happens after that lock is released.
	 */
	public int addRequest(PduItem pduItem) {
		int responseId;
		synchronized(this.pendingRequests) {
			pduItem.setReceiverId(this.nextRequestId);
			this.pendingRequests.addElement(pduItem);
			responseId = this.nextRequestId;
			this.nextRequestId++;
		}
		synchronized(this.monitor) {
			this.monitor.notifyAll();
		}
		return responseId;
	}
	
	/**
	 * Returns the oldest request, or null. The loop test runs first, so once connected or stopped
	 * is set it returns null without checking the queue; with wait false it checks the queue once.
	 */
	public PduItem takeRequest(boolean wait) {
		PduItem pduItem = null;
		while (pduItem == null && (!this.stopped && !this.connected)) {
			synchronized(this.pendingRequests) {
				if (this.pendingRequests.size() > 0) {
					pduItem = (PduItem)this.pendingRequests.elementAt(0);
					this.pendingRequests.removeElementAt(0);
				}
			}
			if (!wait) break;
			if (pduItem != null) break;
			synchronized(this.monitor) {
				try {
					// The 2-second timeout bounds the delay if a notifyAll comes between the queue
					// check and this wait.
					this.monitor.wait(2000);
				} catch (Exception ignored) {
				}
			}
		}
		return pduItem;
	}
	
	public int addResponse(DicomMessage dicomMessage) {
		int id;
		synchronized(this.pendingResponses) {
			dicomMessage.setReceiverId(this.nextResponseId);
			this.pendingResponses.addElement(dicomMessage);
			id = this.nextResponseId;
			this.nextResponseId++;
		}
		synchronized(this.monitor) {
			this.monitor.notifyAll();
		}
		return id;
	}
	
	/**
	 * Never blocks: it removes and returns the response with exactly this id, or returns null.
	 */
	public DicomMessage takeResponseById(int idResponse) {
		DicomMessage	result = null;
		synchronized(this.pendingResponses) {
			for (int i = 0; i < this.pendingResponses.size(); i++) {
				result = (DicomMessage)this.pendingResponses.elementAt(i);
				if (result.getReceiverId() == idResponse) {
					this.pendingResponses.removeElementAt(i);
					break;
				} else {
					result = null;
				}
			}
			return result;
		}
	}

	/**
	 * Returns the first queued response whose id is greater than the given one, without removing
	 * it: with ids 3, 5 and 7 queued and 4 given, it returns 5 and leaves it queued.
	 */
	public DicomMessage waitForResponseAfter(int idResponse, boolean wait) {
		DicomMessage	result = null;
		while (result == null && (!this.stopped && !this.connected)) {
			synchronized(this.pendingResponses) {
				for (int i = 0; i < this.pendingResponses.size(); i++) {
					result = (DicomMessage)this.pendingResponses.elementAt(i);
					if (result.getReceiverId() > idResponse) {
						return result;
					} else {
						result = null;
					}
				}
			}
			if (!wait) break;
			// check for socket closed
			if (this.association.getSocket() == null) return null;
			synchronized(this.monitor) {
				try {
					this.monitor.wait(2000);
				} catch (Exception ignored) {
				}
			}
		}
		return result;
	}

	/**
	 * Removes and returns the first queued response with the given command field, skipping others,
	 * which stay queued.
	 */
	public DicomMessage waitForResponse(int commandFieldResponseExpected, boolean wait) {
		DicomMessage result = null;
		while (result == null && (!this.stopped && !this.connected)) {
			synchronized(this.pendingResponses) {
				for (int i = 0; i < this.pendingResponses.size(); i++) {
					result = (DicomMessage)this.pendingResponses.elementAt(i);
					if (result.getCommandField() == commandFieldResponseExpected) {
						this.pendingResponses.removeElementAt(i);
						break;
					} else {
						result = null;
					}
				}
			}
			if (!wait) break;
			if (result != null) break;
			synchronized(this.monitor) {
				try {
					this.monitor.wait(2000);
				} catch (Exception ignored) {
				}
			}
		}
		return result;
	}

	@Override
	public void run() {
		// Records the running thread so waitForFinish can join it.
		this.thread = Thread.currentThread();
		boolean isServer = this.association.isServerSide();
		if (isServer) {
			Messages.getMessageLogger().logInfo("DICOMReceiver", "> (Server) RECEIVER started.");
		} else {
			Messages.getMessageLogger().logInfo("DICOMReceiver", "> (Client) RECEIVER started.");
		}
		
		this.reader = new DicomReceiverDispatcher(this.listener);
		this.reader.start();
		if (isServer) {
			// Start the server protocol on the connected socket
			this.association.runServerSession(this.socket);
		} else {
			// Start the client protocol on the connected socket
			this.association.runClientReader(this.socket);
		}
		// Reached only after the session or reader call returns; setting it ends every wait loop
		// above on its next check.
		this.connected = true;
		synchronized(this.monitor) {
			this.monitor.notifyAll();
		}
		// Blocks until the dispatcher exits, and only then marks the receiver stopped.
		this.reader.waitForExit();
		if (isServer) {
			Messages.getMessageLogger().logInfo("DICOMReceiver", "> (Server) RECEIVER exited.");
		} else {
			Messages.getMessageLogger().logInfo("DICOMReceiver", "> (Client) RECEIVER exited.");
		}
		if (this.stopLock != null) {
			synchronized(this.stopLock) {
				this.stopped = true;
				this.stopLock.notifyAll();
			}
		}
	}
	
	/**
	 * Creates, records and starts the named thread; run overwrites the field with the same thread.
	 */
	public Thread start() {
		Thread receiverThread = this.thread = new Thread( this, "DICOMReceiver");
		receiverThread.setPriority(Thread.NORM_PRIORITY);
		receiverThread.start();
		return receiverThread;
	}
	
	/**
	 * Returns at once if the receiver was never started or has already stopped; otherwise blocks
	 * until run ends.
	 */
	public void waitForFinish() {
		if (this.thread == null) {
			return;
		}
		if (this.stopped) {
			return;
		}
		try {
			this.thread.join();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
