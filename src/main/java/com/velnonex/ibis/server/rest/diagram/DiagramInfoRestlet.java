/*
 * Serves workflow information and diagram deletion over REST. GET lets system-role users query
 * workflow information filtered by type, group, name and version, and answers in XML. DELETE
 * removes the diagram named by the diagramName parameter through DiagramDeletionHelper and answers
 * in JSON. Any other method gets a 405 JSON error, and failures in either branch are logged at
 * error level and returned as JSON 500 responses.
 */
package com.velnonex.ibis.server.rest.diagram;

import com.velnonex.ibis.processUser.ProcessUserContext;
import com.velnonex.ibis.server.compare.CompareDiagramHelper;
import com.velnonex.ibis.server.compare.CompareHelper;
import com.velnonex.ibis.server.rest.AbstractVelnonexRestlet;
import com.velnonex.ibis.server.rest.RESTEndpointUtility;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Form;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Parameter;
import org.restlet.data.Status;

public class DiagramInfoRestlet extends AbstractVelnonexRestlet {

    private static final IBISTracer TRACER = IBISTracer.getTracer(DiagramInfoRestlet.class);
    /**
     * Listed in the 405 message as the accepted methods.
     */
    private static final List<String> methods = Collections.singletonList(Method.DELETE.getName());

    @Override
    public void handle(final Request request, final Response response) {
        Method method = request.getMethod();
        ProcessUserContext userContext = getProcessEngineUserContext(request);
        // Create a map (parameter name, parameter value)
        HashMap<String, String> queryData = new HashMap<String, String>();
        // Retrieve the parameters
        Form form = request.getResourceRef().getQueryAsForm();
        for (Parameter parameter : form) {
            // A repeated query parameter keeps only its last value, since later puts overwrite
            // earlier ones.
            queryData.put(parameter.getName(), parameter.getValue());
        }
        if (method.equals(Method.GET)) {
            try {
                // check if user has permission to read the diagram information
                String userName = userContext.getUserName();
                CompareHelper compareServer = new CompareHelper();
                if (compareServer.isSystemRole(userName)) {
                    CompareDiagramHelper compareHelper = new CompareDiagramHelper();
                    // A userscope parameter overrides the caller: if admin asks with
                    // userscope=ops, information for ops is returned; without it the caller's own
                    // name is used. A missing type, group, name or version is passed on as null.
                    String user = queryData.get("userscope") != null ? queryData.get("userscope")
                            : userName;
                    String diagramInfo = compareHelper.getWorkflowInformation(user,
                        queryData.get("type"), queryData.get("group"), queryData.get("name"),
                        queryData.get("version"), "");
                    response.setEntity(diagramInfo, MediaType.TEXT_XML);
                    response.setStatus(Status.SUCCESS_OK);
                } else {
                    response.setEntity(userName + " - do not have access to read workflow info",
                        MediaType.TEXT_XML);
                    response.setStatus(Status.CLIENT_ERROR_UNAUTHORIZED);
                }
            } catch (Exception ex) {
                TRACER.error("Issue in fetching workflow data: ", ex);
                RESTEndpointUtility.applyJsonErrorResponse(response,
                    Status.SERVER_ERROR_INTERNAL, "Issue in fetching workflow data.");
            }
        } else if (request.getMethod().equals(Method.DELETE)) {
            DiagramDeletionHelper deletionHelper = new DiagramDeletionHelper();
            try {
                String diagramName = getParameterValue(request, "diagramName");
                // The deleting user is taken from the challenge response identifier, not from the
                // process-engine user context that the GET branch uses.
                String user = request.getChallengeResponse().getIdentifier();
                // A null or empty name is answered with an error before the deletion helper is
                // ever called.
                if (diagramName != null && !diagramName.isEmpty()) {
                    TRACER.debugf("Request to delete diagram {} from user {} ", diagramName, user);
                    deletionHelper.deleteDiagram(diagramName, user);
                    // The success body carries the helper's result message once deleteDiagram has
                    // returned.
                    RESTEndpointUtility.applyJsonSuccessResponse(response,
                        deletionHelper.getResultMessage(), Status.SUCCESS_OK);
                    TRACER.info("Delete diagram request executed successfully");
                } else {
                    RESTEndpointUtility.applyJsonErrorResponse(response,
                        Status.SERVER_ERROR_INTERNAL, "Diagram name is missing.");
                }
            } catch (VelnonexException e) {
                TRACER.error("Issue in deleting diagram: " + e.getShortMessage());
                RESTEndpointUtility.applyJsonErrorResponse(response,
                    Status.SERVER_ERROR_INTERNAL, e.getShortMessage());
            } catch (Exception e) {
                TRACER.error("Issue in deleting diagram: ", e);
                RESTEndpointUtility.applyJsonErrorResponse(response,
                    Status.SERVER_ERROR_INTERNAL, e.getMessage());
            }
        } else {
            TRACER.error("Method not allowed : " + request.getMethod());
            RESTEndpointUtility.applyJsonErrorResponse(response,
                Status.CLIENT_ERROR_METHOD_NOT_ALLOWED, "Request method should be one of "
                        + methods);
        }
    }
}
