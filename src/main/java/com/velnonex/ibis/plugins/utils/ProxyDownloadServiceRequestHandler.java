/*
 * Serves proxy download requests by fetching a remote URL and returning its body as the download
 * response. The request's raw file name is parsed as property text that carries the target URI,
 * optional Login and Password, and timeout settings. HTTPS targets go through
 * createConnectionWithSslFactory, which applies timeouts, basic authentication and an SSL socket
 * factory before handing back an unopened connection whose stream becomes the response. Other URLs
 * are read fully into bytes through DownloadUtil, with or without basic authentication.
 */
package com.velnonex.ibis.plugins.utils;

import com.velnonex.ibis.server.services.AbstractDownloadServiceRequestHandler;
import com.velnonex.ibis.server.services.DownloadServiceRequest;
import com.velnonex.ibis.server.services.UploadDownloadServiceResponse;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.ssl.PropertyBasedSSLSocketFactoryProvider;

import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.bind.DatatypeConverter;

public class ProxyDownloadServiceRequestHandler extends AbstractDownloadServiceRequestHandler {

	private static final IBISTracer Tracer = IBISTracer.getTracer(ProxyDownloadServiceRequestHandler.class);

	public static final String TYPE = "proxyDownload";
	
	/**
	 * Property key holding the target URL; it is read in handleDownload and read again in
	 * createConnectionWithSslFactory.
	 */
	public static final String URI = "uri";

	/**
	 * Basic authentication is used only when both the Login and the Password keys are present;
	 * either one alone leaves the request unauthenticated.
	 */
	public static final String BASIC_AUTH_USERNAME = "Login";

	public static final String BASIC_AUTH_PASSWORD = "Password";

	/**
	 * The only file type canHandleRequest accepts; handleDownload checks TYPE again and throws for
	 * anything else.
	 */
	private static final String[] DOWNLOAD_SERVICES = { TYPE };

	public ProxyDownloadServiceRequestHandler(DownloadServiceRequest request)
			throws VelnonexException {
		super(request);
	}

	@Override
	public boolean canHandleRequest() {
		if (getRequest() != null) {
			return StringUtil.isOneOf(getRequest().getFileType(),
					DOWNLOAD_SERVICES);
		}
		return false;
	}

	@Override
	public UploadDownloadServiceResponse handleDownload() throws VelnonexException {
		String fileName = getRequest().getRawFileName();
		String fileType = getRequest().getFileType();
		// The raw file name is not used as a path here: its text is parsed as properties, so every
		// setting of the download travels inside it.
		IBISPropertyHandler propertyHandler = new IBISPropertyHandler(new StringReader(fileName));
		if(TYPE.equals(fileType)) {
			String url = propertyHandler.getProperty(URI);		
			byte[] content;
			try {
				URL targetUrl = new URL(url);
				// The HTTPS branch returns the connection's stream directly, so the debug trace of
				// the content further down is only reached on the other branches; getInputStream
				// is what actually connects.
				if(targetUrl.getProtocol().equals("https")){
					HttpURLConnection connection = createConnectionWithSslFactory(propertyHandler);
					return new UploadDownloadServiceResponse(connection.getInputStream());
				}
				
				else if(propertyHandler.containsProperty(BASIC_AUTH_USERNAME) && propertyHandler.containsProperty(BASIC_AUTH_PASSWORD)){
					// Plain URLs with both credentials use DownloadUtil's basic-auth variant,
					// which returns the whole body as a byte array.
					String username = propertyHandler.getProperty(BASIC_AUTH_USERNAME);
					String password = propertyHandler.getProperty(BASIC_AUTH_PASSWORD);
					Tracer.debug("Getting '" + url + "' with username '" +username +"'.");
					content = DownloadUtil.getResponseFromUrlWithBasicAuth(url, username, password);
				} 
				else {
					Tracer.debug("Getting '" + url + "'.");
					content = DownloadUtil.getResponseFromUrl(url);
				}			
			} catch (IOException e) {
				// An IOException from parsing the URL, connecting or reading, on either branch,
				// ends up in this one VelnonexException.
				throw new VelnonexException("Could not download from url.", e);
			}	
			if(Tracer.isDebugEnabled()){Tracer.debug("handleDownload(): content=" + new String(content));}
			return new UploadDownloadServiceResponse(content);
		} else {
			throw new VelnonexException("Unsupported request ["+ getRequest() + "]!");
		}
	}
	
	private HttpURLConnection createConnectionWithSslFactory(IBISPropertyHandler propertyHandler) throws IOException, VelnonexException {
		String urlString = propertyHandler.getProperty(URI);
		try {
			URL url = new URL(urlString);
			URLConnection con = url.openConnection();
			// With Timeout set and TimeoutInterval 30 this gives 30 * 1000 = 30000 ms; with
			// Timeout set but no interval, 600 * 1000 = 600000 ms; without Timeout, 60000 ms. The
			// same value is used for connect and read.
			int timeout;
			if (propertyHandler.getBoolProperty("Timeout"))
				timeout = propertyHandler.getIntProperty("TimeoutInterval", 600)*1000;
			else 
				timeout = 60000;
			
			// For an http or https URL openConnection yields an HttpURLConnection, so the else
			// branch only catches other protocols.
			if (con instanceof HttpURLConnection) {
				HttpURLConnection conn = (HttpURLConnection) con;
				conn.setConnectTimeout(timeout);
				conn.setReadTimeout(timeout);
				// Headers and the socket factory must be set before the connection is opened,
				// because HttpURLConnection rejects these changes once connected.
				assignAuthentications(propertyHandler, conn);
				setSsl(propertyHandler, urlString, conn);
				            
				conn.setDoInput(true);
				conn.setUseCaches(false);
				conn.setAllowUserInteraction(false);
				conn.setRequestProperty("Connection", "close");
				return conn;
			} else {
				throw new IllegalArgumentException("Unsupported protocol, only http(s) allowed.");
			}
		
			
		} catch (MalformedURLException ex) {
			Tracer.error(ex);
			throw new VelnonexException("Could not download from url.", ex);
		} catch (GeneralSecurityException ex) {
			Tracer.error(ex);
			throw new VelnonexException("Could not download from url.", ex);
		}
	}
	
	private void setSsl(IBISPropertyHandler propertyHandler, String urlString, HttpURLConnection conn) throws GeneralSecurityException, IOException{
		// Only HTTPS connections get a socket factory; the provider receives the property handler
		// and the host name parsed again from the URI.
		if (conn instanceof HttpsURLConnection) {
			// The relaxed verifier is installed only when the server configuration enables it or
			// no configuration is available.
			if (RelaxedHostNameVerifier.isEnabled())
				((HttpsURLConnection)conn).setHostnameVerifier(new RelaxedHostNameVerifier());
			PropertyBasedSSLSocketFactoryProvider propertyBasedSSLSocketFactoryProvider = new PropertyBasedSSLSocketFactoryProvider(
					propertyHandler);
			SSLSocketFactory sslSocketFactory = propertyBasedSSLSocketFactoryProvider
					.getSslSocketFactory(new URL(urlString).getHost());
			((HttpsURLConnection) conn).setSSLSocketFactory(sslSocketFactory);
		}
	}
	
	private void assignAuthentications(IBISPropertyHandler propertyHandler, HttpURLConnection conn){
		if (propertyHandler.containsProperty(BASIC_AUTH_USERNAME) && propertyHandler.containsProperty(BASIC_AUTH_PASSWORD)) {
			String userpass = propertyHandler.getProperty(BASIC_AUTH_USERNAME) + ":" + propertyHandler.getProperty(BASIC_AUTH_PASSWORD);
			// For Login admin and Password secret the header value becomes Basic YWRtaW46c2VjcmV0,
			// the Base64 of admin:secret.
			String basicAuth = "Basic " + DatatypeConverter.printBase64Binary(userpass.getBytes());
			conn.setRequestProperty("Authorization", basicAuth);
		}
	}

}
