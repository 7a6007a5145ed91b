/*
 * Serves a GET with the remote groups of the calling user as text/xml, taking the user name from
 * the process-engine user context of the request.
 */
package com.velnonex.ibis.server.rest.user;

import com.velnonex.ibis.processUser.ProcessUserContext;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.rest.AbstractVelnonexRestlet;
import com.velnonex.ibis.utils.IBISTracer;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Status;

public class UserDetailRestlet extends AbstractVelnonexRestlet {
  
  private static final IBISTracer TRACER = IBISTracer.getTracer(UserDetailRestlet.class);

  @Override
  public void handle(Request request, Response response) {
    Method method = request.getMethod();
    // The context is read before the method check, so it is obtained for every method, not only
    // GET.
    ProcessUserContext userContext = getProcessEngineUserContext(request);

    if (method.equals(Method.GET)) {
      try {
        String userName = userContext.getUserName();
        String userGroups = IBISController.getInstance().getWorkflowEngine().getHelper2().getRemoteUserGroupsRequest(userName);
        response.setEntity(userGroups, MediaType.TEXT_XML); 
        response.setStatus(Status.SUCCESS_OK);
      } catch (Exception e) {
        TRACER.debug("Issue in fetching user detail data: ", e);
        // On any failure the body is an empty text/xml entity with status 500, and the cause is
        // logged only at debug level.
        response.setEntity("", MediaType.TEXT_XML);
        response.setStatus(Status.SERVER_ERROR_INTERNAL);
      }
    }
  }

}
