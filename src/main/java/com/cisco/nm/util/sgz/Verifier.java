package com.cisco.nm.util.sgz;

import com.cisco.nm.util.sgz.security.MD5;
import com.cisco.nm.util.sgz.security.RIPEMD160_RSA_PKCS1Signature;
import com.cisco.nm.util.sgz.security.RawRSAPublicKey;

import java.io.IOException;
import java.io.InputStream;

/**
 * All state is static, so one archive is verified at a time.
 */
public class Verifier {
	
	private static final boolean DEBUG = false;
	
	private static int _Src;
	
	private static byte[] _HashData;
	
	private static int _HashDataPtr;

	private static RawRSAPublicKey _PublicKey;

	private static RIPEMD160_RSA_PKCS1Signature _Signer;

	private static MD5 _Hasher;

	private static void readPublicKey() throws IOException {

		// Resolves to "/com/cisco/nm/util/sgz/publickey.t". The key, signer and hasher are created
		// once.
		String path = "/" + Verifier.class.getName().replace('.', '/');
		int p = path.lastIndexOf('/');
		if (p > -1)
			path = path.substring(0, p);
		InputStream ins = Verifier.class.getResourceAsStream
			(path + "/publickey.t");
		_PublicKey = new RawRSAPublicKey (ins);
		ins.close();
		_Signer = new RIPEMD160_RSA_PKCS1Signature();
		_Hasher = new MD5();
	}

/*
	The SIGNATURE file starts with a 4-byte offset of the signature. The bytes
	between offset 4 and that offset are signed with the public key and hold
	the MD5 hashes of the following entries, in archive order; each later
	entry's MD5 hash is compared against the next stored one.
*/

	static boolean init(byte[] signatureFileContents) {

		try {
			if (_PublicKey == null)
				readPublicKey();
			
			// Stored hashes start right after the 4-byte signature offset.
			_HashDataPtr = 4;
			_HashData = signatureFileContents;
			// Bytes 4 to p2 are the signed hash list, and bytes p2 to the end are the signature.
			int p2 = (int) SgzReader.get4(_HashData, 0);
			byte[] signature = new byte[signatureFileContents.length - p2];
			System.arraycopy(_HashData, p2, signature, 0,
					signatureFileContents.length - p2);
			_Signer.initVerify(_PublicKey);
			_Signer.update(_HashData, 4, p2 - 4);
			return _Signer.verify(signature);
		}
		catch (Exception ex) {
		}
		// Any exception, such as a bad offset or a missing key, counts as unsigned.
		return false;
	}

	static boolean verify(byte[] fileContents) {

		_Hasher.reset();
		try {
			_Hasher.update(fileContents, 0, fileContents.length);
		}
		catch (Exception ex) {
			return false;
		}
		byte[] signHash = _Hasher.digest();
		if (_HashDataPtr + signHash.length >= _HashData.length)
			return false;
		// Each matching entry moves the pointer forward by one MD5 hash, which is 16 bytes.
		for (int ix = 0; ix < signHash.length; ix++)
			if (signHash[ix] != _HashData[_HashDataPtr++])
				return false;
		return true;
	}

	static final String SIG_FILENAME = "SIGNATURE";
}
