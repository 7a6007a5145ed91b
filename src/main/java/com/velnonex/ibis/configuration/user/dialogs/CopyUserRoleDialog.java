package com.velnonex.ibis.configuration.user.dialogs;

import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;

import java.awt.Component;
import java.util.Collection;

/**
 * Reuses NewUserRoleDialog and changes only the title and component name. setRoleName pre-fills
 * the name and locks the base role.
 */
public class CopyUserRoleDialog extends NewUserRoleDialog {

	/**
	 * ctor
	 * 
	 * @param owner
	 * @param userRoles
	 * @param processRoles
	 */
	public CopyUserRoleDialog(Component owner, Collection<String> userRoles, Collection<String> processRoles) {
		super(owner, userRoles, processRoles);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.velnonex.ibis.configuration.user.dialogs.NewUserRoleDialog#getDialogTitle
	 * ()
	 */
	@Override
	protected String getDialogTitle() {
		return getLangString("CopyRoleTitle");
	}

	@Override
	public String getComponentName() {
		return "CopyUserRole";
	}

	/**
	 * Set the role for which this dialog is opened
	 * 
	 * @param roleName
	 */
	public void setRoleName(String roleName) {
		// The name is filled in only when the first focus component is an IBISJTextField.
		if (getFirstFocusComponent() instanceof IBISJTextField) {
			((IBISJTextField) getFirstFocusComponent()).setText(roleName);
		}

		IBISJComboBox cmbExistingRoles = super.getExistingRolesComponent();
		// The source role is preselected as the base role and locked, so a copy always starts from
		// that role.
		cmbExistingRoles.setSelectedItem(roleName);
		cmbExistingRoles.setEnabled(false); // you are not allowed to change this

	}
}
