/*
 * Encrypts text to lowercase hex and decrypts it back with AES in CBC mode without padding, using
 * one key and IV fixed per instance. encrypt pads the text with spaces to whole 16-byte blocks,
 * runs the cipher and hex-encodes the output. decrypt hex-decodes, runs the cipher and strips
 * trailing spaces. One Cipher object serves both directions, so each call re-initialises it before
 * use.
 */
package ag.infopointmobil.crypto;

import android.util.Log;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

	private String iv = "YOUR_IV_16_BYTES";
	private String key = "YOUR_KEY_16BYTES";

	private IvParameterSpec ivSpec = new IvParameterSpec(iv.getBytes());
	private SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "AES");

	private Cipher cipher;

	/**
	 * If the transformation is unavailable, cipher stays null; every later encrypt or decrypt then
	 * returns an empty string, because the resulting exception is caught.
	 */
	public AesCipher() {
		try {
			cipher = Cipher.getInstance("AES/CBC/NoPadding");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		}
	}

	public static String toHex(byte[] buf) {
		if (buf == null)
			return null;
		String result = "";
		int l = buf.length;
		for (int i = 0; i < l; i++) {
			// Bytes below 0x10 get a leading zero so that each byte is always two characters; for
			// example 0x0a gives "0a", not "a".
			if ((buf[i] & 0xFF) < 0x10) {
				result = result + "0" + Integer.toHexString(buf[i] & 0xFF);
			} else {
				result = result + Integer.toHexString(buf[i] & 0xFF);
			}
		}
		return result;
	}

	public static byte[] fromHex(String hex) {
		byte[] result = null;
		// Input shorter than two characters gives null. An odd trailing character is dropped, and
		// a non-hex pair throws NumberFormatException.
		if (hex != null && hex.length() >= 2) {
			int length = hex.length() / 2;
			result = new byte[length];
			for (int i = 0; i < length; i++) {
				result[i] = (byte) Integer.parseInt(
						hex.substring(i * 2, i * 2 + 2), 16);
			}
		}
		return result;
	}

	// Pads with spaces to a multiple of the block size, as the cipher uses no padding
	private static String pad(String s) {
		// Counts bytes, not chars, so the result fills whole blocks. For example, 5 bytes get 11
		// spaces, and 16 bytes get a whole extra block of 16.
		int fill = 16 - (s.getBytes().length % 16);
		for (int j = 0; j < fill; j++) {
			s += " ";
		}
		return s;
	}

	/**
	 * Encrypts the text and returns the result as a hex string,
	 * or an empty string on empty input or failure.
	 */
	public String encrypt(String text) {
		byte[] encrypted;

		if (text == null || text.length() == 0) {
			Log.d("MCrypt", "Empty String");
			return "";
		}

		try {
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);

			encrypted = cipher.doFinal(pad(text).getBytes());

		} catch (Exception e) {
			Log.d("MCrypt", "[encrypt] " + e.getMessage());
			return "";
		}
		Log.d("MCrypt", "Will encrypt: " + text.length() + " chars");
		Log.d("MCrypt", "Encrypted: " + toHex(encrypted));
		return toHex(encrypted);

	}

	/**
	 * Decrypts the given hex string and strips the padding spaces, or returns
	 * an empty string on empty input or failure.
	 */
	public String decrypt(String code) {
		byte[] decrypted;

		if (code == null || code.length() == 0) {
			Log.d("MCrypt", "Empty String");
			return "";
		}
		try {

			cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);

			decrypted = cipher.doFinal(fromHex(code));

		} catch (Exception e) {
			Log.d("MCrypt", "[decrypt] " + e.getMessage());
			return "";
		}

		Log.d("MCrypt", "Will decrypt: " + code);
		// Any trailing spaces the original text ended with are removed along with the padding.
		return new String(decrypted).replaceAll(" +$", "");

	}

}
