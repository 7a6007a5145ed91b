/*
 * Converts between collections of longs and their decimal strings, and drains CloseableIterators
 * into lists, sets or maps. The drain methods take ownership of the iterator: try-with-resources
 * closes it even when hasNext or next throws, so callers must not reuse it. asCloseableIterator
 * and asCloseableIterable go the other way, adapting plain iterators with a no-op close so they
 * can be passed to the drain methods.
 */
package com.velnonex.ibis.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class CollectionUtil {

  /**
   * Turn a collections of String-representations into a set of
   * long values
   *
   * @param stringCollection the String-representations
   * @return a Set of long values
   */
  public static Set<Long> toLongSet(Collection<String> stringCollection) {
    // Long.parseLong throws NumberFormatException for any entry that is not a plain decimal long,
    // such as " 5" with a space. Strings like "7" and "07" collapse into one element.
    Set<Long> result = new HashSet<Long>(stringCollection.size());
    for (String str: stringCollection) {
      result.add(Long.parseLong(str));
    }
    return result;
  }

  /**
   * Turn a collection of long values into a Set of Strings
   *
   * @param longCollection the long values
   * @return a Set of Strings
   */
  public static Set<String> toStringSet(Collection<Long> longCollection) {
    // A null element throws NullPointerException when unboxed.
    Set<String> result = new HashSet<String>(longCollection.size());
    for (Long aLong: longCollection) {
      result.add(Long.toString(aLong));
    }
    return result;
  }

  /**
   * Turn a collection of long values into a Vector of Strings
   *
   * @param longCollection the long values
   * @return a Vector of Strings
   */
  public static Vector<String> toStringVector(Collection<Long> longCollection) {
    // Unlike the set versions, this keeps duplicates and follows the source's iteration order.
    Vector<String> result = new Vector<String>(longCollection.size());
    for (Long aLong: longCollection) {
      result.add(Long.toString(aLong));
    }
    return result;
  }

  /**
   * Turn a collection of long values into an array of Strings
   *
   * @param longCollection the long values
   * @return an array of Strings
   */
  public static String[] toStringArray(Collection<Long> longCollection) {
    // The array is sized from size() before iterating, so the collection must not change during
    // the call.
    String[] result = new String[longCollection.size()];
    int i = 0;
    for (Long aLong: longCollection) {
      result[i] = Long.toString(aLong);
      i++;
    }
    return result;
  }

  /**
   * Convert a closableIterator into a List.
   *
   * @param iteratorParam a closableIterator.
   * @return a List.
   */
  public static <T> List<T> closableIteratorToList(CloseableIterator<T> iteratorParam) {

      List<T> resultList = new ArrayList<T>();

      // The parameter is re-declared as the resource so that it is closed once the loop ends or
      // throws.
      try(CloseableIterator<T> iterator = iteratorParam) {
          while (iterator.hasNext()) {
              resultList.add(iterator.next());
          }
      }
      return resultList;
  }

    /**
     * Convert a closableIterator into a Set.
     *
     * @param iteratorParam a closableIterator.
     * @return a Set.
     */
    public static <T> Set<T> closableIteratorToSet(CloseableIterator<T> iteratorParam) {

        Set<T> resultSet = new HashSet<T>();

        try(CloseableIterator<T> iterator = iteratorParam) {
            while (iterator.hasNext()) {
                // Equal elements collapse, so the set can be smaller than the number of items
                // iterated.
                resultSet.add(iterator.next());
            }
        }
        return resultSet;
    }

    /**
     * Convert a closableIterator into a Map.
     *
     * @param iteratorParam an closableIterator.
     * @return a Map.
     */
    public static <K, V> Map<K, V> closableIteratorToMap(CloseableIterator<Map.Entry<K, V>> iteratorParam) {

        Map<K, V> resultMap = new HashMap<K, V>();

        try (CloseableIterator<Map.Entry<K, V>> iterator = iteratorParam) {
            while (iterator.hasNext()) {
                Map.Entry<K,V> entry = iterator.next();
                // A later entry with an equal key overwrites the earlier value.
                resultMap.put(entry.getKey(), entry.getValue());
            }
        }
        return resultMap;
    }

  /**
   * Convert an iterable to a closable one.
   *
   * Result CloseableIterable close() have no effects.
   *
   * @param iterableParam the iterable to wrap
   * @return a CloseableIterable.
   */
  public static <T> CloseableIterable<T> asCloseableIterable(final Iterable<T> iterableParam) {
    // Each iterator() call wraps a fresh iterator of the source, so the result can be iterated
    // more than once.
    return new CloseableIterable<T>() {
      public CloseableIterator<T> iterator() {
        return asCloseableIterator(iterableParam.iterator());
      }
      public void close() {}
    };
  }

  /**
   * Convert an iterator to a closable one.
   *
   * Result CloseableIterator close() have no effects.
   *
   * @param iteratorParam the iterator to wrap
   * @return a CloseableIterator.
   */
  public static <T> CloseableIterator<T> asCloseableIterator(final Iterator<T> iteratorParam) {
    return new CloseableIterator<T>() {
      public boolean hasNext() { return iteratorParam.hasNext(); }
      public T next() { return iteratorParam.next(); }
      // remove delegates, so it changes the underlying collection when the source iterator
      // supports removal.
      public void remove() { iteratorParam.remove(); }
      public void close() {}
    };
  }

}
