/*
 * Builds an import wizard from four panels registered under the keys below: connection settings,
 * user list, default password and user details. On finish, it creates one user on the server for
 * each ticked user in the model. Each created user gets "UserType" set to "admin" and is sent as
 * the XML of an IBISUserEntity. A failed creation shows an error, and the loop goes on to the next
 * user. The number of successful creations is shown at the end when it is greater than zero.
 */
package com.velnonex.ibis.configuration.user.wizards;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.ui.wizard.DefaultWizard;
import com.velnonex.ibis.configuration.ui.wizard.WizardMode;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.configuration.utils.IBISMessage;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;

import java.awt.Dimension;
import java.util.List;
import java.util.Map;

public class LDAPUserImportWizard extends DefaultWizard {

	private static final IBISTracer Tracer = IBISTracer.getTracer(LDAPUserImportWizard.class);

	/**
	 * Fixed wizard size in pixels: 700 wide by 400 high.
	 */
	private static final int DEFAULT_WIDTH = 700;
	private static final int DEFAULT_HEIGHT = 400;

	public static final String SETTINGS_PANEL = "SettingsPanel";
	public static final String SEARCH_PANEL = "SearchPanel";
	public static final String DEFAULT_PASSWORD_PANEL = "DefaultPasswordPanel";
	public static final String CHOOSE_USER_PANEL = "ChooseUserPanel";
	
	private IBISUserEntity ibisUserEntity;
	
	public LDAPUserImportWizard() {
		super(WizardMode.NEW);
		addPanel(SETTINGS_PANEL, new LDAPUserImportConnectionPropertyWizardPanel());
		addPanel(SEARCH_PANEL, new LDAPUserImportUserListWizardPanel());
		addPanel(DEFAULT_PASSWORD_PANEL, new LDAPUserImportDefaultPasswordWizardPanel());
		addPanel(CHOOSE_USER_PANEL, new LDAPUserImportUserDetailsWizardPanel());
	}

	@Override
	protected Dimension getWizardSize() {
		return new Dimension(DEFAULT_WIDTH, DEFAULT_HEIGHT);
	}

	@Override
	protected String getWizardTitle() {
		return BasePanel.getLangString("LDAPUserImportWizardTitle");
	}

	@Override
	protected void finishWizard() {
		List<Map<String,Object>> users = LDAPUserImportModelHelper.getUserDetailsList(getModel());
		int userAdded = 0;
		for (Map<String, Object> user : users) {

			//only for debugging
			if (Tracer.isDebugEnabled()) {
			    Tracer.debug("user DN-entry "+((user.get("DN") != null) ? user.get("DN"):"no DN-entry"));
			}
			
			// The flag is unboxed directly, so each user map must hold a non-null Boolean here;
			// the details panel's validation writes one for every table row.
			if ((Boolean) user.get(LDAPUserImportUserDetailsWizardPanel.LDAP_PROPERTIES_KEY_USER_IMPORT_IS_OK)) {
				user.put("UserType", "admin");
				// The field is overwritten for each ticked user, so getUserEntity returns the
				// entity of the last ticked user, even if its creation failed.
				ibisUserEntity = new IBISUserEntity(user);
				try {
	    			// The object is created under a key made of "user###" plus the current user's
	    			// client UID.
	    			IBISClient.getInstance().createObject(CurrentUser.getName(), ibisUserEntity.getUserName(), "user###"+CurrentUser.getClientUID(), ibisUserEntity.toXMLString());
        	    	userAdded++;
        	    } catch (VelnonexException ex) {
        	    	IBISMessage.getInstance().showErrorByKey("IError", ex);
        	    }
			}
		}
		// Nothing is shown when no user was created.
		if (userAdded > 0) {
			IBISMessage.getInstance().showInformation(BasePanel.getLangString("LDAPUserAdded", new String[]{Integer.toString(userAdded)}));
		}
	}

	@Override
	public String getComponentName() {
		return "LDAPUserImport";
	}
	
	/**
	 * Returns null until finishWizard has built at least one entity.
	 */
	public IBISUserEntity getUserEntity() {
		return ibisUserEntity;
	}
}
