/*
 * Base for output streams that pass data to storeChunk in pieces of at most chunkSize bytes,
 * collecting writes in a growable buffer. A full buffer is stored only when more data arrives or
 * on close, so close stores the final piece. flush is final and does nothing. size counts every
 * accepted byte, whether buffered or stored.
 */
package com.velnonex.ibis.utils.io;

import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISTracer;

import java.io.IOException;
import java.io.OutputStream;

public abstract class ChunkOutputStream extends OutputStream {
	private static final IBISTracer Tracer = IBISTracer.getTracer(ChunkOutputStream.class);

	protected boolean closed;
	private final int chunkSize;
	private final FastByteArrayOutputStream buffer;
	protected long size;

	public ChunkOutputStream(int chunkSize) {
		this.chunkSize = chunkSize;
		this.buffer = new FastByteArrayOutputStream();
	}

	public FastByteArrayOutputStream getBuffer() {
		return buffer;
	}

	@Override
	public void write(int b) throws IOException {
		throwExceptionIfClosed();

		// store chunk if buffer is full; write current byte into empty buffer afterwards
		if (buffer.getSize() >= chunkSize) storeAndReset();

		buffer.write(b);
		++size;
	}

	@Override
	public void write(byte[] b) throws IOException {
		if (b == null) throw new NullPointerException("byte[]");
		else if (b.length == 0) return;

		write(b, 0, b.length);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		throwExceptionIfClosed();
		if (off < 0 || len < 0 || len > b.length - off) {
			throw new IndexOutOfBoundsException();
		}

		if (len == 0) { return; }

		// Example with chunkSize 4, 3 bytes buffered and 6 written: 1 byte fills the buffer, which
		// is stored; the recursive call splits the other 5 into a stored 4 and 1 left buffered.
		if (len + buffer.getSize() <= chunkSize) {
			buffer.write(b, off, len); // remaining bytes fit into output buffer
			size += len;
		} else {
			int storeLength = chunkSize - buffer.getSize();
			buffer.write(b, off, storeLength); // fill buffer
			size += storeLength;
			storeAndReset(); // store chunk
			write(b, off + storeLength, len - storeLength); // write remaining bytes
		}
	}

	@Override
	public final void flush() throws IOException {
		// unsupported operation
	}

	private void storeAndReset() throws IOException {
		if (getBuffer().isEmpty()) {
			Tracer.debug("No data to flush.");
		} else {
			storeChunk(getBuffer().toByteArray());
			getBuffer().reset();
		}
	}

	protected abstract void storeChunk(byte[] data) throws IOException;

	@Override
	public void close() throws IOException {
		if (closed) {
			Tracer.debug("Stream already closed.");
		} else {
			if (!buffer.isEmpty()) {
				// Stores the partial last chunk; later calls only log, because closed is set.
				storeAndReset();
			}

			closed = true;
		}
	}

	public long size() {
		return size;
	}

	public int getChunkSize() {
		return chunkSize;
	}

	public boolean isClosed() {
		return closed;
	}
	
	public void throwExceptionIfClosed() throws IOException {
		if (isClosed()) throw new IOException("Stream already closed.");
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{" +
				"closed=" + closed +
				"}";
	}

}
