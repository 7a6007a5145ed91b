package com.velnonex.ibis.utils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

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
  private boolean enableHostnameVerification = true;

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
      request.save();

      HttpURLConnection con = (HttpURLConnection) url.openConnection();
      if (con instanceof HttpsURLConnection) {
        configureSSL((HttpsURLConnection) con);
      }
      con.setRequestMethod("POST");
      con.setDoOutput(true);
      con.setConnectTimeout(timeout);
      con.setReadTimeout(timeout);
      for (Enumeration<?> names = request.getHeaderNames(); names.hasMoreElements();) {
        String name = (String) names.nextElement();
        con.setRequestProperty(name, request.getHeader(name));
      }
      con.setRequestProperty(Constants.HEADER_CONTENT_TYPE, request.getContentType());
      con.setRequestProperty(Constants.HEADER_SOAP_ACTION, action == null ? "\"\"" : "\"" + action + "\"");
      if (userName != null && !userName.isEmpty()) {
        String credentials = userName + ":" + (password == null ? "" : password);
        con.setRequestProperty(Constants.HEADER_AUTHORIZATION, "Basic "
            + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
      }
      con.setFixedLengthStreamingMode(request.getContentLength());
      try (OutputStream out = con.getOutputStream()) {
        request.writeTo(out);
      }

      int status = con.getResponseCode();
      byte[] body;
      try (InputStream in = status >= HttpURLConnection.HTTP_BAD_REQUEST ? con.getErrorStream() : con.getInputStream()) {
        body = in == null ? new byte[0] : in.readAllBytes();
      }
      Hashtable<String, String> respHeaders = new Hashtable<>();
      for (Map.Entry<String, List<String>> header : con.getHeaderFields().entrySet()) {
        if (header.getKey() != null && !header.getValue().isEmpty()) {
          respHeaders.put(header.getKey(), header.getValue().get(0));
        }
      }
      String contentType = con.getContentType();
      if (contentType == null || !(contentType.startsWith("text/xml") || contentType.startsWith("multipart/"))) {
        throw new SOAPException(Constants.FAULT_CODE_PROTOCOL,
            "HTTP " + status + " " + con.getResponseMessage() + " (content type " + contentType + ")");
      }
      SOAPContext respCtx = new SOAPContext();
      TransportMessage response = new TransportMessage(new ByteArrayInputStream(body), body.length, contentType,
          respCtx, respHeaders);
      response.read();
      responseSOAPContext = response.getSOAPContext();
      responseReader = new BufferedReader(response.getEnvelopeReader());
      responseHeaders = respHeaders;
    } catch (SOAPException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new SOAPException(Constants.FAULT_CODE_CLIENT, ex.getMessage(), ex);
    }
  }

  private void configureSSL(HttpsURLConnection con) throws Exception {
    if (trustStore != null || keyStore != null) {
      TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      tmf.init(trustStore);
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(keyStore, keyStorePwd);
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(keyStore == null ? null : kmf.getKeyManagers(), tmf.getTrustManagers(), null);
      con.setSSLSocketFactory(context.getSocketFactory());
    }
    if (!enableHostnameVerification) {
      con.setHostnameVerifier((hostname, session) -> true);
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
