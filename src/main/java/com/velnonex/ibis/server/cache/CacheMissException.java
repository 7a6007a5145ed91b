/*
 * Checked IOException for a missing cache entry; its message is the plain key string or the name
 * of the given CacheKey.
 */
package com.velnonex.ibis.server.cache;

import java.io.IOException;

public class CacheMissException extends IOException {

  private static final long serialVersionUID = 1L;

  public CacheMissException(String key) {
    super(key);
  }

  public CacheMissException(CacheKey cacheKey) {
    this(cacheKey.getName());
  }

}
