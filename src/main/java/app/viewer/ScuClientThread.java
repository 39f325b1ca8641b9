/*
 * Serves one accepted connection on its own thread: builds a fresh registry, dispatcher and
 * association for the socket, registers the association with the server, and runs a receiver and a
 * sender over the socket. Once the receiver finishes, the association is unregistered, the socket
 * closed, and the sender woken and awaited, so run returns only after both helpers have stopped.
 */
package app.viewer;

import java.net.Socket;

//-----------------------------------------------------------------------
public class ScuClientThread implements Runnable 
{

	private Socket socket = null;
	private AssociationServer link = null;
	private Thread thread = null;
	private boolean running = false;

	public ScuClientThread(AssociationServer link, Socket socket) 
	{
		this.link = link;
		this.socket = socket;
	}

	//-----------------------------------------------------------------------
	public void run() 
	{
		thread = Thread.currentThread();
		ServiceRegistry registry = new ServiceRegistry();
		DimseManager dispatcher = new DimseManager(registry);
		Association association = Messages.getFactory().createHandler(link.getConfig(), dispatcher, true);
		Messages.getMessageLogger().logInfo("SCP", "(SCP) Client thread started.");
		association.setSocket(socket);
		// The association stays registered with the server from here until the receiver finishes.
		link.addHandler(association);
		
		DicomReceiver receiver = new DicomReceiver(socket, association, dispatcher);
		DicomSender sender = new DicomSender(socket, association, dispatcher);
		receiver.start();
		sender.start();
		
		/*
		 * Wait until receiver handler ended.
		 */
		receiver.waitForFinish();// is SDU receiver finished
		
		/*
		 * Destroy the handler
		 */
		link.removeHandler(association);
	
	    /*
	     * Wait while the association reports closed.
	     */
		while(association.isClosed()) 
		{
			// Polls once a second for as long as isClosed() returns true; closing the socket waits
			// until it returns false.
			try {
				Thread.sleep(1000);
			} catch(Throwable t) {
				t.printStackTrace();
			}
		}

		/*
		 * Shut down the session and garbage collect socket.
		 */
		try 
		{
			// The socket is closed and detached from the association only if it is still open.
			if (socket != null && !socket.isClosed()) 
			{
				socket.close();
				socket = null;
				association.setSocket(null);
			}
		} 
		catch(Throwable t) 
		{
			t.printStackTrace();
		}
	
		/*
		 * Wake up the message sender.
		 */
		sender.wakeSender();
		
		/*
		 * Wait for sender handler to exit.
		 */
		sender.waitForExit();
	}

	//-----------------------------------------------------------------------
	public java.lang.Thread start() 
	{
		// Starts run on a new thread named "SCP"; run then stores its current thread in the same
		// field.
		thread = new java.lang.Thread(this, "SCP");
		thread.setPriority(Thread.NORM_PRIORITY);
		thread.start();
		return thread;
	}
}
