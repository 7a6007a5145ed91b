package com.velnonex.ibis.server;

import com.velnonex.ibis.server.data.CoreExecutionData;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.TestWorkflowStateData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowModuleData;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngine;
import com.velnonex.ibis.utils.IBISFileHandler;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.LongProperty;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

/**
 * Holds per-run bookkeeping for test and local test workflows, and the save/restore of workflow
 * variables around workflow connector calls.
 */
public class IBISCore {

	private static final IBISTracer Tracer = IBISTracer.getTracer(IBISCore.class);

	/**
	 * Key: lower case workflow name + "@@@" + test client UID
	 * value: status of test workflow data;
	 */
	public final Hashtable<String, TestWorkflowStateData> myRunningTestWorkflows = new Hashtable<String,TestWorkflowStateData>();

	/**
	 * Key: local test mode run identifier
	 * value: Hashtable with: key of the hashtable is the normalized (toLowerCase) workflow name,
	 * 						  the value is the WorkflowData
	 */
	public final Hashtable<String, Hashtable<String, WorkflowData>> myRunningLocalTestWorkflows = new Hashtable<String,Hashtable<String,WorkflowData>>();

	/**
	 * Key: local test mode run identifier
	 * value: Hashtable with instances of GlobalModuleData
	 */
	public final Hashtable<String, Hashtable<String, GlobalModuleData>> myRunningLocalTestModules = new Hashtable<String,Hashtable<String,GlobalModuleData>>();

	/**
	 * Key: local test mode run identifier
	 * value: Set of temp file names to delete after finishing (in local test mode)
	 */
	public final Hashtable<String, Set<String>> myRunningLocalTestTmpFiles = new Hashtable<String,Set<String>>();

	public void doFinallyProcessing(String email, String workflowName,
									String localTestModeRunIdentifier, String testClientUID, boolean WFConnectorInternalCall, boolean localTestMode,
									boolean testWorkflowMode, Set<String> runningLocalTestTmpFiles) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("doFinallyProcessing(testWorkflowMode=" + testWorkflowMode + " ...)");
		}

		if (testWorkflowMode) {
			try {
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("doFinallyProcessing: finally ... before synchronized myRunningTestWorkflows");
				}
				// Locking the table keeps the lookup and the removals together, so other threads
				// never see a partly cleaned entry.
				synchronized (myRunningTestWorkflows) {
					if (Tracer.isDebugEnabled()) {
						Tracer.debug("doFinallyProcessing: finally ... synchronized OK");
					}
					TestWorkflowStateData testWorkflowStateData = myRunningTestWorkflows.get(workflowName.toLowerCase() + "@@@" + testClientUID);
					if (testWorkflowStateData != null) {
						Vector<String> containedTestWorkflowList = testWorkflowStateData.getContainedTestWorkflowList();
						if (containedTestWorkflowList != null) {
							for (String containedTestWorkflow : containedTestWorkflowList) {
								if (Tracer.isDebugEnabled()) {
									Tracer.debug("doFinallyProcessing: finally ... remove WF:" + containedTestWorkflow + " from myRunningTestWorkflows");
								}
								myRunningTestWorkflows.remove(containedTestWorkflow);
							}
						}
						else {
							if (Tracer.isDebugEnabled()) {
								Tracer.debug("doFinallyProcessing: finally ... containedTestWorkflowList == null");
							}
						}
					}
					else {
						if (Tracer.isDebugEnabled()) {
							Tracer.debug("doFinallyProcessing: finally ... testWorkflowStateData == null for key " + workflowName.toLowerCase() + "@@@" + testClientUID);
						}
					}
				}
			}
			catch(Exception ex) {
				Tracer.error("Exception in doFinallyProcessing", ex);
			}
		}

		// regard only local test mode
		if (localTestMode) {
			if (runningLocalTestTmpFiles != null) {
				// Only the main workflow deletes the temp files, and the run directory
				// <temp>/<email>/tmp/<run id>; internal connector calls leave them for it.
				if (! WFConnectorInternalCall) {
					try {
						for (String tmpDirName : runningLocalTestTmpFiles) {
							if (Tracer.isDebugEnabled()) {
								Tracer.debug("doFinallyProcessing: delete temp file from local test mode ... " + tmpDirName);
							}
							IBISFileHandler.deleteDirectoryRecursive(tmpDirName);
						}
						IBISFileHandler.deleteDirectoryRecursive(IBISController.getIBISTempDirectory() + File.separator + email + File.separator + "tmp"
								+ File.separator + localTestModeRunIdentifier);
					}
					catch(Exception ex) {
						Tracer.warn("doFinallyProcessing: error deleting local test mode data", ex);
					}
				}
			}
		}
		// This runs even when runningLocalTestTmpFiles is null, so the run's map entries are
		// removed whenever there is a run identifier.
		if (localTestMode) {
			if (localTestModeRunIdentifier != null) {
				// only the main workflow removes the data of the run
				if (! WFConnectorInternalCall) {
					myRunningLocalTestWorkflows.remove(localTestModeRunIdentifier);
					myRunningLocalTestModules.remove(localTestModeRunIdentifier);
					myRunningLocalTestTmpFiles.remove(localTestModeRunIdentifier);
				}
			}
		}
	}

	/**
	 * An old section id of 0 means there was none, so the current id is removed instead of being
	 * set to 0.
	 */
	public void resetWorkflowConnectorSectionIds(long oldWFCLogSectionId, long newWFCLogSectionId, IBISPropertyHandler workflowSystemProperties) {
		// Log-Section-ID auf urspruengliche Log-Section-ID setzen
		if (oldWFCLogSectionId != 0) {
			workflowSystemProperties.setProperty(new LongProperty("_hidden" + ".ISWFConnector." + "SectionID.current", Long.valueOf(oldWFCLogSectionId)));
		}
		else {
			workflowSystemProperties.removeProperty("_hidden" + ".ISWFConnector." + "SectionID.current");
		}
		workflowSystemProperties.setProperty(new LongProperty("_hidden" + ".ISWFConnector." + "SectionID.child", Long.valueOf(newWFCLogSectionId)));
	}

	/**
	 * Returns true only when a parent scope id is set and that scope already has an entry in the
	 * start cache; an unset id always gives false.
	 */
	public boolean checkIfWaitingModuleInTransactionScope(String moduleParentScopeId, String moduleNameAndId, Hashtable<String, Long> transactionScopeStartCacheList) {
		// => poll im WF-Connector ist nicht mehr moeglich, wenn das uebergeordnete (Transaktions-) Scope bereits aktiv ist
		if (StringUtil.isSet(moduleParentScopeId)) {
			if (transactionScopeStartCacheList.get(moduleParentScopeId) != null) {
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("checkIfWaitingModuleInTransactionScope: Waiting for " + moduleNameAndId + " not possible in transaction scope"
							+ "  moduleParentScopeId=" + moduleParentScopeId);
				}
				return true;
			}
		}
		return false;
	}

	public WorkflowData getWFCOtherWorkflowData(String otherWorkflowName, String userOrGroupNameOfCurrentWorkflow, String tagName, boolean isLocalTestMode,
			boolean useActiveTag, IBISWorkflowEngine workflowEngine, String localTestModeRunIdentifier, boolean isWFConnectorTagOverride) {
		// Local test mode ...
		if (isLocalTestMode) {
			// In local test mode, a workflow of the same run, looked up by lower-cased name, takes
			// precedence over any server version.
			Hashtable<String, WorkflowData> runningLocalTestWorkflows = myRunningLocalTestWorkflows.get(localTestModeRunIdentifier);
			if (runningLocalTestWorkflows != null) {
				WorkflowData otherWorkflowDataFromTestWorkflows = runningLocalTestWorkflows.get(otherWorkflowName.toLowerCase());
				if (otherWorkflowDataFromTestWorkflows != null) {
					return otherWorkflowDataFromTestWorkflows;
				}
			}
		}
		String otherWorkflowTag = tagName;

		String otherWorkflowActiveTag = workflowEngine.getActiveWorkflowTag(otherWorkflowName);
		if (otherWorkflowActiveTag != null) {
			// The requested tag is replaced by the active tag only when they differ, no connector
			// tag override is set, and the other workflow belongs to a different user or group. A
			// null user keeps the requested tag.
			if (! otherWorkflowActiveTag.equalsIgnoreCase(otherWorkflowTag)) {
				if (isWFConnectorTagOverride == false) {
					WorkflowData tmpTagOtherWorkflowData = workflowEngine.getWorkflowData(otherWorkflowName);
					if (tmpTagOtherWorkflowData != null) {
						if (tmpTagOtherWorkflowData.getUser() != null) {
							if (! tmpTagOtherWorkflowData.getUser().equalsIgnoreCase(userOrGroupNameOfCurrentWorkflow)) {
								otherWorkflowTag = otherWorkflowActiveTag;
							}
						}
					}
				}
			}
		}

		WorkflowData otherWorkflowData = null;
		// A null tag or "head" in any case means no fixed tag. Then the active version is used
		// only if useActiveTag is set and an active tag exists; otherwise the server cache is read
		// below.
		if ((otherWorkflowTag != null) && (! otherWorkflowTag.equalsIgnoreCase("head"))) {
			otherWorkflowData = workflowEngine.getWorkflowDataForTag(otherWorkflowName, otherWorkflowTag);
		}
		else if (useActiveTag) {
			if (otherWorkflowActiveTag != null) {
				otherWorkflowData = workflowEngine.getActiveWorkflowData(otherWorkflowName);
			}
		}

		if (otherWorkflowData == null) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("getWFCTargetWorkflowData: Read workflow from server cache ....");
			}
			otherWorkflowData = workflowEngine.getWorkflowData(otherWorkflowName);
		}

		return otherWorkflowData;
	}

	public void saveWFVariablesForWFCReturnHandling(String workflowConnectorNameAndId, String processId, String userDirectory, String inputFile,
			IBISPropertyHandler workflowSystemProperties, String wfThreadName, boolean isSynchronousExecMode) {

		String wfspFileName = workflowConnectorNameAndId.toLowerCase();
		// The file name of inputFile is used when it has a path separator; otherwise the
		// lower-cased connector name is used.
		int index = inputFile.lastIndexOf(File.separator);
		if (index != -1) {
			wfspFileName = inputFile.substring(index + 1, inputFile.length());
		}
		// With processId "4711", input ".../in.xml" and "/" as separator, this is "4711/in.xml",
		// stored as userDirectory/vartmp/4711/in.xml.wfsp.
		String wfVarFileDirName = processId + File.separator + wfspFileName;

		try {
			// Store the variables for the return of the workflow connector
			String outputFile = userDirectory + File.separator + "vartmp" + File.separator + wfVarFileDirName;
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("saveWFVariablesForWFCReturnHandling: store WF-SP in " + outputFile + ".wfsp");
			}

			getAACExecutionDataFacade().setLocalWFCVariables(outputFile + ".wfsp", workflowSystemProperties, wfThreadName, isSynchronousExecMode);
		}
		catch (Exception ex) {
			Tracer.error("saveWFVariablesForWFCReturnHandling", ex);
		}

		// Each save pushes onto a "###"-separated stack so nested connector calls restore their
		// own entry. Pushing "12/b.xml" onto "11/a.xml" gives "11/a.xml###12/b.xml".
		String wfVarStack = workflowSystemProperties.getProperty("_hidden.ISWFConnectorVarStack");
		if (wfVarStack == null) {
			wfVarStack = wfVarFileDirName;
		}
		else {
			wfVarStack = wfVarStack + "###" + wfVarFileDirName;
		}
		workflowSystemProperties.setProperty("_hidden.ISWFConnectorVarStack", wfVarStack);
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("saveWFVariablesForWFCReturnHandling: workflowConnectorNameAndId=" + workflowConnectorNameAndId + ", wfVarFileDirName=" + wfVarFileDirName
					+ ", wfVarStack=" + wfVarStack);
		}
	}

	public IBISPropertyHandler getWFVariablesForWFCReturnHandling(String userDirectory, IBISPropertyHandler workflowSystemProperties, WorkflowData invokingWorkflowData,
			String wfThreadName) {

		IBISPropertyHandler beforeWorkflowSystemProperties = null;
		String wfVarDirName = userDirectory;

		String wfVarStack = workflowSystemProperties.getProperty("_hidden.ISWFConnectorVarStack");
		// With no stack, the caller's own handler is returned as is, not a copy.
		if (wfVarStack == null) {
			// Standardfall
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("getWFVariablesForWFCReturnHandling: wfVarStack == null return input PH");
			}
			return workflowSystemProperties; // => Standardfall, keine Daten gespeichert
		}
		String wfVarFileDirName = null;
		// The stack is popped from its end, so restores happen in reverse order of saves; the +3
		// skips the "###" separator. For "11/a.xml###12/b.xml" this restores "12/b.xml" and leaves
		// "11/a.xml".
		int lastSeparatorIndexVarStack = wfVarStack.lastIndexOf("###");
		if (lastSeparatorIndexVarStack != -1) {
			wfVarFileDirName = wfVarStack.substring(lastSeparatorIndexVarStack + 3, wfVarStack.length());
			workflowSystemProperties.setProperty("_hidden.ISWFConnectorVarStack", wfVarStack.substring(0, lastSeparatorIndexVarStack));
		}
		else {
			// A single entry with no separator is the last one, so the property is removed rather
			// than set to an empty string.
			wfVarFileDirName = wfVarStack;
			workflowSystemProperties.removeProperty("_hidden.ISWFConnectorVarStack");
		}
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("getWFVariablesForWFCReturnHandling: wfVarFileDirName=" + wfVarFileDirName);
		}

		String pidDirName = null;
		// The process id is the part before the first separator; without one, pidDirName stays
		// null.
		int separatorIndexWfVarFileDireName = wfVarFileDirName.indexOf(File.separator);
		if (separatorIndexWfVarFileDireName != -1) {
			String pid = wfVarFileDirName.substring(0, separatorIndexWfVarFileDireName);
			pidDirName = wfVarDirName + File.separator + "vartmp" + File.separator + pid;
		}

		String keyPartAfterWFUserDir = File.separator + "vartmp" + File.separator + wfVarFileDirName + ".wfsp";
		String key = wfVarDirName + keyPartAfterWFUserDir;
		try {
			// The invoking workflow's user directory is used only when the key under userDirectory
			// does not exist and the alternative key does.
			if (getAACExecutionDataFacade().existsLocalWFCVariables(key) == false) {
				if (invokingWorkflowData != null) {
					if (getAACExecutionDataFacade().existsLocalWFCVariables(invokingWorkflowData.getUserDirectory() + keyPartAfterWFUserDir)) {
						// Sonderfall
						if (Tracer.isDebugEnabled()) {
							Tracer.debug("getWFVariablesForWFCReturnHandling: use invokingWFUserDirectory as vartmp directory");
						}

						key = invokingWorkflowData.getUserDirectory() + keyPartAfterWFUserDir;
					}
				}
			}

			beforeWorkflowSystemProperties = getAACExecutionDataFacade().getLocalWFCVariables(key);
		}
		catch (Exception ex) {
			Tracer.warn("Exception in getWFVariablesForWFCReturnHandling ignored ...", ex);
			// A failed read yields an empty handler, which leads to the error log below instead of
			// a null result.
			beforeWorkflowSystemProperties = new IBISPropertyHandler();
		}
		// The stored entry is removed whether or not reading it succeeded, so each saved entry is
		// consumed at most once.
		getAACExecutionDataFacade().removeLocalWFCVariables(key, wfThreadName, pidDirName);

		if (beforeWorkflowSystemProperties.isEmpty()) {
			Tracer.error("Workflow variables could not be restored after workflow connector return! " + "Workflow connector '"
					+ workflowSystemProperties.getProperty("ISInvokingModule") + "' in workflow '"
					+ workflowSystemProperties.getProperty("ISInvokingWorkflow") + "', process id: "
					+ workflowSystemProperties.getProperty("ISProcessId"));
			Tracer.debug("=> If sub workflow contains a task generator, ensure that involved workflow connectors have the 'execution stack' option set.");
		}
		else {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("getWFVariablesForWFCReturnHandling: beforeWorkflowSystemProperties=" + beforeWorkflowSystemProperties);
			}
		}
		return beforeWorkflowSystemProperties;
	}

	/**
	 * reload all ISAjax variables into current variable space
	 *
	 */
	public void reloadISAjaxAndWidgetVariables(String inputFile, IBISPropertyHandler workflowSystemProperties) {
		// Only the listed widget and Ajax keys are copied from the stored file; a missing or empty
		// file leaves the variables unchanged.
		if (new File(inputFile + ".wfsp").exists()) {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("reloadISAjaxAndWidgetVariables: with " + inputFile + ".wfsp");
			}
			IBISPropertyHandler oldVariables = new IBISPropertyHandler(inputFile + ".wfsp");
			if (!oldVariables.isEmpty()) {
				workflowSystemProperties.copyPropertyFrom(oldVariables, "ISWidgetData");
				workflowSystemProperties.copyPropertyFrom(oldVariables, "ISWidgetDataForm");
				workflowSystemProperties.copyPropertyFrom(oldVariables, "ISWidgetDataOrginalForm");
				workflowSystemProperties.copyPropertyFrom(oldVariables, "ISWidgetDataOrginalFormInput");
				workflowSystemProperties.copyPropertyFrom(oldVariables, "ISAjaxGroup");
				workflowSystemProperties.copyPropertyFrom(oldVariables, "ISAjaxGroupForm");
				workflowSystemProperties.copyPropertyFrom(oldVariables, "ISAjaxGroupOrginalForm");
			}
			else {
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("reloadISAjaxAndWidgetVariables: ... oldVariables is empty");
				}
			}
		}
		else {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("reloadISAjaxAndWidgetVariables: ... " + inputFile + ".wfsp not found");
			}
		}
	}

	public void doAsynchronousJumpForReply(String processId, IBISPropertyHandler workflowSystemProperties, String outputFile, String workflowName, String callModuleId,
			IBISWorkflowEngine workflowEngine, boolean isTmpFilesAndWFVarsInMemory, CoreExecutionData data) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("doAsynchronousJumpForReply(...)");
		}
		try {
			// A one-element array because convertMessage takes an array of input streams.
			InputStream[] asynchronousInputStreamArray = new InputStream[1];
			if (isTmpFilesAndWFVarsInMemory == false) {
				asynchronousInputStreamArray[0] = getAACExecutionDataFacade().getWFExecutionInputStream(outputFile);
			}
			else {
				// In memory mode the output is read from the data's byte buffer instead of from
				// outputFile.
				asynchronousInputStreamArray[0] = new ByteArrayInputStream(data.getOutputFileBAOS().toByteArray());
			}
			WorkflowModuleData callModuleData = workflowEngine.getModuleDataForWorkflowAndModuleId(workflowName, callModuleId, false, null);

			// convertMessage is handed the result of copy() instead of workflowSystemProperties
			// itself.
			IBISPropertyHandler tmpWFCVariables = workflowSystemProperties.copy();

			IBISController.getInstance().convertMessage("", workflowName, callModuleData, false, asynchronousInputStreamArray, null, processId, false, tmpWFCVariables, false, "",
					"");
		}
		catch (Exception ex) {
			Tracer.error("doAsynchronousJumpForReply; processId=" + processId + "; outputFile=" + outputFile, ex);
		}
	}
}
