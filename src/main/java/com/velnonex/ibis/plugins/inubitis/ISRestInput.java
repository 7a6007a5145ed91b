/*
 * Carries every setting of one REST call as a mutable bean that checks nothing: a caller fills it
 * through the setters and the sender reads it back through the getters. A fresh instance holds
 * null, 0 or false in every field, so it has no URL, no method, no parameters and no timeout.
 */
package com.velnonex.ibis.plugins.inubitis;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * A REST call to the IS connector servlet of another server: URL, method, login, form parameters,
 * timeout in seconds (0: none) and the HTTPS stores (encoded as text).
 */
public class ISRestInput {

	private String serverURL;
	private String httpMethod;
	private String userName;
	private String password;
	/**
	 * The list is stored as passed, not copied, so changes the caller makes after setParams are
	 * seen here.
	 */
	private List<BasicNameValuePair> params;
	/**
	 * The value is not checked, so a negative number passes through unchanged.
	 */
	private int connectionTimeOut;
	/**
	 * Only a flag: the store fields below are kept whatever its value.
	 */
	private boolean https;
	/**
	 * Null when not set; each store's password sits in its own field.
	 */
	private String keyStore;
	private String keyStorePassword;
	private String trustStore;
	private String trustStorePassword;

	public String getServerURL() {
		return serverURL;
	}

	public void setServerURL(String serverURL) {
		this.serverURL = serverURL;
	}

	public String getHttpMethod() {
		return httpMethod;
	}

	public void setHttpMethod(String httpMethod) {
		this.httpMethod = httpMethod;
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

	public List<BasicNameValuePair> getParams() {
		return params;
	}

	public void setParams(List<BasicNameValuePair> params) {
		this.params = params;
	}

	public int getConnectionTimeOut() {
		return connectionTimeOut;
	}

	public void setConnectionTimeOut(int connectionTimeOut) {
		this.connectionTimeOut = connectionTimeOut;
	}

	public boolean isHttps() {
		return https;
	}

	public void setHttps(boolean https) {
		this.https = https;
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

	public String getTrustStore() {
		return trustStore;
	}

	public void setTrustStore(String trustStore) {
		this.trustStore = trustStore;
	}

	public String getTrustStorePassword() {
		return trustStorePassword;
	}

	public void setTrustStorePassword(String trustStorePassword) {
		this.trustStorePassword = trustStorePassword;
	}
}
