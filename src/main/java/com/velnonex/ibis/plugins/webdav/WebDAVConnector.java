/*
 * Sends one HTTP/WebDAV request per plugin call and returns the server's answer to the calling
 * step. execute reads its settings from the first property stream and builds an HTTP client with
 * optional TLS trust and key material and BASIC or NT credentials. It sends a request with any
 * method name, an optional body and optional headers, then writes either the response body or a
 * small status XML document to the first output stream. Response headers and status are stored in
 * the second property stream, which is saved to the second property output stream. getPath,
 * getHttpClient and getSSLDetailsForSecuredConnection each parse the webdav.Host value with
 * java.net.URL, so it has to be an absolute URL. testConnection reuses the path and client setup
 * to send a GET, and the remaining methods derive connection identifiers, server details and the
 * keystore keys to track.
 */
package com.velnonex.ibis.plugins.webdav;

import com.velnonex.ibis.plugins.IBISBaseConnector;
import com.velnonex.ibis.plugins.IBISRemoteConnector;
import com.velnonex.ibis.plugins.I_IBIS_KeymanagerInterface;
import com.velnonex.ibis.plugins.I_IBIS_SC_PluginInterface;
import com.velnonex.ibis.plugins.file.FileConnectorUtils;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.plugins.utils.RelaxedHostNameVerifier;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.PasswordManagerData;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.SSLConfigUtil;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.PropertyHelper;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.KeyStoreProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultSchemePortResolver;
import org.apache.poi.util.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class WebDAVConnector implements I_IBIS_SC_PluginInterface, I_IBIS_KeymanagerInterface {

	private static final IBISTracer Tracer = IBISTracer.getTracer(WebDAVConnector.class);

	/**
	 * Option value that makes the SSL setup take its trust or key store from a KeyStoreProperty.
	 * The server-side check ignores case but the client-side check does not.
	 */
	public static final String KEY_FILE = "keyFile";

	/**
	 * Option value that makes the SSL setup load its trust or key store from a password-manager
	 * alias instead of a stored property.
	 */
	public static final String ALIAS    = "aliasText";

	/**
	 * Der Property-Handler für outMessage2
	 */
	protected IBISPluginPropertyHandler outputPropertyHandler;

	/**
	 * Enthält alle Optionen.
	 */
	public static final class Options {


		/**
		 * Absolute URL with protocol, host, optional port, path and optional query; host and path
		 * are both taken from it.
		 */
		public static final String URL = "webdav.Host";


		/**
		 * Sent verbatim as the request method, e.g. PROPFIND or MKCOL.
		 */
		public static final String METHOD = "webdav.Method";


		/**
		 * Map property whose entries become request headers, one header per entry name.
		 */
		public static final String REQUEST_HEADERS = "webdav.RequestHeaders";


		/**
		 * "BASIC" (the default) or "NT", compared ignoring case; any other value sends no
		 * credentials.
		 */
		public static final String AUTHMETHOD = "webdav.AuthMethod";


		public static final String STATICLOGIN = "webdav.StaticLogin";


		/**
		 * Read only when the property IsAliasSelected is absent; IsAliasSelected and Alias take
		 * precedence over this and ALIASNAME.
		 */
		public static final String ALIASLOGIN = "webdav.AliasLogin";


		public static final String ALIASNAME = "webdav.AliasName";


		public static final String USERNAME = "webdav.Username";


		public static final String PASSWORD = "webdav.Password";


		/**
		 * Used only for NT credentials, together with ORIGINHOST, which defaults to "localhost".
		 */
		public static final String DOMAIN = "webdav.Domain";


		public static final String ORIGINHOST = "webdav.OriginHost";


		/**
		 * Defaults to true; when false, no body is attached and the first input stream is never
		 * read.
		 */
		public static final String SEND_INPUT_MESSAGE = "webdav.SendInputMessage";


		/**
		 * Defaults to false; when true, the path and query values pass through encodeUrl using
		 * URL_ENCODING_FORMAT, which defaults to UTF-8.
		 */
		public static final String ENCODE_URL = "webdav.EncodeURL";


		public static final String URL_ENCODING_FORMAT = "webdav.URLEncodingFormat";


		/**
		 * When true, a status of 300 or above produces a status XML document instead of an
		 * exception.
		 */
		public static final String ERROR_XML = "webdav.ErrorXML";


		/**
		 * Copied into a request header of the same name, but only when REQUEST_HEADERS is
		 * configured.
		 */
		public static final String READOTHERS = "webdav.ReadOthers";


		/**
		 * Defaults to true and controls whether HttpClient follows redirects.
		 */
		public static final String SEND_REDIRECT = "webdav.SendRedirect";


		public static final String SSL_TRUST_STORE_PROP = "webdav.SSLKeyStore";


		public static final String SSL_KEY_STORE_PROP = "webdav.SSLKeyStoreClientAuth";


		/**
		 * For an alias-based client key store, getSSLDetailsForSecuredConnection overwrites this
		 * property with the alias's keystore password before reading it.
		 */
		public static final String SSL_KEY_STORE_PASS = "webdav.SSLKeyStoreClientAuthPassword";
	}

	/**
	 *
	 * @see com.velnonex.ibis.plugins.I_IBIS_SC_PluginInterface#execute(java.io.InputStream[], java.io.InputStream[], java.io.OutputStream[], java.io.OutputStream[])
	 */
	@Override
	public void execute(InputStream[] inputMessages,
			InputStream[] propertyMessages, OutputStream[] outputMessages, OutputStream[] propertyOutputMessages) throws VelnonexException {
		Tracer.debug("execute(...)");
		CloseableHttpClient httpClient = null;
		try {
			Tracer.debug("Getting properties...");
			// Index 0 carries the request settings and index 1 collects the output properties, so
			// both streams must be supplied.
			IBISPluginPropertyHandler ph = new IBISPluginPropertyHandler(propertyMessages[0]);
			this.outputPropertyHandler = new IBISPluginPropertyHandler(propertyMessages[1]);

			// The request is addressed by path plus query only; the host is passed separately to
			// execute further down.
			String path = getPath(ph);
			String method = ph.getProperty(Options.METHOD);

			boolean sendInputMessage = ph.getBoolProperty(Options.SEND_INPUT_MESSAGE, true);
			// Stays null when the property is absent, which skips the whole header block.
			MapProperty requestHeaders = !ph.containsProperty(Options.REQUEST_HEADERS) ? null : (MapProperty) ph.get(Options.REQUEST_HEADERS);
			boolean sendRedirect = ph.getBoolProperty(Options.SEND_REDIRECT, true);

 			// Declared outside the try so the finally block can close it on every exit, including
 			// exceptions.
 			httpClient = getHttpClient(ph);

			Tracer.debug("Creating the method " + method + " for " + path);
			WebDAVMethod webDAVMethod = new WebDAVMethod(method, path);
			RequestConfig.Builder builder = RequestConfig.custom();
			builder.setAuthenticationEnabled(true);

			// The whole input stream is buffered in memory and sent as a byte array entity.
			if (sendInputMessage) {
				Tracer.debug("Creating the method body...");
				FastByteArrayOutputStream bos = new FastByteArrayOutputStream();
				IBISPluginStreamUtils.readStream(inputMessages[0], bos);
				webDAVMethod.setEntity(new ByteArrayEntity(bos.toByteArray()));
			}

			builder.setRedirectsEnabled(sendRedirect);
			webDAVMethod.setConfig(builder.build());

			if (requestHeaders != null) {
				Tracer.debug("Trying to set the request headers...");
				IBISProperty[] props = requestHeaders.getPropertyArray();
				for (IBISProperty property : props) {
					String requestHeaderName = property.getName();
					String requestHeaderValue = property.getStringValue();
					Tracer.debug("Setting request header:" + requestHeaderName + " to value:" + requestHeaderValue);
					webDAVMethod.setHeader(requestHeaderName, requestHeaderValue);
				}
				// Set after the map entries, so it replaces a same-named header from the map.
				webDAVMethod.setHeader(Options.READOTHERS, ph.getProperty(Options.READOTHERS));
			} else {
				Tracer.debug("No request headers to set.");
			}

			Tracer.debug("Executing the method...");

			URL url = new URL(ph.getProperty(Options.URL, ""));

			// url.getPort() is -1 when the URL has no explicit port; HttpClient then fills in the
			// scheme default, 80 for http and 443 for https.
			HttpHost host = new HttpHost(url.getHost(),url.getPort(),url.getProtocol());
			HttpResponse httpResponse = httpClient.execute( host, webDAVMethod);

			StatusLine statusLine = httpResponse.getStatusLine();
			int status = statusLine.getStatusCode();
			String statusText = statusLine.getReasonPhrase();

			//http-header auslesen und setzen
			Header[] headers = httpResponse.getAllHeaders();
			// Each response header is stored as httpheader.response.<name>, e.g. Content-Type
			// becomes httpheader.response.Content-Type.
			for(Header h : headers) {
				String key = h.getName();
				String value = h.getValue();
				if(key != null && value != null) {
					this.outputPropertyHandler.setProperty("httpheader.response." + key, value);
				}
			}

			//http-status setzen
			if(Integer.valueOf(status) != null){
				this.outputPropertyHandler.setProperty("httpstatus.response", status);
			}

			Tracer.debug("Execute status:" + status);
			// Returns true only when the error XML was written; then the response body is not read
			// and the output properties are not saved.
			if (createResponseDocument(outputMessages, ph, status, statusText))
				return;

			Tracer.debug("Receiving the response from the webdav server...");
			// The entity is read fully into memory; a response without an entity leaves response
			// null.
			byte[] response = httpResponse.getEntity() != null ? IOUtils.toByteArray(httpResponse.getEntity().getContent()) : null;

			// An empty or missing body falls back to the status XML, e.g. a 201 Created with no
			// body yields StatusCode 201.
			if (response != null && response.length > 0) {
				Tracer.debug("Writing the WebDAV response to the output stream...");
				outputMessages[0].write(response);
				outputMessages[0].flush();
				outputMessages[0].close();
			}
			else {
				Tracer.debug("Writing the WebDAV status response to the output stream...");
				FileConnectorUtils.writeXML(createResponseDocument(status, statusText), StandardCharsets.UTF_8.name(), outputMessages[0]);
			}

			this.outputPropertyHandler.save(propertyOutputMessages[1]);
		}
		catch (Exception ex) {
			// Every failure is wrapped, including the status exceptions from
			// createResponseDocument, so callers always get WebDAVError with the specific
			// exception as its cause.
			throw new VelnonexException("WebDAVError", ex);
		}
		finally {
			if (httpClient != null) {
				try {
					httpClient.close();
				}
				catch (IOException e) {
					Tracer.debug("Could not close the http client.");
				}
			}
		}
	}


	/**
	 * Three outcomes: writes the status XML and returns true, throws for statuses of 300 or above,
	 * or returns false for lower statuses. For example, 404 with ErrorXML false throws
	 * WebDAVError.testConnection.404, 404 with ErrorXML true writes XML, and 500 with ErrorXML
	 * false throws "500".
	 */
	private boolean createResponseDocument(OutputStream[] outputMessages,
			IBISPluginPropertyHandler ph, int status, String statusText)
					throws IOException, VelnonexException {
		if (status >= 300 && ph.getBoolProperty(Options.ERROR_XML)) {
			FileConnectorUtils.writeXML(createResponseDocument(status, statusText), StandardCharsets.UTF_8.name(), outputMessages[0]);
			return true;
		}

		if (status == 401)
			throw new VelnonexException("WebDAVError.testConnection.401");
		else if (status == 404)
			throw new VelnonexException("WebDAVError.testConnection.404");
		else if (status >= 300)
			throw new VelnonexException(String.valueOf(status));

		return false;
	}


	/**
	 * Produces <WebDAV version="1.0"> with StatusCode and StatusText children, e.g. 404 and Not
	 * Found.
	 */
	private Document createResponseDocument(int statusCode, String statusText) {
		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement("WebDAV");
		root.addAttribute("version", "1.0");
		root.addElement("StatusCode").addText(String.valueOf(statusCode));
		root.addElement("StatusText").addText(statusText);
		return doc;
	}


	private String getPath(IBISPluginPropertyHandler ph)
			throws UnsupportedEncodingException, MalformedURLException {
		URL url = new URL(ph.getProperty(Options.URL, ""));
		String path;
		if (url.getQuery() != null) {
			path = url.getPath() + "?" + url.getQuery();
		}
		else {
			path = url.getPath();
		}

		if (ph.getBoolProperty(Options.ENCODE_URL, false)) {
			String urlEncodingFormat = ph.getProperty(Options.URL_ENCODING_FORMAT, StandardCharsets.UTF_8.name());
			path = encodeUrl(path, urlEncodingFormat);
		}
		return path;
	}


	/**
	 * Credentials come from the static properties first and are replaced by alias data when alias
	 * login is selected. For https URLs the TLS settings are added; for other URLs the target host
	 * is set as proxy. Credentials are attached only for BASIC or NT.
	 */
	private CloseableHttpClient getHttpClient(IBISPluginPropertyHandler ph)
			throws KeyStoreException, IOException, NoSuchAlgorithmException,
			UnrecoverableKeyException, KeyManagementException, CertificateException {
		Tracer.debug("getHttpClient(ph=...)");
		String authMethod = ph.getProperty(Options.AUTHMETHOD, "BASIC");
		String userName = ph.getProperty(Options.USERNAME, "");
		String password = ph.getProperty(Options.PASSWORD, "");
		String originHost = ph.getProperty(Options.ORIGINHOST, "localhost");
		String domain = ph.getProperty(Options.DOMAIN, "");

		boolean isAliasSelected;
		String aliasName;
		if (ph.containsProperty("IsAliasSelected")) {
			isAliasSelected = ph.getBoolProperty("IsAliasSelected", false);
			aliasName = ph.getProperty("Alias", "");
		}
		else {
			isAliasSelected = ph.getBoolProperty(Options.ALIASLOGIN, false);
			aliasName = ph.getProperty(Options.ALIASNAME, "");
		}

		// Alias data is used only with a non-empty alias name. AliasUserName and AliasPassword in
		// the properties win over a password-manager lookup, and a lookup that returns null keeps
		// the static user and password.
		if (isAliasSelected && StringUtil.isSet(aliasName)) {
			if (StringUtil.isSet(ph.getProperty("AliasUserName", ""))) {
				userName = ph.getProperty("AliasUserName");
				// Stored passwords are enciphered and must be deciphered before they go into the
				// credentials.
				password = PropertyHelper.decipherPassword(ph.getProperty("AliasPassword"));
			}
			else {
				PasswordManagerData pmData = ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade().getPasswordDataFromAlias(aliasName);
				if (pmData != null) {
					userName = pmData.getUserName();
					password = PropertyHelper.decipherPassword(pmData.getPassword());
				}
			}
		}

		Tracer.debug("Creating the http client...");
		HttpClientBuilder httpClientBuilder = HttpClients.custom();

		URL url = new URL(ph.getProperty(Options.URL, ""));

		// The protocol check ignores case, so HTTPS also takes the TLS branch.
		if("https".equalsIgnoreCase(url.getProtocol())){
			getSSLDetailsForSecuredConnection(ph, httpClientBuilder, url);

		}
		else{
			// Defaults to 80 when the URL has no explicit port.
			int port = 80;

			if (url.getPort() != -1) {
				port = url.getPort();
			}

			// the target host itself is used as proxy
			HttpHost httpHost = new HttpHost(url.getHost(), port);
			httpClientBuilder.setProxy(httpHost);
		}

		Tracer.debug("Creating the credentials to use...");
		Credentials credentials = null;
		if ("BASIC".equalsIgnoreCase(authMethod)) {
			Tracer.debug("Using BASIC authentification...");
			credentials = new UsernamePasswordCredentials(userName, password);
		}
		else if ("NT".equalsIgnoreCase(authMethod)) {
			Tracer.debug("Using Windows NT authentification...");
			credentials = new NTCredentials(userName, password, originHost, domain);
		}
		else {
			Tracer.info("No known auth method given: " + authMethod);
		}

		Tracer.debug("Setting the credentials to the http client...");
		if (credentials != null) {

			// The credentials are bound to the URL's host and port through
			// createCredentialsProvider.
			CredentialsProvider credentialsProvider = createCredentialsProvider(credentials, url);
			httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
		}
		else {
			Tracer.debug("No credentials to set.");
		}
		return httpClientBuilder.build();
	}


	/**
	 * Builds an SSLContext from optional trust managers and optional key managers and installs it
	 * on the builder. Each store comes either from a KeyStoreProperty or from a password-manager
	 * alias. An empty or unavailable trust store falls back to SSLConfigUtil's default trust
	 * managers, and a missing key store means no client certificate is sent.
	 */
	private void getSSLDetailsForSecuredConnection(
			IBISPluginPropertyHandler ph, HttpClientBuilder httpClientBuilder, URL url)
			throws KeyStoreException, NoSuchAlgorithmException, IOException,
			CertificateException, UnrecoverableKeyException, KeyManagementException {

		KeyStoreProperty trustStoreProperty = null;
		KeyStoreProperty keyStoreProperty = null;

		//aliases
		KeyStore trustStore = null;
		KeyStore keystore = null;

		KeyManager[] keyManagers = null;
		Tracer.debug("Configuring SSL client");

		// Defaults to 443 when the URL has no explicit port.
		int port = 443;
		if(url.getPort() != -1) {
			port = url.getPort();
		}

		if(KEY_FILE.equalsIgnoreCase(ph.getProperty("SSLServerAuthOption", ""))){
			trustStoreProperty = (KeyStoreProperty) ph.get(Options.SSL_TRUST_STORE_PROP);
		}

		else if(ALIAS.equalsIgnoreCase(ph.getProperty("SSLServerAuthOption"))){
			// Any failure in the alias lookup or store creation is swallowed, leaving trustStore
			// null, which leads to the default trust managers.
			try {
				trustStore = IBISRemoteConnector.createKeyStore(
						ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade().getPasswordDataFromAlias(
								ph.getProperty("SSLTruststoreAlias")).getKeystore());
			}
			catch (Exception e) {
				Tracer.debug("No TrustStore file has been selected for SSL connection");
			}
		}

		TrustManager[] trustManagers;
		// A trust store property holding zero entries counts as not configured.
		if((trustStoreProperty != null && trustStoreProperty.getKeyStore().size()>0)
				|| trustStore != null){
			Tracer.debug("Server auth");
			TrustManagerFactory theTrustManagerFactory = TrustManagerFactory.getInstance(
					TrustManagerFactory.getDefaultAlgorithm());
			// Only one of the two branches above can have run, so a null trustStore here means the
			// property branch supplied the store.
			if (trustStore == null)
				trustStore = trustStoreProperty.getKeyStore();
			theTrustManagerFactory.init(trustStore);
			trustManagers = theTrustManagerFactory.getTrustManagers();
		}
		else{
			trustManagers = SSLConfigUtil.getServerAuthTrustManagers();
		}

		if(KEY_FILE.equals(ph.getProperty("SSLClientAuthOption", ""))){
			keyStoreProperty = (KeyStoreProperty) ph.get(Options.SSL_KEY_STORE_PROP);
		}

		else if (ALIAS.equals(ph.getProperty("SSLClientAuthOption"))){
			try{
				keystore = IBISRemoteConnector.createKeyStore(
						ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade().getPasswordDataFromAlias(ph.getProperty(
								"SSLKeystoreAlias")).getKeystore());
				// The alias's keystore password is written into the properties so that km.init
				// below finds it under SSL_KEY_STORE_PASS; this must happen before that call.
				ph.setProperty(Options.SSL_KEY_STORE_PASS,ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade().getPasswordDataFromAlias(
						ph.getProperty("SSLKeystoreAlias")).getKeystorePassword());
			}
			catch (Exception e) {
				Tracer.debug("No KeyStore file has been selected for SSL connection");
			}
		}

		//Using client auth as well as SSL
		if((keyStoreProperty != null  && keyStoreProperty.getKeyStore().size()>0)
				|| keystore != null){
			Tracer.debug("Client auth");
			if (keystore == null)
				keystore = keyStoreProperty.getKeyStore();
			KeyManagerFactory km =
					KeyManagerFactory.getInstance(IBISUtilsHandler.KEY_MANAGER_FACTORY_ALGORITHM);
			// With no password set, an empty char array is used.
			km.init(keystore,
					ph.getProperty(Options.SSL_KEY_STORE_PASS, "").toCharArray());
			keyManagers = km.getKeyManagers();

		}

		SSLContext theSslContext = SSLContext.getInstance("SSL");

		// A null SecureRandom lets the JDK pick its default source of randomness.
		theSslContext.init(keyManagers, trustManagers, null);

		SSLConnectionSocketFactory sslConnectionSocketFactory;
		// Uses RelaxedHostNameVerifier for host name checks when it reports itself enabled;
		// otherwise the factory's default verifier applies.
		if(RelaxedHostNameVerifier.isEnabled()){
			sslConnectionSocketFactory = new SSLConnectionSocketFactory(theSslContext, new RelaxedHostNameVerifier());
		} else {
			sslConnectionSocketFactory = new SSLConnectionSocketFactory(theSslContext);
		}
		DefaultSchemePortResolver defaultSchemePortResolver = DefaultSchemePortResolver.INSTANCE;
		HttpHost httpHost = new HttpHost(url.getHost(), port);
		defaultSchemePortResolver.resolve(httpHost);
		httpClientBuilder.setSchemePortResolver(defaultSchemePortResolver);
		httpClientBuilder.setSSLSocketFactory(sslConnectionSocketFactory);
	}


	/**
	 * url.getPort() of -1 equals AuthScope.ANY_PORT, so a URL without an explicit port matches any
	 * port on that host.
	 */
	private CredentialsProvider createCredentialsProvider(Credentials cred, URL url) {
		CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
		credentialsProvider.setCredentials(
				new AuthScope(url.getHost(), url.getPort(),AuthScope.ANY_REALM, AuthScope.ANY_SCHEME),
				cred);
		return credentialsProvider;
	}

	/**
	 *
	 * @see com.velnonex.ibis.plugins.I_IBIS_SC_PluginInterface#testConnection(com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler)
	 */
	@Override
	public void testConnection(IBISPluginPropertyHandler propertyHandler)
	throws VelnonexException {
		Tracer.debug("testConnection(propertyHandler=...)");
		try {
			Tracer.debug("Getting properties...");
			// Works on a copy of the passed handler rather than the handler itself.
			IBISPluginPropertyHandler ph = new IBISPluginPropertyHandler(propertyHandler);
			String path = getPath(ph);

			CloseableHttpClient httpClient = getHttpClient(ph);

			// Only the path plus query goes into the request; the host is supplied at execute.
			HttpGet method = new HttpGet(path);

			Tracer.debug("Executing the GET method on " + path);
			URL url = new URL(ph.getProperty(Options.URL, ""));
			HttpHost targetHost = new HttpHost(url.getHost(), url.getPort(), url.getProtocol());
			int status = httpClient.execute(targetHost, method).getStatusLine().getStatusCode();

			Tracer.debug("Execute status:" + status);
			// Same status mapping as createResponseDocument, but without the ErrorXML option, so
			// every status of 300 or above throws.
			if (status == 401)
				throw new VelnonexException("WebDAVError.testConnection.401");
			else if (status == 404)
				throw new VelnonexException("WebDAVError.testConnection.404");
			else if (status >= 300)
				throw new VelnonexException(String.valueOf(status));
		}
		catch (Exception ex) {
			// All failures, including the status exceptions above, are wrapped in WebDAVError.
			throw new VelnonexException("WebDAVError", ex);
		}
	}

	/**
	 * Webdav extension of the http method.
	 */
	private static class WebDAVMethod extends HttpEntityEnclosingRequestBase {

		/**
		 * Request method name returned by getMethod.
		 */
		private String methodName;

		/**
		 * URI.create throws IllegalArgumentException if uri contains characters illegal in a URI,
		 * such as an unencoded space.
		 */
		public WebDAVMethod(String methodName, String uri) {
			setURI(URI.create(uri));
			this.methodName = methodName;
		}

		/**
		 * HttpClient writes this name into the request line, which is how methods like PROPFIND
		 * are sent.
		 */
		@Override
		public String getMethod() {
			return this.methodName;
		}
	}

	/**
	 * Performs an URL encoding of every path segment and of the parameter
	 * values. Use this method only if you know what you are doing, because
	 * an already encoded path, e.g. with '%20' (space), will be encoded
	 * again to '%2520'.
	 *
	 * @param url
	 *            The url to encode.
	 * @param encoding
	 *            The url encoding format.
	 * @throws UnsupportedEncodingException
	 *             If one of the url parts can't be encoded.
	 */
	public static String encodeUrl(String url, String encoding) throws UnsupportedEncodingException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("encodeUrl(url=" + url + ", encoding=" + encoding + ")");
		}
		if (!StringUtil.isSet(url))
			return url;

		StringBuffer result = new StringBuffer();
		// Only the part before the first '?' is used as the path, and the query is kept only when
		// exactly one '?' is present. For "?" alone, split returns an empty array and the url is
		// returned unchanged.
		String[] urlAndParameters = url.split("\\?");

		if (urlAndParameters.length >= 1) {

			String urlWithoutParameters = urlAndParameters[0];
			// check if a protocol is given
			int protocolIdx = urlWithoutParameters.indexOf("://");
			String protocol = null;
			String urlWithoutProtocol = null;
			if (protocolIdx != -1) {
				protocol = urlWithoutParameters.substring(0, protocolIdx);
				urlWithoutProtocol = urlWithoutParameters.substring(protocolIdx + 3);
				result.append(protocol);
				result.append("://");
			} else {
				urlWithoutProtocol = urlWithoutParameters;
			}
			// url encode path
			String[] urlParts = urlWithoutProtocol.split("/");
			for (int i = 0; i < urlParts.length; i++) {

				// URLEncoder turns spaces into '+', which are then changed to %20, while a literal
				// '+' was already turned into %2B; e.g. "a b+c" gives "a+b%2Bc", then "a%20b%2Bc".
				result.append(URLEncoder.encode(urlParts[i], encoding).replace("+", "%20"));

				if (i != urlParts.length - 1) {
					result.append("/");
				}
			}

			// String.split drops trailing empty strings, so a trailing slash has to be appended again
			if (urlWithoutParameters.endsWith("/")) {
				result.append("/");
			}

			// Appends the query part, if any, after the encoded path.
			encodeUrlWithTwoParameters(encoding, result, urlAndParameters);
			return result.toString();
		}

		return url;
	}

	/**
	 * Appends the query parameters with URL encoded values, e.g. test1=1&test2=2
	 *
	 * @param encoding
	 * @param result
	 * @param urlAndParameters
	 * @throws UnsupportedEncodingException
	 */
	private static void encodeUrlWithTwoParameters(String encoding, StringBuffer result,
			String[] urlAndParameters) throws UnsupportedEncodingException {

		// Any other length means there is no query or more than one '?', and nothing is appended.
		if (urlAndParameters.length == 2) {
			String parameters = urlAndParameters[1];
			if (StringUtil.isSet(parameters)) {
				ArrayList<String> encodedParams = new ArrayList<>();
				StringTokenizer tokenizerNameValuePair = new StringTokenizer(parameters, "&");
				while (tokenizerNameValuePair.hasMoreTokens())
				{
					String strNameValuePair = tokenizerNameValuePair.nextToken();
					// Only the text between the first and second '=' becomes the value, e.g.
					// "a=b=c" yields "a=b". "test1=" splits to one element and becomes "test1=".
					String[] nameValue = strNameValuePair.split("=");
					String strName = nameValue[0];

					// Names are not encoded, and values keep URLEncoder's '+' for spaces, unlike
					// path segments; e.g. "test1={1}" becomes "test1=%7B1%7D".
					String strValue = (nameValue.length == 1) ? "" : URLEncoder.encode(nameValue[1], encoding);
					encodedParams.add(strName + "=" + strValue);
				}
				if (!encodedParams.isEmpty())
				{
					result.append("?");
					// Parameters are rejoined with '&' in their original order.
					result.append(StringUtil.implode("&", encodedParams));
				}
			}
		}
	}


	public static void main(String[] args) {
		try {
			Tracer.debug("url encode test 1: " + encodeUrl("http://ox.example/servlet/webdav.cont{ac}ts?test1=1&test2=2", StandardCharsets.UTF_8.name()));
			Tracer.debug("url encode test 2: " + encodeUrl("http://ox.example/servlet/webdav.cont{ac}ts?test1=&test2=2", StandardCharsets.UTF_8.name()));
			Tracer.debug("url encode test 3: " + encodeUrl("http://ox.example/servlet/webdav.contac}ts", StandardCharsets.UTF_8.name()));
			Tracer.debug("url encode test 4: " + encodeUrl("http://webdav.{contac}ts", StandardCharsets.UTF_8.name()));
			Tracer.debug("url encode test 5: " + encodeUrl("http://webdav.{contac}ts/", StandardCharsets.UTF_8.name()));
			Tracer.debug("url encode test 6: " + encodeUrl("webdav.{contac}ts", StandardCharsets.UTF_8.name()));
			Tracer.debug("url encode test 7: " + encodeUrl("webdav.{contac}ts?test1={1}&test2={2}", StandardCharsets.UTF_8.name()));
			Tracer.debug("url encode test 8: " + encodeUrl("http://www.ex%7Bample.example", StandardCharsets.UTF_8.name()));
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Builds a PROPFIND body whose lastsync value is 0, since Date(0) has time 0.
	 */
	private static String getOXcontacts() {
		Date since = new Date(0);
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
		+ "<D:propfind xmlns:D=\"DAV:\" xmlns:ox=\"http://www.open-xchange.org\">\n"
		+" <D:prop>\n"
		+"   <ox:lastsync>"+ since.getTime() +"</ox:lastsync>\n"
		+"   <ox:folder_id>5</ox:folder_id>\n"
		+" </D:prop>\n"
		+"</D:propfind>";
	}


	/**
	 *
	 * @see com.velnonex.ibis.plugins.I_IBIS_SC_PluginInterface#getSystemConnectionIdentifier(java.lang.String, java.lang.String, com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler)
	 */
	@Override
	public String getSystemConnectionIdentifier(String moduleId, String moduleName,
			IBISPluginPropertyHandler propertyHandler) throws VelnonexException {
		// the identifier is built from the host name, or from the module id if no host is set
		StringBuffer scIdentifier = new StringBuffer("WEBDAV_");

		String hostName = propertyHandler.getProperty(Options.URL);
		if (StringUtil.isSet(hostName)) {
			// With no URL set, the identifier falls back to the module id, e.g. "WEBDAV_m1" for
			// module id m1.
			scIdentifier.append(IBISBaseConnector.getHostName(hostName));
		}
		else {
			scIdentifier.append(moduleId);
		}
		Tracer.debug("getSystemConnectionIdentifier: return scIdentifier=" + scIdentifier);
		return scIdentifier.toString();
	}

	/**
	 *
	 * @see com.velnonex.ibis.plugins.I_IBIS_SC_PluginInterface#getSystemConnectionServerDetails(com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler)
	 */
	@Override
	public HashMap<String, String> getSystemConnectionServerDetails(
			IBISPluginPropertyHandler propertyHandler) throws VelnonexException {

		// serverUrl is added only when the URL is set, while userName is always put and can be
		// null.
		HashMap<String, String> serverDetails = new HashMap<>();

		String hostName = propertyHandler.getProperty(Options.URL);
		if(StringUtil.isSet(hostName)){
			serverDetails.put("serverUrl", hostName);
		}
		serverDetails.put("userName", propertyHandler.getProperty(Options.USERNAME));

		return serverDetails;
	}

	/**
	 *
	 * @see com.velnonex.ibis.plugins.I_IBIS_SC_PluginInterface#updateSystemConnectorResourceSettings(java.util.HashMap, com.velnonex.ibis.utils.property.type.MapProperty)
	 */
	@Override
	public HashMap<String, String> updateSystemConnectorResourceSettings(HashMap<String,String> linkedSCDetails,
			MapProperty resourceSettingsProperty) throws VelnonexException {

		// Fills and returns the passed map itself; only the URL and USERNAME settings are mapped,
		// to serverUrl and userName.
		List<String> settingsList = resourceSettingsProperty.getPropertyNames();
		for(int i=0;i<settingsList.size();i++){

			String propertyName = settingsList.get(i);
			IBISProperty property = resourceSettingsProperty.get(propertyName);
			String propertyValue = property.getStringValue();
			Tracer.debug(i+".)found propertyName="+propertyName+", propertyValue="+propertyValue);

			if(Options.URL.equals(propertyName)){
				linkedSCDetails.put("serverUrl",propertyValue);
			}
			if(Options.USERNAME.equals(propertyName)){
				linkedSCDetails.put("userName",propertyValue);
			}
		}

		return linkedSCDetails;
	}

	/**
	 *
	 * @see com.velnonex.ibis.plugins.I_IBIS_KeymanagerInterface#getActiveKeys(com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler)
	 */
	@Override
	public List<I_IBIS_KeymanagerInterface.Key> getActiveKeys(IBISPluginPropertyHandler modulePropertyHandler) {
		List<I_IBIS_KeymanagerInterface.Key> myKeys = new ArrayList<>();
		// A null handler yields an empty list.
		if(modulePropertyHandler != null) {
			// check for specific keys and add them to key list
			if(!modulePropertyHandler.getProperty(Options.SSL_TRUST_STORE_PROP,"").isEmpty()){
				// The trust store key has no password property, while the client key store key
				// below is paired with SSL_KEY_STORE_PASS; both carry the ServerName property.
				myKeys.add(new I_IBIS_KeymanagerInterface.Key(Options.SSL_TRUST_STORE_PROP,null,modulePropertyHandler.getProperty("ServerName")));
			}
			if(!modulePropertyHandler.getProperty(Options.SSL_KEY_STORE_PROP,"").isEmpty()){
				myKeys.add(new I_IBIS_KeymanagerInterface.Key(Options.SSL_KEY_STORE_PROP,Options.SSL_KEY_STORE_PASS,modulePropertyHandler.getProperty("ServerName")));
			}
		}
		return myKeys;
	}
}
