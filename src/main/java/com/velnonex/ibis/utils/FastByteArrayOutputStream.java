/*
 * Collects written bytes in the inherited growing buffer and hands them on without copying, either
 * as a FastByteArrayInputStream over that buffer or by writing them to an ObjectOutput.
 */
package com.velnonex.ibis.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;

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
    // The stream's end is fixed at the count at this moment, so anything written afterwards lies
    // beyond the range it reads.
    return new FastByteArrayInputStream(buf, 0, count);
  }

  /** writes the bytes written so far to an object stream (e.g. of a cache externalizer) */
  public void writeTo(ObjectOutput out) throws IOException {
    // Only the bytes are written, with no length before them, so a reader needs the count from
    // getSize to know where they end.
    out.write(buf, 0, count);
  }

  public int getSize() {
    return count;
  }

  public boolean isEmpty() {
    return count == 0;
  }
}
