package com.velnonex.ibis.portal.bpc;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.external.systems.portalCapabilities.PortalCapabilities;
import com.velnonex.ibis.portal.bpc.pojo.BPCAPIKeyPOJO;
import com.velnonex.ibis.portal.bpc.pojo.BPCIdentityProviderPOJO;
import com.velnonex.ibis.portal.bpc.service.BPCBackendConnectionPOJO;
import com.velnonex.ibis.utils.BPCVersion;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Contains methods, common to all operations in BPC
 *
 */
public class BPCPortalUtil {

    /**
     * Holds static members only and is not meant to be instantiated.
     */
    private BPCPortalUtil()
    {

    }

    public static final IBISTracer TRACER = IBISTracer.getTracer(BPCPortalUtil.class);

    public static final String IDENTITY_PROVIDERS = "IdentityProviders";
    public static final String IDENTITY_PROVIDER = "IdentityProvider";
    public static final String BACKEND_CONNECTIONS = "BackendConnections";
    public static final String BACKEND_CONNECTION = "BackendConnection";
    public static final String API_KEYS = "APIKeys";
    public static final String API_KEY = "APIKey";
    public static final String ATTRIBUTE_NAME_ISSUED_ON = "issued_On";
    public static final String ATTRIBUTE_NAME_VALID_UNTIL = "valid_Until";
    public static final String DEBUG_FORMAT_STRING = "The object method to invoke the controller is: ";

    /**
     * @param apikey : API Key which needs to be stored in proper format
     */
    public static void setAPIKeyList(String apikey) {
        // The unmasked key is kept for the second StringProperty argument; the first and third
        // arguments get the masked form.
        String description = apikey;

        // Keys longer than 12 characters keep all but their last 12 characters, which become "X".
        // For example, a 20-character key keeps its first 8. Keys of 12 or fewer characters are
        // stored unmasked. A null key throws here.
        if( apikey.length() > 12) {
            apikey = apikey.substring(0,apikey.length() - 12 ).concat("X".repeat(12));
        }

        IBISProperty apiKeyList = new StringProperty(apikey,description,apikey,"ServerConfigurationApiKeyList");
        ServerConfiguration.APIKeyList.setProperty(apiKeyList);
    }

    /**
     * @throws VelnonexException -> an {@link VelnonexException}
     */
    public static void persistAPIKeyList() throws VelnonexException {
        ServerConfiguration.setProperty(ServerConfiguration.APIKeyList);
    }

    /**Create a new APIkey from BPC.
     *
     * @param apiName -> name of apikey which should be created
     * @return -> Newly created BPC APIKey
     * @throws VelnonexException -> an {@link VelnonexException}
     */
    public static BPCAPIKeyPOJO createNewBPCApiKey(String apiName) throws VelnonexException{
        TRACER.info("Start: Invoke the method to create the new API Key");
        BPCAPIKeyPOJO apiKeyPojo = null;

        I_IBISClientInterface client = IBISClient.getInstanceIgnoreConnectionErrors();
        if (client != null) {
            // Returns null when no client is available or the response is empty. The log treats an
            // empty response as an unset portal-server configuration.
            String object = client.getObject(CurrentUser.getName(), apiName, "BPCCreateAPIKeyConnection");
            TRACER.debug("The object method to invoke the controller returned a response: " + StringUtil.isSet(object));
            if (StringUtil.isSet(object)) {
                apiKeyPojo = unmarshallAPIKeysingleXML(object);
            } else {
                TRACER.error("Portal-server configuration is not set. Please select and save the portal-server.");
            }
        }
        TRACER.info("End: Invoke the method to create the new API Key");
        return apiKeyPojo;
    }

    /** Fetch a API key details from BPC.
     *
     * @param apiId -> id of apikey which should be fetched
     * @return -> apikey details
     * @throws VelnonexException -> an {@link VelnonexException}
     */
    public static Map<String,BPCAPIKeyPOJO> getBPCApiKeyDetails(String apiId) throws VelnonexException{
        TRACER.info("Start: Invoke the method to create the new API Key");
        Map<String,BPCAPIKeyPOJO> apiKeyList = new HashMap<>();

        I_IBISClientInterface client = IBISClient.getInstanceIgnoreConnectionErrors();
        if (null != client) {
            // An unavailable client or an empty response yields an empty map.
            String object = client.getObject(CurrentUser.getName(), apiId, "BPCGetAPIKeyConnection");
            TRACER.debug("The object method to invoke the controller returned a response: " + StringUtil.isSet(object));
            if (StringUtil.isSet(object)) {
                apiKeyList = unmarshallAPIKeyXML(object);
            } else {
                TRACER.error(" Portal-server configuration is not set. Please select and save the portal-server ");
            }
            TRACER.debug("Number of fetched API keys is:" + apiKeyList.size());
        }
        TRACER.info("End: Invoke the method to create the new API Key");
        return apiKeyList;
    }

    /**
     * Build the API key XML Document from the Pojo
     * @param bpcapiKeyPOJO Newly created APIKey
     * @return The API key as a document
     */
    public static Document buildAPIKey(BPCAPIKeyPOJO bpcapiKeyPOJO) {
        Document document = DocumentHelper.createDocument();
        final Element idElements = document.addElement(API_KEYS);

        // A null POJO yields an "APIKeys" root with no children.
        if (bpcapiKeyPOJO != null) {
            Element idElement = idElements.addElement(API_KEY);
            String apiKey = bpcapiKeyPOJO.getId();

            // Same masking as setAPIKeyList: ids longer than 12 characters get their last 12
            // replaced by "X". A null id throws.
            if( bpcapiKeyPOJO.getId().length() > 12) {
                apiKey = bpcapiKeyPOJO.getId().substring(0,bpcapiKeyPOJO.getId().length() - 12)
                        .concat("X".repeat(12));
            }

            idElement.addAttribute("id", apiKey);
            idElement.addAttribute("name", bpcapiKeyPOJO.getName());
            idElement.addAttribute(ATTRIBUTE_NAME_VALID_UNTIL, bpcapiKeyPOJO.getValidUntil());
            idElement.addAttribute(ATTRIBUTE_NAME_ISSUED_ON, bpcapiKeyPOJO.getIssuedOn());
        }
        return document;
    }

    /**
     * Build the API key XML Document List from the Pojo List
     * @param bpcAPIKeyPOJOListPOJOList The list of API Keys which are active to be used for masking
     * @return The API key list as a document
     */
    public static Document buildAPIKeyList(List<BPCAPIKeyPOJO> bpcAPIKeyPOJOListPOJOList) {
        Document document = DocumentHelper.createDocument();
        final Element idElements = document.addElement(API_KEYS);

        // A null list yields an empty "APIKeys" root. The backend connection and identity provider
        // builders differ: they need a non-null list.
        if (bpcAPIKeyPOJOListPOJOList != null) {
            for(BPCAPIKeyPOJO bpcapiKeyPOJO : bpcAPIKeyPOJOListPOJOList) {
                Element idElement = idElements.addElement(API_KEY);
                String apiKey = bpcapiKeyPOJO.getId();

                // Same 12-character masking as buildAPIKey, applied to each entry.
                if( bpcapiKeyPOJO.getId().length() > 12) {
                    apiKey = bpcapiKeyPOJO.getId().substring(0,bpcapiKeyPOJO.getId().length() - 12)
                            .concat("X".repeat(12));
                }

                idElement.addAttribute("id", apiKey);
                idElement.addAttribute("name", bpcapiKeyPOJO.getName());
                idElement.addAttribute(ATTRIBUTE_NAME_VALID_UNTIL, bpcapiKeyPOJO.getValidUntil());
                idElement.addAttribute(ATTRIBUTE_NAME_ISSUED_ON, bpcapiKeyPOJO.getIssuedOn());
            }
        }
        return document;
    }

    private static BPCAPIKeyPOJO unmarshallAPIKeysingleXML(String xmlRepresentation) {
        BPCAPIKeyPOJO bpcapiKeyPOJO = new BPCAPIKeyPOJO();
        Document identityDoc = XmlUtil.parseTextAsDocument(xmlRepresentation);
        Element idpRoot = identityDoc.getRootElement();
        if (idpRoot != null)
        {
            List<Element> idElementList = idpRoot.elements(API_KEY);
            if(idElementList != null){
                // One POJO is filled for every APIKey element. With several elements, the id and
                // dates of the last one win, and name keeps the last non-null value. With no
                // elements, an empty POJO is returned, not null.
                for (Element tlElem : idElementList)
                {
                    String name = tlElem.attributeValue("name");
                    String id =  tlElem.attributeValue("id");
                    String validUntil = tlElem.attributeValue(ATTRIBUTE_NAME_VALID_UNTIL);
                    String issuedOn = tlElem.attributeValue(ATTRIBUTE_NAME_ISSUED_ON);

                    if (name != null) {
                        bpcapiKeyPOJO.setName(name);
                    }

                    bpcapiKeyPOJO.setId(id);
                    // Both date attributes are required, and each must be ISO-8601 local date-time
                    // text. A missing one makes LocalDateTime.parse throw on null.
                    bpcapiKeyPOJO.setIssuedOn(LocalDateTime.parse(issuedOn));
                    bpcapiKeyPOJO.setValidUntil(LocalDateTime.parse(validUntil));
                }
            }
        }
        return bpcapiKeyPOJO;
    }

    private static Map<String,BPCAPIKeyPOJO> unmarshallAPIKeyXML(String xmlRepresentation) {
        Map<String,BPCAPIKeyPOJO> apiKeyList = new HashMap<>();
        Document identityDoc = XmlUtil.parseTextAsDocument(xmlRepresentation);
        Element idpRoot = identityDoc.getRootElement();
        if (idpRoot != null)
        {
            List<Element> idElementList = idpRoot.elements(API_KEY);
            if(idElementList != null){
                for (Element tlElem : idElementList)
                {
                    BPCAPIKeyPOJO bpcapiKeyPOJO = new BPCAPIKeyPOJO();
                    String name = tlElem.attributeValue("name");
                    String id =  tlElem.attributeValue("id");
                    String validUntil = tlElem.attributeValue(ATTRIBUTE_NAME_VALID_UNTIL);
                    String issuedOn = tlElem.attributeValue(ATTRIBUTE_NAME_ISSUED_ON);

                    if (name != null) {
                        bpcapiKeyPOJO.setName(name);
                    }

                    bpcapiKeyPOJO.setId(id);
                    // As in the single-key variant, both dates must be present ISO-8601 local
                    // date-time text.
                    bpcapiKeyPOJO.setIssuedOn(LocalDateTime.parse(issuedOn));
                    bpcapiKeyPOJO.setValidUntil(LocalDateTime.parse(validUntil));

                    // Keyed by id, so a later element with the same id replaces the earlier one.
                    apiKeyList.put(id,bpcapiKeyPOJO);
                }
            }
        }
        return apiKeyList;
    }

    /** Fetch existing backend connections in BPC.
     *
     * @param createNewBackendConnection -> flag to check if new backend connection is to be created.
     * 1) if true, new backend connection will be created followed by fetching its details.
     * 2) if false, existing backend connections will be fetched.
     * @return String -> list of existing backendconnections
     * @throws VelnonexException -> an {@link VelnonexException}
     */
    public static List<String> getBPCPortalServerBackendKeyIds(boolean createNewBackendConnection) throws VelnonexException {
        TRACER.info("Start: Invoke the method to get existing backend connections");
        List<String> backendKeyIds = new ArrayList<>();

        I_IBISClientInterface client = IBISClient.getInstanceIgnoreConnectionErrors();
        if (client != null) {
            // The flag is sent as the text "true" or "false".
            String object = client.getObject(CurrentUser.getName(), String.valueOf(createNewBackendConnection), "BPCFetchBackendConnectionId");
            TRACER.debugf(DEBUG_FORMAT_STRING + object);
            if (StringUtil.isSet(object)) {
                backendKeyIds = unmarshalBackendConnectionXML(object);
            }
            TRACER.debugf("Fetched backend connections is:" + backendKeyIds.toString());
        }
        TRACER.info("End: Invoke the method to get existing backend connections");
        return backendKeyIds;
    }

    public static Document buildBackendConnectionList(List<BPCBackendConnectionPOJO> bpcBackendConnectionPOJOList)
    {
        Document document = DocumentHelper.createDocument();
        final Element idElements = document.addElement(BACKEND_CONNECTIONS);

        // The list must not be null, since isEmpty throws on null. An empty list yields only the
        // root element.
        if(!bpcBackendConnectionPOJOList.isEmpty()){
            for(BPCBackendConnectionPOJO bpcBackendConnectionPOJO : bpcBackendConnectionPOJOList){
                Element idElement = idElements.addElement(BACKEND_CONNECTION);
                idElement.addAttribute("id", bpcBackendConnectionPOJO.getId());
                idElement.addAttribute("name", bpcBackendConnectionPOJO.getName());
            }
        }
        return document;
    }

    private static List<String> unmarshalBackendConnectionXML(String xmlRepresentation)
    {
        List<String> backendConnectionList = new ArrayList<>();
        Document identityDoc = XmlUtil.parseTextAsDocument(xmlRepresentation);
        Element idpRoot = identityDoc.getRootElement();
        if (idpRoot != null)
        {
            List idElementList = idpRoot.elements(BACKEND_CONNECTION);
            if (idElementList != null)
            {
                for (int idpIndex = 0; idpIndex < idElementList.size(); idpIndex++)
                {
                    Element tlElem = (Element) idElementList.get(idpIndex);
                    String name = tlElem.attributeValue("name");
                    String id = tlElem.attributeValue("id");
                    // Entries have the form "name (id)", e.g. "Main (7)". A missing attribute
                    // shows as the text "null".
                    backendConnectionList.add(name+" (" +id+")");
                }
            }
        }
        return backendConnectionList;
    }


    /**Fetch existing identity provider details from BPC.
     *
     * @return List<BPCIdentityProviderPOJO> -> list of existing identity providers
     * @throws VelnonexException -> an {@link VelnonexException}
     */
    public static List<BPCIdentityProviderPOJO> getIdentityProvidersFromBPC() throws VelnonexException {
        TRACER.info("Start: Invoke the method to get list of identity providers");
        List<BPCIdentityProviderPOJO> identityProviders = new ArrayList<>();
        I_IBISClientInterface client = IBISClient.getInstanceIgnoreConnectionErrors();
        if (client != null) {
            // An unavailable client or an empty response yields an empty list.
            String identityProviderXML = client.getObject(CurrentUser.getName(), "", "getIdentityProvidersFromBPC");
            if (StringUtil.isSet(identityProviderXML)) {
                identityProviders = unmarshalIdentityProviderXML(identityProviderXML);
            }
            TRACER.debugf("Fetched identity providers are: %s ", identityProviders.toString());
        }
        TRACER.info("End: Invoke the method to get list of identity providers");
        return identityProviders;
    }

    /**Get configured identity provider from BPC Core.
     *
     * @return configured identity provider in BPC Core.
     * @throws VelnonexException -> an {@link VelnonexException}
     */
    public static BPCIdentityProviderPOJO getConfiguredIdPFromBPC() throws VelnonexException{
        List<BPCIdentityProviderPOJO> identityProviders = new ArrayList<>();
        BPCIdentityProviderPOJO bpcIdentityProviderPOJO = null;
        TRACER.info("Start: Invoke the method to get configured idp in BPC Core");
        I_IBISClientInterface client = IBISClient.getInstanceIgnoreConnectionErrors();
        if (client != null) {
            String identityProviderXML ="";
            identityProviderXML = client.getObject(CurrentUser.getName(), "", "getIdentityProviderConfigInBPC");
            if (StringUtil.isSet(identityProviderXML)) {
                identityProviders = unmarshalIdentityProviderXML(identityProviderXML);
            }
            TRACER.debug("Configured idp in BPC Core is" + identityProviders);
        }
        // Only the first provider is used. With none, a blank POJO is returned, never null.
        bpcIdentityProviderPOJO = !identityProviders.isEmpty() ? identityProviders.get(0) : new BPCIdentityProviderPOJO();
        TRACER.info("End: Invoke the method to get configured idp in BPC Core");
        return bpcIdentityProviderPOJO;
    }

    /**Delete module instance BPC's config.
     *
     * @param bpcModuleInstanceId -> module instance id which needs to be deleted
     * @param bpcModuleInstanceType -> module instance type like bpcinteractionfe/inubiteForms
     * @throws VelnonexException -> an {@link VelnonexException}
     */
    public static void deleteBPCModuleInstance(String bpcModuleInstanceId, String bpcModuleInstanceType) throws VelnonexException{
        // Fields are joined with "@@@@####", e.g. "id@@@@####type", so neither value may contain
        // that delimiter. A null value is joined as the text "null".
        StringJoiner delimterJoiner = new StringJoiner("@@@@####");
        delimterJoiner.add(bpcModuleInstanceId)
                .add(bpcModuleInstanceType);
        final I_IBISClientInterface client = IBISClient.getInstanceIgnoreConnectionErrors();
        if (client != null) {
            client.getObject(CurrentUser.getName(), delimterJoiner.toString(),
                    "BPCModuleInstanceDelete");
        }
    }

    /**Update Velnonex URL in BPC's module instance's config.
     *
     * @param velnonexUrl Velnonex URL to be updated in BPC
     * @throws VelnonexException -> an {@link VelnonexException}
     */
    public static void updateVelnonexURLInBPC(String velnonexUrl) throws VelnonexException{
        // An unset URL sends nothing.
        if(StringUtil.isSet(velnonexUrl)){
            final I_IBISClientInterface client = IBISClient.getInstanceIgnoreConnectionErrors();
            if (client != null) {
                client.getObject(CurrentUser.getName(), velnonexUrl, "BPCVelnonexURLUpdateAndEnableIntegration");
            }
        }
    }

    /** Method to update an identity provider in BPC.
     *
     * @param identityProviderStr -> identity provider which should be updated in BPC module instances' config.
     * @param isCreateIdpVelnonex -> if identity provider is fecthed from BPC core map, then pass false else true
     * @throws VelnonexException -> an {@link VelnonexException}
     */
    public static void updateIdentityProviderInBPC(String identityProviderStr,boolean isCreateIdpVelnonex) throws VelnonexException {
        TRACER.info("Start: Invoke a method to update identity providers in BPC");
        // With false, the string is expected as "name (id)" and only the id is sent. With true it
        // is sent unchanged.
        String identityProvider =  isCreateIdpVelnonex ? identityProviderStr : parseAndGetIdentityProviderId(identityProviderStr);
        // An unset result sends nothing and only logs an error.
        if(StringUtil.isSet(identityProvider))
        {
            TRACER.debugf("Selected identity provider is %s", identityProvider);
            I_IBISClientInterface client = IBISClient.getInstanceIgnoreConnectionErrors();
            if (client != null) {
                client.getObject(CurrentUser.getName(), identityProvider, "updateBPCIdentityProviderSetting");
            }
        }
        else {
            TRACER.error("Error while parsing the identity provider with the selected string: "+identityProviderStr);
        }
        TRACER.info("End: Invoke a method to update identity provider in BPC");
    }


    /** Method parse url
     *
     * @param processEngineUrl received from Portal server config to be trimmed /ibis/servlet/IBISSoapServlet
     * @return url after being trimmed
     */
    public static String parseAndGetProcessEngineUrl(String processEngineUrl) {
        // Everything before the first "ibis/servlet/IBISSoapServlet" is kept, e.g.
        // "base/ibis/servlet/IBISSoapServlet" gives "base/". Without that marker the whole input
        // comes back.
        String[] urlParsing = processEngineUrl.split("ibis/servlet/IBISSoapServlet");
        // An empty prefix is only logged and is still returned.
        if(StringUtil.isNotSet(urlParsing[0])) {
            TRACER.error("Invalid URL of the IS-Process Engine");
        }
        return urlParsing[0];
    }

    public static Document buildIdentityProviderList(List<BPCIdentityProviderPOJO> bpcIdentityProviderPOJOList)
    {
        Document document = DocumentHelper.createDocument();
        final Element idElements = document.addElement(IDENTITY_PROVIDERS);

        // The list must not be null. An empty list yields only the root element.
        if(!bpcIdentityProviderPOJOList.isEmpty()){
            for(BPCIdentityProviderPOJO bpcIdentityProviderPOJO : bpcIdentityProviderPOJOList){
                Element idElement = idElements.addElement(IDENTITY_PROVIDER);
                idElement.addAttribute("id", bpcIdentityProviderPOJO.getId());
                idElement.addAttribute("name", bpcIdentityProviderPOJO.getName());
            }
        }
        return document;
    }

    private static List<BPCIdentityProviderPOJO> unmarshalIdentityProviderXML(String xmlRepresentation)
    {
        List<BPCIdentityProviderPOJO> identityProviderList = new ArrayList<>();
        Document identityDoc = XmlUtil.parseTextAsDocument(xmlRepresentation);
        Element idpRoot = identityDoc.getRootElement();
        if (idpRoot != null)
        {
            List idElementList = idpRoot.elements(IDENTITY_PROVIDER);
            if (idElementList != null)
            {
                for (int idpIndex = 0; idpIndex < idElementList.size(); idpIndex++)
                {
                    BPCIdentityProviderPOJO bpcIdentityProviderPOJO = new BPCIdentityProviderPOJO();
                    Element tlElem = (Element) idElementList.get(idpIndex);
                    bpcIdentityProviderPOJO.setName(tlElem.attributeValue("name"));
                    bpcIdentityProviderPOJO.setId(tlElem.attributeValue("id"));
                    identityProviderList.add(bpcIdentityProviderPOJO);
                }
            }
        }
        return identityProviderList;
    }

    private static String parseAndGetIdentityProviderId(String identityProvider) {
        // Takes the text inside the last pair of parentheses, so "Idp (x) (y)" gives "y". Without
        // parentheses the result is "", which updateIdentityProviderInBPC treats as a parse error.
        String[] idpStrArray  = StringUtils.substringsBetween(identityProvider,"(", ")");
        String parsedIdp = "";
        if(null != idpStrArray && idpStrArray.length > 0){
            parsedIdp = idpStrArray[idpStrArray.length - 1 ];
        }
        TRACER.debug("Parsed identity provider id is: " + parsedIdp );
        return parsedIdp;
    }

    /** Method to redeploy an BPC module instance with latest BE and FE.
     *
     * @param bpcModuleInstanceType -> selected BPC Module's instance type like : httpconnector, inubitwebapp and intreaction
     * @param bpcModuleInstanceId -> selected BPC Module's instance id for which redeployment needs to be done
     * @param bpcModuleInstanceName -> selected BPC Module's instance name for which redeployment needs to be done just for logging
     * @param moduleInstanceStr -> string version of the attributes of the selected BPC Module's instance
     * @param bpcModuleInstanceUUID -> UUID of the selected BPC Module's instance
     * @throws VelnonexException -> an {@link VelnonexException}
     */
    public static void redeployBPCModuleInstance(final String bpcModuleInstanceType, final String bpcModuleInstanceId,
                                                 final String bpcModuleInstanceName, final String moduleInstanceStr, final String bpcModuleInstanceUUID) throws VelnonexException {
        // An empty module description is allowed only for type "inubitwebapp", compared ignoring
        // case; any other type throws. The type is read only when moduleInstanceStr is unset.
        if(StringUtil.isNotSet(moduleInstanceStr) && !bpcModuleInstanceType.equalsIgnoreCase("inubitwebapp")){
            TRACER.error("No module found to redeploy, May be change in the module name/title: "+bpcModuleInstanceName);
            throw new VelnonexException("No module found to redeploy, May be change in the module configuration");
        }
        // The five fields are positional in this order, separated by "@@@@####". None of them may
        // contain the delimiter.
        StringJoiner moduleInstanceJoiner = new StringJoiner("@@@@####");
        moduleInstanceJoiner.add(bpcModuleInstanceType)
                .add(bpcModuleInstanceId)
                .add(bpcModuleInstanceName)
                .add(moduleInstanceStr)
                .add(bpcModuleInstanceUUID);

        final I_IBISClientInterface client = IBISClient.getInstanceIgnoreConnectionErrors();
        if (client != null) {
            client.getObject(CurrentUser.getName(), moduleInstanceJoiner.toString(), "RedeployBPCModuleInstance");
        }
    }

    /**
     * Compare two BPC versions
     * @param velnonexBPCVersion This is the velnonex BPC version for module
     * @param bpcVersion This is the actual BPC version
     * @return return 1 if velnonex BPC version is greater than BPC Version <br>
     * return 0 if velnonex BPC version is equal to BPC Version <br>
     * return -1 if velnonex BPC version is less than BPC Version <br>
     */
    public static int compareBPCVersions(String velnonexBPCVersion, String bpcVersion) {
        TRACER.info("Compare velnonex BPC version and BPC version used");

        try {

            String[] velnonexBPCVersionList = velnonexBPCVersion.split("\\.");
            String[] bpcVersionList = bpcVersion.split("\\.");

            // Strings that are equal ignoring case return 0 before any number is parsed, so
            // identical non-numeric versions still count as equal.
            if(velnonexBPCVersion.equalsIgnoreCase(bpcVersion)) return 0;

            if(Integer.parseInt(velnonexBPCVersionList[0]) > Integer.parseInt(bpcVersionList[0])) {
                return 1;
            } else if(Integer.parseInt(velnonexBPCVersionList[0]) < Integer.parseInt(bpcVersionList[0])) {
                return -1;
            } else if(Integer.parseInt(velnonexBPCVersionList[1]) > Integer.parseInt(bpcVersionList[1])) {
                return 1;
            } else if(Integer.parseInt(velnonexBPCVersionList[1]) < Integer.parseInt(bpcVersionList[1])) {
                return -1;
            } else if(Integer.parseInt(velnonexBPCVersionList[2]) > Integer.parseInt(bpcVersionList[2])) {
                return 1;
            } else if(Integer.parseInt(velnonexBPCVersionList[2]) < Integer.parseInt(bpcVersionList[2])) {
                return -1;
            }
            return 0;
        }
        catch (Exception ex)
        {
            TRACER.error("Error while comparing BPC versions");
        }
        // Every failure reads as "equal", so callers that act only on a positive result do
        // nothing.
        return 0;
    }

    /**
     * Set the proper velnonex BPC Module version and name
     * @param bpcModules bpcModules map
     * @param bpcVersion bpcVersion present in version.properties file
     * @param portalCapabilities portalCapabilities which needs to be set
     * @return return PortalCapabilities
     */
    public static PortalCapabilities getBPCVersionAndModuleName(Map<String, String> bpcModules, BPCVersion bpcVersion, PortalCapabilities portalCapabilities) {
        try {
            // Modules are checked in the fixed order documentation, interaction, inubitwebapp.
            // Only the first whose bundled version is newer than the deployed one is recorded. A
            // deployed value of "NA" cannot be parsed, compares as 0 and is never picked. If no
            // module is newer, portalCapabilities comes back unchanged.
            if (StringUtil.isSet(bpcModules.get("documentation")) &&
                    0 < BPCPortalUtil.compareBPCVersions(bpcVersion.getDocumentationBEVersion(), bpcModules.get("documentation"))) {
                portalCapabilities.setVelnonexBPCModuleVersion(bpcVersion.getDocumentationBEVersion());
                portalCapabilities.setBpcModuleName("documentation");
            } else if (StringUtil.isSet(bpcModules.get("interaction")) &&
                    0 < BPCPortalUtil.compareBPCVersions(bpcVersion.getInteractionBEVersion(), bpcModules.get("interaction"))) {
                portalCapabilities.setVelnonexBPCModuleVersion(bpcVersion.getInteractionBEVersion());
                portalCapabilities.setBpcModuleName("interaction");
            } else if (StringUtil.isSet(bpcModules.get("inubitwebapp")) &&
                    0 < BPCPortalUtil.compareBPCVersions(bpcVersion.getWebAppBEVersion(), bpcModules.get("inubitwebapp"))) {
                portalCapabilities.setVelnonexBPCModuleVersion(bpcVersion.getWebAppBEVersion());
                portalCapabilities.setBpcModuleName("inubitwebapp");
            }

        }
        catch (Exception ex) {
            // A null map or version object ends up here. The passed portalCapabilities is still
            // returned.
            TRACER.warn("Error while setting bpc version and module name");
        }
        return portalCapabilities;
    }

    /**
     * Get apikey
     * @param apikey key string
     * @return return apikey after processing
     */
    public static String getApikey(String apikey) {
        MapProperty apiKeysMap = ServerConfiguration.getProperty(ServerConfiguration.APIKeyList);
        // Only an entry with a non-empty name is replaced by its stored value. Any other argument
        // passes through unchanged to the next step.
        if (apiKeysMap.get(apikey) != null && !StringUtils.isEmpty(apiKeysMap.get(apikey).getName()))
        {
            apikey = (String) apiKeysMap.get(apikey).getValue();
        }
        if(!apikey.isEmpty() && apikey.charAt(apikey.length() - 1) == ')') {
            // A value ending in ")" is taken as "name (velnonex_...)" and cut to the text from the
            // last "velnonex_" up to the closing parenthesis, e.g. "Key (velnonex_ab1)" gives
            // "velnonex_ab1". Such a value must contain "velnonex_"; otherwise lastIndexOf gives -1
            // and substring throws.
            apikey = apikey.substring(apikey.lastIndexOf("velnonex_"), apikey.length() - 1);
        }
        return apikey;
    }

    /**
     * Marks modules absent from the map with "NA". compareBPCVersions cannot parse that value, so
     * it treats it as equal. The passed map is changed in place and also returned.
     */
    public static Map<String, String> checkUndeployedBPCmodules(Map<String, String> bpcClientModulesVersions) {

        // Each pass adds at most one missing key. Three keys need at most three passes, so the
        // later passes change nothing.
        for(int i=0; i<=4; i++) {
            if (!bpcClientModulesVersions.containsKey("documentation")) {
                bpcClientModulesVersions.put("documentation", "NA");
            } else if (!bpcClientModulesVersions.containsKey("interaction")) {
                bpcClientModulesVersions.put("interaction", "NA");
            } else if (!bpcClientModulesVersions.containsKey("inubitwebapp")) {
                bpcClientModulesVersions.put("inubitwebapp", "NA");
            }
        }

        return bpcClientModulesVersions;

    }

}
