package com.velnonex.ibis.plugins.workflowvariablebundler;

/**
 * A single item for the action combobox
 */
public class WorkflowVariableBundlerActionItem
{
    private final String itemText;
    private final boolean isSaveAction;

    public WorkflowVariableBundlerActionItem(final String itemText, final boolean isSaveAction)
    {
        this.itemText = itemText;
        this.isSaveAction = isSaveAction;
    }

    /**
     * @return true: save variables, false: restore variables
     */
    public boolean isSaveVariables()
    {
        return isSaveAction;
    }

    @Override
    public String toString()
    {
        // The combo box's default renderer shows this text, so it is the localized label.
        return itemText;
    }
}
