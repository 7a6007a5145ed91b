package com.velnonex.ibis.server.utils;

import java.io.Serializable;

/**
 * a listener that is notified about module changes like creation, modification, deletion
 */
public interface ModuleChangeListener extends Serializable {

   /**
    * one of possible change types that identifies module creation
    */
   public static final int CREATE = 0;

   /**
    * one of possible change types that identifies module modification
    */
   public static final int MODIFY = 1;

   /**
    * one of possible change types that identifies module deletion
    */
   public static final int DELETE = 2;

   /**
    * notifies that a module has been changed (changeType creation, modification or deletion)
    * @param moduleName the name of the changed module
    * @param changeType the type of change (CREATE, MODIFY, DELETE)
    */
   public void notifyModuleChange(String moduleName, int changeType);

   /**
    * Must return true if this listener must be executed on all nodes. False otherwise.
    */
   public boolean isExecuteOnAllNodes();

   /**
    * Describes this listener, e.g. in error messages.
    */
   public String toString();

}
