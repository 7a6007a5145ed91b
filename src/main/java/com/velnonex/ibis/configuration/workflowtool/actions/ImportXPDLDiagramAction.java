/*
 * Toolset action that starts the XPDL diagram import. It is offered only to users allowed to use
 * the BPD plugin, and perform simply builds and shows a new ImportXPDLWizard.
 */
package com.velnonex.ibis.configuration.workflowtool.actions;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.ui.AbstractToolsetAction;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.wizards.imports.xpdl.ImportXPDLWizard;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.event.ActionEvent;

public class ImportXPDLDiagramAction
        extends AbstractToolsetAction {

    /**
     * Constructor
     */
    public ImportXPDLDiagramAction() {
        super(BasePanel.getLangString("WorkflowImportXPDL"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canUseAction() {
        // Both the inherited check and the user's BPD plugin right must pass; the && skips the
        // plugin check when the base check already fails.
        return super.canUseAction() && CurrentUser.canUsePlugin("BPD");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void perform(ActionEvent e)
            throws VelnonexException {
        ImportXPDLWizard wizard = new ImportXPDLWizard();
        wizard.showWizard();
    }
}
