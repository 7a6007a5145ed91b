package com.velnonex.ibis.utils;

import java.util.Iterator;

/**
 * CloseableIterator interface, an iterator over a collection of type T.
 * It has a close() method that must be called once the iterator has been used.
 * @param <T> the contained type.
 */
public interface CloseableIterator<T> extends AutoCloseable, Iterator<T> {

  /**
   * Closes this iterator
   */
  public void close();
}
