/*
 * Builds and starts a Jetty WebSocketClient for a connector model and rejects any URL that does
 * not start with "wss". The TLS factory is fixed to TLSv1.3. It gets a truststore when server auth
 * is on and a keystore when client auth is on. Each store is loaded as PKCS12, either from a
 * password-manager entry named by an alias or from the store text and password held in the model.
 * The factory feeds a ClientConnector and HttpClient, proxy settings are applied, and the client
 * is started with an eight-hour idle timeout before it is returned.
 */
package com.velnonex.ibis.plugins.iguasu.websocket.handler;

import com.velnonex.ibis.plugins.iguasu.IGUASUConnectorException;
import com.velnonex.ibis.plugins.iguasu.model.IGUASUConnectorModel;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.PasswordManagerData;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.ssl.readers.EmptyKeyStoreException;
import com.velnonex.ibis.utils.ssl.readers.pkcs.PKCS12KeyStoreReader;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.time.Duration;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.dynamic.HttpClientTransportDynamic;
import org.eclipse.jetty.io.ClientConnectionFactory;
import org.eclipse.jetty.io.ClientConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.client.WebSocketClient;

public class IGUASUWebSocketClientHandler {

    private static final IBISTracer TRACER = IBISTracer.getTracer(IGUASUWebSocketClientHandler.class);
    private final IGUASUProxyHandler proxyHandler;

    public IGUASUWebSocketClientHandler(IGUASUProxyHandler proxyHandler) {
        this.proxyHandler = proxyHandler;
    }

    public WebSocketClient createWebSocketClient(IGUASUConnectorModel model) throws IGUASUConnectorException {
        TRACER.debug("Creating WebSocket Client");
        if (!model.getIguasuURL().toString().startsWith("wss")) {
            TRACER.error("Unsupported protocol. Only WebSocket Secure(wss) is supported.");
            throw new IGUASUConnectorException("Error.unsupportedProtocol");
        }
        // Any failure while building or starting is logged and rethrown wrapped in
        // IGUASUConnectorException, including store loading and proxy port parsing.
        try {
            SslContextFactory.Client sslContextFactory = getSslContextFactory(model);
            ClientConnector clientConnector = new ClientConnector();
            clientConnector.setSslContextFactory(sslContextFactory);
            HttpClient httpClient = new HttpClient(new HttpClientTransportDynamic(clientConnector,
                    new ClientConnectionFactory.Info[0]));

            proxyHandler.applyProxySettings(httpClient);

            WebSocketClient client = new WebSocketClient(httpClient);
            client.setIdleTimeout(Duration.ofHours(8));
            // The client is returned already started, so callers can connect at once. Stopping it
            // falls to whoever holds it, as WebSocketSessionCache does.
            client.start();
            return client;
        } catch (Exception ex) {
            TRACER.error("Failed to start web socket client", ex);
            throw new IGUASUConnectorException("Error.webSocketClientStartError", ex);
        }
    }

    private SslContextFactory.Client getSslContextFactory(IGUASUConnectorModel model)
            throws EmptyKeyStoreException, CertificateException, KeyStoreException, IOException,
            NoSuchAlgorithmException {
        SslContextFactory.Client sslContextFactory = new SslContextFactory.Client();
        sslContextFactory.setProtocol("TLSv1.3");
        if (model.isServerAuth()) {
            // The option value "aliasText" selects the alias path; any other value, including
            // null, falls through to the store held in the model.
            if ("aliasText".equals(model.getServerAuthOption())) {
                sslContextFactory.setTrustStore(createTrustStoreFromAlias(model.getTrustStoreAlias()));
            } else {
                sslContextFactory.setTrustStore(createKeyStore(model.getTruststore(), model.getTrustStorePassword()));
            }
        }

        if (model.isClientAuth()) {
            if ("aliasText".equals(model.getClientAuthOption())) {
                // The alias lookup runs once, and its result feeds both the keystore and its
                // password. An unknown alias gives a null keystore and an empty key manager
                // password.
                PasswordManagerData pwdData = getPasswordManagerData(model.getKeystoreAlias());
                String keyManagerPassword = null != pwdData?  pwdData.getKeystorePassword(): "";
                sslContextFactory.setKeyStore(createKeyStoreFromAlias(pwdData));
                sslContextFactory.setKeyManagerPassword(keyManagerPassword);
            } else {
                sslContextFactory.setKeyStore(createKeyStore(model.getKeystore(), model.getKeyStorePassword()));
                // The inline keystore's password doubles as the key manager password.
                sslContextFactory.setKeyManagerPassword(model.getKeyStorePassword());
            }
        }
        return sslContextFactory;
    }

    /**
     * Returns null when the alias has no password-manager entry or the entry holds no truststore.
     */
    private KeyStore createTrustStoreFromAlias(String alias)
            throws EmptyKeyStoreException, CertificateException, KeyStoreException, IOException, NoSuchAlgorithmException {
        PasswordManagerData pwdData = getPasswordManagerData(alias);
        if (pwdData != null) {
            return createKeyStore(pwdData.getTruststore(), pwdData.getTruststorePassword());
        }
        return null;
    }

    private KeyStore createKeyStoreFromAlias(PasswordManagerData pwdData)
            throws EmptyKeyStoreException, CertificateException, KeyStoreException, IOException, NoSuchAlgorithmException {
        if (pwdData != null) {
            return createKeyStore(pwdData.getKeystore(), pwdData.getKeystorePassword());
        }
        return null;
    }

    /**
     * Looks up the entry through the server's configuration data facade; the callers in this class
     * treat a null result as no entry.
     */
    private PasswordManagerData getPasswordManagerData(String alias) {
        return ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade()
                .getPasswordDataFromAlias(alias);
    }

    /**
     * The store text goes to PKCS12KeyStoreReader with the password as a char array, so password
     * must be non-null whenever keystore is set. An unset keystore yields null rather than an
     * empty store.
     */
    private KeyStore createKeyStore(String keystore, String password) throws EmptyKeyStoreException, CertificateException, KeyStoreException, IOException, NoSuchAlgorithmException {
        if (StringUtil.isSet(keystore)) {
            PKCS12KeyStoreReader pkcs12KeyStoreReader = new PKCS12KeyStoreReader();
            return pkcs12KeyStoreReader.buildKeyStore(keystore, password.toCharArray());
        }
        return null;
    }

}
