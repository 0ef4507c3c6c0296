/*
 * Hashes a string's UTF-8 bytes with SHA-1 and returns the 20-byte digest as 40 lowercase hex
 * characters. sha1 encodes the text, sha1Digest hashes it and toHexString formats it. Checked
 * failures are rethrown as UnsupportedOperationException.
 */
package ag.infopointmobil.crypto;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Used for SHA1 digest creation.
 */
public final class Sha1Util {

	/**
	 * Create a sha1 digest hash for a given string
	 *
	 * @param input string to hash
	 * @return String sha1 hash
	 */
	public static String sha1(String input) {
		try {
			// Fixing UTF-8 gives the same hash on every platform; a null input throws
			// NullPointerException.
			return sha1Digest(input.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new UnsupportedOperationException(e);
		}
	}

	/**
	 * Creates the sha1 digest of the given data.
	 *
	 * @param in data to hash
	 * @return String with sha1 hash
	 */
	private static String sha1Digest(byte[] in) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			digest.update(in);

			return toHexString(digest.digest());
		} catch (NoSuchAlgorithmException e) {
			throw new UnsupportedOperationException(e);
		}
	}

	/**
	 * Converts the given byte array to a hexstring.
	 *
	 * @param data the byte array to convert.
	 */
	private static String toHexString(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (int i = 0; i < data.length; i++) {
			int unsigned_part = data[i] & 0xff;
			// Writes the high nibble, then the low nibble, so 0xa3 gives "a3". The mask keeps
			// negative bytes from indexing out of range.
			sb.append("0123456789abcdef".charAt(unsigned_part >>> 4)).append(
					"0123456789abcdef".charAt(unsigned_part & 0xf));
		}
		return sb.toString();
	}

}
