/*
 * Keeps one loaded PKCS#11 KeyStore per HSM provider name and loads it on the first request. If
 * the JVM does not yet know the provider, it is registered first through
 * ConfigurationProviderHandler. When a numeric session timeout is configured, entries expire after
 * that many hours without access, and their providers are logged out and unregistered.
 * initializeCache must run before any other method, because the cache field stays null until then.
 */
package com.velnonex.ibis.plugins.hsm.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.velnonex.ibis.plugins.hsm.connection.HsmRetrySettings;
import com.velnonex.ibis.plugins.hsm.utils.ConfigurationProviderHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;

import java.security.AuthProvider;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.time.Duration;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HsmKeyStoreCache {

    private static final Logger LOGGER = LoggerFactory.getLogger(HsmKeyStoreCache.class);

    private final static int HSM_SESSION_TIMEOUT_IN_HOURS = 2;

    private Cache<String, KeyStore> hsmConnectorCache;

    /**
     * Initialisation of Cache with expiry period
     */
    public void initializeCache() {
        LOGGER.info("Initializing HSMConnector Cache");
        // Repeat calls keep the existing cache and its entries, although the log line above still
        // prints each time.
        if (this.hsmConnectorCache != null) {
            return;
        }

          // The timed cache with the logout listener is built only when the property exists and is
          // all digits. "4" gives four hours, and "0" passes the check but falls back to two
          // hours. Values such as "-1" or "4h" yield a plain cache with no expiry and no listener,
          // so its providers are never logged out on removal.
          hsmConnectorCache = ServerConfiguration.getProperty(ServerConfiguration.HsmSessionTimeOut) != null && NumberUtils.isDigits(ServerConfiguration.getProperty(ServerConfiguration.HsmSessionTimeOut).getStringValue()) ? CacheBuilder.newBuilder().expireAfterAccess(Duration.ofHours(getSessionTimeOut()))
                .removalListener((RemovalListener<String, KeyStore>) notification -> {
                    LOGGER.debug("Inside provider removal functionality : {}", notification.getKey());
                    // The cache key is the provider name, so the same string finds the provider in
                    // the JVM-wide list. This runs on expiry and on either invalidateCache call.
                    Provider provider = Security.getProvider(notification.getKey());
                    if (provider instanceof AuthProvider authProvider) {
                        LOGGER.debug("Provider is available for removal : {}", provider.getName());
                        // If logout fails, the error is only logged and the provider stays
                        // registered, so a later load for the same name reuses it.
                        try {
                            authProvider.logout();
                            LOGGER.debug("Provider logout done : {}", notification.getKey());
                            Security.removeProvider(provider.getName());
                            LOGGER.debug("Provider removal done.");
                        } catch (Exception e) {
                            LOGGER.error("Could not logout the provider. HSM connections may pile up. Provider name ={}", provider.getName(), e);
                        }
                    }
                })
                .build() : CacheBuilder.newBuilder().build();
    }

    private int getSessionTimeOut() {
        if (ServerConfiguration.getProperty(ServerConfiguration.HsmSessionTimeOut) != null) {
            // toInt yields 0 for text it cannot parse, such as a digit string beyond int range, so
            // such values also end at the two-hour default.
            int limit = NumberUtils.toInt(ServerConfiguration.getProperty(ServerConfiguration.HsmSessionTimeOut).getStringValue());
            LOGGER.debug("Hsm session time out = {}", limit);
            if (limit == 0) {
                LOGGER.error("Session time out value is not configured properly. Refer Administration > General Settings > HSM > HSM Session Timeout");
                LOGGER.warn("Setting Hsm session time out to {}h", HSM_SESSION_TIMEOUT_IN_HOURS);
            }
            return limit > 0 ? limit : HSM_SESSION_TIMEOUT_IN_HOURS;
        }
        LOGGER.debug("Returning default session timeout");
        return HSM_SESSION_TIMEOUT_IN_HOURS;
    }

    /**
     * Method to invalidate entire cache
     */
    public void invalidateCache() {
        LOGGER.debug("Clearing all caches");
        this.hsmConnectorCache.invalidateAll();
    }

    /**
     * Method to invalidate specific cache for provided cache key name
     *
     * @param hsmCacheKeyName - Hsm Key name
     */
    public void invalidateCache(String hsmCacheKeyName) {
        LOGGER.debug("Clearing cache : {}", hsmCacheKeyName);
        this.hsmConnectorCache.invalidate(hsmCacheKeyName);
    }

    /**
     * Only hsmType is the key, so on a hit the pin, config path and retry settings are ignored.
     * Guava runs the loader once per missing key while other callers for that key wait, and a
     * checked loader failure arrives wrapped in ExecutionException.
     */
    public KeyStore getKeyStore(String hsmType, char[] pin, String configFilePath, HsmRetrySettings hsmConnectionSettings) throws VelnonexException {
        LOGGER.debug("Inside get keystore. HSMtype : {} and  ConfigFilePath : {}", hsmType, configFilePath);
        try {
            return hsmConnectorCache.get(hsmType, () -> addKeystoreToCache(hsmType, pin, configFilePath, hsmConnectionSettings));
        } catch (ExecutionException e) {
            throw new VelnonexException("Error getting keystore from cache", e);
        }
    }

    KeyStore addKeystoreToCache(String hsmType, char[] pin, String configFilePath, HsmRetrySettings hsmConnectionSettings) throws VelnonexException {
        KeyStore hsmJKS;
        LOGGER.debug("Inside addKeystoreToCache. HSMtype : {}", hsmType);
        try {
            // The provider is configured only when absent, so an existing registration is reused
            // even if configFilePath points elsewhere.
            if (Security.getProvider(hsmType) == null) {
                if (!StringUtil.isSet(configFilePath)) {
                    LOGGER.error("Config file is empty");
                    throw new VelnonexException("Config file is empty. Could not configure the provider");
                }
                LOGGER.debug("Provider is not there and hence configuring");
                new ConfigurationProviderHandler().configureProvider(configFilePath, hsmConnectionSettings);
            }
            // This second lookup assumes the config file registers a provider named exactly
            // hsmType. If it does not, getName fails, and the catch below rewraps that error, as
            // it does the empty-path exception above.
            Provider provider = Security.getProvider(hsmType);
            LOGGER.debug("Provider from jvm : {}", provider.getName());
            hsmJKS = KeyStore.getInstance("PKCS11", provider);
            LOGGER.debug("Loading the keystore");
            // Loading with a null stream and the pin logs in to the token rather than reading a
            // file.
            hsmJKS.load(null, pin);
            LOGGER.debug("Cache updated.");
        } catch (Exception e) {
            LOGGER.error("Error loading keystore. ", e);
            throw new VelnonexException("Error loading keystore.", e);
        }
        return hsmJKS;
    }

}
