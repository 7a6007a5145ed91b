/*
 * Runs one HTTP exchange per execute call for a plugin module. Settings are read from the first
 * property stream, a connection to ServerName is opened, and timeouts, SSL and one authentication
 * scheme are applied. Output connectors, and input connectors using OAuth2, then post the input
 * message through save; other input connectors only read the reply through load. Response headers
 * and status are gathered as httpheader.response.* and httpstatus.response properties and written
 * to the second property stream. The two property handlers, myURL and authorizationHeader are
 * instance fields that execute sets and the helpers read, so the helpers only work after execute
 * has set them, and concurrent calls on one instance share them.
 */
package com.velnonex.ibis.plugins.http;

import com.velnonex.ibis.configuration.oauth2.OAuth2ExternalTokenGenerator;
import com.velnonex.ibis.configuration.oauth2.OAuth2ExternalTokenGeneratorFactory;
import com.velnonex.ibis.configuration.oauth2.OAuth2Token;
import com.velnonex.ibis.plugins.IBISBaseConnector;
import com.velnonex.ibis.plugins.IBISModuleVariableInfo;
import com.velnonex.ibis.plugins.I_IBIS_KeymanagerInterface;
import com.velnonex.ibis.plugins.I_IBIS_ModuleVariablesInfoProvider;
import com.velnonex.ibis.plugins.I_IBIS_SC_PluginInterface;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.plugins.utils.RelaxedHostNameVerifier;
import com.velnonex.ibis.portal.PortalFactory;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.PasswordManagerData;
import com.velnonex.ibis.server.utils.DefaultAuthenticator;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.FastByteArrayInputStream;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.SSLConfigUtil;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.mime.IBISContentType;
import com.velnonex.ibis.utils.mime.IBISMimeMessage;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import net.sourceforge.spnego.SpnegoHttpURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.auth.MalformedChallengeException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.FormBodyPartBuilder;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.impl.EnglishReasonPhraseCatalog;
import org.apache.http.message.BasicHeader;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.XMLWriter;

/**
 * Acts as the system-connector plugin for HTTP. It also reports its SSL key stores to the key
 * manager and lists the httpheader module variables it reads and writes.
 */
public class HTTPConnector implements I_IBIS_SC_PluginInterface,
		I_IBIS_KeymanagerInterface, I_IBIS_ModuleVariablesInfoProvider,
		HTTPConnectorStatics {

	private static final IBISTracer Tracer = IBISTracer
			.getTracer(HTTPConnector.class);

	public static final String SERVER_NAME = "ServerName";

	public static final String AUTHORIZATION = "Authorization";

	public static final String US_ASCII = "US-ASCII";

	public static final String CHARSET = "charset";

	public static final String VALUE = "Value";

	/**
	 * Module settings parsed from propertyMessage[0]; replaced at the start of every execute call
	 * and read by every helper method below.
	 */
	protected IBISPluginPropertyHandler propertyHandler;

	/**
	 * Built from propertyMessage[1] in execute; collects response headers, status and the OAuth2
	 * access token, and is saved to propertyOutputMessage[1] only when execute finishes without an
	 * exception.
	 */
	protected IBISPluginPropertyHandler outputPropertyHandler;

	/**
	 * Parsed from ServerName in execute and reused to open fresh connections for the Digest retry,
	 * for NTLM and for every split message after the first.
	 */
	private URL myURL = null;

	/**
	 * Holds the Authorization value set on the current connection, so split-message reconnects can
	 * send it again; execute resets it to null so a value from an earlier call is never reused.
	 */
	private String authorizationHeader = null;


	/**
	 * A property named httpheader.X becomes request header X; response headers come back under the
	 * httpheader.response. prefix.
	 */
	public static final String HTTPHEADER = "httpheader";
	private static final String HTTP_HEADER_RESPONSE = "httpheader.response.";


	/**
	 * Builds "HTTP_" plus the host name taken from ServerName, or plus the module id when
	 * ServerName is null or empty; for example, an empty ServerName and module id "42" give
	 * "HTTP_42".
	 */
	@Override
	public String getSystemConnectionIdentifier(String moduleId,
			String moduleName, IBISPluginPropertyHandler propertyHandler)
			throws VelnonexException {
		String scIdentifier = "HTTP_";
		String serverName = propertyHandler.getProperty(SERVER_NAME);
		if (serverName == null || serverName.equalsIgnoreCase("")) {
			scIdentifier += moduleId;
		} else {
			scIdentifier += IBISBaseConnector.getHostName(serverName);
		}
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getSystemConnectionIdentifier: return scIdentifier="
					+ scIdentifier);
		}
		return scIdentifier;
	}

	/**
	 * Returns serverUrl and userName taken straight from ServerName and Login; either value is
	 * null when its property is absent.
	 */
	@Override
	public HashMap<String, String> getSystemConnectionServerDetails(
			IBISPluginPropertyHandler propertyHandler) throws VelnonexException {
		HashMap<String, String> serverDetails = new HashMap<String, String>();
		serverDetails.put("serverUrl", propertyHandler.getProperty(SERVER_NAME));
		serverDetails.put("userName", propertyHandler.getProperty("Login"));
		return serverDetails;
	}

	/**
	 * Copies ServerName and Login from the resource settings into the given map as serverUrl and
	 * userName, overwriting earlier entries; all other settings are only traced, and the same map
	 * instance is returned.
	 */
	@Override
	public HashMap<String, String> updateSystemConnectorResourceSettings(
			HashMap<String, String> linkedSCDetails,
			MapProperty resourceSettingsProperty) throws VelnonexException {

		List<String> settingsList = resourceSettingsProperty.getPropertyNames();
		for (int i = 0; i < settingsList.size(); i++) {
			String propertyName = settingsList.get(i);
			IBISProperty property = resourceSettingsProperty.get(propertyName);
			String propertyValue = property.getStringValue();
			Tracer.debug(i + ".)found propertyName=" + propertyName
					+ ", propertyValue=" + propertyValue);

			if (SERVER_NAME.equals(propertyName)) {
				linkedSCDetails.put("serverUrl", propertyValue);
			}

			if ("Login".equals(propertyName)) {
				linkedSCDetails.put("userName", propertyValue);
			}
		}
		return linkedSCDetails;
	}

	@Override
	public void execute(InputStream inputMessage[],
			InputStream propertyMessage[], OutputStream outputMessage[],
			OutputStream propertyOutputMessage[]) throws VelnonexException {
		Tracer.log("IBISHTTPConnector.execute");
		// Fails early when no property stream is given or when both the input and output arrays
		// are null; array lengths beyond propertyMessage are not checked here.
		validateIOAndPropertyMessageStreams(inputMessage, propertyMessage,
				outputMessage);
		try {
			propertyHandler = new IBISPluginPropertyHandler(propertyMessage[0]);
			// Cleared before any scheme runs, so saveMessageAsHTMLFormular resends only a header
			// produced by this call.
			authorizationHeader = null;
			// Handle (incoming) XML connector (as client)
			if (propertyHandler.getBoolProperty("InputXml")
					&& propertyHandler.isInputConnector()
					&& propertyHandler.isListenerConnector()) {
				Tracer.debug("Incoming XML mode...");
				// Listener modules in InputXml mode pass the input through unchanged and return
				// before the output property handler is created or saved.
				IBISPluginStreamUtils.readStream(inputMessage[0],
						outputMessage[0], true);
				return;
			}
			outputPropertyHandler = new IBISPluginPropertyHandler(
					propertyMessage[1]);
			// ServerName is required because it is parsed into myURL below; a value that is not a
			// valid URL ends as MalformedURLException.
			if (propertyHandler.getProperty(SERVER_NAME) == null) {
				throw new VelnonexException("HttpServerMissing");
			}

			// At least one of the two connector flags must be present, even though only the
			// derived type is used afterwards.
			if (propertyHandler.getProperty("InputConnector") == null
					&& propertyHandler.getProperty("OutputConnector") == null) {
				throw new VelnonexException("ConnectorTypeMissing");
			}

			// The type is "input" only for a pure input connector; a module flagged as both input
			// and output is treated as output.
			String connectorType = "output";
			if (propertyHandler.isInputConnector()
					&& !propertyHandler.isOutputConnector()) {
				connectorType = "input";
			}

			boolean base64 = propertyHandler.getBoolProperty("Base64");
			Tracer.debug("ServerName: " + propertyHandler.getProperty(SERVER_NAME));
			myURL = new URL(propertyHandler.getProperty(SERVER_NAME));
			URLConnection urlConnection = myURL.openConnection();

			// Timeouts, SSL and the doInput/doOutput flags must be set before any request property
			// or body, since the connection is not yet connected at this point.
			applyConnectionSettings(urlConnection);

			// do not keep the connection alive
			urlConnection.setRequestProperty(
					"Connection", "close");

			// Precedence is process-engine user, then Kerberos, then Login/alias credentials with
			// an AuthScheme; OAuth2 is only tried when Auth is false.
			if (propertyHandler.getBoolProperty("Auth")) {
				if (propertyHandler.getBoolProperty("AuthUseProcessEngineUser", false)) {
					// Uses a fixed internal user whose password comes from PortalFactory; the
					// login:password pair is encoded with the server encoding and sent as a Basic
					// header.
					String userName = "velnonexISPortalUser@@@intern";
					String password = PortalFactory.getVelnonexISPortalUserPassword();

					String userPassword = userName + ":" + password;
					String encoding = new String(
							Encoder.encode(
									userPassword.getBytes(ServerConfiguration
											.getServerEncoding()),
									1));
					authorizationHeader = "Basic " + encoding;
					urlConnection.setRequestProperty(AUTHORIZATION, authorizationHeader);
				}else if (propertyHandler.getBoolProperty("AuthUseKerberos", false))
				{
				String userName = propertyHandler.getProperty("Login");
				String password = propertyHandler.getProperty("Password");
				String krbConfProp = propertyHandler.getProperty("KerberosConf");
				String loginConfProperty = propertyHandler.getProperty("KerberosLoginConf");
				String loginModule=propertyHandler.getProperty("KerberosLoginModule");
				Tracer.debugf(" Kerberos conf file path :%s\n "
						+ "Login conf path :%s\n " + "LoginModule :%s ",
						krbConfProp, loginConfProperty ,loginModule);
				// These are JVM-wide system properties, so they affect every Kerberos login in the
				// same process, not just this connection.
				System.setProperty(
						"java.security.krb5.conf",krbConfProp);
								System.setProperty(
						"java.security.auth.login.config",
						loginConfProperty);
				System.setProperty(
						"sun.security.krb5.debug",
						propertyHandler.getProperty("KerberosDebug"));
				// Replaces the connection with one produced by SPNEGO, which already sends the
				// input message; for that reason the output branch below skips its header loop and
				// save skips its plain body write.
				urlConnection = getKerberosUrlConnection(
						inputMessage, userName, password,loginModule);

				}else {
					String userName = "";
					String password = "";
					// Alias credentials win when IsAliasSelected is "true" and Alias is set;
					// otherwise Login and Password are used, with "" as the default for both.
					if (propertyHandler.getProperty("IsAliasSelected", "false")
							.equals("true")
							&& StringUtil.isSet(propertyHandler
									.getProperty("Alias"))) {
						if (StringUtil.isSet(propertyHandler.getProperty(
								"AliasUserName", ""))) {
							// the alias login data is already contained in the properties
							userName = propertyHandler
									.getProperty("AliasUserName");
							password = PropertyHelper
									.decipherPassword(propertyHandler
											.getProperty("AliasPassword"));
						} else {
							// look up the login data of the alias
							String alias = propertyHandler.getProperty("Alias",
									"");
							PasswordManagerData pmData = ServerComponentRegistry
									.getInstance().getDataFacade()
									.getConfigurationDataFacade()
									.getPasswordDataFromAlias(alias);
							// An alias with no stored entry leaves both user name and password as
							// "".
							if (pmData != null) {
								userName = pmData.getUserName();
								password = PropertyHelper
										.decipherPassword(pmData.getPassword());
							}
						}

					} else {
						userName = propertyHandler.getProperty("Login", "");
						password = propertyHandler.getProperty("Password", "");
					}

					// digest auth
					if (propertyHandler.isProperty("AuthScheme", "Digest")) {
						Tracer.debug("Digest auth");
						// check if a 401 is returned
						int returnCode = ((HttpURLConnection) urlConnection)
								.getResponseCode();
						Tracer.debug("Return code " + returnCode);

						// if yes, the digest needs a challenge with Auth
						if (returnCode == 401) {
							BasicHeader authChallenge = new BasicHeader(
									"WWW-Authenticate", "Digest");
							// The challenge handed to the scheme is a locally built "Digest"
							// header value, not the server's WWW-Authenticate field.
							DigestScheme authscheme = new DigestScheme();
							processAuthChallenge(authChallenge, authscheme);

							urlConnection = myURL.openConnection();

							applyConnectionSettings(urlConnection);

							// generate the authorization and put into the post header
							authorizationHeader = authscheme
									.authenticate(
											new UsernamePasswordCredentials(
													userName, password),
											(HttpURLConnection) urlConnection,
											myURL);
							urlConnection.setRequestProperty(
									"Authorization", authorizationHeader);
						}
					} else if (propertyHandler.isProperty("AuthScheme", "NTLM")) {
						Tracer.debug("NTLM auth");
						// NTLM credentials are registered on the thread's default authenticator;
						// the finally block in execute clears them again whatever the outcome.
						DefaultAuthenticator.getInstance()
								.setThreadDefaultServerCredentials(userName,
										password);

						urlConnection = myURL.openConnection();

						applyConnectionSettings(urlConnection);
					} else {
						// no digest, use basic
						String userPassword = userName + ":" + password;
						String encoding = new String(
								Encoder.encode(
										userPassword.getBytes(ServerConfiguration
												.getServerEncoding()),
										1));
						authorizationHeader = "Basic " + encoding;
						urlConnection.setRequestProperty("Authorization",
								authorizationHeader);
					}
				}
			} else if (propertyHandler.getBoolProperty("isOAuth2Selected")) {
				// OAuth2 fetches a token before the body is sent and sets a Bearer header.
				generateAccessAndRefreshTokensOnGrantType(urlConnection);
			}

			if (connectorType.equals("output")) {
				// Kerberos connections were already given these headers and the body inside
				// getKerberosUrlConnection.
				if (!propertyHandler.getBoolProperty("AuthUseKerberos", false)) {
					IBISProperty[] props = propertyHandler.getPropertyArray();
					int size = props.length;
					for (int i = 0; i < size; i++) {
						String tmpKey = props[i].getName();
						// Response and request prefixed properties are module variables, not
						// headers to send; for example httpheader.Accept=text/xml sends header
						// Accept: text/xml.
						if (tmpKey.startsWith(HTTPHEADER + ".")
								&& !tmpKey.startsWith(HTTP_HEADER_RESPONSE)
								&& !tmpKey.startsWith(HTTPHEADER + ".request.")) {

							String value = props[i].getStringValue();
							String key = tmpKey.substring(
									HTTPHEADER.length() + 1, tmpKey.length());
							urlConnection.setRequestProperty(key, value);
							if (Tracer.isDebugEnabled()) {
								Tracer.debug("Set HTTPHeader :  " + key + "="
										+ value);
							}
						}

					}
				}
				// save throws on any non-2xx reply, so setWorkflowvariables here only records
				// headers of successful calls; save records them itself on failure.
				save(inputMessage, outputMessage, urlConnection, base64);
				setWorkflowvariables(urlConnection);
			} else {
				// Add additional headers
				IBISProperty[] props = propertyHandler.getPropertyArray();
				int size = props.length;
				for (int i = 0; i < size; i++) {
					String tmpKey = props[i].getName();
					if (tmpKey.startsWith(HTTPHEADER + ".")) {

						String value = props[i].getStringValue();
						String key = tmpKey
								.substring(HTTPHEADER.length() + 1, tmpKey.length());
						urlConnection.setRequestProperty(key, value);
						if (Tracer.isDebugEnabled()) {
							Tracer.debug("Set HTTPHeader  : " + key + "="
									+ value);

						}
					}
				}

				// with OAuth2 the request is sent so that the access token is transmitted
				if(connectorType.equals("input") && propertyHandler.getBoolProperty("isOAuth2Selected")) {
					save(inputMessage, outputMessage, urlConnection, base64);
				} else {
					load(outputMessage, urlConnection, base64);
				}

				// Now read the response header and add them to property handler
				Tracer.debug("Store response headers...");
				// The header map uses a null key for the status line, which is skipped;
				// getHeaderField returns only the last value of a repeated header.
				for(String name : urlConnection.getHeaderFields().keySet()) {
					if (name == null) {
						continue;
					}
					String value = urlConnection.getHeaderField(name);
					if (Tracer.isDebugEnabled()) {
						Tracer.debug("Response Header: " + name + ": " + value);
					}
					outputPropertyHandler.setProperty(HTTP_HEADER_RESPONSE + name, value);
				}
			}

			// Reached only on success; every exception path below skips this save.
			outputPropertyHandler.save(propertyOutputMessage[1]);
		} catch (VelnonexException ex) {
			// VelnonexException passes through unchanged so its message key is kept; the
			// subclasses of IOException must stay ahead of the IOException clause or they would be
			// mapped to the general key.
			throw ex;
		} catch (MalformedURLException ex) {
			Tracer.log(ex);
			throw new VelnonexException("MalformedURLException", ex);
		} catch (UnknownHostException ex) {
			Tracer.log(ex);
			throw new VelnonexException("UnknownHostException", ex);
		} catch (ConnectException ex) {
			Tracer.log(ex);
			throw new VelnonexException("ConnectException", ex);
		} catch (FileNotFoundException ex) {
			Tracer.log(ex);
			throw new VelnonexException("FileNotFoundException", ex);
		} catch (SSLException e) {
			throw new VelnonexException("HttpConnectorUntrustedException", e);
		} catch (IOException ex) {
			Tracer.log(ex);
			throw new VelnonexException("HttpConnectorGeneralException", ex);
		} catch (Exception ex) {
			Tracer.log(ex);
			throw new VelnonexException("InternalPluginError", ex, "Http Connector");
		} finally {
			// Runs on every exit path so NTLM credentials never stay attached to the thread for
			// later work.
			DefaultAuthenticator.getInstance()
					.clearThreadDefaultServerCredentials();
		}
	}

	private void validateIOAndPropertyMessageStreams(
			InputStream inputMessage[], InputStream propertyMessage[],
			OutputStream outputMessage[]) throws VelnonexException {
		if (propertyMessage == null) {
			throw new VelnonexException("MissingPropertyMessage");
		}
		if (inputMessage == null && outputMessage == null) {
			throw new VelnonexException("MissingOutputInputMessage");
		}
		if (propertyMessage.length == 0) {
			throw new VelnonexException("MissingPropertyMessage");
		}
	}

	/**
	 * Converts a malformed Digest challenge into a VelnonexException with the original exception
	 * as its cause.
	 */
	private void processAuthChallenge(BasicHeader authChallenge,
			DigestScheme authscheme) throws VelnonexException {
		try {
			authscheme.processChallenge(authChallenge);
		} catch (MalformedChallengeException e) {
			Tracer.error("Malformed Challenge Exception");
			throw new VelnonexException("Malformed Challenge Exception", e);
		}
	}

	/**
	 * Builds a SPNEGO connection for the given login module and credentials, adds httpheader.*
	 * request headers using the same filter as the output branch in execute, and connects while
	 * sending the whole input message read into memory. Connection settings are applied to the
	 * connection that connect returns. Any failure is rethrown as a VelnonexException carrying
	 * only the original message.
	 */
	private URLConnection getKerberosUrlConnection(InputStream inputMessage[],
			String userName, String password, String loginModule) throws VelnonexException {
		try {
			SpnegoHttpURLConnection spnego = new SpnegoHttpURLConnection(
					loginModule,userName, password);

			//  Add additional headers
			IBISProperty[] props = propertyHandler.getPropertyArray();
			int size = props.length;
			for (int i = 0; i < size; i++) {
				String tmpKey = props[i].getName();
				if (tmpKey.startsWith(HTTPHEADER + ".")
						&& !tmpKey.startsWith(HTTP_HEADER_RESPONSE)
						&& !tmpKey.startsWith(HTTPHEADER + ".request.")) {

					String value = props[i].getStringValue();
					String key = tmpKey.substring(HTTPHEADER.length() + 1,
							tmpKey.length());
					spnego.addRequestProperty(key, value);
					if (Tracer.isDebugEnabled()) {
						Tracer.debug("Set HTTPHeader : " + key + "=" + value);
					}
				}
			}

			URLConnection urlConnection = spnego.connect(myURL,
					IBISUtilsHandler.readStream(inputMessage[0]));

			applyConnectionSettings(urlConnection);
			return urlConnection;
		}
		catch(Exception e) {
			Tracer.error(" Error when executing Kerberos connection : ",e);
			throw new VelnonexException(e.getMessage());
		}
	}

	/**
	 * Obtains tokens from the generator chosen by the factory for a copy of the module properties,
	 * stores the access token as Token in propertyHandler and as http.accessToken in the output
	 * properties, and sends it as a Bearer Authorization header. Token errors propagate to
	 * execute.
	 */
	private void generateAccessAndRefreshTokensOnGrantType(URLConnection urlConnection) throws VelnonexException {
		OAuth2ExternalTokenGenerator oauth2ExternalTokenGenerator = 
				new OAuth2ExternalTokenGeneratorFactory(new IBISPluginPropertyHandler(propertyHandler)).tokenGenerator();

		OAuth2Token oAuth2Tokens =oauth2ExternalTokenGenerator.generateToken();
		propertyHandler.setProperty("Token", oAuth2Tokens.getAccessToken());
		authorizationHeader = "Bearer "+oAuth2Tokens.getAccessToken();
		urlConnection.setRequestProperty("Authorization", authorizationHeader);
		outputPropertyHandler.setProperty("http.accessToken", oAuth2Tokens.getAccessToken());
	}

	private void applyConnectionSettings(URLConnection urlConnection)
			throws CertificateException, KeyStoreException, IOException,
			NoSuchAlgorithmException, UnrecoverableKeyException,
			KeyManagementException {
		// TimeoutInterval is in seconds and applies to both connect and read; for example 30 gives
		// 30000 ms, and a missing value gives 600 s.
		if (propertyHandler.getBoolProperty("Timeout")) {
			urlConnection.setConnectTimeout(propertyHandler.getIntProperty(
					"TimeoutInterval", 600) * 1000);
			urlConnection.setReadTimeout(propertyHandler.getIntProperty(
					"TimeoutInterval", 600) * 1000);
		} else {
			// default connect / read timeout of 600 seconds
			urlConnection.setConnectTimeout(600 * 1000);
			urlConnection.setReadTimeout(600 * 1000);
		}
		// configure SSL for HTTPS connections
		if (urlConnection instanceof javax.net.ssl.HttpsURLConnection) {
			// Trust and key managers come from the module's SSL properties; the socket factory is
			// wrapped together with the URL's host name, and the relaxed host name verifier is
			// installed only when it is globally enabled.
			TrustManager[] trustManagers = SSLConfigUtil
					.getServerAuthTrustManagers(propertyHandler);
			SSLContext sslContext = SSLContext.getInstance("SSL");
			KeyManager[] keyManagers = SSLConfigUtil
					.getClientAuthKeyManagers(propertyHandler);
			sslContext.init(keyManagers, trustManagers, new SecureRandom());

			SSLSocketFactory sslSF = sslContext.getSocketFactory();

			SNIEnabledSocketFactory sniEnabled = new SNIEnabledSocketFactory(sslSF, urlConnection.getURL().getHost());
			if (RelaxedHostNameVerifier.isEnabled()) {
				((HttpsURLConnection) urlConnection)
				.setHostnameVerifier(new RelaxedHostNameVerifier());
			}
			((HttpsURLConnection) urlConnection).setSSLSocketFactory(sniEnabled);
		}

		// Pure input connectors write a body only with OAuth2; every other connector writes one
		// unless Kerberos is used, whose connection comes from spnego.connect.
		if (propertyHandler.isInputConnector()
				&& !propertyHandler.isOutputConnector()) {
			if (propertyHandler.getBoolProperty("isOAuth2Selected")) {
				// setDoOutput to enable OutputInputStream
				urlConnection.setDoOutput(true);
			}
		} else {
			// setDoOutput to enable OutputInputStream
			if (!propertyHandler.getBoolProperty("AuthUseKerberos", false)) {
				urlConnection.setDoOutput(true);
			}
		}

		// Kerberos connections skip these flags as well, since spnego.connect has already produced
		// that connection.
		if (!propertyHandler.getBoolProperty("AuthUseKerberos", false)) {
			urlConnection.setDoInput(true);
			urlConnection.setUseCaches(false);
			urlConnection.setAllowUserInteraction(false);
		}
	}

	/**
	 * getResponseCode sends the request if it was not yet sent; a non-2xx code makes
	 * updateErrorResponse throw before any body is written. The body is then written as a MIME
	 * message, copied raw (and the output closed), or decoded with Encoder when the base64 flag is
	 * true.
	 */
	private void load(OutputStream outputMessage[], URLConnection urlConnection,
			boolean base64) throws IOException, VelnonexException,
			MessagingException {
		Tracer.log("load");
		int httpResponseCode = ((HttpURLConnection) urlConnection)
				.getResponseCode();
		String httpResponeMessage = ((HttpURLConnection) urlConnection)
				.getResponseMessage();
		if (httpResponseCode < 200 || httpResponseCode >= 300) {
			updateErrorResponse(urlConnection, httpResponseCode,
					httpResponeMessage);
		}
		if (!base64) {
			if (propertyHandler.getBoolProperty("MIMEFormat")) {
				IBISMimeMessage msg = new IBISMimeMessage(urlConnection);
				msg.writeTo(outputMessage[0], false);
			} else {
				IBISPluginStreamUtils.readStream(urlConnection.getInputStream(),
						outputMessage[0]);
				outputMessage[0].close();
			}
		} else {
			Encoder.decode(urlConnection.getInputStream(), outputMessage[0],
					1);
		}

	}

	/**
	 * Always throws. A missing reason phrase is looked up by code, so a 404 gives "Response Code:
	 * (404) Not Found" followed by CRLF, "Body:" and CRLF. Text bodies are read from the error
	 * stream using the content type's charset, defaulting to US-ASCII; a failed read appends a
	 * fixed note, and a non-text type appends "Binary Data".
	 */
	private void updateErrorResponse(URLConnection urlConnection,
			int httpResponseCode, String httpResponeMessage)
					throws VelnonexException {
		if (httpResponeMessage == null) {
			httpResponeMessage = EnglishReasonPhraseCatalog.INSTANCE.getReason(
					httpResponseCode, Locale.getDefault());
		}
		StringBuilder error = new StringBuilder("Response Code: (");
		error.append(httpResponseCode).append(") ").append(httpResponeMessage);
		Tracer.debug("Response content-type: "
				+ urlConnection.getContentType());
		IBISContentType ct = IBISContentType.valueOf(urlConnection
				.getContentType());
		error.append("\r\nBody:\r\n");
		if (ct.isTextType()) {
			try {
				String charset = "US-ASCII";
				if (StringUtil.isSet(ct.getParameter("charset"))) {
					charset = ct.getParameter("charset");
				}
				error.append(IBISUtilsHandler.readStream(
						((HttpURLConnection) urlConnection).getErrorStream())
						.toString(charset));
			} catch (Exception t) {
				Tracer.debug(t);
				error.append("Failed reading response body.");
			}
		} else {
			error.append("Binary Data");
		}
		throw new VelnonexException(error.toString());
	}

	/**
	 * Sends the request body in one of three ways: a MIME body part, an HTML form (possibly split
	 * into several requests), or a plain stream. When the Base64 property is set, the input is
	 * first encoded with Encoder. The status is then read and stored as httpstatus.response. A 2xx
	 * reply loads the response body unless splitting has already written the combined result; any
	 * other code raises an error.
	 */
	protected void save(InputStream inputMessage[], OutputStream outputMessage[],
			URLConnection urlConnection, boolean base64)
					throws MessagingException, IOException, VelnonexException {
		Tracer.debug("save");
		boolean messageSplitting = false;
		if (!base64) {
			Tracer.debug("send without Base64 encoding");
			if (propertyHandler.getBoolProperty("MIMEFormat")) {
				Tracer.debug("Send incoming MIME");
				// The body part parses its own headers, which become request headers;
				// content-transfer-encoding is skipped because getInputStream returns the already
				// decoded content.
				MimeBodyPart mbp = new MimeBodyPart(inputMessage[0]);
				// Write header
				Enumeration<Header> en = mbp.getAllHeaders();
				while (en.hasMoreElements()) {
					Header header = en.nextElement();
					Tracer.debug("Request property: " + header.getName()
							+ " Value: " + header.getValue());

					if (header.getName().equalsIgnoreCase(
							"content-transfer-encoding")) {
						Tracer.debug("Skip.");
						continue;
					}
					urlConnection.setRequestProperty(header.getName(),
							header.getValue());
				}

				OutputStream os = urlConnection.getOutputStream();
				IBISPluginStreamUtils.readStream(mbp.getInputStream(), os);
				os.close();

			} else if (propertyHandler.getBoolProperty("HTMLFormat")) {
				// The whole input is read into memory before being sent as form data.
				byte data[] = IBISUtilsHandler.readStream(inputMessage[0])
						.toByteArray();
				messageSplitting = saveMessageAsHTMLFormular(urlConnection,
						data, outputMessage[0]);
			} else {
				try {
					// Save the message data to the URLConnection's output
					// stream
					if (propertyHandler.getBoolProperty("StreamByteArray", true)) {
						// StreamByteArray defaults to true. When the configured Content-Type
						// property contains multipart/form-data, the input is wrapped as one part
						// named formData, and the entity's own Content-Type, including its
						// generated boundary, is added as a request property.
						if(propertyHandler.getProperty("httpheader.Content-Type","").contains("multipart/form-data"))
						{
							MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
							multipartEntityBuilder.setContentType(ContentType.MULTIPART_FORM_DATA);

							/*To properly encode the InputStream to sent file*/
							InputStreamBody inputStreamBody = new InputStreamBody(inputMessage[0],ContentType.MULTIPART_FORM_DATA);
							FormBodyPartBuilder formBodyPartBuilder =  FormBodyPartBuilder.create();
							formBodyPartBuilder.setBody(inputStreamBody);
							formBodyPartBuilder.setName("formData");
							FormBodyPart formBodyPart =  formBodyPartBuilder.build();
							multipartEntityBuilder.addPart(formBodyPart);

							/*
							 * Following implementation will create a multipart
							 * HttpEntity that encoded in "multipart/form-data"
							 * */
							HttpEntity httpEntity = multipartEntityBuilder.build();
							urlConnection.addRequestProperty(httpEntity.getContentType().getName(),httpEntity.getContentType().getValue());
							OutputStream os = urlConnection.getOutputStream();
							httpEntity.writeTo(urlConnection.getOutputStream());
							os.close();
						}else if (!propertyHandler.getBoolProperty("AuthUseKerberos", false) ){
							OutputStream os = urlConnection.getOutputStream();
							IBISPluginStreamUtils.readStream(inputMessage[0],os);
							os.close();
						}
					}
					else {
						// With StreamByteArray false, the input is turned into text and written
						// through a PrintWriter, so both steps use the platform default charset.
						PrintWriter out = new PrintWriter(urlConnection
								.getOutputStream());
						out.print(IBISUtilsHandler.readStream(inputMessage[0])
								.toString());
						out.flush();
						out.close();
					}
				} catch (Exception ex) {
					Tracer.log(ex);
					throw new VelnonexException(
							"error sending the output stream to the server", ex);
				}
			}
		} else {
			Tracer.debug("send with Base64 encoding");
			// The whole input is encoded in memory; the string length serves as the size hint for
			// freeMemory before and after sending, unless explicit GC is disabled by
			// configuration.
			byte[] data = Encoder.encode(inputMessage[0]);
			String dataString = new String(data);
			int dataStringLength = dataString.length();
			if (!ServerConfiguration.getDisableExplicitGC()) {
				IBISUtilsHandler.freeMemory(dataStringLength);
			}
			if (propertyHandler.getBoolProperty("HTMLFormat")) {
				// The encoded text is passed to the form builder as US-ASCII bytes.
				messageSplitting = saveMessageAsHTMLFormular(urlConnection,
						dataString.getBytes(StandardCharsets.US_ASCII), outputMessage[0]);

			} else {
				PrintWriter out = new PrintWriter(
						urlConnection.getOutputStream());
				out.print(dataString);
				out.close();
			}
			if (!ServerConfiguration.getDisableExplicitGC()) {
				IBISUtilsHandler.freeMemory(dataStringLength);
			}
		}

		HttpURLConnection httpURLConnection = null;
		int httpResponseCode = 0;
		String httpResponeMessage = null;
		try {
			httpURLConnection = (HttpURLConnection) urlConnection;
			// Reading the code completes the request; any failure here, including a connection
			// that is not HTTP, loses its exception type and keeps only its message.
			httpResponseCode = httpURLConnection.getResponseCode();
			httpResponeMessage = httpURLConnection.getResponseMessage();
			outputPropertyHandler.setProperty("httpstatus.response",
					httpResponseCode);
		} catch (Exception ex) {
			Tracer.log(ex);
			throw new VelnonexException(ex.getMessage());
		}
		// Only read the response body for 2xx response codes when no
		// message splitting took place
		if (httpResponseCode >= 200 && httpResponseCode < 300) {
			if (!messageSplitting) {
				load(outputMessage, urlConnection, false);
			}
		} else {
			// An ErrorMessage response header replaces the built error text; response headers are
			// recorded first so they are in the output properties.
			String errorMessage = httpURLConnection
					.getHeaderField("ErrorMessage");
			setWorkflowvariables(urlConnection);
			StringBuilder error;
			if (StringUtil.isSet(errorMessage)) {
				error = new StringBuilder(errorMessage);
			} else {
				// Same text as updateErrorResponse: status, reason phrase, then the text body or
				// "Binary Data".
				if (httpResponeMessage == null) {
					httpResponeMessage = EnglishReasonPhraseCatalog.INSTANCE
							.getReason(httpResponseCode, Locale.getDefault());
				}
				error = new StringBuilder("Response Code: (");
				error.append(httpResponseCode).append(") ")
				.append(httpResponeMessage);
				Tracer.debug("Response content-type: "
						+ urlConnection.getContentType());
				IBISContentType ct = IBISContentType.valueOf(urlConnection
						.getContentType());
				error.append("\r\nBody:\r\n");
				if (ct.isTextType()) {
					try {
						String charset = "US-ASCII";
						if (StringUtil.isSet(ct.getParameter("charset"))) {
							charset = ct.getParameter("charset");
						}
						error.append(IBISUtilsHandler.readStream(
								httpURLConnection.getErrorStream()).toString(
										charset));
					} catch (Exception t) {
						Tracer.debug(t);
						error.append("Failed reading response body.");
					}
				} else {
					error.append("Binary Data");
				}
			}

			throw new VelnonexException(error.toString());
		}
	}

	/**
	 * Writes a form body of the form tag=URL-encoded data, then &name=value for each HTMLTagN
	 * property whose name does not end in Value, with the value taken from HTMLTagNValue; those
	 * names and values are not URL-encoded. For example, with HTMLMessage unset, data "<a/>",
	 * HTMLTag1=user and HTMLTag1Value=x, the body is "xml=%3Ca%2F%3E&user=x". If file.encoding is
	 * unsupported, the literal text "null" is sent as the data. Closing the writer also closes the
	 * connection's output stream.
	 */
	private void processHTMLMessage(IBISPropertyHandler propertyHandler,
			String data, PrintWriter out) {
		Tracer.debug("processHTMLMessage(...)");
		StringBuilder testData = new StringBuilder();
		String messageTagName = propertyHandler.getProperty("HTMLMessage");
		if (messageTagName == null || messageTagName.isEmpty()) {
			messageTagName = "xml";
		}
		String encodedData = null;
		try {
			encodedData = URLEncoder.encode(data, System
					.getProperty("file.encoding"));
		} catch (UnsupportedEncodingException ex) {
			encodedData = null;
		}
		testData.append(messageTagName).append("=").append(encodedData);

		IBISProperty[] props = propertyHandler.getPropertyArray();
		int size = props.length;
		for (int i = 0; i < size; i++) {
			String name = props[i].getName();
			Tracer.debug("Found HTML tag name = " + name);
			if (name.startsWith("HTMLTag") && !name.endsWith(VALUE)) {
				Tracer.debug("Add tag = " + props[i].getStringValue()
						+ " value = " + propertyHandler.getProperty(name + VALUE));
				testData.append("&").append(props[i].getStringValue()).append(
						"=").append(propertyHandler.getProperty(name + VALUE));

			}
		}
		Tracer.debug("before write to URL-OutputStream");
		out.print(testData);
		Tracer.debug("after write to URL-OutputStream");
		out.close();
	}

	/**
	 * Returns true only when split results were written to outputMessage, telling save not to read
	 * the body again. With SplitMessage set, each node matched by the SplitXMLTagName XPath is
	 * copied into its own document, serialized as ISO-8859-1, and posted as a form. Each reply is
	 * parsed as XML and its root is copied under a new root named SplitResultXMLRootTagName.
	 * Without splitting, the whole data is posted once and its reply is left for save to load.
	 */
	private boolean saveMessageAsHTMLFormular(URLConnection urlConnection,
			byte[] data, OutputStream outputMessage) throws IOException {
		Tracer.debug("saveMessageAsHTMLFormular(...)");
		boolean messageSplitting = propertyHandler.getBoolProperty(
				"SplitMessage", false);
		int foundToSplitMessages = 0;
		if (messageSplitting) {
			Tracer.debug("Split XML message");
			try {
				String splitResultXMLRootTagName = propertyHandler
						.getProperty("SplitResultXMLRootTagName", "/Documents");
				Document resultDocument = DocumentHelper.createDocument();
				Element rootResultDocument = resultDocument
						.addElement(splitResultXMLRootTagName);
				String splitXMLTagName = propertyHandler.getProperty(
						"SplitXMLTagName", "/Documents/Document");

				Tracer.debug("Splt the received message, splitXMLTagName = "
						+ splitXMLTagName);
				Document document = XmlUtil
						.getDocument(new ByteArrayInputStream(data));
				List<Node> messages = document.createXPath(splitXMLTagName)
						.selectNodes(document);
				Iterator<Node> it = messages.iterator();
				while (it.hasNext()) {
					foundToSplitMessages += 1;
					Tracer
					.debug(foundToSplitMessages
							+ ".) found split message ...");
					Document splitDocument = DocumentHelper.createDocument();
					splitDocument.add(((Element) it.next()).createCopy());

					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					XMLWriter writer = new XMLWriter(baos, XmlUtil
							.createPrettyPrintFormatISO88591(false));
					writer.write(splitDocument);
					writer.flush();
					String splitMessageData = new String(baos.toByteArray(),
							StandardCharsets.ISO_8859_1);
					Tracer.debug("Created Message = " + splitMessageData);
					// A URLConnection carries one request, so every message after the first needs
					// a new connection with the same settings and the stored Authorization header.
					if (foundToSplitMessages > 1) {
						urlConnection = myURL.openConnection();
						applyConnectionSettings(urlConnection);
						if (authorizationHeader != null) {
							urlConnection.setRequestProperty(AUTHORIZATION,
									authorizationHeader);
						}
						// These flags are set here regardless of AuthUseKerberos, unlike in
						// applyConnectionSettings.
						urlConnection.setDoOutput(true);
						urlConnection.setDoInput(true);
						urlConnection.setUseCaches(false);
						urlConnection.setAllowUserInteraction(false);
					}
					PrintWriter out = new PrintWriter(urlConnection
							.getOutputStream());
					this.processHTMLMessage(propertyHandler, splitMessageData,
							out);

					Tracer.debug("before read from URL-InputStream");
					ByteArrayOutputStream resultBaos = new ByteArrayOutputStream();
					IBISPluginStreamUtils.readStream(urlConnection
							.getInputStream(), resultBaos);
					Tracer.debug("after read from URL-InputStream");
					byte[] splitResultData = resultBaos.toByteArray();
					Tracer.debug("Result Message = "
							+ new String(splitResultData));
					Document splitResultDocument = XmlUtil
							.getDocument(new ByteArrayInputStream(
									splitResultData));
					rootResultDocument.add(splitResultDocument.getRootElement()
							.createCopy());
				}
				// The combined document is written only after the loop, so a failure inside the
				// loop writes nothing to outputMessage here.
				XMLWriter writer = new XMLWriter(outputMessage, XmlUtil
						.createPrettyPrintFormatISO88591(false));
				writer.write(resultDocument);
				writer.flush();
			} catch (Exception ex) {
				// Any failure, such as input that is not XML or a reply that is not XML, drops
				// back to the single-form path below.
				Tracer.debug("Error during message splitting ... ", ex);
				messageSplitting = false;
			}
			// When the XPath matches nothing, no request has been sent yet, so the original
			// connection still takes the whole data as one form.
			if (foundToSplitMessages == 0) {
				Tracer.debug("No splitting possible, use no-splitting mode");
				messageSplitting = false;
			}
		}

		if (!messageSplitting) {
			PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
			// new String(data) decodes with the platform default charset.
			this.processHTMLMessage(propertyHandler, new String(data), out);
		}
		return messageSplitting;
	}

	/**
	 * Adds httpheader.testConnection=true to the passed handler, and so sends it as a request
	 * header in both branches. It then runs execute with a fixed test text, an empty second
	 * property stream and throw-away outputs. Every failure, including a VelnonexException, is
	 * rewrapped as HttpConnectorGeneralException.
	 */
	@Override
	public void testConnection(IBISPluginPropertyHandler propertyHandler)
			throws VelnonexException {
		Tracer.debug("joining testConnection()");

		try {
			propertyHandler.setProperty("httpheader.testConnection", "true");

			InputStream[] propertyStream = new InputStream[2];
			propertyStream[0] = propertyHandler.getInputStream();
			// An empty stream makes the output property handler start with no properties.
			propertyStream[1] = new FastByteArrayInputStream(new byte[0]);

			ByteArrayOutputStream[] outputStream = new ByteArrayOutputStream[1];
			outputStream[0] = new ByteArrayOutputStream();

			OutputStream[] propertyOutputStreams = new OutputStream[2];
			propertyOutputStreams[0] = new FastByteArrayOutputStream();
			propertyOutputStreams[1] = new FastByteArrayOutputStream();

			String inputString = "velnonex IS Test Data";

			ByteArrayInputStream[] inputStream = new ByteArrayInputStream[1];
			inputStream[0] = new ByteArrayInputStream(inputString
					.getBytes(ServerConfiguration.getServerEncoding()));
			execute(inputStream, propertyStream, outputStream,
					propertyOutputStreams);
		} catch (Exception ex) {
			Tracer.log(ex);
			throw new VelnonexException("HttpConnectorGeneralException", ex);
		} finally {
			DefaultAuthenticator.getInstance()
					.clearThreadDefaultServerCredentials();
		}
	}

	/**
	 * Reports key stores only for non-listener modules. Each store is included only when its
	 * property is non-empty and its auth option is not aliasText (case-insensitive); the
	 * client-auth store also names its password property.
	 */
	@Override
	public List<Key> getActiveKeys(IBISPluginPropertyHandler modulePropertyHandler) {
		Tracer.debug("getActiveKeys:");
		List<Key> myKeys = new ArrayList<Key>();
		if (!modulePropertyHandler.isListenerConnector()) {
			Tracer.debug("getActiveKeys: isListener");
			if (!modulePropertyHandler.getProperty(
					"SSLKeyStore", "").isEmpty()) {
				String serverAuthOption = modulePropertyHandler.getProperty("SSLServerAuthOption", "");
				if(!serverAuthOption.equalsIgnoreCase("aliasText"))
				{
				myKeys.add(new Key(
						"SSLKeyStore", null, modulePropertyHandler
						.getProperty("ServerName")));
				}
			}
			if (!modulePropertyHandler.getProperty(
					"SSLKeyStoreClientAuth", "").isEmpty()) {
				String clientAuthOption = modulePropertyHandler.getProperty("SSLClientAuthOption","");
				if(!clientAuthOption.equalsIgnoreCase("aliasText"))
				{
				myKeys.add(new Key(
						"SSLKeyStoreClientAuth", "SSLKeyStoreClientAuthPassword", modulePropertyHandler
						.getProperty("ServerName")));
				}
			}
		}
		Tracer.debug("getActiveKeys: myKeys.size = " + myKeys.size());
		return myKeys;
	}

	/**
	 * Wildcard patterns for the request, response and plain httpheader variable families.
	 */
	@Override
	public Set<String> getModuleVariableNames() {
		Set<String> varNames = new HashSet<String>();
		varNames.add("httpheader.request.*");
		varNames.add("httpheader.response.*");
		varNames.add("httpheader.*");
		return varNames;
	}

	@Override
	public List<IBISModuleVariableInfo> getModuleVariables(
			IBISPropertyHandler moduleProperties) {
		List<IBISModuleVariableInfo> varDefs = new ArrayList<IBISModuleVariableInfo>();
		// Listener modules expose request headers and the others expose response headers; the
		// plain httpheader.[headerName] form is always read-only input.
		if (moduleProperties.getBoolProperty("ListenerConnector"))
			varDefs.add(new IBISModuleVariableInfo("httpheader.request.[headerName]"));
		else {
			varDefs.add(new IBISModuleVariableInfo("httpheader.response.[headerName]"));
		}
		varDefs.add(new IBISModuleVariableInfo("httpheader.[headerName]", IBISModuleVariableInfo.UsageMode.READ));

		return varDefs;
	}

	/**
	 * Stores each named response header under httpheader.response.Name. A multi-valued header
	 * keeps every value, because the list's string form loses only its brackets: values [x, y]
	 * become "x, y". The status line, stored under a null key, is skipped.
	 */
	private void setWorkflowvariables(URLConnection urlConnection) {
		Set<Map.Entry<String, List<String>>> headers = urlConnection
				.getHeaderFields().entrySet();
		Iterator<Map.Entry<String, List<String>>> i = headers.iterator();
		while (i.hasNext()) {
			Map.Entry<String, List<String>> map = i.next();
			String propertyValue = map.getValue().toString();
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("Get HTTPHeader: " + map.getKey() + "="
						+ map.getValue());
			}
			// header values are lists, their string form is enclosed in brackets

			if (map.getKey() != null && map.getValue() != null) {
				//so remove the brackets
				if (propertyValue.startsWith("[") ) {
					propertyValue = propertyValue.substring(1);
				}
				if (propertyValue.endsWith("]")) {
					propertyValue = propertyValue.substring(0,propertyValue.length()-1);
				}
				outputPropertyHandler.setProperty(
						HTTP_HEADER_RESPONSE + map.getKey(), propertyValue);
			}
		}
	}

	public IBISPropertyHandler getOutputPropertyHandler() {
		return outputPropertyHandler;
	}

/**
 * Answers JAAS callbacks with Login and Password from the enclosing instance's current
 * propertyHandler, so it needs execute to have set that field first; callback types other than
 * name and password are silently ignored.
 */
public class HttpKerberosCallbackHandler implements CallbackHandler{

	@Override
	public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
		String password = propertyHandler.getProperty("Password");
		String userName = propertyHandler.getProperty("Login");
		Tracer.debugf(" Kerberos username : "+ userName);
		for (Callback callBack:callbacks)
		{
			if (callBack instanceof PasswordCallback)
			{
				((PasswordCallback)callBack).setPassword(password.toCharArray());
			}
			else if (callBack instanceof NameCallback) {
				((NameCallback)callBack).setName(userName);
			}
		}
	}

}

}
