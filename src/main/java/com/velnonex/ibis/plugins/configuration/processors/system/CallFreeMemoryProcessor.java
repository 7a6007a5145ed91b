/*
 * Tries to release memory on request and then reports free memory the way its parent does.
 * doProcess refuses client-login calls, calls IBISUtilsHandler.freeMemory and then
 * Runtime.runFinalization. Only after that does it add the free memory figure, so the report
 * reflects the state after the release attempt.
 */
package com.velnonex.ibis.plugins.configuration.processors.system;

import com.velnonex.ibis.utils.IBISUtilsHandler;

public class CallFreeMemoryProcessor extends GetFreeMemoryProcessor {

   public static final String OPERATION_CALL_FREE_MEMORY = "callFreeMemory";

   @Override
   protected void doProcess() throws Exception {
      if (canLoginWithIBISClient()) {
         throwRemoteFunctionNotSupported();
      }
      callFreeMemory();
      addFreeMemoryToResponse();
   }

   private void callFreeMemory() {
      IBISUtilsHandler.freeMemory(0L);
      Runtime.getRuntime().runFinalization();
   }

   @Override
   protected String getOperationName() {
      return OPERATION_CALL_FREE_MEMORY;
   }
}
