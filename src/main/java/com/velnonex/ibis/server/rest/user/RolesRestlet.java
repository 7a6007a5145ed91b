/*
 * Returns the portal roles of one user for a GET, JAXB-encoded with status 200, and answers
 * OPTIONS with 404; other methods get no status here.
 */
package com.velnonex.ibis.server.rest.user;

import com.velnonex.ibis.external.user.RoleList;
import com.velnonex.ibis.server.rest.AbstractVelnonexRestlet;
import com.velnonex.ibis.server.rest.ModelBridge;
import com.velnonex.ibis.utils.IBISTracer;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Method;
import org.restlet.data.Status;

public class RolesRestlet extends AbstractVelnonexRestlet {
  private static final IBISTracer Tracer = IBISTracer.getTracer(UserRestlet.class);

  /** Bridge to the server's model */
  private final ModelBridge modelBridge = new ModelBridge();

  @Override
  public void handle(Request request, Response response) {
    Tracer.debug("handle()");
    try {
      Method method = request.getMethod();
      if (Method.OPTIONS.equals(method)) {
        response.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
      } else if (Method.GET.equals(method)) {
        // The tenant comes from the client query parameter and may be null.
        String tenantVal = getParameterValue(request, "client");
        String userVal = getParameterValue(request, "userid");
        String userFragment = (String) request.getAttributes().get("user");
        // The user path attribute wins over the userid query parameter; for example, path user u1
        // with ?userid=u2 looks up u1. If both are absent, null is passed to getPortalRoles.
        String theUser = userFragment != null ? userFragment : userVal;
        RoleList roles = modelBridge.getPortalRoles(tenantVal, theUser);
        encodeJaxb(response, roles);
        response.setStatus(Status.SUCCESS_OK);
      }
    } catch (Throwable e) {
      Tracer.error(e);
      handleException(e, response);
    }
  }

}
