/*
 * Connection manager operation that removes an entry. It identifies the entry by the
 * RemoteConnectorUrl property rather than by user name. The UserName is sent as the new object
 * name, and the object type is deleteConnection.
 */
package com.velnonex.ibis.plugins.configuration.processors.system;

import com.velnonex.ibis.utils.IBISPropertyHandler;

public class DeleteConnectionManagerEntryProcessor extends AbstractConnectionManagerEntryProcessor {

   public static final String OPERATION_DELETE_CONNECTION_MANAGER_ENTRY = "deleteConnectionManagerEntry";

   @Override
   protected String getObjectName() {
      // A fresh handler is built from the Properties element. A missing property gives an empty
      // object name.
      IBISPropertyHandler handler = getPropertyHandler();
      return handler.getProperty("RemoteConnectorUrl", "");
   }

   @Override
   protected String getNewObjectName() {
      return getUserName();
   }

   @Override
   protected String getObjectType() {
      return "deleteConnection";
   }

   @Override
   protected String getOperationName() {
      return OPERATION_DELETE_CONNECTION_MANAGER_ENTRY;
   }
}
