/*
 * Serves GET and DELETE on the diagram routes and answers any other method with a 405 JSON error.
 * GET is allowed only for users the compare helper reports as having the system role; it returns
 * one diagram's data, its module data or a filtered list of workflow information as XML, chosen by
 * the "workflowname" attribute and the path. DELETE resolves the diagram name from the "id" path
 * attribute or the "diagramName" query parameter and hands the work to the deletion helper, whose
 * result message becomes the JSON success body. Exceptions thrown while handling either method
 * become 500 JSON errors.
 */
package com.velnonex.ibis.server.rest.diagram;

import com.velnonex.ibis.processUser.ProcessUserContext;
import com.velnonex.ibis.server.compare.CompareDiagramHelper;
import com.velnonex.ibis.server.compare.CompareHelper;
import com.velnonex.ibis.server.rest.AbstractVelnonexRestlet;
import com.velnonex.ibis.server.rest.RESTEndpointUtility;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Optional;

import javax.xml.stream.XMLStreamException;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Form;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Parameter;
import org.restlet.data.Status;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles REST requests for reading and deleting diagrams.
 */
public class DiagramRestlet extends AbstractVelnonexRestlet {
  private static final Logger LOGGER = LoggerFactory.getLogger(DiagramRestlet.class);
  /**
   * One helper instance serves every DELETE request of this restlet, and the message read after a
   * deletion comes from that same instance.
   */
  private final DiagramDeletionHelper deletionHelper;

  /**
   * Constructor
   */
  DiagramRestlet() {
    // Uses a new helper; the other constructor lets a different helper be supplied.
    this(new DiagramDeletionHelper());
  }

  /**
   * Creates the restlet with the given deletion helper
   *
   * @param deletionHelper
   */
  DiagramRestlet(DiagramDeletionHelper deletionHelper) {
    this.deletionHelper = deletionHelper;
  }

  @Override
  public void handle(Request request, Response response) {
    ProcessUserContext userContext = getProcessEngineUserContext(request);
    // Query parameters are flattened into a map, and a repeated name keeps its last value because
    // put overwrites, e.g. "?type=a&type=b" leaves type=b.
    HashMap<String, String> queryData = new HashMap<>();
    Form form = request.getResourceRef().getQueryAsForm();
    for (Parameter parameter : form) {
      queryData.put(parameter.getName(), parameter.getValue());
    }

    if (request.getMethod().equals(Method.GET)) {
      // Allow for the same method and endpoint but different actions
      handleGetRequest(request, response, userContext, queryData);
    } else if (request.getMethod().equals(Method.DELETE)) {
      // DELETE reads its inputs from the request itself, not from queryData.
      handleDeleteRequest(request, response);
    } else {
      // E.g. POST gets status 405 with the body {"errorCode":405,"errorString":"POST method not
      // supported."}; no second period is added because the message already ends with one.
      LOGGER.error("Method not allowed : {}", request.getMethod());
      RESTEndpointUtility.applyJsonErrorResponse(response,
          Status.CLIENT_ERROR_METHOD_NOT_ALLOWED,
          String.valueOf(request.getMethod()) + " method not supported.");
    }
  }

  /**
   * Handle DELETE request
   *
   * @param request
   * @param response
   */
  private void handleDeleteRequest(Request request, Response response) {
    // Both catch branches answer with status 500: the project's exception type reports its short
    // message, any other exception its getMessage.
    try {
      validateAndDeleteDiagramOrDiagramVersion(request, response, deletionHelper);
    } catch (VelnonexException e) {
      LOGGER.error("Issue in deleting diagram: {}", e.getShortMessage());
      RESTEndpointUtility.applyJsonErrorResponse(response, Status.SERVER_ERROR_INTERNAL, e.getShortMessage());
    } catch (Exception e) {
      LOGGER.error("Issue in deleting diagram: ", e);
      RESTEndpointUtility.applyJsonErrorResponse(response, Status.SERVER_ERROR_INTERNAL, e.getMessage());
    }
  }

  /**
   * Handle GET request
   *
   * @param request
   * @param response
   * @param userContext
   * @param queryData
   */
  private void handleGetRequest(Request request, Response response, ProcessUserContext userContext,
      HashMap<String, String> queryData) {
    try {
      String userName = userContext.getUserName();
      CompareHelper compareServer = new CompareHelper();
      // Users for which isSystemRole is false get 401 and a message naming them.
      if (compareServer.isSystemRole(userName)) {
        // The route attribute is URL-decoded as UTF-8, so "my%20flow" becomes "my flow".
        Optional<String> workflowName = Optional.ofNullable(request.getAttributes().get("workflowname"))
            .map(Object::toString)
            .map(name -> URLDecoder.decode(name, StandardCharsets.UTF_8));
        if (workflowName.isPresent()) {
          String path = request.getResourceRef().getPath();
          // "/diagrams/diagram/" is tested first, so a path containing both segments is served as
          // diagram data; a path with neither gets 400.
          if (path.contains("/diagrams/diagram/")) {
            getWorkflowData(response, workflowName.get());
          } else if (path.contains("/diagrams/module/")) {
            getWorkflowModulesData(response, workflowName.get());
          } else {
            response.setEntity("Invalid path in the request: " + path, MediaType.TEXT_XML);
            response.setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
          }
        } else {
          // Without a workflow name the request lists workflow information filtered by the query
          // parameters.
          getWorkflowInformation(response, queryData, userName);
        }
      } else {
        response.setEntity(userName + " - do not have access to read workflow info", MediaType.TEXT_XML);
        response.setStatus(Status.CLIENT_ERROR_UNAUTHORIZED);
      }
    } catch (Exception e) {
      // Failures are logged at error level and answered with an internal server error.
      LOGGER.error("Issue in fetching workflow data: ", e);
      // The client gets only a fixed message; the cause is written only to the log.
      RESTEndpointUtility.applyJsonErrorResponse(response, Status.SERVER_ERROR_INTERNAL,
          "Issue in fetching workflow data.");
    }
  }

  /**
   * Get module information for the workflow using workflowName
   *
   * @param response
   * @param workflowName
   */
  private void getWorkflowModulesData(Response response, String workflowName) {
    CompareDiagramHelper compareHelper = new CompareDiagramHelper();
    String moduleData = compareHelper.getModuleData(workflowName);
    response.setEntity(moduleData, MediaType.TEXT_XML);
    response.setStatus(Status.SUCCESS_OK);
  }

  /**
   * Get workflow information
   *
   * @param response
   * @param workflowName
   */
  private void getWorkflowData(Response response, String workflowName) {
    CompareDiagramHelper compareHelper = new CompareDiagramHelper();
    String diagramInfo = compareHelper.getWorkflowData(workflowName);
    response.setEntity(diagramInfo, MediaType.TEXT_XML);
    response.setStatus(Status.SUCCESS_OK);
  }

  /**
   * Get workflow information
   *
   * @param response
   * @param queryData
   * @param userName
   * @throws XMLStreamException
   */
  private void getWorkflowInformation(Response response, HashMap<String, String> queryData,
      String userName) throws XMLStreamException {
    CompareDiagramHelper compareHelper = new CompareDiagramHelper();
    // A "userscope" query parameter, when present, replaces the caller's name as the user whose
    // workflows are listed; missing type, group, name or version filters are passed on as null,
    // and the last argument is always empty.
    String user = queryData.get("userscope") != null ? queryData.get("userscope") : userName;
    String diagramInfo = compareHelper.getWorkflowInformation(user,
        queryData.get("type"),
        queryData.get("group"),
        queryData.get("name"),
        queryData.get("version"),
        "");
    response.setEntity(diagramInfo, MediaType.TEXT_XML);
    response.setStatus(Status.SUCCESS_OK);
  }

  /**
   * Validates the query parameter and path variable of the request and initiates
   * deletion accordingly
   *
   * @param request
   * @param response
   * @param deletionHelper
   * @throws VelnonexException
   */
  private void validateAndDeleteDiagramOrDiagramVersion(Request request, Response response,
      DiagramDeletionHelper deletionHelper) throws VelnonexException {
    LOGGER.debug("Validating and deleting diagram or diagram version");
    // The "id" attribute is URL-decoded like the GET workflow name, while the "version" attribute
    // is used as given.
    Optional<String> diagramName = Optional.ofNullable(request.getAttributes().get("id"))
        .map(Object::toString)
        .map(name -> URLDecoder.decode(name, StandardCharsets.UTF_8));
    Optional<String> diagramVersion = Optional.ofNullable(request.getAttributes().get("version")).map(Object::toString);
    // A null parameter value counts as absent.
    Optional<String> queryParamDiagramName = Optional.ofNullable(getParameterValue(request, "diagramName"));
    // Order of checks: a path name together with a query name gives a 500 error; a query name
    // alone deletes the whole diagram even if a version attribute is present; a path name with a
    // version deletes that version; a path name alone deletes the whole diagram. With no name at
    // all, no branch runs and this method sets no response.
    if (diagramName.isPresent() && queryParamDiagramName.isPresent()) {
      RESTEndpointUtility.applyJsonErrorResponse(response, Status.SERVER_ERROR_INTERNAL,
          "Cannot use both path variable and query parameter for diagramName.");
    } else if (queryParamDiagramName.isPresent()) {
      deleteDiagramByName(request, response, queryParamDiagramName.get(), deletionHelper);
    } else if (diagramName.isPresent() && diagramVersion.isPresent()) {
      deleteDiagramByNameAndVersion(request, response, diagramName.get(),
          diagramVersion.get(), deletionHelper);
    } else if (diagramName.isPresent()) {
      deleteDiagramByName(request, response, diagramName.get(), deletionHelper);
    }
  }

  /**
   * Initiate delete diagram by diagram name
   *
   * @param request
   * @param response
   * @param diagramName
   * @param deletionHelper
   * @throws VelnonexException
   */
  private void deleteDiagramByName(Request request, Response response, String diagramName,
      DiagramDeletionHelper deletionHelper) throws VelnonexException {
    // The acting user comes from the identifier of the request's challenge response, not from the
    // user context used by GET.
    String user = request.getChallengeResponse().getIdentifier();
    // A name that isSet rejects is answered with a 500 JSON error.
    if (StringUtil.isSet(diagramName)) {
      LOGGER.debug("Request to delete diagram {} from user {} ", diagramName, user);
      deletionHelper.deleteDiagram(diagramName, user);
      // E.g. deleting "flow1" gives the body {"responsedata":"Deleted the diagram: flow1"}; a
      // failed deletion instead throws back to handleDeleteRequest.
      RESTEndpointUtility.applyJsonSuccessResponse(response, deletionHelper.getResultMessage(), Status.SUCCESS_OK);
      LOGGER.info("Delete diagram request executed successfully");
    } else {
      RESTEndpointUtility.applyJsonErrorResponse(response, Status.SERVER_ERROR_INTERNAL, "Diagram name is missing.");
    }
  }

  /**
   * Initiate delete diagram version by diagram name and version
   *
   * @param request
   * @param response
   * @param diagramName
   * @param diagramVersion
   * @param deletionHelper
   * @throws VelnonexException
   */
  private void deleteDiagramByNameAndVersion(Request request, Response response, String diagramName,
      String diagramVersion, DiagramDeletionHelper deletionHelper) throws VelnonexException {
    String user = request.getChallengeResponse().getIdentifier();
    if (StringUtil.isSet(diagramName) && StringUtil.isSet(diagramVersion)) {
      LOGGER.debug("Request to delete diagram's {} version {} from user {} ", diagramName, diagramVersion, user);
      deletionHelper.deleteDiagramVersion(diagramName, diagramVersion, user);
      // E.g. version 2 of "flow1" gives {"responsedata":"Deleted the diagram's flow1 version 2"}.
      RESTEndpointUtility.applyJsonSuccessResponse(response, deletionHelper.getResultMessage(), Status.SUCCESS_OK);
      LOGGER.info("Delete diagram version request executed successfully");
    } else {
      RESTEndpointUtility.applyJsonErrorResponse(response, Status.SERVER_ERROR_INTERNAL,
          "Diagram name or version is missing.");
    }
  }

}
