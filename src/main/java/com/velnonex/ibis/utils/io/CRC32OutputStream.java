/*
 * Collects every written byte in memory and, on demand, computes a CRC32 over all of them as
 * hexadecimal; getOutputStream returns a copy of the collected bytes.
 */
package com.velnonex.ibis.utils.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class CRC32OutputStream extends OutputStream {

    private final ByteArrayOutputStream bytearrayOS;

    public CRC32OutputStream(){
        bytearrayOS = new ByteArrayOutputStream();
    }

    public String getDigest(){
        byte[] byteArray = bytearrayOS.toByteArray();

        Checksum crc32 = new CRC32();
        crc32.update(byteArray, 0, byteArray.length);

        long longcrc32Res =crc32.getValue();
        // Long.toHexString drops leading zeros, so a checksum of 0x0000ABCD comes back as "abcd",
        // not eight digits.
        return Long.toHexString(longcrc32Res);
    }


    public byte[] getOutputStream(){
        return bytearrayOS.toByteArray();
    }

    @Override
    public void write(int b) throws IOException {
        bytearrayOS.write(b);
    }

    @Override
    public void write(byte[] b) throws IOException {
        bytearrayOS.write(b);
    }

    /**
     * OutputStream's default loop calls write(int) once per byte, so these bytes still reach
     * bytearrayOS.
     */
    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        super.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        bytearrayOS.flush();
    }

    @Override
    public void close() throws IOException {
        bytearrayOS.close();
    }
}
