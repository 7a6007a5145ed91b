/*
 * Answers whether a user has a role, with a PortalUserHasRole element whose value attribute is
 * "true" or "false". Both the user name and the role name come from the operation content. The
 * check runs in the process user system of the logged-in user's tenant, and calls through the
 * client login path are refused first.
 */
package com.velnonex.ibis.plugins.configuration.processors.portal;

import com.velnonex.ibis.external.systems.ProcessUserSystemInterface;
import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;
import com.velnonex.ibis.processUser.ProcessUserSystemFactory;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.utils.VelnonexException;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class PortalHasUserRoleProcessor extends AbstractISConfigurationProcessor {

   public static final String OPERATION_PORTAL_HAS_USER_ROLE = "hasPortalUserRole";

   @Override
   protected void doProcess() throws Exception {
      if (canLoginWithIBISClient()) {
         throwRemoteFunctionNotSupported();
      }
      String userName = getUserName();
      String roleName = getRoleName();
      // The user name and role name are passed to isUserInRole in that order, exactly as read from
      // the request.
      boolean userHasRole = getProcessUserSystemInterface(getLoginUserName()).isUserInRole(userName, roleName);
      Element userHasRoleElement = getUserHasRoleElement(userHasRole);
      getResponse().addResponseContent(userHasRoleElement);
   }

   @Override
   protected String getOperationName() {
      return OPERATION_PORTAL_HAS_USER_ROLE;
   }

   private Element getUserHasRoleElement(boolean userHasRole) {
      Element userHasRoleElement = DocumentHelper.createElement("PortalUserHasRole");
      // String.valueOf turns the boolean into the lowercase text "true" or "false".
      userHasRoleElement.addAttribute("value", String.valueOf(userHasRole));
      return userHasRoleElement;
   }

   /**
    * Resolves the tenant of the given user or group name and creates a new interface for it on
    * each call.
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

   String getRoleName() {
      return getTextFromChildElement("RoleName");
   }
}
