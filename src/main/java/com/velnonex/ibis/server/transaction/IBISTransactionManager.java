/*
 * Maps transaction ids to transaction objects using a ConcurrentHashMap, so threads can add, look
 * up and remove entries concurrently. Looking up an unknown id returns null, and adding an
 * existing id replaces the earlier transaction. A null id or transaction throws
 * NullPointerException.
 */
package com.velnonex.ibis.server.transaction;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A <code>IBISTransactionManager</code> keeps transactions by their id.
 * 
 */
public class IBISTransactionManager {
  
  public static final String TRANSACTION_ID_PROPERTY = "ISTransactionID";
  
  private Map<String, IBISTransaction> transactions = new ConcurrentHashMap<String, IBISTransaction>();

  public IBISTransactionManager() {
  }
  
  public void addTransaction(String id, IBISTransaction transaction){
    transactions.put(id, transaction);
  }

  public IBISTransaction getTransaction(String id){
    return transactions.get(id);
  }

  public void removeTransaction(String id){
    transactions.remove(id);
  }
}
