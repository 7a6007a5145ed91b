/*
 * Renames a workflow as a callable run under the cluster lock, then rewrites every place that
 * refers to it by name. call() takes the workflow engine from the component registry and then runs
 * renameWorkflow, which uses that engine throughout. renameWorkflow first checks the lock, that
 * the workflow exists, that the new name is free, the caller's rights and the edit block, all
 * before anything changes. It then updates logs, unit tests, connector and select links, global
 * variables, wait streams, other workflows' links and metadata, the version history, jobs and
 * system-user mappings. Next it deletes the old entry, saves the workflow under the new name and
 * publishes an event. After that it updates the server-configuration select settings and reapplies
 * the active tag, passing along the sets of workflows and modules that changed.
 */
package com.velnonex.ibis.server.workflow;

import com.velnonex.ibis.configuration.repository.GenericRepositoryAccess;
import com.velnonex.ibis.server.AbstractClusterLockCallable;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISCore;
import com.velnonex.ibis.server.IBISUserEngine;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.block.detector.AbstractServerBlockedDetector;
import com.velnonex.ibis.server.block.detector.ServerDiagramBlockedDetector;
import com.velnonex.ibis.server.data.EventData;
import com.velnonex.ibis.server.data.VersionHistory;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.data.WorkflowVersionData;
import com.velnonex.ibis.server.data.WorkflowsAndGroupsContainer;
import com.velnonex.ibis.server.datafacade.ModelDataFacade;
import com.velnonex.ibis.server.globalvariable.GlobalVariableUtil;
import com.velnonex.ibis.server.repository.types.RepositoryObject;
import com.velnonex.ibis.server.unittest.model.AbstractUnitTest;
import com.velnonex.ibis.server.unittest.model.UnitTestTestCase;
import com.velnonex.ibis.server.unittest.model.UnittestTestCaseFactory;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.LinkedListSet;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.LinkToObject;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.LinkProperty;
import com.velnonex.ibis.utils.property.type.ListProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.utils.property.type.WorkflowSelectProperty;
import com.velnonex.ibis.utils.workflow.DefaultWorkflowLink;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Renames a workflow under the cluster lock and updates all references to it.
 */
public class RenameWorkflowCallable extends AbstractClusterLockCallable<Void> {

	private final static IBISTracer Tracer = IBISTracer.getTracer(RenameWorkflowCallable.class);

	private static final long serialVersionUID = 1L;

	/**
	 * Parent user name, passed to every WorkflowUpdater and WorkflowDeleter call, to the audit log
	 * and to ActiveTagUpdater.
	 */
	private final String suParentUserName;
	/**
	 * Besides being passed to renameWorkflow, these two fields are read directly by
	 * updateConfiguration, which matches registry links against them instead of the method
	 * parameters.
	 */
	private final String oldName;
	private final String newName;
	/**
	 * Supplies the login user for the rights and block checks, the client UID for events and link
	 * renames, and the lock that is verified first.
	 */
	private final ModelChangeContext context;
	/**
	 * Property XML holding the workflow's per-language names; it is parsed into LanguageNames and
	 * stored on the renamed workflow.
	 */
	private final String dataXMLString;
	/**
	 * Null until call() sets it, and renameWorkflow dereferences it at once, so renameWorkflow
	 * must only run after call() has fetched the engine.
	 */
	private IBISWorkflowEngine workflowEngine;

	/**
	 * Only stores the arguments; no lookup, validation or lock check happens until call().
	 */
	public RenameWorkflowCallable(String suParentUserName, String oldName, String newName, ModelChangeContext context, String dataXMLString) {
		super();

		if (Tracer.isDebugEnabled()) {
			Tracer.debug("RenameWorkflowCallable:");
		}

		this.suParentUserName = suParentUserName;
		this.oldName = oldName;
		this.newName = newName;
		this.context = context;
		this.dataXMLString = dataXMLString;
	}

	@Override
	public Void call() throws Exception {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("RenameWorkflowCallable.call:begin");
		}
		// Must be assigned before renameWorkflow runs, because every engine access inside the
		// rename goes through this field.
		workflowEngine = ServerComponentRegistry.getInstance().getWorkflowEngine();

		renameWorkflow(this.suParentUserName, this.oldName, this.newName, this.context, this.dataXMLString);

		if (Tracer.isDebugEnabled()) {
			Tracer.debug("RenameWorkflowCallable.call:end");
		}
		// Void has no instance, so the result is always null; failures are reported only by the
		// exceptions from renameWorkflow.
		return null;
	}

	/**
	 * Renames the workflow and changes the names of all links to it in other workflows and configurations.
	 */
	private void renameWorkflow(String suParentUserName, String oldWFName, String newWFName, ModelChangeContext context, String languageWFNamesPropertyXMLString) throws VelnonexException {

		//throws exception on wrong member, wrong lock, etc.
		CoordinatedClusterLock.throwExceptionIfNotLockedOrNotOnCoordinator(context);

		// startTime is set only when debug is on and is read only in the debug timing message at
		// the end.
		long startTime = 0;
		// Both values are filled only inside the rename branch; the active tag is reapplied after
		// the try block only when both end up non-null.
		String userOrUserGroupName = null;
		String activeTagNameWithVersion = null;

		if (Tracer.isDebugEnabled()) {
			startTime = System.currentTimeMillis();
		}

		// For a case-only change such as "Billing" to "BILLING" this is true, so the name-in-use
		// check is skipped and the workflow cannot count as its own clash, and the versions are
		// copied through a temporary name.
		boolean changeOnlyCapitalization = oldWFName.equalsIgnoreCase(newWFName);
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("renameWorkflow(...)");
		}
		if (workflowEngine.getWorkflowData(oldWFName) == null) {
			throw new VelnonexException("WorkflowNameDoesNotExist", oldWFName);
		}
		if (!changeOnlyCapitalization && workflowEngine.getWorkflowData(newWFName) != null) {
			throw new VelnonexException("WorkflowNameAlreadyInUse", newWFName);
		}

		WorkflowData oldWorkflowData = workflowEngine.getWorkflowData(oldWFName);

		if (oldWorkflowData == null) {
			Tracer.debug("Workflow " + oldWFName + " not found in server");
			return;
		}

		// the login user must own the workflow or be related to the owner by group membership
		String loginUser = context.getLoginUser();
		// Access is granted to the owner, to users related to the owner by group or super group,
		// or to users with a matching additional user group; anyone else gets
		// RenameWorkflowNoRights.
		String workflowOwner = oldWorkflowData.getUser();
		if (!loginUser.equals(workflowOwner)) {
			boolean isUserOrUserGroupOrSuperUserGroupWF = IBISUserEngine.getInstance().checkIfUserOrUserGroupIsInGroupOrSuperGroup(loginUser, workflowOwner);
			if (!isUserOrUserGroupOrSuperUserGroupWF) {
				// otherwise an additional user group of the login user must match the owner
				if (!IBISUserEngine.getInstance().hasUserAdditionalUserGroupWithoutUserCheck(loginUser, workflowOwner)) {
					throw new VelnonexException("RenameWorkflowNoRights", oldWFName);
				}
			}
		}

		// These name objects are used only for copying versions and for the final version rename
		// in the case-only path.
		WorkflowName oldWorkflowName = new WorkflowName(oldWFName);
		WorkflowName newWorkflowName = new WorkflowName(newWFName);

		// Parsed before any change is made, so malformed XML fails before the rename starts.
		LanguageNames languageWorkflowNames = LanguageNames.createFromPropertyXMLString(languageWFNamesPropertyXMLString);

		// Names are stored in lower case; the helper calls below add module names to the second
		// set, and both sets are handed to ActiveTagUpdater at the end.
		Set<String> workflowsChangedDuringWorkflowOrModuleRename = new HashSet<String>();
		Set<String> modulesChangedDuringModuleRename = new HashSet<String>();
		// The workflow itself is the changed workflow
		workflowsChangedDuringWorkflowOrModuleRename.add(newWFName.toLowerCase());

		// owner of the workflow
		String user = oldWorkflowData.getUser();

		if (Tracer.isDebugEnabled()) {
			Tracer.debug("Workflow found for user=" + user);
		}

		// Check if workflow is blocked (edit by other user)
		AbstractServerBlockedDetector blockDetector = new ServerDiagramBlockedDetector(oldWorkflowData);
		// Fails if another user is editing the diagram; no data has been changed yet at this
		// point.
		blockDetector.throwExceptionIfBlockedByDifferentUser(context.getLoginUser());

		// Any exception in this block is logged and rethrown. The steps after the catch, including
		// the server configuration updates, then do not run.
		try {
			// Entity of the renamed workflow's owner; it is used for deleting the old entry and
			// for saving the new one.
			IBISUserEntity userEntity = IBISUserEngine.getInstance().getUserOrUserGroupWithCheck(user);

			// if current and previous workflow-name are not the same, then ...
			if (!oldWFName.equals(newWFName)) {
				// update workflow-name in logstable
				IBISController.getInstance().getLoggerInstance().logsDAO.updateWorkflowName(oldWFName, newWFName);

				// update workflow-name under unit test
				LinkedListSet<String> unitTests = oldWorkflowData.getTestCases();
				// A workflow with no test cases skips this loop; a failure on one test case is
				// logged inside the helper and does not stop the rename.
				if (unitTests != null && !unitTests.isEmpty()) {
					for (String unitTestUUID : unitTests) {
						modifyWorkFlowNameUnderUnitTest(newWFName, unitTestUUID);
					}
				}

				// If a WF was changed -> all links to this WF must be updated
				// update all links from subworkflows to select links
				workflowEngine.renameModuleNameInWFConnectorModules(user, null, null, oldWFName, newWFName, context.getClientUID(), modulesChangedDuringModuleRename);
				// update all 'workflow'-select links
				workflowEngine.renameSelectWorkflow(user, oldWFName, newWFName, context.getClientUID(), modulesChangedDuringModuleRename);

				// update global variable
				GlobalVariableUtil.updateWorkflowNameInGlobalVariable(newWFName, oldWFName, user);

				// The old workflow directory, with a trailing separator appended if it lacks one,
				// selects the wait stream entries that get the new name.
				IBISCore.getAACExecutionDataFacade().updateWorkflowNameInWaitStreamStore(StringUtil.appendFileSeparatorIfNeeded(oldWorkflowData.getWorkflowDirectory()),
						newWFName);

				// update all workflows this user uses to take the workflow-name-changes into account
				for (WorkflowData wData : workflowEngine.getWorkflowsForUserAndContainedGroupsAndUsers(user)) {
					// Created fresh for each workflow so comment text and processed entries never
					// carry over from one workflow to the next.
					StringBuffer checkInChangedComment = new StringBuffer();
					Hashtable<String, String> alreadyProcessedCheckInChangedComments = new Hashtable<String, String>();
					// changedSomething records link or property rewrites and onlyMetatdataChanage
					// records metadata link rewrites; either one causes the workflow to be saved
					// again below.
					boolean changedSomething = false;
					boolean onlyMetatdataChanage = false;

					// Only non-technical workflows get their workflow links, partner management
					// links and pool links rewritten; technical workflows only get metadata and
					// configuration updates. The type comparison is case-sensitive.
					if (!wData.getWorkflowType().equals("technical")) {

						for (WorkflowModuleData tmpModuleData : wData.getModuleList()) {
							// Refresh Workflow links with adapted workflow name
							Vector<DefaultWorkflowLink> tmpWorkflowLinkList = tmpModuleData.getWorkflowLinkList();
							if (tmpWorkflowLinkList != null && !tmpWorkflowLinkList.isEmpty()) {
								for (DefaultWorkflowLink link : tmpWorkflowLinkList) {
									// The match ignores case, so a link to "billing" is rewritten
									// when "Billing" is renamed.
									if (link.getWorkflowName().equalsIgnoreCase(oldWFName)) {

										link.setWorkflowName(newWFName);

										changedSomething = true;
										workflowEngine.updateCheckinChangedComment(newWFName, oldWFName, checkInChangedComment, alreadyProcessedCheckInChangedComments);

										if (Tracer.isDebugEnabled()) {
											Tracer.debug("Change workflow link in " + wData.getWorkflowNameObject().getName());
										}
									}
								}
							}

							// The current flag is passed in and returned unchanged when nothing
							// matches, so once one module's metadata changes the flag stays true
							// for the whole workflow.
							onlyMetatdataChanage = updateLinkedmetaData(oldWFName, newWFName, onlyMetatdataChanage, tmpModuleData);

							// Rewrites the global metadata registry in place; it runs once for
							// every module of every scanned workflow.
							updateConfiguration();

							// update linked workflow in partner management settings
							IBISPropertyHandler tmpPH = tmpModuleData.getWFModulePropertyHandler();
							// Modules without a property handler skip both the partner management
							// and the pool link checks.
							if (tmpPH != null) {
								if (tmpModuleData.getWorkflowModuleType().equalsIgnoreCase("sdCommunicationCloud")) {
									// The linked workflow sits at PartnerManagementSettings, then
									// TWFLink, then Name; a missing map at either level skips that
									// part.
									MapProperty pMProperties = (MapProperty) tmpPH.get("PartnerManagementSettings");
									if (pMProperties != null) {
										MapProperty twfLinkProperties = (MapProperty) pMProperties.get("TWFLink");
										if (twfLinkProperties != null) {
											String twfName = (twfLinkProperties.get("Name")).getStringValue();
											if (twfName.equalsIgnoreCase(oldWFName)) {
												twfLinkProperties.setProperty(new StringProperty("Name", newWFName));
												changedSomething = true;
												workflowEngine.updateCheckinChangedComment(newWFName, oldWFName, checkInChangedComment, alreadyProcessedCheckInChangedComments);
												// The modified handler is set back on the module so
												// that the module data carries the change when the
												// workflow is saved.
												tmpModuleData.setWFModulePropertyHandler(tmpPH);

												if (Tracer.isDebugEnabled()) {
													Tracer.debug("Change partner management link in " + wData.getWorkflowNameObject().getName());
												}
											}
										}
										// Entries in this list are named by workflow name; a
										// matching entry is replaced with a copy that has the new
										// name.
										ListProperty referencableTWFs = (ListProperty) pMProperties.get("ReferencableTWFs");
										if (referencableTWFs != null) {
											for (int cntX = 0; cntX < referencableTWFs.size(); cntX++) {
												IBISProperty property = referencableTWFs.get(cntX);
												String twfName = property.getName();
												if (twfName.equalsIgnoreCase(oldWFName)) {
													IBISProperty newProperty = property.copy(newWFName);
													// Removing and re-adding at the same index keeps the
													// list size and order, so the running index stays
													// valid.
													referencableTWFs.removeProperty(cntX);
													referencableTWFs.addProperty(cntX, newProperty);

													workflowEngine.updateCheckinChangedComment(newWFName, oldWFName, checkInChangedComment, alreadyProcessedCheckInChangedComments);
													changedSomething = true;
													tmpModuleData.setWFModulePropertyHandler(tmpPH);

													if (Tracer.isDebugEnabled()) {
														Tracer.debug("Change partner management link in " + wData.getWorkflowNameObject().getName());
													}
												}
											}
										}
									}
								}

								if (tmpModuleData.getWorkflowModuleType().equalsIgnoreCase("PoolHorizontal") || tmpModuleData.getWorkflowModuleType().equalsIgnoreCase("PoolVertical") || tmpModuleData.getWorkflowModuleType().equalsIgnoreCase("PoolLane")
										|| tmpModuleData.getWorkflowModuleType().equalsIgnoreCase("PoolBlackBox")) {
									// When both properties exist, poollink wins because it is read
									// second.
									MapProperty linkProperties = null;
									if (tmpPH.containsProperty("swimlanelink")) {
										linkProperties = (MapProperty) tmpPH.get("swimlanelink");
									}
									if (tmpPH.containsProperty("poollink")) {
										linkProperties = (MapProperty) tmpPH.get("poollink");
									}
									if (linkProperties != null) {
										// The "diagram" entry holds the name of the linked
										// workflow.
										String linkWFName = (linkProperties.get("diagram")).getStringValue();
										if (linkWFName.equalsIgnoreCase(oldWFName)) {
											linkProperties.setProperty(new StringProperty("diagram", newWFName));
											workflowEngine.updateCheckinChangedComment(newWFName, oldWFName, checkInChangedComment, alreadyProcessedCheckInChangedComments);
											changedSomething = true;
											tmpModuleData.setWFModulePropertyHandler(tmpPH);

											if (Tracer.isDebugEnabled()) {
												Tracer.debug("Change swimlane/pool link in " + wData.getWorkflowNameObject().getName());
											}
										}
									}
								}
							}
						} // for
					} else if (wData.getWorkflowType().equals("technical")) {
						for (WorkflowModuleData tmpModuleData : wData.getModuleList()) {
							onlyMetatdataChanage = updateLinkedmetaData(oldWFName, newWFName, onlyMetatdataChanage, tmpModuleData);

							updateConfiguration();
						}
					}

					if (changedSomething || onlyMetatdataChanage) {
						// in case when workflow data was changed save workflow with other version
						workflowsChangedDuringWorkflowOrModuleRename.add(wData.getWorkflowNameObject().getName().toLowerCase());
						// The accumulated change text is wrapped in "@@@" markers after a fixed
						// message key.
						wData.setCheckinComment("DefaultRenameModuleCheckinComment@@@" + checkInChangedComment + "@@@");

						// The table holds just this one workflow, keyed by its lower-case name, so
						// only it is saved.
						Hashtable<String, WorkflowData> tmpWorkflowTable2 = new Hashtable<String, WorkflowData>();
						tmpWorkflowTable2.put(wData.getWorkflowNameObject().getName().toLowerCase(), wData);
						String tmpWfUser = wData.getUser();
						// The container is built for the scanned workflow's own owner, which may
						// differ from the owner of the workflow being renamed.
						IBISUserEntity tempUserEntity = IBISUserEngine.getInstance().getUserOrUserGroupWithCheck(tmpWfUser);
						WorkflowsAndGroupsContainer parsedWorkflowsContainer = workflowEngine.copyWorkflowTableBeforeUpdateWorkflows(tmpWorkflowTable2,
								workflowEngine.getWorkflowGroups(), tempUserEntity);

						WorkflowUpdater workflowUpdater = new WorkflowUpdater();
						// changedSomething is passed through as given, so a metadata-only change
						// is saved with that argument false.
						workflowUpdater.updateWorkflowsNoDelete(suParentUserName, tempUserEntity, parsedWorkflowsContainer, true, false, changedSomething, context, true, null, false, false, null);

					}
				}
				// The temporary name is the new name plus "_tmp_" and the current time in
				// milliseconds; it is used only when the case alone changes.
				WorkflowName tmpWorkflowName = new WorkflowName(newWFName + "_tmp_" + Calendar.getInstance().getTimeInMillis());

				// In the case-only path the versions go to the temporary name first and are
				// renamed to the final name after the old workflow has been deleted.
				if (changeOnlyCapitalization) {
					// a change of capitalization only copies the versions under a temporary workflow name first
					copyOldWorkflowVersions(oldWorkflowName, tmpWorkflowName);
				} else {
					copyOldWorkflowVersions(oldWorkflowName, newWorkflowName);
				}

				// Read before the old workflow is deleted; the owner of the active data is kept
				// for the active tag update that follows the try block.
				activeTagNameWithVersion = workflowEngine.getActiveWorkflowVersion(oldWFName);
				if (StringUtil.isSet(activeTagNameWithVersion)) {
					WorkflowData workflowData = workflowEngine.getActiveWorkflowData(oldWFName);
					if (workflowData != null) {
						userOrUserGroupName = workflowData.getUser();
					}
				}

				// Deletion runs after the versions have been copied and the active tag has been
				// read, because both steps still need the old name.
				deleteOldWorkflow(suParentUserName, oldWFName, userEntity, context);

				ServerComponentRegistry.getInstance().getDataFacade().getJobDataFacade().updateWorkflowNameTaskAndRetry(oldWFName, newWFName);

				// Update name for system user
				workflowEngine.getSystemUserToWorkflowMap().renameWFNameForSystemUser(oldWFName, newWFName);

				// Moves the copied versions from the temporary name to the new name now that the
				// old entry is gone.
				if (changeOnlyCapitalization) {
					// rename the name of the workflowVersions to the new name
					getModelDataFacade().renameWorkflowDataVersions(tmpWorkflowName, newWorkflowName);
				}
			}

			// rename wf itself in table workflowdata
			oldWorkflowData.setWorkflowName(new WorkflowName(newWFName));
			// The comment lists "new/old" between "@@@" markers after the rename message key.
			oldWorkflowData.setCheckinComment("DefaultRenameWorkflowCheckinComment@@@" + newWFName + "/" + oldWFName + "@@@");
			oldWorkflowData.setLanguageWorkflowNames(languageWorkflowNames.asMap());

			// Keyed by the lower-case new name; this saves the renamed workflow as a new entry,
			// since the old one was deleted above.
			Hashtable<String, WorkflowData> workflowTable = new Hashtable<String, WorkflowData>();
			workflowTable.put(newWFName.toLowerCase(), oldWorkflowData);
			WorkflowsAndGroupsContainer parsedWorkflowsContainer = workflowEngine.copyWorkflowTableBeforeUpdateWorkflows(workflowTable, workflowEngine.getWorkflowGroups(), userEntity);

			WorkflowUpdater workflowUpdaterForCreate = new WorkflowUpdater();
			workflowUpdaterForCreate.updateWorkflowsNoDelete(suParentUserName, userEntity, parsedWorkflowsContainer, false, false, true, context, false, null, false, false, null);

			// notify all listeners
			ServerComponentRegistry.getInstance().getEventManager().publishEvent(context.getClientUID(), new EventData("WorkflowEvent", "ObjectRenamed", oldWFName, "-1", user, newWFName, context.getClientUID()));

			// write a log message
			workflowEngine.writeAuditLogEntry("AuditLogRenameWorkflow", newWFName + "/" + oldWFName, context.getLoginUser(), suParentUserName, user, true, null);
		} catch (Exception ex) {
			// VelnonexException is rethrown unchanged; any other exception is wrapped in
			// IllegalStateException with the cause kept. Either way the configuration and active
			// tag steps below are skipped.
			Tracer.error("error renaming workflow", ex);
			if (ex instanceof VelnonexException velnonexException) {
				throw velnonexException;
			}
			throw new IllegalStateException("error renaming workflow", ex);
		}

		// update all occurrences of the workflow name in the workflow connector stack
		IBISController.getInstance().getLoggerInstance().logsDAO.updateWorkflowOrModuleNameInWFCStack(null, null, oldWFName, newWFName, workflowEngine.getWorkflowData(oldWFName));

		// update the workflow name in the validation and notification workflow settings if necessary
		WorkflowSelectProperty validationProperty = ServerConfiguration.getProperty(ServerConfiguration.ValidationWorkflow);
		// Each of the three server settings is only rewritten when it is set and points to the old
		// name, as checked inside the helper.
		if (validationProperty != null && validationProperty.isSet()) {
			changeWorkflowNameInSelectProperty(oldWFName, newWFName, validationProperty);
		}
		WorkflowSelectProperty notificationProperty = ServerConfiguration.getProperty(ServerConfiguration.NotifyWorkflow);
		if (notificationProperty != null && notificationProperty.isSet()) {
			changeWorkflowNameInSelectProperty(oldWFName, newWFName, notificationProperty);
		}

		// get tagNameGeneratorProperty
		WorkflowSelectProperty tagNameProperty = ServerConfiguration.getProperty(ServerConfiguration.TagNameGeneratorWorkflow);
		if (tagNameProperty != null && tagNameProperty.isSet()) {
			changeWorkflowNameInSelectProperty(oldWFName, newWFName, tagNameProperty);
		}

		// Strips the prefix ending with "@@@": "3@@@Release" becomes "Release", and a value
		// without "@@@" is used as it is.
		String activeTagName = activeTagNameWithVersion;
		// Skipped when the names were identical, because both values are assigned only in the
		// rename branch, or when there was no active version or active data.
		if (activeTagNameWithVersion != null && userOrUserGroupName != null) {
			// If the tag name is prefixed with a version id separated by '@@@', remove the version id.
			if (activeTagNameWithVersion.indexOf("@@@") != -1) {
				int index = activeTagNameWithVersion.indexOf("@@@");
				if (index != -1) {
					activeTagName = activeTagNameWithVersion.substring(index + 3);
				}
			}

			if (Tracer.isDebugEnabled()) {
				int cnt = 0;
				for (String workflowName : workflowsChangedDuringWorkflowOrModuleRename) {
					Tracer.debug(cnt++ + ".) setObjectName: changed workflowName=" + workflowName);
				}

				cnt = 0;
				for (String moduleName : modulesChangedDuringModuleRename) {
					Tracer.debug(cnt++ + ".) setObjectName: changed moduleName=" + moduleName);
				}
			}

			// Reapplies the active tag using the stripped tag name, the owner of the active data,
			// and every workflow and module that changed.
			ActiveTagUpdater activeTagUpdater = new ActiveTagUpdater();
			activeTagUpdater.setActiveTag(suParentUserName, context, activeTagName, userOrUserGroupName, workflowsChangedDuringWorkflowOrModuleRename, modulesChangedDuringModuleRename);
		}

		if (Tracer.isDebugEnabled()) {
			// The elapsed time is measured from startTime, which was recorded at the start of the
			// method.
			long endTime = System.currentTimeMillis();
			Tracer.debug("Performance-Check rename workflow: Time in milliseconds=" + (endTime - startTime) + " for methodName=renameworkflow");
		}
	}

	/**
	 * Loads the repository object by UUID and changes the workflow name only when it is a single
	 * test case; suites are left as they are. A VelnonexException is logged rather than thrown, so
	 * one broken test case does not abort the rename.
	 */
	private void modifyWorkFlowNameUnderUnitTest(String newWFName, String unitTestUUID) {
		try {
			RepositoryObject testCaseRepositoryObject = GenericRepositoryAccess.getInstance().getRepositoryObject(unitTestUUID, null, true);
			AbstractUnitTest unitTestOrSuite = UnittestTestCaseFactory.getInstance(testCaseRepositoryObject);

			if (unitTestOrSuite instanceof UnitTestTestCase testCase) {
				testCase.setWorkflowName(newWFName);
				GenericRepositoryAccess.getInstance().saveRepositoryObject(testCaseRepositoryObject, testCase.getInputStream());
			}
		} catch (VelnonexException e) {
			Tracer.error("Error updating workflow name in unit test with UUID " + unitTestUUID, e);
		}
	}

	/**
	 * Works on an array copy of the registry map's entries; each LinkProperty whose model name
	 * equals the oldName field exactly, with case mattering, is changed to newName in place.
	 */
	private MapProperty updateConfiguration() {
		MapProperty metaDataServerProp = ServerConfiguration.getProperty(ServerConfiguration.MetadataRegistryDefault);
		Object[] iterator = (((LinkedHashMap) metaDataServerProp.getValue()).entrySet()).toArray();
		for (Object item : iterator) {
			Map.Entry entry = (Map.Entry) item;
			if (entry.getValue() instanceof LinkProperty) {
				LinkProperty module = (LinkProperty) entry.getValue();
				if ((((LinkToObject) module.getValue()).getModelName()).equals(oldName)) {
					((LinkToObject) module.getValue()).setModelName(newName);
				}
			}
		}
		return metaDataServerProp;
	}

	/**
	 * Each metadata property of category LinkToObject whose model name equals the old name exactly
	 * gets the new name. It returns true if anything changed and otherwise returns the flag it was
	 * given: with the flag false and one match it returns true, and a later module with no match
	 * still returns true.
	 */
	private boolean updateLinkedmetaData(String oldWFName, String newWFName, boolean onlyMetatdataChanage, WorkflowModuleData tmpModuleData) {
		IBISPropertyHandler metadataProperties = tmpModuleData.getMetadata();
		if (metadataProperties != null) {
			for (IBISProperty property : metadataProperties.getPropertyList()) {
				if (property.getCategory().equalsIgnoreCase("LinkToObject")) {
					if (((LinkToObject) property.getValue()).getModelName().equals(oldWFName)) {
						((LinkToObject) property.getValue()).setModelName(newWFName);
						onlyMetatdataChanage = true;
					}
				}
			}
		}

		return onlyMetatdataChanage;
	}

	/**
	 * Deletes the old workflow.
	 */
	private void deleteOldWorkflow(String suParentUserName, String workflowNameToDelete, IBISUserEntity userEntity, ModelChangeContext context) throws VelnonexException {
		// Deletes only the lower-case old name; the remaining boolean options are passed as false.
		WorkflowDeleter workflowDeleter = new WorkflowDeleter();
		workflowDeleter.deleteWorkflows(suParentUserName, userEntity, Collections.singletonList(workflowNameToDelete.toLowerCase()), false, false, context, false, false, false);
	}

	/**
	 * Renames the workflow name in a workflow select property of the server configuration.
	 */
	private void changeWorkflowNameInSelectProperty(String oldName, String newName, WorkflowSelectProperty notificationProperty) throws VelnonexException {
		// The workflow name is compared ignoring case; on a match the module name and id are split
		// from the combined value and set again unchanged, and the property is written back to the
		// server configuration only in that case.
		boolean propertyChanged = false;

		String checkWorkflowName = notificationProperty.getWorkflowName();
		String checkModuleNameAndId = notificationProperty.getModuleNameAndId();
		String checkModuleName = IBISFileHandler.getModuleNameFromFileName(checkModuleNameAndId);
		String checkModuleId = IBISFileHandler.getModuleIdFromFileName(checkModuleNameAndId);
		if (oldName.equalsIgnoreCase(checkWorkflowName)) {
			notificationProperty.setWorkflowNameAndModuleNameAndId(newName, checkModuleName, checkModuleId);
			propertyChanged = true;
		}
		if (propertyChanged) {
			ServerConfiguration.setProperty(notificationProperty);
		}
	}

	/**
	 * Copies the version history and all versions of the workflow to the new name.
	 */
	private void copyOldWorkflowVersions(WorkflowName oldName, WorkflowName newName) {
		Tracer.debugf("copyOldWorkflowVersions(oldName=%s, newName=%s)", oldName.getName(), newName.getName());
		try {
			// A workflow with no version history copies nothing and returns quietly.
			VersionHistory versionHistory = getModelDataFacade().getWorkflowVersionHistory(oldName);
			if (versionHistory == null) {
				return;
			}
			// The history is copied before any version data is moved.
			getModelDataFacade().setWorkflowVersionHistory(newName, versionHistory);

			String lastVersion = versionHistory.getLastVersion();
			// The last version must parse as a long; for "3" the loop loads versions 1, 2 and 3,
			// and any version that cannot be found is skipped. A non-numeric value fails here and
			// is wrapped in the IllegalStateException below.
			long lastVersionId = Long.parseLong(lastVersion);
			for (long cnt = 1; cnt <= lastVersionId; cnt++) {
				String versionAsString = String.valueOf(cnt);
				WorkflowVersionData versionData = getModelDataFacade().getWorkflowVersionData(oldName, versionAsString);
				if (versionData != null) {
					WorkflowData workflowData = versionData.getWorkflowData();
					if (workflowData != null) {
						// The loaded version data is renamed in place and then stored, which
						// writes it under the new name.
						workflowData.setWorkflowName(newName);
						getModelDataFacade().setWorkflowDataForVersion(versionData);
					} else if (Tracer.isDebugEnabled()) {
						Tracer.debug("copyOldWorkflowVersions:" + " workflowData == null");
					}
				}
			}
		} catch (Exception ex) {
			// Every failure is wrapped with the old name, so the caller's catch rethrows it as an
			// IllegalStateException.
			throw new IllegalStateException("copyOldWorkflowVersions failed for " + oldName.getName(), ex);
		}
	}

	/**
	 * The facade is looked up through the registry each time it is used instead of being kept in a
	 * field.
	 */
	private ModelDataFacade getModelDataFacade() {
		return ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade();
	}
}
