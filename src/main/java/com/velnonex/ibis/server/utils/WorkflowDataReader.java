/*
 * Builds a WorkflowData object from a DOM workflow element, including its modules, connections,
 * breakpoints and workflow settings. parseWorkflowElement walks the element's direct children
 * once, filling local defaults. It hands each WorkflowModule child either to parseModuleElement
 * or, for frame module types, to a dom4j list, and it feeds StartPoint, BreakPoint and WatchPoint
 * elements into shared hashtables through parseStartWatchBreakPoints. Schemas, WSDLs and partner
 * links are only collected during the loop and are built afterwards in that order, because each
 * one needs the one before. parseModuleElement relies on parseWorkflowTransition,
 * parseOldVariableMapping, parseWorkflowLink and the public parseProperties. Parsing reads the
 * reader's user, userDir, tagName and two expectation flags but never changes them, so they apply
 * to every element parsed with the same instance.
 */
package com.velnonex.ibis.server.utils;

import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowDataBuilder;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.workflow.WorkflowName;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.LinkedListSet;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.workflow.DefaultWorkflowLink;
import com.velnonex.ibis.utils.workflow.DefaultWorkflowTransition;
import com.velnonex.ibis.utils.workflow.DefaultWorkflowWatchPoint;
import com.velnonex.ibis.utils.workflow.I_WorkflowSystemPropertyMapping;
import com.velnonex.ibis.utils.workflow.I_WorkflowTransition;
import com.velnonex.ibis.utils.workflow.WorkflowSystemPropertyMapping;
import com.velnonex.ibis.utils.workflow.WorkflowUtils;
import com.velnonex.ibis.utils.workflow.assignments.AssignmentsFactory;
import com.velnonex.ibis.utils.workflow.assignments.I_Assignments;
import com.velnonex.ibis.utils.workflow.correlation.CorrelationSets;
import com.velnonex.ibis.utils.workflow.correlation.CorrelationSetsFactory;
import com.velnonex.ibis.utils.workflow.partnerlink.WorkflowPartnerLinks;
import com.velnonex.ibis.utils.workflow.partnerlink.WorkflowPartnerLinksFactory;
import com.velnonex.ibis.utils.workflow.schema.WorkflowSchemas;
import com.velnonex.ibis.utils.workflow.schema.WorkflowSchemasFactory;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitions;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitionsFactory;
import com.velnonex.ibis.utils.workflow.wsdl.WorkflowWSDLs;
import com.velnonex.ibis.utils.workflow.wsdl.WorkflowWSDLsFactory;
import com.velnonex.ibis.utils.workflow.wsdl.WorkflowWSDLsImpl;
import com.velnonex.ibis.utils.xml.XmlW3CUtil;

import java.rmi.server.UID;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds per-reader context (default user, user directory, schema tag name) and two checking flags.
 * None of the parse methods assign these fields, so one configured instance can parse any number
 * of workflow elements in turn.
 */
public class WorkflowDataReader {

	private static final IBISTracer Tracer = IBISTracer.getTracer(WorkflowDataReader.class);

	/**
	 * Default owner for a parsed workflow, used unless the element has a UserOrUserGroupName
	 * child. It is also copied unchanged onto every module parsed by this reader, even when the
	 * workflow's own user comes from the element. It may be null when the no-argument constructor
	 * is used.
	 */
	private final String user;
	/**
	 * Passed unchanged to WorkflowDataBuilder.setUserDirectory for every workflow this reader
	 * parses.
	 */
	private final String userDir;
	/**
	 * Applied to the parsed WorkflowSchemas only when the workflow has a Schemas element. The
	 * default schema set built when that element is absent never receives it.
	 */
	private final String tagName;
	/**
	 * When true, a workflow without a UserOrUserGroupName child only produces an error trace.
	 * Parsing still goes on and falls back to the user field.
	 */
	private boolean expectUserOrUserGroupNameElement = false;
	/**
	 * When true, a missing WorkflowGroupName child only produces an error trace. The group then
	 * falls back to the workflowGroupNameParam passed to parseWorkflowElement.
	 */
	private boolean expectWorkflowGroupNameElement = false;
	
	/**
	 * All context values are null, so parsed workflows get a null user and user directory unless
	 * the XML supplies a user, and the schemas never get a tag name.
	 */
	public WorkflowDataReader() {
		this(null, null, null);
	}

	/**
	 * Any of the three arguments may be null. They are stored as given and read during each later
	 * parse call.
	 */
	public WorkflowDataReader(String user, String userDir, String tagName) {
		this.user = user;
		this.userDir = userDir;
		this.tagName = tagName;
	}

	public void setExpectUserOrUserGroupNameElement(boolean expectUserOrUserGroupNameElement) {
		this.expectUserOrUserGroupNameElement = expectUserOrUserGroupNameElement;
	}

	public void setExpectWorkflowGroupNameElement(boolean expectWorkflowGroupNameElement) {
		this.expectWorkflowGroupNameElement = expectWorkflowGroupNameElement;
	}

	/***
	 * returns the workflow inside the given element
	 * @param workflowElement
	 * @param workflowGroupNameParam the workflow-group assumed for the wf; it is overridden by the
	 * 							"WorkflowGroupName" element, if present. If expectWorkflowGroupNameElement is true
	 * 							and that element is missing, an error is traced.
	 * @return the parsed workflow data
	 * @throws VelnonexException
	 */
	@SuppressWarnings("unchecked")
	public WorkflowData parseWorkflowElement(Element workflowElement, String workflowGroupNameParam)
			throws VelnonexException {
		// Set only when an EncryptedData child is found. It is copied onto the result with
		// setProtected after the builder runs.
		boolean isProtected = false;
		String activeFlagNotEncrypted = null;
		// The presence of this child alone decides whether the workflow is treated as encrypted.
		Element encryptedDataElement = XmlW3CUtil.getElementByName(workflowElement, "EncryptedData");
		if (encryptedDataElement != null) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("parseWorkflowElement: decrypting Workflow");
			}
			// The IsActive text is captured before decryptWorkflow runs. The IsActive branch of
			// the child loop then uses this captured value instead of reading the child's text
			// again.
			activeFlagNotEncrypted = XmlW3CUtil.getElementTextByName(workflowElement, "IsActive");
			if (activeFlagNotEncrypted != null) {
        if (Tracer.isDebugEnabled()) {
          Tracer.debug("parseWorkflowElement: activeFlagNotEncrypted=" + activeFlagNotEncrypted);
        }
      }
			// This must run before the child loop below, because the loop reads workflowElement's
			// children only after this call has processed the element.
			WorkflowSecurityUtil.decryptWorkflow(workflowElement);
			isProtected = true;
		}
		
		String wfUser = this.user; // may be overriden by the user-element, if present
		String wfGroup = workflowGroupNameParam; // may be overriden by the workflow-group-element, if present
		String userFromUserOrUserGroupNameElement = null;
		String wfGroupFromWorkflowGroupNameElement = null;

		// initialize data
		String workflowNameAsString = "";
		// The empty string marks "no WorkflowUId seen". After the loop it triggers generation of a
		// fresh java.rmi.server.UID string, so the workflow ends up with an id either way.
		String workflowUId = "";
		String comment = "";
		String email = "";
		String checkinComment = "";
		String userComment = "";
		String checkoutUser = "";
		// Defaults used when the matching child is missing or has no first child.
		// InputOutputNumberMessages is kept as raw text and never checked to be a number here.
		String priority = "normal";
		String inputOutputNumberMessages = "0";
		// A workflow counts as active unless IsActive holds "false" in any letter case. Any other
		// text, or no IsActive element at all, keeps it active.
		boolean isActive = true;
		boolean runsParallel = false;
		boolean isTransientMode = false;
		// This is the only boolean flag that defaults to true. Once an
		// IsTransientModeDataStorageFileSystem element exists, any text other than "true" turns it
		// off, including empty text.
		boolean isTransientModeDataStorageFileSystem = true;
		boolean isTransientModeDataStorageTransactionMode = false;
		boolean isTransientModeMonitoringSystemLog = false;
		boolean isInputOutputLogging = false;
		boolean isInputOutputLoggingSynchronized = false;
		boolean hasSpecialSystemLogging = false;
		boolean isEmailDisabled = false;
		boolean isMemoryUsageRestricted = false;
		boolean isSchemaCheckOfModuleMessagesActive = false;
		boolean isProtectedAreaActive = false;
		String processPackageName = null;
		String responsible = null;
		String xPathVersion = "1.0";
		// Defaults for the two system-log thresholds. They are overwritten by MinCountInSystemLog
		// and MinDaysInSystemLog (the latter is stored as the time value).
		long minCountInSystemLog = 10000L;
		long minTimeInSystemLog = 10L;
		// Zero is the default thread limit. Unparseable ThreadLimit text is swallowed and leaves
		// this value untouched.
		int threadLimit = 0;
		boolean privileged = false;
		// Memory defaults (50 usage, 1800 timeout) are only copied onto the result when
		// MemoryUsageRestricted is "true". Otherwise the parsed or default values are never set on
		// the WorkflowData.
		int memoryUsage = 50;
		int memoryUsageTimeout = 1800;

		// Empty defaults used when the matching child element is absent. The default WSDL set is
		// built from the default schemas' XSD locator.
		WorkflowVariableDefinitions wfModuleVariables = new WorkflowVariableDefinitions();
		WorkflowSchemas workflowSchemas = WorkflowSchemasFactory.newInstance();
		WorkflowWSDLs workflowWSDLs = new WorkflowWSDLsImpl(workflowSchemas.getXsdLocator());
		WorkflowPartnerLinks partnerLinks = new WorkflowPartnerLinks();
		CorrelationSets correlationSets = new CorrelationSets();
		// startPoints maps a module number to an empty string. breakPoints maps a from-number to a
		// to-number to a condition handler. watchPoints maps a from-number to a to-number to an
		// empty string. All three are filled by parseStartWatchBreakPoints across every matching
		// child.
		Hashtable<Integer, String> startPoints = new Hashtable<Integer, String>();
		Hashtable<Integer, Hashtable<Integer, IBISPropertyHandler>> breakPoints
		= new Hashtable<Integer, Hashtable<Integer, IBISPropertyHandler>>();
		Hashtable<Integer, Hashtable<Integer, String>> watchPoints
		= new Hashtable<Integer, Hashtable<Integer, String>>();
		Hashtable<String, String> languageComments = new Hashtable<String, String>();
		Hashtable<String, String> languageWorkflowNames = new Hashtable<String, String>();
		IBISPropertyHandler wfPH = null;
		IBISPropertyHandler wfMetadata = null;
		// Frame modules are kept as dom4j copies. They are attached after WorkflowData exists, and
		// only when at least one was found.
		Vector<org.dom4j.Element> frames = new Vector<org.dom4j.Element>();
		Vector<String> portalProcessRoles = new Vector<String>();
		LinkedListSet<String> testCases = new LinkedListSet<String>();
		Vector<WorkflowModuleData> moduleVector = new Vector<WorkflowModuleData>();

		// Under DOM, getAttribute returns an empty string rather than null for a missing
		// attribute, so workflowType is never null here.
		String workflowType = workflowElement.getAttribute("workflowType");
		// An unset version attribute becomes "head". The same rule is used for module versions in
		// parseModuleElement.
		String wfVersion = StringUtil.isSet(workflowElement.getAttribute("version"))
		? workflowElement.getAttribute("version") : "head";

		// These three elements are only remembered during the loop and parsed after it, because
		// each later one needs the one built before it.
		Element workflowSchemasElement = null;
		Element wsdlsElement = null;
		Element partnerLinksElement = null;

		// parse Workflow-sub-elements

		NodeList sList = workflowElement.getChildNodes();

		// Only direct children are visited, and only element nodes are handled, so text and
		// comment nodes are skipped. Names are compared without regard to case. If a child name
		// repeats, the later occurrence overwrites a scalar value, while modules, frames, roles,
		// test cases and points accumulate.
		for (int sCnt = 0; sCnt < sList.getLength(); sCnt++) {

			Node sNode = sList.item(sCnt);

			if (sNode.getNodeType() == Node.ELEMENT_NODE) {

				Element wfSubElement = (Element) sNode;
				String wfSubElementName = wfSubElement.getNodeName();

				// parse each Workflow-sub-element (just take the attributes we need)
				// if sub-subElements exist then call a specific parse-method

				if (wfSubElementName.equalsIgnoreCase("WorkflowModule")) {
					// Frame module types bypass parseModuleElement entirely, so they never appear
					// in the module list and are stored only as dom4j elements.
					if (moduleIsInternalFrame(wfSubElement.getAttribute("moduleType"))) {
						//must be an element of type frame, but must be appended only to the workflow data
						//after its creation
						frames.add(XmlW3CUtil.convertToDOM4j(wfSubElement, true));
					}
					else {
						// Modules are added in document order, and that order is passed unchanged
						// to setModuleList.
						WorkflowModuleData moduleData = parseModuleElement(wfSubElement);
						moduleVector.add(moduleData);
					}
				}

				else if (wfSubElementName.equalsIgnoreCase("WorkflowName")) {
					// Only the first child node's value is read here and in the similar branches
					// below. Text split across several child nodes therefore contributes only its
					// first piece.
					if (wfSubElement.getFirstChild() != null)
						workflowNameAsString = wfSubElement.getFirstChild().getNodeValue();
				}

				else if (wfSubElementName.equalsIgnoreCase("UserOrUserGroupName")) {
					if (wfSubElement.getFirstChild() != null)
						userFromUserOrUserGroupNameElement = wfSubElement.getFirstChild().getNodeValue();
				}

				else if (wfSubElementName.equalsIgnoreCase("WorkflowGroupName")) {
					if (wfSubElement.getFirstChild() != null)
						wfGroupFromWorkflowGroupNameElement = wfSubElement.getFirstChild().getNodeValue();
				}

				else if (wfSubElementName.equalsIgnoreCase("WorkflowUId")) {
					if (wfSubElement.getFirstChild() != null)
						workflowUId = wfSubElement.getFirstChild().getNodeValue();
				}

				else if (wfSubElementName.equalsIgnoreCase("Priority")) {
					if (wfSubElement.getFirstChild() != null)
						priority = wfSubElement.getFirstChild().getNodeValue();
				}

				else if (wfSubElementName.equalsIgnoreCase("CheckoutUser")) {
					if (wfSubElement.getFirstChild() != null)
						checkoutUser = wfSubElement.getFirstChild().getNodeValue();
				}

				else if (wfSubElementName.equalsIgnoreCase("IsActive")) {
					// For an encrypted workflow the value captured before decryption wins. Either
					// way, only "false" in any case deactivates the workflow.
					if (activeFlagNotEncrypted != null) {
						//get from encrypted Workflow (special code)
						if (activeFlagNotEncrypted.equalsIgnoreCase("false")) {
							isActive = false;
						}
					}
					else {
						//read from Workflow as usual (as this is not encrypted currently)
						String tmpString = "";
						if (wfSubElement.getFirstChild() != null)
							tmpString = wfSubElement.getFirstChild().getNodeValue();
						if (tmpString.equalsIgnoreCase("false"))
							isActive = false;
					}
				}

				else if (wfSubElementName.equalsIgnoreCase("XPathVersion")) {
					if (wfSubElement.getFirstChild() != null) {
						String xPathVersionNodeValue = wfSubElement.getFirstChild().getNodeValue();
						// An XPathVersion element with text that StringUtil.isSet rejects keeps
						// the "1.0" default.
						if (StringUtil.isSet(xPathVersionNodeValue))
							xPathVersion = xPathVersionNodeValue;
					}
				}

				else if (wfSubElementName.equalsIgnoreCase("Variables")) {
					boolean addSystemVariables = true;
					// System variables are always requested when a Variables element exists.
					// Without that element the empty definitions created above are used.
					wfModuleVariables = WorkflowVariableDefinitionsFactory.newInstance(wfSubElement, addSystemVariables);
				}

				else if (wfSubElementName.equalsIgnoreCase("CheckinComment")) {
					if (wfSubElement.getFirstChild() != null)
						checkinComment = wfSubElement.getFirstChild().getNodeValue();
				}

				else if (wfSubElementName.equalsIgnoreCase("UserComment")) {
					if (wfSubElement.getFirstChild() != null)
						userComment = wfSubElement.getFirstChild().getNodeValue();
				}

				else if (wfSubElementName.equalsIgnoreCase("SchemaCheckOfModuleMessagesActive")) {
					String tmpString = "";
					if (wfSubElement.getFirstChild() != null)
						tmpString = wfSubElement.getFirstChild().getNodeValue();
					// All boolean flags of this shape work the same way: only the text "true", in
					// any case, switches them on. An absent element, an empty element or any other
					// text leaves the default false.
					if (tmpString.equalsIgnoreCase("true"))
						isSchemaCheckOfModuleMessagesActive = true;
				}

				else if (wfSubElementName.equalsIgnoreCase("RunsParallel")) {
					String tmpString = "";
					if (wfSubElement.getFirstChild() != null)
						tmpString = wfSubElement.getFirstChild().getNodeValue();
					if (tmpString.equalsIgnoreCase("true"))
						runsParallel = true;
				}

				else if (wfSubElementName.equalsIgnoreCase("ThreadLimit")) {
					// A non-numeric or empty ThreadLimit is ignored silently, unlike MemoryUsage,
					// which traces the failure.
					if (wfSubElement.getFirstChild() != null) {
						try {
							threadLimit = Integer.parseInt(wfSubElement.getFirstChild().getNodeValue());
						}
						catch(Exception e) {
							//ThreadLimit has no or a illegal value => these will be ignored
						}
					}
				}

				else if (wfSubElementName.equalsIgnoreCase("Privileged")) {
					String tmpString = "";
					if (wfSubElement.getFirstChild() != null)
						tmpString = wfSubElement.getFirstChild().getNodeValue();
					if (tmpString.equalsIgnoreCase("true"))
						privileged = true;
				}

				else if (wfSubElementName.equalsIgnoreCase("Comment")) {
					if (wfSubElement.getFirstChild() != null)
						comment = wfSubElement.getFirstChild().getNodeValue();
				}

				else if (wfSubElementName.equalsIgnoreCase("Comments")) {
					// Per-language comments come from the shared map parser. A second Comments
					// element replaces the first map rather than merging with it.
					languageComments = IBISWorkflowXMLReader.parsePropertySubElementsAsMap(wfSubElement);
				}

				else if (wfSubElementName.equalsIgnoreCase("Properties")) {
					// The workflow-level property handler stays null when there is no Properties
					// child. It is not replaced with an empty handler.
					wfPH = parseProperties(wfSubElement);
				}

				else if (wfSubElementName.equalsIgnoreCase("Metadata")) {
					// The root tag is renamed because parseProperties builds the same kind of
					// handler for both Properties and Metadata.
					wfMetadata = parseProperties(wfSubElement);
					wfMetadata.setRootTagName("Metadata");
				}

				else if (wfSubElementName.equalsIgnoreCase("ProcessPackage")) {
					if (wfSubElement.getFirstChild() != null)
						processPackageName = wfSubElement.getFirstChild().getNodeValue();
				}

				else if (wfSubElementName.equalsIgnoreCase("IsTransientMode")) {
					String tmpString = "";
					if (wfSubElement.getFirstChild() != null)
						tmpString = wfSubElement.getFirstChild().getNodeValue();
					if (tmpString.equalsIgnoreCase("true"))
						isTransientMode = true;
				}

				else if (wfSubElementName.equalsIgnoreCase("IsTransientModeDataStorageFileSystem")) {
					String tmpString = "";
					if (wfSubElement.getFirstChild() != null)
						tmpString = wfSubElement.getFirstChild().getNodeValue();
					// Both the absence of a first child and any text other than "true" yield false
					// here, overriding the true default.
					isTransientModeDataStorageFileSystem = tmpString.equalsIgnoreCase("true");
				}
				else if (wfSubElementName.equalsIgnoreCase("IsTransientModeMonitoringSystemLog")) {
					String tmpString = "";
					if (wfSubElement.getFirstChild() != null)
						tmpString = wfSubElement.getFirstChild().getNodeValue();
					if (tmpString.equalsIgnoreCase("true"))
						isTransientModeMonitoringSystemLog = true;
				}

				else if (wfSubElementName.equalsIgnoreCase("IsTransientModeDataStorageTransactionMode")) {
					String tmpString = "";
					if (wfSubElement.getFirstChild() != null)
						tmpString = wfSubElement.getFirstChild().getNodeValue();
					if (tmpString.equalsIgnoreCase("true"))
						isTransientModeDataStorageTransactionMode = true;
				}


				else if (wfSubElementName.equalsIgnoreCase("InputOutputLogging")) {
					String tmpString = "";
					if (wfSubElement.getFirstChild() != null)
						tmpString = wfSubElement.getFirstChild().getNodeValue();
					if (tmpString.equalsIgnoreCase("true"))
						isInputOutputLogging = true;
				}

				else if (wfSubElementName.equalsIgnoreCase("InputOutputNumberMessages")) {
					// Stored as the raw string, with no numeric parsing at this point.
					if (wfSubElement.getFirstChild() != null)
						inputOutputNumberMessages = wfSubElement.getFirstChild().getNodeValue();
				}

				else if (wfSubElementName.equalsIgnoreCase("InputOutputLoggingSynchronized")) {
					String tmpString = "";
					if (wfSubElement.getFirstChild() != null)
						tmpString = wfSubElement.getFirstChild().getNodeValue();
					if (tmpString.equalsIgnoreCase("true"))
						isInputOutputLoggingSynchronized = true;
				}

				else if (wfSubElementName.equalsIgnoreCase("SystemLogging")) {
					String tmpString = "";
					if (wfSubElement.getFirstChild() != null)
						tmpString = wfSubElement.getFirstChild().getNodeValue();
					if (tmpString.equalsIgnoreCase("true"))
						hasSpecialSystemLogging = true;
				}

				else if (wfSubElementName.equalsIgnoreCase("MinCountInSystemLog")) {
					// This parse has no try/catch, so non-numeric text raises
					// NumberFormatException out of parseWorkflowElement. The same applies to
					// MinDaysInSystemLog below.
					if (wfSubElement.getFirstChild() != null)
						minCountInSystemLog = Long.valueOf(wfSubElement.getFirstChild().getNodeValue());
				}

				else if (wfSubElementName.equalsIgnoreCase("MinDaysInSystemLog")) {
					// The element is named in days, but its value is stored in minTimeInSystemLog
					// and passed to setMinTimeInSystemLog.
					if (wfSubElement.getFirstChild() != null)
						minTimeInSystemLog = Long.valueOf(wfSubElement.getFirstChild().getNodeValue());
				}

				else if (wfSubElementName.equalsIgnoreCase("WorkflowNames")) {
					languageWorkflowNames = IBISWorkflowXMLReader.parsePropertySubElementsAsMap(wfSubElement);
				}

				else if (wfSubElementName.equalsIgnoreCase("PortalProcessRoles")) {
					// Collects the text of every RoleName child in document order. RoleName
					// children without text are skipped, and duplicates are kept.
					if (wfSubElement.getFirstChild() != null) {
						NodeList spList = wfSubElement.getChildNodes();
						for (int cnt=0; cnt<spList.getLength(); cnt++) {
							Node spNode = spList.item(cnt);
							if (spNode.getNodeName().equalsIgnoreCase("RoleName")) {
								String pValue = null;
								if (spNode.getFirstChild() != null)
									pValue = spNode.getFirstChild().getNodeValue();
								if (pValue != null)
									portalProcessRoles.add(pValue);
							}
						}
					}
				}
				else if (wfSubElementName.equalsIgnoreCase("TestCases")) {
					// Only the repository attribute of each TestCase child is used. The values go
					// into a LinkedListSet, which keeps insertion order.
					if (wfSubElement.getFirstChild() != null) {
						NodeList spList = wfSubElement.getChildNodes();
						for (int cnt=0; cnt<spList.getLength(); cnt++) {
							Node spNode = spList.item(cnt);
							if (spNode.getNodeName().equalsIgnoreCase("TestCase")) {
								String pValue = null;
								Node repositoryNode = spNode.getAttributes().getNamedItem("repository");
								if (repositoryNode!=null && repositoryNode.getNodeValue()!=null) 
									pValue = repositoryNode.getNodeValue();
								if (pValue != null) 
									testCases.add(pValue);
							}
						}
					}
				}

				else if (wfSubElementName.equalsIgnoreCase("Responsible")) {
					if (wfSubElement.getFirstChild() != null)
						responsible = wfSubElement.getFirstChild().getNodeValue();
				}

				else if (wfSubElementName.equalsIgnoreCase("Email")) {
					if (wfSubElement.getFirstChild() != null)
						email = wfSubElement.getFirstChild().getNodeValue();
				}

				else if (wfSubElementName.equalsIgnoreCase("EmailDisabled")) {
					String tmpString = "";
					if (wfSubElement.getFirstChild() != null)
						tmpString = wfSubElement.getFirstChild().getNodeValue();
					if (tmpString.equalsIgnoreCase("true"))
						isEmailDisabled = true;
				}

				else if (wfSubElementName.equalsIgnoreCase("MemoryUsageRestricted")) {
					String tmpString = "";
					if (wfSubElement.getFirstChild() != null)
						tmpString = wfSubElement.getFirstChild().getNodeValue();
					if (tmpString.equalsIgnoreCase("true"))
						isMemoryUsageRestricted = true;
				}
				else if (wfSubElementName.equalsIgnoreCase("MemoryUsage")) {
					// An invalid MemoryUsage is traced at debug level and leaves the previous
					// value, 50 by default.
					if (wfSubElement.getFirstChild() != null) {
						try {
							memoryUsage = Integer.parseInt(wfSubElement.getFirstChild().getNodeValue());
						}
						catch(Exception ex) {
							Tracer.debug("parseWorkflowElement: illegal value for MemoryUsage", ex);
						}
					}
				}
				else if (wfSubElementName.equalsIgnoreCase("MemoryUsageTimeout")) {
					if (wfSubElement.getFirstChild() != null) {
						try {
							memoryUsageTimeout = Integer.parseInt(wfSubElement.getFirstChild().getNodeValue());
						}
						catch(Exception ex) {
							Tracer.debug("parseWorkflowElement: illegal value for MemoryUsageTimeout", ex);
						}
					}
				}
				else if (wfSubElementName.equalsIgnoreCase("ProtectedAreas")) {
					String tmpString = "";
					if (wfSubElement.getFirstChild() != null)
						tmpString = wfSubElement.getFirstChild().getNodeValue();
					if (tmpString.equalsIgnoreCase("true"))
						isProtectedAreaActive = true;
				}
				else if (wfSubElementName.equalsIgnoreCase("StartPoint")
						|| wfSubElementName.equalsIgnoreCase("BreakPoint")
						|| wfSubElementName.equalsIgnoreCase("WatchPoint")) {

					// All three element kinds share one handler. Every call adds to the same three
					// maps, so several BreakPoint elements with the same From value merge their To
					// entries.
					parseStartWatchBreakPoints(wfSubElement, startPoints, watchPoints, breakPoints);
				}

				// further items
				else if (wfSubElementName.equalsIgnoreCase("Schemas")) {
					// Only a reference is kept here. The actual parse waits until all children
					// have been seen.
					workflowSchemasElement = wfSubElement;
				}

				else if (wfSubElementName.equalsIgnoreCase("WSDLs")) {
					wsdlsElement = wfSubElement;
				}

				else if (wfSubElementName.equalsIgnoreCase("PartnerLinks")) {
					partnerLinksElement = wfSubElement;
				}

				else if (wfSubElementName.equalsIgnoreCase("CorrelationSets")) {
					// Correlation sets have no dependency on schemas or WSDLs, so they are built
					// right away.
					correlationSets = CorrelationSetsFactory.newInstance(wfSubElement);
				}
			}
		}

		// We need to do this in this order. The WorkflowSchemas have to be complete after the data has
		// been read, since imports from imported WSDL and XSD have to be resolved from the WorkflowSchemas.
		if (workflowSchemasElement != null) {
			// Schemas come first because the WSDL factory below resolves imports against them.
			workflowSchemas = WorkflowSchemasFactory.newInstance(workflowSchemasElement);
			workflowSchemas.setTagName(tagName);
		}

		if (wsdlsElement != null) {
			// WSDLs are built against the schemas that are final at this point, either the parsed
			// ones or the empty default.
			workflowWSDLs = WorkflowWSDLsFactory.newInstance(wsdlsElement, workflowSchemas);
		}

		if (partnerLinksElement != null) {
			// Partner links are resolved against the WSDL set, so they must come after it.
			partnerLinks = WorkflowPartnerLinksFactory.newInstance(partnerLinksElement, workflowWSDLs);
		}

		// Covers both a missing WorkflowUId element and one without text.
		if (workflowUId.equals("")) {
			workflowUId = new UID().toString();
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("New generated workflowUId=" + workflowUId);
			}
		}

		if (Tracer.isDebugEnabled()) {
			Tracer.debug("parseWorkflowElement: initialize WorkflowData for '" + workflowNameAsString +"'");
		}

		// This is only a trace. A missing element does not stop the parse.
		if (expectUserOrUserGroupNameElement && userFromUserOrUserGroupNameElement == null) {
			Tracer.error("No 'UserOrUserGroupName' element found (workflow '" + workflowNameAsString + "')");
		}
		// An element-supplied user always overrides the constructor user. The debug trace with a
		// stack trace appears only when a constructor user was also set.
		if (userFromUserOrUserGroupNameElement != null) {
			if (StringUtil.isSet(user) && Tracer.isDebugEnabled()) {
				Tracer.debug("Got user ('" + userFromUserOrUserGroupNameElement
						+ "') from xml structure => user param ('" + user + "') is ignored\n" + IBISTracer.getStackTrace());
			}
			wfUser = userFromUserOrUserGroupNameElement;
		}

		// Group precedence: a WorkflowGroupName element beats workflowGroupNameParam, which may
		// itself be null.
		if (expectWorkflowGroupNameElement && wfGroupFromWorkflowGroupNameElement == null) {
			Tracer.error("No 'WorkflowGroupName' element found (workflow '" + workflowNameAsString + "')");
		}
		if (wfGroupFromWorkflowGroupNameElement != null) {
			wfGroup = wfGroupFromWorkflowGroupNameElement;
		}

		// create the workflowData with the builder
		WorkflowName workflowName = new WorkflowName(workflowNameAsString);
		// Name, uid, group and user are fixed in the builder constructor. Everything else comes
		// from the locals filled during the loop, and their defaults apply when an element was
		// missing.
		WorkflowData sData = new WorkflowDataBuilder(
				workflowName, workflowUId, wfGroup, wfUser)
				.setComment(comment).setEmail(email)
				.setIsEmailDisabled(isEmailDisabled)
				.setModuleList(moduleVector).setUserDirectory(userDir)
				.setCheckoutUser(checkoutUser).setIsActive(isActive)
				.setRunsParallel(runsParallel).setWorkflowType(workflowType)
				.setCheckinComment(checkinComment)
				.setRunsParallel(runsParallel).setWorkflowType(workflowType)
				.setUserComment(userComment).setPriority(priority)
				.setIsTransientMode(isTransientMode)
				.setIsInputOutputLogging(isInputOutputLogging)
				.setInputOutputNumberMessages(inputOutputNumberMessages)
				.setIsInputOutputLoggingSynchronized(isInputOutputLoggingSynchronized)
				.setHasSpecialSystemLogging(hasSpecialSystemLogging)
				.setMinCountInSystemLog(minCountInSystemLog)
				.setMinTimeInSystemLog(minTimeInSystemLog)
				.setWfPropertyHandler(wfPH).setWfMetadata(wfMetadata)
				.setThreadLimit(threadLimit).setPrivileged(privileged)
				.setLanguageComments(languageComments)
				.setProcessRoles(portalProcessRoles)
				.setVariables(wfModuleVariables).setSchemas(workflowSchemas)
				.setWorkflowWSDLs(workflowWSDLs).setPartnerLinks(partnerLinks)
				.setCorrelationSets(correlationSets).setTestCases(testCases)
				.setResponsible(responsible)
				.setIsTransientModeDataStorageFileSystem(isTransientModeDataStorageFileSystem)
				.setIsTransientModeDataStorageTransactionMode(isTransientModeDataStorageTransactionMode)
				.setIsTransientModeMonitoringSystemLog(isTransientModeMonitoringSystemLog)
				.createWorkflowData();

		// These values are not builder options, so they are set on the finished object.
		sData.setLanguageWorkflowNames(languageWorkflowNames);
		sData.setProcessPackageName(processPackageName);
		sData.setProtected(isProtected);
		sData.setXPathVersion(xPathVersion);
		sData.setProtectedAreaActive(isProtectedAreaActive);
		sData.setStartPoints(startPoints);
		sData.setBreakPoints(breakPoints);
		sData.setWatchPoints(watchPoints);
		// setFramesAsDom4JElements is skipped for an empty list, so the WorkflowData keeps
		// whatever frame state it had from construction.
		if (!frames.isEmpty()) sData.setFramesAsDom4JElements(frames);
		sData.setVersion(wfVersion);
		// The restriction flag and both memory values are only applied together. Parsed
		// MemoryUsage values are dropped when the flag is off.
		if(isMemoryUsageRestricted) {
			sData.setIsMemoryUsageRestricted(isMemoryUsageRestricted);
			sData.setMemoryUsage(memoryUsage);
			sData.setMemoryUsageTimeout(memoryUsageTimeout);
		}

		// The schema-check setter is called only to switch the check on. An off value is never
		// passed explicitly.
		if(isSchemaCheckOfModuleMessagesActive) {
			sData.setIsSchemaCheckOfModuleMessagesActive(isSchemaCheckOfModuleMessagesActive);
		}

		return sData;
	}

	private void parseStartWatchBreakPoints(Element wfSubElement,
			Hashtable<Integer, String> startPoints,
			Hashtable<Integer, Hashtable<Integer, String>> watchPoints,
			Hashtable<Integer, Hashtable<Integer, IBISPropertyHandler>> breakPoints) {
		// These locals carry the parsed From number to the To step within this single call. A To
		// value without a usable From in the same element is only traced.
		Integer fromWatchPoint = null;
		Integer fromBreakPoint = null;

		String fromValue = wfSubElement.getAttribute("From");
		String toValue = wfSubElement.getAttribute("To");
		String conditionValue = wfSubElement.getAttribute("Condition");

		// Number parsing errors are caught and traced at debug level, so a non-numeric From skips
		// the entry and leaves the from-number null.
		if (StringUtil.isSet(fromValue)) {
			try {
				if (wfSubElement.getNodeName().equalsIgnoreCase("StartPoint"))
					startPoints.put(new Integer(fromValue), "");
				if (wfSubElement.getNodeName().equalsIgnoreCase("BreakPoint")) {
					fromBreakPoint = new Integer(fromValue);
					// Existing to-maps are reused, so a second element with the same From adds to
					// the entries instead of replacing them.
					Hashtable<Integer, IBISPropertyHandler> tmpToBreakPoints = breakPoints.get(fromBreakPoint);
					if (tmpToBreakPoints == null)
						tmpToBreakPoints = new Hashtable<Integer, IBISPropertyHandler>();
					breakPoints.put(fromBreakPoint, tmpToBreakPoints);
				}
				if (wfSubElement.getNodeName().equalsIgnoreCase("WatchPoint")) {
					fromWatchPoint = new Integer(fromValue);
					Hashtable<Integer, String> tmpToWatchPoints = watchPoints.get(fromWatchPoint);
					if (tmpToWatchPoints == null)
						tmpToWatchPoints = new Hashtable<Integer, String>();
					watchPoints.put(fromWatchPoint, tmpToWatchPoints);
				}
			} catch (Exception ex) {
				Tracer.debug(ex);
			}
		}

		// The To branch only succeeds after From was parsed successfully in the same call, since
		// it checks the local from-number set above.
		if (StringUtil.isSet(toValue)) {
			try {
				if (wfSubElement.getNodeName().equalsIgnoreCase("BreakPoint")) {
					// When From failed, this message reads "fromWP" even though it is the
					// breakpoint branch.
					if (fromBreakPoint != null) {
						Integer toBP = new Integer(toValue);
						Hashtable<Integer, IBISPropertyHandler> tmpToBreakPoints = breakPoints.get(fromBreakPoint);
						if (tmpToBreakPoints == null)
							tmpToBreakPoints = new Hashtable<Integer, IBISPropertyHandler>();
						IBISPropertyHandler conditionHandler = tmpToBreakPoints.get(toBP);
						if (conditionHandler == null)
							conditionHandler = new IBISPropertyHandler();
						// The Condition attribute is stored even when empty, because getAttribute
						// gives "" for a missing attribute. A repeated From/To pair reuses the
						// earlier handler and overwrites its condition.
						conditionHandler.setProperty("WatchModeConditions@@@DeMuxInput", conditionValue);
						// Only the namespacesMap property is taken from an optional nested
						// Properties element. Other properties in it are not copied onto the
						// condition handler.
						Element propertiesElement = XmlW3CUtil.getElementByName(wfSubElement, "Properties");
						if (propertiesElement != null) {
							IBISPropertyHandler handler = new IBISPropertyHandler(XmlW3CUtil.convertToInputStream(propertiesElement));
							IBISProperty nsMapProp = handler.get("namespacesMap");
							if (nsMapProp != null)
								conditionHandler.setProperty(nsMapProp);
						}
						// Putting the to-map back is needed only when it was newly created, but
						// the put is harmless for an existing one.
						tmpToBreakPoints.put(toBP, conditionHandler);
						if (Tracer.isDebugEnabled()) {
							Tracer.debug("Found fromBP=" + fromBreakPoint + ", toBP=" + toBP + ", conditionString=" + conditionValue);
						}
						breakPoints.put(fromBreakPoint, tmpToBreakPoints);
						fromBreakPoint = null;
					}
					else
						Tracer.debug("fromWP == null");
				}
				if (wfSubElement.getNodeName().equalsIgnoreCase("WatchPoint")) {
					if (fromWatchPoint != null) {
						// A non-numeric To throws inside the try and is only traced, so no
						// to-entry is added. The from-entry created earlier in the same call
						// remains.
						Integer toWP = new Integer(toValue);
						Hashtable<Integer, String> tmpToWatchPoints = watchPoints.get(fromWatchPoint);
						if (tmpToWatchPoints == null)
							tmpToWatchPoints = new Hashtable<Integer, String>();
						tmpToWatchPoints.put(toWP, "");
						if (Tracer.isDebugEnabled()) {
							Tracer.debug("Found fromWP = " + fromWatchPoint + " --- toWP = " + toWP);
						}
						watchPoints.put(fromWatchPoint, tmpToWatchPoints);
						fromWatchPoint = null;
					}
					else
						Tracer.debug("fromWP == null");
				}
			} catch (Exception ex) {
				Tracer.debug(ex);
			}
		}
	}

	/**
	 * Builds one WorkflowModuleData from a non-frame WorkflowModule element. Connections are split
	 * into normal out-ids, where repeated ids get "###n" suffixes, and technical error and standby
	 * out-ids. A module with no normal connection receives a default "0" transition.
	 */
	@SuppressWarnings("unchecked")
	private WorkflowModuleData parseModuleElement(Element workflowModuleElement ) {

		// initialize data
		String moduleName = "";
		String originalModuleName = "";
		String moduleId = "";
		String moduleComment = "";
		String metaInfo = null;
		String standbyObjectOutKey = null;
		String errorObjectOutKey = null;
		String scopeObjectOutKey = null;
		Hashtable<String, I_WorkflowTransition> moduleOutIds = new Hashtable<String, I_WorkflowTransition>();
		Hashtable<String, I_WorkflowTransition> moduleOtherOutIds = new Hashtable<String, I_WorkflowTransition>();
		Hashtable<String, String> moduleLanguageComments = new Hashtable<String, String>();
		Hashtable<String, String> moduleLanguageNames = new Hashtable<String, String>();
		Vector<DefaultWorkflowLink> workflowLinkList = new Vector<DefaultWorkflowLink>();

		Node styleSheet = null;
		Map<String, I_WorkflowSystemPropertyMapping> workflowSystemProperties = new HashMap<String, I_WorkflowSystemPropertyMapping>();
		I_Assignments assignments = null;
		IBISPropertyHandler wfModulePH = null;
		IBISPropertyHandler wfModuleMetadata = null;

		// parse module-type and version
		String moduleType = workflowModuleElement.getAttribute("moduleType");

		// An unset version attribute becomes "head", the same rule used for the workflow version.
		String moduleVersion = StringUtil.isSet(workflowModuleElement.getAttribute("version"))
		? workflowModuleElement.getAttribute("version") : "head";

		if (Tracer.isDebugEnabled()) {
			Tracer.debug("Found moduleType=" + moduleType + ", moduleVersion=" + moduleVersion);
		}
		// parse module-sub-elements
		NodeList mList = workflowModuleElement.getChildNodes();
		// Only direct element children are handled. Name matching is case-insensitive, and later
		// duplicates overwrite scalar values.
		for (int mCnt = 0; mCnt < mList.getLength(); mCnt++) {

			Node mNode = mList.item(mCnt);

			if (mNode.getNodeType() == Node.ELEMENT_NODE) {

				Element wfModuleSubElement = (Element) mNode;
				String wfModuleSubElementName = wfModuleSubElement.getNodeName();

				// parse each module-sub-element (just take the attributes we need)
				// if sub-subElements exist then call a specific parse-method

				if (wfModuleSubElementName.equalsIgnoreCase("ModuleName")) {
					// A ModuleName without content leaves the name as the empty string.
					if (wfModuleSubElement.getFirstChild() != null) {
						moduleName = wfModuleSubElement.getFirstChild().getNodeValue();
					} else {
						if (Tracer.isDebugEnabled()) {
							Tracer.debug("empty module name, ignore it");
						}
					}
				}else if (wfModuleSubElementName.equalsIgnoreCase("OriginalModuleName")) {
					if (null != wfModuleSubElement.getFirstChild()) {
						originalModuleName = wfModuleSubElement.getFirstChild().getNodeValue();
					}
				}
				else if (wfModuleSubElementName.equalsIgnoreCase("ModuleId")) {
					if (wfModuleSubElement.getFirstChild() != null)
						moduleId = wfModuleSubElement.getFirstChild().getNodeValue();
				}

				else if (wfModuleSubElementName.equalsIgnoreCase("StyleSheet")) {
					try {
						// The StyleSheet element is deep-copied into a fresh Xerces document, so
						// the stored node no longer belongs to the workflow's document. Failures
						// are swallowed and leave styleSheet null.
						Document styleSheetDoc = new DocumentImpl();
						styleSheet = styleSheetDoc.importNode(wfModuleSubElement, true);
					} catch (Exception ex) {
						if (Tracer.isDebugEnabled()) {
							Tracer.debug("StyleSheet exception ignored", ex);
						}
					}
				}

				else {
					// Connections without a moduleOutId attribute are dropped completely.
					if (wfModuleSubElementName.equalsIgnoreCase("Connection")) {
						Node outIdNode = wfModuleSubElement.getAttributes().getNamedItem("moduleOutId");
						if (outIdNode != null) {
							I_WorkflowTransition connectionObject = parseWorkflowTransition(wfModuleSubElement);
							// Error and standby connections go to the other-out-ids map keyed by
							// their raw id. If two share a type, the later one overwrites the key
							// field, and the map overwrites too when the ids are the same.
							if (connectionObject.isType("technicalError")) {
								errorObjectOutKey = outIdNode.getNodeValue();
								moduleOtherOutIds.put(outIdNode.getNodeValue(), connectionObject);
							}
							else if (connectionObject.isType("technicalStandBy")) {
								standbyObjectOutKey = outIdNode.getNodeValue();
								moduleOtherOutIds.put(outIdNode.getNodeValue(), connectionObject);
							}
							else {
								// Normal connections never overwrite each other. A repeated out-id
								// receives the first free "###n" suffix.
								if (moduleOutIds.get(outIdNode.getNodeValue()) == null) {
									moduleOutIds.put(outIdNode.getNodeValue(), connectionObject);
								}
								else {
                  // Example: three connections with moduleOutId "2". The first is stored as "2".
                  // For the second, "2###1" is free, so it is stored there. For the third, "2###1"
                  // is taken, so the counter rises to 2 and it is stored as "2###2".
                  int conCnt = 1;
                  while (moduleOutIds.get(outIdNode.getNodeValue() + "###" + conCnt) != null) {
                    conCnt++;
                    if (Tracer.isDebugEnabled()) {
                      Tracer.debug("Use new connectionCounter for resource =>" + conCnt);
                    }
                  }
								  moduleOutIds.put(outIdNode.getNodeValue() + "###" + conCnt, connectionObject);
								}
							}
						}
					}
					// This if chain is separate from the Connection check above, but the names are
					// distinct, so at most one branch runs per element.
					if (wfModuleSubElementName.equalsIgnoreCase("ParentModule")) {
						Node idNode = wfModuleSubElement.getAttributes().getNamedItem("moduleId");
						if (idNode != null) {
							scopeObjectOutKey = idNode.getNodeValue();
						}
					} else if (wfModuleSubElementName.equalsIgnoreCase("SystemProperties")) {
						// A second SystemProperties element replaces the earlier mapping rather
						// than merging with it.
						workflowSystemProperties = parseOldVariableMapping(wfModuleSubElement);
					} else if (wfModuleSubElementName.equalsIgnoreCase("Assignments")) {
						assignments = AssignmentsFactory.newInstance(wfModuleSubElement);
					} else if (wfModuleSubElementName.equalsIgnoreCase("Properties")) {
						wfModulePH = parseProperties(wfModuleSubElement);
					} else if (wfModuleSubElementName.equalsIgnoreCase("Metadata")) {
						wfModuleMetadata = parseProperties(wfModuleSubElement);
						wfModuleMetadata.setRootTagName("Metadata");
					} else if (wfModuleSubElementName.equalsIgnoreCase("Comment")) {
						if (wfModuleSubElement.getFirstChild() != null)
							moduleComment = wfModuleSubElement.getFirstChild().getNodeValue();
					} else if (wfModuleSubElementName.equalsIgnoreCase("Comments")) {
						moduleLanguageComments = IBISWorkflowXMLReader.parsePropertySubElementsAsMap(wfModuleSubElement);
					} else if (wfModuleSubElementName.equalsIgnoreCase("MetaInfo")) {
						if (wfModuleSubElement.getFirstChild() != null)
							metaInfo = wfModuleSubElement.getFirstChild().getNodeValue();
					} else if (wfModuleSubElementName.equalsIgnoreCase("ModuleNames")) {
						moduleLanguageNames = IBISWorkflowXMLReader.parsePropertySubElementsAsMap(wfModuleSubElement);
					} else if (wfModuleSubElementName.equalsIgnoreCase("WorkflowLink")) {
						DefaultWorkflowLink workflowLink = parseWorkflowLink(wfModuleSubElement);
						if (workflowLink != null)
							workflowLinkList.add(workflowLink);
					}
				}
			}
		}

		// Used only for the debug trace below. It does not change how the module is built.
		boolean isNonTWFModule = StringUtil.isSet(moduleType) && !moduleType.equalsIgnoreCase("technical");

		if (Tracer.isDebugEnabled()) {
			Tracer.debug("parseModuleElement: Adding " + (isNonTWFModule?"non-":"") + "TWF module '" + moduleName + "'");
		}

		// if no outId set, set it to "0"
		if (moduleOutIds.isEmpty())
			moduleOutIds.put("0", new DefaultWorkflowTransition("0"));

		// The module type string doubles as the plugin name handed to the WorkflowModuleData
		// constructor.
		String pluginName = moduleType;
		//add module
		WorkflowModuleData workflowModuleData = new WorkflowModuleData(moduleName, pluginName);
		
		// Set only when an OriginalModuleName element had text. Otherwise the module keeps the
		// value it got from construction.
		if (null != originalModuleName && !originalModuleName.isEmpty()) {
			workflowModuleData.setOriginalModuleName(originalModuleName);
		}
		
		// Always the reader's constructor user, not a user taken from the workflow's
		// UserOrUserGroupName element.
		workflowModuleData.setUser(user);
		workflowModuleData.setModuleId(moduleId);
		workflowModuleData.setModuleOutIds(moduleOutIds);
		workflowModuleData.setModuleOtherOutIds(moduleOtherOutIds);
		workflowModuleData.setWorkflowModuleType(moduleType);
		workflowModuleData.setOrginalStyleSheet(styleSheet);
		workflowModuleData.setStandbyObjectOutKey(standbyObjectOutKey);
		workflowModuleData.setErrorObjectOutKey(errorObjectOutKey);
		workflowModuleData.setScopeOutKey(scopeObjectOutKey);
		workflowModuleData.setVersion(moduleVersion);
		workflowModuleData.setMetadata(wfModuleMetadata);
		workflowModuleData.setMetaInfo(metaInfo);
		workflowModuleData.putAllSystemPropertyMapping(workflowSystemProperties);
		workflowModuleData.setDataAssignments(assignments);
		workflowModuleData.setWFModulePropertyHandler(wfModulePH);
		workflowModuleData.setComment(moduleComment);
		workflowModuleData.setWorkflowLinkList(workflowLinkList);
		workflowModuleData.setLanguageComments(moduleLanguageComments);
		workflowModuleData.setLanguageNames(moduleLanguageNames);

		return workflowModuleData;
	}

	/**
	 * Public helper shared by the workflow and module parsers. An element without child nodes
	 * yields an empty handler, so the result is never null.
	 */
	@SuppressWarnings("unchecked")
	public static IBISPropertyHandler parseProperties(Element propertiesElement) {
		IBISPropertyHandler pHandler = new IBISPropertyHandler();
		// The element is converted to dom4j because the handler's read method takes that form.
		if (propertiesElement.hasChildNodes()) {
			pHandler.read(XmlW3CUtil.convertToDOM4j(propertiesElement, true));
		}
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("parseProperties(...) propertyHandler=" + pHandler);
		}
		return pHandler;
	}

	/**
	 * Builds a transition from a Connection element. Child names are matched case-sensitively
	 * here, unlike most of this class. Failures while reading the style sheet or properties are
	 * swallowed, leaving those parts unset.
	 */
	@SuppressWarnings("unchecked")
	private I_WorkflowTransition parseWorkflowTransition(Element connectionElement) {
		// Every transition starts with "0" passed to the constructor. Only the type, names, id,
		// comments, style sheet and properties are then filled from the element.
		I_WorkflowTransition connectionObject = new DefaultWorkflowTransition("0");
		String connectionType = connectionElement.getAttribute("type");
		// Without a type attribute, the transition keeps its default type. It therefore never
		// matches technicalError or technicalStandBy and is treated as a normal out-id.
		if (StringUtil.isSet(connectionType))
			connectionObject.setType(connectionType);
		NodeList childNodes = connectionElement.getChildNodes();
		int size = childNodes.getLength();
		for (int x = 0; x < size; x++) {
			Node cTmpNode = childNodes.item(x);
			if ("ConnectionName".equals(cTmpNode.getNodeName())) {
				if (cTmpNode.getFirstChild() != null)
					connectionObject.setName(cTmpNode.getFirstChild().getNodeValue());
			}
			else if ("ConnectionNames".equals(cTmpNode.getNodeName())) {
				// Each language entry from ConnectionNames is added as extra text on the
				// translatable name. The plain ConnectionName child sets the base name separately.
				final Map<String, String> connectionNamesMap = IBISWorkflowXMLReader.parsePropertySubElementsAsMap((Element) cTmpNode);
				for (final Map.Entry<String, String> connectionNamesMapEntry : connectionNamesMap.entrySet()) {
					connectionObject.getTranslatableName().setAdditionalLanguageText(
							connectionNamesMapEntry.getKey(), connectionNamesMapEntry.getValue());
				}
			}
			else if ("ConnectionId".equals(cTmpNode.getNodeName())) {
				if (cTmpNode.getFirstChild() != null)
					connectionObject.setConnectionID(cTmpNode.getFirstChild().getNodeValue());
			}
			else if ("Comment".equals(cTmpNode.getNodeName())) {
				if (cTmpNode.getFirstChild() != null)
					connectionObject.setComment(cTmpNode.getFirstChild().getNodeValue());
			}
			else if ("Comments".equals(cTmpNode.getNodeName())) {
				final Map<String, String> connectionNamesMap = IBISWorkflowXMLReader.parsePropertySubElementsAsMap((Element) cTmpNode);
				for (final Map.Entry<String, String> connectionNamesMapEntry : connectionNamesMap.entrySet()) {
					connectionObject.getTranslatableComment().setAdditionalLanguageText(
							connectionNamesMapEntry.getKey(), connectionNamesMapEntry.getValue());
				}
			}
			else if ("StyleSheet".equals(cTmpNode.getNodeName())) {
				try {
					// The StyleSheet child is converted to dom4j and deserialized. Any exception
					// leaves the transition without a style sheet.
					connectionObject.setStyleSheet(WorkflowUtils.deserializeStyleSheet(XmlW3CUtil.convertToDOM4j(cTmpNode, true)));
				} catch (Exception ex) {
					if (Tracer.isDebugEnabled())
						Tracer.debug("Exception ignored in connectionObject.setStyleSheet() ...", ex);
				}
			}
			else if ("Properties".equals(cTmpNode.getNodeName())) {
				try {
					// Properties are read into the handler the transition already owns, rather
					// than into a newly created one.
					connectionObject.getProperties().read(XmlW3CUtil.convertToDOM4j(cTmpNode, true));
				} catch (Exception ex) {
					if (Tracer.isDebugEnabled())
						Tracer.debug("Exception ignored in connectionObject.getPropertyList() ...", ex);
				}
			}
		}
		return connectionObject;
	}

	/**
	 * Reads Property children of a SystemProperties element into a map keyed by the name
	 * attribute. A Property named is_system_namespacesMap becomes a namespace-map mapping. Any
	 * other name becomes a value/type/variable mapping. A repeated name overwrites the earlier
	 * entry.
	 */
	private Map<String, I_WorkflowSystemPropertyMapping> parseOldVariableMapping(Element systemPropertiesElement) {
		Map<String, I_WorkflowSystemPropertyMapping> workflowSystemProperties = new HashMap<String, I_WorkflowSystemPropertyMapping>();

		NodeList spList = systemPropertiesElement.getChildNodes();
		for (int cnt=0; cnt<spList.getLength(); cnt++) {
			Node spNode = spList.item(cnt);
			// Names are compared without regard to case. Missing name attributes leave the key as
			// the empty string.
			if (spNode.getNodeName().equalsIgnoreCase("Property")) {
				NodeList pList = spNode.getChildNodes();
				String pName = ""; // old value
				String pValue = "";
				String pValueType = ""; // old value
				String pVariable = null; // old value
				boolean removeVariable = false;

				NamedNodeMap pNameMap = spNode.getAttributes();
				Node nameNode = pNameMap.getNamedItem("name");
				if (nameNode != null)
					pName = nameNode.getNodeValue();

				// new wfSystemProperty
				if ("is_system_namespacesMap".equals(pName)) {
					// Collects prefix-to-namespace pairs from the Namespace children. A missing
					// prefix becomes "", and a repeated prefix keeps the last value.
					Map<String, String> nsMap = new HashMap<String, String>();
					for (int pCnt=0; pCnt<pList.getLength(); pCnt++) {
						Node pNode = pList.item(pCnt);
						if (pNode.getNodeName().equalsIgnoreCase("Namespace")) {
							String prefix = "";
							String value = "";
							NamedNodeMap attMap = pNode.getAttributes();
							Node _prefix = attMap.getNamedItem("prefix");
							if (_prefix != null)
								prefix = _prefix.getNodeValue();

							if (pNode.getFirstChild() != null)
								value = pNode.getFirstChild().getNodeValue();

							nsMap.put(prefix, value);
						}
					}
					try {
						if (Tracer.isDebugEnabled()) {
							Tracer.debug("Found wfSystemProperty=" + pName + ",  namespaceMap=" + nsMap);
						}
						// An empty namespace map adds no mapping at all, so the property name is
						// absent from the result.
						if (!nsMap.isEmpty()) {
							workflowSystemProperties.put(pName, new WorkflowSystemPropertyMapping(nsMap));
						}
					} catch(Exception ex) {
						Tracer.error("Can not create WSP mapping: ", ex);
					}
				}
				// old wfSystemProperty
				else {
					// If several Value children exist, the last one's type and text win. The rem
					// flag stays true once any Value had rem="true", which is compared
					// case-sensitively.
					for (int pCnt=0; pCnt<pList.getLength(); pCnt++) {
						Node pNode = pList.item(pCnt);
						if (pNode.getNodeName().equalsIgnoreCase("Value")) {
							NamedNodeMap pTypeMap = pNode.getAttributes();
							Node pTypeNode = pTypeMap.getNamedItem("type");
							if (pTypeNode != null)
								pValueType = pTypeNode.getNodeValue();

							// Only the exact string "true" sets removeVariable. "TRUE" does not.
							Node removeNode = pTypeMap.getNamedItem("rem");
							if (removeNode != null) {
								String _rem = removeNode.getNodeValue();
								if ("true".equals(_rem)) {
									removeVariable = true;
								}
							}

							// A Value without text keeps the pValue seen so far, which is "" if
							// none was set.
							if (pNode.getFirstChild() != null)
								pValue = pNode.getFirstChild().getNodeValue();
						}
						else if (pNode.getNodeName().equalsIgnoreCase("Variable")) {
							if (pNode.getFirstChild() != null)
								pVariable = pNode.getFirstChild().getNodeValue();
						}
					}
					try {
						if (Tracer.isDebugEnabled()) {
							Tracer.debug("Found wfSystemProperty=" + pName + ", pValueType=" + pValueType + ", pValue=" + pValue + ", pVariable=" + pVariable
									+ " remove variable=" + removeVariable);
						}

						// pVariable stays null when there is no Variable child or it has no text.
						// The constructor receives it as is.
						I_WorkflowSystemPropertyMapping _wspm = new WorkflowSystemPropertyMapping(pValueType, pValue, pVariable);
						_wspm.setRemoveVariable(removeVariable);
						// Construction failures are traced as errors and skip only this property.
						// The rest of the mappings are still returned.
						workflowSystemProperties.put(pName, _wspm);
					} catch(Exception ex) {
						Tracer.error("Can not create WSP mapping: ", ex);
					}
				}
			}
		}
		return workflowSystemProperties;
	}

	/**
	 * Reads a WorkflowLink element into a DefaultWorkflowLink. It returns null when there is no
	 * WorkflowLinkId text, and parseModuleElement then skips the link.
	 */
	@SuppressWarnings("unchecked")
	private DefaultWorkflowLink parseWorkflowLink(Element wfModuleSubElement) {

		DefaultWorkflowLink link = null;

		String workflowLinkId = null;
		NodeList linkList = wfModuleSubElement.getChildNodes();

		String linkWFName = "";
		String linkWFType = "";
		String linkWFComment = "";
		Vector<DefaultWorkflowWatchPoint> watchPointList = new Vector<DefaultWorkflowWatchPoint>();

		for (int wfLinkCnt=0; wfLinkCnt<linkList.getLength(); wfLinkCnt++) {

			Node linkNode = linkList.item(wfLinkCnt);
			if (linkNode.getNodeName().equalsIgnoreCase("WorkflowLinkId")) {
				if (linkNode.getFirstChild() != null)
					workflowLinkId = linkNode.getFirstChild().getNodeValue();
			}
			else if (linkNode.getNodeName().equalsIgnoreCase("WorkflowName")) {
				if (linkNode.getFirstChild() != null)
					linkWFName = linkNode.getFirstChild().getNodeValue();
			}
			else if (linkNode.getNodeName().equalsIgnoreCase("WorkflowType")) {
				if (linkNode.getFirstChild() != null)
					linkWFType = linkNode.getFirstChild().getNodeValue();
			}
			else if (linkNode.getNodeName().equalsIgnoreCase("Comment")) {
				if (linkNode.getFirstChild() != null)
					linkWFComment = linkNode.getFirstChild().getNodeValue();
			}
			else if (linkNode.getNodeName().equalsIgnoreCase("WorkflowWatchPoint")) {
				NodeList wpList = linkNode.getChildNodes();
				String wpId = null;
				String from = "";
				String to = "";
				for (int wpCnt=0; wpCnt<wpList.getLength(); wpCnt++) {
					Node wpNode = wpList.item(wpCnt);
					if (wpNode.getNodeName().equalsIgnoreCase("WorkflowWatchPointId")) {
						if (wpNode.getFirstChild() != null)
							wpId = wpNode.getFirstChild().getNodeValue();
					}
					else if (wpNode.getNodeName().equalsIgnoreCase("From")) {
						if (wpNode.getFirstChild() != null)
							from = wpNode.getFirstChild().getNodeValue();
					}
					else if (wpNode.getNodeName().equalsIgnoreCase("To")) {
						if (wpNode.getFirstChild() != null)
							to = wpNode.getFirstChild().getNodeValue();
					}
				}
				// Watch points without an id are dropped. Missing From or To text stays as "".
				if (wpId != null) {
					if (Tracer.isDebugEnabled()) {
						Tracer.debug("Found WorkflowWatchPoint: id=" + wpId + ", from=" + from + ", to=" + to);
					}
					watchPointList.add(new DefaultWorkflowWatchPoint(wpId, from, to));
				}
			}
		}
		// The link is only built once the id is known. The collected watch points are copied onto
		// it in document order.
		if (workflowLinkId != null) {
			try {
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("Found WorkflowLink: workflowLinkId=" + workflowLinkId + ", linkWFName=" + linkWFName + ", with " + watchPointList.size()
							+ " watchpoints");
				}
				// link is assigned before the setters run. If a later step throws
				// VelnonexException, the link built so far is still returned.
				link = new DefaultWorkflowLink(workflowLinkId);
				link.setWorkflowType(linkWFType);
				link.setWorkflowName(linkWFName);
				link.setComment(linkWFComment);
				for (int wpCnt=0; wpCnt<watchPointList.size(); wpCnt++) {
					DefaultWorkflowWatchPoint tmpWP = watchPointList.elementAt(wpCnt);
					link.addWatchPoint(tmpWP.getId(), tmpWP.getFrom(), tmpWP.getTo());
				}

			} catch (VelnonexException e) {
				// The error is only traced. The caller receives either null or the partly filled
				// link.
				Tracer.error("Could not add the workflow link to the workflow module.", e);
			}
		}
		// Null here means no WorkflowLinkId text was found, or that the constructor itself threw.
		return link;
	}

	/**
	 * returns true, if the given moduleType belongs to an "internal frame" (e.g. Comment, Scope, ...).
	 * These frames are stored separately in the workflow data.
	 * @param moduleType the moduleType-String from the import file
	 * @return true for internal frame module types
	 */
	private static boolean moduleIsInternalFrame(String moduleType) {

		// moduleType comes from getAttribute, which under DOM yields "" rather than null, so this
		// call does not see null. Only "technical" is compared case-insensitively.
		if (moduleType.equalsIgnoreCase("technical") ||
				moduleType.equalsIgnoreCase(""))
			return false;

		//TWF-services
		if ("Comment".equals(moduleType) ||
				"Text".equals(moduleType)	 ||
				"Label".equals(moduleType)  ||
				"Scope".equals(moduleType)  ||
				"endLoop".equals(moduleType) ||
				"WhileLoop".equals(moduleType) ||
				"SwitchLoop".equals(moduleType) ||
				"PartnerManagement".equals(moduleType) ||
				"RepeatUntilLoop".equals(moduleType) ||
				"ForEachLoop".equals(moduleType) ||
				"If".equals(moduleType) ||
				"Flow".equals(moduleType) ||
				"Pick".equals(moduleType) ||
				"Process".equals(moduleType) ||
				"TransactionScope".equals(moduleType)
		) {
			// Every frame type is matched case-sensitively, so "scope" or "comment" is parsed as a
			// normal module.
			return true;
		}

		return false;
	}
}
