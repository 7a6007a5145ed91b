package com.velnonex.ibis.utils;

import java.io.ByteArrayOutputStream;

/**
 * Byte array output stream whose content can be read back through {@link #getInputStream()}
 * without copying the buffer.
 */
public class FastByteArrayOutputStream extends ByteArrayOutputStream {

  public FastByteArrayOutputStream() {
    super();
  }

  public FastByteArrayOutputStream(int size) {
    super(size);
  }

  /**
   * @return a stream over the bytes written so far; it shares the buffer, so later writes are not
   *         seen by it
   */
  public FastByteArrayInputStream getInputStream() {
    return new FastByteArrayInputStream(buf, 0, count);
  }

  public int getSize() {
    return count;
  }

  public boolean isEmpty() {
    return count == 0;
  }
}
