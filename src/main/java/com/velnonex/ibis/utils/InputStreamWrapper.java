package com.velnonex.ibis.utils;

import java.io.InputStream;

/**
 * An interface for classes that wrap InputStream instances.
 *
 *
 */
public interface InputStreamWrapper {
  /** Return an input stream that this instance wraps */
  public InputStream getWrappedInputStream();
}
