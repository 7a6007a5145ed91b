/*
 * Opens the test-results dialog on the file of the selected queue-manager process. perform first
 * builds an object type from the workflow name and the process status, and stops with a warning if
 * the result is empty. Otherwise a single entry holding the file name goes to the dialog with the
 * workflow from ServerWorkflows and its variable definitions; for task generators in status 1, the
 * file name points into a tasks folder.
 */
package com.velnonex.ibis.configuration.admin.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.configuration.workflowtool.ServerWorkflows;
import com.velnonex.ibis.configuration.workflowtool.twf.testresults.TestResultEntries;
import com.velnonex.ibis.configuration.workflowtool.twf.testresults.TestResultEntry;
import com.velnonex.ibis.configuration.workflowtool.twf.testresults.TestResultsManagerDialog;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.variable.CombinedScopeVariableDefinitions;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitions;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.JFrame;

import org.apache.commons.lang3.StringUtils;

public abstract class ViewQueueManagerProcessFileAction extends AbstractQueueManagerAction {

	private static final IBISTracer Tracer = IBISTracer.getTracer(ViewQueueManagerProcessFileAction.class);

	public ViewQueueManagerProcessFileAction() {
		super(BasePanel.getLangString("ViewFile"));
	}

	@Override
	protected List<Integer> getPerformStatusList() {
		Integer[] list = {5, 3, 1, 4, 11};
		return Arrays.asList(list);
	}

	@Override
	public void perform(ActionEvent event) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("Perform view file action:");
		}

		// An empty object type means either an unlisted status or, for status 5, a start time that
		// could not be read; in the second case an error dialog has already been shown before this
		// warning.
		String workflowName = getSelectedWorkflowName();
		String objectType = getObjectType(workflowName);
		if (StringUtils.isEmpty(objectType)) {
			Tracer.warn("Unknown process state '" + getProcessStatus() + "' found for viewing data!");
			return;
		}

		TestResultEntries entries = new TestResultEntries();
		TestResultEntry entry = new TestResultEntry();
		entry.setFileName(getFileName(getSelectedFileName()));
		entries.add(entry);

		// A null workflow is handled by getVariableDefinitions, which falls back to empty
		// definitions.
		I_Workflow workflow = ServerWorkflows.getInstance().getWorkflow(workflowName);
		CombinedScopeVariableDefinitions variables = getVariableDefinitions(workflow);

		JFrame parent = BasePanel.myIBISConfigurationSuite.getParentFrame();
		TestResultsManagerDialog testResults = new TestResultsManagerDialog(parent, entries, CurrentUser.getName(), objectType, workflow, null, variables, false, CurrentUser.getUsedAdditionalUserGroup());
		testResults.pack();
		testResults.pack();
		testResults.setLocationRelativeToOwner();
		testResults.setVisible(true);
	}

	private CombinedScopeVariableDefinitions getVariableDefinitions(I_Workflow workflow) {
		CombinedScopeVariableDefinitions variables;
		if (workflow != null) {
			variables = new CombinedScopeVariableDefinitions(workflow);
		} else {
			variables = new CombinedScopeVariableDefinitions(new WorkflowVariableDefinitions());
		}
		return variables;
	}

	protected String getObjectType(String workflowName) {
		StringBuilder objectType = new StringBuilder("queue_manager@@@");

		objectType.append(workflowName);
		objectType.append("@@@");

		switch (getProcessStatus()) {
		case 1:
			objectType.append("work");
			break;
		case 3:
			objectType.delete(0, objectType.length());
			objectType.append("ProcessingData");
			break;
		case 4:
			objectType.append("error");
			break;
		case 5:
			try {
				objectType.append(getSelectedProcessID()).append("@@@").append(this.getSelectedStartTime().getTime()).append("@@@");
				objectType.append("queued");
			} catch (VelnonexException e) {
				// When reading the start time fails, the error is shown and the builder is
				// emptied, so the method returns an empty string and perform stops.
				IBISMessage.getInstance().showError(BasePanel.myIBISConfigurationSuite, "Unable to parse start time!", e.getFormattedMessageForLog());
				objectType.delete(0, objectType.length());
			}
			break;
		case 11:
			objectType.append("retry");
			break;
		default:
			return "";
		}
		return objectType.toString();
	}

	/**
	 * Only a selected task generator in status 1 gets a tasks prefix. The separator is / when the
	 * server OS name equals linux ignoring case, and a backslash otherwise, including when the
	 * name is unset. Without server information the name is returned unchanged.
	 */
	String getFileName(String selectedFileName) {
		if (isTaskGeneratorSelected() && getProcessStatus() == 1) {
			MapProperty serverInfo = ServerConfiguration.getProperty(ServerConfiguration.ServerInformationDefault);
			if (serverInfo != null) {
				String operatingSystem = serverInfo.get(ServerConfiguration.ServerOSName).getStringValue();
				if (StringUtil.isSet(operatingSystem) && operatingSystem.equalsIgnoreCase("linux")) {
					return "tasks/" + selectedFileName;
				} else {
					return "tasks\\" + selectedFileName;
				}
			}
		}
		return selectedFileName;
	}

	@Override
	protected boolean hasRight() {
		// Viewing is allowed regardless of isDisplayMonitoringOnly, unlike the start and stop
		// actions.
		return true;
	}

	protected abstract String getSelectedWorkflowName();

	protected abstract String getSelectedFileName();

	protected abstract int getProcessStatus();
	
	protected abstract boolean isTaskGeneratorSelected();

	protected abstract Date getSelectedStartTime() throws VelnonexException;

	protected abstract String getSelectedProcessID();

}
