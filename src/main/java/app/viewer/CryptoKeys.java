/*
 * Holds one set of cipher material: either a ready key and IV, or a password, salt and iteration
 * count from which the key is derived on first request. Every getter and setter except
 * getLastAccessTime records the current time, and CryptoKeyManager reads that time to evict idle
 * sets.
 */
package app.viewer;

import java.util.Arrays;

import org.w3c.dom.Node;

public class CryptoKeys implements Cloneable
{
	private String password;
	private int iterations = 1024;
	private byte[] salt;
	private byte[] key;
	private byte[] iv;
	private long lastAccess = 0;
	
	public final void touch()
	{
		lastAccess = System.currentTimeMillis();
	}
	
	public CryptoKeys copy()
	{
		CryptoKeys ks = new CryptoKeys();
		ks.copyFrom(this);
		return ks;
	}
	
	/**
	 * Copies the arrays element by element, so the copy shares none of them with the source.
	 * lastAccess is not copied, so a fresh copy reads 0 until it is first used. A null source
	 * changes nothing.
	 */
	public void copyFrom(CryptoKeys ks)
	{
		if (ks != null)
		{
			this.password = ks.password;
			this.iterations = ks.iterations;

			salt = null;
			key = null;
			iv = null;
			if (ks.salt != null)
				salt = Arrays.copyOf(ks.salt, ks.salt.length);
			if (ks.key != null)
				key = Arrays.copyOf(ks.key, ks.key.length);
			if (ks.iv != null)
				iv = Arrays.copyOf(ks.iv, ks.iv.length);
		}
	}
	
	public String getPassword()
	{
		touch();
		return password;
	}
	
	public byte[] getSalt()
	{
		touch();
		return salt;
	}
	
	public int getIterations()
	{
		touch();
		return iterations;
	}
	
	public byte[] getKey()
	{
		touch();
		// If no key was provided, try to derive one from the password and salt.
		if ((key == null || key.length == 0) &&
				password != null && password.length() > 0 &&
				salt != null && salt.length > 0 &&
				iterations > 0)
		{
			try
			{
				// The derived key is stored, so later calls skip the derivation. On failure the
				// key stays null or empty and is returned as is.
				key = CryptoUtil.deriveKey(password, salt, iterations);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		return key;
	}
	
	public byte[] getIv()
	{
		touch();
		return iv;
	}
	
	public long getLastAccessTime()
	{
		return lastAccess;
	}
	
	public void setPassword(String password)
	{
		touch();
		this.password = password;
	}
	
	public void setSalt(byte[] salt)
	{
		touch();
		this.salt = salt;
	}
	
	public void setIv(byte[] iv)
	{
		touch();
		this.iv = iv;
	}
	
	public boolean load(Node node)
	{
		if (node != null)
		{
			password = XmlUtils.getChildText(node, "Password", password);
			String saltStr = XmlUtils.getChildText(node, "Salt", "");
			String ivStr = XmlUtils.getChildText(node, "IV", "");
			String keyStr = XmlUtils.getChildText(node, "Key", "");
			salt = Base64Util.decode(saltStr);
			iv = Base64Util.decode(ivStr);
			key = Base64Util.decode(keyStr);
			// A missing Iterations element falls back to 1024; a missing Password keeps the
			// current password.
			iterations = XmlUtils.getChildInt(node, "Iterations", 1024);
			touch();
		}
		// Returns true whether or not node was null.
		return true;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return (CryptoKeys) copy();
	}
}
