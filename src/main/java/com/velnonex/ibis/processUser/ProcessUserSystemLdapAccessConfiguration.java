/*
 * Builds the default configuration entries for an LDAP-backed process user system and then fills
 * them from a server property map. addDefaultElements creates one ConfigElem per key constant,
 * adds each to the inherited configElem collection, and returns a map from key to those same
 * ConfigElem objects. mapLDAPConfiguration uses that map to overwrite every value with the
 * matching ServerConfiguration property. Because the map and the collection hold the same
 * instances, the new values are also visible through the inherited collection. The cache keys
 * ecActive and ecTimeout are the names the plugin template reads for its entity-caching settings.
 */
package com.velnonex.ibis.processUser;

import com.velnonex.ibis.external.systems.systemConfiguration.ConfigElem;
import com.velnonex.ibis.external.systems.systemConfiguration.SystemConfiguration;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.util.HashMap;

public class ProcessUserSystemLdapAccessConfiguration extends SystemConfiguration{
  
  /**
   * Keys for where and how users are searched; each string value is the key stored in its
   * ConfigElem, so changing one renames the stored entry.
   */
  public static final String LDAP_USER_FILTER_ALL = "ldapUserFilter";
  public static final String LDAP_USER_ROOT =       "ldapUserRoot";
  public static final String LDAP_RECURSIVE_LOGIN = "ldapUserRecursiveLogin";
  
  /**
   * Keys naming which LDAP attribute supplies each user field; all of them default to the empty
   * string in addDefaultElements.
   */
  public static final String LDAP_ATTR_MAP_USER_ID ="ldapAttrMapId";
  public static final String LDAP_ATTR_MAP_USER_EMAIL = "ldapAttrMapEmail";
  public static final String LDAP_ATTR_MAP_USER_FIRST_NAME = "ldapAttrMapFirstName";
  public static final String LDAP_ATTR_MAP_USER_MIDDLE_NAME = "ldapAttrMapMiddleName";
  public static final String LDAP_ATTR_MAP_USER_LAST_NAME = "ldapAttrMapLastName";
  public static final String LDAP_ATTR_MAP_USER_TITLE = "ldapAttrMapTitle";
  public static final String LDAP_ATTR_MAP_USER_BIRTHDAY = "ldapAttrMapBirthday";
  public static final String LDAP_ATTR_MAP_USER_SEX = "ldapAttrMapSex";
  public static final String LDAP_ATTR_MAP_USER_SEX_MALE = "ldapAttrMapSexMale";
  public static final String LDAP_ATTR_MAP_USER_SEX_FEMALE = "ldapAttrMapSexFemale";
  public static final String LDAP_ATTR_MAP_USER_ACTIVE = "ldapAttrMapActive";
  
  /**
   * Keys for the role search, parallel to the user filter and user root keys above.
   */
  public static final String LDAP_ROLE_FILTER_ALL = "ldapRoleFilter";
  public static final String LDAP_ROLE_ROOT = "ldapRoleRoot";
  
  public static final String LDAP_ATTR_MAP_ROLE_ID = "ldapAttrMapRoleId";
  public static final String LDAP_ATTR_MAP_ROLE_MEMBER = "ldapAttrMapRoleMember";
  
  public static final String LDAP_ATTR_MAP_USER_TO_ROLE = "ldapAttrMapUserToRole";
  
  /**
   * Entity-cache keys: ecActive defaults to "false", and ecTimeout defaults to the empty string,
   * which the template's getEntityCachingTimeout turns into -1.
   */
  public static final String LDAP_ATTR_CACHE_ACTIVE = "ecActive";
  public static final String LDAP_ATTR_CACHE_TIMEOUT = "ecTimeout";
  
  
  /**
   * Creates 21 entries, one for every key constant, all with an empty value except
   * LDAP_RECURSIVE_LOGIN and LDAP_ATTR_CACHE_ACTIVE, which start as "false". Each entry is both
   * added to the inherited collection and put into the returned map under its own key, so a caller
   * can change a value through the map and the collection holds that change.
   */
  @Override
  public HashMap<String, ConfigElem> addDefaultElements() {
    HashMap<String, ConfigElem> ret = new HashMap<String, ConfigElem>();
    ConfigElem ce = new ConfigElem();
    // Refreshes the inherited field from getConfigElem() before the first add, so every addition
    // goes to the object getConfigElem() returns.
    configElem = getConfigElem();
    ce.setKey(LDAP_USER_FILTER_ALL);
    ce.setValue("");
    configElem.add(ce);
    ret.put(LDAP_USER_FILTER_ALL, ce);
    
    ce = new ConfigElem();
    ce.setKey(LDAP_USER_ROOT);
    ce.setValue("");
    configElem.add(ce);
    ret.put(LDAP_USER_ROOT, ce);
    
    ce = new ConfigElem();
    ce.setKey(LDAP_ATTR_MAP_USER_ID);
    ce.setValue("");
    configElem.add(ce);
    ret.put(LDAP_ATTR_MAP_USER_ID, ce);
    
    ce = new ConfigElem();
    ce.setKey(LDAP_ATTR_MAP_USER_EMAIL);
    ce.setValue("");
    configElem.add(ce);
    ret.put(LDAP_ATTR_MAP_USER_EMAIL, ce);
    
    ce = new ConfigElem();
    ce.setKey(LDAP_ATTR_MAP_USER_FIRST_NAME);
    ce.setValue("");
    configElem.add(ce);
    ret.put(LDAP_ATTR_MAP_USER_FIRST_NAME, ce);
    
    ce = new ConfigElem();
    ce.setKey(LDAP_ATTR_MAP_USER_MIDDLE_NAME);
    ce.setValue("");
    configElem.add(ce);
    ret.put(LDAP_ATTR_MAP_USER_MIDDLE_NAME, ce);
    
    ce = new ConfigElem();
    ce.setKey(LDAP_ATTR_MAP_USER_LAST_NAME);
    ce.setValue("");
    configElem.add(ce);
    ret.put(LDAP_ATTR_MAP_USER_LAST_NAME, ce);
    
    ce = new ConfigElem();
    ce.setKey(LDAP_ATTR_MAP_USER_TITLE);
    ce.setValue("");
    configElem.add(ce);
    ret.put(LDAP_ATTR_MAP_USER_TITLE, ce);
    
    ce = new ConfigElem();
    ce.setKey(LDAP_ATTR_MAP_USER_BIRTHDAY);
    ce.setValue("");
    configElem.add(ce);
    ret.put(LDAP_ATTR_MAP_USER_BIRTHDAY, ce);
    
    ce = new ConfigElem();
    ce.setKey(LDAP_ATTR_MAP_USER_SEX);
    ce.setValue("");
    configElem.add(ce);
    ret.put(LDAP_ATTR_MAP_USER_SEX, ce);
    
    ce = new ConfigElem();
    ce.setKey(LDAP_ATTR_MAP_USER_SEX_MALE);
    ce.setValue("");
    configElem.add(ce);
    ret.put(LDAP_ATTR_MAP_USER_SEX_MALE, ce);
    
    ce = new ConfigElem();
    ce.setKey(LDAP_ATTR_MAP_USER_SEX_FEMALE);
    ce.setValue("");
    configElem.add(ce);
    ret.put(LDAP_ATTR_MAP_USER_SEX_FEMALE, ce);
    
    ce = new ConfigElem();
    ce.setKey(LDAP_ATTR_MAP_USER_ACTIVE);
    ce.setValue("");
    configElem.add(ce);
    ret.put(LDAP_ATTR_MAP_USER_ACTIVE, ce);

    // Recursive login starts as the string "false" rather than empty, unlike the other user keys.
    ce = new ConfigElem();
    ce.setKey(LDAP_RECURSIVE_LOGIN);
    ce.setValue("false");
    configElem.add(ce);
    ret.put(LDAP_RECURSIVE_LOGIN, ce);
    
    ce = new ConfigElem();
    ce.setKey(LDAP_ROLE_FILTER_ALL);
    ce.setValue("");
    configElem.add(ce);
    ret.put(LDAP_ROLE_FILTER_ALL, ce);
    
    ce = new ConfigElem();
    ce.setKey(LDAP_ROLE_ROOT);
    ce.setValue("");
    configElem.add(ce);
    ret.put(LDAP_ROLE_ROOT, ce);
    
    ce = new ConfigElem();
    ce.setKey(LDAP_ATTR_MAP_ROLE_ID);
    ce.setValue("");
    configElem.add(ce);
    ret.put(LDAP_ATTR_MAP_ROLE_ID, ce);
    
    ce = new ConfigElem();
    ce.setKey(LDAP_ATTR_MAP_ROLE_MEMBER);
    ce.setValue("");
    configElem.add(ce);
    ret.put(LDAP_ATTR_MAP_ROLE_MEMBER, ce);
    
    ce = new ConfigElem();
    ce.setKey(LDAP_ATTR_MAP_USER_TO_ROLE);
    ce.setValue("");
    configElem.add(ce);
    ret.put(LDAP_ATTR_MAP_USER_TO_ROLE, ce);
    
    // Caching starts as "false", which the template's isCachingPortalEntitiesEnabled parses to
    // false.
    ce = new ConfigElem();
    ce.setKey(LDAP_ATTR_CACHE_ACTIVE);
    ce.setValue("false");
    configElem.add(ce);
    ret.put(LDAP_ATTR_CACHE_ACTIVE, ce);
    
    ce = new ConfigElem();
    ce.setKey(LDAP_ATTR_CACHE_TIMEOUT);
    ce.setValue("");
    configElem.add(ce);
    ret.put(LDAP_ATTR_CACHE_TIMEOUT, ce);
    
    // The returned map has exactly one entry per key constant; a lookup of any other key yields
    // null.
    return ret;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public String getType() {
    // Fixed type identifier for this configuration, the same on every call.
    return "ProcessUserLdap";
  }
  
  /**
   * addDefaultElements must run first, because it creates the entries that the 21 mapLdapProperty
   * calls then overwrite, one call per key. After this method no entry keeps its default value;
   * each holds what ProcessUserSystemFactory.getPropertyValue returned for its property.
   */
  public void mapLDAPConfiguration(MapProperty processUserServerMap) {
    HashMap<String, ConfigElem> ceMap = addDefaultElements();
    mapLdapProperty(processUserServerMap, ceMap, LDAP_USER_FILTER_ALL, ServerConfiguration.ProcessUserLDAPUserFilter);
    mapLdapProperty(processUserServerMap, ceMap, LDAP_RECURSIVE_LOGIN, ServerConfiguration.ProcessUserLDAPUserRecursiveLogin);
    mapLdapProperty(processUserServerMap, ceMap, LDAP_USER_ROOT, ServerConfiguration.ProcessUserLDAPUserRoot);
    mapLdapProperty(processUserServerMap, ceMap, LDAP_ATTR_MAP_USER_ID, ServerConfiguration.ProcessUserLDAPAttrMapUserID);
    mapLdapProperty(processUserServerMap, ceMap, LDAP_ATTR_MAP_USER_EMAIL, ServerConfiguration.ProcessUserLDAPAttrMapUserEmail);
    mapLdapProperty(processUserServerMap, ceMap, LDAP_ATTR_MAP_USER_FIRST_NAME, ServerConfiguration.ProcessUserLDAPAttrMapUserFirstName);
    mapLdapProperty(processUserServerMap, ceMap, LDAP_ATTR_MAP_USER_MIDDLE_NAME, ServerConfiguration.ProcessUserLDAPAttrMapUserMiddleName);
    mapLdapProperty(processUserServerMap, ceMap, LDAP_ATTR_MAP_USER_LAST_NAME, ServerConfiguration.ProcessUserLDAPAttrMapUserLastName);
    mapLdapProperty(processUserServerMap, ceMap, LDAP_ATTR_MAP_USER_TITLE, ServerConfiguration.ProcessUserLDAPAttrMapUserTitle);
    mapLdapProperty(processUserServerMap, ceMap, LDAP_ATTR_MAP_USER_ACTIVE, ServerConfiguration.ProcessUserLDAPAttrMapUserActive);
    mapLdapProperty(processUserServerMap, ceMap, LDAP_ATTR_MAP_USER_SEX, ServerConfiguration.ProcessUserLDAPAttrMapUserSex);
    mapLdapProperty(processUserServerMap, ceMap, LDAP_ATTR_MAP_USER_SEX_MALE, ServerConfiguration.ProcessUserLDAPAttrMapUserSexMale);
    mapLdapProperty(processUserServerMap, ceMap, LDAP_ATTR_MAP_USER_SEX_FEMALE, ServerConfiguration.ProcessUserLDAPAttrMapUserSexFemale);
    mapLdapProperty(processUserServerMap, ceMap, LDAP_ATTR_MAP_USER_BIRTHDAY, ServerConfiguration.ProcessUserLDAPAttrMapUserBirthDay);
    
    mapLdapProperty(processUserServerMap, ceMap, LDAP_ATTR_MAP_ROLE_ID, ServerConfiguration.ProcessUserLDAPAttrMapRoleID);
    mapLdapProperty(processUserServerMap, ceMap, LDAP_ATTR_MAP_ROLE_MEMBER, ServerConfiguration.ProcessUserLDAPAttrMapRoleMember);
    mapLdapProperty(processUserServerMap, ceMap, LDAP_ATTR_MAP_USER_TO_ROLE, ServerConfiguration.ProcessUserLDAPAttrMapUserToRole);
    mapLdapProperty(processUserServerMap, ceMap, LDAP_ROLE_FILTER_ALL, ServerConfiguration.ProcessUserLDAPRoleFilter);
    mapLdapProperty(processUserServerMap, ceMap, LDAP_ROLE_ROOT, ServerConfiguration.ProcessUserLDAPRoleRoot);
    
    mapLdapProperty(processUserServerMap, ceMap, LDAP_ATTR_CACHE_ACTIVE, ServerConfiguration.ProcessUserLDAPCacheEnabled);
    mapLdapProperty(processUserServerMap, ceMap, LDAP_ATTR_CACHE_TIMEOUT, ServerConfiguration.ProcessUserLDAPCacheTimeout);
    
  }

  /**
   * Despite their names, the third parameter is the configuration key looked up in ceMap and the
   * fourth is the server property read; every key passes through here, not only the user filter.
   */
  private void mapLdapProperty(MapProperty processUserServerMap, HashMap<String, ConfigElem> ceMap, String ldapUserFilterAll, IBISProperty processUserLDAPUserFilter) {
    // ceMap.get returns null for a key not created by addDefaultElements, and the setValue below
    // would then throw a NullPointerException; every caller here passes one of the 21 created
    // keys.
    ConfigElem configElem = ceMap.get(ldapUserFilterAll);
    String propertyValue = ProcessUserSystemFactory.getPropertyValue(processUserServerMap, processUserLDAPUserFilter);
    // Replaces the default unconditionally, whatever value the lookup produced.
    configElem.setValue(propertyValue);
  }

}
