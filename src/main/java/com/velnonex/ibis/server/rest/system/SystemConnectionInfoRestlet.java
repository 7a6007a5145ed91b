/*
 * Serves the system connections currently used by the workflow engine as JSON, and only to callers
 * whose user name passes the system-role check. handle routes GET requests through the role check
 * to handleGETRequest; OPTIONS and every other method get a 404 JSON error. The GET path reads the
 * connection details from the engine held by IBISController, wraps them under one key and
 * serializes them with Jackson. Any exception on the GET path is caught in handle and passed to
 * handleException, which writes a 500 through the same JSON error format.
 */
package com.velnonex.ibis.server.rest.system;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.velnonex.ibis.processUser.ProcessUserContext;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.compare.CompareHelper;
import com.velnonex.ibis.server.rest.AbstractVelnonexRestlet;
import com.velnonex.ibis.server.rest.health.HealthRestlet;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngine;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.collections4.map.HashedMap;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Status;

public class SystemConnectionInfoRestlet extends AbstractVelnonexRestlet {

	private static final IBISTracer Tracer = IBISTracer
			.getTracer(HealthRestlet.class);

	@Override
	public void handle(Request request, Response response) {
		Method method = request.getMethod();
		// The user context is read before the method check, so it is fetched for OPTIONS and
		// unsupported methods too, even though only the GET branch uses it.
		ProcessUserContext userContext = getProcessEngineUserContext(request);
		if (Method.GET.equals(method)) {
			try {
				String userName = userContext.getUserName();
				CompareHelper compareServer = new CompareHelper();
				// A new CompareHelper is built per request. Callers without the system role get a
				// 401 with a text body, and no connection details are loaded.
				if(compareServer.isSystemRole(userName)) {
					handleGETRequest(response);
				}
				else {
				response.setEntity(userName + " - do not have access to view system connection details", MediaType.APPLICATION_JSON);
				response.setStatus(Status.CLIENT_ERROR_UNAUTHORIZED);
				}
			} catch (Exception e) {
				Tracer.debug("Issue in fetching system connection details: ", e);
				handleException(e, response);
			}
		} else if (Method.OPTIONS.equals(method)) {
			handleOPTIONSRequest(response);
		} else {
			handleUnsupportedHTTPMethod(response);
		}
	}

	private void handleOPTIONSRequest(Response response) {
		// we only support GET for the the time being.
		Status errorStatus = Status.CLIENT_ERROR_NOT_FOUND;
		String message = errorStatus.getDescription();
		applyJsonErrorResponse(response, errorStatus, message);
	}

	private void handleGETRequest(Response response) throws VelnonexException{
		 
		IBISWorkflowEngine wfEngine = IBISController.getInstance().getWorkflowEngine();
		// This is an unchecked cast. If the engine returns a map of another runtime type, the
		// ClassCastException falls into the catch in handle and becomes a 500.
		HashMap<String, HashMap<String, ArrayList<HashMap<String,String>>>> currentUsedSystemConnectionDetails = (HashMap<String, HashMap<String, ArrayList<HashMap<String,String>>>>) wfEngine.getSystemConnections().getCurrentUsedSystemConnectionInfoDetails(wfEngine);
		HashedMap<String, HashMap<String, HashMap<String, ArrayList<HashMap<String,String>>>>> externalSystemConnections = new HashedMap();
		// The single key wraps the result, so the body has the shape {"systemConnections": {...}}
		// around the nested name, list and string maps.
		externalSystemConnections.put("systemConnections", currentUsedSystemConnectionDetails);
		
		 response.setEntity(convertToJSON(externalSystemConnections),
	                MediaType.APPLICATION_JSON);
	            response.setStatus(Status.SUCCESS_OK);
		
	}
	 public String convertToJSON(Object objectToConvert) throws VelnonexException {

	        try {

	            ObjectMapper objectMapper = new ObjectMapper();
	            // A new mapper is built on each call. Visibility ANY lets Jackson write fields
	            // whatever their access modifier. Write errors become VelnonexException, which
	            // handle turns into a 500.
	            objectMapper.setVisibility(PropertyAccessor.FIELD,
	                    JsonAutoDetect.Visibility.ANY);
	            return objectMapper
	                    .writeValueAsString(objectToConvert);
	        } catch (JsonProcessingException e) {
	            throw new VelnonexException("Error", e);
	        }
	    }
	 @Override
	    protected void handleException(Throwable e, Response response) {
	        // Every exception is reported as 500. The exception message is used when present, and
	        // the status description is used otherwise, so applyJsonErrorResponse never gets a
	        // null message.
	        Status status = Status.SERVER_ERROR_INTERNAL;
	        String message = e.getMessage();
	        if (message == null) {
	            message = status.getDescription();
	        }
	        applyJsonErrorResponse(response, status, message);
	    }
	 private void handleUnsupportedHTTPMethod(Response response) {

	        // Answers 404 and not 405, the same as the OPTIONS branch.
	        Status status = Status.CLIENT_ERROR_NOT_FOUND;
	        String message = status.getDescription();
	        applyJsonErrorResponse(response, status, message);

	    }

	    /**
	     * The message must be non-null, because replace is called on it directly. A period is
	     * appended unless one is already there. For example, a 500 with message Bad "id" produces
	     * {"errorCode":500,"errorString":"Bad \"id\"."}.
	     */
	    private void applyJsonErrorResponse(Response response, Status status,
	            String message) {

	        // escape the message so it cannot break out of the JSON string
	        String escapedMessage = message.replace("\\", "\\\\").replace("\"", "\\\"");
	        String errorMessage = String.format(
	                "{\"errorCode\":%d,\"errorString\":\"%s\"}", status.getCode(),
	                (escapedMessage.endsWith(".") ? escapedMessage : escapedMessage + "."));
	        
	        response.setEntity(errorMessage, MediaType.APPLICATION_JSON);
	        response.setStatus(status);
	    }
}
