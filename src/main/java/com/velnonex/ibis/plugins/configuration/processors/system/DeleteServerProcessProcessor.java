/*
 * Deletes a server process identified by the ProcessId child element. The id is passed unchanged
 * as the object name to deleteObjectOnServer, together with the object type deleteProcessById.
 * Nothing is added to the response, and no client-login check is made before the delete.
 */
package com.velnonex.ibis.plugins.configuration.processors.system;

import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;
import com.velnonex.ibis.utils.VelnonexException;

public class DeleteServerProcessProcessor extends AbstractISConfigurationProcessor {

   public static final String OPERATION_DELETE_PROCESS = "deleteProcess";

   @Override
   protected void doProcess() throws Exception {
      final String processId = getProcessId();
      deleteServerProcess(processId);
   }

   @Override
   protected String getOperationName() {
      return OPERATION_DELETE_PROCESS;
   }

   private void deleteServerProcess(String processId) throws VelnonexException {
      String objectName = processId;
      // This object type tells deleteObjectOnServer that the object name is a process id.
      String objectType = "deleteProcessById";
      deleteObjectOnServer(objectName, objectType);
   }

   String getProcessId() {
      return getTextFromChildElement("ProcessId");
   }
}
