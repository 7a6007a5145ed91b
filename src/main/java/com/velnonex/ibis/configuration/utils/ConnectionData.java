/*
 * Carries the settings for one server connection: login fields, the server URL, and the SSL
 * keystore and truststore options. copy delegates to copyProperties, which a subclass can call
 * with its own instance to fill in the shared fields. The setters for store files and store
 * passwords turn empty values into null, so null is the only "not set" value for them. The server
 * URL may never be null.
 */
package com.velnonex.ibis.configuration.utils;

import java.io.File;
import java.io.Serializable;

public class ConnectionData implements Serializable {

  //login data

  private String userName;
  private String userGroup;
  private String password;
  /**
   * Default used until setServerURL is called; isSSL reads its scheme.
   */
  private String serverURL = "http://localhost:8000/ibis/servlet/IBISSoapServlet";

  //ssl settings
  private boolean serverAuth = false;
  private File serverTrustStoreFile;

  private boolean clientAuth = false;
  private File clientKeyStoreFile;
  private String clientKeyStorePassword;
  private String serverTrustStorePassword;
  private boolean enableHostnameVerification = false;

  private String keyStoreAlias = null;
  private String serverTrustStoreAlias = null;
  private String  clientAliasOption = null;
  private String  serverAliasOption = null;
  private boolean clientHSMAuth = false;

  /**
   * Fields are copied by reference, but String and File are immutable, so changing the copy
   * through its setters leaves this object untouched.
   */
  public ConnectionData copy() {
    ConnectionData copy = new ConnectionData();
    return copyProperties(copy);
  }

  /**
   * Protected, and it returns its argument, so a subclass can pass in an instance of its own type
   * and keep working with it; every field declared here is copied.
   */
  protected ConnectionData copyProperties(ConnectionData copy) {
    copy.userName         = userName;
    copy.password         = password;
    copy.serverURL        = serverURL;
    copy.userGroup        = userGroup;

    copy.serverAuth           = serverAuth;
    copy.serverTrustStoreFile = serverTrustStoreFile;
    copy.clientAuth           = clientAuth;
    copy.clientKeyStoreFile   = clientKeyStoreFile;
    copy.clientKeyStorePassword = clientKeyStorePassword;
    copy.serverTrustStorePassword = serverTrustStorePassword;
    copy.enableHostnameVerification = enableHostnameVerification;
    copy.keyStoreAlias = keyStoreAlias;
    copy.serverTrustStoreAlias = serverTrustStoreAlias;
    copy.clientAliasOption = clientAliasOption;
    copy.serverAliasOption = serverAliasOption;
    copy.clientHSMAuth = clientHSMAuth;
    return copy;
  }

  public boolean isClientAuth() {
    return clientAuth;
  }

  public void setClientAuth(boolean clientAuth) {
    this.clientAuth = clientAuth;
  }

  public File getClientKeyStoreFile() {
    return clientKeyStoreFile;
  }

  public void setClientKeyStoreFile(File clientKeyStoreFile) {
    // An empty path counts as unset: new File("") has the toString value "" and is stored as null.
    this.clientKeyStoreFile = (clientKeyStoreFile == null || "".equals(clientKeyStoreFile.toString()) ? null : clientKeyStoreFile);
  }

  public String getClientKeyStorePassword() {
    return clientKeyStorePassword;
  }

  public void setClientKeyStorePassword(String clientKeyStorePassword) {
    // "" becomes null; null itself is stored as given.
    this.clientKeyStorePassword = ("".equals(clientKeyStorePassword) ? null : clientKeyStorePassword);
  }

  public String getServerTrustStorePassword() {
    return serverTrustStorePassword;
  }

  public void setServerTrustStorePassword(String serverTrustStorePassword) {
    this.serverTrustStorePassword = ("".equals(serverTrustStorePassword) ? null : serverTrustStorePassword);
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    // Unlike the store passwords, an empty login password is kept as "".
    this.password = password;
  }

  public boolean isServerAuth() {
    return serverAuth;
  }

  public void setServerAuth(boolean serverAuth) {
    this.serverAuth = serverAuth;
  }

  public File getServerTrustStoreFile() {
    return serverTrustStoreFile;
  }

  public void setServerTrustStoreFile(File serverTrustStoreFile) {
    this.serverTrustStoreFile = (serverTrustStoreFile == null || "".equals(serverTrustStoreFile.toString()) ? null : serverTrustStoreFile);
  }

  public String getServerURL() {
    return serverURL;
  }

  public void setServerURL(String serverURL) {
    // Checked because isSSL calls trim on this field and would fail on null.
    if (serverURL == null) {
        throw new NullPointerException("server url must not be null");
    }
    this.serverURL = serverURL;
  }

  public boolean isSSL() {
    return (serverURL.trim().toLowerCase().contains("https://"));
  }

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public String getUserGroup() {
    return userGroup;
  }

  public void setUserGroup(String userGroup) {
    this.userGroup = userGroup;
  }

  public boolean isEnableHostnameVerification() {
	return enableHostnameVerification;
  }

  public void setEnableHostnameVerification(boolean enableHostnameVerification) {
    this.enableHostnameVerification = enableHostnameVerification;
  }
  /**
   * @return the clientAlias
   */
  public String getClientAliasOption() {
    return clientAliasOption;
  }

  /**
   * @param clientAlias the clientAlias to set
   */
  public void setClientAliasOption(String clientAlias) {
    this.clientAliasOption = clientAlias;
  }
  /**
   * @return the serverAlias
   */
  public String getServerAliasOption() {
    return serverAliasOption;
  }

  /**
   * @param serverAlias the serverAlias to set
   */
  public void setServerAliasOption(String serverAlias) {
    this.serverAliasOption = serverAlias;
  }

  public boolean isClientHSMAuth() {
    return clientHSMAuth;
  }

  public void setClientHSMAuth(boolean clientHSMAuth) {
    this.clientHSMAuth = clientHSMAuth;
  }

  @Override
  public String toString() {
    StringBuilder result = new StringBuilder();
    // Each part ends with a space, so the text has a trailing blank; passwords, store files and
    // aliases are left out.
    result.append("Url: ").append(serverURL).append(" ");
    result.append("Login: ").append(userName).append(" ");
    result.append("Server auth: ").append(serverAuth).append(" ");
    result.append("Client auth: ").append(clientAuth).append(" ");
    result.append("Client auth by hsm: ").append(clientHSMAuth).append(" ");
    return result.toString();
  }



}
