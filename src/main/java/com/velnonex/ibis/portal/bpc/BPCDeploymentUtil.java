/*
 * Builds the JSON arrays of setting entries that deploy a documentation module instance or a web
 * application module instance, from a ModuleInstancePOJO plus the id of a backend connection
 * instance. Each public generator appends one entry per setting in a fixed order and ends with a
 * proxy entry linking to that backend connection. Each entry comes from a per-module helper that
 * fills name, type, module id, a value typed by the setting type, instance id, group, read and
 * write roles, and a composite id. The web application generator passes the JavaScript connector
 * settings to a helper that adds four entries or one, depending on the connector flag. A separate
 * lookup maps module display names to module ids.
 */
package com.velnonex.ibis.portal.bpc;

import com.velnonex.ibis.portal.bpc.pojo.ModuleInstanceConstants;
import com.velnonex.ibis.portal.bpc.pojo.ModuleInstancePOJO;
import com.velnonex.ibis.utils.IBISTracer;

import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;

public class BPCDeploymentUtil {

	private BPCDeploymentUtil() {

	}

	public static final IBISTracer TRACER = IBISTracer.getTracer(BPCDeploymentUtil.class);

	private static final String BOOLEAN = "boolean";

	private static final String TEXT = "text";

	private static final String STRING_TRUE = "true";

	private static final String LINKED_MODULE_INSTANCE = "linkedModuleInstance";

	private static final String MODULE_NAME = "module_name";

	/** Generate moduleInstance config JSON to deploy documentation moduleInstance */
	public static JSONArray generateJsonToCreateDocumentationModuleInstance(ModuleInstancePOJO moduleInstancePOJO, String backendConnectionId) {
		// The instance id is shared by every entry and is part of each entry id, e.g. instanceId
		// "42" with name "module_name" gives "documentation_42_module_name".
		String instanceId = moduleInstancePOJO.getInstanceId();
		JSONArray moduleInstancesArray = new JSONArray();
		// In the documentation array every setting in the "module" group also gets a "_label" key
		// added after the helper returns; "config" settings get none.
		JSONObject moduleHeader = getJSONObjForDocInstance(instanceId, "moduleHeader_enabled", BOOLEAN,
				STRING_TRUE, "module");
		moduleHeader.put("_label", "CORE_SETTING_LABEL_MODULEHEADER_ENABLED");
		moduleInstancesArray.put(moduleHeader);

		// The languages setting has its own builder because its value is a fixed list (English
		// "en", German "de") rather than something derived from a string argument.
		JSONObject diagramLanguages = getJSONObjectForDiagramLanguages(instanceId, "diagrams_languages", "json",
				"config");
		moduleInstancesArray.put(diagramLanguages);

		// The displayed diagram types are taken from the POJO's get_label value and stored as
		// plain text.
		JSONObject diagramTypes = getJSONObjForDocInstance(instanceId, "displayedDiagramTypes", TEXT,
				moduleInstancePOJO.get_label(), "config");
		moduleInstancesArray.put(diagramTypes);

		// Because the type is "json", the helper ignores the empty string passed here and stores
		// {"configs": []} as the value.
		JSONObject exportConfig = getJSONObjForDocInstance(instanceId, "export_config", "json", "",
				"config");
		moduleInstancesArray.put(exportConfig);

		// The string "false" goes through Boolean.valueOf in the helper, so the stored value is a
		// JSON boolean, not text.
		JSONObject userRepository = getJSONObjForDocInstance(instanceId, "use_repository", BOOLEAN, Boolean.FALSE.toString(),
				"config");
		moduleInstancesArray.put(userRepository);

		JSONObject moduleHeaderDescription = getJSONObjForDocInstance(instanceId, "moduleHeader_description", TEXT,
				"", "module");
		moduleHeaderDescription.put("_label", "CORE_SETTING_LABEL_MODULEHEADER_DESCRIPTION");
		moduleInstancesArray.put(moduleHeaderDescription);

		JSONObject showMetaData = getJSONObjForDocInstance(instanceId, "show_metadata", BOOLEAN,
				STRING_TRUE, "config");
		moduleInstancesArray.put(showMetaData);

		JSONObject moduleName = getJSONObjForDocInstance(instanceId, MODULE_NAME, TEXT,
				moduleInstancePOJO.getName(), "module");
		moduleName.put("_label", "CORE_SETTING_LABEL_MODULE_NAME");
		moduleInstancesArray.put(moduleName);

		JSONObject userGroupSettings = getJSONObjForDocInstance(instanceId, "userGroup", TEXT,
				moduleInstancePOJO.get_group(), "config");
		moduleInstancesArray.put(userGroupSettings);

		JSONObject moduleIcon = getJSONObjForDocInstance(instanceId, "module_iconCls", "icon", "x-fal fa-book",
				"module");
		moduleIcon.put("_label", "CORE_SETTING_LABEL_MODULE_ICONCLS");
		moduleInstancesArray.put(moduleIcon);

		// The proxy entry's value is the backend connection id; the two linked-instance keys are
		// added afterwards because the helper has no parameters for them.
		JSONObject proxyJson = getJSONObjForDocInstance(instanceId, "proxyId", LINKED_MODULE_INSTANCE,
				backendConnectionId, "config");
		proxyJson.put("_linkedInstanceType", "http_proxy");
		proxyJson.put("_linkedModuleId", "backendconnection");
		moduleInstancesArray.put(proxyJson);

		JSONObject displyaDiagram = getJSONObjForDocInstance(instanceId, "workflow_name", TEXT,
				moduleInstancePOJO.get_displayDiagram(), "config");
		moduleInstancesArray.put(displyaDiagram);
		return moduleInstancesArray;
	}

	/**	Generate moduleInstance config JSON to deploy webAppInstance */
	public static JSONArray generateJsonToCreateWebApplicationModuleInstance(ModuleInstancePOJO moduleInstancePOJO,
			String backendConnectionId) {
		String instanceId = moduleInstancePOJO.getInstanceId();
		JSONArray moduleInstancesArray = new JSONArray();
		// The boolean settings below receive String getters from the POJO; the helper turns them
		// with Boolean.valueOf, so anything but a case-insensitive "true", including null, becomes
		// false.
		JSONObject webAppId = getJSONObjForWebAppInstance(instanceId, "web_application_id", TEXT,
				moduleInstancePOJO.get_webAppId(), "config");
		moduleInstancesArray.put(webAppId);

		JSONObject moduleName = getJSONObjForWebAppInstance(instanceId, MODULE_NAME, TEXT, moduleInstancePOJO.getName(),
				"module");
		moduleName.put("_label", "CORE_SETTING_LABEL_MODULE_NAME");
		moduleInstancesArray.put(moduleName);

		moduleInstancesArray.put(getJSONObjForWebAppInstance(instanceId, "view_reinit", BOOLEAN,
				moduleInstancePOJO.getViewReinit(), "module"));

		moduleInstancesArray.put(getJSONObjForWebAppInstance(instanceId, "module_reinit_onload", BOOLEAN,
				moduleInstancePOJO.getReinitOnload(), "module"));

		moduleInstancesArray.put(getJSONObjForWebAppInstance(instanceId, "moduleHeader_enabled", BOOLEAN,
				moduleInstancePOJO.getModuleHeaderEnabled(), "module"));

		moduleInstancesArray.put(getJSONObjForWebAppInstance(instanceId, "view_reload", BOOLEAN,
				moduleInstancePOJO.getViewReload(), "module"));

		moduleInstancesArray.put(getJSONObjForWebAppInstance(instanceId, "activate_help", BOOLEAN,
				moduleInstancePOJO.getActivateHelp(), "module"));

		// Connector entries are appended here, so the proxy entry stays last in the array.
		parseJSConnectorDataForWebAppsDeployment(moduleInstancePOJO, instanceId, moduleInstancesArray);

		JSONObject proxyJson = getJSONObjForWebAppInstance(instanceId, "proxyId", LINKED_MODULE_INSTANCE,
				backendConnectionId, "config");
		proxyJson.put("_linkedInstanceType", "http_proxy");
		proxyJson.put("_linkedModuleId", "backendconnection");
		moduleInstancesArray.put(proxyJson);
		return moduleInstancesArray;
	}


	private static void parseJSConnectorDataForWebAppsDeployment(ModuleInstancePOJO moduleInstancePOJO, String instanceId,
			JSONArray moduleInstancesArray) {
		// The comparison is exact and case-sensitive and is made on the constant, so a null flag
		// does not throw and falls through to the else branch.
		if (STRING_TRUE.equals(moduleInstancePOJO.getIsJSConnector())) {
			JSONObject jsConnector = getJSONObjForWebAppInstance(instanceId, "Is_JSConnector", BOOLEAN,
					moduleInstancePOJO.getIsJSConnector(), "module");
			moduleInstancesArray.put(jsConnector);

			JSONObject jsPortletContext = getJSONObjForWebAppInstance(instanceId, "JSConnector_Context", TEXT,
					moduleInstancePOJO.getJsPortletContext(), "module");
			moduleInstancesArray.put(jsPortletContext);

			JSONObject jsObject = getJSONObjForWebAppInstance(instanceId, "JSConnector_Object_Name", TEXT,
					moduleInstancePOJO.getJsObjectName(), "module");
			moduleInstancesArray.put(jsObject);

			JSONObject jsDivId = getJSONObjForWebAppInstance(instanceId, "JSConnector_Div_Id", TEXT,
					moduleInstancePOJO.getJsDivId(), "module");
			moduleInstancesArray.put(jsDivId);
		} else {
			JSONObject jsConnector = getJSONObjForWebAppInstance(instanceId, "Is_JSConnector", BOOLEAN,
					moduleInstancePOJO.getIsJSConnector(), "module");
			moduleInstancesArray.put(jsConnector);
		}
	}


	/**
	 * The type decides the value: "boolean" goes through Boolean.valueOf, "json" discards the
	 * value and stores an object with an empty "configs" array, and any other type stores the
	 * string as given. With org.json, putting a null value removes the key, so a null text value
	 * leaves the entry without a "value" key.
	 */
	private static JSONObject getJSONObjForDocInstance(String instanceId, String name, String type, String value, String group) {
		JSONObject jsonModuleInstanceField = new JSONObject();
		jsonModuleInstanceField.put("name", name);
		jsonModuleInstanceField.put("type", type);
		jsonModuleInstanceField.put("moduleId", "documentation");
		// Types are matched ignoring case, and a null type would throw a NullPointerException
		// here.
		if (type.equalsIgnoreCase(BOOLEAN)) {
			jsonModuleInstanceField.put("value", Boolean.valueOf(value));
		} else if (type.equalsIgnoreCase("json")) {
			JSONObject exportValue = new JSONObject();
			exportValue.put("configs", new JSONArray());
			jsonModuleInstanceField.put("value", exportValue);
		} else {
			jsonModuleInstanceField.put("value", value);
		}
		jsonModuleInstanceField.put("instanceId", instanceId);
		jsonModuleInstanceField.put("instanceType", "none");
		jsonModuleInstanceField.put("_writeableByRoles", ModuleInstanceConstants.BPC_ADMIN_BPC_USER_ROLES);
		jsonModuleInstanceField.put("_group", group);
		jsonModuleInstanceField.put("_readableByRoles", ModuleInstanceConstants.BPC_ADMIN_BPC_USER_ROLES);
		// The id prefix "documentation" matches the moduleId set above, so ids from the two
		// modules cannot collide for the same instance and name.
		jsonModuleInstanceField.put("id", getId(instanceId, name, "documentation"));
		return jsonModuleInstanceField;
	}

	/**
	 * The type argument is only recorded; unlike the other helpers it never decides the value,
	 * which is always the two-language list.
	 */
	private static JSONObject getJSONObjectForDiagramLanguages(String instanceId, String name, String type, String group) {
		JSONObject jsonModuleInstanceField = new JSONObject();
		jsonModuleInstanceField.put("name", name);
		jsonModuleInstanceField.put("type", type);
		jsonModuleInstanceField.put("moduleId", "documentation");
		JSONArray diagramLanguages = new JSONArray();
		JSONObject enJsonObj = new JSONObject();
		enJsonObj.put("name", "English");
		enJsonObj.put("id", "en");
		diagramLanguages.put(enJsonObj);
		JSONObject deJsonObj = new JSONObject();
		deJsonObj.put("name", "Deutsch");
		deJsonObj.put("id", "de");
		diagramLanguages.put(deJsonObj);
		jsonModuleInstanceField.put("value", diagramLanguages);
		jsonModuleInstanceField.put("instanceId", instanceId);
		jsonModuleInstanceField.put("instanceType", "none");
		jsonModuleInstanceField.put("_writeableByRoles", ModuleInstanceConstants.BPC_ADMIN_BPC_USER_ROLES);
		jsonModuleInstanceField.put("_group", group);
		jsonModuleInstanceField.put("_readableByRoles", ModuleInstanceConstants.BPC_ADMIN_BPC_USER_ROLES);
		jsonModuleInstanceField.put("id", getId(instanceId, name, "documentation"));
		return jsonModuleInstanceField;
	}


	/**
	 * Mirrors the documentation helper field for field, differing only in the module id
	 * "inubitwebapp", which also prefixes the entry id; a change to the entry shape should be made
	 * in both.
	 */
	private static JSONObject getJSONObjForWebAppInstance(String instanceId, String name, String type, String value,
			String group) {
		JSONObject jsonModuleInstanceField = new JSONObject();
		jsonModuleInstanceField.put("name", name);
		jsonModuleInstanceField.put("type", type);
		jsonModuleInstanceField.put("moduleId", "inubitwebapp");
		if (type.equalsIgnoreCase(BOOLEAN)) {
			jsonModuleInstanceField.put("value", Boolean.valueOf(value));
		} else if (type.equalsIgnoreCase("json")) {
			JSONObject exportValue = new JSONObject();
			exportValue.put("configs", new JSONArray());
			jsonModuleInstanceField.put("value", exportValue);
		} else {
			jsonModuleInstanceField.put("value", value);
		}
		jsonModuleInstanceField.put("instanceId", instanceId);
		jsonModuleInstanceField.put("instanceType", "none");
		jsonModuleInstanceField.put("_writeableByRoles", ModuleInstanceConstants.BPC_ADMIN_BPC_USER_ROLES);
		jsonModuleInstanceField.put("_group", group);
		jsonModuleInstanceField.put("_readableByRoles", ModuleInstanceConstants.BPC_ADMIN_BPC_USER_ROLES);
		jsonModuleInstanceField.put("id", getId(instanceId, name, "inubitwebapp"));
		return jsonModuleInstanceField;
	}

	/**
	 * Joins module id, instance id and setting name with underscores; a null instanceId or name is
	 * appended as the text "null", e.g. "inubitwebapp_null_proxyId".
	 */
	private static String getId(String instanceId, String name, String processType) {
		StringBuilder idStr = new StringBuilder();
		return idStr.append(processType).append("_").append(instanceId).append("_").append(name).toString();
	}


	/**
	 * The argument is a module display name; matching is exact and case-sensitive, an unknown name
	 * yields an empty Optional, and a null argument throws a NullPointerException from the String
	 * switch.
	 */
	public static Optional<String> getModuleIdByModuleName(String moduleId) {
		Optional<String> moduleID = Optional.empty();
		switch (moduleId) {
			case "Process Interaction":
				moduleID = Optional.of("interaction");
				break;
			case "Process Documentation":
				moduleID = Optional.of("documentation");
				break;
			case "velnonex WebApp":
				moduleID = Optional.of("inubitwebapp");
				break;
			default:
				break;
		}
		return moduleID;
	}

}
