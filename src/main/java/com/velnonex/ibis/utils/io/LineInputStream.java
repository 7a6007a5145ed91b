package com.velnonex.ibis.utils.io;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Reads a byte stream line by line; a line ends with CRLF, LF or CR.
 */
public class LineInputStream extends FilterInputStream {

	public LineInputStream(InputStream in) {
		super(new PushbackInputStream(in, 1));
	}

	/**
	 * @return the bytes of the next line without its line end, or null at the end of the stream
	 */
	public byte[] readLine() throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b = in.read();
		if (b < 0) {
			return null;
		}
		while (b >= 0 && b != '\n' && b != '\r') {
			line.write(b);
			b = in.read();
		}
		if (b == '\r') {
			int next = in.read();
			if (next >= 0 && next != '\n') {
				((PushbackInputStream) in).unread(next);
			}
		}
		return line.toByteArray();
	}
}
