package app.viewer;

import java.net.URL;

/** Supplies the decryption key and IV of an encrypted file (CryptoKeyManager). */
public interface KeyProvider
{
	/**
	 * The key and the IV of one file are requested separately with the same arguments.
	 */
	public byte[] getKey(String keyId, String algo, URL filePath);
	public byte[] getIv(String keyId, String algo, URL filePath);
}
