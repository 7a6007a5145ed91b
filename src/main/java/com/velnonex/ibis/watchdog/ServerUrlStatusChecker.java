/*
 * Checks whether a URL can be reached by sending one GET request and turning the outcome into a
 * boolean, with every status from 200 to 399 counting as success. Plain URLs go through the JDK
 * HttpClient over HTTP/1.1. pingHTTSPUrl instead builds an Apache client with a TLSv1.2
 * SSLContext, whose key store, trust store and password are read as element text from
 * ConnectionData and passed through Encoder.decode. Neither path lets an exception escape: every
 * failure becomes false. The class has only static members and a private constructor.
 */
package com.velnonex.ibis.watchdog;

import com.velnonex.ibis.server.connectionController.ConnectionData;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.SSLConfigUtil;
import com.velnonex.ibis.utils.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.time.Duration;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class ServerUrlStatusChecker {

	static final IBISTracer TRACER = IBISTracer.getTracer(ServerUrlStatusChecker.class);

	private ServerUrlStatusChecker() {
	}

	/**
	 * Always takes the plain path, so no client certificate or custom trust store is used here.
	 */
	public static boolean establishConnectionToURL(String url) {
		return pingHTTPUrl(url);
	}

	private static boolean pingHTTPUrl(String url) {
		// Connecting is limited to 10 seconds, and the request limits waiting for the response
		// to 10 seconds as well.
		HttpClient client = HttpClient.newBuilder()
	            .version(HttpClient.Version.HTTP_1_1)
	            .connectTimeout(Duration.ofSeconds(10))
	            .build();
		// Declared before the try so that it is still in scope for the send step that follows.
		HttpRequest req = null; 
		try {
			req = HttpRequest.newBuilder()
				    .GET()
				    .uri(new URI(url))
				    .timeout(Duration.ofSeconds(10))
				    .build();
		} catch (URISyntaxException | IllegalArgumentException e) {
			// A malformed URI or one the JDK client cannot accept, such as a missing or
			// unsupported scheme, is reported as unreachable and no request is sent.
			return false;
		}
		
		try {
			HttpResponse resp = client.send(req, HttpResponse.BodyHandlers.ofString());
			int returnCode = resp.statusCode();
			// The range is inclusive at both ends, so 200 and a 302 redirect both return true,
			// while 404 and 500 return false.
			return (returnCode >= 200 && returnCode <= 399); 
		} catch (IOException | InterruptedException e) {
			// A timeout (HttpTimeoutException is an IOException), a refused connection or an
			// interrupt during the call all give false.
			return false;
		}
	}


	public static boolean pingHTTSPUrl(String url, ConnectionData data) {
		boolean isSuccess = false;
		// Try-with-resources closes the client on every path, including when building the SSL
		// context fails.
		try (CloseableHttpClient httpClient = createHTTPSClient(data)) {
			URIBuilder builder = new URIBuilder(url);
			HttpGet httpGet = new HttpGet(builder.build());
			CloseableHttpResponse response = httpClient.execute(httpGet);
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode >= 200 && statusCode <= 399) {
				isSuccess = true;
			}
		} catch (Exception ex) {
			// Any failure, whether a bad URL, a store that cannot be loaded or a TLS error, is
			// only logged at debug level, and isSuccess stays false.
			TRACER.debug("Error while testing url : " + url, ex);
		}

		return isSuccess;
	}
	 private static CloseableHttpClient createHTTPSClient(ConnectionData data)
	            throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException,
	            UnrecoverableKeyException, CertificateException, IOException {
	        // Only the TLSv1.2 protocol is requested for this context.
	        SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
	        // The same password element is read twice: once here to open the key store and again
	        // below to unlock its keys.
	        KeyStore keyStore = createKeyStore(data.getElement().elementText("SSLKeyStoreRemoteConnector"), data.getElement().elementText("SSLKeyStorePasswordRemoteConnector"));
	        KeyStore trustStore = createTrustStore(data.getElement().elementText("SSLTrustStoreRemoteConnector"));
	        KeyManager[] keyManagers = SSLConfigUtil.getClientAuthKeyManagers(keyStore, data.getElement().elementText("SSLKeyStorePasswordRemoteConnector"));
	        TrustManager[] trustManagers = SSLConfigUtil.getServerAuthTrustManagers(trustStore);

	        sslContext.init(keyManagers, trustManagers, new SecureRandom());
	        // Both the connect timeout and the socket timeout are 10000 ms, which matches the
	        // 10-second limits of the plain path.
	        return HttpClients.custom().setSSLContext(sslContext)
	                .setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(10000).setSocketTimeout(10000).build()).build();
	    }

	    public static KeyStore createKeyStore(String keyStore, String password) throws KeyStoreException, NoSuchAlgorithmException, IOException, CertificateException {
	        KeyStore ks = null;
	        // If StringUtil.isSet rejects the value, the method returns null instead of an empty
	        // store.
	        if (StringUtil.isSet(keyStore)) {
	            ks = KeyStore.getInstance("jks");
	            // The password must not be null whenever keyStore is set, because toCharArray
	            // would otherwise throw a NullPointerException.
	            ks.load(new ByteArrayInputStream(Encoder.decode(keyStore)), password.toCharArray());
	        }

	        return ks;
	    }

	    public static KeyStore createTrustStore(String keyStore) throws KeyStoreException, NoSuchAlgorithmException, IOException, CertificateException {
	        KeyStore ks = null;
	        if (StringUtil.isSet(keyStore)) {
	            ks = KeyStore.getInstance("jks");
	            // Loading with a null password skips the integrity check of the trust store.
	            ks.load(new ByteArrayInputStream(Encoder.decode(keyStore)), null);
	        }

	        return ks;
	    }
}
