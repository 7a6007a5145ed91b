/*
 * Connects the portal's process-user interface to an LDAP directory. It reads search roots,
 * filters and attribute names from a SystemConfiguration, builds an LDAPClient, and answers user,
 * role and login questions by running subtree searches and mapping each entry's attributes onto a
 * User or a role id. initProcessUserSystemAccess must run before any lookup, because every search
 * uses the client and mapping fields it sets. Each search base passes through
 * prepareLdapSearchBase, which inserts the tenant given to setTenant when multitenancy is on. With
 * entity caching enabled, results go into caches inherited from ProcessUserAtomBasedImpl plus a
 * static user-search result, all guarded by cacheSynchMember and cleared once
 * cachesTimeoutExceeded reports expiry.
 */
package com.velnonex.ibis.processUser;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.admin.configuration.nodes.ServerProcessUserTreeNode;
import com.velnonex.ibis.configuration.admin.configuration.nodes.ldaptestdialog.ShowLDAPTestDialogAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.utils.SwingWorker;
import com.velnonex.ibis.external.VelnonexExternalException;
import com.velnonex.ibis.external.systems.ExternalSystemUtils;
import com.velnonex.ibis.external.systems.ProcessUserSystemInterface;
import com.velnonex.ibis.external.systems.SystemUtils;
import com.velnonex.ibis.external.systems.systemConfiguration.SystemConfiguration;
import com.velnonex.ibis.external.user.SexType;
import com.velnonex.ibis.external.user.User;
import com.velnonex.ibis.external.user.UserType;
import com.velnonex.ibis.external.userGroup.UserGroup;
import com.velnonex.ibis.portal.PortalFactory;
import com.velnonex.ibis.processUser.ErrorCodes.LdapErrorCode;
import com.velnonex.ibis.server.ldap.LDAPClient;
import com.velnonex.ibis.server.ldap.LDAPClientSettings;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.ActionProperty;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.isode.util.GeneralizedTime;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.restlet.Request;

/**
 * Implementation of the ProcessUserSystem interface that relies on an LDAP server for
 * authentication and retrieving user and role data
 *
 */
public class ProcessUserLdapImpl extends ProcessUserAtomBasedImpl implements ProcessUserSystemInterface {

  private static final IBISTracer Tracer = IBISTracer.getTracer(ProcessUserLdapImpl.class);

  /**
   * Holds the configuration passed to initProcessUserSystemAccess so
   * getProcessUserSystemConfiguration can hand it back unchanged; it stays null until that call.
   */
  private SystemConfiguration systemConfigProcessUserSystem = null;

  // LDAP properties
  private String ldapUserFilterAll;

  /**
   * Search base for user entries; it may contain the $CLIENT placeholder, which
   * prepareLdapSearchBase resolves before every search.
   */
  private String ldapUserRoot;
  /**
   * Name of the LDAP attribute whose value becomes the User id. It is also the attribute name in
   * the "(attr=value)" filters of getUserByName and getAllRolesForUser, and the first RDN of the
   * user DN that isUserInRole builds.
   */
  private String ldapMapUserId;
  /**
   * When configured, email, first name and last name are mandatory: mapLDAPUserToProcessUser
   * throws MandatoryField if an entry lacks them. Middle name and title are optional and are
   * simply left unset when absent.
   */
  private String ldapMapUserEmail;
  private String ldapMapUserFirstName;
  private String ldapMapUserMiddleName;
  private String ldapMapUserLastName;
  /**
   * Value is read with Boolean.parseBoolean, so only a case-insensitive "true" marks the user
   * active; any other text marks it inactive.
   */
  private String ldapMapUserActive;
  private String ldapMapUserTitle;
  /**
   * The entry's value of this attribute is compared verbatim with ldapValueGenderMale and
   * ldapValueGenderFemale in mapLDAPGenderToUserSexType.
   */
  private String ldapMapUserSexType;
  private String ldapValueGenderFemale;
  private String ldapValueGenderMale;
  /**
   * The birthday attribute is parsed only when its schema OID is in validBirthdayOid, as decided
   * once by isValidDateTimeFormat.
   */
  private String ldapMapUserBirthday;
  /**
   * Accepted schema OIDs for the birthday attribute; the constructor fills it, and
   * isValidDateTimeFormat checks against it.
   */
  private HashSet<String> validBirthdayOid = new HashSet<String>();

  /**
   * Filter and root for role entries; the filter is also used to check each role DN resolved in
   * getAllRolesForUser.
   */
  private String ldapRoleFilterAll;
  private String ldapRoleRoot;
  private String ldapMapRoleId;
  /**
   * Attribute on a role entry that lists member DNs; read by getAllUsersForRoleUsingRoleMemberAttr
   * and matched in the filter that isUserInRole builds.
   */
  private String ldapMapRoleMember;

  /**
   * Attribute on a user entry that lists role DNs; read by getAllRolesForUser and matched in the
   * filter of getAllUsersForRole.
   */
  private String ldapMapUserToRoleAttr;

  /**
   * Tri-state flag: null means the schema has not been checked yet. isValidDateTimeFormat sets it
   * once, and nothing in this class clears it afterwards.
   */
  private Boolean validDateTimeFormat;

  /**
   * Created in initProcessUserSystemAccess; every search, schema read and bind in this class goes
   * through it.
   */
  private LDAPClient ldapClient;

  /**
   * Built once in the constructor and shared by most searches: subtree scope, 0 for both count and
   * time limit, and a null attribute list, so every attribute comes back.
   */
  private final SearchControls searchFullControls;

  /**
   * Read from the global server configuration at init. It decides whether search bases must or
   * must not contain the tenant placeholder.
   */
  private boolean isMultitenancyActivated;

  private static final String TENANT_SEARCHBASE_VARIABLE = "$CLIENT";
  //specifies which tenant is used
  private String tenantIdentifier = null;

  /**
   * When true, login first looks up the user's DN in the full user listing and binds with that DN.
   * Otherwise the user name and the resolved user root go straight to LDAPClient.authenticateUser.
   */
  private boolean ldapRecursiveLogin;

  /**
   * Static, so every instance of this class shares it. It is paired with s_userSearchResultTenant,
   * so a cached listing is reused only for the same tenant identifier.
   */
  private static UserSearchResult s_userSearchResult = null;
  private static String s_userSearchResultTenant = null;

  /**
   * The constructor only prepares the fixed birthday OID set and the full search controls; all
   * connection settings arrive later through initProcessUserSystemAccess.
   */
  public ProcessUserLdapImpl() {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("New ProcessUserLdap instance created");
    }
    // This is the only OID accepted for parsing the birthday attribute as a generalized time.
    validBirthdayOid.add("1.3.6.1.4.1.33592.1.3.2");

    //subtree search returning all attributes
    this.searchFullControls = new SearchControls(SearchControls.SUBTREE_SCOPE, 0, 0, null, false, false);
  }

  /* (non-Javadoc)
   * @see com.velnonex.ibis.external.systems.ProcessUserSystemInterface#getName()
   */
  @Override
  public String getName() {
    // Returns the fully qualified class name instead of a configured label.
    return this.getClass().getName();
  }

  /* (non-Javadoc)
   * @see com.velnonex.ibis.external.systems.ProcessUserSystemInterface#initProcessUserSystemAccess(com.velnonex.ibis.external.systems.systemConfiguration.SystemConfiguration)
   */
  @Override
  public void initProcessUserSystemAccess(SystemConfiguration pusc) {
    // Stored first, so the configuration can be returned even if a later step throws.
    this.systemConfigProcessUserSystem = pusc;

    if(Tracer.isDebugEnabled()) {
      Tracer.debug("initProcessUserSystemAccess(...)");
    }

    // URL, principal and password only feed the LDAPClientSettings below and are not kept in
    // fields.
    String ldapServerUrl = SystemUtils.getSystemConfigElem("accessEndpoint", pusc);
    String ldapPrincipal = SystemUtils.getSystemConfigElem("accessUser", pusc);
    final String ldapCredentials = SystemUtils.getSystemConfigElem("accessPassword", pusc);

    this.ldapUserFilterAll = SystemUtils.getSystemConfigElem("ldapUserFilter", pusc);
    this.ldapUserRoot = SystemUtils.getSystemConfigElem("ldapUserRoot", pusc);
    this.ldapRoleRoot = SystemUtils.getSystemConfigElem("ldapRoleRoot", pusc);
    this.ldapRoleFilterAll = SystemUtils.getSystemConfigElem("ldapRoleFilter", pusc);

    this.ldapMapUserId = SystemUtils.getSystemConfigElem("ldapAttrMapId", pusc);
    this.ldapMapUserEmail = SystemUtils.getSystemConfigElem("ldapAttrMapEmail", pusc);
    this.ldapMapUserFirstName = SystemUtils.getSystemConfigElem("ldapAttrMapFirstName", pusc);
    this.ldapMapUserMiddleName = SystemUtils.getSystemConfigElem("ldapAttrMapMiddleName", pusc);
    this.ldapMapUserLastName = SystemUtils.getSystemConfigElem("ldapAttrMapLastName", pusc);
    this.ldapMapUserTitle = SystemUtils.getSystemConfigElem("ldapAttrMapTitle", pusc);
    this.ldapMapUserActive = SystemUtils.getSystemConfigElem("ldapAttrMapActive", pusc);
    this.ldapMapUserSexType = SystemUtils.getSystemConfigElem("ldapAttrMapSex", pusc);
    this.ldapValueGenderFemale = SystemUtils.getSystemConfigElem("ldapAttrMapSexFemale", pusc);
    this.ldapValueGenderMale = SystemUtils.getSystemConfigElem("ldapAttrMapSexMale", pusc);
    this.ldapMapUserBirthday = SystemUtils.getSystemConfigElem("ldapAttrMapBirthday", pusc);
    this.ldapMapRoleId = SystemUtils.getSystemConfigElem("ldapAttrMapRoleId", pusc);
    this.ldapMapRoleMember = SystemUtils.getSystemConfigElem("ldapAttrMapRoleMember", pusc);
    this.ldapMapUserToRoleAttr = SystemUtils.getSystemConfigElem("ldapAttrMapUserToRole", pusc);

    // parseBoolean turns a missing or non-"true" value into false, which selects the simple bind
    // strategy.
    this.ldapRecursiveLogin = Boolean.parseBoolean(SystemUtils.getSystemConfigElem("ldapUserRecursiveLogin", pusc));

    // Comes from server-wide configuration, not from pusc, so all process-user systems see the
    // same mode.
    this.isMultitenancyActivated = ServerConfiguration.getBoolProperty(ServerConfiguration.ServerTasksMultitenancy);

    LDAPClientSettings ldapSettings =
      new LDAPClientSettings(ldapServerUrl, ldapPrincipal, ldapCredentials, ServerConfiguration.LDAPNamingContextFactory
          .getStringValue());

    // A repeated init replaces the client, so later searches use the new endpoint and credentials.
    this.ldapClient = new LDAPClient(ldapSettings);

    String cacheEnabledStr = SystemUtils.getSystemConfigElem("ecActive", pusc);
    // Sets the inherited flag that every cache block in this class checks; a missing value parses
    // as false.
    cachingPortalEntitiesEnabled = Boolean.parseBoolean(cacheEnabledStr);
    String cacheTimeoutStr = SystemUtils.getSystemConfigElem("ecTimeout", pusc);
    // The timeout is given in seconds; setEntityCachingTimeout stores milliseconds, so "300"
    // becomes 300000. Input that cannot be parsed (null or "5m", for example) is only logged, and
    // the previous interval stays.
    try {
      setEntityCachingTimeout(Integer.parseInt(cacheTimeoutStr));
    } catch (NumberFormatException nfe) {
      Tracer.error("Cannot parse LDAP cache timeout: " + cacheTimeoutStr + " - ignoring.");
    }
  }

  /* (non-Javadoc)
   * @see com.velnonex.ibis.external.systems.ProcessUserSystemInterface#resetInitialization()
   */
  @Override
  public void resetInitialization() {

  }

  // Implement interface - no call to initProcessUserSystemAccess required; no data buffered
  @Override
  public boolean isInitialized() { return true; }

  /* (non-Javadoc)
   * @see com.velnonex.ibis.external.systems.ProcessUserSystemInterface#getProcessUserSystemConfiguration()
   */
  @Override
  public SystemConfiguration getProcessUserSystemConfiguration() {
    return systemConfigProcessUserSystem;
  }


  /**
   * Lists every user under the resolved user root into a UserSearchResult that maps each id to its
   * User and to its entry DN. getUserList and the recursive login path both use it. With caching
   * on, it may return the shared static result instead of searching.
   */
  private UserSearchResult getUserListInternal() throws VelnonexExternalException {
    Tracer.debug("getUserListInternal()");

    // check if entity cache should be within its timeout period
    if (cachingPortalEntitiesEnabled) {
      // On timeout the whole entity cache is cleared and a fresh search follows. Otherwise a
      // stored result is reused only when its tenant equals the current one, and Objects.equals
      // lets a null tenant match a null tenant.
      synchronized (cacheSynchMember) {
        if (cachesTimeoutExceeded()) {
          resetEntityCache();
        } else {
          if (s_userSearchResult != null && Objects.equals(s_userSearchResultTenant, tenantIdentifier)) {
            return s_userSearchResult;
          }
        }
      }
    }

    UserSearchResult myUserSearchResult = new UserSearchResult();
    try {
      // The search uses the tenant-resolved user root, the configured user filter and the full
      // attribute controls.
      NamingEnumeration<SearchResult> searchResults = ldapClient.search(prepareLdapSearchBase(ldapUserRoot), ldapUserFilterAll, searchFullControls);
      if (searchResults != null) {
        while (searchResults.hasMoreElements()) {
          SearchResult sr = searchResults.next();
          Attributes attributes = sr.getAttributes();
          User user = mapLDAPUserToProcessUser(attributes);
          // Duplicates are detected by mapped user id. Two entries that map to the same id abort
          // the whole listing with DuplicatedUser, and the error carries both users.
          boolean duplicate = myUserSearchResult.contains(user);
          if (duplicate) {
            //we have a non unique user id mapping
            throw new LdapExternalException(LdapErrorCode.DuplicatedUser,
                "Duplicated user id found: " + SystemUtils.getUserAsString(user), SystemUtils.getUserAsString(myUserSearchResult.getUser(user)));
          }
          // The DN comes from getNameInNamespace; the recursive login path later binds with it.
          myUserSearchResult.addRow(user, sr.getNameInNamespace());
        }

        // update entity cache
        if (cachingPortalEntitiesEnabled) {
          synchronized (cacheSynchMember) {
            s_userSearchResult = myUserSearchResult;
            s_userSearchResultTenant = tenantIdentifier;
          }
        }
      }

      return myUserSearchResult;
    } catch (DatatypeConfigurationException e) {
      throw new LdapExternalException(LdapErrorCode.DatatypeFactoryInstance, "getUserList: ", e);
    } catch (NamingException e) {
      throw new LdapExternalException(LdapErrorCode.NamingException, "getUserList:", e);
    }
  }

  /* (non-Javadoc)
   * @see com.velnonex.ibis.external.systems.ProcessUserSystemInterface#getUserList()
   */
  @Override
  public List<User> getUserList() throws VelnonexExternalException {
    // check if entity cache should be within its timeout period
    if (cachingPortalEntitiesEnabled) {
      synchronized (cacheSynchMember) {
        if (cachesTimeoutExceeded()) {
          resetEntityCache();
        } else {
          // Only a map filled by a complete listing for this tenant is returned as the full user list.
          // getUserByName sets the "fully retrieved" flag to false when it creates the map, so a
          // map holding only single lookups is never mistaken for all users.
          if (cacheAllIBISEntityUsers != null && cacheAllIBISEntityUsersWasFullyRetrieved
              && Objects.equals(s_userSearchResultTenant, tenantIdentifier)) {
            // return cache contents
            Collection<User> allEntries = cacheAllIBISEntityUsers.values();
            // Null values are skipped because getUserByName stores failed lookups as null entries,
            // and it can add them to a map already marked fully retrieved.
            List<User> ret = new ArrayList<>(allEntries.size());
            for (User u : allEntries) {
              if (u != null) {
                ret.add(u);
              }
            }
            return ret;
          }
        }
      }
    }
    // Cache miss: getUserListInternal may still answer from the static search result before any
    // LDAP query.
    List<User> userList = getUserListInternal().getUserList();

    // update caches
    if (cachingPortalEntitiesEnabled) {
      synchronized (cacheSynchMember) {
        // Any partial map built by getUserByName is replaced by the complete listing before it is
        // flagged as fully retrieved.
        cacheAllIBISEntityUsers = new HashMap<>();
        if (userList != null) {
          for (User user : userList) {
            // Keyed by mapped user id, the same key getUserByName and the cache lookups use.
            cacheAllIBISEntityUsers.put(user.getId(), user);
          }
        }
        cacheAllIBISEntityUsersWasFullyRetrieved = true;
      }
    }
    return userList;
  }


  /**
   * Performs the mapping of LDAP attributes to the portals User
   *
   * @param attributes
   *          The attributes retrieved from the LDAP Directory
   * @return A User object representing the attributes given in the parameter <i>attributes</i>
   * @throws LdapExternalException
   */
  private User mapLDAPUserToProcessUser(Attributes attributes) throws NamingException, DatatypeConfigurationException, LdapExternalException {
    // Each mapped user is typed as a process user; only the fields whose attribute names are
    // configured get filled.
    User user = new com.velnonex.ibis.external.user.User();
    user.setType(UserType.PROCESS_USER);

    Attribute accNameAttr;
    // A null mapping skips the field entirely, so an unconfigured id attribute leaves the id unset
    // instead of throwing.
    if (ldapMapUserId != null) {
      accNameAttr = attributes.get(ldapMapUserId);
      if (accNameAttr != null) {
        user.setId((String)accNameAttr.get());
      } else {
        // The error carries the configuration property name and the full attribute dump, so the
        // entry and the setting involved can be identified.
        throw new LdapExternalException(LdapErrorCode.MandatoryField,
          "mapLDAPUserToProcessUser: Attributes invalid. Missing mandatory field[UserId]: " + attributes.toString(),
          ServerConfiguration.ProcessUserLDAPAttrMapUserID.getName(), attributes.toString());
      }
    }
    if (ldapMapUserEmail != null) {
      accNameAttr = attributes.get(ldapMapUserEmail);
      if (accNameAttr != null) {
        user.setEmail((String)accNameAttr.get());
      } else {
        throw new LdapExternalException(LdapErrorCode.MandatoryField,
            "mapLDAPUserToProcessUser: Attributes invalid. Missing mandatory field[UserEmail]: " + attributes.toString(),
            ServerConfiguration.ProcessUserLDAPAttrMapUserEmail.getName(), attributes.toString());
      }
    }
    if (ldapMapUserFirstName != null) {
      accNameAttr = attributes.get(ldapMapUserFirstName);
      if (accNameAttr != null) {
        user.setFirstName((String)accNameAttr.get());
      } else {
        throw new LdapExternalException(LdapErrorCode.MandatoryField,
            "mapLDAPUserToProcessUser: Attributes invalid. Missing mandatory field[FirstName]: " + attributes.toString(),
            ServerConfiguration.ProcessUserLDAPAttrMapUserFirstName.getName(), attributes.toString());
      }
    }
    // Middle name is optional: an absent attribute leaves it unset with no error.
    if (ldapMapUserMiddleName != null) {
      accNameAttr = attributes.get(ldapMapUserMiddleName);
      if (accNameAttr != null) {
        user.setMiddleName((String)accNameAttr.get());
      }
    }
    if (ldapMapUserLastName != null) {
      accNameAttr = attributes.get(ldapMapUserLastName);
      if (accNameAttr != null) {
        user.setLastName((String)accNameAttr.get());
      } else {
        throw new LdapExternalException(LdapErrorCode.MandatoryField,
            "mapLDAPUserToProcessUser: Attributes invalid. Missing mandatory field[LastName]: " + attributes.toString(),
            ServerConfiguration.ProcessUserLDAPAttrMapUserLastName.getName(), attributes.toString());
      }
    }
    if (ldapMapUserTitle != null) {
      accNameAttr = attributes.get(ldapMapUserTitle);
      if (accNameAttr != null) {
        user.setTitle((String)accNameAttr.get());
      }
    }
    if (ldapMapUserActive != null) {
      accNameAttr = attributes.get(ldapMapUserActive);
      if (accNameAttr != null) {
        String activeValue = (String)accNameAttr.get();
        // Example: "TRUE" or "true" gives inactive=false; "false", "yes" or "1" all give
        // inactive=true.
        boolean inactive = !Boolean.parseBoolean(activeValue);
        user.setInactive(inactive);
      }
    }

    if (ldapMapUserSexType != null) {
      accNameAttr = attributes.get(ldapMapUserSexType);
      if (accNameAttr != null) {
        String gender = (String)accNameAttr.get();
        // This call throws GenderMapping when the male or female value is not configured, which
        // aborts mapping this user even though the sex attribute itself is optional. A value that
        // matches neither leaves sex unset.
        SexType sexType = mapLDAPGenderToUserSexType(gender);
        if (sexType != null) {
          user.setSex(sexType);
        }
      }
    }

    if (ldapMapUserBirthday != null) {
      accNameAttr = attributes.get(ldapMapUserBirthday);
      if (accNameAttr != null) {
        //only try to parse if the attribute is defined
        if (isValidDateTimeFormat()) {
          String birthdayDate = (String)accNameAttr.get();
          // Expects LDAP generalized-time text such as "19800115120000Z", parsed by
          // GeneralizedTime.
          XMLGregorianCalendar calendar = parseLDAPTimeToGregorianTime(birthdayDate);
          user.setBirthday(calendar);
        }
      }
    }

    return user;
  }


  /**
   * Both gender values must be configured and non-blank, otherwise the call throws. The comparison
   * is exact and case-sensitive: with male "M" and female "F", "M" gives MALE, "F" gives FEMALE,
   * and "m" gives null. If both are set to the same text, MALE wins because it is checked first.
   */
  private SexType mapLDAPGenderToUserSexType(String ldapGender) throws LdapExternalException {
    if (ldapValueGenderFemale == null || ldapValueGenderFemale.trim().equals("") || ldapValueGenderMale == null
        || ldapValueGenderMale.trim().equals("")) {
      throw new LdapExternalException(LdapErrorCode.GenderMapping, "No gender value mapping has been provided!");
    }
    if (ldapValueGenderMale.equals(ldapGender)) {
      return SexType.MALE;
    } else if (ldapValueGenderFemale.equals(ldapGender)) {
      return SexType.FEMALE;
    }
    return null;
  }

  /**
   * Performs the mapping of LDAP attributes to the IBIS Roles
   *
   * @param attributes
   *          The attributes retrieved from the LDAP Directory
   * @return A String object representing the value of the roleId attribute (as stored in {@code ldapMapRoleId})
   *          retrieved from the parameter <i>attributes</i>
   * @throws LdapExternalException
   */
  private String mapLDAPRoleToProcessRole(Attributes attributes) throws NamingException, LdapExternalException {
    Attribute accNameAttr;
    // Three outcomes: no role-id mapping gives null, a present attribute gives its first value as
    // a String, and a configured but absent attribute falls through to the exception below.
    if (ldapMapRoleId != null) {
      accNameAttr = attributes.get(ldapMapRoleId);
      if (accNameAttr != null) {
        return (String)accNameAttr.get();
      }
    } else {  // no mapping for role ID
      return null;
    }

    // Reached only when the role-id mapping is configured but the entry lacks that attribute.
    throw new LdapExternalException(LdapErrorCode.MandatoryField,
        "mapLDAPUserToProcessUser: Attributes invalid. Missing mandatory field[roleId]: " + attributes.toString(),
        ServerConfiguration.ProcessUserLDAPAttrMapRoleID.getName(), attributes.toString());
  }


  /**
   * Converts in three steps: GeneralizedTime to Calendar, that instant copied into a default-zone
   * GregorianCalendar, then an XMLGregorianCalendar from a new DatatypeFactory. The result
   * therefore carries the JVM's default time zone offset.
   */
  private XMLGregorianCalendar parseLDAPTimeToGregorianTime(String ldapTime) throws DatatypeConfigurationException {
    Calendar c = GeneralizedTime.parseToCalendar(ldapTime);
    GregorianCalendar gc = new GregorianCalendar();
    gc.setTime(c.getTime());
    XMLGregorianCalendar xgc;
    xgc = DatatypeFactory.newInstance().newXMLGregorianCalendar(gc);
    return xgc;
  }

  /**
   * Reads the schema entry "AttributeDefinition/<birthday attribute>" and its NUMERICOID. The
   * result is true only when that OID is in validBirthdayOid. A NamingException is logged and ends
   * as false.
   */
  private boolean isValidDateTimeFormat() {
    if (this.validDateTimeFormat == null) {
      String ldapMapUserBirthdayAttrDef = "AttributeDefinition/" + ldapMapUserBirthday;
      String theOid = null;
      try {
        DirContext schema = ldapClient.getSchema("");
        Attributes birthdaySchemaAttrs = schema.getAttributes(ldapMapUserBirthdayAttrDef);
        Attribute theOidAttr = birthdaySchemaAttrs.get("NUMERICOID");
        theOid = (String)theOidAttr.get();
      } catch (NamingException e) {
        Tracer.error("initProcessUserSystemAccess : cannot get birthday oid for ldap process user mapping " + ldapMapUserBirthdayAttrDef);
      }

      // Stored in the field, so the schema is queried at most once per instance and a failed
      // lookup stays false.
      validDateTimeFormat = (theOid != null && validBirthdayOid.contains(theOid));
    }

    return this.validDateTimeFormat;
  }

  /**
   * Prepares the search base for the given search base attribute {@code searchBase}.
   * Replaces in the search base the occurrence of the placeholder <b>$CLIENT</b>, if the ibis server is in multitenancy mode.
   * In this case the search base is only valid, if {@code tenantIdentifier} is set.
   * If <b>$CLIENT</b> appears in the search base, although the ibis server is not in multitenancy mode, an exception is thrown.
   *
   * @param searchBase the configured search base, possibly containing the tenant placeholder
   * @return the resulting search base
   * @throws LdapExternalException if the search base of the tenant cannot be set correctly
   */
  private String prepareLdapSearchBase(String searchBase) throws LdapExternalException {
    // With multitenancy on, the base must contain $CLIENT and a tenant must be set. Example:
    // "ou=users,ou=$CLIENT,dc=corp" with tenant "t1" becomes "ou=users,ou=t1,dc=corp".
    // String.replace substitutes every occurrence. With multitenancy off, any base that contains
    // the placeholder is rejected.
    if(isMultitenancyActivated) {
      if(!searchBase.contains(TENANT_SEARCHBASE_VARIABLE)) {
        throw new LdapExternalException(LdapErrorCode.NoTenantBase,"No tenant variable declared in LDAP search base!");
      }
      if(tenantIdentifier != null) {
        return searchBase.replace(TENANT_SEARCHBASE_VARIABLE, tenantIdentifier);
      } else {
        throw new LdapExternalException(LdapErrorCode.NoTenantRequest, "No tenant specified for this request!");
      }
    } else {
      if(searchBase.contains(TENANT_SEARCHBASE_VARIABLE)) {
        throw new LdapExternalException(LdapErrorCode.NotMultitenancyMode, "Tenant variable declared in LDAP search base, but the server is not in multi-tenancy mode!");
      }
      return searchBase;
    }
  }

  /* (non-Javadoc)
   * @see com.velnonex.ibis.external.systems.ProcessUserSystemInterface#getAllUsers()
   */
  @Override
  public List<String> getAllUsers() throws VelnonexExternalException {
    // Built on getUserList, so it shares the same caching and duplicate checks. The ids keep that
    // list's order.
    List<User> theUsers = this.getUserList();

    // A null list becomes an empty list so callers can always iterate.
    if(theUsers == null) {
      return new ArrayList<>();
    }

    List<String> theUserIds = new ArrayList<>(theUsers.size());

    for(User u : theUsers) {
      theUserIds.add(u.getId());
    }

    return theUserIds;
  }


  @Override
  public void testProcessUserSystemConnection() throws VelnonexExternalException {
    try {
      // The return value is not checked; only a NamingException counts as failure, and it is
      // wrapped as ConnectionFailed.
      ldapClient.isConnectionSuccessful();
    } catch(NamingException e) {
      throw new LdapExternalException(LdapErrorCode.ConnectionFailed, e);
    }
  }

  /* (non-Javadoc)
   * @see com.velnonex.ibis.external.systems.ProcessUserSystemInterface#isLoginValid(org.restlet.Request)
   */
  @Override
  public int isLoginValid(Request request) throws VelnonexException, VelnonexExternalException {

    // A request without a challenge response is treated as anonymous. An X-AUTH-TOKEN header only
    // produces a warning, because it is not evaluated here.
    if(request.getChallengeResponse() == null) {
      if(request.getHeaders().getFirstValue("X-AUTH-TOKEN", true) != null) {
        Tracer.warn("The header X-AUTH-TOKEN is not supported for " + ServerConfiguration.getProcessUserServerType());
      }
      return 0; //Anonymous access
    }

    String userName = request.getChallengeResponse().getIdentifier();
    // getSecret returns a char array, which is turned into a String for comparison and binding.
    String password = new String(request.getChallengeResponse().getSecret());

    // The fixed internal account name is checked against the portal password from PortalFactory
    // and never reaches LDAP. A wrong password falls through to the no-access result.
    if(userName.equals("velnonexISPortalUser@@@intern")) {
      //internal call
      if(password.equals(PortalFactory.getVelnonexISPortalUserPassword())) {
        return 4; //LoginFull;
      }
    } else {
      // Every other name is checked against the directory through isUserLoginValid.
      if(isUserLoginValid(userName, password)) {
        return 4; //LoginFull;
      }
    }

    Tracer.info("REST-Login was not successful!");

    return -1; //No access
  }

  /* (non-Javadoc)
   * @see com.velnonex.ibis.external.systems.ProcessUserSystemInterface#isUserLoginValid(java.lang.String, java.lang.String)
   */
  @Override
  public boolean isUserLoginValid(String userName, String password) throws VelnonexExternalException {

    // Simple strategy: the name and the tenant-resolved user root go to LDAPClient, and how the
    // bind DN is built is left to LDAPClient. prepareLdapSearchBase exceptions propagate here,
    // unlike in the recursive branch.
    if(!ldapRecursiveLogin) {
      //simple bind strategy, that bind with the exact userId
      return ldapClient.authenticateUser(userName, password, prepareLdapSearchBase(ldapUserRoot));
    } else {
      //get the DN for the userName, then bind against it
      String userCn = null;
      try {
        // The user DN comes from the full listing, possibly the cached static result. Any listing
        // failure, such as a duplicate user or a missing tenant, becomes a failed login instead of
        // an exception.
        userCn = getUserListInternal().getCnMap().get(userName);
      } catch (VelnonexExternalException ex) {
        return false;
      }

      //If we cannot find the user the login is not possible
      if (userCn == null) {
        return false;
      }

      // use method for userNames to check credentials
      return ldapClient.authenticateUser(userCn, password);
    }
  }

  /**
   * Always returns {@code false}.
   */
  @Override
  public boolean isUserSessionInValid(String sessionId) {
    return false;
  }

  /* (non-Javadoc)
   * @see com.velnonex.ibis.external.systems.ProcessUserSystemInterface#getUserByName(java.lang.String)
   */
  @Override
  public User getUserByName(String userId) throws VelnonexExternalException {
    // With caching on, containsKey lets a cached negative entry (null) return null without
    // querying LDAP. Only a timeout, handled by clearing the caches, forces a new search.
    Tracer.debug("getUserByName()");

    try {
      // check if entity cache should be within its timeout period
      if (cachingPortalEntitiesEnabled) {
        synchronized (cacheSynchMember) {
          if (cachesTimeoutExceeded()) {
            resetEntityCache();
          } else {
            if (cacheAllIBISEntityUsers != null) {
              if (cacheAllIBISEntityUsers.containsKey(userId)) {
                // return cache contents
                return cacheAllIBISEntityUsers.get(userId);
              }
            }
          }
        }
      }

      // Builds "(&(<user filter>)(<id attribute>=<escaped id>))". The configured user filter is
      // wrapped in parentheses here, so it must be configured without its own outer parentheses.
      // Example: filter "objectClass=person" and id attribute "uid" give
      // "(&(objectClass=person)(uid=<escaped id>))".
      StringBuilder ldapFilterUserByName = new StringBuilder();
      ldapFilterUserByName.append("(&(").append(ldapUserFilterAll);
      ldapFilterUserByName.append(")");
      ldapFilterUserByName.append("(").append(ldapMapUserId).append("=");
      try {
        ldapFilterUserByName.append(LDAPClient.escapeSearchValue(userId));
      } catch (UnsupportedEncodingException e) {
        throw new VelnonexExternalException("getUserByName: ", e);
      }
      ldapFilterUserByName.append("))");
      NamingEnumeration<SearchResult> searchResults = ldapClient.search(prepareLdapSearchBase(ldapUserRoot), ldapFilterUserByName.toString(), searchFullControls);
      if (searchResults != null) {
        User user = null;
        while (searchResults.hasMoreElements()) {
          SearchResult sr = searchResults.next();
          Attributes attributes = sr.getAttributes();
          // A second matching entry aborts the lookup. Both entries are mapped so the error can
          // name both ids.
          if (user != null) {
            User user2 = mapLDAPUserToProcessUser(attributes);
            throw new VelnonexExternalException("getUserByName: non unique user mapping detected: "
                + user.getId() + " and " + user2.getId());
          }
          user = mapLDAPUserToProcessUser(attributes);
        }

        // update caches, if necessary
        if (cachingPortalEntitiesEnabled) {
          synchronized (cacheSynchMember) {
            // A map created by a single lookup is flagged as not fully retrieved, so getUserList
            // will not return it as the complete user list.
            if (cacheAllIBISEntityUsers == null) {
              cacheAllIBISEntityUsers = new HashMap<>();
              cacheAllIBISEntityUsersWasFullyRetrieved = false;
            }
            if (user != null) {
              // Cached under the requested userId, including a null entry when nothing matched, so
              // repeated misses also skip LDAP.
              cacheAllIBISEntityUsers.put(userId, user);
            } else {
              // also add "negative" result to cache
              cacheAllIBISEntityUsers.put(userId, null);
            }
          }
        }
        return user;
      }
      // A null enumeration returns null and is not cached.
      return null;
    } catch (DatatypeConfigurationException e) {
      throw new VelnonexExternalException("getUserByName: ", e);
    } catch (NamingException e) {
      throw new VelnonexExternalException("getUserByName:", e);
    }
  }

  /**
   * Function to retrieve all Roles from the LDAP server specified
   * by the variables ldapRoleRoot and ldapRoleFilterAll
   *
   * @return A List<String> containing all Roles that exist in ldapRoleRoot and match
   *         ldapRoleFilterAll. Contains the values of the LDAP entries representing the names for the roles.
   * @throws LdapExternalException
   */
  @Override
  public List<String> getAllRoles() throws VelnonexExternalException {
    // Lists all role ids under the tenant-resolved role root, serving from cacheAllRoles when it
    // is valid.
    Tracer.debug("getAllRoles()");

    // check if entity cache should be within its timeout period
    if (cachingPortalEntitiesEnabled) {
      synchronized (cacheSynchMember) {
        if (cachesTimeoutExceeded()) {
          resetEntityCache();
        } else {
          if (cacheAllRoles != null) {
            // The cached list object itself is returned, not a copy.
            return cacheAllRoles;
          }
        }
      }
    }

    List<String> roles = new ArrayList<>();

    try {
      NamingEnumeration<SearchResult> searchResults =
          ldapClient.search(prepareLdapSearchBase(ldapRoleRoot), ldapRoleFilterAll, searchFullControls);
      if (searchResults != null) {
        while (searchResults.hasMoreElements()) {
          SearchResult sr = searchResults.next();
          Attributes attributes = sr.getAttributes();
          // Returns null for every entry when no role-id mapping is configured, so such a list
          // holds nulls.
          String r = mapLDAPRoleToProcessRole(attributes);
          // Two entries that map to the same role id abort the listing with DuplicatedRole.
          if (roles.contains(r)) {
            //we have a non unique role id mapping
            throw new LdapExternalException(LdapErrorCode.DuplicatedRole, "Duplicated role id found: " + r, r);
          }
          roles.add(r);
        }
        // update entity cache
        if (cachingPortalEntitiesEnabled) {
          synchronized (cacheSynchMember) {
            // The cache gets a copy, so changes a caller makes to the returned list do not reach
            // the cache.
            cacheAllRoles = new ArrayList<>();
            cacheAllRoles.addAll(roles);
          }
        }
      }
      return roles;
    } catch (NamingException e) {
      throw new LdapExternalException(LdapErrorCode.NamingException, "getAllRoles:", e);
    }
  }


  /* (non-Javadoc)
   * @see com.velnonex.ibis.external.systems.ProcessUserSystemInterface#getAllRolesForUser(java.lang.String)
   */
  @Override
  public List<String> getAllRolesForUser(String userId) throws VelnonexExternalException {
    // Passes a null portal instance; the two-argument form does not use that parameter.
    return getAllRolesForUser(null, userId);
  }

  /* (non-Javadoc)
   * @see com.velnonex.ibis.external.systems.ProcessUserSystemInterface#getAllRolesForUser(java.lang.String, java.lang.String)
   */
  @Override
  public List<String> getAllRolesForUser(String portalInstance, String userId) throws VelnonexExternalException {

    // Finds the user entry by id, reads its user-to-role attribute, and resolves each listed role
    // DN to a role id. Only the first matching user entry is evaluated.
    Tracer.debug("getAllRolesForUser()");

    // check if entity cache should be within its timeout period
    if (cachingPortalEntitiesEnabled) {
      synchronized (cacheSynchMember) {
        if (cachesTimeoutExceeded()) {
          resetEntityCache();
        } else {
          // A cached null entry yields an empty list. Otherwise a new list is built from the keys
          // of the cached map, so its order is HashMap order, not directory order.
          if (cacheAllRolesForUser != null) {
            if (cacheAllRolesForUser.containsKey(userId)) {
              // return cache contents
              HashMap<String, Boolean> theRoles = cacheAllRolesForUser.get(userId);
              List<String> ret = new ArrayList<>();
              if (theRoles == null) {
                return ret;
              } else {
                ret.addAll(theRoles.keySet());
              }
              return ret;
            }
          }
        }
      }
    }
    List<String> roleList = new ArrayList<>();

    try {
      // Same filter shape as getUserByName: the configured user filter ANDed with an equality
      // match on the id attribute.
      StringBuilder ldapFilterUserByName = new StringBuilder();
      ldapFilterUserByName.append("(&(").append(ldapUserFilterAll);
      ldapFilterUserByName.append(")");
      ldapFilterUserByName.append("(").append(ldapMapUserId).append("=");
      try {
        ldapFilterUserByName.append(LDAPClient.escapeSearchValue(userId));
      } catch (UnsupportedEncodingException e) {
        throw new VelnonexExternalException("getAllRolesForUser: ", e);
      }
      ldapFilterUserByName.append("))");

      // only retrieve the user-to-role attribute
      String[] memberAttr = { ldapMapUserToRoleAttr };
      // Only the user-to-role attribute is requested, which keeps each returned entry small.
      SearchControls searchMemberOfControls =
          new SearchControls(SearchControls.SUBTREE_SCOPE, 0, 0, memberAttr, false, false);

      NamingEnumeration<SearchResult> searchResults = ldapClient.search(prepareLdapSearchBase(ldapUserRoot),
        ldapFilterUserByName.toString(), searchMemberOfControls);
      if (searchResults != null) {
        while (searchResults.hasMoreElements()) {
          SearchResult sr = searchResults.next();
          Attributes attributes = sr.getAttributes();
          Attribute accNameAttr;
          if (ldapMapUserToRoleAttr != null) {
            accNameAttr = attributes.get(ldapMapUserToRoleAttr);
            if (accNameAttr != null) {
              NamingEnumeration<?> roleNameEnum = accNameAttr.getAll();
              if (roleNameEnum != null) {
                while (roleNameEnum.hasMoreElements()) {
                  // Each value is taken as a role DN and checked with searchSingle against the
                  // role filter. A DN that does not match the filter returns null and is skipped.
                  String roleDN = (String)roleNameEnum.next();
                  // resolve the role in LDAP to get proper name
                  SearchResult theRoleResult = ldapClient.searchSingle(roleDN, ldapRoleFilterAll, searchFullControls);
                  if (theRoleResult != null) {
                    Attributes roleAttributes = theRoleResult.getAttributes();
                    // The role id comes from mapLDAPRoleToProcessRole, which throws when the
                    // configured role-id attribute is missing on the role entry.
                    String roleName = mapLDAPRoleToProcessRole(roleAttributes);
                    roleList.add(roleName);
                  }
                }
              }

              // update cache of user's roles
              if (cachingPortalEntitiesEnabled) {

                synchronized (cacheSynchMember) {
                  // Roles are stored as keys mapped to true; isUserInRole reads them with
                  // containsKey.
                  HashMap<String, Boolean> theRoles = new HashMap<>();
                  for (String role : roleList) {
                    theRoles.put(role, true);
                  }
                  if (cacheAllRolesForUser == null) {
                    cacheAllRolesForUser = new HashMap<>();
                  }
                  cacheAllRolesForUser.put(userId, theRoles);
                }
              }
              // only the first matching entry is evaluated
              return roleList;
            } else {
              // The first matching user entry that lacks the user-to-role attribute aborts with
              // MandatoryField instead of returning an empty list.
              throw new LdapExternalException(LdapErrorCode.MandatoryField,
                  "getAllRolesForUser: Attributes invalid. Cannot find attribute " + ldapMapUserToRoleAttr, ServerConfiguration.ProcessUserLDAPAttrMapUserToRole
                      .getName(), attributes.toString());
            }
          }
        }
      }
      // Reached when no user entry matched, when the search returned null, or when no user-to-role
      // attribute is configured. The empty list is not cached.
      return roleList;
    } catch (NamingException e) {
      throw new LdapExternalException(LdapErrorCode.NamingException, "getAllRolesForUser:", e);
    }
  }

  /* (non-Javadoc)
   * @see com.velnonex.ibis.external.systems.ProcessUserSystemInterface#getProcessUserRole(org.restlet.Request, java.lang.String)
   */
  @Override
  public List<String> getProcessUserRole(Request request, String portalUserIdName) throws VelnonexExternalException {
    // The request is not used; only the user name decides the roles.
    return getAllRolesForUser(portalUserIdName);
  }

  /**
   * Works in the opposite direction to getAllUsersForRole and bypasses all caches. It finds role
   * entries by role id, reads their member DNs, and resolves each DN to a user through
   * searchSingle with the user filter. It returns null, not an empty list, as soon as a matching
   * role entry has no member attribute.
   */
  public List<User> getAllUsersForRoleUsingRoleMemberAttr(String roleName) throws VelnonexExternalException {
    List<User> theUsers = new ArrayList<>();
    try {
      StringBuilder ldapFilterRoleByName = new StringBuilder();
      ldapFilterRoleByName.append("(&(").append(ldapRoleFilterAll);
      ldapFilterRoleByName.append(")");
      ldapFilterRoleByName.append("(").append(ldapMapRoleId).append("=");
      try {
        ldapFilterRoleByName.append(LDAPClient.escapeSearchValue(roleName));
      } catch (UnsupportedEncodingException e) {
        throw new VelnonexExternalException("getAllUsersForRole: " + roleName, e);
      }
      ldapFilterRoleByName.append("))");

      NamingEnumeration<SearchResult> searchResults =
          ldapClient.search(prepareLdapSearchBase(ldapRoleRoot), ldapFilterRoleByName.toString(), searchFullControls);
      if (searchResults != null) {
        while (searchResults.hasMoreElements()) {
          SearchResult sr = searchResults.next();
          Attributes attributes = sr.getAttributes();
          Attribute theMembers = attributes.get(ldapMapRoleMember);
          if (theMembers == null) {
            return null;
          }
          NamingEnumeration<?> ne = theMembers.getAll();
          if (ne != null) {
            while (ne.hasMoreElements()) {
              String nextUserDN = (String)ne.nextElement();
              if (nextUserDN != null) {
                // Member DNs that do not match the user filter come back as null and are skipped.
                // A member whose mapping fails aborts the whole call.
                SearchResult theUserResult = ldapClient.searchSingle(nextUserDN, ldapUserFilterAll, searchFullControls);
                if (theUserResult != null) {
                  Attributes userAttributes = theUserResult.getAttributes();
                  User user = mapLDAPUserToProcessUser(userAttributes);
                  theUsers.add(user);
                }
              }
            }
          }
        }
      }
      return theUsers;
    } catch (DatatypeConfigurationException e) {
      throw new LdapExternalException(LdapErrorCode.DatatypeFactoryInstance, "getAllUsersForRole: ", e);
    } catch (NamingException e) {
      throw new LdapExternalException(LdapErrorCode.NamingException, "getAllUsersForRole:", e);
    }
  }

  /* (non-Javadoc)
   * @see com.velnonex.ibis.external.systems.ProcessUserSystemInterface#getAllUsersForRole(java.lang.String)
   */
  @Override
  public List<User> getAllUsersForRole(String roleName) throws VelnonexExternalException {
    // Finds users whose user-to-role attribute holds the DN of the named role, caching the list
    // per role name.
    Tracer.debug("getAllUsersForRole()");

    // check if entity cache should be within its timeout period
    if (cachingPortalEntitiesEnabled) {
      synchronized (cacheSynchMember) {
        if (cachesTimeoutExceeded()) {
          resetEntityCache();
        } else {
          if (cacheAllUsersForRole != null) {
            if (cacheAllUsersForRole.containsKey(roleName)) {
              // return cache contents
              return cacheAllUsersForRole.get(roleName);
            }
          }
        }
      }
    }

    List<User> theUsers = new ArrayList<>();
    try {
      // Builds "(&(<user filter>)(<user-to-role attr>=<role-id attr>=<escaped role>,<role
      // root>))". Example: "memberOf", "cn", role "admins" and root "ou=roles,dc=corp" give
      // "(&(objectClass=person)(memberOf=cn=admins,ou=roles,dc=corp))". Only role entries placed
      // directly under the role root produce a matching DN.
      StringBuilder ldapFilterUserMemberOf = new StringBuilder();
      ldapFilterUserMemberOf.append("(&(").append(ldapUserFilterAll);
      ldapFilterUserMemberOf.append(")");
      ldapFilterUserMemberOf.append("(").append(ldapMapUserToRoleAttr).append("=");
      ldapFilterUserMemberOf.append(ldapMapRoleId).append("=");
      try {
        ldapFilterUserMemberOf.append(LDAPClient.escapeSearchValue(roleName));
      } catch (UnsupportedEncodingException e) {
        throw new VelnonexExternalException("getAllUsersForRole: " + roleName, e);
      }
      ldapFilterUserMemberOf.append(",");
      ldapFilterUserMemberOf.append(prepareLdapSearchBase(ldapRoleRoot));
      ldapFilterUserMemberOf.append("))");

      NamingEnumeration<SearchResult> searchResults = ldapClient.search(prepareLdapSearchBase(ldapUserRoot),
        ldapFilterUserMemberOf.toString(), searchFullControls);
      if (searchResults != null) {
        while (searchResults.hasMoreElements()) {
          SearchResult sr = searchResults.next();
          Attributes attributes = sr.getAttributes();
          // Any user whose mapping fails, for example a missing mandatory attribute, aborts the
          // whole listing.
          User user = mapLDAPUserToProcessUser(attributes);
          theUsers.add(user);
        }

        // update entity cache
        if (cachingPortalEntitiesEnabled) {
          synchronized (cacheSynchMember) {
            if (cacheAllUsersForRole == null) {
              cacheAllUsersForRole = new HashMap<>();
            }
            // The cache gets the same list object that is returned to the caller.
            cacheAllUsersForRole.put(roleName, theUsers);
          }
        }
      }
      return theUsers;
    } catch (DatatypeConfigurationException e) {
      throw new LdapExternalException(LdapErrorCode.DatatypeFactoryInstance, "getAllUsersForRole: ", e);
    } catch (NamingException e) {
      throw new LdapExternalException(LdapErrorCode.NamingException, "getAllUsersForRole:", e);
    }
  }

  /* (non-Javadoc)
   * @see com.velnonex.ibis.external.systems.ProcessUserSystemInterface#isUserInRole(java.lang.String, java.lang.String)
   */
  @Override
  public boolean isUserInRole(String userId, String roleId) throws VelnonexExternalException {
    // Passes a null portal instance; the three-argument form does not use it.
    return isUserInRole(null, userId, roleId);
  }

  /* (non-Javadoc)
   * @see com.velnonex.ibis.external.systems.ProcessUserSystemInterface#isUserInRole(java.lang.String, java.lang.String, java.lang.String)
   */
  @Override
  public boolean isUserInRole(String portalInstance, String userId, String roleId) throws VelnonexExternalException {
    Tracer.debug("isUserInRole()");
    try {
      if (cachingPortalEntitiesEnabled) {
        synchronized (cacheSynchMember) {
          if (cachesTimeoutExceeded()) {
            resetEntityCache();
          } else {
            // Answers from the cache only when getAllRolesForUser has cached this user's roles.
            // Then a role that is not cached means false, with no LDAP query.
            if (cacheAllRolesForUser != null) {
              if (cacheAllRolesForUser.containsKey(userId)) {
                // look into "memberOf" cache set
                HashMap<String, Boolean> theRoles = cacheAllRolesForUser.get(userId);
                return theRoles.containsKey(roleId);
              }
            }
          }
        }
      }

      // default algorithm accessing a specific role and looking for user as sub-element
      StringBuilder ldapSpecificRoleRoot = new StringBuilder();
      try {
        // The search base is the DN of the role itself, "<role-id attr>=<escaped role>,<role
        // root>", for example "cn=admins,ou=roles,dc=corp".
        ldapSpecificRoleRoot.append(ldapMapRoleId).append("=").append(LDAPClient.escapeSearchValue(roleId)).append(",");
        ldapSpecificRoleRoot.append(prepareLdapSearchBase(ldapRoleRoot));
      } catch (UnsupportedEncodingException e) {
        throw new VelnonexExternalException("isUserInRole: " + roleId, e);
      }
      StringBuilder ldapMemberFilter = new StringBuilder();
      try {
        // The filter matches the role's member attribute against the user DN "<id attr>=<escaped
        // user>,<user root>", for example "(member=uid=u1,ou=users,dc=corp)". Membership is
        // recognised only for users whose entry DN has exactly this form.
        ldapMemberFilter.append("(").append(ldapMapRoleMember).append("=");
        ldapMemberFilter.append(ldapMapUserId).append("=").append(LDAPClient.escapeSearchValue(userId));
        ldapMemberFilter.append(",").append(prepareLdapSearchBase(ldapUserRoot));
        ldapMemberFilter.append(")");
      } catch (UnsupportedEncodingException e) {
        throw new VelnonexExternalException("isUserInRole: " + roleId, e);
      }
      NamingEnumeration<SearchResult> searchResults =
          ldapClient.search(ldapSpecificRoleRoot.toString(), ldapMemberFilter.toString(), searchFullControls);
      // Any single result counts as membership; only the first element is checked.
      if (searchResults != null && searchResults.hasMoreElements()) {
        if (cachingPortalEntitiesEnabled) {
          synchronized (cacheSynchMember) {
            // add to cache that user has retrieved role, if roles of this user are cached
            HashMap<String, Boolean> theRoles = cacheAllRolesForUser != null ? cacheAllRolesForUser.get(userId) : null;
            if (theRoles != null) {
              theRoles.put(roleId, true);
            }
            return true;
          }
        } else {
          return true;
        }
      } else {
        // Negative results are not cached, so each miss repeats the LDAP search.
        return false;
      }
    } catch (NamingException e) {
      // Only the naming exception's message and remaining name go into the new exception.
      throw new VelnonexExternalException("isUserInRole:"+e.getMessage()+"/"+e.getRemainingName());
    }
  }

  /* (non-Javadoc)
   * @see com.velnonex.ibis.external.systems.ProcessUserSystemInterface#createRoleIfNotExisting(java.lang.String, java.lang.String)
   */
  @Override
  public String createRoleIfNotExisting(String portalRoleName, String description) throws VelnonexExternalException {
    //Not implemented!
    return null;
  }

  /* (non-Javadoc)
   * @see com.velnonex.ibis.external.systems.ProcessUserSystemInterface#assignRoleToUsers(java.lang.String, java.util.List)
   */
  @Override
  public void assignRoleToUsers(String portalRoleName, List<String> portalUserNames) throws VelnonexExternalException {
    //Not implemented!
  }

  /**
   * Returns null, so callers get no capabilities object.
   */
  @Override
  public com.velnonex.ibis.external.systems.processUserCapabilities.ProcessUserSystemCapabilities getProcessUserSystemCapabilities()
  throws VelnonexExternalException {
    //Not implemented!
    return null;
  }

  /**
   * All four user-group operations throw, since this class maps only users and roles.
   */
  @Override
  public List<UserGroup> getAllUserGroups() throws VelnonexExternalException {
    throw new VelnonexExternalException("getAllUserGroups:Not available for LDAP Process Users");
  }

  @Override
  public List<String> getAllRolesForUserGroup(String userGroupID) throws VelnonexExternalException {
    throw new VelnonexExternalException("getAllRolesForUserGroup:Not available for LDAP Process Users");
  }

  @Override
  public List<UserGroup> getAllUserGroupsForUser(String userID) throws VelnonexExternalException {
    throw new VelnonexExternalException("getAllUserGroupsForUser:Not available for LDAP Process Users");
  }

  @Override
  public List<User> getAllUsersForUserGroup(String userGroupID) throws VelnonexExternalException {
    throw new VelnonexExternalException("getAllUsersForUserGroup:Not available for LDAP Process Users");
  }

  @Override
  public void setTenant(String tenantIdentifier) {
    // Affects every later search base and the tenant check on the static user-search cache.
    this.tenantIdentifier = tenantIdentifier;
  }

  @Override
  public int getMajorVersion() {
    // Together with getMinorVersion this reports version 1.0.
    return 1;
  }

  @Override
  public int getMinorVersion() {
    return 0;
  }

  /**
   * The utilities object is ignored.
   */
  @Override
  public void setExternalSystemUtils(ExternalSystemUtils utils) {

  }

  @Override
  public boolean hasEntityCaching() {
    // Reports caching support even when the ecActive setting turned caching off.
    return true;
  }

  @Override
  public void setEntityCachingTimeout(int timeoutSecs) {
    // Seconds become milliseconds: 300 gives 300000. Values above 2147483 seconds overflow the int
    // multiplication and wrap around.
    cacheIntervalMsecs = timeoutSecs * 1000;
  }

  @Override
  public int getEntityCachingTimeout() {
    // Returns the stored millisecond value, so after setting 300 this returns 300000.
    return cacheIntervalMsecs;
  }

  /**
   * Does nothing while caching is disabled. Otherwise it clears the static user-search result,
   * then the inherited caches through resetAllCaches.
   */
  @Override
  public void resetEntityCache() {
    // reset direct cache, then all inherited caches
    if (cachingPortalEntitiesEnabled) {
      synchronized (cacheSynchMember) {
        s_userSearchResult = null;
      }
      resetAllCaches();
    }
  }

  @Override
  public void applyProcessUserServerConfigurationTree(ServerProcessUserTreeNode tree,
      final MapProperty map, List<IBISProperty> props) {

    // Every server-connection setting goes into the same localized category, so the admin UI
    // groups them together.
    tree
        .applyMapSetting(map, props, ServerConfiguration.LDAPProcessUserServerUrl)
        .setCategory(BasePanel.getLangString("ServerConfigurationNodeProcessUserServer"));

    tree
        .applyMapSetting(map, props, ServerConfiguration.LDAPProcessUserServerLogin)
        .setCategory(BasePanel.getLangString("ServerConfigurationNodeProcessUserServer"));

    tree
        .applyMapSetting(map, props, ServerConfiguration.LDAPProcessUserServerPwd)
        .setCategory(BasePanel.getLangString("ServerConfigurationNodeProcessUserServer"));

    tree
        .applyMapSetting(map, props, ServerConfiguration.ProcessUserLDAPCacheEnabled)
        .setCategory(BasePanel.getLangString("ServerConfigurationNodeProcessUserServer"));

    // timeout and cache reset are only shown if caching is enabled
    if (isCachingPortalEntitiesEnabled()) {
      tree
          .applyMapSetting(map, props, ServerConfiguration.ProcessUserLDAPCacheTimeout)
          .setCategory(BasePanel.getLangString("ServerConfigurationNodeProcessUserServer"));

      ServerProcessUserTreeNode.PortalEntityCacheResetActionProperty portalEntityCacheResetActionProperty =
          new ServerProcessUserTreeNode.PortalEntityCacheResetActionProperty();
      portalEntityCacheResetActionProperty.setCategory(BasePanel.getLangString("ServerConfigurationNodeProcessUserServer"));
      props.add(portalEntityCacheResetActionProperty);
    }

    // The button saves the current settings, then asks the server for a connection test on a
    // SwingWorker thread, so the UI stays responsive.
    ActionProperty testConnection = new ActionProperty("testldap", "ProcessUserLDAPTestConnection",
        "ProcessUserLDAPTestConnectionDesc") {

      @Override
      public void actionPerformed() {
        new SwingWorker(false) {

          @Override
          public Object construct() {

            // Saved first, so the server tests the values currently entered rather than older
            // stored ones.
            tree.saveProperties();

            I_IBISClientInterface client = IBISClient.getInstanceIgnoreConnectionErrors();

            if (client != null) {

              Object object = null;

              try {
                // The returned object is only passed back from construct. On success the LDAP test
                // dialog opens.
                object =
                    client.getObject(CurrentUser.getName(), "", "ProcessUserTestConnection");
                new ShowLDAPTestDialogAction().perform(null);
              } catch (VelnonexException ex) {
                Tracer.error("ProcessUserTestConnection error: ", ex);

                String[] params = ex.getParams();

                // Errors whose parameters contain "errorIsShown" have already been shown to the
                // user, so a second error dialog is skipped.
                if (params != null && Arrays.toString(params).contains("errorIsShown")) {
                  return null;
                }

                IBISMessage.getInstance().showError(ex);
                return null;
              }

              return object;
            }
            // Without a client connection the action ends silently with no error dialog.
            return null;
          }

        }.start();
      }
    };
    testConnection.setCategory(BasePanel.getLangString("ServerConfigurationNodeProcessUserServer"));
    props.add(testConnection);

    // This node exists only to create the inner-class ProcessRolesActionProperty, which needs an
    // enclosing instance.
    ServerProcessUserTreeNode newtreeNode = new ServerProcessUserTreeNode();
    ServerProcessUserTreeNode.ProcessRolesActionProperty actionProp =
        newtreeNode.new ProcessRolesActionProperty();

    actionProp.setCategory(BasePanel.getLangString("ServerConfigurationNodeProcessUserServer"));
    props.add(actionProp);


    // The remaining settings are grouped as user query, user mapping, role query and role mapping,
    // in that order.
    tree.applyMapSetting(map, props, ServerConfiguration.ProcessUserLDAPUserRoot).
    setCategory(BasePanel.getLangString("ServerConfigurationProcessUserLDAPUserQuery"));

    tree.applyMapSetting(map, props, ServerConfiguration.ProcessUserLDAPUserFilter).
    setCategory(BasePanel.getLangString("ServerConfigurationProcessUserLDAPUserQuery"));

    tree.applyMapSetting(map, props, ServerConfiguration.ProcessUserLDAPUserRecursiveLogin).
    setCategory(BasePanel.getLangString("ServerConfigurationProcessUserLDAPUserQuery"));

    tree.applyMapSetting(map, props, ServerConfiguration.ProcessUserLDAPAttrMapUserID).
    setCategory(BasePanel.getLangString("ServerConfigurationProcessUserLDAPUserMapping"));

    tree.applyMapSetting(map, props, ServerConfiguration.ProcessUserLDAPAttrMapUserEmail).
    setCategory(BasePanel.getLangString("ServerConfigurationProcessUserLDAPUserMapping"));

    tree.applyMapSetting(map, props, ServerConfiguration.ProcessUserLDAPAttrMapUserFirstName).
    setCategory(BasePanel.getLangString("ServerConfigurationProcessUserLDAPUserMapping"));

    tree.applyMapSetting(map, props, ServerConfiguration.ProcessUserLDAPAttrMapUserMiddleName).
    setCategory(BasePanel.getLangString("ServerConfigurationProcessUserLDAPUserMapping"));

    tree.applyMapSetting(map, props, ServerConfiguration.ProcessUserLDAPAttrMapUserLastName).
    setCategory(BasePanel.getLangString("ServerConfigurationProcessUserLDAPUserMapping"));

    tree.applyMapSetting(map, props, ServerConfiguration.ProcessUserLDAPAttrMapUserTitle).
    setCategory(BasePanel.getLangString("ServerConfigurationProcessUserLDAPUserMapping"));

    tree.applyMapSetting(map, props, ServerConfiguration.ProcessUserLDAPAttrMapUserActive).
    setCategory(BasePanel.getLangString("ServerConfigurationProcessUserLDAPUserMapping"));

    tree.applyMapSetting(map, props, ServerConfiguration.ProcessUserLDAPAttrMapUserSex).
    setCategory(BasePanel.getLangString("ServerConfigurationProcessUserLDAPUserMapping"));

    tree.applyMapSetting(map, props, ServerConfiguration.ProcessUserLDAPAttrMapUserSexMale).
    setCategory(BasePanel.getLangString("ServerConfigurationProcessUserLDAPUserMapping"));

    tree.applyMapSetting(map, props, ServerConfiguration.ProcessUserLDAPAttrMapUserSexFemale).
    setCategory(BasePanel.getLangString("ServerConfigurationProcessUserLDAPUserMapping"));

    tree.applyMapSetting(map, props, ServerConfiguration.ProcessUserLDAPAttrMapUserBirthDay).
    setCategory(BasePanel.getLangString("ServerConfigurationProcessUserLDAPUserMapping"));

    tree.applyMapSetting(map, props, ServerConfiguration.ProcessUserLDAPRoleRoot).
    setCategory(BasePanel.getLangString("ServerConfigurationProcessUserLDAPRoleQuery"));

    tree.applyMapSetting(map, props, ServerConfiguration.ProcessUserLDAPRoleFilter).
    setCategory(BasePanel.getLangString("ServerConfigurationProcessUserLDAPRoleQuery"));

    tree.applyMapSetting(map, props, ServerConfiguration.ProcessUserLDAPAttrMapRoleID).
    setCategory(BasePanel.getLangString("ServerConfigurationProcessUserLDAPRoleMapping"));

    tree.applyMapSetting(map, props, ServerConfiguration.ProcessUserLDAPAttrMapRoleMember).
    setCategory(BasePanel.getLangString("ServerConfigurationProcessUserLDAPRoleMapping"));

    tree.applyMapSetting(map, props, ServerConfiguration.ProcessUserLDAPAttrMapUserToRole).
    setCategory(BasePanel.getLangString("ServerConfigurationProcessUserLDAPRoleMapping"));
  }

  /**
   * Holds the result of a full user listing in two maps keyed by user id: id to User, and id to
   * entry DN. addRow writes both maps, so they always share the same keys, and contains reads the
   * DN map for that reason.
   */
  private class UserSearchResult {
    private HashMap<String, User> userMap = new HashMap<>();
    private HashMap<String, String> cnMap = new HashMap<>();

    public List<User> getUserList() {
      // Returns a new list on each call, in HashMap order.
      return new ArrayList<>(this.userMap.values());
    }

    public void addRow(User theUser, String cn) {
      // A second row with the same id would overwrite the first; getUserListInternal checks
      // contains first and throws instead.
      this.userMap.put(theUser.getId(), theUser);
      this.cnMap.put(theUser.getId(), cn);
    }

    public HashMap<String, String> getCnMap() {
      // Returns the live map; recursive login reads a user's DN from it by id.
      return this.cnMap;
    }

    public boolean contains(User theUser) {
      return this.cnMap.containsKey(theUser.getId());
    }

    public User getUser(User user) {
      return this.userMap.get(user.getId());
    }
  }
}
