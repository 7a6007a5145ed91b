package com.velnonex.ibis.configuration.utils;

import java.io.File;

/**
 * SSL connection data for relation db.
 */
public class DBSSLConnectionData extends SSLConnectionData {
  /**
   * Private fields of this class; the overridden accessors use these, so values set here never
   * reach the superclass fields of the same names.
   */
  private boolean clientAuth = false;
  private File clientKeyStoreFile;
  private boolean serverAuth = false;
  private File trustStoreFile;
  private String clientKeyStorePassword;
  private String serverTrustStorePassword;
  private String trustStoreAlias;
  private String keyStoreAlias;
  private String clientAliasOption;
  private String serverAliasOption;

  /**
   * Constructor
   */
  public DBSSLConnectionData() {
  }

  /* (non-Javadoc)
   * @see com.velnonex.ibis.configuration.utils.SSLConnectionData#isClientAuth()
   */
  @Override
  public boolean isClientAuth() {
    return clientAuth;
  }
  /* (non-Javadoc)
   * @see com.velnonex.ibis.configuration.utils.SSLConnectionData#setClientAuth(boolean)
   */
  @Override
  public void setClientAuth(boolean clientAuth) {
    this.clientAuth = clientAuth;
  }

  /* (non-Javadoc)
   * @see com.velnonex.ibis.configuration.utils.SSLConnectionData#getClientKeyStoreFile()
   */
  @Override
  public File getClientKeyStoreFile() {
    return clientKeyStoreFile;
  }
  /* (non-Javadoc)
   * @see com.velnonex.ibis.configuration.utils.SSLConnectionData#setClientKeyStoreFile(java.io.File)
   */
  @Override
  public void setClientKeyStoreFile(File clientKeyStoreFile) {
    // Stored as given; unlike ConnectionData, empty paths are not turned into null.
    this.clientKeyStoreFile = clientKeyStoreFile;
  }

  /* (non-Javadoc)
   * @see com.velnonex.ibis.configuration.utils.SSLConnectionData#isServerAuth()
   */
  @Override
  public boolean isServerAuth() {
    return serverAuth;
  }

  /* (non-Javadoc)
   * @see com.velnonex.ibis.configuration.utils.SSLConnectionData#setServerAuth(boolean)
   */
  @Override
  public void setServerAuth(boolean serverAuth) {
    this.serverAuth = serverAuth;
  }

  /**
   * @return the trustStoreFile
   */
  public File getTrustStoreFile() {
    // Its own trustStoreFile field; it does not override the superclass server trust store
    // accessors.
    return trustStoreFile;
  }
  /**
   * @param trustStoreFile the trustStoreFile to set
   */
  public void setTrustStoreFile(File trustStoreFile) {
    this.trustStoreFile = trustStoreFile;
  }

  /**
   * @return the clientKeyStorePassword
   */
  @Override
  public String getClientKeyStorePassword() {
    return clientKeyStorePassword;
  }
  /**
   * @param clientKeyStorePassword the clientKeyStorePassword to set
   */
  @Override
  public void setClientKeyStorePassword(String clientKeyStorePassword) {
    // Empty strings are kept, not turned into null.
    this.clientKeyStorePassword = clientKeyStorePassword;
  }

  /**
   * @return the serverTrustStorePassword
   */
  @Override
  public String getServerTrustStorePassword() {
    return serverTrustStorePassword;
  }
  /**
   * @param serverTrustStorePassword the serverTrustStorePassword to set
   */
  @Override
  public void setServerTrustStorePassword(String serverTrustStorePassword) {
    // Empty strings are kept, not turned into null.
    this.serverTrustStorePassword = serverTrustStorePassword;
  }

  /**
   * @return the keyStoreAlias
   */
  @Override
  public String getKeyStoreAlias() {
    return keyStoreAlias;
  }

  /**
   * @param keyStoreAlias the keyStoreAlias to set
   */
  @Override
  public void setKeyStoreAlias(String keyStoreAlias) {
    this.keyStoreAlias = keyStoreAlias;
  }

  /**
   * @return the trustStoreAlias
   */
  @Override
  public String getTrustStoreAlias() {
    return trustStoreAlias;
  }

  /**
   * @param trustStoreAlias the trustStoreAlias to set
   */
  @Override
  public void setTrustStoreAlias(String trustStoreAlias) {
    this.trustStoreAlias = trustStoreAlias;
  }

  /**
   * @return the clientAlias var name
   */
  @Override
  public String getClientAliasOption() {
    return clientAliasOption;
  }

  /**
   * @param clientAlias the clientAlias to set
   */
  @Override
  public void setClientAliasOption(String clientAlias) {
    this.clientAliasOption = clientAlias;
  }

  /**
   * @return the serverAlias
   */
  @Override
  public String getServerAliasOption() {
    return serverAliasOption;
  }

  /**
   * @param serverAlias the serverAlias to set
   */
  @Override
  public void setServerAliasOption(String serverAlias) {
    this.serverAliasOption = serverAlias;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public ConnectionData copy() {
    DBSSLConnectionData copy = new DBSSLConnectionData();
    super.copyProperties(copy);
    copy.clientAuth = clientAuth;
    copy.clientKeyStoreFile = clientKeyStoreFile;
    copy.serverAuth = serverAuth;
    copy.trustStoreFile = trustStoreFile;
    copy.clientKeyStorePassword = clientKeyStorePassword;
    copy.serverTrustStorePassword = serverTrustStorePassword;
    copy.trustStoreAlias = trustStoreAlias;
    copy.keyStoreAlias = keyStoreAlias;
    copy.clientAliasOption = clientAliasOption;
    copy.serverAliasOption = serverAliasOption;
    return copy;
  }

}
