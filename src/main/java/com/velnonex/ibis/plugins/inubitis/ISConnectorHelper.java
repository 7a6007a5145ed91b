/*
 * Calls a remote IS connector over HTTP or HTTPS with BASIC authentication, either to validate a
 * workflow module with a GET or to execute a workflow with a POST. Both public entry points first
 * build a client through getHttpClientWithTimeOutParams, which sets timeouts, credentials and, for
 * HTTPS, a TLS context. They then build a per-request context through createHTTPClientContext,
 * which registers BASIC auth for the target host so credentials go out on the first request.
 * Validation returns the status and body, while execution copies the returned attachments into
 * caller-supplied streams. Any failure is logged and rethrown as a VelnonexException carrying
 * I_ERROR.
 */
package com.velnonex.ibis.plugins.inubitis;

import com.velnonex.ibis.plugins.reflection.generator.utils.XStreamUtil;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.utils.Encoder;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.SSLConfigUtil;
import com.velnonex.ibis.utils.ServerConfiguration;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.List;

import javax.activation.DataHandler;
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

public class ISConnectorHelper {

  public static final String UTF_8 = "UTF-8";
  /**
   * Key passed to every VelnonexException that wraps an exception caught in this class.
   */
  public static final String I_ERROR = "IError";

  final IBISTracer tracer = IBISTracer.getTracer(ISConnectorHelper.class);

  public ISRestOutput validateWorkflowModule(final ISRestInput iSRestInput,
      final IBISPluginPropertyHandler propertyHandler) throws VelnonexException {

    // Try-with-resources closes the client only after mapResponse has read the body; exceptions
    // from the call, including mapResponse's own VelnonexException, are wrapped again with
    // I_ERROR.
    try (CloseableHttpClient client = getHttpClientWithTimeOutParams(iSRestInput,propertyHandler)) {
      return validateWorkflowModule(iSRestInput, client);
    } catch (final Exception e) {
      tracer.error("Error while calling remote is connector", e);
      throw new VelnonexException(I_ERROR, e);
    }
  }

  public void executeWorkflow(final ISRestInput iSRestInput, final IBISPluginPropertyHandler propertyHandler, final OutputStream[] outputMessages) throws VelnonexException {

    try (CloseableHttpClient client = getHttpClientWithTimeOutParams(iSRestInput,propertyHandler)) {

      // Parameters travel here as a URL-encoded UTF-8 form body, whereas validation puts them in
      // the query string.
      HttpPost executionRequest = new HttpPost(iSRestInput.getServerURL());
      if (null != iSRestInput.getParams() && !iSRestInput.getParams().isEmpty()) {
        executionRequest.setEntity(new UrlEncodedFormEntity(iSRestInput.getParams(), UTF_8));
      }
      // The builder serves only to supply host, port and scheme to the auth cache; the request
      // already carries the URL.
      URIBuilder builder = new URIBuilder(iSRestInput.getServerURL());
      HttpClientContext context = createHTTPClientContext(iSRestInput, builder);
      CloseableHttpResponse response = client.execute(executionRequest,context);
      // A status that Status.isSuccess rejects aborts with the response body as the message, which
      // the catch below wraps once more with I_ERROR.
      if (!Status.isSuccess(response.getStatusLine().getStatusCode())) {
        throw new VelnonexException(EntityUtils.toString(response.getEntity()));
      }

      // The body must be an XStream-serialized list of attachments; the cast is unchecked, so
      // another payload fails with a ClassCastException, which is wrapped like any other error.
      List<Attachment> allAttachments = (List<Attachment>) XStreamUtil.getDeserializedObjectWithStaxDriver(EntityUtils.toString(response.getEntity()));
      // Attachment i is written to outputMessages[i], so the caller must pass at least as many
      // streams as attachments, or the index error ends up wrapped in a VelnonexException; extra
      // streams are left untouched.
      for (int i = 0; i < allAttachments.size(); i++) {
        DataHandler rdh = allAttachments.get(i).getDataHandler();
        tracer.debug("executeREST: save attachment to outputMessages[" + i + "]");
        IBISPluginStreamUtils.readStream(rdh.getInputStream(), outputMessages[i]);
      }
    } catch (final Exception e) {
      tracer.error("Error while calling remote is connector", e);
      throw new VelnonexException(I_ERROR, e);
    }
  }

  private ISRestOutput validateWorkflowModule(final ISRestInput iSRestInput,
      final CloseableHttpClient client) throws URISyntaxException, IOException, VelnonexException {
    URIBuilder builder = new URIBuilder(iSRestInput.getServerURL());
    // setParameter replaces a same-named query parameter already in the server URL; for example, a
    // URL with mode=a plus a param mode=b is requested with mode=b only.
    if (null != iSRestInput.getParams() && !iSRestInput.getParams().isEmpty()) {
      for (BasicNameValuePair nameValue : iSRestInput.getParams()) {
        builder.setParameter(nameValue.getName(), nameValue.getValue());
      }
    }
    HttpClientContext context = createHTTPClientContext(iSRestInput, builder);
    HttpGet httpget = new HttpGet(builder.build());
    CloseableHttpResponse response = client.execute(httpget,context);
    // The status is not checked here; mapResponse hands it to the caller inside ISRestOutput.
    return mapResponse(response);
  }

  private HttpClientContext createHTTPClientContext(
      final ISRestInput iSRestInput, URIBuilder builder) {
    // Key for the auth cache, so the pre-registered BASIC scheme applies to this host.
    HttpHost targetHost = new HttpHost(builder.getHost(), builder.getPort(), builder.getScheme());
    CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
    // AuthScope.ANY offers these credentials for any host and realm.
    credentialsProvider.setCredentials(AuthScope.ANY,new UsernamePasswordCredentials(iSRestInput.getUserName(), iSRestInput.getPassword()));
    // Create AuthCache instance
    AuthCache authCache = new BasicAuthCache();
    // Generate BASIC scheme object and add it to the local auth cache
    BasicScheme basicAuth = new BasicScheme();
    // A cached BasicScheme makes the client send the Authorization header on the first request
    // instead of waiting for a 401 challenge.
    authCache.put(targetHost, basicAuth);
    HttpClientContext context = HttpClientContext.create();
    // Add AuthCache to the execution context
    context.setCredentialsProvider(credentialsProvider);
    context.setAuthCache(authCache);
    return context;
  }

  private ISRestOutput mapResponse(final CloseableHttpResponse response)
      throws VelnonexException {
    ISRestOutput iSRestOutput = new ISRestOutput();
    try {
      // A null response becomes a synthetic 500 with a fixed message instead of an exception.
      if (null != response) {
        iSRestOutput.setStatus(getStatusCode(response));
        // The body becomes the message whatever the status code; reading it consumes the entity.
        iSRestOutput.setMessage(EntityUtils.toString(response.getEntity()));
      } else {
        iSRestOutput.setStatus(Status.SERVER_ERROR_INTERNAL.getCode());
        iSRestOutput
            .setMessage("There was an internal error in the IS connector module.");
      }
      return iSRestOutput;
    } catch (final Exception e) {
      tracer.error("Error while reading is connector response", e);
      throw new VelnonexException(I_ERROR, e);
    }
  }

  private int getStatusCode(final CloseableHttpResponse response) {
    return response.getStatusLine().getStatusCode();
  }

  public CloseableHttpClient getHttpClientWithTimeOutParams(final ISRestInput iSRestInput, final IBISPluginPropertyHandler propertyHandler) throws KeyStoreException, NoSuchAlgorithmException, IOException, CertificateException, UnrecoverableKeyException, KeyManagementException {
    // The context from createHTTPClientContext sets its own provider, which the client uses
    // instead of this default for those requests.
    CredentialsProvider provider = new BasicCredentialsProvider();
    UsernamePasswordCredentials usernamePasswordCredentials = new UsernamePasswordCredentials(iSRestInput.getUserName(), iSRestInput.getPassword());
    provider.setCredentials(AuthScope.ANY, usernamePasswordCredentials);
    // All three timeouts take getConnectionTimeOut as seconds times 1000; for example, 30 gives
    // 30000 ms for connecting, leasing a pooled connection and reading. A value of 0 means no
    // timeout.
    RequestConfig config = RequestConfig.custom()
        .setConnectTimeout(iSRestInput.getConnectionTimeOut() * 1000)
        .setConnectionRequestTimeout(iSRestInput.getConnectionTimeOut() * 1000)
        .setSocketTimeout(iSRestInput.getConnectionTimeOut() * 1000).build();
    // For HTTPS the TLS context gets client-auth key managers and server-auth trust managers from
    // the property handler.
    if (iSRestInput.isHttps()) {
      SSLContext sslContext = SSLContext.getInstance("TLS");
      KeyManager[] keyManagers = SSLConfigUtil.getClientAuthKeyManagers(propertyHandler);
      TrustManager[] trustManagers = SSLConfigUtil.getServerAuthTrustManagers(propertyHandler);
      sslContext.init(keyManagers, trustManagers, new SecureRandom());
      return HttpClients.custom().setDefaultCredentialsProvider(provider).setSSLContext(sslContext).setDefaultRequestConfig(config).build();
    } else {
      return HttpClientBuilder.create()
          .setDefaultCredentialsProvider(provider)
          .setDefaultRequestConfig(config).build();
    }
  }

  /**
   * Turns the input's keystore text into bytes in the server encoding, decodes them with Encoder
   * and loads the result as JKS using the keystore password. The method returns null when no
   * keystore is set or decoding yields null, and the password must be non-null whenever data is
   * present.
   */
  public KeyStore createKeyStore(final ISRestInput iSRestInput) throws KeyStoreException, NoSuchAlgorithmException, IOException, CertificateException {
    KeyStore ks = null;
    if (iSRestInput.getKeyStore() != null) {
      byte[] key = Encoder.decode(iSRestInput.getKeyStore().getBytes(ServerConfiguration.getServerEncoding()));
      if (null != key) {
        ks = KeyStore.getInstance("jks");
        ks.load(new ByteArrayInputStream(key), iSRestInput.getKeyStorePassword().toCharArray());
      }
    }
    return ks;
  }

  /**
   * Works like createKeyStore but reads the trust store text and its password from the input.
   */
  public KeyStore createTrustStore(final ISRestInput iSRestInput) throws KeyStoreException, NoSuchAlgorithmException, IOException, CertificateException {
    KeyStore ks = null;
    if (iSRestInput.getTrustStore() != null) {
      byte[] key = Encoder.decode(iSRestInput.getTrustStore().getBytes(ServerConfiguration.getServerEncoding()));
      if (null != key) {
        ks = KeyStore.getInstance("jks");
        ks.load(new ByteArrayInputStream(key), iSRestInput.getTrustStorePassword().toCharArray());
      }
    }
    return ks;
  }
}
