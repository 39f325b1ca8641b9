/*
 * Holds application-wide objects for one viewer: the constructor builds the tree, list, table
 * model, key holder and a session client with a generated id, then registers the new object as the
 * static instance. getInstance and getCurrentInstance both return that same field, so each
 * construction replaces the instance every caller sees, and reset makes both return null until the
 * next construction. Items are appended in order through addItem and read back by index with a
 * cast to FilePurger.
 */
package app.viewer;

import it.drarivo.imageviewer.ImageViewer;

import java.util.Hashtable;
import java.util.Vector;

/*
=============================================================
AppState
=============================================================
*/

/** 
 * Application-wide state holder.
 */
public class AppState 
{
	/** Current application ref */
	private ImageViewer viewer = null;

	private StudySource store = new StudySource();

	private DicomTree pipeline = null;

	private TransferableList registry = null;

	private ContentTableModel loader = null;

	public Hashtable table = new Hashtable();

	/**
	 * Filled only through addItem, which takes a FilePurger, so the cast in getItem holds.
	 */
	private Vector items = new Vector();
	
	private long timestamp = 0;

	private AuthClient sessionId;
	
	private CryptoKeys prefs = null;

	public AppletResourceLoader current;

	public boolean flagC = false;

	public boolean flagD = false;

	/** Set when the initial tree load was cancelled while fetching. */
	public boolean treeLoadCancelled = false;
	
	private String label = "";

	/** Instance for static access */
	private static AppState instance = null;

	////////////////////////////////////////////////////////
	// Constructor
	////////////////////////////////////////////////////////
	
	public AppState(ImageViewer viewer) 
	{
		this.viewer = viewer;

		this.pipeline = new DicomTree();

		this.registry = new TransferableList();

		loader = new ContentTableModel(this.viewer);
		this.prefs = new CryptoKeys();

		// Session ID
		String id = "CliSessID_" + StringUtils.nextUniqueId();
		// Only the generated id is given to the session client, as CliSessID_ followed by the next
		// value from StringUtils.nextUniqueId; the other three arguments are empty strings.
		sessionId = new AuthClient("", "", id, "");

		// Each new AppState replaces the shared instance, and the previous one is no longer
		// reachable through the static getters.
		instance = this;
	}

	/* 
	======================================================
	Singleton
	======================================================
	*/	
	
	/** 
	 * Clears the static instance.
	 */
	public static void reset() 
	{
		instance = null;
	}

	/** 
	 * returns single instance.
	 */
	public static synchronized AppState getInstance() 
	{
		// Returns null before the first construction and after reset.
		return instance; 
	}
	
	/** 
	 * returns instance of AppState.
	 */
	public static synchronized AppState getCurrentInstance() 
	{
		return instance;
	}

	//////////////////////////////////////////////////////
	// Getting Functions
	//////////////////////////////////////////////////////
	
	public StudySource getStore() 
	{ 
		return store; 
	} 

	public DicomTree getPipeline() 
	{ 
		return pipeline; 
	}
	
	/**
	 * Clears the pipeline
	 */
	public void flushPipeline() 
	{ 
		// The same DicomTree object is kept and only emptied, so references obtained earlier from
		// getPipeline see the cleared content.
		pipeline.clear(); 
	}
	
	public TransferableList getRegistry() 
	{ 
		return registry; 
	}
	
	public ContentTableModel getLoader() 
	{ 
		return loader; 
	}
	
	public AuthClient getSessionId() 
	{ 
		return sessionId;
	}
	
	/**
	 * @return item count
	 */
	public int getItemCount() 
	{ 
		return items.size(); 
	}
	
	/**
	 * @param ndx item index
	 * @return item at the given index
	 */
	public FilePurger getItem(int ndx) 
	{ 
		// Vector.elementAt throws ArrayIndexOutOfBoundsException when ndx is negative or not below
		// getItemCount.
		return (FilePurger)items.elementAt(ndx); 
	}
	
	public String getLabel() 
	{ 
		return label; 
	}
	
	//////////////////////////////////////////////////////
	// Setting up Functions
	//////////////////////////////////////////////////////
	
	public void setLabel(String text) 
	{ 
		label = text; 
	}
	
	public void addItem(FilePurger fc) 
	{ 
		items.addElement(fc); 
	}
	
	public void setTimestamp(long tm) 
	{ 
		timestamp = tm; 
	}
}
