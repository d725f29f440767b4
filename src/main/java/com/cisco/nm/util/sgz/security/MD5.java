/*
 * update feeds bytes; digest returns the 16-byte hash and, as MessageDigest does, resets so the
 * object can be reused, while reset discards any partial input. A JDK without MD5 makes
 * construction fail with InternalError.
 */
package com.cisco.nm.util.sgz.security;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 through the JDK's MessageDigest.
 */
public class MD5 {

	private MessageDigest _digest;

	public MD5() {
		try {
			_digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException ex) {
			throw new InternalError(ex.toString());
		}
	}

	public void reset() {
		_digest.reset();
	}

	public void update(byte[] b, int off, int len) {
		_digest.update(b, off, len);
	}

	public byte[] digest() {
		return _digest.digest();
	}
}
