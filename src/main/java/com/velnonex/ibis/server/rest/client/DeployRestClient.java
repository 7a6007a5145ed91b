/*
 * Builds HTTP requests that carry basic authentication and sends them through one HTTP client
 * created with the object, so callers first call prepareRequest and then pass the result to
 * deployData.
 */
package com.velnonex.ibis.server.rest.client;

import org.restlet.Client;
import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.Method;
import org.restlet.data.Protocol;

public class DeployRestClient {

  private Client restClient;

  public DeployRestClient() {
    this.restClient = new Client(new Context(), Protocol.HTTP);
  }

  public Request prepareRequest(String serverURL, String username, String password, Method method) {
    Request request = new Request();
    request.setResourceRef(serverURL);
    request.setMethod(method);
    // The credentials travel with each request as an HTTP Basic challenge response, not with the
    // client.
    request.setChallengeResponse(new ChallengeResponse(ChallengeScheme.HTTP_BASIC, username, password));
    return request;
  }

  public Response deployData(Request request) {
    return restClient.handle(request);
  }

}
