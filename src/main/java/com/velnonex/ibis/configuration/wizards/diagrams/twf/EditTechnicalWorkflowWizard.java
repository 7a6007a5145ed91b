/*
 * Edit wizard for technical workflows. It replaces the general settings page with
 * TWFGeneralSettingsWizardPanel and follows it with TWFExecutionSettingsWizardPanel, both bound to
 * the same WorkflowDialogModel. When the wizard finishes, the base finish runs first, then the
 * execution, logging, transient-mode and memory settings gathered in the model are copied onto the
 * model's I_Workflow. In copy mode the title is replaced by a copy-specific text.
 */
package com.velnonex.ibis.configuration.wizards.diagrams.twf;

import com.velnonex.ibis.configuration.ui.wizard.WizardMode;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.wizards.diagrams.AbstractEditDiagramWizard;
import com.velnonex.ibis.configuration.wizards.diagrams.panels.AbstractDiagramWizardPanel;
import com.velnonex.ibis.configuration.wizards.diagrams.panels.DiagramGeneralWizardPanel;
import com.velnonex.ibis.configuration.workflowtool.dialogs.WorkflowDialogModel;
import com.velnonex.ibis.utils.workflow.I_Workflow;

/**
 * This class implements an edit wizard for Technical Workflow diagrams
 *
 */
public class EditTechnicalWorkflowWizard extends AbstractEditDiagramWizard
{

	/**
	 * Localized once at class load; the new technical workflow delegate reads the same constant.
	 */
	static final String DIAGRAM_TYPE_WIZARD = BasePanel.getLangString("technical");

	/**
	 * Constructor
	 *
	 * @param workflowModel model of the workflow
	 */
	public EditTechnicalWorkflowWizard(WorkflowDialogModel workflowModel)
	{
		super(workflowModel);
	}

	public EditTechnicalWorkflowWizard(WizardMode mode,
			WorkflowDialogModel workflowModel)
	{
		super(mode, workflowModel);
	}

	@Override
	protected AbstractDiagramWizardPanel getNextPanelAfterGeneralSettingsPanel()
	{
		// The copy flag is passed to the execution settings panel; the new delegate uses the
		// constructor without it.
		return new TWFExecutionSettingsWizardPanel(this.getWorkflowModel(), this.isModeCopy());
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
		return DIAGRAM_TYPE_WIZARD;
	}

	/**
	 * This method can be override by subclasses to provide other general settings panels.
	 */
	@Override
	protected DiagramGeneralWizardPanel getGeneralSettingsPanel()
	{
		return new TWFGeneralSettingsWizardPanel(this.getWorkflowModel());
	}

	@Override
	protected void wizardFinished()
	{
		// Base finish runs first; the technical settings below are then copied from the model onto
		// the workflow object it holds.
		super.wizardFinished();
		WorkflowDialogModel model = getWorkflowModel();
		I_Workflow workflow = model.getWorkflow();
		// Unlike the new delegate, which always turns protected areas off, editing takes this flag
		// from the model.
		workflow.setWithProtectedAreas(model.hasProtectedAreas());
		workflow.setEmail(model.getEMail());
		workflow.setEmailDisabled(model.isEMailDisabled());
		workflow.setActive(model.isActive());
		workflow.setRunsParallel(model.isRunsParallel());
		workflow.setThreadLimit(model.getThreadLimit());
		workflow.setPrivileged(model.isPrivileged());
		workflow.setPriority(model.getPriority());
		workflow.setTransientMode(model.isTransientMode());
		workflow.setTransientModeDataStorageFileSystem(model.isTransientModeDataStorageFileSystem());
		workflow.setTransientModeDataStorageTransactionMode(model.isTransientModeDataStorageTransactionMode());
		workflow.setTransientModeMonitoringSystemLog(model.isTransientModeMonitoringSystemLog());
		workflow.setSchemaCheckOfModuleMessages(model.isSchemaCheck());
		workflow.setXPathVersion(model.getXPathVersion());
		workflow.setInputOutputLogging(model.isInputOutputLogging());
		workflow.setInputOutputNumberMessages(model.getNumberOfInputOutputMessages());
		workflow.setInputOutputSynchronizedWithSystemLog(model.isInputOutputLoggingSynchronized());
		workflow.setSystemLogging(model.isSystemLogging());
		workflow.setMinDaysInSystemLog(model.getMinDaysInSystemLog());
		workflow.setMinCountInSystemLog(model.getMinCountInSystemLog());
		workflow.setMemoryUsageRestricted(model.isMemoryUsageRestricted());
		workflow.setMemoryUsage(model.getMemoryUsage());
		workflow.setMemoryUsageTimeout(model.getMemoryUsageTimeout());
	}

	@Override
	public String getWizardTitle()
	{
		// Copy mode uses the CopyWorkflowTitle text; every other mode keeps the base title.
		if(this.isModeCopy())//If its a copy we change the title
		{
			return BasePanel.getLangString("CopyWorkflowTitle");
		}
		return super.getWizardTitle();
	}

    @Override
    public String getComponentName()
    {
        return "EditTechnicalWorkflow";
    }
}
