/*
 * Serves the base readiness path: GET returns the node's readiness as JSON with 200 when ready and
 * 503 otherwise, HEAD returns just that status code with no body, POST gets a 400 and every other
 * method a 404. Status and message come from the injected ReadinessDataHelper. Error bodies are
 * small JSON objects built by applyJsonErrorResponse, and a VelnonexException raised while
 * building the GET body becomes a 500 through handleException. SetReadinessRestlet calls
 * handleGETRequest, handleBadRequest and handleUnsupportedHTTPMethod on its own instance of this
 * class.
 */
package com.velnonex.ibis.server.rest.readiness;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.velnonex.ibis.server.rest.AbstractVelnonexRestlet;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Status;

public class ReadinessRestlet extends AbstractVelnonexRestlet {
    private static final IBISTracer TRACER = IBISTracer.getTracer(ReadinessRestlet.class);
    private final ReadinessDataHelper readinessData;

    public ReadinessRestlet(ReadinessDataHelper readinessData) {
        this.readinessData = readinessData;
    }

    @Override
    public void handle(Request request, Response response) {
        TRACER.debug("Request to /ready endpoint received");
        try {
            Method method = request.getMethod();
            if (Method.GET.equals(method)) {
                handleGETRequest(response);
            } else if (Method.POST.equals(method)) {
                // State changes go through the /{status} sub-path, so a POST here only gets the
                // on/off hint with a 400.
                handleBadRequest(response);
            } else if (Method.HEAD.equals(method))
                handleHEADRequest(response);
            else
                handleUnsupportedHTTPMethod(response,false);
        } catch (VelnonexException e) {
            TRACER.error(e);
            handleException(e, response);
        }
    }
    void handleBadRequest(Response response) {
        Status status = Status.CLIENT_ERROR_BAD_REQUEST;
        String message = "Invalid input. Please provide on/off to " +
                "change the node ready status.";
        applyJsonErrorResponse(response, status, message);
    }
    void handleGETRequest(Response response) throws VelnonexException {
        ReadinessDataPOJO readinessDataPOJO = readinessData.createDataContainer();
        response.setEntity(convertToJSON(readinessDataPOJO), MediaType.APPLICATION_JSON);
        // The HTTP code follows the status field just serialized into the body, so body and code
        // always agree.
        if (readinessDataPOJO.getStatus().equals("READY")) {
            response.setStatus(Status.SUCCESS_OK);
        } else {
            response.setStatus(Status.SERVER_ERROR_SERVICE_UNAVAILABLE);
        }
    }

    public String convertToJSON(Object objectToConvert) throws VelnonexException {
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            // Field visibility ANY makes Jackson serialize the POJO's fields directly, private
            // ones included, without needing getters.
            objectMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
            return objectMapper.writeValueAsString(objectToConvert);
        } catch (JsonProcessingException e) {
            throw new VelnonexException("Error", e);
        }
    }

    @Override
    protected void handleException(Throwable e, Response response) {
        Status status = Status.SERVER_ERROR_INTERNAL;
        String message = e.getMessage();
        applyJsonErrorResponse(response, status, message);
    }
    void handleUnsupportedHTTPMethod(Response response,boolean isPost) {
        Status status = Status.CLIENT_ERROR_NOT_FOUND;
        String message;
        // isPost is true only when called from SetReadinessRestlet, whose sub-path accepts POST
        // alone.
        if (isPost) {
            message = "To change node ready status, POST operation is needed.";
        } else {
            message = "To get node ready status, GET operation is needed.";
        }
        applyJsonErrorResponse(response, status, message);

    }
    private void applyJsonErrorResponse(Response response, Status status, String message) {
        // For a bad request this yields {"errorCode":400,"errorString":"Invalid input. Please
        // provide on/off to change the node ready status."}.
        String errorMessage = String.format(
                "{\"errorCode\":%d,\"errorString\":\"%s\"}", status.getCode(), message);
        response.setEntity(errorMessage, MediaType.APPLICATION_JSON);
        response.setStatus(status);
    }
    private void handleHEADRequest(Response response) {
        // Uses getReadyStatus so HEAD makes the same 200/503 decision as GET without building or
        // sending a body.
        String readyStatus = readinessData.getReadyStatus();
        Status responseStatus = "READY".equalsIgnoreCase(readyStatus) ? Status.SUCCESS_OK : Status.SERVER_ERROR_SERVICE_UNAVAILABLE;
        response.setStatus(responseStatus);
    }

}
