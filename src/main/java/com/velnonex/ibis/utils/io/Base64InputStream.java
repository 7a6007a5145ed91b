package com.velnonex.ibis.utils.io;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes Base64 text while it is read; line breaks and other characters outside the Base64
 * alphabet are skipped.
 */
public class Base64InputStream extends org.apache.commons.codec.binary.Base64InputStream {

  public Base64InputStream(InputStream in) {
    super(in);
  }

  public Base64InputStream(String base64) throws IOException {
    this(new ByteArrayInputStream(base64.getBytes("US-ASCII")));
  }
}
