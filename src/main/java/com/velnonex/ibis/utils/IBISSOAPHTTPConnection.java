/*
 * Sends a marshalled SOAP envelope as one HTTP POST through Apache HttpClient and keeps the parsed
 * response for the SOAP call to read. Credentials, timeout, key and trust stores and host name
 * verification are set through the setters before send. send builds the request from the envelope
 * and headers, sets up TLS for https URLs and checks the reply's content type. It then stores the
 * response reader, headers and SOAP context, which receive, getHeaders and getResponseSOAPContext
 * return until the next send or clearResponseData.
 */
package com.velnonex.ibis.utils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.Header;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.soap.Constants;
import org.apache.soap.Envelope;
import org.apache.soap.SOAPException;
import org.apache.soap.encoding.SOAPMappingRegistry;
import org.apache.soap.rpc.SOAPContext;
import org.apache.soap.transport.SOAPTransport;
import org.apache.soap.transport.TransportMessage;

/**
 * The SOAP transport of the clients: HTTP(S) POST with basic authentication, the client's own
 * trust store and key store for HTTPS, and optional host name verification.
 */
public class IBISSOAPHTTPConnection implements SOAPTransport {

  private String userName;
  private String password;
  private int timeout;
  private KeyStore trustStore;
  private KeyStore keyStore;
  private char[] keyStorePwd;
  /**
   * Stays true unless turned off, so HttpClient's default host name verifier is used by default.
   */
  private boolean enableHostnameVerification = true;

  /**
   * These three hold the last response: they are null before the first successful send and after
   * clearResponseData, and a failing send leaves the previous values in place.
   */
  private BufferedReader responseReader;
  private Hashtable responseHeaders;
  private SOAPContext responseSOAPContext;

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  /** @return the read and connect timeout in milliseconds, 0 for none */
  public int getTimeout() {
    return timeout;
  }

  public void setTimeout(int timeout) {
    this.timeout = timeout;
  }

  public void setTrustStore(KeyStore trustStore) {
    this.trustStore = trustStore;
  }

  public void setKeyStore(KeyStore keyStore) {
    this.keyStore = keyStore;
  }

  public void setKeyStorePwd(char[] keyStorePwd) {
    this.keyStorePwd = keyStorePwd;
  }

  public void setEnableHostnameVerification(boolean enableHostnameVerification) {
    this.enableHostnameVerification = enableHostnameVerification;
  }

  /** drops the data of the last response */
  public void clearResponseData() {
    responseReader = null;
    responseHeaders = null;
    responseSOAPContext = null;
  }

  @Override
  public void send(URL url, String action, Hashtable headers, Envelope env, SOAPMappingRegistry smr,
      SOAPContext ctx) throws SOAPException {
    try {
      StringWriter payload = new StringWriter();
      if (env != null) {
        env.marshall(payload, smr, ctx);
      }
      TransportMessage request = new TransportMessage(payload.toString(), ctx,
          headers == null ? new Hashtable() : (Hashtable) headers.clone());
      // save prepares the body, headers and content type that getHeaderNames, getContentType and
      // writeTo read below, so it must come before them.
      request.save();

      // Apache HttpClient, not url.openConnection(): the client installs its own http(s) URL handlers,
      // which do not talk to the server's own URL.
      HttpClientBuilder builder = HttpClients.custom().useSystemProperties();
      if ("https".equalsIgnoreCase(url.getProtocol())) {
        configureSSL(builder);
      }
      HttpPost post = new HttpPost(url.toURI());
      // A timeout of 0 means no limit in RequestConfig, and the same value bounds both connecting
      // and waiting for data.
      post.setConfig(RequestConfig.custom().setConnectTimeout(timeout).setSocketTimeout(timeout).build());
      for (Enumeration<?> names = request.getHeaderNames(); names.hasMoreElements();) {
        String name = (String) names.nextElement();
        // HttpClient sets Content-Length itself from the entity and refuses a request that already
        // carries one, so the value saved in the message is skipped.
        if (!name.equalsIgnoreCase(Constants.HEADER_CONTENT_LENGTH)) {
          post.setHeader(name, request.getHeader(name));
        }
      }
      post.setHeader(Constants.HEADER_CONTENT_TYPE, request.getContentType());
      // The action is sent in double quotes, and a null action gives the empty quoted value "".
      post.setHeader(Constants.HEADER_SOAP_ACTION, action == null ? "\"\"" : "\"" + action + "\"");
      if (userName != null && !userName.isEmpty()) {
        // For example, user "u" with password "p" gives "Basic " followed by the Base64 of "u:p".
        // A null password counts as empty, and no header is sent without a user name.
        String credentials = userName + ":" + (password == null ? "" : password);
        post.setHeader(Constants.HEADER_AUTHORIZATION, "Basic "
            + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      request.writeTo(out);
      post.setEntity(new ByteArrayEntity(out.toByteArray()));

      String contentType;
      byte[] body;
      Hashtable<String, String> respHeaders = new Hashtable<>();
      // The body and headers are copied out inside the try block because closing the response and
      // the client releases the connection and its stream.
      try (CloseableHttpClient client = builder.build(); CloseableHttpResponse resp = client.execute(post)) {
        body = resp.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(resp.getEntity());
        for (Header header : resp.getAllHeaders()) {
          // When a header name repeats, the first value is kept.
          respHeaders.putIfAbsent(header.getName(), header.getValue());
        }
        Header type = resp.getFirstHeader(Constants.HEADER_CONTENT_TYPE);
        contentType = type == null ? null : type.getValue();
        // The check goes by content type, not status code. A 500 reply carrying a text/xml SOAP
        // fault is still parsed, while an HTML error page raises a protocol fault that names the
        // status line.
        if (contentType == null || !(contentType.startsWith("text/xml") || contentType.startsWith("multipart/"))) {
          throw new SOAPException(Constants.FAULT_CODE_PROTOCOL,
              "HTTP " + resp.getStatusLine().getStatusCode() + " " + resp.getStatusLine().getReasonPhrase()
                  + " (content type " + contentType + ")");
        }
      }
      SOAPContext respCtx = new SOAPContext();
      TransportMessage response = new TransportMessage(new ByteArrayInputStream(body), body.length, contentType,
          respCtx, respHeaders);
      // read parses the buffered body into the SOAP context and the envelope reader taken below.
      response.read();
      responseSOAPContext = response.getSOAPContext();
      responseReader = new BufferedReader(response.getEnvelopeReader());
      responseHeaders = respHeaders;
    } catch (SOAPException ex) {
      // SOAP faults raised above pass through unwrapped; any other exception becomes a client
      // fault with the original as its cause.
      throw ex;
    } catch (Exception ex) {
      throw new SOAPException(Constants.FAULT_CODE_CLIENT, ex.getMessage(), ex);
    }
  }

  private void configureSSL(HttpClientBuilder builder) throws Exception {
    // Without either store, the builder keeps the SSL context it took from the system properties.
    if (trustStore != null || keyStore != null) {
      TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      // A null trust store makes the factory use the JVM's default trusted certificates.
      tmf.init(trustStore);
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(keyStore, keyStorePwd);
      SSLContext context = SSLContext.getInstance("TLS");
      // When only a trust store is set, no key managers are passed, so no client certificate is
      // offered.
      context.init(keyStore == null ? null : kmf.getKeyManagers(), tmf.getTrustManagers(), null);
      builder.setSSLContext(context);
    }
    if (!enableHostnameVerification) {
      // This verifier accepts any host name in the server certificate.
      builder.setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE);
    }
  }

  @Override
  public BufferedReader receive() {
    return responseReader;
  }

  @Override
  public Hashtable getHeaders() {
    return responseHeaders;
  }

  @Override
  public SOAPContext getResponseSOAPContext() {
    return responseSOAPContext;
  }
}
