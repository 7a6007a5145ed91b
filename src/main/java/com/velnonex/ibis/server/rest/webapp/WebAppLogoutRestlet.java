/*
 * Logs a portal user out of web app sessions. handle reads the request body and the "user" header,
 * then looks up a session id with BPCSessionIdRetriever. When a session id is found, it passes all
 * three to WebAppLogoutService. The reply is 200 whether or not a session was found, and 400 if
 * any exception occurs.
 */
package com.velnonex.ibis.server.rest.webapp;

import com.velnonex.ibis.portal.bpc.BPCSessionIdRetriever;
import com.velnonex.ibis.server.rest.AbstractVelnonexRestlet;
import com.velnonex.ibis.server.rest.webapp.service.WebAppLogoutService;
import com.velnonex.ibis.utils.IBISTracer;

import java.util.Optional;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Status;
import org.restlet.ext.wadl.ApplicationInfo;
import org.restlet.ext.wadl.ResourceInfo;
import org.restlet.ext.wadl.WadlDescribable;

public class WebAppLogoutRestlet extends AbstractVelnonexRestlet implements WadlDescribable {

  private static final IBISTracer Tracer = IBISTracer.getTracer(WebAppLogoutRestlet.class);
  /**
   * One service instance serves every request, because a single restlet instance is attached to
   * the route.
   */
  private final WebAppLogoutService webAppLogoutService = new WebAppLogoutService();

  @Override
  public void handle(Request request, Response response) {
    if (Tracer.isDebugEnabled()) {
      Tracer.debug("WebAppLogoutRestlet : handle");
    }

    // The body is read once, before the try block, and is passed on unchanged as the logout input.
    final String inputString = request.getEntityAsText();

    try {
      final String portalUserName = request.getHeaders().getFirstValue("user");
      final Optional<String> sessionId = new BPCSessionIdRetriever(request).getValue();
      // With no session id there is nothing to log out. The request still ends with 200 below.
      if(sessionId.isPresent()) {
        webAppLogoutService.logoutPortalUser(sessionId.get(), inputString, portalUserName);
      }
      response.setStatus(Status.SUCCESS_OK);
    } catch (Exception e) {
      Tracer.error(e);
      response.setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
    }
  }

  @Override
  public ResourceInfo getResourceInfo(ApplicationInfo applicationInfo) {
    ResourceInfo resourceInfo = new ResourceInfo();
    resourceInfo.setIdentifier("WebAppLogout");
    return resourceInfo;
  } 

}
