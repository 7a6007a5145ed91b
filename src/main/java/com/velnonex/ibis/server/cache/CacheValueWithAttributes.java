/*
 * Wraps a value of type T with an optional map of named attributes.
 */
package com.velnonex.ibis.server.cache;

import java.util.Map;

public interface CacheValueWithAttributes<T> {

  public boolean hasAttributes();

  public Map<String, CacheValueAttribute> getAttributes();

  public T getValue();

}
