/*
 * Moves workflows, together with the technical modules and repository files they reference, from a
 * source owner (user or user group) and folder to a target one. Both are read from two XML
 * strings. call() looks up the workflow engine, then moveWorkflows runs a fixed sequence: parse
 * source and target, expand source folders into workflows, run blocking and module checks, collect
 * repository references, then copy or move the referenced repository nodes. After that it rewrites
 * modules and then workflows through the updaters, and finally publishes events and audit entries.
 * The engine field and the target-folder flag are shared state set during call(), so the private
 * helpers work only inside it.
 */
package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.configuration.repository.references.finder.FinderContext;
import com.velnonex.ibis.configuration.repository.references.finder.FinderUtil;
import com.velnonex.ibis.configuration.repository.references.finder.RepositoryReferenceFinder;
import com.velnonex.ibis.configuration.repository.references.finder.specific.ServerSideInsideModuleDataFinder;
import com.velnonex.ibis.configuration.repository.references.finder.specific.ServerSideInsideWorkflowDataFinder;
import com.velnonex.ibis.configuration.repository.references.info.RepositoryReferenceInfo;
import com.velnonex.ibis.server.AbstractClusterLockCallable;
import com.velnonex.ibis.server.IBISCore;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.block.detector.AbstractServerBlockedDetector;
import com.velnonex.ibis.server.block.detector.ServerDiagramBlockedDetector;
import com.velnonex.ibis.server.block.detector.ServerModuleBlockedDetector;
import com.velnonex.ibis.server.data.EventData;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.ModuleVersionData;
import com.velnonex.ibis.server.data.VersionHistory;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.data.WorkflowVersionData;
import com.velnonex.ibis.server.data.WorkflowsAndGroupsContainer;
import com.velnonex.ibis.server.datafacade.ModelDataFacade;
import com.velnonex.ibis.server.repository.IBISNode;
import com.velnonex.ibis.server.repository.IBISWorkspaceHandler;
import com.velnonex.ibis.server.repository.RepositoryUtils;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * Callable with a Void result; call() always returns null, and all work happens inside
 * moveWorkflows.
 */
public class MoveWorkflowsCallable extends AbstractClusterLockCallable<Void> {
	private static final IBISTracer Tracer =
			IBISTracer.getTracer(MoveWorkflowsCallable.class);

	/**
	 * Assigned in call() rather than the constructor; every helper that touches the engine relies
	 * on call() having set it first.
	 */
	private IBISWorkflowEngine workflowEngine;
	private final String suParentUserName;
	private final String sourceObject;
	private final String targetObject;
	private final ModelChangeContext context;
	/**
	 * Becomes true only when the target root element carries a folder attribute; the workflow loop
	 * then forces that folder onto every moved workflow instead of keeping each workflow's own
	 * group.
	 */
	private boolean isTargetDiagramGroupSelected = false;

	/**
	 * Only stores the arguments; both XML strings are parsed later, inside moveWorkflows.
	 */
	public MoveWorkflowsCallable(String suParentUserName, String sourceObject,
			String targetObject, ModelChangeContext context) {
		Tracer.debug("MoveWorkflowsCallable:");
		this.suParentUserName = suParentUserName;
		this.sourceObject = sourceObject;
		this.targetObject = targetObject;
		this.context = context;
	}

	@Override
	public Void call() throws Exception {
		Tracer.debug("MoveWorkflowsCallable.call:begin");
		// get the workflow engine
		workflowEngine = ServerComponentRegistry.getInstance()
				.getWorkflowEngine();
		// move
		moveWorkflows(suParentUserName, sourceObject, targetObject, context);
		Tracer.debug("MoveWorkflowsCallable.call:end");
		return null; // return void
	}

	private void moveWorkflows(String suParentUserName, String sourceObject,
			String targetObject, ModelChangeContext context)
			throws VelnonexException {
		Tracer.debugf("moveWorkflows(sourceObject= %s, targetObject= %s, context=%s",
				sourceObject, targetObject, context);

		Tracer.debug("moveWorkflows.call:end");
		// Diagram type defaults to "technical" when no element carries a type attribute; the
		// source owner stays null until a user or userGroup attribute is seen.
		List<WorkflowData> workflowsToMove = new ArrayList<WorkflowData>();
		ArrayList<String> sourceDiagramGroups = new ArrayList<String>();
		String sourceDiagramType = "technical";
		String sourceUserOrUserGroupName = null;

		// set workflows to be moved
		Element sourceXmlRootElement = XmlUtil.getDocument(
				new StringReader(sourceObject)).getRootElement();
		// Each child of the source root is either a Workflow element, matched case-insensitively
		// by name, or any other element that contributes only through its folder attribute.
		if (sourceXmlRootElement != null) {
			List<Element> list = sourceXmlRootElement.elements();
			for (Element element : list) {
				Attribute folderAttribute = element.attribute("folder");
				Attribute typeAttribute = element.attribute("type");
				Attribute userAttribute = element.attribute("user");
				Attribute userGroupAttribute = element.attribute("userGroup");
				// Type and owner are not tracked per element: a later element's type or user
				// overwrites earlier values. A userGroup attribute is used only while no owner is
				// set yet. Example: <Workflow user="u1"/> followed by <Folder userGroup="g1"/>
				// leaves the source owner as "u1".
				if (typeAttribute != null) {
					sourceDiagramType = typeAttribute.getText();
				}
				if (userAttribute != null) {
					sourceUserOrUserGroupName = userAttribute.getText();
				}
				if (StringUtil.isNotSet(sourceUserOrUserGroupName)
						&& userGroupAttribute != null) {
					sourceUserOrUserGroupName = userGroupAttribute.getText();
				}
				String sourceDiagram = null;
				if (element.getName().equalsIgnoreCase("Workflow")) {
					Attribute nameAttribute = element.attribute("name");
					if (nameAttribute != null) {
						sourceDiagram = nameAttribute.getText();
						WorkflowData workflowData = workflowEngine
								.getWorkflowData(sourceDiagram);
						// Names the engine does not know are skipped without an error.
						if (workflowData != null) {
							workflowsToMove.add(workflowData);
						}
					}
				} else if (folderAttribute != null) {
					sourceDiagramGroups.add(folderAttribute.getText());
				}
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("moveWorkflows: sourceDiagram="
							+ sourceDiagram + ", sourceDiagramGroup="
							+ sourceDiagramGroups + ", sourceDiagramType="
							+ sourceDiagramType
							+ ", sourceUserOrUserGroupName="
							+ sourceUserOrUserGroupName);
				}
			}
		} else {
			Tracer.debug("moveWorkflows: sourceObject.rootElement == null");
		}

		// targetDiagramGroup, targetDiagramType, targetUserOrUserGroupName
		String targetDiagramGroup = null;
		String targetDiagramType = "technical";
		String targetUserOrUserGroupName = null;

		// Unlike the source, the target attributes are read from the root element itself, not from
		// its children.
		Element targetXmlRootElement = XmlUtil.getDocument(
				new StringReader(targetObject)).getRootElement();
		if (targetXmlRootElement != null) {
			Attribute folderAttribute = targetXmlRootElement
					.attribute("folder");
			Attribute typeAttribute = targetXmlRootElement.attribute("type");
			Attribute userAttribute = targetXmlRootElement.attribute("user");
			Attribute userGroupAttribute = targetXmlRootElement
					.attribute("userGroup");
			if (folderAttribute != null) {
				targetDiagramGroup = folderAttribute.getText();
				isTargetDiagramGroupSelected = true;
			}
			if (typeAttribute != null) {
				targetDiagramType = typeAttribute.getText();
			}
			if (userAttribute != null) {
				targetUserOrUserGroupName = userAttribute.getText();
			}
			// Same precedence as for the source: user wins, and userGroup fills in only when no
			// user name is set.
			if (StringUtil.isNotSet(targetUserOrUserGroupName)
					&& userGroupAttribute != null) {
				targetUserOrUserGroupName = userGroupAttribute.getText();
			}
			Tracer.debugf("moveWorkflows: targetDiagramGroup=%s, "
							+ "targetDiagramType=%s, targetUserOrUserGroupName=%s",
					targetDiagramGroup, targetDiagramType,
					targetUserOrUserGroupName);
		} else {
			Tracer.debug("moveWorkflows: targetObject.rootElement == null");
		}

		// Folder expansion happens after all elements are parsed, so every folder uses the final
		// source owner and type, not the values current when that folder element was read.
		for (String sourceDiagramGroup : sourceDiagramGroups) {
			workflowEngine.addWorkflowsForWFGroupAndTypeToGivenList(
					sourceDiagramGroup, sourceUserOrUserGroupName,
					sourceDiagramType, workflowsToMove);
		}

		// determine source/target user entities
		IBISUserEntity sourceUserOrUserGroupEntity = IBISUserEngine.getInstance()
				.getUserOrUserGroupWithCheck(sourceUserOrUserGroupName);
		IBISUserEntity targetUserOrUserGroupEntity = IBISUserEngine.getInstance()
				.getUserOrUserGroupWithCheck(targetUserOrUserGroupName);

		// check workflows and modules
		throwIfAWorkflowIsBlocked(workflowsToMove);

		// Module preconditions matter only when the owner changes (compared case-insensitively); a
		// folder-only move within one owner skips them.
		if (!sourceUserOrUserGroupName.equalsIgnoreCase(targetUserOrUserGroupName)) {
			// check preconditions
			String moduleErrorMessage = checkIfWorkflowModulesCanBeMoved(
					targetUserOrUserGroupName, workflowsToMove);
			if (moduleErrorMessage != null) {
				throw new VelnonexException("MoveWorkflowsWrongModule",
						moduleErrorMessage);
			}
		}

		//Getting contained modules to be moved
		Map<ModuleName, GlobalModuleData> containedModulesToBeMoved = getContainedModulesToBeMoved(
				workflowsToMove, sourceUserOrUserGroupName, targetUserOrUserGroupName);

		//Map from UUID of unittest repository file to workflow group name and relative path of unittest file
		Map<String, String> unitTestOrRelatedUuidToWfGroupNameMap = new HashMap<String, String>();
		//Set to store UUIDs and paths of referenced docs (repository and file system) and modules
		Set<String> referenceStrings = new HashSet<>();
		// The marker joins a workflow group name and a relative path into one map value, which is
		// split again when the node is copied or moved.
		String splitMarker = "##SPLITHERE##";

		// Each workflow is scanned for references, including those inside the contained modules
		// passed to the finder.
		for (WorkflowData wfData : workflowsToMove) {
			List<RepositoryReferenceInfo> references = new ArrayList<RepositoryReferenceInfo>();
			FinderContext finderContext = new FinderContext(null);;
			ServerSideInsideWorkflowDataFinder refFinder =
					new ServerSideInsideWorkflowDataFinder(finderContext, wfData, containedModulesToBeMoved);
			refFinder.findReferences(RepositoryReferenceFinder.Filter.ALL, references);

			for (RepositoryReferenceInfo ref : references) {
				// A reference counts as unit-test related when its repository path contains
				// "/<group>/" and it is either a UNIT_TEST or a non-XSD reference located under a
				// UNIT_TEST parent.
				if (ref.getRepositoryObjectPath() != null
						&& ref.getRepositoryObjectPath().contains("/" + wfData.getWorkflowGroupName() + "/")
						&& (ref.getType() == RepositoryReferenceInfo.Type.UNIT_TEST
								|| (ref.getType() != RepositoryReferenceInfo.Type.XSD
										&& FinderUtil.referenceLocationHasParentOfType(ref, RepositoryReferenceInfo.Type.UNIT_TEST)))) {

					// The stored path runs from the group name up to "/testcase". Example: group
					// "Orders" and path "/u1/Orders/tests/testcase1.xml" give
					// "Orders##SPLITHERE##Orders/tests".
					unitTestOrRelatedUuidToWfGroupNameMap.put(ref.getRepositoryObjectUUID(), wfData.getWorkflowGroupName()
							+ splitMarker + ref.getRepositoryObjectPath().substring(
									ref.getRepositoryObjectPath().indexOf(wfData.getWorkflowGroupName()),
									ref.getRepositoryObjectPath().indexOf("/testcase")));
				}

				// The UUID is preferred over the path; the set merges duplicates referenced by
				// several workflows.
				if (ref.getRepositoryObjectUUID() != null) {
					referenceStrings.add(ref.getRepositoryObjectUUID());
				} else if (ref.getRepositoryObjectPath() != null) {
					referenceStrings.add(ref.getRepositoryObjectPath());
				}
			}
		}

		Map<String, String> changedRepoUUIDsMap = new HashMap<String, String>();
		Map<String, String> changedRepoPathsMap = new HashMap<String, String>();
		// Writability of the target owner's directory is checked only when repository nodes will
		// actually be copied or moved; a failure aborts the whole move before any node is touched.
		if (!referenceStrings.isEmpty()) {
			if (!sourceUserOrUserGroupName.equalsIgnoreCase(targetUserOrUserGroupName)
					|| !unitTestOrRelatedUuidToWfGroupNameMap.isEmpty()) {
				throwIfRepositoryTargetUserOrGroupDirNotWritable(targetUserOrUserGroupName, context,
						suParentUserName);
			}

			// Owner change: every referenced node is copied to the target owner and the original
			// is deleted, except nodes under "/Global/".
			if (!sourceUserOrUserGroupName.equalsIgnoreCase(targetUserOrUserGroupName)) {

				//copy referenced nodes to target users group directory
				IBISWorkspaceHandler wsh = null;
				try {
					wsh = ServerComponentRegistry.getInstance().getRepositoryHandler()
							.loginIBIS(context.getLoginUser(), suParentUserName, context.getClientUID());

					Map<String, IBISNode> nodesMap = RepositoryUtils.resolveExportReferences(wsh,
							sourceUserOrUserGroupEntity.getUserName(), referenceStrings);

					IBISNode targetUserNode = wsh.getUserNode(targetUserOrUserGroupName);
					List<IBISNode> targetNodes = new ArrayList<IBISNode>();
					for (IBISNode node : nodesMap.values()) {
						// Unit-test nodes are copied to their recorded relative path so the group
						// folder structure is kept; all other nodes use the default copy location.
						boolean isUnitTestOrRelatedNode = unitTestOrRelatedUuidToWfGroupNameMap
								.containsKey(node.getIBISUUID());
						IBISNode targetNode = null;
						try {
							if (isUnitTestOrRelatedNode) {
								String[] groupNameAndFilePath = unitTestOrRelatedUuidToWfGroupNameMap
										.get(node.getIBISUUID()).split(splitMarker);
								// An entry that does not split into exactly two parts leaves
								// targetNode null, so that node is neither copied nor deleted.
								if (groupNameAndFilePath.length == 2) {
									String targetRelativePath = groupNameAndFilePath[1];
									targetNode = wsh.copyIBISNodeToUser(node, targetUserNode, targetRelativePath);
								}
							} else {
								targetNode = wsh.copyIBISNodeToUser(node, targetUserNode);
							}
						} catch (RepositoryException ex) {
							Tracer.warn("Error copying referenced repository file " + node.getIBISPath(), ex);
						}

						// The old-to-new path and UUID maps later drive reference migration in the
						// copied nodes, module properties and workflow properties.
						if (targetNode != null) {
							changedRepoPathsMap.put(node.getIBISPath(), targetNode.getIBISPath());
							changedRepoUUIDsMap.put(node.getIBISUUID(), targetNode.getIBISUUID());
							targetNodes.add(targetNode);

							if(!node.getIBISPath().contains("/Global/")) {
								wsh.deleteObjectIrrevocably(node);
							}
						}
					}

					//Migrate uuid references inside of copied repository files/nodes to reference new target locations
					if (wsh.migrateRepositoryReferencesInImportedNodes(targetNodes, changedRepoPathsMap,
							changedRepoUUIDsMap, null)) {
						wsh.commit();
					}
				} catch (RepositoryException ex) { // handle all RepositoryExceptions
					Tracer.error("Error handling repository references", ex);
					changedRepoPathsMap.clear();
					changedRepoUUIDsMap.clear();
				} finally {
					if (wsh != null) {
						wsh.logoff();
					}
				}
			} else if (!unitTestOrRelatedUuidToWfGroupNameMap.isEmpty()) {
				IBISWorkspaceHandler wsh = null;
				try {
					wsh = ServerComponentRegistry.getInstance().getRepositoryHandler()
							.loginIBIS(context.getLoginUser(), suParentUserName, context.getClientUID());
					Map<String, IBISNode> nodesMap = RepositoryUtils.resolveExportReferences(wsh,
							sourceUserOrUserGroupEntity.getUserName(), unitTestOrRelatedUuidToWfGroupNameMap.keySet());

					for (IBISNode node : nodesMap.values()) {
						String[] groupNameAndFilePath = unitTestOrRelatedUuidToWfGroupNameMap
								.get(node.getIBISUUID()).split(splitMarker);

						if (groupNameAndFilePath.length == 2) {
							// With no target folder selected, the group of the first entry becomes
							// the target and stays for all remaining nodes and for the workflow
							// loop below, since this is the same local variable.
							if(targetDiagramGroup == null) {
								targetDiagramGroup = groupNameAndFilePath[0];
							}

							// Holds the relative path, not just a group name. Example:
							// "Orders/tests" differs from target "Orders", so the file is moved
							// directly under the "Orders" directory.
							String oldGroupDirOfUnitTestFile = groupNameAndFilePath[1];

							if (StringUtil.isSet(targetDiagramGroup)) {
								IBISNode targetUserNode = wsh.getUserNode(targetUserOrUserGroupName);

								IBISNode newParentNode;
								try {
									// The target group directory is looked up by path and, if
									// missing, created and committed before any file is moved into
									// it.
									newParentNode = wsh.getIBISNodeByPath(targetUserNode.getIBISPath() + "/" + targetDiagramGroup);
								} catch(PathNotFoundException e) {
									newParentNode = wsh.createDirectory(targetUserNode, targetDiagramGroup);
									wsh.commit();
								}

								if (!targetDiagramGroup.equals(oldGroupDirOfUnitTestFile)) {
									try {
										wsh.moveObject(node, newParentNode);
									} catch (RepositoryException ex) {
										Tracer.error("Could not move referenced repository file "
												+ node.getIBISPath(), ex);
									}
								}
							}
						} else {
							// The first malformed entry ends the loop, leaving every remaining
							// node where it is.
							break;
						}
					}
				} catch (RepositoryException ex) { // handle all RepositoryExceptions
					Tracer.error("Error handling repository references", ex);
				} finally {
					if (wsh != null) {
						wsh.logoff();
					}
				}
			}
		}

		// Moved objects get checkin comments in the form prefix + target + "/" + source + "@@@".
		// Example: "DefaultMovedWorkflowCheckinComment@@@u2/u1@@@".
		String defaultCheckinComment = "DefaultMovedWorkflowCheckinComment@@@";

		// move
		for (GlobalModuleData moduleToMove : containedModulesToBeMoved.values()) {
			ModuleName moduleNameObj = moduleToMove.getModuleNameObject();
			try {
				Tracer.debugf("moveWorkflows: move moduleName=%s",
						moduleToMove);

				// Module properties are migrated and saved only when repository copies were
				// recorded and the finder reports a change.
				if (!changedRepoPathsMap.isEmpty() || !changedRepoUUIDsMap.isEmpty()) {
					//Update module properties that contain references in case that repository updates were performed
					FinderContext finderContext = new FinderContext(null);;
					ServerSideInsideModuleDataFinder refFinder =
							new ServerSideInsideModuleDataFinder(finderContext, moduleToMove);
					boolean modulePropertiesUpdated = refFinder.migrateReferences(changedRepoPathsMap,
							changedRepoUUIDsMap);
					if(modulePropertiesUpdated) {
						getModelDataFacade().setModuleProperties(moduleNameObj,
								workflowEngine.getPropertyHandlerForModule(moduleToMove));
					}
				}

				// AAC_CACHE - exchange user, delete
				IBISCore.getAACModelDataFacade().changeUserInModuleNamesCacheAndDeleteAllTags(
						moduleNameObj, sourceUserOrUserGroupEntity, targetUserOrUserGroupEntity);
				// The owner is rewritten in every stored module version, not only the latest.
				changeUserInAllModuleVersions(moduleNameObj, targetUserOrUserGroupEntity);

				// update module in workflowengine
				GlobalModuleData tmpGlobalModuleData = workflowEngine
						.getModuleData(moduleNameObj.getName());
				if(tmpGlobalModuleData != null) {
					tmpGlobalModuleData.setUser(targetUserOrUserGroupName);
				}

				// refresh current data
				GlobalModuleData globalModuleDataFromWFEngine = workflowEngine
						.getModuleData(moduleNameObj.getName());
				if (globalModuleDataFromWFEngine != null) {
					moduleToMove.adoptValues(globalModuleDataFromWFEngine);
				}
				moduleToMove.setCheckinComment(defaultCheckinComment + targetUserOrUserGroupName
						+ "/" + sourceUserOrUserGroupName + "@@@");
				// The updater takes a table keyed by the lower-case module name; here it holds
				// only this one module.
				Hashtable<String, GlobalModuleData> moduleTable = new Hashtable<String, GlobalModuleData>();
				moduleTable.put(moduleNameObj.getNameLowerCase(), moduleToMove);
				Tracer.debugf("moveWorkflows: create moduleName=%s", moduleNameObj);

				IBISUserEntity userEntity = IBISUserEngine.getInstance()
						.getUserOrUserGroupWithCheck(targetUserOrUserGroupName);

				Hashtable<String, GlobalModuleData> moduleDataHashtable = workflowEngine.copyModuleTableBeforeUpdateModules(
						moduleTable, userEntity,
						context);

				ModuleUpdater moduleUpdater = new ModuleUpdater();

				moduleUpdater.updateModulesNoDelete(suParentUserName, userEntity, moduleDataHashtable,
						false, true, true, context, false, null);

			} catch (Exception ex) {
				Tracer.error("moveWorkflows: exception ignored ... ", ex);
			}
		}

		// Workflows are rewritten after all modules, so a workflow update already sees its modules
		// under the new owner.
		for (WorkflowData wfData : workflowsToMove) {
			if (!changedRepoPathsMap.isEmpty() || !changedRepoUUIDsMap.isEmpty()) {
				//Update diagram properties that contain references in case that repository updates were performed
				FinderContext finderContext = new FinderContext(null);;
				ServerSideInsideWorkflowDataFinder refFinder =
						new ServerSideInsideWorkflowDataFinder(finderContext, wfData, null);
				refFinder.migrateReferences(changedRepoPathsMap, changedRepoUUIDsMap);
			}

			// On an owner change the name cache, every stored version and the engine's copy all
			// receive the target owner.
			if (!sourceUserOrUserGroupName.equalsIgnoreCase(targetUserOrUserGroupName)) {
				WorkflowName workflowName = wfData.getWorkflowNameObject();

				Tracer.debugf("moveWorkflows: change diagramName=%s", workflowName);

				// AAC_CACHE
				// exchange user
				IBISCore.getAACModelDataFacade().changeUserInWorkflowNamesCacheAndDeleteAllTags(workflowName,
						sourceUserOrUserGroupEntity, targetUserOrUserGroupEntity);
				changeUserInAllWorkflowVersions(workflowName, targetUserOrUserGroupEntity);

				// update workflow in workflowengine
				WorkflowData tmpGlobalWorkflowData = workflowEngine.getWorkflowData(workflowName.getName());
				if (tmpGlobalWorkflowData != null) {
					tmpGlobalWorkflowData.setUser(targetUserOrUserGroupName);
				}
			}

			// update diagramGroup in workflowengine
			if (isTargetDiagramGroupSelected) {
				wfData.setWorkflowGroupName(targetDiagramGroup);
			} else {
				targetDiagramGroup = wfData.getWorkflowGroupName();
			}

			// prepare updateWorkflows: copyWorkflowTableBeforeUpdateWorkflows
			if (sourceUserOrUserGroupName != null
					&& !sourceUserOrUserGroupName.equalsIgnoreCase(targetUserOrUserGroupName)) {
				wfData.setCheckinComment(defaultCheckinComment + targetUserOrUserGroupName + "/"
						+ sourceUserOrUserGroupName + "@@@");
			} else {
				String sourceDiagramGroup = wfData.getWorkflowGroupName();
				if (sourceDiagramGroup != null && targetDiagramGroup != null
						&& !sourceDiagramGroup.equalsIgnoreCase(targetDiagramGroup)) {
					wfData.setCheckinComment(defaultCheckinComment + targetDiagramGroup
							+ "/" + sourceDiagramGroup + "@@@");
				} else	{
					wfData.setCheckinComment("DefaultMovedWorkflowCheckinComment");
				}
			}
			// Single-entry table keyed by the lower-case workflow name, prepared against all
			// engine workflow groups for the target owner.
			Hashtable<String, WorkflowData> tmpWorkflowTable = new Hashtable<String, WorkflowData>();
			tmpWorkflowTable.put(wfData.getWorkflowNameObject().getName().toLowerCase(), wfData);
			Tracer.debugf("moveWorkflows: create diagramName=%s", wfData);

			WorkflowsAndGroupsContainer parsedWorkflowsContainer = workflowEngine
					.copyWorkflowTableBeforeUpdateWorkflows(tmpWorkflowTable,
							workflowEngine.getWorkflowGroups(),
							targetUserOrUserGroupEntity);

			WorkflowUpdater workflowUpdater = new WorkflowUpdater();

			workflowUpdater.updateWorkflowsNoDelete(suParentUserName, targetUserOrUserGroupEntity,
					parsedWorkflowsContainer, false, true, true, context,
					false, null, false, false, null);
		}

		// publish Events
		for(ModuleName moduleName: containedModulesToBeMoved.keySet()) {
			ServerComponentRegistry.getInstance().getEventManager().publishEvent(
					context.getClientUID(),
					new EventData("ModuleEvent", "ObjectMovement",
							moduleName.getName(), "-1",
							sourceUserOrUserGroupName, targetUserOrUserGroupName,
							context.getClientUID()));
			//audit
			workflowEngine.writeAuditLogEntry("AuditLogMoveModule",
					moduleName + "/" + sourceUserOrUserGroupName + "/" + targetUserOrUserGroupName,
					context.getLoginUser(), suParentUserName, null, true, null);
		}

		// Each moved workflow gets the same event type and audit text format as the modules above.
		for (WorkflowData wfData : workflowsToMove) {
			String workflowName = wfData.getWorkflowNameObject().getName();
			ServerComponentRegistry.getInstance().getEventManager().publishEvent(
					context.getClientUID(),
					new EventData("WorkflowEvent", "ObjectMovement",
							workflowName, "-1",
							sourceUserOrUserGroupName, targetUserOrUserGroupName,
							context.getClientUID()));
			//audit
			workflowEngine.writeAuditLogEntry("AuditLogMoveWorkflow",
					workflowName + "/" + sourceUserOrUserGroupName + "/" + targetUserOrUserGroupName,
					context.getLoginUser(), suParentUserName, null, true, null);
		}
	}

	/**
	 * Returns the engine's module data for every technical module used by a technical workflow in
	 * the move set. Each module is kept once, at its first occurrence. Returns an empty map when
	 * source and target owner match case-insensitively.
	 */
	private Map<ModuleName, GlobalModuleData> getContainedModulesToBeMoved(
			List<WorkflowData> workflowsToMove, String sourceUserOrUserGroupName,
			String targetUserOrUserGroupName) {
		Map<ModuleName, GlobalModuleData> containedModulesToBeMoved = new HashMap<ModuleName, GlobalModuleData>();
		if (sourceUserOrUserGroupName.equalsIgnoreCase(targetUserOrUserGroupName)) {
			return containedModulesToBeMoved; //return empty map
		}
		for (WorkflowData wfData : workflowsToMove) {
			if (isTechnicalWorkflow(wfData)) {
				for (WorkflowModuleData wfModuleData : wfData
						.getModuleList()) {
					if (wfModuleData.isModuleTypeTechnical()) {
						if (!containedModulesToBeMoved.containsKey(wfModuleData
								.getModuleNameObject())) {
							GlobalModuleData globalModuleDataFromWFEngine = workflowEngine
									.getModuleData(wfModuleData.getModuleNameObject()
											.getName());
							containedModulesToBeMoved.put(
									wfModuleData.getModuleNameObject(),
									globalModuleDataFromWFEngine);
						}
					}
				}
			}
		}
		return containedModulesToBeMoved;
	}

	/**
	 * Returns null when no conflict exists, otherwise a list such as "(modA (wfX) , modB (wfY))".
	 * A conflict is a technical module used by a technical workflow that is outside the move set
	 * and not owned by the target, while the module itself is also not owned by the target. A
	 * blocked module, or a blocked workflow using it, throws instead. A module used by two such
	 * workflows appears twice.
	 */
	private String checkIfWorkflowModulesCanBeMoved(
			String targetUserOrUserGroupName, Collection<WorkflowData> workflowsToMove)
			throws VelnonexException {
		StringBuilder moduleErrorMessageBuilder = new StringBuilder();
		//Used to check that used modules are used by workflows to be moved in targetUserOrUserGroupName
		Set<String> workflowNamesToMove = new HashSet<String>();
		for(WorkflowData workflowToMove: workflowsToMove) {
			workflowNamesToMove.add(workflowToMove.getWorkflowNameObject().getName());
		}

		for (WorkflowData workflowToMove: workflowsToMove) {
			Tracer.debugf("moveWorkflows: check diagramName=%s", workflowToMove);
			if (isTechnicalWorkflow(workflowToMove)) {
				for (WorkflowModuleData wfModuleInWFToMove : workflowToMove
						.getModuleList()) {
					throwIfModuleIsBlocked(wfModuleInWFToMove.getGlobalModuleData());

					List<WorkflowData> workflowsWithToBeMovedModule =
							new ArrayList<WorkflowData>(workflowEngine.getAllWorkflowsWithOneModule(
									wfModuleInWFToMove.getModuleNameObject().getName()));

					throwIfAWorkflowIsBlocked(workflowsWithToBeMovedModule);
					for (WorkflowData workflowWithToBeMovedModule :
						workflowsWithToBeMovedModule) {

						if (isTechnicalWorkflow(workflowWithToBeMovedModule)
								&& !workflowNamesToMove.contains(
										workflowWithToBeMovedModule.getWorkflowNameObject().getName())
								&& !workflowWithToBeMovedModule.getUser().equalsIgnoreCase(
										targetUserOrUserGroupName)
								&& !wfModuleInWFToMove.getUser().equalsIgnoreCase(
										targetUserOrUserGroupName)) {
							// module in use by workflow outside of workflows to be moved
							Tracer.debugf(
									"moveWorkflows: Error; module '%s' used in diagram '%s'",
									wfModuleInWFToMove, workflowWithToBeMovedModule);

							//Append error message containing module and the used workflow
							if (moduleErrorMessageBuilder.length() == 0) {
								moduleErrorMessageBuilder.append("(");
							} else {
								moduleErrorMessageBuilder.append(" , ");
							}
							moduleErrorMessageBuilder.append(wfModuleInWFToMove.getModuleNameObject().getName())
							.append(" (").append(workflowWithToBeMovedModule.getWorkflowNameObject().getName())
							.append(")");
						}
					}
				}
			}
		}
		if (moduleErrorMessageBuilder.length() == 0) {
			return null;
		} else {
			moduleErrorMessageBuilder.append(")");
			return moduleErrorMessageBuilder.toString();
		}
	}

	/**
	 * Any exception, including a login failure, becomes an VelnonexException. Its text is the
	 * exception message, or the class name when the message is empty.
	 */
	private void throwIfRepositoryTargetUserOrGroupDirNotWritable(String targetUserOrUserGroupName,
			ModelChangeContext context, String suParentUserName) throws VelnonexException {
		String repositoryErrorMessage = null;
		IBISWorkspaceHandler wsh = null;
		// Logs in with the same user, parent user and client as the move, checks the target
		// owner's node, and always logs off in finally.
		try {
			wsh = ServerComponentRegistry.getInstance().getRepositoryHandler()
					.loginIBIS(context.getLoginUser(), suParentUserName, context.getClientUID());
			wsh.checkWritable(wsh.getUserNode(targetUserOrUserGroupName));
		} catch (Exception t) {
			Tracer.debug("throwIfRepositoryTargetUserOrGroupDirNotWritable", t);
			repositoryErrorMessage = StringUtil.isSet(t.getMessage()) ? t.getMessage()
					: t.getClass().getSimpleName();
		} finally {
			if (wsh != null) {
				wsh.logoff();
			}
		}

		if (repositoryErrorMessage != null) {
			throw new VelnonexException("MoveWorkflowsOrModulesErrorCopyingRepositoryFiles",
					repositoryErrorMessage);
		}
	}

	/**
	 * Rewrites the owner in versions 1 through the last version number. Example: last version "3"
	 * visits "1", "2", "3". Missing versions are skipped, and any exception, such as a non-numeric
	 * last version, is logged and stops the remaining versions.
	 */
	private void changeUserInAllWorkflowVersions(WorkflowName workflowName,
			IBISUserEntity targetUserOrUserGroupEntity) {
		Tracer.debugf("changeUserInAllWorkflowVersions; workflowName=%s", workflowName);
		// update diagram versions
		VersionHistory versionHistory = getModelDataFacade().getWorkflowVersionHistory(
				workflowName);
		if (versionHistory == null) {
			return;
		}
		try {
			long lastVersionId = Long.parseLong(versionHistory.getLastVersion());
			for (long cnt = 1; cnt <= lastVersionId; cnt += 1) {
				WorkflowVersionData versionData = getModelDataFacade()
						.getWorkflowVersionData(workflowName, String.valueOf(cnt));
				if (versionData != null && versionData.getWorkflowData() != null) {
					versionData.getWorkflowData().setUser(targetUserOrUserGroupEntity.getUserName());
					getModelDataFacade().setWorkflowDataForVersion(
							versionData);
				}
			}
		} catch (Exception ex) {
			Tracer.warn("changeUserInAllWorkflowVersions", ex);
		}
	}

	/**
	 * Same version walk as for workflows, using the module version history and data calls with the
	 * flag false.
	 */
	private void changeUserInAllModuleVersions(ModuleName moduleName,
			IBISUserEntity targetUserOrUserGroupEntity) {
		Tracer.debugf("changeUserInAllModuleVersions; moduleName=%s", moduleName);
		// update module versions
		VersionHistory versionHistory = getModelDataFacade().getModuleVersionHistory(moduleName,
				false);
		if (versionHistory == null) {
			return;
		}
		try {
			long lastVersionId = Long.parseLong(versionHistory.getLastVersion());
			for (long cnt = 1; cnt <= lastVersionId; cnt += 1) {
				ModuleVersionData versionData = getModelDataFacade().getModuleVersionData(
						moduleName, String.valueOf(cnt), false);
				if (versionData != null && versionData.getModuleData() != null) {
					versionData.getModuleData().setUser(targetUserOrUserGroupEntity.getUserName());
					getModelDataFacade().setModuleDataForVersion(versionData);
				}
			}
		} catch (Exception ex) {
			Tracer.warn("changeUserInAllModuleVersions", ex);
		}
	}

	/**
	 * Case-insensitive comparison against "technical", the same value used as the default diagram
	 * type when parsing.
	 */
	private boolean isTechnicalWorkflow(WorkflowData workflowData) {
		return workflowData.getWorkflowType().equalsIgnoreCase("technical");
	}

	/**
	 * Each workflow is checked against the login user from the context; the first one blocked by a
	 * different user throws and stops the move.
	 */
	private void throwIfAWorkflowIsBlocked(Iterable<WorkflowData> workflows) throws VelnonexException {
		for (WorkflowData workflowData : workflows) {
			AbstractServerBlockedDetector blockDetector = new ServerDiagramBlockedDetector(workflowData);
			blockDetector.throwExceptionIfBlockedByDifferentUser(context.getLoginUser());
		}
	}

	private void throwIfModuleIsBlocked(GlobalModuleData moduleData) throws VelnonexException {
		AbstractServerBlockedDetector blockDetector = new ServerModuleBlockedDetector(moduleData);
		blockDetector.throwExceptionIfBlockedByDifferentUser(context.getLoginUser());
	}

	/**
	 * Looked up from the registry on each call rather than cached.
	 */
	private ModelDataFacade getModelDataFacade() {
		return ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade();
	}
}
