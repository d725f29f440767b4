/*
 * Checks SgzReader against archives built in memory. archive writes a 16-byte id and a compression
 * byte (0 for none, 2 for bzip2, any other value for gzip). After that byte, and through that
 * compression, it writes each entry as a 2-byte little-endian name length, the name, a 4-byte
 * little-endian data length and the data. The tests cover each compression, signature checks, the
 * local HTTP server, callers blocked on entries still to come, and the loading trace.
 */
package com.cisco.nm.util.sgz;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.util.zip.GZIPOutputStream;

import org.apache.tools.bzip2.CBZip2OutputStream;
import org.bouncycastle.crypto.digests.RIPEMD160Digest;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.signers.RSADigestSigner;
import org.junit.Before;
import org.junit.Test;

public class SgzReaderTest {

	@Before
	public void reset() {
		SgzReader._Reader = null;
		SgzApplet._OuterApplet = null;
		SgzApplet._Env = null;
		SgzApplet._CacheDir = null;
		SgzApplet._JavaScriptCallHandler = null;
		Loader._Verbose = Loader._TraceLoading = false;
	}

	/**
	 * An archive with the id 00 01 .. 0f; entries are names, each followed by
	 * its data as a String or byte[].
	 */
	static byte[] archive(int comp, Object... entries) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int i = 0; i < 16; i++)
			bytes.write(i);
		bytes.write(comp);
		OutputStream out = (comp == 0) ? bytes : (comp == 2) ? new CBZip2OutputStream(bytes)
				: new GZIPOutputStream(bytes);
		for (int i = 0; i < entries.length; i += 2) {
			byte[] n = ((String) entries[i]).getBytes();
			byte[] d = (entries[i + 1] instanceof String) ? ((String) entries[i + 1]).getBytes()
					: (byte[]) entries[i + 1];
			// A 300-byte name is written as 0x2C then 0x01; data lengths take four bytes in the
			// same way, low byte first.
			out.write(new byte[] { (byte) n.length, (byte) (n.length >> 8) });
			out.write(n);
			out.write(new byte[] { (byte) d.length, (byte) (d.length >> 8), (byte) (d.length >> 16), (byte) (d.length >> 24) });
			out.write(d);
		}
		out.close();
		return bytes.toByteArray();
	}

	static SgzReader load(byte[] archive) {
		SgzReader r = SgzReader.New();
		r.loadFromStream(new ByteArrayInputStream(archive), "test");
		r.loadingCompleted();
		return r;
	}

	@Test
	public void readsEachCompression() throws Exception {
		for (int comp = 0; comp < 3; comp++) {
			reset();
			SgzReader r = load(archive(comp, "a", "one", "b/c", "two"));
			assertEquals("one", new String(r.getEntryBytes("a")));
			assertEquals("two", new String(r.getEntryStream("b/c").readAllBytes()));
		}
	}

	/** SIGNATURE's data: the signed MD5s of "one" and "two". */
	static byte[] signature() throws Exception {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		ByteArrayOutputStream sig = new ByteArrayOutputStream();
		// The update below signs only the 32 digest bytes after this 4-byte header, in entry
		// order.
		sig.write(new byte[] { 36, 0, 0, 0 });
		sig.write(md5.digest("one".getBytes()));
		sig.write(md5.digest("two".getBytes()));
		BufferedReader pub = new BufferedReader(new InputStreamReader(
				Verifier.class.getResourceAsStream("publickey.t")));
		BufferedReader priv = new BufferedReader(new InputStreamReader(
				SgzReaderTest.class.getResourceAsStream("/privatekey.t")));
		RSADigestSigner signer = new RSADigestSigner(new RIPEMD160Digest());
		// The modulus comes from the first line of the public key resource and the private
		// exponent from the first line of the test-only private key resource, both in hex.
		signer.init(true, new RSAKeyParameters(true, new BigInteger(pub.readLine(), 16),
				new BigInteger(priv.readLine(), 16)));
		signer.update(sig.toByteArray(), 4, 32);
		sig.write(signer.generateSignature());
		return sig.toByteArray();
	}

	@Test
	public void signatureCoversEachEntry() throws Exception {
		byte[] sig = signature();
		// The first archive matches both digests. The second alters b's data, and the third alters
		// a's data and puts a second SIGNATURE where b was, so only the first counts as signed.
		assertTrue(load(archive(0, "SIGNATURE", sig, "a", "one", "b", "two"))._isSigned);
		reset();
		assertFalse(load(archive(0, "SIGNATURE", sig, "a", "one", "b", "tw0"))._isSigned);
		reset();
		assertFalse(load(archive(0, "SIGNATURE", sig, "a", "0ne", "SIGNATURE", sig))._isSigned);
	}

	@Test
	public void entryURLServesEntry() throws Exception {
		SgzReader r = load(archive(0, "d/e.txt", "served"));
		assertEquals("served", new String(r.getEntryURL("d/e.txt").openStream().readAllBytes()));
		// Unknown names get no URL. Asking the server directly gets its 404, which URL.openStream
		// reports as FileNotFoundException.
		assertNull(r.getEntryURL("none"));
		try {
			new URL(r._httpdHostPort + "/none").openStream();
			fail();
		} catch (FileNotFoundException ex) {
		}
	}

	/**
	 * The timeout turns a waiter that is never woken into a failure instead of a hang.
	 */
	@Test(timeout = 10000)
	public void entryBytesWaitForEntry() throws Exception {
		final SgzReader r = SgzReader.New();
		final byte[][] got = new byte[2][];
		Thread[] t = new Thread[2];
		for (int i = 0; i < 2; i++) {
			final int n = i;
			t[i] = new Thread() {
				public void run() {
					got[n] = r.getEntryBytes("late" + n);
				}
			};
			t[i].start();
			// Each thread must be WAITING inside getEntryBytes before any data arrives, so the
			// test shows that the call blocks rather than finding the entry already loaded.
			while (t[i].getState() != Thread.State.WAITING)
				Thread.sleep(10);
		}
		// loadingCompleted is never called here, so each waiter is released by its own entry
		// arriving.
		r.loadFromStream(new ByteArrayInputStream(archive(0, "late0", "here", "late1", "too")), "test");
		t[0].join();
		t[1].join();
		assertEquals("here", new String(got[0]));
		assertEquals("too", new String(got[1]));
	}

	@Test
	public void traceIsPrintedWhenLoadingCompletes() throws Exception {
		Loader._TraceLoading = true;
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf));
		try {
			SgzReader r = SgzReader.New();
			r.loadFromStream(new ByteArrayInputStream(archive(0, "a", "one")), "test");
			r.getEntryBytes("a");
			// Tracing prints nothing while entries are read; the whole trace, with each step named
			// as method@, appears only when loadingCompleted runs.
			assertEquals(0, buf.size());
			r.loadingCompleted();
		} finally {
			System.setOut(out);
		}
		String s = buf.toString();
		assertTrue(s, s.contains("SgzReader.loadFromStream@") && s.contains("SgzReader.retrieveEntry@")
				&& s.contains("SgzReader.loadingCompleted@"));
	}
}
