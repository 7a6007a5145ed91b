/*
 * Defines the settings for each named cache the server uses as static constants: value type,
 * cluster mode (local, replicated or distributed, sync or async), whether entries persist to the
 * database, and optional transaction, preload, eventing and in-memory limits. Each constant starts
 * from create, which fills a builder with those four settings and an owner count of 0, and most
 * are then passed through putInAllConfigsMap, which records the built configuration in ALL_CONFIGS
 * under its cache name. The map fills in declaration order while the class initializes. Three
 * version and task configurations stay null until setTaskDataConfiguration or
 * setCacheInMemoryVersionLimit builds and registers them.
 */
package com.velnonex.ibis.server.datafacade.cache;

import com.velnonex.ibis.server.cache.configuration.CacheConfiguration;
import com.velnonex.ibis.server.cache.configuration.CacheConfigurationBuilder;
import com.velnonex.ibis.server.cache.configuration.CacheInMemoryLimitForEviction;
import com.velnonex.ibis.server.cache.configuration.CacheMode;
import com.velnonex.ibis.server.cache.configuration.PersistenceMode;
import com.velnonex.ibis.server.cache.configuration.TransactionMode;
import com.velnonex.ibis.server.connectionController.ConnectionData;
import com.velnonex.ibis.server.data.ClientSubscriptionInfo;
import com.velnonex.ibis.server.data.EventDataList;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.MonitoringQuery;
import com.velnonex.ibis.server.data.PasswordManagerData;
import com.velnonex.ibis.server.data.PluginData;
import com.velnonex.ibis.server.data.ProcessingData;
import com.velnonex.ibis.server.data.Profile;
import com.velnonex.ibis.server.data.VersionData;
import com.velnonex.ibis.server.data.VersionHistory;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.data.WorkflowGroupData;
import com.velnonex.ibis.server.datafacade.binarystore.Binary;
import com.velnonex.ibis.server.log.QueueLogRequestData;
import com.velnonex.ibis.server.retry.RetryTaskCache;
import com.velnonex.ibis.server.task.ETag;
import com.velnonex.ibis.server.task.Task;
import com.velnonex.ibis.server.timeout.TimeoutTask;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISUserEntity;
import com.velnonex.ibis.utils.IBISUserPasswordEntity;
import com.velnonex.ibis.utils.IBISUserTags;
import com.velnonex.ibis.utils.StringStringMap;
import com.velnonex.ibis.utils.keymanager.UpdateTaskData;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringListProperty;
import com.velnonex.ibis.utils.workflow.variable.GlobalVariableDefinition;

import java.util.HashMap;
import java.util.Map;

import static com.velnonex.ibis.server.cache.configuration.CacheMode.DIST_ASYNC;
import static com.velnonex.ibis.server.cache.configuration.CacheMode.DIST_SYNC;
import static com.velnonex.ibis.server.cache.configuration.CacheMode.LOCAL;
import static com.velnonex.ibis.server.cache.configuration.CacheMode.REPL_SYNC;
import static com.velnonex.ibis.server.cache.configuration.PersistenceMode.DB;
import static com.velnonex.ibis.server.cache.configuration.PersistenceMode.NONE;

/**
 * Declared abstract and given only static members, so the class itself is never instantiated and
 * everything is reached through its fields.
 */
public abstract class CacheConfigurations {

    /**
     * Registry of configurations keyed by cache name from getName, not by field name, so
     * EXECUTION_QUEUE is stored under "EXEC_QUEUE". It must stay declared above every field that
     * calls putInAllConfigsMap: static initializers run top to bottom, and an earlier call would
     * find this field still null and fail class initialization. Registering two configurations
     * with the same name keeps only the later one.
     */
    public static final Map<String, CacheConfiguration<?>> ALL_CONFIGS = new HashMap<>();

    // ServerConfiguration
    public static final CacheConfiguration<IBISProperty> SERVER_CONFIGURATION =
            create("SERVER_CONFIGURATION", IBISProperty.class, REPL_SYNC, DB)
            .enablePreload().enableEventing().build();

    /**
     * Built without putInAllConfigsMap, like SERVER_CONFIGURATION above, so this configuration is
     * absent from ALL_CONFIGS and reachable only through this field.
     */
    public static final CacheConfiguration<String> NODE_ALIAS = create("NODE_ALIAS", String.class, REPL_SYNC, DB).build();

    /**
     * Same settings as NODE_ALIAS and likewise left out of ALL_CONFIGS.
     */
    public static final CacheConfiguration<String> NODE_READY = create("NODE_READY", String.class, REPL_SYNC, DB).build();

    /**
     * Same replicated, database-backed settings as the node caches above, but this one is
     * registered, making it the first entry placed in ALL_CONFIGS.
     */
    public static final CacheConfiguration<String> SECRETKEY_DATA = putInAllConfigsMap(
            create("SECRETKEY_DATA", String.class, REPL_SYNC, DB).build()
    );

    // Execution
    public static final CacheConfiguration<ProcessingData> EXECUTION_QUEUE =
            putInAllConfigsMap(create("EXEC_QUEUE", ProcessingData.class, DIST_SYNC, DB)
                    .transactionMode(TransactionMode.PESSIMISTIC)
                    .build());

    /**
     * Distributed with pessimistic transactions and persistence mode NONE, so unlike EXEC_QUEUE
     * nothing here is written to the database.
     */
    public static final CacheConfiguration<String> MUX_COORDINATOR =
            putInAllConfigsMap(
                    create("MUX_COORDINATOR", String.class, DIST_SYNC, NONE)
                        .transactionMode(TransactionMode.PESSIMISTIC)
                        .build());

    /**
     * Registered under the shortened name "EXEC_MUX_FIFO_WF_INPUT"; lookups in ALL_CONFIGS must
     * use that string.
     */
    public static final CacheConfiguration<String> EXECUTION_MUX_FIFO_WORKFLOW_INPUT
            = putInAllConfigsMap(
            create("EXEC_MUX_FIFO_WF_INPUT", String.class, REPL_SYNC, DB)
                                    .build());

    /**
     * Registered as "EXEC_MUX_FIFO_VAL_MATCH"; replicated and database-backed, with no transaction
     * mode set, so the builder's default applies.
     */
    public static final CacheConfiguration<StringListProperty> EXECUTION_MUX_FIFO_VALUE_MATCHING
            = putInAllConfigsMap(
            create("EXEC_MUX_FIFO_VAL_MATCH", StringListProperty.class, REPL_SYNC, DB)
                    .build());

    /**
     * Distributed and database-backed without a transaction mode of its own.
     */
    public static final CacheConfiguration<String> INVALID_BACKUP_STORES
            = putInAllConfigsMap(
            create("INVALID_BACKUP_STORES", String.class, DIST_SYNC, DB)
                                        .build());

    /**
     * Registered under "EXEC_WS_CORRELATIONS", a name that differs from the field name.
     */
    public static final CacheConfiguration<IBISProperty> EXECUTION_CORRELATIONS =
            putInAllConfigsMap(
                    create("EXEC_WS_CORRELATIONS", IBISProperty.class, DIST_SYNC, DB)
                            .build());

    /**
     * Stored under "EXEC_AS2"; distributed, database-backed, default transaction mode.
     */
    public static final CacheConfiguration<String> EXECUTION_AS2 =
            putInAllConfigsMap(
                    create("EXEC_AS2", String.class, DIST_SYNC, DB)
                            .build());

    /**
     * Pessimistic transactions on a distributed, database-backed cache, the same combination used
     * for EXEC_QUEUE.
     */
    public static final CacheConfiguration<TimeoutTask> EXECUTION_TIMEOUT =
            putInAllConfigsMap(
                    create("EXEC_TIMEOUT", TimeoutTask.class, DIST_SYNC, DB)
                                .transactionMode(TransactionMode.PESSIMISTIC)
                                .build());
    /**
     * Besides pessimistic transactions, maxEntriesInMemory(1) passes an in-memory cap of 1 to the
     * builder while entries still persist to the database; MULTIPART_BLOB_DATA and TASKS_FORM_DATA
     * use the same cap.
     */
    public static final CacheConfiguration<RetryTaskCache> EXECUTION_RETRY =
            putInAllConfigsMap(
                    create("EXEC_RETRY", RetryTaskCache.class, DIST_SYNC, DB)
                            .transactionMode(TransactionMode.PESSIMISTIC)
                            .maxEntriesInMemory(1)
                            .build());

    /**
     * Long values, distributed, pessimistic and not persisted; SYNC_FILE_COUNTER below uses
     * exactly the same settings under another name.
     */
    public static final CacheConfiguration<Long> EXECUTION_CRON =
            putInAllConfigsMap(
                    create("EXEC_CRON", Long.class, DIST_SYNC, NONE)
                    .transactionMode(TransactionMode.PESSIMISTIC)
                    .build());

    /**
     * Identical settings to EXEC_CRON; the separate name gives it its own entry in ALL_CONFIGS.
     */
    public static final CacheConfiguration<Long> SYNC_FILE_COUNTER =
            putInAllConfigsMap(
                    create("SYNC_FILE_COUNTER", Long.class, DIST_SYNC, NONE)
                    .transactionMode(TransactionMode.PESSIMISTIC)
                    .build());

    /**
     * Distributed, pessimistic and not persisted, the same pattern as REPOSITORY_DEPLOYMENT below.
     */
    public static final CacheConfiguration<String> PORTLET_DEPLOYMENT =
            putInAllConfigsMap(
                    create("PORTLET_DEPLOYMENT", String.class, DIST_SYNC, NONE)
                    .transactionMode(TransactionMode.PESSIMISTIC)
                    .build());


    /**
     * Same settings as PORTLET_DEPLOYMENT, registered under its own name.
     */
    public static final CacheConfiguration<String> REPOSITORY_DEPLOYMENT =
            putInAllConfigsMap(
                    create("REPOSITORY_DEPLOYMENT", String.class, DIST_SYNC, NONE)
                    .transactionMode(TransactionMode.PESSIMISTIC)
                    .build());


    /**
     * Queue log requests are held in a distributed, pessimistic cache with persistence mode NONE.
     */
    public static final CacheConfiguration<QueueLogRequestData> QUEUE_LOG = putInAllConfigsMap(
            create("QUEUE_LOG", QueueLogRequestData.class, DIST_SYNC, NONE)
            .transactionMode(TransactionMode.PESSIMISTIC)
            .build()
    );

    /**
     * The only configuration here in LOCAL mode; combined with persistence NONE and pessimistic
     * transactions.
     */
    public static final CacheConfiguration<EventDataList> EVENT_LIST_LOCAL = putInAllConfigsMap(
            create("EVENT_LIST_LOCAL", EventDataList.class, LOCAL, NONE)
            .transactionMode(TransactionMode.PESSIMISTIC)
            .build()
    );

    /**
     * Replicated without persistence and with no transaction mode set.
     */
    public static final CacheConfiguration<ClientSubscriptionInfo> SUBSCRIBED_CLIENTS = putInAllConfigsMap(
            create("SUBSCRIBED_CLIENTS", ClientSubscriptionInfo.class, REPL_SYNC, NONE)
            .build()
    );

    /**
     * Registered as "CLIENT_WATCH_MODE_INFOS", with an underscore the field name lacks.
     */
    public static final CacheConfiguration<StringListProperty> CLIENT_WATCHMODE_INFOS = putInAllConfigsMap(
            create("CLIENT_WATCH_MODE_INFOS", StringListProperty.class, REPL_SYNC, NONE)
            .build()
    );

    /**
     * Distributed, not persisted, default transaction mode.
     */
    public static final CacheConfiguration<MonitoringQuery> MONITORING_QUERIES = putInAllConfigsMap(
            create("MONITORING_QUERIES", MonitoringQuery.class, DIST_SYNC, NONE).build()
        );

    // Cruds
    public static final CacheConfiguration<ConnectionData> CONNECTION_DATA = putInAllConfigsMap(
            create("CONNECTION_DATA", ConnectionData.class, REPL_SYNC, NONE).build()
    );

    /**
     * Distributed and database-backed with pessimistic transactions, unlike the replicated
     * SERVER_CONFIGURATION that holds the same value type.
     */
    public static final CacheConfiguration<IBISProperty> RUNTIME_PROPERTIES =
            putInAllConfigsMap(create("RUNTIME_PROPERTIES", IBISProperty.class, DIST_SYNC, DB)
                    .transactionMode(TransactionMode.PESSIMISTIC)
                    .build());

    /**
     * Preload is enabled on a replicated, database-backed cache; no transaction mode is set.
     */
    public static final CacheConfiguration<PluginData> PLUGIN_DATA = putInAllConfigsMap(
             create("PLUGIN_DATA", PluginData.class, REPL_SYNC, DB).enablePreload().build()
     );

    /**
     * Combines pessimistic transactions with preload on a replicated, database-backed cache.
     */
    public static final CacheConfiguration<String> CONFIGURATION_XML_STRINGS = putInAllConfigsMap(
            create("CONFIG_XML_STRINGS", String.class, REPL_SYNC, DB)
                    .transactionMode(TransactionMode.PESSIMISTIC)
                    .enablePreload()
                    .build()
    );

    /**
     * Shares value type and settings with PROCESS_PROFILES; the distinct names keep two separate
     * entries in ALL_CONFIGS.
     */
    public static final CacheConfiguration<Profile> USER_PROFILES = putInAllConfigsMap(
            create("USER_PROFILES", Profile.class, REPL_SYNC, DB).enablePreload().build()
    );
    /**
     * Same settings as USER_PROFILES under the name "PROCESS_PROFILES".
     */
    public static final CacheConfiguration<Profile> PROCESS_PROFILES = putInAllConfigsMap(
            create("PROCESS_PROFILES", Profile.class, REPL_SYNC, DB).enablePreload().build()
    );

    // Multipart upload
    public static final CacheConfiguration<Binary> MULTIPART_BLOB = putInAllConfigsMap(
            create("MULTIPART_BLOB", Binary.class, DIST_SYNC, NONE).build()
    );
    /**
     * Byte arrays kept distributed and not persisted, with the in-memory cap of 1 passed to the
     * builder.
     */
    public static final CacheConfiguration<byte[]> MULTIPART_BLOB_DATA = putInAllConfigsMap(
            create("MULTIPART_BLOB_DATA", byte[].class, DIST_SYNC, NONE).maxEntriesInMemory(1).build()
    );

    // User Authentication
    public static final CacheConfiguration<IBISUserEntity> USER =
            putInAllConfigsMap(create("USER", IBISUserEntity.class, REPL_SYNC, DB)
                            .enablePreload()
                            .build()
            );
    /**
     * Uses the same value type and settings as USER but is registered as "USER_GROUP".
     */
    public static final CacheConfiguration<IBISUserEntity> USERGROUP =
            putInAllConfigsMap(create("USER_GROUP", IBISUserEntity.class, REPL_SYNC, DB)
                            .enablePreload()
                            .build()
            );
    /**
     * Replicated, database-backed and preloaded, like USER and USER_GROUP.
     */
    public static final CacheConfiguration<IBISUserTags> USER_TAGS =
            putInAllConfigsMap(create("USER_TAGS", IBISUserTags.class, REPL_SYNC, DB)
                            .enablePreload()
                            .build()
            );

    /**
     * The only configuration here using DIST_ASYNC mode; persisted to the database.
     */
    public static final CacheConfiguration<IBISPropertyHandler> USER_METADATA =
                    putInAllConfigsMap(create("USER_META_DATA", IBISPropertyHandler.class, DIST_ASYNC, DB).build());

    /**
     * Sets the most options of any configuration: pessimistic transactions, preload, eventing, and
     * eventingSynchronous(true), called after enableEventing in the chain.
     */
    public static final CacheConfiguration<String> USER_ACTIVE_TAG
            = putInAllConfigsMap(create("USER_ACTIVE_TAG", String.class, REPL_SYNC, DB)
                            .transactionMode(TransactionMode.PESSIMISTIC)
                            .enablePreload()
                            .enableEventing()
                            .eventingSynchronous(true)
                            .build()
            );

    // Workflow
    public static final CacheConfiguration<WorkflowData> WORKFLOW_DATA =
            putInAllConfigsMap(create("WORKFLOW_DATA", WorkflowData.class, REPL_SYNC, DB)
            .enableEventing()
            .eventingSynchronous(true)
            .build());

    /**
     * Eventing is enabled without eventingSynchronous(true), unlike WORKFLOW_DATA and MODULE_DATA,
     * so the builder's default eventing mode applies.
     */
    public static final CacheConfiguration<WorkflowGroupData> WORKFLOW_GROUP_DATA =
            putInAllConfigsMap(create("WORKFLOW_GROUP_DATA", WorkflowGroupData.class, REPL_SYNC, DB)
                    .enableEventing()
                    .build());

    /**
     * Left non-final and null until setCacheInMemoryVersionLimit assigns it; before that call it
     * is absent from ALL_CONFIGS and any use of this field sees null.
     */
    public static CacheConfiguration<VersionData> WORKFLOW_DATA_VERSION = null;

    /**
     * Replicated and database-backed with no extra options.
     */
    public static final CacheConfiguration<VersionHistory> WORKFLOW_VERSION_HISTORY =
            putInAllConfigsMap(create("WORKFLOW_VERSION_HISTORY", VersionHistory.class, REPL_SYNC, DB)
                    .build());

    /**
     * Preloaded, replicated, database-backed; the module counterpart is MODULE_NAMES_FOR_USER.
     */
    public static final CacheConfiguration<StringListProperty> WORKFLOW_NAMES_FOR_USER =
            putInAllConfigsMap(create("WORKFLOW_NAMES_FOR_USER", StringListProperty.class, REPL_SYNC, DB)
                    .enablePreload()
                    .build());

    // Module
    public static final CacheConfiguration<GlobalModuleData> MODULE_DATA =
            putInAllConfigsMap(create("MODULE_DATA", GlobalModuleData.class, REPL_SYNC, DB)
                    .enableEventing()
                    .eventingSynchronous(true)
                    .build());

    /**
     * Null, like WORKFLOW_DATA_VERSION, until setCacheInMemoryVersionLimit builds it with its
     * memory limit.
     */
    public static CacheConfiguration<VersionData> MODULE_DATA_VERSION = null;

    /**
     * Same settings as WORKFLOW_VERSION_HISTORY under the module name.
     */
    public static final CacheConfiguration<VersionHistory> MODULE_VERSION_HISTORY =
            putInAllConfigsMap(create("MODULE_VERSION_HISTORY", VersionHistory.class, REPL_SYNC, DB)
                    .build());

    /**
     * Preloaded like WORKFLOW_NAMES_FOR_USER.
     */
    public static final CacheConfiguration<StringListProperty> MODULE_NAMES_FOR_USER =
            putInAllConfigsMap(create("MODULE_NAMES_FOR_USER", StringListProperty.class, REPL_SYNC, DB)
                    .enablePreload()
                    .build());

    /**
     * Replicated and database-backed, with no options beyond create's defaults.
     */
    public static final CacheConfiguration<IBISPropertyHandler> MODULE_PROPERTIES =
            putInAllConfigsMap(create("MODULE_PROPERTIES", IBISPropertyHandler.class, REPL_SYNC, DB)
                    .build());

    /**
     * Same settings as MODULE_PROPERTIES, registered separately.
     */
    public static final CacheConfiguration<IBISPropertyHandler> MODULE_PROPERTIES_VERSION =
            putInAllConfigsMap(create("MODULE_PROPERTIES_VERSION", IBISPropertyHandler.class, REPL_SYNC, DB)
                    .build());

    // Module-data version attic
    public static final CacheConfiguration<VersionData> MODULE_DATA_VERS_ATTIC =
            putInAllConfigsMap(create("MODULE_DATA_VERS_ATTIC", VersionData.class, REPL_SYNC, DB)
                    .build());
    /**
     * The attic configurations are registered during class initialization, unlike
     * MODULE_DATA_VERSION, which shares the VersionData type but waits for its setter.
     */
    public static final CacheConfiguration<VersionHistory> MODULE_VERS_HIST_ATTIC
            = putInAllConfigsMap(create("MODULE_VERS_HIST_ATTIC", VersionHistory.class, REPL_SYNC, DB)
                .build());
    /**
     * Same settings as MODULE_PROPERTIES_VERSION under the attic name.
     */
    public static final CacheConfiguration<IBISPropertyHandler> MODULE_PROP_VERSION_ATTIC
            = putInAllConfigsMap(create("MODULE_PROP_VERSION_ATTIC", IBISPropertyHandler.class, REPL_SYNC, DB)
                    .build());

    /**
     * Registered as "UNIT_TEST_KEYS"; distributed and not persisted.
     */
    public static final CacheConfiguration<String> EXECUTION_UNITTESTS_KEYS
            = putInAllConfigsMap(create("UNIT_TEST_KEYS", String.class, DIST_SYNC, NONE)
                        .build());

    // Tasks
    public static CacheConfiguration<Task> TASKS_DATA = null;

    /**
     * numOwners(1) is called after create has already set 0, so this later value is the one passed
     * for this cache; it also takes the in-memory cap of 1.
     */
    public static final CacheConfiguration<byte[]> TASKS_FORM_DATA =
            putInAllConfigsMap(create("TASKS_FORM_DATA", byte[].class, DIST_SYNC, DB)
                    .numOwners(1)
                    .maxEntriesInMemory(1)
                    .build());

    /**
     * Replicated without persistence or extra options.
     */
    public static final CacheConfiguration<ETag> TASKS_ETAGS =
            putInAllConfigsMap(create("TASKS_ETAGS", ETag.class, REPL_SYNC, NONE).build());


    /**
     * Replicated, pessimistic and not persisted, the same settings as PORTAL_ROLE_FORMS.
     */
    public static final CacheConfiguration<MapProperty> PORTAL_USER_FORMS =
            putInAllConfigsMap(
                    create("PORTAL_USER_FORMS", MapProperty.class, REPL_SYNC, NONE)
                    .transactionMode(TransactionMode.PESSIMISTIC).build());

    /**
     * Same settings as PORTAL_USER_FORMS under its own name.
     */
    public static final CacheConfiguration<MapProperty> PORTAL_ROLE_FORMS =
            putInAllConfigsMap(
                    create("PORTAL_ROLE_FORMS", MapProperty.class, REPL_SYNC, NONE)
                    .transactionMode(TransactionMode.PESSIMISTIC).build());

    /**
     * Byte arrays distributed and database-backed; the next configuration uses the same settings.
     */
    public static final CacheConfiguration<byte[]> EDI_RULES = putInAllConfigsMap(
            create("EDI_RULES", byte[].class, DIST_SYNC, DB).build());

    /**
     * Same settings as EDI_RULES.
     */
    public static final CacheConfiguration<byte[]> EDI_RULE_QUALIFIER = putInAllConfigsMap(
            create("EDI_RULE_QUALIFIER", byte[].class, DIST_SYNC, DB).build());

    /**
     * Same settings as EDI_RULES.
     */
    public static final CacheConfiguration<byte[]> EDI_RULE_SCHEMAS = putInAllConfigsMap(
            create("EDI_RULE_SCHEMAS", byte[].class, DIST_SYNC, DB).build());

    /**
     * Unlike the other EDI configurations, this one is replicated and uses pessimistic
     * transactions.
     */
    public static final CacheConfiguration<byte[]> EDI_IDS = putInAllConfigsMap(
            create("EDI_IDS", byte[].class, REPL_SYNC, DB).transactionMode(TransactionMode.PESSIMISTIC).build());

    /**
     * Replicated and database-backed with no extra options.
     */
    public static final CacheConfiguration<StringListProperty> BLOCKED_PROCESS_IDS =
            putInAllConfigsMap(
                    create("BLOCKED_PROCESS_IDS", StringListProperty.class, REPL_SYNC, DB).build());

    /**
     * Registered under "KEYMGMT_UPDATE_TASK"; distributed and not persisted.
     */
    public static final CacheConfiguration<UpdateTaskData> KEYMANAGER_UPDATE_TASK_DATA = putInAllConfigsMap(
            create("KEYMGMT_UPDATE_TASK",  UpdateTaskData.class, DIST_SYNC, NONE).build()
    );

    /**
     * Replicated and not persisted.
     */
    public final static CacheConfiguration<String> LDAP_LOGINS =
            putInAllConfigsMap(create("LDAP_LOGINS", String.class, REPL_SYNC, NONE).build());

    /**
     * Replicated, database-backed and preloaded, like USER.
     */
    public static final CacheConfiguration<IBISUserPasswordEntity> USER_LOGINS = putInAllConfigsMap(
            create("USER_LOGINS", IBISUserPasswordEntity.class, REPL_SYNC, DB).enablePreload().build()
    );

    /**
     * Registered as "SERIAL_WF_EXECS"; distributed, not persisted.
     */
    public static final CacheConfiguration<String> SERIAL_WORKFLOW_EXECUTIONS = putInAllConfigsMap(
            create("SERIAL_WF_EXECS", String.class, DIST_SYNC, NONE).build()
    );

    /**
     * Replicated with pessimistic transactions but persistence mode NONE.
     */
    public static final CacheConfiguration<StringStringMap> VARIABLE_STORAGE = putInAllConfigsMap(
            create("VARIABLE_STORAGE", StringStringMap.class, REPL_SYNC, NONE)
                .transactionMode(TransactionMode.PESSIMISTIC).build()
    );

    /**
     * Integer values distributed without persistence or a transaction mode of its own.
     */
    public static final CacheConfiguration<Integer> WRONG_LOGIN_COUNTER =
            putInAllConfigsMap(
                    create("WRONG_LOGIN_COUNTER", Integer.class, DIST_SYNC, NONE)
                            .build());

    /**
     * Replicated and database-backed with no extra options.
     */
    public static final CacheConfiguration<PasswordManagerData> PASSWORD_DATA =
            putInAllConfigsMap(
                    create("PASSWORD_DATA", PasswordManagerData.class, REPL_SYNC, DB)
                            .build());

    // Global Variables
    public final static CacheConfiguration<GlobalVariableDefinition> GLOBALVARIABLE_DATA =
            putInAllConfigsMap(create("GLOBALVARIABLE_DATA", GlobalVariableDefinition.class, REPL_SYNC, DB).build());

    // set functions
    public static void setTaskDataConfiguration(CacheMode clusterMode) {
        // The caller picks the cluster mode; type, DB persistence and preload are fixed. Each call
        // builds a new configuration and replaces both this field and the "TASKS_DATA" entry in
        // ALL_CONFIGS, since put overwrites an existing key.
        TASKS_DATA = putInAllConfigsMap(
                create("TASKS_DATA", Task.class, clusterMode, DB).enablePreload().build()
        );
    }

    /**
     * Reads both limits from cacheLimit, so a null argument throws before anything is registered.
     * If getWorkflowDataVersionLimit returns 50, the workflow configuration is built with
     * maxEntriesInMemory(50). Calling it again replaces both fields and their map entries.
     */
    public static void setCacheInMemoryVersionLimit(CacheInMemoryLimitForEviction cacheLimit) {
        // Assigned here, not at declaration, because the in-memory limit is only known when this
        // setter runs.
        WORKFLOW_DATA_VERSION = putInAllConfigsMap(
                create("WORKFLOW_DATA_VERSION", VersionData.class, REPL_SYNC, DB)
                        .maxEntriesInMemory(cacheLimit.getWorkflowDataVersionLimit()).build()
        );
        // Built the same way as the workflow version cache, using the module limit.
        MODULE_DATA_VERSION = putInAllConfigsMap(
                create("MODULE_DATA_VERSION", VersionData.class, REPL_SYNC, DB)
                        .maxEntriesInMemory(cacheLimit.getModuleDataVersionLimit()).build()
        );
    }

    /**
     * Only starts a builder and never registers it; callers chain further options, call build, and
     * register separately through putInAllConfigsMap when the configuration should appear in
     * ALL_CONFIGS.
     */
    private static <T> CacheConfigurationBuilder<T> create(String name, Class<T> valueClass, CacheMode mode, PersistenceMode persistence) {
        // Every configuration starts with 0 owners; only a later numOwners call in the chain, as
        // for TASKS_FORM_DATA, sets another value.
        int numOwners = 0;
        return new CacheConfigurationBuilder<T>()
                .cacheName(name)
                .valueClass(valueClass)
                .cacheMode(mode)
                .persistenceMode(persistence)
                .numOwners(numOwners);
    }

    /**
     * Returns its argument unchanged, so it can wrap a field initializer and register and assign
     * the configuration in one expression.
     */
    private static <T> CacheConfiguration<T> putInAllConfigsMap(CacheConfiguration<T> cacheConfiguration) {
        // Keyed by the configuration's own name; a second configuration with the same name
        // replaces the first, and a null argument would throw here.
        ALL_CONFIGS.put(cacheConfiguration.getName(), cacheConfiguration);
        return cacheConfiguration;
    }
}
