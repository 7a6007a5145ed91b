/*
 * Asks for a new user role name and optionally an existing user role to base it on. A name that is
 * empty or already used as a user role or a process role fails validation. The combo box's index 0
 * holds a "new empty role" placeholder, so getBaseRoleName returns "" unless a real role is
 * chosen.
 */
package com.velnonex.ibis.configuration.user.dialogs;

import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.Component;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class NewUserRoleDialog extends AbstractDialog {

	private Collection<String> userRoles;
	private Collection<String> processRoles;
	private IBISJTextField tfRole;
	private IBISJComboBox fCmbExistingRoles;

	public NewUserRoleDialog(Component owner, Collection<String> userRoles, Collection<String> processRoles) {
		super(owner);
		this.userRoles = userRoles;
		this.processRoles = processRoles;
		buildDialog();

		setTitle(getDialogTitle());
	}

	@Override
	protected String getDialogTitle() {
		return getLangString("NewRoleTitle");
	}

	@Override
	protected String getDialogDescription() {
		return null;
	}

	public String getRoleName() {
		return tfRole.getText().trim();
	}

	public String getBaseRoleName() {
		// Example: roles ["b","a"] give entries [placeholder, "a", "b"]; index 0 yields "", and
		// index 1 yields "a".
		return fCmbExistingRoles.getSelectedIndex() == 0 ? "" : fCmbExistingRoles.getSelectedItemString();
	}

	@Override
	protected JComponent getFirstFocusComponent() {
		return tfRole;
	}

	@Override
	protected boolean validateDialog() {
		// Checks the trimmed name, so a name of only spaces counts as missing.
		if (StringUtil.isNotSet(getRoleName())) {
			return showError(tfRole, "MissingNewRole");
		} else if (userRoles.contains(getRoleName()) || processRoles.contains(getRoleName())) {
			IBISMessage.getInstance().showErrorByKey(this, "RoleAlreadyExists", new String[] { getRoleName() });
			requestFocus(tfRole);
			return false;
		} else {
			return true;
		}
	}

	@Override
	protected JComponent createInputPane() {
		tfRole = IBISComponentFactory.createTextField(30).withName("RoleName");
		tfRole.setMandatory(true);
		tfRole.setHint(getLangString("MissingNewRole"));
		// Same identifier filter as the process-role dialog: a leading dot or characters outside
		// letters, digits, hyphen, underscore, dot and space are rejected.
		tfRole.setFilter("/^\\.|[^-_a-zA-Z0-9\\. ]+/i", getLangString("LimitedIdentifierString"));
		tfRole.setAllowWhitespaces(false);
		DialogPanel panel = new DialogPanel();
		panel.setBorder(INPUT_PANE_BORDER);
		panel.addAsRow(new JLabel(getLangString("NameRole") + ":"), tfRole);
		panel.addAsRow(new JLabel(getLangString("BasedOnRole") + ":"), this.getExistingRolesComponent());
		return panel;
	}

	/**
	 * Created once on first call; later calls return the same non-editable combo box.
	 */
	protected IBISJComboBox getExistingRolesComponent() {
		if (fCmbExistingRoles == null) {
			fCmbExistingRoles = createExistingRolesComponent();
			fCmbExistingRoles.setEditable(false);
		}
		return fCmbExistingRoles;
	}

	private IBISJComboBox createExistingRolesComponent() {
		final IBISJComboBox cmbExistingRoles = IBISComponentFactory.createComboBox().withName("ExistingRoles");
		DefaultComboBoxModel cmbModel = (DefaultComboBoxModel) cmbExistingRoles.getModel();
		cmbModel.addElement(getLangString("NewEmptyRole"));

		// A List is sorted in place, so the caller's own list is reordered. Other collection types
		// are added in their iteration order.
		if (userRoles instanceof List) {
			List<String> existingRoles = (List<String>) userRoles;
			Collections.sort(existingRoles);
		}

		for (String existingRole : userRoles) {
			cmbModel.addElement(existingRole);
		}
		// Starts on the placeholder, so by default the new role is based on no existing role.
		cmbExistingRoles.setSelectedIndex(0);
		return cmbExistingRoles;
	}

	@Override
	public String getComponentName() {
		return "NewUserRole";
	}
}
