/*
 * Answers a request naming a role with an XML list of the users that the process user system
 * reports for that role. doProcess refuses the call when the client login check holds. getUsers
 * then reads RoleName from the operation content, and getUsersByRoleName asks a per-tenant
 * ProcessUserSystemInterface for the users in that role. getUserListElement turns each user into
 * XML and gathers them under one PortalUserList element, which is added to the response. Failures
 * from the external system are turned into VelnonexException carrying this operation's name.
 */
package com.velnonex.ibis.plugins.configuration.processors.portal;

import com.velnonex.ibis.external.VelnonexExternalException;
import com.velnonex.ibis.external.systems.ProcessUserSystemInterface;
import com.velnonex.ibis.external.user.User;
import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;
import com.velnonex.ibis.portal.PortalUtil;
import com.velnonex.ibis.processUser.ProcessUserSystemFactory;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

public class GetPortalUsersForRoleProcessor extends AbstractISConfigurationProcessor {

   public static final String OPERATION_GET_PORTAL_USER_FOR_ROLE = "getPortalUsersForRole";

   private static final IBISTracer Tracer = IBISTracer.getTracer(GetPortalUsersForRoleProcessor.class);

   /**
    * Sentinel that getRoleNameNotSet returns in place of a role name when the RoleName text is
    * empty, fails the character check or makes the check throw.
    */
   private static final String ROLE_NAME_NOT_SET = "false";

   @Override
   protected void doProcess() throws Exception {
      // Calls through the client login path are rejected before any user lookup is made.
      if (canLoginWithIBISClient()) {
         throwRemoteFunctionNotSupported();
      }
      List<User> userList = getUsers();
      Element userListElement = getUserListElement(userList);
      getResponse().addResponseContent(userListElement);
   }

   @Override
   protected String getOperationName() {
      return OPERATION_GET_PORTAL_USER_FOR_ROLE;
   }

   private Element getUserListElement(List<User> userList) throws VelnonexException {
      Element userListElement = DocumentHelper.createElement("PortalUserList");
      // An empty user list still yields an empty PortalUserList element, so the response always
      // has this element when no exception is thrown.
      for (User userEntity : userList) {
         if (Tracer.isDebugEnabled()) {
            Tracer.debug("getUserListElement(): found user=" + userEntity.getId());
         }
         // Each user is written to XML text by PortalUtil and parsed back into a document. Its
         // root is detached before it is added, because dom4j refuses to add a node that still has
         // a parent.
         Document userDocument = getDocument(PortalUtil.xmlifyExternalUser(userEntity));
         userListElement.add(userDocument.getRootElement().detach());
      }
      return userListElement;
   }

   @SuppressWarnings("unchecked")
   List<User> getUsers() throws VelnonexException {
      String role = null;

      try {

         // A blank or missing RoleName skips the lookup and falls through to the "Wrong arguments"
         // exception at the end of the method.
         if (StringUtils.isNotBlank(getRoleName())) {
            // The name is kept in role so that the catch block can include it in its error
            // message.
            role=getRoleName();
            return getUsersByRoleName(getRoleName());
         }
      } catch (VelnonexExternalException e) {

         // A message containing MissingBPCImplementation becomes a dedicated error naming BPC. Any
         // other non-null message is only logged at info level. That case and a null message both
         // end in the generic "Role could not be found" error.
         if (e.getMessage() != null) {
            if (e.getMessage().contains("MissingBPCImplementation")) {
               throw new VelnonexException("MissingImplementationForProcessServer", OPERATION_GET_PORTAL_USER_FOR_ROLE, "BPC");

            }else{
               Tracer.info("getUsers() "+e.getMessage());
            }
         }
         throw new VelnonexException("Role could not be found : " + role, OPERATION_GET_PORTAL_USER_FOR_ROLE);
      }
      throw new VelnonexException("Wrong arguments (no RoleName, no RoleId)", OPERATION_GET_PORTAL_USER_FOR_ROLE);
   }

   @SuppressWarnings("unchecked")
   List<User> getUsersByRoleName(String roleName) throws VelnonexExternalException, VelnonexException {
      // The tenant is resolved from the logged-in user rather than from the role, so the role is
      // looked up inside the caller's tenant.
      return getProcessUserSystemInterface(getLoginUserName()).getAllUsersForRole(roleName);
   }

   private ProcessUserSystemInterface getProcessUserSystemInterface(String userOrGroup)
          throws VelnonexException {
      // Resolves the tenant of the given user or group name and asks the factory for a new
      // interface bound to that tenant, on every call.
      IBISUserEngine engine = IBISUserEngine.getInstance();
      return ProcessUserSystemFactory.getInstance()
             .newInterface(engine.getTenant(userOrGroup));
   }

   @SuppressWarnings("unused")
   boolean isSetRoleName() {
      // True when getRoleNameNotSet returned an accepted role name rather than the "false"
      // sentinel.
      return !getRoleNameNotSet().equals(ROLE_NAME_NOT_SET);
   }

   String getRoleName() {
      return getTextFromChildElement("RoleName");
   }

   /**
    * Returns the RoleName text only if it consists of digits 1 to 9, letters, hyphens or
    * underscores. For example, "sales_team" is returned as is, while "sales team" (with a space)
    * or an empty value gives "false".
    */
   String getRoleNameNotSet() {
      String roleName = getTextFromChildElement("RoleName");

      if (StringUtils.isNotEmpty(roleName)) {
         try {
            String pattern = "[1-9A-Za-z-_]+";
            if (roleName.matches(pattern)) {
               return roleName;
            } else {
               return ROLE_NAME_NOT_SET;
            }
         } catch (Exception e) {
            return ROLE_NAME_NOT_SET;
         }
      } else {
         return ROLE_NAME_NOT_SET;
      }
   }
}
