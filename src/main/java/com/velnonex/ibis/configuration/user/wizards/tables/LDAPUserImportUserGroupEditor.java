/*
 * Cell editor for the user group column: a combo box of the user groups taken from the tree of the
 * users panel, sorted case-insensitively.
 */
package com.velnonex.ibis.configuration.user.wizards.tables;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.utils.BasePanel;

import java.util.Collections;
import java.util.List;

import javax.swing.DefaultCellEditor;

public class LDAPUserImportUserGroupEditor extends DefaultCellEditor {

	public LDAPUserImportUserGroupEditor() {
		super(createAndFillComboBox());
	}

	private static IBISJComboBox<String> createAndFillComboBox() {
		List<String> allGroupList = BasePanel.getUserPanel().getUsersPanel().getTree().getUserGroupsDeepCopy();
		// Sorting happens in place on the list getUserGroupsDeepCopy returned, before the combo
		// box is built from it.
		Collections.sort(allGroupList, String.CASE_INSENSITIVE_ORDER);
		return IBISComponentFactory.createComboBox(allGroupList).withName(LDAPUserImportTableRow.COLUMN_USER_GROUP_IDENTIFIER);
	}
}
