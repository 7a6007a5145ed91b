/*
 * Obtains an OAuth2 access token in two HTTP round trips: it first asks the authorization server
 * for an authorization code, then sends that code to the access token URL and returns the token it
 * gets back. Each step picks GET or POST from the configuration model and opens its own client
 * through the inherited configureHttpClientBuilder. Both steps build their parameters with
 * getRequestParameters, which adds response_type=code; the token step also appends the code.
 * Failures inside either round trip are logged and rethrown as OAuthException with
 * "Error.RequestFailed" and the URL involved.
 */
package com.velnonex.ibis.configuration.oauth2;

import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class OAuth2AuthCodeTokenGenerator extends OAuth2ExternalTokenGenerator {

    private static final IBISTracer TRACER = IBISTracer.getTracer(OAuth2AuthCodeTokenGenerator.class);
    /**
     * Built once from the property handler and kept for the generator's life; every URL, HTTP
     * method and extra request parameter comes from it.
     */
    private final OAuth2ConfigurationModel model;

    public OAuth2AuthCodeTokenGenerator(IBISPluginPropertyHandler propertyHandler) {
      this.model = new OAuth2ConfigurationModel(propertyHandler);
    }


    @Override
    /**
     * Generate an OAuth2 access token
     */
    public OAuth2Token generateToken() throws VelnonexException {
        // The code must be fetched first, because the token request carries it as the "code"
        // parameter. Example: with the auth server set to GET and the token endpoint to POST, this
        // runs sendHttpGetRequestForAuthCode and then sendHttpPostRequest(authCode).
        String authCode;
        if(model.isAuthServerHTTPMethodGET()){
            authCode = sendHttpGetRequestForAuthCode();
        }
        else{
            authCode = sendHttpPostRequestForAuthCode();
        }

        String accessToken;
        if(model.isAccessTokenHTTPMethodGET()){
            accessToken =  sendHttpGetRequest(authCode);
        }
        else{
            accessToken = sendHttpPostRequest(authCode);  
        }

        return new OAuth2Token(accessToken);
    }

    

    /**
     * Send an HTTP POST request to get the access token. If it fails, throw exception.
     * 
     * @return the access token
     * @throws VelnonexException
     */
    private String sendHttpPostRequest(String authCode) throws VelnonexException {
        TRACER.info("sendHttpPostRequest()");
        // Resolved before the try block, so a missing URL throws
        // "Error.AccessTokenServerUrlMissing" directly instead of being wrapped as
        // "Error.RequestFailed".
        String accessTokenUrl = getAccessTokenUrl();

        try (CloseableHttpClient client = configureHttpClientBuilder(accessTokenUrl)) {
            HttpResponse response = sendHttpPostRequest(client, authCode);
            // Extraction stays inside the try so the response is read while the client is still
            // open; try-with-resources then closes the client on every path.
            return extractAccessTokenFromResponse(accessTokenUrl, response);
        }
        catch (VelnonexException | IOException e) {
            TRACER.error("Failed to execute POST request to " + accessTokenUrl + ".", e);
            throw new OAuthException("Error.RequestFailed", e, accessTokenUrl);
        }

    }
    
    
    /**
     * Send an HTTP GET request to get the access token. If it fails, throw exception.
     * 
     * @return the access token
     * @throws VelnonexException
     */
    private String sendHttpGetRequest(String authCode) throws VelnonexException {
        TRACER.info("sendHttpGetRequest()");
        String accessTokenUrl = getAccessTokenUrl();

        // Same flow as the POST variant; only the way the parameters travel differs.
        try (CloseableHttpClient client = configureHttpClientBuilder(accessTokenUrl)) {
            HttpResponse response = sendHttpGetRequest(client, authCode);
            return extractAccessTokenFromResponse(accessTokenUrl, response);
        }
        catch (VelnonexException | IOException e) {
            TRACER.error("Failed to execute GET request to " + accessTokenUrl + ".", e);
            throw new OAuthException("Error.RequestFailed", e, accessTokenUrl);
        }

    }

    /**
     * Sends the token request over the caller's client and returns the raw response; the status is
     * checked by the caller's extraction step.
     */
    private HttpResponse sendHttpPostRequest(CloseableHttpClient client, String authCode) throws IOException, VelnonexException {
        TRACER.info("sendHttpPostRequest()");
        String accessTokenUrl = getAccessTokenUrl();
        HttpPost post = new HttpPost(accessTokenUrl);
        // Parameters, with the authorization code, go in a form-encoded body using UTF-8.
        List<BasicNameValuePair> parameters = getRequestParameters();
        // The list from getRequestParameters must accept add. The code goes after response_type,
        // so the body ends in ...&response_type=code&code=<authCode>.
        parameters.add(new BasicNameValuePair("code", authCode));
        post.setEntity(new UrlEncodedFormEntity(parameters, StandardCharsets.UTF_8));
        HttpResponse response = client.execute(post);
        TRACER.debugf("HTTP POST response is %s", response);
        return response;
    }
    
    private HttpResponse sendHttpGetRequest(CloseableHttpClient client, String authCode) throws IOException, VelnonexException {
        TRACER.info("sendHttpGetRequest()");
        String accessTokenUrl = getAccessTokenUrl();
        List<BasicNameValuePair> parameters = getRequestParameters();
        parameters.add(new BasicNameValuePair("code", authCode));
        // The parameters, code included, are encoded into the query string by the inherited
        // getUrlWithRequestParameter, and no body is sent. The variable holds the full request
        // URL.
        String token = getUrlWithRequestParameter(accessTokenUrl, parameters);
        HttpGet get = new HttpGet(token);
        HttpResponse response = client.execute(get);
        TRACER.debugf("HTTP GET response is %s", response);
        return response;
    }

    
    /**
     * Send an HTTP GET request to the authorization server to get the authorization code. If it fails, throw
     * exception.
     * 
     * @return the authorization code
     * @throws VelnonexException
     */
    private String sendHttpGetRequestForAuthCode() throws VelnonexException {
        TRACER.info("sendAndRetryHttpGetRequestForAuthCode()");
        String authServerUrl = getAuthServerURL();

        try (CloseableHttpClient client = configureHttpClientBuilder(authServerUrl)) {
            HttpResponse response = sendHttpGetRequestForAuthCode(client);
            return extractAuthCodeFromResponse(authServerUrl, response);
        }
        catch (VelnonexException | IOException e) {
            TRACER.error("Failed to execute GET request to " + authServerUrl + ".", e);
            throw new OAuthException("Error.RequestFailed", e, authServerUrl);
        }

    }
    private HttpResponse sendHttpGetRequestForAuthCode(CloseableHttpClient client) throws IOException, VelnonexException {
        TRACER.info("sendHttpGetRequestForAuthCode()");
        String authServerURL = getAuthServerURL();
        // No code exists yet, so only the parameters from getRequestParameters are put in the
        // query string.
        String url = getUrlWithRequestParameter(authServerURL, getRequestParameters());
        HttpGet get = new HttpGet(url);
        // These headers ask for Location to be exposed and for a JSON reply. The code is then read
        // from the parsed response map, not from Location.
        get.addHeader("Access-Control-Expose-Headers", "Location");
        get.addHeader("Accept", "application/json");
        HttpResponse response = client.execute(get);
        TRACER.debugf("HTTP GET response is %s", response);
        return response;
    }
    
    
    /**
     * Send an HTTP POST request to the authorization server to get the authorization code. If it fails, throw
     * exception.
     * 
     * @return the authorization code
     * @throws VelnonexException
     */
    private String sendHttpPostRequestForAuthCode() throws VelnonexException {
        TRACER.info("sendAndRetryHttpPostRequestForAuthCode()");
        String authServerUrl = getAuthServerURL();

        // Same flow as the GET variant, but the parameters are sent as a form body instead of in
        // the URL.
        try (CloseableHttpClient client = configureHttpClientBuilder(authServerUrl)) {
            HttpResponse response = sendHttpPostRequestForAuthCode(client);
            return extractAuthCodeFromResponse(authServerUrl, response);
        }
        catch (VelnonexException | IOException e) {
            TRACER.error("Failed to execute GET request to " + authServerUrl + ".", e);
            throw new OAuthException("Error.RequestFailed", e, authServerUrl);
        }

    }

    private HttpResponse sendHttpPostRequestForAuthCode(CloseableHttpClient client) throws IOException, VelnonexException {
        TRACER.info("sendHttpPostRequestForAuthCode()");
        String authServerUrl = getAuthServerURL();
        HttpPost post = new HttpPost(authServerUrl);
        post.setEntity(new UrlEncodedFormEntity(getRequestParameters(), StandardCharsets.UTF_8));
        HttpResponse response = client.execute(post);
        TRACER.debugf("HTTP POST response is %s", response);
        return response;
    }

    /**
     * The map from the inherited handleHttpResponse is built before the status check so it serves
     * both the "code" lookup and the error text. Example: a success status with code=abc123
     * returns "abc123". A success status whose code StringUtil.isNotSet rejects throws
     * "Error.ReceiveAuthCodeFailed". A failure status throws a VelnonexException with the text
     * from extractErrorFromJSONMap, which the caller wraps as "Error.RequestFailed".
     */
    private String extractAuthCodeFromResponse(String authServerUrl, HttpResponse response)
            throws VelnonexException {
        Map<String, String> map = handleHttpResponse(response);

        if (isSuccess(response.getStatusLine().getStatusCode())) {        	
           String code = map.get("code");
            if(StringUtil.isNotSet(code)){
            	throw new OAuthException("Error.ReceiveAuthCodeFailed",authServerUrl);
            }
            
            TRACER.debug("Authorization code received.");
            
            return code;
        }
        else {
            String errorMessage = extractErrorFromJSONMap(map);
            throw new VelnonexException(errorMessage);
        }
    }

    /**
     * Fails with "Error.AccessTokenServerUrlMissing" when the model's token URL is not set. The
     * request helpers call it again, so each path checks the URL.
     */
    private String getAccessTokenUrl() throws VelnonexException {
        String accessTokenUrl = model.getAccessTokenUrl();
        if(StringUtil.isNotSet(accessTokenUrl)){
            throw new OAuthException("Error.AccessTokenServerUrlMissing");
        }

        return accessTokenUrl;
    }
    
    /**
     * Same guard for the authorization server URL, failing with "Error.AuthServerUrlMissing".
     */
    private String getAuthServerURL() throws VelnonexException {
        String authServerUrl = model.getAuthServerUrl();
        if(StringUtil.isNotSet(authServerUrl)){
            throw new OAuthException("Error.AuthServerUrlMissing");
        }

        return authServerUrl;
    }

    /**
     * Shared by both steps: the inherited getParametersForRequest receives the
     * "authorization_code" grant name and the model's configured parameters, and
     * response_type=code is appended last. Callers add to the returned list, so it must be
     * mutable.
     */
    private List<BasicNameValuePair> getRequestParameters() {
        List<BasicNameValuePair> requestParameters = getParametersForRequest("authorization_code",model.getRequestParameters());
        requestParameters.add(new BasicNameValuePair("response_type", "code"));
        return requestParameters;
    }

}
