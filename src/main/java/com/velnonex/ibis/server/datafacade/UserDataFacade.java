package com.velnonex.ibis.server.datafacade;

import com.velnonex.ibis.server.utils.UserMetaData;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * DataFacade for accessing dataabases or other data stores which store
 * IBIS-Users
 *
 * @see IBISUserEntity
 */
public interface UserDataFacade {

   /**
    * feel free to implement your persistence layer loading here
    *
    */
   public void initialize();

   /**
    * feel free to implement a persistence layer persisting the given entity
    * here
    *
    * @param user
    */
   public void addUserEntity(IBISUserEntity user);

   /**
    * feel free to implement a persistence layer persisting the given entity
    * here
    *
    *
    * @param user
    */
   public void removeUserEntity(IBISUserEntity user);

   /**
    * given the name of a user, delete the user from storage
    *
    * @param name
    */
   public void removeUser(String name);

   /**
    * given the name of a user group delete the user group from storage
    *
    * @param name
    */
   public void removeUserGroup(String name);

   /**
    * retrieve the amount of users currently stored/persisted
    *
    * @return
    */
   public int getUserCount();

   /**
    * queries the DataFacade for all available user names
    *
    * @return
    */
   public Set<String> getUserNames();

   /**
    * get all user group names
    *
    * @return
    */
   public Set<String> getUserGroupNames();


   /**
    * return all available users
    *
    * @return
    */
   public Collection< IBISUserEntity > getUsers();


   /**
    * get all available user groups
    *
    * @return
    */
   public Collection< IBISUserEntity > getUserGroups();



   /**
    *
    * retrieve the userEntity with the given name
    * null if none is available
    *
    * @param name
    * @return
    */
   public IBISUserEntity getUser(String name);


   /**
    *
    * retrieve the userGroupEntity with the given name
    * null if none is available
    *
    * @param name
    * @return
    */
   public IBISUserEntity getUserGroup(String name);

   /**
    * Persists the data of the given user entity.
    *
    * @param user
    * @throws IOException
    */
   public void persistUserData(IBISUserEntity user) throws IOException;

   /**
    * should roughly fill the user with all its data (including tags and non persistent stuff)
    *
    * @param user
    * @param parent
    */
   public void prepareUserCreation(IBISUserEntity user, IBISUserEntity parent);

   /**
    * Removes an old user entity and replaces it with a new one.
    *
    * @param oldUserEntity
    * @param newUserEntity
    * @throws VelnonexException if we tried to replace a user with a group or vice versa.
    */
   public void replaceUserEntity( IBISUserEntity oldUserEntity, IBISUserEntity newUserEntity ) throws VelnonexException;

   /**
    * Gets the userMetaData associated with a user
    *
    * @param user
    * @return The UserMetaData, or null if no user metadat exist for the user
    */
   public UserMetaData getUserMetaData(IBISUserEntity user);

   /**
    * Saves UserMetaData to the store.
    *
    * @param metadata
    * @param user
    */
   public void saveUserMetaData(UserMetaData metadata, IBISUserEntity user);

   /**
    * clear the user datafacade
    *
    * this should clean all data stored within this facade (restore default)
    */
   public void clear();

   /**
    * get a LDAP password saved in the cache, might be expired
    * @param ldapUrl
    * @return
    */
   public String getLdapPassword(String ldapUrl);

   /**
    * store a LDAP password for given url
    * @param url
    * @param pwd
    */
   public void putLdapPassword(String url, String pwd);

   /**
    * Deletes all stored LDAP logins
    */
   public void clearLdapLogins();


   /**
    * getWrongLoginCount
    *
    * @param userName
    * @return the wrong login count for the given username
    */
   public Integer getWrongLoginCount(String userName);

   /**
    * putUpdatedWrongLoginCount
    *
    * Is responsible for increasing the counter whenever an attempt to login is not successful
    *
    * @param userName
    * @param wrongLoginCount
    */
   public void putUpdatedWrongLoginCount(String userName, Integer wrongLoginCount);

   /**
    * removeWrongLoginEntry
    *
    * Is responsible for removing the count when the user successfully logged-in.
    *
    * @param userName
    * @return removed value, if something was mapped
    */
   public Integer removeWrongLoginEntry(String userName);
   
   /**
    * @param userName
    * @return the password
    */
   public String getUserPassword(String userName);

   /**
    * @param userName
    * @param customPW
    * @param salt
    */
   public void putUserPassword(String userName, String customPW, String salt);

   /**
    * @param userName
    * @return the password salt
    */
   public String getUserPasswordSalt(String userName);
}
