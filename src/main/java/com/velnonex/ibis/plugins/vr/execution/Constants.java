/*
 * Holds the fixed strings shared by the rule-execution connector: property keys read from its
 * configuration, object type names, status codes, XML namespace URIs, a resource key prefix and a
 * sentinel rule. No instance can be made; every member is a static final constant.
 */
package com.velnonex.ibis.plugins.vr.execution;

import com.velnonex.ibis.plugins.vr.execution.dataobject.Rule;

public final class Constants {

    private Constants() {
    }

    /**
     * Sentinel Rule whose fields hold placeholder markers and an empty documentation string,
     * usable where a real rule could not be found or built.
     */
    public static final Rule INVALID_RULE = new Rule("INVALID_RS", "INVALID_RSV", "INVALID_NAME", "INVALID_NAMESPACE_URI", "INVALID_WSDLURI", "");

    public static final String PLUGIN_NAME = "VR Execution Connector";

    /**
     * Four %s slots filled in order: format(WSDL_URL_FORMAT, "a", "b", "c", "d") gives
     * "a/b@c/d.wsdl".
     */
    public static final String WSDL_URL_FORMAT = "%s/%s@%s/%s.wsdl";

    /**
     * Keys for connector configuration properties; the value on the right is the key text looked
     * up, not a default.
     */
    public static final String PROPERTY_VERSION = "VRVersion";
    public static final String PROPERTY_TENANT = "VRTenant";
    public static final String PROPERTY_USERNAME = "VRUsername";
    public static final String PROPERTY_PASSWORD = "VRPassword";
    public static final String PROPERTY_SERVER_URL = "VRServerURL";
    public static final String PROPERTY_RULE_SERVICE_NAME = "VRRuleModelName";
    public static final String PROPERTY_RULE_SERVICE_VERSION = "VRRuleModelVersion";
    public static final String PROPERTY_RULE_DESCRIPTION = "VRRuleDescription";
    public static final String PROPERTY_RULE_PATH = "VRRulePath";
    public static final String PROPERTY_RULE_NAMESPACE = "VRRuleNamespace";
    public static final String PROPERTY_REQUEST_ID = "VRRequestID";
    public static final String PROPERTY_ACTIVE_CONFIGURATION_NAME = "VRActiveConfigurationName";
    public static final String PROPERTY_SESSION_STATISTICS_LEVEL = "VRSessionStatisticsLevel";
    public static final String PROPERTY_RULE_WSDL_RELATIVE_URL = "VRWsdlUrl";
    public static final String PROPERTY_RULE_WSDL_DATA = "WsdlData";
    
    public static final String VR_NAMESPACE_PREFIX = "vr";
    public static final String VR_NAMESPACE = "http://www.visual-rules.com";

    public static final String VR_RULE_NAMESPACE_PREFIX = "rn";

    public static final String VR_TRACE = "VRTrace";
    
    /**
     * Object type names; OBJECT_TYPE_IS_SERVER_VALID below is kept apart from the three listing
     * types.
     */
    public static final String OBJECT_TYPE_SERVICE = "vr_rule_service";
    public static final String OBJECT_TYPE_VERSION = "vr_rule_service_versions";
    public static final String OBJECT_TYPE_RULE = "vr_rules";
    
    public static final String OBJECT_TYPE_IS_SERVER_VALID = "vr_server_valid";
    
    public static final String SERVICES_PATH = "services";
    
	public static final String GENERIC_WSDL_URI = "visualrules_generic.wsdl";
    
    /**
     * Status codes returned as plain strings.
     */
    public static final String STATUS_OK = "OK";
    public static final String STATUS_ERROR = "ERROR";
    public static final String STATUS_AUTHENTICATION_FAILED = "AUTHENTICATION_FAILED";
    public static final String STATUS_ERROR_BUT_UNDETECTABLE_REASON = "ERROR_FOR_UNDETECTABLE_REASON";
    
    /**
     * Prefix joined in front of resource keys for the module editor's texts.
     */
    public static final String RES_PREFIX = "VRExecutionConnector.ModuleEditor.";
    
    /**
     * Same text as VR_NAMESPACE.
     */
    public static final String VR_URI = "http://www.visual-rules.com";
    
    public static final String ATOM_10_URI = "http://www.w3.org/2005/Atom";
    
}
