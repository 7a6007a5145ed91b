package com.velnonex.ibis.configuration.compare;

import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.MapProperty;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

/**
 * Compares server configuration data and sorts the comparison results into their groups.
 */
public class CompareServerConfigurationUtil {

  private static final IBISTracer TRACER = IBISTracer.getTracer(CompareServerConfigurationUtil.class);
  public static final String ALARM_WF_TRANSACTIONS = "AlarmWFTransactions";
  public static final String ALARM_SYSTEM_HD = "AlarmSystemHD";
  public static final String ALARM_WF_QUEUE_SIZE_PERIOD = "AlarmWFQueueSizePeriod";
  public static final String FALL_BACK_TO_INSECURE_TRUST_MANAGER = "FallBackToInsecureTrustManager";
  public static final String ALARM_WF_TRANSACTIONS_LIMIT = "AlarmWFTransactionsLimit";
  public static final String ALARM_WF_QUEUE_SIZE_LIMIT = "AlarmWFQueueSizeLimit";
  public static final String ERROR_EMAIL_ADDRESS = "ErrorEmailAddress";
  public static final String LDAP_HOST = "LDAPHost";
  public static final String LDAP_PORT = "LDAPPort";
  public static final String ALARM_WF_TRANSACTIONS_PERIOD = "AlarmWFTransactionsPeriod";
  public static final String IGNORE_UNINITIALIZED_XPATH_VARIABLE = "IgnoreUninitializedXpathVariable";
  public static final String ALARM_WF_QUEUE_SIZE = "AlarmWFQueueSize";
  public static final String SFTP_CIPHER_ALGORITHMS = "AdminServerJschtypesFile";
  public static final String SERVER_TASKS_MULTITENANCY = "ServerTasksMultitenancy";
  public static final String ALARM_SYSTEM_INTERVAL = "AlarmSystemInterval";
  public static final String ALARM_SYSTEM_MEMORY_LIMIT = "AlarmSystemMemoryLimit";
  public static final String AUTOMATIC_STALE_DATA_DELETION = "AutomaticStaleDataDeletion";
  public static final String ALARM_WF_FAILURES = "AlarmWFFailures";
  public static final String FALLBACK_TO_INSECURE_HOSTNAME_VERIFICATION = "FallbackToInsecureHostnameVerification";
  public static final String ALARM_SYSTEM_MEMORY = "AlarmSystemMemory";
  public static final String MAINTENANCE_SYSTEM_HD = "MaintenanceSystemHD";
  public static final String ALARM_SYSTEM_HD_LIMIT = "AlarmSystemHDLimit";
  public static final String EMAIL = "Email";
  public static final String WEB_SERVICE_LOG_CUSTOM_LOGGER = "WebServiceLogCustomLogger";
  public static final String ALARM_WF_FAILURES_LIMIT = "AlarmWFFailuresLimit";
  public static final String PRIVILEGED_WORKFLOW_THREADS_TYPE = "PrivilegedWorkflowThreadsSelectionType";
  public static final String PRIVILEGED_WORKFLOW_THREADS_PERCENTAGE = "PrivilegedWorkflowThreadsPercentage";
  public static final String PRIVILEGED_WORKFLOW_THREADS_ABSOLUTE = "PrivilegedWorkflowThreadsAbsolute";
  public static final String SNMP_VERSION = "SNMPVersion";
  public static final String WEB_SERVICE_LOG_USE_CUSTOM_LOGGER = "WebServiceLogUseCustomLogger";
  public static final String SNMP_COMMUNITY = "SNMPCommunity";
  public static final String SAVE_DEPLOYMENT_ARTIFACT = "SaveDeploymentArtifact";
  public static final String FALSE = "false";
  public static final String MIDNIGHT_TASK_TRIGGER_TIME = "MidnightTaskTriggerTime";
  public static final String LDAP_ATTRIBUTES = "LDAPAttributes";
  public static final String EXECUTE_QUEUED_PROCESSES = "ExecuteQueuedProcesses";
  public static final String ALARM_WF_FAILURES_PERIOD = "AlarmWFFailuresPeriod";
  public static final String GUI_THEAD_PRIORITY = "GUIThreadPriority";
  public static final String SCHEDULER_THEAD_PRIORITY = "SchedulerThreadPriority";
  public static final String ALARAM_WORKFLOW_ENGINE = "AlarmWFEngine";
  public static final String JSCH_CONFIGURATION_TYPE = "JschConfigurationType";
  public static final String SYSTEM_LOG1 = "SystemLog1";
  public static final String SYSTEM_LOG2 = "SystemLog2";
  public static final String SYSTEM_LOG3 = "SystemLog3";
  public static final String SYSTEM_LOG4 = "SystemLog4";
  public static final String SYSTEM_LOG5 = "SystemLog5";
  public static final String LOGIN = "Login";
  public static final String ALARM_SYSTEM = "AlarmSystem";
  public static final String SNMP_PROPERTIES = "SNMPProperties";
  public static final String MONITORING_SMTP_PROPERTIES = "MonitoringSMTPProperties";
  public static final String SMTP_PROPERTIES = "SMTPProperties";
  public static final String SMTP_ATTRIBUTES = "SMTPErrorOAuthProperties";
  public static final String MONITORING_SMTP_ATTRIBUTES = "MonitoringOAuth";
  public static final String DELETE_STALE_DATA = "DeleteStaleData";
  public static final String REVISION = "Revision";
  public static final String KEYCLOAK_PROPERTIES = "KeycloakProperties";
  public static final String PROCESS_USER_SERVER = "ProcessUserServer";
  public static final String PORTAL_DEPLOYMENT = "PortalDeployment";
  public static final String PORTAL_SERVER_TYPE = "PortalServerType";
  public static final String LDAP_PROPERTIES = "LDAPProperties";
  public static final String UPDATE_INTERVAL = "UpdateInterval";
  public static final String KEYCLOAK_SERVER_URL = "KeycloakServerUrl";
  public static final String KEYCLOAK_REALM = "KeycloakRealm";
  public static final String NODE_MAINTENANCE_MODE_MAP = "NodeMaintenanceModeMap";
  public static final String MAIL_CONNECTOR_SUPPORTED_TL_SVERSION = "MailConnectorSupportedTLSversion";
  public static final String USER_DEFINED_COLUMNS = "UserDefinedColumns";
  public static final String QUEUE_MANAGER_1 = "QueueManager1";
  public static final String QUEUE_MANAGER_2 = "QueueManager2";
  public static final String QUEUE_MANAGER_3 = "QueueManager3";
  public static final String QUEUE_MANAGER_4 = "QueueManager4";
  public static final String QUEUE_MANAGER_5 = "QueueManager5";
  public static final String OAUTH_PROPERTY_NAME = "OAuthPropertyName";
  /**
   * These two names come from the ServerConfiguration definitions rather than literals, so they
   * follow any rename there.
   */
  public static final String CRL_EXPIRY_TIME = ServerConfiguration.CRLExpiryTime.getName();
  public static final String HSM_LOGOUT_TIME = ServerConfiguration.HsmSessionTimeOut.getName();

  private static final List<String> CREDENTIALS = Collections.unmodifiableList(Arrays.asList("OAUTH_PROPERTY.client_secret", "OAUTH_PROPERTY.password", "client_secret", "password"));

  /**
   * Throwing here stops instantiation even through reflection; all members are static.
   */
  private CompareServerConfigurationUtil() {
    throw new IllegalStateException("Utility class");
  }

  /**
   * Builds a two-level map from top-level group title to subgroup title to comparison entries.
   * LinkedHashMap keeps the groups and subgroups in the order they are added here, so moving a
   * block changes the display order. If anything throws, the error is logged and the map is
   * returned holding only the groups finished before the failure.
   */
  public static Map<String, Map<String, List<CompareResult>>> getServerConfInfo(final String remoteResult) {
    final Map<String, Map<String, List<CompareResult>>> serverConfigCompareInfo = new LinkedHashMap<>();
    try {
      final JSONObject jsonObject = new JSONObject(remoteResult);
      // Throws if "ServerConfiguration" is missing or not an object. In that case the catch below
      // returns an empty map.
      final JSONObject data = jsonObject.getJSONObject("ServerConfiguration");

      final Map<String, List<CompareResult>> loggingInfo = new LinkedHashMap<>();
      final List<CompareResult> auditInfo = getAuditInfo(data);
      loggingInfo.put(BasePanel.getLangString("ServerConfigurationNodeAuditLog"), CompareResultUtil.sortEmptyValueLast(auditInfo));
      final List<CompareResult> traceList = getTraceInfo(data);
      loggingInfo.put(BasePanel.getLangString("ServerConfigurationNodeTraceLog"), CompareResultUtil.sortEmptyValueLast(traceList));
      final List<CompareResult> webServiceLog = getWebServiceInfo(data);
      loggingInfo.put(BasePanel.getLangString("ServerConfigurationNodeWebServiceLog"), CompareResultUtil.sortEmptyValueLast(webServiceLog));
      final List<CompareResult> userDefinedColumns = getUserDefinedColumnsInfo(data);
      loggingInfo.put(BasePanel.getLangString("ServerConfigurationNodeUserDefinedColumns"), CompareResultUtil.sortEmptyValueLast(userDefinedColumns));
      // The Logging group holds the audit, trace, web service log and user-defined column
      // subgroups, each list passed through sortEmptyValueLast before it is stored.
      serverConfigCompareInfo.put(BasePanel.getLangString("ServerConfigurationNodeLogging"), loggingInfo);


      final Map<String, List<CompareResult>> administrationInfo = new LinkedHashMap<>();
      final List<CompareResult> usersList = getUserInfo(data);
      administrationInfo.put(BasePanel.getLangString("ServerConfigurationNodeUser"), CompareResultUtil.sortEmptyValueLast(usersList));
      final List<CompareResult> serverList = getServerInfo(data);
      administrationInfo.put(BasePanel.getLangString("ServerConfigurationNodeServerData"), CompareResultUtil.sortEmptyValueLast(serverList));
      final List<CompareResult> proxyList = getProxyInfo(data);
      administrationInfo.put(BasePanel.getLangString("ServerConfigurationNodeProxy"), CompareResultUtil.sortEmptyValueLast(proxyList));
      final List<CompareResult> threadList = getThreadInfo(data);
      administrationInfo.put(BasePanel.getLangString("ServerConfigurationNodeScheduler"), CompareResultUtil.sortEmptyValueLast(threadList));
      final List<CompareResult> lDapSyncList = getLDapSyncInfo(data);
      administrationInfo.put(BasePanel.getLangString("ServerConfigurationNodeLDAP"), CompareResultUtil.sortEmptyValueLast(lDapSyncList));
      final List<CompareResult> keyCloakUserSyncList = getKeyCloakUserSyncInfo(data);
      administrationInfo.put(BasePanel.getLangString("ServerConfigurationNodeKeycloak"), CompareResultUtil.sortEmptyValueLast(keyCloakUserSyncList));
      final List<CompareResult> diagramList = getDiagramInfo(data);
      administrationInfo.put(BasePanel.getLangString("ServerConfigurationNodeDiagrams"), CompareResultUtil.sortEmptyValueLast(diagramList));
      final List<CompareResult> miscellaneousList = getMiscellaneousInfo(data);
      administrationInfo.put(BasePanel.getLangString("ServerConfigurationNodeMisc"), CompareResultUtil.sortEmptyValueLast(miscellaneousList));
      final List<CompareResult> reportingList = getReportingInfo(data);
      administrationInfo.put(BasePanel.getLangString("ServerConfigurationNodeStats"), CompareResultUtil.sortEmptyValueLast(reportingList));
      final List<CompareResult> repositoryList = getRepositoryInfo(data);
      // This subgroup key is the literal "Repository" and is not looked up through getLangString
      // like the others.
      administrationInfo.put("Repository", CompareResultUtil.sortEmptyValueLast(repositoryList));
      final List<CompareResult> revisionList = getRevisionInfo(data);
      administrationInfo.put(BasePanel.getLangString("Revision.Configuration"), CompareResultUtil.sortEmptyValueLast(revisionList));
      final List<CompareResult> dbList = getDataBaseInfo(data);
      administrationInfo.put(BasePanel.getLangString("ServerConfigurationNodeDBCache"), CompareResultUtil.sortEmptyValueLast(dbList));
      final List<CompareResult> deletedataList = getDeletedataInfo(data);
      administrationInfo.put(BasePanel.getLangString("StaleDataDeletionHeading"), CompareResultUtil.sortEmptyValueLast(deletedataList));
      // The HSM subgroup is added only when either connector plugin is available. Otherwise the
      // key is absent from the map, not present with an empty list.
      if (CurrentUser.checkIfPluginIsAvailable("BSI-AS4 Connector") || CurrentUser.checkIfPluginIsAvailable("HSM Connector")) {
        final List<CompareResult> hsmConfigurationList = getHsmConfigurationInfo(data);
        administrationInfo.put(BasePanel.getLangString("HsmHeading"), CompareResultUtil.sortEmptyValueLast(hsmConfigurationList));
      }

      // The administration group is stored only after the optional HSM subgroup, so that subgroup
      // appears last within it.
      serverConfigCompareInfo.put(BasePanel.getLangString("ServerConfigurationNodeManagement"), administrationInfo);

      final Map<String, List<CompareResult>> monitoringInfo = new LinkedHashMap<>();
      final List<CompareResult> wfErrorEmailList = getWFErrorEmailInfo(data);
      monitoringInfo.put(BasePanel.getLangString("ServerConfigurationNodeErrorSMTP"), CompareResultUtil.sortEmptyValueLast(wfErrorEmailList));
      final List<CompareResult> monitorEmailList = getMonitorEmailNotificationInfo(data);
      monitoringInfo.put(BasePanel.getLangString("ServerConfigurationNodeMonitoringSMTP"), CompareResultUtil.sortEmptyValueLast(monitorEmailList));
      final List<CompareResult> snmpAlarmingList = getSnmpAlarmingInfo(data);
      monitoringInfo.put(BasePanel.getLangString("ServerConfigurationNodeSNMP"), CompareResultUtil.sortEmptyValueLast(snmpAlarmingList));
      final List<CompareResult> systemEnvironmentList = getSystemEnvironmentInfo(data);
      monitoringInfo.put(BasePanel.getLangString("ServerConfigurationNodeAlarmingSystem"), CompareResultUtil.sortEmptyValueLast(systemEnvironmentList));
      final List<CompareResult> velnonexProcessEngineList = getVelnonexProcessEngineInfo(data);
      monitoringInfo.put(BasePanel.getLangString("ServerConfigurationNodeServer"), CompareResultUtil.sortEmptyValueLast(velnonexProcessEngineList));

      serverConfigCompareInfo.put(BasePanel.getLangString("ServerConfigurationNodeAlarming"), monitoringInfo);

      final Map<String, List<CompareResult>> portalInfo = new LinkedHashMap<>();
      final List<CompareResult> portalServerList = getPortalServerInfo(data);
      portalInfo.put(BasePanel.getLangString("ServerConfigurationPortal"), CompareResultUtil.sortEmptyValueLast(portalServerList));
      serverConfigCompareInfo.put(BasePanel.getLangString("ServerConfigurationNodePortal"), portalInfo);

      final Map<String, List<CompareResult>> processUserInfo = new LinkedHashMap<>();
      final List<CompareResult> processServerList = getProcessUserInfo(data);
      processUserInfo.put(BasePanel.getLangString("ServerConfigurationNodeProcessUserServer"), CompareResultUtil.sortEmptyValueLast(processServerList));
      serverConfigCompareInfo.put(BasePanel.getLangString("ServerConfigurationNodeProcessUser"), processUserInfo);
    } catch (final Exception ex) {
      // The exception is concatenated into the message, so only its string form is passed to the
      // tracer, not the throwable itself.
      TRACER.error("Error while filtering the result of server configuration" + ex);
    }

    return serverConfigCompareInfo;
  }

  /**
   * Builds the comparison entries (type, URL, login) of the local and the remote process user server.
   * @param jsonData remote server configuration data
   * @return the comparison entries
   */
  private static List<CompareResult> getProcessUserInfo(JSONObject jsonData) {
    // Local values come from the server's own ProcessUserServerConfigDefault map property. Remote
    // values come from the passed JSON.
    final MapProperty processPropertiesLocal = ServerConfiguration.getProperty(ServerConfiguration.ProcessUserServerConfigDefault);
    // Throws if the remote data has no "ProcessUserServer" entry or it is not an object. That
    // exception reaches the catch in getServerConfInfo, and because this group is filled last,
    // only the process user group is lost.
    final JSONObject processProperties = (JSONObject) jsonData.get("ProcessUserServer");

    final List<CompareResult> processUserInfo = new ArrayList<>();

    CompareResult processUserServer = new CompareLibraryResult();
    processUserServer.setCompareName(BasePanel.getLangString("ServerConfigurationProcessUserServer"));
    // The property name joins the key and its group with "###". The URL and login entries below
    // use the same key###ProcessUserServer form.
    processUserServer.setServerPropertyName("ProcessUserType###ProcessUserServer");
    final String localProcessUserType = getStringValue(processPropertiesLocal.get("ProcessUserType"));
    processUserServer.setLocalResult(localProcessUserType);
    // optString returns "" for a missing key. A remote server without "ProcessUserType" therefore
    // compares as "" and matches none of the type branches below.
    final String remoteProcessUserType = processProperties.optString("ProcessUserType");
    processUserServer.setRemoteResult(remoteProcessUserType);
    // The comparison is exact and case-sensitive string equality of the two values as stored on
    // the result.
    boolean similarOrNot = processUserServer.getLocalResult().equals(processUserServer.getRemoteResult());
    processUserServer.setSimilar(similarOrNot);
    // Each entry carries a one-element list holding itself as its compare results. The list is a
    // mutable ArrayList, not the immutable List.of result.
    processUserServer.setCompareResults(new ArrayList<CompareResult>(List.of(processUserServer)));
    processUserInfo.add(processUserServer);

    CompareResult urlServer = new CompareLibraryResult();
    urlServer.setCompareName(BasePanel.getLangString("ServerConfigurationProcessUserServerUrl"));
    urlServer.setServerPropertyName("Url###ProcessUserServer");
    String localUrlServer = "";
    // The remote URL starts as the generic "Url" entry and is replaced only when the remote type
    // matches and the matching type-specific key is present. For example, a "ProcessUserBPC"
    // remote without the BPC URL key keeps its "Url" value. The local side has no such default: an
    // unrecognised local type yields "".
    String remoteUrlServer = processProperties.optString("Url");

    // The local URL key depends on the local type. The remote branch below picks its key from the
    // remote type, so servers of different types compare URLs taken from different keys.
    if (localProcessUserType.equals("ProcessUserBPC")) {
      localUrlServer = getStringValue(processPropertiesLocal.get(ServerConfiguration.BPCProcessUserServerUrl));
    } else if (localProcessUserType.equals("ProcessUserKeyCloak")) {
      localUrlServer = getStringValue(processPropertiesLocal.get(ServerConfiguration.KeycloakProcessUserServerUrl));
    } else if (localProcessUserType.equals("ProcessUserLDAP")) {
      localUrlServer = getStringValue(processPropertiesLocal.get(ServerConfiguration.LDAPProcessUserServerUrl));
    }

    if (remoteProcessUserType.equals("ProcessUserBPC") && processProperties.has(ServerConfiguration.BPCProcessUserServerUrl.getName())) {
      remoteUrlServer = processProperties.optString(ServerConfiguration.BPCProcessUserServerUrl.getName());
    } else if (remoteProcessUserType.equals("ProcessUserKeyCloak") && processProperties.has(ServerConfiguration.KeycloakProcessUserServerUrl.getName())) {
      remoteUrlServer = processProperties.optString(ServerConfiguration.KeycloakProcessUserServerUrl.getName());
    } else if (remoteProcessUserType.equals("ProcessUserLDAP") && processProperties.has(ServerConfiguration.LDAPProcessUserServerUrl.getName())) {
      remoteUrlServer = processProperties.optString(ServerConfiguration.LDAPProcessUserServerUrl.getName());
    }

    // The local and remote URLs are compared even when the two servers use different process user
    // types.
    urlServer.setLocalResult(localUrlServer);
    urlServer.setRemoteResult(remoteUrlServer);
    similarOrNot = urlServer.getLocalResult().equals(urlServer.getRemoteResult());
    urlServer.setSimilar(similarOrNot);
    urlServer.setCompareResults(new ArrayList<CompareResult>(List.of(urlServer)));
    processUserInfo.add(urlServer);

    CompareResult loginServer = new CompareLibraryResult();
    loginServer.setCompareName(BasePanel.getLangString("ServerConfigurationProcessUserServerLogin"));
    loginServer.setServerPropertyName("Login###ProcessUserServer");
    String localLogin = "";
    // The remote login is forced to "" when the remote type is "false" (case-insensitive) or
    // "ProcessUserBPC". Any other type starts from the generic "Login" entry. The local login is
    // set only for KeyCloak and LDAP, so two BPC servers always compare "" with "" and count as
    // similar.
    String remoteLogin = ("false".equalsIgnoreCase(remoteProcessUserType)) || "ProcessUserBPC".equals(remoteProcessUserType) ? "" : processProperties.optString("Login");

    if (localProcessUserType.equals("ProcessUserKeyCloak")) {
      localLogin = getStringValue(processPropertiesLocal.get(ServerConfiguration.KeyCloakLogin));
    } else if (localProcessUserType.equals("ProcessUserLDAP")) {
      localLogin = getStringValue(processPropertiesLocal.get(ServerConfiguration.LDAPLogin));
    }

    // The type-specific login key overrides the generic "Login" value only when present; otherwise
    // the generic value set above is kept.
    if (remoteProcessUserType.equals("ProcessUserKeyCloak")) {
      if (processProperties.has(ServerConfiguration.KeyCloakLogin.getName())) {
        remoteLogin = processProperties.optString(ServerConfiguration.KeyCloakLogin.getName());
      }
    } else if (remoteProcessUserType.equals("ProcessUserLDAP")) {
      if (processProperties.has(ServerConfiguration.LDAPLogin.getName())) {
        remoteLogin = processProperties.optString(ServerConfiguration.LDAPLogin.getName());
      }
    }

    loginServer.setLocalResult(localLogin);
    loginServer.setRemoteResult(remoteLogin);
    similarOrNot = loginServer.getLocalResult().equals(loginServer.getRemoteResult());
    loginServer.setSimilar(similarOrNot);
    loginServer.setCompareResults(new ArrayList<CompareResult>(List.of(loginServer)));
    processUserInfo.add(loginServer);

    return processUserInfo;
  }

}
