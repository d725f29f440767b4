package com.cisco.nm.util.sgz;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Passes on what is read from the archive and copies it into the cache file.
 */
class CachingInputStream extends FilterInputStream {

	private OutputStream _out;

	CachingInputStream(String path, InputStream in) throws IOException {
		super(in);
		_out = SgzApplet.createFileOutputStream(new File(path));
	}

	void write(byte[] b) throws IOException {
		_out.write(b);
	}

	public int read() throws IOException {
		int c = in.read();
		if (c >= 0)
			_out.write(c);
		return c;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		int count = in.read(b, off, len);
		if (count > 0)
			_out.write(b, off, count);
		return count;
	}

	public void close() throws IOException {
		_out.close();
		in.close();
	}
}
