/*
 * Checks that a login entry's user name, password and server URL are set. It also tests the
 * connection and an optional additional user group against the server, reporting each outcome as a
 * LoginEntryValidationError in which NoValidationError means success. validateConnection releases
 * any current client, requests a new one for the entry's connection data, and then reads static
 * flags on IBISClient. Exceptions are mapped to error types by matching fragments of their
 * message. Both server checks change static state in IBISClient and CurrentUser, and the patch
 * check also writes a workspace property.
 */
package com.velnonex.ibis.configuration.login;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.common.IBISClient;
import com.velnonex.ibis.configuration.login.errors.LoginEntryValidationError;
import com.velnonex.ibis.configuration.login.errors.NoValidationError;
import com.velnonex.ibis.configuration.login.errors.PasswordChangeError;
import com.velnonex.ibis.configuration.login.errors.ServerNotStartedError;
import com.velnonex.ibis.configuration.login.errors.ServerNotYetStartedError;
import com.velnonex.ibis.configuration.login.errors.UserNotFoundError;
import com.velnonex.ibis.configuration.login.errors.WrongLicenseError;
import com.velnonex.ibis.configuration.login.errors.WrongMajorVersion;
import com.velnonex.ibis.configuration.login.errors.WrongPasswordError;
import com.velnonex.ibis.configuration.login.errors.WrongPatchVersionError;
import com.velnonex.ibis.configuration.login.errors.WrongServerURLError;
import com.velnonex.ibis.configuration.login.errors.WrongUserGroupError;
import com.velnonex.ibis.configuration.utils.ConnectionData;
import com.velnonex.ibis.configuration.utils.WorkSpace;
import com.velnonex.ibis.utils.ExceptionInfoStruct;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.I_IBISClientInterface;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.property.type.StringProperty;

import java.util.List;

public class LoginEntryValidator {

    private static final IBISTracer TRACER = IBISTracer
            .getTracer(LoginEntryValidator.class);

    private final String userName;
    private final String password;
    private final String serverURL;
    private final ConnectionData connectionData;

    /**
     * Copies user name, password and URL out of the entry's ConnectionData and keeps that object
     * for the server checks.
     */
    public LoginEntryValidator(LoginEntry loginEntry) {
        this(loginEntry.getConnectionData().getUserName(),
                loginEntry.getConnectionData().getPassword(),
                loginEntry.getConnectionData().getServerURL(),
                loginEntry.getConnectionData());
    }

    public LoginEntryValidator(String userName, String password, String serverURL, ConnectionData connectionData) {
        this.userName = userName;
        this.password = password;
        this.serverURL = serverURL;
        this.connectionData = connectionData;
    }

    /**
     * These three checks only test StringUtil.isSet and do no format checking.
     */
    public boolean isValidUsername() {
        return StringUtil.isSet(userName);
    }

    public boolean isValidPassword() {
        return StringUtil.isSet(password);
    }

    public boolean isValidServerURL() {
        return StringUtil.isSet(serverURL);
    }

    /**
     * Null connection data or a group that trims to empty counts as success. For example, "  "
     * becomes "" and returns NoValidationError without contacting the server.
     */
    public LoginEntryValidationError isValidUserGroup() {
        if (connectionData == null) {
            return new NoValidationError();
        }
        String additionalUserGroup = connectionData.getUserGroup().trim();
        if (StringUtil.isNotSet(additionalUserGroup)) {
            return new NoValidationError();
        }
        return validateAdditionalUserGroup(connectionData, userName, additionalUserGroup);
    }

    public LoginEntryValidationError validateConnection() {
        if (connectionData == null) {
            return new NoValidationError();
        }
        try {
            // The existing client is released before a client is requested for this connection
            // data. The checks below then read IBISClient flags in a fixed order: patch version,
            // forced password change, license. The first that applies decides the result.
            IBISClient.release();
            I_IBISClientInterface client = IBISClient.getInstance(connectionData, null, true, false);
            if (IBISClient.isWrongClientPatchVersion()) {
                return createWrongPatchVersionError(connectionData, serverURL);
            }
            if (IBISClient.isForceInitialPasswordChange() || IBISClient.isForceTimeoutPasswordChange()) {
                return createPasswordChangeError(client, connectionData.getUserName());
            }
            if (IBISClient.isWrongLicense()) {
                return createWrongLicenseError();
            }
            // successful login
            return new NoValidationError();
        } catch (Exception e) {
            // The client is released again before the exception is translated into an error.
            IBISClient.release();
            return createError(e);
        }
    }

    /**
     * Patterns are tried in order and the first match wins, so a message containing both
     * "connection refused" and "WrongPassword" yields ServerNotStartedError. A null message is
     * treated as "". Anything unrecognised becomes WrongServerURLError.
     */
    private LoginEntryValidationError createError(Exception e) {
        String exceptionMessage = e.getMessage() == null ? "" : e.getMessage();
        if (TRACER.isDebugEnabled()) {
            TRACER.debug("login to server problem: e.getMessage()=" + exceptionMessage + "...", e);
        }

        if (isServerNotStarted(exceptionMessage)) {
            return new ServerNotStartedError(e);
        }
        if (isWrongMajorVersion(exceptionMessage)) {
            return new WrongMajorVersion();
        }
        if (isWrongPassword(exceptionMessage)) {
            return new WrongPasswordError();
        }
        if (isServerNotYetStarted(exceptionMessage)) {
            return new ServerNotYetStartedError(e);
        }
        if (isUserNotFound(exceptionMessage)) {
            return new UserNotFoundError();
        }
        return new WrongServerURLError(e);
    }

    private boolean isServerNotStarted(String exceptionMessage) {
        // Only the "connection refused" fragment is matched case-insensitively. The other two are
        // exact substrings.
        return exceptionMessage.contains("Verbindungsaufbau") ||
                exceptionMessage.toLowerCase().contains("connection refused") ||
                exceptionMessage.contains("Receive timed out");
    }

    private boolean isWrongMajorVersion(String exceptionMessage) {
        return exceptionMessage.contains("@@@Method 'loginUserWithVersion' is not supported.@End");
    }

    private boolean isWrongPassword(String exceptionMessage) {
        return exceptionMessage.contains("WrongPassword");
    }

    private boolean isServerNotYetStarted(String exceptionMessage) {
        return exceptionMessage.contains("IBISEJBClient not bound");
    }

    private boolean isUserNotFound(String exceptionMessage) {
        return exceptionMessage.contains("UserIsNotRegistered");
    }

    private LoginEntryValidationError createWrongLicenseError() {
        return new WrongLicenseError();
    }

    private LoginEntryValidationError createPasswordChangeError(I_IBISClientInterface client, String username) {
        return new PasswordChangeError(client, username);
    }

    private LoginEntryValidationError createWrongPatchVersionError(ConnectionData connectionData, String serverURL) {
        List<ExceptionInfoStruct> infoVector =
                VelnonexException.parseExceptionMessage(IBISClient.getWrongClientPatchVersionException().getMessage());
        if (infoVector.isEmpty()) {
            return new WrongPatchVersionError(IBISClient.getWrongClientPatchVersionException());
        }

        ExceptionInfoStruct info = infoVector.get(0);
        if (info.vars == null || info.vars.length != 2) {
            return new NoValidationError();
        }

        String serverVersion = info.vars[0];
        String toolsetVersion = info.vars[1];

        // the patch warning is shown only once per user, server and version combination
        String patchVersionCheckedKey = connectionData.getUserName() + "@@@" + serverURL + "@@@" + serverVersion
                + "@@@" + toolsetVersion;
        String patchVersionCheckedValue = WorkSpace.getSystemUserProperty(patchVersionCheckedKey);
        if (StringUtil.isSet(patchVersionCheckedValue)) {
            return new NoValidationError();
        }

        // The marker is written before the error is returned, so the warning counts as shown even
        // if the caller never displays it.
        WorkSpace.setSystemUserProperty(new StringProperty(patchVersionCheckedKey, "PatchWarningShown"));
        return new WrongPatchVersionError(IBISClient.getWrongClientPatchVersionException());
    }

    private LoginEntryValidationError validateAdditionalUserGroup(ConnectionData connectionData,
                                                                  String currentUser,
                                                                  String additionalUserGroup) {
        // CurrentUser receives the connection data before IBISClient.getInstance() is called
        // without arguments.
        CurrentUser.setConnectionData(connectionData);
        try {
            I_IBISClientInterface client = IBISClient.getInstance();
            IBISUserEntity userEntity = client.getUser(currentUser);
            List<String> groups = userEntity.getAdditionalUserGroups();
            String userGroup = userEntity.getUserGroup();
            // A case-sensitive match on the primary group succeeds and clears the
            // additional-groups value on the fetched entity. Otherwise the additional groups are
            // matched ignoring case, and CurrentUser gets the server's spelling. Example: input
            // "dev" with additional group "Dev" stores "Dev". Any exception or no match gives
            // WrongUserGroupError.
            if (userGroup.equals(additionalUserGroup)) {
                userEntity.setAdditionalUserGroupsValue("");
                return new NoValidationError();
            }
            for (String group : groups) {
                if (group.equalsIgnoreCase(additionalUserGroup)) {
                    CurrentUser.setLoginAdditionalUserGroup(group);
                    CurrentUser.setConnectionData(connectionData);
                    return new NoValidationError();
                }
            }
        } catch (Exception e) {
            TRACER.debug("login to server problem", e);
        }
        return new WrongUserGroupError();
    }

}
