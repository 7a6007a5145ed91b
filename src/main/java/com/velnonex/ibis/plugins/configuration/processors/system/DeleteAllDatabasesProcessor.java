/*
 * Clears logged data on request. After refusing client-login calls, doProcess deletes every row
 * through the logsDAO of the controller's logger instance. It reads nothing from the request and
 * adds nothing to the response.
 */
package com.velnonex.ibis.plugins.configuration.processors.system;

import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;
import com.velnonex.ibis.server.IBISController;

public class DeleteAllDatabasesProcessor extends AbstractISConfigurationProcessor {

   public static final String OPERATION_DELETE_ALL_DATABASES = "deleteAllDBs";

   @Override
   protected void doProcess() throws Exception {
      if (canLoginWithIBISClient()) {
         throwRemoteFunctionNotSupported();
      }
      IBISController.getInstance().getLoggerInstance().logsDAO.deleteAllRows();
   }

   @Override
   protected String getOperationName() {
      return OPERATION_DELETE_ALL_DATABASES;
   }
}
