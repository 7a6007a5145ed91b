/*
 * Gives WSDL4J input sources for the base WSDL and its imports, resolving each import against its
 * parent location and opening it as a URL. getImportInputSource resets latestImportURI and then
 * records the resolved URL. When resolution or opening fails, it logs a warning and returns null
 * rather than throwing. The instance getURLInputStream is the hook that subclasses override. It
 * forwards this locator's basic auth credentials and SSL socket factory provider to the static
 * variant, which sets them on the connection.
 */
package com.velnonex.ibis.configuration.utils.wsdl.xml;

import com.ibm.wsdl.util.StringUtils;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.UrlUtil;
import com.velnonex.ibis.utils.ssl.SSLSocketFactoryProvider;
import com.velnonex.ibis.utils.xml.BaseLocator;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;

import javax.wsdl.xml.WSDLLocator;

import org.xml.sax.InputSource;

/**
 * resolves wsdl:import locations against their parent location and reads them
 */
public class DefaultWSDLLocator extends BaseLocator implements WSDLLocator {

	private static final IBISTracer Tracer = IBISTracer.getTracer(DefaultWSDLLocator.class);

	private final String baseURI;

	protected String latestImportURI;

	private String userName;
	private String password;
	private SSLSocketFactoryProvider sslSocketFactoryProvider;

	public DefaultWSDLLocator() {
		baseURI = null;
	}

	public DefaultWSDLLocator(String baseUri) {
		baseURI = baseUri;
	}

	/* (non-Javadoc)
	 * @see javax.wsdl.xml.WSDLLocator#getImportInputSource(java.lang.String, java.lang.String)
	 */
	@Override
	public InputSource getImportInputSource(String parentLocation, String importLocation) {
		// Cleared first so a failed resolution leaves null rather than the previous import's URI.
		latestImportURI = null;

		URL url = null;
		try {
			url = resolveURL(parentLocation, importLocation);
			latestImportURI = url.toString();
		}
		catch (MalformedURLException ex) {
			Tracer.warn(
				"getImportInputSource(): error getting URL; " + "parentLocation: " + parentLocation +
				"; importLocation: " + importLocation, ex);
		}

		// When resolution failed the URL is null, and getInputSource then returns null.
		return getInputSource(url);
	}


	/**
	 * @return the latest import URI used for any import (may be null)
	 */
	public String getLatestImportURI() {
		return latestImportURI;
	}


	protected URL resolveURL(String parentLocation, String importLocation) throws MalformedURLException {
		URL url;
		URL context;

		// With no parent location, the import location is resolved without a context URL.
		context = parentLocation != null ? StringUtils.getURL(null, parentLocation) : null;
		url = StringUtils.getURL(context, importLocation);

		return url;
	}

	protected InputSource getInputSource(URL url) {
		InputSource is = null;

		if (url != null) {
			try {
				is = new InputSource(getURLInputStream(url));
				is.setSystemId(url.toString());
			}
			catch (Exception ex) {
				Tracer.warn("getInputSource(): error getting InputStream", ex);
			}
		}

		return is;
	}


	public void setBasicAuthCredentials(String userName, String password) {
		this.userName = userName;
		this.password = password;
	}

	public void setSslSocketFactoryProvider(SSLSocketFactoryProvider provider) {
		this.sslSocketFactoryProvider = provider;
	}

	@Override
	protected InputStream getURLInputStream(URL url) throws IOException {
		return getURLInputStream(url, userName, password, sslSocketFactoryProvider);
	}

	/**
	 * Opens the URL, sending basic auth credentials when a user name is given and using the
	 * provider's SSL sockets for HTTPS when a provider is given.
	 */
	public static InputStream getURLInputStream(URL url, String userName, String password,
			SSLSocketFactoryProvider provider) throws IOException {
		URLConnection connection = url.openConnection();
		// The provider is used only for HTTPS connections and plain HTTP ignores it. The URL's
		// host name is passed to it.
		if (provider != null && connection instanceof HttpsURLConnection) {
			try {
				((HttpsURLConnection) connection).setSSLSocketFactory(provider.getSslSocketFactory(url.getHost()));
			} catch (GeneralSecurityException e) {
				throw new IOException("Error creating SSL socket factory for " + url, e);
			}
		}
		// Credentials are sent only when a user name is set, so a password alone is ignored.
		if (userName != null) {
			// A null password becomes empty, e.g. user "svc" with no password sends "Basic
			// c3ZjOg==", the Base64 of "svc:".
			String credentials = userName + ":" + (password == null ? "" : password);
			connection.setRequestProperty("Authorization",
				"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		}
		return connection.getInputStream();
	}

	/* (non-Javadoc)
	 * @see javax.wsdl.xml.WSDLLocator#close()
	 */
	@Override
	public void close() {
		// no need to do anything here
	}

	/* (non-Javadoc)
	 * @see javax.wsdl.xml.WSDLLocator#getBaseInputSource()
	 */
	@Override
	public InputSource getBaseInputSource() {
		try {
			// Unlike imports, a malformed base URI becomes an unchecked exception instead of a
			// null input source.
			return getInputSource(UrlUtil.getURL(baseURI));
		} catch (MalformedURLException e) {
			throw new RuntimeException("Error getting InputSource; invalid baseURI given: " + baseURI, e);
		}
	}

	/* (non-Javadoc)
	 * @see javax.wsdl.xml.WSDLLocator#getBaseURI()
	 */
	@Override
	public String getBaseURI() {
		return baseURI;
	}
}
