/*
 * Builds a fresh list of server configuration properties by reading each setting from
 * ServerConfiguration. getAllServerConfProperties creates the list and passes it to a fixed
 * sequence of private helpers, each of which appends to it, so the order of the result follows the
 * order of the calls. Some helpers append copies of single properties. Others copy a grouped
 * MapProperty and use applyMapSetting to insert copies of individual defaults only under names the
 * map does not already hold. Nothing is kept between calls; the only static state is the tracer.
 */
package com.velnonex.ibis.utils;

import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Static-only utility: the private constructor blocks instances, and all work goes through
 * getAllServerConfProperties.
 */
public class ServerConfigurationUtil {

	/**
	 * Class-scoped tracer, used only to log entry into getAllServerConfProperties.
	 */
	private static final IBISTracer Tracer = IBISTracer.getTracer(ServerConfigurationUtil.class);
	/**
	 * Private so the class cannot be instantiated; every member is static.
	 */
	private ServerConfigurationUtil() {
	}

	/**
	 * Returns a new mutable ArrayList on each call, filled by one call to each add helper in the
	 * order written below. Moving a call reorders the list, so a consumer that relies on position
	 * sees a different layout. The first element is the known-cluster-nodes property, added before
	 * any group helper runs.
	 */
	public static List<IBISProperty> getAllServerConfProperties() {
		Tracer.debug("getAllServerConfProperties()");
		
		// This local list is shared by reference with every helper; each helper only appends to
		// it, and none reads or removes entries.
		List<IBISProperty> defaultProperties = new ArrayList<IBISProperty>();
		
		// Added as getProperty returns it, without calling copy(), unlike the properties appended
		// by the helpers that follow.
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.CLUSTER_KNOWNNODES));
		addServerAuditLog(defaultProperties);
		addServerTraceLog(defaultProperties);
		addServerWebServiceLog(defaultProperties);
		addServerUserDefinedColumns(defaultProperties);
		addServerUserProperties(defaultProperties);
		addServerDataProperties(defaultProperties);
		addServerProxyProperties(defaultProperties);
		addServerSchedulerProperties(defaultProperties);
		addServerLDAPProperties(defaultProperties);
		addServerKeycloakProperties(defaultProperties);
		addServerDiagramProperties(defaultProperties);
		addServerMiscProperties(defaultProperties);
		addServerStatsProperties(defaultProperties);
		addServerRepositoryProperties(defaultProperties);
		addServerRevisionProperties(defaultProperties);
		addServerDBCacheProperties(defaultProperties);
		addServerSAPCacheProperties(defaultProperties);
		addStaleDataProperties(defaultProperties);
		addHsmProperties(defaultProperties);
		addProcessErrorEMailPropertes(defaultProperties);
		addProcessMonitoringEMailProperties(defaultProperties);
		addServerSNMPTreeNodeProperties(defaultProperties);
		addServerSystemAlarmProperties(defaultProperties);
		addServerISAlarmProperties(defaultProperties);
		addServerPortalProperties(defaultProperties);
		addServerPortalDeploymentProperties(defaultProperties);
		addServerProcessUserProperties(defaultProperties);
		return defaultProperties;
	}
	
	/**
	 * Gathers the process-user settings into one map. It starts from a copy of the process-user
	 * default map, drops that copy's plugin class entry, fills in the listed individual defaults
	 * the map lacks, and appends the map as one list element.
	 */
	private static void addServerProcessUserProperties(List<IBISProperty> defaultProperties) {
		// The removal and additions below act on the object that copy() returns, not on the value
		// getProperty handed back.
		MapProperty map = ServerConfiguration.getProperty(ServerConfiguration.ProcessUserServerConfigDefault).copy();
		// Removal happens before the applyMapSetting calls. If a later default carried the name
		// "PluginClass", it would be inserted again, since applyMapSetting only checks whether the
		// name is absent.
		map.removeProperty("PluginClass");
		// Each call does nothing when the map already holds an entry with the same name, so values
		// present in the copied default map win over these single defaults. The order of calls
		// matters only if two of them share a name, and then the first one wins.
		applyMapSetting(map, ServerConfiguration.ProcessUserServerType);
		applyMapSetting(map, ServerConfiguration.BPCProcessUserServerUrl);
		applyMapSetting(map, ServerConfiguration.ProcessUserSystemEntityCacheEnabled);
		applyMapSetting(map, ServerConfiguration.ProcessUserSystemEntityCacheTimeout);
		applyMapSetting(map, ServerConfiguration.ProcessUserLDAPUserRoot);
		applyMapSetting(map, ServerConfiguration.ProcessUserLDAPUserFilter);
		applyMapSetting(map, ServerConfiguration.KeyCloakClientId);
		applyMapSetting(map, ServerConfiguration.KeyCloakLogin);
		applyMapSetting(map, ServerConfiguration.KeyCloakLoginId);
		applyMapSetting(map, ServerConfiguration.KeyCloakPassword);
		// The whole map is appended as a single IBISProperty, so list consumers see the group
		// rather than its separate entries.
		defaultProperties.add(map);
	}

	/**
	 * Same pattern as the process-user group: copy the portal default map, remove its plugin class
	 * entry, then fill gaps from the portal-related single defaults.
	 */
	private static void addServerPortalProperties(List<IBISProperty> defaultProperties) {
		MapProperty map = ServerConfiguration.getProperty(ServerConfiguration.PortalServerConfigDefault).copy();
		map.removeProperty("PluginClass");
		applyMapSetting(map, ServerConfiguration.PortalServerType);
		applyMapSetting(map, ServerConfiguration.PortalLogsDir);
		applyMapSetting(map, ServerConfiguration.BPCPortalServerUrl);
		applyMapSetting(map, ServerConfiguration.BPCPortalServerLogin);
		applyMapSetting(map, ServerConfiguration.BPCPortalServerPwd);
		applyMapSetting(map, ServerConfiguration.BPCPortalISServerUrl);
		applyMapSetting(map, ServerConfiguration.BPCPortalServerApiKey);
		applyMapSetting(map, ServerConfiguration.BPCPortalServerBackendKey);
		applyMapSetting(map, ServerConfiguration.BPCIdentityProviders);
		defaultProperties.add(map);
	}

	/**
	 * Appends a copy of the portal deployment default map unchanged; no entries are filled or
	 * removed.
	 */
	private static void addServerPortalDeploymentProperties(List<IBISProperty> defaultProperties) {
		MapProperty map = ServerConfiguration.getProperty(ServerConfiguration.PortalDeploymentDefault).copy();
		defaultProperties.add(map);
	}

	/**
	 * Builds the workflow-engine alarm map. It copies the engine alarm map and fills any missing
	 * queue size, failure and transaction alarm entries, each with its limit and period, from
	 * their single defaults.
	 */
	private static void addServerISAlarmProperties(List<IBISProperty> defaultProperties) {
		MapProperty map = ServerConfiguration.getProperty(ServerConfiguration.AlarmWFEngine).copy();
		applyMapSetting(map, ServerConfiguration.AlarmWFQueueSize);
		applyMapSetting(map, ServerConfiguration.AlarmWFQueueSizeLimit);
		applyMapSetting(map, ServerConfiguration.AlarmWFQueueSizePeriod);
		applyMapSetting(map, ServerConfiguration.AlarmWFFailures);
		applyMapSetting(map, ServerConfiguration.AlarmWFFailuresLimit);
		applyMapSetting(map, ServerConfiguration.AlarmWFFailuresPeriod);
		applyMapSetting(map, ServerConfiguration.AlarmWFTransactions);
		applyMapSetting(map, ServerConfiguration.AlarmWFTransactionsLimit);
		applyMapSetting(map, ServerConfiguration.AlarmWFTransactionsPeriod);
		defaultProperties.add(map);
	}

	/**
	 * Same fill-if-absent pattern for the system alarm map, covering the check interval and the
	 * disk and memory alarms with their limits, including the limit in bytes for disk.
	 */
	private static void addServerSystemAlarmProperties(List<IBISProperty> defaultProperties) {
		MapProperty map = ServerConfiguration.getProperty(ServerConfiguration.AlarmSystem).copy();
		applyMapSetting(map, ServerConfiguration.AlarmSystemInterval);
		applyMapSetting(map, ServerConfiguration.AlarmSystemHD);
		applyMapSetting(map, ServerConfiguration.AlarmSystemHDLimit);
		applyMapSetting(map, ServerConfiguration.AlarmSystemHDLimitInBytes);
		applyMapSetting(map, ServerConfiguration.AlarmSystemMemory);
		applyMapSetting(map, ServerConfiguration.AlarmSystemMemoryLimit);
		defaultProperties.add(map);
	}

	/**
	 * Copies the SNMP default map and fills missing activation, version, host, port and community
	 * entries.
	 */
	private static void addServerSNMPTreeNodeProperties(List<IBISProperty> defaultProperties) {
		MapProperty map = ServerConfiguration.getProperty(ServerConfiguration.SNMPPropertiesDefault).copy();
		applyMapSetting(map, ServerConfiguration.SNMPActive);
		applyMapSetting(map, ServerConfiguration.SNMPVersion);
		applyMapSetting(map, ServerConfiguration.SNMPHost);
		applyMapSetting(map, ServerConfiguration.SNMPPort);
		applyMapSetting(map, ServerConfiguration.SNMPCommunity);
		defaultProperties.add(map);
	}

	/**
	 * Builds the monitoring mail map from the monitoring SMTP defaults. Its OAuth entries come
	 * from the OAuthSMTP constants, which differ from the OAuth constants used for process error
	 * mail below.
	 */
	private static void addProcessMonitoringEMailProperties(List<IBISProperty> defaultProperties) {
		MapProperty map = ServerConfiguration.getProperty(ServerConfiguration.MonitoringSMTPPropertiesDefault).copy();
		applyMapSetting(map, ServerConfiguration.MonitoringSMTPActive);
		applyMapSetting(map, ServerConfiguration.MonitoringSMTPEmailAddress);
		applyMapSetting(map, ServerConfiguration.MonitoringSMTPHost);
		applyMapSetting(map, ServerConfiguration.MonitoringSMTPPort);
		applyMapSetting(map, ServerConfiguration.MonitoringSMTPTimeout);
		applyMapSetting(map, ServerConfiguration.OAuthSMTPProperty);
		applyMapSetting(map, ServerConfiguration.OAuthSMTPPropertyCheck);
		applyMapSetting(map, ServerConfiguration.MonitoringSMTPAuth);
		applyMapSetting(map, ServerConfiguration.MonitoringSMTPUser);
		applyMapSetting(map, ServerConfiguration.MonitoringSMTPPassword);
		applyMapSetting(map, ServerConfiguration.MonitoringSMTPFrom);
		applyMapSetting(map, ServerConfiguration.MonitoringSMTPPROTOCOLSelection);
		applyMapSetting(map, ServerConfiguration.MonitoringSMTPTLSEnabled);
		applyMapSetting(map, ServerConfiguration.MonitoringSMTPEmailRootUser);
		applyMapSetting(map, ServerConfiguration.MonitoringCustomEmailTitle);
		applyMapSetting(map, ServerConfiguration.MonitoringCustomEmailContent);
		defaultProperties.add(map);
	}
	
	/**
	 * Builds the process error mail map from the general SMTP defaults, filling gaps the same way.
	 * It also covers the aggregated error mail switch and error count, which the monitoring map
	 * does not include.
	 */
	private static void addProcessErrorEMailPropertes(List<IBISProperty> defaultProperties) {
		MapProperty map = ServerConfiguration.getProperty(ServerConfiguration.SMTPPropertiesDefault).copy();
		applyMapSetting(map, ServerConfiguration.SMTPActive);
		applyMapSetting(map, ServerConfiguration.ProcessErrorEmailAddress);
		applyMapSetting(map, ServerConfiguration.SMTPHost);
		applyMapSetting(map, ServerConfiguration.SMTPPort);
		applyMapSetting(map, ServerConfiguration.SMTPTimeout);
		applyMapSetting(map, ServerConfiguration.OAuthPropertyCheck);
		applyMapSetting(map, ServerConfiguration.OAuthProperty);
		applyMapSetting(map, ServerConfiguration.SMTPAuth);
		applyMapSetting(map, ServerConfiguration.SMTPUser);
		applyMapSetting(map, ServerConfiguration.SMTPPassword);
		applyMapSetting(map, ServerConfiguration.SMTPFrom);
		applyMapSetting(map, ServerConfiguration.SMTPPROTOCOLSelection);
		applyMapSetting(map, ServerConfiguration.SMTPTLSEnabled);
		applyMapSetting(map, ServerConfiguration.SMTPEmailRootUser);
		applyMapSetting(map, ServerConfiguration.SMTPCustomEmailTitle);
		applyMapSetting(map, ServerConfiguration.SMTPCustomEmailContent);
		applyMapSetting(map, ServerConfiguration.SMTP_AGGREGATE_ERROR_MAIL_ACTIVE);
		applyMapSetting(map, ServerConfiguration.SMTP_AGGREGATE_ERROR_COUNT);
		defaultProperties.add(map);
	}

	/**
	 * Copies the stale data deletion map and removes its ClearStaleData entry before filling in
	 * the deletion period and automatic deletion settings. As with the plugin class removals, this
	 * acts only on the copy.
	 */
	private static void addStaleDataProperties(List<IBISProperty> defaultProperties) {
		MapProperty map = ServerConfiguration.getProperty(ServerConfiguration.DeleteStaleDataProperty).copy();
		map.removeProperty("ClearStaleData");
		applyMapSetting(map, ServerConfiguration.StaleDataDeletionTimePeriod);
		applyMapSetting(map, ServerConfiguration.AutomaticStaleDataDeletion);
		defaultProperties.add(map);
	}
	
	/**
	 * Each of these single-property helpers appends exactly one copied property and applies no
	 * defaults.
	 */
	private static void addServerDBCacheProperties(List<IBISProperty> defaultProperties) {
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.ServerDBCaseSensitivityEnabled).copy());
	}
	
	private static void addServerSAPCacheProperties(List<IBISProperty> defaultProperties) {
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.ServerSAPMetadataCacheEnabled).copy());
	}
	
	/**
	 * Copies the revision map and fills missing activation, workflow, email and notification
	 * entries.
	 */
	private static void addServerRevisionProperties(List<IBISProperty> defaultProperties) {
		MapProperty map = ServerConfiguration.getProperty(ServerConfiguration.RevisionDataMap).copy();
		applyMapSetting(map, ServerConfiguration.RevisionActive);
		applyMapSetting(map, ServerConfiguration.RevisionWorkflow);
		applyMapSetting(map, ServerConfiguration.RevisionNotifyRevision);
		applyMapSetting(map, ServerConfiguration.RevisionEmail);
		applyMapSetting(map, ServerConfiguration.RevisionNotifySubmitter);
		defaultProperties.add(map);
	}
	
	/**
	 * Appends six repository settings as separate copies, in the order written.
	 */
	private static void addServerRepositoryProperties(List<IBISProperty> defaultProperties) {
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.ServerRepositoryWebdavActive).copy());
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.ServerRepositoryHTTPActive).copy());
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.ServerRepositoryHTTPDirList).copy());
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.ServerRepositoryGCStart).copy());
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.ServerRepositoryGCInterval).copy());
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.ServerRepositoryUTStorage).copy());
	}
	
	/**
	 * Appends the statistics logging switch and interval as two separate copies.
	 */
	private static void addServerStatsProperties(List<IBISProperty> defaultProperties) {
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.SystemStatisticLoggingIsActiveDefault).copy());
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.SystemStatisticLoggingIntervalDefault).copy());
	}
	
	/**
	 * Appends seven unrelated settings as separate copies, one list element each.
	 */
	private static void addServerMiscProperties(List<IBISProperty> defaultProperties) {
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.SaveDeploymentArtifact).copy());
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.DefaultLanguage).copy());
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.Languages).copy());
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.MimeTypesMap).copy());
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.ServerSystemProperties).copy());
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.ShrinkTrigger).copy());
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.MidnightTaskTriggerTime).copy());
	}
	
	/**
	 * Appends six diagram and workflow settings as separate copies, including both tag-name
	 * generator entries.
	 */
	private static void addServerDiagramProperties(List<IBISProperty> defaultProperties) {
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.ValidationWorkflow).copy());
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.NotifyWorkflow).copy());
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.TagNameGeneratorWorkflow).copy());
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.TagNameGeneratorWorkflow_ReadOnly).copy());
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.VisualizeLinkChanges).copy());
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.BlockCheckoutDiagramsAndModules).copy());
	}

	/**
	 * Copies the Keycloak default map and fills missing synchronisation, host, realm, credential
	 * and client entries. These constants are distinct from the KeyCloak ones used in the
	 * process-user group.
	 */
	private static void addServerKeycloakProperties(List<IBISProperty> defaultProperties) {		
		MapProperty map = ServerConfiguration.getProperty(ServerConfiguration.KeycloakPropertiesDefault).copy();
		applyMapSetting(map, ServerConfiguration.KeycloakAutoSyncronization);
		applyMapSetting(map, ServerConfiguration.KeycloakUpdateInterval);
		applyMapSetting(map, ServerConfiguration.KeycloakHost);
		applyMapSetting(map, ServerConfiguration.KeycloakRealm);
		applyMapSetting(map, ServerConfiguration.KeycloakLogin);
		applyMapSetting(map, ServerConfiguration.KeycloakPassword);
		applyMapSetting(map, ServerConfiguration.KeycloakClientID);
		applyMapSetting(map, ServerConfiguration.KeycloakClientSecret);
		defaultProperties.add(map);
	}
	
	/**
	 * Copies the LDAP default map and fills in the connection, encryption, credential, search and
	 * group entries that it lacks.
	 */
	private static void addServerLDAPProperties(List<IBISProperty> defaultProperties) {		
		MapProperty map = ServerConfiguration.getProperty(ServerConfiguration.LDAPPropertiesDefault).copy();
		applyMapSetting(map, ServerConfiguration.LDAPAutoSyncronization);
		applyMapSetting(map, ServerConfiguration.LDAPLoginCaching);
		applyMapSetting(map, ServerConfiguration.LDAPUpdateInterval);
		applyMapSetting(map, ServerConfiguration.LDAPHost);
		applyMapSetting(map, ServerConfiguration.LDAPPort);
		applyMapSetting(map, ServerConfiguration.LDAPEnableEncryption);
		applyMapSetting(map, ServerConfiguration.LDAPSSLConfig);
		applyMapSetting(map, ServerConfiguration.LDAPLogin);
		applyMapSetting(map, ServerConfiguration.LDAPPassword);
		applyMapSetting(map, ServerConfiguration.LDAPReferralHandling);
		applyMapSetting(map, ServerConfiguration.LDAPSearchDN);
		applyMapSetting(map, ServerConfiguration.LDAPFilter);
		applyMapSetting(map, ServerConfiguration.LDAPGroup);
		applyMapSetting(map, ServerConfiguration.LDAPGroupFilter);
		applyMapSetting(map, ServerConfiguration.LDAPGroupAttribute);
		
		// Applied last; since applyMapSetting skips names already present, its position matters
		// only if it shares a name with an earlier default.
		applyMapSetting(map, ServerConfiguration.LDAPUserAttributes);

		defaultProperties.add(map);
	}
	
	/**
	 * Appends the scheduler, privileged workflow and GUI thread settings plus the TCP core pool
	 * size as eight separate copies.
	 */
	private static void addServerSchedulerProperties(List<IBISProperty> defaultProperties) {
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.SchedulerThreadsCountDefault).copy());
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.SchedulerThreadsPriority).copy());
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.PrivilegedWorkflowThreadsSelectionType).copy());
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.PrivilegedWorkflowThreadsPercentage).copy());
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.PrivilegedWorkflowThreadsAbsolute).copy());
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.GUIThreadsCountDefault).copy());
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.GUIThreadsPriority).copy());
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.TCPCorePoolSize).copy());
	}
	
	/**
	 * Appends the eight proxy settings as separate copies; they are not wrapped in a map.
	 */
	private static void addServerProxyProperties(List<IBISProperty> defaultProperties) {
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.SetProxy).copy());
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.ProxyHost).copy());
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.ProxyPort).copy());
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.HttpsProxyHost).copy());
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.HttpsProxyPort).copy());
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.ProxyExceptions).copy());
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.ProxyUserName).copy());
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.ProxyUserPassword).copy());
	}
	
	/**
	 * Appends nineteen maintenance, identity, password, TLS and pool settings as separate copies,
	 * in the order written.
	 */
	private static void addServerDataProperties(List<IBISProperty> defaultProperties) {
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.NodeMaintenanceModeMap).copy());
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.ServerMaintenanceMode).copy());
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.ExecuteQueuedProcesses).copy());
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.MaintenanceSystemHD).copy());
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.ServerForceContainerShutdown).copy());
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.ServerIDDefault).copy());
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.ServerNameDefault).copy());
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.ServerExternalInterfacePwd).copy());
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.ServerWorkflowMemoryDefault).copy());
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.MaxNumberTmpMessagesDefault).copy());
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.ServerStatusServletActive).copy());
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.SchemaPoolSize).copy());
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.ServerTasksMultitenancy).copy());
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.ServerMasterPwd).copy());
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.IgnoreUninitializedXpathVariable).copy());
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.FALLBACK_TO_INSECURE_TRUST_MANAGER).copy());
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.FALLBACK_TO_INSECURE_HOSTNAME_VERIFICATION).copy());
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.SupportedTLSVersionInMail).copy());
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.JschTypesMap).copy());
	}
	
	/**
	 * Appends the seventeen user login, lock, deletion and password policy settings as separate
	 * copies.
	 */
	private static void addServerUserProperties(List<IBISProperty> defaultProperties) {
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.UserFailedLoginLimit).copy());
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.UserInactiveLock).copy());
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.UserInactiveLockLimit).copy());
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.UserInactiveDeletion).copy());
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.UserInactiveDeletionLimit).copy());
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.UserInitialPassword).copy());
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.UserInitialPasswordValue).copy());
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.UserPasswordTimeout).copy());
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.UserPasswordTimeoutValue).copy());
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.UserPasswordExtendedLimit).copy());
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.UserClientPortFilter).copy());
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.UserClientPortAllowed).copy());
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.UserClientPasswordStoring).copy());
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.UserPasswordLimit).copy());
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.UserPasswordLimitPattern).copy());
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.UserPasswordLimitNegative).copy());
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.UserExtendVisibilty).copy());
	}
	
	/**
	 * Unlike the other map helpers, this one reads the defaults it applies from the copied map
	 * itself rather than from ServerConfiguration constants.
	 */
	private static void addServerUserDefinedColumns(List<IBISProperty> defaultProperties) {
		MapProperty map = ServerConfiguration.getProperty(ServerConfiguration.UserDefColumnsPropertiesDefault).copy();
		
		// map.get returns the entry already in the map, so the name check in applyMapSetting finds
		// it and nothing is added. If a key is absent, get yields null, and applyMapSetting's call
		// to getName on it throws a NullPointerException. All ten keys must therefore exist in the
		// default map.
		applyMapSetting(map, map.get("SystemLog1"));
		applyMapSetting(map, map.get("SystemLog2"));
		applyMapSetting(map, map.get("SystemLog3"));
		applyMapSetting(map, map.get("SystemLog4"));
		applyMapSetting(map, map.get("SystemLog5"));
		applyMapSetting(map, map.get("QueueManager1"));
		applyMapSetting(map, map.get("QueueManager2"));
		applyMapSetting(map, map.get("QueueManager3"));
		applyMapSetting(map, map.get("QueueManager4"));
		applyMapSetting(map, map.get("QueueManager5"));
		// The map is appended once, after all ten lookups.
		defaultProperties.add(map);
	}
	
	/**
	 * Appends the four web service log settings as separate copies.
	 */
	private static void addServerWebServiceLog(List<IBISProperty> defaultProperties) {
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.WebServiceLogUseCustomLogger).copy());
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.WebServiceLogFileSizeDefault).copy());
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.WebServiceLogFileBackupIndexDefault).copy());
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.WebServiceLogCustomLogger).copy());
	}
	
	/**
	 * Appends the five tracing settings as separate copies.
	 */
	private static void addServerTraceLog(List<IBISProperty> defaultProperties) {
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.TracingIsActive).copy());
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.TracingLevel).copy());
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.TracingMaxFileSize).copy());
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.TracingMaxBackupIndex).copy());
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.TracingCustom).copy());
	}
	
	/**
	 * Appends the audit log file size and backup index settings as two separate copies.
	 */
	private static void addServerAuditLog(List<IBISProperty> defaultProperties) {
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.AuditLogFileSizeDefault).copy());
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.AuditLogFileBackupIndexDefault).copy());
	}
	
	/**
	 * Appends the certificate revocation list, certificate cache and HSM session settings as four
	 * separate copies.
	 */
	private static void addHsmProperties(List<IBISProperty> defaultProperties) {
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.CRLExpiryTime).copy());
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.ClearCrlCache).copy());
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.RefreshCertificateCache).copy());
		defaultProperties.add(ServerConfiguration.getProperty(ServerConfiguration.HsmSessionTimeOut).copy());
	}

	/**
	 * checks existence of default property defaultProperty in mapProperty. if not existent, defaultProperty is copied and added in mapProperty
	 * @param mapProperty
	 * @param defaultProperty
	 */
	private static void applyMapSetting(MapProperty mapProperty, IBISProperty defaultProperty) {
		// Presence is decided by name alone: if the map already holds any entry under
		// defaultProperty's name, that entry is kept even if its value differs. For example, a map
		// holding entries named A and B, given a default named B, stays unchanged; given a default
		// named C, it gains a copy and then holds A, B and C. defaultProperty must not be null,
		// because getName is called on it.
		if (mapProperty.get(defaultProperty.getName()) == null) {
			// The map receives the result of copy(), not the object passed in.
			mapProperty.setProperty(defaultProperty.copy());
		}
		
	}

}
