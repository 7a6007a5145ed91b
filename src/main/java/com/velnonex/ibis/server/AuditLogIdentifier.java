/*
 * Holds the string identifiers for audit log events as public static final constants, grouped by
 * area: login, modules, workflows, configuration, plugins, tasks, users, schedulers, portals,
 * processes, metadata, repository, tags, key manager, aliases, global variables, EDI rules,
 * libraries and license. Each value starts with "AuditLog" followed by a CamelCase event name, and
 * the class has no state or behaviour beyond these constants.
 */
package com.velnonex.ibis.server;

/**
 * Being compile-time constant Strings, these values are inlined into every class that reads them,
 * so a changed value only reaches callers after they are recompiled.
 */
public class AuditLogIdentifier {
	/**
	 * Session events; each value is the constant's name in CamelCase after the prefix, e.g.
	 * LOGIN_USER becomes "AuditLogLoginUser".
	 */
	public static final String LOGIN_USER = "AuditLogLoginUser";
	public static final String LOGOUT_USER = "AuditLogLogoutUser";
	/**
	 * DELETE_MODULE and DELETE_MODULE_VERSION are distinct values, so matching on one does not
	 * catch the other.
	 */
	public static final String CREATE_MODULE = "AuditLogCreateModule";
	public static final String DELETE_MODULE = "AuditLogDeleteModule";
	public static final String DELETE_MODULE_VERSION = "AuditLogDeleteModuleVersion";
	public static final String RENAME_MODULE = "AuditLogRenameModule";
	public static final String MOVE_MODULE = "AuditLogMoveModule";
	public static final String MODIFY_MODULE = "AuditLogModifyModule";
	public static final String UNLOCK_MODULE = "AuditLogUnlockModule";
	/**
	 * Workflow events mirror the seven module events above one for one, with Workflow in place of
	 * Module.
	 */
	public static final String CREATE_WORKFLOW = "AuditLogCreateWorkflow";
	public static final String DELETE_WORKFLOW = "AuditLogDeleteWorkflow";
	public static final String DELETE_WORKFLOW_VERSION = "AuditLogDeleteWorkflowVersion";
	public static final String RENAME_WORKFLOW = "AuditLogRenameWorkflow";
    public static final String MOVE_WORKFLOW = "AuditLogMoveWorkflow";
	public static final String MODIFY_WORKFLOW = "AuditLogModifyWorkflow";
	public static final String UNLOCK_WORKFLOW = "AuditLogUnlockWorkflow";
	/**
	 * A single identifier covers configuration changes; there is no separate create or delete
	 * value for it.
	 */
	public static final String MODIFY_CONFIGURATION = "AuditLogModifyConfiguration";
    public static final String CREATE_PLUGIN = "AuditLogCreatePlugin";
    public static final String MODIFY_PLUGIN = "AuditLogModifyPlugin";
    public static final String DELETE_PLUGIN = "AuditLogDeletePlugin";
    /**
     * WRONG_PASSWORD_USER_LOCKED and WRONG_PASSWORD are separate values, so code that handles both
     * must compare against each one.
     */
    public static final String DELEGATE_TASK = "AuditLogDelegateTask";
    public static final String DELETE_TASK = "AuditLogDeleteTask";
    public static final String LOCK_INACTIVE_USER = "AuditLogLockInactiveUser";
	public static final String WRONG_PASSWORD_USER_LOCKED = "AuditLogWrongPasswordUserLocked";
	public static final String WRONG_PASSWORD = "AuditLogWrongPassword";
    public static final String MODIFY_PASSWORD = "AuditLogModifyPassword";
    /**
     * Scheduler and portal events come in on/off pairs: deactivate and activate, deploy and
     * undeploy.
     */
    public static final String DEACTIVATE_SCHEDULER = "AuditLogDeactivateScheduler";
    public static final String ACTIVATE_SCHEDULER = "AuditLogActivateScheduler";
    public static final String DEPLOY_PORTAL = "AuditLogDeployPortal";
    public static final String UNDEPLOY_PORTAL = "AuditLogUndeployPortal";
	public static final String DELETE_PROCESS = "AuditLogDeleteProcess";
    public static final String STOP_PROCESS = "AuditLogStopProcess";
    /**
     * Metadata events split deploy versus import and registry versus allocations, giving four
     * values.
     */
    public static final String METADATA_DEPLOY_REGISTRY = "AuditLogMetadataDeployRegistry";
    public static final String METADATA_IMPORT_REGISTRY = "AuditLogMetadataImportRegistry";
    public static final String METADATA_DEPLOY_ALLOCATIONS = "AuditLogMetadataDeployAllocations";
    public static final String METADATA_IMPORT_ALLOCATIONS = "AuditLogMetadataImportAllocations";
    /**
     * The UUID change has its own value, apart from REPOSITORY_OBJECT_MODIFY, so a filter on
     * object modifications needs both.
     */
    public static final String REPOSITORY_OBJECT_MODIFY_UUID = "AuditLogRepositoryObjectModifyUUID";
    public static final String REPOSITORY_DIR_RENAME = "AuditLogRepositoryDirRename";
    public static final String REPOSITORY_OBJECT_RENAME = "AuditLogRepositoryObjectRename";
    public static final String REPOSITORY_DIR_CREATE = "AuditLogRepositoryDirCreate";
    public static final String REPOSITORY_DIR_DELETE = "AuditLogRepositoryDirDelete";
    public static final String REPOSITORY_OBJECT_CREATE = "AuditLogRepositoryObjectCreate";
    public static final String REPOSITORY_OBJECT_MODIFY = "AuditLogRepositoryObjectModify";
    public static final String REPOSITORY_OBJECT_DELETE = "AuditLogRepositoryObjectDelete";
    public static final String REPOSITORY_OBJECT_DELETE_VERSION = "AuditLogRepositoryObjectDeleteVersion";
    public static final String REPOSITORY_OBJECT_RESTORE_VERSION = "AuditLogRepositoryObjectRestoreVersion";
    public static final String REPOSITORY_TAG_CREATE = "AuditLogRepositoryTagCreate";
    public static final String REPOSITORY_TAG_DELETE = "AuditLogRepositoryTagDelete";
    public static final String REPOSITORY_TAG_RENAME = "AuditLogRepositoryTagRename";
	/**
	 * Tag assignment events for workflows and modules, distinct from the REPOSITORY_TAG_* values
	 * above.
	 */
	public static final String SET_ACTIVE_TAG= "AuditLogSetActiveTag";
	public static final String DELETE_ACTIVE_TAG = "AuditLogDeleteActiveTag";
	public static final String TAG_WORKFLOW= "AuditLogTagWorkflow";
	public static final String TAG_MODULE= "AuditLogTagModule";
	public static final String DELETE_TAG_WORKFLOW = "AuditLogDeleteTagWorkflow";
	public static final String DELETE_TAG_MODULE = "AuditLogDeleteTagModule";
	public static final String RENAME_TAG_WORKFLOW = "AuditLogRenameTagWorkflow";
	public static final String RENAME_TAG_MODULE = "AuditLogRenameTagModule";
    /**
     * Users and user groups each have create, delete and modify; removing inactive users has its
     * own value.
     */
    public static final String CREATE_USER = "AuditLogCreateUser";
    public static final String DELETE_USER = "AuditLogDeleteUser";
    public static final String MODIFY_USER = "AuditLogModifyUser";
    public static final String CREATE_USER_GROUP = "AuditLogCreateUserGroup";
    public static final String DELETE_USER_GROUP = "AuditLogDeleteUserGroup";
    public static final String MODIFY_USER_GROUP = "AuditLogModifyUserGroup";
    public static final String DELETE_INACTIVE_USER = "AuditLogDeleteInactiveUser";
	/**
	 * Key manager events; KEYMANAGER_CHANGE_KEY has a double space before the equals sign, which
	 * does not affect its value.
	 */
	public static final String KEYMANAGER_ADD_UPDATE_KEYS_TASK = "AuditLogKeyManagerAddUpdateKeysTask";
	public static final String KEYMANAGER_CHANGE_KEY  = "AuditLogKeyManagerChangeKey";
	public static final String KEYMANAGER_DELETE_UPDATE_KEYS_TASK = "AuditLogKeyManagerDeleteUpdateKeysTask";
	public static final String KEYMANAGER_RUN_UPDATE_KEYS_TASK = "AuditLogKeyManagerRunUpdateKeysTask";
	public static final String CREATE_ALIAS = "AuditLogCreateAlias";
	public static final String MODIFY_ALIAS = "AuditLogModifyAlias";
	public static final String DELETE_ALIAS = "AuditLogDeleteAlias";
	/**
	 * The values use the verbs Create, Modify and Delete, so ALIAS_UPDATE_FAILURE is stored as
	 * "AuditLogModifyAliasFailure" and ALIAS_DELETION_FAILURE as "AuditLogDeleteAliasFailure";
	 * search logs by value, not by constant name.
	 */
	public static final String ALIAS_CREATE_FAILURE = "AuditLogCreateAliasFailure";
	public static final String ALIAS_UPDATE_FAILURE = "AuditLogModifyAliasFailure";
	public static final String ALIAS_DELETION_FAILURE = "AuditLogDeleteAliasFailure";
    public static final String CREATE_GLOBAL_VARIABLE = "AuditLogCreateGlobalVariable";
    public static final String MODIFY_GLOBAL_VARIABLE = "AuditLogModifyGlobalVariable";
    public static final String DELETE_GLOBAL_VARIABLE = "AuditLogDeleteGlobalVariable";
    public static final String ADD_EDI_RULES = "AuditLogAddEDIRules";
    public static final String DELETE_EDI_RULES = "AuditLogDeleteEDIRules";
    public static final String UPDATE_EDI_RULES = "AuditLogUpdateEDIRules";
    /**
     * Its value ends in the plural "EDIRules", like the three EDI values above.
     */
    public static final String RENAME_EDI_RULE = "AuditLogRenameEDIRules";
	/**
	 * Library values put the kind before Library, e.g. CREATE_LIBRARY_PLUGIN is
	 * "AuditLogCreatePluginLibrary".
	 */
	public static final String CREATE_LIBRARY_PLUGIN = "AuditLogCreatePluginLibrary";
	public static final String EDIT_LIBRARY_PLUGIN = "AuditLogEditPluginLibrary";
	public static final String CREATE_LIBRARY_DRIVER = "AuditLogCreateDriverLibrary";
	public static final String EDIT_LIBRARY_DRIVER = "AuditLogEditDriverLibrary";
	public static final String DELETE_LIBRARY_PLUGIN = "AuditLogDeletePluginLibrary";
	public static final String DELETE_LIBRARY_DRIVER = "AuditLogDeleteDriverLibrary";
	public static final String EDIT_LICENSE = "AuditLogEditLicense";
	
	/**
	 * Private, so no instance can be created from outside; all members are static and are read
	 * through the class name.
	 */
	private AuditLogIdentifier()
    {
		// private empty constructor for a static utility class
    }
}
