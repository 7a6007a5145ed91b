/*
 * Audit-log operation names for the begin and end of restoring or deleting user data, each formed
 * by prepending a shared prefix, plus one fixed script user name.
 */
package com.velnonex.ibis.server.backup;

public class AuditLogConstants {
    public static final String AUDIT_LOG_OPERATION_PREFIX = "AuditLog";
    public static final String AUDIT_LOG_END_DELETE_USER_DATA = AUDIT_LOG_OPERATION_PREFIX + "EndDeleteUserData";
    public static final String AUDIT_LOG_END_RESTORE_USER_DATA = AUDIT_LOG_OPERATION_PREFIX + "EndRestoreUserData";
    public static final String AUDIT_LOG_BEGIN_RESTORE_USER_DATA = AUDIT_LOG_OPERATION_PREFIX + "BeginRestoreUserData";
    public static final String AUDIT_LOG_BEGIN_DELETE_USER_DATA = AUDIT_LOG_OPERATION_PREFIX + "BeginDeleteUserData";
    /**
     * The only constant here that does not start with the prefix.
     */
    public static final String AUDIT_LOG_SCRIPT_USER_NAME = "adminScriptUser@@@intern";

    /**
     * Private so the class is used only for its constants.
     */
    private AuditLogConstants() {
    }
}
