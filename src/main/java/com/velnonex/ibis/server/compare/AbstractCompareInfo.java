/*
 * Base of the compare areas. A caller fills in the area name and the remote engine's connection
 * settings through the setters, then calls doFetchAndCompare. Subclasses use fetchRemoteAreaData
 * for the remote side and createCompareResponse to label their result with the area. The settings
 * are read only when a fetch starts, so they must be set before doFetchAndCompare is called.
 */
package com.velnonex.ibis.server.compare;

import com.velnonex.ibis.configuration.compare.CompareResponse;
import com.velnonex.ibis.server.rest.IBISRESTClient;
import com.velnonex.ibis.server.rest.RemoteConnectionData;
import com.velnonex.ibis.utils.VelnonexException;

import org.restlet.data.Method;

/**
 * One area to compare between this and a remote process engine, with the remote engine's
 * address, login and TLS settings.
 */
public abstract class AbstractCompareInfo {

	/**
	 * Used both as the last path segment of the remote request and as the response type of every
	 * result built here.
	 */
	private String compareArea;
	private String url;
	private String username;
	private String password;
	/**
	 * Both flags are passed unchanged to RemoteConnectionData; IBISRESTClient decides what they
	 * switch on.
	 */
	private boolean serverAuth;
	private boolean clientAuth;
	/**
	 * The store locations and the password are likewise only passed through to the connection
	 * data.
	 */
	private String trustStore;
	private String keyStore;
	private String keyStorePassword;

	/**
	 * Fetches the area's data of the remote engine and compares it with the local data.
	 */
	public abstract CompareResponse doFetchAndCompare() throws VelnonexException;

	/**
	 * Fetches the compare area's data from the remote engine, e.g. base URL "base" with area "keys"
	 * asks "base/keys".
	 */
	protected CompareResponseData fetchRemoteAreaData() throws VelnonexException {
		RemoteConnectionData connectionData = new RemoteConnectionData();
		// This is plain concatenation. A url ending in a slash gives a double slash, and a null
		// area or url is joined as the text null.
		connectionData.setUrl(getUrl() + "/" + getCompareArea());
		connectionData.setMethod(Method.GET);
		connectionData.setUserName(getUsername());
		connectionData.setPassword(getPassword());
		connectionData.setServerAuth(isServerAuth());
		connectionData.setClientAuth(isClientAuth());
		connectionData.setTrustStore(getTrustStore());
		connectionData.setKeyStore(getKeyStore());
		connectionData.setKeyStorePassword(getKeyStorePassword());
		try {
			return new IBISRESTClient().callRemoteProcessEngine(connectionData);
		} catch (VelnonexException ex) {
			// A VelnonexException is rethrown as it is, so its message is not wrapped a second
			// time.
			throw ex;
		} catch (Exception ex) {
			// Every other exception, runtime ones included, becomes a VelnonexException naming the
			// area and the url.
			throw new VelnonexException("Error while getting the " + getCompareArea() + " data of " + getUrl(), ex);
		}
	}

	/**
	 * @return a response of this compare area with the given body
	 */
	protected CompareResponse createCompareResponse(String body) {
		CompareResponse responseObject = new CompareResponse();
		responseObject.setResponseBody(body);
		// The area becomes the response type, so the receiver can tell which compare the body
		// belongs to.
		responseObject.setResponseType(getCompareArea());
		return responseObject;
	}

	public String getCompareArea() {
		return compareArea;
	}

	public void setCompareArea(String compareArea) {
		this.compareArea = compareArea;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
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
