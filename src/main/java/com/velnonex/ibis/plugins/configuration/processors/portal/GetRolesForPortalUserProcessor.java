/*
 * Returns the roles a named user holds, as XML. doProcess refuses client-login calls and reads
 * UserName. It then asks the process user system of the login user's tenant for that user's roles.
 * Each role string is wrapped in a Role element under a PortalRoleList element, which is added to
 * the response.
 */
package com.velnonex.ibis.plugins.configuration.processors.portal;

import com.velnonex.ibis.external.systems.ProcessUserSystemInterface;
import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;
import com.velnonex.ibis.processUser.ProcessUserSystemFactory;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class GetRolesForPortalUserProcessor extends AbstractISConfigurationProcessor {

   public static final String OPERATION_GET_ROLES_FOR_PORTAL_USER = "getRolesForPortalUser";

   private static final IBISTracer Tracer = IBISTracer.getTracer(GetRolesForPortalUserProcessor.class);

   @Override
   protected void doProcess() throws Exception {
      // Client-login calls are rejected before the user system is contacted.
      if (canLoginWithIBISClient()) {
         throwRemoteFunctionNotSupported();
      }
      String userName = getUserName();
      // The interface is chosen by the logged-in user's tenant, while the roles asked for belong
      // to the requested UserName.
      List<String> roleList = getProcessUserSystemInterface(getLoginUserName()).getAllRolesForUser(userName);
      Element roleListElement = getRoleListElement(roleList);
      getResponse().addResponseContent(roleListElement);
   }

   @Override
   protected String getOperationName() {
      return OPERATION_GET_ROLES_FOR_PORTAL_USER;
   }

   private Element getRoleListElement(List<String> roleList) {
      Element roleListElement = DocumentHelper.createElement("PortalRoleList");
      // Roles appear in the order the list returns them. An empty list produces an empty
      // PortalRoleList element.
      for (String role : roleList) {
         roleListElement.addElement("Role").addText(role);
         if (Tracer.isDebugEnabled()) {
            Tracer.debug("getRolesForPortalUser(): found role=" + role);
         }
      }
      return roleListElement;
   }

   /**
    * Builds a fresh interface for the tenant that IBISUserEngine reports for the given user or
    * group name.
    */
   private ProcessUserSystemInterface getProcessUserSystemInterface(String userOrGroup)
          throws VelnonexException {
      IBISUserEngine engine = IBISUserEngine.getInstance();
      return ProcessUserSystemFactory.getInstance()
             .newInterface(engine.getTenant(userOrGroup));
   }

   String getUserName() {
      return getTextFromChildElement("UserName");
   }
}
