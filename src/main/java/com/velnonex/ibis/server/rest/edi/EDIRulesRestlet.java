/*
 * Handles the EDI rules collection: GET returns all EDI rule data, POST or PUT deploys an uploaded
 * rule, DELETE removes one, and any other method gets 405. Listing and deletion are limited to
 * users that CompareHelper reports as being in the system role. Deployment hands the multipart
 * body to a fresh EDIHelper and turns its exceptions into JSON error responses. Each request
 * builds new helper objects, so no state is kept between calls.
 */
package com.velnonex.ibis.server.rest.edi;

import com.velnonex.ibis.processUser.ProcessUserContext;
import com.velnonex.ibis.server.compare.CompareHelper;
import com.velnonex.ibis.server.rest.AbstractVelnonexRestlet;
import com.velnonex.ibis.server.rest.RESTEndpointUtility;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import javax.xml.stream.XMLStreamException;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EDIRulesRestlet extends AbstractVelnonexRestlet {
	
	private final Logger logger = LoggerFactory.getLogger(EDIRulesRestlet.class);
	/**
	 * Prefixed to every deployment error text sent to the client, followed by a space and the
	 * exception message.
	 */
	private static final String ERROR_PARSING_MULTIPART_FORM_DATA_CONTENT = "EDI rule file is not deployed. Error parsing multipart/form-data content";

	/**
	 * Serves GET, POST/PUT and DELETE requests for EDIRules 
	 */
	@Override
	public void handle(Request request, Response response) {
		
		Method method = request.getMethod();
		ProcessUserContext userContext = getProcessEngineUserContext(request);

		if (method.equals(Method.GET)) {
			try {
				getAllEDIRules(response, userContext);
			} catch (XMLStreamException e) {
				logger.error("Issue in fetching EDI data: ",e);
				RESTEndpointUtility.applyJsonErrorResponse(response, Status.SERVER_ERROR_INTERNAL, "Issue in fetching EDI data");
			}		
		} else if (method.equals(Method.POST) || method.equals(Method.PUT)) {
			createEDIRule(request, response);
		} else if(method.equals(Method.DELETE)) {
			deleteEdiRule(request, response);
		} else {
			logger.error("Method not allowed: {}", method);
			RESTEndpointUtility.applyJsonErrorResponse(response, Status.CLIENT_ERROR_METHOD_NOT_ALLOWED, "GET, POST and DELETE are only supported methods");
		}
	}
	


	private void deleteEdiRule(Request request, Response response)  {
		String sucessMessage = null;
		// For DELETE, the user name comes from the basic authentication challenge response, not
		// from the process user context that GET uses.
		String userName = request.getChallengeResponse().getIdentifier();
		CompareHelper compareServer = new CompareHelper();
		EDIHelper helper = new EDIHelper();
		String filename = getParameterValue(request, "ruleFileName");
		if(compareServer.isSystemRole(userName)) {
			try {
				// Success yields a JSON body with the helper's confirmation text. A
				// VelnonexException becomes a plain-text 500 carrying its message.
				sucessMessage = helper.deleteEdiRuleFile( userName, filename);
				RESTEndpointUtility.applyJsonSuccessResponse(response, sucessMessage, Status.SUCCESS_OK);
			} catch (VelnonexException e) {
				response.setEntity(e.getMessage(), MediaType.TEXT_PLAIN);
				response.setStatus(Status.SERVER_ERROR_INTERNAL);
			}
		} else {
			response.setEntity(userName + " - do not have access to Delete file ", MediaType.TEXT_XML);
			response.setStatus(Status.CLIENT_ERROR_UNAUTHORIZED);
		}
	}


	//Writes the EDI rule information for users with system role
	private void getAllEDIRules(Response response, ProcessUserContext userContext) throws XMLStreamException {
	
		String userName = userContext.getUserName();
		CompareHelper compareServer = new CompareHelper();
		// The role check runs before any EDI data is read, so unauthorized users trigger no data
		// access.
		if(compareServer.isSystemRole(userName)) {
			CompareHelper compareHelper = new CompareHelper();
			String ediInfo = compareHelper.getEDIData();
			response.setEntity(ediInfo, MediaType.TEXT_XML);
			response.setStatus(Status.SUCCESS_OK);
		} else {
			response.setEntity(userName + " - do not have access to read EDI info", MediaType.TEXT_XML);
			response.setStatus(Status.CLIENT_ERROR_UNAUTHORIZED);
		}
	}
	
	
	/**
	 * Creates EDI Rule file
	 * @param request to get the params from html form submission
	 * @param response object for sending error or success messages from application logic
	 */
	private void createEDIRule(Request request, Response response) {
		try {			
			// Without an entity the request is rejected with 422 before any parsing.
			if(request.isEntityAvailable()) {
				Representation representation = request.getEntity();
				createEDIRule(request, response, representation);
			} else {
				logger.error("Issue in deploying EDI files: No data available ");
				RESTEndpointUtility.applyJsonErrorResponse(response, Status.CLIENT_ERROR_UNPROCESSABLE_ENTITY, "EDI file is missing");
			}
		} catch (VelnonexException e) {
			// Exceptions whose message contains the empty-content text are answered with 422. All
			// others are logged and answered with 500, with the message part left empty when it is
			// unset.
			if (e.getMessage().contains(EDIHelper.CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE)) {
				RESTEndpointUtility.applyJsonErrorResponse(response, Status.CLIENT_ERROR_UNPROCESSABLE_ENTITY, EDIRulesRestlet.ERROR_PARSING_MULTIPART_FORM_DATA_CONTENT + " " + e.getMessage());
			} else {
				logger.error("Issue in deploying EDI Rules: ", e);
				String errorMessage = StringUtil.isSet(e.getMessage()) ? e.getMessage() : "";
				RESTEndpointUtility.applyJsonErrorResponse(response, Status.SERVER_ERROR_INTERNAL, ERROR_PARSING_MULTIPART_FORM_DATA_CONTENT + " " + errorMessage);
			}
		} catch (Exception e) {
			logger.error("Issue in deploying EDI Rules: ", e);
			String errorMessage = StringUtil.isSet(e.getMessage()) ? e.getMessage() : "";
			RESTEndpointUtility.applyJsonErrorResponse(response, Status.SERVER_ERROR_INTERNAL, ERROR_PARSING_MULTIPART_FORM_DATA_CONTENT + " " + errorMessage);
		}
	}


	//Creates the EDI Rule with help of EDIHelper class
	private void createEDIRule(Request request, Response response, Representation representation) throws VelnonexException {
		MediaType requestMediaType = representation.getMediaType();
		// The comparison ignores media type parameters, so multipart/form-data with any boundary
		// parameter is accepted. A missing or different type gets 415.
		if (requestMediaType != null && requestMediaType.equals(MediaType.MULTIPART_FORM_DATA, true)) {
			EDIHelper helper = new EDIHelper();
			// Deployment runs under the client user's name. The message the helper returns is not
			// used; the client gets a generic JSON success.
			helper.deployEDIFile(representation, request.getClientInfo().getUser().getName());
			RESTEndpointUtility.applyJsonSuccessResponse(response, Status.SUCCESS_OK);
			logger.info("Request executed successfully");
		} else {
			logger.error("Media type is not supported {}", requestMediaType);
			RESTEndpointUtility.applyJsonErrorResponse(response, Status.CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE, "Media type is not supported");
		}
	}

	

}
