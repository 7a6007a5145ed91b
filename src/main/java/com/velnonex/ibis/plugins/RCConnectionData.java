/*
 * A plain holder for one connector call, filled through setters and read back unchanged; it does
 * no validation and keeps no other state. The class itself does not require any fields to be set
 * together, for example params versus entity, or the store fields versus the https flag.
 */
package com.velnonex.ibis.plugins;

import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * What a call to a remote connector needs: URL, HTTP method, form parameters or body, timeout in
 * seconds (0: none) and the HTTPS stores (encoded as text, see IBISRemoteConnectorUtil).
 */
public class RCConnectionData {

	private String serverURL;
	private String httpMethod;
	/**
	 * Form parameters as name/value pairs. The setter stores the list it is given, so later
	 * changes the caller makes to that list show here.
	 */
	private List<BasicNameValuePair> params;
	private HttpEntity entity;
	/**
	 * Stays 0 when never set, which the class comment defines as no timeout.
	 */
	private int connectionTimeOut;
	/**
	 * False unless set; the three store fields below belong to HTTPS calls.
	 */
	private boolean https;
	private String trustStore;
	private String keyStore;
	private String keyStorePassword;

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

	public List<BasicNameValuePair> getParams() {
		return params;
	}

	public void setParams(List<BasicNameValuePair> params) {
		this.params = params;
	}

	public HttpEntity getEntity() {
		return entity;
	}

	public void setEntity(HttpEntity entity) {
		this.entity = entity;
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
