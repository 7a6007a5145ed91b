package com.velnonex.ibis.common;

import com.velnonex.ibis.configuration.IBISConfigurationSuite;
import com.velnonex.ibis.configuration.utils.ConnectionData;
import com.velnonex.ibis.configuration.utils.IBISEventWorkerThread;
import com.velnonex.ibis.configuration.utils.IBISServerConnection;
import com.velnonex.ibis.configuration.utils.ISSpin;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.configuration.utils.options.SystemUserOptions;
import com.velnonex.ibis.server.utils.IBISLocalServerClient;
import com.velnonex.ibis.soap.IBISSoapClient;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISVersion;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.xmlrpc.IBISXmlRpcClient;

/**
 * This class provides the client interface to the velnonex IBIS server
 * 
 */
public class IBISClient {

	private static final IBISTracer Tracer = IBISTracer.getTracer(IBISClient.class);

	/**
	 * the server connection shared for the current instance of iS
	 */
	private static IBISServerConnection myServerConnection;

	private static VelnonexException wrongClientPatchVersionException;
	private static VelnonexException forceInitialPasswordChange;
	private static VelnonexException forceTimeoutPasswordChange;
	private static VelnonexException wrongLicense;

	/**
	 * Standard Constructor
	 */
	private IBISClient() {

	}

	/**
	 * This method returns the Interface to call the IBIS-Server, depending on
	 * the serverURL property. If a Connection already exists and only the
	 * username/password is wrong or changed, this method will not create a new
	 * connection but re-login the user.\n If a new Connection is successfully
	 * created or logged, the data is read from decoded from the
	 * {@link CurrentUser}.
	 * 
	 * @return for this connection
	 */
	public static I_IBISClientInterface getInstance() {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getInstance()");
		}
		try {
			if (CurrentUser.isHijacker()) {
				// The connection data is copied so that setting the hijacker credentials does not
				// change CurrentUser's own data.
				ConnectionData connectionData = CurrentUser.getConnectionData().copy();
				connectionData.setUserName(CurrentUser.getHijackerName());
				connectionData.setPassword(CurrentUser.getHijackerPassword());
				getInstance(connectionData, CurrentUser.getTargetURL(), false, false);
			} else {
				getInstance(CurrentUser.getConnectionData().copy(), CurrentUser.getTargetURL(), false, false);
			}
		} catch (Exception e) {
			Tracer.error("Exception in getInstance() ---> " + e.getMessage(), e);
			//another technical reason: Connection refused. Don't delete your connection
			if (!e.getMessage().contains("Connection refused")) {
				myServerConnection = null;
			}

		}
		// This returns the shared field, not the result of the call above. After a swallowed
		// failure it may be null or the connection kept from before.
		return myServerConnection;
	}

	/**
	 * This method returns the Interface to call the IBIS-Server, depending on
	 * the serverURL property. If a Connection already exists and only the
	 * username/password is wrong or changed, this method will not create a new
	 * connection but re-login the user.\n If a new Connection is successfully
	 * created or logged, the data is read from decoded from the
	 * {@link CurrentUser}.
	 * 
	 * @return for this connection
	 */
	public static I_IBISClientInterface getInstanceIgnoreConnectionErrors() {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getInstanceIgnoreConnectionErrors()");
		}
		I_IBISClientInterface ibisclient = null;

		try {
			if (CurrentUser.isHijacker()) {
				ConnectionData connectionData = CurrentUser.getConnectionData().copy();
				connectionData.setUserName(CurrentUser.getHijackerName());
				connectionData.setPassword(CurrentUser.getHijackerPassword());
				ibisclient = getInstance(connectionData, CurrentUser.getTargetURL(), false, true);
			} else {
				ibisclient = getInstance(CurrentUser.getConnectionData().copy(), CurrentUser.getTargetURL(), false, true);
			}
		} catch (Exception e) {
			// Any failure yields null here, and unlike getInstance() the shared connection is not
			// discarded.
			Tracer.error("Exception in getIBISClientIgnoreErrors ---> " + e.getMessage(), e);
		}

		return ibisclient;
	}

	/**
	 * This method returns the Interface to call the IBIS-Server, depending on
	 * the serverURL property. If a Connection already exists and only the
	 * username/password is wrong or changed, this method will not create a new
	 * connection but re-login the user.\n If a new Connection is successfully
	 * created or logged, the data is read from decoded from the
	 * {@link CurrentUser}.\r\n All method calls on the I_IBISClientInterface
	 * will be BLOCKING!
	 * 
	 * @return blocking I_IBISClientInterface
	 */
	public static I_IBISClientInterface getBlockingInstance() {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getBlockingInstance()");
		}
		I_IBISClientInterface client = getInstance();

		// A null client is passed through unwrapped; callers must check for null.
		return (client == null)
				? null
				: (I_IBISClientInterface) ISSpin.blockingOff(client);
	}

	/**
	 * This method returns the Interface to call the IBIS-Server, depending on
	 * the serverURL property. If a Connection already exists and only the
	 * username/password is wrong or changed, this method will not create a new
	 * connection but re-login the user.\n If a new Connection is successfully
	 * created or logged, the data is read from decoded from the
	 * {@link CurrentUser}.\r\n All method calls on the I_IBISClientInterface
	 * will be BLOCKING!
	 * 
	 * @return blocking I_IBISClientInterface
	 */
	public static I_IBISClientInterface getBlockingInstanceIgnoreConnectionErrors() {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getBlockingInstance()");
		}
		I_IBISClientInterface client = getInstanceIgnoreConnectionErrors();

		return (client == null) ? null
				: (I_IBISClientInterface) ISSpin.blockingOff(client);
	}

	/**
	 * This method returns the Interface to call the IBIS-Server, depending on
	 * the serverURL property. If a Connection already exists and only the
	 * username/password is wrong or changed, this method will not create a new
	 * connection but re-login the user.\n If a new Connection is successfully
	 * created or logged, the data is read from decoded from the
	 * {@link CurrentUser}.\r\n All method calls on the I_IBISClientInterface
	 * will be NON-BLOCKING!
	 * 
	 * @return non-blocking I_IBISClientInterface
	 */
	public static I_IBISClientInterface getNonBlockingInstance() {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getNonBlockingInstance()");
		}
		I_IBISClientInterface client = getInstance();

		return (client == null) ? null
				: (I_IBISClientInterface) ISSpin.nonBlockingOff(client);
	}

	/**
	 * This method returns the Interface to call the IBIS-Server, depending on
	 * the serverURL property. If a Connection already exists and only the
	 * username/password is wrong or changed, this method will not create a new
	 * connection but re-login the user.\n If a new Connection is successfully
	 * created or logged, the data is read from decoded from the
	 * {@link CurrentUser}.\r\n All method calls on the I_IBISClientInterface
	 * will be NON-BLOCKING!
	 * 
	 * @return non-blocking I_IBISClientInterface
	 */
	public static I_IBISClientInterface getNonBlockingInstanceIgnoreConnectionErrors() {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getNonBlockingInstance()");
		}
		I_IBISClientInterface client = getInstanceIgnoreConnectionErrors();

		return (client == null) ? null
				: (I_IBISClientInterface) ISSpin.nonBlockingOff(client);
	}

	/**
	 * 
	 * This method returns the Interface to call the IBIS-Server, depending on
	 * the serverURL property. If a Connection already exists and only the
	 * username/password is wrong or changed, this method will not create a new
	 * connection but re-login the user.\n If a new Connection is successfully
	 * created or logged, the data is read from the ConnectionData Object.
	 * 
	 * The Method will propagate all Velnonex Errors to be handled within the
	 * Business Logic.
	 * 
	 * @param connectionData
	 * @param targetURL
	 *            The target triple service URL
	 * @param testMode
	 *            flag for switching testMode on/off. In Test-Mode, the server
	 *            url, username and password of the current user are not
	 *            changed
	 * @param ignoreConnectionErrors
	 *            flag for switching ignoreConnectionErrors on/off. If the flag
	 *            is set to true, the underlying client of the connection is
	 *            returned.
	 * @return for this connection
	 * @throws VelnonexException
	 *             underlying error.
	 */
	public static I_IBISClientInterface getInstance(ConnectionData connectionData, String targetURL, boolean testMode, boolean ignoreConnectionErrors) throws VelnonexException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getIBISClient(" + connectionData.toString() + ", targetURL=" + targetURL + ", testMode=" + testMode + ", ignoreConnectionErrors=" + ignoreConnectionErrors + ")");
		}
		Tracer.debug("getServerURL:" + connectionData.getServerURL() + "CurrentUser.getUrl():" + CurrentUser.getUrl() + "CurrentUser.getName():" + CurrentUser.getName());
		/*
		 * check if there is a connection with the requested server - - if not
		 * create a new connection
		 */
		boolean alreadyLoggedIn = false;
		// A new client is built and logged in when in test mode, when there is no shared connection
		// or when the requested server URL differs from the current user's URL. Otherwise the
		// existing connection is reused and only re-logged in further down if the credentials differ.
		if (testMode || myServerConnection == null || !connectionData.getServerURL().equals(CurrentUser.getUrl())) {

			Tracer.debug("Creating a new server connection to " + connectionData.getServerURL());

			I_IBISClientInterface ibisClient = getIBISClientInstance(connectionData, targetURL);

			Tracer.debug("Trying to login the user...");
			//try to get a connection and to login at the same time
			try {
				ibisClient.loginUserWithVersion(connectionData.getUserName(), connectionData.getPassword(), IBISVersion.getActualVersion().toString());
				wrongClientPatchVersionException = null;
				forceInitialPasswordChange = null;

				forceTimeoutPasswordChange = null;
				wrongLicense = null;
			} catch (VelnonexException ex) {
				if (ex.getMessage().contains("WrongClientPatchVersion")) {
					wrongClientPatchVersionException = ex;

				} else if (ex.getMessage().contains("UserForcePasswordChangeInitial")) {
					forceInitialPasswordChange = ex;

				} else if (ex.getMessage().contains("UserForcePasswordChangeTimeout")) {

					forceTimeoutPasswordChange = ex;
				} else if (ex.getMessage().contains("WrongLicense")) {
					wrongLicense = ex;

				} else {

					// Any other login failure clears all four flags and rethrows before
					// myServerConnection is assigned, so an existing shared connection stays in
					// place.
					wrongClientPatchVersionException = null;
					forceInitialPasswordChange = null;

					forceTimeoutPasswordChange = null;
					wrongLicense = null;
					throw ex;
				}

			}

			// This keeps the credential check below from sending a second login over the
			// connection that was just logged in.
			alreadyLoggedIn = true;

			//test mode: keep the shared connection untouched
			if (testMode) {
				return (ignoreConnectionErrors || IBISConfigurationSuite.ToolsetInServerMode) ? ibisClient : new IBISServerConnection(ibisClient);
			}

			//everything fine: set myserverConnection
			myServerConnection = new IBISServerConnection(ibisClient);

		}
		if (myServerConnection != null && myServerConnection.getIBISClient() instanceof IBISSoapClient) {
			try {
				IBISSoapClient soapClient = (IBISSoapClient) myServerConnection.getIBISClient();
				int currentSoapTimeout = soapClient.getTimeout();
				// The option is given in seconds and the client works in milliseconds, so 60
				// becomes 60000 ms. The client is only updated when the value differs.
				int newSoapTimeout = WorkSpace.getProperty(SystemUserOptions.SoapTimeout).integerValue() * 1000;
				if (currentSoapTimeout != newSoapTimeout) {
					Tracer.debug("Changed the soap timeout from "+currentSoapTimeout+" ms to "+newSoapTimeout+" ms");
					soapClient.setTimeout(newSoapTimeout);
				}
				// The target URL is reapplied on every call, including for a reused connection.
				// Failures here are logged and do not fail the call.
				soapClient.setTargetURL(targetURL);
			} catch (Exception ex) {
				Tracer.error("Ignore error during timeout initialization.", ex);
			}
		}
		//url not yet specified? Use it
		if (!connectionData.getServerURL().equals(CurrentUser.getUrl()) && !testMode) {
			Tracer.debug("Setting the new server url " + connectionData.getServerURL() + " to the current user.");
			CurrentUser.getConnectionData().setServerURL(connectionData.getServerURL());
		}

		//if the username or password have changed (or are new from the connections) do a new login
		if (!connectionData.getUserName().equals(CurrentUser.getName()) || !connectionData.getPassword().equals(CurrentUser.getPassword())) {
			if (!alreadyLoggedIn) {

				Tracer.debug("Login with new username or password...");
				//log in with the data from the connections
				if (CurrentUser.isHijacker()) {
					myServerConnection.loginUser(connectionData.getUserName(), connectionData.getPassword());
				} else {
					myServerConnection.getIBISClient().loginUser(connectionData.getUserName(), connectionData.getPassword());
				}
			}

			//everything fine; if it isnt a test, set the CurrentUser
			if (!testMode && !CurrentUser.isHijacker()) {
				Tracer.log("Seting new username and password...");
				CurrentUser.getConnectionData().setUserName(connectionData.getUserName());
				CurrentUser.getConnectionData().setPassword(connectionData.getPassword());
				//make sure the event worker gets a new session
				IBISEventWorkerThread.getInstance().unsubscribe();

			}

		} else {
			Tracer.debug("Same user and password, no relogin necessary.");
		}

		// In server mode, or when connection errors are ignored, the raw client is returned
		// instead of the shared connection wrapper.
		if (ignoreConnectionErrors || IBISConfigurationSuite.ToolsetInServerMode) {

			return myServerConnection.getIBISClient();
		}

		return myServerConnection;
	}

	private static I_IBISClientInterface getIBISClientInstance(ConnectionData connectionData, String targetURL) throws VelnonexException {

		// The SSL store files are checked before the client type is chosen, so a missing store
		// throws even in server mode, where the local client does not use them.
		SSLConnectionData sslConnectionData = checkSSLConnectionData(connectionData);

		I_IBISClientInterface ibisClient;
		// In server mode the local client is used whatever the URL is. Otherwise the servlet name
		// in the URL picks the protocol, and SoapServlet is tested first.
		if (IBISConfigurationSuite.ToolsetInServerMode) {
			ibisClient = new IBISLocalServerClient();
		} else if (connectionData.getServerURL().contains("SoapServlet")) {//$NON-NLS-1$
			ibisClient = new IBISSoapClient(connectionData.getServerURL(), sslConnectionData.getTrustStore(), connectionData.getServerTrustStorePassword(), sslConnectionData.getKeyStore()/*keyStore*/, connectionData.getClientKeyStorePassword()/*keyStorePassword*/, connectionData.isEnableHostnameVerification());
			((IBISSoapClient) ibisClient).setTargetURL(targetURL);
		} else if (connectionData.getServerURL().contains("XmlRpcServlet")) {//$NON-NLS-1$
			// The XML-RPC client receives neither the trust store password nor the hostname
			// verification flag.
			ibisClient = new IBISXmlRpcClient(connectionData.getServerURL(), sslConnectionData.getTrustStore(), sslConnectionData.getKeyStore(), connectionData.getClientKeyStorePassword());
		} else {

			throw new VelnonexException("Cannot create remote iS client. Not supported client called: " + connectionData.getServerURL());

		}
		return ibisClient;
	}

	/**
	 * Without SSL both paths stay null. Each store is required only when its server or client
	 * authentication flag is set.
	 */
	private static SSLConnectionData checkSSLConnectionData(ConnectionData connectionData) throws VelnonexException {

		String trustStore = null;
		String keyStore = null;
		if (connectionData.isSSL()) {

			if (connectionData.isServerAuth()) {
				if (connectionData.getServerTrustStoreFile() == null) {
					// A null file reports an empty detail; a file that does not exist reports its
					// absolute path.
					throw new VelnonexException("SSLTrustStoreFileNotFound", ""); //$NON-NLS-1$ //$NON-NLS-2$
				} else {
					trustStore = connectionData.getServerTrustStoreFile().getAbsolutePath();
					if (!connectionData.getServerTrustStoreFile().exists()) {
						throw new VelnonexException("SSLTrustStoreFileNotFound", trustStore); //$NON-NLS-1$
					}
				}
			}

			if (connectionData.isClientAuth()) {
				if (connectionData.getClientKeyStoreFile() == null) {
					throw new VelnonexException("SSLKeyStoreFileNotFound", ""); //$NON-NLS-1$ //$NON-NLS-2$
				} else {
					keyStore = connectionData.getClientKeyStoreFile().getAbsolutePath();
					if (!connectionData.getClientKeyStoreFile().exists()) {
						throw new VelnonexException("SSLKeyStoreFileNotFound", keyStore); //$NON-NLS-1$
					}
					// A client key store needs a non-empty password; the trust store password is
					// not checked.
					if (connectionData.getClientKeyStorePassword() == null || "".equals(connectionData.getClientKeyStorePassword())) {
						throw new VelnonexException("SSLKeyStorePasswordMissing"); //$NON-NLS-1$
					}
				}
			}
		}

		return new SSLConnectionData(trustStore, keyStore);
	}

	/**
	 * This method discards the shared server connection. In this case the
	 * next call of getInstance creates a new connection.
	 */
	public static void release() {
		Tracer.debug("release()");
		myServerConnection = null;
	}

	/**
	 * @return true if wrong client version exception was thrown while login
	 */
	public static boolean isWrongClientPatchVersion() {
		// These flags reflect only the last login made while creating a new connection. A re-login
		// over an existing connection does not change them.
		return (getWrongClientPatchVersionException() != null);
	}

	/**
	 * @return exception which was thrown while login if client has wrong patch
	 *         version or null
	 */
	public static VelnonexException getWrongClientPatchVersionException() {
		return wrongClientPatchVersionException;
	}

	/**
	 * @return true if wrong license exception was thrown while login
	 */
	public static boolean isWrongLicense() {
		return (getWrongLicenseException() != null);
	}

	/**
	 * @return exception which was thrown while login if client has wrong license
	 *         or null
	 */
	public static VelnonexException getWrongLicenseException() {
		return wrongLicense;
	}

	/**
	 * @return true if password of current user is not valid anymore and a force password change is necessary
	 */
	public static boolean isForceTimeoutPasswordChange() {
		return forceTimeoutPasswordChange != null;
	}

	/**
	 * 
	 * @return true if the user logs in at first time and has to change its password
	 */
	public static boolean isForceInitialPasswordChange() {
		return forceInitialPasswordChange != null;
	}

	/**
	 * Holds the absolute store paths from checkSSLConnectionData, or null when that store is not
	 * required.
	 */
	static class SSLConnectionData {

		private final String trustStore;
		private final String keyStore;

		public SSLConnectionData(String trustStore, String keyStore) {
			super();
			this.trustStore = trustStore;
			this.keyStore = keyStore;
		}

		public String getTrustStore() {
			return this.trustStore;
		}

		public String getKeyStore() {
			return this.keyStore;
		}
	}
}
