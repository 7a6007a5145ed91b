/*
 * Obtains an access token with the OAuth2 "password" grant. Each call builds a fresh HTTP client
 * through the base class, closes it when done, sends one request, and extracts the token from the
 * response. GET sends the parameters in the query string. POST sends them as a UTF-8 form body,
 * and unless the client-secret-post method is configured, also adds a Basic Authorization header
 * built from the configured user name and password.
 */
package com.velnonex.ibis.configuration.oauth2;

import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class OAuth2PasswordCredTokenGenerator extends OAuth2ExternalTokenGenerator {
  private static final IBISTracer TRACER = IBISTracer.getTracer(OAuth2PasswordCredTokenGenerator.class);
  /**
   * Built once from the property handler in the constructor and read on every request.
   */
  private final OAuth2ConfigurationModel model;

  public OAuth2PasswordCredTokenGenerator(IBISPluginPropertyHandler propertyHandler) {
    this.model = new OAuth2ConfigurationModel(propertyHandler);
  }

  /**
   * The configured access-token HTTP method decides between GET and anything else, which is sent
   * as POST.
   */
  public OAuth2Token generateToken() throws VelnonexException {
    TRACER.info("generateToken()");
    String accessToken;
    if (model.isAccessTokenHTTPMethodGET()) {
      accessToken = sendHttpGetRequest();
    } else {
      accessToken = sendHttpPostRequest();
    }
    return new OAuth2Token(accessToken);
  }

  private String sendHttpPostRequest() throws VelnonexException {
    TRACER.info("sendHttpPostRequest()");
    // The URL is checked before the try block, so a missing URL propagates as its own error rather
    // than as a request failure.
    String accessTokenUrl = getAccessTokenUrl();
    try (CloseableHttpClient httpClient = configureHttpClientBuilder(accessTokenUrl)) {
      HttpResponse httpResponse;
      if (model.isAuthenticationMethodClientSecretPost()) {
        TRACER.debug("OAUTH Sending Post request with Body params");
        httpResponse = sendHttpPostRequest(httpClient);
      } else {
        TRACER.debug("OAUTH Sending Post request with Header params");
        httpResponse = sendHttpPostRequestWithHeaderParameters(httpClient);
      }
      return extractAccessTokenFromResponse(accessTokenUrl, httpResponse);
    } catch (VelnonexException | IOException e) {
      TRACER.error("Failed to execute POST request to " + accessTokenUrl + ".", e);
      throw new OAuthException("Error.RequestFailed", e, accessTokenUrl);
    }
  }

  private String sendHttpGetRequest() throws VelnonexException {
    TRACER.info("sendHttpGetRequest()");
    String accessTokenUrl = getAccessTokenUrl();
    try (CloseableHttpClient httpClient = configureHttpClientBuilder(accessTokenUrl)) {
      HttpResponse httpResponse = sendHttpGetRequest(getRequestParameters(), httpClient);
      return extractAccessTokenFromResponse(accessTokenUrl, httpResponse);
    } catch (VelnonexException | IOException e) {
      TRACER.error("Failed to execute GET request to " + accessTokenUrl + ".", e);
      throw new OAuthException("Error.RequestFailed", e, accessTokenUrl);
    }
  }

  /**
   * Re-reads and re-validates the token URL, then appends the password-grant parameters as a query
   * string.
   */
  private HttpResponse sendHttpGetRequest(List<BasicNameValuePair> requestParameters, CloseableHttpClient httpClient) throws IOException, VelnonexException {
    TRACER.info("sendHttpGetRequest()");
    String accessTokenUrl = getAccessTokenUrl();
    String url = getUrlWithRequestParameter(accessTokenUrl, requestParameters);
    HttpGet httpGet = new HttpGet(url);
    HttpResponse response = httpClient.execute(httpGet);
    TRACER.debugf("HTTP GET response is %s", response);
    return response;
  }

  private HttpResponse sendHttpPostRequest(CloseableHttpClient httpClient) throws IOException, VelnonexException {
    TRACER.info("sendHttpPostRequest()");
    String accessTokenUrl = getAccessTokenUrl();

    HttpPost httpPost = new HttpPost(accessTokenUrl);
    // The grant_type=password pair comes first, followed by the configured request parameters.
    httpPost.setEntity(new UrlEncodedFormEntity(getRequestParameters(), StandardCharsets.UTF_8));
    HttpResponse response = httpClient.execute(httpPost);
    TRACER.debugf("HTTP POST response is %s", response);
    return response;
  }

  private HttpResponse sendHttpPostRequestWithHeaderParameters(CloseableHttpClient httpClient) throws IOException, VelnonexException {
    TRACER.info("sendHttpPostRequestWithHeaderParameters()");
    String accessTokenUrl = getAccessTokenUrl();

    HttpPost post = new HttpPost(accessTokenUrl);
    post.setEntity(new UrlEncodedFormEntity(getRequestParameters(), StandardCharsets.UTF_8));
    // Same form body as the plain POST, with client credentials also sent as "Basic <base64
    // user:pass>".
    post.addHeader("Authorization", getBasicAuthorizationHeader());
    HttpResponse response = httpClient.execute(post);
    TRACER.debugf("HTTP POST response is %s", response);
    return response;
  }

  private String getBasicAuthorizationHeader() {
    return "Basic " + encodeCredentials(model.getUserName(), model.getPassword());
  }

  /**
   * A missing or empty configured URL raises the missing-server-URL error.
   */
  private String getAccessTokenUrl() throws VelnonexException {
    String accessTokenUrl = model.getAccessTokenUrl();
    if (StringUtil.isNotSet(accessTokenUrl)) {
      throw new OAuthException("Error.AccessTokenServerUrlMissing");
    }
    return accessTokenUrl;
  }

  /**
   * Combines grant_type=password with the model's configured parameters.
   */
  private List<BasicNameValuePair> getRequestParameters() {
    return getParametersForRequest("password", model.getRequestParameters());
  }
}
