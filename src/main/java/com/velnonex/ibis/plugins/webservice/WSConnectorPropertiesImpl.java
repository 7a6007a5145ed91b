/*
 * Builds the web-service settings of one module inside a workflow. These settings say whether the
 * module listens, whether its endpoint comes from a workflow partner link, and which per-instance
 * values it has, such as PartnerLink, Operation and Correlations. Each constructor first copies
 * the names and fills the instance-property handler. It then derives the listener, partner-link
 * and Metro flags. Finally it takes endpoint properties either from the partner link's invoked or
 * provided endpoint or from the module's own properties. The static merge method builds a
 * temporary instance and folds its endpoint and instance values into the module properties.
 */
package com.velnonex.ibis.plugins.webservice;

import com.velnonex.ibis.configuration.module.ModuleData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.partnerlink.EndpointProperties;
import com.velnonex.ibis.utils.workflow.partnerlink.PartnerLinkEndpoint;
import com.velnonex.ibis.utils.workflow.partnerlink.WorkflowPartnerLink;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Getters read the final fields set in the constructor, except the instance-property getters,
 * which read the handler live on every call.
 */
public class WSConnectorPropertiesImpl implements WSConnectorProperties, Serializable {

	private static final long serialVersionUID = 1L;

	private static final IBISTracer Tracer = IBISTracer.getTracer(WSConnectorPropertiesImpl.class);

	private final String moduleName;
	private final String workflowName;
	private final String pluginName;
	private final String description;
	private final boolean listener;
	private final boolean usePartnerLink;
	private final boolean useMetro;
	/**
	 * Null when a partner link is used but the workflow, the PartnerLink value, the link or its
	 * endpoint is missing. Callers can test for this through isEndpointPropertiesNull.
	 */
	private final EndpointProperties endpointProperties;
	/**
	 * Holds per-instance values such as PartnerLink and Operation. In the WorkflowModuleData
	 * constructor this is the same handler object that is stored on the module data, so changes
	 * are seen by both.
	 */
	private final IBISPropertyHandler moduleInstanceProperties;

	public WSConnectorPropertiesImpl(IBISPropertyHandler moduleProperties, WorkflowData workflowData, WorkflowModuleData moduleData, boolean workflowIsReadOnly) {
		this.moduleName = moduleData.getModuleName();
		this.workflowName = workflowData.getWorkflowName();
		this.pluginName = moduleData.getPluginName();
		this.description = moduleData.getComment();
		this.listener = WebServiceConnectorUtil.isWebServiceListener(pluginName, moduleProperties);

		IBISPropertyHandler wfModulePH = moduleData.getWFModulePropertyHandler();
		// A missing handler is replaced by an empty one and stored back on the module data, so
		// later reads of the module data find the same handler this object uses.
		if (wfModulePH == null) {
			Tracer.debug("Module " + moduleName + " has no WFModulePropertyHandler, creating it...");
			wfModulePH = new IBISPropertyHandler();
			moduleData.setWFModulePropertyHandler(wfModulePH);
		}
		this.moduleInstanceProperties = wfModulePH;
		// Must run after moduleInstanceProperties is assigned, because for Reply the answer
		// depends on whether that handler contains PartnerLink.
		usePartnerLink = isUsePartnerLink(pluginName, moduleProperties, moduleInstanceProperties);
		// Parsed as (usePartnerLink || moduleProperties == null) ? true : flag. So partner-link
		// modules and a null handler give true, and otherwise the useMetro property decides,
		// defaulting to false.
		useMetro = usePartnerLink || moduleProperties == null ? true : moduleProperties.getBoolProperty("useMetro", false);
		if (usePartnerLink) {
			// getPartnerLink reads moduleInstanceProperties, and the endpoint choice reads
			// listener, so both must already be set at this point.
			endpointProperties = getEndpointPropertiesFromPartnerLink(workflowData);
			if (endpointProperties != null) {
				// Partner-link endpoints follow the workflow's read-only state, while
				// module-defined endpoints are always editable.
				endpointProperties.setEndpointPropertiesReadOnly(workflowIsReadOnly);
			}
		}
		else {
			endpointProperties = new WSConnectorDefinedEndpointProperties(moduleProperties);
			endpointProperties.setEndpointPropertiesReadOnly(false);
		}
	}
	
	public WSConnectorPropertiesImpl(IBISPropertyHandler moduleProperties, I_Workflow workflow, ModuleData moduleData, MapProperty wsConnectorInstanceProperties, boolean workflowIsReadOnly) {
		this.moduleName = moduleData.getModuleName();
		this.workflowName = workflow.getName();
		this.pluginName = moduleData.getPluginName();
		this.description = moduleData.getComment();
		moduleInstanceProperties = new IBISPropertyHandler();
		// Wraps the given instance map in a fresh handler rather than reading it from module data.
		moduleInstanceProperties.setProperties(wsConnectorInstanceProperties);
		this.listener = WebServiceConnectorUtil.isWebServiceListener(pluginName, moduleProperties);
		usePartnerLink = isUsePartnerLink(pluginName, moduleProperties, moduleInstanceProperties);
		useMetro = usePartnerLink || moduleProperties == null ? true : moduleProperties.getBoolProperty("useMetro", false);
		if (isUsePartnerLink()) {
			endpointProperties = getEndpointPropertiesFromPartnerLink(workflow);
			if (endpointProperties != null) {
				endpointProperties.setEndpointPropertiesReadOnly(workflowIsReadOnly);
			}
		}
		else {
			endpointProperties = new WSConnectorDefinedEndpointProperties(moduleProperties);
			endpointProperties.setEndpointPropertiesReadOnly(false);
		}
	}
	
	public WSConnectorPropertiesImpl(IBISPropertyHandler mergedModuleAndWFModuleProperties, WorkflowData workflowData, String moduleName, String pluginName, boolean workflowIsReadOnly) {
		this.moduleName = moduleName;
		this.workflowName = workflowData.getWorkflowName();
		this.pluginName = pluginName;
		this.description = "";
		this.listener = WebServiceConnectorUtil.isWebServiceListener(pluginName, mergedModuleAndWFModuleProperties);
		
		this.moduleInstanceProperties = new IBISPropertyHandler();
		// Every merged property is copied into the instance handler, so here module-level
		// properties also count as instance properties.
		for (String propertyName: mergedModuleAndWFModuleProperties.getPropertyNames()) {
			moduleInstanceProperties.setProperty(mergedModuleAndWFModuleProperties.get(propertyName));
		}

		usePartnerLink = isUsePartnerLink(pluginName, mergedModuleAndWFModuleProperties, moduleInstanceProperties);
		// Unlike the other constructors there is no null guard, since the merged handler has
		// already been dereferenced above.
		useMetro = usePartnerLink || mergedModuleAndWFModuleProperties.getBoolProperty("useMetro", false);
		if (isUsePartnerLink()) {
			endpointProperties = getEndpointPropertiesFromPartnerLink(workflowData);
			if (endpointProperties != null) {
				endpointProperties.setEndpointPropertiesReadOnly(workflowIsReadOnly);
			}
		}
		else {
			endpointProperties = new WSConnectorDefinedEndpointProperties(mergedModuleAndWFModuleProperties);
			endpointProperties.setEndpointPropertiesReadOnly(false);
		}
	}
	
	/**
	 * Compares case-insensitively against the five web-service plugin names. A null name throws
	 * NullPointerException.
	 */
	public static boolean isPluginWithWSConnectorProperties(String pluginName) {
		return pluginName.equalsIgnoreCase("Web Services Connector")
				|| pluginName.equalsIgnoreCase("Receive")
				|| pluginName.equalsIgnoreCase("OnMessage")
				|| pluginName.equalsIgnoreCase("Invoke")
				|| pluginName.equalsIgnoreCase("Reply");
	}

	public static void mergeModuleAndWFModuleProperties(IBISPropertyHandler moduleProperties, WorkflowModuleData moduleData, WorkflowData workflowData) throws VelnonexException {
		// Builds a temporary instance that treats the workflow as read-only. As a side effect, it
		// may attach an empty instance handler to moduleData.
		WSConnectorProperties wsProperties = new WSConnectorPropertiesImpl(moduleProperties, workflowData, moduleData, true);
		
		// ListenerConnector and createInstance are only filled in when absent, so values already
		// in the module properties win.
		if (!moduleProperties.containsProperty("ListenerConnector")) {
			moduleProperties.setProperty("ListenerConnector", WebServiceConnectorUtil.isWebServiceListener(moduleData.getPluginName(), moduleProperties));
		}
		if (!moduleProperties.containsProperty("createInstance")) {
			moduleProperties.setProperty("createInstance", wsProperties.isCreateInstance());
		}

		if (wsProperties.isUsePartnerLink()) {
			if (!wsProperties.isEndpointPropertiesNull()) {
				Tracer.debug("mergeModuleAndWFModuleProperties(): copying partnerLink endpointProperties to moduleProperties");
				IBISPropertyHandler endpointProperties = wsProperties.getEndpointProperties().getEndpointPropertyHandler();
				// Partner-link endpoint properties overwrite module values of the same name. Each
				// is copied, so later changes to the module properties do not reach the partner
				// link.
				for (String endpointPropertyName: endpointProperties.getPropertyNames()) {
					Tracer.debug("mergeModuleAndWFModuleProperties(): setting property " + endpointPropertyName);
					moduleProperties.setProperty(endpointProperties.get(endpointPropertyName).copy());
				}
			}
			moduleProperties.setProperty("useMetro", true);
		}

		for (IBISProperty property: wsProperties.getWSConnectorInstanceProperties()) {
			// An instance value is applied only when the module lacks the property or holds an
			// empty string. For example, module Operation "" plus instance Operation "getOrder"
			// gives "getOrder", while module Operation "x" stays "x".
			if (moduleProperties.containsProperty(property.getName()) && !"".equals(moduleProperties.getProperty(property.getName()))) {
				Tracer.debug("mergeModuleAndWFModuleProperties(): property " + property.getName() + " already exists, will NOT be overwritten");
			}
			else {
				Tracer.debug("mergeModuleAndWFModuleProperties(): setting property " + property.getName());
				moduleProperties.setProperty(property);
			}
		}
	}

	/**
	 * Logs a warning and returns null on any missing piece instead of throwing, so the
	 * constructors can leave endpointProperties null.
	 */
	private EndpointProperties getEndpointPropertiesFromPartnerLink(WorkflowData workflowData) {
		if (workflowData != null) {
			String partnerLinkName = getPartnerLink();
			if (partnerLinkName != null) {
				WorkflowPartnerLink partnerLink = workflowData.getPartnerLinks().getPartnerLink(partnerLinkName);
				return getEndpointPropertiesFromPartnerLink(partnerLink, partnerLinkName);
			}
			else {
				Tracer.warn("Could not get EndpointProperties for WS-Connector '" + moduleName + "': usePartnerLink is true but no PartnerLink property set");
			}
		}
		else {
			Tracer.warn("Could not get EndpointProperties for WS-Connector '" + moduleName + "': usePartnerLink is true but given workflow is null");
		}
		return null;
	}
	
	private EndpointProperties getEndpointPropertiesFromPartnerLink(I_Workflow workflow) {
		// Same lookup as the WorkflowData overload, but it reads the PartnerLink value before
		// checking the workflow for null.
		String partnerLinkName = getPartnerLink();
		if (workflow != null) {
			if (partnerLinkName != null) {
				WorkflowPartnerLink partnerLink = workflow.getPartnerLinks().getPartnerLink(partnerLinkName);
				return getEndpointPropertiesFromPartnerLink(partnerLink, partnerLinkName);
			}
			else {
				Tracer.warn("Could not get EndpointProperties for WS-Connector '" + moduleName + "': usePartnerLink is true but no PartnerLink property set");
			}
		}
		else {
			Tracer.warn("Could not get EndpointProperties for WS-Connector '" + moduleName + "': usePartnerLink is true but given workflow is null");
		}
		return null;
	}
	
	private EndpointProperties getEndpointPropertiesFromPartnerLink(WorkflowPartnerLink partnerLink, String partnerLinkName) {
		if (partnerLink != null) {
			// Non-listener modules other than Reply, such as Invoke, use the invoked endpoint.
			// Listeners and Reply use the provided endpoint.
			PartnerLinkEndpoint endpoint = !listener && !isReply() ? partnerLink.getInvokedEndpoint() : partnerLink.getProvidedEndpoint();
			if (endpoint != null) {
				return endpoint.getEndpointProperties();
			}
			else {
				Tracer.warn("Could not get EndpointProperties for WS-Connector '" + moduleName + "': " + (!listener && !isReply() ? "Invoked-" : "Provided-") + "Endpoint is null for PartnerLink " + partnerLinkName);
			}
		}
		else {
			Tracer.warn("Could not get EndpointProperties for WS-Connector '" + moduleName + "': PartnerLink '" + partnerLinkName + "' not found");
		}
		return null;		
	}


	/* (non-Javadoc)
	 * @see com.velnonex.ibis.plugins.webservice.WSConnectorProperties#getEndpointProperties()
	 */
	public EndpointProperties getEndpointProperties() {
		return endpointProperties;
	}
	
	/* (non-Javadoc)
	 * @see com.velnonex.ibis.plugins.webservice.WSConnectorProperties#isEndpointPropertiesNull()
	 */
	public boolean isEndpointPropertiesNull() {
		// Also true when an endpoint exists but reports its own properties as null.
		return endpointProperties == null || endpointProperties.isEndpointPropertiesNull();
	}
	
	/* (non-Javadoc)
	 * @see com.velnonex.ibis.plugins.webservice.WSConnectorProperties#getWorkflowName()
	 */
	public String getWorkflowName() {
		return workflowName;
	}
	
	/* (non-Javadoc)
	 * @see com.velnonex.ibis.plugins.webservice.WSConnectorProperties#getModuleName()
	 */
	public String getModuleName() {
		return moduleName;
	}
	
	/* (non-Javadoc)
	 * @see com.velnonex.ibis.plugins.webservice.WSConnectorProperties#getDescription()
	 */
	public String getDescription() {
		return description;
	}
	
	/* (non-Javadoc)
	 * @see com.velnonex.ibis.plugins.webservice.WSConnectorProperties#isListener()
	 */
	public boolean isListener() {
		return listener;
	}
	
	/* (non-Javadoc)
	 * @see com.velnonex.ibis.plugins.webservice.WSConnectorProperties#isReply()
	 */
	public boolean isReply() {
		// Decided by plugin name alone, ignoring the listener flag.
		return pluginName.equalsIgnoreCase("Reply");
	}
	
	/* (non-Javadoc)
	 * @see com.velnonex.ibis.plugins.webservice.WSConnectorProperties#isCreateInstance()
	 */
	public boolean isCreateInstance() {
		// Only listeners with an endpoint can create instances. An explicit createInstance
		// instance value wins, and otherwise the endpoint's InputConnector decides, defaulting to
		// true. For example, a listener with InputConnector false and no createInstance gives
		// false.
		if (isListener() && endpointProperties != null) {
			boolean isInputConnector = endpointProperties.getEndpointPropertyHandler().getBoolProperty("InputConnector", true);
			return moduleInstanceProperties.getBoolProperty("createInstance", isInputConnector);
		}
		else {
			return false;
		}
	}
	
	public static boolean isWSConnectorInstancePropertyName(String propertyName) {
		// Case-sensitive match against the ten names that belong to instance properties rather
		// than module properties.
		return propertyName.equals("PartnerLink")
				|| propertyName.equals("Operation")
				|| propertyName.equals("OperationIsOneWay")
				|| propertyName.equals("SOAPAction")
				|| propertyName.equals("readWriteSoapBodyContent")
				|| propertyName.equals("IncomingMsgVariable")
				|| propertyName.equals("OutgoingMsgVariable")
				|| propertyName.equals("Fault")
				|| propertyName.equals("createInstance")
				|| propertyName.equals("Correlations");
	}
	
	/**
	 * Reads from module data without building an instance. Unlike the instance method, it turns an
	 * empty string into null.
	 */
	public static String getWSConnectorInstanceProperty(WorkflowModuleData moduleData, String propertyName) {
		IBISPropertyHandler moduleInstancePH = moduleData.getWFModulePropertyHandler();
		if (moduleInstancePH != null && moduleInstancePH.containsProperty(propertyName)) {
			String value = moduleInstancePH.get(propertyName).getStringValue();
			return value != null && value.equals("") ? null : value;
		}
		else {
			return null;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.velnonex.ibis.plugins.webservice.WSConnectorProperties#getWSConnectorInstanceProperty(java.lang.String)
	 */
	public String getWSConnectorInstanceProperty(String propertyName) {
		if (moduleInstanceProperties.containsProperty(propertyName)) {
			// Returns an empty string as-is, so callers needing "unset" semantics must check for
			// it.
			return moduleInstanceProperties.get(propertyName).getStringValue();
		}
		else {
			return null;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.velnonex.ibis.plugins.webservice.WSConnectorProperties#getWSConnectorInstanceProperties()
	 */
	public List<IBISProperty> getWSConnectorInstanceProperties() {
		return moduleInstanceProperties.getPropertyList();
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.plugins.webservice.WSConnectorProperties#isUsePartnerLink()
	 */
	public boolean isUsePartnerLink() {
		return usePartnerLink;
	}

	
	public static boolean isUsePartnerLink(IBISPropertyHandler moduleProperties) {
		// Reads only the module flag, whatever the plugin. The private overload below also applies
		// the plugin rules.
		return moduleProperties.getBoolProperty("usePartnerLink", false);
	}
	
	private static boolean isUsePartnerLink(String pluginName, IBISPropertyHandler moduleProperties, IBISPropertyHandler moduleInstanceProperties) {
		// Web Services Connector uses the module flag (default false). Receive, OnMessage and
		// Invoke always use a partner link. Reply uses one only if a PartnerLink instance value
		// exists. Any other plugin never does.
		if (pluginName.equalsIgnoreCase("Web Services Connector")) {
			return moduleProperties.getBoolProperty("usePartnerLink", false);
		}
		else if (pluginName.equalsIgnoreCase("Receive")
				|| pluginName.equalsIgnoreCase("OnMessage")
				|| pluginName.equalsIgnoreCase("Invoke")) {
			return true;
		}
		else if (pluginName.equalsIgnoreCase("Reply")){
			return moduleInstanceProperties.containsProperty("PartnerLink");
		}
		else {
			return false;
		}
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.plugins.webservice.WSConnectorProperties#isUseMetro()
	 */
	public boolean isUseMetro() {
		return useMetro;
	}
	
	/* (non-Javadoc)
	 * @see com.velnonex.ibis.plugins.webservice.WSConnectorProperties#isReadWriteSoapBodyContent()
	 */
	public boolean isReadWriteSoapBodyContent() {
		String propertyValue = getWSConnectorInstanceProperty("readWriteSoapBodyContent");
		// Only a case-insensitive "true" counts, and null or empty gives false.
		return StringUtil.isSet(propertyValue) && propertyValue.equalsIgnoreCase("true");
	}
	
	/* (non-Javadoc)
	 * @see com.velnonex.ibis.plugins.webservice.WSConnectorProperties#getPartnerLink()
	 */
	public String getPartnerLink() {
		return getWSConnectorInstanceProperty("PartnerLink");
	}
	
	/* (non-Javadoc)
	 * @see com.velnonex.ibis.plugins.webservice.WSConnectorProperties#getOperation()
	 */
	public String getOperation() {
		return getWSConnectorInstanceProperty("Operation");
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.plugins.webservice.WSConnectorProperties#operationIsOneWay()
	 */
	public boolean operationIsOneWay() {
		// An absent property is treated as a two-way operation.
		if (moduleInstanceProperties.containsProperty("OperationIsOneWay")) {
			return moduleInstanceProperties.get("OperationIsOneWay").booleanValue();
		}
		else {
			Tracer.debug("operationIsOneWay: Property 'OperationIsOneWay' does not exist, returning false");
			return false;
		}
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.plugins.webservice.WSConnectorProperties#getCorrelations()
	 */
	public List<Correlation> getCorrelations() {
		List<Correlation> correlations = new ArrayList<Correlation>();
		// Correlations must be a ListProperty whose entries are MapProperty, otherwise a
		// ClassCastException is thrown. A missing property gives an empty list.
		ListProperty listProperty = (ListProperty)moduleInstanceProperties.get("Correlations");
		if (listProperty != null) {
			for (IBISProperty correlationProperty: listProperty.getListValue()) {
				correlations.add(new Correlation((MapProperty) correlationProperty));
			}
		}
		return correlations;
	}

}
