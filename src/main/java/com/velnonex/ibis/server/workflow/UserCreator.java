/*
 * Creates a user or user group from a serialized entity and records it. It first checks the
 * cluster lock and then rejects empty names and names already taken, comparing case-insensitively
 * against stored users and groups. The work then splits on whether the user engine uses an
 * external identity provider. The internal path validates the entity against the request and
 * stores it through the user data facade, writing creation metadata for users. The external path
 * adds it to the provider and reloads the engine's lists. Both paths publish a creation event,
 * write an audit log entry and fire a user-change event.
 */
package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.EventData;
import com.velnonex.ibis.server.datafacade.UserDataFacade;
import com.velnonex.ibis.server.user.VelnonexIdentityProviderImpl;
import com.velnonex.ibis.server.user.UserChangeEvent;
import com.velnonex.ibis.server.utils.UserMetaData;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UserCreator
{
   private static final IBISTracer Tracer = IBISTracer.getTracer(UserCreator.class);

   /**
    * Taken once per UserCreator, so every method of one instance uses the same engine.
    */
   private final IBISUserEngine userEngine = IBISUserEngine.getInstance();
   
   /**
    * These two keys are shared by the exact checks in createUserOrGroup and the case-insensitive
    * ones in ensureUserNameIsUnique.
    */
   private static final String USER_REGISTERED_MESSAGE = "UserAlreadyRegistered";
   private static final String USER_GROUP_REGISTERED_MESSAGE = "UserGroupAlreadyRegistered";

   /**
    * Adds a new user or user group.
    *
    * @param suParentUserName
    *           The user which made the request.
    * @param context
    *           provides information about the user which has called this method
    *           and the remote client
    * @param userOrGroupName
    *           The name of the user or group which will be added.
    * @param serializedUserOrGroup
    *           The serialized user or group.
    * @param createUser
    *           true if a user should be created or false for group creation.
    * @param isImport
    *           true if the user or group is created by an import.
    * @throws VelnonexException
    *            if the name is empty, already taken or the data is invalid.
    */
   public void createUserOrGroup(String suParentUserName,
			final ModelChangeContext context, final String userOrGroupName, 
            final String serializedUserOrGroup, 
            boolean createUser, boolean isImport)
            throws VelnonexException
   {
      Tracer.debug("createUserOrGroup(" + context + ", userOrGroupName=" + userOrGroupName + ")");
      
      // Comes before every check and lookup, so a call that fails this test reads and writes
      // nothing.
      CoordinatedClusterLock.throwExceptionIfNotLockedOrNotOnCoordinator(context);
      
      // On the external path, createUser only picks this audit string; whether a group or a user
      // is added there follows the entity's isGroup().
      String auditActionString = createUser 
               ? "AuditLogCreateUser" 
               : "AuditLogCreateUserGroup";

      if (StringUtil.isNotSet(userOrGroupName))
      {
         throw new VelnonexException("EmptyUserName");
      }
      if (userEngine.isUser(userOrGroupName))
      {
         throw new VelnonexException(USER_REGISTERED_MESSAGE, userOrGroupName);
      }
      if (userEngine.isUserGroup(userOrGroupName))
      {
         throw new VelnonexException(USER_GROUP_REGISTERED_MESSAGE, userOrGroupName);
      }

      // Catches names that differ only in case, for example "Alice" when "alice" exists, which the
      // checks above may not.
      ensureUserNameIsUnique(userOrGroupName);

      // userCnt is only traced and does not affect creation.
      int userCnt = userEngine.getUsers("admin").size();
      Tracer.debug("User cnt: " + userCnt);

	   if(!userEngine.isExternalIdentityProvider())
	   {
	      createUserOrGroupInternalIdP(suParentUserName, context, 
	    		userOrGroupName, serializedUserOrGroup,
	    		createUser, isImport, auditActionString);
	   }
	   else 
	   {
		   // On this path the UUID is not stripped and the entity's name is not compared with
		   // userOrGroupName, unlike the internal path.
		   IBISUserEntity userEntity = IBISUserEntity.createFromXMLString(serializedUserOrGroup);

		   IBISUserEntity groupEntity;
		   
		   if(userEntity.isGroup())
		   {
			   groupEntity = userEngine.getUserGroup(userEntity.getUserGroup());
			   // A new group takes the UUID of the group named by its own user-group attribute.
			   userEntity.setAttr("UUID", groupEntity.getAttr("UUID"));
			   userEngine.getIdentityProviderUserGroup().addGroup(userEntity);
			   
		   	   // An import skips the reload, leaving the engine's group list as it was until a
		   	   // later reload.
		   	   if(!isImport)
			   {
				   // Reload user groups from external IdP to update user engine
				   userEngine.getUserGroupsFromIdentityProvider();
			   }

		   }
		   else
		   {
			   if(isImport)
			   {
					// Update the user's password
					userEntity.setPassword(ModelDataImporter.getSecretKey());
			   }
			   
			   // The user is added together with the entity of its user group.
			   groupEntity = userEngine.getUserGroup(userEntity.getUserGroup());
			   userEngine.getIdentityProviderUser().addUser(userEntity, groupEntity);
	
			   if(!isImport)
			   {
				   userEngine.getUsersFromIdentityProvider();
			   }
		   }		   
		   
		   // The event and the audit entry use the requested name, not the name inside the entity.
		   ServerComponentRegistry
         .getInstance()
         .getEventManager()
         .publishEvent(
               new EventData("UserEvent",
                     "ObjectCreation",
                     userOrGroupName,
                     "-1", context
                           .getLoginUser(),
                           "user",
                           context.getClientUID()));
		   
		   
		   IBISController
         .getInstance()
         .getLoggerInstance()
         .logsDAO
         .insertAuditLog(auditActionString, userOrGroupName,
               System.currentTimeMillis(), true, "",
               context.getLoginUser(), suParentUserName);
		   
		   // Fired after the event and audit log here, whereas the internal path fires it before
		   // both.
		   userEngine.fireUserChange(new UserChangeEvent(null, userEntity));
	    }
   }
   
   private void createUserOrGroupInternalIdP(String suParentUserName,
	         ModelChangeContext context, final String userOrGroupName, 
	         final String serializedUserOrGroup, 
	         boolean createUser, boolean isImport, String auditActionString)
			   throws VelnonexException
   {
      // Checked only on the internal path; a forbidden name produces the message key matching the
      // requested kind.
      if (IBISUserEngine.isForbiddenUserName(userOrGroupName)) 
      {
         if (createUser) {
            throw new VelnonexException("UserNameForbidden", userOrGroupName );
         } else {
            throw new VelnonexException("UserGroupNameForbidden", userOrGroupName );
         }
      }
      
      try 
	   {
	      IBISUserEntity userEntity = IBISUserEntity.createFromXMLString(
	            serializedUserOrGroup);

	      // The attribute map is copied before UUID is removed, so any UUID sent by the client is
	      // dropped from the entity that gets stored.
	      Map<String, Object> userEntityAttributesMap =
	            new HashMap<String, Object>(userEntity.getAttributesMap());
	      userEntityAttributesMap.keySet().remove("UUID");
	      userEntity.setAttributesMap(userEntityAttributesMap);

	      // the serialized entity must match the requested kind and name
	      if (createUser == userEntity.isGroup() ||
	    		  !userEntity.getUserName().equals(userOrGroupName)) {
	    	  // For example, createUser=true with a group entity gives true == true, and
	    	  // createUser=false with a user entity gives false == false; both are rejected, as is
	    	  // a matching kind whose name differs from the requested one.
	    	  throw new VelnonexException("Invalid user data given!");
	      }

	      VelnonexIdentityProviderImpl velnonexIdentityProvider = new VelnonexIdentityProviderImpl(getUserDataFacade());
	      // The provider is told both the requested kind and whether this is an import before the
	      // entity is added.
	      velnonexIdentityProvider.setVariables(createUser, isImport);
	      if (userEntity.isGroup()) {
	    	  velnonexIdentityProvider.addGroup(userEntity);
	      } else {
	    	  if(isImport)
	    	  {
		    		// Update the user's password
		    		userEntity.setPassword(ModelDataImporter.getSecretKey());
	    	  }
	    	  velnonexIdentityProvider.addUser(userEntity, null);
	      }
	      // Persisted after the provider has accepted the entity, so an exception from addGroup or
	      // addUser means nothing is stored.
	      getUserDataFacade().persistUserData(userEntity);
	      
	      if (Tracer.isDebugEnabled()) {
	         Tracer.debug("createUser=" + createUser + " ," +
	               "userOrGroupName=" + userOrGroupName + ", " +
	               "userEntity.getUserName()=" + userEntity.getUserName() +
	               ", userEntity.getUserGroup()=" + userEntity.getUserGroup() +
	               ", userEntity.getUserDirectory()=" +
	               userEntity.getUserDirectory());
	      }
	      userEngine.fireUserChange(new UserChangeEvent(null, userEntity));

	      // Publish creation event
	      ServerComponentRegistry.getInstance().getEventManager()
	            .publishEvent(new EventData("UserEvent",
	                  "ObjectCreation",
	                  userOrGroupName, "-1",
	                  context.getLoginUser(),
	                  "user", context.getClientUID()));

	      IBISController.getInstance().getLoggerInstance().logsDAO.insertAuditLog(auditActionString,
	            userOrGroupName, System.currentTimeMillis(), true, "",
	            context.getLoginUser(), suParentUserName);

	      // Only users get metadata; the creation time is now and the entity's current password is
	      // the first password recorded, which on import is the key set above.
	      if (createUser) {
	    	  UserMetaData md = userEngine.getUserMetaData(userEntity);
	    	  md.setCreationDate(new Date());
	    	  md.addPassword(userEntity.getPassword());
	    	  userEngine.saveUserMetaData(md, userEntity);
	    	  
	    	}
	   } 
	   catch (VelnonexException e)
	   {
	      // Domain errors pass through unchanged, while any other exception is traced and wrapped
	      // unchecked in the catch below.
	      throw e;
	   } 
	   catch (Exception e)
	   {
		   Tracer.log(e);
		   throw new RuntimeException(e);
	   }
   }
   
   private UserDataFacade getUserDataFacade() {
      return ServerComponentRegistry.getInstance().getDataFacade()
            .getUserDataFacade();
   }
   
   /**
    * Package-private check that runs only case-insensitive comparisons, first against user names
    * and then against group names, so a clash with a user is reported before one with a group.
    */
   void ensureUserNameIsUnique(String userOrUserGroupName)
         throws VelnonexException {

     if(!userEngine.isExternalIdentityProvider())
     {
       // The thrown message carries the stored spelling of the name, not the requested one.
       for (String tmpUserName : getUserDataFacade().getUserNames()) {
	         if (tmpUserName.equalsIgnoreCase(userOrUserGroupName)) {
	            throw new VelnonexException(USER_REGISTERED_MESSAGE,
	                  tmpUserName);
	         }
	      }
	      for (String tmpUserGroupName : getUserDataFacade().getUserGroupNames()) {
	         if (tmpUserGroupName.equalsIgnoreCase(userOrUserGroupName)) {
	            throw new VelnonexException(USER_GROUP_REGISTERED_MESSAGE,
	                  tmpUserGroupName);
	         }
	      }
     }
     else
     {
    	 ensureUserNameIsUniqueExternalIdP(userOrUserGroupName);
     }
   }
   
 /**
  * Same order and messages as the internal check, but reads the user engine's user and group maps
  * and compares their keys.
  */
 private void ensureUserNameIsUniqueExternalIdP(String userOrUserGroupName)
    throws VelnonexException
 {
     Iterator<Map.Entry<String, IBISUserEntity>> iter = userEngine.getUsers().entrySet().iterator();

     while(iter.hasNext())
     {
        Map.Entry<String, IBISUserEntity> userMap = iter.next();
      
        if (userMap.getKey().equalsIgnoreCase(userOrUserGroupName)) 
        {
           throw new VelnonexException(USER_REGISTERED_MESSAGE,
              userMap.getKey());
        }           
     }
      
     iter = userEngine.getUserGroups().entrySet().iterator();
     
     while(iter.hasNext())
     {
        Map.Entry<String, IBISUserEntity> userGroupMap = iter.next();
      
        if (userGroupMap.getKey().equalsIgnoreCase(userOrUserGroupName)) 
        {
           throw new VelnonexException(USER_GROUP_REGISTERED_MESSAGE,
              userGroupMap.getKey());
        }           
     }
    
 }
}
