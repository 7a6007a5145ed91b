/*
 * Serves the server configuration over REST: PUT or POST deploy an uploaded configuration, GET
 * returns the current one, and any other method gets 405. Deployment uses a new
 * ServerConfDeployHelper per request and picks its XML or JSON path by the request media type. The
 * helper's result message becomes the JSON body, both on success and when deployment throws. GET
 * is limited to users who pass CompareHelper's system-role check. It returns either the serialized
 * property set or a JSON object under the ServerConfiguration key, with secret-bearing properties
 * left out at every level.
 */
package com.velnonex.ibis.server.rest.serverconfig;

import com.velnonex.ibis.processUser.ProcessUserContext;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.compare.CompareHelper;
import com.velnonex.ibis.server.rest.AbstractVelnonexRestlet;
import com.velnonex.ibis.server.rest.RESTEndpointUtility;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.ServerConfigurationUtil;
import com.velnonex.ibis.utils.property.type.AbstractEncryptedStringProperty;
import com.velnonex.ibis.utils.property.type.BPCAPIKeyProperty;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.SSLStoreProperty;
import com.velnonex.ibis.utils.property.type.SelectPropertyModel;
import com.velnonex.ibis.utils.property.type.StringListProperty;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Form;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Status;

public class ServerConfDeployRestlet extends AbstractVelnonexRestlet {

	/**
	 * Tracer
	 */
	private static final IBISTracer tracer = IBISTracer.getTracer(ServerConfDeployRestlet.class);
	/**
	 * REST API key constant
	 */
	public static final String VALUE = "value";
	public static final String TYPE = "type";
	public static final String NAME = "name";
	/**
	 * Top-level key of the JSON GET response, and the same key the JSON deploy path reads.
	 */
	public static final String SEVER_CONFIGURATION = "ServerConfiguration";
	/**
	 * Value of the format query parameter that selects XML output; it is compared ignoring case.
	 */
	public static final String TYPE_XML = "xml";

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void handle(Request request, Response response) {
		tracer.info("handle configuration deploy request");

		/**
		 * PUT/POST - create/change the server configuration
		 *
		 * GET - get the server configuration data
		 *
		 */
		if (request.getMethod().equals(Method.PUT) || request.getMethod().equals(Method.POST)) {

			// The challenge identifier becomes the acting user for audit entries and admin
			// notifications.
			final String user = request.getChallengeResponse().getIdentifier();
			ServerConfDeployHelper serverConDeployHelper = new ServerConfDeployHelper(user);

			try {
				// Without a body or a media type, this branch writes nothing to the response.
				if (request.isEntityAvailable()) {
					MediaType requestMediaType = request.getEntity().getMediaType();
					if (requestMediaType != null) {
						handleServerConfDeployment(requestMediaType, request, response, serverConDeployHelper);
					}
				}
			} catch (final Exception e) {
				tracer.error("Issue in deploying server configuration: ", e);
				// Uses the helper's result message as the error body. The JSON path sets it before
				// each failure, but the XML path does not set it when parsing fails.
				RESTEndpointUtility.applyJsonErrorResponse(response, Status.SERVER_ERROR_INTERNAL,
						serverConDeployHelper.getResultMessage());
			}
		} else if (request.getMethod().equals(Method.GET)) {
			getServerConfInfo(request, response);
		} else {
			createErrorResponse("Method not allowed : " + request.getMethod(),
					Status.CLIENT_ERROR_METHOD_NOT_ALLOWED, response);
		}
	}

	/**
	 * Method to GET Server configuration information
	 *
	 * @param request  Rest request
	 * @param response Rest response
	 */
	private void getServerConfInfo(Request request, Response response) {
		try {
			final ProcessUserContext userContext = getProcessEngineUserContext(request);
			final Form form = request.getResourceRef().getQueryAsForm();
			// Defaults to json, and any value other than xml (ignoring case) also yields JSON.
			final String format = form.getFirstValue("format", "json");
			String userName = userContext.getUserName();

			CompareHelper compareServer = new CompareHelper();
			// Users without the system role get 401 with a plain message instead of the
			// configuration.
			if (!compareServer.isSystemRole(userName)) {
				response.setEntity(userName + " - do not have access to read License info", MediaType.TEXT_XML);
				response.setStatus(Status.CLIENT_ERROR_UNAUTHORIZED);
			} else {
				IBISPropertyHandler allProperties = new IBISPropertyHandler(
						ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade()
								.getAllProperties());

				// Node information and the node maintenance map are added on top of the stored
				// properties; they appear only in the XML output.
				allProperties.setProperty(ServerComponentRegistry.getInstance().getDataFacade()
						.getConfigurationDataFacade().getNodeInformation().getNodeInformationMap());

				allProperties.setProperty(
						ServerConfiguration
								.getProperty(ServerConfiguration.NodeMaintenanceModeMap));

				if (TYPE_XML.equalsIgnoreCase(format)) {
					// xml
					String serverConf = allProperties.saveToString();
					response.setEntity(serverConf, MediaType.TEXT_XML);
				} else {
					// default JSON format
					List<IBISProperty> allProps = ServerConfigurationUtil.getAllServerConfProperties();
					JSONObject serverConfigObject = generateJsonResponse(allProps);
					response.setEntity(serverConfigObject.toString(), MediaType.APPLICATION_JSON);
				}

				response.setStatus(Status.SUCCESS_OK);
			}
		} catch (final Exception e) {
			tracer.error("Issue in fetching Server configuration data: ", e);
			RESTEndpointUtility.applyJsonErrorResponse(response, Status.SERVER_ERROR_INTERNAL,
					"Issue in fetching Server configuration data");
		}

	}

	/**
	 * This generates a json response for all the server conf data
	 *
	 * @param defProperties all the properties
	 * @return Json object
	 */
	public JSONObject generateJsonResponse(List<IBISProperty> defProperties) {
		JSONObject serverConfigObject = new JSONObject();
		JSONObject serverConfigData = new JSONObject();

		// Restricted properties are skipped. Maps become nested objects, string lists become
		// arrays, and all other values go through getPropertyValue. For example, a map block whose
		// ApiKey entry is restricted is emitted without that key.
		for (IBISProperty property : defProperties) {

			if (isRestricted(property)) {
				continue;
			}

			if (property instanceof MapProperty) {
				serverConfigData.put(property.getName(), getMapProperties((MapProperty) property));
			} else if (property instanceof StringListProperty) {
				JSONArray propertyArray = new JSONArray();
				for (String val : ((StringListProperty) property).getValue()) {
					propertyArray.put(val);
				}
				serverConfigData.put(property.getName(), propertyArray);
			} else {
				serverConfigData.put(property.getName(), getPropertyValue(property));
			}
		}
		serverConfigObject.put(ServerConfDeployRestlet.SEVER_CONFIGURATION, serverConfigData);
		return serverConfigObject;
	}

	/**
	 * This is used for getting the map properties
	 *
	 * @param theProperty map property for which the property details is returned
	 * @return the map property details
	 */
	private JSONObject getMapProperties(MapProperty theProperty) {
		JSONObject propertyObject = new JSONObject();
		for (IBISProperty property : theProperty.getPropertyArray()) {
			if (isRestricted(property)) {
				continue;
			}

			// Nested maps are expanded one more level by getSubMapProperties. Maps nested any
			// deeper are not recursed into.
			if (property instanceof MapProperty) {
				propertyObject.put(property.getName(), getSubMapProperties((MapProperty) property));
			} else {
				propertyObject.put(property.getName(), getPropertyValue(property));
			}
		}
		return propertyObject;
	}

	/**
	 * To retrieve the map of map sub property value
	 *
	 * @param mapProperty map property for which the property details is returned
	 * @return the sub map property details
	 */
	private JSONObject getSubMapProperties(MapProperty mapProperty) {
		JSONObject propertyObject = new JSONObject();
		for (IBISProperty property : mapProperty.getPropertyArray()) {

			if (isRestricted(property)) {
				continue;
			}

			// A map found at this depth is not expanded; it goes through getPropertyValue as a raw
			// value.
			propertyObject.put(property.getName(), getPropertyValue(property));
		}
		return propertyObject;
	}

	/**
	 * Returns true if the property has to be restricted.
	 *
	 * @param property Property
	 * @return true if the property has to be restricted
	 */
	private boolean isRestricted(IBISProperty property) {
		// Restriction is by type for encrypted string, API key and SSL store properties. It is by
		// exact, case-sensitive name for ApiKey and ClientSecret, whatever their type.
		return (property instanceof AbstractEncryptedStringProperty)
				|| (property instanceof BPCAPIKeyProperty)
				|| (property instanceof SSLStoreProperty)
				|| ("ApiKey".equals(property.getName()))
				|| ("ClientSecret".equals(property.getName()));
	}

	/**
	 * This is used for getting the property value
	 *
	 * @return the value of the property
	 */
	private Object getPropertyValue(IBISProperty property) {
		// A null value becomes an empty string, and a select model is reduced to its selected
		// item.
		Object value = "";
		if (null != property.getValue()) {
			if (property.getValue() instanceof SelectPropertyModel) {
				value = ((SelectPropertyModel) property.getValue()).getSelectedItem();
			} else {
				value = property.getValue();
			}
		}
		return value;
	}

	/**
	 * This method is to handle Server Configuration Deployment
	 *
	 * @param requestMediaType      requestMediaType
	 * @param request               rest request
	 * @param response              rest response
	 * @param serverConDeployHelper deployHelper
	 */
	private void handleServerConfDeployment(MediaType requestMediaType, Request request, Response response,
			ServerConfDeployHelper serverConDeployHelper) throws IOException, VelnonexException {
		// Media types are compared ignoring parameters, so application/json with a charset still
		// takes the JSON path. XML input is read fully into memory first, while JSON is parsed
		// from the stream.
		if (requestMediaType.equals(MediaType.APPLICATION_XML, true)) {
			serverConDeployHelper.deployServerConfiguration(request.getEntity().getStream().readAllBytes());
			RESTEndpointUtility.applyJsonSuccessResponse(response, serverConDeployHelper.getResultMessage(),
					Status.SUCCESS_OK);
			tracer.info("Request executed successfully");
		} else if (requestMediaType.equals(MediaType.APPLICATION_JSON, true)) {
			serverConDeployHelper.deployServerConfigurationFromJson(request.getEntity().getStream());
			RESTEndpointUtility.applyJsonSuccessResponse(response, serverConDeployHelper.getResultMessage(),
					Status.SUCCESS_OK);
			tracer.info("Request executed successfully");
		} else {
			// An unsupported media type is answered with status 500 through createErrorResponse.
			createErrorResponse("Media type is not supported " + requestMediaType, Status.SERVER_ERROR_INTERNAL,
					response);
		}
	}

	/**
	 * Logs the message and sends the same text as the JSON error body with the given status.
	 */
	private void createErrorResponse(String message, Status status, Response response) {
		tracer.error(message);
		RESTEndpointUtility.applyJsonErrorResponse(response, status, message);
	}

}
