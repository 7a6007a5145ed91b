/*
 * Static helpers that send HTTP GET or POST requests to a remote connector through Apache
 * HttpClient and turn the replies into IBISRemoteConnectorResponse objects. Each public call
 * builds a fresh client with getHttpClientWithTimeOutParams, which applies the connection timeout
 * and, for HTTPS, a TLS 1.2 context built from key and trust store strings decoded by Encoder.
 * JSON replies pass through validateResponse, which throws on non-2xx codes. execute instead
 * unpacks a zip of gzipped entries into the caller's streams. setHttpsProperties sets the HTTPS
 * flag and store data on the connection object and must run first for the HTTPS branch to be
 * taken.
 */
package com.velnonex.ibis.plugins;

import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.SSLConfigUtil;
import com.velnonex.ibis.utils.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.ws.rs.core.Response;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class IBISRemoteConnectorUtil {

	private static final IBISTracer TRACER = IBISTracer.getTracer(IBISRemoteConnectorUtil.class);
	public static final String ENTITY = "entity";
	/**
	 * Property keys that setHttpsProperties(IBISPropertyHandler, ...) uses to read the trust
	 * store, the key store and the key store password.
	 */
	public static final String TRUST_STORE = "SSLTrustStoreRemoteConnector";
	public static final String KEY_STORE = "SSLKeyStoreRemoteConnector";
	public static final String KEYSTORE_PASSWORD = "SSLKeyStorePasswordRemoteConnector";
	public static final String UTF_8 = "UTF-8";
	public static final String ERROR_WHILE_CALLING_REMOTE_CONNECTOR = "Error while calling remote connector";
	/**
	 * Message key used whenever a failure is wrapped in VelnonexException.
	 */
	public static final String IERROR = "IError";

	/**
	 * Private constructor; the class holds only static members.
	 */
	private IBISRemoteConnectorUtil() {

	}

	/**
	 * Sends a GET with the params as query parameters, or a POST with them form-encoded (or the
	 * connection's entity when there are none), then validates the JSON reply. Any other HTTP
	 * method sends nothing and returns null. Failures are logged and rethrown wrapped, except a
	 * refused connection to a URL containing /stop, which is swallowed and returns null.
	 */
	public static IBISRemoteConnectorResponse callRemoteConnector(RCConnectionData connData) throws VelnonexException {

		IBISRemoteConnectorResponse responseData = null;
		try (final CloseableHttpClient httpClient = getHttpClientWithTimeOutParams(connData)) {

			if ("GET".equals(connData.getHttpMethod())) {

				final URIBuilder builder = new URIBuilder(connData.getServerURL());
				// setParameter replaces any earlier value of the same name, so a duplicated name
				// in the list keeps only its last value.
				if (null != connData.getParams() && !connData.getParams().isEmpty()) {
					for (BasicNameValuePair nameValue : connData.getParams()) {
						builder.setParameter(nameValue.getName(), nameValue.getValue());
					}
				}
				final HttpGet httpGet = new HttpGet(builder.build());
				final CloseableHttpResponse response = httpClient.execute(httpGet);
				responseData = validateResponse(response);

			} else if ("POST".equals(connData.getHttpMethod())) {
				final HttpPost httpPost = new HttpPost(connData.getServerURL());
				if (null != connData.getParams() && !connData.getParams().isEmpty()) {
					httpPost.setEntity(new UrlEncodedFormEntity(connData.getParams(), UTF_8));
				} else {
					// Without params, the caller's prepared entity becomes the request body.
					httpPost.setEntity(connData.getEntity());
				}
				final CloseableHttpResponse response = httpClient.execute(httpPost);
				responseData = validateResponse(response);
			}

		} catch (Exception e) {
			TRACER.error(ERROR_WHILE_CALLING_REMOTE_CONNECTOR, e);
			// A refused connection is expected when the remote connector has been stopped
			if (!(e.getMessage().contains("Connection refused") && connData.getServerURL().contains("/stop"))) {
				throw new VelnonexException(IERROR, e);
			}
		}
		// Null when the method was neither GET nor POST, or when the /stop refusal was swallowed.
		return responseData;
	}

	/**
	 * Handles only POST; any other method returns an empty response object. Unlike
	 * callRemoteConnector, every failure is rethrown, and the params are the only body source.
	 */
	public static IBISRemoteConnectorResponse testPluginConnection(RCConnectionData connData) throws VelnonexException {

		IBISRemoteConnectorResponse rcResponse = new IBISRemoteConnectorResponse();
		try (final CloseableHttpClient httpClient = getHttpClientWithTimeOutParams(connData)) {

			if ("POST".equals(connData.getHttpMethod())) {
				final HttpPost httpPost = new HttpPost(connData.getServerURL());
				if (null != connData.getParams() && !connData.getParams().isEmpty()) {
					httpPost.setEntity(new UrlEncodedFormEntity(connData.getParams(), UTF_8));
				}
				final CloseableHttpResponse response = httpClient.execute(httpPost);
				// validateResponse on the next line returns a new object carrying its own status
				// code, and that object replaces this one.
				rcResponse.setStatusCode(response.getStatusLine().getStatusCode());
				rcResponse = validateResponse(response);
			}
		} catch (Exception e) {
			TRACER.error(ERROR_WHILE_CALLING_REMOTE_CONNECTOR, e);
			throw new VelnonexException(IERROR, e);
		}
		return rcResponse;
	}

	/**
	 * POSTs the connection's entity and requires status 200. The reply body must be a zip whose
	 * entries are read in order: one for each output message, then one for each property output
	 * message. Each entry is gunzipped into the stream at the same index. A non-200 reply throws
	 * with the body text as its message, and that exception is then wrapped like any other
	 * failure.
	 */
	public static IBISRemoteConnectorResponse execute(RCConnectionData connData, OutputStream[] outputMessages,
			OutputStream[] propertyOutputMessages) throws VelnonexException {

		IBISRemoteConnectorResponse rcResponse = new IBISRemoteConnectorResponse();
		try (final CloseableHttpClient httpClient = getHttpClientWithTimeOutParams(connData)) {
			if ("POST".equals(connData.getHttpMethod())) {
				final HttpPost httpPost = new HttpPost(connData.getServerURL());
				httpPost.setEntity(connData.getEntity());
				final CloseableHttpResponse response = httpClient.execute(httpPost);
				if (response.getStatusLine().getStatusCode() != Response.Status.OK.getStatusCode()) {
					throw new VelnonexException(EntityUtils.toString(response.getEntity()));
				}
				rcResponse.setStatusCode(response.getStatusLine().getStatusCode());
				// The response is a zip whose entries are gzipped output messages followed by property output messages
				try (ZipInputStream zipInputStream = new ZipInputStream(response.getEntity().getContent())) {
					for (int i = 0; i < outputMessages.length; i++) {
						zipInputStream.getNextEntry();
						// The whole entry is read into memory, then decompressed as gzip and
						// copied into the caller's stream.
						IBISPluginStreamUtils.readStream(new GZIPInputStream(new ByteArrayInputStream(zipInputStream.readAllBytes())),
								outputMessages[i]);
						zipInputStream.closeEntry();
					}
					// Continues from where the first loop stopped: with two output streams,
					// property stream 0 receives the third zip entry.
					for (int i = 0; i < propertyOutputMessages.length; i++) {
						zipInputStream.getNextEntry();
						IBISPluginStreamUtils.readStream(new GZIPInputStream(new ByteArrayInputStream(zipInputStream.readAllBytes())),
								propertyOutputMessages[i]);
						zipInputStream.closeEntry();
					}
				}
			}
		} catch (Exception e) {
			TRACER.error(ERROR_WHILE_CALLING_REMOTE_CONNECTOR, e);
			throw new VelnonexException(IERROR, e);
		}
		return rcResponse;
	}

	/**
	 * Builds a response from the status line and the JSON body. Outside 200-299 it throws with the
	 * body's entity field, or the status field when entity is absent. Otherwise the entity becomes
	 * the response data unless it is missing or reads "null", in which case status is used. A null
	 * response yields an empty response object.
	 */
	private static IBISRemoteConnectorResponse validateResponse(CloseableHttpResponse response)
			throws IOException, VelnonexException {
		IBISRemoteConnectorResponse rcResponse = new IBISRemoteConnectorResponse();
		if (null != response) {
			final int statusCode = getStatusCode(response);
			rcResponse.setStatusCode(statusCode);
			rcResponse.setStatusMessage(getStatusMessage(response));
			// The body must parse as a JSON object; otherwise JSONObject throws, and the callers
			// wrap that exception.
			final JSONObject json = new JSONObject(EntityUtils.toString(response.getEntity()));
			if (statusCode < 200 || statusCode >= 300) {
				final String message = (String) (json.has(ENTITY) ? json.get(ENTITY) : json.get("status"));
				throw new VelnonexException(message);
			} else if (json.has(ENTITY) && null != json.get(ENTITY) && !"null".equals(json.get(ENTITY).toString())) {
				rcResponse.setResponseData((String) json.get(ENTITY));
			} else {
				rcResponse.setResponseData((String) json.get("status"));
			}
		}
		return rcResponse;
	}

	private static int getStatusCode(CloseableHttpResponse response) {
		return response.getStatusLine().getStatusCode();
	}

	private static String getStatusMessage(CloseableHttpResponse response) {
		return response.getStatusLine().getReasonPhrase();
	}

	/**
	 * The timeout is given in seconds and applied alike to connect, pool-request and socket waits;
	 * for example, 30 becomes 30000 ms for each. When the HTTPS flag is set, client-auth key
	 * managers come from the key store and server-auth trust managers from the trust store.
	 * Otherwise a plain client is built.
	 */
	public static CloseableHttpClient getHttpClientWithTimeOutParams(RCConnectionData rcConnectionData)
			throws KeyStoreException, NoSuchAlgorithmException, IOException, CertificateException,
			UnrecoverableKeyException, KeyManagementException {
		final RequestConfig config = RequestConfig.custom()
				.setConnectTimeout(rcConnectionData.getConnectionTimeOut() * 1000)
				.setConnectionRequestTimeout(rcConnectionData.getConnectionTimeOut() * 1000)
				.setSocketTimeout(rcConnectionData.getConnectionTimeOut() * 1000).build();

		if (rcConnectionData.isHttps()) {
			final KeyStore trustStore = createTrustStore(rcConnectionData);
			final KeyStore keyStore = createKeyStore(rcConnectionData);

			final SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
			final KeyManager[] keyManagers = SSLConfigUtil.getClientAuthKeyManagers(keyStore, rcConnectionData.getKeyStorePassword());
			final TrustManager[] trustManagers = SSLConfigUtil.getServerAuthTrustManagers(trustStore);
			sslContext.init(keyManagers, trustManagers, new SecureRandom());

			return HttpClients.custom().setDefaultRequestConfig(config).setSSLContext(sslContext).build();
		} else {
			return HttpClientBuilder.create().setDefaultRequestConfig(config).build();
		}
	}

	/**
	 * Returns null when no key store string is set. Otherwise it decodes the string and loads it
	 * as JKS with the configured password, which must then be non-null.
	 */
	public static KeyStore createKeyStore(final RCConnectionData rc)
			throws KeyStoreException, NoSuchAlgorithmException, IOException, CertificateException {
		KeyStore ks = null;
		if (rc.getKeyStore() != null) {
			ks = KeyStore.getInstance("jks");
			ks.load(new ByteArrayInputStream(Encoder.decode(rc.getKeyStore())), rc.getKeyStorePassword().toCharArray());
		}
		return ks;
	}

	public static KeyStore createTrustStore(final RCConnectionData rc)
			throws KeyStoreException, NoSuchAlgorithmException, IOException, CertificateException {
		KeyStore ks = null;
		if (rc.getTrustStore() != null) {
			ks = KeyStore.getInstance("jks");
			// The trust store is loaded with no password; the configured password applies only to
			// the key store.
			ks.load(new ByteArrayInputStream(Encoder.decode(rc.getTrustStore())), null);
		}
		return ks;
	}

	/**
	 * Reads the three store settings from the property handler under the constant keys above and
	 * passes them on.
	 */
	public static void setHttpsProperties(final IBISPropertyHandler propertyHandler, final RCConnectionData connData) {
		setHttpsProperties(propertyHandler.getProperty(TRUST_STORE), propertyHandler.getProperty(KEY_STORE),
				propertyHandler.getProperty(KEYSTORE_PASSWORD), connData);
	}

	public static void setHttpsProperties(String trustStoreString, String keyStoreString, String keyStorePassword,
			final RCConnectionData connData) {

		// HTTPS is switched on only by a URL starting with "https"; nothing here clears the flag,
		// so an http URL leaves an earlier true value in place.
		if (StringUtil.isSet(connData.getServerURL()) && connData.getServerURL().startsWith("https")) {
			connData.setHttps(true);
		}
		// Unset strings leave the connection's existing value untouched rather than clearing it.
		if (StringUtil.isSet(trustStoreString)) {
			connData.setTrustStore(trustStoreString);
		}

		if (StringUtil.isSet(keyStoreString)) {
			connData.setKeyStore(keyStoreString);
		}
		if (StringUtil.isSet(keyStorePassword)) {
			connData.setKeyStorePassword(keyStorePassword);
		}
	}

}
