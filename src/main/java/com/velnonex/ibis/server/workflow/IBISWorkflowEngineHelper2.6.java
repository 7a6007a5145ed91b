package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.workflow.deployment.ModuleVariableDeploymentData;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XMLProcessorUtil;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.workflow.assignments.AssignmentsFactory;
import com.velnonex.ibis.utils.workflow.assignments.I_Assignments;
import com.velnonex.ibis.utils.workflow.assignments.I_SingleAssignment;
import com.velnonex.ibis.utils.workflow.assignments.from.FromStaticValue;
import com.velnonex.ibis.utils.workflow.assignments.to.ToVariable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.dom4j.io.SAXReader;
import org.jaxen.SimpleVariableContext;

/**
 * Helps the workflow engine read and update static values of variable mappings inside workflow
 * XML documents, including documents belonging to remote systems.
 */
public class IBISWorkflowEngineHelper2 {

	/**
	 * Workflow names are always matched against the "WorkflowName" child case-sensitively by
	 * XPath, while module and variable names are compared ignoring case.
	 */
	private static final IBISTracer Tracer = IBISTracer.getTracer(IBISWorkflowEngineHelper2.class);

	private static String WORKFLOW_IN_DIFF_TARGET_GROUP;
	private static String WORKFLOW_OWNER;

	/**
	 * Caches one parsed workflow document per file name, so several lookups against the same
	 * remote system read the file once.
	 */
	private static class RemoteSystemWorkflowXMLDocumentsContainer {

		private final Map<String, RemoteSystemWorkflowXMLDocument> docsByFileNameMap = new HashMap<>();

		/**
		 * A missing file yields null and is not cached, so a later call checks the disk again.
		 */
		public RemoteSystemWorkflowXMLDocument getWorkflowXMLDocument(final String workflowXMLFileName) {
			RemoteSystemWorkflowXMLDocument workflowXMLDocument = docsByFileNameMap.get(workflowXMLFileName);
			if (workflowXMLDocument == null) {
				if (new File(workflowXMLFileName).exists()) {
					workflowXMLDocument = new RemoteSystemWorkflowXMLDocument(workflowXMLFileName);
					docsByFileNameMap.put(workflowXMLFileName, workflowXMLDocument);
				}
			}
			return workflowXMLDocument;
		}

		/**
		 * Returns a live view of the cached documents, not a copy.
		 */
		public Collection<RemoteSystemWorkflowXMLDocument> getAllWorkflowXMLDocuments() {
			return docsByFileNameMap.values();
		}
	}

	private static class RemoteSystemWorkflowXMLDocument {
		private Document workflowDocument;
		private final String workflowXMLFileName;
		private boolean documentChanged;

		private RemoteSystemWorkflowXMLDocument(final String workflowXMLFileName) {
			super();
			this.workflowXMLFileName = workflowXMLFileName;
		}

		/**
		 * The file is parsed on first access only; later calls reuse the same in-memory tree.
		 */
		public Document getWorkflowDocument() throws VelnonexException {
			if (workflowDocument == null) {
				workflowDocument = XmlUtil.getDocumentThrowing(workflowXMLFileName);
			}
			return workflowDocument;
		}

		public void setDocumentChanged(final boolean documentChanged) {
			this.documentChanged = documentChanged;
		}

		/**
		 * Writes only after setDocumentChanged(true) and resets the flag, so repeated calls write
		 * at most once per change.
		 */
		public void saveDocumentIfNeeded() {
			if (documentChanged) {
				writeWorkflowXML(workflowDocument, workflowXMLFileName);
				documentChanged = false;
			}
		}
	}

	/**
	 * Returns true once one matching static value has been replaced; the caller must persist the
	 * document itself.
	 */
	private static boolean searchAndReplaceStaticValueVarMappingInWFDoc(final Document workflowDocument,
			final String workflowName, final String moduleName, final String moduleId, final String varMappingTargetVariableName,
			final String newStaticValue) {
		// the workflow name is bound as an XPath variable so that quotes in it cannot break the expression
		XPath wfXPath = workflowDocument.createXPath("/IBISWorkflow/Workflows/WorkflowGroup/Workflow[WorkflowName=$workflowName]");
		SimpleVariableContext variableContext = new SimpleVariableContext();
		// String.valueOf turns a null name into the text "null", which matches only a workflow
		// literally named "null".
		variableContext.setVariableValue("workflowName", String.valueOf(workflowName));
		wfXPath.setVariableContext(variableContext);
		List<? extends Node> wfList = wfXPath.selectNodes(workflowDocument);
		for (Node aWfList : wfList) {
			Element workflowNode = (Element) aWfList;
			//now we have to iterate through all modules
			Iterator<Element> wfModuleIterator = workflowNode.elementIterator();
			while (wfModuleIterator.hasNext()) {
				Element moduleElement = wfModuleIterator.next();
				//if it belongs to 'our' module...
				if (isWorkflowModuleElementWithGivenNameAndID(moduleElement, moduleName, moduleId)) {
					Element assignmentsElement = moduleElement.element("Assignments");
					if (assignmentsElement != null) {
						I_Assignments assignments = AssignmentsFactory.newInstance(assignmentsElement);
						//find static value for the 'varMappingTargetVariableName'
						for (I_SingleAssignment assignment : assignments.getAssignmentList()) {
							if (assignment.getToType() == I_SingleAssignment.To.Type.VARIABLE
									&& assignment.getFromType() == I_SingleAssignment.From.Type.STATIC_VALUE) {
								ToVariable toVariable = (ToVariable) assignment.getTo();
								FromStaticValue fromSV = (FromStaticValue) assignment.getFrom();
								// The first static-value assignment to this variable wins; later
								// duplicates are left untouched.
								if (toVariable.getName().equalsIgnoreCase(varMappingTargetVariableName)) {
									Tracer.debug("searchAndReplaceStaticValueVarMappingInWFDoc: Assignment with targetVariable '"
											+ varMappingTargetVariableName + "' found, set new source value: " + newStaticValue);

									SAXReader reader = XMLProcessorUtil.getSaxReader();
									// An existing XML value gets the new value parsed as XML,
									// otherwise it is stored as plain text. If parsing fails, the
									// old value stays.
									if (fromSV.getElementValue() != null) {
										try {
											Document newNodeDocument = reader.read(new StringReader(newStaticValue));
											fromSV.setElementValue(newNodeDocument);
										} catch (DocumentException ex) {
											if (Tracer.isDebugEnabled()) {
												Tracer.debug("Exception during converting String into Document", ex);
											}
										}
									} else {
										fromSV.setTextValue(newStaticValue);
									}
									//delete previous assignments
									assignmentsElement.detach();
									//add the new assignments
									moduleElement.add(assignments.asDom4JElement());

									return true;
								}
							}
						}
					}
					//no matching assignment found ... try SystemProperties
					Element wfspListNode = moduleElement.element("SystemProperties");
					if (wfspListNode != null) {
						Iterator<Element> wfspIterator = wfspListNode.elementIterator();
						while (wfspIterator.hasNext()) {
							Element propertyElement = wfspIterator.next();
							if (propertyElement.getName().equalsIgnoreCase("Property")) {
								String modulePropertyName = propertyElement.attributeValue("name");
								Element wfspNameNode = propertyElement.element("Variable");
								Element wfspValueNode = propertyElement.element("Value");
								if ((wfspValueNode != null) && (wfspNameNode != null)
										&& (wfspNameNode.getText().equalsIgnoreCase(varMappingTargetVariableName))) {
									// Only values of type "M" on properties named "ISModuleInput"
									// or starting with "DefaultHiddenWSPName" are overwritten;
									// other matches log a warning and scanning goes on.
									if ("M".equals(wfspValueNode.attributeValue("type"))
											&& (modulePropertyName.startsWith("DefaultHiddenWSPName") || modulePropertyName
													.equals("ISModuleInput"))) {
										Tracer.debug("searchAndReplaceStaticValueVarMappingInWFDoc: varMappingTargetVariableName="
												+ varMappingTargetVariableName + " found, set newStaticValue=" + newStaticValue);
										wfspValueNode.setText(newStaticValue);
										return true;
									}
									Tracer.warn("Attempt to set source value for a SystemPropertyMapping that has no static value source (PropertyName:'"
											+ modulePropertyName + "', Value to be set:'" + newStaticValue + "').");
								}
							}
						}
					}
				}
			}
		}
		return false;

	}

	/**
	 * Returns null when the file is missing or nothing matches. The path is built as
	 * workingDirectory/remoteSystemName/workflow/workflow.xml.
	 */
	private static ModuleVariableDeploymentData searchStaticValueVarMappingInRemoteWorkflow(final String userName,
			final String remoteSystemName, final String workingDirectory,
			final RemoteSystemWorkflowXMLDocumentsContainer remoteWFDocsContainer, final String workflowName, final String moduleName,
			final String moduleId, final String varMappingTargetVariableName, final String remoteUserOrUsergroupName) throws Exception {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("searchStaticValueVarMappingInRemoteWorkflow(remoteSystemName=" + remoteSystemName + ", moduleName=" + moduleName
					+ ", moduleId=" + moduleId + ")");
		}
		//find doc in remote system directory to search in
		String workflowXMLFileName = workingDirectory + File.separator + remoteSystemName + File.separator + "workflow"
				+ File.separator + "workflow.xml";
		RemoteSystemWorkflowXMLDocument workflowXMLDocument = remoteWFDocsContainer.getWorkflowXMLDocument(workflowXMLFileName);
		if (workflowXMLDocument == null) {
			Tracer.debug("searchStaticValueVarMappingInRemoteWorkflow: workflow xml file not found: " + workflowXMLFileName);
			return null;
		}
		boolean userOrUserGroupContainsSameImportedWF = false;
		boolean workflowNotExistInSystem = false;

		// Only a remote system named "import", in any letter case, compares the workflow owner
		// with the target user or group.
		if (null != remoteSystemName && remoteSystemName.equalsIgnoreCase("import")) {
			IBISWorkflowEngine ibisWorkflowEngine = ServerComponentRegistry.getInstance().getWorkflowEngine();
			WorkflowData workflowData = ibisWorkflowEngine.getWorkflowData(workflowName);
			if (workflowData != null) {
				String workflowUser = workflowData.getUser();
				if (!workflowUser.equalsIgnoreCase(remoteUserOrUsergroupName)) {
					// Also fills the static owner fields used for the marker below.
					workflowNotExistInSystem = isImportedWorkflowUserExistsInTarget(workflowUser);
				} else {
					userOrUserGroupContainsSameImportedWF = true;
				}
			}
		}
		Document document = workflowXMLDocument.getWorkflowDocument();
		// the workflow name is bound as an XPath variable so that quotes in it cannot break the expression
		XPath wfXPath = document.createXPath("/IBISWorkflow/Workflows/WorkflowGroup/Workflow[WorkflowName=$workflowName]");
		SimpleVariableContext variableContext = new SimpleVariableContext();
		variableContext.setVariableValue("workflowName", String.valueOf(workflowName));
		wfXPath.setVariableContext(variableContext);
		List<? extends Node> wfList = wfXPath.selectNodes(document);
		for (Node aWfList : wfList) {
			Element workflowNode = (Element) aWfList;
			//now we have to iterate through all modules
			Iterator<Element> wfModuleIterator = workflowNode.elementIterator();
			while (wfModuleIterator.hasNext()) {
				Element moduleElement = wfModuleIterator.next();
				//if it belongs to 'our' module...
				if (isWorkflowModuleElementWithGivenNameAndID(moduleElement, moduleName, moduleId)) {
					Element assignmentsElement = moduleElement.element("Assignments");
					if (assignmentsElement != null) {
						String foundStaticValue = null;
						boolean variableIsAssignedTwice = false;
						boolean isMasked = false;
						I_Assignments assignments = AssignmentsFactory.newInstance(assignmentsElement);
						//find static value for the 'varMappingTargetVariableName'
						for (I_SingleAssignment assignment : assignments.getAssignmentList()) {
							if (assignment.getToType() == I_SingleAssignment.To.Type.VARIABLE
									&& assignment.getFromType() == I_SingleAssignment.From.Type.STATIC_VALUE
									&& (((ToVariable) assignment.getTo()).getName().equalsIgnoreCase(varMappingTargetVariableName))) {
								// A variable fed by more than one static assignment is treated as
								// ambiguous. The assignment result is dropped and SystemProperties
								// are searched instead.
								if (foundStaticValue != null) {
									variableIsAssignedTwice = true;
								}
								Document staticXmlStructure = ((FromStaticValue) assignment.getFrom()).getElementValue();
								if (null != staticXmlStructure) {
									String stringFromDoc = XmlUtil.serialize(staticXmlStructure);
									foundStaticValue = stringFromDoc;
									// Only text values can be masked; XML values are always
									// reported unmasked.
									isMasked = false;
								} else {
									foundStaticValue = ((FromStaticValue) assignment.getFrom()).getTextValue();
									isMasked = ((FromStaticValue) assignment.getFrom()).isPasswordOrMaskedString();
								}
								if (!userOrUserGroupContainsSameImportedWF && workflowNotExistInSystem) {
									// Appends a marker, for example "abc" becomes
									// "abc@@@different@@@User@@@u1 [g1]". The value then also
									// carries the owner kind and name.
									foundStaticValue = foundStaticValue + "@@@different@@@" + WORKFLOW_OWNER + "@@@"
											+ WORKFLOW_IN_DIFF_TARGET_GROUP;
								}
							}
						}
						if (!variableIsAssignedTwice && foundStaticValue != null) {
							return new ModuleVariableDeploymentData(foundStaticValue, isMasked);
						}
					}

					//no matching assignment found ... try SystemProperties
					Element wfspListNode = moduleElement.element("SystemProperties");
					if (wfspListNode != null) {
						Iterator<Element> wfspIterator = wfspListNode.elementIterator();
						while (wfspIterator.hasNext()) {
							Element propertyElement = wfspIterator.next();
							if (propertyElement.getName().equalsIgnoreCase("Property")) {
								Element wfspNameNode = propertyElement.element("Variable");
								Element wfspValueNode = propertyElement.element("Value");
								if ((wfspValueNode != null) && (wfspNameNode != null)
										&& (wfspNameNode.getText().equalsIgnoreCase(varMappingTargetVariableName))) {
									Tracer.debug("searchStaticValueVarMappingInRemoteWorkflow: varMappingTargetVariableName="
											+ varMappingTargetVariableName + " found, return wfspValue=" + wfspValueNode.getText());
									// SystemProperties values are returned whatever their type and
									// are never marked as masked.
									return new ModuleVariableDeploymentData(wfspValueNode.getText(), false);
								}
							}
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * A user owner gets its group appended, for example "u1 [g1]". A group owner is stored as the
	 * plain group name.
	 */
	private static boolean isImportedWorkflowUserExistsInTarget(final String workflowUser) {

		if ((IBISUserEngine.getInstance().getUser(workflowUser) != null)
				|| IBISUserEngine.getInstance().getUserGroup(workflowUser) != null) {
			WORKFLOW_IN_DIFF_TARGET_GROUP = workflowUser;
			if (IBISUserEngine.getInstance().isUserGroup(workflowUser)) {
				WORKFLOW_OWNER = "UserGroup";
			} else {
				WORKFLOW_OWNER = "User";
				WORKFLOW_IN_DIFF_TARGET_GROUP = WORKFLOW_IN_DIFF_TARGET_GROUP + " ["
						+ IBISUserEngine.getInstance().getUser(workflowUser).getUserGroup() + "]";
			}
			return true;
		}
		return false;
	}

	/**
	 * Requires both ModuleName and ModuleId children; a module missing either never matches.
	 */
	private static boolean isWorkflowModuleElementWithGivenNameAndID(final Element moduleElement, final String moduleName,
			final String moduleId) {
		if (moduleElement.getName().equalsIgnoreCase("WorkflowModule")) {
			Element moduleNameElement = moduleElement.element("ModuleName");
			Element moduleIdElement = moduleElement.element("ModuleId");
			if ((moduleNameElement != null) && (moduleIdElement != null)) {
				String moduleNameFromElement = moduleNameElement.getText();
				String moduleIdFromElement = moduleIdElement.getText();
				if (moduleNameFromElement.equalsIgnoreCase(moduleName) && (moduleIdFromElement.equalsIgnoreCase(moduleId))) {
					return true;
				}
			} else if (Tracer.isDebugEnabled()) {
				Tracer.debug("moduleNameElement or moduleIdElement == null, ignore module");
			}
		}
		return false;
	}

	private static void writeWorkflowXML(final Document document, final String workflowXMLFileName) {
		// Overwrites the file in place. Failures are only logged, so callers cannot tell whether
		// the write succeeded.
		try (FileOutputStream fos = new FileOutputStream(workflowXMLFileName)) {
			XmlUtil.documentToOutputStream(document, fos);
		} catch (Exception ex) {
			Tracer.error("writeWorkflowXML", ex);
		}
	}
}
