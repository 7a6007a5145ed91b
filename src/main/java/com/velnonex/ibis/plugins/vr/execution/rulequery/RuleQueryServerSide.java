package com.velnonex.ibis.plugins.vr.execution.rulequery;

import com.velnonex.ibis.configuration.webservice.DefinitionUtil;
import com.velnonex.ibis.configuration.webservice.WSDLDefinitionImpl;
import com.velnonex.ibis.plugins.utils.DownloadUtil;
import com.velnonex.ibis.plugins.vr.execution.RuleQuery;
import com.velnonex.ibis.plugins.vr.execution.dataobject.Rule;
import com.velnonex.ibis.plugins.vr.execution.dataobject.RuleService;
import com.velnonex.ibis.plugins.vr.execution.dataobject.RuleServiceJSON;
import com.velnonex.ibis.plugins.vr.execution.dataobject.RuleServiceVersion;
import com.velnonex.ibis.plugins.vr.execution.dataobject.RuleServiceVersionImpl;
import com.velnonex.ibis.plugins.vr.execution.dataobject.RuleVersion;
import com.velnonex.ibis.plugins.vr.execution.dataobject.Rules;
import com.velnonex.ibis.plugins.vr.execution.dataobject.TenantUsernamePassword;
import com.velnonex.ibis.plugins.vr.execution.util.UserToPropertyUtil;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;
import com.jayway.jsonpath.JsonPath;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Operation;
import javax.wsdl.WSDLException;
import javax.xml.namespace.QName;

import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.dom4j.xpath.DefaultXPath;
import org.jaxen.SimpleNamespaceContext;

/**
 * Implementation of RuleQuery that retrieves information from execution server.
 */
public class RuleQueryServerSide implements RuleQuery
{
    private final TenantUsernamePassword user;
    private final URL vrExecutionServerURL;
    private static final String REST_1_RULE_SERVICES = "/rest/1/ruleServices";
    private static final String REST_1_RULE_SERVICES_JSON = "/api/v1/rule-libraries";
    private final SimpleNamespaceContext namespaceContext;
    /**
     * Held per instance and replaced on each getRuleServicesJSON call, so the last call
     * wins. In 7.0 mode, queryVersionsOfRuleService and getRuleID read only this list, and fetch
     * it first when it is not filled yet.
     */
    private List<RuleServiceJSON> ruleServices;

    private static final IBISTracer Tracer = IBISTracer.getTracer(RuleQueryServerSide.class);

    /**
     * Creates an instance using properties.
     *
     * @param propertyHandler The property handler to be used
     * @return a new RuleQueryServerSide
     *
     * @throws VelnonexException If there's an issue
     *
     * @NotNull
     */
    public static RuleQueryServerSide createFromProperties(IBISPropertyHandler propertyHandler) throws VelnonexException
    {
        // Only the key's presence is checked; an empty value passes here and then fails as a
        // malformed URL in the constructor.
        if (! propertyHandler.containsProperty("VRServerURL"))
        {
            // Thrown as IllegalArgumentException, not VelnonexException, so callers catching only
            // the declared exception will not see it.
            throw new IllegalArgumentException("Property handler does not contain valid server url.");
        }

        String serverUrl = propertyHandler.getProperty("VRServerURL", "");
        TenantUsernamePassword user = UserToPropertyUtil.getUserFromProperties(propertyHandler);
        Tracer.debug("Creating new RuleQueryServerSide with ( serverUrl: " + serverUrl + ", user: " + user + ").");
        return new RuleQueryServerSide(serverUrl, user);
    }


    /**
     * Constructor.
     */
    public RuleQueryServerSide(String vrExecutionServerURL, TenantUsernamePassword user) throws VelnonexException
    {
        this.user = user;
        try
        {
            this.vrExecutionServerURL = new URL(vrExecutionServerURL);
        }
        catch (MalformedURLException ex)
        {
            Tracer.error("Malformed visual rules execution server url '" + vrExecutionServerURL + "'.", ex);
            // Turns a malformed URL into a checked VelnonexException, so every instance holds a
            // parsed server URL.
            throw new VelnonexException("Malformed visual rules execution server url '" + vrExecutionServerURL + "'.", ex);
        }

        // The atom and vr prefixes registered here are the only ones the createXpath expressions
        // can use.
        namespaceContext = new SimpleNamespaceContext();
        namespaceContext.addNamespace("atom", "http://www.w3.org/2005/Atom");
        namespaceContext.addNamespace("vr", "http://www.visual-rules.com");
    }

    /**
     * Queries the rule libraries JSON on the server.
     *
     * @return a {@code List<RuleServiceJSON>} of rule services with their versions and rules
     * @throws VelnonexException if query generated error
     */
    private List<RuleServiceJSON> getRuleServicesJSON() throws VelnonexException
    {
        // Querying server at /api/v1/rule-libraries?tenant=<Tenant>&includeInactive=false
        String url = getUrlToQueryRuleServices();

        Tracer.debug("Trying to retrieve rule services from '" + url + "'.");
        // Prepare json for querying.
        String jsonData = getJSONFromVRServer(url);
        ruleServices = new ArrayList<RuleServiceJSON>();

        List<String> listOfTitles = new ArrayList<String>();
        // Each element is one name and version pair carrying name, groupId, artifactId, version
        // and rulePath.
        List<LinkedHashMap<String,String>> entries = JsonPath.parse(jsonData).read("$.[*]");
        for(LinkedHashMap<String,String> entry : entries)
        {

            String title = entry.get("name");
            // Only the first entry with a given name creates a service; the filter queries below
            // collect every entry with that name.
            if (!listOfTitles.contains(title))
            {
                listOfTitles.add(title);
                String artifactId = entry.get("artifactId");
                String groupId = entry.get("groupId");

                // Add rule services and their rule version to RuleServiceJSON object
                RuleServiceJSON jsonRuleService = new RuleServiceJSON();
                jsonRuleService.setTitle(title);
                jsonRuleService.setgroupId(groupId);
                jsonRuleService.setArtifactID(artifactId);
                List<RuleVersion>  ruleVersion = new ArrayList<RuleVersion>();
                List<String> listOfVersions = new ArrayList<String>();

                // Get rule versions for rule service
                List<LinkedHashMap<String,String>> versionList = JsonPath.parse(jsonData).read("$.[?(@.name=='"+title+"')]");
                // One RuleVersion is added per distinct version. For example, entries (A,1,r1),
                // (A,1,r2), (A,2,r3) give service A two version objects (1, 2), and the
                // version-1 object holds rules r1 and r2.
                for (LinkedHashMap<String,String> versions : versionList)
                {
                    // Creating Rule version object
                    RuleVersion ruleVersions = new RuleVersion();
                    String version = versions.get("version");
                    if (listOfVersions.contains(version))
                    {
                        continue;
                    }
                    listOfVersions.add(version);
                    ruleVersions.setTitle(title);
                    ruleVersions.setVersion(version);

                    // Iterate over rules and set rule name to Rule object.,
                    // this rules should mapped to the actual rule versions
                    List<Rules> ruleList = new ArrayList<Rules>();
                    // Selects the entries of this exact name and version pair; each contributes
                    // one rulePath.
                    List<LinkedHashMap<String,String>> ruleListFromJson = JsonPath.parse(jsonData).read("$.[?(@.name=='"+title+"' && @.version=='"+version+"')]");

                    for(LinkedHashMap<String,String> rule : ruleListFromJson)
                    {
                        String rulesValue = rule.get("rulePath");
                        Rules rulesJSON = new Rules();
                        rulesJSON.setVersion(version);
                        rulesJSON.setRule(rulesValue);
                        ruleList.add(rulesJSON);
                    }
                    // Adding rules to the rule version
                    ruleVersions.setRules(ruleList);
                    // Update array with version object
                    ruleVersion.add(ruleVersions);
                }
                // Updating RuleServiceJSON array
                jsonRuleService.setRuleVersion(ruleVersion);
                ruleServices.add(jsonRuleService);
            }
        }

        return ruleServices;
    }

    /**
     * Queries the rule service feed on the server.
     *
     * @return a {@code List<RuleService>}
     * @throws VelnonexException if query generated error
     */
    private List<RuleService> getRuleServices() throws VelnonexException
    {
        // Querying server at /rest/1/ruleServices?tenant=<Tenant>&includeInactive=false
        String url = getUrlToQueryRuleServices();

        Tracer.debug("Trying to retrieve rule services from '" + url + "'.");
        // Prepare document & create xpath for querying.
        Document feed = getDocumentFromVRServer(url);

        List<RuleService> ruleServices = new ArrayList<RuleService>();
        // One atom entry per rule service, with the title as its name and the alternate link
        // pointing at its version feed.
        List<Node> entries = createXpath("/atom:feed/atom:entry").selectNodes(feed);
        for (Node entry : entries)
        {
            String title = createXpath("atom:title").valueOf(entry);
            String alternateHref = createXpath("atom:link[@rel='alternate']/@href").valueOf(entry);

            ruleServices.add(new RuleService(alternateHref, title));
        }

        return ruleServices;
    }


    /**
     * Helper method to get an xpath with namespace context for querying atom.
     *
     * @param expression The expression to use
     * @return the XPath
     */
    private XPath createXpath(String expression)
    {
        XPath xPath = new DefaultXPath(expression);
        // Without this context, the atom: and vr: prefixes in the expressions would not resolve.
        xPath.setNamespaceContext(namespaceContext);
        return xPath;
    }

    /**
     * Extract all rule service titles from a list of RuleServices.
     *
     * @param ruleServices The list of rule services to extract titles from
     * @return The titles as {@code List<String>}
     */
    private List<String> extractTitlesJSON(List<RuleServiceJSON> ruleServices)
    {
        List<String> ruleServiceTitles = new ArrayList<String>();
        for (RuleServiceJSON ruleService : ruleServices)
        {
            ruleServiceTitles.add(ruleService.getTitle());
        }
        return ruleServiceTitles;
    }

    /**
     * Extract all rule service titles from a list of RuleServices.
     *
     * @param ruleServices The list of rule services to extract titles from
     * @return The titles as {@code List<String>}
     */
    private List<String> extractTitles(List<RuleService> ruleServices)
    {
        List<String> ruleServiceTitles = new ArrayList<String>();
        for (RuleService ruleService : ruleServices)
        {
            ruleServiceTitles.add(ruleService.getTitle());
        }
        return ruleServiceTitles;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> queryRuleServices() throws VelnonexException {
        // The 7.0 check is a substring match on the user's version string, so for example "7.0.3"
        // also selects the JSON API. A null version selects the atom feed API.
        if (user.getVersion()!=null && user.getVersion().contains("7.0"))
        {
            // Besides returning titles, this call refills the cache that the 7.0 lookups
            // for versions and ids depend on.
            return extractTitlesJSON(getRuleServicesJSON());
        }

        return extractTitles(getRuleServices());
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> queryVersionsOfRuleService(String ruleServiceName) throws VelnonexException
    {
        List<String> versions = new ArrayList<String>();

        if (user.getVersion()!=null && user.getVersion().contains("7.0"))
        {
            // Versions come from the list cached by this instance, which is fetched first when
            // nothing is cached yet. An unknown name gives an empty list.
            if (ruleServices == null)
            {
                getRuleServicesJSON();
            }
            for (RuleServiceJSON rule : ruleServices)
            {
                if(rule.getTitle().equals(ruleServiceName))
                {
                    for (RuleVersion ruleVersions : rule.getRuleVersion())
                    {
                        versions.add(ruleVersions.getVersion());
                    }
                }
            }
        }
        else
        {
            for (RuleServiceVersion versionedRuleServiceInfo : getRuleServiceVersions(ruleServiceName))
            {
                versions.add(versionedRuleServiceInfo.getVersion());
            }
        }
        return versions;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Rule> queryRules(String ruleServiceName, String versionName) throws VelnonexException
    {
        List<Rule> rules = new ArrayList<Rule>();
        RuleServiceVersion ruleServiceVersion = getRuleServiceVersion(ruleServiceName,versionName);
        // In 7.0 mode this URI is built from the server URL and linkToWsdl; otherwise it is the
        // wsdl link of the version's atom entry.
        String wsdlUri = ruleServiceVersion.getWsdlUri();
        List<OperationDescriptor> operationDescriptors = extractOperationDescriptors(wsdlUri);
        for (OperationDescriptor entry : operationDescriptors)
        {

            Rule newRule = new Rule(ruleServiceName, versionName, entry.name, entry.namespace, wsdlUri, entry.documentation);
            Tracer.debug("Found: " + newRule);
            rules.add(newRule);
        }
        return rules;
    }

    /**
     * Selects the single version with the given name of the given rule service.
     *
     * @param ruleServiceName The rule service name
     * @param versionName The version name
     * @return The matching {@code RuleServiceVersion}
     * @throws VelnonexException If something went wrong communicating with the server
     * @throws IllegalArgumentException If the selected version is not unique
     */
    private RuleServiceVersion getRuleServiceVersion(String ruleServiceName, String versionName) throws VelnonexException
    {


        RuleServiceVersion ruleServiceVersion = null;
        List<RuleServiceVersion> ruleServiceVersions;
        // In 7.0 mode the candidates come from one JSON library lookup; otherwise every version of
        // the service is fetched from the atom feeds, one request each.
        if (user.getVersion()!=null && user.getVersion().contains("7.0"))
        {
            ruleServiceVersions = getRuleServiceVersions(ruleServiceName,versionName);
        }
        else
        {
            ruleServiceVersions = getRuleServiceVersions(ruleServiceName);
        }
        // Duplicate version names are rejected, not resolved: a second match throws
        // IllegalArgumentException.
        boolean alreadyFound = false;
        for ( RuleServiceVersion version : ruleServiceVersions)
        {
            if (version.getVersion().equals(versionName))
            {
                if (alreadyFound)
                {
                    Tracer.fatal("Selected version '" + versionName + "' of rule service '" + ruleServiceName + "' is not unique.");
                    throw new IllegalArgumentException("Selected version '" + versionName + "' of rule service '" + ruleServiceName + "' is not unique.");
                }
                alreadyFound = true;
                ruleServiceVersion = version;
            }
        }
        if (ruleServiceVersion == null)
        {
            Tracer.error("Selected version '" + versionName + "' of rule service '" + ruleServiceName + "' was not found.");
            throw new IllegalArgumentException("Selected version '" + versionName + "' of rule service '" + ruleServiceName + "' was not found.");
        }
        Tracer.debug("Selected rule is : " + ruleServiceVersion.toString());
        return ruleServiceVersion;
    }


    /**
     * Returns a url base on which coordinates the tenant specific rule services can be queried.
     *
     * @return a {@code String} representing a tenant specific url to query rule services from
     */
    private String getUrlToQueryRuleServices()
        {
            if (user.getVersion()!=null && user.getVersion().contains("7.0"))
            {
                // The tenant is appended to the query string as given. Inactive rule services are
                // excluded in both modes.
                return vrExecutionServerURL.toString() + REST_1_RULE_SERVICES_JSON + "?tenant=" + user.getTenant() + "&includeInactive=false";
            }
            return vrExecutionServerURL.toString() + REST_1_RULE_SERVICES + "?tenant=" + user.getTenant() + "&includeInactive=false";
        }


    /**
     * Returns the url to query versions of a specific rule service.
     *
     * @param ruleServiceName The rule service name
     * @return a tenant specific url to query versions of the specified rule service from
     * @throws VelnonexException If something went wrong querying feed for rule services and versions for each rule services
     */
    private String getUrlToQueryRuleServiceVersions(String ruleServiceName) throws VelnonexException
    {
        // Fetches the full rule service feed again on every call; nothing from queryRuleServices
        // is reused in the atom mode.
        for (RuleService ruleService : getRuleServices())
        {
            if (ruleService.getTitle().equals(ruleServiceName))
            {
                // The alternate link of a rule service entry is the feed URL that lists its
                // versions.
                return ruleService.getUrl();
            }
        }
        throw new VelnonexException("VRExecutionConnector.Error.RuleServiceNotFound", ruleServiceName);
    }


    /**
     * Parses out detailed information from a rule service atom feed.
     *
     * @param uri The uri
     * @return The information as a {@code RuleServiceVersion}
     * @throws VelnonexException If something went wrong communicating with the server
     */
    private RuleServiceVersion parseRuleServiceAtomFeed(String uri) throws VelnonexException
        {

            // Prepare document & create xpath for querying.
            Document feed = getDocumentFromVRServer(uri);

            // A version document has a single atom:entry as its root, not a feed. The vr: fields
            // are read relative to its content element.
            Node contentElement = createXpath("/atom:entry/atom:content").selectSingleNode(feed);

            String wsdlUrl = createXpath("/atom:entry/atom:link[@rel='wsdl']/@href").valueOf(feed);
            String ruleServiceName = createXpath(".//vr:name").valueOf(contentElement);
            // Boolean.parseBoolean gives true only for "true" in any letter case; an empty or
            // missing value reads as false.
            boolean active = Boolean.parseBoolean(createXpath(".//vr:active").valueOf(contentElement));
            String ruleServiceVersion = createXpath(".//vr:version").valueOf(contentElement);
            String statisticsLevel = createXpath(".//vr:statisticsLevel").valueOf(contentElement);

            return new RuleServiceVersionImpl(ruleServiceName, ruleServiceVersion, wsdlUrl, active, statisticsLevel);
        }

    /**
     * Gets the RuleServicesVersions from the url.
     *
     * @param ruleServiceName The rule service to get versions info for
     * @return The rule service versions for the specified rule service
     * @throws VelnonexException If something went wrong creating a document from url
     */
    private List<RuleServiceVersion> getRuleServiceVersions(String ruleServiceName) throws VelnonexException
        {
            String url = getUrlToQueryRuleServiceVersions(ruleServiceName);
            Tracer.debug("Trying to retrieve rule service versions from '" + url + "'.");

            // Prepare document & create xpath for querying.
            Document feed = getDocumentFromVRServer(url);
            Tracer.debug("Document is: " + feed.toString());
            List<Node> entries = createXpath("/atom:feed/atom:entry").selectNodes(feed);

            Tracer.debug("Entries found in versions: " + entries.size());

            List<RuleServiceVersion> ruleServiceVersions = new ArrayList<RuleServiceVersion>();
            for (Node entry : entries)
            {
                String title = createXpath("atom:title").valueOf(entry);
                Tracer.debug("Title is: " + title);
                String alternateHref = createXpath("atom:link[@rel='alternate']/@href").valueOf(entry);

                // Each version costs its own request. A service with n versions needs n + 2
                // requests: the rule service list, this feed, and one per entry.
                RuleServiceVersion detailedRuleServiceVersion = parseRuleServiceAtomFeed(alternateHref);
                ruleServiceVersions.add(detailedRuleServiceVersion);

            }

            return ruleServiceVersions;
        }

    /**
     * Gets the RuleServicesVersions from the rule library JSON of the server.
     *
     * @param ruleServiceName The rule service to get versions info for
     * @param versionName The version to get info for
     * @return The rule service versions for the specified rule service
     * @throws VelnonexException If something went wrong retrieving the JSON from url
     */
    private List<RuleServiceVersion> getRuleServiceVersions(String ruleServiceName, String versionName) throws VelnonexException
    {
        // The library id groupId:artifactId:version is appended as one path segment, so one
        // request returns the data for that single version.
        String url = vrExecutionServerURL + REST_1_RULE_SERVICES_JSON;
        url += "/" + getRuleID(ruleServiceName,versionName);
        Tracer.debug("Trying to retrieve rule service versions from '" + url + "'.");

        String jsonData = getJSONFromVRServer(url);
        Tracer.debug("JSON Data is: " + jsonData);
        List<LinkedHashMap<String,Object>> dataList = JsonPath.parse(jsonData).read("$.[*]");
        Tracer.debug("Entries found in versions: " + dataList.size());

        String defUrl = vrExecutionServerURL.toString();
        List<RuleServiceVersion> ruleServiceVersions = new ArrayList<RuleServiceVersion>();
        for (LinkedHashMap<String,Object> data : dataList) {
            String title = data.get("version").toString();
            Tracer.debug("Title is: " + title);
            String alternateHref = data.get("linkToWsdl").toString();
            // Every "/executionserver" in the server URL is removed before the link path is
            // appended. For example, a base path ending in /executionserver plus /ws/a.wsdl
            // resolves /ws/a.wsdl from the same host and port.
            alternateHref  = defUrl.replace("/executionserver", "") + alternateHref;

            String ruleServiceNames = data.get("name").toString();
            // The value is turned into a string first, so a JSON true and a string "true" both
            // read as true. Anything else reads as false.
            boolean active =  Boolean.valueOf(data.get("active").toString());
            String ruleServiceVersion =  data.get("version").toString();
            String statisticsLevel = data.get("statisticsLevel").toString();

            RuleServiceVersion detailedRuleServiceVersion = new RuleServiceVersionImpl(ruleServiceNames, ruleServiceVersion, alternateHref, active, statisticsLevel);
            ruleServiceVersions.add(detailedRuleServiceVersion);
        }
        return ruleServiceVersions;
    }

    /**
     * Builds the rule library id of a rule service version.
     *
     * @param ruleServiceName The rule service to get the id for
     * @param ruleServiceVersion The rule service version to get the id for
     * @return The id as groupId:artifactId:version, or null if the rule service is unknown
     * @throws VelnonexException Declared for callers
     */
    private String getRuleID(String ruleServiceName, String ruleServiceVersion) throws VelnonexException
    {
        // Reads the list cached by this instance, fetched here if not yet filled, so the id reflects the
        // libraries seen at that call. The version is appended as given and is not checked against the cached
        // versions.
        if (this.ruleServices == null)
        {
            getRuleServicesJSON();
        }
        for(RuleServiceJSON ruleService : this.ruleServices)
        {
            if(ruleService.getTitle().equals(ruleServiceName))
            {
                return ruleService.getGroupId()+":"+ruleService.getArtifactID()+":"+ruleServiceVersion;
            }
        }
        return null;
    }


    /**
     * Helper class to encapsulate extracted operation descriptors.
     */
    private static final class OperationDescriptor
    {
        private final String name;
        private final String namespace;
        private final String documentation;

        private OperationDescriptor(String name, String namespace, String documentation)
        {
            this.name = name;
            this.namespace = namespace;
            this.documentation = documentation;
        }


        @Override
        public String toString()
        {
            return "OperationDescriptor{" +
                "name='" + name + '\'' +
                ", namespace='" + namespace + '\'' +
                ", documentation='" + documentation + '\'' +
                '}';
        }
    }

    /**
     * Helper method to extract information about given wsdl url regarding operations within defined binding.
     *
     * @param wsdlUri The wsdl url
     * @return The extracted information as a {@code List<OperationDescriptor>}
     * @throws VelnonexException If something went wrong communicating with the server
     */
    @SuppressWarnings("unchecked")
    private List<OperationDescriptor> extractOperationDescriptors(String wsdlUri) throws VelnonexException
    {
        List<OperationDescriptor> result = new ArrayList<OperationDescriptor>();
        try
        {
            WSDLDefinitionImpl wsdl = getWsdlDefinition(wsdlUri);
            Binding binding = getBinding(wsdl);

            List<BindingOperation> bindingOperations = binding.getBindingOperations();
            for (BindingOperation bindingOperation : bindingOperations)
            {

                Operation referredOperation = bindingOperation.getOperation();
                String ruleName = referredOperation.getName();
                String documentation = referredOperation.getDocumentationElement() == null ? "" : referredOperation.getDocumentationElement().getTextContent();
                String soapAction = DefinitionUtil.getSOAPAction(bindingOperation);
                // The SOAP action is stored as the descriptor's namespace, and queryRules passes
                // it on to Rule as the namespace.
                OperationDescriptor entry = new OperationDescriptor(ruleName, soapAction, documentation);
                Tracer.debug(entry);

                result.add(entry);
            }
            return result;
        }
        catch (VelnonexException ex)
        {
            Tracer.error("Velnonex exception caught.", ex);
            //deliberately swallow
        }
        catch (IllegalArgumentException ex)
        {
            Tracer.error("Given wsdlURI '" + wsdlUri + "' is not a valid URI.", ex);
            // deliberately swallow;
        }
        catch (WSDLException | IOException ex)
        {
            Tracer.error("WSDL Exception in extract operations: ", ex);
            // deliberately swallow
        }

        // Any caught failure returns the operations collected so far, which may be none, so
        // queryRules yields fewer rules or an empty list rather than an exception.
        return result;
    }

    /**
     * Helper method.
     *
     * @param wsdlUri The wsdluri to generate a wsdl Definition from
     * @return a {@code WSDLDefinitionImpl} representing the given wsdl uri
     * @throws IOException If could not communicate properly to server
     * @throws WSDLException If could not generate proper WSDLDefinitionImpl from received data
     * @throws VelnonexException If something else went wrong - swallowed
     */
    private WSDLDefinitionImpl getWsdlDefinition(String wsdlUri) throws IOException, WSDLException, VelnonexException
    {
        // The WSDL is downloaded with basic auth under the tenant-enriched user name and parsed
        // from the raw bytes.
        DownloadUtil.Response response = DownloadUtil.getResponseFromUrlWithBasicAuthFullInfo(wsdlUri, user.getTenantEnrichedUsername(), user.getPassword());
        byte[] responseByteArray = response.getData();
        return new WSDLDefinitionImpl(XmlUtil.getDocument(responseByteArray));
    }

    /**
     * Helper method. Currently, only one binding is allowed.
     *
     * @param definition The definition to extract the binding from
     * @return a {@code Binding} extracted from given definition
     * @throws IllegalArgumentException If current implementation allows more than one binding, since
     * we have no clue how to handle this.
     */
    private Binding getBinding(WSDLDefinitionImpl definition)
    {
        Map<QName, Binding> allBindings = DefinitionUtil.getAllBindings(definition.getDefinition());
        // Any binding count other than one, including zero, throws.
        if (allBindings.size() == 1)
        {
            // With exactly one binding, the first key is that binding.
            QName firstBindingName = allBindings.keySet().iterator().next();
            return allBindings.get(firstBindingName);
        }
        throw new IllegalArgumentException("More than one binding defined.");
    }


    /**
     * Returns server url as a string.
     *
     * @return The server url as a string.
     */
    public String getServerUrl()
    {
        return vrExecutionServerURL.toString();
    }

    /**
     * Checks whether the execution server is reachable and accessible with the configured user.
     *
     * @return "OK", "AUTHENTICATION_FAILED", "ERROR_FOR_UNDETECTABLE_REASON" or "ERROR"
     * @throws VelnonexException If the received data could not be parsed
     */
    public String getExecutionServerReachabilityAndAccessibilityStatus() throws VelnonexException
    {
        String restAPIUrl;
        if (user.getVersion()!=null && user.getVersion().contains("7.0"))
        {
            restAPIUrl = vrExecutionServerURL + REST_1_RULE_SERVICES_JSON;
        }
        else
        {
            restAPIUrl = vrExecutionServerURL + REST_1_RULE_SERVICES;
        }

        Tracer.debug("Trying to access '" + restAPIUrl + "' to see if VR execution server is up and running.");
        DownloadUtil.Response response;
        try
        {
            // Logs in as tenant, a backslash, then the user name. The data requests elsewhere use
            // getTenantEnrichedUsername instead.
            response = DownloadUtil.getResponseFromUrlWithBasicAuthFullInfo(restAPIUrl, user.getTenant() + "\\" + user.getUsername(), user.getPassword());
        }
        catch (IOException e)
        {
            Tracer.error("Could not retrieve feed @ '" + restAPIUrl + "'.", e);
            return "ERROR";
        }
        int status = response.getResponseCode();
        Tracer.debug("Status code of get request is : " + status);
        // Only 200 and 401 are told apart; every other status, and any IOException, reports
        // "ERROR".
        if (status == 200)
        {

            if (user.getVersion()!=null && user.getVersion().contains("7.0"))
            {
                Tracer.debug("Access to '" + restAPIUrl + "' possible. Status OK.");

                byte[] data = response.getData();
                String jsonData = new String(data);

                Tracer.debug("Parsing JSON Data.");
                List<LinkedHashMap<String,Object>> dataList = JsonPath.parse(jsonData).read("$.[*]");
                // In 7.0 mode, success needs a non-empty array whose first element has a name. An
                // empty library list counts as "ERROR".
                if(dataList!= null && dataList.size() > 0)
                {
                    String ruleServiceNames = dataList.get(0).get("name").toString();
                    if(ruleServiceNames!= null)
                    {
                        Tracer.debug("JSON Object name: " + ruleServiceNames);
                        return "OK";
                    }
                    else
                    {
                        return "ERROR_FOR_UNDETECTABLE_REASON";
                    }
                }
                else
                {
                    Tracer.debug("Could not retrieve feed @ '" + restAPIUrl + "'.");
                    return "ERROR";
                }
            }
            else
            {
                Tracer.debug("Access to '" + restAPIUrl + "' possible. Status OK.");

                byte[] data = response.getData();

                Tracer.debug("Preparing document.");
                Document feed = XmlUtil.getDocument(data);

                if(feed != null)
                {
                    List<Node> entries = createXpath("/atom:feed").selectNodes(feed);

                    // Success needs exactly one atom:feed root node.
                    if (entries.size() == 1)
                    {
                        Tracer.debug("Node name: " + entries.get(0).getName());
                        return "OK";
                    }
                    else
                    {
                        return "ERROR_FOR_UNDETECTABLE_REASON";
                    }
                }
                else
                {
                    Tracer.debug("Could not retrieve feed @ '" + restAPIUrl + "'.");
                    return "ERROR";
                }
            }
        }
        else if (status == 401)
        {
            Tracer.debug("Access to '" + restAPIUrl + "' possible, but wrong credentials.");
            return "AUTHENTICATION_FAILED";
        }
        else
        {
            Tracer.debug("Access to '" + restAPIUrl + "' NOT possible. Status " + status + ".");
            return "ERROR";
        }
    }

    /**
     * Fetches all JSON information from the specified URL. Wraps all fetched information in an array in order to retain
     * order while reading the JSON.
     *
     * @param url to get JSON data
     * @return The JSON as {@code String}
     * @throws VelnonexException If could not communicate properly to server
     */
    private String getJSONFromVRServer(String url) throws VelnonexException
    {
        DownloadUtil.Response response;
        try
        {
            response = DownloadUtil.getResponseFromUrlWithBasicAuthFullInfo(url, user.getTenantEnrichedUsername(), user.getPassword());
            // Decodes the bytes with the platform default charset.
            String jsonResultData = new String(response.getData());
            // Wraps a single JSON object in an array, so "$.[*]" returns a list for both shapes.
            // For example, {"name":"x"} becomes [{"name":"x"}]; a body already starting with "["
            // is left alone.
            if ( jsonResultData != null && ! jsonResultData.startsWith("[") )
            {
                jsonResultData = "[" + jsonResultData + "]";
            }
            return jsonResultData;
        }
        catch (IOException e)
        {
            throw new VelnonexException("Could not download document", e);
        }
    }

    /**
     * Helper method.
     *
     * @param url to retrieve document from
     * @return a {@code Document} representing the xml data provided by given url
     * @throws VelnonexException If could not communicate properly to server
     */
    private Document getDocumentFromVRServer(String url) throws VelnonexException
    {
        DownloadUtil.Response response;
        try
        {
            response = DownloadUtil.getResponseFromUrlWithBasicAuthFullInfo(url, user.getTenantEnrichedUsername(), user.getPassword());
        }
        catch (IOException e)
        {
            throw new VelnonexException("Could not download document", e);
        }
        return XmlUtil.getDocument(response.getData());
    }
}
