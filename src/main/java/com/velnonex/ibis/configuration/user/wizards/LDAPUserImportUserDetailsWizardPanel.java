/*
 * Shows the users stored in the model as editable table rows, one row per user, and writes the
 * edited values back into the same user maps before checking them. prepareComponents loads the
 * list from the model and fills the table. validatePanel copies the table cells into those maps,
 * matching rows to maps by user name, then checks e-mail, user name and passwords for each ticked
 * user. savePanel stores the list back into the model. The selectedLDAPUsers list is shared by all
 * three steps, so validatePanel relies on prepareComponents having run first.
 */
package com.velnonex.ibis.configuration.user.wizards;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.table.TableDecorator;
import com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.user.UsersPanel;
import com.velnonex.ibis.configuration.user.wizards.errors.EMailNotSetErrorMessage;
import com.velnonex.ibis.configuration.user.wizards.errors.InvalidEMailErrorMessage;
import com.velnonex.ibis.configuration.user.wizards.errors.InvalidUserNameErrorMessage;
import com.velnonex.ibis.configuration.user.wizards.errors.LDAPUserImportErrorMessage;
import com.velnonex.ibis.configuration.user.wizards.errors.PasswordNotSetErrorMessage;
import com.velnonex.ibis.configuration.user.wizards.errors.PasswordRepeatNotSetErrorMessage;
import com.velnonex.ibis.configuration.user.wizards.errors.PasswordsNotEqualsErrorMessage;
import com.velnonex.ibis.configuration.user.wizards.errors.UserNameNotSetErrorMessage;
import com.velnonex.ibis.configuration.user.wizards.tables.LDAPUserImportTable;
import com.velnonex.ibis.configuration.user.wizards.tables.LDAPUserImportTableModel;
import com.velnonex.ibis.configuration.user.wizards.tables.LDAPUserImportTableRow;
import com.velnonex.ibis.utils.IBISRegExp;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.awt.BorderLayout;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

import org.apache.commons.lang3.StringUtils;

public class LDAPUserImportUserDetailsWizardPanel extends DefaultWizardBasePanel {

	private static final IBISTracer Tracer = IBISTracer.getTracer(LDAPUserImportUserDetailsWizardPanel.class);
	
	/**
	 * Map key for each user's Boolean import flag; the wizard reads the same key when it finishes.
	 */
	public static final String LDAP_PROPERTIES_KEY_USER_IMPORT_IS_OK = "UserImportIsOk";

	private LDAPUserImportTable table;
	/**
	 * Parsed lazily from the model's "ldap_connection" string on first use, then reused for the
	 * life of the panel.
	 */
	private LDAPUserImportConnectionProperties ldapProperties;
	/**
	 * These same map objects are loaded, edited in place by validatePanel and stored again by
	 * savePanel.
	 */
	private List<Map<String, Object>> selectedLDAPUsers;

	@Override
	public String getDescription() {
		return getLangString("LDAPUserDlgSubTitle");
	}

	@Override
	public String getTitle() {
		return getLangString("LDAPUserDlgTitle");
	}

	@Override
	protected void initializePanel() {
		JPanel panel = new DialogGroupPanel(getLangString("LDAPUsers"));
		panel.setLayout(new BorderLayout());
		// The table receives the DN attribute name once, when it is created.
		table = new LDAPUserImportTable(getServerDNAttribute());
		panel.add(new TableDecorator(table), BorderLayout.CENTER);
		addCentered(panel);
	}

	@Override
	protected void prepareComponents() {
		// Reloading replaces the previous list, so edits not yet stored by savePanel are discarded
		// here.
		selectedLDAPUsers = LDAPUserImportModelHelper.getUserDetailsList(getModel());
		fillTable(selectedLDAPUsers);
	}

	private void fillTable(List<Map<String,Object>> users) {
		// Rows are cleared first so that returning to the panel does not append duplicate rows.
		table.getBaseTableModel().deleteAllRows();
		MapProperty userAttributes = ServerConfiguration.getUserAttributes();
		for (Map<String,Object> user: users) {
			LDAPUserImportTableRow userRow = new LDAPUserImportTableRow();
			// A user without the flag (first visit) starts ticked; a user that has the flag keeps
			// its earlier choice, and a null flag counts as unticked.
			if (user.containsKey(LDAP_PROPERTIES_KEY_USER_IMPORT_IS_OK)) {
			    userRow.setDoUserImport(isSelectedUser(user));
			}
			else {
				userRow.setDoUserImport(true);
			}
			for (String userAttribute: userAttributes.getPropertyNames()) {
				IBISProperty property = userAttributes.get(userAttribute);
				// Only attributes with a display name are shown, and the DN attribute is left out;
				// applyRowValues uses the same two conditions to decide which columns it copies
				// back.
				if (property.getDisplayName() != null && isNotServerDNAttribute(property)) {
					String userAttributeValue = getUserAttributeValue(userAttribute,property,user);
					userRow.setColumnValue(property.getName(), userAttributeValue);
					if (isPasswordAttribute(userAttribute)) {
						// The retry column is prefilled with the same value, so a default password
						// passes the equality check without being typed again.
						userRow.setRetryPasswordColumnValue(userAttributeValue);
					}
				}
			}
			 table.getBaseTableModel().appendRow(userRow);
		}
	}
	
	/**
	 * Returns the first match in this order: the user's own value under the property name; the
	 * current user's group for "UserGroup"; the model's "default_user_password" for "Password";
	 * for "Email", the configured value or else the LDAP attribute's display name; otherwise the
	 * configured value.
	 */
	private String getUserAttributeValue(String userAttribute, IBISProperty property, Map<String, Object> user) {
		if (StringUtils.isNotBlank(property.getName()) && user.containsKey(property.getName())) {
			// Values stored under an attribute name must be Strings because of this cast.
			return (String)user.get(property.getName());
		}
		if (userAttribute.equals("UserGroup")) {
			return CurrentUser.getGroup();
		}
		if (isPasswordAttribute(userAttribute)) {
			return getModel().getProperty("default_user_password", "");
		}
		if (userAttribute.equals("Email")) {
			if (StringUtil.isSet(property.getStringValue())) {
				return property.getStringValue();
			}
			MapProperty ldapAttributes = ServerConfiguration.getLDAPAttributes();
			return ldapAttributes.get(userAttribute).getDisplayName(); 
		}
		return property.getStringValue();
	}

	private boolean isPasswordAttribute(String attributeName) {
		return attributeName.equals("Password");
	}

	private String getServerDNAttribute() {
		return getLDAPConnectionProperties().getServerDNAttribute();
	}

	private LDAPUserImportConnectionProperties getLDAPConnectionProperties() {
		// If the connection string is blank, an empty default properties object is used instead of
		// a parsed one.
		if (ldapProperties == null) {
			String ldapConnection = getModel().getProperty("ldap_connection", "");
			if (StringUtils.isNotBlank(ldapConnection)) {
				ldapProperties = LDAPUserImportConnectionProperties.parse(ldapConnection);
			}
			else {
				ldapProperties = new LDAPUserImportConnectionProperties();
			}
		}
		return ldapProperties;
	}

	private boolean isNotServerDNAttribute(IBISProperty property) {
		String propertyName = property.getName();
		return (!propertyName.equals(getServerDNAttribute()));
	}

	@Override
	public void savePanel() {
		LDAPUserImportModelHelper.saveUserDetailsList(selectedLDAPUsers, getModel());
	}
	
	@Override
	public WizardErrors validatePanel() {
		// Ends any active cell edit first, so a value still being typed is committed to the table
		// model before it is read.
		table.stopCellEditing();
		try {
			storeTableValues(selectedLDAPUsers);
		} catch (EmptyUserNameException ex) {
            WizardErrors errors = new WizardErrors(getLangString("MissingInput"));
            errors.addError(getLangString("EmptyUserNameOnLDAP"));
            return errors;
		}
		return verifyUserData(selectedLDAPUsers);
	}

	/**
	 * Rows are matched to maps by the "UserName" column, not by position. A row whose name matches
	 * no map throws EmptyUserNameException. When names are duplicated, every matching row writes
	 * into the first map found.
	 */
	private void storeTableValues(List<Map<String, Object>> selectedLDAPUsers) throws EmptyUserNameException {
		MapProperty userAttributes = ServerConfiguration.getUserAttributes();
		LDAPUserImportTableModel model = (LDAPUserImportTableModel) table.getBaseTableModel();
		for (int rowIndex = 0; rowIndex < table.getRowCount(); rowIndex++) {
			LDAPUserImportTableRow row = model.getRow(rowIndex);
			String userName = row.getColumnValue("UserName");
			Map<String, Object> selectedLDAPUser = getUserByName(selectedLDAPUsers, userName);
			if (selectedLDAPUser == null) {
				throw new EmptyUserNameException();
			}
			// Column 0 holds the import checkbox; its Boolean becomes the user's import flag.
			Boolean columnValue = (Boolean)table.getValueAt(rowIndex, 0);
			selectedLDAPUser.put(LDAP_PROPERTIES_KEY_USER_IMPORT_IS_OK, columnValue);
			applyRowValues(row, userAttributes, selectedLDAPUser);
		}
	}

	/**
	 * Copies each shown column back into the map under the property's name. For the password
	 * attribute, the "PasswordRetry" column is also stored under "Password2", which
	 * verifyPasswords later compares against.
	 */
	private void applyRowValues(LDAPUserImportTableRow row, MapProperty userAttributes, Map<String, Object> selectedLDAPUser) {
		for (String userAttribute: userAttributes.getPropertyNames()) {
			IBISProperty property = userAttributes.get(userAttribute);
			if (property.getDisplayName() != null && isNotServerDNAttribute(property)) {
				String value = row.getColumnValue(property.getName());
				selectedLDAPUser.put(property.getName(), value);
				if (isPasswordAttribute(userAttribute)) {
					String retryPassword = row.getColumnValue("PasswordRetry");
					selectedLDAPUser.put("Password2", retryPassword);
				}
			}
		}
	}

	/**
	 * Linear search by equals on "UserName"; returns null when no map matches.
	 */
	private Map<String, Object> getUserByName(List<Map<String, Object>> selectedLDAPUsers, String userName) {
		for (Map<String, Object> selectedLDAPUser: selectedLDAPUsers) {
			if (userName.equals(selectedLDAPUser.get("UserName"))) {
				return selectedLDAPUser;
			}
		}
		return null;
	}
	
	/**
	 * Unticked users are skipped. Each ticked user can add up to three errors, checked in this
	 * order: e-mail, user name, password. The message parameters are the user name and the
	 * zero-based list index; userCount is also passed to each message.
	 */
	private WizardErrors verifyUserData(List<Map<String, Object>> users) {
		WizardErrors errors = new WizardErrors(getLangString("MissingInput"));
		// userCount is the size of the whole list, unticked users included.
		int userCount = users.size();
		for (int i=0; i <users.size(); i++) {
			Map<String, Object> user = users.get(i);
			if (isSelectedUser(user)) {
				String[] errorMessageParameters =new String[]{getUserName(user),String.valueOf(i)};
                LDAPUserImportErrorMessage eMailErrorMessage = verifyUserEMail(user,userCount,errorMessageParameters);
                if(eMailErrorMessage != null){
                    errors.addError(eMailErrorMessage.getErrorMessage());
                }
                LDAPUserImportErrorMessage userNameErrorMessage = verifyUserName(user,userCount,errorMessageParameters);
                if(userNameErrorMessage != null){
                    errors.addError(userNameErrorMessage.getErrorMessage());
                }
                LDAPUserImportErrorMessage passwordErrorMessage = verifyPasswords(user,userCount,errorMessageParameters);
                if(passwordErrorMessage != null){
                    errors.addError(passwordErrorMessage.getErrorMessage());
                }
			} else if (Tracer.isDebugEnabled()) {
				Tracer.debug("Ignore deselected user [" + getUserName(user) + "].");
			}
		}
		return errors;
	}

	/**
	 * Stops at the first failure: missing password, then missing repeat, then mismatch. For
	 * example, password "a" with an empty repeat yields only the repeat-not-set error.
	 */
	private LDAPUserImportErrorMessage verifyPasswords(Map<String, Object> user, int userCount, String[] errorMessageParameters) {
	    String password = getPassword(user);
        String passwordRepeat = getPasswordRepeat(user);
	    if (StringUtil.isNotSet(password)) {
		    return new PasswordNotSetErrorMessage(userCount,errorMessageParameters);
		} else if (StringUtil.isNotSet(passwordRepeat)) {
			return new PasswordRepeatNotSetErrorMessage(userCount,errorMessageParameters);
		} else if (!password.equals(passwordRepeat)) {
			return new PasswordsNotEqualsErrorMessage(userCount,errorMessageParameters);
		}
        return null;
    }

    private LDAPUserImportErrorMessage verifyUserName(Map<String, Object> user, int userCount, String[] errorMessageParameters) {
        String userName = getUserName(user);
        if (StringUtil.isNotSet(userName)) {
            return new UserNameNotSetErrorMessage(userCount,errorMessageParameters);
        }
        // The pattern flags a leading dot, or any character other than letters, digits, '-', '_',
        // '.' and space. So "john.doe" passes, while ".john" or "john@x" produce the invalid-name
        // error.
        if (IBISRegExp.match("/^\\.|[^-_a-zA-Z0-9\\. ]+/i", userName)) {
            return new InvalidUserNameErrorMessage(userCount,errorMessageParameters);
        }
        return null;
    }

    private LDAPUserImportErrorMessage verifyUserEMail(Map<String, Object> user, int userCount, String[] errorMessageParameters) {
        String eMail = getEMail(user);
        if (StringUtil.isNotSet(eMail)) {
            return new EMailNotSetErrorMessage(userCount,errorMessageParameters);
        }
        if (!UsersPanel.validateEmail(eMail)) {
            return new InvalidEMailErrorMessage(userCount,errorMessageParameters);
        }
        return null;
    }

	private String getPassword(Map<String, Object> user) {
	    return getUserValue(user, "Password");
	}
	
	private String getPasswordRepeat(Map<String, Object> user) {
	    return getUserValue(user, "Password2");
    }

	private String getUserName(Map<String, Object> user) {
	    return getUserValue(user, "UserName");
    }

	private String getEMail(Map<String, Object> user) {
	    return getUserValue(user, "Email");
    }

	/**
	 * A missing key reads as an empty string, so the not-set checks report it instead of failing.
	 * Values present must be Strings.
	 */
	private String getUserValue(Map<String, Object> user, String key) {
	    if (user.containsKey(key)) {
	        return (String) user.get(key);
	    }
        return "";
    }

	/**
	 * An absent or null flag means unselected; only a true Boolean selects the user.
	 */
	private boolean isSelectedUser(Map<String, Object> user) {
	    return ((user.get(LDAP_PROPERTIES_KEY_USER_IMPORT_IS_OK) != null) && (Boolean)user.get(LDAP_PROPERTIES_KEY_USER_IMPORT_IS_OK));
    }
	
	/**
	 * Signals a table row whose user name matches no loaded user; validatePanel catches it and
	 * turns it into an error.
	 */
	private static class EmptyUserNameException extends VelnonexException {
		
	}
}
