/*
 * Plugs web service modules into the server: execute checks the input, output and property streams
 * and the auth settings. It registers a shared listener that empties the secure conversation
 * session pool whenever the module changes. It then either runs a listener module (activating a
 * callback listener or copying the input through) or a caller module, using the Metro based caller
 * when 'useMetro' is set and the Axis2 caller otherwise. The other methods read the same module
 * properties to build a system connection identifier and server details, to list key store keys
 * for a key manager, and to describe the variables the module reads or writes. They also find and
 * rewrite repository paths inside the WSDL text kept in 'WsdlData'. The only per-instance state is
 * the VariableDefinitions set through setVariableDefinitions, which execute hands to the Metro
 * caller.
 */
package com.velnonex.ibis.plugins.webservice;

import com.velnonex.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.velnonex.ibis.configuration.repository.references.finder.FinderUtil;
import com.velnonex.ibis.configuration.repository.references.finder.RepositoryReferenceFinder;
import com.velnonex.ibis.configuration.repository.references.info.ModuleLocationInfo;
import com.velnonex.ibis.configuration.repository.references.info.RepositoryReferenceInModuleInfo;
import com.velnonex.ibis.configuration.repository.references.info.RepositoryReferenceInfo;
import com.velnonex.ibis.configuration.utils.xsd.XsdConstants;
import com.velnonex.ibis.plugins.IBISBaseConnector;
import com.velnonex.ibis.plugins.IBISModuleVariableInfo;
import com.velnonex.ibis.plugins.I_IBIS_KeymanagerInterface;
import com.velnonex.ibis.plugins.I_IBIS_ModuleVariablesInfoProvider;
import com.velnonex.ibis.plugins.I_IBIS_RepositoryReferenceInModuleFinder;
import com.velnonex.ibis.plugins.I_IBIS_SC_PluginInterface;
import com.velnonex.ibis.plugins.I_IBIS_VariableDefinitionsAccess;
import com.velnonex.ibis.plugins.utils.IBISPluginPropertyHandler;
import com.velnonex.ibis.plugins.utils.IBISPluginStreamUtils;
import com.velnonex.ibis.plugins.webservice.wsx.security.SecureConversationSessionPool;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.utils.ModuleChangeListener;
import com.velnonex.ibis.server.websvc.WSConnectorCallbackListener;
import com.velnonex.ibis.server.websvc.WebServiceListener;
import com.velnonex.ibis.server.websvc.WebServiceRegistry;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinitions;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.xml.security.Init;
import org.dom4j.Document;

/**
 * Webservice connector. 
 */
public class IBISWebServiceConnector implements I_IBIS_SC_PluginInterface, I_IBIS_KeymanagerInterface, I_IBIS_VariableDefinitionsAccess, I_IBIS_ModuleVariablesInfoProvider, I_IBIS_RepositoryReferenceInModuleFinder{

    /**
     * Static and shared by all connector instances and by the nested module change listener.
     */
    final static IBISTracer Tracer = IBISTracer.getTracer(IBISWebServiceConnector.class);
    
    /**
     * see {@link Init#init()}
     */
    static {
        // Runs once when the class is loaded, so the Apache XML Security library is initialized
        // before any connector method can run.
        Init.init();
    }

    /**
     * proxyHost
     */
    public static final String proxyHost = "http.proxyHost";

    /**
     * proxyPort
     */
    public static final String proxyPort = "http.proxyPort";

    /**
     * proxyAuth
     */
    public static final String proxyAuth = "http.proxyAuth";

    /**
     * general name of the proxy user
     */
    public static final String proxyUserName = "http.proxyUserName";

    /**
     * general name of the proxy user password
     */
    public static final String proxyPassword = "http.proxyPassword";
    
    /**
     * general name of the proxy domain
     */
    public static final String proxyDomain = "http.proxyDomain";
    
    /**
     * http.nonProxyHosts
     */
    public static final String nonProxyHosts = "http.nonProxyHosts";

    /**
     * prefix of the attachment variables, see {@link I_IBIS_ModuleVariablesInfoProvider}
     */
    public static final String wsAttachment = "WSAttachment.";

    public static final String WSCACCESSTOKEN = "WSCaller.accessToken";

    /**
     * the moduleChangeListener
     */
    private static final ModuleChangeListener moduleChangeListener = new MyModuleChangeListener();

    /**
     * A single static instance of this listener is registered for every module that executes this
     * connector.
     */
    private static class MyModuleChangeListener implements ModuleChangeListener{

        @Override
        public void notifyModuleChange(String moduleName, int type) {
            Tracer.debug("WebServiceConnector (WSX) - RESET SecureConversationPool POOL - ( activator: moduleName:"+moduleName+" type:"+type+" )");
            // Resets the whole singleton pool, not only the sessions of the module that changed,
            // so one module change drops the secure conversation sessions of all modules.
            SecureConversationSessionPool.getInstance().resetPool();
        }

        @Override
        public boolean isExecuteOnAllNodes() {
            // Returning true asks for the pool reset to be run on every node, since each node
            // holds its own pool instance.
            return true;
        }

        @Override
        public String toString(){
            return "[ModuleChangeListener in IBISWebServiceConnector]";
        }
    }



    /**
     * see the velnonex module interface docu (help)
     *
     * move all the work to other components - only distinguish here the component
     */
    @Override
    public void execute(InputStream[] inputMessages, InputStream[] propertyMessages, OutputStream[] outputMessages,
            OutputStream[] propertyOutputMessages) throws VelnonexException {

        Tracer.debug("execute: ");

        // The input checks run before the single-input check, so a null or empty array reports
        // MissingInputMessage rather than OnlyOneInputMessageSupported.
        if (inputMessages == null || inputMessages.length == 0 || inputMessages[0] == null) {
            throw new VelnonexException("MissingInputMessage");
        }

        if (outputMessages == null || outputMessages.length == 0 || outputMessages[0] == null) {
            throw new VelnonexException("MissingOutputMessage");
        }

        if (inputMessages.length != 1) {
            throw new VelnonexException("OnlyOneInputMessageSupported");
        }

        // Requires at least two entries: index 0 is read as the module properties and index 1 as
        // the workflow system properties.
        if (propertyMessages == null || propertyMessages[0] == null || propertyMessages[1] == null) {
            throw new VelnonexException("MissingPropertyMessage");
        }

        ModulePropertyHandler moduleProperties = new ModulePropertyHandler(propertyMessages[0]);
        IBISPropertyHandler workflowSystemProperties = new IBISPropertyHandler(propertyMessages[1]);

        // With 'Auth' on, a login is needed unless an alias is selected, and a selected alias must
        // have a name; both cases fail before any call is made.
        if (moduleProperties.getBoolProperty("Auth")){
            boolean isAliasSelected = moduleProperties.getBoolProperty("IsAliasSelected",false);
            if (!isAliasSelected && moduleProperties.getProperty("Login") == null){
                throw new VelnonexException("HttpAuthYesButMissingLogin");
            }
            if (isAliasSelected && StringUtil.isNotSet(String.valueOf(moduleProperties.getProperty("Alias")))){
                throw new VelnonexException("AliasNameMissing");
            }
        }

        //////////////////////////
        // register the module change listener, which resets the secure conversation session pool
        // when the module changes
        //////////////////////////
        //only if the controller has been created
        if (IBISController.isControllerCreated()){
        	// The module name is lower-cased before registering, and this runs on every execute,
        	// but only once the controller exists; without it no pool reset is wired up.
        	ServerComponentRegistry.getInstance().getEventManager().
        		getModuleChangeInformer().addModuleChangeListenerByName(workflowSystemProperties.getProperty("ISModuleName").toLowerCase(),
                        moduleChangeListener);
        }

        //////////////////////////////////////////////////////////////
        // execute-call -> here we have two tasks:
        // a.) regular connector/caller
        // b.) listener
        //////////////////////////////////////////////////////////////

        //-----------------------------------------
        // 1.) determine kind of go
        //-----------------------------------------

        if (isListener(moduleProperties)){
        	//-----------------------------------------
            // 2.) Listener
            //-----------------------------------------

            if (!isCreateInstance(moduleProperties)){

                //-----------------------------------------
                //1.a.) CALLBACK
                //-----------------------------------------
                String pluginName = workflowSystemProperties.getProperty("_hidden.WSRelatedPluginName");

                // A null plugin name also takes the callback branch, because the equals call is
                // made on the constant.
                if(!"OnMessage".equals(pluginName)){
                    // callback
                        String moduleName = workflowSystemProperties.getProperty("ISModuleName");
                        // The lookup uses the module name as given, not lower-cased as in the
                        // listener registration above.
                        WebServiceListener listener = WebServiceRegistry.getInstance().getWebServiceListenerWithModuleName(moduleName);
                        // only a 'WSConnectorCallbackListener' is activated
                        if (listener instanceof WSConnectorCallbackListener){
                        	// Any other kind of registered listener, or none at all, is skipped
                        	// without error.
                        	WSConnectorCallbackListener wsConnectorCallbackListener = (WSConnectorCallbackListener) listener;
	                        // 1.b.) CALLBACK
	                        wsConnectorCallbackListener.activate(workflowSystemProperties, moduleProperties, outputMessages );
	                        // 1.c.) CALLBACK
	                        if (propertyOutputMessages != null && propertyOutputMessages[1] != null) {
	                        	// System properties are written back only when a second property
	                        	// output stream is given; a non-null array must then have at least
	                        	// two entries.
	                        	WebServiceCallerUtil.saveWorkflowSystemPropertiesWithCleanup(workflowSystemProperties, propertyOutputMessages[1]);
	                        }
                        }
                } else {
                    Tracer.debug("execute() module is onMessage module - will be skipped");
                    // pass the input through to the output
                    try {
						// An OnMessage module does no web service work here; the input is copied
						// unchanged to the first output, which is then closed.
						IBISPluginStreamUtils.readStream(inputMessages[0], outputMessages[0]);
						outputMessages[0].close();
					} catch (Exception e) {
						// The output is closed on failure too, so the stream is not left open; a
						// failing close is only logged and the original error is rethrown.
						try {
							outputMessages[0].close();
						} catch (Exception closeException) {
							Tracer.log(closeException);
						}
						// VelnonexException passes through unchanged, and every other exception is
						// wrapped in a RuntimeException so it can leave this method.
						if (e instanceof VelnonexException) {
							throw (VelnonexException) e;
						}
						throw new RuntimeException(e);
					}

                }
            }

        }else{
        	//-----------------------------------------
            // 2.) Caller
            //-----------------------------------------

            if (moduleProperties.getBoolProperty("useMetro",false)){

                // Only this path uses the variable definitions set through setVariableDefinitions,
                // together with the server component registry.
                WebServiceCaller caller = new WebServiceCaller(variableDefinitions, ServerComponentRegistry.getInstance());
                caller.executeWithMetro(inputMessages, moduleProperties, workflowSystemProperties, outputMessages, propertyOutputMessages);
            }else{
                // Axis2 is the default: it is used when 'useMetro' is missing or false.
                WebServiceAxis2Caller caller = new WebServiceAxis2Caller();
                caller.executeWithAxis(inputMessages, moduleProperties, workflowSystemProperties, outputMessages, propertyOutputMessages);
            }

        }
    }

    private boolean isListener(IBISPluginPropertyHandler moduleProperties){
        return moduleProperties.isListenerConnector();
    }

    /**
     * An explicit 'createInstance' property wins; without it an input connector counts as creating
     * instances. For example, an input connector with createInstance=false is treated as a
     * callback, while execute does no further work for a listener that creates instances.
     */
    private boolean isCreateInstance(IBISPluginPropertyHandler moduleProperties){
        if (moduleProperties.containsProperty("createInstance")){
            return moduleProperties.getBoolProperty("createInstance");
        }else{
            return moduleProperties.isInputConnector();
        }
    }

    /**
     * Returns an identifier for the currently configured system connection
     * (specified in the property container):
     * 	WSDL_localhost // WSDL_[host of server name or wsdl url]
     * 	WSDL_[file]
     * 	WSDL[moduleId]
     *
     * @param moduleId
     *            , id of the provider
     * @param moduleName
     *            , name of the provider
     * @param propertyHandler
     *            , where the current property settings were stored in
     * @return a identifier for the system connection
     * @throws VelnonexException
     */
    @Override
    public String getSystemConnectionIdentifier(String moduleId, String moduleName, IBISPluginPropertyHandler propertyHandler) throws VelnonexException {
        // Checks are made in order and the first non-empty one wins: listener, then ServerName,
        // then WsdlUrl (both reduced to a host name), then the WSDL file name. With none of them
        // set and moduleId "42", the result is "WSDL42", because the module id is appended without
        // an underscore.
        String scIdentifier = "WSDL";
        if (propertyHandler.getBoolProperty("ListenerConnector")){
            // we have a webservice listener that publishes a wsdl
            scIdentifier += "_localhost";
        }else{
            String serverName = propertyHandler.getProperty("ServerName");
            if (serverName != null && !serverName.equalsIgnoreCase("")){
                scIdentifier += "_"+IBISBaseConnector.getHostName(serverName);
            }else{
                String urlName = propertyHandler.getProperty("WsdlUrl");
                if (urlName != null && !urlName.equalsIgnoreCase("")){
                    scIdentifier += "_"+IBISBaseConnector.getHostName(urlName);
                }else{
                    // no full qualified url, so lets take the local wsdl file as identifier
                    String fileURL = propertyHandler.getProperty("WsdlFile");
                    if (fileURL != null && !fileURL.equalsIgnoreCase("")){
                        scIdentifier += "_"+fileURL;
                    }else{
                        // fall back to the module id
                        scIdentifier += moduleId;
                    }
                }
            }
        }
        if (Tracer.isDebugEnabled()){
            Tracer.debug("getSystemConnectionIdentifier: return scIdentifier="+scIdentifier);
        }
        return scIdentifier;
    }

    /**
     * Returns the connection parameters for the current system connection
     * (only 'serverUrl').
     *
     * @param propertyHandler
     *            , where the current property settings were stored in
     * @return a map of the parameters
     * @throws VelnonexException
     */
    @Override
    public HashMap<String, String> getSystemConnectionServerDetails(IBISPluginPropertyHandler propertyHandler) throws VelnonexException {
        HashMap<String, String> serverDetails = new HashMap<String, String>();

        // Unlike the identifier, ServerName is used as given, without reducing it to a host, and
        // WsdlUrl is not consulted, so a caller with only a WSDL URL gets an empty map.
        if (propertyHandler.getBoolProperty("ListenerConnector")){
            // we have a webservice listener that publishes a wsdl
            serverDetails.put("serverUrl", "localhost");
        }else{
            String serverName = propertyHandler.getProperty("ServerName");
            if (serverName != null && !serverName.equalsIgnoreCase("")){
                serverDetails.put("serverUrl", serverName);
            }
        }
        return serverDetails;
    }

    /**
     * Takes 'ServerName' and 'Login' from the resource settings into the linked system connector details.
     *
     * @param linkedSCDetails
     * @param resourceSettingsProperty
     * @return the updated details
     * @throws VelnonexException
     */
    @Override
    public HashMap<String, String> updateSystemConnectorResourceSettings(
            HashMap<String, String> linkedSCDetails,
            MapProperty resourceSettingsProperty)
    throws VelnonexException {
        // Every resource setting is visited, but only 'ServerName' and 'Login' are copied, into
        // 'serverUrl' and 'userName'. The map passed in is changed in place and returned, and a
        // later entry overwrites an earlier one.
        List<String> settingsList = resourceSettingsProperty.getPropertyNames();
        for (int i=0;i<settingsList.size();i++){
            String propertyName = settingsList.get(i);
            IBISProperty property = resourceSettingsProperty.get(propertyName);
            String propertyValue = property.getStringValue();
            Tracer.debug(i+".)found propertyName="+propertyName+", propertyValue="+propertyValue);
            if ("ServerName".equals(propertyName)){
                linkedSCDetails.put("serverUrl", propertyValue);
            }
            if ("Login".equals(propertyName)){
                linkedSCDetails.put("userName", propertyValue);
            }
        }
        return linkedSCDetails;
    }

	@Override
	public void testConnection(IBISPluginPropertyHandler propertyHandler)
			throws VelnonexException {
		// Always throws, so callers cannot test a connection through this connector.
		throw new VelnonexException("FunctionNotYetImplemented", "testConnection");

	}

    /**
     * VariableDefinitions which contains registrated VariableName's
     */
    private VariableDefinitions variableDefinitions;

    /**
     * set this VariableNames for Module-Execution
     */
    @Override
    public void setVariableDefinitions(VariableDefinitions variableDefinitions) {
        // Stored per connector instance and read by execute only when the Metro caller is chosen.
        this.variableDefinitions = variableDefinitions;
    }

    /**
     * Each Key names the property that holds the key material, the property that holds its
     * password (null when none is needed) and the 'ServerName' value. A null handler yields an
     * empty vector.
     */
    @Override
		public Vector<I_IBIS_KeymanagerInterface.Key> getActiveKeys(IBISPluginPropertyHandler ph) {
			Vector<I_IBIS_KeymanagerInterface.Key> myKeys = new Vector<I_IBIS_KeymanagerInterface.Key>();
			if (ph==null) {
				return myKeys;
			}
			try {
				String serverAddress = ph.getProperty("ServerName");
				// Here the listener flag is compared as text, case-insensitively, while other
				// methods read it through getBoolProperty.
				if (ph.getProperty("ListenerConnector", "false").equalsIgnoreCase("true")) {
					// For a listener, keys are reported only when WS-Security on the server side
					// is activated, and the trust store also needs its own activation flag.
					if (ph.getBoolProperty("WS-Security.Server.Activated", false)) {
						if (ph.getProperty("WS-Security.Server.KeyStore","").length()>0) {
							myKeys.add(new I_IBIS_KeymanagerInterface.Key("WS-Security.Server.KeyStore", "WS-Security.Server.KeyStorePassword", serverAddress));
						}
						if (ph.getProperty("WS-Security.Server.TrustStore","").length()>0 && ph.getBoolProperty("WS-Security.Server.TrustStore.Activated", false)) {
							myKeys.add(new I_IBIS_KeymanagerInterface.Key("WS-Security.Server.TrustStore", null, serverAddress));
						}
					}
				} else {
					// For a caller, each WS-Security client entry is reported as soon as its
					// property is non-empty; the two trust certificates carry no password
					// property.
					if (ph.getProperty("WS-Security.Client.KeyStore", "").length() > 0) {
						myKeys.add(new I_IBIS_KeymanagerInterface.Key("WS-Security.Client.KeyStore", "WS-Security.Client.KeyStore.Password", serverAddress));
					}
					if (ph.getProperty("WS-Security.Client.STSTrustCertificate", "").length()>0) {
						myKeys.add(new I_IBIS_KeymanagerInterface.Key("WS-Security.Client.STSTrustCertificate", null, serverAddress));
					}
					if (ph.getProperty("WS-Security.Client.TrustCertificate", "").length()>0) {
						myKeys.add(new I_IBIS_KeymanagerInterface.Key("WS-Security.Client.TrustCertificate", null, serverAddress));
					}
					String trustStorePropertyValue = ph.getProperty("SSLTrustStoreRemoteConnector");
					if (StringUtil.isSet(trustStorePropertyValue)){
						String serverAuthOption = ph.getProperty("SSLServerAuthOption");
						//the key is only needed if no alias text is used
						if (!"aliasText".equalsIgnoreCase(serverAuthOption)){
								I_IBIS_KeymanagerInterface.Key keyTrustStore = new I_IBIS_KeymanagerInterface.Key(
									"SSLTrustStoreRemoteConnector", null, serverAddress);
						myKeys.add(keyTrustStore);
					}
					}
					String keyStorePropertyValue = ph.getProperty("SSLKeyStoreRemoteConnector");
					if (StringUtil.isSet(keyStorePropertyValue)){
						String clientAuthOption = ph.getProperty("SSLClientAuthOption");
						//the key is only needed if no alias text is used
						if (!"aliasText".equalsIgnoreCase(clientAuthOption)){
						I_IBIS_KeymanagerInterface.Key keyKeyStore = new I_IBIS_KeymanagerInterface.Key(
								"SSLKeyStoreRemoteConnector", "SSLKeyStorePasswordRemoteConnector", serverAddress);
						myKeys.add(keyKeyStore);
					}
					}


				}
			} catch(Throwable t) {
				// Any failure is only logged, and the keys collected up to that point are still
				// returned.
				Tracer.log(t);
			}
			return myKeys;
		}

    /**
     * return names of retrieved variables
     */
    @Override
    public Set<String> getModuleVariableNames() {

        // Returns the same fixed set whatever the configuration, covering both caller and listener
        // variables; names ending in '.*' stand for the numbered attachment variables.
        Set<String> varNames = new HashSet<String>();

        //--------------------------------------------------------
        // ws caller
        //--------------------------------------------------------
        varNames.add("ISHttpResponseCode");
        varNames.add("ISHttpResponseText");
        varNames.add("WSAttachmentNumber");
        varNames.add("WSCallerCookies");
        varNames.add("WSCaller.requestHeaders");
        varNames.add("WSCaller.responseHeaders");
        varNames.add("httpheader.request.SOAPAction");
        varNames.add("httpheader.request.remoteAddress");

        //--------------------------------------------------------
        // ws listeners
        //--------------------------------------------------------
        varNames.add("WSServerNameAndPort");
        varNames.add("WSListener.requestHeaders");
        varNames.add("WSListener.responseHeaders");

        //--------------------------------------------------------
        // both Caller or Listener
        //--------------------------------------------------------
        varNames.add("WSAuthSubject");
        varNames.add("WSAttachmentFileName.*");
        varNames.add("WSAttachment.*");
        varNames.add("WSAttachmentName.*");
        varNames.add("WSAttachmentContent-Type.*");
        varNames.add("WSAttachmentContent-ID.*");
        return varNames;
    }



    /**
     * return list of retrieved variable-infos
     */
    @Override
    public List<IBISModuleVariableInfo> getModuleVariables(IBISPropertyHandler moduleProperties) {

        List<IBISModuleVariableInfo> varDefs = new ArrayList<IBISModuleVariableInfo>();

        // Listener and caller modules get separate variable lists; only the attachment variables
        // further down are shared by both.
        if (moduleProperties.getBoolProperty("ListenerConnector")){
            //--------------------------------------------------------
            // ws listeners - Listener
            //--------------------------------------------------------
            varDefs.add(new IBISModuleVariableInfo("httpheader.request.SOAPAction"));
            varDefs.add(new IBISModuleVariableInfo("httpheader.request.remoteAddress"));
            varDefs.add(new IBISModuleVariableInfo("WSServerNameAndPort"));
            varDefs.add(new IBISModuleVariableInfo("WSListener.requestHeaders", XsdConstants.QNAME_IS_ANYELEMENT, IBISModuleVariableInfo.UsageMode.WRITE));
            varDefs.add(new IBISModuleVariableInfo("WSListener.responseHeaders", XsdConstants.QNAME_IS_ANYELEMENT, IBISModuleVariableInfo.UsageMode.READ));
            // WSAuthSubject is offered only when the server trust store is activated.
            if (moduleProperties.getBoolProperty("WS-Security.Server.TrustStore.Activated", false)){
                //the listener sets the auth subject
                varDefs.add(new IBISModuleVariableInfo("WSAuthSubject", XsdConstants.QNAME_IS_ANYELEMENT, IBISModuleVariableInfo.UsageMode.WRITE));
            }
        }else{
            //--------------------------------------------------------
            // ws listeners - Caller
            //--------------------------------------------------------
            varDefs.add(new IBISModuleVariableInfo("ISHttpResponseCode"));
            varDefs.add(new IBISModuleVariableInfo("WSCallerCookies", XsdConstants.QNAME_IS_ANYELEMENT, IBISModuleVariableInfo.UsageMode.READ_WRITE));
            varDefs.add(new IBISModuleVariableInfo("WSCaller.requestHeaders", XsdConstants.QNAME_IS_ANYELEMENT, IBISModuleVariableInfo.UsageMode.READ));
            varDefs.add(new IBISModuleVariableInfo("WSCaller.responseHeaders", XsdConstants.QNAME_IS_ANYELEMENT, IBISModuleVariableInfo.UsageMode.WRITE));
        }


        boolean enableMTOM = false;
        boolean extractIncomingBinaryData = false;

        // When present, 'MTOMAttachments' overrides both separate flags. For example,
        // MTOMAttachments=false with enableMTOM=true turns both off, so no attachment variables
        // are listed.
        if (moduleProperties.containsProperty("MTOMAttachments")){
            //the property 'MTOMAttachments' switches both settings
            enableMTOM = moduleProperties.getBoolProperty("MTOMAttachments");
            extractIncomingBinaryData = moduleProperties.getBoolProperty("MTOMAttachments");
        }else{
            enableMTOM = moduleProperties.getBoolProperty("enableMTOM", false);
            extractIncomingBinaryData = moduleProperties.getBoolProperty("extractIncomingBinaryData", false);
        }

        // Either flag adds the numbered attachment file, content and name variables. The count,
        // Content-ID and Content-Type variables are added only when incoming binary data is
        // extracted.
        if(enableMTOM || extractIncomingBinaryData) {
            varDefs.add(new IBISModuleVariableInfo("WSAttachmentFileName.[number]", IBISModuleVariableInfo.UsageMode.READ_WRITE));
            varDefs.add(new IBISModuleVariableInfo("WSAttachment.[number]", XsdConstants.QNAME_XSD_BASE64BINARY, IBISModuleVariableInfo.UsageMode.READ_WRITE));
            varDefs.add(new IBISModuleVariableInfo("WSAttachmentName.[number]", IBISModuleVariableInfo.UsageMode.READ_WRITE));


            if(extractIncomingBinaryData) {
                varDefs.add(new IBISModuleVariableInfo("WSAttachmentNumber", XsdConstants.QNAME_XSD_INT));
                varDefs.add(new IBISModuleVariableInfo("WSAttachmentContent-ID.[number]"));
                varDefs.add(new IBISModuleVariableInfo("WSAttachmentContent-Type.[number]"));

            }
        }
        return varDefs;
    }

    @Override
    public boolean containsReferencesInModuleProperties(RepositoryReferenceFinder.Filter filter) {
        // This method only says whether references should be looked for; the only type it answers
        // for is WSDL, or nested inspection when the filter asks for it.
        if(filter.isTypeMatchOrShouldInspectNested(RepositoryReferenceInfo.Type.WSDL)){
            return true;
        }
        return false;
    }

    @Override
    public List<RepositoryReferenceInModuleInfo> getReferencesInModuleProperties(IBISPropertyHandler moduleProperties,
            ModuleLocationInfo moduleLocationInfo, RepositoryReferenceFinder.Filter filter) {

        String wsdlData = moduleProperties.getProperty("WsdlData");
        // Without WSDL text there is nothing to scan, and a shared empty list is returned.
        if(StringUtil.isNotSet(wsdlData)){
            return Collections.emptyList();
        }
        // Collects the repository paths that appear as repository URLs inside the WSDL; being a
        // set, repeated references give one entry each.
        Set<String> containedRepositoryPaths = FinderUtil.getPathsFromRepositoryURLsInsideWSDL(new StringReader(wsdlData), null);
        if(containedRepositoryPaths.isEmpty()){
            return Collections.emptyList();
        }

        List<RepositoryReferenceInModuleInfo> resultList = new ArrayList<RepositoryReferenceInModuleInfo>();
        for(String containedRepositoryPath : containedRepositoryPaths){
            // The reference type is worked out from each path on its own, so one WSDL can report
            // references of different types.
            RepositoryReferenceInfo.Type type = FinderUtil.deriveTypeFromPath(containedRepositoryPath);
            RepositoryReferenceInModuleInfo result = new RepositoryReferenceInModuleInfo(type, moduleLocationInfo);
            result.setRepositoryObjectPath(containedRepositoryPath);
            resultList.add(result);
        }
        return resultList;
    }

    @Override
    public boolean migrateReferencesInModuleProperties(IBISPropertyHandler moduleProperties, Map<String, String> changedPathsMap,
            Map<String, String> changedUUIDsMap) {
    	// Nothing to migrate when no paths were renamed; the UUID map is not read here.
    	if(changedPathsMap.isEmpty()){
            return false;
        }

        boolean changed = false;

        String wsdlData = moduleProperties.getProperty("WsdlData");
        if(StringUtil.isSet(wsdlData)){

            Document wsdlDoc = null;
            try {
                // A WSDL that cannot be parsed is logged at debug level and left unchanged, and
                // the method then returns false.
                wsdlDoc = XmlUtil.getDocument(new StringReader(wsdlData));
            } catch (VelnonexException e) {
                Tracer.debug("migrateReferencesInModuleProperties() error parsing wsdl: " + e.getMessage());
            }
            if(wsdlDoc != null){
                // 'WsdlData' is rewritten only when the WSDL migration reports a change, so
                // unchanged properties keep their original formatting.
                if(FinderUtil.migrateReferencesInsideWSDL(wsdlDoc, changedPathsMap)){
                    moduleProperties.setProperty("WsdlData", XmlUtil.serialize(wsdlDoc));
                    Tracer.debug("migrateReferencesInModuleProperties() migrated references inside 'WsdlData' property");
                    changed = true;
                }
            }
        }
        return changed;
    }
}
