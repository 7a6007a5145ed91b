/*
 * Asks for the name of a new process role. Validation rejects a name that is empty after trimming
 * or already used as a user role or a process role. The caller reads the result through
 * getRoleName and getRoleComment.
 */
package com.velnonex.ibis.configuration.user.dialogs;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;

import java.awt.Component;
import java.util.Collection;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class NewProcessRoleDialog extends AbstractDialog {

	private Collection<String> userRoles;
	private Collection<String> processRoles;

	private IBISJTextField processRoleNameTF;
	private IBISJTextField processRoleCommentTF;

	public NewProcessRoleDialog(Component owner, Collection<String> userRoles, Collection<String> processRoles) {
		super(owner);
		this.userRoles = userRoles;
		this.processRoles = processRoles;
		buildDialog();
		// The title is set again from getDialogTitle after the dialog is built.
		setTitle(getDialogTitle());
	}

	@Override
	protected String getDialogTitle() {
		return getLangString("NewProcessRoleTitle");
	}

	@Override
	protected String getDialogDescription() {
		return null;
	}

	/**
	 * Trimmed, and validateDialog checks this same trimmed value, so "  a " is tested and returned
	 * as "a".
	 */
	public String getRoleName() {
		return processRoleNameTF.getText().trim();
	}

	public String getRoleComment() {
		return processRoleCommentTF.getText().trim();
	}

	@Override
	protected JComponent getFirstFocusComponent() {
		return processRoleNameTF;
	}

	@Override
	protected boolean validateDialog() {
		// showError's return value becomes the validation result for an empty name.
		if ("".equals(getRoleName()))
			return showError(this.processRoleNameTF, "MissingNewRole");
		// Both collections are checked, so a new process role cannot reuse a user role's name
		// either.
		if (userRoles.contains(getRoleName()) || processRoles.contains(getRoleName())) {
			IBISMessage.getInstance().showErrorByKey(this, "RoleAlreadyExists", new String[] { getRoleName() });
			requestFocus(processRoleNameTF);
			return false;
		}
		return true;
	}

	@Override
	protected JComponent createInputPane() {

		// Both fields are 30 columns wide; only the name field is placed in the panel below.
		processRoleNameTF = IBISComponentFactory.createTextField(30).withName("ProcessRoleName");
		processRoleCommentTF = IBISComponentFactory.createTextField(30).withName("ProcessRoleComment");

		// The pattern matches a leading dot or any run of characters other than letters, digits,
		// hyphen, underscore, dot and space. The field enforces it and shows
		// LimitedIdentifierString as its message.
		processRoleNameTF.setFilter("/^\\.|[^-_a-zA-Z0-9\\. ]+/i", getLangString("LimitedIdentifierString"));
		// Whitespace is also disallowed through the field's own setting, even though the pattern
		// admits spaces.
		processRoleNameTF.setAllowWhitespaces(false);

		DialogPanel panel = new DialogPanel();
		panel.setBorder(INPUT_PANE_BORDER);

		panel.addAsRow(new JLabel(getLangString("NameRole") + ":"), processRoleNameTF);

		return panel;
	}

	@Override
	public String getComponentName() {
		return "NewProcessRole";
	}
}
