/*
 * Combines Iterable with AutoCloseable so it fits try-with-resources; iterator() narrows the
 * return type and close() throws no checked exception.
 */
package com.velnonex.ibis.utils;

/**
 * An iterable whose iterators hold resources; close() must be called once it has been used.
 * @param <T> the contained type.
 */
public interface CloseableIterable<T> extends AutoCloseable, Iterable<T> {

  @Override
  CloseableIterator<T> iterator();

  /**
   * Closes this iterable
   */
  @Override
  void close();
}
