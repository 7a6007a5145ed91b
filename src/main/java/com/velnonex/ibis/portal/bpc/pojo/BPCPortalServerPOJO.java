/*
 * Gathers the portal server connection settings. The constructor copies them once from the
 * PortalServer entry of ServerConfiguration, passing the API key through BPCPortalUtil.getApikey
 * and making the portal URL end with a slash. The parsed process engine URL, UUID, user ID and API
 * flag are not read from configuration. Callers set them afterwards, the parsed URL through
 * parseAndSetProcessEngineUrl.
 */
package com.velnonex.ibis.portal.bpc.pojo;

import com.velnonex.ibis.external.VelnonexExternalException;
import com.velnonex.ibis.portal.bpc.BPCPortalUtil;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.MapProperty;

public class BPCPortalServerPOJO {

    public static final IBISTracer TRACER = IBISTracer.getTracer(BPCPortalServerPOJO.class);
    private String apikey=null;
    private String portalServerUrl=null;
    private String backendConnectionSelectedId=null;
    private String processEngineUrl=null;
    private String identityProvider=null;
    /**
     * Filled only through parseAndSetProcessEngineUrl or its setter, never by the constructor.
     */
    private String parsedProcessEngineUrl;
    private String portalServerUserName;
    private String portalServerPassword;
    private String uuid;

    private String userId;

    //Attribute to save request type of either API or Script
    //If the request is through API then return true
    //If the request is through script then return false
    // by default false
    private boolean isApiRequired=false;


    public BPCPortalServerPOJO() {
        MapProperty portalServerMap= (MapProperty) ServerConfiguration.getProperty("PortalServer");
        // If the PortalServer entry is missing, every configured field stays null. If it exists,
        // each key is assumed present, since get(...).getStringValue() is called without a null
        // check.
        if(portalServerMap!=null){
            // The raw configured key is replaced by whatever BPCPortalUtil.getApikey returns for
            // it.
            this.apikey= portalServerMap.get(ServerConfiguration.BPCPortalServerApiKey).getStringValue();
            this.apikey = BPCPortalUtil.getApikey(this.apikey);
            this.portalServerUrl= portalServerMap.get(ServerConfiguration.BPCPortalServerUrl).getStringValue();
            // Example: host/portal becomes host/portal/, while host/portal/ is kept as is, so
            // paths can be appended directly.
            this.portalServerUrl = (this.portalServerUrl).endsWith("/")? this.portalServerUrl : (this.portalServerUrl+"/");
            this.processEngineUrl= portalServerMap.get(ServerConfiguration.BPCPortalISServerUrl).getStringValue();
            this.backendConnectionSelectedId=portalServerMap.get(ServerConfiguration.BPCPortalServerBackendKey).getStringValue();
            this.portalServerUserName=portalServerMap.get(ServerConfiguration.BPCPortalServerLogin).getStringValue();
            this.portalServerPassword=portalServerMap.get(ServerConfiguration.BPCPortalServerPwd).getStringValue();
            this.identityProvider =portalServerMap.get(ServerConfiguration.BPCIdentityProviders).getStringValue();
        }
    }

    public String getApikey() {
        return apikey;
    }

    public String getPortalServerUrl() {
        return portalServerUrl;
    }

    public String getPortalServerUserName() {
        return portalServerUserName;
    }

    public String getPortalServerPassword() {
        return portalServerPassword;
    }

    public String getBackendConnectionSelectedId() {
        return backendConnectionSelectedId;
    }

    public String getProcessEngineUrl() {
        return processEngineUrl;
    }

    /**
     * Works on its argument, not on the processEngineUrl field; a null argument raises
     * NullPointerException at split.
     */
    public void parseAndSetProcessEngineUrl(String processEngineUrl) throws VelnonexExternalException {
        // Splits on the fixed servlet path and keeps the text before its first match, so
        // h:8080/ibis/servlet/IBISSoapServlet yields h:8080/. Without the marker, the whole
        // argument is kept.
        String[] urlParsing = processEngineUrl.split("ibis/servlet/IBISSoapServlet");
        // When StringUtil.isNotSet flags the leading part, the error is traced and thrown before
        // anything is stored, leaving parsedProcessEngineUrl as it was.
        if(StringUtil.isNotSet(urlParsing[0])){
            TRACER.error("Invalid URL of the IS-Process Engine");
            throw new VelnonexExternalException("Invalid URL of the IS-Process Engine");
        }
        setParsedProcessEngineUrl(urlParsing[0]);

    }

    public String getParsedProcessEngineUrl() {
        return parsedProcessEngineUrl;
    }

    public void setParsedProcessEngineUrl(String parsedProcessEngineUrl) {
        this.parsedProcessEngineUrl = parsedProcessEngineUrl;
    }

    public String getIdentityProvider() {
        return identityProvider;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public boolean isApiRequired() {
        return isApiRequired;
    }

    public void setIsApiRequired(boolean apiRequired) {
        isApiRequired = apiRequired;
    }

    @Override
    public String toString() {
        // Masks the API key and password with asterisks; identityProvider is not included.
        return "BPCPortalServerPOJO{" +
                "apikey='****'" +
                ", portalServerUrl='" + portalServerUrl + '\'' +
                ", backendConnectionSelectedId='" + backendConnectionSelectedId + '\'' +
                ", processEngineUrl='" + processEngineUrl + '\'' +
                ", parsedProcessEngineUrl='" + parsedProcessEngineUrl + '\'' +
                ", portalServerUserName='" + portalServerUserName + '\'' +
                ", portalServerPassword='****'" +
                ", uuid='" + uuid + '\'' +
                ", userId='" + userId + '\'' +
                ", isApiRequired=" + isApiRequired +
                '}';
    }
}
