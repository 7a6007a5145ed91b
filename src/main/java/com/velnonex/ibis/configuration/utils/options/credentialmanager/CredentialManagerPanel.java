/*
 * Builds the credential manager panel: a border layout with ten-pixel gaps holds the credential
 * table, wrapped in a TableDecorator, in its center, and the table is filled from the server as
 * soon as the panel is constructed.
 */
package com.velnonex.ibis.configuration.utils.options.credentialmanager;

import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;

import java.awt.BorderLayout;

import javax.swing.JComponent;

public class CredentialManagerPanel extends DialogPanel {

    private CredentialManagerTable credentialsTable;

    /**
     * Constructor
     */
    public CredentialManagerPanel() {
        super();
        initializePanel();
        // Must run after initializePanel, which creates credentialsTable; called first, it would
        // find the table still null.
        prepareComponents();
    }

    private void initializePanel() {
        setLayout(new BorderLayout(10, 10));
        setBorder(AbstractDialog.INPUT_PANE_BORDER);
        add(createCredentialsOverviewTable(), BorderLayout.CENTER);
    }

    private JComponent createCredentialsOverviewTable() {
        credentialsTable = new CredentialManagerTable();
        TableDecorator tableDecorator = new TableDecorator(credentialsTable, 5);
        return tableDecorator;
    }

    private void prepareComponents() {
        credentialsTable.loadDataFromServer();
    }
}
