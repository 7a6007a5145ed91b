/*
 * Mutable holder for the settings of one module instance: its identifiers, an untyped type and
 * value, role and value lists, a label and group, a set of string-valued script and view options,
 * and a map of status colours. Every setter stores the given reference and every getter returns
 * the stored reference, with no checks, defaults or copying, so the calls may come in any order.
 * toString renders the identity, role and value fields for logging but leaves out the script and
 * view options and the status colour map.
 */
package com.velnonex.ibis.portal.bpc.pojo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ModuleInstancePOJO {

	private String id;
	private String name;
	/**
	 * Held as Object, so any value can be stored; getType and getValue hand it back uncast, and
	 * the caller must know its real type.
	 */
	private Object type;
	private Object value;
	private String moduleId;
	private String instanceId;
	private String instanceType;
	/**
	 * The role arrays are kept by reference: the setters store the caller's array itself, so later
	 * changes to that array show up here.
	 */
	private String[] _writeableByRoles;

	public String get_group() {
		return _group;
	}

	private String _group;
	private String[] _readableByRoles;
	private String _label;
	/**
	 * Public and without a getter, so readers take the array straight from the field; both
	 * set_valueList and direct assignment replace it.
	 */
	public String[] _valueList;

	private String _webAppId; //Web application identifier

	private String portalId;

	/**
	 * Stays false until setRedeploy is called.
	 */
	private boolean isRedeploy;

	private String _displayDiagram;

	/**
	 * Starts as an empty map and is package-visible; getStatusColor returns this live map, so
	 * callers can fill it in place, while setStatusColor swaps in another one, and passing null
	 * makes the getter return null.
	 */
	Map<String, HashMap<String, String>> statusColor = new HashMap<String, HashMap<String, String>>();

	public String getJsPortletContext() {
		return jsPortletContext;
	}

	public void setJsPortletContext(String jsPortletContext) {
		this.jsPortletContext = jsPortletContext;
	}

	public String getJsObjectName() {
		return jsObjectName;
	}

	public void setJsObjectName(String jsObjectName) {
		this.jsObjectName = jsObjectName;
	}

	public String getJsDivId() {
		return jsDivId;
	}

	public void setJsDivId(String jsDivId) {
		this.jsDivId = jsDivId;
	}

	/**
	 * These options are kept as raw Strings, including the flag-like ones, so how they are
	 * interpreted is up to the caller; each stays null until its setter runs.
	 */
	private String jsPortletContext;
	private String isJSConnector;
	private String jsObjectName;
	private String jsDivId;
	private String viewReinit;
	private String viewReload;
	private String moduleHeaderEnabled;
	private String activateHelp;
	private String reinitOnload ;

	public String get_displayDiagram() {
		return _displayDiagram;
	}

	public void set_displayDiagram(String _displayDiagram) {
		this._displayDiagram = _displayDiagram;
	}

	public String get_label() {
		return _label;
	}

	public String getIsJSConnector() {
		return isJSConnector;
	}

	public String getViewReinit() {
		return viewReinit;
	}

	public void setViewReinit(String viewReinit) {
		this.viewReinit = viewReinit;
	}

	public void setIsJSConnector(String isJSConnector) {
		this.isJSConnector = isJSConnector;
	}
	public String getViewReload() {
		return viewReload;
	}

	public String getModuleHeaderEnabled() {
		return moduleHeaderEnabled;
	}

	public String getReinitOnload() {
		return reinitOnload;
	}

	public void setViewReload(String viewReload) {
		this.viewReload = viewReload;
	}

	public void setModuleHeaderEnabled(String moduleHeaderEnabled) {
		this.moduleHeaderEnabled = moduleHeaderEnabled;
	}

	public void setReinitOnload(String reinitOnload) {
		this.reinitOnload = reinitOnload;
	}

	public String getActivateHelp() {
		return activateHelp;
	}

	public void setActivateHelp(String activateHelp) {
		this.activateHelp = activateHelp;
	}

	public String get_webAppId() {
		return _webAppId;
	}

	public void set_webAppId(String _webAppId) {
		this._webAppId = _webAppId;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getModuleId() {
		return moduleId;
	}

	public void setModuleId(String moduleId) {
		this.moduleId = moduleId;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public String getInstanceType() {
		return instanceType;
	}

	public void setInstanceType(String instanceType) {
		this.instanceType = instanceType;
	}

	public void set_writeableByRoles(String[] _writeableByRoles) {
		this._writeableByRoles = _writeableByRoles;
	}

	public void set_group(String _group) {
		this._group = _group;
	}

	public void set_readableByRoles(String[] _readableByRoles) {
		this._readableByRoles = _readableByRoles;
	}

	public void set_label(String _label) {
		this._label = _label;
	}

	public Object getType() {
		return type;
	}

	public void setType(Object type) {
		this.type = type;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public void set_valueList(String[] _valueList) {
		this._valueList = _valueList;
	}

	public String getPortalId() {
		return portalId;
	}

	public void setPortalId(String portalId) {
		this.portalId = portalId;
	}

	public boolean isRedeploy() {
		return isRedeploy;
	}

	public void setRedeploy(boolean redeploy) {
		isRedeploy = redeploy;
	}

	@Override
	public String toString() {
		// Arrays are printed through Arrays.toString, so a null array shows as null and an empty
		// one as [].
		return "ModuleInstancePOJO{" + "id='" + id + '\'' + ", name='" + name + '\'' + ", type=" + type + ", value=" + value + ", moduleId='" + moduleId + '\'' + ", instanceId='" + instanceId + '\'' + ", instanceType='" + instanceType + '\'' + ", _writeableByRoles=" + Arrays.toString(_writeableByRoles) + ", _group='"
				+ _group + '\'' + ", _readableByRoles=" + Arrays.toString(_readableByRoles) + ", _label='" + _label + '\'' + ", _valueList=" + Arrays.toString(_valueList) + ", _webAppId='" + _webAppId + '\'' + ", portalId='" + portalId + '\'' + ", isRedeploy=" + isRedeploy + "', _displayDiagram='" + _displayDiagram + "}";
	}

	public Map<String, HashMap<String, String>> getStatusColor() {
		return statusColor;
	}

	public void setStatusColor(Map<String, HashMap<String, String>> statusColor) {
		this.statusColor = statusColor;
	}
}
