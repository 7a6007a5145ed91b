/*
 * Lets the user pick entries from a semicolon-separated list stored in the model under
 * "ldap_user_list". On validation it asks the server for the attribute values of the selected
 * entries and keeps them for savePanel, which writes them into the model. The connection settings
 * sent with that request are parsed from the model's "ldap_connection" string. After this panel,
 * the wizard moves on to the default password panel.
 */
package com.velnonex.ibis.configuration.user.wizards;

import com.velnonex.ibis.configuration.ui.dialog.DialogGroupPanel;
import com.velnonex.ibis.configuration.ui.list.ListDecorator;
import com.velnonex.ibis.configuration.ui.wizard.DefaultWizardBasePanel;
import com.velnonex.ibis.configuration.ui.wizard.WizardErrors;
import com.velnonex.ibis.configuration.user.wizards.lists.LDAPUserList;
import com.velnonex.ibis.configuration.user.wizards.servercalls.GetLDAPUserValuesCall;
import com.velnonex.ibis.utils.ExceptionInfoStruct;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.awt.BorderLayout;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JPanel;

import org.apache.commons.lang3.StringUtils;

public class LDAPUserImportUserListWizardPanel extends DefaultWizardBasePanel {
	
	private LDAPUserList userList;
	
	/**
	 * Cache of the parsed list; prepareComponents clears it so that each visit rereads the model.
	 */
	private List<String> ldapUserList;
	
	/**
	 * Filled only when validatePanel reaches the server call without an exception; savePanel
	 * writes whatever it holds at that point.
	 */
	private List<Map<String,Object>> ldapUserValues;

	@Override
	public String getDescription() {
		return getLangString("LDAPSelectSubTitle");
	}

	@Override
	public String getTitle() {
		return getLangString("LDAPSelectTitle");
	}

	@Override
	protected void initializePanel() {
		JPanel panel = new DialogGroupPanel(getLangString("LDAPUsers"), new BorderLayout());
		userList = new LDAPUserList();
		panel.add(new ListDecorator(userList), BorderLayout.CENTER);
		addCentered(panel);
	}
	
	@Override
	protected void prepareComponents() {
		userList.getListModel().clear();
		// Resetting the cache forces getLDAPUserList to reread the property, which an earlier
		// panel may have changed.
		ldapUserList = null;
		List<String> users = getLDAPUserList();
		userList.getListModel().appendEntries(users);
		if (userList.getEntryCount() > 0) {
			// The first entry is preselected when there are any, so the panel can pass validation
			// without a click.
			userList.setSelectedIndex(0);
		}
	}
	
	private List<String> getLDAPUserList() {
		if (ldapUserList == null) {
			String ldapUsers = getModel().getProperty("ldap_user_list", "");
			if (StringUtils.isNotBlank(ldapUsers)) {
			    ldapUserList = StringUtil.explode(";", ldapUsers);
			}
			else {
				// A blank property gives an empty, immutable list and therefore an empty selection
				// list.
				ldapUserList = Collections.emptyList();
			}
		}
		return ldapUserList;
	}
	
	@Override
	protected void setNextPanel() {
		getSequenceManager().setNext(LDAPUserImportWizard.SEARCH_PANEL, LDAPUserImportWizard.DEFAULT_PASSWORD_PANEL);
	}
	
	@Override
	public void savePanel() {
		LDAPUserImportModelHelper.saveUserDetailsList(ldapUserValues, getModel());
	}
    
    @Override
    public WizardErrors validatePanel() {
    	WizardErrors errors = new WizardErrors(getLangString("MissingInput"));
    	// With nothing selected, the method returns early and does not contact the server.
    	if (userList.getSelectedEntries().isEmpty()) {
    		errors.addError(getLangString("LDAPNoValidUserSelected"), userList);
    	}
		if (errors.existErrors()) {
			return errors;
		}
		try {
			ldapUserValues = getSelectedLDAPUsers(userList.getSelectedEntries());
			// The server may return no values for the selected entries; this is reported with the
			// same no-valid-user error.
			if (ldapUserValues.isEmpty()) {
				errors.addError(getLangString("LDAPNoValidUserSelected"));
			}
		} catch (VelnonexException e) {
			// A server failure is split into its individual messages. Each one becomes its
			// localized error text, or the server's short message when the lookup returns an empty
			// string.
			Vector<ExceptionInfoStruct> messages = VelnonexException.parseExceptionMessage(e.getMessage());
			for (ExceptionInfoStruct info : messages) {
				String errorLangString = IBISUtilsHandler.getErrorLangString(info.errorKey, info.vars);
				if (!"".equals(errorLangString)) {
					errors.addError(errorLangString);
				} else {
					errors.addError(info.shortServerMessage);
				}
			}
		}
		return errors;
    }
    
    private List<Map<String,Object>> getSelectedLDAPUsers(List<String> selectedUserDNs) throws VelnonexException {
		GetLDAPUserValuesCall call = new GetLDAPUserValuesCall(selectedUserDNs, new IBISPropertyHandler(getLDAPConnectionProperties()));
		call.send();
		return call.getResult();
	}
    
    private IBISPropertyHandler getLDAPConnectionProperties() {
		String connectionProperties = getModel().getProperty("ldap_connection", "");
		return LDAPUserImportConnectionProperties.parse(connectionProperties).toPropertyHandler();
	}
}
