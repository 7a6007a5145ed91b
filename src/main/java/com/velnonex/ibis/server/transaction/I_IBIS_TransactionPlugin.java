package com.velnonex.ibis.server.transaction;

/**
 * The caller passes a transaction in before running the plugin and reads one back afterwards.
 */
public interface I_IBIS_TransactionPlugin{

  /**
   * allowes setting a transaction object before the plugin is executed
   * @param transaction
   */
  void setBeforeExecution(IBISTransaction transaction);
  
  /**
   * allowes getting a transaction object after the plugin has finished its execution
   * @return transaction
   */
  IBISTransaction getAfterExecution();

}
