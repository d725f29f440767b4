/*
 * Verification only: initVerify must come first and loads the key's modulus and exponent as public
 * parameters. update then streams the signed bytes, and verify checks the signature against their
 * digest.
 */
package com.cisco.nm.util.sgz.security;

import org.bouncycastle.crypto.digests.RIPEMD160Digest;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.signers.RSADigestSigner;

/**
 * A PKCS#1 v1.5 RSA signature over RIPEMD-160.
 */
public class RIPEMD160_RSA_PKCS1Signature {

	private RSADigestSigner _signer = new RSADigestSigner(new RIPEMD160Digest());

	public void initVerify(RawRSAPublicKey key) {
		_signer.init(false, new RSAKeyParameters(false, key._modulus, key._exponent));
	}

	public void update(byte[] b, int off, int len) {
		_signer.update(b, off, len);
	}

	public boolean verify(byte[] signature) {
		return _signer.verifySignature(signature);
	}
}
