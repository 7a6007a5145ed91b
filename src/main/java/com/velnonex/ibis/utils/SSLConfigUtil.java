/*
 * Builds JSSE key managers and trust managers for TLS connections, either from plugin properties
 * or from a KeyStore the caller has already loaded. Keystore content comes from one of two places.
 * It is read from the credential manager by alias when the client or server auth option equals
 * aliasText. Otherwise it is read from a property that holds encoded keystore text. Both paths
 * pass the text through Encoder.decode and load the result as a JKS store. Trust managers are
 * wrapped in a FallbackX509TrustManager, and a RelaxedX509TrustManager is appended only when the
 * insecure-fallback decision is true.
 */
package com.velnonex.ibis.utils;

import com.velnonex.ibis.cli.CLI;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.PasswordManagerData;
import com.velnonex.ibis.utils.ssl.FallbackX509TrustManager;
import com.velnonex.ibis.utils.ssl.RelaxedX509TrustManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Optional;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SSLConfigUtil {
  /**
   * Logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(SSLConfigUtil.class);

    /**
     * Names of properties read from an IBISPluginPropertyHandler. The key store and trust store
     * properties hold the encoded keystore content itself, which is decoded and loaded directly.
     */
    public static final String SSL_TRUST_STORE_PROPERTY = "SSLKeyStore";
    public static final String SSL_KEY_STORE_PROPERTY = "SSLKeyStoreClientAuth";
    public static final String SSL_KEY_STORE_PASS_PROPERTY = "SSLKeyStoreClientAuthPassword";
    public static final String SSL_TRUSTSTORE_ALIAS = "SSLTruststoreAlias";
    public static final String SSL_KEYSTORE_ALIAS = "SSLKeystoreAlias";
    public static final String SSL_CLIENT_AUTH_OPTION = "SSLClientAuthOption";
    public static final String SSL_SERVER_AUTH_OPTION = "SSLServerAuthOption";
    /**
     * This option value selects the credential-manager alias path instead of the inline property.
     * It is compared case-insensitively, so ALIASTEXT also matches.
     */
    public static final String SSL_ALIAS_TEXT = "aliasText";
    public static final String SSL_KEY_FILE = "keyFile";
    public static final String SSL_AUTH_SERVER = "SSLAuthServer";
    public static final String SSL_AUTH_CLIENT = "SSLAuthClient";

    public static final String SSL_HSM_PROVIDER_PATH_PROPERTY = "SSLHSMProviderPath";
    public static final String SSL_HSM_PIN_PROPERTY = "SSLHSMPin";
    public static final String SSL_HSM_PIN_ALIAS_PROPERTY = "SSLHSMPinAlias";
    public static final String SSL_HSM_IS_PIN_ALIAS_SELECTED_PROPERTY = "SSLHSMIsPinAliasSelected";
    public static final String SSL_HSM_ALIAS_USER_MESSAGE_SIGNING_PROPERTY = "SSLHSMAliasForUserMessageSigning";
    public static final String SSL_HSM_TRUST_STORE_PROPERTY = "SSLHSMKeyStore";
    public static final String SSL_HSM_AUTH_CLIENT = "SSLHSMAuthClient";



    /**
     * Reads the global flag from ServerConfiguration. When that configuration is not available in
     * the current context, it throws IllegalStateException and this method returns false, so by
     * default no insecure fallback is added.
     */
    public static boolean isFallbackToInsecureTM() {
      boolean fallbackToInsecureTM;
      try {
        fallbackToInsecureTM = ServerConfiguration.getBoolProperty(ServerConfiguration.FALLBACK_TO_INSECURE_TRUST_MANAGER);
      } catch (IllegalStateException ise) {
        LOGGER.debug("Server configuration not available within context - using hard default: fallback to insecure trust manager disabled.");
        fallbackToInsecureTM = false;
      }
      return fallbackToInsecureTM;
    }

    /**
     * Returns null when the handler is null or has neither a keystore property nor a keystore
     * alias, so callers must handle a null array.
     */
    public static KeyManager[] getClientAuthKeyManagers(IBISPluginPropertyHandler propertyHandler) throws IOException,
                                                                                                         KeyStoreException,
                                                                                                         NoSuchAlgorithmException,
                                                                                                         CertificateException,
                                                                                                         UnrecoverableKeyException {
      KeyManager[] keyManager = null;

    Optional<String> keyStoreProperty = Optional.ofNullable(propertyHandler).map(ph -> ph.getProperty(SSL_KEY_STORE_PROPERTY));
      Optional<String> keyStoreAlias = Optional.ofNullable(propertyHandler).map(ph -> ph.getProperty(SSL_KEYSTORE_ALIAS));
      Optional<String> sslClientOption = Optional.ofNullable(propertyHandler).map(ph -> ph.getProperty(SSL_CLIENT_AUTH_OPTION));
      if (keyStoreProperty.isPresent() || keyStoreAlias.isPresent()) {
        // The password stays empty when the alias lookup finds no password data.
        char[] pass = new char[0];
        ByteArrayInputStream streamClient = null;
        // The alias path needs all three conditions: alias set, option set, and option equal to
        // aliasText. In every other case the inline property is used, even when only the alias is
        // set, and an absent property falls back to an empty string.
        if (keyStoreAlias.isPresent() && sslClientOption.isPresent() && SSL_ALIAS_TEXT.equalsIgnoreCase(sslClientOption.get())) {
          PasswordManagerData keyData = ServerComponentRegistry.getInstance()
           .getDataFacade()
           .getConfigurationDataFacade()
           .getPasswordDataFromAlias(keyStoreAlias.get());
          // If no data exists for the alias, streamClient stays null and load(null, null) creates
          // an empty keystore, so the returned managers hold no keys.
          if (keyData != null) {
            streamClient =
             new ByteArrayInputStream(Encoder.decode(keyData.getKeystore().getBytes(StandardCharsets.US_ASCII), 1));
            pass = keyData.getKeystorePassword().toCharArray();
          } else {
            LOGGER.debug("No SSLKeyStore (keystore) found for the provided alias from credential manager");
          }
        } else {
          streamClient =
           new ByteArrayInputStream(Encoder.decode(keyStoreProperty.orElse("").getBytes(StandardCharsets.US_ASCII), 1));
          // The password is read from SSLKeyStoreClientAuthPassword and defaults to an empty
          // string.
          pass = propertyHandler.getProperty(SSL_KEY_STORE_PASS_PROPERTY, "").toCharArray();
        }
        KeyStore ksC = KeyStore.getInstance("jks");
        // No store password is given to load. The pass value is applied only in km.init, where it
        // recovers the private keys.
        ksC.load(streamClient, null);
        KeyManagerFactory km = KeyManagerFactory.getInstance(IBISUtilsHandler.KEY_MANAGER_FACTORY_ALGORITHM);
        km.init(ksC, pass);
        keyManager = km.getKeyManagers();
      }
      return keyManager;
    }

    /**
     * 
     * @param keyStore
     *          keyStore to create the KeyManager from
     * @param keyStorePassword
     *          keyStore password
     * @return KeyManager for the given keyStore
     * @throws KeyStoreException
     *           if the given keyStore is uninitialized
     * @throws NoSuchAlgorithmException
     *           if algorithm is not available
     * @throws UnrecoverableKeyException
     *           if a key cannot be recovered from the keyStore
     */
    public static KeyManager[] getClientAuthKeyManagers(KeyStore keyStore, String keyStorePassword)
     throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
      // Uses the same factory algorithm as the property-based overload. keyStorePassword must not
      // be null, because toCharArray is called on it.
      KeyManagerFactory km = KeyManagerFactory.getInstance(IBISUtilsHandler.KEY_MANAGER_FACTORY_ALGORITHM);
      km.init(keyStore, keyStorePassword.toCharArray());
      return km.getKeyManagers();
    }

    /**
     * Helper method to create the TrustManagers based upon a provided KeyStore. If the fallback to the insecure
     * trust manager is enabled, a {@link RelaxedX509TrustManager} is added as fallback.
     *
     * @param trustStore
     *          TrustStore to be used
     * @return the TrustManagers based upon the provided KeyStore
     * @throws KeyStoreException
     *           in case of an issue with the KeyStore
     * @throws NoSuchAlgorithmException
     *           if the algorithm {@link IBISUtilsHandler#TRUST_MANAGER_FACTORY_ALGORITHM} is not available
     */
    public static TrustManager[] getServerAuthTrustManagers(KeyStore trustStore) throws KeyStoreException, NoSuchAlgorithmException {
      // Unlike the handler-based overload, this one decides the fallback from the server
      // configuration alone and ignores the CLI and test-request flags.
      TrustManagerFactory tm = TrustManagerFactory.getInstance(IBISUtilsHandler.TRUST_MANAGER_FACTORY_ALGORITHM);
      tm.init(trustStore);
      FallbackX509TrustManager ftm = FallbackX509TrustManager.with(tm.getTrustManagers());

      // The relaxed manager is added after the factory's managers.
      if (isFallbackToInsecureTM()) ftm.add(new RelaxedX509TrustManager());

      return ftm.toArray();
    }

    /**
     * With no handler, no custom truststore is loaded and the fallback decision comes only from
     * the server configuration.
     */
    public static TrustManager[] getServerAuthTrustManagers()
     throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
      // The cast picks the handler overload, because a bare null would also match the KeyStore
      // overload.
      return getServerAuthTrustManagers((IBISPluginPropertyHandler)null);
    }

    public static TrustManager[] getServerAuthTrustManagers(IBISPluginPropertyHandler propertyHandler)
     throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
      // The module name is used only in the debug log line below.
      String moduleName = propertyHandler == null ? "unknown" : propertyHandler.getProperty("module_name", "unknown");
      // The fallback is decided once, up front. The same value is then logged here and applied
      // after the factory is initialised.
      boolean fallbackToInsecureTM = shouldFallbackToInsecureTM(propertyHandler);

      if(fallbackToInsecureTM)
        LOGGER.debug("Establishing connection with fallback to insecure trust manager. Module name: {}", moduleName);

      TrustManagerFactory tm = TrustManagerFactory.getInstance(IBISUtilsHandler.TRUST_MANAGER_FACTORY_ALGORITHM);

      Optional<String> trustStoreProperty = Optional.ofNullable(propertyHandler).map(ph -> ph.getProperty(SSL_TRUST_STORE_PROPERTY));
      Optional<String> trustStoreAlias = Optional.ofNullable(propertyHandler).map(ph -> ph.getProperty(SSL_TRUSTSTORE_ALIAS));
      Optional<String> sslServerOption = Optional.ofNullable(propertyHandler).map(ph -> ph.getProperty(SSL_SERVER_AUTH_OPTION));
      // A truststore property or an alias triggers loading a custom JKS store. Otherwise the
      // factory is initialised with a null KeyStore, which makes it use the platform default trust
      // material.
      if (propertyHandler != null && (trustStoreProperty.isPresent() || trustStoreAlias.isPresent())) {
        LOGGER.debug("SSLKeyStore (truststore) property found");
        KeyStore ks = KeyStore.getInstance("jks");
        ByteArrayInputStream stream = null;
        // This follows the same alias rule as the key manager path: alias present, option present,
        // and option equal to aliasText.
        if (trustStoreAlias.isPresent() && sslServerOption.isPresent() && SSL_ALIAS_TEXT.equalsIgnoreCase(sslServerOption.get())) {
          PasswordManagerData pwdData = ServerComponentRegistry.getInstance()
           .getDataFacade()
           .getConfigurationDataFacade()
           .getPasswordDataFromAlias(trustStoreAlias.get());
          // If no data exists for the alias, the stream stays null and the loaded store is empty,
          // so the factory trusts nothing from it.
          if (pwdData != null) {
            stream = new ByteArrayInputStream(Encoder.decode(pwdData.getTruststore().getBytes(StandardCharsets.US_ASCII), 1));
          } else {
            LOGGER.debug("No SSLKeyStore (truststore) found for the provided alias from credential manager");
          }
        } else {
          stream =
           new ByteArrayInputStream(Encoder.decode(trustStoreProperty.orElse("").getBytes(StandardCharsets.US_ASCII), 1));
        }
        ks.load(stream, null);
        tm.init(ks);
      } else {
        LOGGER.debug("No SSLKeyStore (truststore) property found, providing managers from factory initialized with null keystore");
        // The cast is needed because init is also overloaded with ManagerFactoryParameters.
        tm.init((KeyStore) null);
      }
      FallbackX509TrustManager ftm = FallbackX509TrustManager.with(tm.getTrustManagers());

      if (fallbackToInsecureTM) ftm.add(new RelaxedX509TrustManager());

      return ftm.toArray();
    }

    /**
     * @param propertyHandler a given propertyHandler
     * @return if the system should fallback to insecure trust manager or not
     */
    public static boolean shouldFallbackToInsecureTM(IBISPluginPropertyHandler propertyHandler) {
      // Precedence is: the CLI flag when isCli is present and true, then Test.Request, then the
      // server configuration. A null handler goes straight to the server configuration. For
      // example, with isCli false and Test.Request true, the result is the
      // Allow.Fallback.Insecure.Trust.Manager.Test.Rest flag.
      if(propertyHandler != null) {
        if(propertyHandler.containsProperty("isCli") && propertyHandler.getBoolProperty("isCli")) {
          return CLI.isFallbackToInsecureTrustManagerCli();
        } else if(propertyHandler.getBoolProperty("Test.Request")) {
          return propertyHandler.getBoolProperty("Allow.Fallback.Insecure.Trust.Manager.Test.Rest");
        }
      }
      return SSLConfigUtil.isFallbackToInsecureTM();
    }
}
