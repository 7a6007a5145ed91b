/*
 * Reads and writes login profiles kept in logins.xml under the system user configuration
 * directory, converting between the ListProperty children of the Logins list and LoginEntry
 * objects. The handler for that file is created first, and the instance then indexes each
 * profile's legacy password, trust store password and key store password properties by profile Id.
 * asListProperty later re-attaches these captured properties beside the GCM values when a profile
 * is written back. The setters change properties on the file handler, and save() asks it to write
 * the file. updateEntries combines these steps to refresh the SavingPasswordPossible flag for one
 * server URL.
 */
package com.velnonex.ibis.configuration.login;

import com.velnonex.ibis.configuration.utils.ConnectionData;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.SystemUserOptions;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.FileProperty;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.IntegerProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.PasswordProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Handler class for the login-profiles
 *
 */
public class LoginProfilesHandler {

  /**
   * Handler for logins.xml
   */
  private final IBISPropertyHandler loginProfiles = new IBISPropertyHandler(WorkSpace.getSystemUserConfDirectory() + File.separator + "logins.xml");

  private static final Logger LOGGER = LoggerFactory.getLogger(LoginProfilesHandler.class);

  private static final String PASSWORD_PROPERTY = "Password";

  /**
   * Instance initializers run in declaration order, so these maps see the loginProfiles handler
   * that was already created above them; moving them above that field would leave it null. The
   * maps are filled once per instance, so later changes to the file are not reflected in them.
   */
  private final Map<Integer,PasswordProperty> passwordPropertiesMap = getPasswordProperties(PASSWORD_PROPERTY);
  private final Map<Integer,PasswordProperty> trustStorePasswordPropertiesMap = getPasswordProperties(SSL_TRUST_STORE_PASSWORD);
  private final Map<Integer,PasswordProperty> keyStorePasswordPropertiesMap = getPasswordProperties(SSL_KEY_STORE_PASSWORD);

  /**
   * Maps each profile's Id to its property named passwordType. Children that are not a
   * ListProperty, or that lack that property, are skipped. A profile without an Id is keyed -1,
   * and a later profile with the same Id replaces the earlier one. The result is an empty map when
   * the Logins list is absent.
   */
  Map<Integer, PasswordProperty> getPasswordProperties(String passwordType) {
    Map<Integer, PasswordProperty> passwordPropertyHashMap = new HashMap<>();
    ListProperty loginProperties = (ListProperty) loginProfiles.get(LOGINS);

    if (null != loginProperties) {
      IBISProperty[] loginProps = loginProperties.getPropertyArray();
      for(IBISProperty loginProp:loginProps) {
        if(loginProp instanceof ListProperty) {
          ListProperty loginEntry = (ListProperty) loginProp;
          int id = loginEntry.getIntPropertyValue("Id", -1);
          PasswordProperty passwordProperty = (PasswordProperty) loginEntry.getProperty(passwordType);
          if (null != passwordProperty) {
            passwordPropertyHashMap.put(id, passwordProperty);
          }
        }
      }
    }
    return passwordPropertyHashMap;
  }

  /** Key: Width of the Login-Dialog */
  private static final String DIALOG_WIDTH = "DialogWidth";
  /** Key: Height of the Login-Dialog */
  private static final String DIALOG_HEIGHT = "DialogHeight";
  /**
   * Key: divider location between the list of Login-Profiles and Connection
   * Details
   */
  private static final String DIVIDER_LOCATION = "DividerLocation";
  /** Key: The last used Login-Profile ID */
  private static final String LAST_USED_LOGIN_ID = "LastUsedLoginId";
  /** Key: All Login-Profiles */
  private static final String LOGINS = "Logins";
  /** Key: Name of the Login-Profile */
  private static final String NAME = "Name";
  /** Key: Comment of the Login-Profile */
  private static final String COMMENT = "Comment";
  /** Key: User name of the Login-Profile */
  private static final String USER_NAME = "UserName";
  /** Key: Password of the Login-Profile */
  private static final String PASSWORD_GCM = "PasswordGCM";
  /** Key: The iBIS Connect server URL of the Login-Profile */
  private static final String SERVER_URL = "ServerURL";
  /** Key: The user group of the Login-Profile */
  private static final String USER_GROUP = "UserGroup";
  /** Key: Should save password of the Login-Profile */
  private static final String SAVE_PASSWORD = "SavePassword";
  /** Key: Is the toolset allowed to save the password of the Login-Profile */
  private static final String SAVING_PASSWORD_POSSIBLE = "SavingPasswordPossible";
  /** Key: Server authentication of the Login-Profile */
  private static final String SERVER_AUTHENTICATION = "SSLServerAuth";

  /** Key: Trust store file for the server authentication */
  private static final String SERVER_AUTHENTICATION_TRUST_STORE_FILE = "SSLTrustStoreFile";
  /** Key: Trust store password for the server authentication */
  private static final String SERVER_AUTHENTICATION_TRUST_STORE_PASSWORD_GCM = "SSLTrustStorePasswordGCM";
  /** Key: Trust store password for the server authentication */
  private static final String SSL_TRUST_STORE_PASSWORD = "SSLTrustStorePassword";
  /** Key: Client authentication of the Login-Profile */
  private static final String CLIENT_AUTHENTICATION = "SSLClientAuth";

  /** Key: Key store file for the client authentication */
  private static final String CLIENT_AUTHENTICATION_KEY_STORE_FILE = "SSLKeyStoreFile";
  /** Key: Key store password for the client authentication */
  private static final String CLIENT_AUTHENTICATION_KEY_STORE_PASSWORD_GCM = "SSLKeyStorePasswordGCM";
  /** Key: Key store password for the client authentication */
  private static final String SSL_KEY_STORE_PASSWORD = "SSLKeyStorePassword";
  /** Key: Whether to verify the hostname in SSL */
  private static final String HOSTNAME_VERIFICATION = "SSLHostnameVerification";

  /**
   * Constructor
   */
  LoginProfilesHandler() {
  }

  void setDialogWidth(int width) {
    loginProfiles.setProperty(DIALOG_WIDTH, width);
  }

  void setDialogHeight(int height) {
    loginProfiles.setProperty(DIALOG_HEIGHT, height);
  }

  int getDividerLocation() {
    // 140 is returned when no divider location is stored.
    return loginProfiles.getIntProperty(DIVIDER_LOCATION, 140);
  }

  void setDividerLocation(int dividerLocation) {
    loginProfiles.setProperty(DIVIDER_LOCATION, dividerLocation);
  }

  int getLastUserLoginId() {
    // -1 is returned when no Id is stored; profiles without an Id are also read as -1 by
    // fromListProperty.
    return loginProfiles.getIntProperty(LAST_USED_LOGIN_ID, -1);
  }

  void setLastUserLoginId(int id) {
    loginProfiles.setProperty(LAST_USED_LOGIN_ID, id);
  }

  void clear() {
    loginProfiles.clear();
  }

  void save() {
    loginProfiles.save();
  }

  boolean hasLoginEntries(){
    // True only when the Logins list exists and is not empty. Note that getLoginEntries
    // additionally skips any children that are not a ListProperty.
    ListProperty loginProperties = (ListProperty) loginProfiles.get(LOGINS);

    return null != loginProperties && !loginProperties.isEmpty();
  }

  /**
   * Builds a new LoginEntry for each ListProperty child, in stored order, and returns an empty
   * list when Logins is absent. Edits to the returned entries are not stored until they are passed
   * to setLoginEntries.
   */
  List<LoginEntry> getLoginEntries() {
    List<LoginEntry> result = new ArrayList<>();
    ListProperty loginProperties = (ListProperty) loginProfiles.get(LOGINS);

    if (null != loginProperties) {
      IBISProperty[] loginProps = loginProperties.getPropertyArray();
      for(IBISProperty loginProp:loginProps) {
        if(loginProp instanceof ListProperty) {
          ListProperty listProperty = (ListProperty) loginProp;
          LoginEntry newLoginEntry = fromListProperty(listProperty);
          result.add(newLoginEntry);
        }
      }
    }
    return result;
  }

  void setLoginEntries(List<LoginEntry> loginEntries) {

    // A null or empty list leaves the stored Logins property as it was, so this method never
    // writes an empty Logins list.
    if (null != loginEntries && !loginEntries.isEmpty()) {
      // A new Logins list is built from scratch in the order of loginEntries and is then passed to
      // setProperty.
      ListProperty loginProperties = new ListProperty(LOGINS);
      for(LoginEntry loginEntry:loginEntries) {
        loginProperties.addProperty(asListProperty(loginEntry));
      }

      loginProfiles.setProperty(loginProperties);
    }

  }

  /**
   * Prefers the GCM-keyed value and falls back to the legacy key only when the GCM value is unset.
   * For example, an empty PasswordGCM with Password set returns the Password value. Any
   * RuntimeException while reading is logged as a decryption failure and yields "", so one bad
   * profile does not stop the other entries from loading.
   */
  private String extractPasswordValue(ListProperty listProperty, String passwordTypeGCM, String passwordType){
    try{
      String cipheredPassword = listProperty.getStringPropertyValue(passwordTypeGCM, "");
      return StringUtil.isSet(cipheredPassword) ? cipheredPassword : listProperty.getStringPropertyValue(passwordType, "");
    } catch (RuntimeException ex) {
      LOGGER.warn("Decryption of password from logins.xml failed: {}", ex.getMessage());
      return "";
    }
  }

  /**
   * Missing values fall back to defaults: empty strings, server and client authentication off,
   * hostname verification on, and both password flags true.
   */
  private LoginEntry fromListProperty(ListProperty listProperty) {
    /* Connection details */
    ConnectionData connectionData = new ConnectionData();
    connectionData.setUserName(listProperty.getStringPropertyValue(USER_NAME, ""));
    connectionData.setPassword(extractPasswordValue(listProperty, PASSWORD_GCM, PASSWORD_PROPERTY));
    connectionData.setServerURL(listProperty.getStringPropertyValue(SERVER_URL, ""));
    connectionData.setServerAuth(listProperty.getBooleanPropertyValue(SERVER_AUTHENTICATION, false));
    String truststoreFile = listProperty.getStringPropertyValue(SERVER_AUTHENTICATION_TRUST_STORE_FILE, "");
    // A store file is only set when its path is non-empty; otherwise ConnectionData keeps its own
    // value. The matching store password is read in either case.
    if (!"".equals(truststoreFile)) {
      connectionData.setServerTrustStoreFile(new File(truststoreFile));
    }
    connectionData.setClientAuth(listProperty.getBooleanPropertyValue(CLIENT_AUTHENTICATION, false));
    String keystoreFile = listProperty.getStringPropertyValue(CLIENT_AUTHENTICATION_KEY_STORE_FILE, "");
    if (!"".equals(keystoreFile)) {
      connectionData.setClientKeyStoreFile(new File(keystoreFile));
    }
    connectionData.setClientKeyStorePassword(extractPasswordValue(listProperty,CLIENT_AUTHENTICATION_KEY_STORE_PASSWORD_GCM,SSL_KEY_STORE_PASSWORD));
    connectionData.setServerTrustStorePassword(extractPasswordValue(listProperty,SERVER_AUTHENTICATION_TRUST_STORE_PASSWORD_GCM,SSL_TRUST_STORE_PASSWORD));

    connectionData.setUserGroup(listProperty.getStringPropertyValue(USER_GROUP, ""));
    connectionData.setEnableHostnameVerification(listProperty.getBooleanPropertyValue(HOSTNAME_VERIFICATION, true));

    /* Additional profile details */
    boolean savePassword = listProperty.getBooleanPropertyValue(SAVE_PASSWORD, true);
    boolean savingPasswordPossible = listProperty.getBooleanPropertyValue(SAVING_PASSWORD_POSSIBLE, true);

    String name = listProperty.getStringPropertyValue(NAME, "");
    String comment = listProperty.getStringPropertyValue(COMMENT, "");

    // The Id is read under the literal key "Id", the same key used by getPasswordProperties and
    // asListProperty; it is -1 when absent.
    int id = listProperty.getIntPropertyValue("Id", -1);

    LoginData loginData = new LoginData();
    loginData.setId(id);
    loginData.setName(name);
    loginData.setComment(comment);
    loginData.setSavePassword(savePassword);
    loginData.setSavingPasswordPossible(savingPasswordPossible);
    // The language is not stored per profile; it is taken from the current workspace option each
    // time the entries are read.
    loginData.setLanguage(WorkSpace.getStringProperty(SystemUserOptions.Language));
    return new LoginEntry(loginData,connectionData);
  }

  private ListProperty asListProperty(LoginEntry loginEntry) {
    // Uses the same keys that fromListProperty reads, except the language, which is never written.
    ListProperty loginProperty = new ListProperty("Login");

    /* meta data */
    loginProperty.addProperty(new IntegerProperty("Id", loginEntry.getId()));
    loginProperty.addProperty(new StringProperty(NAME, loginEntry.getConnectionName()));
    loginProperty.addProperty(new StringProperty(COMMENT, loginEntry.getConnectionComment()));

    loginProperty.addProperty(new StringProperty(USER_NAME, loginEntry.getConnectionData().getUserName()));
    // The login password is written only when the user chose to save it and saving is possible.
    // Otherwise neither password key is written, and a later read yields an empty password.
    if (loginEntry.isSavePassword() && loginEntry.isSavingPasswordPossible()) {
      // The legacy property captured at construction is carried over by profile Id alongside a
      // non-empty GCM value. An entry with a new Id has none.
      PasswordProperty passwordProperty = this.passwordPropertiesMap.get(loginEntry.getId());
      // The reattached legacy property is the object captured at construction, so it holds the old
      // stored value, not the current password. For example, profile Id 4 with a stored Password
      // and current password "x" gets both the old Password property and PasswordGCM "x". With an
      // empty current password, only PasswordGCM is written.
      if (null != passwordProperty && StringUtil.isSet(loginEntry.getConnectionData().getPassword())) {
        loginProperty.addProperty(passwordProperty);
      }
      loginProperty.addProperty(new PasswordProperty(PASSWORD_GCM, loginEntry.getConnectionData().getPassword()));
    }
    loginProperty.addProperty(new StringProperty(SERVER_URL, loginEntry.getConnectionData().getServerURL()));
    loginProperty.addProperty(new StringProperty(USER_GROUP, loginEntry.getConnectionData().getUserGroup()));

    // Both flags are always written, so they are kept even when no password is stored.
    loginProperty.addProperty(new BooleanProperty(SAVE_PASSWORD, loginEntry.isSavePassword()));
    loginProperty.addProperty(new BooleanProperty(SAVING_PASSWORD_POSSIBLE, loginEntry.isSavingPasswordPossible()));

    loginProperty.addProperty(new BooleanProperty(SERVER_AUTHENTICATION, loginEntry.getConnectionData().isServerAuth()));
    loginProperty
        .addProperty(new FileProperty(SERVER_AUTHENTICATION_TRUST_STORE_FILE, loginEntry.getConnectionData().getServerTrustStoreFile()));
    // The trust store and key store passwords are written regardless of the password-saving flags,
    // each legacy property only alongside a non-empty GCM value, as above.
    PasswordProperty trustStorePasswordProperty = this.trustStorePasswordPropertiesMap.get(loginEntry.getId());
    if (null != trustStorePasswordProperty && StringUtil.isSet(loginEntry.getConnectionData().getServerTrustStorePassword())) {
      loginProperty.addProperty(trustStorePasswordProperty);
    }
    loginProperty.addProperty(new PasswordProperty(SERVER_AUTHENTICATION_TRUST_STORE_PASSWORD_GCM, loginEntry.getConnectionData().getServerTrustStorePassword()));

    loginProperty.addProperty(new BooleanProperty(CLIENT_AUTHENTICATION, loginEntry.getConnectionData().isClientAuth()));
    loginProperty.addProperty(new FileProperty(CLIENT_AUTHENTICATION_KEY_STORE_FILE, loginEntry.getConnectionData()
        .getClientKeyStoreFile()));
    PasswordProperty keyStorePasswordProperty = this.keyStorePasswordPropertiesMap.get(loginEntry.getId());
    if(null != keyStorePasswordProperty && StringUtil.isSet(loginEntry.getConnectionData().getClientKeyStorePassword())) {
      loginProperty.addProperty(keyStorePasswordProperty);
    }
    loginProperty.addProperty(new PasswordProperty(CLIENT_AUTHENTICATION_KEY_STORE_PASSWORD_GCM, loginEntry.getConnectionData()
        .getClientKeyStorePassword()));
    loginProperty.addProperty(new BooleanProperty(HOSTNAME_VERIFICATION, loginEntry.getConnectionData()
        .isEnableHostnameVerification()));

    return loginProperty;
  }

  /**
   * Updates the SavingPasswordPossible property for all Login entries with the specified
   * Server url. If the new flag value is different to the current one, save the file.
   * @param serverURL The iBISConnect server URL
   * @param toolsetPasswordSavingPossible Whether toolset password saving is possible
   */
  public void updateEntries(String serverURL, boolean toolsetPasswordSavingPossible) {
    if(StringUtil.isSet(serverURL)) {
      // The entries are rebuilt from the handler's current Logins list rather than taken from a
      // caller.
      List<LoginEntry> loginEntries = getLoginEntries();
      boolean loginEntriesUpdated = false;
      for (LoginEntry loginEntry: loginEntries) {
        if(serverURL.equalsIgnoreCase(loginEntry.getConnectionData().getServerURL())) {
          if(loginEntry.isSavingPasswordPossible()!= toolsetPasswordSavingPossible) {
            loginEntry.setSavingPasswordPossible(toolsetPasswordSavingPossible);
            loginEntriesUpdated = true;
          }
        }
      }
      // The whole list is written back and saved only if at least one flag changed; otherwise no
      // save happens.
      if(loginEntriesUpdated){
        setLoginEntries(loginEntries);
        save();
      }
    }
  }

  /**
   * Each call creates a new handler with its own snapshot of the stored password properties.
   */
  public static LoginProfilesHandler createLoginProfilesHandler() {
    return new LoginProfilesHandler();
  }

}
