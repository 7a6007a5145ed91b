/*
 * Adapts a Java OutputStream to the office's XOutputStream interface so a stored document can be
 * written straight into it, turning Java I/O errors into the UNO exception types the interface
 * declares.
 */
package com.velnonex.ibis.plugins.openoffice.api;

import com.velnonex.ibis.utils.IBISTracer;
import com.sun.star.io.BufferSizeExceededException;
import com.sun.star.io.IOException;
import com.sun.star.io.NotConnectedException;
import com.sun.star.io.XOutputStream;

import java.io.FilterOutputStream;
import java.io.OutputStream;

public class OOOutputStream extends FilterOutputStream implements XOutputStream {
	private static final IBISTracer Tracer = IBISTracer.getTracer(OOOutputStream.class);
	
	public OOOutputStream(OutputStream os) {
		super(os);
	}
	
	public void writeBytes(byte[] values) throws NotConnectedException, BufferSizeExceededException, IOException {
		try {
			write(values);
		} catch (java.io.IOException e) {
			// Only the message is carried over; the original exception is not attached as the
			// cause.
			throw new IOException(e.getMessage());
		}
	}

	public void closeOutput() throws NotConnectedException, BufferSizeExceededException, IOException {
		Tracer.debug("closeOutput");
		try {
			super.close();
		} catch (java.io.IOException e) {
			throw new IOException(e.getMessage());
		}
	}
	
	public void flush() {
		try {
			super.flush();
		} catch (java.io.IOException e) {
			// flush declares no exceptions here, so failures leave as an unchecked UNO
			// RuntimeException.
			throw new com.sun.star.uno.RuntimeException(e.getMessage());
		} 	
	}
}
