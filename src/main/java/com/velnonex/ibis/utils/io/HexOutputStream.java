package com.velnonex.ibis.utils.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.bouncycastle.util.encoders.Hex;

/**
 * This class implements an {@link HexOutputStream HexOutputStream} which
 * forwards its writes to another output stream while Hex encoding the input.
 *
 */
public class HexOutputStream extends FilterOutputStream {

	/**
	 * The internal buffer
	 */
	protected final byte buf[] = new byte[4096];

	/**
	 * The internal counter. It is sufficient to use int instead of long, because we are
	 * dealing w/ memory buffers.
	 */
	protected int count;

	/**
	 * Creates a new {@link HexOutputStream HexOutputStream} onto the given stream.
	 *
	 * @param out the target output stream
	 */
    public HexOutputStream(OutputStream out) {
        super(out);
    }

	/**
	 * encodes the buffer and writes it to the output stream
	 *
	 * @throws IOException
	 */
	private void encodeBuffer() throws IOException {
		// A full buffer is encoded without a copy; a partial one copies the first count bytes.
		// Each byte becomes two hex characters, e.g. 4096 bytes give 8192.
		if (this.count < buf.length) {
			byte[] tmp = new byte[count];
			System.arraycopy(buf, 0, tmp, 0, count);
			out.write(Hex.encode(tmp));
		} else {
			out.write(Hex.encode(buf));
		}
		count = 0;
	}

	@Override
    public void write(int b) throws IOException {
    	// Encoding waits for the next byte, and flush does nothing, so nothing reaches the target
    	// until 4096 bytes are buffered or close is called.
    	if (count >= buf.length) {
    		encodeBuffer(); //flushed
    	}

    	buf[count++] = (byte) b;
    }

	/*
	 * We don't need a fully implemented flush method - we are dealing with static byte
	 * buffer. If some bytes are left in our rolling buffer, we don't want to let them flush.
	 * The stream will be flushed in the close() method.
	 */
	public void flush() throws IOException {
		//do nothing
	}

	public void close() throws IOException {
		// Encodes the rest, even when count is 0.
		encodeBuffer(); //flush buffer
        super.flush();
        super.close();
    }
}
