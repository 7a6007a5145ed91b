/*
 * Provides the shared HTTP/HTTPS client connector for the REST component. Loading the class
 * replaces the engine's registered client connectors with a single HttpClientHelper, and the
 * lazily created singleton adds connection parameters and an SSL context factory to its own
 * context the first time start runs. start must come before use, because these settings are
 * applied there and not in the constructor.
 */
package com.velnonex.ibis.server.rest;

import com.velnonex.ibis.plugins.utils.RelaxedHostNameVerifier;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.SSLConfigUtil;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.restlet.Client;
import org.restlet.Context;
import org.restlet.data.Parameter;
import org.restlet.data.Protocol;
import org.restlet.engine.Engine;
import org.restlet.engine.connector.ConnectorHelper;
import org.restlet.engine.connector.HttpClientHelper;
import org.restlet.engine.ssl.SslContextFactory;
import org.restlet.util.Series;

/**
 * velnonex default restlet client
 *
 *
 */
public class DefaultRestletClient extends Client {

    /**
     * Fixed to HTTP and HTTPS and passed to the superclass constructor so this client accepts both
     * schemes.
     */
    private static final List<Protocol> protocols = new ArrayList<Protocol>(2);

    private boolean connectionSettingsApplied = false;

    static {
        protocols.add(Protocol.HTTP);
        protocols.add(Protocol.HTTPS);

        //register the HTTP client helper as the only client connector
        List<ConnectorHelper<Client>> registeredClients = new ArrayList<ConnectorHelper<Client>>(1);
        // Exists only to give the helper a Client to bind to; the registration is engine-wide and
        // affects every client created afterwards.
        Client dummyClient = new Client(Protocol.HTTP);
        registeredClients.add(new org.restlet.engine.connector.HttpClientHelper(dummyClient));
        Engine.getInstance().setRegisteredClients(registeredClients);
    }

    private static class InstanceHolder {
        static final DefaultRestletClient INSTANCE = new DefaultRestletClient();
    }

    /**
     * Gets a singleton instance of this client
     * @return the singleton instance
     */
    public static DefaultRestletClient getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private DefaultRestletClient() {
        // Names HttpClientHelper explicitly so the connector matches the helper registered in the
        // static block.
        super(new Context(), protocols, HttpClientHelper.class.getCanonicalName());
    }

    @Override
    public synchronized void start() throws Exception {
        if (!connectionSettingsApplied) {
            applyConnectionSettings();
            // Set only after applyConnectionSettings returns, so if SSL setup throws, the next
            // start call tries again instead of skipping the settings.
            connectionSettingsApplied = true;
        }
        super.start();
    }

    private void applyConnectionSettings() throws VelnonexException {
        getContext().getParameters().add("useCaches", "false");
        getContext().getParameters().add("allowUserInteraction", "false");

        //default read timeout of 10 minutes
        int timeout = 600000;

        // 600000 ms is 600 seconds, the longest a read may block before timing out.
        getContext().getParameters().add("readTimeout", String.valueOf(timeout));

        // Any SSL setup failure makes start fail with an VelnonexException.
        try {
            initSSLContext();
        } catch (Exception e) {
            throw new VelnonexException("Error setting SSL context", e);
        }
    }

    private void initSSLContext() throws Exception {
        if (RelaxedHostNameVerifier.isEnabled()) {
            getContext().getAttributes().put("hostnameVerifier", new RelaxedHostNameVerifier());
        }

        SSLContext sslContext = javax.net.ssl.SSLContext.getInstance("SSL");
        KeyManager[] keyManagers = null;
        TrustManager[] trustManagers = null;

        trustManagers = SSLConfigUtil.getServerAuthTrustManagers();

        // No key managers are given, so this context presents no client certificate; only the
        // trust managers from SSLConfigUtil take part.
        sslContext.init(keyManagers, trustManagers, new SecureRandom());

        // Hands out the one prebuilt context and ignores connector parameters, so SSL parameters
        // set on the context cannot change it.
        SslContextFactory sslContextFactory = new SslContextFactory() {
            @Override
            public SSLContext createSslContext() throws Exception {
                return sslContext;
            }

            @Override
            public void init(Series<Parameter> parameters) {
                //ignore
            }
        };

        getContext().getAttributes().put("sslContextFactory", sslContextFactory);
    }

}
