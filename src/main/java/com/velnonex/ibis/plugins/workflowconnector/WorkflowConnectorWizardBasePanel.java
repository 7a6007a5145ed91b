/*
 * Abstract base for the wizard panels that configure a WorkflowConnector module, holding the
 * string keys under which the panels store settings and a helper that reads one boolean flag from
 * the wizard model.
 */
package com.velnonex.ibis.plugins.workflowconnector;

import com.velnonex.ibis.configuration.module.wizard.ModuleEditorWizardBasePanel;

/**
 * base class for all panels that configure the {@link WorkflowConnector}
 */
public abstract class WorkflowConnectorWizardBasePanel extends ModuleEditorWizardBasePanel
{

    /**
     * Keys for wizard-state flags rather than module settings; isRefactoringMode reads the
     * Refactoring key.
     */
    public static final String PROPERTY_CANNOT_CHOOSE_PLUGIN = "CannotChoosePlugin";
    public static final String PROPERTY_REFACTORING = "Refactoring";

    public static final String PROPERTY_I_WORKFLOW_OBJECT = "IWorkflowObject";

    /**
     * Keys of the module settings the panels edit; sharing these constants keeps all panels
     * reading and writing the same entries.
     */
    public static final String PROPERTY_NAME_LOCAL_OR_SERVER_WORKFLOW_SELECTED = "LocalOrServerWorkflowSelected";
    public static final String PROPERTY_NAME_ERROR_HANDLING = "ErrorHandling";
    public static final String PROPERTY_NAME_SYNCHRONOUS_MODE = "SynchronousMode";
    public static final String PROPERTY_NAME_CREATE_NEW_PROCESS_ID = "CreateNewProcessId";
    public static final String PROPERTY_NAME_IGNORE_WAITING_AND_ERROR = "IgnoreWaitingAndError";
    public static final String PROPERTY_NAME_WORKFLOW = "WorkflowName";
    public static final String PROPERTY_NAME_MODULE_NAME_AND_ID = "ModuleNameAndId";
    public static final String PROPERTY_NAME_TAG = "TagName";
    public static final String PROPERTY_OVERWRITE_SUB_WORKFLOW_PRIORITY = "OverwriteSubworkflowPriority";
    public static final String PROPERTY_ERROR_SUB_WORKFLOW_NOT_ACTIVE = "SubWorkflowIsNotActiveError";

    public static final String PROPERTYNAME_USE_WFC_INPUT_MESSAGE_IN_ERROR_BRANCH = "UseWFCInputMessageInErrorBranch";


    /**
     * Reads the Refactoring key as a boolean from the model returned by getModel.
     */
    protected boolean isRefactoringMode()
    {
        return this.getModel().getBoolProperty(PROPERTY_REFACTORING);
    }
}
