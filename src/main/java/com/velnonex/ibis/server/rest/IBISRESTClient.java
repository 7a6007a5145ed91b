/*
 * Performs a single GET against a remote process engine and packs the status code, reason phrase
 * and body text into CompareResponseData. callRemoteProcessEngine builds the URI with its query
 * parameters, obtains a client from getHttpClientWithTimeOutParams and closes it when the call
 * ends. That client applies one timeout value to connecting, pool lease and socket reads, adds
 * Basic credentials scoped to the target host, and for https URLs builds a TLSv1.3 context from
 * the connection's trust store and key store. createKeyStore turns encoded keystore content into a
 * JKS store, and isSuccess lets callers classify the returned status.
 */
package com.velnonex.ibis.server.rest;

import com.velnonex.ibis.plugins.utils.RelaxedHostNameVerifier;
import com.velnonex.ibis.server.compare.CompareResponseData;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.SSLConfigUtil;
import com.velnonex.ibis.utils.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Implements the calls to remote process engine rest api.
 *
 */
public class IBISRESTClient {

    public CompareResponseData callRemoteProcessEngine(RemoteConnectionData connectionData) throws URISyntaxException, UnrecoverableKeyException, CertificateException, KeyStoreException, NoSuchAlgorithmException, IOException, KeyManagementException, VelnonexException {

        CompareResponseData responseData = new CompareResponseData();

        URIBuilder builder = new URIBuilder(connectionData.getUrl());

        if (null != connectionData.getParams() && !connectionData.getParams().isEmpty()) {
            for (BasicNameValuePair nameValue : connectionData.getParams()) {
                // setParameter replaces any query parameter of the same name already in the URL,
                // and for duplicate names in the list the last value wins.
                builder.setParameter(nameValue.getName(), nameValue.getValue());
            }
        }

        try (CloseableHttpClient httpClient = getHttpClientWithTimeOutParams(connectionData, builder)) {

            // Checked inside the try block, so the already built client is still closed when an
            // unsupported method raises the exception.
            if (!"GET".equals(connectionData.getMethod().getName())) {
                //currently just GET needed
                throw new VelnonexException(connectionData.getMethod().getName() + " method not supported");
            }
            HttpGet httpGet = new HttpGet(builder.build());

            CloseableHttpResponse response = httpClient.execute(httpGet);

            responseData.setStatusCode(response.getStatusLine().getStatusCode());
            responseData.setStatusMessage(response.getStatusLine().getReasonPhrase());

            // The whole response body is read into memory as a string; an error status does not
            // throw here, so callers must inspect the stored status code.
            responseData.setResponseData(EntityUtils.toString(response.getEntity()));
        }
        return responseData;
    }

    /**
     * Checks whether the given HTTP status code is in the 2xx range.
     *
     * @param statusCode
     * @return true for a successful status code
     */
    public boolean isSuccess(int statusCode) {
        // The range is inclusive: 200 and 299 give true, 199 and 300 give false; for example 204
        // is a success and 301 is not.
        return !(statusCode < 200 || statusCode > 299);
    }

    private CloseableHttpClient getHttpClientWithTimeOutParams(RemoteConnectionData connectionData, URIBuilder builder) throws KeyStoreException, NoSuchAlgorithmException, IOException, CertificateException, UnrecoverableKeyException, KeyManagementException {


        // The connection value is taken as seconds and converted to milliseconds, e.g. 30 becomes
        // 30000 for each of the three timeouts.
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(connectionData.getConnectionTimeOut() * 1000)
                .setConnectionRequestTimeout(connectionData.getConnectionTimeOut() * 1000)
                .setSocketTimeout(connectionData.getConnectionTimeOut() * 1000)
                .build();


        BasicCredentialsProvider provider = getBasicCredentialsProvider(connectionData, builder);


        if (StringUtil.isSet(connectionData.getUrl()) && connectionData.getUrl().startsWith("https")) {

            // Only https URLs get a custom context; any other URL falls through to the plain
            // builder in the else branch.
            SSLContext sslContext = SSLContext.getInstance("TLSv1.3");


            // With a null password, KeyStore.load reads the trust store without checking its
            // integrity.
            java.security.KeyStore trustStore = createKeyStore(connectionData.getTrustStore(), null);
            TrustManager[] trustManagers = SSLConfigUtil.getServerAuthTrustManagers(trustStore);


            // The key store password must be set for https URLs because toCharArray is called on
            // it, and the same password unlocks both the store and its private keys.
            java.security.KeyStore keyStore = createKeyStore(connectionData.getKeyStore(), connectionData.getKeyStorePassword().toCharArray());
            KeyManager[] keyManagers = SSLConfigUtil.getClientAuthKeyManagers(keyStore, connectionData.getKeyStorePassword());


            sslContext.init(keyManagers, trustManagers, new SecureRandom());


            // The relaxed verifier is added only when it is globally enabled; otherwise the
            // client's default hostname verification applies.
            if (RelaxedHostNameVerifier.isEnabled()) {
                return HttpClients.custom().
                        setDefaultRequestConfig(config).
                        setSSLHostnameVerifier(new RelaxedHostNameVerifier()).
                        setDefaultCredentialsProvider(provider).
                        setSSLContext(sslContext).build();
            } else {
                return HttpClients.custom().
                        setDefaultRequestConfig(config).
                        setDefaultCredentialsProvider(provider).
                        setSSLContext(sslContext).build();
            }
        } else {
            return HttpClientBuilder.create()
                    .setDefaultRequestConfig(config)
                    .setDefaultCredentialsProvider(provider)
                    .build();
        }
    }


    private BasicCredentialsProvider getBasicCredentialsProvider(RemoteConnectionData connectionData, URIBuilder builder) {
        // builder.getPort() yields -1 when the URL has no explicit port, which AuthScope treats as
        // any port on that host.
        HttpHost targetHost = new HttpHost(builder.getHost(), builder.getPort(), builder.getScheme());

        BasicCredentialsProvider provider = new BasicCredentialsProvider();
        AuthScope authScope = new AuthScope(targetHost);
        // Credentials are offered only to requests whose host and port match this scope.
        provider.setCredentials(authScope, new UsernamePasswordCredentials(connectionData.getUserName(), connectionData.getPassword()));
        return provider;
    }

    /**
     * Creates a JKS keystore from the encoded keystore content.
     *
     * @param keystore
     * @param password
     * @return the loaded keystore, or null if no keystore content is set
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws IOException
     * @throws CertificateException
     */
    public java.security.KeyStore
    createKeyStore(String keystore, char[] password)
            throws KeyStoreException,
            NoSuchAlgorithmException,
            IOException,
            CertificateException {
        // Stays null when the keystore string is empty or unset, and callers receive null in that
        // case.
        java.security.KeyStore ks= null;
        if(StringUtil.isSet(keystore)) {
            ks= java.security.KeyStore.getInstance("jks");
            // The content is decoded with Encoder.decode before loading; a wrong password or
            // content that is not JKS makes load throw.
            ks.load(new ByteArrayInputStream(Encoder.decode(keystore)), password);
        }

        return ks;
    }
}
