/*
 * Rewrites a connector's property handler so that SSL settings given as a stored alias become
 * concrete key stores. For the listed connector types, each SSL option set to "aliasText" is
 * switched to "keyFile". The matching truststore or keystore is then looked up by alias in the
 * configuration data facade, turned into a KeyStore and stored as a property, and the keystore
 * password is copied as well. The WebDAV connector uses "webdav."-prefixed property names and the
 * other connectors use unprefixed ones. The stores built last are also kept in instance fields.
 */
package com.velnonex.ibis.server.execution;

import com.velnonex.ibis.plugins.IBISRemoteConnector;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.property.type.KeyStoreProperty;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

public class SSLAliasPropertiesHandler {
    private static final IBISTracer TRACER = IBISTracer
            .getTracer(SSLAliasPropertiesHandler.class);
    public static final String SSL_KEY_STORE_PROP = "webdav.SSLKeyStoreClientAuth";
    public static final String SSL_KEY_STORE_PASS = "webdav.SSLKeyStoreClientAuthPassword";
    private static final String SSL_TRUST_STORE_PROP = "webdav.SSLKeyStore";
    /**
     * Each call that converts an alias overwrites these, so they hold the stores built by the
     * latest such call.
     */
    KeyStore trustStore = null;
    KeyStore keystore = null;

    public IBISPropertyHandler handleSSLAliasProperties(IBISPropertyHandler ph, String pluginName) throws CertificateException, KeyStoreException, NoSuchAlgorithmException, IOException {

        // A switch on a String throws NullPointerException for a null pluginName. The Mail, AS2,
        // REST and HTTP connectors share one handler, and any other name leaves ph unchanged.
        switch (pluginName) {
            case "WebDAV Connector":
                handleSSLAliasPropertiesForWebDav(ph);
                break;
            case "Mail Connector":
                handleSSLAliasProperties(ph);
                break;
            case "AS2 Connector":
                handleSSLAliasProperties(ph);
                break;
            case "REST Connector":
                handleSSLAliasProperties(ph);
                break;

            case "HTTP Connector":
                handleSSLAliasProperties(ph);
                break;

            default:
                TRACER.debug("Connector does not need any modification from SSL perspective");

        }
        // Returns the same handler that was passed in, now modified in place.
        return ph;
    }

    private IBISPropertyHandler handleSSLAliasPropertiesForWebDav(IBISPropertyHandler ph) throws CertificateException, KeyStoreException, NoSuchAlgorithmException, IOException {

        // Only the "aliasText" option is converted. It is switched to "keyFile" so that the store
        // properties set below are used.
        if ("aliasText".equals(ph.getProperty("SSLClientAuthOption"))) {
            ph.setProperty("SSLClientAuthOption", "keyFile");
            trustStore =
                IBISRemoteConnector.createKeyStore(ServerComponentRegistry
                    .getInstance().getDataFacade()
                    .getConfigurationDataFacade()
                    .getPasswordDataFromAlias(ph.getProperty("SSLTruststoreAlias"))
                    .getTruststore());

            ph.setProperty(new KeyStoreProperty(SSL_TRUST_STORE_PROP, trustStore));
        }
        // The client and server options are checked independently, so either store, both or
        // neither may be set.
        if ("aliasText".equals(ph.getProperty("SSLServerAuthOption"))) {
            ph.setProperty("SSLServerAuthOption", "keyFile");
            keystore =
                IBISRemoteConnector.createKeyStore(ServerComponentRegistry
                    .getInstance().getDataFacade()
                    .getConfigurationDataFacade()
                    .getPasswordDataFromAlias(ph.getProperty("SSLKeystoreAlias"))
                    .getKeystore());

            ph.setProperty(new KeyStoreProperty(SSL_KEY_STORE_PROP,keystore));
            // The password comes from a second lookup of the same keystore alias.
            ph.setProperty(SSL_KEY_STORE_PASS,
                           ServerComponentRegistry.getInstance()
                               .getDataFacade()
                               .getConfigurationDataFacade()
                               .getPasswordDataFromAlias(ph.getProperty("SSLKeystoreAlias"))
                               .getKeystorePassword());
        }
        return ph;
    }

    /**
     * Performs the same steps as the WebDAV variant but writes "SSLKeyStore",
     * "SSLKeyStoreClientAuth" and "SSLKeyStoreClientAuthPassword" without the "webdav." prefix.
     */
    private IBISPropertyHandler handleSSLAliasProperties(IBISPropertyHandler ph) throws CertificateException, KeyStoreException, NoSuchAlgorithmException, IOException {

        if ("aliasText".equals(ph.getProperty("SSLClientAuthOption"))) {
            ph.setProperty("SSLClientAuthOption", "keyFile");

            trustStore =
                IBISRemoteConnector.createKeyStore(ServerComponentRegistry
                    .getInstance().getDataFacade()
                    .getConfigurationDataFacade()
                    .getPasswordDataFromAlias(ph.getProperty("SSLTruststoreAlias"))
                    .getTruststore());

            ph.setProperty(new KeyStoreProperty("SSLKeyStore", trustStore));
        }
        // As in the WebDAV variant, this check does not depend on the client option above.
        if ("aliasText".equals(ph.getProperty("SSLServerAuthOption"))) {
            ph.setProperty("SSLServerAuthOption", "keyFile");
            keystore =
                IBISRemoteConnector.createKeyStore(ServerComponentRegistry
                    .getInstance().getDataFacade()
                    .getConfigurationDataFacade()
                    .getPasswordDataFromAlias(ph.getProperty("SSLKeystoreAlias"))
                    .getKeystore());

            ph.setProperty(new KeyStoreProperty("SSLKeyStoreClientAuth",keystore));
            ph.setProperty("SSLKeyStoreClientAuthPassword",
                           ServerComponentRegistry.getInstance()
                               .getDataFacade()
                               .getConfigurationDataFacade()
                               .getPasswordDataFromAlias(ph.getProperty("SSLKeystoreAlias"))
                               .getKeystorePassword());
        }
        return ph;

    }


}
