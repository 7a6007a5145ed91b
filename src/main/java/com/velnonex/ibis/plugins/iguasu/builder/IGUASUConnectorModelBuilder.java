/*
 * Collects the settings for one IGUASU connection through chained setters and then hands itself to
 * the model constructor in build(). The settings are the endpoint URL, the flow identity, server
 * and client authentication switches with their options, truststore and keystore files, passwords
 * and aliases, and an optional request timeout. The URL is fixed when the builder is created.
 * Every other field keeps its Java default (null or false) until its setter is called. The getters
 * return the fields exactly as stored.
 */
package com.velnonex.ibis.plugins.iguasu.builder;

import com.velnonex.ibis.plugins.iguasu.model.IGUASUConnectorModel;

import java.net.URI;
import java.util.Optional;

public class IGUASUConnectorModelBuilder {
    /**
     * Final and set only by the constructor, so the endpoint of a builder cannot be changed
     * afterwards.
     */
    private final URI iguasuURL;
    private String flowKey;
    private String flowName;
    private String flowDescription;
    private boolean serverAuth;
    private String  truststore;
    private String  trustStorePassword;
    private boolean clientAuth;
    private String  keystore;
    private String  keyStorePassword;
    private String serverAuthOption;
    private String trustStoreAlias;
    private String clientAuthOption;
    private String keystoreAlias;
    /**
     * Stays null, not Optional.empty(), unless timout is called.
     */
    private Optional<Integer> requestTimeout;

    public IGUASUConnectorModelBuilder(URI iguasuURL) {
        this.iguasuURL = iguasuURL;
    }

    /**
     * Sets all three flow fields together, so a second call replaces all of them, including with
     * nulls.
     */
    public IGUASUConnectorModelBuilder flow(String key, String name, String description) {
        this.flowKey = key;
        this.flowName = name;
        this.flowDescription = description;
        return this;
    }

    /**
     * The flag and the option are stored as given, and nothing checks that they agree.
     */
    public IGUASUConnectorModelBuilder serverAuth(boolean serverAuth, String serverAuthOption) {
        this.serverAuth = serverAuth;
        this.serverAuthOption = serverAuthOption;
        return this;
    }

    /**
     * Path and password are stored as plain strings and are not checked or opened here.
     */
    public IGUASUConnectorModelBuilder trustStoreFile(String truststore, String trustStorePassword) {
        this.truststore = truststore;
        this.trustStorePassword = trustStorePassword;
        return this;
    }

    public IGUASUConnectorModelBuilder trustStoreAlias(String trustStoreAlias) {
        this.trustStoreAlias = trustStoreAlias;
        return this;
    }

    public IGUASUConnectorModelBuilder clientAuth(boolean clientAuth, String clientAuthOption) {
        this.clientAuth = clientAuth;
        this.clientAuthOption = clientAuthOption;
        return this;
    }

    public IGUASUConnectorModelBuilder keyStoreFile(String keystore, String keyStorePassword) {
        this.keystore = keystore;
        this.keyStorePassword = keyStorePassword;

        return this;
    }

    public IGUASUConnectorModelBuilder keyStoreAlias(String keystoreAlias) {
        this.keystoreAlias = keystoreAlias;
        return this;
    }

    /**
     * Stores the Optional itself, so passing null leaves the field null.
     */
    public IGUASUConnectorModelBuilder timout(Optional<Integer> requestTimeout){
        this.requestTimeout = requestTimeout;
        return this;
    }

    /**
     * Each call constructs a new model from this builder's current state, so the builder can be
     * changed and built again.
     */
    public IGUASUConnectorModel build() {
        return new IGUASUConnectorModel(this);
    }

    public URI getIguasuURL() {
        return iguasuURL;
    }

    public String getFlowKey(){
        return flowKey;
    }

    public String getFlowName(){
        return flowName;
    }

    public String getFlowDescription(){
        return flowDescription;
    }

    public boolean isServerAuth(){
        return serverAuth;
    }

    public String getTruststore(){
        return truststore;
    }

    public String getTrustStorePassword(){
        return trustStorePassword;
    }

    public boolean isClientAuth(){
        return clientAuth;
    }

    public String getKeystore(){
        return keystore;
    }

    public String getKeyStorePassword(){
        return keyStorePassword;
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

    public Optional<Integer> getRequestTimeout() {
        return requestTimeout;
    }
}
