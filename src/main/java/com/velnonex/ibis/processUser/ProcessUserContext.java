/*
 * Plain holder for who a request belongs to: tenant name, user name, a security ID, and whether it
 * is a platform user rather than a portal user. Values come from the full constructor or the
 * setters and are stored unchanged, with no validation. Every setter and the full constructor
 * write the new values to the debug trace.
 */
package com.velnonex.ibis.processUser;

import com.velnonex.ibis.utils.IBISTracer;

/**
  * The ProcessUserContext class represents the necessary information for
  * processUser (multitenancy enabled etc.) - essentially "identifies" a user.
  *
  */
 public class ProcessUserContext {
     private static final IBISTracer Tracer = IBISTracer.getTracer(ProcessUserContext.class);

     /**
      * Has no setter, so it is fixed at construction; the empty constructor leaves it false.
      */
     private boolean isVelnonexUser;
     private String tenantName = null;
     private String userName = null;
     private String contextSecurityId = null;

     /**
      * Constructor
      */
     public ProcessUserContext() {
         // All string fields stay null until set.
         Tracer.debug("Create empty ProcessUserContext()");
     }

     /**
      * Constructor
      * @param tenantName
      * @param userName
      * @param contextSecurityId
      * @param isVelnonexUser
      */
     public ProcessUserContext(String tenantName, String userName, String contextSecurityId, boolean isVelnonexUser) {
         // The message is built by concatenation before debug is called, so it is assembled even
         // when debug output is off; null arguments appear as "null".
         Tracer.debug("Create ProcessUserContext(tenantName=" + tenantName + ",userName=" + userName + ",contextSecurityId=" + contextSecurityId + ")");
         this.tenantName = tenantName;
         this.userName = userName;
         this.contextSecurityId = contextSecurityId;
         this.isVelnonexUser = isVelnonexUser;
     }

     /**
      * get the tenant name or null
      * @return tenant name
      */
     public String getTenantName() {
         return tenantName;
     }

     /**
      * set the tenant name, may be null in case of no tenant specified
      * @param tenantName
      */
     public void setTenantName(String tenantName) {
         // A null tenant is accepted and stored as is.
         Tracer.debug("ProcessUserContext.setTenantName(" + tenantName + ")");
         this.tenantName = tenantName;
     }

     /**
      * get the user name (without excluding multitenancy security marks)
      * @return user name
      */
     public String getUserName() {
         return userName;
     }

     /**
      * set the user name, not verifying if multitenancy security marks are used/correct
      * @param userName
      */
     public void setUserName(String userName) {
         Tracer.debug("ProcessUserContext.setUserName(" + userName + ")");
         this.userName = userName;
     }

     /**
      * get the user id as needed for security checks, that is basically userName
      * or userName@tenant (if multi tenant environment)
      * @return id
      */
     public String getContextSecurityId() {
         return contextSecurityId;
     }

     /**
      * set the security user id based on multitenancy-marks, like user or
      * user@@@tenantName (for multitenancy)
      * @param contextSecurityId
      */
     public void setContextSecurityId(String contextSecurityId) {
         Tracer.debug("ProcessUserContext.setContextSecurityId(" + contextSecurityId + ")");
         // Stored verbatim; nothing checks it against userName or tenantName, so callers must keep
         // the three consistent.
         this.contextSecurityId = contextSecurityId;
     }

    /**
     * Is it a velnonex user (not a portal/process user)?
     * @return true for an velnonex user
     */
     public boolean isVelnonexUser() {
        return isVelnonexUser;
    }
}
