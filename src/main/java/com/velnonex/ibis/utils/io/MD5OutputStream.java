package com.velnonex.ibis.utils.io;

import java.io.OutputStream;

import org.bouncycastle.crypto.digests.MD5Digest;

/**
 * A {@link java.io.OutputStream OutputStream} implementation that pipes all data into
 * an output stream while simultaneously calculating an MD5 digest of the data. It is
 * implemented using a {@link DigestOutputStream DigestOutputStream}.
 *
 */
public class MD5OutputStream extends DigestOutputStream {


    /**
     * Creates a new MD5OutputStream onto a NullOutputStream
     */
    public MD5OutputStream() {
        // Data is discarded here; only the hash is kept.
        super(new MD5Digest());
    }

    /**
     * Creates a new MD5OutputStream using the given output stream
     *
     * @param outputStream the output to pipe the data, must not be <code>null</code>
     */
    public MD5OutputStream(OutputStream outputStream) {
        super(new MD5Digest(), outputStream);
    }

    /**
     * Calculates or returns the MD5 hash
     *
     * @return The hexadecimal representation of the MD5 hash
     * @see #getDigestHex()
     */
    public String getHash() {
    	// 32 lowercase hex characters. The result is cached by getDigest, so later writes do not
    	// change it.
    	return getDigestHex();
    }
}
