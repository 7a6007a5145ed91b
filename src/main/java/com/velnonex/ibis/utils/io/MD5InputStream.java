package com.velnonex.ibis.utils.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.util.encoders.Hex;

/**
 * Computes the MD5 hash of the bytes read through it.
 */
public class MD5InputStream extends FilterInputStream {

	private final MessageDigest digest;

	public MD5InputStream(InputStream in) {
		super(in);
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public int read() throws IOException {
		int b = in.read();
		if (b >= 0) {
			digest.update((byte) b);
		}
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int n = in.read(b, off, len);
		if (n > 0) {
			digest.update(b, off, n);
		}
		return n;
	}

	@Override
	public long skip(long n) throws IOException {
		// skipped bytes must be hashed too, so they are read
		byte[] buffer = new byte[(int) Math.min(n, 8192)];
		long skipped = 0;
		while (skipped < n) {
			int r = read(buffer, 0, (int) Math.min(buffer.length, n - skipped));
			if (r < 0) {
				break;
			}
			skipped += r;
		}
		return skipped;
	}

	@Override
	public boolean markSupported() {
		return false;
	}

	/**
	 * @return the MD5 hash (32 lower case hex characters) of the bytes read so far
	 */
	public String getHash() {
		try {
			return new String(Hex.encode(((MessageDigest) digest.clone()).digest()));
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
