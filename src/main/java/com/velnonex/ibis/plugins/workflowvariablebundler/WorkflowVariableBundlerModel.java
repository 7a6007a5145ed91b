/*
 * Holds the bundler's four module settings: action, bundle variable name, global process ID flag
 * and all-system-variables flag. They can be read from module properties or built from wizard
 * values, and toPropertyHandler writes them back under the same four keys the reading constructor
 * uses.
 */
package com.velnonex.ibis.plugins.workflowvariablebundler;

import com.velnonex.ibis.utils.IBISPropertyHandler;

/**
 * The model for the workflow variable bundler
 */
public class WorkflowVariableBundlerModel
{
    /**
     * These keys are shared by the reading constructor and toPropertyHandler; changing one means
     * the constructor no longer finds what toPropertyHandler wrote.
     */
    private static final String PROPERTY_VARIABLE_NAME = "VariableName";
    private static final String PROPERTY_ACTION = "Action";
    private static final String PROPERTY_WITH_GLOBAL_PID = "WithGlobalProcessID";
    private static final String PROPERTY_WF_DEBUGGING = "WithAllSystemVariables";

    /**
     * These values double as combobox indexes in the wizard's prepareComponents, where the save
     * item sits at index 0 and the restore item at 1.
     */
    public static final int ACTION_SAVE_VARIABLES = 0;
    public static final int ACTION_RESTORE_VARIABLES = 1;

    private final int action;
    private final String variableName; // name of the variable bundle
    private final boolean withGlobalPID; // true: bundle includes the global process ID
    private final boolean withAllSystemVariables;

    public WorkflowVariableBundlerModel(IBISPropertyHandler moduleProperties)
    {
        // Defaults for missing keys: the action falls back to save, the name to an empty string,
        // the global PID flag to true and the all-variables flag to false.
        action = moduleProperties.getIntProperty(PROPERTY_ACTION, ACTION_SAVE_VARIABLES);
        variableName = moduleProperties.getProperty(PROPERTY_VARIABLE_NAME, "");
        withGlobalPID = moduleProperties.getBoolProperty(PROPERTY_WITH_GLOBAL_PID, true);
        withAllSystemVariables = moduleProperties.getBoolProperty(PROPERTY_WF_DEBUGGING, false);
    }

    /**
     * Used by the wizard's savePanel to build a model from the current control values before
     * converting it with toPropertyHandler.
     */
    public WorkflowVariableBundlerModel(final String variableName,
                                        final int action,
                                        final boolean withGlobalPID,
                                        final boolean withAllSystemVariables)
    {
        this.variableName = variableName;
        this.action = action;
        this.withGlobalPID = withGlobalPID;
        this.withAllSystemVariables = withAllSystemVariables;
    }

    public boolean isRestoreVariables()
    {
        // Only the value 1 means restore; any other stored integer sends execute down the save
        // path.
        return action == ACTION_RESTORE_VARIABLES;
    }

    public String getBundleVariableName()
    {
        return variableName;
    }

    /**
     * @return true: bundle includes the global process ID
     */
    public boolean withGlobalPID()
    {
        // In the bundler, false adds ISGlobalProcessId to the filtered system names, so it is
        // dropped from the bundle when saving or from the restored variables when restoring.
        return withGlobalPID;
    }

    /**
     * NOTE: will be used in save mode only
     *
     * @return true: include all (including _hidden) variables into bundling
     */
    public boolean withAllSystemVariables()
    {
        // When true, saving copies every input variable, including _hidden ones and system names,
        // and the global PID flag has no effect.
        return withAllSystemVariables;
    }

    /**
     * Conversion to module properties
     * 
     * @return a property handler for this model
     */
    public IBISPropertyHandler toPropertyHandler()
    {
        // A fresh handler holding only these four keys; the wizard merges it into the existing
        // module properties with setProperties.
        IBISPropertyHandler moduleProperties = new IBISPropertyHandler();
        moduleProperties.setProperty(PROPERTY_VARIABLE_NAME, variableName);
        moduleProperties.setProperty(PROPERTY_ACTION, action);
        moduleProperties.setProperty(PROPERTY_WITH_GLOBAL_PID, withGlobalPID);
        moduleProperties.setProperty(PROPERTY_WF_DEBUGGING, withAllSystemVariables);
        return moduleProperties;
    }

    @Override
    public String toString()
    {
        return "WorkflowVariableBundlerModel{"
               + "action=" + (action == ACTION_SAVE_VARIABLES ? "Save" : "Restore")
               + ", variableName='" + variableName + '\''
               + ", withGlobalPID=" + withGlobalPID
               + ", useDebugMode=" + withAllSystemVariables
               + '}';
    }
}
