/*
 * Provides a REST endpoint for libraries that branches on the HTTP method. POST and PUT deploy a
 * multipart upload through a new LibraryDeployHelper for each request. GET returns library details
 * to system-role users, and DELETE removes a library named by the libraryFileName route attribute
 * and the libraryType parameter. Any other method gets a 405 response. Failures become JSON error
 * responses; for unexpected deploy errors, the helper's result message is put in front of the
 * exception text.
 */
package com.velnonex.ibis.server.rest.library;

import com.velnonex.ibis.plugins.rest.RESTConnectorHelper;
import com.velnonex.ibis.processUser.ProcessUserContext;
import com.velnonex.ibis.server.comm.ibissoap.IbisResourceRequest;
import com.velnonex.ibis.server.comm.ibissoap.librarymanager.LibraryManagerRequestHandler;
import com.velnonex.ibis.server.compare.CompareHelper;
import com.velnonex.ibis.server.libraries.Libraries;
import com.velnonex.ibis.server.libraries.LibraryType;
import com.velnonex.ibis.server.rest.AbstractVelnonexRestlet;
import com.velnonex.ibis.server.rest.RESTEndpointUtility;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import org.dom4j.Document;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Status;

public class LibraryRestlet extends AbstractVelnonexRestlet {
	
	private static final IBISTracer tracer = IBISTracer.getTracer(LibraryRestlet.class);

	/**
	 * Entry point
	 * 
	 */
	@Override
	public void handle(Request request, Response response) {
		tracer.info("handle library deploy request");
		// POST and PUT are handled the same way, and both deploy.
		if (request.getMethod().equals(Method.POST) || request.getMethod().equals(Method.PUT)) {
			// The helper is created outside the try block so the catch blocks can read its result
			// message after a failure.
			LibraryDeployHelper libraryDeployHelper = new LibraryDeployHelper();
			try {
				handleLibraryDeployment(request, response, libraryDeployHelper);
			} catch (VelnonexException iex) {
				handleLibraryDeploymentExceptions(response, iex);
			} catch (Exception e) {
				tracer.error("Issue in deploying library: ", e);
				// An exception without a message adds an empty string, so the response text is
				// only the helper's result message followed by a space.
				String errorMessage = StringUtil.isSet(e.getMessage()) ? e.getMessage() : "";
				RESTEndpointUtility.applyJsonErrorResponse(response, Status.SERVER_ERROR_INTERNAL,
						libraryDeployHelper.getResultMessage() + " " + errorMessage);
			}
		} else if (request.getMethod().equals(Method.GET)) {
			getLibraryInfo(request, response);
		} else if (request.getMethod().equals(Method.DELETE)) {
			try {
				handleLibraryDeletion(request, response);
			}catch(Exception e) {
				tracer.error("Issue in Deleting library: " ,e);
				RESTEndpointUtility.applyJsonErrorResponse(response, Status.SERVER_ERROR_INTERNAL,
						" Issue in Deletinf Library");
			}						
		} else {
			tracer.error("Method not allowed : " + request.getMethod());
			RESTEndpointUtility.applyJsonErrorResponse(response, Status.CLIENT_ERROR_METHOD_NOT_ALLOWED,
					request.getMethod() + " method not supported.");
		}
	}

	private void handleLibraryDeploymentExceptions(Response response, VelnonexException iex) {
		// The error key is compared case-insensitively. An existing driver or plugin gets a fixed
		// message, and every other error passes on the exception's short message.
		if (iex.getErrorKey().equalsIgnoreCase("UploadDriverExists")) {
			tracer.error("Uploaded Driver/Plugin already exists");
			RESTEndpointUtility.applyJsonErrorResponse(response, Status.SERVER_ERROR_INTERNAL,
					"Uploaded Driver/Plugin already exists");

		} else {
			tracer.error("Issue Occurred during uploading library : ", iex);
			RESTEndpointUtility.applyJsonErrorResponse(response, Status.SERVER_ERROR_INTERNAL,
					"Issue Occurred during uploading library : " + iex.getShortMessage());
		}
	}

	private void getLibraryInfo(Request request, Response response) {
		try {
			ProcessUserContext context = getProcessEngineUserContext(request);
			String userName = context.getUserName();
			CompareHelper comapreServer = new CompareHelper();
			// Only users that CompareHelper treats as having a system role receive the library
			// details. Everyone else gets a 401 response with a plain text note under the XML
			// media type.
			if (comapreServer.isSystemRole(userName)) {
				String jarInfo = comapreServer.getLibrariesDetailsFromResponse();
				response.setEntity(jarInfo, MediaType.TEXT_XML);
				response.setStatus(Status.SUCCESS_OK);
			} else {
				response.setEntity(userName + " - do not have access to read Library info", MediaType.TEXT_XML);
				response.setStatus(Status.CLIENT_ERROR_UNAUTHORIZED);
			}
		} catch (Exception e) {
			tracer.error("Issue in fetching library data: ", e);
			RESTEndpointUtility.applyJsonErrorResponse(response, Status.SERVER_ERROR_INTERNAL, "Issue in fetching library data");
		}
	}

	/**
	 * A request with no entity writes nothing to the response. Only multipart form data is
	 * accepted, and the comparison ignores media type parameters such as the boundary. The parsed
	 * form fields become the elements that deployLibrary reads, and the uploading user is the
	 * identifier from the challenge response.
	 */
	private void handleLibraryDeployment(Request request, Response response, LibraryDeployHelper libraryDeployHelper)
			throws VelnonexException {
		if (request.isEntityAvailable()) {
			MediaType requestMediaType = request.getEntity().getMediaType();
			if (requestMediaType != null && requestMediaType.equals(MediaType.MULTIPART_FORM_DATA, true)) {
				Document document = RESTConnectorHelper.parseMultipartFormDataAsDocument(request.getEntity(), "UTF-8");
				String user = request.getChallengeResponse().getIdentifier();
				libraryDeployHelper.deployLibrary(document, user);
				RESTEndpointUtility.applyJsonSuccessResponse(response, libraryDeployHelper.getResultMessage(),
						Status.SUCCESS_OK);
				tracer.info("Request executed successfully");
			} else {
				tracer.error("Media type is not supported " + requestMediaType);
				RESTEndpointUtility.applyJsonErrorResponse(response, Status.SERVER_ERROR_INTERNAL,
						"Media type is not supported");
			}
		}
	}
	
	private void handleLibraryDeletion(Request request, Response response) {
		LibraryManagerRequestHandler libraryManagerRequestHandler = new LibraryManagerRequestHandler();
		String user = request.getChallengeResponse().getIdentifier();
		// The library name comes from the route attribute, while the type comes from a request
		// parameter.
		String libraryName = (String) request.getAttributes().get("libraryFileName");
		String objectType = "@@@delete";
		// The type is resolved before the name is checked. A bad type sets a 500 status here, but
		// the branch below then replaces it with a 404 "Library type is missing" response.
		LibraryType libraryType = setLibraryType(libraryName,request,response);
		if (libraryName != null && !libraryName.isEmpty()) {
			try {
				if(libraryType != null) {
					IbisResourceRequest ibisRequest = new IbisResourceRequest(null, user, libraryType.getIbisResourceName(),
						libraryName.concat(objectType));
				Libraries library = libraryManagerRequestHandler.createLibraryImpl(ibisRequest);
					// Existence is checked before deleting, so a missing library gets a 404
					// response and no audit entry.
					if(library.libraryExists(libraryName, libraryType)) {
						libraryManagerRequestHandler.deleteResource(ibisRequest);
						// The audit entry is written only after deleteResource returns without an
						// exception.
						RESTEndpointUtility.doAuditLogging(getAuditLogIdentifier(libraryType), libraryName, true, "", user);
						RESTEndpointUtility.applyJsonSuccessResponse(response, "Deleted the library file successfully.", Status.SUCCESS_OK);
					}else{
						tracer.error(" Library does not exists ");
						RESTEndpointUtility.applyJsonErrorResponse(response, Status.CLIENT_ERROR_NOT_FOUND, 
								"Library file does not exists");
					}			
			} else {
				tracer.error(" Library type is missing ");
				RESTEndpointUtility.applyJsonErrorResponse(response, Status.CLIENT_ERROR_NOT_FOUND,
						" Library type is missing");
			}			
		} catch(VelnonexException e) {
			tracer.error(" Error in Deleting Library ");
			RESTEndpointUtility.applyJsonErrorResponse(response, Status.SERVER_ERROR_INTERNAL,
					"Error in Deleting Library");							
		}				
		}else {
			tracer.error("Library Name not found");
			// A missing or empty name gets a 500 response, not the 404 used for a missing file.
			RESTEndpointUtility.applyJsonErrorResponse(response, Status.SERVER_ERROR_INTERNAL,
					"Library name not found ");			
		}		
	}
	
	/**
	 * Every type except DRIVER, including PLUGIN and null, maps to the plugin delete identifier.
	 */
	private String getAuditLogIdentifier(LibraryType libraryType) {
		if(LibraryType.DRIVER.equals(libraryType)) {
			return "AuditLogDeleteDriverLibrary";
		}
		return "AuditLogDeletePluginLibrary";
	}

	/**
	 * Maps the libraryType parameter case-insensitively to DRIVER or PLUGIN. Anything else,
	 * including a missing parameter, returns null and sets a 500 status that the caller may later
	 * overwrite.
	 */
	private LibraryType setLibraryType(String libraryName,Request request,Response response) {
		String libraryType = getParameterValue(request, "libraryType");
		LibraryType fileType = null;
		if (libraryType != null) {
			if (libraryType.equalsIgnoreCase("Driver")) {
				fileType = LibraryType.DRIVER;
			} else if (libraryType.equalsIgnoreCase("Plugin")) {
				fileType = LibraryType.PLUGIN;
			}
		}
		if (fileType == null) {
			tracer.error("Wrong library type");
			response.setStatus(Status.SERVER_ERROR_INTERNAL, "Wrong Library Type for " + libraryName);
		}
		return fileType;
	}
}
