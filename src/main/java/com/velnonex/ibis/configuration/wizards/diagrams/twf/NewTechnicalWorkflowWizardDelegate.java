/*
 * Delegate for creating technical workflows. After the base createWorkflow, it copies the
 * execution settings from the dialog model, installs a fresh variable definition set, then fetches
 * global variables from the server as XML and merges those that apply to the new workflow's group.
 * Global variables restricted to a workflow group are added only when the group name matches,
 * ignoring case; unrestricted ones are always added. A failure fetching or parsing the global
 * variables is printed and skipped, so creation still completes and protected areas end up
 * switched off.
 */
package com.velnonex.ibis.configuration.wizards.diagrams.twf;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.wizards.diagrams.AbstractNewDiagramWizardDelegate;
import com.velnonex.ibis.configuration.wizards.diagrams.panels.AbstractDiagramWizardPanel;
import com.velnonex.ibis.configuration.workflowtool.dialogs.WorkflowDialogModel;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;
import com.velnonex.ibis.utils.workflow.I_Workflow;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.VariableDefinitions;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinition;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitions;
import com.velnonex.ibis.utils.workflow.variable.WorkflowVariableDefinitionsFactory;

import java.io.StringReader;

import org.dom4j.Document;

public class NewTechnicalWorkflowWizardDelegate extends AbstractNewDiagramWizardDelegate
{

	/**
	 * Used by parseGlobalVariables for its debug and error messages.
	 */
	private static final IBISTracer Tracer = IBISTracer.getTracer(NewTechnicalWorkflowWizardDelegate.class);

	public NewTechnicalWorkflowWizardDelegate(WorkflowDialogModel model)
	{
		super(model);
	}

	@Override
	protected AbstractDiagramWizardPanel getNextPanelAfterGeneralSettingsPanel()
	{
		// No copy flag is passed, unlike the edit wizard.
		return new TWFExecutionSettingsWizardPanel(this.getWorkflowModel() );
	}

	@Override
	public String getImageIconPath()
	{
		return
			"40x40/colored/leaf_technical-workflow_active_40.png";
	}

	@Override
	public String getDiagramTypName()
	{
		return EditTechnicalWorkflowWizard.DIAGRAM_TYPE_WIZARD;
	}

	@Override
	protected void createWorkflow(I_Workflow newWorkflow)
	{
		// Base setup runs before the technical settings are copied from the model.
		super.createWorkflow(newWorkflow);
		WorkflowDialogModel model = getWorkflowModel();
		newWorkflow.setEmail(model.getEMail());
		newWorkflow.setEmailDisabled(model.isEMailDisabled());
		newWorkflow.setActive(model.isActive());
		newWorkflow.setRunsParallel(model.isRunsParallel());
		newWorkflow.setThreadLimit(model.getThreadLimit());
		newWorkflow.setPrivileged(model.isPrivileged());
		newWorkflow.setPriority(model.getPriority());
		newWorkflow.setTransientMode(model.isTransientMode());
		newWorkflow.setTransientModeDataStorageFileSystem(model.isTransientModeDataStorageFileSystem());
		newWorkflow.setTransientModeDataStorageTransactionMode(model.isTransientModeDataStorageTransactionMode());
		newWorkflow.setTransientModeMonitoringSystemLog(model.isTransientModeMonitoringSystemLog());
		newWorkflow.setSchemaCheckOfModuleMessages(model.isSchemaCheck());
		newWorkflow.setXPathVersion(model.getXPathVersion());
		newWorkflow.setInputOutputLogging(model.isInputOutputLogging());
		newWorkflow.setInputOutputNumberMessages(model.getNumberOfInputOutputMessages());
		newWorkflow.setInputOutputSynchronizedWithSystemLog(model.isInputOutputLoggingSynchronized());
		newWorkflow.setSystemLogging(model.isSystemLogging());
		newWorkflow.setMinDaysInSystemLog(model.getMinDaysInSystemLog());
		newWorkflow.setMinCountInSystemLog(model.getMinCountInSystemLog());
		newWorkflow.setMemoryUsageRestricted(model.isMemoryUsageRestricted());
		newWorkflow.setMemoryUsage(model.getMemoryUsage());
		newWorkflow.setMemoryUsageTimeout(model.getMemoryUsageTimeout());

		// Replaces any existing variable definitions with a new set built by the factory from
		// addSystemVariables; the global variables below are put into this set, so it must be
		// installed first.
		newWorkflow.setVariableDefinitions(WorkflowVariableDefinitionsFactory.newInstance(this.addSystemVariables()));
		// Filtering is switched on for the new set before any global variables are added.
		newWorkflow.getVariableDefinitions().setRequireVariableFiltering(true);

		try {

	        // Blocking request to the server as the current user for the global variables as an
	        // XML string.
	        String globalVariablesAsXml = IBISClient.getBlockingInstance().getObject(CurrentUser.getName(), CurrentUser.getClientUID(), "getGlobalVariable");

	        // With null nothing is parsed and the set holds only what the factory created.
	        if (globalVariablesAsXml != null) {
	        	StringReader globalVariablesDataReader = new StringReader(globalVariablesAsXml);
	        	for (VariableDefinition globalVar : parseGlobalVariables(globalVariablesDataReader)) {
	        		// Each parsed entry is cast to WorkflowVariableDefinition to read its group
	        		// restriction.
	        		if (((WorkflowVariableDefinition) globalVar).isRestrictedByWFG()) {
	        			// Example: a variable restricted to group "Billing" is added to a workflow
	        			// in group "billing" but skipped for one in group "Sales".
	        			if(((WorkflowVariableDefinition) globalVar).getWorkFlowGroupName().equalsIgnoreCase(newWorkflow.getGroup().getName()))
	        				newWorkflow.getVariableDefinitions().put(globalVar);
	        		} else {
	        			// Unrestricted global variables go into every new technical workflow.
	        			newWorkflow.getVariableDefinitions().put(globalVar);
	        		}
				}
	        }

		} catch (VelnonexException e) {
			// The error is printed and creation continues; no global variables are added when the
			// fetch or parse fails.
			e.printStackTrace();
		}

		// New technical workflows always start without protected areas, whatever the model holds.
		newWorkflow.setWithProtectedAreas(false);
	}

	/**
	 * Reads the XML into a dom4j Document through XmlUtil and builds the definitions from its root
	 * element, passing false to the factory.
	 */
	private VariableDefinitions parseGlobalVariables(StringReader globalVariablesDataReader) throws VelnonexException {

		WorkflowVariableDefinitions globalVariables = null;
	    // Only the method name is traced, not the XML content.
	    Tracer.debug("parseGlobalVariables(GlobalVariableXML=...)");

	    try
	    {
	        Document doc = XmlUtil.getDocument(globalVariablesDataReader);

	        globalVariables = WorkflowVariableDefinitionsFactory.newInstance(doc.getRootElement(), false);

	    }
	    catch (Exception ex)
	    {
	      // Any failure while reading or building the document is logged, then rethrown as
	      // VelnonexException so that createWorkflow's catch handles it.
	      Tracer.error("read(file=...)", ex);
	      throw new VelnonexException("GlobalVariableReaderError", ex);
	    }

	    return globalVariables;
	  }

	/**
	 * Hook passed to the variable definitions factory in createWorkflow; it returns true here and
	 * subclasses may override it.
	 */
	protected boolean addSystemVariables()
	{
		return true;
	}

    @Override
    public String getComponentName()
    {
        return "NewTechnicalWorkflow";
    }
}
