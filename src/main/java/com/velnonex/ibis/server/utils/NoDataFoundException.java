package com.velnonex.ibis.server.utils;

import com.velnonex.ibis.utils.VelnonexException;

/**
 * Simple Exception, if no data was found in the datafacade for a specific call.
 */
public class NoDataFoundException extends VelnonexException {

   /**
    * Without an explicit key, NoDataFoundException is the error key, also when only a cause is
    * given.
    */
   public NoDataFoundException() {
      this("NoDataFoundException");
   }

   public NoDataFoundException(final Throwable nested) {
      this("NoDataFoundException", nested);
   }
   public NoDataFoundException(final String errorKey) {
      super(errorKey);
   }
   public NoDataFoundException(final String errorKey, final Throwable nested) {
      super(errorKey, nested);
   }
}
