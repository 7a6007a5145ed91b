/*
 * Collects a group name, a parent group, an email address and the server-configured extra group
 * attributes, then creates or changes that group on the server. The constructor reads the initial
 * name, parent and email from the given tree node before the components are built, so the input
 * pane can prefill its fields from them. On OK, validateDialog runs local checks and then makes
 * the server call itself. A failed call keeps the dialog open. In update mode, a dialog whose
 * fields all match their initial values is then marked canceled.
 */
package com.velnonex.ibis.configuration.user.dialogs;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.ui.components.IBISComponentFactory;
import com.velnonex.ibis.configuration.ui.components.IBISJComboBox;
import com.velnonex.ibis.configuration.ui.components.IBISJLabel;
import com.velnonex.ibis.configuration.ui.components.IBISJTextField;
import com.velnonex.ibis.configuration.ui.dialog.AbstractDialog;
import com.velnonex.ibis.configuration.ui.dialog.DialogPanel;
import com.velnonex.ibis.configuration.user.UsersPanel;
import com.velnonex.ibis.configuration.user.trees.users.UserTreeNode;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.awt.Component;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Dialog to create or edit user groups
 *
 *
 */
public class UserGroupDialog extends AbstractDialog {

	/**
	 * The mode picks the title, how the fields are prefilled and whether validation creates a
	 * group or modifies an existing one.
	 */
	public static final int MODE_NEW = 1;
	public static final int MODE_UPDATE = 2;

	private static final int TEXTFIELD_COLUMNS = 30;

	private final int mode;
	/**
	 * Initial parent and name stay empty when no node is given. They are the baseline for
	 * dialogChanged, and in update mode groupName is also the old name passed to modifyObject.
	 */
	private String superGroup = "";
	private String groupName = "";

	private final List<String> availableUserGroups;
	private IBISJComboBox<String> parentUserGroupComboBox;
	private IBISJTextField userGroupTextField;

	private String defaultEmailAddress;
	private IBISJTextField textEMail;
	/**
	 * Keyed by attribute name and filled only in createInputPane, so getAdditionalFields needs the
	 * input pane to exist first.
	 */
	private Map<String, JTextField> additionalInputFields = null;
	/**
	 * Null when no node is passed or the node carries no entity; getAdditionalFieldValues then
	 * returns an empty map.
	 */
	private IBISUserEntity userEntity;

	public UserGroupDialog(Component parent, int mode, UserTreeNode userGroupNode, List<String> availableUserGroups) {

		super(parent);

		this.mode = mode;
		this.availableUserGroups = availableUserGroups;
		defaultEmailAddress = "";
		if (userGroupNode != null) {
			// Case: existing group
			userEntity = userGroupNode.getUserEntity();
			if (userEntity != null) {
				superGroup = userEntity.getUserGroup();
				defaultEmailAddress = userEntity.getEmail();
			}
			groupName = userGroupNode.getUserGroup();
		}

		buildDialog();
		// prepareComponents reads parentUserGroupComboBox, which only createInputPane assigns, so
		// it must run after the dialog has been built.
		prepareComponents();
	}

	@Override
	protected String getDialogTitle() {
		return mode == MODE_NEW ?
				getLangString("CreateUserGroupTitle") : getLangString("RenUserGroupTitle");
	}

	@Override
	protected String getDialogDescription() {
		return "";
	}

	public String getParentUserGroup() {
		return parentUserGroupComboBox.getSelectedItemString();
	}

	public String getUserGroup() {
		return userGroupTextField.getText().trim();
	}

	public String getEmail() {
		return textEMail.getText().trim();
	}

	/**
	 * returns the values of each additional input field (the key is also provided)
	 */
	public Map<String, String> getAdditionalFields() {
		Map<String, String> result = new HashMap<String, String>();
		for (Entry<String, JTextField> entry : additionalInputFields.entrySet()) {
			String value = entry.getValue().getText().trim();
			result.put(entry.getKey(), value);
		}
		return result;
	}

	@Override
	protected JComponent getFirstFocusComponent() {
		return userGroupTextField;
	}

	@Override
	protected boolean validateDialog() {

		String newUserGroup = getUserGroup();
		if (StringUtil.isNotSet(newUserGroup)) {
			return showError(userGroupTextField, "MissingNewGroup");
		}
		// Rejects a leading dot, the same case the text field's filter flags with this message.
		if (newUserGroup.trim().startsWith(".")) {
			return showError(userGroupTextField, "LimitedIdentifierString");
		}

		// trying to create a new user group (new dynamic user attributes are also considered here!)
		if (mode == MODE_NEW && !this.isValidUserGroup()) {
			return showError(userGroupTextField, "CreatingGroupFailed");
		}

		// trying to edit a user group (new dynamic user attributes are also considered here!)
		if (mode == MODE_UPDATE && !this.isEditUserGroup()) {
			return showError(userGroupTextField, "EditingGroupFailed");
		}
		return true; // all fine
	}

	@Override
	protected void doOkAction() {
		if (validateDialog()) {
			// indicate that the dialog has been canceled, if there are no changes in the dialog (in mode update).
			if (mode == MODE_UPDATE) {
				// setCanceled(true) when nothing differs from the values the dialog opened with.
				setCanceled(!this.dialogChanged());
			}
			closeDialog();
		}
		else {
			toFront();
		}
	}

	/**
	 * Checks name, parent, email and then each extra attribute against the values held by
	 * userEntity, and returns true at the first difference. Example: attribute "dept" is unset on
	 * the entity (read as ""), and its field now holds "Sales", so the method returns true.
	 */
	private boolean dialogChanged() {

		if (!this.getUserGroup().equals(groupName)) {
			return true;
		}
		if (!this.getParentUserGroup().equals(superGroup)) {
			return true;
		}
		if (!this.getEmail().equals(userEntity.getEmail())) {
			return true;
		}

		// also consider the defined group attributes
		Map<String, String> oldValues = this.getAdditionalFieldValues(userEntity);
		Map<String, String> newValues = this.getAdditionalFields();
		Set<Entry<String,String>> entries = newValues.entrySet();
		for (Entry<String,String> entry : entries) {
			// Only keys present in the new map are checked; both maps come from the same
			// non-default attribute names.
			if (!entry.getValue().equals(oldValues.get(entry.getKey()))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Any VelnonexException from the server becomes a plain false, and the dialog shows only the
	 * generic CreatingGroupFailed message.
	 */
	private boolean isValidUserGroup() {

		I_IBISClientInterface client = IBISClient.getBlockingInstance();
		String superGroup = this.getParentUserGroup();
		String newUserGroup = this.getUserGroup();
		Map<String, String> additionalFieldValues = this.getAdditionalFields();

		// The entity gets type "group", the chosen parent and the email, and its XML form is the
		// payload sent to createObject.
		IBISUserEntity ibisUserGroup = new IBISUserEntity(newUserGroup);
		ibisUserGroup.setUserGroup(superGroup);
		ibisUserGroup.setUserType("group");
		ibisUserGroup.setEmail(this.getEmail());

		// as well take care about potentially defined dynamic user attributes!
		UsersPanel.setDynamicUserGroupAttributes(ibisUserGroup, additionalFieldValues);

		try {

			// The third argument joins "user_group###" with the current client UID; a UID of 7
			// gives "user_group###7".
			client.createObject(CurrentUser.getName(),
					newUserGroup, "user_group###" + CurrentUser.getClientUID(), ibisUserGroup.toXMLString());
		} catch (VelnonexException ex) {
			return false;
		}
		return true;
	}

	private boolean isEditUserGroup() {

		String newName = this.getUserGroup();
		String newGroup = getParentUserGroup();
		String email = getEmail();
		Map<String, String> additionalFields = this.getAdditionalFields();

		// IBISUserEntity constructor for user groups
		IBISUserEntity newUserGroupEntity = new IBISUserEntity(newName, email, "", "", "", newGroup, "group");

		// also consider the potentially applied dynamic user ATTRIBUTE
		UsersPanel.setDynamicUserGroupAttributes(newUserGroupEntity, additionalFields);

		I_IBISClientInterface client = IBISClient.getBlockingInstance();
		try {
			// groupName (the name when the dialog opened) identifies the existing object, and
			// newName carries any rename.
			client.modifyObject(
					CurrentUser.getName(),
					groupName,
                    "user_group###" + CurrentUser.getClientUID(),
					newName,
					newUserGroupEntity.toXMLString());
		} catch (VelnonexException ex) {
			return false;
		}
		return true;
	}

	@Override
	protected JComponent createInputPane() {

		DialogPanel panel = new DialogPanel();
		panel.setBorder(INPUT_PANE_BORDER);

		// Sorts the caller's list in place without regard to case, so ["beta", "Alpha"] becomes
		// ["Alpha", "beta"] for the caller as well.
		availableUserGroups.sort(String.CASE_INSENSITIVE_ORDER);
		parentUserGroupComboBox = IBISComponentFactory.
				createComboBox(availableUserGroups.toArray(String[]::new)).
				withName("ParentUserGroup");
		if (!availableUserGroups.isEmpty()) {
			if (mode == MODE_NEW) {
				// For a new group, the node's own group is preselected as the parent.
				parentUserGroupComboBox.setSelectedItem(groupName);
			}
			else {
				parentUserGroupComboBox.setSelectedItem(superGroup);
				// With a single entry, the box stays enabled only if that entry is the group's own
				// name. prepareComponents later disables any box with zero or one entries.
				if (parentUserGroupComboBox.getModel().getSize() == 1) {
					parentUserGroupComboBox.setEnabled(
							parentUserGroupComboBox.getSelectedItemString().equals(groupName));
				}
			}
		}
		panel.addAsRow("SuperUserGroup", parentUserGroupComboBox);

		userGroupTextField = IBISComponentFactory.createTextField().withName("GroupName");
		userGroupTextField.setMandatory(true);
		userGroupTextField.setHint(getLangString("MissingNewGroup"));
		userGroupTextField.setEditable(true);
		// Flags a leading dot or any character other than letters, digits, '-', '_', '.' and
		// space.
		userGroupTextField.setFilter("/^\\.|[^-_a-zA-Z0-9\\. ]+/i",
				getLangString("LimitedIdentifierString"));
		userGroupTextField.setAllowWhitespaces(false);
		userGroupTextField.setMaxChars(200);

		MapProperty groupAttributes = ServerConfiguration.getGroupAttributes();
		if (mode == MODE_NEW) {
			// New groups start with the default value of the "UserName" group attribute.
			userGroupTextField.setText(groupAttributes.get("UserName").getStringValue());
		}
		else {
			userGroupTextField.setText(groupName);
		}
		panel.addAsRow("NameUserGroup", userGroupTextField);

		// ***** EMAIL *****
		textEMail = IBISComponentFactory.createTextField(TEXTFIELD_COLUMNS).withName("EMail");
		textEMail.setEditable(true);
		textEMail.setMandatory(false);
		textEMail.setHint(getLangString("MissingEMail"));
		textEMail.setAllowWhitespaces(false);
		textEMail.setText(defaultEmailAddress);

		panel.addAsRow("Email", textEMail);


		// now, add all aditional (and visible) input fields
		Map<String, String> existingAdditionalInputFieldValues = this.getAdditionalFieldValues(userEntity);

		additionalInputFields = new HashMap<String, JTextField>();
		for (String attrName : groupAttributes.getPropertyNames()) {
			// Attributes for which isDefaultAttr is true get no extra field here.
			if (!IBISUserEntity.isDefaultAttr(attrName)) {

				// get the corresponding 'ibis user attribute'
				IBISProperty prop = groupAttributes.get(attrName);

				// get the label of the additional input field
				String lblText = prop.getDisplayName();
				// Appends a colon unless one is already there: "Dept" becomes "Dept:" and "Dept:"
				// stays as it is. An unset label is left unchanged.
				if (StringUtil.isSet(lblText) && !lblText.endsWith(":")) {
					lblText += ":";
				}
				IBISJLabel additionalInputLabel = new IBISJLabel(lblText);

				// create the additional input JTextField
				IBISJTextField additionalInputTextField =
						IBISComponentFactory.createTextField(25).withName(attrName);

				// depending on the current mode: use either the default value for new users or the existing value
				additionalInputTextField.setText(
						mode == MODE_NEW ? prop.getStringValue() : existingAdditionalInputFieldValues.get(attrName));

				// finally add the additional field to the panel
				panel.addAsRow(additionalInputLabel, additionalInputTextField);
				additionalInputFields.put(attrName, additionalInputTextField);
			}
		}

		return panel;
	}

	/**
	 * get the values of the dynamic group attributes
	 */
	private Map<String, String> getAdditionalFieldValues(IBISUserEntity userEntity) {

		if (userEntity == null) {
			return new HashMap<String, String>();
		}
		Map<String, String> values = new HashMap<String, String>();

		// add the value for each group attribute,
		MapProperty groupAttributes = ServerConfiguration.getGroupAttributes();
		for (String attrName : groupAttributes.getPropertyNames()) {

			// don't consider the 'default' group attribute values
			if (!IBISUserEntity.isDefaultAttr(attrName)) {
				String userAttr = userEntity.getAttr(attrName);
				// Missing attributes become "", so they equal an empty text field in
				// dialogChanged.
				String value = userAttr == null ? "" : userAttr;
				values.put(attrName, value);
			}
		}
		return values;
	}

	private void prepareComponents() {
		// With zero or one choices there is nothing to pick, so the box is disabled.
		if (parentUserGroupComboBox.getModel().getSize() == 0 || parentUserGroupComboBox.getModel().getSize() == 1) {
			parentUserGroupComboBox.setEnabled(false);
		}
	}

	@Override
	 public String getComponentName() {
		return "UserGroup";
	}
}
