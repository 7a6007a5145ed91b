package com.velnonex.ibis.server.rest.user;

import com.velnonex.ibis.external.user.User;
import com.velnonex.ibis.external.user.UserList;
import com.velnonex.ibis.server.rest.AbstractVelnonexRestlet;
import com.velnonex.ibis.server.rest.ModelBridge;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Method;
import org.restlet.data.Parameter;
import org.restlet.data.Status;

public class UserRestlet extends AbstractVelnonexRestlet {
  private static final IBISTracer Tracer = IBISTracer.getTracer(UserRestlet.class);

  public static final String PROCESS_ENGINE_USER = "processEngineUser";
  public static final String PROCESS_USER = "processUser";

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
        String tenantVal = getParameterValue(request, "client");
        String userType = getParameterValue(request, "type");
        // A missing getDetail parses as false, so only the short form is returned.
        boolean showFullDetails = Boolean.parseBoolean(getParameterValue(request, "getDetail"));
        UserList users = new UserList();
        // The userid parameter is read once and shared by the untyped and processUser branches.
        Parameter idParam = request.getResourceRef().getQueryAsForm().getFirst("userid");
        // With no type, all users of the tenant are returned, optionally narrowed to a single id.
        if (userType == null) {
          // get all users
          users = modelBridge.getAllUsers(tenantVal, showFullDetails);
          if (idParam != null) {
            // if userId is specified filter explicitly
            users = filterUserByID(users, idParam.getValue());
          }
          encodeJaxb(response, users);
        } else if (PROCESS_ENGINE_USER.equals(userType)) {
          // get all process engine users
          users = modelBridge.getProcessEngineUsers(showFullDetails);
          encodeJaxb(response, users);
        } else if (PROCESS_USER.equals(userType)) {
          Parameter roleParam = request.getResourceRef().getQueryAsForm().getFirst("rolename");
          // Giving both userid and rolename is answered with 501 and no entity.
          if (idParam != null && roleParam != null) {
            response.setStatus(Status.SERVER_ERROR_NOT_IMPLEMENTED);
            return;
          } else if (idParam != null) {
            String idVal = idParam.getValue();
            User theUser = modelBridge.getProcessUserById(tenantVal, idVal);
            users = new UserList();
            // The single looked-up user is wrapped in a fresh list and added as returned.
            users.getUser().add(theUser);
          } else if (roleParam != null) {
            String roleVal = roleParam.getValue();
            users = modelBridge.getUsersForRole(tenantVal, roleVal);
          } else {
            // get all process users
            users = modelBridge.getProcessUsers(tenantVal);
          }
          encodeJaxb(response, users);
        } else {
          // An unknown type gets 501 with no entity.
          response.setStatus(Status.SERVER_ERROR_NOT_IMPLEMENTED);
          return;
        }
        // This is reached only after an entity was encoded, because the 501 branches return
        // earlier.
        response.setStatus(Status.SUCCESS_OK);
      }
    } catch (Throwable e) {
      Tracer.error(e);
      handleException(e, response);
    }
  }

  /**
   * filter the user list to contain only the elements whose ID equals the
   * provided string, ignoring case
   * 
   * @param users
   *          list of users to filter
   * @param id
   *          id to filter the users for
   * @return a list of the matching elements, empty if none matches or the id is not set.
   */
  private UserList filterUserByID(UserList users, String id) {
    UserList result = new UserList();
    // An unset id yields an empty list, not the full one. Matching ignores case.
    if (StringUtil.isSet(id)) {
      for (User user : users.getUser()) {
        if (id.equalsIgnoreCase(user.getId())) {
          result.getUser().add(user);
        }
      }
    }
    return result;
  }

}
