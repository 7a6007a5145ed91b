/*
 * Keeps, for each workflow instance, its correlation set values and the WS-Addressing message IDs
 * it sent, stored in the execution data facade, and uses them to route incoming messages to a
 * waiting instance. Each writing method reads the instance's MapProperty by key, changes it and
 * stores it back, and is synchronized so that these read-modify-write cycles do not interleave.
 * Values come from getCorrelationValues, which reads each set property through a WSDL property
 * alias and its optional XPath query, taking the message part or else the first SOAP body element.
 * removeOldCorrelations deletes entries whose key the queue no longer reports.
 */
package com.velnonex.ibis.server.websvc;

import com.velnonex.ibis.configuration.utils.wsdl.extensions.el.PropertyAlias;
import com.velnonex.ibis.configuration.utils.wsdl.extensions.el.Query;
import com.velnonex.ibis.configuration.webservice.DefinitionUtil;
import com.velnonex.ibis.plugins.webservice.Correlation;
import com.velnonex.ibis.plugins.webservice.WSConnectorProperties;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.datafacade.ExecutionDataFacade;
import com.velnonex.ibis.server.log.IBISLogsDAOFactory;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.utils.property.type.WSDLMessageProperty;
import com.velnonex.ibis.utils.workflow.correlation.CorrelationSet;
import com.velnonex.ibis.utils.workflow.wsdl.WorkflowWSDL;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.dom4j.Element;
import org.dom4j.XPath;
import org.w3c.dom.Node;

/**
 * Correlates web service messages with the workflow instances waiting for them. Each instance's
 * correlation set values are kept in the execution data under the key
 * &lt;workflow name&gt;##&lt;process id&gt;: one map per initiated correlation set, from the
 * property name to its value, and the WS-Addressing message IDs the instance sent.
 */
public class CorrelationRegistry {

	private static final IBISTracer Tracer = IBISTracer.getTracer(CorrelationRegistry.class);

	/**
	 * The separator is part of the prefix in getInstances, so a workflow "Order" never takes the
	 * keys of a workflow "Order2".
	 */
	private static final String KEY_SEPARATOR = "##";
	/**
	 * Name of the instance entry that holds the sent message IDs; each ID is stored as a property
	 * whose name and value are both the ID, which is what containsProperty tests in
	 * findWorkflowInstance(String, String).
	 */
	private static final String MESSAGE_IDS = "MessageIDs";
	/**
	 * Callers that reach the registry through getInstance share this one object, and with it the
	 * lock of the synchronized methods.
	 */
	private static final CorrelationRegistry INSTANCE = new CorrelationRegistry();

	public static CorrelationRegistry getInstance() {
		return INSTANCE;
	}

	/**
	 * @return the key of a workflow instance, e.g. "Order##4711"
	 */
	public static String getWorkflowInstanceKey(String processId, String workflowName) {
		// The workflow name comes first even though the parameters list the process id first;
		// getInstances relies on this order when it cuts the prefix off to get the process id.
		return workflowName + KEY_SEPARATOR + processId;
	}

	private ExecutionDataFacade getExecutionDataFacade() {
		return ServerComponentRegistry.getInstance().getDataFacade().getExecutionDataFacade();
	}

	/**
	 * Initiates or checks the correlation sets of a web service connector for a message of the
	 * instance given by the workflow properties' "ISProcessId".
	 *
	 * @param isRequest true for the request of an invoke, false for its response or a received
	 *        message; a correlation with a pattern only applies to its kind of message
	 * @throws VelnonexException when a set is initiated twice or a message does not match its set
	 */
	public synchronized void handleCorrelationSets(WSConnectorProperties wsConnectorProperties, WorkflowData workflowData,
			WSDLMessageProperty msgProperty, SOAPMessage message, boolean isRequest, IBISPropertyHandler workflowProperties)
			throws VelnonexException {
		// The instance comes from the workflow properties, not from workflowData; without
		// ISProcessId the string concatenation yields a key such as "Order##null".
		String processId = workflowProperties.getProperty("ISProcessId");
		String key = getWorkflowInstanceKey(processId, workflowData.getWorkflowNameObject().getName());
		ExecutionDataFacade edf = getExecutionDataFacade();
		// The first message of an instance finds no stored data, so it starts from an empty map
		// named by the key.
		MapProperty instance = edf.getCorrelationSetInstances(key);
		if (instance == null) {
			instance = new MapProperty(key);
		}
		for (Correlation correlation : wsConnectorProperties.getCorrelations()) {
			if (!appliesTo(correlation.getPattern(), isRequest)) {
				continue;
			}
			String setName = correlation.getCorrelationSet();
			// Values are read before the initiate check, so an unknown set or a missing alias
			// throws even for a correlation that would only be compared.
			MapProperty values = getCorrelationValues(workflowData, setName, msgProperty, message);
			MapProperty initiated = (MapProperty) instance.get(setName);
			String initiate = correlation.getInitiate();
			// The initiate value "yes" needs a set that is not yet initiated. "join" initiates the
			// set the first time and later falls through to the comparison below. Any other value
			// needs an initiated set whose values equal the message's. Example: a join on a set
			// stored as {id=7}, with a message carrying id=8, throws the mismatch error.
			if (Correlation.INITIATE_YES.equals(initiate)) {
				if (initiated != null) {
					throw new VelnonexException("Correlation set " + setName + " is already initiated for " + key);
				}
				instance.setProperty(values);
			} else if (Correlation.INITIATE_JOIN.equals(initiate) && initiated == null) {
				instance.setProperty(values);
			} else if (initiated == null) {
				throw new VelnonexException("Correlation set " + setName + " is not initiated for " + key);
			} else if (!initiated.compareValue(values)) {
				throw new VelnonexException("The message does not match correlation set " + setName + " of " + key);
			}
		}
		// This store call is reached only when every applying correlation passed; any exception
		// above skips it.
		edf.setCorrelationSetInstances(instance);
	}

	private static boolean appliesTo(String pattern, boolean isRequest) {
		// A missing or request-response pattern applies to both directions. PATTERN_REQUEST
		// applies only when isRequest is true, and any other pattern only when it is false.
		if (pattern == null || Correlation.PATTERN_REQUEST_RESPONSE.equals(pattern)) {
			return true;
		}
		return isRequest == Correlation.PATTERN_REQUEST.equals(pattern);
	}

	/**
	 * @return the process id of the waiting instance of the workflow whose correlation sets match
	 *         the message, or null
	 */
	public String findWorkflowInstance(WSConnectorProperties wsConnectorProperties, WorkflowData workflowData,
			WSDLMessageProperty msgProperty, SOAPMessage message) throws VelnonexException {
		// Not synchronized, and it checks every correlation whatever its pattern. The first
		// correlation in the connector's order that matches decides, and within it the first
		// instance in key order.
		String workflowName = workflowData.getWorkflowNameObject().getName();
		for (Correlation correlation : wsConnectorProperties.getCorrelations()) {
			String setName = correlation.getCorrelationSet();
			MapProperty values = getCorrelationValues(workflowData, setName, msgProperty, message);
			// getInstances reads the stored keys again for each correlation; an instance that
			// never initiated the set has no MapProperty under its name and fails the instanceof
			// test.
			for (Map.Entry<String, MapProperty> instance : getInstances(workflowName).entrySet()) {
				IBISProperty initiated = instance.getValue().get(setName);
				if (initiated instanceof MapProperty && ((MapProperty) initiated).compareValue(values)) {
					return instance.getKey();
				}
			}
		}
		return null;
	}

	/**
	 * @return the process id of the instance of the workflow that sent the message with the
	 *         WS-Addressing message ID relatesTo, or null
	 */
	public String findWorkflowInstance(String workflowName, String relatesTo) {
		// Instances that never registered a message ID have no MessageIDs entry and are skipped;
		// the first instance in key order that holds relatesTo exactly wins.
		for (Map.Entry<String, MapProperty> instance : getInstances(workflowName).entrySet()) {
			IBISProperty messageIds = instance.getValue().get(MESSAGE_IDS);
			if (messageIds instanceof MapProperty && ((MapProperty) messageIds).containsProperty(relatesTo)) {
				return instance.getKey();
			}
		}
		return null;
	}

	/**
	 * @return the correlation data of the workflow's instances by process id
	 */
	private Map<String, MapProperty> getInstances(String workflowName) {
		Map<String, MapProperty> instances = new LinkedHashMap<>();
		ExecutionDataFacade edf = getExecutionDataFacade();
		// The match ignores case: the prefix "order##" accepts the key "Order##4711", and the
		// substring after the prefix gives "4711" with its own case.
		String prefix = (workflowName + KEY_SEPARATOR).toLowerCase();
		for (String key : edf.getCorrelationWorkflowInstanceKeys()) {
			if (key.toLowerCase().startsWith(prefix)) {
				MapProperty instance = edf.getCorrelationSetInstances(key);
				// A key can be removed between listing it and reading it; such keys are left out
				// and not returned with a null map.
				if (instance != null) {
					instances.put(key.substring(prefix.length()), instance);
				}
			}
		}
		return instances;
	}

	/**
	 * Remembers the WS-Addressing message ID of a message the instance sent, so that a reply
	 * relating to it finds the instance.
	 */
	public synchronized void registerWorkflowInstance(String processId, String workflowName, String messageId) {
		String key = getWorkflowInstanceKey(processId, workflowName);
		ExecutionDataFacade edf = getExecutionDataFacade();
		MapProperty instance = edf.getCorrelationSetInstances(key);
		if (instance == null) {
			instance = new MapProperty(key);
		}
		MapProperty messageIds = (MapProperty) instance.get(MESSAGE_IDS);
		if (messageIds == null) {
			// The new ID map is attached to the instance before the ID goes in, so it is stored
			// together with the instance below.
			messageIds = new MapProperty(MESSAGE_IDS);
			instance.setProperty(messageIds);
		}
		// Registering the same ID twice sets the same property name again, so each ID appears
		// once.
		messageIds.setProperty(new StringProperty(messageId, messageId));
		edf.setCorrelationSetInstances(instance);
	}

	/**
	 * Forgets all correlation data of the instance.
	 */
	public synchronized void unregisterWorkflowInstance(String processId, String workflowName) {
		// Correlation sets and message IDs both live under the one instance key, so both are
		// dropped together.
		getExecutionDataFacade().removeCorrelationSetInstances(getWorkflowInstanceKey(processId, workflowName));
	}

	/**
	 * Removes the correlation data of all instances that no longer wait in the queue.
	 */
	public synchronized void removeOldCorrelations() {
		try {
			// Keys are compared exactly with the ones the queue reports, unlike the lookup in
			// getInstances, which ignores case.
			Set<String> activeKeys = IBISLogsDAOFactory.getDAO().getWorkflowsInQueue();
			ExecutionDataFacade edf = getExecutionDataFacade();
			for (String key : edf.getCorrelationWorkflowInstanceKeys()) {
				if (!activeKeys.contains(key)) {
					Tracer.debug("removeOldCorrelations: remove " + key);
					edf.removeCorrelationSetInstances(key);
				}
			}
		} catch (Exception e) {
			Tracer.error("removeOldCorrelations: ", e);
		}
	}

	/**
	 * @return the values of the correlation set's properties in the message, named by the set
	 */
	private MapProperty getCorrelationValues(WorkflowData workflowData, String setName, WSDLMessageProperty msgProperty,
			SOAPMessage message) throws VelnonexException {
		// Set names resolve against the workflow's own definitions; an unknown name is an error,
		// not an empty match.
		CorrelationSet correlationSet = workflowData.getCorrelationSets().getCorrelationSet(setName);
		if (correlationSet == null) {
			throw new VelnonexException("Unknown correlation set " + setName + " in workflow " + workflowData.getWorkflowNameObject().getName());
		}
		MapProperty values = new MapProperty(setName);
		for (QName propertyName : correlationSet.getProperties()) {
			// Each entry is named by QName.toString(), for example "{urn:po}orderId", or just
			// "orderId" when there is no namespace; the maps that the callers compare carry these
			// names.
			values.setProperty(new StringProperty(propertyName.toString(), getPropertyValue(workflowData, propertyName, msgProperty, message)));
		}
		return values;
	}

	/**
	 * Applies the property alias of the message's type (or the first one) to its part.
	 */
	private String getPropertyValue(WorkflowData workflowData, QName propertyName, WSDLMessageProperty msgProperty,
			SOAPMessage message) throws VelnonexException {
		PropertyAlias alias = null;
		for (WorkflowWSDL wsdl : workflowData.getWsdls().getWorkflowWSDLs()) {
			if (wsdl.getWSDLDefinition() == null) {
				continue;
			}
			for (PropertyAlias candidate : DefinitionUtil.getPropertyAliasList(propertyName, wsdl.getWSDLDefinition().getDefinition())) {
				// The first alias found in any WSDL is kept as a fallback. A later alias replaces
				// it only when its message type equals the message's name, so the last such match
				// wins. Without msgProperty or a message name, the fallback stays.
				if (alias == null || (msgProperty != null && msgProperty.getMessageName() != null
						&& msgProperty.getMessageName().equals(candidate.getMessageType()))) {
					alias = candidate;
				}
			}
		}
		if (alias == null) {
			throw new VelnonexException("No property alias found for correlation property " + propertyName);
		}
		String partXml = getPartValue(alias.getPart(), msgProperty, message);
		Query query = alias.getQuery();
		// A missing or blank query uses the whole part XML as the value.
		if (query == null || query.getQueryContent() == null || query.getQueryContent().trim().isEmpty()) {
			return partXml;
		}
		Element part = XmlUtil.getDocument(new StringReader(partXml)).getRootElement();
		String expression = query.getQueryContent().trim();
		// A path with one leading slash is made relative to the part's root element: "/id" becomes
		// "./id", which yields "7" on the part <po><id>7</id></po>. A "//" path is left unchanged.
		if (expression.startsWith("/") && !expression.startsWith("//")) {
			expression = "." + expression;
		}
		XPath xpath = part.createXPath(expression);
		if (query.getQueryNamespaces() != null) {
			xpath.setNamespaceURIs(query.getQueryNamespaces());
		}
		// valueOf gives the XPath string value, which is an empty string when nothing matches, so
		// a missing node correlates as "".
		return xpath.valueOf(part);
	}

	/**
	 * @return the part's value from the message variable, or else the first element of the SOAP body
	 */
	private String getPartValue(String partName, WSDLMessageProperty msgProperty, SOAPMessage message) throws VelnonexException {
		// When both names are given, the part in the message variable takes precedence over the
		// SOAP body.
		if (msgProperty != null && partName != null) {
			IBISProperty part = msgProperty.getPartsProperties().get(partName);
			if (part != null) {
				return part.getStringValue();
			}
		}
		try {
			// Text and comment nodes, such as whitespace before the payload, are skipped; only the
			// first element child is serialized, by an identity transformer.
			for (Node node = message.getSOAPBody().getFirstChild(); node != null; node = node.getNextSibling()) {
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					StringWriter writer = new StringWriter();
					TransformerFactory.newInstance().newTransformer().transform(new DOMSource(node), new StreamResult(writer));
					return writer.toString();
				}
			}
		} catch (SOAPException | javax.xml.transform.TransformerException e) {
			throw new VelnonexException("Could not read the SOAP body for correlation", e);
		}
		// Reached when there is no usable part and the body has no element child.
		throw new VelnonexException("No value for message part " + partName + " to correlate");
	}
}
