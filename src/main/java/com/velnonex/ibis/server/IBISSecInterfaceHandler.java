/*
 * Guards a server interface's operations with access checks and returns empty or null results once
 * they pass. Most public methods follow one order: log the method name, check that a context with
 * a user name is set, and optionally check that the named user's type matches a required type.
 * They then pass the logged-in name and the named user to
 * UserAuthorizationHandler.checkIfLoggedInUserCanHijackUser, which can reject the call. Some
 * operations add role checks against the profile engine's use rights. setContext must run before
 * the guarded methods, because every check reads that shared context.
 */
package com.velnonex.ibis.server;

import com.velnonex.ibis.licensing.LicenseDateException;
import com.velnonex.ibis.server.authorization.UserAuthorizationHandler;
import com.velnonex.ibis.utils.IBISException;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.VelnonexWrongUserOrPasswordException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.StringUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Vector;

public class IBISSecInterfaceHandler extends IBISBaseInterfaceHandler implements I_IBISInterfaceHandler, Serializable {

	private static final IBISTracer Tracer = IBISTracer.getTracer(IBISSecInterfaceHandler.class);
	private static final String NOT_ALLOWED_ACCESS = "NotAllowedAccess";
	private static final String GET_USER = "getUser";
	/**
	 * Rebuilt in readObject rather than restored, because writeObject writes nothing for this
	 * class.
	 */
	private UserAuthorizationHandler userAuthorizationHandler = new UserAuthorizationHandler();

	/**
	 * Writes none of this class's fields, not even through defaultWriteObject, so the handler is
	 * never part of the stream.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
	}

	/**
	 * Reads nothing, to match writeObject, and gives the deserialized object a fresh handler so
	 * later checks do not hit a null field.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		userAuthorizationHandler = new UserAuthorizationHandler();
	}

	/**
	 * A null context and a context without a user name both count as not logged in, and both throw
	 * IBISException "Missing login".
	 */
	private void checkIfLoginIsValid() throws IBISException {
		if ((getContext() == null) || (getContext().getUserName() == null)) {
			throw new IBISException("Missing login");
		}
	}

	/**
	 * Reads myContext directly, so callers run checkIfLoginIsValid first. The check is skipped
	 * when the logged-in user is the internal portal name or the target name starts with
	 * "ISTargetURL@@@". Otherwise the target's type must equal the required type exactly. For
	 * example, a user of type "system" calling an "admin" function gets NotAllowedFunction, naming
	 * the logged-in user and the function.
	 */
	private void checkIfUserTypeIsValid(String userName, String userTypeValid, String function) throws VelnonexException {
		if (!myContext.getUserName().equals("velnonexISPortalUser@@@intern") && !userName.startsWith("ISTargetURL@@@")) {
			String userType = IBISUserEngine.getInstance().getUserWithCheck(userName).getUserType();

			if (!userType.equals(userTypeValid))
				throw new VelnonexException("NotAllowedFunction", getContext().getUserName(), function);
		}
	}

	/**
	 * The user name is logged before the context is stored, so a null context throws
	 * NullPointerException and leaves the old context in place.
	 */
	public void setContext(IBISContext context) {
		Tracer.log("setContext ---> userName = " + context.getUserName());
		myContext = context;
	}

	/**
	 * userName is not used. An unset password is rejected before the license lookup, and a
	 * successful login returns 0.
	 */
	public long loginUser(String userName, String password) throws VelnonexException {
		Tracer.log("loginUser");
		if (StringUtil.isNotSet(password)) {
			throw new VelnonexWrongUserOrPasswordException("WrongPassword");
		}
		try {
			// The license is only loaded to see whether it can be read. A LicenseDateException is
			// swallowed so login goes on, while any other exception becomes WrongLicense.
			ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade().getLicense();
		} catch (LicenseDateException e) {
		} catch (Exception ex) {
			throw new VelnonexException("WrongLicense", ex);
		}
		return 0;
	}

	/**
	 * Runs no password or license check and always returns 0.
	 */
	public long loginUserCli(String userName, String password) throws VelnonexException {
		Tracer.log("loginUserCli");
		return 0;
	}

	/**
	 * The authorization check runs before the log line, so a rejected call is never logged here.
	 * Neither path is read.
	 */
	public void rollbackLicenseFile(String userName, String oldFilePath, String newFilePath) throws VelnonexException {
		userAuthorizationHandler.checkIfLoggedInUserCanHijackUser(getContext().getUserName(), userName);

		Tracer.log("rollbackLicenseFile");
	}

	/**
	 * version is ignored. The unset-password check is repeated inside loginUser, so it happens
	 * twice.
	 */
	public long loginUserWithVersion(String userName, String password, String version) throws VelnonexException {
		Tracer.log("loginUserWithVersion");
		if (StringUtil.isNotSet(password)) {
			throw new VelnonexWrongUserOrPasswordException("WrongPassword");
		}
		return loginUser(userName, password);
	}

	/**
	 * Only logs. No login check guards it.
	 */
	public void logoutUser(String userName) throws IBISException {
		Tracer.log("logoutUser");
	}

	/**
	 * Login, user type and authorization are checked in that order. null is returned even when all
	 * of them pass.
	 */
	public IBISUserEntity getUser(String userName) throws VelnonexException {
		Tracer.log("getUser");
		checkIfLoginIsValid();
		checkIfUserTypeIsValid(userName, "admin", GET_USER);

		userAuthorizationHandler.checkIfLoggedInUserCanHijackUser(getContext().getUserName(), userName);

		return null;
	}

	public void setUser(IBISUserEntity newUser) throws VelnonexException {
		Tracer.log("setUser");
		checkIfLoginIsValid();
		checkIfUserTypeIsValid(newUser.getUserName(), "admin", "setUser");

		userAuthorizationHandler.checkIfLoggedInUserCanHijackUser(getContext().getUserName(), newUser.getUserName());
	}

	public void setNewPassword(String userName, String oldPassword, String newPassword, String newPasswordConfirm) throws VelnonexException {
		Tracer.log("setNewPassword");
		checkIfLoginIsValid();
		checkIfUserTypeIsValid(userName, "admin", "setNewPassword");

		userAuthorizationHandler.checkIfLoggedInUserCanHijackUser(getContext().getUserName(), userName);
	}

	/**
	 * The "admin" type is checked on executionUser, but the final gate is the logged-in name. Only
	 * "root", in any letter case ("ROOT" passes too), gets through. The authorization handler is
	 * not consulted.
	 */
	public void setNewPasswordForOtherUser(String executionUser, String userName, String newPassword) throws VelnonexException {
		Tracer.log("setNewPasswordForOtherUser");
		checkIfLoginIsValid();
		checkIfUserTypeIsValid(executionUser, "admin", "setNewPasswordForOtherUser");

		if (!"root".equalsIgnoreCase(getContext().getUserName())) {
			throw new VelnonexException(NOT_ALLOWED_ACCESS);
		}
	}

	/**
	 * Only a login is required, and the result is always null.
	 */
	public Boolean checkIfEmailExists(String email) throws IBISException {

		Tracer.log("checkIfEmailExists");
		checkIfLoginIsValid();
		return null;

	}

	/**
	 * Unlike most neighbours, this runs no user type check before the authorization check.
	 */
	public Vector getUserList(String userName) throws VelnonexException {
		Tracer.log("getUserList");
		checkIfLoginIsValid();

		userAuthorizationHandler.checkIfLoggedInUserCanHijackUser(getContext().getUserName(), userName);
		return new Vector();
	}

	public String[] getInputMessageTypes(String userName, String connectorName) throws VelnonexException {
		Tracer.log("getInputMessageTypes");
		checkIfLoginIsValid();
		checkIfUserTypeIsValid(userName, "admin", "getInputMessageTypes");

		userAuthorizationHandler.checkIfLoggedInUserCanHijackUser(getContext().getUserName(), userName);
		return new String[0];
	}

	public String[] getOutputMessageTypes(String userName, String connectorName) throws VelnonexException {
		Tracer.log("getOutputMessageTypes");
		checkIfLoginIsValid();
		checkIfUserTypeIsValid(userName, "admin", "getOutputMessageTypes");

		userAuthorizationHandler.checkIfLoggedInUserCanHijackUser(getContext().getUserName(), userName);
		return new String[0];
	}

	/**
	 * Needs only a login and authorization for userNameString. No user type is required.
	 */
	public byte[] processMessage(String userNameString, String workflowName, String connectorName, byte[] inputMessages, OutputStream streamOfOutputMessages, String contextVariables) throws VelnonexException {
		Tracer.log("processMessage");
		checkIfLoginIsValid();

		userAuthorizationHandler.checkIfLoggedInUserCanHijackUser(getContext().getUserName(), userNameString);
		return new byte[0];
	}

	public byte[] convertMessage(String userName, byte[] inputMessages, String contextVariables) throws VelnonexException {
		Tracer.log("convertMessage");
		checkIfLoginIsValid();
		// This is the only operation that requires the "system" user type instead of "admin".
		checkIfUserTypeIsValid(userName, "system", "convertMessage");

		userAuthorizationHandler.checkIfLoggedInUserCanHijackUser(getContext().getUserName(), userName);
		return new byte[0];
	}

	public void testConnection(String userName, String connectionName, String connectionPropertiesAsXML) throws VelnonexException {
		Tracer.log("testConnection");
		checkIfLoginIsValid();
		checkIfUserTypeIsValid(userName, "admin", "testConnection");

		userAuthorizationHandler.checkIfLoggedInUserCanHijackUser(getContext().getUserName(), userName);
	}

	@SuppressWarnings("rawtypes")
	public Vector testWorkflow(String userNameString, String connectorName, String developmentWorkflowAsXML, byte[] inputMessages, String contextVariables) throws VelnonexException {
		Tracer.log("testWorkflow");
		checkIfLoginIsValid();
		checkIfUserTypeIsValid(userNameString, "admin", "testWorkflow");

		userAuthorizationHandler.checkIfLoggedInUserCanHijackUser(getContext().getUserName(), userNameString);
		return new Vector();
	}

	public void uploadFile(String sender, String workflowName, String connectorName, String fileName, String fileType, byte[] inputFile) throws VelnonexException {
		Tracer.log("uploadFile ---> email = " + sender);
		// The context is read here before checkIfLoginIsValid, so a null context surfaces as
		// NullPointerException rather than "Missing login".
		Tracer.log("Login userName = " + getContext().getUserName());

		checkIfLoginIsValid();

		userAuthorizationHandler.checkIfLoggedInUserCanHijackUser(getContext().getUserName(), sender);
		/*
		 * Workflows und Module dürfen nur von root bzw. dem Admin-User hochgeladen werden.
		 */
		if (fileType.equals("workflow") || fileType.equals("module")) {
			// Workflow and module uploads are limited to the exact names "root" or the admin
			// user's email address, compared case-sensitively. Other file types get no further
			// check.
			if (!getContext().getUserName().equals("root") && !getContext().getUserName().equals(IBISUserEngine.getInstance().getAdminUserEmailAddress())) {
				throw new VelnonexException("NotAllowedUpload", getContext().getUserName(), fileName);
			}
		}
	}

	public byte[] downloadFile(String sender, String workflowName, String connectorName, String fileName, String fileType) throws VelnonexException {
		Tracer.log("downloadFile ---> user = " + sender);
		Tracer.log("Login userName = " + getContext().getUserName());

		checkIfLoginIsValid();

		userAuthorizationHandler.checkIfLoggedInUserCanHijackUser(getContext().getUserName(), sender);

		//Nur wenn der User das Recht auf Monitoring besitzt, darf der die Datei "trace.log" runterladen 
		if ("trace.log".equals(fileName)) {
			// The role comes from sender, not from the logged-in user, and it must carry the
			// "Monitoring" use right. Only the exact file name "trace.log" triggers this check.
			String role = IBISUserEngine.getInstance().getUserWithCheck(sender).getRole();
			if (!ServerComponentRegistry.getInstance().getProfileEngine().existsUseRight(role, "Monitoring")) {
				throw new VelnonexException(NOT_ALLOWED_ACCESS, sender);
			}
		}

		return new byte[0];
	}

	public void setIBISProperty(String user, String propertyName, String property) throws VelnonexException {
		Tracer.log("setIBISProperty");
		checkIfLoginIsValid();
		checkIfUserTypeIsValid(user, "admin", "setIBISProperty");

		userAuthorizationHandler.checkIfLoggedInUserCanHijackUser(getContext().getUserName(), user);
		// A role of exactly "System Administrator" skips the use-right lookup. Any other role
		// needs "Metadata Manager", or NotAllowedProperty is thrown with the user and the property
		// value.
		String role = IBISUserEngine.getInstance().getUserWithCheck(user).getRole();
		if (!role.equals("System Administrator")) {
			if (!ServerComponentRegistry.getInstance().getProfileEngine().existsUseRight(role, "Metadata Manager")) {
				throw new VelnonexException("NotAllowedProperty", user, property);
			}
		}
	}

	/**
	 * Runs the same three checks as setIBISProperty but no role check, and always returns null.
	 */
	public String getIBISProperty(String user, String propertyName) throws VelnonexException {
		Tracer.log("getIBISProperty");
		checkIfLoginIsValid();
		checkIfUserTypeIsValid(user, "admin", "getIBISProperty");

		userAuthorizationHandler.checkIfLoggedInUserCanHijackUser(getContext().getUserName(), user);

		return null;
	}

	public void createObject(String user, String type, String group, String objectAttributes) throws VelnonexException {
		Tracer.log("createObject");
		checkIfLoginIsValid();
		checkIfUserTypeIsValid(user, "admin", "createObject");

		userAuthorizationHandler.checkIfLoggedInUserCanHijackUser(getContext().getUserName(), user);
	}

	public void deleteObject(String user, String type, String group) throws VelnonexException {
		Tracer.log("deleteObject");
		checkIfLoginIsValid();
		checkIfUserTypeIsValid(user, "admin", "deleteObject");

		userAuthorizationHandler.checkIfLoggedInUserCanHijackUser(getContext().getUserName(), user);
	}

	public void modifyObject(String user, String type, String oldObjectName, String objectName, String objectAttributes) throws VelnonexException {
		Tracer.log("modifyObject");
		checkIfLoginIsValid();
		checkIfUserTypeIsValid(user, "admin", "modifyObject");

		userAuthorizationHandler.checkIfLoggedInUserCanHijackUser(getContext().getUserName(), user);
	}

	private static boolean isInternalUser(String userName) {
		return userName == null || userName.contains("@@@intern");
	}

	public String getObject(String user, String name, String type) throws VelnonexException {
		Tracer.log("getObject");

		// The "watchdog" user returns null before any login or authorization check. The equals
		// call means a null user throws NullPointerException here.
		if (user.equals("watchdog")) {
			Tracer.debug("getObject: user.equals(\"watchdog\"), return null");
			return null;
		}

		checkIfLoginIsValid();

		userAuthorizationHandler.checkIfLoggedInUserCanHijackUser(getContext().getUserName(), user);
		// In the ProcessUserserver mode, the user is the Portal-User and should 
		// be allowed to read multiple logfiles.
		// In application mode, only administrators are allowed to read logfiles.
		if (!ServerConfiguration.getProcessUserServerType().equals("ProcessUserBPC")) {
			checkIfUserTypeIsValid(user, "admin", "getObject");
		}
		// Log types and any type starting with "alltables" need either a system user or the
		// "Monitoring" use right.
		if (type.equals("systemLog") || type.equals("queueLog") || type.equals("auditLog") || type.startsWith("alltables") || type.equals("connectionLog") || type.equals("schedulerLog") || type.equals("keyManagerLog") || type.equals("businessLog")) {
			String userRole = IBISUserEngine.getInstance().getUserWithCheck(user).getRole();

			// Both conditions must hold. A system user whose name lacks "@@@intern" still needs
			// Monitoring, and so does an internal name whose user is not marked as a system user.
			boolean isSystemUser = IBISUserEngine.getInstance().getUserWithCheck(user).isSystemUser()
					&& isInternalUser(user);

			if (!isSystemUser && !ServerComponentRegistry.getInstance().getProfileEngine().existsUseRight(userRole, "Monitoring")) {
				throw new VelnonexException("NotAllowedAccess", user);
			}
		} else if (GET_USER.equals(type)) {//In getUser wird die Berechtigung auf User Manager geprüft
			String userRole = IBISUserEngine.getInstance().getUserWithCheck(user).getRole();
			if (!ServerComponentRegistry.getInstance().getProfileEngine().existsUseRight(userRole, "User Manager")) {
				throw new VelnonexException(NOT_ALLOWED_ACCESS, user);
			}
		}

		return null;
	}

	@SuppressWarnings("rawtypes")
	public Vector getObjectList(String user, String type, String group) throws VelnonexException {
		Tracer.log("getObjectList");

		checkIfLoginIsValid();
		checkIfUserTypeIsValid(user, "admin", "getObjectList");

		userAuthorizationHandler.checkIfLoggedInUserCanHijackUser(getContext().getUserName(), user);
		return new Vector();
	}
}
