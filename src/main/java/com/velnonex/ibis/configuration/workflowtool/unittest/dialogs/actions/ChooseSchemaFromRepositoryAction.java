/*
 * Swing action that opens a repository file browser preselected with the component's current
 * repository path and, unless the user cancels, writes the chosen object back to that component.
 * The list shown comes from getRepositoryPanel, which subclasses override to change what can be
 * picked.
 */
package com.velnonex.ibis.configuration.workflowtool.unittest.dialogs.actions;

import com.velnonex.ibis.configuration.repository.browser.RepositoryFileBrowserDialog;
import com.velnonex.ibis.configuration.repository.content.views.AbstractRepositoryFilterPanel;
import com.velnonex.ibis.configuration.repository.content.views.schema.SchemaRepositoryObjectsPanel;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.workflowtool.unittest.dialogs.SchemaValidationComponent;
import com.velnonex.ibis.server.repository.types.RepositoryObject;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ChooseSchemaFromRepositoryAction extends AbstractAction {

    private SchemaValidationComponent fSchemaValidationComponent = null;

    public ChooseSchemaFromRepositoryAction(SchemaValidationComponent schemaValidationComponent) {
        fSchemaValidationComponent = schemaValidationComponent;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Without a target component there is nowhere to store a choice, so no dialog opens.
        if (fSchemaValidationComponent == null) {
            return;
        }
        // A fresh panel and dialog are created on each invocation, so no selection state carries
        // over between uses.
        RepositoryFileBrowserDialog dialog = new RepositoryFileBrowserDialog(BasePanel.myIBISConfigurationSuite, getRepositoryPanel(), false);

        String repPath = fSchemaValidationComponent.getRepositoryPath();

        dialog.setSelectedRepositoryObject(repPath);
        dialog.setVisible(true);

        // The component receives the repository object itself, not a path string, and only when
        // the dialog was confirmed.
        if (!dialog.isCanceled()) {
            RepositoryObject repObj = dialog.getSelectedRepositoryObject();
            fSchemaValidationComponent.setRepositoryPath(repObj);
        }
    }

    /**
     * Subclasses override this hook; ChooseFileFromRepositoryAction returns a standard objects
     * panel here.
     */
    protected AbstractRepositoryFilterPanel getRepositoryPanel() {
        return new SchemaRepositoryObjectsPanel(false);
    }
}
