/*
 * Obtains an access token with the OAuth2 "refresh_token" grant. One request is sent per call, as
 * GET with the parameters in the query string or as POST with a UTF-8 form body, depending on the
 * configured HTTP method. Each call uses a new proxy-aware client from the base class that is
 * closed afterwards. The response is handed to the shared extraction logic.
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

public class OAuth2RefreshTokenGenerator extends OAuth2ExternalTokenGenerator {
  private static final IBISTracer TRACER = IBISTracer.getTracer(OAuth2RefreshTokenGenerator.class);

  private final OAuth2ConfigurationModel model;

  public OAuth2RefreshTokenGenerator(IBISPluginPropertyHandler propertyHandler) {
    this.model = new OAuth2ConfigurationModel(propertyHandler);
  }

  /**
   * Any configured method other than GET results in a POST.
   */
  public OAuth2Token generateToken() throws VelnonexException {
    TRACER.info("generateToken()");
    String accessToken;
    if (model.isAccessTokenHTTPMethodGET()) {
      accessToken = sendAndRetryHttpGetRequest();
    } else {
      accessToken = sendAndRetryHttpPostRequest();
    }
    return new OAuth2Token(accessToken);
  }

  private String sendAndRetryHttpPostRequest() throws VelnonexException {
    TRACER.info("sendAndRetryHttpPostRequest()");
    // Validated outside the try block, so a missing URL is not reported as a request failure.
    String accessTokenUrl = getAccessTokenUrl();
    try (CloseableHttpClient httpClient = configureHttpClientBuilder(accessTokenUrl)) {
      HttpResponse response = sendHttpPostRequest(httpClient);
      return extractAccessTokenFromResponse(accessTokenUrl, response);
    } catch (VelnonexException | IOException e) {
      TRACER.error("Failed to execute POST request to " + accessTokenUrl + ".", e);
      throw new OAuthException("Error.RequestFailed", e, accessTokenUrl);
    }
  }

  private String sendAndRetryHttpGetRequest() throws VelnonexException {
    TRACER.info("sendAndRetryHttpGetRequest()");
    String accessTokenUrl = getAccessTokenUrl();

    try (CloseableHttpClient httpClient = configureHttpClientBuilder(accessTokenUrl)) {
      HttpResponse response = sendHttpGetRequest(httpClient);
      return extractAccessTokenFromResponse(accessTokenUrl, response);
    } catch (VelnonexException | IOException e) {
      TRACER.error("Failed to execute GET request to " + accessTokenUrl + ".", e);
      throw new OAuthException("Error.RequestFailed", e, accessTokenUrl);
    }
  }

  /**
   * Posts grant_type=refresh_token plus the configured parameters as a form body; no Authorization
   * header is added.
   */
  private HttpResponse sendHttpPostRequest(CloseableHttpClient httpClient) throws IOException, VelnonexException {
    TRACER.info("sendHttpPostRequest()");
    String accessTokenUrl = getAccessTokenUrl();
    HttpPost post = new HttpPost(accessTokenUrl);
    post.setEntity(new UrlEncodedFormEntity(getRequestParameters(), StandardCharsets.UTF_8));
    HttpResponse response = httpClient.execute(post);
    TRACER.debugf("HTTP POST response is %s", response);
    return response;
  }

  /**
   * The same parameters as the POST, encoded into the query string of the token URL.
   */
  private HttpResponse sendHttpGetRequest(CloseableHttpClient httpClient) throws VelnonexException, IOException {
    TRACER.info("sendHttpGetRequest()");
    String accessTokenUrl = getAccessTokenUrl();
    String url = getUrlWithRequestParameter(accessTokenUrl, getRequestParameters());
    HttpGet get = new HttpGet(url);
    HttpResponse response = httpClient.execute(get);
    TRACER.debugf("HTTP GET response is %s", response);
    return response;
  }

  /**
   * grant_type is always first; the refresh token itself and other values come from the configured
   * parameters.
   */
  private List<BasicNameValuePair> getRequestParameters() {
    return getParametersForRequest("refresh_token", model.getRequestParameters());
  }

  /**
   * Throws the missing-server-URL error when the configured URL is null or empty.
   */
  private String getAccessTokenUrl() throws VelnonexException {
    String accessTokenUrl = model.getAccessTokenUrl();
    if (StringUtil.isNotSet(accessTokenUrl)) {
      throw new OAuthException("Error.AccessTokenServerUrlMissing");
    }
    return accessTokenUrl;
  }
}
