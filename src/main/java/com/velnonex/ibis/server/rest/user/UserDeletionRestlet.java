package com.velnonex.ibis.server.rest.user;

import com.velnonex.ibis.processUser.ProcessUserContext;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.rest.AbstractVelnonexRestlet;
import com.velnonex.ibis.server.workflow.UserDeleter;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Status;

public class UserDeletionRestlet extends AbstractVelnonexRestlet {
  private static final IBISTracer Tracer = IBISTracer.getTracer(UserDeletionRestlet.class);
  
  private static final String USER_DELETION_FAILED = "User deletion failed";
  private static final String USER_DELETION_SUCCESS = "User deletion successful";
  
  private static final String USER_REFERENCES = "userReferences";
  private static final String USER_REPO_REFERENCES = "userRepoReferences";
  
  private static final String DEFAULT_DELETE_USER_REFERENCES = "false";
  private static final String DEFAULT_DELETE_REPO_REFERENCES = "false";
  
  private final IBISUserEngine userEngine;
  private final UserDeleter userDeleter;
  private final IBISController ibisController;

  /**
   * Only these query keys are accepted, and any other key makes the request a 400. "userType" is
   * accepted but never read here.
   */
  private final Set<String> userDeletionRequestKeys = 
      new HashSet<String>(Arrays.asList(USER_REFERENCES, USER_REPO_REFERENCES,"userType"));
  
  
  /**
   * Constructor for the UserDeletionRestlet
   * 
   * @param userEngine - user engine
   * @param userDeleter - cleans up user references and repository data
   * @param ibisController - controller used to delete the user
   */
  public UserDeletionRestlet(IBISUserEngine userEngine, UserDeleter userDeleter,
      IBISController ibisController) {
    this.userEngine = userEngine;
    this.userDeleter = userDeleter;
    this.ibisController = ibisController;

  }

  @Override
  public void handle(Request request, Response response) {
    Tracer.debug("handle()");
    Method method = request.getMethod();
    if (Method.DELETE.equals(method)) {
      try {
        deleteUserAndUpdateAllReferences(request, response);
      }catch (Exception ex) {
        Tracer.error(ex.getMessage());
        response.setStatus(Status.SERVER_ERROR_INTERNAL, USER_DELETION_FAILED);
      }

    } else {
      // Any method other than DELETE gets 405 with a JSON body.
      Tracer.error("Method not allowed: " + method);
      showJsonErrorResponse(response, Status.CLIENT_ERROR_METHOD_NOT_ALLOWED,
          Status.CLIENT_ERROR_METHOD_NOT_ALLOWED.getDescription());
    }

  }

  /**
   * Validates the query parameters and deletes the user or updates its references.
   * 
   * @param request - request
   * @param response - response
   * @throws VelnonexException - if the deletion fails
   */
  private void deleteUserAndUpdateAllReferences(Request request, Response response)
      throws VelnonexException {
    
    // The requesting user comes from the process engine context. The user to delete comes from the
    // "username" path attribute.
    ProcessUserContext processUserContext = getProcessEngineUserContext(request);
    String user = processUserContext.getUserName();
    String userNameToDelete = (String) request.getAttributes().get("username");
    Map<String, String> queryData = getQueryData(request);
    boolean isInputRequestKeyValid = true;

    // An empty query skips the key check, and both flags fall back to the "false" defaults.
    if (!queryData.isEmpty()) {
      if (!userDeletionRequestKeys.containsAll(queryData.keySet()))
        isInputRequestKeyValid = false;

      if (!isInputRequestKeyValid) {
        showJsonErrorResponse(response, Status.CLIENT_ERROR_BAD_REQUEST,
            Status.CLIENT_ERROR_BAD_REQUEST.getDescription());
        return;
      }
    }

    String userReference = getUserReference(queryData);
    String userRepoReference = getRepoReference(queryData);

    // Each flag must be "true" or "false" in any case. Anything else gives 404 before any deletion
    // runs.
    if (userReference.equalsIgnoreCase("true") || userReference.equalsIgnoreCase("false")) {
      if (userRepoReference.equalsIgnoreCase("true") || userRepoReference.equalsIgnoreCase("false")) {
        if (StringUtil.isSet(userNameToDelete)) {
          // Repository cleanup is requested only when userReferences is true as well. With
          // userReferences=false and userRepoReferences=true, repoReference is false.
          deleteUserOrUpdateReferences(response, user, userNameToDelete,Boolean.parseBoolean(userReference),
                  Boolean.parseBoolean(userReference.equalsIgnoreCase("true") ? userRepoReference : "false"));
        } else {
          // A missing or unset username gives 500, not 400.
          showJsonErrorResponse(response, Status.SERVER_ERROR_INTERNAL,
              USER_DELETION_FAILED);
        }

      } else {
        showJsonErrorResponse(response, Status.CLIENT_ERROR_NOT_FOUND,
            Status.CLIENT_ERROR_NOT_FOUND.getDescription());
      }
    } else {
      showJsonErrorResponse(response, Status.CLIENT_ERROR_NOT_FOUND,
          Status.CLIENT_ERROR_NOT_FOUND.getDescription());
    }

  }

  /**
   * Get the query parameters of the request
   * 
   * @param request - request
   * @return Map of key-value pairs from query submitted with the request
   */
  private Map<String, String> getQueryData(Request request) {
    // A missing resource reference yields an empty map, which the caller treats as no query at
    // all.
    return request.getResourceRef() == null ? Map.of() : request.getResourceRef().getQueryAsForm().getValuesMap();
  }

  /**
   * Deletes the user or only its references, and optionally cleans up the user's repository data.
   * 
   * @param response - response
   * @param user - the user starting the request for deleting other users
   * @param userNameToDelete - the user to be deleted
   * @param userReference - removal of references in processes and models that involve the user.
   * @param repoReference - clean up of the user's data in the repository.
   * @throws VelnonexException - if the deletion fails
   */
  private void deleteUserOrUpdateReferences(Response response, String user, String userNameToDelete,
      boolean userReference,boolean repoReference) throws VelnonexException {

    if (userReference) { 
      // If the name is no longer a known user, only its references are cleaned up. An existing
      // user is deleted through the controller together with its references.
      if (!userEngine.isUser(userNameToDelete)) {
        deleteReferences(user, userNameToDelete);
      } else {
        deleteUserAndReference(user, userNameToDelete, userReference);
      }
    } else {
      // Without userReferences the user is always deleted through the controller, with an object
      // type ending in "false".
      deleteUserAndReference(user, userNameToDelete, userReference);
    }

    // Repository cleanup runs after the user or reference step. An exception here skips the
    // success response.
    if (repoReference) {
      userDeleter.userdataCleanUpInRepositoryForGDPR(userNameToDelete);
    }

    // The status already on the response is reused, because nothing in this path sets one earlier.
    showSuccessResponse(response, USER_DELETION_SUCCESS, response.getStatus());

  }
  
  /**
   * Value of the user references query parameter. 
   * If absent takes false as default value.
   * 
   * @param queryData - request parameters
   * @return userReference - value as string
   */
  private String getUserReference(Map<String, String> queryData) {
    return queryData.getOrDefault(USER_REFERENCES, DEFAULT_DELETE_USER_REFERENCES);
  }
  
  /**
   * Value of the repository references query parameter. 
   * If absent takes false as default value.
   * 
   * @param queryData - request parameters
   * @return userRepoReference - value as string
   */
  private String getRepoReference(Map<String, String> queryData) {
    return queryData.getOrDefault(USER_REPO_REFERENCES, DEFAULT_DELETE_REPO_REFERENCES);
  }

  /**
   * Cleans up the references of the user to be deleted.
   * 
   * @param user - the user starting the request for deleting other users
   * @param userNameToDelete - the user to be deleted
   */
  private void deleteReferences(String user, String userNameToDelete) {
    Tracer.debugf("Request to delete user references of user {} by user {} ", userNameToDelete, user);
    userDeleter.userDataCleanUpForGDPR(userNameToDelete);

  }
  
  /**
   * Deletes the user through the controller. 
   * The object type tells whether the user references are to be deleted as well.
   * 
   * @param user - the user starting the request for deleting other users
   * @param userNameToDelete - the user to be deleted
   * @param userReferences - removal of references in processes and models that involve the user.
   * @throws VelnonexException - if the deletion fails
   */
  private void deleteUserAndReference(String user, String userNameToDelete, boolean userReferences)
      throws VelnonexException {
    Tracer.debugf("Request to delete user {} by user {}  ", userNameToDelete, user);
    Tracer.debug("Delete the User References: " + userReferences);
    // For example, true gives "usershallDeleteUserReferencestrue".
    String objectType = String.format("usershallDeleteUserReferences%s", userReferences);
    ibisController.deleteObject(null, user, userNameToDelete, objectType);

  }
  
  /**
   * Show success response to user when it is deleted or references updated
   * 
   * @param response - response
   * @param message - message
   * @param status - status of request
   */
  private void showSuccessResponse(Response response, String message, Status status) {
    // The message is inserted unescaped, so it must not contain quotes or backslashes if the body
    // is to stay valid JSON.
    String successMessage = String.format("{\"message\":\"%s\"}", message);
    response.setEntity(successMessage, MediaType.APPLICATION_JSON);
    response.setStatus(status);

  }

  /**
   * @param response
   *          the response to manipulate
   * @param status
   *          the error status
   * @param message
   *          the error message
   */
  private void showJsonErrorResponse(Response response, Status status, String message) {
    // A trailing period is added when missing, so "x" becomes "x.". errorType is the numeric code
    // without quotes, for example {"errorType":400,...}.
    String msg = message.endsWith(".") ? message : message + ".";
    response.setStatus(status);
    String errorMessage = String.format("{\"errorType\":%s,\"message\":\"%s\"}", status.getCode(), msg);
    response.setEntity(errorMessage, MediaType.APPLICATION_JSON);
  }

}
