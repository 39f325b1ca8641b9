/*
 * Holds the stored authorization state: access token, user id, a linked flag that selects
 * encrypted uploads, and optional key material.
 */
package app.viewer;

public class DropboxAuthInfo implements Cloneable
{
	/**
	 * Empty rather than null by default; DropboxClient treats an empty token as missing.
	 */
	private String accessToken = "";
	private String userId = "";
	private boolean linked = false;
	private CryptoKeys keys = null;
	
	public DropboxAuthInfo()
	{
		
	}
	
	public DropboxAuthInfo copy()
	{
		DropboxAuthInfo result = new DropboxAuthInfo();
		result.copyFrom(this);
		
		return result;
	}
	
	/**
	 * A null argument leaves this object unchanged; keys get their own copy, so the two objects
	 * never share a key holder.
	 */
	public void copyFrom(DropboxAuthInfo from)
	{
		if (from != null)
		{
			accessToken = from.accessToken;
			userId = from.userId;
			linked = from.linked;
			
			keys = null;
			if (from.keys != null)
				keys = from.keys.copy();
		}
	}

	public String getAccessToken()
	{
		return accessToken;
	}

	public boolean isLinked()
	{
		return linked;
	}

	public CryptoKeys getKeys()
	{
		return keys;
	}

	public void setAccessToken(String accessToken)
	{
		this.accessToken = accessToken;
	}

	public void setUserId(String userId)
	{
		this.userId = userId;
	}

	public void setLinked(boolean linked)
	{
		this.linked = linked;
	}

	public void setKeys(CryptoKeys keys)
	{
		this.keys = keys;
	}

	/**
	 * Delegates to copy instead of Object.clone, so the result has its own copy of the keys.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return copy();
	}
}
