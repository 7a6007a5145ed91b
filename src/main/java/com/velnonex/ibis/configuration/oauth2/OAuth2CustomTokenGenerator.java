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

/**
 * Requests an access token from the configured URL using the parameters held by
 * OAuth2ConfigurationModel.
 */
public class OAuth2CustomTokenGenerator extends OAuth2ExternalTokenGenerator {

  private static final IBISTracer TRACER = IBISTracer.getTracer(OAuth2CustomTokenGenerator.class);

  private final OAuth2ConfigurationModel model;

  public OAuth2CustomTokenGenerator(IBISPluginPropertyHandler propertyHandler) {
    // Building the model migrates legacy OAuth keys in this handler as a side effect.
    this.model = new OAuth2ConfigurationModel(propertyHandler);
  }

  @Override
  public OAuth2Token generateToken() throws VelnonexException {
    TRACER.info("generateToken()");
    String accessToken;
    // Only an explicit GET, in any case, uses GET; an unset or any other method uses POST.
    if (model.isAccessTokenHTTPMethodGET()) {
      accessToken = sendHttpGetRequest();
    }
    else {
      accessToken = sendHttpPostRequest();
    }
    return new OAuth2Token(accessToken);
  }

  /**
   * Creates an OAuth2 POST request with the configured required request parameter. The request parameters are always
   * sent in the request body; unless the authentication method is client_secret_post, the basic authorization header
   * is added as well.
   *
   * @return the parsed access token.
   */
  private String sendHttpPostRequest() throws VelnonexException {
    TRACER.info("sendHttpPostRequest()");
    // Called outside the try, so a missing URL raises Error.AccessTokenServerUrlMissing directly
    // instead of being wrapped as Error.RequestFailed.
    String accessTokenUrl = getAccessTokenUrl();
    // The client is closed when the block ends, so the token must be extracted from the response
    // inside it.
    try (CloseableHttpClient client = configureHttpClientBuilder(accessTokenUrl)) {
      HttpResponse response;
      // Only client_secret_post sends a body alone; every other authentication method also adds
      // the Basic header.
      if (model.isAuthenticationMethodClientSecretPost()) {
        TRACER.debug("OAUTH Sending Post request with Body params");
        response = sendHttpPostRequest(client);
      }
      else {
        TRACER.debug("OAUTH Sending Post request with Header params");
        response = sendHttpPostRequestWithHeaderParameters(client);
      }
      return extractAccessTokenFromResponse(accessTokenUrl, response);
    }
    catch (VelnonexException | IOException e) {
      TRACER.error("Failed to execute POST request to " + accessTokenUrl + ".", e);
      throw new OAuthException("Error.RequestFailed", e, accessTokenUrl);
    }
  }

  /**
   * Creates an OAuth2 GET request with the configured required request parameter.
   *
   * @return the parsed access token.
   */
  private String sendHttpGetRequest() throws VelnonexException {
    TRACER.info("sendHttpGetRequest()");
    String accessTokenUrl = getAccessTokenUrl();
    try (CloseableHttpClient client = configureHttpClientBuilder(accessTokenUrl)) {
      HttpResponse response = sendHttpGetRequest(client);
      return extractAccessTokenFromResponse(accessTokenUrl, response);
    }
    catch (VelnonexException | IOException e) {
      TRACER.error("Failed to execute GET request to " + accessTokenUrl + ".", e);
      throw new OAuthException("Error.RequestFailed", e, accessTokenUrl);
    }
  }

  /**
   * Sends an http POST request to the access token url of the OAuth2 provider. All request parameters are added to the
   * body, and the client id and client secret are sent in the Basic authorization header.
   *
   * @param client:
   *          the http client
   * @return the http response.
   */
  private HttpResponse sendHttpPostRequestWithHeaderParameters(CloseableHttpClient client)
      throws IOException, VelnonexException {
    TRACER.info("sendHttpPostRequestWithHeaderParameters()");
    String accessTokenUrl = getAccessTokenUrl();
    HttpPost post = new HttpPost(accessTokenUrl);
    post.setEntity(new UrlEncodedFormEntity(getRequestParameters(), StandardCharsets.UTF_8));
    post.addHeader("Authorization", getBasicAuthorizationHeader());
    HttpResponse response = client.execute(post);
    TRACER.debugf("HTTP POST response is %s", response);
    return response;
  }

  private String getBasicAuthorizationHeader() {
    // Built from the prefixed client_id and client_secret. The form body still carries every
    // prefixed parameter as well.
    return "Basic " + encodeCredentials(model.getClientID(), model.getClientSecret());
  }

  /**
   * Sends an http POST request to the access token url of the OAuth2 provider. Required OAuth2 request parameters are
   * added to the body of the POST request.
   *
   * @param client
   *          : The http client
   * @return the http response.
   */
  private HttpResponse sendHttpPostRequest(CloseableHttpClient client) throws IOException {
    TRACER.info("sendHttpPostRequest()");
    // The caller has already checked that the URL is set.
    HttpPost post = new HttpPost(model.getAccessTokenUrl());
    // The form body is encoded explicitly as UTF-8.
    post.setEntity(new UrlEncodedFormEntity(getRequestParameters(), StandardCharsets.UTF_8));
    HttpResponse response = client.execute(post);
    TRACER.debugf("HTTP POST response is %s", response);
    return response;
  }

  /**
   * Sends an http GET request to the access token url of the OAuth2 provider. Required OAuth2 request parameters are
   * added as part of the url.
   *
   * @param client:
   *          The http client
   * @return the http response.
   */
  private HttpResponse sendHttpGetRequest(CloseableHttpClient client) throws IOException, VelnonexException {
    TRACER.info("sendHttpGetRequest()");
    String accessTokenUrl = getAccessTokenUrl();
    // The request parameters are appended to the URL instead of being sent in a body.
    String url = getUrlWithRequestParameter(accessTokenUrl, getRequestParameters());
    HttpGet get = new HttpGet(url);
    HttpResponse response = client.execute(get);
    TRACER.debugf("HTTP GET response is %s", response);
    return response;
  }

  /**
   * Returns the configured access token url.
   *
   * @return The access token url.
   * @throws VelnonexException
   *           if no access token url is configured
   */
  private String getAccessTokenUrl() throws VelnonexException {
    String accessTokenUrl = model.getAccessTokenUrl();
    if (StringUtil.isNotSet(accessTokenUrl)) {
      throw new OAuthException("Error.AccessTokenServerUrlMissing");
    }
    return accessTokenUrl;
  }

  private List<BasicNameValuePair> getRequestParameters() {
    // The custom grant type value is passed even for other grant types; the setters for those
    // types clear it to an empty string.
    return getParametersForRequest(model.getCustomGrantTypeValue(), model.getRequestParameters());
  }
}
