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

	private File _file;

	private OutputStream _out;

	CachingInputStream(String path, InputStream in) throws IOException {
		super(in);
		_file = new File(path);
		// The file is opened here, so creating the stream writes an empty cache file even if
		// nothing is ever read.
		_out = SgzApplet.createFileOutputStream(_file);
	}

	void write(byte[] b) throws IOException {
		_out.write(b);
	}

	public int read() throws IOException {
		int c = in.read();
		// At end of stream c is -1 and nothing is written, so the cache holds exactly the bytes
		// passed on.
		if (c >= 0)
			_out.write(c);
		return c;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		int count = in.read(b, off, len);
		// count is -1 at end of stream and 0 when len is 0; neither writes anything.
		if (count > 0)
			_out.write(b, off, count);
		return count;
	}

	/** Closes and deletes the cache file of an archive that was not read whole. */
	void discard() {
		try {
			_out.close();
		} catch (IOException ex) {
		}
		SgzApplet.fileDelete(_file);
	}

	public void close() throws IOException {
		_out.close();
		in.close();
	}
}
