package com.velnonex.ibis.configuration.repository;

import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.portal.PortalController;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.repository.ServerSideRepositoryAccess;

/**
 * Picks the client- or server-side RepositoryAccess for the running context.
 */
public class GenericRepositoryAccess {

   /**
    * Get the main instance, using the current user to determine the necessary access rights
    */
   public static RepositoryAccess getInstance() {
      // A null user name means the current user.
      return getInstance(null);
   }

   /**
    * Get an instance, using a particular user name to determine the access rights
    */
   public static RepositoryAccess getInstance(String userName) {
      // The order decides when several contexts exist: the configuration suite first, then the
      // server controller, then the portal.
      if (IBISConfigurationSuite.isInstantiated()) {
         return ClientSideRepositoryAccess.getInstance(userName);
      }
      if (IBISController.isControllerCreated()) {
         return ServerSideRepositoryAccess.getInstance(userName);
      }
      if (PortalController.isControllerCreated()) {
         return ClientSideRepositoryAccess.getInstance(userName);
      }
      // With no context at all this throws an unchecked exception.
      throw new RuntimeException("no repository access possible");
   }
}
