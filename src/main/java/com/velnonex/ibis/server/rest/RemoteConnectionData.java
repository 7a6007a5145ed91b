/*
 * Mutable holder filled through setters, with no checks or defaults beyond Java's. An unset URL,
 * method or store stays null, and connectionTimeOut starts at 0, which the javadoc reads as no
 * timeout.
 */
package com.velnonex.ibis.server.rest;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.restlet.data.Method;

/**
 * What {@link IBISRESTClient} needs to call the REST API of a remote process engine: URL, HTTP
 * method, query parameters, basic-auth credentials, timeout in seconds (0: none) and the TLS
 * stores (encoded as text, see IBISRESTClient.createKeyStore).
 */
public class RemoteConnectionData {

    private String url;
    private Method method;
    /**
     * The setter keeps the caller's list itself, so later changes to that list are visible here.
     */
    private List<BasicNameValuePair> params;
    private String userName;
    private String password;
    private int connectionTimeOut;
    /**
     * Plain flags that start as false until set.
     */
    private boolean serverAuth;
    private boolean clientAuth;
    /**
     * Stored as text, unlike a KeyStore object; turning it into a store is left to the client.
     */
    private String trustStore;
    private String keyStore;
    /**
     * Kept apart from keyStore and also null until set.
     */
    private String keyStorePassword;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Method getMethod() {
        return method;
    }

    public void setMethod(Method method) {
        this.method = method;
    }

    public List<BasicNameValuePair> getParams() {
        return params;
    }

    public void setParams(List<BasicNameValuePair> params) {
        this.params = params;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getConnectionTimeOut() {
        return connectionTimeOut;
    }

    public void setConnectionTimeOut(int connectionTimeOut) {
        this.connectionTimeOut = connectionTimeOut;
    }

    public boolean isServerAuth() {
        return serverAuth;
    }

    public void setServerAuth(boolean serverAuth) {
        this.serverAuth = serverAuth;
    }

    public boolean isClientAuth() {
        return clientAuth;
    }

    public void setClientAuth(boolean clientAuth) {
        this.clientAuth = clientAuth;
    }

    public String getTrustStore() {
        return trustStore;
    }

    public void setTrustStore(String trustStore) {
        this.trustStore = trustStore;
    }

    public String getKeyStore() {
        return keyStore;
    }

    public void setKeyStore(String keyStore) {
        this.keyStore = keyStore;
    }

    public String getKeyStorePassword() {
        return keyStorePassword;
    }

    public void setKeyStorePassword(String keyStorePassword) {
        this.keyStorePassword = keyStorePassword;
    }
}
