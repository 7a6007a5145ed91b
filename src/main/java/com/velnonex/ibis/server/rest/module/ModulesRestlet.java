/*
 * Answers GET and DELETE requests for modules. GET returns module information as XML to users with
 * a system role. DELETE removes a whole module, or one version of it, through a
 * ModuleDeletionHelper. handle collects the query string into a map and dispatches on the HTTP
 * method. For deletes, the module name comes either from the id path attribute or from the
 * moduleName query parameter, and supplying both is an error. Failures are answered as JSON
 * through RESTEndpointUtility.
 */
package com.velnonex.ibis.server.rest.module;

import com.velnonex.ibis.processUser.ProcessUserContext;
import com.velnonex.ibis.server.compare.CompareHelper;
import com.velnonex.ibis.server.compare.ModuleCompareHelper;
import com.velnonex.ibis.server.rest.AbstractVelnonexRestlet;
import com.velnonex.ibis.server.rest.RESTEndpointUtility;
import com.velnonex.ibis.utils.VelnonexException;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Optional;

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
 * This will be used for getting module related information.
 *
 * 
 */
public class ModulesRestlet extends AbstractVelnonexRestlet {

	private static final Logger LOGGER = LoggerFactory.getLogger(ModulesRestlet.class);

	/**
	 * Kept for the restlet's lifetime. After each delete call, its result message supplies the
	 * success text.
	 */
	private final ModuleDeletionHelper deletionHelper;

	ModulesRestlet() {
		this(new ModuleDeletionHelper());
	}

	/**
	 * Lets a caller supply its own deletion helper; the no-argument constructor creates a fresh
	 * one.
	 */
	ModulesRestlet(ModuleDeletionHelper deletionHelper) {
		this.deletionHelper = deletionHelper;
	}

	/**
	 * Handles HTTP requests for modules
	 *
	 * @param request Request
	 * @param response Response
	 */
	@Override
	public void handle(Request request, Response response) {

		// The user context is fetched for every request before dispatch, although only the GET
		// path uses it.
		ProcessUserContext processUserContext = getProcessEngineUserContext(request);

		HashMap<String, String> allParams = new HashMap<>();
		Form queryAsForm = request.getResourceRef().getQueryAsForm();
		// If a query name repeats, the last value wins, because each put replaces the earlier
		// entry.
		for (Parameter parameter : queryAsForm) {
			allParams.put(parameter.getName(), parameter.getValue());
		}

		if (request.getMethod().equals(Method.GET)) {
			getModuleInfo(response, processUserContext, allParams);
		} else if (request.getMethod().equals(Method.DELETE)) {
			handleDeleteRequest(request, response);
		} else {
			LOGGER.error("Method not allowed : {}", request.getMethod());
			RESTEndpointUtility.applyJsonErrorResponse(response, Status.CLIENT_ERROR_METHOD_NOT_ALLOWED,
					String.valueOf(request.getMethod()) + " method not supported.");
		}
	}

	/**
	 * Deletion of module
	 * 
	 * @param request Request
	 * @param response Response
	 */
	private void handleDeleteRequest(Request request, Response response) {

		try {
			// VelnonexException reports its short message; any other exception reports getMessage().
			// Both are answered with 500.
			validateAndDeleteModuleOrModuleVersion(request, response, deletionHelper);
		} catch (VelnonexException velnonexException) {
			LOGGER.error("Exception in deleting module: {}", velnonexException.getShortMessage());
			RESTEndpointUtility.applyJsonErrorResponse(response, Status.SERVER_ERROR_INTERNAL, velnonexException.getShortMessage());
		} catch (Exception e) {
			LOGGER.error("Exception in deleting module: ", e);
			RESTEndpointUtility.applyJsonErrorResponse(response, Status.SERVER_ERROR_INTERNAL, e.getMessage());
		}

	}

	/**
	 * This method will return module related information
	 *
	 * @param response Response
	 * @param processUserContext ProcessUserContext
	 * @param allParams HashMap<String,String>
	 */
	private void getModuleInfo(Response response, ProcessUserContext processUserContext, HashMap<String, String> allParams) {
		try {
			String userName = processUserContext.getUserName();
			CompareHelper compareServer = new CompareHelper();
			if (compareServer.isSystemRole(userName)) {
				ModuleCompareHelper compareHelper = new ModuleCompareHelper();

				// The userscope parameter, when present, replaces the caller as the user whose
				// modules are described. The group, type, name and version parameters are passed
				// on and may be null.
				String user = allParams.get("userscope") != null ? allParams.get("userscope") : userName;
				String xmlModuleData = compareHelper.getModuleInformation(user, allParams.get("group"), allParams.get("type"),
						allParams.get("name"), allParams.get("version"), "");

				response.setEntity(xmlModuleData, MediaType.TEXT_XML);
				response.setStatus(Status.SUCCESS_OK);
			} else {
				// Users without a system role get 401 with a plain message labelled text/xml.
				response.setEntity(userName + " - does not have access to read module info", MediaType.TEXT_XML);
				response.setStatus(Status.CLIENT_ERROR_UNAUTHORIZED);
			}

		} catch (Exception exception) {
			// Failures are logged as errors and answered with a JSON 500.
			LOGGER.error("Issue in fetching module data: ", exception);
			RESTEndpointUtility.applyJsonErrorResponse(response, Status.SERVER_ERROR_INTERNAL, "Issue in fetching module data.");

		}
	}

	/**
	 * This method will be called for deleting the module and versions of the module.
	 *
	 * @param request Request
	 * @param response Response
	 * @param deletionHelper ModuleDeletionHelper
	 * @throws VelnonexException VelnonexException
	 */
	private void validateAndDeleteModuleOrModuleVersion(Request request, Response response, ModuleDeletionHelper deletionHelper)
			throws VelnonexException {

		LOGGER.debug("Validating and deleting module or module version");

		// Only the id is URL-decoded, so My%20Module becomes My Module. The version attribute is
		// used as received.
		Optional<String> moduleName = Optional.ofNullable(request.getAttributes().get("id"))
				.map(Object::toString)
				.map(name -> URLDecoder.decode(name, StandardCharsets.UTF_8));
		Optional<String> moduleVersion = Optional.ofNullable(request.getAttributes().get("version"))
				.map(Object::toString);
		Optional<String> queryParamModuleName = Optional.ofNullable(getParameterValue(request, "moduleName"));

		// Precedence: giving both names is an error, and a query name alone deletes the whole
		// module. A path id deletes one version when a version attribute is present, and otherwise
		// the whole module. With neither name, nothing is written to the response.
		if (moduleName.isPresent() && queryParamModuleName.isPresent()) {
			RESTEndpointUtility.applyJsonErrorResponse(response, Status.SERVER_ERROR_INTERNAL, "Cannot use both path variable and query parameter for moduleName.");
		} else if (queryParamModuleName.isPresent()) {
			deleteModuleByName(request, response, queryParamModuleName.get(), deletionHelper);
		} else if (moduleName.isPresent() && moduleVersion.isPresent()) {
			deleteModuleByNameAndVersion(request, response, moduleName.get(), moduleVersion.get(), deletionHelper);
		} else if (moduleName.isPresent()) {
			deleteModuleByName(request, response, moduleName.get(), deletionHelper);
		}
	}

	/**
	 * Deletion of module By name
	 *
	 * @param request Request
	 * @param response Response
	 * @param moduleName String
	 * @param deletionHelper ModuleDeletionHelper
	 * @throws VelnonexException VelnonexException
	 */
	private void deleteModuleByName(Request request, Response response, String moduleName, ModuleDeletionHelper deletionHelper)
			throws VelnonexException {
		// The acting user is the identifier from the request's challenge response, that is, the
		// HTTP Basic user name checked by the authenticator.
		String user = request.getChallengeResponse().getIdentifier();
		// An empty name, such as one from moduleName= in the query, is answered with 500 and never
		// reaches the helper.
		if (moduleName != null && !moduleName.isEmpty()) {
			LOGGER.debug("Request to delete module {} from user {} ", moduleName, user);
			deletionHelper.deleteModule(moduleName, user);
			// A VelnonexException thrown by the helper skips this line and is answered with 500 by
			// handleDeleteRequest.
			RESTEndpointUtility.applyJsonSuccessResponse(response, deletionHelper.getResultMessage(), Status.SUCCESS_OK);
			LOGGER.info("Delete module request executed successfully");
		} else {
			RESTEndpointUtility.applyJsonErrorResponse(response, Status.SERVER_ERROR_INTERNAL, "Module name is missing.");
		}
	}

	/**
	 * Deletion of module by name and version
	 *
	 * @param request Request
	 * @param response Response
	 * @param moduleName String
	 * @param moduleVersion String
	 * @param deletionHelper ModuleDeletionHelper
	 * @throws VelnonexException VelnonexException
	 */
	private void deleteModuleByNameAndVersion(Request request, Response response, String moduleName, String moduleVersion,
			ModuleDeletionHelper deletionHelper) throws VelnonexException {
		String user = request.getChallengeResponse().getIdentifier();

		if (moduleName != null && !moduleName.isEmpty()) {
			LOGGER.debug("Request to delete version {} of the module {} from user {} ", moduleVersion, moduleName, user);
			// On success, the helper's result message names both the version and the module, and
			// it becomes the JSON success text.
			deletionHelper.deleteModuleVersion(moduleName, moduleVersion, user);
			RESTEndpointUtility.applyJsonSuccessResponse(response, deletionHelper.getResultMessage(), Status.SUCCESS_OK);
			LOGGER.info("Delete module version request executed successfully");
		} else {
			RESTEndpointUtility.applyJsonErrorResponse(response, Status.SERVER_ERROR_INTERNAL, "Module name is missing..");
		}
	}

}
