/*
 * Holds the settings of one IGUASU connector: its URL, the callable flow key, name and
 * description, SSL server and client authentication flags, stores, passwords, aliases and options,
 * and a request timeout. An instance is filled once, either by copying every value from a builder
 * or by reading named keys from a module property handler with defaults, and is only read
 * afterwards. The workflow execution handler uses the property-handler form to obtain the IGUASU
 * URL of a configured connector.
 */
package com.velnonex.ibis.plugins.iguasu.model;

import com.velnonex.ibis.plugins.iguasu.builder.IGUASUConnectorModelBuilder;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;

/**
 * Model of the IGUASU connector specific attributes
 */
public class IGUASUConnectorModel {

    private static final IBISTracer TRACER = IBISTracer.getTracer(IGUASUConnectorModel.class);

    private final URI iguasuURL;

    private final String iguasuCallableFlowKey;

    private final String iguasuCallableFlowName;

    private final String iguasuCallableFlowDescription;
    private final boolean serverAuth;

    private final String truststore;

    private final String trustStorePassword;

    private final boolean clientAuth;

    private final String keystore;

    private final String keyStorePassword;

    private final Optional<Integer> requestTimeout;

    private final String serverAuthOption;

    private final String trustStoreAlias;

    private final String clientAuthOption;

    private final String keystoreAlias;



    /**
     * Copies the builder's values as they are, with no defaults applied here; an empty timeout
     * Optional is turned into 600 only by getRequestTimeout.
     */
    public IGUASUConnectorModel(IGUASUConnectorModelBuilder builder) {
        this.iguasuURL = builder.getIguasuURL();
        this.iguasuCallableFlowKey = builder.getFlowKey();
        this.iguasuCallableFlowName = builder.getFlowName();
        this.iguasuCallableFlowDescription = builder.getFlowDescription();

        this.serverAuth = builder.isServerAuth();
        this.truststore = builder.getTruststore();
        this.trustStorePassword = builder.getTrustStorePassword();
        this.clientAuth = builder.isClientAuth();
        this.keystore = builder.getKeystore();
        this.keyStorePassword = builder.getKeyStorePassword();
        this.requestTimeout = builder.getRequestTimeout();

        this.serverAuthOption = builder.getServerAuthOption();
        this.trustStoreAlias = builder.getTrustStoreAlias();
        this.clientAuthOption = builder.getClientAuthOption();
        this.keystoreAlias = builder.getKeystoreAlias();

    }

    /**
     * Missing string keys become empty strings and missing authentication flags become false.
     */
    public IGUASUConnectorModel(IBISPropertyHandler propertyHandler) {
        this.iguasuURL = parseIguasuURL(propertyHandler);
        this.iguasuCallableFlowKey = propertyHandler.getProperty("IguasuCallableFlowKey", "");
        this.iguasuCallableFlowName = propertyHandler.getProperty("IguasuCallableFlowName", "");
        this.iguasuCallableFlowDescription = propertyHandler.getProperty("IguasuCallableFlowDescription", "");
        this.serverAuth = propertyHandler.getBoolProperty("SSLAuthServer", false);
        this.truststore = propertyHandler.getProperty("SSLTrustStore", "");
        // The password is looked up under exactly this key spelling, so it must be stored under
        // it.
        this.trustStorePassword = propertyHandler.getProperty("SSlTrustStorePass", "");
        this.clientAuth = propertyHandler.getBoolProperty("SSLAuthClient", false);
        this.keystore = propertyHandler.getProperty("SSLKeyStore", "");
        this.keyStorePassword = propertyHandler.getProperty("SSLKeyStorePass", "");
        // The interval is used only when the Timeout flag is true. For example, Timeout true with
        // TimeoutInterval 30 gives 30, while Timeout false gives 600 whatever the interval.
        this.requestTimeout = Optional.of(propertyHandler.getBoolProperty("Timeout") ?
                propertyHandler.getIntProperty("TimeoutInterval", 600) :
                600);
        this.serverAuthOption = propertyHandler.getProperty("SSLServerAuthOption", "");
        this.trustStoreAlias = propertyHandler.getProperty("SSLTruststoreAlias", "");
        this.clientAuthOption = propertyHandler.getProperty("SSLClientAuthOption", "");
        this.keystoreAlias = propertyHandler.getProperty("SSLKeystoreAlias", "");
    }

    /**
     * Parse IGUASU URL
     *
     * @param propertyHandler PropertyHandler with IGUASU URL
     * @return Returns parsed URL of IGUASU
     */
    private URI parseIguasuURL(final IBISPropertyHandler propertyHandler) {
        // A malformed value is logged at debug level and yields null, so getIguasuURL can return
        // null for a badly configured connector.
        try {
            return new URI(propertyHandler.getProperty("IguasuURL", ""));
        } catch (final URISyntaxException ex) {
            TRACER.debugf("URL not in correct format");
            return null;
        }
    }

    /**
     * The property-handler constructor always stores a value here, so the 600 fallback applies
     * only when a builder supplied an empty Optional.
     */
    public int getRequestTimeout() {
        return requestTimeout.orElse(600);
    }
    public String getIguasuCallableFlowKey() {
        return iguasuCallableFlowKey;
    }

    public String getIguasuCallableFlowDescription() {
        return iguasuCallableFlowDescription;
    }

    public String getIguasuCallableFlowName() {
        return iguasuCallableFlowName;
    }

    public URI getIguasuURL() {
        return iguasuURL;
    }

    public String getTruststore() {
        return truststore;
    }

    public String getKeystore() {
        return keystore;
    }

    public String getKeyStorePassword() {
        return keyStorePassword;
    }

    public String getTrustStorePassword() {
        return trustStorePassword;
    }

    public boolean isServerAuth() {
        return serverAuth;
    }

    public boolean isClientAuth() {
        return clientAuth;
    }

    public String getServerAuthOption() {
        return serverAuthOption;
    }

    public String getTrustStoreAlias() {
        return trustStoreAlias;
    }

    public String getClientAuthOption() {
        return clientAuthOption;
    }

    public String getKeystoreAlias() {
        return keystoreAlias;
    }

}
