/*
 * Applies a modifyUser request. The target user name and optional new values come from child
 * elements of the operation content. The user is loaded from the server, each supplied value is
 * set on that entity, and the entity is written back once as XML only if something changed. A
 * password change then follows as its own call. The lookup and the password change use the IBIS
 * client when canLoginWithIBISClient() allows it, and otherwise a new IBISInterfaceHandler.
 */
package com.velnonex.ibis.plugins.configuration.processors.users;

import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;
import com.velnonex.ibis.server.IBISInterfaceHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;

import org.apache.commons.lang3.StringUtils;

public class ModifyUserProcessor extends AbstractISConfigurationProcessor {

	public static final String OPERATION_MODIFY_USER = "modifyUser";

	private static final IBISTracer Tracer = IBISTracer.getTracer(ModifyUserProcessor.class);

	@Override
	protected void doProcess() throws Exception {

		String userName = getModifyUserName();

		// The fetched entity is the base for every attribute change, so fields not given in the
		// request keep their server values when it is written back.
		IBISUserEntity currentUser = getCurrentUser(userName);
		
		modifyUser(userName, currentUser);

		// Runs after the attribute step and independently of it, so a request may change only the
		// password, only attributes, or both.
		modifyUserPassword(userName);

	}

	@Override
	protected String getOperationName() {
		return OPERATION_MODIFY_USER;
	}

	private void modifyUserPassword(String userName) throws VelnonexException {
		String newPassword = getNewPassword();
		String oldPassword = getOldPassword();
		
		// All three values must be non-blank; if any is missing the password step is skipped
		// without an error.
		if (StringUtils.isNotBlank(newPassword) && StringUtils.isNotBlank(oldPassword) && StringUtils.isNotBlank(userName)) {
			if (canLoginWithIBISClient()) {
				// The new password is passed for both of the last two arguments.
				getIBISClient().setNewPassword(userName, oldPassword, newPassword, newPassword);
			} else {
				new IBISInterfaceHandler().setNewPassword(userName, oldPassword, newPassword, newPassword);
			}
		}
		
	}

	private void modifyUser(String userName, IBISUserEntity currentUser) throws VelnonexException {
		
		// Each modifier below runs regardless of the earlier ones, so every supplied field is
		// applied; the flag only decides whether the single write-back happens.
		boolean modifiedUser = false; 
		
		if (modifyEMail(currentUser, getEMail())) {
			modifiedUser = true;
		}

		if (modifyUserRole(currentUser, getUserRole())) {
			modifiedUser = true;
		}

		if (modifyProcessRole(currentUser, getProcessRole())) {
			modifiedUser = true;
		}
		
		if (modifyUserGroup(currentUser, getNewUserGroup())) {
			modifiedUser = true;
		}
		
		if (modifyActivate(currentUser)) {
			modifiedUser = true;
		}

		if (modifiedUser) {
			setModifiedUser(userName, currentUser);
		}
		
	}
	
	 /**
     * This modifies/activates/deativates the current user.
     * The only reliable way to check whether this parameter has been set
     * is to look whether <code>Activate</code> is a child of <code>operationContent</code>
     *
     * @param currentUser the user whose activation status is to be modified
     */
    private boolean modifyActivate(IBISUserEntity currentUser) {

    	// Presence, not value, decides whether activation is handled: Boolean.parseBoolean accepts
    	// only true in any case, so an element holding yes deactivates the user.
    	if (existsActivate()) {
    		boolean oldActivateFlag = currentUser.isActive();
    		boolean activate = isActivate();
    		
    		// Only a real change counts, so sending the current state causes no server write.
    		if (oldActivateFlag != activate) {
    			
    			if (Tracer.isDebugEnabled()) {
    				Tracer.debug("modifyActivate: activateFlag=" + activate +", oldActivateFlag=" + oldActivateFlag);
    			}

    			if (activate) {
    				currentUser.activate();
    			}
    			else {
    				currentUser.deactivate();
    			}
    			return true;
    		}
    	}
    	
    	return false;
    }

	private boolean modifyUserGroup(IBISUserEntity currentUser, String userGroup) {
		if (StringUtils.isNotBlank(userGroup)) {
			currentUser.setUserGroup(userGroup);
			return true;
		}
		return false;
	}

	private boolean modifyProcessRole(IBISUserEntity currentUser, String processRole) {
		if (StringUtils.isNotBlank(processRole)) {
			currentUser.setProcessRole(processRole);
			return true;
		}
		return false;
	}

	private boolean modifyUserRole(IBISUserEntity currentUser, String userRole) {
		// Blank values and the role System Administrator, compared ignoring case, are skipped, so
		// this operation never assigns that role.
		if (StringUtils.isNotBlank(userRole) && !userRole.equalsIgnoreCase("System Administrator")) {
			currentUser.setRole(userRole);
			return true;
		}
		return false;
	}

	private boolean modifyEMail(IBISUserEntity currentUser, String eMail) {
		// The literal text email, in any case, is treated like an absent value and leaves the
		// address unchanged.
		if (StringUtils.isNotBlank(eMail) && !eMail.equalsIgnoreCase("email")) {
			currentUser.setEmail(eMail);
			return true;
		}
		
		return false;
	}

	private void setModifiedUser(String userName, IBISUserEntity currentUser) throws VelnonexException {
		// Object name and new name are both the user name, so the write updates the user in place
		// and never renames it.
		String objectName = userName;
		String objectType = "user";
		String newObjectName = userName;
		String xmlString = currentUser.toXMLString();

		modifyObjectOnServer(objectName, objectType, newObjectName, xmlString);
	}

	private IBISUserEntity getCurrentUser(String userName) throws VelnonexException {
		if (canLoginWithIBISClient()) {
			return getIBISClient().getUser(userName);
		}
		else {
			return new IBISInterfaceHandler().getUser(userName);
		}
	}

    String getNewPassword() {
		return getTextFromChildElement("NewPassword");
	}

	String getOldPassword() {
		return getTextFromChildElement("OldPassword");
	}

	boolean isActivate() {
		String activate = getTextFromChildElement("Activate");

		if (StringUtils.isNotEmpty(activate)) {
			return Boolean.parseBoolean(activate);
		}

		return false;
	}

	boolean existsActivate() {
		// Checks for the element itself rather than its text, so an empty Activate element still
		// counts as present.
		return getOperationContent().element("Activate") != null;
	}

	String getNewUserGroup() {
		return getTextFromChildElement("NewUserGroup");
	}

	String getProcessRole() {
		return getTextFromChildElement("NewProcessRole");
	}

	String getUserRole() {
		return getTextFromChildElement("NewUserRole");
	}

	String getEMail() {
		return getTextFromChildElement("NewEMail");
	}

	String getModifyUserName() {
		return getTextFromChildElement("UserName");
	}

	
}
