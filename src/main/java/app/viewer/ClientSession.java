/*
 * Tracks where a client session keeps its temporary and cache files, and tells registered
 * listeners when the cache policy or cache folder changes. The constructor derives a unique
 * session path under the JVM temp directory. setCachePolicy and setCacheFolderPath notify only on
 * an actual change, and readXml goes through those setters, so loading stored settings also
 * notifies. Listeners are held by weak reference, so one no longer referenced elsewhere drops out
 * and is pruned during the next remove or notify pass.
 */
package app.viewer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Defines the current client session
 */
public class ClientSession 
{
	private String sessionPath = null;

	private int cachePolicy;

	private String cacheFolderPath = null;

	private boolean debugFileEnabled = false;

	protected final ArrayList<WeakReference<ClientSessionListener>> listeners = new ArrayList<WeakReference<ClientSessionListener>>();
	
	public ClientSession()
	{
		// Each session gets its own file name from StringUtils.nextUniqueId, in the form
		// <tmpdir>/<app folder>/ClientSession_<id>.tmp; the cache folder starts as the Cache
		// subfolder of that path.
		sessionPath = System.getProperty("java.io.tmpdir") + "/" + "RemotEyeViewer" + 
					  "/ClientSession_" + StringUtils.nextUniqueId() + ".tmp";		

		cachePolicy = 0;
		cacheFolderPath = sessionPath + "/Cache"; 
	}
	/* 
	======================================================
	Listeners
	======================================================
	*/	
	
	public void addListener(ClientSessionListener l)
	{
		synchronized(listeners)
		{
			listeners.add(new WeakReference<ClientSessionListener>(l));
		}
	}

	public void removeListener(ClientSessionListener l)
	{
		ClientSessionListener lsnr = null;
		boolean next = true;
		int idx = 0;

		// The lock is taken for each step rather than around the whole walk. Dead references are
		// removed without advancing idx, and only the first live entry equal to l is removed
		// before the loop stops.
		while(next)
		{
			synchronized(listeners)
			{
				if (idx < listeners.size())
	            {
					WeakReference<ClientSessionListener> wlsnr = listeners.get(idx);
					lsnr = wlsnr.get();
					if (lsnr != null)
					{
						if (lsnr.equals(l))
						{
							listeners.remove(idx);
							next = false;
						}
						
						idx++;
					}
					else
					{
						listeners.remove(idx);
					}
	            }
				else
				{
					next = false;
				}
			}
		}
	}

	public void notifyListeners(ClientSession cs)
	{
		ClientSessionListener lsnr = null;
		boolean next = true;
		int idx = 0;

		while(next)
		{
			// Cleared on each step so that a dead reference or the end of the list leads to no
			// call.
			lsnr = null;

			synchronized(listeners)
			{
				if (idx < listeners.size())
	            {
					WeakReference<ClientSessionListener> wlsnr = listeners.get(idx);
					lsnr = wlsnr.get();
					if (lsnr != null)
					{
						idx++;
					}
					else
					{
						listeners.remove(idx);
					}
	            }
				else
				{
					next = false;
				}
			}

			// The callback runs after the synchronized block, so the listener lock is not held
			// while listeners do their work.
			if (lsnr != null)
				lsnr.onSessionChanged(cs);
		}
	}
	
	/* 
	======================================================
	Getters
	======================================================
	*/	
	
	public String getSessionPath() 
	{
		return sessionPath;
	}

	public int getCachePolicy() 
	{
		return cachePolicy;
	}

	public String getCacheFolderPath() 
	{
		return cacheFolderPath;
	}

	public boolean isDebugFileEnabled()
	{
		return debugFileEnabled;
	}

	/* 
	======================================================
	Setters
	======================================================
	*/
	
	public void setCachePolicy(int cachePolicy) 
	{
		if (this.cachePolicy != cachePolicy)
		{
			this.cachePolicy = cachePolicy;
	
			// Switching to policy 0 points the cache folder back at the session path itself; any
			// other policy keeps the current folder.
			if (this.cachePolicy == 0)
			{
				cacheFolderPath = sessionPath;
			}

			// Fired after both fields are updated, so listeners read the new policy and folder
			// together.
			notifyListeners(this);
		}
	}

	public void setCacheFolderPath(String cacheFolderPath) 
	{
		if (!ObjectUtil.equalsNullSafe(this.cacheFolderPath , cacheFolderPath))
		{
			this.cacheFolderPath = cacheFolderPath;
			notifyListeners(this);
		}
	}

	public void setDebugFileEnabled(boolean debugFileEnabled)
	{
		// Unlike the other setters, this one does not notify listeners.
		this.debugFileEnabled = debugFileEnabled;
	}

	/* 
	======================================================
	Persistence
	======================================================
	*/
	
	public void writeXml(Document xmlDoc, Element elem) 
	{
		XmlUtils.appendTextElement(xmlDoc, elem, "CachePolicy", "" + cachePolicy);
		// The folder is written only for policy 1, matching readXml, which reads it only in that
		// case.
		if (cachePolicy == 1)
			XmlUtils.appendTextElement(xmlDoc, elem, "CacheFolderPath", cacheFolderPath);
		XmlUtils.appendTextElement(xmlDoc, elem, "DebugFileEnabled", "" + debugFileEnabled);
	}

	public void readXml(Node node) 
	{		
		// The policy is applied first because the next line reads the folder only when the loaded
		// policy is 1. Values missing from the node fall back to the current ones.
		setCachePolicy(XmlUtils.getChildInt(node, "CachePolicy", cachePolicy));
		if (cachePolicy == 1)
			setCacheFolderPath(XmlUtils.getChildText(node, "CacheFolderPath", cacheFolderPath));		
		setDebugFileEnabled(XmlUtils.getChildBoolean(node, "DebugFileEnabled", debugFileEnabled));
	}
}
