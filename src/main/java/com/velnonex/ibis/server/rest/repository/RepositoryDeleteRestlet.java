/*
 * Serves HTTP DELETE requests that remove a repository file or directory. handle reads the
 * repositoryFilePath parameter and the user name from the challenge response and hands both to a
 * fresh RepositoryDeleteHelper. The helper's result message goes back as a JSON success response.
 * Any exception goes to handleRepositoryException, which picks an error message from the exception
 * type. A missing path, access denial and every other error are reported with status 500, while
 * methods other than DELETE get 405.
 */
package com.velnonex.ibis.server.rest.repository;

import com.velnonex.ibis.server.rest.AbstractVelnonexRestlet;
import com.velnonex.ibis.server.rest.RESTEndpointUtility;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.Collections;
import java.util.List;

import javax.jcr.AccessDeniedException;
import javax.jcr.PathNotFoundException;
import javax.jcr.query.InvalidQueryException;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Method;
import org.restlet.data.Status;

/**
 * This repository restlet should be used to delete object(s) under specified repository path and file name inside repository.
 */
public class RepositoryDeleteRestlet extends AbstractVelnonexRestlet {

    private static final IBISTracer tracer = IBISTracer.getTracer(RepositoryDeleteRestlet.class);

    /**
     * Used to build the 405 message, where the list prints as [DELETE].
     */
    private static final List<String> methods = Collections.singletonList(Method.DELETE.getName());

    @Override
    public void handle(Request request, Response response) {
        tracer.info("Handle repository deletion request");
        if (request.getMethod().equals(Method.DELETE)) {
            // A new helper per request, since it keeps the user, client UID and result message in
            // fields.
            RepositoryDeleteHelper deletionHelper = new RepositoryDeleteHelper();
            try {
                // Checking path sent by client is null or empty. If so, respond with an error
                String repositoryPath = getParameterValue(request, "repositoryFilePath");
                // The identifier is the user name from the HTTP Basic challenge response sent with
                // the request.
                String user = request.getChallengeResponse().getIdentifier();
                if (repositoryPath != null && !repositoryPath.isEmpty()) {
                    deletionHelper.deleteRepository(repositoryPath, user);
                    // Logged after deleteRepository has returned, so it appears only when the
                    // deletion did not throw.
                    tracer.debugf("Request to delete repository artifact under path {} from user {} ", repositoryPath, user);
                    RESTEndpointUtility.applyJsonSuccessResponse(response, deletionHelper.getResultMessage(), Status.SUCCESS_OK);
                    tracer.info("Delete repository artifact request executed successfully");
                }else {
                    // A null or empty path is answered with 500, not a client error status.
                    RESTEndpointUtility.applyJsonErrorResponse(response, Status.SERVER_ERROR_INTERNAL,
                            "Repository Path not found");
                }
            } catch (Exception e) {
                // Every exception, checked or unchecked, from reading the parameter onward is
                // turned into a JSON error here.
                handleRepositoryException(response, e);
            }
        }else {
            tracer.error("Method not allowed : " + request.getMethod());
            RESTEndpointUtility.applyJsonErrorResponse(response, Status.CLIENT_ERROR_METHOD_NOT_ALLOWED,
                    "Request method should be one of " + methods);
        }
    }

    private void handleRepositoryException(Response response, Exception e) {
        tracer.error("Issue in deleting repository: " , e);
        // Access denial is recognised in two forms: the JCR AccessDeniedException, and an
        // VelnonexException whose error key matches "RepositoryAccessDenied" ignoring case. The
        // helper passes VelnonexException through unwrapped.
        if (e instanceof AccessDeniedException || (e instanceof VelnonexException && ((VelnonexException)e)
                .getErrorKey().equalsIgnoreCase("RepositoryAccessDenied"))) {
            RESTEndpointUtility.applyJsonErrorResponse(response, Status.SERVER_ERROR_INTERNAL,
                    "Repository Access Denied");
        }else if (e instanceof PathNotFoundException) {
            RESTEndpointUtility.applyJsonErrorResponse(response, Status.SERVER_ERROR_INTERNAL,
                    "Given path is not valid or doesn't exist");
        }else if (e instanceof InvalidQueryException) {
            RESTEndpointUtility.applyJsonErrorResponse(response, Status.SERVER_ERROR_INTERNAL,
                    "Invalid Repository Path found");
        }
        else {
            // Any other exception is reported with its own message, for example the helper's
            // wrapper text "Error in deleting repository file".
            RESTEndpointUtility.applyJsonErrorResponse(response, Status.SERVER_ERROR_INTERNAL, e.getMessage());
        }
    }
}
