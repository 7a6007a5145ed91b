/*
 * Calls a remote IS server over HTTP with Apache HttpClient and basic authentication.
 * validateWorkflowModule sends a GET with the input parameters in the query string and maps the
 * status and body into an ISRestOutput. executeWorkflow sends a POST with the parameters
 * form-encoded and deserializes the body into a list of multipart attachments. Both build a new
 * client for every call through getHttpClientWithTimeOutParams, which applies the input's timeout
 * and, for HTTPS, a TLS context. Both close the client when done. A per-request context makes the
 * credentials go out preemptively.
 */
package com.velnonex.ibis.plugins.inubitis.remote;

import com.velnonex.ibis.plugins.inubitis.ISRestInput;
import com.velnonex.ibis.plugins.inubitis.ISRestOutput;
import com.velnonex.ibis.plugins.reflection.generator.utils.XStreamUtil;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.SSLConfigUtil;
import com.velnonex.ibis.utils.ServerConfiguration;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.cxf.jaxrs.ext.multipart.Attachment;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.restlet.data.Status;

public class ISConnectorRemoteCaller {

	public ISRestOutput validateWorkflowModule(ISRestInput input,
			IBISPluginPropertyHandler propertyHandler)
			throws VelnonexException {

		// try-with-resources closes the client only after the response has been mapped; any
		// exception from client setup or the request is rethrown under IError.
		try (CloseableHttpClient httpClient = getHttpClientWithTimeOutParams(
				input, propertyHandler)) {
			return validateWorkflowModule(input, httpClient);
		} catch (Exception e) {
			throw new VelnonexException("IError", e);
		}
	}

	@SuppressWarnings("unchecked")
	public List<Attachment> executeWorkflow(ISRestInput input,
            IBISPluginPropertyHandler propertyHandler) throws VelnonexException {
        try (
                CloseableHttpClient httpClient = getHttpClientWithTimeOutParams(input, propertyHandler);) {
                    // The POST goes to the server URL as given, and the parameters travel in the
                    // body rather than in the query string.
                    HttpPost httpPost = new HttpPost(input.getServerURL());
                    if(null != input.getParams() && !input.getParams().isEmpty()) {
                        // The entity is set only when there are parameters, so an empty list sends
                        // a POST without a body.
                        httpPost.setEntity(new UrlEncodedFormEntity(input.getParams(),StandardCharsets.UTF_8));
                    }
                    URIBuilder builder = new URIBuilder(input.getServerURL());
                    HttpClientContext context = createHTTPClientContext(input, builder);
                    CloseableHttpResponse response = httpClient.execute(httpPost, context);                   
                    // A status outside the success range becomes an exception whose message is the
                    // response body text.
                    if(!Status.isSuccess(response.getStatusLine().getStatusCode())) {
                        throw new VelnonexException(EntityUtils.toString(response.getEntity()));
                    }
                    // The body is read as text and deserialized with XStream, and the unchecked
                    // cast depends on the server sending a serialized attachment list.
                    return (List<Attachment>) XStreamUtil.getDeserializedObjectWithStaxDriver(EntityUtils.toString(response.getEntity()));
        } catch (Exception e) {
            throw new VelnonexException("IError", e);
        }
    }
	

	/**
	 * Checks the availability of the workflow.
	 * 
	 * @param input
	 * @param httpClient
	 * @return the mapped response
	 * @throws URISyntaxException
	 * @throws IOException
	 * @throws VelnonexException
	 */
	private ISRestOutput validateWorkflowModule(ISRestInput input,
			CloseableHttpClient httpClient) throws URISyntaxException,
			IOException, VelnonexException {
		URIBuilder builder = new URIBuilder(input.getServerURL());
		
		if(null != input.getParams() && !input.getParams().isEmpty()) {
		    for(BasicNameValuePair nameValue : input.getParams()) {
		        // setParameter replaces any earlier value of the same name, so when names repeat
		        // only the last value is kept.
		        builder.setParameter(nameValue.getName(), nameValue.getValue());
		    }
		}
		
		// The context is built from the same builder, so its host, port and scheme match the
		// request target.
		HttpClientContext context = createHTTPClientContext(input, builder);
		HttpGet httpGet = new HttpGet(builder.build());
		CloseableHttpResponse response = httpClient.execute(httpGet, context);
		return mapResponse(response);
	}

	/**
	 * Generates the http client context.
	 * 
	 * @param input
	 * @param builder
	 * @return context with preemptive basic authentication
	 */
	private HttpClientContext createHTTPClientContext(ISRestInput input, URIBuilder builder) {
		// Caching a BasicScheme for this host makes the client send the Authorization header on
		// the first request instead of waiting for a 401 challenge.
		HttpHost targetHost = new HttpHost(builder.getHost(),
				builder.getPort(), builder.getScheme());
		// Create credentials provider
		CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
		credentialsProvider.setCredentials(AuthScope.ANY,
			    new UsernamePasswordCredentials(input.getUserName(), input.getPassword()));
		// Create AuthCache instance
		AuthCache authCache = new BasicAuthCache();
		// Generate BASIC scheme object and add it to the local auth cache
		authCache.put(targetHost, new BasicScheme());
		// Add AuthCache to the execution context
		HttpClientContext context = HttpClientContext.create();
		context.setCredentialsProvider(credentialsProvider);
		context.setAuthCache(authCache);
		return context;
	}

	private ISRestOutput mapResponse(CloseableHttpResponse response)
			throws VelnonexException {
		ISRestOutput output = new ISRestOutput();
		try{
			if(null != response) {
				output.setStatus(getStatusCode(response));
				output.setMessage(EntityUtils.toString(response.getEntity()));
			} else {
				// A null response gives status 500 and a fixed message instead of an exception.
				output.setStatus(Status.SERVER_ERROR_INTERNAL.getCode());
				output.setMessage("There was an internal error in the IS connector module.");
			}
			
		} catch (Exception e) {
			throw new VelnonexException("IError", e);
		}
		return output;
	}

	private int getStatusCode(CloseableHttpResponse response) {
		return response.getStatusLine().getStatusCode();
	}

	/**
	 * The timeout is given in seconds and multiplied by 1000; for example, 30 becomes 30000 ms for
	 * connecting, for waiting on a pooled connection and for reading. The same credentials are
	 * also set again for each request in createHTTPClientContext.
	 */
	public CloseableHttpClient getHttpClientWithTimeOutParams(ISRestInput input,
			IBISPluginPropertyHandler propertyHandler) throws KeyStoreException, NoSuchAlgorithmException, IOException, CertificateException, UnrecoverableKeyException, KeyManagementException{
		CredentialsProvider provider = new BasicCredentialsProvider();
		UsernamePasswordCredentials usernamePasswordCredentials = new UsernamePasswordCredentials(
				input.getUserName(), input.getPassword());
		provider.setCredentials(AuthScope.ANY, usernamePasswordCredentials);
		
		if (input.isHttps()) {			
			// For HTTPS, the key and trust managers come from SSLConfigUtil based on the module
			// properties and initialise a TLS context with a fresh SecureRandom.
			SSLContext sslContext = SSLContext.getInstance("TLS");
       	    KeyManager[] keyManagers = SSLConfigUtil.getClientAuthKeyManagers(propertyHandler);
       	    TrustManager[] trustManagers = SSLConfigUtil.getServerAuthTrustManagers(propertyHandler);    		    	   	         	         	        
	    	sslContext.init(keyManagers, trustManagers, new SecureRandom());
			RequestConfig config = RequestConfig.custom()
					.setConnectTimeout(input.getConnectionTimeOut() * 1000)
					.setConnectionRequestTimeout(
							input.getConnectionTimeOut() * 1000)
					.setSocketTimeout(input.getConnectionTimeOut() * 1000)
					.build();
			return HttpClients.custom().setDefaultRequestConfig(config).setDefaultCredentialsProvider(provider)
	    		.setSSLContext(sslContext).build();	    			    	
		} else {
			RequestConfig config = RequestConfig.custom()
					.setConnectTimeout(input.getConnectionTimeOut() * 1000)
					.setConnectionRequestTimeout(
							input.getConnectionTimeOut() * 1000)
					.setSocketTimeout(input.getConnectionTimeOut() * 1000)
					.build();
			return HttpClientBuilder.create()
					.setDefaultCredentialsProvider(provider)
					.setDefaultRequestConfig(config).build();
		}				
	}

	/**
     * Returns the key store of the provided rest input.
     * 
     * @param input
     * @return key store
     * @throws IOException 
     * @throws CertificateException 
     * @throws NoSuchAlgorithmException 
     * @throws KeyStoreException 
     */
    public KeyStore createKeyStore(ISRestInput input) throws KeyStoreException, NoSuchAlgorithmException, IOException, CertificateException {
        // Decodes the text-form key store with Encoder after turning it into bytes in the server
        // encoding, then loads it as JKS with the input's key store password. Returns null when no
        // key store is set or when decoding yields null.
        KeyStore ks = null;
        if (input.getKeyStore() != null) {
            byte[] key = Encoder.decode(input.getKeyStore().getBytes(
                    ServerConfiguration.getServerEncoding()));
            if (null != key) {
                ks = KeyStore.getInstance("jks");
                ks.load(new ByteArrayInputStream(key), input.getKeyStorePassword()
                        .toCharArray());
            }
        }
        return ks;
    }

    /**
     * Returns the trust store of the provided rest input.
     * 
     * @param input
     * @return trust store
     * @throws CertificateException 
     * @throws IOException 
     * @throws NoSuchAlgorithmException 
     * @throws KeyStoreException 
     */
    public KeyStore createTrustStore(ISRestInput input) throws KeyStoreException, NoSuchAlgorithmException, IOException, CertificateException {
        // Same steps as createKeyStore, applied to the trust store and its own password.
        KeyStore ks = null;
        if (input.getTrustStore() != null) {
            byte[] key = Encoder.decode(input.getTrustStore().getBytes(
                    ServerConfiguration.getServerEncoding()));
            if (null != key) {
                ks = KeyStore.getInstance("jks");
                ks.load(new ByteArrayInputStream(key), input.getTrustStorePassword()
                        .toCharArray());
            }
        }
        return ks;
    }

	
}
