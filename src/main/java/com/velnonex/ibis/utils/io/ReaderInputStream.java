package com.velnonex.ibis.utils.io;

import java.io.Reader;
import java.nio.charset.Charset;

/**
 * Reads the characters of a reader as bytes in the given charset.
 */
public class ReaderInputStream extends org.apache.commons.io.input.ReaderInputStream {

  public ReaderInputStream(Reader reader, String charsetName) {
    super(reader, Charset.forName(charsetName));
  }
}
