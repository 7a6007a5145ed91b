/*
 * Holds SSL connection settings as named child properties of a map property. The constructor
 * installs defaults for the client and server authentication flags, a key store password, a key
 * store and a trust store. The typed getters and setters read or write those children by name.
 * Static helpers convert between such a child map and SSLConnectionData or ConnectionData, so any
 * map passed to them must hold children of the expected types under the PROPERTY_ names.
 */
package com.velnonex.ibis.utils.property.type;

import com.velnonex.ibis.configuration.utils.ConnectionData;
import com.velnonex.ibis.configuration.utils.SSLConnectionData;

import java.security.KeyStore;
import java.util.Enumeration;
import java.util.Map;

/**
 * This is an IBISProperty sub-class for storing connection information used by
 * APIs which make use of SSL.
 */
@SuppressWarnings({ "serial" })
public class SSLStoreProperty extends MapProperty {
  // These are the names under which the child properties are stored, and the static helpers look
  // children up by the same keys.
  public static final String PROPERTY_CLIENT_AUTH = "ClientAuth";
  public static final String PROPERTY_KEY_STORE_PASSWORD = "KeyStorePassword";
  public static final String PROPERTY_KEY_STORE = "KeyStore";
  public static final String PROPERTY_SERVER_AUTH = "ServerAuth";
  public static final String PROPERTY_TRUST_STORE = "TrustStore";
  public static final String PROPERTY_TRUST_STORE_PASSWORD = "TrustStorePassword";

  public SSLStoreProperty() {
    this.setType(SSLStoreProperty.class);
    // Getters such as isClientAuth dereference their child directly, so they rely on these
    // defaults being present.
    setProperties(getDefaultProperties());
  }

  public SSLStoreProperty(String name, String displayName,
      String description) {
    this();

    setName(name);
    setDisplayName(displayName);
    setShortDescription(description);
  }

  private IBISProperty getIntern(String name) {
    return get(name);
  }

  public boolean isClientAuth() {
    return getIntern(PROPERTY_CLIENT_AUTH).booleanValue();
  }

  public void setClientAuth(boolean clientAuth) {
    getIntern(PROPERTY_CLIENT_AUTH).setValue(clientAuth);
  }

  public String getKeyStorePassword() {
    return String
        .valueOf(getIntern(PROPERTY_KEY_STORE_PASSWORD).getValue());
  }

  public void setKeyStorePassword(String keyStorePassword) {
    getIntern(PROPERTY_KEY_STORE_PASSWORD).setValue(keyStorePassword);
  }

  public String getTrustStorePassword() {
    // The defaults hold no trust store password, so a missing one reads as empty.
    IBISProperty trustStorePassword = getIntern(PROPERTY_TRUST_STORE_PASSWORD);
    return trustStorePassword == null ? "" : String.valueOf(trustStorePassword.getValue());
  }

  public void setTrustStorePassword(String trustStorePassword) {
    // A new PasswordProperty is set instead of updating an existing child, because no trust store
    // password child exists until this is first called.
    setProperty(new PasswordProperty(PROPERTY_TRUST_STORE_PASSWORD, trustStorePassword));
  }

  public KeyStore getKeyStore() {
    // The child is cast to KeyStoreProperty, so a child of another type under this name throws
    // ClassCastException.
    return ((KeyStoreProperty) getIntern(PROPERTY_KEY_STORE)).getKeyStore();
  }

  public void setKeyStore(KeyStore keyStore) {
    getIntern(PROPERTY_KEY_STORE).setValue(keyStore);
  }

  public boolean isServerAuth() {
    return getIntern(PROPERTY_SERVER_AUTH).booleanValue();
  }

  public void setServerAuth(boolean serverAuth) {
    getIntern(PROPERTY_SERVER_AUTH).setValue(serverAuth);
  }

  public KeyStore getTrustStore() {
    return ((KeyStoreProperty) getIntern(PROPERTY_TRUST_STORE))
        .getKeyStore();
  }

  public void setTrustStore(KeyStore trustStore) {
    getIntern(PROPERTY_TRUST_STORE).setValue(trustStore);
  }

  @Override
  public SSLStoreProperty copy() {
    // Subclasses take the superclass copy so that their own type is kept.
    if (!this.getClass().equals(SSLStoreProperty.class))
      return (SSLStoreProperty) super.copy();

    // The new instance already holds the defaults, and each child copied below is set over them by
    // name, including a trust store password if this instance has one.
    SSLStoreProperty copy = new SSLStoreProperty();
    copy.setName(getName());

    IBISProperty[] properties = getPropertyArray();
    for (IBISProperty prop : properties) {
      copy.setProperty(prop.copy());
    }

    // The name and child values are already set, so only the remaining data is adopted from this
    // instance.
    copy.adoptPropertyDataExceptNameAndValue(this, false);
    return copy;
  }

  /**
   * Extract information about number of private key and certificates in given
   * {@link KeyStore}.
   * 
   * @param store
   * @return string array containing number of private keys and number of
   *         trust certificates.
   */
  public static String[] getKeyStoreInfo(KeyStore store) {
    // Aliases that are neither key nor certificate entries count toward neither total. A store
    // holding two key entries and one certificate gives {"2", "1"}.
    int keyCnt = 0;
    int certCnt = 0;
    try {
      for (Enumeration<String> en = store
          .aliases(); en.hasMoreElements();) {
        String alias = en.nextElement();
        if (store.isKeyEntry(alias))
          keyCnt++;
        else if (store.isCertificateEntry(alias)) {
          certCnt++;
        }
      }
    } catch (Throwable t) {
    }
    // Any Throwable during the walk is swallowed and the counts reached so far are returned, so an
    // uninitialised store yields {"0", "0"}.
    return new String[] { String.valueOf(keyCnt), String.valueOf(certCnt) };
  }

  public static SSLConnectionData toConnectionData(
      Map<String, IBISProperty> map) {
    SSLConnectionData connectionData = new SSLConnectionData();

    // Each lookup is cast to the expected type, so a missing entry gives NullPointerException and
    // a wrong type gives ClassCastException.
    BooleanProperty booleanProperty = (BooleanProperty) map
        .get(PROPERTY_SERVER_AUTH);
    connectionData.setServerAuth(booleanProperty.getBoolean());
    KeyStoreProperty keyStoreProperty = (KeyStoreProperty) map
        .get(PROPERTY_TRUST_STORE);
    connectionData.setServerTrustStore(keyStoreProperty.getKeyStore());

    booleanProperty = (BooleanProperty) map.get(PROPERTY_CLIENT_AUTH);
    connectionData.setClientAuth(booleanProperty.getBoolean());
    keyStoreProperty = (KeyStoreProperty) map.get(PROPERTY_KEY_STORE);
    connectionData.setClientKeyStore(keyStoreProperty.getKeyStore());

    PasswordProperty passwordProperty = (PasswordProperty) map
        .get(PROPERTY_KEY_STORE_PASSWORD);
    connectionData.setClientKeyStorePassword(String
        .valueOf(passwordProperty.getValue()));
    passwordProperty = (PasswordProperty) map
        .get(PROPERTY_KEY_STORE_PASSWORD);
    connectionData.setServerTrustStorePassword(String
        .valueOf(passwordProperty.getValue()));

    return connectionData;
  }

  public static void copyProperties(ConnectionData connectionData,
      Map<String, IBISProperty> map) {
    map.get(PROPERTY_SERVER_AUTH).setValue(
        connectionData.isServerAuth());
    map.get(PROPERTY_CLIENT_AUTH).setValue(
        connectionData.isClientAuth());
    map.get(PROPERTY_KEY_STORE_PASSWORD).setValue(
        connectionData.getClientKeyStorePassword());

    // Plain ConnectionData carries no stores, so the store children are written only for
    // SSLConnectionData. The trust store password child is never written here.
    if (connectionData instanceof SSLConnectionData) {
      SSLConnectionData sslConnectionData = (SSLConnectionData) connectionData;

      map.get(PROPERTY_TRUST_STORE).setValue(
          sslConnectionData.getServerTrustStore());
      map.get(PROPERTY_KEY_STORE).setValue(
          sslConnectionData.getClientKeyStore());
    }
  }

  // The defaults are built as a separate MapProperty and handed to setProperties. The key store
  // password starts empty and both stores start null.
  private MapProperty getDefaultProperties() {
    MapProperty defaultProperties = new MapProperty();

    defaultProperties.setProperty(new BooleanProperty(PROPERTY_CLIENT_AUTH,
         false));
    defaultProperties.setProperty(new PasswordProperty(
        PROPERTY_KEY_STORE_PASSWORD, ""));
    defaultProperties.setProperty(new KeyStoreProperty(PROPERTY_KEY_STORE,
        null));
    defaultProperties.setProperty(new BooleanProperty(PROPERTY_SERVER_AUTH,
         false));
    defaultProperties.setProperty(new KeyStoreProperty(
        PROPERTY_TRUST_STORE, null));

    return defaultProperties;
  }
}
