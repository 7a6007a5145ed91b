/*
 * Wraps a dom4j BONAPART document and answers queries about it by building absolute XPath
 * expressions in the bonapart-prefixed namespace and evaluating them from the root element.
 * Diagrams are read from Model/Presentation/Diagrams. Each diagram is paired with its business
 * object from Model/Data/Objects by matching the diagram's uuid. Relations are read from
 * Model/Data/Relations by their source-uuid. Process diagrams are split into business diagrams and
 * system diagrams by the has* checks. Most queries log XPath errors and return an empty list,
 * while the unit and reference-object lookups throw instead.
 */
package com.velnonex.ibis.server.utils.bonapart.model;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.xpath.XPathUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * BonapartModel is an abstraction of a complete BONAPART document.
 * <p>
 * Bonapart modules should work with objects from this model instead of directly on the XML document.
 */
public class BonapartModel {

	private static final IBISTracer Tracer = IBISTracer.getTracer(BonapartModel.class);

	/**
	 * Namespace URI bound to PREFIX_BONAPART in getNamespaceMap; every element name below carries
	 * that prefix, so the XPath expressions resolve only when evaluated with that map.
	 */
	public static final String NAMESPACE_BONAPART = "http://bonapart.btc-ag.com/BonapartXML/";
	private static final String PREFIX_BONAPART = "bonapart";

	private static final String ELEMENT_MODEL = PREFIX_BONAPART + ":Model";
	private static final String ELEMENT_PRESENTATION = PREFIX_BONAPART + ":Presentation";
	private static final String ELEMENT_DIAGRAMS = PREFIX_BONAPART + ":Diagrams";
	private static final String ELEMENT_DIAGRAM = PREFIX_BONAPART + ":Diagram";
	private static final String ELEMENT_DATA = PREFIX_BONAPART + ":Data";
	private static final String ELEMENT_OBJECTS = PREFIX_BONAPART + ":Objects";
	private static final String ELEMENT_OBJECT = PREFIX_BONAPART + ":Object";
	private static final String ELEMENT_RELATIONS = PREFIX_BONAPART + ":Relations";
	private static final String ELEMENT_RELATION = PREFIX_BONAPART + ":Relation";

	/**
	 * Values compared against the type attribute of a Diagram element in getXPathSelectDiagrams.
	 */
	private static final String DIAGRAM_TYPE_PROCESS = "SYST_PROCESS";
	private static final String DIAGRAM_TYPE_ORGANIGRAM = "SYST_ORGCHART";

	public static final String ATTRIBUTE_NAME_UUID = "uuid";
	/**
	 * Values of an Object element's type attribute; the has* checks match the entry point,
	 * physical resource and buffer types.
	 */
	public static final String TYPE_ACTIVITY           = "SYST_ACTIVITY";
	public static final String TYPE_PHYSICALRESOURCE = "SYST_PHYSICALRESOURCE";
	public static final String TYPE_BUFFER = "SYST_BUFFER";
	public static final String TYPE_EXITPOINT = "SYST_EXITPOINT";
	public static final String TYPE_ENTRYPOINT = "SYST_ENTRYPOINT";

	/**
	 * Root of the wrapped document, set once by the constructor; each query reads it, and because
	 * every path starts with '/' the results do not depend on which node the evaluation starts
	 * from.
	 */
	private Node rootElement;

	/**
	 * Creates a new instance of the BonapartModel.
	 * 
	 * @param bonapartXML the bonapart xml document.
	 */
	public BonapartModel(Document bonapartXML) {
		// Only the root element is stored here; no structure is checked, so a document without the
		// expected elements simply yields empty query results.
		parse(bonapartXML);
	}

	/**
	 * Get all diagrams in the diagram package of the type 'process diagram'.
	 * 
	 * @return list of {@link ProcessScenario}s
	 */
	public List<ProcessScenario> getBusinessProcessDiagrams() {
		try {
			// Selects every Diagram of type SYST_PROCESS; the list capacity is the diagram count,
			// but the result can be shorter because diagrams are filtered below.
			List<Node> processElementList = XPathUtil.evaluateXPathAsNodeList(rootElement, getNamespaceMap(), getXPathSelectDiagrams(DIAGRAM_TYPE_PROCESS));
			List<ProcessScenario> scenarioList = new ArrayList<ProcessScenario>(processElementList.size());
			for (Node node : processElementList) {
				Element processElement = (Element) node;

				// get the (business) object element for the diagram
				List<Node> objectElementList = XPathUtil.evaluateXPathAsNodeList(rootElement, getNamespaceMap(), getXPathSelectObjectByUUID(processElement.attributeValue(ATTRIBUTE_NAME_UUID, "")));
				// A diagram without a uuid attribute is looked up with an empty value; if no
				// object matches, the scenario gets a null object element, and if several match,
				// only the first is used.
				ProcessScenario process = new ProcessScenario(processElement, objectElementList.isEmpty() ? null : (Element) objectElementList.get(0));
				// Keeps only diagrams with at least one node whose object is an entry point, the
				// exact complement of the first condition in getSystemDiagrams.
				if (hasStartPoint(process)) {
					scenarioList.add(process);
				}
			}
			return scenarioList;
		}
		catch (VelnonexException e) {
			// One failed evaluation anywhere in the loop discards every scenario already built and
			// returns an empty list.
			Tracer.error("getBusinessProcessDiagrams(): error evaluating XPath", e);
			return new ArrayList<ProcessScenario>();
		}
	}

	/**
	 * get the list of all process scenarios without business startpoints that contain a resource or a buffer
	 */
	public List<ProcessScenario> getSystemDiagrams() {
		try {
			List<Node> processElementList = XPathUtil.evaluateXPathAsNodeList(rootElement, getNamespaceMap(), getXPathSelectDiagrams(DIAGRAM_TYPE_PROCESS));
			List<ProcessScenario> scenarioList = new ArrayList<ProcessScenario>(processElementList.size());
			for (Node node : processElementList) {
				Element processElement = (Element) node;

				// get the (business) object element for the diagram
				List<Node> objectElementList = XPathUtil.evaluateXPathAsNodeList(rootElement, getNamespaceMap(), getXPathSelectObjectByUUID(processElement.attributeValue(ATTRIBUTE_NAME_UUID, "")));
				ProcessScenario process = new ProcessScenario(processElement, objectElementList.isEmpty() ? null : (Element) objectElementList.get(0));
				// Because of short-circuit evaluation, the resource and buffer queries run only
				// for diagrams without an entry point. A diagram with no entry point, no resource
				// and no buffer appears in neither this list nor getBusinessProcessDiagrams.
				if (!hasStartPoint(process) && (hasResource(process) || hasBuffer(process))) {
					scenarioList.add(process);
				}
			}
			return scenarioList;
		}
		catch (VelnonexException e) {
			Tracer.error("getSystemDiagrams(): error evaluating XPath", e);
			return new ArrayList<ProcessScenario>();
		}
	}

	/**
	 * Queries, for each diagram node, the objects that have that node's object uuid and the
	 * entry-point type. It returns true at the first node with exactly one match, so zero or
	 * duplicate matches skip that node. An evaluation error is logged and the loop moves on to the
	 * next node, and a scenario with no nodes returns false.
	 */
	public boolean hasStartPoint(ProcessScenario process) {
		List<BonapartDiagramNode> diagramNodes = process.getDiagramNodes();
		for (BonapartDiagramNode diagramNode : diagramNodes) {
			try {
				// The node's object uuid is inserted between single quotes as it stands, so the
				// query matches only objects whose uuid attribute equals it exactly.
				String xPath = '/' + ELEMENT_MODEL + '/' + ELEMENT_DATA + '/' + ELEMENT_OBJECTS + '/' + PREFIX_BONAPART + ":Object[@uuid='" + diagramNode.getObjectUUID() + "' and @type='" + TYPE_ENTRYPOINT + "']";
				List<Node> diagramNodeObjects = XPathUtil.evaluateXPathAsNodeList(rootElement, getNamespaceMap(), xPath);
				if (diagramNodeObjects.size() != 1) {
					continue;
				}
				// got it!
				return true;
			}
			catch (VelnonexException e) {
				Tracer.error("hasStartPoint()", e);
			}
		}
		return false;
	}

	/**
	 * Same per-node lookup and exactly-one-match rule as hasStartPoint, checking for the physical
	 * resource type instead.
	 */
	public boolean hasResource(ProcessScenario process) {
		List<BonapartDiagramNode> diagramNodes = process.getDiagramNodes();
		for (BonapartDiagramNode diagramNode : diagramNodes) {
			try {
				String xPath = '/' + ELEMENT_MODEL + '/' + ELEMENT_DATA + '/' + ELEMENT_OBJECTS + '/' + PREFIX_BONAPART + ":Object[@uuid='" + diagramNode.getObjectUUID() + "' and @type='" + TYPE_PHYSICALRESOURCE + "']";
				List<Node> diagramNodeObjects = XPathUtil.evaluateXPathAsNodeList(rootElement, getNamespaceMap(), xPath);
				if (diagramNodeObjects.size() != 1) {
					continue;
				}
				// got it!
				return true;
			}
			catch (VelnonexException e) {
				Tracer.error("hasResource()", e);
			}
		}
		return false;
	}

	/**
	 * Same per-node lookup and exactly-one-match rule as hasStartPoint, checking for the buffer
	 * type instead.
	 */
	public boolean hasBuffer(ProcessScenario process) {
		List<BonapartDiagramNode> diagramNodes = process.getDiagramNodes();
		for (BonapartDiagramNode diagramNode : diagramNodes) {
			try {
				String xPath = '/' + ELEMENT_MODEL + '/' + ELEMENT_DATA + '/' + ELEMENT_OBJECTS + '/' + PREFIX_BONAPART + ":Object[@uuid='" + diagramNode.getObjectUUID() + "' and @type='" + TYPE_BUFFER + "']";
				List<Node> diagramNodeObjects = XPathUtil.evaluateXPathAsNodeList(rootElement, getNamespaceMap(), xPath);
				if (diagramNodeObjects.size() != 1) {
					continue;
				}
				// got it!
				return true;
			}
			catch (VelnonexException e) {
				Tracer.error("hasBuffer()", e);
			}
		}
		return false;
	}

	/**
	 * Builds a new one-entry prefix map on each call; every XPath evaluation in this class passes
	 * it.
	 */
	private Map<String, String> getNamespaceMap() {
		Map<String, String> nsMap = new HashMap<String, String>(1);
		nsMap.put(PREFIX_BONAPART, NAMESPACE_BONAPART);
		return nsMap;
	}

	/**
	 * Get all diagrams in the diagram package of the type 'organigram'.
	 * 
	 * @return list of {@link OrganigramScenario}s
	 */
	public List<OrganigramScenario> getOrganigrams() {
		try {
			// Organigrams are not filtered; each SYST_ORGCHART diagram yields exactly one
			// scenario, in document order.
			List<Node> organigramElementList = XPathUtil.evaluateXPathAsNodeList(rootElement, getNamespaceMap(), getXPathSelectDiagrams(DIAGRAM_TYPE_ORGANIGRAM));
			List<OrganigramScenario> scenarioList = new ArrayList<OrganigramScenario>(organigramElementList.size());
			for (Node node : organigramElementList) {
				Element organigramElement = (Element) node;

				// get the (business) object element for the diagram
				List<Node> objectElementList = XPathUtil.evaluateXPathAsNodeList(rootElement, getNamespaceMap(), getXPathSelectObjectByUUID(organigramElement.attributeValue(ATTRIBUTE_NAME_UUID, "")));
				scenarioList.add(new OrganigramScenario(organigramElement, objectElementList.isEmpty() ? null : (Element) objectElementList.get(0)));
			}
			return scenarioList;
		}
		catch (VelnonexException e) {
			Tracer.error("getOrganigrams(): error evaluating XPath", e);
			return new ArrayList<OrganigramScenario>();
		}
	}

	/**
	 * Get a list of all organizational unit nodes for an organigram scenario.
	 * 
	 * @param organigramScenario the organigram
	 * @return list of all units of the organigram
	 */
	public List<BonapartOrganigramUnit> getOrganigramUnits(OrganigramScenario organigramScenario) throws VelnonexException {
		// Resolves every diagram node to exactly one object and copies the node's position onto
		// the resulting unit. A missing object or duplicate objects throw and abort the whole
		// list, and XPath errors propagate as well. Units follow the order of the diagram nodes.
		List<BonapartDiagramNode> diagramNodes = organigramScenario.getDiagramNodes();
		List<BonapartOrganigramUnit> orgUnitList = new ArrayList<BonapartOrganigramUnit>(diagramNodes.size());
		for (BonapartDiagramNode diagramNode : diagramNodes) {
			String reference = diagramNode.getObjectUUID();
			String xPath = '/' + ELEMENT_MODEL + '/' + ELEMENT_DATA + '/' + ELEMENT_OBJECTS + '/' + ELEMENT_OBJECT + "[@uuid='" + reference + "']";
			List<Node> objectElementList = XPathUtil.evaluateXPathAsNodeList(rootElement, getNamespaceMap(), xPath);
			if (objectElementList.isEmpty()) {
				throw new VelnonexException("Object with uuid [" + reference + "] is missing!");
			}
			if (objectElementList.size() == 1) {
				BonapartOrganigramUnit orgUnit = new BonapartOrganigramUnit((Element) objectElementList.get(0));
				orgUnit.setPosition(diagramNode.getPosition());
				orgUnitList.add(orgUnit);
			}
			else {
				throw new VelnonexException("Too many object found for uuid [" + reference + "]!");
			}
		}
		return orgUnitList;
	}

	/**
	 * Get a list of all reference data object nodes for a process scenario.
	 * 
	 * @param processScenario the process scenario
	 * @return list of all reference data object nodes of the process
	 */
	public List<BonapartDataObject> getProcessReferenceObjects(ProcessScenario processScenario) throws VelnonexException {
		// Applies the same resolution and error rules as getOrganigramUnits, but wraps each object
		// as a data object. Every node is resolved, with no filter on the object's type.
		List<BonapartDiagramNode> diagramNodes = processScenario.getDiagramNodes();
		List<BonapartDataObject> dataObjectList = new ArrayList<BonapartDataObject>(diagramNodes.size());
		for (BonapartDiagramNode diagramNode : diagramNodes) {
			String reference = diagramNode.getObjectUUID();
			String xPath = '/' + ELEMENT_MODEL + '/' + ELEMENT_DATA + '/' + ELEMENT_OBJECTS + '/' + ELEMENT_OBJECT + "[@uuid='" + reference + "']";
			List<Node> objectElementList = XPathUtil.evaluateXPathAsNodeList(rootElement, getNamespaceMap(), xPath);
			if (objectElementList.isEmpty()) {
				throw new VelnonexException("Object with uuid [" + reference + "] is missing!");
			}
			if (objectElementList.size() == 1) {
				BonapartDataObject dataObject = new BonapartDataObject((Element) objectElementList.get(0));
				dataObject.setPosition(diagramNode.getPosition());
				dataObjectList.add(dataObject);
			}
			else {
				throw new VelnonexException("Too many object found for uuid [" + reference + "]!");
			}
		}
		return dataObjectList;
	}

	/**
	 * Get all transitions whose source UUID corresponds to the given one. The list may be empty.
	 */
	public List<BonapartRelation> getTransitions(String sourceUUID) {
		try {
			// Matches on source-uuid alone, so relations of any type are returned. Callers tell
			// the types apart with the is* methods of BonapartRelation, and an unknown source
			// yields an empty list.
			String xPath = '/' + ELEMENT_MODEL + '/' + ELEMENT_DATA + '/' + ELEMENT_RELATIONS + '/' + ELEMENT_RELATION + "[@source-uuid='" + sourceUUID + "']";
			List<Node> relationElementList = XPathUtil.evaluateXPathAsNodeList(rootElement, getNamespaceMap(), xPath);
			List<BonapartRelation> transitionList = new ArrayList<BonapartRelation>(relationElementList.size());
			for (Node relationElement : relationElementList) {
				transitionList.add(new BonapartRelation((Element) relationElement));
			}
			return transitionList;
		}
		catch (VelnonexException e) {
			Tracer.error("getTransitions(): error evaluating XPath", e);
			return new ArrayList<BonapartRelation>();
		}
	}

	/*
	 * ##### Convenience methods to build xPath queries ######
	 */
	private String getXPathSelectDiagrams(String diagramType) {
		// For example, "SYST_PROCESS" gives
		// /bonapart:Model/bonapart:Presentation/bonapart:Diagrams/bonapart:Diagram[@type='SYST_PROCESS'].
		return '/' + ELEMENT_MODEL + '/' + ELEMENT_PRESENTATION + '/' + ELEMENT_DIAGRAMS + '/' + ELEMENT_DIAGRAM + "[@type='" + diagramType + "']";
	}

	private String getXPathSelectObjectByUUID(String uuid) {
		// Produces the same object path that the inline queries in getOrganigramUnits and
		// getProcessReferenceObjects build by hand.
		return '/' + ELEMENT_MODEL + '/' + ELEMENT_DATA + '/' + ELEMENT_OBJECTS + '/' + ELEMENT_OBJECT + "[@uuid='" + uuid + "']";
	}

	/*
	 * ##### Parsing methods ######
	 */
	private void parse(Document bonapartXML) {
		// Only the root element is kept; all later queries are evaluated against it.
		this.rootElement = bonapartXML.getRootElement();
	}

}
