package app.viewer;

/**
 * Client session change listener
 */
public interface ClientSessionListener 
{
	/**
	 * Called after the cache policy or cache folder path actually changes.
	 */
	public void onSessionChanged(ClientSession session);
}
