package com.velnonex.ibis.utils.io;

import com.velnonex.ibis.utils.Encoder;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.output.NullOutputStream;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.util.encoders.Hex;

/**
 * A {@link java.io.OutputStream OutputStream} implementation that pipes all data
 * into an output stream while simultaneously calculating an according digest of
 * the data. You have to specify the actual digest implementation to be used.
 *
 */
public class DigestOutputStream extends OutputStream {

	/**
	 * The Bouncy Castle stream only feeds the digest; it passes no data on.
	 */
	private final org.bouncycastle.crypto.io.DigestOutputStream digestOutputStream;
	private final OutputStream outputStream;

	private byte[] digest;

	/**
	 * Creates a new DigestOutputStream.
	 *
	 * @param digest the digest implementation to use
	 */
	public DigestOutputStream(Digest digest) {
		// Data is discarded here; only the digest is kept.
		this.outputStream = new NullOutputStream();
		this.digestOutputStream = new org.bouncycastle.crypto.io.DigestOutputStream(digest);
	}

	/**
	 * Creates a new DigestOutputStream.
	 *
	 * @param digest       the digest implementation to use
	 * @param outputStream the output stream to receive the data
	 */
	public DigestOutputStream(Digest digest, OutputStream outputStream) {
		if (outputStream == null)
			throw new NullPointerException();
		this.outputStream = outputStream;
		this.digestOutputStream = new org.bouncycastle.crypto.io.DigestOutputStream(digest);
	}

	/* (non-Javadoc)
	 * @see java.io.OutputStream#write(int)
	 */
	public void write(int b) throws IOException {
		// The target is written first. If it throws, the digest does not include those bytes.
		outputStream.write(b);
		digestOutputStream.write(b);
	}

	/* (non-Javadoc)
	 * @see java.io.OutputStream#write(byte[])
	 */
	public void write(byte[] b) throws IOException {
		outputStream.write(b);
		digestOutputStream.write(b);
	}

	/* (non-Javadoc)
	 * @see java.io.OutputStream#write(byte[], int, int)
	 */
	public void write(byte[] b, int off, int len) throws IOException {
		outputStream.write(b, off, len);
		digestOutputStream.write(b, off, len);
	}

	/* (non-Javadoc)
	 * @see java.io.OutputStream#flush()
	 */
	public void flush() throws IOException {
		outputStream.flush();
		digestOutputStream.flush();
	}

	/* (non-Javadoc)
	 * @see java.io.OutputStream#close()
	 */
	public void close() throws IOException {
		outputStream.close();
		// Closing does not finalize the digest, so getDigest still works after close.
		digestOutputStream.close();
	}

	/**
	 * Calculates or returns the digest as byte array
	 *
	 * @return the digest
	 */
	public byte[] getDigest() {
		// Bouncy Castle's getDigest runs doFinal, which resets the digest, so the first result is
		// cached. Bytes written after the first call still reach the target but are not in the
		// returned value.
		if (digest != null) return digest;
		digest = digestOutputStream.getDigest();
		return digest;
	}

	/**
	 * Calculates or returns the digest as hex string
	 *
	 * @return the digest
	 */
	public String getDigestHex() {
		// Lowercase hex, two characters per byte, e.g. 32 characters for a 16-byte MD5.
		return new String(Hex.encode(getDigest()));
	}

	/**
	 * Calculates or returns the digest as base64 string
	 *
	 * @return the digest
	 */
	public String getDigestBase64() {
		return new String(Encoder.encode(getDigest()));
	}

}
