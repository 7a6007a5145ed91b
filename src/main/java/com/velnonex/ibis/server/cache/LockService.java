/*
 * Hands out a Lock per string key and renders the current locks as text.
 */
package com.velnonex.ibis.server.cache;

import java.util.concurrent.locks.Lock;

public interface LockService {

  public Lock getLock(String key);

  public String printLocks();
}
