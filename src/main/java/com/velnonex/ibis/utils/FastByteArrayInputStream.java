/*
 * Reads bytes straight from a caller's array, either all of it or the range given by offset and
 * length, without copying the array.
 */
package com.velnonex.ibis.utils;

import java.io.ByteArrayInputStream;

/**
 * Byte array input stream over a given buffer; the buffer is not copied.
 */
public class FastByteArrayInputStream extends ByteArrayInputStream {

  public FastByteArrayInputStream(byte[] buf) {
    super(buf);
  }

  public FastByteArrayInputStream(byte[] buf, int offset, int length) {
    super(buf, offset, length);
  }
}
