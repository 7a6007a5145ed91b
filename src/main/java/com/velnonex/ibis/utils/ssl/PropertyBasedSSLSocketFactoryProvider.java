/*
 * Builds SSL socket factories from key and trust stores configured as properties in an
 * IBISPropertyHandler. Each request creates a new SSLContext. Trust managers come from the
 * trust-store property if it is set, and from SSLConfigUtil's defaults otherwise; key managers
 * come from the key-store property and its password property. The resulting factory is wrapped for
 * SNI with the requested host and then in CertsProvidingSSLSocketFactory, which also receives the
 * property objects used. Subclasses can redirect the lookups by overriding the three property-name
 * methods.
 */
package com.velnonex.ibis.utils.ssl;

import com.velnonex.ibis.plugins.IBISRemoteConnector;
import com.velnonex.ibis.plugins.http.SNIEnabledSocketFactory;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.SSLConfigUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.KeyStoreProperty;
import com.velnonex.ibis.utils.property.type.PasswordProperty;
import com.velnonex.ibis.utils.ssl.validators.CertsProvidingSSLSocketFactory;

import java.io.IOException;
import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class PropertyBasedSSLSocketFactoryProvider implements SSLSocketFactoryProvider, Serializable {

    private static final long serialVersionUID = 1L;
    private static final IBISTracer Tracer = IBISTracer.getTracer(PropertyBasedSSLSocketFactoryProvider.class);

    /**
     * Read on every factory request, so property changes take effect on the next call.
     */
    private final IBISPropertyHandler propertyHandler;

    public PropertyBasedSSLSocketFactoryProvider(IBISPropertyHandler propertyHandler) {
        this.propertyHandler = propertyHandler;
    }

    @Override
    public SSLSocketFactory getSslSocketFactory(String hostName) throws GeneralSecurityException, IOException {
        // Nothing is cached; every call builds a fresh context and factory chain.
        return createSSLSocketFactory(hostName);
    }

    /**
     * Overridable property name; the key-store and password names below follow the same pattern.
     */
    protected String getTrustStorePropertyName() {
        return "SSLTrustStoreRemoteConnector";
    }

    protected String getKeyStorePropertyName() {
        return "SSLKeyStoreRemoteConnector";
    }

    protected String getKeyStorePasswordPropertyName() {
        return "SSLKeyStorePasswordRemoteConnector";
    }


    private SSLSocketFactory createSSLSocketFactory(String hostName) throws NoSuchAlgorithmException, KeyStoreException, CertificateException, IOException, UnrecoverableKeyException, KeyManagementException {

        SSLContext sslContext = SSLContext.getInstance("SSL");

        KeyStoreProperty trustStoreProperty = null;
        final TrustManagerFactory tm = null;
        final TrustManager[] trustManagers;
        // Presence is tested through getProperty's value here, whereas the key-store check below
        // uses containsProperty.
        if (this.propertyHandler.getProperty(getTrustStorePropertyName()) != null) {
            Tracer.debug("createSSLSocketFactory() using TrustStore from '" + getTrustStorePropertyName() + "' property");

            KeyStore trustStore;
            IBISProperty trustStoreIBISProperty = this.propertyHandler.get(getTrustStorePropertyName());
            // A typed KeyStoreProperty is used directly. Any other property type is read as a
            // string, IBISRemoteConnector.createKeyStore builds the store from it, and a
            // KeyStoreProperty is then created so the final wrapper receives that type.
            if (trustStoreIBISProperty instanceof KeyStoreProperty) {
                trustStoreProperty = (KeyStoreProperty) trustStoreIBISProperty;
                trustStore = trustStoreProperty.getKeyStore();
            } else {
                Tracer.debug("createSSLSocketFactory: trustStoreProperty is not of type KeyStoreProperty");
                trustStore = IBISRemoteConnector.createKeyStore(trustStoreIBISProperty.getStringValue());
                trustStoreProperty = new KeyStoreProperty(getTrustStorePropertyName(), trustStore);
            }
            trustManagers = SSLConfigUtil.getServerAuthTrustManagers(trustStore);
        } else {
            // Without a configured trust store, trustStoreProperty stays null and the default
            // server-authentication trust managers apply.
            trustManagers = SSLConfigUtil.getServerAuthTrustManagers();
        }

        // All three stay null when no key-store property exists, so the context gets no key
        // managers and the final wrapper receives nulls.
        KeyManager[] keyManagers = null;
        KeyStoreProperty keyStoreProperty = null;
        PasswordProperty keyStorePassProperty = null;

        if (this.propertyHandler.containsProperty(getKeyStorePropertyName())) {
            Tracer.debug("createSSLSocketFactory() using KeyStore from '" + getKeyStorePropertyName() + "' property");

            KeyStore keyStore;

            IBISProperty keyStoreIBISProperty = this.propertyHandler.get(getKeyStorePropertyName());
            if (keyStoreIBISProperty instanceof KeyStoreProperty) {
                keyStoreProperty = (KeyStoreProperty) keyStoreIBISProperty;
                keyStore = keyStoreProperty.getKeyStore();
            } else {
                Tracer.debug("createSSLSocketFactory: keyStoreProperty is not of type KeyStoreProperty");

                keyStore = IBISRemoteConnector.createKeyStore(keyStoreIBISProperty.getStringValue());
                keyStoreProperty = new KeyStoreProperty(getKeyStorePropertyName(), keyStore);
            }

            // Defaults to an empty password when no password property exists, so km.init below
            // still receives a char array.
            String password = "";

            IBISProperty keyStorePassIBISProperty = this.propertyHandler.get(getKeyStorePasswordPropertyName());
            if (keyStorePassIBISProperty != null) {
                // As with the stores, a non-PasswordProperty value is read as a string, with an
                // empty default, and wrapped in a new PasswordProperty.
                if (keyStorePassIBISProperty instanceof PasswordProperty) {
                    keyStorePassProperty = (PasswordProperty) keyStorePassIBISProperty;
                    password = keyStorePassProperty.getStringValue();
                } else {
                    Tracer.debug("createSSLSocketFactory: keyStorePasswordProperty is not of type PasswordProperty");

                    password = this.propertyHandler.getProperty(getKeyStorePasswordPropertyName(), "");
                    keyStorePassProperty = new PasswordProperty(getKeyStorePasswordPropertyName(), password);
                }
            }

            // The factory algorithm comes from IBISUtilsHandler, and the store password is also
            // used as the key password in init.
            final KeyManagerFactory km = KeyManagerFactory.getInstance(IBISUtilsHandler.KEY_MANAGER_FACTORY_ALGORITHM);

            km.init(keyStore, password.toCharArray());
            keyManagers = km.getKeyManagers();

        }

        // Null key managers are passed through when no key store was configured.
        sslContext.init(keyManagers, trustManagers, new SecureRandom());
        javax.net.ssl.SSLSocketFactory wrappedSslSockFactory = new SNIEnabledSocketFactory(sslContext.getSocketFactory(), hostName);
        // The property arguments may be null when the matching store or password is not
        // configured.
        return (new CertsProvidingSSLSocketFactory(wrappedSslSockFactory, keyStoreProperty, keyStorePassProperty, trustStoreProperty));
    }

}
