/*
 * Wraps any exception by passing the fixed text "Transaction" and the original exception to the
 * parent constructor.
 */
package com.velnonex.ibis.server.transaction;

import com.velnonex.ibis.utils.VelnonexException;

public class VelnonexTransactionException extends VelnonexException {
  
  

    public VelnonexTransactionException(Exception e) {
      super("Transaction", e);
    }

  

}
