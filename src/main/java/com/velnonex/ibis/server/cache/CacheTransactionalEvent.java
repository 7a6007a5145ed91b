/*
 * Callback contract with a prepare step that may throw VelnonexException, plus commit and rollback
 * steps.
 */
package com.velnonex.ibis.server.cache;

import com.velnonex.ibis.utils.VelnonexException;

public interface CacheTransactionalEvent {

  public void prepare() throws VelnonexException;

  public void commit();

  public void rollback();
}
