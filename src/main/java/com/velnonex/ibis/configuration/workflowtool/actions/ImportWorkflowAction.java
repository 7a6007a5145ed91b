/*
 * Toolset action that opens the workflow import wizard. Each perform call builds a new
 * ImportWorkflowWizard and shows it, and the wizard handles every import step.
 */
package com.velnonex.ibis.configuration.workflowtool.actions;

import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.wizards.imports.workflow.ImportWorkflowWizard;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

public class ImportWorkflowAction
        extends AbstractToolsetAction {

    /**
     * Constructor
     */
    public ImportWorkflowAction() {
        super(BasePanel.getLangString("WorkflowImport"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void perform(ActionEvent e)
            throws VelnonexException {
        // A fresh wizard per call means no state is kept between runs.
        ImportWorkflowWizard wizard = new ImportWorkflowWizard();
        wizard.showWizard();

    }
}
