/*
 * Shows the credentials table wrapped in a TableDecorator in the center of a border layout, and
 * fills it from the server as soon as the panel is constructed.
 */
package com.velnonex.ibis.configuration.utils.credentialmanager;

import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;

import java.awt.BorderLayout;

import javax.swing.JComponent;

/***
 * Panel for Credential Manager.
 */
public class CredentialManagerPanel extends DialogPanel {

    private CredentialManagerTable credentialsTable;

    /**
     * Constructor
     */
    public CredentialManagerPanel() {
        initializePanel();
        // Must run after initializePanel, which is where credentialsTable is created; the other
        // order would dereference a null table.
        prepareComponents();
    }

    private void initializePanel() {
        setLayout(new BorderLayout(10, 10));
        setBorder(AbstractDialog.INPUT_PANE_BORDER);
        add(createCredentialsOverviewTable(), BorderLayout.CENTER);
    }

    private JComponent createCredentialsOverviewTable() {
        credentialsTable = new CredentialManagerTable();
        return new TableDecorator(credentialsTable, 5);
    }

    private void prepareComponents() {
        credentialsTable.loadDataFromServer();
    }
}
