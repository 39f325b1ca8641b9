/*
 * Base for protocol units that each serialize themselves. Subclasses supply write and read, which
 * return a byte count or -1, and share type, length, a display name and optional sender and
 * receiver ids.
 */
package app.viewer;

import java.io.OutputStream;

public abstract class PduItem {
	protected int type = 0;
	protected int length = 0;
	protected String name = "";
	protected Association peer = null;
	
	protected int senderId = -1;
	protected int receiverId = -1;

	public abstract int write(OutputStream os);
	public abstract int read(CaptureInputStream is);

	public int getType() {
		return type;
	}

	public int getSenderId() {
		return senderId;
	}

	public String getName() {
		return name;
	}
	
	public void setSenderId(int id) {
		senderId = id;
	}
	
	public void setReceiverId(int id) {
		receiverId = id;
	}
	
	@Override
	public String toString() {
		String s = getName();

		// -1 marks an id that was never set, so it is left out of the text.
		if(senderId != -1)
			s += (" [SndID = "+senderId+"]");
		if(receiverId != -1)
			s += (" [RcvID = "+receiverId+"]");
		
		return s;
	}
}
