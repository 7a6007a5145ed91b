package com.velnonex.ibis.utils.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.bouncycastle.jcajce.provider.digest.SHA3;
import org.bouncycastle.util.encoders.Hex;

/**
 * OutputStream, which writes data into a ByteArrayOutputStream and calculates the SHA-3 digest at the end.
 */
public class SHA3512OutputStream extends OutputStream {

    /**
     * ByteArrayOutputStream that stores the data written to this OutputStream.
     */
    private final ByteArrayOutputStream bytearrayOS = new ByteArrayOutputStream();

    /**
     * Calculates the digest of the SHA-3OutputStream.
     */
    public String getDigest() {
        // Hashes all bytes buffered so far on every call; with no writes in between, repeated
        // calls give the same string.
        byte[] byteArray = this.bytearrayOS.toByteArray();
        // SHA3-512 yields 64 bytes, so the hex result is always 128 characters.
        SHA3.DigestSHA3 sha3digest512 = new SHA3.Digest512();
        byte[] digest = sha3digest512.digest(byteArray);
        return Hex.toHexString(digest);
    }
    

    /**
     * Returns a copy of the buffered bytes, not the buffer itself.
     */
    public byte[] getOutputStream() {
        return this.bytearrayOS.toByteArray();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write(int b) throws IOException {
        this.bytearrayOS.write(b);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write(byte[] b) throws IOException {
        this.bytearrayOS.write(b);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        this.bytearrayOS.write(b, off, len);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void flush() throws IOException {
        this.bytearrayOS.flush();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws IOException {
        // Closing a ByteArrayOutputStream has no effect, so the bytes and digest stay available
        // afterwards.
        this.bytearrayOS.close();
    }


}
