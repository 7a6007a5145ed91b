/*
 * Cell editor for the process role column: a combo box listing the roles from
 * ProcessRolesTree.getAllProcessRoles, sorted case-insensitively.
 */
package com.velnonex.ibis.configuration.user.wizards.tables;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.user.trees.roles.process.ProcessRolesTree;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.Collections;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;

public class LDAPUserImportProcessRoleEditor extends DefaultCellEditor {

    public LDAPUserImportProcessRoleEditor() throws VelnonexException {
        super(createAndFillComboBox());
    }

    private static JComboBox<String> createAndFillComboBox() {
        final List<String> processRoles = ProcessRolesTree.getAllProcessRoles();
        // Sorts the returned list in place, ignoring case, so the combo box shows for example
        // alpha, Beta, gamma in that order.
        Collections.sort(processRoles, String.CASE_INSENSITIVE_ORDER);
        // The combo box is named after the process role column identifier.
        return (JComboBox<String>) IBISComponentFactory.createComboBox(processRoles.toArray(String[]::new)).withName(LDAPUserImportTableRow.COLUMN_PROCESS_ROLE_IDENTIFIER);
    }
}
