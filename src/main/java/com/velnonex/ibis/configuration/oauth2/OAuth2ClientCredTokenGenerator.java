/*
 * Obtains an OAuth2 access token with the client-credentials grant, sent only by POST to the
 * configured token URL; a GET configuration is rejected before any request. The model's
 * authentication method decides whether a Basic Authorization header is added on top of a form
 * body that is the same in both cases. The response is read inside a try-with-resources client,
 * and failures there are rethrown as "Error.RequestFailed" with the URL.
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
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;

public class OAuth2ClientCredTokenGenerator extends OAuth2ExternalTokenGenerator {

    private static final IBISTracer TRACER = IBISTracer.getTracer(OAuth2ClientCredTokenGenerator.class);
    private final OAuth2ConfigurationModel model;

    public OAuth2ClientCredTokenGenerator(IBISPluginPropertyHandler propertyHandler) {
      this.model = new OAuth2ConfigurationModel(propertyHandler);
    }

    @Override
    public OAuth2Token generateToken() throws VelnonexException {
        TRACER.debug("generateToken()");
        // This grant has no GET variant, so a GET configuration fails with
        // "Error.ClientCredentials.GETMethodNotSupported" rather than falling back to POST.
        if(model.isAccessTokenHTTPMethodGET()){
            throw new OAuthException("Error.ClientCredentials.GETMethodNotSupported");
        }
        String accessToken = sendHttpPostRequest();
        return new OAuth2Token(accessToken);
    }

    /**
     * Send an HTTP POST request to get the access token, with the client credentials either in the body or in the
     * Authorization header. If it fails, throw exception.
     * 
     * @return the access token
     * @throws VelnonexException
     */
    private String sendHttpPostRequest() throws VelnonexException {
        TRACER.info("sendAndRetryHttpPostRequest()");
        // Checked before the client is built, so a missing URL throws
        // "Error.AccessTokenServerUrlMissing" without being wrapped.
        String accessTokenUrl = getAccessTokenUrl();

        try (CloseableHttpClient client = configureHttpClientBuilder(accessTokenUrl)){
            HttpResponse response;
            // Example: when isAuthenticationMethodClientSecretPost is true, only the form body is
            // sent. Otherwise the same body goes out with an added "Authorization: Basic ..."
            // header.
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

    private HttpResponse sendHttpPostRequest(CloseableHttpClient client) throws IOException,VelnonexException {
        TRACER.info("sendHttpPostRequest()");
        String accessTokenUrl = getAccessTokenUrl();
        HttpPost post = new HttpPost(accessTokenUrl);
        post.setEntity(new UrlEncodedFormEntity(getRequestParameters(), StandardCharsets.UTF_8));
        HttpResponse response = client.execute(post);
        TRACER.debugf("HTTP POST response is %s", response);
        return response;
    }

    private HttpResponse sendHttpPostRequestWithHeaderParameters(CloseableHttpClient client)throws IOException, VelnonexException {
        TRACER.info("sendHttpPostRequestWithHeaderParameters()");
        String accessTokenUrl = getAccessTokenUrl();
        HttpPost post = new HttpPost(accessTokenUrl);
        post.setEntity(new UrlEncodedFormEntity(getRequestParameters(), StandardCharsets.UTF_8));
        // The body is still set above, so this mode differs from the other only by this header.
        post.addHeader("Authorization", getBasicAuthorizationHeader());
        HttpResponse response = client.execute(post);
        TRACER.debugf("HTTP POST response is %s", response);
        return response;
    }

    private String getBasicAuthorizationHeader(){
        // The inherited encodeCredentials receives the client ID first and the secret second, and
        // the result is prefixed with "Basic " and a single space.
        return "Basic " + encodeCredentials(model.getClientID(),model.getClientSecret());
    }

    private String getAccessTokenUrl() throws VelnonexException {
        String accessTokenUrl = model.getAccessTokenUrl();
        if(StringUtil.isNotSet(accessTokenUrl)){
            throw new OAuthException("Error.AccessTokenServerUrlMissing");
        }

        return accessTokenUrl;
    }

    private List<? extends NameValuePair> getRequestParameters(){
        // "client_credentials" is the grant name passed to the inherited builder with the model's
        // configured parameters. Unlike the authorization-code generator, no response_type is
        // added.
        return getParametersForRequest("client_credentials", model.getRequestParameters());
    }
}
