/*
 * Action that lets the user pick a file in the repository browser and writes the chosen file's
 * path into the text field that fired the event.
 */
package com.velnonex.ibis.configuration.workflowtool.unittest.dialogs.actions;

import com.velnonex.ibis.configuration.repository.browser.RepositoryFileBrowserDialog;
import com.velnonex.ibis.configuration.repository.content.views.standard.StandardRepositoryObjectsPanel;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.server.repository.types.RepositoryObject;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JTextField;

public class ChooseXSLTFromRepositoryAction extends AbstractAction {

    @Override
    public void actionPerformed(ActionEvent e) {
        // Unlike the schema chooser, nothing is preselected, so the browser always opens without a
        // current selection.
        RepositoryFileBrowserDialog dialog = new RepositoryFileBrowserDialog(BasePanel.myIBISConfigurationSuite,
                new StandardRepositoryObjectsPanel(false), false);

        dialog.setVisible(true);
        // The event source must be a JTextField; its text is replaced with the selected object's
        // path only when the dialog is confirmed.
        if (!dialog.isCanceled()) {
            RepositoryObject xsltRepositoryObject = dialog.getSelectedRepositoryObject();
            ((JTextField) e.getSource()).setText(xsltRepositoryObject.getPath());
        }
    }
}
