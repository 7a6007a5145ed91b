/*
 * Answers GET queries asking whether a process user holds a role, and returns the bridge's Result
 * encoded by encodeJaxb with status 200. The query must carry type=processUser plus both userid
 * and rolename. Any other type, or a missing id or role, gets 501, OPTIONS gets 404, and other
 * methods set no status here. Any Throwable is logged and passed to handleException.
 */
package com.velnonex.ibis.server.rest.user;

import com.velnonex.ibis.external.booleanResult.Result;
import com.velnonex.ibis.server.rest.AbstractVelnonexRestlet;
import com.velnonex.ibis.server.rest.ModelBridge;
import com.velnonex.ibis.utils.IBISTracer;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Method;
import org.restlet.data.Parameter;
import org.restlet.data.Status;

public class BooleanQueryResultRestlet extends AbstractVelnonexRestlet {
  private static final IBISTracer Tracer = IBISTracer.getTracer(BooleanQueryResultRestlet.class);

  /**
   * Query parameter names, and the one type value this restlet accepts.
   */
  public static final String PROCESS_USER = "processUser";
  public static final String USER_TYPE = "type";
  public static final String USER_ID = "userid";
  public static final String ROLE_NAME = "rolename";

  /** Bridge to the server's model */
  private ModelBridge modelBridge = new ModelBridge();

  @Override
  public void handle(Request request, Response response) {
    Tracer.debug("handle()");
    try {
      Method method = request.getMethod();
      if (Method.OPTIONS.equals(method)) {
        response.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
        return;
      }
      if (Method.GET.equals(method)) {
        Parameter userTypeParam = request.getResourceRef().getQueryAsForm().getFirst(USER_TYPE);
        // A missing type stays null and falls to the 501 branch below.
        String userType = userTypeParam != null ? userTypeParam.getValue() : null;
        
        Parameter tenantParam = request.getResourceRef().getQueryAsForm().getFirst("client");
        // The tenant is optional; when client is absent, null is passed on to the bridge.
        String tenantVal = tenantParam != null ? tenantParam.getValue() : null;
        
        if (PROCESS_USER.equals(userType)) {
          Parameter idParam = request.getResourceRef().getQueryAsForm().getFirst(USER_ID);
          Parameter roleParam = request.getResourceRef().getQueryAsForm().getFirst(ROLE_NAME);
          if (idParam != null && roleParam != null) {
            String idVal = idParam.getValue();
            String roleVal = roleParam.getValue();
            Result isInRole = modelBridge.isUserInRole(tenantVal, idVal, roleVal);
            // Encoding runs before the status is set, so a failing encode goes to handleException
            // without a 200.
            encodeJaxb(response, isInRole);
            response.setStatus(Status.SUCCESS_OK);
          } else {
            response.setStatus(Status.SERVER_ERROR_NOT_IMPLEMENTED);
            return;
          }
        } else {
          response.setStatus(Status.SERVER_ERROR_NOT_IMPLEMENTED);
          return;
        }
      }
    } catch (Throwable e) {
      Tracer.error(e);
      handleException(e, response);
    }
  }
}
