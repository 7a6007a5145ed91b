/*
 * Connection manager operation that adds an entry. Both the object name and the new object name
 * are the UserName from the request, and the object type passed to the server is addConnection.
 */
package com.velnonex.ibis.plugins.configuration.processors.system;

public class CreateConnectionManagerEntryProcessor extends AbstractConnectionManagerEntryProcessor {

   public static final String OPERATION_CREATE_CONNECTION_MANAGER_ENTRY = "createConnectionManagerEntry";

   @Override
   protected String getObjectName() {
      return getUserName();
   }

   @Override
   protected String getNewObjectName() {
      return getUserName();
   }

   @Override
   protected String getObjectType() {
      return "addConnection";
   }

   @Override
   protected String getOperationName() {
      return OPERATION_CREATE_CONNECTION_MANAGER_ENTRY;
   }
}
