/*
 * Loads an archive of name and data records from a stream into an in-memory table: raw, bzip2 or
 * gzip by a header byte, optionally copied to or read from a disk cache, and checked against a
 * signature entry. A single shared reader is built by New(), a tracing subclass when load tracing
 * is on, and each call also points it at a freshly created local httpd. loadFromStream fills the
 * table while consumers in other threads block in retrieveEntry until their name arrives.
 * loadingCompleted must be called afterwards; it releases waiters and makes names still absent
 * come back as null. Entries are served as bytes, streams, images or httpd URLs.
 */
package com.cisco.nm.util.sgz;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import org.apache.tools.bzip2.CBZip2InputStream;

public class SgzReader {

	static final boolean DEBUG = false;

	/**
	 * Maps entry name to JarEntry; the first entry stored under a name wins.
	 */
	private Hashtable _entryTab = new Hashtable ();

	/**
	 * Running total of bytes returned by read(), counted after decompression.
	 */
	private long _bytesRead;

	/**
	 * Set when the SIGNATURE entry verifies, cleared by the first later entry whose hash does not
	 * match.
	 */
	boolean _isSigned;

	/**
	 * Once true, a later SIGNATURE entry can no longer turn signing back on.
	 */
	private boolean _signingFailed;

	/**
	 * Base URL from Httpd.createHttpd; getEntryURL appends "/" and the entry name.
	 */
	String _httpdHostPort;

	private Toolkit _toolkit;

	static SgzReader _Reader;

	/**
	 * Non-null while some thread waits; it tells storeEntry and loadingCompleted to notify. Only
	 * the latest name is kept, but notifyAll wakes every waiter.
	 */
	private String _awaitingName;

	/**
	 * Once true, retrieveEntry stops waiting for names not in the table.
	 */
	private boolean _loadingCompleted;


	static SgzReader New() {
		
		// The reader is created once; later calls reuse it but still rerun Httpd.createHttpd and
		// reset the host/port and toolkit.
		if (_Reader == null) {
			if (!Loader._TraceLoading)
				_Reader = new SgzReader();
			else
			    _Reader = new SgzReader ()
			    {
			    	// Messages are buffered until loadingCompleted prints them; after that msgVec
			    	// is null and appMsg prints straight away.
			    	Vector msgVec = new Vector ();
					
					private void appMsg (String mname, String msg)
					{
						String text = 
							"SgzReader." + mname + "@" + System.currentTimeMillis () + ": " + msg;
						if (msgVec == null)
							System.out.println (text);
						else
							msgVec.addElement (text);
					}
					
					void loadFromStream (InputStream ins, String debugMsg)
					{
						appMsg ("loadFromStream", debugMsg);
						super.loadFromStream (ins, debugMsg);
					}
						
					synchronized JarEntry retrieveEntry (String name)
					{
						appMsg ("retrieveEntry", name);
						return super.retrieveEntry (name);
					}
					
					synchronized void loadingCompleted ()
					{
						super.loadingCompleted ();
						appMsg ("loadingCompleted", "done");
						for (Enumeration enu = msgVec.elements (); enu.hasMoreElements (); )
							System.out.println (enu.nextElement ());
						msgVec = null;
					}
			    };
		}
		
		_Reader._httpdHostPort = Httpd.createHttpd ();
		_Reader._toolkit = Toolkit.getDefaultToolkit ();
		if (Loader._Verbose)
			System.out.println ("httpd port = " + _Reader._httpdHostPort);
		
		return _Reader;
	}

	/**
	 * Loops because InputStream.read may return fewer bytes than asked; it stops at end of stream,
	 * so a result below len means the data ran out, e.g. asking for 4 with 1 left returns 1.
	 */
	private int read(InputStream is, byte[] ba, int off, int len)
			throws IOException {

		int count;
		int ret = 0;
		while (len > 0) {
			count = is.read(ba, off, len);
			if (count < 0)
				break;
			ret += count;
			off += count;
			len -= count;
		}
		_bytesRead += ret;
		return ret;
	}

	void loadFromStream(final InputStream ins, String debugMsg) {

		InputStream is = ins;
		try {

			// The header is 17 bytes: a 16-byte archive id, then a compression byte.
			byte[] hdr = new byte[17];

			ins.read(hdr);

			byte[] id = new byte[16];

			System.arraycopy(hdr, 0, id, 0, 16);

			byte comp = hdr[16];
			if (Loader._Verbose)
				System.out.println("compression = " + comp);
			try {
				if (SgzApplet._CacheDir != null) {
					String path = SgzApplet._CacheDir + "/"
							+ toHex(id)
							+ ".sgz";
					File file = new File(path);
					// On a cache hit the incoming stream is closed and the cached file is read
					// instead; its own 17-byte header is read to skip it, so records start at the
					// same place.
					if (SgzApplet._Env.fileExists(file)) {
						if (Loader._Verbose)
							System.out.println("SgzReader: using cached archive "
									+ path);
						ins.close();
						is = SgzApplet._Env.createFileInputStream(file);
						is.read(hdr);
					}
					else {
						if (Loader._Verbose)
							System.out.println("SgzReader: storing archive "
									+ path + " in cache");
						// On a miss the header is written first so the cached file has exactly the
						// layout of the incoming stream.
						CachingInputStream cis = new CachingInputStream(path, ins);
						cis.write(hdr);
						is = cis;
					}
				}
			} catch (Exception e) {
				SgzApplet._CacheException = e;
				if (Loader._Verbose)
					e.printStackTrace();
			}

			InputStream unpacker = null;
			// 0 means uncompressed, 2 means bzip2, and any other value is treated as gzip.
			switch (comp) {
			case 0:
				unpacker = is;
				break;

			case 2:
				unpacker = new CBZip2InputStream(is);
				break;

			default:
				unpacker = new GZIPInputStream(is);
			}

			byte[] sgzBuf = new byte[1024];
			int got;
			for (;;) {

				// Decode an entry: 2-byte name length, name, 4-byte data length, data.

				if ((got = read(unpacker, sgzBuf, 0, 2)) != 2)
					break;
				// Two-byte little-endian name length; the buffer doubles until it fits, so a
				// 1500-byte name grows it from 1024 to 2048.
				int nameLen = get2(sgzBuf, 0);
				while (sgzBuf.length < nameLen)
					sgzBuf = new byte[2 * sgzBuf.length];
				if (read(unpacker, sgzBuf, 0, nameLen) != nameLen)
					break;
				String entryName = new String(sgzBuf, 0, nameLen);

				if (read(unpacker, sgzBuf, 0, 4) != 4)
					break;
				// Four-byte little-endian length, narrowed to int for the array size.
				int dataLen = (int) get4(sgzBuf, 0);

				byte[] dataBuf = new byte[dataLen];
				if (read(unpacker, dataBuf, 0, dataLen) != dataLen)
					break;

				JarEntry entry = new StoredJarEntry();
				entry._data = dataBuf;

				storeEntry(entryName, entry);
			}

			unpacker.close();
			// got holds the count from the last two-byte length read: 0 means the stream ended
			// cleanly on a record boundary, while 1, or 2 when a later read of that record broke
			// off, means the archive was cut short.
			if (got != 0)
				throw new EOFException(debugMsg);

		} catch (Exception ex) {
			// An archive cut off on its way in is not kept in the cache.
			if (is instanceof CachingInputStream)
				((CachingInputStream) is).discard();
			// Errors are printed, not rethrown; entries already stored stay available.
			ex.printStackTrace();
		}
	}

	/**
	 * Must follow loading so that threads waiting for names that never arrived wake and get null.
	 */
	synchronized void loadingCompleted() {
		_loadingCompleted = true;
		if (_awaitingName != null) {

			notifyAll();
			_awaitingName = null;
		}
	}

	private synchronized void storeEntry(String entryName, JarEntry entry) {

		// The SIGNATURE entry is checked against the public key and is not put in the table.
		if (entryName.equals(Verifier.SIG_FILENAME)) {
			if (!_signingFailed && Verifier.init(entry._data)) {
				_isSigned = true;
				if (Loader._Verbose)
					System.out.println("SgzReader: ADP is signed");
			}
		}
		else {
			// Each other entry is hashed against the next stored hash, so archive order matters;
			// this runs before the duplicate check, so a duplicate still consumes a hash.
			if (_isSigned && !Verifier.verify(entry._data)) {
				_isSigned = false;
				_signingFailed = true;
				if (Loader._Verbose)
					System.out.println("SgzReader: signing failed for "
							+ entryName);
			}
			if (_entryTab.get(entryName) != null)
				return;
			_entryTab.put(entryName, entry);
			if (_awaitingName != null)
				notifyAll();
		}
	}

	/**
	 * Rechecks the table each time it wakes, since notifyAll fires for any stored entry;
	 * interrupts are ignored.
	 */
	synchronized JarEntry retrieveEntry(String name) {

		JarEntry ret = (JarEntry) _entryTab.get(name);
		while (!_loadingCompleted && ret == null) {
			_awaitingName = name;
			try {
				wait();
			} catch (Exception ex) {
			}
			ret = (JarEntry) _entryTab.get(name);
		}
		return ret;
	}

	byte[] getEntryBytes(String name) {

		JarEntry e = retrieveEntry(name);
		return (e == null) ? null : e.getBytes();
	}

	InputStream getEntryStream(String name) {

		JarEntry e = retrieveEntry(name);
		return (e == null) ? null : e.getStream();
	}

	/**
	 * Returns null when the entry is absent or the URL cannot be built.
	 */
	URL getEntryURL(String name) {

		try {
			if (retrieveEntry(name) == null)
				return null;
			else
				return new URL(_httpdHostPort + "/" + name);
		} catch (Exception ex) {
			return null;
		}
	}

	Image getEntryAsImage(String name) {

		return _toolkit.createImage(getEntryBytes(name));
	}

	void removeEntry(String name) {

		_entryTab.remove(name);
	}

	/**
	 * Little-endian: bytes {0x34, 0x12} give 0x1234.
	 */
	static int get2(byte[] b, int p) {
		return (b[p] & 0xff) | ((b[p + 1] & 0xff) << 8);
	}

	/**
	 * The top byte is shifted as a long so it stays positive: {0, 0, 0, 0x80} gives 2147483648.
	 */
	static long get4(byte[] b, int p) {
		return (b[p] & 0xff) | ((b[p + 1] & 0xff) << 8)
				| ((long) (b[p + 2] & 0xff) << 16) | ((long) (b[p + 3] & 0xff) << 24);
	}

	/**
	 * Two lowercase hex digits of the low byte; a byte of -1 gives "ff" because of the masks.
	 */
	static String toHex1(int v) {
		return Integer.toHexString((v >> 4) & 0xf) + Integer.toHexString(v & 0xf);
	}

	static String toHex(byte[] v) {
		if (v == null)
			return null;
		return toHex(v, 0, v.length);
	}

	/**
	 * Bytes {0x0a, 0xff} give "0aff".
	 */
	static String toHex(byte[] b, int p, int l) {

		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < l; i++)
			sb.append(toHex1(b[p + i]));
		return sb.toString();
	}

}
