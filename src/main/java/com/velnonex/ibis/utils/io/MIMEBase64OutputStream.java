package com.velnonex.ibis.utils.io;

import java.util.Base64;

/**
 * Base64 in MIME lines (76 characters, CRLF).
 */
public final class MIMEBase64OutputStream {

	private MIMEBase64OutputStream() {
	}

	/**
	 * @return the Base64 form of data in MIME lines
	 */
	public static byte[] encode(byte[] data) {
		return Base64.getMimeEncoder().encode(data);
	}
}
