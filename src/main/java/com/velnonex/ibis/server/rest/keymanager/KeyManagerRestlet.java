/*
 * Serves the Key Manager REST endpoint: PUT uploads a key through KeyManagerDeployHelper, GET
 * returns the key data as XML. A PUT must carry a multipart/form-data body, which is parsed into a
 * dom4j document and passed along with the caller's identifier. Every failure is turned into a
 * JSON error response, so no exception leaves handle.
 */
package com.velnonex.ibis.server.rest.keymanager;

import com.velnonex.ibis.plugins.rest.RESTConnectorHelper;
import com.velnonex.ibis.processUser.ProcessUserContext;
import com.velnonex.ibis.server.compare.CompareHelper;
import com.velnonex.ibis.server.rest.AbstractVelnonexRestlet;
import com.velnonex.ibis.server.rest.RESTEndpointUtility;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import org.dom4j.Document;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Status;

public class KeyManagerRestlet extends AbstractVelnonexRestlet {

    private static final IBISTracer tracer = IBISTracer
            .getTracer(KeyManagerRestlet.class);

    
    @Override
    public void handle(Request request, Response response) {

        tracer.info("handle key manager deploy request");

        // Any method other than PUT or GET receives 405.
        if (request.getMethod().equals(Method.PUT)) {
            updateKeyInfo(request, response);
        } else if (request.getMethod().equals(Method.GET)) {
            getKeysInfo(request, response);
        } else {
            tracer.error("Method not allowed : " + request.getMethod());
            RESTEndpointUtility.applyJsonErrorResponse(response,
                    Status.CLIENT_ERROR_METHOD_NOT_ALLOWED,
                    "PUT is only supported method");
        }
    }

    /**
     * A new helper per request keeps one upload's fields and messages apart from another's. The
     * helper is created before the try block so the catch can read its result message.
     */
    private void updateKeyInfo(Request request, Response response) {
    	KeyManagerDeployHelper keyManagerDeployHelper = new KeyManagerDeployHelper();
        try {
            if (request.isEntityAvailable()) {
                MediaType requestMediaType = request.getEntity().getMediaType();
                // The second argument ignores media type parameters, so a boundary parameter does
                // not stop the match.
                if (requestMediaType != null
                        && requestMediaType.equals(
                                MediaType.MULTIPART_FORM_DATA, true)) {

                    Document document = RESTConnectorHelper
                            .parseMultipartFormDataAsDocument(
                                    request.getEntity(), "UTF-8");
                    // The identifier from the request's authentication becomes the login user,
                    // which the helper uses for owner fallback and when saving the key.
                    String user = request.getChallengeResponse().getIdentifier();
                    keyManagerDeployHelper.deployKey(document, user);
                    RESTEndpointUtility.applyJsonSuccessResponse(response,
                            Status.SUCCESS_OK);
                    tracer.info("Request executed successfully");
                } else {
                    tracer.error("Media type is not supported "
                            + requestMediaType);
                    RESTEndpointUtility.applyJsonErrorResponse(response,
                            Status.CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE,
                            "Media type is not supported");
                }
            } else {
                tracer.error("Key is missing");
                RESTEndpointUtility.applyJsonErrorResponse(response,
                        Status.CLIENT_ERROR_UNPROCESSABLE_ENTITY,
                        "Key is missing");
            }
        } catch (Exception e) {
            tracer.error("Issue in deploying keys: ", e);
            String errorMessage = StringUtil.isSet(e.getMessage()) ? e.getMessage() : "";
            // The error text joins the helper's collected reasons with the exception message, for
            // example "Key is not deployed. Requested module or property is not available. " when
            // the exception has no message.
            RESTEndpointUtility.applyJsonErrorResponse(response,
            		Status.SERVER_ERROR_INTERNAL, keyManagerDeployHelper.getResultMessage() + " " + errorMessage);
        }
    }
    
    private void getKeysInfo(Request request, Response response) {
        try {
            // Only callers for whom isSystemRole returns true receive the data; others receive 401
            // with a plain text explanation sent as XML.
            ProcessUserContext userContext = getProcessEngineUserContext(request);
            String userName = userContext.getUserName();
          //check if user is a velnonex server administration role
            CompareHelper compareServer = new CompareHelper();
            if (compareServer.isSystemRole(userName)) {
                CompareHelper compareHelper = new CompareHelper();
                String keyInfo = compareHelper.getKeyManagerData();
                response.setEntity(keyInfo, MediaType.TEXT_XML);
                response.setStatus(Status.SUCCESS_OK);
            }else{
                response.setEntity(userName + " - do not have access to read key info",
                        MediaType.TEXT_XML);
                response.setStatus(Status.CLIENT_ERROR_UNAUTHORIZED);
            }
        } catch (Exception e) {
            // Any failure while resolving the user or reading the data becomes a 500 JSON error
            // with a fixed message.
            tracer.error("Issue in fetching key data: ", e);
            RESTEndpointUtility.applyJsonErrorResponse(response,
                    Status.SERVER_ERROR_INTERNAL, "Issue in fetching key data");
        }
    }
}
