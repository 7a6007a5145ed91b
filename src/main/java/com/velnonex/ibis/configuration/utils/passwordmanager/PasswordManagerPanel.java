/*
 * Lays out the password manager's content: a titled group header at the top and the password
 * table, wrapped in a TableDecorator, filling the centre. The constructor builds the layout first
 * and only then asks the table to load its rows from the server. The table therefore has to exist
 * before prepareComponents runs.
 */
package com.velnonex.ibis.configuration.utils.passwordmanager;

import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;

import java.awt.BorderLayout;

public class PasswordManagerPanel extends DialogPanel {

    private PasswordTable passwordTable;

    public PasswordManagerPanel() {
        initializePanel();
        prepareComponents();
    }


    public String getDescription() {
        return getLangString("PasswordManager.Panel.Description");
    }

    protected void initializePanel() {
        setLayout( new BorderLayout( 10, 10 ));
        setBorder(AbstractDialog.INPUT_PANE_BORDER);

        DialogGroupPanel passwordPanel
                = new DialogGroupPanel(getLangString("PasswordManagerPanel.Panel.PasswordList"));

        passwordTable = new PasswordTable();
        TableDecorator decorator = new TableDecorator(passwordTable,2 + 2 + 1);

        add(passwordPanel, BorderLayout.NORTH);
        add(decorator, BorderLayout.CENTER);
    }

    protected void prepareComponents() {
        // Fills the table from the server each time a panel is constructed, that is, on every
        // openModalDialog.
        passwordTable.loadDataFromServer();
    }
}
