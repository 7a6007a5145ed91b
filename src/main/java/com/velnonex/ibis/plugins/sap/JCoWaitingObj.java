package com.velnonex.ibis.plugins.sap;

/**
 * Interface for notifying the waiting process.
 */
public interface JCoWaitingObj
{
  /**
   * Called after a function has been queued, to wake the thread waiting for it.
   */
  public void release();

}
