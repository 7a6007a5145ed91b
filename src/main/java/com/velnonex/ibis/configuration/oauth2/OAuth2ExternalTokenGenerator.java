/*
 * Shared base for OAuth2 token generators: subclasses implement generateToken and use these
 * helpers to build request parameters, create an HTTP client with optional proxy settings, and
 * turn the token endpoint's response into an access token. A response body is parsed into a flat
 * name-to-value map according to its Content-Type (JSON, form-encoded or XML). A 2xx status then
 * yields the access_token entry, and any other status becomes an exception built from the error
 * fields. Proxy host, port, user, password and exclusion list are read from ServerConfiguration
 * each time a client is built, so no state is kept between calls.
 */
package com.velnonex.ibis.configuration.oauth2;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.xml.XmlW3CUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class OAuth2ExternalTokenGenerator {
  private static final IBISTracer TRACER = IBISTracer.getTracer(OAuth2ExternalTokenGenerator.class);

  /**
   * The three accepted content types are matched as substrings of the response header, so
   * parameters such as a charset suffix do not prevent a match.
   */
  private static final String JSON_CONTENT = "application/json";
  private static final String XML_CONTENT = "application/xml";
  private static final String URL_ENCODED_CONTENT = "application/x-www-form-urlencoded";

  /**
   * ServerConfiguration property keys; the HTTPS variants take precedence over the plain proxy
   * host and port.
   */
  private static final String SET_PROXY = "SetProxy";
  private static final String HTTPS_PROXY_HOST = "HttpsProxyHost";
  private static final String PROXY_HOST = "ProxyHost";
  private static final String HTTPS_PROXY_PORT = "HttpsProxyPort";
  private static final String PROXY_PORT = "ProxyPort";
  private static final String PROXY_USER_NAME = "ProxyUserName";
  private static final String PROXY_USER_PASS = "ProxyUserPassword";
  private static final String PROXY_EXCEPTIONS = "ProxyExceptions";

  /**
   * Standard OAuth2 error field names, read from the parsed body when the status is not 2xx.
   */
  private static final String ERROR = "error";
  private static final String ERROR_DESCRIPTION = "error_description";

  public abstract OAuth2Token generateToken() throws VelnonexException;

  /**
   * Picks a parser by Content-Type, checking JSON, then form-encoded, then XML. For example,
   * "application/json; charset=UTF-8" goes to the JSON parser. A missing header becomes "" and
   * matches nothing, so the method throws an invalid-content-type error that names the received
   * type and the allowed list.
   */
  public Map<String, String> handleHttpResponse(HttpResponse response) throws VelnonexException {
    String contentType = "";
    if (response.getEntity().getContentType() != null) {
      contentType = response.getEntity().getContentType().getValue();
    }
    if (contentType.contains(JSON_CONTENT)) {
      return handleJsonResponse(response);
    } else if (contentType.contains(URL_ENCODED_CONTENT)) {
      return handleURLEncodedResponse(response);
    } else if (contentType.contains(XML_CONTENT)) {
      return handleXMLResponse(response);
    }
    String allowedContentType = String.join(",", JSON_CONTENT, XML_CONTENT, URL_ENCODED_CONTENT);
    OAuthException nested = new OAuthException("Error.ContentTypeInvalid", contentType, allowedContentType);
    throw new OAuthException("Error.SwitchHTTPMethod", nested);
  }

  /**
   * The body must parse to a top-level JSON object; its members are returned as the map. Read and
   * parse failures are wrapped in VelnonexException.
   */
  public Map<String, String> handleJsonResponse(HttpResponse response) throws VelnonexException {
    try {
      String bodyContent = EntityUtils.toString(response.getEntity());
      return (Map<String, String>) new JSONParser().parse(bodyContent);
    } catch (ParseException | IOException e) {
      throw new VelnonexException("Parse JSON response failed.", e);
    }
  }

  /**
   * Decodes the body as UTF-8 form data, so "access_token=abc&token_type=bearer" gives
   * {access_token=abc, token_type=bearer}. When a name repeats, the last value wins.
   */
  public Map<String, String> handleURLEncodedResponse(HttpResponse response) throws VelnonexException {
    try {
      Map<String, String> responseBody = new HashMap<>();
      String bodyContent = EntityUtils.toString(response.getEntity());
      List<NameValuePair> keyValuePairs = URLEncodedUtils.parse(bodyContent, StandardCharsets.UTF_8);
      for (NameValuePair pair : keyValuePairs) {
        responseBody.put(pair.getName(), pair.getValue());
      }
      return responseBody;
    } catch (IOException e) {
      throw new VelnonexException("Extract response body failed.", e);
    }
  }

  /**
   * Any failure, including malformed XML, is rethrown as VelnonexException.
   */
  public Map<String, String> handleXMLResponse(HttpResponse response) throws VelnonexException {
    try {
      Map<String, String> responseBody = new HashMap<>();
      String xmlString = EntityUtils.toString(response.getEntity());
      Document doc = XmlW3CUtil.convertFrom(xmlString);
      parseResponseXML(doc, responseBody);
      return responseBody;
    } catch (Exception e) {
      throw new VelnonexException("Extract response body failed.", e);
    }
  }

  //Parse XML to get all possible access token values
  private void parseResponseXML(Node node, Map<String, String> oauth2Response) {
    // Walks the tree depth-first and stores every element that has child nodes under its tag name,
    // mapped to the text of its whole subtree. For example, <r><access_token>x</access_token></r>
    // stores r→"x" and access_token→"x". Elements without children are skipped, and a repeated tag
    // name keeps the value of the last one visited.
    NodeList children = node.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
        Element childElement = (Element) children.item(i);
        if (childElement.hasChildNodes()) {
          oauth2Response.put(childElement.getTagName(), childElement.getTextContent());
          parseResponseXML(childElement, oauth2Response);
        }
      }
    }
  }

  /**
   * grant_type is always the first parameter, and the configured pairs follow in the map's
   * iteration order. Each value is sent as its toString form, and a null or empty map adds
   * nothing.
   */
  public List<BasicNameValuePair> getParametersForRequest(String grantType, Map<String, Object> keyValuePairs) {
    List<BasicNameValuePair> parametersBody = new ArrayList<>();
    parametersBody.add(new BasicNameValuePair("grant_type", grantType));

    if (keyValuePairs != null && !keyValuePairs.isEmpty()) {
      for (Map.Entry<String, Object> entry : keyValuePairs.entrySet()) {
        parametersBody.add(new BasicNameValuePair(entry.getKey(), entry.getValue().toString()));
      }
    }
    return parametersBody;
  }

  public String extractAccessTokenFromResponse(String accessTokenUrl, HttpResponse response) throws VelnonexException {
    // The body is parsed before the status is checked, so error responses also need a supported
    // content type to produce the error text.
    Map<String, String> map = handleHttpResponse(response);
    if (isSuccess(response.getStatusLine().getStatusCode())) {
      String accessToken = map.get("access_token");
      // A 2xx response without a non-empty access_token is treated as a failure and names the
      // token URL.
      if (StringUtil.isNotSet(accessToken)) {
        throw new OAuthException("Error.ReceiveAccessTokenFailed", accessTokenUrl);
      }
      return accessToken;
    } else {
      // A body of {error: invalid_grant, error_description: Bad credentials} gives the message
      // "invalid_grant:Bad credentials". With neither field present, the message is just ":".
      throw new VelnonexException(extractErrorFromJSONMap(map));
    }
  }

  /**
   * The range is inclusive on both ends: 200 through 299.
   */
  protected boolean isSuccess(int statusCode) {
    return statusCode >= 200 && statusCode <= 299;
  }

  protected String getUrlWithRequestParameter(String accessTokenUrl, List<BasicNameValuePair> requestParameters) {
    StringBuilder tokenUrl = new StringBuilder(accessTokenUrl);
    if (!requestParameters.isEmpty()) {
      String parameters = URLEncodedUtils.format(requestParameters, StandardCharsets.UTF_8);
      tokenUrl.append("?").append(parameters);
    }
    return tokenUrl.toString();
  }

  protected String extractErrorFromJSONMap(Map<String, String> map) {
    // A missing field becomes "", so the result always has the "error:description" shape.
    String error = Optional.ofNullable(map.get(ERROR)).orElse("");
    String errorDescription = Optional.ofNullable(map.get(ERROR_DESCRIPTION)).orElse("");
    return error + ":" + errorDescription;
  }

  /**
   * Builds a new client for each request. A token URL that cannot be parsed only logs a warning,
   * and the client is then built without a proxy.
   */
  public CloseableHttpClient configureHttpClientBuilder(String tokenUrl) {
    HttpClientBuilder clientBuilder = HttpClientBuilder.create();
    String hostname = getHostName();
    int port = getPortNumber();
    try {
      setProxyAuthentication(clientBuilder, hostname, port, tokenUrl);
    } catch (MalformedURLException e) {
      TRACER.warn("Set proxy authentication failed. ", e);
    }

    return clientBuilder.build();
  }

  /**
   * Returns "" unless ServerConfiguration is initialized and SetProxy is true. HttpsProxyHost is
   * preferred over ProxyHost.
   */
  private String getHostName() {
    String hostName = "";
    if (ServerConfiguration.isInitialized() && ServerConfiguration.getProperty(SET_PROXY) != null
        && ServerConfiguration.getProperty(SET_PROXY).booleanValue()) {
      if (null != ServerConfiguration.getProperty(HTTPS_PROXY_HOST)) {
        hostName = ServerConfiguration.getProperty(HTTPS_PROXY_HOST).getStringValue();
      } else if (null != ServerConfiguration.getProperty(PROXY_HOST)) {
        hostName = ServerConfiguration.getProperty(PROXY_HOST).getStringValue();
      }
    }
    TRACER.debug("Hostname: " + hostName);
    return hostName;
  }

  /**
   * Mirrors getHostName for the port: HttpsProxyPort first, then ProxyPort, and 0 when no proxy is
   * configured.
   */
  private int getPortNumber() {
    int portNumber = 0;
    if (ServerConfiguration.isInitialized() && ServerConfiguration.getProperty(SET_PROXY) != null
        && ServerConfiguration.getProperty(SET_PROXY).booleanValue()) {
      if (null != ServerConfiguration.getProperty(HTTPS_PROXY_PORT)) {
        portNumber = ServerConfiguration.getProperty(HTTPS_PROXY_PORT).integerValue();
      } else if (null != ServerConfiguration.getProperty(PROXY_PORT)) {
        portNumber = ServerConfiguration.getProperty(PROXY_PORT).integerValue();
      }
    }
    TRACER.debug("Port number: " + portNumber);
    return portNumber;
  }

  private void setProxyAuthentication(HttpClientBuilder clientBuilder,
      String hostname,
      int port,
      String nonPropertyOAuthUrl) throws MalformedURLException {
    String nonProxyHost = null;
    // The token URL is reduced to its host only when configuration is available. Otherwise
    // nonProxyHost stays null and no proxy is set.
    if (ServerConfiguration.isInitialized()) {
      nonProxyHost = getNonProxyHost();
      nonPropertyOAuthUrl = new URL(nonPropertyOAuthUrl).getHost();

    }
    // The proxy applies only with a set host, a positive port, and an exclusion string that does
    // not contain the token host as a substring. With ProxyExceptions "a.com,b.org", a token URL
    // on b.org bypasses the proxy. An empty exclusion string never contains a non-empty host, so
    // the proxy is used.
    if (StringUtil.isSet(hostname) && port > 0 && nonProxyHost != null
        && !nonProxyHost.contains(nonPropertyOAuthUrl)) {
      setCredentialProvider(clientBuilder, hostname, port, getProxyUser(),
          getProxyUserPassword());
    }
  }

  /**
   * Routes all requests through the proxy and scopes the username/password credentials to that
   * proxy host and port only.
   */
  private void setCredentialProvider(HttpClientBuilder clientBuilder, String hostname, int port, String user, String pass) {
    CredentialsProvider credsProvider = new BasicCredentialsProvider();
    UsernamePasswordCredentials proxyCredential = new UsernamePasswordCredentials(user, pass);
    credsProvider.setCredentials(new AuthScope(hostname, port), proxyCredential);
    clientBuilder.setProxy(new HttpHost(hostname, port));
    clientBuilder.setDefaultCredentialsProvider(credsProvider);
  }

  /**
   * Reached only when the proxy host is set, which getHostName yields only with SetProxy true. An
   * absent password property gives "".
   */
  private String getProxyUserPassword() {
    if (ServerConfiguration.getProperty(PROXY_USER_PASS) != null
        && ServerConfiguration.getProperty(SET_PROXY).booleanValue()) {
      return ServerConfiguration.getProperty(PROXY_USER_PASS).getStringValue();
    }
    return "";
  }

  /**
   * Same conditions as the password lookup; an absent user name gives "".
   */
  private String getProxyUser() {
    if (ServerConfiguration.getProperty(PROXY_USER_NAME) != null
        && ServerConfiguration.getProperty(SET_PROXY).booleanValue()) {
      return ServerConfiguration.getProperty(PROXY_USER_NAME).getStringValue();
    }
    return "";
  }

  /**
   * Returns the raw ProxyExceptions string, or "" when it or SetProxy is absent or SetProxy is
   * false.
   */
  private String getNonProxyHost() {
    if (ServerConfiguration.getProperty(PROXY_EXCEPTIONS) != null
        && ServerConfiguration.getProperty(SET_PROXY) != null
        && ServerConfiguration.getProperty(SET_PROXY).booleanValue()) {
      return ServerConfiguration.getProperty(PROXY_EXCEPTIONS).getStringValue();
    }
    return "";
  }

  /**
   * Builds the value for HTTP Basic authentication: "user:pass" in Base64, so "a" and "b" give
   * "YTpi". The bytes use the platform default charset.
   */
  protected String encodeCredentials(String username, String password) {
    String cred = username + ":" + password;
    byte[] encodedBytes = Base64.encodeBase64(cred.getBytes());
    return new String(encodedBytes);
  }
}
