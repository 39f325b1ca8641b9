/*
 * Keeps the OAuth state value in memory between building the authorize URL and finishing the
 * redirect.
 */
package app.viewer;

import com.dropbox.core.DbxSessionStore;

public class SessionStore implements DbxSessionStore
{
	protected String token = null;
	
	public SessionStore()
	{
		
	}

	public String get() 
	{
		return token;
	}

	public void set(String token) 
	{
		this.token = token;
	}

	public void clear() 
	{
		this.token = null;
	}
}
