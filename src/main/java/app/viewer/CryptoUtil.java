/*
 * Static AES helpers for string and stream encryption, plus two digest helpers. A caller gets a
 * key from deriveKey (passphrase, salt, iteration count) and a 16-byte IV from randomBytes, then
 * passes both to encrypt, decrypt or cipherStream, which all use AES in CBC mode with PKCS5
 * padding. encrypt turns UTF-8 text into ciphertext encoded by Base64Util, and decrypt reverses
 * those steps. Nothing is shared between calls: each method builds its own spec, factory, cipher
 * or generator.
 */
package app.viewer;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES crypto utils.
 */
public class CryptoUtil {
	
	/**
	 * Derives a key from given passphrase.
	 */
	public static byte[] deriveKey(final String password, final byte[] salt, final int iterations)
		throws NoSuchAlgorithmException, InvalidKeySpecException {
		// The 128 in PBEKeySpec is a bit count, so the key is 16 bytes, which SecretKeySpec
		// accepts as AES-128; the same password, salt and count always give the same key.
		char[] chars = password.toCharArray();
		PBEKeySpec spec = new PBEKeySpec(chars, salt, iterations, 128);
		SecretKeyFactory skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		byte[] key = skf.generateSecret(spec).getEncoded();
		return key;
	}
	
	/**
	 * Encrypts a string.
	 */
	public static String encrypt(final String plaintext, final byte[] key, final byte[] iv)
		throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException,
		InvalidKeyException, IllegalBlockSizeException, BadPaddingException,
		InvalidAlgorithmParameterException {
		// Null returns null and empty returns "" before key or iv are touched, so both cases
		// round-trip through decrypt unchanged.
		if (plaintext == null)
			return null;
		if (plaintext.length() == 0)
			return "";
		byte[] textArray = plaintext.getBytes("utf-8");
		SecretKeySpec aesKey = new SecretKeySpec(key, "AES");
		IvParameterSpec ivParams = new IvParameterSpec(iv);
		// The iv must be 16 bytes, the AES block size, or init throws
		// InvalidAlgorithmParameterException; PKCS5 padding rounds up to whole blocks, so 5 UTF-8
		// bytes give 16 bytes of ciphertext and 16 bytes give 32.
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, aesKey, ivParams);
		byte[] result = cipher.doFinal(textArray);
		String s = Base64Util.encode(result);
		return s;
	}
	
	/**
	 * Decrypts a string.
	 */
	public static String decrypt(final String ciphertext, final byte[] key, final byte[] iv)
		throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException,
		InvalidKeyException, IllegalBlockSizeException, BadPaddingException,
		InvalidAlgorithmParameterException {
		if (ciphertext == null)
			return null;
		if (ciphertext.length() == 0)
			return "";
		byte[] textArray = Base64Util.decode(ciphertext);
		SecretKeySpec aesKey = new SecretKeySpec(key, "AES");
		IvParameterSpec ivParams = new IvParameterSpec(iv);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// Only the key and iv used by encrypt restore the text; a mismatch usually surfaces as
		// BadPaddingException from doFinal.
		cipher.init(Cipher.DECRYPT_MODE, aesKey, ivParams);
		byte[] result = cipher.doFinal(textArray);
		String s = new String(result, "utf-8");
		return s;
	}
	
	/**
	 * Returns an input stream encrypting (or decrypting) the content of
	 * given input stream.
	 */
	public static InputStream cipherStream(final InputStream is, final int mode, final byte[] key, final byte[] iv)
		throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
		SecretKeySpec aesKey = new SecretKeySpec(key, "AES");
		IvParameterSpec ivParams = new IvParameterSpec(iv);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// mode is Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE; the returned stream ciphers data as
		// it is read from is.
		cipher.init(mode, aesKey, ivParams);
		return new CipherInputStream(is, cipher);
	}
	
	/**
	 * Returns a sequence of 16 pseudo-random bytes.
	 */
	public static byte[] randomBytes() throws NoSuchAlgorithmException {
		// randomBytes and randomSalt are identical; each call makes a new generator and array of
		// the length an IV needs.
		SecureRandom rand = SecureRandom.getInstance("SHA1PRNG");
		byte[] rval = new byte[16];
		rand.nextBytes(rval);
		return rval;
	}

	/**
	 * Returns a sequence of 16 pseudo-random bytes for salt.
	 */
	public static byte[] randomSalt() throws NoSuchAlgorithmException {
		SecureRandom rand = SecureRandom.getInstance("SHA1PRNG");
		byte[] rval = new byte[16];
		rand.nextBytes(rval);
		return rval;
	}
	
	/**
	 * Computes a SHA-256 hash value for given string and
	 * returns the result as a base64 encoded string.
	 */
	public static String sha256Hex(final String str) {
		// The 32-byte digest of the UTF-8 bytes is returned via Base64Util; any exception,
		// including a null str, is printed and gives "".
		try {
			MessageDigest crypt = MessageDigest.getInstance("SHA-256");
			byte[] data = crypt.digest(str.getBytes("UTF-8"));
			String s = Base64Util.encode(data);
			return s;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Computes a MD5 hash value for given string and
	 * returns the result as a base64 encoded string.
	 */
	public static String md5Hex(final String str) {
		try {
			// Same steps with a 16-byte MD5 digest.
			MessageDigest crypt = MessageDigest.getInstance("MD5");
			byte[] data = crypt.digest(str.getBytes("UTF-8"));
			String s = Base64Util.encode(data);
			return s;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
}
