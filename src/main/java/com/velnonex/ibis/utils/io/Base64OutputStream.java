package com.velnonex.ibis.utils.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Collects up to 6144 bytes and encodes each full block separately. 6144 is divisible by 3, so
 * Base64 padding can only appear in the final block.
 */
public class Base64OutputStream extends FilterOutputStream {
	/**
	 * The internal buffer
	 */
	protected final byte buf[] = new byte[6 * 1024];

	/**
	 * The internal counter. It is sufficient to use int instead of long, because we are
	 * dealing w/ memory buffers.
	 */
	protected int count;

	public Base64OutputStream(OutputStream out) {
		super(out);
	}

	/**
	 * encodes the buffer and writes it to the output stream
	 *
	 * @throws IOException
	 */
	private void encodeBuffer() throws IOException {
		byte[] tmp = new byte[count];
		System.arraycopy(buf, 0, tmp, 0, count);
		out.write(MIMEBase64OutputStream.encode(tmp));
		count = 0;
	}

	@Override
	public void write(int b) throws IOException {
		// A full buffer is encoded only when the next byte arrives, so a buffer that is exactly
		// full is encoded by close.
		if (count >= buf.length) {
			encodeBuffer(); // flushed
		}

		buf[count++] = (byte) b;
	}

	/*
	 * We don't need a fully implemented flush method - we are dealing with static byte
	 * buffer. If some bytes are left in our rolling buffer, we don't want to let them flush.
	 * The stream will be flushed in the close() method.
	 */
	@Override
	public void flush() throws IOException {
		// do nothing
	}

	@Override
	public void close() throws IOException {
		// Encodes what is left, even when count is 0. Until close, nothing reaches the target
		// except full blocks.
		encodeBuffer(); // flush buffer
		super.flush();
		super.close();
	}
}
