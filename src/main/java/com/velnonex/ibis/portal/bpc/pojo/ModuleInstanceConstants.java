/*
 * Collects string constants for module instance settings: setting keys, most paired with a
 * CORE_SETTING_LABEL_ label key, plus group names, role lists, identity provider values and rights
 * values. The private constructor stops instantiation. Static initialisation calls
 * BPCPortalService, so the first use of a constant that is not a compile-time literal, such as an
 * array or MODULE_NAME_VELNONEX_CONNECTION, runs that service's class setup.
 */
package com.velnonex.ibis.portal.bpc.pojo;

import com.velnonex.ibis.portal.bpc.service.BPCPortalService;

public final class ModuleInstanceConstants {

    public static final String BACKEND_CONNECTION_MODULE_ID="backendconnection";
    public static final String BACKEND_CONNECTION_INSTANCE_TYPE="http_proxy";
    /**
     * Computed once when this class is initialised by calling BPCPortalService.getVelnonexVersion.
     * Loading these constants therefore initialises that service, and the name never changes
     * afterwards.
     */
    public static final String MODULE_NAME_VELNONEX_CONNECTION = "velnonex "+ BPCPortalService.getVelnonexVersion()+" HTTP Proxy";
    /**
     * The arrays are final references only; their elements can still be reassigned, so callers
     * must treat them as read-only because every user shares the same array.
     */
    public static final String[] BPC_ADMIN_ROLES = {"bpcadmin"};
    /**
     * A superset of BPC_ADMIN_ROLES that adds bpcuser.
     */
    public static final String[] BPC_ADMIN_BPC_USER_ROLES = {"bpcadmin", "bpcuser"};
    public static final String[] XFRAME_OPTIONS={"X-Frame-Options"};
    public static final String FILTER_SESSTION_COOKIE="filterSessionCookie";
    /**
     * Most label keys are CORE_SETTING_LABEL_ plus the setting name upper-cased, so
     * filterSessionCookie gives CORE_SETTING_LABEL_FILTERSESSIONCOOKIE. The exceptions are
     * injectSessionJwt, which maps to CORE_SETTING_LABEL_INJECT_SESSION_JWT, and
     * identityProvider.url, which maps to CORE_SETTING_LABEL_IDENTITYPROVIDER_URL.
     */
    public static final String FILTER_SESSTION_COOKIE_LABEL="CORE_SETTING_LABEL_FILTERSESSIONCOOKIE";
    public static final String UNDER_SCORE_CHARACTER="_";
    public static final String PROXY_SERVER="proxyServer";
    public static final String PROXY_SERVER_LABEL="CORE_SETTING_LABEL_PROXYSERVER";
    public static final String HTTP_HEADER_FILTER="httpHeaderFilter";
    public static final String HTTP_HEADER_FILTER_LABEL="CORE_SETTING_LABEL_HTTPHEADERFILTER";

    public static final String MODULE_HEADER_DESCRIPTION="moduleHeader_description";
    public static final String MODULE_HEADER_DESCRIPTION_LABEL="CORE_SETTING_LABEL_MODULEHEADER_DESCRIPTION";

    public static final String ALLOW_UNTRUSTED_CONNECTIONS="allowUntrustedConnections";
    public static final String ALLOW_UNTRUSTED_CONNECTIONS_LABEL="CORE_SETTING_LABEL_ALLOWUNTRUSTEDCONNECTIONS";

    public static final String MODULE_HEADER_ENABLED="moduleHeader_enabled";
    public static final String MODULE_HEADER_ENABLED_LABEL="CORE_SETTING_LABEL_MODULEHEADER_ENABLED";

    public static final String INJECT_SESSION_JWT="injectSessionJwt";
    public static final String INJECT_SESSION_JWT_LABEL="CORE_SETTING_LABEL_INJECT_SESSION_JWT";

    public static final String CONNECTION_USERNAME="connectionUsername";
    public static final String CONNECTION_USERNAME_LABEL="CORE_SETTING_LABEL_CONNECTIONUSERNAME";

    public static final String PROXY_SERVER_PORT="proxyServerPort";
    public static final String PROXY_SERVER_PORT_LABEL="CORE_SETTING_LABEL_PROXYSERVERPORT";

    /**
     * The key is connectionPassword even though the constant is named CONNECTION.
     */
    public static final String CONNECTION="connectionPassword";
    public static final String CONNECTION_LABEL="CORE_SETTING_LABEL_CONNECTIONPASSWORD";

    public static final String MODULENAME="module_name";
    public static final String MODULE_NAME_LABEL="CORE_SETTING_LABEL_MODULE_NAME";

    public static final String CONNECTION_BASE_URL="connectionBaseUrl";
    public static final String CONNECTION_BASE_URL_LABEL="CORE_SETTING_LABEL_CONNECTIONBASEURL";

    public static final String CONNECTION_TIMEOUT="connectionTimeout";
    public static final String CONNECTION_TIMEOUT_LABEL="CORE_SETTING_LABEL_CONNECTIONTIMEOUT";

    public static final String MODULE_ICONS_CLS = "module_iconCls";
    public static final String MODULE_ICONS_CLS_LABEL = "CORE_SETTING_LABEL_MODULE_ICONCLS";
    /**
     * Six group names, each a plain lower-case word, unlike the underscore-prefixed keys further
     * down.
     */
    public static final String SECURITY_GROUP="security";
    public static final String PROXY_GROUP="proxy";
    public static final String MODULE_GROUP="module";
    public static final String CONNECTION_GROUP="connection";
    public static final String TARGET_GROUP="target";
    public static final String CONFIG_GROUP="config";
    /**
     * Ends with a hyphen, so text appended to it needs no separator.
     */
    public static final String VELNONEX_STRING="velnonex-";
    public static final String IDENTITY_PROVIDER_INSTANCE_TYPE="identity_provider";
    public static final String IDENTITY_PROVIDER_URL_NAME="identityProvider.url";
    public static final String IDENTITY_PROVIDER_URL_LABEL="CORE_SETTING_LABEL_IDENTITYPROVIDER_URL";
    public static final String IDENTITY_PROVIDER_NAME="identityProvider";
    public static final String IDENTITY_PROVIDER_LABEL="CORE_SETTING_LABEL_IDENTITYPROVIDER";
    /**
     * Holds seven identity provider values, spelled exactly as listed, including dotted and
     * mixed-case entries.
     */
    public static final String [] IDENTITY_PROVIDER_VALUE_LIST = {"karaf","Bosch.IM", "Bosch.Velnonex", "velnonex", "jdbc", "keycloak", "oidc"};
    public static final String IDENTITY_PROVIDER_MAPPINGS_NAME="identityProvider_mappings";
    public static final String IDENTITY_PROVIDER_MAPPINGS_LABEL="CORE_SETTING_LABEL_IDENTITYPROVIDER_MAPPINGS";
    public static final String MODULE_INSTANCE_ID="id";
    public static final String MODULE_INSTANCE_NAME="name";
    public static final String MODULE_INSTANCE_TYPE="type";
    public static final String MODULE_INSTANCE_VALUE="value";
    public static final String MODULE_INSTANCE_MODULE_ID="moduleId";
    public static final String MODULE_INSTANCE_INSTANCE_ID="instanceId";
    public static final String MODULE_INSTANCE_INSTANCE_TYPE="instanceType";
    /**
     * These five keys begin with an underscore, unlike the id, name, type and value keys above
     * them.
     */
    public static final String MODULE_INSTANCE_VALUELIST="_valueList";
    public static final String MODULE_INSTANCE_WRITEABLE_BY_ROLES="_writeableByRoles";
    public static final String MODULE_INSTANCE_GROUP="_group";
    public static final String MODULE_INSTANCE_READABLE_BY_ROLES="_readableByRoles";
    public static final String MODULE_INSTANCE_LABEL="_label";
    public static final String IP_MODULE_NAME="velnonex idp";
    public static final String IP_MAPPINGS_ASSIGNED_ROLES="assignedRoles";
    public static final String IP_MAPPINGS_ASSIGNED_RIGHTS="assignedRights";
    public static final String IP_MAPPINGS_ASSIGNED_ORGANISATIONS="assignedOrganisations";
    public static final String IP_MAPPINGS_ORGANISATIONS="organisations";
    /**
     * The prefix that every entry of IP_MAPPINGS_ASSIGNED_RIGHTS_VALUES starts with.
     */
    public static final String LOAD_MODULE="loadModule_";

    /**
     * Six rights, each written out with the loadModule_ prefix as a literal rather than built from
     * LOAD_MODULE, so changing that constant leaves these values unchanged.
     */
    public static final String [] IP_MAPPINGS_ASSIGNED_RIGHTS_VALUES = {"loadModule_blank", "loadModule_account", "loadModule_interaction", "loadModule_documentation", "loadModule_inubitwebapp", "loadModule_dashboard"};

    private ModuleInstanceConstants() {
    }
}
