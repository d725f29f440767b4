package com.cisco.nm.util.sgz.security;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;

/**
 * An RSA public key given as two lines of hexadecimal digits: the modulus,
 * then the public exponent.
 */
public class RawRSAPublicKey {

	BigInteger _modulus;

	BigInteger _exponent;

	public RawRSAPublicKey(InputStream ins) throws IOException {
		BufferedReader r = new BufferedReader(new InputStreamReader(ins, "US-ASCII"));
		// Spaces around each line are trimmed. A missing line gives a NullPointerException, and
		// non-hex digits give a NumberFormatException.
		_modulus = new BigInteger(r.readLine().trim(), 16);
		_exponent = new BigInteger(r.readLine().trim(), 16);
	}
}
