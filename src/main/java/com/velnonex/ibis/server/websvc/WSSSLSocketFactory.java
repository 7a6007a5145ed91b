/*
 * The constructor builds one TLS SSLContext from the key managers of the optional key store and
 * the server-authentication trust managers, then hands the context's socket factory and the host
 * name to the superclass.
 */
package com.velnonex.ibis.server.websvc;

import com.velnonex.ibis.plugins.http.SNIEnabledSocketFactory;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.SSLConfigUtil;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * SSL socket factory for outgoing web service calls over https. It trusts the given trust store
 * (the server-auth defaults when it is null), presents the client key of the given key store (none
 * when it is null) and sends the host name of the called address as SNI server name.
 */
public class WSSSLSocketFactory extends SNIEnabledSocketFactory {

  public WSSSLSocketFactory(KeyStore trustStore, KeyStore keyStore, char[] keyStorePassword, String hostName)
      throws GeneralSecurityException, IOException {
    // The context is built in a static helper because the call to super must be the constructor's
    // first statement.
    super(createSocketFactory(trustStore, keyStore, keyStorePassword), hostName);
  }

  private static SSLSocketFactory createSocketFactory(KeyStore trustStore, KeyStore keyStore, char[] keyStorePassword)
      throws GeneralSecurityException, IOException {
    KeyManager[] keyManagers = null;
    if (keyStore != null) {
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(IBISUtilsHandler.KEY_MANAGER_FACTORY_ALGORITHM);
      // A null password is passed as an empty array, so a key store without a password can still
      // initialize the factory.
      kmf.init(keyStore, keyStorePassword == null ? new char[0] : keyStorePassword);
      keyManagers = kmf.getKeyManagers();
    }
    SSLContext sslContext = SSLContext.getInstance("TLS");
    // Null key managers mean the context presents no client certificate; SSLConfigUtil supplies
    // the trust managers in both branches.
    sslContext.init(keyManagers, trustStore != null ? SSLConfigUtil.getServerAuthTrustManagers(trustStore)
        : SSLConfigUtil.getServerAuthTrustManagers(), new SecureRandom());
    return sslContext.getSocketFactory();
  }
}
