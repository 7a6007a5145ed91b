/*
 * Defers creating the real input stream until first use. Every read, skip, available, mark, reset
 * and markSupported call goes through getInternalInputStream, which calls createInputStream once
 * and caches the result. Methods whose signatures cannot throw IOException wrap a creation failure
 * in RuntimeException.
 */
package com.velnonex.ibis.utils.io;

import com.velnonex.ibis.utils.InputStreamWrapper;

import java.io.IOException;
import java.io.InputStream;

public abstract class LazyInitInputStream extends InputStream implements InputStreamWrapper {
	private InputStream inputStream;

	protected abstract InputStream createInputStream() throws IOException;

	private InputStream getInternalInputStream() throws IOException {
		// A failed creation leaves the field null, so the next call tries again.
		if (this.inputStream == null) this.inputStream = createInputStream();
		return this.inputStream;
	}

	public InputStream getWrappedInputStream() {
		try {
			return getInternalInputStream();
		}
		catch (IOException e) {
			throw new RuntimeException("Could not init input stream for getWrappedInputStream()", e);
		}
	}


	@Override
	public int read() throws IOException {
		return getInternalInputStream().read();
	}

	@Override
	public int read(byte[] b) throws IOException {
		return getInternalInputStream().read(b);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return getInternalInputStream().read(b, off, len);
	}

	@Override
	public long skip(long n) throws IOException {
		return getInternalInputStream().skip(n);
	}

	@Override
	public int available() throws IOException {
		return getInternalInputStream().available();
	}

	@Override
	public void close() throws IOException {
		// An unused stream is closed without creating one; the field is not cleared, so later
		// calls reach the closed inner stream.
		if (this.inputStream != null) this.inputStream.close();
	}

	@Override
	public void mark(int readlimit) {
		try {
			getInternalInputStream().mark(readlimit);
		}
		catch (IOException e) {
			throw new RuntimeException("Could not init input stream for mark(int)", e);
		}
	}

	public void reset() throws IOException {
		getInternalInputStream().reset();
	}

	public boolean markSupported() {
		try {
			return getInternalInputStream().markSupported();
		}
		catch (IOException e) {
			throw new RuntimeException("Could not init input stream for markSupported()", e);
		}
	}
}
