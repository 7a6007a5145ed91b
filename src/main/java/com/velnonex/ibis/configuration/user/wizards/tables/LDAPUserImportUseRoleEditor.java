/*
 * Cell editor for the user role column: a combo box of the roles from UserRolesTree, sorted
 * case-insensitively and named after the role column identifier.
 */
package com.velnonex.ibis.configuration.user.wizards.tables;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.user.trees.roles.users.UserRolesTree;

import java.util.Collections;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;

public class LDAPUserImportUseRoleEditor extends DefaultCellEditor {

    public LDAPUserImportUseRoleEditor() {
        super(createAndFillComboBox());
    }

    private static JComboBox createAndFillComboBox() {
        List<String> roles = UserRolesTree.getAllUserRoles();
        // The list from getAllUserRoles is sorted in place.
        Collections.sort(roles, String.CASE_INSENSITIVE_ORDER);
        return (JComboBox) IBISComponentFactory.createComboBox(roles.toArray(new String[roles.size()])).withName(LDAPUserImportTableRow.COLUMN_ROLE_IDENTIFIER);
    }
}
