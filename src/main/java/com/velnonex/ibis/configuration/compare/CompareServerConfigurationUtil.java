/*
 * Compares this server's current ServerConfiguration values with a remote server's configuration
 * that arrives as JSON text, and produces CompareResult rows for a side-by-side view.
 * getServerConfInfo parses the text, takes its ServerConfiguration object and calls one builder
 * per section. Each builder reads a local value, mostly through getStringValue, reads the matching
 * remote key, and marks the pair similar only on exact String.equals. Sections are collected into
 * two levels of LinkedHashMap keyed by localized labels, so display order is insertion order.
 * Settings with many entries carry detail rows under a parent row. Nothing is kept between calls,
 * and an exception anywhere ends the build with only the groups finished so far.
 */
package com.velnonex.ibis.configuration.compare;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.velnonex.ibis.common.CurrentUser;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.PropertyFactory;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.DateTimeProperty;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.LanguagesProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.StringListProperty;
import com.velnonex.ibis.utils.property.type.StringProperty;
import com.velnonex.ibis.utils.property.type.TLSVersionsProperty;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.apache.commons.lang3.StringUtils;
import org.json.CDL;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Compares server configuration data and sorts the comparison results into their groups.
 *
 * Builds comparison rows between this server's configuration and a target server's configuration,
 * which is supplied as JSON. Each row holds a localized name, both values as strings, a similar
 * flag and its detail rows.
 *
 * Builds rows that compare each local ServerConfiguration setting with the same setting in a
 * remote JSON object. A pair counts as similar only on exact, case-sensitive string equality, so
 * both sides must be brought into the same text form before comparing.
 *
 * Compares this server's configuration with a remote configuration sent as JSON. It produces
 * CompareResult entries that hold a display name, the server property name, both values and an
 * equality flag.
 *
 * Builds side-by-side rows that compare this server's configuration with a remote configuration
 * given as JSON, one CompareResult per setting. Each row holds a display label, a server property
 * name, the local and remote values as strings, and whether the two are equal.
 *
 * Builds the rows for comparing this server's configuration with a remote server's configuration
 * sent as JSON. Each row holds a label, the property key, the local and remote values as strings,
 * and whether the two strings are exactly equal.
 *
 * Builds side-by-side comparisons of local server configuration values against values read from a
 * remote server's JSON data.
 *
 * Builds side-by-side rows for comparing this server's configuration with a remote server's
 * configuration, given as JSON. Each row holds a display name, a server property name, the local
 * and remote values as strings, and a similarity flag.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class CompareServerConfigurationUtil {

  // Shared trace logger with two uses: getServerConfInfo reports a failed build through it at
  // error level, and convertOAuthConfJSONToMAP reports OAuth JSON that Jackson could not read at
  // debug level.
  private static final IBISTracer TRACER = IBISTracer.getTracer(CompareServerConfigurationUtil.class);
  // Each constant below holds a key name as plain text. Several equal a JSON key, language key or
  // server property name that the builders further down write as literal text, so anyone renaming
  // a key has to keep both spellings in step by hand.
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
  // Holds the language key that getSFTPCipherAlgorithmCompareResult uses for its row label. The
  // remote JSON object that row compares lives under JschConfigurationType, the value of
  // JSCH_CONFIGURATION_TYPE, not under this text.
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
  // The lower-case text false. getProcessUserInfo compares the remote process user type against
  // this same literal with equalsIgnoreCase, so FALSE, False and false all leave the remote login
  // empty there.
  public static final String FALSE = "false";
  public static final String MIDNIGHT_TASK_TRIGGER_TIME = "MidnightTaskTriggerTime";
  public static final String LDAP_ATTRIBUTES = "LDAPAttributes";
  public static final String EXECUTE_QUEUED_PROCESSES = "ExecuteQueuedProcesses";
  public static final String ALARM_WF_FAILURES_PERIOD = "AlarmWFFailuresPeriod";
  // Equal to the remote key that getThreadInfo reads for the GUI thread priority. The scheduler
  // constant on the next line likewise equals the key read for the scheduler thread priority.
  public static final String GUI_THEAD_PRIORITY = "GUIThreadPriority";
  public static final String SCHEDULER_THEAD_PRIORITY = "SchedulerThreadPriority";
  // Equal to the JSON key under which the engine alarm settings arrive, and to the suffix after
  // ### in every engine alarm row's server property name, for example
  // AlarmWFQueueSize###AlarmWFEngine.
  public static final String ALARAM_WORKFLOW_ENGINE = "AlarmWFEngine";
  public static final String JSCH_CONFIGURATION_TYPE = "JschConfigurationType";
  // SystemLog1 to SystemLog5 here and QueueManager1 to QueueManager5 further down are the ten keys
  // that getUserDefinedColumnsInfo looks up by the same text in both the local user-defined column
  // map and the remote UserDefinedColumns object.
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
  // Equal to the key of the error-mail OAuth object inside the remote SMTPProperties;
  // getWFErrorEmailInfo reads that key to build the OAuth detail rows.
  public static final String SMTP_ATTRIBUTES = "SMTPErrorOAuthProperties";
  // Equal to the key of the monitoring OAuth object inside the remote MonitoringSMTPProperties;
  // getMonitorEmailNotificationInfo reads it to build the monitoring OAuth detail rows.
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
  // Equal to the remote key, and to the name of the temporary MapProperty, that getServerInfo uses
  // to render the remote per-node maintenance flags.
  public static final String NODE_MAINTENANCE_MODE_MAP = "NodeMaintenanceModeMap";
  // Equal to both the language key and the remote key of the mail TLS versions row in
  // getServerInfo.
  public static final String MAIL_CONNECTOR_SUPPORTED_TL_SVERSION = "MailConnectorSupportedTLSversion";
  public static final String USER_DEFINED_COLUMNS = "UserDefinedColumns";
  public static final String QUEUE_MANAGER_1 = "QueueManager1";
  public static final String QUEUE_MANAGER_2 = "QueueManager2";
  public static final String QUEUE_MANAGER_3 = "QueueManager3";
  public static final String QUEUE_MANAGER_4 = "QueueManager4";
  public static final String QUEUE_MANAGER_5 = "QueueManager5";
  // Equal to the language key that labels both OAuth switch rows and both OAuth parent rows, and
  // to the first part of the parent rows' server property names, such as
  // OAuthPropertyName###SMTPProperties.
  public static final String OAUTH_PROPERTY_NAME = "OAuthPropertyName";
	/**
	 * These names serve as the language key, the server property name and the top-level key read
	 * from the target JSON. Renaming the property changes all three.
	 *
   * These two names come from the ServerConfiguration definitions rather than literals, so they
   * follow any rename there.
   */
  public static final String CRL_EXPIRY_TIME = ServerConfiguration.CRLExpiryTime.getName();
  public static final String HSM_LOGOUT_TIME = ServerConfiguration.HsmSessionTimeOut.getName();

  // Keys whose values never become OAuth detail rows, on either side. Both the dotted and the
  // plain spelling are listed because compareResultDetail matches whole keys exactly. The list is
  // wrapped as unmodifiable, so no caller can add or remove entries at run time.
  private static final List<String> CREDENTIALS = Collections.unmodifiableList(Arrays.asList("OAUTH_PROPERTY.client_secret", "OAUTH_PROPERTY.password", "client_secret", "password"));

  // The private constructor throws, so the class cannot be instantiated even through reflection.
  // Every member is static and no state is kept between calls.
  private CompareServerConfigurationUtil() {
    throw new IllegalStateException("Utility class");
  }

  // Entry point. remoteResult must be JSON text whose top-level object holds a ServerConfiguration
  // object; otherwise the first two statements throw and an empty map is returned. The result maps
  // a group label to a map from section label to that section's rows. Every label except
  // Repository comes from getLangString, so the keys change with the display language.
  public static Map<String, Map<String, List<CompareResult>>> getServerConfInfo(final String remoteResult) {
    final Map<String, Map<String, List<CompareResult>>> serverConfigCompareInfo = new LinkedHashMap<>();
    try {
      // Only the inner ServerConfiguration object is passed on, and every key a builder reads is
      // relative to it. A remote payload that puts its settings at the top level therefore raises
      // JSONException and yields no groups.
      final JSONObject jsonObject = new JSONObject(remoteResult);
      final JSONObject data = jsonObject.getJSONObject("ServerConfiguration");

      // A group map goes into serverConfigCompareInfo only after all of its sections are built. If
      // any section throws, that whole group and every later group are missing, not just the
      // failing section. Example: an exception in getTraceInfo leaves the result with no logging,
      // management, alarming, portal or process user group.
      final Map<String, List<CompareResult>> loggingInfo = new LinkedHashMap<>();
      final List<CompareResult> auditInfo = getAuditInfo(data);
      // Every row list passes through CompareResultUtil.sortEmptyValueLast before it is stored.
      // The builders themselves return rows in the fixed order in which they create them.
      loggingInfo.put(BasePanel.getLangString("ServerConfigurationNodeAuditLog"), CompareResultUtil.sortEmptyValueLast(auditInfo));
      final List<CompareResult> traceList = getTraceInfo(data);
      loggingInfo.put(BasePanel.getLangString("ServerConfigurationNodeTraceLog"), CompareResultUtil.sortEmptyValueLast(traceList));
      final List<CompareResult> webServiceLog = getWebServiceInfo(data);
      loggingInfo.put(BasePanel.getLangString("ServerConfigurationNodeWebServiceLog"), CompareResultUtil.sortEmptyValueLast(webServiceLog));
      final List<CompareResult> userDefinedColumns = getUserDefinedColumnsInfo(data);
      loggingInfo.put(BasePanel.getLangString("ServerConfigurationNodeUserDefinedColumns"), CompareResultUtil.sortEmptyValueLast(userDefinedColumns));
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
      // This section key is the literal text Repository and does not go through getLangString,
      // unlike every other label here, so it reads the same in any display language.
      administrationInfo.put("Repository", CompareResultUtil.sortEmptyValueLast(repositoryList));
      final List<CompareResult> revisionList = getRevisionInfo(data);
      administrationInfo.put(BasePanel.getLangString("Revision.Configuration"), CompareResultUtil.sortEmptyValueLast(revisionList));
      final List<CompareResult> dbList = getDataBaseInfo(data);
      administrationInfo.put(BasePanel.getLangString("ServerConfigurationNodeDBCache"), CompareResultUtil.sortEmptyValueLast(dbList));
      final List<CompareResult> deletedataList = getDeletedataInfo(data);
      administrationInfo.put(BasePanel.getLangString("StaleDataDeletionHeading"), CompareResultUtil.sortEmptyValueLast(deletedataList));
      // The HSM section is built only when CurrentUser reports either of the two named connector
      // plugins as available. Otherwise the management group has no HSM entry at all.
      if (CurrentUser.checkIfPluginIsAvailable("BSI-AS4 Connector") || CurrentUser.checkIfPluginIsAvailable("HSM Connector")) {
        final List<CompareResult> hsmConfigurationList = getHsmConfigurationInfo(data);
        administrationInfo.put(BasePanel.getLangString("HsmHeading"), CompareResultUtil.sortEmptyValueLast(hsmConfigurationList));
      }

      // The management group is stored only here, after the optional HSM section, which keeps that
      // section last in the group.
      serverConfigCompareInfo.put(BasePanel.getLangString("ServerConfigurationNodeManagement"), administrationInfo);

      // Alarming group, in this insertion order: error mail, monitoring mail, SNMP, system
      // environment alarms, then engine alarms.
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
      // The engine alarm section is added last in the alarming group. Its rows are parents whose
      // detail lists hold the individual alarm settings.
      monitoringInfo.put(BasePanel.getLangString("ServerConfigurationNodeServer"), CompareResultUtil.sortEmptyValueLast(velnonexProcessEngineList));

      serverConfigCompareInfo.put(BasePanel.getLangString("ServerConfigurationNodeAlarming"), monitoringInfo);

      // The portal and process user groups each hold a single section. They keep the same nested
      // map shape as the larger groups, so a caller walks every group the same way.
      final Map<String, List<CompareResult>> portalInfo = new LinkedHashMap<>();
      final List<CompareResult> portalServerList = getPortalServerInfo(data);
      portalInfo.put(BasePanel.getLangString("ServerConfigurationPortal"), CompareResultUtil.sortEmptyValueLast(portalServerList));
      serverConfigCompareInfo.put(BasePanel.getLangString("ServerConfigurationNodePortal"), portalInfo);

      final Map<String, List<CompareResult>> processUserInfo = new LinkedHashMap<>();
      final List<CompareResult> processServerList = getProcessUserInfo(data);
      processUserInfo.put(BasePanel.getLangString("ServerConfigurationNodeProcessUserServer"), CompareResultUtil.sortEmptyValueLast(processServerList));
      serverConfigCompareInfo.put(BasePanel.getLangString("ServerConfigurationNodeProcessUser"), processUserInfo);
    } catch (final Exception ex) {
      // The catch covers everything the builders raise: JSONException for missing or mistyped
      // remote keys, ClassCastException from the casts to JSONObject, ParseException from the
      // trigger time conversions, and NullPointerException from absent local entries. Only the
      // exception's text is concatenated into the message.
      TRACER.error("Error while filtering the result of server configuration" + ex);
    }

    // Never returns null. After a failure the map holds just the groups stored before the
    // exception, so callers get a shorter result rather than an error.
    return serverConfigCompareInfo;
  }

  /**
   * Builds the comparison entries (type, URL, login) of the local and the remote process user server.
   * @param jsonData remote server configuration data
   * @return the comparison entries
   */
  private static List<CompareResult> getProcessUserInfo(JSONObject jsonData) {
    // Local values come from the process user server MapProperty. Remote values come from the
    // ProcessUserServer object, which is cast without a check: a missing key throws JSONException
    // and a non-object value throws ClassCastException, and either one ends the whole build in
    // getServerConfInfo.
    final MapProperty processPropertiesLocal = ServerConfiguration.getProperty(ServerConfiguration.ProcessUserServerConfigDefault);
    final JSONObject processProperties = (JSONObject) jsonData.get("ProcessUserServer");

    final List<CompareResult> processUserInfo = new ArrayList<>();

    CompareResult processUserServer = new CompareLibraryResult();
    processUserServer.setCompareName(BasePanel.getLangString("ServerConfigurationProcessUserServer"));
    processUserServer.setServerPropertyName("ProcessUserType###ProcessUserServer");
    // getStringValue turns a missing local type into an empty string, so the equals calls on
    // localProcessUserType below never meet null. optString also yields an empty string for an
    // absent remote key, so two unset types compare as similar.
    final String localProcessUserType = getStringValue(processPropertiesLocal.get("ProcessUserType"));
    processUserServer.setLocalResult(localProcessUserType);
    final String remoteProcessUserType = processProperties.optString("ProcessUserType");
    processUserServer.setRemoteResult(remoteProcessUserType);
    // Similarity is exact text equality, so a type string that differs only in letter case counts
    // as different, and it also fails every type test further down.
    boolean similarOrNot = processUserServer.getLocalResult().equals(processUserServer.getRemoteResult());
    processUserServer.setSimilar(similarOrNot);
    // The row lists itself as its only detail row. Single-setting rows throughout this class
    // follow this pattern, so expanding such a row shows the row itself.
    processUserServer.setCompareResults(new ArrayList<CompareResult>(List.of(processUserServer)));
    processUserInfo.add(processUserServer);

    CompareResult urlServer = new CompareLibraryResult();
    urlServer.setCompareName(BasePanel.getLangString("ServerConfigurationProcessUserServerUrl"));
    urlServer.setServerPropertyName("Url###ProcessUserServer");
    String localUrlServer = "";
    // The remote URL starts from the generic Url field. It is replaced only when the remote type
    // is one of the three known ones and the JSON also carries that type's own URL key. The local
    // URL has no generic fallback and stays empty for any other local type. Example: remote type
    // ProcessUserLDAP without the LDAP URL key keeps its Url value.
    String remoteUrlServer = processProperties.optString("Url");

    if (localProcessUserType.equals("ProcessUserBPC")) {
      localUrlServer = getStringValue(processPropertiesLocal.get(ServerConfiguration.BPCProcessUserServerUrl));
    } else if (localProcessUserType.equals("ProcessUserKeyCloak")) {
      localUrlServer = getStringValue(processPropertiesLocal.get(ServerConfiguration.KeycloakProcessUserServerUrl));
    } else if (localProcessUserType.equals("ProcessUserLDAP")) {
      localUrlServer = getStringValue(processPropertiesLocal.get(ServerConfiguration.LDAPProcessUserServerUrl));
    }

    // The has check keeps the Url fallback when the type-specific key is absent; calling optString
    // alone would overwrite it with an empty string.
    if (remoteProcessUserType.equals("ProcessUserBPC") && processProperties.has(ServerConfiguration.BPCProcessUserServerUrl.getName())) {
      remoteUrlServer = processProperties.optString(ServerConfiguration.BPCProcessUserServerUrl.getName());
    } else if (remoteProcessUserType.equals("ProcessUserKeyCloak") && processProperties.has(ServerConfiguration.KeycloakProcessUserServerUrl.getName())) {
      remoteUrlServer = processProperties.optString(ServerConfiguration.KeycloakProcessUserServerUrl.getName());
    } else if (remoteProcessUserType.equals("ProcessUserLDAP") && processProperties.has(ServerConfiguration.LDAPProcessUserServerUrl.getName())) {
      remoteUrlServer = processProperties.optString(ServerConfiguration.LDAPProcessUserServerUrl.getName());
    }

    urlServer.setLocalResult(localUrlServer);
    urlServer.setRemoteResult(remoteUrlServer);
    // URLs are compared as exact text, so a trailing slash on only one side is enough to mark the
    // pair as different.
    similarOrNot = urlServer.getLocalResult().equals(urlServer.getRemoteResult());
    urlServer.setSimilar(similarOrNot);
    urlServer.setCompareResults(new ArrayList<CompareResult>(List.of(urlServer)));
    processUserInfo.add(urlServer);

    CompareResult loginServer = new CompareLibraryResult();
    loginServer.setCompareName(BasePanel.getLangString("ServerConfigurationProcessUserServerLogin"));
    loginServer.setServerPropertyName("Login###ProcessUserServer");
    String localLogin = "";
    // The remote login starts empty when the remote type is false in any letter case or is
    // ProcessUserBPC, and otherwise starts from the Login field. Only the KeyCloak and LDAP types
    // can then replace it with their own login key. Locally, a BPC or unknown type keeps an empty
    // login, so a BPC type on both sides compares as similar on this row.
    String remoteLogin = ("false".equalsIgnoreCase(remoteProcessUserType)) || "ProcessUserBPC".equals(remoteProcessUserType) ? "" : processProperties.optString("Login");

    if (localProcessUserType.equals("ProcessUserKeyCloak")) {
      localLogin = getStringValue(processPropertiesLocal.get(ServerConfiguration.KeyCloakLogin));
    } else if (localProcessUserType.equals("ProcessUserLDAP")) {
      localLogin = getStringValue(processPropertiesLocal.get(ServerConfiguration.LDAPLogin));
    }

    // For these two types the has check again keeps the Login fallback when the type-specific key
    // is missing, mirroring the URL logic above.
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

// Builds the comparison entries for the portal server settings and the
// alarm workflow engine settings, comparing local values with remote JSON values.
  private static List<CompareResult> getPortalServerInfo(JSONObject pJSONObject) {
    // The remote PortalServer object is cast without a check, so a missing key or a non-object
    // value ends the whole build. The local side is the default portal server MapProperty.
    JSONObject portalProperties = (JSONObject)pJSONObject.get("PortalServer");
    MapProperty portalPropertiesLocal = ServerConfiguration.getProperty(ServerConfiguration.PortalServerConfigDefault);
    List<CompareResult> portalInfo = new ArrayList<>();

    //Compare the portal server type
    CompareResult portalServer = new CompareLibraryResult();
    portalServer.setCompareName(BasePanel.getLangString("ServerConfigurationPortal"));
    portalServer.setServerPropertyName("PortalServerType###PortalServer");

    // The local portal type decides which local fields are read for the URL, login and process
    // engine URL rows. An unset type becomes an empty string and leaves all three local values
    // empty.
    String localPortalServerType = getStringValue(portalPropertiesLocal.get("PortalServerType"));
    portalServer.setLocalResult(localPortalServerType);
    String remotePortalServerType = portalProperties.optString("PortalServerType");
    portalServer.setRemoteResult(remotePortalServerType);

    boolean similarOrNot = portalServer.getLocalResult().equals(portalServer.getRemoteResult());
    portalServer.setSimilar(similarOrNot);
    portalServer.setCompareResults(new ArrayList<>(List.of(portalServer)));
    portalInfo.add(portalServer);

    //Compare the URL of portal server
    CompareResult urlPortalServer = new CompareLibraryResult();
    urlPortalServer.setCompareName(BasePanel.getLangString("ServerConfigurationPortalServerUrl"));
    urlPortalServer.setServerPropertyName("Url###PortalServer");
    String remoteUrlServer = portalProperties.optString("Url");
    // Only the exact type text tested below gives the local side a URL; any other local type
    // compares an empty string. The remote side keeps its generic Url field unless its type is
    // that same text and it also carries the type-specific URL key.
    String localUrlServer = "";

    if(localPortalServerType.equals("Business Process Center")){
      localUrlServer = getStringValue(portalPropertiesLocal.get(ServerConfiguration.BPCPortalServerUrl));
    }

    if(remotePortalServerType.equals("Business Process Center") && portalProperties.has(ServerConfiguration.BPCPortalServerUrl.getName())){
      remoteUrlServer = portalProperties.optString(ServerConfiguration.BPCPortalServerUrl.getName());
    }

    urlPortalServer.setLocalResult(localUrlServer);
    urlPortalServer.setRemoteResult(remoteUrlServer);

    similarOrNot = urlPortalServer.getLocalResult().equals(urlPortalServer.getRemoteResult());
    urlPortalServer.setSimilar(similarOrNot);
    urlPortalServer.setCompareResults(new ArrayList<>(List.of(urlPortalServer)));
    portalInfo.add(urlPortalServer);

    //Compare the login of the portal server user
    CompareResult loginUserServer = new CompareLibraryResult();
    loginUserServer.setCompareName(BasePanel.getLangString("ServerConfigurationPortalServerLogin"));
    loginUserServer.setServerPropertyName("Login###PortalServer");

    String localLogin = "";
    // The remote fallback reads the key spelled LOGIN in upper case. org.json keys are
    // case-sensitive, so a field named Login does not supply this value.
    String remoteLogin = portalProperties.optString("LOGIN");

    if(localPortalServerType.equals("Business Process Center")){
      localLogin = getStringValue(portalPropertiesLocal.get(ServerConfiguration.BPCPortalServerLogin));
    }

    // When both portal types match the tested text, the two type-specific login values are
    // compared. When only the local type matches, its login is set against the remote LOGIN
    // fallback.
    if(remotePortalServerType.equals("Business Process Center") && portalProperties.has(ServerConfiguration.BPCPortalServerLogin.getName())){
      remoteLogin = portalProperties.optString(ServerConfiguration.BPCPortalServerLogin.getName());
    }

    loginUserServer.setLocalResult(localLogin);
    loginUserServer.setRemoteResult(remoteLogin);

    similarOrNot = loginUserServer.getLocalResult().equals(loginUserServer.getRemoteResult());
    loginUserServer.setSimilar(similarOrNot);
    loginUserServer.setCompareResults(new ArrayList<>(List.of(loginUserServer)));
    portalInfo.add(loginUserServer);

    //Compare the URL of process engine
    CompareResult urlProcessEngine = new CompareLibraryResult();
    urlProcessEngine.setCompareName(BasePanel.getLangString("ServerConfigurationPortalISServerUrl"));
    urlProcessEngine.setServerPropertyName("ISUrl###PortalServer");

    String localISUrl = "";
    // Same type gate as the URL and login rows: a local type other than the tested text compares
    // an empty string against the remote ISUrl value, or against the remote type-specific value
    // when that key exists.
    String remoteISUrl = portalProperties.optString("ISUrl");

    if(localPortalServerType.equals("Business Process Center")){
      localISUrl = getStringValue(portalPropertiesLocal.get(ServerConfiguration.BPCPortalISServerUrl));
    }

    if(remotePortalServerType.equals("Business Process Center") && portalProperties.has(ServerConfiguration.BPCPortalISServerUrl.getName())){
      remoteISUrl = portalProperties.optString(ServerConfiguration.BPCPortalISServerUrl.getName());
    }

    urlProcessEngine.setLocalResult(localISUrl);
    urlProcessEngine.setRemoteResult(remoteISUrl);

    similarOrNot = urlProcessEngine.getLocalResult().equals(urlProcessEngine.getRemoteResult());
    urlProcessEngine.setSimilar(similarOrNot);
    urlProcessEngine.setCompareResults(new ArrayList<>(List.of(urlProcessEngine)));
    portalInfo.add(urlProcessEngine);

    //Compare the logs path of portlets
    CompareResult logPortlets = new CompareLibraryResult();
    // The log directory, backend key and identity provider rows are read regardless of portal
    // type, straight from the local map and the remote object, so they can differ even when both
    // servers use some other portal type.
    logPortlets.setCompareName(BasePanel.getLangString("ServerConfigurationPortalServerLogsDir"));
    logPortlets.setServerPropertyName("PortletsLogsDir###PortalServer");
    logPortlets.setLocalResult(getStringValue(portalPropertiesLocal.get(ServerConfiguration.PortalLogsDir)) );
    logPortlets.setRemoteResult(portalProperties.optString("PortletsLogsDir"));

    similarOrNot = logPortlets.getLocalResult().equals(logPortlets.getRemoteResult());
    logPortlets.setSimilar(similarOrNot);
    logPortlets.setCompareResults(new ArrayList<>(List.of(logPortlets)));
    portalInfo.add(logPortlets);

    //Compare the Backend Connection of portlets
    CompareResult backConnBpcPortalServer = new CompareLibraryResult();
    backConnBpcPortalServer.setCompareName(BasePanel.getLangString("ServerConfigurationBPCPortalServerBackendKey"));
    backConnBpcPortalServer.setServerPropertyName("BPCPortalServerBackendKeys###PortalServer");
    backConnBpcPortalServer.setLocalResult( getStringValue(portalPropertiesLocal.get(ServerConfiguration.BPCPortalServerBackendKey)) );
    backConnBpcPortalServer.setRemoteResult(portalProperties.optString("BPCPortalServerBackendKeys"));

    similarOrNot = backConnBpcPortalServer.getLocalResult().equals(backConnBpcPortalServer.getRemoteResult());
    backConnBpcPortalServer.setSimilar(similarOrNot);
    backConnBpcPortalServer.setCompareResults(new ArrayList<>(List.of(backConnBpcPortalServer)));
    portalInfo.add(backConnBpcPortalServer);

    //Compare Identity Providers
    CompareResult bpcIdentityProvider = new CompareLibraryResult();
    bpcIdentityProvider.setCompareName(BasePanel.getLangString("ServerConfigurationBPCIDPType"));
    bpcIdentityProvider.setServerPropertyName("BPCPortalServerIdentityProviders###PortalServer");
    // For structured remote values optString returns their JSON text, while the local side is
    // whatever getStringValue renders. The row is therefore similar only when both renderings are
    // the same character for character.
    bpcIdentityProvider.setLocalResult(getStringValue(portalPropertiesLocal.get(ServerConfiguration.BPCIdentityProviders)));
    bpcIdentityProvider.setRemoteResult(portalProperties.optString("BPCPortalServerIdentityProviders"));

    similarOrNot = bpcIdentityProvider.getLocalResult().equals(bpcIdentityProvider.getRemoteResult());
    bpcIdentityProvider.setSimilar(similarOrNot);
    bpcIdentityProvider.setCompareResults(new ArrayList<>(List.of(bpcIdentityProvider)));
    portalInfo.add(bpcIdentityProvider);

    return portalInfo;
  }

  // Builds the engine alarm section as three parent rows in fixed order: queue size, faulty
  // workflows, then transactions. Each helper appends to the list passed in instead of returning
  // one. The remote AlarmWFEngine object is cast without a check, so a missing key ends the whole
  // build.
  private static List<CompareResult> getVelnonexProcessEngineInfo(JSONObject pJSONObject) {
    List<CompareResult> velnonexProcessEngineList = new ArrayList<>();
    MapProperty alarmWFEngineLocalMapProperty = ServerConfiguration.getProperty(ServerConfiguration.AlarmWFEngine);
    JSONObject alarmWFEngineTargetJSONObject = (JSONObject)pJSONObject.get("AlarmWFEngine");

    getControlWorkflowQueue(alarmWFEngineLocalMapProperty, alarmWFEngineTargetJSONObject,velnonexProcessEngineList);
    getControlFaultyWorkflows(alarmWFEngineLocalMapProperty, alarmWFEngineTargetJSONObject,velnonexProcessEngineList);
    getControlWorkflows(alarmWFEngineLocalMapProperty, alarmWFEngineTargetJSONObject,velnonexProcessEngineList);

    return velnonexProcessEngineList;
  }

  /**
   * Adds the comparison of the workflow transaction alarm settings
   * @param alarmWFEngineLocalMapProperty properties of the local server
   * @param alarmWFEngineTargetJSONObject properties of the target server
   * @param velnonexProcessEngineList List of serverConfig properties
   */
  private static void getControlWorkflows(MapProperty alarmWFEngineLocalMapProperty, JSONObject alarmWFEngineTargetJSONObject, List<CompareResult> velnonexProcessEngineList) {
    //Compare workflow transaction information
    CompareResult controlWorkflows = new CompareResult();
    // The parent row shows the ClickForMoreDetails text on both sides and gets no server property
    // name. Its similar flag is computed at the end from its three child rows, not from its own
    // two texts.
    controlWorkflows.setCompareName(BasePanel.getLangString("AlarmWFTransactions"));
    String messageUrlViewComparison = BasePanel.getLangString("ClickForMoreDetails");

    controlWorkflows.setLocalResult(messageUrlViewComparison);
    controlWorkflows.setRemoteResult(messageUrlViewComparison);

    List<CompareResult> controlWorkflowsList = new ArrayList<>();

    CompareLibraryResult controlWorkflow = new CompareLibraryResult();
    controlWorkflow.setCompareName(BasePanel.getLangString("AlarmWFTransactions"));
    controlWorkflow.setServerPropertyName("AlarmWFTransactions###AlarmWFEngine");
    controlWorkflow.setLocalResult(getStringValue(alarmWFEngineLocalMapProperty.get(ServerConfiguration.AlarmWFTransactions)));
    // String.valueOf(get) throws JSONException when the key is absent and renders a JSON null as
    // the text null. optString, which the queue-size rows use, yields an empty string in both
    // cases. A remote number 10 becomes the text 10 and matches a local value rendered as 10.
    controlWorkflow.setRemoteResult(String.valueOf(alarmWFEngineTargetJSONObject.get("AlarmWFTransactions")));

    //Acording with the values the comparison is similar or not
    boolean similarOrNot = controlWorkflow.getLocalResult().equals(controlWorkflow.getRemoteResult());
    controlWorkflow.setSimilar(similarOrNot);
    // These child rows get no compare results of their own, unlike the single-setting rows
    // elsewhere; only the parent holds a detail list.
    controlWorkflowsList.add(controlWorkflow);

    //Compare the limit
    CompareResult maxNumber = new CompareLibraryResult();
    maxNumber.setCompareName(BasePanel.getLangString("AlarmWFTransactionsLimit"));
    maxNumber.setServerPropertyName("AlarmWFTransactionsLimit###AlarmWFEngine");
    maxNumber.setLocalResult(getStringValue(alarmWFEngineLocalMapProperty.get(ServerConfiguration.AlarmWFTransactionsLimit)));
    maxNumber.setRemoteResult(String.valueOf(alarmWFEngineTargetJSONObject.get("AlarmWFTransactionsLimit")));

    //Acording with the values the comparison is similar or not
    similarOrNot = maxNumber.getLocalResult().equals(maxNumber.getRemoteResult());
    maxNumber.setSimilar(similarOrNot);
    controlWorkflowsList.add(maxNumber);

    CompareResult timeInterval = new CompareLibraryResult();
    timeInterval.setCompareName(BasePanel.getLangString("AlarmWFTransactionsPeriod"));
    timeInterval.setServerPropertyName("AlarmWFTransactionsPeriod###AlarmWFEngine");
    timeInterval.setLocalResult(getStringValue(alarmWFEngineLocalMapProperty.get(ServerConfiguration.AlarmWFTransactionsPeriod)));
    timeInterval.setRemoteResult(String.valueOf(alarmWFEngineTargetJSONObject.get("AlarmWFTransactionsPeriod")));

    //Acording with the values the comparison is similar or not
    similarOrNot = timeInterval.getLocalResult().equals(timeInterval.getRemoteResult());
    timeInterval.setSimilar(similarOrNot);
    controlWorkflowsList.add(timeInterval);

    controlWorkflows.setCompareResults(controlWorkflowsList);
    // At this point similarOrNot holds the period row's result, so the parent is similar only if
    // all three children are. Example: active true against true and limit 10 against 10, but
    // period 60 against 30, gives false.
    controlWorkflows.setSimilar(controlWorkflow.getLocalResult().equals(controlWorkflow.getRemoteResult()) && maxNumber.getLocalResult().equals(maxNumber.getRemoteResult()) && similarOrNot);
    velnonexProcessEngineList.add(controlWorkflows);
  }

  /**
   * Adds the comparison of the faulty workflow alarm settings
   * @param alarmWFEngineLocalMapProperty of the local server
   * @param alarmWFEngineTargetJSONObject remote properties of the server
   * @param velnonexProcessEngineList List of serverconfig properties
   */
  private static void getControlFaultyWorkflows(MapProperty alarmWFEngineLocalMapProperty, JSONObject alarmWFEngineTargetJSONObject, List<CompareResult> velnonexProcessEngineList) {
    CompareResult controlFaultyWorkflows = new CompareResult();
    // Same three-child structure as the transaction group, for the failure alarm keys. The remote
    // values again go through String.valueOf(get), so each of the three keys must be present.
    controlFaultyWorkflows.setCompareName(BasePanel.getLangString("AlarmWFFailures"));
    String messageUrlViewComparison = BasePanel.getLangString("ClickForMoreDetails");
    controlFaultyWorkflows.setLocalResult(messageUrlViewComparison);
    controlFaultyWorkflows.setRemoteResult(messageUrlViewComparison);

    List<CompareResult> faultyWorkflowQueue = new ArrayList<>();

    CompareResult controlFaultyWorkflow = new CompareLibraryResult();
    controlFaultyWorkflow.setCompareName(BasePanel.getLangString("AlarmWFFailures"));
    controlFaultyWorkflow.setServerPropertyName("AlarmWFFailures###AlarmWFEngine");
    controlFaultyWorkflow.setLocalResult(getStringValue(alarmWFEngineLocalMapProperty.get(ServerConfiguration.AlarmWFFailures)));
    controlFaultyWorkflow.setRemoteResult(String.valueOf(alarmWFEngineTargetJSONObject.get("AlarmWFFailures")));

    //Acording with the values the comparison is similar or not
    boolean similarOrNot = controlFaultyWorkflow.getLocalResult().equals(controlFaultyWorkflow.getRemoteResult());
    controlFaultyWorkflow.setSimilar(similarOrNot);
    faultyWorkflowQueue.add(controlFaultyWorkflow);

    //Compare the limit
    CompareResult maxNumber = new CompareLibraryResult();
    maxNumber.setCompareName(BasePanel.getLangString("AlarmWFFailuresLimit"));
    maxNumber.setServerPropertyName("AlarmWFFailuresLimit###AlarmWFEngine");
    maxNumber.setLocalResult(getStringValue(alarmWFEngineLocalMapProperty.get(ServerConfiguration.AlarmWFFailuresLimit)));
    maxNumber.setRemoteResult(String.valueOf(alarmWFEngineTargetJSONObject.get("AlarmWFFailuresLimit")));

    //Acording with the values the comparison is similar or not
    similarOrNot = maxNumber.getLocalResult().equals(maxNumber.getRemoteResult());
    maxNumber.setSimilar(similarOrNot);
    faultyWorkflowQueue.add(maxNumber);

    CompareResult timeInterval = new CompareLibraryResult();
    timeInterval.setCompareName(BasePanel.getLangString("AlarmWFFailuresPeriod"));
    timeInterval.setServerPropertyName("AlarmWFFailuresPeriod###AlarmWFEngine");
    timeInterval.setLocalResult(getStringValue(alarmWFEngineLocalMapProperty.get(ServerConfiguration.AlarmWFFailuresPeriod)));
    timeInterval.setRemoteResult(String.valueOf(alarmWFEngineTargetJSONObject.get("AlarmWFFailuresPeriod")));

    //Acording with the values the comparison is similar or not
    similarOrNot = timeInterval.getLocalResult().equals(timeInterval.getRemoteResult());
    timeInterval.setSimilar(similarOrNot);
    faultyWorkflowQueue.add(timeInterval);

    controlFaultyWorkflows.setCompareResults(faultyWorkflowQueue);
    // similarOrNot still holds the period comparison here, so the parent flag is the AND of all
    // three child comparisons. They are recomputed from the row texts rather than read from the
    // child flags.
    controlFaultyWorkflows.setSimilar(controlFaultyWorkflow.getLocalResult().equals(controlFaultyWorkflow.getRemoteResult()) && maxNumber.getLocalResult().equals(maxNumber.getRemoteResult()) && similarOrNot);
    velnonexProcessEngineList.add(controlFaultyWorkflows);
  }

/**
 * Adds the comparison of the workflow queue alarm settings
 * @param alarmWFEngineLocalMapProperty properties of the local server
 * @param alarmWFEngineTargetJSONObject properties of the target server
 * @param velnonexProcessEngineList List of serverConfig properties
 */
  private static void getControlWorkflowQueue(MapProperty alarmWFEngineLocalMapProperty, JSONObject alarmWFEngineTargetJSONObject, List<CompareResult> velnonexProcessEngineList) {
    // Parent row for the queue-size alarm group. Unlike its two sibling groups, its children read
    // the remote side with optString, so a missing key compares as an empty string instead of
    // throwing.
    CompareResult alarmSystemInterval = new CompareResult();
    alarmSystemInterval.setCompareName(BasePanel.getLangString("AlarmWFQueueSize"));
    String messageUrlViewComparison = BasePanel.getLangString("ClickForMoreDetails");
    alarmSystemInterval.setLocalResult(messageUrlViewComparison);
    alarmSystemInterval.setRemoteResult(messageUrlViewComparison);

    List<CompareResult> controlWorkflowQueue = new ArrayList<>();
    //Compare Queue information
    CompareLibraryResult alarmWFQueueSize = new CompareLibraryResult();
    alarmWFQueueSize.setCompareName(BasePanel.getLangString("AlarmWFQueueSize"));
    alarmWFQueueSize.setServerPropertyName("AlarmWFQueueSize###AlarmWFEngine");
    alarmWFQueueSize.setLocalResult(getStringValue(alarmWFEngineLocalMapProperty.get(ServerConfiguration.AlarmWFQueueSize)));
    // With optString, both an absent key and a JSON null on the remote side compare as an empty
    // string, which matches an unset local value.
    alarmWFQueueSize.setRemoteResult(alarmWFEngineTargetJSONObject.optString("AlarmWFQueueSize"));

    //Acording with the values the comparison is similar or not
    boolean similarOrNot = alarmWFQueueSize.getLocalResult().equals(alarmWFQueueSize.getRemoteResult());
    alarmWFQueueSize.setSimilar(similarOrNot);
    controlWorkflowQueue.add(alarmWFQueueSize);

    //Compare the limit
    CompareLibraryResult alarmWFQueueSizeLimit = new CompareLibraryResult();
    alarmWFQueueSizeLimit.setCompareName(BasePanel.getLangString("AlarmWFQueueSizeLimit"));
    alarmWFQueueSizeLimit.setServerPropertyName("AlarmWFQueueSizeLimit###AlarmWFEngine");
    alarmWFQueueSizeLimit.setLocalResult(getStringValue(alarmWFEngineLocalMapProperty.get(ServerConfiguration.AlarmWFQueueSizeLimit)));
    alarmWFQueueSizeLimit.setRemoteResult(alarmWFEngineTargetJSONObject.optString("AlarmWFQueueSizeLimit"));

    //Acording with the values the comparison is similar or not
    similarOrNot = alarmWFQueueSizeLimit.getLocalResult().equals(alarmWFQueueSizeLimit.getRemoteResult());
    alarmWFQueueSizeLimit.setSimilar(similarOrNot);
    controlWorkflowQueue.add(alarmWFQueueSizeLimit);

    CompareLibraryResult alarmWFQueueSizePeriod = new CompareLibraryResult();
    alarmWFQueueSizePeriod.setCompareName(BasePanel.getLangString("AlarmWFQueueSizePeriod"));
    alarmWFQueueSizePeriod.setServerPropertyName("AlarmWFQueueSizePeriod###AlarmWFEngine");
    alarmWFQueueSizePeriod.setLocalResult(getStringValue(alarmWFEngineLocalMapProperty.get(ServerConfiguration.AlarmWFQueueSizePeriod)));
    alarmWFQueueSizePeriod.setRemoteResult(alarmWFEngineTargetJSONObject.optString("AlarmWFQueueSizePeriod"));

    //Acording with the values the comparison is similar or not
    similarOrNot = alarmWFQueueSizePeriod.getLocalResult().equals(alarmWFQueueSizePeriod.getRemoteResult());
    alarmWFQueueSizePeriod.setSimilar(similarOrNot);
    controlWorkflowQueue.add(alarmWFQueueSizePeriod);

    alarmSystemInterval.setCompareResults(controlWorkflowQueue);
    // As in the other two groups, the final similarOrNot is the period row's result, so the parent
    // is similar only when size, limit and period all match.
    alarmSystemInterval.setSimilar(alarmWFQueueSize.getLocalResult().equals(alarmWFQueueSize.getRemoteResult()) && alarmWFQueueSizeLimit.getLocalResult().equals(alarmWFQueueSizeLimit.getRemoteResult()) && similarOrNot);
    velnonexProcessEngineList.add(alarmSystemInterval);
  }

	/**
	 * this method will compare System Environment general information of source server with the target server.
	 *
	 * @param jsonData conten of target server.
	 * @return return the List Of CompareResult object.
	 */
	private static List<CompareResult> getSystemEnvironmentInfo(JSONObject jsonData) {
		List<CompareResult> systemEnvironmentList = new ArrayList<>();

		// Five flat rows compare the local AlarmSystem MapProperty with the remote AlarmSystem
		// object. Each server property name has the form key###AlarmSystem, the key-then-container
		// form used throughout this class.
		MapProperty alarmSystemLocalMapProperty = ServerConfiguration.getProperty(ServerConfiguration.AlarmSystem);
		JSONObject alarmSystemTargetJSONObject = (JSONObject) jsonData.get("AlarmSystem");

		/* comparing the local alarm system settings with the remote ones */
		CompareResult alarmSystemInterval = new CompareLibraryResult();
		alarmSystemInterval.setCompareName(BasePanel.getLangString("AlarmSystemInterval"));
		alarmSystemInterval.setServerPropertyName("AlarmSystemInterval###AlarmSystem");
		alarmSystemInterval.setLocalResult(getStringValue(alarmSystemLocalMapProperty.get(ServerConfiguration.AlarmSystemInterval)));
		alarmSystemInterval.setRemoteResult(alarmSystemTargetJSONObject.optString("AlarmSystemInterval"));
		// Equality is plain text equality: a local 80 and a remote 80.0 differ even though the
		// numbers are equal, because optString renders a JSON decimal with its fractional part.
		boolean similarOrNot = alarmSystemInterval.getLocalResult().equals(alarmSystemInterval.getRemoteResult());
		alarmSystemInterval.setSimilar(similarOrNot);
		alarmSystemInterval.setCompareResults(new ArrayList<CompareResult>(List.of(alarmSystemInterval)));
		systemEnvironmentList.add(alarmSystemInterval);

		CompareResult alarmSystemHD = new CompareLibraryResult();
		alarmSystemHD.setCompareName(BasePanel.getLangString("AlarmSystemHD"));
		alarmSystemHD.setServerPropertyName("AlarmSystemHD###AlarmSystem");
		alarmSystemHD.setLocalResult(getStringValue(alarmSystemLocalMapProperty.get(ServerConfiguration.AlarmSystemHD)));
		alarmSystemHD.setRemoteResult(alarmSystemTargetJSONObject.optString("AlarmSystemHD"));
		similarOrNot = alarmSystemHD.getLocalResult().equals(alarmSystemHD.getRemoteResult());
		alarmSystemHD.setSimilar(similarOrNot);
		alarmSystemHD.setCompareResults(new ArrayList<CompareResult>(List.of(alarmSystemHD)));
		systemEnvironmentList.add(alarmSystemHD);

		CompareResult alarmSystemHDLimit = new CompareLibraryResult();
		alarmSystemHDLimit.setCompareName(BasePanel.getLangString("AlarmSystemHDLimit"));
		alarmSystemHDLimit.setServerPropertyName("AlarmSystemHDLimit###AlarmSystem");
		alarmSystemHDLimit.setLocalResult(getStringValue(alarmSystemLocalMapProperty.get(ServerConfiguration.AlarmSystemHDLimit)));
		alarmSystemHDLimit.setRemoteResult(alarmSystemTargetJSONObject.optString("AlarmSystemHDLimit"));
		similarOrNot = alarmSystemHDLimit.getLocalResult().equals(alarmSystemHDLimit.getRemoteResult());
		alarmSystemHDLimit.setSimilar(similarOrNot);
		alarmSystemHDLimit.setCompareResults(new ArrayList<CompareResult>(List.of(alarmSystemHDLimit)));
		systemEnvironmentList.add(alarmSystemHDLimit);

		CompareResult alarmSystemMemory = new CompareLibraryResult();
		alarmSystemMemory.setCompareName(BasePanel.getLangString("AlarmSystemMemory"));
		alarmSystemMemory.setServerPropertyName("AlarmSystemMemory###AlarmSystem");
		alarmSystemMemory.setLocalResult(getStringValue(alarmSystemLocalMapProperty.get(ServerConfiguration.AlarmSystemMemory)));
		alarmSystemMemory.setRemoteResult(alarmSystemTargetJSONObject.optString("AlarmSystemMemory"));
		similarOrNot = alarmSystemMemory.getLocalResult().equals(alarmSystemMemory.getRemoteResult());
		alarmSystemMemory.setSimilar(similarOrNot);
		alarmSystemMemory.setCompareResults(new ArrayList<CompareResult>(List.of(alarmSystemMemory)));
		systemEnvironmentList.add(alarmSystemMemory);

		CompareResult alarmSystemMemoryLimit = new CompareLibraryResult();
		alarmSystemMemoryLimit.setCompareName(BasePanel.getLangString("AlarmSystemMemoryLimit"));
		alarmSystemMemoryLimit.setServerPropertyName("AlarmSystemMemoryLimit###AlarmSystem");
		alarmSystemMemoryLimit.setLocalResult(getStringValue(alarmSystemLocalMapProperty.get(ServerConfiguration.AlarmSystemMemoryLimit)));
		alarmSystemMemoryLimit.setRemoteResult(alarmSystemTargetJSONObject.optString("AlarmSystemMemoryLimit"));
		similarOrNot = alarmSystemMemoryLimit.getLocalResult().equals(alarmSystemMemoryLimit.getRemoteResult());
		alarmSystemMemoryLimit.setSimilar(similarOrNot);
		alarmSystemMemoryLimit.setCompareResults(new ArrayList<CompareResult>(List.of(alarmSystemMemoryLimit)));
		systemEnvironmentList.add(alarmSystemMemoryLimit);

		return systemEnvironmentList;
	}

	/**
	 * this method will compare SNMP Alarming  general information of source server with the target server.
	 *
	 * @param jsonData conten of target server.
	 * @return return the List Of CompareResult object.
	 */
	private static List<CompareResult> getSnmpAlarmingInfo(JSONObject jsonData) {
		List<CompareResult> snmpAlarmingList = new ArrayList<CompareResult>();
		CompareResult snmpActive = new CompareLibraryResult();
		// Local values come from the default SNMP MapProperty and remote values from the
		// SNMPProperties object, cast without a check. The five rows come in the order active,
		// version, host, port, community.
		MapProperty snmpLocalMapProperty = ServerConfiguration.getProperty(ServerConfiguration.SNMPPropertiesDefault);
		JSONObject snmpTargetObject = (JSONObject) jsonData.get("SNMPProperties");
		snmpActive.setCompareName(BasePanel.getLangString("SNMPActivate"));
		snmpActive.setServerPropertyName("SNMPActive###SNMPProperties");
		snmpActive.setLocalResult(getStringValue(snmpLocalMapProperty.get(ServerConfiguration.SNMPActive)));
		// A remote JSON boolean true becomes the text true through optString, so it matches the
		// local side only if getStringValue renders the local flag in the same lower-case form.
		snmpActive.setRemoteResult(snmpTargetObject.optString("SNMPActive"));
		boolean similarOrNot = snmpActive.getLocalResult().equals(snmpActive.getRemoteResult());
		snmpActive.setSimilar(similarOrNot);
		snmpActive.setCompareResults(new ArrayList<CompareResult>(List.of(snmpActive)));
		snmpAlarmingList.add(snmpActive);

		CompareResult snmpVersion = new CompareLibraryResult();
		snmpVersion.setCompareName(BasePanel.getLangString("SNMPVersion"));
		snmpVersion.setServerPropertyName("SNMPVersion###SNMPProperties");
		snmpVersion.setLocalResult(getStringValue(snmpLocalMapProperty.get(ServerConfiguration.SNMPVersion)));
		snmpVersion.setRemoteResult(snmpTargetObject.optString("SNMPVersion"));
		similarOrNot = snmpVersion.getLocalResult().equals(snmpVersion.getRemoteResult());
		snmpVersion.setSimilar(similarOrNot);
		snmpVersion.setCompareResults(new ArrayList<CompareResult>(List.of(snmpVersion)));
		snmpAlarmingList.add(snmpVersion);

		CompareResult snmpHost = new CompareLibraryResult();
		snmpHost.setCompareName(BasePanel.getLangString("SNMPHostName"));
		snmpHost.setServerPropertyName("SNMPHost###SNMPProperties");
		snmpHost.setLocalResult(getStringValue(snmpLocalMapProperty.get(ServerConfiguration.SNMPHost)));
		snmpHost.setRemoteResult(snmpTargetObject.optString("SNMPHost"));
		similarOrNot = snmpHost.getLocalResult().equals(snmpHost.getRemoteResult());
		snmpHost.setSimilar(similarOrNot);
		snmpHost.setCompareResults(new ArrayList<CompareResult>(List.of(snmpHost)));
		snmpAlarmingList.add(snmpHost);

		CompareResult snmpPort = new CompareLibraryResult();
		snmpPort.setCompareName(BasePanel.getLangString("SNMPPortNumber"));
		snmpPort.setServerPropertyName("SNMPPort###SNMPProperties");
		snmpPort.setLocalResult(getStringValue(snmpLocalMapProperty.get(ServerConfiguration.SNMPPort)));
		// A port sent as a JSON number is rendered without quotes, for example 162 as 162, so it
		// matches a local port whose string value is 162.
		snmpPort.setRemoteResult(snmpTargetObject.optString("SNMPPort"));
		similarOrNot = snmpPort.getLocalResult().equals(snmpPort.getRemoteResult());
		snmpPort.setSimilar(similarOrNot);
		snmpPort.setCompareResults(new ArrayList<CompareResult>(List.of(snmpPort)));
		snmpAlarmingList.add(snmpPort);

		CompareResult snmpCommunity = new CompareLibraryResult();
		snmpCommunity.setCompareName(BasePanel.getLangString("SNMPCommunity"));
		snmpCommunity.setServerPropertyName("SNMPCommunity###SNMPProperties");
		snmpCommunity.setLocalResult(getStringValue(snmpLocalMapProperty.get(ServerConfiguration.SNMPCommunity)));
		snmpCommunity.setRemoteResult(snmpTargetObject.optString("SNMPCommunity"));
		similarOrNot = snmpCommunity.getLocalResult().equals(snmpCommunity.getRemoteResult());
		snmpCommunity.setSimilar(similarOrNot);
		snmpCommunity.setCompareResults(new ArrayList<CompareResult>(List.of(snmpCommunity)));
		snmpAlarmingList.add(snmpCommunity);
		return snmpAlarmingList;
	}

	// Turns the OAuth JSON object into a Map with Jackson's ObjectMapper by round-tripping it
	// through its text form. Jackson reads into a plain Map, so the entries hold whatever values
	// Jackson builds from the JSON. The IBISProperty element type exists only through the
	// unchecked conversion that the class-level SuppressWarnings allows.
	private static Map<String, IBISProperty> convertOAuthConfJSONToMAP(JSONObject smtpTarget) {
		ObjectMapper mapper = new ObjectMapper();
		Map<String, IBISProperty> mapProp = new HashMap<String, IBISProperty>();
		try {
			mapProp = mapper.readValue(smtpTarget.toString(), Map.class);
		} catch (JsonProcessingException e) {
			// On a JsonProcessingException the empty HashMap created first is returned and only a
			// debug line is traced, so malformed remote OAuth text compares as a side with no
			// keys.
			TRACER.debug("Issue in convert Json to Map for Server Configuration of OAuth");
		}
		return mapProp;
	}

	// Lines up two flat key maps for the OAuth detail rows. The target map is the first parameter,
	// yet local rows come first in the output. Each non-credential local key yields one row: if
	// the target has it, both values go through String.valueOf(getValue()) and are compared as
	// text; if not, the remote side is empty and the row is not similar.
	private static List<CompareResult> compareResultDetail(Map<String, IBISProperty> mapPropTarget, Map<String, IBISProperty> mapPropLocal) {
		List<CompareResult> listTraceLogs = new ArrayList<CompareResult>();
		// Example: local keys host and password against target keys host and port give a host row,
		// similar only if both texts match, and a port row with an empty local side; password is
		// left out. Rows follow HashMap iteration order, not the order of the configuration or the
		// JSON.
		for (Map.Entry<String, IBISProperty> sourceEntry : mapPropLocal.entrySet()) {
			if (!isCredenial(sourceEntry.getKey())) {
				CompareResult compareResult = new CompareLibraryResult();
				// Rows built here get a compare name but no server property name and no compare
				// results of their own.
				if (mapPropTarget.containsKey(sourceEntry.getKey())) {
					compareResult.setCompareName(sourceEntry.getKey());
					compareResult.setLocalResult(String.valueOf(sourceEntry.getValue().getValue()));
					compareResult.setRemoteResult(String.valueOf(mapPropTarget.get(sourceEntry.getKey()).getValue()));
					// Both values pass through getValue and String.valueOf, so a null value on
					// either side shows as the text null and is compared as that text.
					compareResult.setSimilar(String.valueOf(sourceEntry.getValue().getValue()).equals(String.valueOf(mapPropTarget.get(sourceEntry.getKey()).getValue())));
				} else {
					compareResult.setCompareName(sourceEntry.getKey());
					compareResult.setLocalResult(String.valueOf(sourceEntry.getValue().getValue()));
					compareResult.setRemoteResult("");
					compareResult.setSimilar(false);
				}
				listTraceLogs.add(compareResult);
			}
		}
		// Keys present on both sides were already emitted by the first loop, so this pass takes
		// only keys missing locally, which keeps each key to exactly one row.
		for (Map.Entry<String, IBISProperty> targetEntry : mapPropTarget.entrySet()) {
			if (!isCredenial(targetEntry.getKey())) {
				CompareResult compareResult = new CompareLibraryResult();
				if (!mapPropLocal.containsKey(targetEntry.getKey())) {
					compareResult.setCompareName(targetEntry.getKey());
					compareResult.setRemoteResult(String.valueOf(targetEntry.getValue().getValue()));
					compareResult.setLocalResult("");
					compareResult.setSimilar(false);
					listTraceLogs.add(compareResult);
				}
			}
		}
		return listTraceLogs;
	}

	// Exact, case-sensitive lookup in CREDENTIALS, so Password in upper case is not filtered. In
	// both OAuth callers the keys arrive already trimmed by trimMapKey, so surrounding blanks do
	// not defeat the match.
	private static boolean isCredenial(String key) {
		return CREDENTIALS.contains(key);
	}

	// Rebuilds a map with trimmed keys. Each value's String.valueOf text is wrapped in a new
	// property created from the type name String, and that property is named with the untrimmed
	// key. Both OAuth callers pass each side through here, so compareResultDetail compares text
	// against text. Keys that differ only in surrounding blanks collapse into one entry, and which
	// one survives depends on the source map's iteration order.
	private static Map<String, IBISProperty> trimMapKey(Map<String, IBISProperty> mapPropLocalWihtoutTrim) {
		Map<String, IBISProperty> mapPropTrimmedKey = new HashMap<String, IBISProperty>();
		for (Map.Entry<String, IBISProperty> entries : mapPropLocalWihtoutTrim.entrySet()) {
			IBISProperty prop = PropertyFactory.createProperty("String");
			// String.valueOf is applied to the whole map value rather than to its getValue, so the
			// stored text is whatever that value's toString yields.
			prop.setValue(String.valueOf(entries.getValue()));
			prop.setName(entries.getKey());
			mapPropTrimmedKey.put(entries.getKey().trim(), prop);
		}
		return mapPropTrimmedKey;
	}

	/**
	 * this method will compare Monitor (E-Mail Notification) general information of source server with the target server.
	 *
	 * @param jsonData conten of target server.
	 * @return return the List Of CompareResult object.
	 */
	private static List<CompareResult> getMonitorEmailNotificationInfo(JSONObject jsonData) {
		List<CompareResult> monitorEmailList = new ArrayList<CompareResult>();

		// Local values come from the default monitoring SMTP MapProperty and remote values from
		// the MonitoringSMTPProperties object. Every flat row goes through compareServerProperty,
		// which names it key###MonitoringSMTPProperties.
		MapProperty monitorSMTPLocalMap = ServerConfiguration.getProperty(ServerConfiguration.MonitoringSMTPPropertiesDefault);
		JSONObject monitoringSMTPTargetObject = (JSONObject) jsonData.get("MonitoringSMTPProperties");

		monitorEmailList.add(compareServerProperty("ServerConfigurationPropertySMTPActive", getStringValue(monitorSMTPLocalMap.get(ServerConfiguration.MonitoringSMTPActive)),
				monitoringSMTPTargetObject.optString("MonitoringActive"), "MonitoringActive", "MonitoringSMTPProperties"));

		monitorEmailList.add(compareServerProperty("ServerConfigurationPropertySMTPEmail", getStringValue(monitorSMTPLocalMap.get(ServerConfiguration.MonitoringSMTPEmailAddress)),
				monitoringSMTPTargetObject.optString("MonitoringEmailAddress"), "MonitoringEmailAddress", "MonitoringSMTPProperties"));

		monitorEmailList.add(compareServerProperty("ServerConfigurationPropertySMTPHost", getStringValue(monitorSMTPLocalMap.get(ServerConfiguration.MonitoringSMTPHost)),
				monitoringSMTPTargetObject.optString("MonitoringHost"), "MonitoringHost", "MonitoringSMTPProperties"));

		monitorEmailList.add(compareServerProperty("ServerConfigurationPropertySMTPPort", getStringValue(monitorSMTPLocalMap.get(ServerConfiguration.MonitoringSMTPPort)),
				monitoringSMTPTargetObject.optString("MonitoringPort"), "MonitoringPort", "MonitoringSMTPProperties"));

		monitorEmailList.add(compareServerProperty("ServerConfigurationPropertySMTPTimeout", getStringValue(monitorSMTPLocalMap.get(ServerConfiguration.MonitoringSMTPTimeout)),
				monitoringSMTPTargetObject.optString("MonitoringTimeout"), "MonitoringTimeout", "MonitoringSMTPProperties"));
		// This row compares the OAuth on/off switch; the row built next compares the individual
		// OAuth settings as detail rows.
		monitorEmailList.add(compareServerProperty("OAuthPropertyName", getStringValue(monitorSMTPLocalMap.get(ServerConfiguration.OAuthSMTPPropertyCheck)),
				monitoringSMTPTargetObject.optString("MonitoringEmailOAuth"), "MonitoringEmailOAuth", "MonitoringSMTPProperties"));

		CompareResult oAuthMonitorAttributes = new CompareLibraryResult();
		oAuthMonitorAttributes.setCompareName(BasePanel.getLangString("OAuthPropertyName"));
		oAuthMonitorAttributes.setServerPropertyName("OAuthPropertyName###MonitoringSMTPProperties");
		// The local OAuth value is cast to a map. A null map is tolerated by the check below and
		// gives an empty local side, but an absent OAuth property makes getValue throw before that
		// check is reached.
		Map<String, IBISProperty> mapPropLocal = (Map<String, IBISProperty>) monitorSMTPLocalMap.get(ServerConfiguration.OAuthSMTPProperty).getValue();

		Map<String, IBISProperty> mapPropLocalTrimmedKey = new HashMap<String, IBISProperty>();
		Map<String, IBISProperty> mapPropTargetTrimmedKey = new HashMap<String, IBISProperty>();
		if (mapPropLocal != null) {
			 mapPropLocalTrimmedKey = trimMapKey(mapPropLocal);
			}
		
		// The remote OAuth block is read only when the MonitoringOAuth key exists, since get
		// throws otherwise, and when its text is non-empty. removeSpace then strips all whitespace
		// before Jackson parses the text, and the resulting keys are trimmed like the local ones.
		if (monitoringSMTPTargetObject.get("MonitoringOAuth") != null && !monitoringSMTPTargetObject.get("MonitoringOAuth").toString().isEmpty()) {
			JSONObject smtpTarget = removeSpace(monitoringSMTPTargetObject.optJSONObject("MonitoringOAuth"));
			Map<String, IBISProperty> mapPropTarget = convertOAuthConfJSONToMAP(smtpTarget);
			 mapPropTargetTrimmedKey = trimMapKey(mapPropTarget);
		}
		// compareResultDetail takes the target map first; swapping the arguments would swap the
		// local and remote columns of every detail row.
		List<CompareResult> listTraceLogs = compareResultDetail(mapPropTargetTrimmedKey, mapPropLocalTrimmedKey);
		// The parent shows ClickForMoreDetails when at least one non-credential key exists on
		// either side, and NoDataFound otherwise. Both sides get the same text either way, so its
		// flag is true whenever the label is non-null; per-key differences appear only in the
		// detail rows.
		if (!listTraceLogs.isEmpty()) {
			oAuthMonitorAttributes.setLocalResult(BasePanel.getLangString("ClickForMoreDetails"));
			oAuthMonitorAttributes.setRemoteResult(BasePanel.getLangString("ClickForMoreDetails"));
		} else {
			oAuthMonitorAttributes.setLocalResult(BasePanel.getLangString("NoDataFound"));
			oAuthMonitorAttributes.setRemoteResult(BasePanel.getLangString("NoDataFound"));
		}
		boolean similarOrNot = oAuthMonitorAttributes.getLocalResult().equals(oAuthMonitorAttributes.getRemoteResult());
		
		oAuthMonitorAttributes.setSimilar(similarOrNot);
		oAuthMonitorAttributes.setCompareResults(listTraceLogs);
		monitorEmailList.add(oAuthMonitorAttributes);

		// The remaining flat rows follow the OAuth block. Each one pairs a local MonitoringSMTP
		// definition with a remote key that has the shorter Monitoring prefix, for example
		// MonitoringSMTPAuth with MonitoringAuth.
		monitorEmailList.add(compareServerProperty("ServerConfigurationPropertySMTPAuth", getStringValue(monitorSMTPLocalMap.get(ServerConfiguration.MonitoringSMTPAuth)),
				monitoringSMTPTargetObject.optString("MonitoringAuth"), "MonitoringAuth", "MonitoringSMTPProperties"));

		monitorEmailList.add(compareServerProperty("ServerConfigurationPropertySMTPUser", getStringValue(monitorSMTPLocalMap.get(ServerConfiguration.MonitoringSMTPUser)),
				monitoringSMTPTargetObject.optString("MonitoringUser"), "MonitoringUser", "MonitoringSMTPProperties"));

		monitorEmailList.add(compareServerProperty("ServerConfigurationPropertySMTPFrom", getStringValue(monitorSMTPLocalMap.get(ServerConfiguration.MonitoringSMTPFrom)),
				monitoringSMTPTargetObject.optString("MonitoringFrom"), "MonitoringFrom", "MonitoringSMTPProperties"));

		monitorEmailList.add(compareServerProperty("ServerConfigurationPropertySMTPProtocolSelection", getStringValue(monitorSMTPLocalMap.get(ServerConfiguration.MonitoringSMTPPROTOCOLSelection)),
				monitoringSMTPTargetObject.optString("MonitoringProtocolSelection"), "MonitoringProtocolSelection", "MonitoringSMTPProperties"));

		monitorEmailList.add(compareServerProperty("ServerConfigurationPropertySMTPTLSEnable", getStringValue(monitorSMTPLocalMap.get(ServerConfiguration.MonitoringSMTPTLSEnabled)),
				monitoringSMTPTargetObject.optString("MonitoringTLSEnable"), "MonitoringTLSEnable", "MonitoringSMTPProperties"));

		monitorEmailList.add(compareServerProperty("ServerConfigurationPropertySMTPEmailRootUser", getStringValue(monitorSMTPLocalMap.get(ServerConfiguration.MonitoringSMTPEmailRootUser)),
				monitoringSMTPTargetObject.optString("MonitoringEmailRootUser"), "MonitoringEmailRootUser", "MonitoringSMTPProperties"));

		monitorEmailList.add(compareServerProperty("ServerConfigurationPropertySMTPEmailTitleCustom", getStringValue(monitorSMTPLocalMap.get(ServerConfiguration.MonitoringCustomEmailTitle)),
				monitoringSMTPTargetObject.optString("MonitoringEmailTitle"), "MonitoringEmailTitle", "MonitoringSMTPProperties"));

		monitorEmailList.add(compareServerProperty("ServerConfigurationPropertySMTPEmailContentCustom", getStringValue(monitorSMTPLocalMap.get(ServerConfiguration.MonitoringCustomEmailContent)),
				monitoringSMTPTargetObject.optString("MonitoringEmailContent"), "MonitoringEmailContent", "MonitoringSMTPProperties"));
		return monitorEmailList;
	}

	// Error-mail counterpart of the monitoring builder, with the same row helper and the same
	// OAuth block. Here the local side is the default SMTP MapProperty, and the remote keys inside
	// SMTPProperties carry an Error prefix, for example ErrorHost against the local SMTPHost
	// definition.
	private static List<CompareResult> getWFErrorEmailInfo(JSONObject jsonData) {
		List<CompareResult> wfErrorEmailList = new ArrayList<>();
		MapProperty smtpLocalMapProperty = ServerConfiguration.getProperty(ServerConfiguration.SMTPPropertiesDefault);
		// this should contains attribute stored on target server
		JSONObject smtpTargetJSONObject = (JSONObject) jsonData.get("SMTPProperties");
		wfErrorEmailList.add(compareServerProperty("ServerConfigurationPropertySMTPActive",
				getStringValue(smtpLocalMapProperty.get(ServerConfiguration.SMTPActive)),
				smtpTargetJSONObject.optString("ErrorActive"), "ErrorActive", "SMTPProperties"));
		wfErrorEmailList.add(compareServerProperty("ServerConfigurationPropertySMTPAggregateErrorMailActive",
				getStringValue(smtpLocalMapProperty.get(ServerConfiguration.SMTP_AGGREGATE_ERROR_MAIL_ACTIVE)),
				smtpTargetJSONObject.optString("ErrorAggregateActive"), "ErrorAggregateActive", "SMTPProperties"));
		wfErrorEmailList.add(compareServerProperty("ServerConfigurationPropertySMTPAggregateActiveCount",
				getStringValue(smtpLocalMapProperty.get(ServerConfiguration.SMTP_AGGREGATE_ERROR_COUNT)),
				smtpTargetJSONObject.optString("ErrorAggregateErrorCount"), "ErrorAggregateErrorCount",
				"SMTPProperties"));
		wfErrorEmailList.add(compareServerProperty("ServerConfigurationPropertySMTPEmail",
				getStringValue(smtpLocalMapProperty.get(ServerConfiguration.ProcessErrorEmailAddress)),
				smtpTargetJSONObject.optString("ErrorEmailAddress"), "ErrorEmailAddress", "SMTPProperties"));
		wfErrorEmailList.add(compareServerProperty("ServerConfigurationPropertySMTPHost",
				getStringValue(smtpLocalMapProperty.get(ServerConfiguration.SMTPHost)),
				smtpTargetJSONObject.optString("ErrorHost"), "ErrorHost", "SMTPProperties"));
		wfErrorEmailList.add(compareServerProperty("ServerConfigurationPropertySMTPPort",
				getStringValue(smtpLocalMapProperty.get(ServerConfiguration.SMTPPort)),
				smtpTargetJSONObject.optString("ErrorPort"), "ErrorPort", "SMTPProperties"));

		wfErrorEmailList
				.add(compareServerProperty("ServerConfigurationPropertySMTPTimeout",
						getStringValue(smtpLocalMapProperty.get(ServerConfiguration.SMTPTimeout)),
						smtpTargetJSONObject.optString("ErrorTimeout"), "ErrorTimeout", "SMTPProperties"));

		// This row compares the error-mail OAuth switch, read remotely from ErrorOAuth; the row
		// after it compares the OAuth settings themselves.
		wfErrorEmailList.add(compareServerProperty("OAuthPropertyName",
				getStringValue(smtpLocalMapProperty.get(ServerConfiguration.OAuthPropertyCheck)),
				smtpTargetJSONObject.optString("ErrorOAuth"), "ErrorOAuth", "SMTPProperties"));
		CompareResult oAuthEmailAttributes = new CompareLibraryResult();
		oAuthEmailAttributes.setCompareName(BasePanel.getLangString("OAuthPropertyName"));
		oAuthEmailAttributes.setServerPropertyName("OAuthPropertyName###SMTPProperties");
		// As in the monitoring variant, a null map value gives an empty local side through the
		// check below, while an absent OAuth property throws at getValue.
		Map<String, IBISProperty> mapPropLocal = (Map<String, IBISProperty>) smtpLocalMapProperty
				.get(ServerConfiguration.OAuthProperty).getValue();
		Map<String, IBISProperty> mapPropLocalTrimmedKey = new HashMap<>();
		Map<String, IBISProperty> mapPropTargetTrimmedKey = new HashMap<>();
		if (mapPropLocal != null) {
			mapPropLocalTrimmedKey = trimMapKey(mapPropLocal);
		}
		// Unlike the monitoring variant, the code below uses getJSONObject, which throws when
		// SMTPErrorOAuthProperties holds a non-object value. A missing key already throws at the
		// get in this condition.
		if (smtpTargetJSONObject.get("SMTPErrorOAuthProperties") != null
				&& !smtpTargetJSONObject.get("SMTPErrorOAuthProperties").toString().isEmpty()) {
			JSONObject smtpTarget = removeSpace(smtpTargetJSONObject.getJSONObject("SMTPErrorOAuthProperties"));
			Map<String, IBISProperty> mapPropTarget = convertOAuthConfJSONToMAP(smtpTarget);
			mapPropTargetTrimmedKey = trimMapKey(mapPropTarget);
		}
		// The target map goes first here as well; local values end up in the local column only
		// because of this argument order.
		List<CompareResult> listTraceLogs = compareResultDetail(mapPropTargetTrimmedKey, mapPropLocalTrimmedKey);
		if (!listTraceLogs.isEmpty()) {
			oAuthEmailAttributes.setLocalResult(BasePanel.getLangString("ClickForMoreDetails"));
			oAuthEmailAttributes.setRemoteResult(BasePanel.getLangString("ClickForMoreDetails"));
		} else {
			oAuthEmailAttributes.setLocalResult(BasePanel.getLangString("NoDataFound"));
			oAuthEmailAttributes.setRemoteResult(BasePanel.getLangString("NoDataFound"));
		}
		// Both texts were set from the same label, so this flag is true whenever the label is
		// non-null; the per-key results live in listTraceLogs.
		boolean similarOrNot = oAuthEmailAttributes.getLocalResult().equals(oAuthEmailAttributes.getRemoteResult());
		oAuthEmailAttributes.setSimilar(similarOrNot);
		oAuthEmailAttributes.setCompareResults(listTraceLogs);
		wfErrorEmailList.add(oAuthEmailAttributes);

		// Rows after the OAuth block again pair local definitions with Error-prefixed remote keys.
		// The custom title and content rows read ErrorWorkFlowEmailTitle and
		// ErrorWorkFlowEmailContent.
		wfErrorEmailList.add(compareServerProperty("ServerConfigurationPropertySMTPAuth",
				getStringValue(smtpLocalMapProperty.get(ServerConfiguration.SMTPAuth)),
				smtpTargetJSONObject.optString("ErrorAuth"), "ErrorAuth", "SMTPProperties"));
		wfErrorEmailList.add(compareServerProperty("ServerConfigurationPropertySMTPUser",
				getStringValue(smtpLocalMapProperty.get(ServerConfiguration.SMTPUser)),
				smtpTargetJSONObject.optString("ErrorUser"), "ErrorUser", "SMTPProperties"));
		wfErrorEmailList.add(compareServerProperty("ServerConfigurationPropertySMTPFrom",
				getStringValue(smtpLocalMapProperty.get(ServerConfiguration.SMTPFrom)),
				smtpTargetJSONObject.optString("ErrorFrom"), "ErrorFrom", "SMTPProperties"));
		wfErrorEmailList.add(compareServerProperty("ServerConfigurationPropertySMTPProtocolSelection",
				getStringValue(smtpLocalMapProperty.get(ServerConfiguration.SMTPPROTOCOLSelection)),
				smtpTargetJSONObject.optString("ErrorProtocolSelection"), "ErrorProtocolSelection",
				"SMTPProperties"));
		wfErrorEmailList.add(compareServerProperty("ServerConfigurationPropertySMTPTLSEnable",
				getStringValue(smtpLocalMapProperty.get(ServerConfiguration.SMTPTLSEnabled)),
				smtpTargetJSONObject.optString("ErrorTLSEnable"), "ErrorTLSEnable", "SMTPProperties"));
		wfErrorEmailList.add(compareServerProperty("ServerConfigurationPropertySMTPEmailRootUser",
				getStringValue(smtpLocalMapProperty.get(ServerConfiguration.SMTPEmailRootUser)),
				smtpTargetJSONObject.optString("ErrorEmailRootUser"), "ErrorEmailRootUser", "SMTPProperties"));
		wfErrorEmailList.add(compareServerProperty("ServerConfigurationPropertySMTPEmailTitleCustom",
				getStringValue(smtpLocalMapProperty.get(ServerConfiguration.SMTPCustomEmailTitle)),
				smtpTargetJSONObject.optString("ErrorWorkFlowEmailTitle"), "ErrorWorkFlowEmailTitle",
				"SMTPProperties"));
		wfErrorEmailList.add(compareServerProperty("ServerConfigurationPropertySMTPEmailContentCustom",
				getStringValue(smtpLocalMapProperty.get(ServerConfiguration.SMTPCustomEmailContent)),
				smtpTargetJSONObject.optString("ErrorWorkFlowEmailContent"), "ErrorWorkFlowEmailContent",
				"SMTPProperties"));
		return wfErrorEmailList;
	}

	// Builds one flat row: the label from getLangString(langKey), null values replaced by the
	// literal text null, the server property name as propertyName###serverConfigurationProperty,
	// and similar as exact text equality. Example: propertyName ErrorPort with container
	// SMTPProperties gives ErrorPort###SMTPProperties, and local 25 against remote 587 gives
	// similar false.
	private static CompareResult compareServerProperty(String langKey, String localValue, String remoteValue,
			String propertyName, String serverConfigurationProperty) {
		CompareResult result = new CompareLibraryResult();
		result.setCompareName(BasePanel.getLangString(langKey));
		// Replacing null with the text null keeps equals from being called on a null receiver, and
		// it makes a null on both sides compare as similar.
		result.setLocalResult(localValue != null ? localValue : "null");
		result.setRemoteResult(remoteValue != null ? remoteValue : "null");
		result.setServerPropertyName(propertyName + "###" + serverConfigurationProperty);
		boolean similarOrNot = result.getLocalResult().equals(result.getRemoteResult());
		result.setSimilar(similarOrNot);
		// The row becomes its own single detail row, matching the hand-built rows elsewhere.
		// List.of rejects null, which cannot happen here because result was just created.
		result.setCompareResults(new ArrayList<>(List.of(result)));
		return result;
	}

	// Serializes the object, deletes every whitespace character, including those inside string
	// values, and parses the text again. Example: a value written as a b comes back as ab, and a
	// key with inner blanks loses them too. A null argument throws NullPointerException at
	// toString.
	private static JSONObject removeSpace(JSONObject obj) {
		String result = obj.toString().replaceAll("\\s", "");
		return new JSONObject(result);
	}

	private static List<CompareResult> getDeletedataInfo(JSONObject jsonData) {
		List<CompareResult> deletedataList = new ArrayList<>();
		// Two rows compare the stale-data MapProperty with the remote DeleteStaleData object. The
		// period row's server property name is the bare key with no ###DeleteStaleData suffix,
		// while the automatic-deletion row carries that suffix.
		MapProperty deleteStaleDataLocal = ServerConfiguration.getProperty(ServerConfiguration.DeleteStaleDataProperty);
		// this should contains attribute stored on target server
		JSONObject deleteStaleDataRemote = (JSONObject) jsonData.get("DeleteStaleData");
		CompareResult staleDataDeletionTimePeriod = new CompareLibraryResult();
		staleDataDeletionTimePeriod.setCompareName(BasePanel.getLangString("StaleDataDeletionPeriod"));
		staleDataDeletionTimePeriod.setServerPropertyName("StaleDataDeletionTimePeriod");
		staleDataDeletionTimePeriod
				.setLocalResult(getStringValue(deleteStaleDataLocal.get(ServerConfiguration.StaleDataDeletionTimePeriod)));
		staleDataDeletionTimePeriod.setRemoteResult(deleteStaleDataRemote.optString("StaleDataDeletionTimePeriod"));
		boolean similarOrNot = staleDataDeletionTimePeriod.getLocalResult()
				.equals(staleDataDeletionTimePeriod.getRemoteResult());
		staleDataDeletionTimePeriod.setSimilar(similarOrNot);
		staleDataDeletionTimePeriod.setCompareResults(new ArrayList<>(List.of(staleDataDeletionTimePeriod)));
		deletedataList.add(staleDataDeletionTimePeriod);

		CompareResult automaticStaleDataDeletion = new CompareLibraryResult();
		automaticStaleDataDeletion.setCompareName(BasePanel.getLangString("AutomaticStaleDataDeletion"));
		automaticStaleDataDeletion.setServerPropertyName("AutomaticStaleDataDeletion###DeleteStaleData");
		automaticStaleDataDeletion
				.setLocalResult(getStringValue(deleteStaleDataLocal.get(ServerConfiguration.AutomaticStaleDataDeletion)));
		automaticStaleDataDeletion.setRemoteResult(deleteStaleDataRemote.optString("AutomaticStaleDataDeletion"));
		similarOrNot = automaticStaleDataDeletion.getLocalResult().equals(automaticStaleDataDeletion.getRemoteResult());
		automaticStaleDataDeletion.setSimilar(similarOrNot);
		automaticStaleDataDeletion.setCompareResults(new ArrayList<>(List.of(automaticStaleDataDeletion)));
		deletedataList.add(automaticStaleDataDeletion);

		return deletedataList;
	}

	// Two top-level settings whose names come from the ServerConfiguration definitions, so the
	// same text serves as language key, server property name and remote JSON key.
	// getServerConfInfo calls this only when one of the two connector plugins is reported
	// available.
	private static List<CompareResult> getHsmConfigurationInfo(JSONObject jsonData) {
		List<CompareResult> hsmConfigurationList = new ArrayList<>();
		CompareResult crlExpiryTime = new CompareLibraryResult();
		crlExpiryTime.setCompareName(BasePanel.getLangString(CRL_EXPIRY_TIME));
		crlExpiryTime.setServerPropertyName(CRL_EXPIRY_TIME);
		// The whole property is passed to getStringValue rather than a map entry, because these
		// two settings sit at the top level of the configuration; values absent on both sides
		// compare as similar.
		crlExpiryTime.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.CRLExpiryTime)));
		crlExpiryTime.setRemoteResult(jsonData.optString(CRL_EXPIRY_TIME));
		boolean similarOrNot = crlExpiryTime.getLocalResult().equals(crlExpiryTime.getRemoteResult());
		crlExpiryTime.setSimilar(similarOrNot);
		crlExpiryTime.setCompareResults(new ArrayList<>(List.of(crlExpiryTime)));
		hsmConfigurationList.add(crlExpiryTime);

		CompareResult hsmExpiryTime = new CompareLibraryResult();
		hsmExpiryTime.setCompareName(BasePanel.getLangString(HSM_LOGOUT_TIME));
		hsmExpiryTime.setServerPropertyName(HSM_LOGOUT_TIME);
		hsmExpiryTime
				.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.HsmSessionTimeOut)));
		// HSM_LOGOUT_TIME holds the name of the HsmSessionTimeOut definition, so the remote key
		// read here is that definition's name and not a separate logout key.
		hsmExpiryTime.setRemoteResult(jsonData.optString(HSM_LOGOUT_TIME));
		boolean compareResults = hsmExpiryTime.getLocalResult().equals(hsmExpiryTime.getRemoteResult());
		hsmExpiryTime.setSimilar(compareResults);
		hsmExpiryTime.setCompareResults(new ArrayList<>(List.of(hsmExpiryTime)));
		hsmConfigurationList.add(hsmExpiryTime);
		return hsmConfigurationList;
	}

	// Single row for database case sensitivity, read as a top-level setting on both sides; a
	// missing remote key becomes an empty string through optString.
	private static List<CompareResult> getDataBaseInfo(JSONObject jsonData) {
		List<CompareResult> dbList = new ArrayList<>();
		CompareResult serverDBCaseSensitivityEnabled = new CompareLibraryResult();
		serverDBCaseSensitivityEnabled.setCompareName(BasePanel.getLangString("ServerConfigurationDBCaseSensitivitySwitch"));
		serverDBCaseSensitivityEnabled.setServerPropertyName("ServerDBCaseSensitivityEnabled");
		serverDBCaseSensitivityEnabled.setLocalResult(
				getStringValue(ServerConfiguration.getProperty(ServerConfiguration.ServerDBCaseSensitivityEnabled)));
		serverDBCaseSensitivityEnabled.setRemoteResult(jsonData.optString("ServerDBCaseSensitivityEnabled"));
		boolean similarOrNot = serverDBCaseSensitivityEnabled.getLocalResult()
				.equals(serverDBCaseSensitivityEnabled.getRemoteResult());
		serverDBCaseSensitivityEnabled.setSimilar(similarOrNot);
		serverDBCaseSensitivityEnabled.setCompareResults(new ArrayList<>(List.of(serverDBCaseSensitivityEnabled)));
		dbList.add(serverDBCaseSensitivityEnabled);
		return dbList;
	}

	private static List<CompareResult> getRevisionInfo(JSONObject jsonData) {
		List<CompareResult> revisionList = new ArrayList<>();
		// Five rows compare the revision MapProperty with the remote Revision object. Remote keys
		// such as Activate and NotifyRevisionDepartment are fixed literals in this method, paired
		// by hand with the local definitions.
		MapProperty revisionDataLocal = ServerConfiguration.getProperty(ServerConfiguration.RevisionDataMap);
		// this should contains attribute stored on target server
		JSONObject revisionDataRemote = (JSONObject) jsonData.get("Revision");
		CompareResult revisionActive = new CompareLibraryResult();
		revisionActive.setCompareName(BasePanel.getLangString("Revision.Configuration.Activate"));
		revisionActive.setServerPropertyName("Activate###Revision");
		revisionActive
				.setLocalResult(getStringValue(revisionDataLocal.get(ServerConfiguration.RevisionActive)));
		revisionActive.setRemoteResult(revisionDataRemote.optString("Activate"));
		boolean similarOrNot = revisionActive.getLocalResult().equals(revisionActive.getRemoteResult());
		revisionActive.setSimilar(similarOrNot);
		revisionActive.setCompareResults(new ArrayList<>(List.of(revisionActive)));
		revisionList.add(revisionActive);

		CompareResult revisionWorkflow = new CompareLibraryResult();
		revisionWorkflow.setCompareName(BasePanel.getLangString("Revision.Configuration.RevisionWorkflow"));
		revisionWorkflow.setServerPropertyName("Workflow###Revision");
		revisionWorkflow
				.setLocalResult(getStringValue(revisionDataLocal.get(ServerConfiguration.RevisionWorkflow)));
		revisionWorkflow.setRemoteResult(revisionDataRemote.optString("Workflow"));
		similarOrNot = revisionWorkflow.getLocalResult().equals(revisionWorkflow.getRemoteResult());
		revisionWorkflow.setSimilar(similarOrNot);
		revisionWorkflow.setCompareResults(new ArrayList<>(List.of(revisionWorkflow)));
		revisionList.add(revisionWorkflow);

		CompareResult revisionNotifyRevision = new CompareLibraryResult();
		revisionNotifyRevision.setCompareName(BasePanel.getLangString("Revision.Configuration.NotifyRevision"));
		revisionNotifyRevision.setServerPropertyName("NotifyRevisionDepartment###Revision");
		revisionNotifyRevision
				.setLocalResult(getStringValue(revisionDataLocal.get(ServerConfiguration.RevisionNotifyRevision)));
		revisionNotifyRevision.setRemoteResult(revisionDataRemote.optString("NotifyRevisionDepartment"));
		similarOrNot = revisionNotifyRevision.getLocalResult().equals(revisionNotifyRevision.getRemoteResult());
		revisionNotifyRevision.setSimilar(similarOrNot);
		revisionNotifyRevision.setCompareResults(new ArrayList<>(List.of(revisionNotifyRevision)));
		revisionList.add(revisionNotifyRevision);

		CompareResult revisionEmail = new CompareLibraryResult();
		revisionEmail.setCompareName(BasePanel.getLangString("Revision.Configuration.RevisionEmail"));
		revisionEmail.setServerPropertyName("Email###Revision");
		revisionEmail
				.setLocalResult(getStringValue(revisionDataLocal.get(ServerConfiguration.RevisionEmail)));
		revisionEmail.setRemoteResult(revisionDataRemote.optString("Email"));
		similarOrNot = revisionEmail.getLocalResult().equals(revisionEmail.getRemoteResult());
		revisionEmail.setSimilar(similarOrNot);
		revisionEmail.setCompareResults(new ArrayList<>(List.of(revisionEmail)));
		revisionList.add(revisionEmail);

		CompareResult revisionNotifySubmitter = new CompareLibraryResult();
		revisionNotifySubmitter.setCompareName(BasePanel.getLangString("Revision.Configuration.NotifySubmitter"));
		revisionNotifySubmitter.setServerPropertyName("NotifyRevisionSubmitter###Revision");
		revisionNotifySubmitter
				.setLocalResult(getStringValue(revisionDataLocal.get(ServerConfiguration.RevisionNotifySubmitter)));
		revisionNotifySubmitter.setRemoteResult(revisionDataRemote.optString("NotifyRevisionSubmitter"));
		similarOrNot = revisionNotifySubmitter.getLocalResult().equals(revisionNotifySubmitter.getRemoteResult());
		revisionNotifySubmitter.setSimilar(similarOrNot);
		revisionNotifySubmitter.setCompareResults(new ArrayList<>(List.of(revisionNotifySubmitter)));
		revisionList.add(revisionNotifySubmitter);
		return revisionList;
	}

	// Central null guard for local values: a missing property, or one whose value is null, yields
	// an empty string; otherwise the property's own getStringValue rendering is returned.
	// optString also yields an empty string for absent remote keys, so a setting unset on both
	// sides compares as similar. Example: a null local property and an absent remote key give two
	// empty strings and similar true.
	private static String getStringValue(IBISProperty property) {
		if (null != property && null != property.getValue()) {
			return property.getStringValue();
		} else {
			return "";
		}
	}

	/*
	 * preparing Data for repositoryInfo
	 */
	private static List<CompareResult> getRepositoryInfo(JSONObject jsonData) {

		// Six top-level repository settings, compared as text except the garbage collection start,
		// which is first normalized through DateTimeProperty. Server property names are the bare
		// keys with no container suffix.
		List<CompareResult> repositoryList = new ArrayList<>();

		// ServerRepositoryWebdavActive
		CompareResult serverRepositoryWebdavActive = new CompareLibraryResult();
		serverRepositoryWebdavActive
				.setCompareName(BasePanel.getLangString("ServerConfigurationRepositoryWebdavActive"));
		serverRepositoryWebdavActive.setServerPropertyName("ServerRepositoryWebdavActive");
		serverRepositoryWebdavActive.setLocalResult(
				getStringValue(ServerConfiguration.getProperty(ServerConfiguration.ServerRepositoryWebdavActive)));
		serverRepositoryWebdavActive.setRemoteResult(jsonData.optString("ServerRepositoryWebdavActive"));
		boolean similarOrNot = serverRepositoryWebdavActive.getLocalResult()
				.equals(serverRepositoryWebdavActive.getRemoteResult());
		serverRepositoryWebdavActive.setSimilar(similarOrNot);
		serverRepositoryWebdavActive.setCompareResults(new ArrayList<>(List.of(serverRepositoryWebdavActive)));
		repositoryList.add(serverRepositoryWebdavActive);

		// ServerRepositoryHTTPActive
		CompareResult serverRepositoryHTTPActive = new CompareLibraryResult();
		serverRepositoryHTTPActive
				.setCompareName(BasePanel.getLangString("ServerConfigurationRepositoryHTTPActive"));
		serverRepositoryHTTPActive.setServerPropertyName("ServerRepositoryHTTPActive");
		serverRepositoryHTTPActive.setLocalResult(
				getStringValue(ServerConfiguration.getProperty(ServerConfiguration.ServerRepositoryHTTPActive)));
		serverRepositoryHTTPActive.setRemoteResult(jsonData.optString("ServerRepositoryHTTPActive"));
		similarOrNot = serverRepositoryHTTPActive.getLocalResult().equals(serverRepositoryHTTPActive.getRemoteResult());
		serverRepositoryHTTPActive.setSimilar(similarOrNot);
		serverRepositoryHTTPActive.setCompareResults(new ArrayList<>(List.of(serverRepositoryHTTPActive)));
		repositoryList.add(serverRepositoryHTTPActive);

		// ServerRepositoryHTTPDirList
		CompareResult serverRepositoryHTTPDirList = new CompareLibraryResult();
		serverRepositoryHTTPDirList
				.setCompareName(BasePanel.getLangString("ServerConfigurationRepositoryHTTPDirList"));
		serverRepositoryHTTPDirList.setServerPropertyName("ServerRepositoryHTTPDirList");
		serverRepositoryHTTPDirList.setLocalResult(
				getStringValue(ServerConfiguration.getProperty(ServerConfiguration.ServerRepositoryHTTPDirList)));
		serverRepositoryHTTPDirList.setRemoteResult(jsonData.optString("ServerRepositoryHTTPDirList"));
		similarOrNot = serverRepositoryHTTPDirList.getLocalResult()
				.equals(serverRepositoryHTTPDirList.getRemoteResult());
		serverRepositoryHTTPDirList.setSimilar(similarOrNot);
		serverRepositoryHTTPDirList.setCompareResults(new ArrayList<>(List.of(serverRepositoryHTTPDirList)));
		repositoryList.add(serverRepositoryHTTPDirList);

		// ServerRepositoryGCStart
		CompareResult serverRepositoryGCStart = new CompareLibraryResult();
		serverRepositoryGCStart
				.setCompareName(BasePanel.getLangString("ServerConfigurationRepositoryGCStart"));
		serverRepositoryGCStart.setServerPropertyName("ServerRepositoryGCStart");
		// DateTime Property conversion of value
		String localResultGCStart = getStringValue(
				ServerConfiguration.getProperty(ServerConfiguration.ServerRepositoryGCStart));
		// Both start values go through the same DateTimeProperty construction and getDateValue
		// before String.valueOf, so two Date renderings are compared rather than the raw texts. An
		// unset local value enters the conversion as an empty string.
		serverRepositoryGCStart.setLocalResult(String.valueOf(new DateTimeProperty(localResultGCStart).getDateValue()));
		serverRepositoryGCStart.setRemoteResult(
				String.valueOf((new DateTimeProperty(jsonData.optString("ServerRepositoryGCStart")))
						.getDateValue()));
		similarOrNot = serverRepositoryGCStart.getLocalResult().equals(serverRepositoryGCStart.getRemoteResult());
		serverRepositoryGCStart.setSimilar(similarOrNot);
		serverRepositoryGCStart.setCompareResults(new ArrayList<>(List.of(serverRepositoryGCStart)));
		repositoryList.add(serverRepositoryGCStart);

		// ServerRepositoryGCInterval
		CompareResult serverRepositoryGCInterval = new CompareLibraryResult();
		serverRepositoryGCInterval
				.setCompareName(BasePanel.getLangString("ServerConfigurationRepositoryGCInterval"));
		serverRepositoryGCInterval.setServerPropertyName("ServerRepositoryGCInterval");
		serverRepositoryGCInterval.setLocalResult(
				getStringValue(ServerConfiguration.getProperty(ServerConfiguration.ServerRepositoryGCInterval)));
		serverRepositoryGCInterval.setRemoteResult(jsonData.optString("ServerRepositoryGCInterval"));
		similarOrNot = serverRepositoryGCInterval.getLocalResult()
				.equals(serverRepositoryGCInterval.getRemoteResult());
		serverRepositoryGCInterval.setSimilar(similarOrNot);
		serverRepositoryGCInterval.setCompareResults(new ArrayList<>(List.of(serverRepositoryGCInterval)));
		repositoryList.add(serverRepositoryGCInterval);

		// ServerRepositoryUTStorage
		CompareResult serverRepositoryUTStorage = new CompareLibraryResult();
		serverRepositoryUTStorage
				.setCompareName(BasePanel.getLangString("ServerConfigurationRepositoryUTStorage"));
		serverRepositoryUTStorage.setServerPropertyName("ServerRepositoryUTStorage");
		serverRepositoryUTStorage.setLocalResult(
				getStringValue(ServerConfiguration.getProperty(ServerConfiguration.ServerRepositoryUTStorage)));
		serverRepositoryUTStorage.setRemoteResult(jsonData.optString("ServerRepositoryUTStorage"));
		similarOrNot = serverRepositoryUTStorage.getLocalResult()
				.equals(serverRepositoryUTStorage.getRemoteResult());
		serverRepositoryUTStorage.setSimilar(similarOrNot);
		serverRepositoryUTStorage.setCompareResults(new ArrayList<>(List.of(serverRepositoryUTStorage)));
		repositoryList.add(serverRepositoryUTStorage);

		return repositoryList;
	}

	/*
	 * preparing Data for reportingInfo
	 */
	private static List<CompareResult> getReportingInfo(JSONObject jsonData) {

		// Two rows. The local values come from the Default-suffixed definitions, while the remote
		// keys are the plain names SystemStatisticLoggingIsActive and
		// SystemStatisticLoggingInterval.
		List<CompareResult> reportingList = new ArrayList<>();

		// SystemStatisticLoggingIsActive
		CompareResult systemStatisticLoggingIsActiveDefault = new CompareLibraryResult();
		systemStatisticLoggingIsActiveDefault
				.setCompareName(BasePanel.getLangString("ServerConfigurationPropertySystemStatistic"));
		systemStatisticLoggingIsActiveDefault.setServerPropertyName("SystemStatisticLoggingIsActive");
		systemStatisticLoggingIsActiveDefault.setLocalResult(getStringValue(
				ServerConfiguration.getProperty(ServerConfiguration.SystemStatisticLoggingIsActiveDefault)));
		systemStatisticLoggingIsActiveDefault
				.setRemoteResult(jsonData.optString("SystemStatisticLoggingIsActive"));
		boolean similarOrNot = systemStatisticLoggingIsActiveDefault.getLocalResult()
				.equals(systemStatisticLoggingIsActiveDefault.getRemoteResult());
		systemStatisticLoggingIsActiveDefault.setSimilar(similarOrNot);
		systemStatisticLoggingIsActiveDefault.setCompareResults(new ArrayList<>(List.of(systemStatisticLoggingIsActiveDefault)));
		reportingList.add(systemStatisticLoggingIsActiveDefault);

		// SystemStatisticLoggingIntervalDefault
		CompareResult systemStatisticLoggingIntervalDefault = new CompareLibraryResult();
		systemStatisticLoggingIntervalDefault
				.setCompareName(BasePanel.getLangString("ServerConfigurationPropertySystemStatisticInterval"));
		systemStatisticLoggingIntervalDefault.setServerPropertyName("SystemStatisticLoggingInterval");
		systemStatisticLoggingIntervalDefault.setLocalResult(
				getStringValue(ServerConfiguration.getProperty(ServerConfiguration.SystemStatisticLoggingIntervalDefault)));
		systemStatisticLoggingIntervalDefault.setRemoteResult(jsonData.optString("SystemStatisticLoggingInterval"));
		similarOrNot = systemStatisticLoggingIntervalDefault.getLocalResult()
				.equals(systemStatisticLoggingIntervalDefault.getRemoteResult());
		systemStatisticLoggingIntervalDefault.setSimilar(similarOrNot);
		systemStatisticLoggingIntervalDefault.setCompareResults(new ArrayList<>(List.of(systemStatisticLoggingIntervalDefault)));
		reportingList.add(systemStatisticLoggingIntervalDefault);

		return reportingList;
	}

	/*
	 * preparing Data for miscellaneousInfo
	 */
	private static List<CompareResult> getMiscellaneousInfo(JSONObject jsonData) throws ParseException {

		// Builds seven rows. It declares ParseException because both trigger time conversions
		// parse with SimpleDateFormat; a failure propagates to the catch in getServerConfInfo,
		// which then loses the management group and every group after it.
		List<CompareResult> miscellaneousList = new ArrayList<>();

		// SaveDeploymentArtifact
		CompareResult saveDeploymentArtifact = new CompareLibraryResult();
		saveDeploymentArtifact.setCompareName(BasePanel.getLangString("SaveDeploymentArtifact"));
		saveDeploymentArtifact.setServerPropertyName(("SaveDeploymentArtifact"));
		// These flat rows read top-level local settings and remote keys of the same name, so a
		// missing remote key compares as an empty string.
		saveDeploymentArtifact.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.SaveDeploymentArtifact)));
		saveDeploymentArtifact.setRemoteResult(jsonData.optString("SaveDeploymentArtifact"));
		boolean similarOrNot = saveDeploymentArtifact.getLocalResult()
				.equals(saveDeploymentArtifact.getRemoteResult());
		saveDeploymentArtifact.setSimilar(similarOrNot);
		saveDeploymentArtifact.setCompareResults(new ArrayList<>(List.of(saveDeploymentArtifact)));
		miscellaneousList.add(saveDeploymentArtifact);

		// DefaultLanguage
		CompareResult defaultLanguage = new CompareLibraryResult();
		defaultLanguage.setCompareName(BasePanel.getLangString("DefaultLanguageTitle"));
		defaultLanguage.setServerPropertyName(("DefaultLanguage"));
		defaultLanguage.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.DefaultLanguage)));
		defaultLanguage.setRemoteResult(jsonData.optString("DefaultLanguage"));
		similarOrNot = defaultLanguage.getLocalResult().equals(defaultLanguage.getRemoteResult());
		defaultLanguage.setSimilar(similarOrNot);
		defaultLanguage.setCompareResults(new ArrayList<>(List.of(defaultLanguage)));
		miscellaneousList.add(defaultLanguage);

		// Languages / Additional Languages
		CompareResult languages = new CompareLibraryResult();
		languages.setCompareName(BasePanel.getLangString("AdditionalLanguagesTitle"));
		languages.setServerPropertyName(("AdditionalLanguages"));
		// languageArray to String
		StringBuilder localLanguage = new StringBuilder();
		String languageString = "";
		if (ServerConfiguration.getProperty(ServerConfiguration.Languages) != null) {
			String[] locallanguage = ServerConfiguration.getProperty(ServerConfiguration.Languages).getLanguages();
			languageString = convertStringArrayToString(localLanguage, languageString, locallanguage);
		}
		// trim only removes blanks around the joined text; blanks between entries stay as they
		// are.
		languages.setLocalResult(languageString.trim());

		// get remote languages to string
		LanguagesProperty remoteData = new LanguagesProperty();
		// The remote value is read with get, so a missing AdditionalLanguages key throws. Its
		// text, which for a JSON array is the array's JSON form, is fed into a fresh
		// LanguagesProperty so that the same parsing as for the local languages applies.
		remoteData.setValueFromElementText(String.valueOf(jsonData.get("AdditionalLanguages")));
		// A fresh builder is needed because convertStringArrayToString appends to the one it
		// receives; reusing the local builder would put the local languages in front of the remote
		// ones.
		localLanguage = new StringBuilder();
		// remote values to array
		String[] languagesJson = remoteData.getLanguages();
		// stripAll removes leading and trailing [ and ] characters from each element, and the
		// replace below drops every double quote, so leftovers of JSON array text disappear.
		// Example: elements ["de" and "fr"] become "de" and "fr", join to "de","fr", and end as
		// de,fr.
		String[] jsonValue = StringUtils.stripAll(languagesJson, "[");
		String[] stripData = StringUtils.stripAll(jsonValue, "]");
		languageString = convertStringArrayToString(localLanguage, languageString, stripData);
		languages.setRemoteResult(languageString.replace("\"", ""));
		similarOrNot = languages.getLocalResult().equals(languages.getRemoteResult());
		languages.setSimilar(similarOrNot);
		languages.setCompareResults(new ArrayList<>(List.of(languages)));
		miscellaneousList.add(languages);

		// MimeTypesMap
		CompareResult mimeTypesMap = new CompareLibraryResult();
		mimeTypesMap.setCompareName(BasePanel.getLangString("AdminServerMimetypesFile"));
		// The parent row compares only entry counts, as text: the local map size against the
		// number of keys in the remote MimetypesFileType object. Example: 12 local and 12 remote
		// types give similar true before the detail pass. This row has no server property name.
		mimeTypesMap.setLocalResult(String.valueOf(ServerConfiguration.getProperty(ServerConfiguration.MimeTypesMap).size()));
		JSONObject mimetypesFileType = (JSONObject) jsonData.get("MimetypesFileType");
		mimeTypesMap.setRemoteResult(String.valueOf(mimetypesFileType.length()));
		boolean isSimilar = mimeTypesMap.getRemoteResult().equals(mimeTypesMap.getLocalResult());
		mimeTypesMap.setSimilar(isSimilar);
		// getSubPropertyDetails may switch the parent's flag to false when the remote object has a
		// key missing locally. Differing values under shared keys leave the count-based flag as it
		// is.
		List<CompareResult> listTraceLogs = getSubPropertyDetails(mimeTypesMap, mimetypesFileType, ServerConfiguration.MimeTypesMap);
		mimeTypesMap.setCompareResults(listTraceLogs);
		miscellaneousList.add(mimeTypesMap);

		// ServerSystemProperties
		CompareResult serverSystemProperties = new CompareLibraryResult();
		serverSystemProperties.setCompareName(BasePanel.getLangString("AdminServerSystemProperties"));
		serverSystemProperties
				.setLocalResult(String.valueOf(ServerConfiguration.getProperty(ServerConfiguration.ServerSystemProperties).size()));
		// Same count-then-details scheme for system properties, with the remote SystemProperties
		// object cast without a check. A local size 3 against a remote length 4 is already not
		// similar before the details are added.
		JSONObject systemProperties = (JSONObject) jsonData.get("SystemProperties");
		serverSystemProperties.setRemoteResult(String.valueOf(systemProperties.length()));
		serverSystemProperties.setSimilar(
				serverSystemProperties.getRemoteResult().equals(serverSystemProperties.getLocalResult()));

		listTraceLogs = getSubPropertyDetails(serverSystemProperties, systemProperties,
				ServerConfiguration.ServerSystemProperties);
		serverSystemProperties.setCompareResults(listTraceLogs);
		miscellaneousList.add(serverSystemProperties);

		// ShrinkTrigger
		CompareResult shrinkTrigger = new CompareLibraryResult();
		shrinkTrigger.setCompareName(BasePanel.getLangString("ServerConfigurationShrinkTrigger"));
		shrinkTrigger.setServerPropertyName(("ShrinkTrigger"));
		shrinkTrigger.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.ShrinkTrigger)));
		shrinkTrigger.setRemoteResult(jsonData.optString("ShrinkTrigger"));
		similarOrNot = shrinkTrigger.getLocalResult().equals(shrinkTrigger.getRemoteResult());
		shrinkTrigger.setSimilar(similarOrNot);
		shrinkTrigger.setCompareResults(new ArrayList<>(List.of(shrinkTrigger)));
		miscellaneousList.add(shrinkTrigger);

		// MidnightTaskTriggerTime
		CompareResult midnightTaskTriggerTime = new CompareLibraryResult();
		midnightTaskTriggerTime
				.setCompareName(BasePanel.getLangString("MidnightTaskTriggerTime"));
		midnightTaskTriggerTime.setServerPropertyName("MidnightTaskTriggerTime");
		// Both sides are cut down to HH:mm:ss before comparing. The local value is stored in the
		// yyyy-MM-dd'T'HH:mm:ss form, while the remote JSON carries the text form of
		// java.util.Date, so the raw strings would not match even for the same time.
		String localResultDate = getStringValue(
				ServerConfiguration.getProperty(ServerConfiguration.MidnightTaskTriggerTime));
		localResultDate = convertDateToHrsMinsSecsForLocal(localResultDate);
		midnightTaskTriggerTime.setLocalResult(localResultDate);
		// get throws when the remote key is absent, and a JSON null becomes the text null, which
		// the remote parser rejects with ParseException.
		String remoteResultDate = convertDateToHrsMinsSecsForRemote(
				String.valueOf(jsonData.get("MidnightTaskTriggerTime")));
		midnightTaskTriggerTime.setRemoteResult(remoteResultDate);
		similarOrNot = midnightTaskTriggerTime.getLocalResult().equals(midnightTaskTriggerTime.getRemoteResult());
		midnightTaskTriggerTime.setSimilar(similarOrNot);
		midnightTaskTriggerTime.setCompareResults(new ArrayList<>(List.of(midnightTaskTriggerTime)));
		miscellaneousList.add(midnightTaskTriggerTime);

		return miscellaneousList;
	}

	/**
	 * convert MidnightTaskTriggerTime local Date Format to match remote
	 * 
	 * @param localResultDate get Date value from local
	 * @return String date for display
	 * @throws ParseException parse the date
	 */
	private static String convertDateToHrsMinsSecsForLocal(String localResultDate) throws ParseException {
		// Parses with the JVM default time zone and formats the time of day in that same zone, so
		// the output is the stored clock time unchanged. Example: a value ending in T00:30:00
		// gives 00:30:00. Text that does not begin in this shape throws ParseException, and so
		// does the empty string that getStringValue returns for an unset value.
		SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		SimpleDateFormat output = new SimpleDateFormat("HH:mm:ss");
		Date tempDate = simpleDate.parse(localResultDate);
		return output.format(tempDate);
	}

	/**
	 * convert MidnightTaskTriggerTime remote Date Format to match local
	 * 
	 * @param localResultDate get date value from remote data
	 * @return String date for display
	 * @throws ParseException parse the date
	 */
	private static String convertDateToHrsMinsSecsForRemote(String localResultDate) throws ParseException {
		// Parses the java.util.Date text form with English day and month names, taking the time
		// zone from the abbreviation in the text, then formats the time of day in the JVM default
		// zone. If the remote text names a zone one hour ahead of this JVM's default, a remote
		// 00:30:00 is shown, and compared, as 23:30:00.
		SimpleDateFormat simpleDate = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.ENGLISH);
		SimpleDateFormat output = new SimpleDateFormat("HH:mm:ss");
		Date tempDate = simpleDate.parse(localResultDate);
		return output.format(tempDate);
	}

	/**
	 * Language Array to String
	 * 
	 * @param localLanguage string builder
	 * @param langugeString need to add language string value
	 * @param locallanguage language Array
	 * @return languague String
	 */
	private static String convertStringArrayToString(StringBuilder localLanguage, String langugeString,
			String[] locallanguage) {
		// A null or empty array returns an empty string at once, leaving both the builder and the
		// langugeString argument untouched.
		if (locallanguage == null || locallanguage.length == 0) {
			return "";
		}
		// Appends each element followed by a comma, then the regex strips the final comma and any
		// whitespace after it. Example: de and fr become de,fr, and then de,fr. A null element is
		// appended as the text null.
		for (String result : locallanguage) {
			localLanguage.append(result).append(",");
		}
		if (localLanguage.toString().contains(",")) {
			langugeString = localLanguage.toString().replaceAll(",\\s*$", "");
		}
		return langugeString;
	}

	/**
	 * SubPropertyDetails looping
	 * 
	 * @param serverSystemProperties set the value
	 * @param mapPropRemote remote values
	 * @param mapPropertyKey map property to read from the local configuration
	 * @return one result per key of the local and the remote map
	 */
	private static List<CompareResult> getSubPropertyDetails(CompareResult serverSystemProperties, JSONObject mapPropRemote,
			MapProperty mapPropertyKey) {
		// Lists one detail row per local key, then one per remote-only key. Local-key rows take
		// the property's getStringValue and the remote optString, which is empty for a missing
		// key; their similar flag is not set here. Each remote key with no local row clears the
		// parent's flag and adds a row with an empty local side. Example: local keys a and b with
		// remote keys a and c give rows a, b, c and a parent that is not similar.
		MapProperty mapPropLocal = ServerConfiguration.getProperty(mapPropertyKey);
		// resultHashmap records the local keys, so the second loop can pick out remote-only keys
		// with one constant-time lookup per key.
		HashMap<String, CompareResult> resultHashmap = new HashMap<>();
		List<CompareResult> listTraceLogs = new ArrayList<>();
		// Local rows follow the iteration order of getMapValue; remote-only rows come after them,
		// in the order that the JSON object's keySet returns.
		for (String keys : mapPropLocal.getMapValue().keySet()) {
			CompareResult keyList = new CompareLibraryResult();
			keyList.setCompareName(keys);
			keyList.setServerPropertyName(keys + "###" + mapPropRemote);
			keyList.setLocalResult(mapPropLocal.getMapValue().get(keys).getStringValue());
			// optString yields an empty string when the remote object lacks a local key, which
			// leaves that row's remote column blank.
			keyList.setRemoteResult(mapPropRemote.optString(keys));
			listTraceLogs.add(keyList);
			resultHashmap.put(keys, keyList);
		}
		// Remote value not in Local
		if (mapPropRemote != null) {
			for (String keys : mapPropRemote.keySet()) {
				if (resultHashmap.get(keys) == null) {
					// This writes to the parent row supplied by the caller. It is how the
					// count-based flag set before the call gets corrected when the key sets differ
					// but the counts match.
					serverSystemProperties.setSimilar(false);
					CompareResult keyList = new CompareLibraryResult();
					keyList.setCompareName(keys);
					// Remote-only rows get no server property name, unlike the local-key rows
					// above.
					keyList.setLocalResult("");
					keyList.setRemoteResult(mapPropRemote.optString(keys));
					listTraceLogs.add(keyList);
				}
			}
		}
		return listTraceLogs;
	}

	// Six top-level diagram settings compared as text. The tag name generator workflow reads its
	// remote value with get, so that key must be present. Its read-only companion uses the dotted
	// key TagNameGeneratorWorkflow.ReadOnly, which org.json treats as one plain key rather than a
	// path.
	private static List<CompareResult> getDiagramInfo(JSONObject jsonData) {
		List<CompareResult> diagramList = new ArrayList<>();
		CompareResult validationWorkflow =  new CompareLibraryResult();
		validationWorkflow.setCompareName(BasePanel.getLangString("ValidationWorkflowTitle"));
		validationWorkflow.setServerPropertyName("ValidationWorkflow");
		validationWorkflow.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.ValidationWorkflow)));
		validationWorkflow.setRemoteResult(jsonData.optString("ValidationWorkflow"));
		boolean similarOrNot = validationWorkflow.getLocalResult().equals(validationWorkflow.getRemoteResult());
		validationWorkflow.setSimilar(similarOrNot);
		validationWorkflow.setCompareResults(new ArrayList<>(List.of(validationWorkflow)));
		diagramList.add(validationWorkflow);

		CompareResult notifyWorkflow =  new CompareLibraryResult();
		notifyWorkflow.setCompareName(BasePanel.getLangString("NotifyWorkflowTitle"));
		notifyWorkflow.setServerPropertyName("NotifyWorkflow");
		notifyWorkflow.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.NotifyWorkflow)));
		notifyWorkflow.setRemoteResult(jsonData.optString("NotifyWorkflow"));
		similarOrNot = notifyWorkflow.getLocalResult().equals(notifyWorkflow.getRemoteResult());
		notifyWorkflow.setSimilar(similarOrNot);
		notifyWorkflow.setCompareResults(new ArrayList<>(List.of(notifyWorkflow)));
		diagramList.add(notifyWorkflow);

		CompareResult tagNameGeneratorWorkflow =  new CompareLibraryResult();
		tagNameGeneratorWorkflow.setCompareName(BasePanel.getLangString("TagNameGeneratorWorkflowTitle"));
		tagNameGeneratorWorkflow.setServerPropertyName("TagNameGeneratorWorkflow");
		tagNameGeneratorWorkflow.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.TagNameGeneratorWorkflow)));
		tagNameGeneratorWorkflow.setRemoteResult(String.valueOf(jsonData.get("TagNameGeneratorWorkflow")));
		similarOrNot = tagNameGeneratorWorkflow.getLocalResult().equals(tagNameGeneratorWorkflow.getRemoteResult());
		tagNameGeneratorWorkflow.setSimilar(similarOrNot);
		tagNameGeneratorWorkflow.setCompareResults(new ArrayList<>(List.of(tagNameGeneratorWorkflow)));
		diagramList.add(tagNameGeneratorWorkflow);
		
		CompareResult tagNameGeneratorWorkflowReadOnly = new CompareLibraryResult();
		tagNameGeneratorWorkflowReadOnly.setCompareName(BasePanel.getLangString("TagNameGeneratorWorkflow.ReadOnlyPrefix"));
		tagNameGeneratorWorkflowReadOnly.setServerPropertyName("TagNameGeneratorWorkflow.ReadOnly");
		tagNameGeneratorWorkflowReadOnly.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.TagNameGeneratorWorkflow_ReadOnly)));
		tagNameGeneratorWorkflowReadOnly.setRemoteResult(jsonData.optString("TagNameGeneratorWorkflow.ReadOnly"));
		similarOrNot = tagNameGeneratorWorkflowReadOnly.getLocalResult().equals(tagNameGeneratorWorkflowReadOnly.getRemoteResult());
		tagNameGeneratorWorkflowReadOnly.setSimilar(similarOrNot);
		tagNameGeneratorWorkflowReadOnly.setCompareResults(new ArrayList<>(List.of(tagNameGeneratorWorkflowReadOnly)));
		diagramList.add(tagNameGeneratorWorkflowReadOnly);
		
		CompareResult visualizeLinkChanges =  new CompareLibraryResult();
		visualizeLinkChanges.setCompareName(BasePanel.getLangString("AdminVisualizeLinkChanges"));
		visualizeLinkChanges.setServerPropertyName("VisualizeLinkChanges");
		visualizeLinkChanges.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.VisualizeLinkChanges)));
		visualizeLinkChanges.setRemoteResult(jsonData.optString("VisualizeLinkChanges"));
		similarOrNot = visualizeLinkChanges.getLocalResult().equals(visualizeLinkChanges.getRemoteResult());
		visualizeLinkChanges.setSimilar(similarOrNot);
		visualizeLinkChanges.setCompareResults(new ArrayList<>(List.of(visualizeLinkChanges)));
		diagramList.add(visualizeLinkChanges);

		CompareResult blockCheckoutDiagramsAndModules =  new CompareLibraryResult();
		blockCheckoutDiagramsAndModules.setCompareName(BasePanel.getLangString("AdminBlockCheckoutDiagramsAndModules"));
		blockCheckoutDiagramsAndModules.setServerPropertyName("BlockCheckoutDiagramsAndModules");
		blockCheckoutDiagramsAndModules.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.BlockCheckoutDiagramsAndModules)));
		blockCheckoutDiagramsAndModules.setRemoteResult(jsonData.optString("BlockCheckoutDiagramsAndModules"));
		similarOrNot = blockCheckoutDiagramsAndModules.getLocalResult().equals(blockCheckoutDiagramsAndModules.getRemoteResult());
		blockCheckoutDiagramsAndModules.setSimilar(similarOrNot);
		blockCheckoutDiagramsAndModules.setCompareResults(new ArrayList<>(List.of(blockCheckoutDiagramsAndModules)));
		diagramList.add(blockCheckoutDiagramsAndModules);

		return diagramList;
	}

	private static List<CompareResult> getLDapSyncInfo(JSONObject jsonData) {
		List<CompareResult> lDapSyncList = new ArrayList<>();
		// Compares the LDAP synchronization settings in the default LDAP MapProperty with the
		// remote LDAPProperties object, cast without a check. The auto-synchronization row's
		// server property name has no ###LDAPProperties suffix, while the other rows carry it.
		MapProperty localLADPProperties = ServerConfiguration.getProperty(ServerConfiguration.LDAPPropertiesDefault);
		JSONObject remoteLADPProperties = (JSONObject) jsonData.get("LDAPProperties");

		CompareResult lDAPAutoSyncronization =  new CompareLibraryResult();
		lDAPAutoSyncronization.setCompareName(BasePanel.getLangString("OrganigramSettings.automaticallySynchronize"));
		lDAPAutoSyncronization.setServerPropertyName("AutoSynchronization");
		// A remote boolean arrives as its text through optString, so the auto-synchronization flag
		// matches only when the local property renders as the same true or false text.
		lDAPAutoSyncronization.setLocalResult(getStringValue(localLADPProperties.get(ServerConfiguration.LDAPAutoSyncronization)));
		lDAPAutoSyncronization.setRemoteResult(remoteLADPProperties.optString("AutoSynchronization"));
		boolean similarOrNot = lDAPAutoSyncronization.getLocalResult().equals(lDAPAutoSyncronization.getRemoteResult());
		lDAPAutoSyncronization.setSimilar(similarOrNot);
		lDAPAutoSyncronization.setCompareResults(new ArrayList<>(List.of(lDAPAutoSyncronization)));
		lDapSyncList.add(lDAPAutoSyncronization);

		CompareResult lDAPLoginCaching =  new CompareLibraryResult();
		lDAPLoginCaching.setCompareName(BasePanel.getLangString("LDAPLoginCaching"));
		lDAPLoginCaching.setServerPropertyName("LoginCaching###LDAPProperties");
		lDAPLoginCaching.setLocalResult(getStringValue(localLADPProperties.get(ServerConfiguration.LDAPLoginCaching)));
		lDAPLoginCaching.setRemoteResult(remoteLADPProperties.optString("LoginCaching"));
		similarOrNot = lDAPLoginCaching.getLocalResult().equals(lDAPLoginCaching.getRemoteResult());
		lDAPLoginCaching.setSimilar(similarOrNot);
		lDAPLoginCaching.setCompareResults(new ArrayList<>(List.of(lDAPLoginCaching)));
		lDapSyncList.add(lDAPLoginCaching);


		CompareResult lDAPUpdateInterval =  new CompareLibraryResult();
		lDAPUpdateInterval.setCompareName(BasePanel.getLangString("LDAPUpdateInterval"));
		lDAPUpdateInterval.setServerPropertyName("UpdateInterval###LDAPProperties");
		lDAPUpdateInterval.setLocalResult(getStringValue(localLADPProperties.get(ServerConfiguration.LDAPUpdateInterval)));
		lDAPUpdateInterval.setRemoteResult(remoteLADPProperties.optString("UpdateInterval"));
		similarOrNot = lDAPUpdateInterval.getLocalResult().equals(lDAPUpdateInterval.getRemoteResult());
		lDAPUpdateInterval.setSimilar(similarOrNot);
		lDAPUpdateInterval.setCompareResults(new ArrayList<>(List.of(lDAPUpdateInterval)));
		lDapSyncList.add(lDAPUpdateInterval);

		CompareResult lDAPHost =  new CompareLibraryResult();
		lDAPHost.setCompareName(BasePanel.getLangString("LDAPHost"));
		lDAPHost.setServerPropertyName("LDAPHost###LDAPProperties");
		lDAPHost.setLocalResult(getStringValue(localLADPProperties.get(ServerConfiguration.LDAPHost)));
		lDAPHost.setRemoteResult(remoteLADPProperties.optString("LDAPHost"));
		similarOrNot = lDAPHost.getLocalResult().equals(lDAPHost.getRemoteResult());
		lDAPHost.setSimilar(similarOrNot);
		lDAPHost.setCompareResults(new ArrayList<>(List.of(lDAPHost)));
		lDapSyncList.add(lDAPHost);

		CompareResult lDAPPort =  new CompareLibraryResult();
		lDAPPort.setCompareName(BasePanel.getLangString("LDAPPort"));
		lDAPPort.setServerPropertyName("LDAPPort###LDAPProperties");
		lDAPPort.setLocalResult(getStringValue(localLADPProperties.get(ServerConfiguration.LDAPPort)));
		lDAPPort.setRemoteResult(remoteLADPProperties.optString("LDAPPort"));
		similarOrNot = lDAPPort.getLocalResult().equals(lDAPPort.getRemoteResult());
		lDAPPort.setSimilar(similarOrNot);
		lDAPPort.setCompareResults(new ArrayList<>(List.of(lDAPPort)));
		lDapSyncList.add(lDAPPort);

		CompareResult ldapEnableEncryption =  new CompareLibraryResult();
		ldapEnableEncryption.setCompareName(BasePanel.getLangString("LDAPEncryption"));
		ldapEnableEncryption.setServerPropertyName("EnableEncryption###LDAPProperties");
		ldapEnableEncryption.setLocalResult(getStringValue(localLADPProperties.get(ServerConfiguration.LDAPEnableEncryption)));
		ldapEnableEncryption.setRemoteResult(remoteLADPProperties.optString("EnableEncryption"));
		similarOrNot = ldapEnableEncryption.getLocalResult().equals(ldapEnableEncryption.getRemoteResult());
		ldapEnableEncryption.setSimilar(similarOrNot);
		ldapEnableEncryption.setCompareResults(new ArrayList<>(List.of(ldapEnableEncryption)));
		lDapSyncList.add(ldapEnableEncryption);

		CompareResult lDAPLogin =  new CompareLibraryResult();
		lDAPLogin.setCompareName(BasePanel.getLangString("LDAPLogin"));
		// The local login definition is compared with the remote key LoginDN, one of several pairs
		// in this method whose local and remote names differ.
		lDAPLogin.setServerPropertyName("LoginDN###LDAPProperties");
		lDAPLogin.setLocalResult(getStringValue(localLADPProperties.get(ServerConfiguration.LDAPLogin)));
		lDAPLogin.setRemoteResult(remoteLADPProperties.optString("LoginDN"));
		similarOrNot = lDAPLogin.getLocalResult().equals(lDAPLogin.getRemoteResult());
		lDAPLogin.setSimilar(similarOrNot);
		lDAPLogin.setCompareResults(new ArrayList<>(List.of(lDAPLogin)));
		lDapSyncList.add(lDAPLogin);

		CompareResult lDAPReferralHandling =  new CompareLibraryResult();
		lDAPReferralHandling.setCompareName(BasePanel.getLangString("LDAPReferral"));
		lDAPReferralHandling.setServerPropertyName("LDAPReferralHandling###LDAPProperties");
		lDAPReferralHandling.setLocalResult(getStringValue(localLADPProperties.get(ServerConfiguration.LDAPReferralHandling)));
		lDAPReferralHandling.setRemoteResult(remoteLADPProperties.optString("LDAPReferralHandling"));
		similarOrNot = lDAPReferralHandling.getLocalResult().equals(lDAPReferralHandling.getRemoteResult());
		lDAPReferralHandling.setSimilar(similarOrNot);
		lDAPReferralHandling.setCompareResults(new ArrayList<>(List.of(lDAPReferralHandling)));
		lDapSyncList.add(lDAPReferralHandling);

		CompareResult lDAPSearchDN =  new CompareLibraryResult();
		lDAPSearchDN.setCompareName(BasePanel.getLangString("LDAPSearch_DN"));
		lDAPSearchDN.setServerPropertyName("SearchDN###LDAPProperties");
		lDAPSearchDN.setLocalResult(getStringValue(localLADPProperties.get(ServerConfiguration.LDAPSearchDN)));
		lDAPSearchDN.setRemoteResult(remoteLADPProperties.optString("SearchDN"));
		similarOrNot = lDAPSearchDN.getLocalResult().equals(lDAPSearchDN.getRemoteResult());
		lDAPSearchDN.setSimilar(similarOrNot);
		lDAPSearchDN.setCompareResults(new ArrayList<>(List.of(lDAPSearchDN)));
		lDapSyncList.add(lDAPSearchDN);
		
		CompareResult ldapFilter =  new CompareLibraryResult();
		ldapFilter.setCompareName(BasePanel.getLangString("LDAPFilter"));
		ldapFilter.setServerPropertyName("Filter###LDAPProperties");
		ldapFilter.setLocalResult(getStringValue(localLADPProperties.get(ServerConfiguration.LDAPFilter)));
		ldapFilter.setRemoteResult(remoteLADPProperties.optString("Filter"));
		similarOrNot = ldapFilter.getLocalResult().equals(ldapFilter.getRemoteResult());
		ldapFilter.setSimilar(similarOrNot);
		ldapFilter.setCompareResults(new ArrayList<>(List.of(ldapFilter)));
		lDapSyncList.add(ldapFilter);
		
		CompareResult lDAPGroup =  new CompareLibraryResult();
		lDAPGroup.setCompareName(BasePanel.getLangString("LDAPGroup"));
		lDAPGroup.setServerPropertyName("Group###LDAPProperties");
		lDAPGroup.setLocalResult(getStringValue(localLADPProperties.get(ServerConfiguration.LDAPGroup)));
		lDAPGroup.setRemoteResult(remoteLADPProperties.optString("Group"));
		similarOrNot = lDAPGroup.getLocalResult().equals(lDAPGroup.getRemoteResult());
		lDAPGroup.setSimilar(similarOrNot);
		lDAPGroup.setCompareResults(new ArrayList<>(List.of(lDAPGroup)));
		lDapSyncList.add(lDAPGroup);
		
		CompareResult lDAPGroupFilter =  new CompareLibraryResult();
		lDAPGroupFilter.setCompareName(BasePanel.getLangString("LDAPGroupFilter"));
		lDAPGroupFilter.setServerPropertyName("GroupFilter###LDAPProperties");
		lDAPGroupFilter.setLocalResult(getStringValue(localLADPProperties.get(ServerConfiguration.LDAPGroupFilter)));
		lDAPGroupFilter.setRemoteResult(remoteLADPProperties.optString("GroupFilter"));
		similarOrNot = lDAPGroupFilter.getLocalResult().equals(lDAPGroupFilter.getRemoteResult());
		lDAPGroupFilter.setSimilar(similarOrNot);
		lDAPGroupFilter.setCompareResults(new ArrayList<>(List.of(lDAPGroupFilter)));
		lDapSyncList.add(lDAPGroupFilter);
		
		CompareResult lDAPGroupAttribute =  new CompareLibraryResult();
		lDAPGroupAttribute.setCompareName(BasePanel.getLangString("LDAPGroupAttribute"));
		lDAPGroupAttribute.setServerPropertyName("GroupAttribute###LDAPProperties");
		lDAPGroupAttribute.setLocalResult(getStringValue(localLADPProperties.get(ServerConfiguration.LDAPGroupAttribute)));
		lDAPGroupAttribute.setRemoteResult(remoteLADPProperties.optString("GroupAttribute"));
		similarOrNot = lDAPGroupAttribute.getLocalResult().equals(lDAPGroupAttribute.getRemoteResult());
		lDAPGroupAttribute.setSimilar(similarOrNot);
		lDAPGroupAttribute.setCompareResults(new ArrayList<>(List.of(lDAPGroupAttribute)));
		lDapSyncList.add(lDAPGroupAttribute);

		CompareResult lDAPUserAttributes =  new CompareLibraryResult();
		lDAPUserAttributes.setCompareName((BasePanel.getLangString("LDAPAttributes")));
		// This row's server property name is built from the localized label, so it changes with
		// the display language, unlike the fixed keys of the other rows.
		lDAPUserAttributes.setServerPropertyName((BasePanel.getLangString("LDAPAttributes")+ "###LDAPProperties"));
		// Both sides of the attribute row come from MapProperty.getDisplayValue. The local
		// property is rendered directly; the remote object is rendered after each of its keys is
		// copied into a new MapProperty as a StringProperty entry, so both texts come from the
		// same rendering method.
		lDAPUserAttributes.setLocalResult(localLADPProperties.get(ServerConfiguration.LDAPUserAttributes).getDisplayValue());
		MapProperty ldapAttributeProperties = new MapProperty("LDAPAttributes", "LDAPAttributes", "LDAPAttributesDesc");
		// get throws when the remote LDAPAttributes key is missing, which ends the whole build.
		JSONObject  ldapAttributes = (JSONObject) remoteLADPProperties.get("LDAPAttributes");
		for (String s : ldapAttributes.keySet()) {
			ldapAttributeProperties.setProperty(new StringProperty(s, ldapAttributes.getString(s),""));
		}
		lDAPUserAttributes.setRemoteResult(ldapAttributeProperties.getDisplayValue());
		similarOrNot = lDAPUserAttributes.getLocalResult().equals(lDAPUserAttributes.getRemoteResult());
		lDAPUserAttributes.setSimilar(similarOrNot);
		Map<String, IBISProperty> mapPropLocal =
				ServerConfiguration.getProperty(ServerConfiguration.LDAPUserAttributes).getMapValue();
		List<CompareResult> listTraceLogs = new ArrayList<>();
		// Detail rows exist only for local attribute keys, so a key present only remotely gets no
		// row. When the remote object has keys, each remote value is looked up with get, so a
		// local key missing from the remote attributes throws.
		for(Map.Entry<String, IBISProperty> entries : mapPropLocal.entrySet()) {
			CompareResult keyList =  new CompareLibraryResult();
			keyList.setCompareName(entries.getKey());
			keyList.setServerPropertyName(entries.getKey());
			keyList.setLocalResult(mapPropLocal.get(entries.getKey()).getDisplayValue());
			if(remoteLADPProperties.length()>0) {
				keyList.setRemoteResult(String.valueOf(remoteLADPProperties.getJSONObject("LDAPAttributes").get(entries.getKey())));
			} else {
				// This branch runs when the remote LDAPProperties object has no keys at all; the
				// remote column then shows the fixed name that getRemoteStringValue returns for
				// the attribute key.
				String remoteValue = getRemoteStringValue(entries.getKey());
				keyList.setRemoteResult(remoteValue);
			}
			similarOrNot = keyList.getLocalResult().equals(keyList.getRemoteResult());
			keyList.setSimilar(similarOrNot);
			listTraceLogs.add(keyList);
		}
		lDAPUserAttributes.setCompareResults(listTraceLogs);
		// The parent flag is set from the two display texts again, so the results of the detail
		// rows do not feed into it.
		lDAPUserAttributes.setSimilar(lDAPUserAttributes.getLocalResult().equals(lDAPUserAttributes.getRemoteResult()));
		lDapSyncList.add(lDAPUserAttributes);

		return lDapSyncList;
	}

	// Maps the four attribute keys Email, Username, FirstName and LastName to fixed attribute
	// names and any other key to an empty string. Example: FirstName gives givenname, and Phone
	// gives an empty string. Matching is case-sensitive, and the switch on toString throws
	// NullPointerException for a null key.
	private static String getRemoteStringValue(Object keys) {
		String remoteValue;
		switch (keys.toString()){
			case "Email":
				remoteValue = "mail";
				break;
			case "Username":
				remoteValue = "uid";
				break;
			case "FirstName":
				remoteValue = "givenname";
				break;
			case "LastName":
				remoteValue = "sn";
				break;
			default:
				remoteValue = "";
		}
		return remoteValue;
	}

	private static List<CompareResult> getKeyCloakUserSyncInfo(JSONObject jsonData) {
		List<CompareResult> keyCloakUserSyncList = new ArrayList<>();

		// Keycloak Properties
		MapProperty keycloakPropertiesLocal = ServerConfiguration.getProperty(ServerConfiguration.KeycloakPropertiesDefault);
		// Six rows compare the default Keycloak MapProperty with the remote KeycloakProperties
		// object. The auto-synchronization label reuses the LDAP section's language key. The
		// server URL row reads the local KeycloakHost definition. The client id row reads the
		// remote key ClientID, while its server property name says KeyCloakClientId.
		JSONObject keycloakPropertiesRemote = (JSONObject) jsonData.get("KeycloakProperties");

		CompareResult keyCloakAutoSynchronization = new CompareLibraryResult();
		keyCloakAutoSynchronization.setCompareName(BasePanel.getLangString("OrganigramSettings.automaticallySynchronize"));
		keyCloakAutoSynchronization.setServerPropertyName("KeycloakAutoSynchronization");
		keyCloakAutoSynchronization.setLocalResult(getStringValue(keycloakPropertiesLocal.get(ServerConfiguration.KeycloakAutoSyncronization)));
		keyCloakAutoSynchronization.setRemoteResult(keycloakPropertiesRemote.optString("KeycloakAutoSynchronization"));
		boolean similarOrNot = keyCloakAutoSynchronization.getLocalResult().equals(keyCloakAutoSynchronization.getRemoteResult());
		keyCloakAutoSynchronization.setSimilar(similarOrNot);
		keyCloakAutoSynchronization.setCompareResults(new ArrayList<>(List.of(keyCloakAutoSynchronization)));
		keyCloakUserSyncList.add(keyCloakAutoSynchronization);

		CompareResult keyCloakUserSynchronizationInterval = new CompareLibraryResult();
		keyCloakUserSynchronizationInterval.setCompareName(BasePanel.getLangString("KeycloakUpdateInterval"));
		keyCloakUserSynchronizationInterval.setServerPropertyName("UpdateInterval###KeycloakProperties");
		keyCloakUserSynchronizationInterval.setLocalResult(getStringValue(keycloakPropertiesLocal.get(ServerConfiguration.KeycloakUpdateInterval)));
		keyCloakUserSynchronizationInterval.setRemoteResult(keycloakPropertiesRemote.optString("UpdateInterval"));
		similarOrNot = keyCloakUserSynchronizationInterval.getLocalResult().equals(keyCloakUserSynchronizationInterval.getRemoteResult());
		keyCloakUserSynchronizationInterval.setSimilar(similarOrNot);
		keyCloakUserSynchronizationInterval.setCompareResults(new ArrayList<>(List.of(keyCloakUserSynchronizationInterval)));
		keyCloakUserSyncList.add(keyCloakUserSynchronizationInterval);

		CompareResult keyCloakServerURL = new CompareLibraryResult();
		keyCloakServerURL.setCompareName(BasePanel.getLangString("KeycloakServerUrl"));
		keyCloakServerURL.setServerPropertyName("KeycloakServerUrl###KeycloakProperties");
		keyCloakServerURL.setLocalResult(getStringValue(keycloakPropertiesLocal.get(ServerConfiguration.KeycloakHost)));
		keyCloakServerURL.setRemoteResult(keycloakPropertiesRemote.optString("KeycloakServerUrl"));
		similarOrNot = keyCloakServerURL.getLocalResult().equals(keyCloakServerURL.getRemoteResult());
		keyCloakServerURL.setSimilar(similarOrNot);
		keyCloakServerURL.setCompareResults(new ArrayList<>(List.of(keyCloakServerURL)));
		keyCloakUserSyncList.add(keyCloakServerURL);

		CompareResult keyCloakServerRealm = new CompareLibraryResult();
		keyCloakServerRealm.setCompareName(BasePanel.getLangString("KeycloakRealm"));
		keyCloakServerRealm.setServerPropertyName("KeycloakRealm###KeycloakProperties");
		keyCloakServerRealm.setLocalResult(getStringValue(keycloakPropertiesLocal.get(ServerConfiguration.KeycloakRealm)));
		keyCloakServerRealm.setRemoteResult(keycloakPropertiesRemote.optString("KeycloakRealm"));
		similarOrNot = keyCloakServerRealm.getLocalResult().equals(keyCloakServerRealm.getRemoteResult());
		keyCloakServerRealm.setSimilar(similarOrNot);
		keyCloakServerRealm.setCompareResults(new ArrayList<>(List.of(keyCloakServerRealm)));
		keyCloakUserSyncList.add(keyCloakServerRealm);

		CompareResult keyCloakLoginName = new CompareLibraryResult();
		keyCloakLoginName.setCompareName(BasePanel.getLangString("Login"));
		keyCloakLoginName.setServerPropertyName("Login###KeycloakProperties");
		keyCloakLoginName.setLocalResult(getStringValue(keycloakPropertiesLocal.get(ServerConfiguration.KeycloakLogin)));
		keyCloakLoginName.setRemoteResult(keycloakPropertiesRemote.optString("Login"));
		similarOrNot = keyCloakLoginName.getLocalResult().equals(keyCloakLoginName.getRemoteResult());
		keyCloakLoginName.setSimilar(similarOrNot);
		keyCloakLoginName.setCompareResults(new ArrayList<>(List.of(keyCloakLoginName)));
		keyCloakUserSyncList.add(keyCloakLoginName);

		CompareResult keyCloakClientId = new CompareLibraryResult();
		keyCloakClientId.setCompareName(BasePanel.getLangString("KeycloakClientID"));
		keyCloakClientId.setServerPropertyName("KeyCloakClientId###KeycloakProperties");
		keyCloakClientId.setLocalResult(getStringValue(keycloakPropertiesLocal.get(ServerConfiguration.KeycloakClientID)));
		keyCloakClientId.setRemoteResult(keycloakPropertiesRemote.optString("ClientID"));
		similarOrNot = keyCloakClientId.getLocalResult().equals(keyCloakClientId.getRemoteResult());
		keyCloakClientId.setSimilar(similarOrNot);
		keyCloakClientId.setCompareResults(new ArrayList<>(List.of(keyCloakClientId)));
		keyCloakUserSyncList.add(keyCloakClientId);

		return keyCloakUserSyncList;
	}

	// Eight top-level thread and pool settings. Local values come from the definitions named in
	// each call and remote values from optString, so a missing remote key compares as an empty
	// string and a remote number as its plain text.
	private static List<CompareResult> getThreadInfo(JSONObject jsonData) {
		List<CompareResult> threadInfo = new ArrayList<>();

		CompareResult schedulerThreadsCountDefault = new CompareLibraryResult();
		schedulerThreadsCountDefault.setCompareName(BasePanel.getLangString("NumberSchedulerThreads"));
		schedulerThreadsCountDefault.setServerPropertyName("SchedulerThreadsCount");
		schedulerThreadsCountDefault.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.SchedulerThreadsCountDefault)));
		schedulerThreadsCountDefault.setRemoteResult(jsonData.optString("SchedulerThreadsCount"));
		boolean similarOrNot = schedulerThreadsCountDefault.getLocalResult().equals(schedulerThreadsCountDefault.getRemoteResult());
		schedulerThreadsCountDefault.setSimilar(similarOrNot);
		schedulerThreadsCountDefault.setCompareResults(new ArrayList<>(List.of(schedulerThreadsCountDefault)));
		threadInfo.add(schedulerThreadsCountDefault);


		CompareResult schedulerThreadsPriority = new CompareLibraryResult();
		schedulerThreadsPriority.setCompareName(BasePanel.getLangString("SchedulerThreadPriority"));
		schedulerThreadsPriority.setServerPropertyName("SchedulerThreadPriority");
		schedulerThreadsPriority.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.SchedulerThreadsPriority)));
		schedulerThreadsPriority.setRemoteResult(jsonData.optString("SchedulerThreadPriority"));
		similarOrNot = schedulerThreadsPriority.getLocalResult().equals(schedulerThreadsPriority.getRemoteResult());
		schedulerThreadsPriority.setSimilar(similarOrNot);
		schedulerThreadsPriority.setCompareResults(new ArrayList<>(List.of(schedulerThreadsPriority)));
		threadInfo.add(schedulerThreadsPriority);

		CompareResult privilegedWorkflowThreadsSelectionType = new CompareLibraryResult();
		privilegedWorkflowThreadsSelectionType.setCompareName(BasePanel.getLangString("PrivilegedWorkflowThreadsSelectionType"));
		privilegedWorkflowThreadsSelectionType.setServerPropertyName("PrivilegedWorkflowThreadsSelectionType");
		privilegedWorkflowThreadsSelectionType.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.PrivilegedWorkflowThreadsSelectionType)));
		privilegedWorkflowThreadsSelectionType.setRemoteResult(jsonData.optString("PrivilegedWorkflowThreadsSelectionType"));
		similarOrNot = privilegedWorkflowThreadsSelectionType.getLocalResult().equals(privilegedWorkflowThreadsSelectionType.getRemoteResult());
		privilegedWorkflowThreadsSelectionType.setSimilar(similarOrNot);
		privilegedWorkflowThreadsSelectionType.setCompareResults(new ArrayList<>(List.of(privilegedWorkflowThreadsSelectionType)));
		threadInfo.add(privilegedWorkflowThreadsSelectionType);

		CompareResult privilegedWorkflowThreadsPercentage = new CompareLibraryResult();
		privilegedWorkflowThreadsPercentage.setCompareName(BasePanel.getLangString("PrivilegedWorkflowThreadsPercentage"));
		privilegedWorkflowThreadsPercentage.setServerPropertyName("PrivilegedWorkflowThreadsPercentage");
		privilegedWorkflowThreadsPercentage.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.PrivilegedWorkflowThreadsPercentage)));
		privilegedWorkflowThreadsPercentage.setRemoteResult(jsonData.optString("PrivilegedWorkflowThreadsPercentage"));
		similarOrNot = privilegedWorkflowThreadsPercentage.getLocalResult().equals(privilegedWorkflowThreadsPercentage.getRemoteResult());
		privilegedWorkflowThreadsPercentage.setSimilar(similarOrNot);
		privilegedWorkflowThreadsPercentage.setCompareResults(new ArrayList<>(List.of(privilegedWorkflowThreadsPercentage)));
		threadInfo.add(privilegedWorkflowThreadsPercentage);

		CompareResult privilegedWorkflowThreadsAbsolute = new CompareLibraryResult();
		privilegedWorkflowThreadsAbsolute.setCompareName(BasePanel.getLangString("PrivilegedWorkflowThreadsAbsolute"));
		privilegedWorkflowThreadsAbsolute.setServerPropertyName("PrivilegedWorkflowThreadsAbsolute");
		privilegedWorkflowThreadsAbsolute.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.PrivilegedWorkflowThreadsAbsolute)));
		privilegedWorkflowThreadsAbsolute.setRemoteResult(jsonData.optString("PrivilegedWorkflowThreadsAbsolute"));
		similarOrNot = privilegedWorkflowThreadsAbsolute.getLocalResult().equals(privilegedWorkflowThreadsAbsolute.getRemoteResult());
		privilegedWorkflowThreadsAbsolute.setSimilar(similarOrNot);
		privilegedWorkflowThreadsAbsolute.setCompareResults(new ArrayList<>(List.of(privilegedWorkflowThreadsAbsolute)));
		threadInfo.add(privilegedWorkflowThreadsAbsolute);

		CompareResult threadsCountDefault = new CompareLibraryResult();
		threadsCountDefault.setCompareName(BasePanel.getLangString("NumberGUIThreads"));
		threadsCountDefault.setServerPropertyName("GUIThreadsCount");
		threadsCountDefault.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.GUIThreadsCountDefault)));
		threadsCountDefault.setRemoteResult(jsonData.optString("GUIThreadsCount"));
		similarOrNot = threadsCountDefault.getLocalResult().equals(threadsCountDefault.getRemoteResult());
		threadsCountDefault.setSimilar(similarOrNot);
		threadsCountDefault.setCompareResults(new ArrayList<>(List.of(threadsCountDefault)));
		threadInfo.add(threadsCountDefault);

		CompareResult gUIThreadsPriority = new CompareLibraryResult();
		gUIThreadsPriority.setCompareName(BasePanel.getLangString("GUIThreadPriority"));
		gUIThreadsPriority.setServerPropertyName("GUIThreadPriority");
		gUIThreadsPriority.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.GUIThreadsPriority)));
		gUIThreadsPriority.setRemoteResult(jsonData.optString("GUIThreadPriority"));
		similarOrNot = gUIThreadsPriority.getLocalResult().equals(gUIThreadsPriority.getRemoteResult());
		gUIThreadsPriority.setSimilar(similarOrNot);
		gUIThreadsPriority.setCompareResults(new ArrayList<>(List.of(gUIThreadsPriority)));
		threadInfo.add(gUIThreadsPriority);

		CompareResult tCPCorePoolSize = new CompareLibraryResult();
		tCPCorePoolSize.setCompareName(BasePanel.getLangString("TCPIPConnectorCorePoolSize"));
		tCPCorePoolSize.setServerPropertyName("TCPCorePoolSize");
		tCPCorePoolSize.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.TCPCorePoolSize)));
		tCPCorePoolSize.setRemoteResult(jsonData.optString("TCPCorePoolSize"));
		similarOrNot = tCPCorePoolSize.getLocalResult().equals(tCPCorePoolSize.getRemoteResult());
		tCPCorePoolSize.setSimilar(similarOrNot);
		tCPCorePoolSize.setCompareResults(new ArrayList<>(List.of(tCPCorePoolSize)));
		threadInfo.add(tCPCorePoolSize);

		return threadInfo;
	}

	// Seven top-level proxy settings. Only the proxy port reads its remote value with get and
	// String.valueOf, so that key must be present and a JSON null shows as the text null; the
	// HTTPS port and the other fields use optString.
	private static List<CompareResult> getProxyInfo(JSONObject jsonData) {
		List<CompareResult> proxyInfo = new ArrayList<>();

		CompareResult setProxy = new CompareLibraryResult();
		setProxy.setCompareName(BasePanel.getLangString("ServerConfigurationSetProxy"));
		setProxy.setServerPropertyName("SetProxy");
		setProxy.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.SetProxy)));
		setProxy.setRemoteResult(jsonData.optString("SetProxy"));
		boolean similarOrNot = setProxy.getLocalResult().equals(setProxy.getRemoteResult());
		setProxy.setSimilar(similarOrNot);
		setProxy.setCompareResults(new ArrayList<>(List.of(setProxy)));
		proxyInfo.add(setProxy);

		CompareResult proxyHost = new CompareLibraryResult();
		proxyHost.setCompareName(BasePanel.getLangString("ServerConfigurationProxyAddress"));
		proxyHost.setServerPropertyName("ProxyHost");
		proxyHost.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.ProxyHost)));
		proxyHost.setRemoteResult(jsonData.optString("ProxyHost"));
		similarOrNot = proxyHost.getLocalResult().equals(proxyHost.getRemoteResult());
		proxyHost.setSimilar(similarOrNot);
		proxyHost.setCompareResults(new ArrayList<>(List.of(proxyHost)));
		proxyInfo.add(proxyHost);

		CompareResult proxyPort = new CompareLibraryResult();
		proxyPort.setCompareName(BasePanel.getLangString("ServerConfigurationProxyPort"));
		proxyPort.setServerPropertyName("ProxyPort");
		proxyPort.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.ProxyPort)));
		proxyPort.setRemoteResult(String.valueOf(jsonData.get("ProxyPort")));
		similarOrNot = proxyPort.getLocalResult().equals(proxyPort.getRemoteResult());
		proxyPort.setSimilar(similarOrNot);
		proxyPort.setCompareResults(new ArrayList<>(List.of(proxyPort)));
		proxyInfo.add(proxyPort);

		CompareResult httpsProxyHost = new CompareLibraryResult();
		httpsProxyHost.setCompareName(BasePanel.getLangString("ServerConfigurationHttpsProxyAddress"));
		httpsProxyHost.setServerPropertyName("HttpsProxyHost");
		httpsProxyHost.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.HttpsProxyHost)));
		httpsProxyHost.setRemoteResult(jsonData.optString("HttpsProxyHost"));
		similarOrNot = httpsProxyHost.getLocalResult().equals(httpsProxyHost.getRemoteResult());
		httpsProxyHost.setSimilar(similarOrNot);
		httpsProxyHost.setCompareResults(new ArrayList<>(List.of(httpsProxyHost)));
		proxyInfo.add(httpsProxyHost);

		CompareResult httpsProxyPort = new CompareLibraryResult();
		httpsProxyPort.setCompareName(BasePanel.getLangString("ServerConfigurationHttpsProxyPort"));
		httpsProxyPort.setServerPropertyName("HttpsProxyPort");
		httpsProxyPort.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.HttpsProxyPort)));
		httpsProxyPort.setRemoteResult(jsonData.optString("HttpsProxyPort"));
		similarOrNot = httpsProxyPort.getLocalResult().equals(httpsProxyPort.getRemoteResult());
		httpsProxyPort.setSimilar(similarOrNot);
		httpsProxyPort.setCompareResults(new ArrayList<>(List.of(httpsProxyPort)));
		proxyInfo.add(httpsProxyPort);

		CompareResult proxyExceptions = new CompareLibraryResult();
		proxyExceptions.setCompareName(BasePanel.getLangString("ServerConfigurationProxyExceptions"));
		proxyExceptions.setServerPropertyName("ProxyExceptions");
		proxyExceptions.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.ProxyExceptions)));
		proxyExceptions.setRemoteResult(jsonData.optString("ProxyExceptions"));
		similarOrNot = proxyExceptions.getLocalResult().equals(proxyExceptions.getRemoteResult());
		proxyExceptions.setSimilar(similarOrNot);
		proxyExceptions.setCompareResults(new ArrayList<>(List.of(proxyExceptions)));
		proxyInfo.add(proxyExceptions);

		CompareResult proxyUserName = new CompareLibraryResult();
		proxyUserName.setCompareName(BasePanel.getLangString("ServerConfigurationProxyUsername"));
		proxyUserName.setServerPropertyName("ProxyUserName");
		proxyUserName.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.ProxyUserName)));
		proxyUserName.setRemoteResult(jsonData.optString("ProxyUserName"));
		similarOrNot = proxyUserName.getLocalResult().equals(proxyUserName.getRemoteResult());
		proxyUserName.setSimilar(similarOrNot);
		proxyUserName.setCompareResults(new ArrayList<>(List.of(proxyUserName)));
		proxyInfo.add(proxyUserName);

		return proxyInfo;
	}

  // Builds the server data section: mostly flat top-level settings, plus a rendered node
  // maintenance map, a formatted TLS version list, and the SFTP algorithm parent appended last.
  // These rows call equals on the remote text with the local text as argument, which gives the
  // same result as the reverse order used elsewhere, since String.equals is symmetric for non-null
  // texts.
  private static List<CompareResult> getServerInfo(JSONObject jsonData) {
    List<CompareResult> serverList = new ArrayList<>();

    // Compare: Enable server maintenance mode
    CompareResult serverMaintenanceMode = new CompareLibraryResult();
    serverMaintenanceMode.setCompareName(BasePanel.getLangString("ServerConfigurationServerMaintenanceMode"));
    serverMaintenanceMode.setServerPropertyName("ServerMaintenanceMode");
    serverMaintenanceMode.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.ServerMaintenanceMode)));
    serverMaintenanceMode.setRemoteResult(jsonData.optString("ServerMaintenanceMode"));
    serverMaintenanceMode.setSimilar(serverMaintenanceMode.getRemoteResult().equals(serverMaintenanceMode.getLocalResult()));
    serverMaintenanceMode.setCompareResults(new ArrayList<>(List.of(serverMaintenanceMode)));
    serverList.add(serverMaintenanceMode);

    // Compare: Node maintenance mode map
    CompareResult nodeMaintenanceModeMap = new CompareLibraryResult();
    nodeMaintenanceModeMap.setCompareName(BasePanel.getLangString("ServerConfigurationNodeMaintenanceModeMap"));
    nodeMaintenanceModeMap.setServerPropertyName("NodeMaintenanceModeMap");
    // getDisplayValue is called on whatever getProperty returns, with no null check, so an absent
    // node map definition throws NullPointerException.
    nodeMaintenanceModeMap.setLocalResult(ServerConfiguration.getProperty(ServerConfiguration.NodeMaintenanceModeMap).getDisplayValue());

    // The remote node map is rebuilt as a MapProperty of BooleanProperty entries, so
    // getDisplayValue renders both sides the same way. getBoolean throws when a value is neither a
    // boolean nor the text true or false in any letter case, and a missing NodeMaintenanceModeMap
    // key throws at the get.
    MapProperty mapProp = new MapProperty("NodeMaintenanceModeMap",
        "ServerConfigurationNodeMaintenanceModeMap", "ServerConfigurationNodeMaintenanceModeMapDesc");
    JSONObject remoteNodeMaintenanceModeMap = (JSONObject) jsonData.get("NodeMaintenanceModeMap");
    for (String key : remoteNodeMaintenanceModeMap.keySet()) {
      mapProp.setProperty(new BooleanProperty(key, Boolean.valueOf(remoteNodeMaintenanceModeMap.getBoolean(key)), ""));
    }
    nodeMaintenanceModeMap.setRemoteResult(mapProp.getDisplayValue());

    nodeMaintenanceModeMap.setSimilar(nodeMaintenanceModeMap.getRemoteResult().equals(nodeMaintenanceModeMap.getLocalResult()));
    nodeMaintenanceModeMap.setCompareResults(new ArrayList<>(List.of(nodeMaintenanceModeMap)));
    serverList.add(nodeMaintenanceModeMap);

    // Compare: Execute queued processes
    CompareResult executeQueuedProcesses = new CompareLibraryResult();
    executeQueuedProcesses.setCompareName(BasePanel.getLangString("ExecuteQueuedProcesses"));
    executeQueuedProcesses.setServerPropertyName("ExecuteQueuedProcesses");
    executeQueuedProcesses.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.ExecuteQueuedProcesses)));
    executeQueuedProcesses.setRemoteResult(jsonData.optString("ExecuteQueuedProcesses"));
    executeQueuedProcesses.setSimilar(executeQueuedProcesses.getRemoteResult().equals(executeQueuedProcesses.getLocalResult()));
    executeQueuedProcesses.setCompareResults(new ArrayList<>(List.of(executeQueuedProcesses)));
    serverList.add(executeQueuedProcesses);

    // Compare: Maintenance system HD
    CompareResult maintenanceSystemHD = new CompareLibraryResult();
    maintenanceSystemHD.setCompareName(BasePanel.getLangString("MaintenanceSystemHD"));
    maintenanceSystemHD.setServerPropertyName("MaintenanceSystemHD");
    maintenanceSystemHD.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.MaintenanceSystemHD)));
    maintenanceSystemHD.setRemoteResult(jsonData.optString("MaintenanceSystemHD"));
    maintenanceSystemHD.setSimilar(maintenanceSystemHD.getRemoteResult().equals(maintenanceSystemHD.getLocalResult()));
    maintenanceSystemHD.setCompareResults(new ArrayList<>(List.of(maintenanceSystemHD)));
    serverList.add(maintenanceSystemHD);

    // Compare: Force container shutdown
    CompareResult serverForceContainerShutdown = new CompareLibraryResult();
    serverForceContainerShutdown.setCompareName(BasePanel.getLangString("ServerConfigurationForceContainerShutdown"));
    serverForceContainerShutdown.setServerPropertyName("ServerForceContainerShutdown");
    serverForceContainerShutdown.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.ServerForceContainerShutdown)));
    serverForceContainerShutdown.setRemoteResult(jsonData.optString("ServerForceContainerShutdown"));
    serverForceContainerShutdown.setSimilar(serverForceContainerShutdown.getRemoteResult().equals(serverForceContainerShutdown.getLocalResult()));
    serverForceContainerShutdown.setCompareResults(new ArrayList<>(List.of(serverForceContainerShutdown)));
    serverList.add(serverForceContainerShutdown);

    // Compare: Server ID
    CompareResult serverIDDefault = new CompareLibraryResult();
    serverIDDefault.setCompareName(BasePanel.getLangString("ServerConfigurationServerHRName"));
    serverIDDefault.setServerPropertyName("ServerID");
    serverIDDefault.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.ServerIDDefault)));
    serverIDDefault.setRemoteResult(jsonData.optString("ServerID"));
    serverIDDefault.setSimilar(serverIDDefault.getRemoteResult().equals(serverIDDefault.getLocalResult()));
    serverIDDefault.setCompareResults(new ArrayList<>(List.of(serverIDDefault)));
    serverList.add(serverIDDefault);

    //Compare: Server Name
    CompareResult serverNameDefault = new CompareLibraryResult();
    serverNameDefault.setCompareName(BasePanel.getLangString("AdminServerName"));
    serverNameDefault.setServerPropertyName("ServerName");
    serverNameDefault.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.ServerNameDefault)));
    serverNameDefault.setRemoteResult(jsonData.optString("ServerName"));
    serverNameDefault.setSimilar(serverNameDefault.getRemoteResult().equals(serverNameDefault.getLocalResult()));
    serverNameDefault.setCompareResults(new ArrayList<>(List.of(serverNameDefault)));
    serverList.add(serverNameDefault);

    // Compare: Process Memory
    CompareResult serverWorkflowMemoryDefault = new CompareLibraryResult();
    serverWorkflowMemoryDefault.setCompareName(BasePanel.getLangString("ServerConfigurationServerWorkflowMemoryPct"));
    serverWorkflowMemoryDefault.setServerPropertyName("ServerWorkflowMemoryPct");
    serverWorkflowMemoryDefault.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.ServerWorkflowMemoryDefault)));
    serverWorkflowMemoryDefault.setRemoteResult(jsonData.optString("ServerWorkflowMemoryPct"));
    serverWorkflowMemoryDefault.setSimilar(serverWorkflowMemoryDefault.getRemoteResult().equals(serverWorkflowMemoryDefault.getLocalResult()));
    serverWorkflowMemoryDefault.setCompareResults(new ArrayList<>(List.of(serverWorkflowMemoryDefault)));
    serverList.add(serverWorkflowMemoryDefault);

    // Compare: Max number tmp messages
    CompareResult maxNumberTmpMessagesDefault = new CompareLibraryResult();
    maxNumberTmpMessagesDefault.setCompareName(BasePanel.getLangString("MaxNumberTmpMessagesMesg"));
    maxNumberTmpMessagesDefault.setServerPropertyName("MaxNumberTmpMessages");
    maxNumberTmpMessagesDefault.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.MaxNumberTmpMessagesDefault)));
    // Read with get and String.valueOf, so this key must be present; a JSON number 100 becomes the
    // text 100 and matches a local value rendered as 100.
    maxNumberTmpMessagesDefault.setRemoteResult(String.valueOf(jsonData.get("MaxNumberTmpMessages")));
    maxNumberTmpMessagesDefault.setSimilar(maxNumberTmpMessagesDefault.getRemoteResult().equals(maxNumberTmpMessagesDefault.getLocalResult()));
    maxNumberTmpMessagesDefault.setCompareResults(new ArrayList<>(List.of(maxNumberTmpMessagesDefault)));
    serverList.add(maxNumberTmpMessagesDefault);

    // Compare: Enable server status servlet
    CompareResult serverStatusServletActive = new CompareLibraryResult();
    serverStatusServletActive.setCompareName(BasePanel.getLangString("ServerConfigurationServerStatusServletActive"));
    serverStatusServletActive.setServerPropertyName("ServerStatusServletActive");
    serverStatusServletActive.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.ServerStatusServletActive)));
    serverStatusServletActive.setRemoteResult(jsonData.optString("ServerStatusServletActive"));
    serverStatusServletActive.setSimilar(serverStatusServletActive.getRemoteResult().equals(serverStatusServletActive.getLocalResult()));
    serverStatusServletActive.setCompareResults(new ArrayList<>(List.of(serverStatusServletActive)));
    serverList.add(serverStatusServletActive);

    // Compare: Schema pool size
    CompareResult schemaPoolSize = new CompareLibraryResult();
    schemaPoolSize.setCompareName(BasePanel.getLangString("ServerConfigurationSchemaPoolSize"));
    schemaPoolSize.setServerPropertyName("SchemaPoolSize");
    schemaPoolSize.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.SchemaPoolSize)));
    schemaPoolSize.setRemoteResult(jsonData.optString("SchemaPoolSize"));
    schemaPoolSize.setSimilar(schemaPoolSize.getRemoteResult().equals(schemaPoolSize.getLocalResult()));
    schemaPoolSize.setCompareResults(new ArrayList<>(List.of(schemaPoolSize)));
    serverList.add(schemaPoolSize);

    //Task Multitenancy
    CompareResult serverTasksMultitenancy = new CompareLibraryResult();
    serverTasksMultitenancy.setCompareName(BasePanel.getLangString("ServerTasksMultitenancy"));
    serverTasksMultitenancy.setServerPropertyName("ServerTasksMultitenancy");
    serverTasksMultitenancy.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.ServerTasksMultitenancy)));
    serverTasksMultitenancy.setRemoteResult(jsonData.optString("ServerTasksMultitenancy"));
    serverTasksMultitenancy.setSimilar(serverTasksMultitenancy.getRemoteResult()
        .equals(serverTasksMultitenancy.getLocalResult()));
    serverTasksMultitenancy.setCompareResults(new ArrayList<>(List.of(serverTasksMultitenancy)));
    serverList.add(serverTasksMultitenancy);

    // Compare: Ignore uninitialized XPath variable
    CompareResult ignoreUninitializedXpathVariable = new CompareLibraryResult();
    ignoreUninitializedXpathVariable.setCompareName(BasePanel.getLangString("IgnoreUninitializedXpathVariable"));
    ignoreUninitializedXpathVariable.setServerPropertyName("IgnoreUninitializedXpathVariable");
    ignoreUninitializedXpathVariable.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.IgnoreUninitializedXpathVariable)));
    ignoreUninitializedXpathVariable.setRemoteResult(jsonData.optString("IgnoreUninitializedXpathVariable"));
    ignoreUninitializedXpathVariable.setSimilar(ignoreUninitializedXpathVariable.getRemoteResult()
        .equals(ignoreUninitializedXpathVariable.getLocalResult()));
    ignoreUninitializedXpathVariable.setCompareResults(new ArrayList<>(List.of(ignoreUninitializedXpathVariable)));
    serverList.add(ignoreUninitializedXpathVariable);

    // Compare: Fallback to insecure trust manager
    CompareResult fallBackToInsecureTrustManager = new CompareLibraryResult();
    fallBackToInsecureTrustManager.setCompareName(BasePanel.getLangString("FallBackToInsecureTrustManager"));
    fallBackToInsecureTrustManager.setServerPropertyName("FallBackToInsecureTrustManager");
    fallBackToInsecureTrustManager.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.FALLBACK_TO_INSECURE_TRUST_MANAGER)));
    fallBackToInsecureTrustManager.setRemoteResult(jsonData.optString("FallBackToInsecureTrustManager"));
    fallBackToInsecureTrustManager.setSimilar(fallBackToInsecureTrustManager.getRemoteResult()
        .equals(fallBackToInsecureTrustManager.getLocalResult()));
    fallBackToInsecureTrustManager.setCompareResults(new ArrayList<>(List.of(fallBackToInsecureTrustManager)));
    serverList.add(fallBackToInsecureTrustManager);

    // Compare: Hostname verification
    CompareResult fallbackToInsecureHostnameVerification = new CompareLibraryResult();
    fallbackToInsecureHostnameVerification.setCompareName(BasePanel.getLangString("FallbackToInsecureHostnameVerification"));
    fallbackToInsecureHostnameVerification.setServerPropertyName("FallbackToInsecureHostnameVerification");
    fallbackToInsecureHostnameVerification.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.FALLBACK_TO_INSECURE_HOSTNAME_VERIFICATION)));
    fallbackToInsecureHostnameVerification.setRemoteResult(jsonData.optString("FallbackToInsecureHostnameVerification"));
    fallbackToInsecureHostnameVerification.setSimilar(fallbackToInsecureHostnameVerification.getRemoteResult()
        .equals(fallbackToInsecureHostnameVerification.getLocalResult()));
    fallbackToInsecureHostnameVerification.setCompareResults(new ArrayList<>(List.of(fallbackToInsecureHostnameVerification)));
    serverList.add(fallbackToInsecureHostnameVerification);

    // Compare: TLS versions in mail
    CompareResult supportedTLSVersionInMail = new CompareLibraryResult();
    supportedTLSVersionInMail.setCompareName(BasePanel.getLangString("MailConnectorSupportedTLSversion"));
    supportedTLSVersionInMail.setServerPropertyName("MailConnectorSupportedTLSversion");
    supportedTLSVersionInMail.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.SupportedTLSVersionInMail)));

    TLSVersionsProperty tlsPropRemote = new TLSVersionsProperty();
    // The remote field is read with get, so it must be present. String.valueOf turns a JSON array
    // into its JSON text before setValueFromElementText parses it.
    tlsPropRemote.setValueFromElementText(String.valueOf(jsonData.get("MailConnectorSupportedTLSversion")));

    TLSVersionsProperty tlsPropLocal = ServerConfiguration.getProperty(ServerConfiguration.SupportedTLSVersionInMail);

    // The two sides are joined differently. The local versions form a bracketed list with each
    // version in double quotes; the remote versions become plain comma-separated values from a
    // TLSVersionsProperty filled with the remote field's text. Example: local TLSv1.2 and TLSv1.3
    // give ["TLSv1.2","TLSv1.3"].
    StringBuilder remoteValue = new StringBuilder();
    StringBuilder localValue = new StringBuilder();

    localValue.append("[");
    for (String value : tlsPropLocal.getTLSVersions()) {
      localValue.append('"').append(value).append('"').append(",");
    }

    // Cutting at the last comma removes the trailing separator. With no local versions the builder
    // holds only the opening bracket, so the final text is [].
    if (localValue.toString().contains(",")) {
      localValue = new StringBuilder(localValue.substring(0, localValue.lastIndexOf(",")));
    }
    localValue.append("]");

    for (String value : tlsPropRemote.getTLSVersions()) {
      remoteValue.append(value).append(",");
    }

    // The remote side gets no brackets or quotes; an empty remote version list leaves an empty
    // string.
    if (remoteValue.toString().contains(",")) {
      remoteValue = new StringBuilder(remoteValue.substring(0, remoteValue.lastIndexOf(",")));
    }

    supportedTLSVersionInMail.setLocalResult(localValue.toString());
    supportedTLSVersionInMail.setRemoteResult(remoteValue.toString());
    supportedTLSVersionInMail.setSimilar(supportedTLSVersionInMail.getRemoteResult()
        .equals(supportedTLSVersionInMail.getLocalResult()));
    supportedTLSVersionInMail.setCompareResults(new ArrayList<>(List.of(supportedTLSVersionInMail)));
    serverList.add(supportedTLSVersionInMail);

    // Compare: SFTP Cipher Suites
    CompareResult sftpCipherAlgorithms = getSFTPCipherAlgorithmCompareResult(jsonData);
    serverList.add(sftpCipherAlgorithms);
    return serverList;
  }

  // Compares the local JschTypesMap property with the remote JschConfigurationType object, key by
  // key. The parent shows ClickForMoreDetails on both sides and is similar only if every detail
  // row is. With both sides empty it has no rows and stays similar.
  private static CompareResult getSFTPCipherAlgorithmCompareResult(JSONObject jsonData) {

    CompareResult sftpCipherAlgorithms = new CompareLibraryResult();
    sftpCipherAlgorithms.setCompareName(BasePanel.getLangString("AdminServerJschtypesFile"));
    // The server property name repeats JschConfigurationType on both sides of ###, because the
    // JSON key and the container name are the same for this top-level object.
    sftpCipherAlgorithms.setServerPropertyName("JschConfigurationType###JschConfigurationType");

    sftpCipherAlgorithms.setLocalResult(BasePanel.getLangString("ClickForMoreDetails"));
    sftpCipherAlgorithms.setRemoteResult(BasePanel.getLangString("ClickForMoreDetails"));

    List<CompareResult> sftpCipherAlgorithmList = new ArrayList<>();

    MapProperty sftpCipherAlgorithmsSource = ServerConfiguration.getProperty(ServerConfiguration.JschTypesMap);
    // optJSONObject returns null when the key is missing or holds something other than an object.
    // The emptiness check below treats that as an empty target instead of throwing.
    JSONObject sftpCipherAlgorithmsTarget = jsonData.optJSONObject("JschConfigurationType");

    boolean isSourceEmpty = true;
    boolean isTargetEmpty = true;
    boolean isSimilar = true;

    Map<String, IBISProperty> sftpCipherAlgorithmsSourceMap = new HashMap<>();
    // The source map is taken only from a non-null, non-empty property; otherwise the empty
    // HashMap stays. getMapValue may itself return null, and the next check covers that case by
    // leaving isSourceEmpty true.
    if ((null != sftpCipherAlgorithmsSource) && (!sftpCipherAlgorithmsSource.isEmpty())) {
      sftpCipherAlgorithmsSourceMap = sftpCipherAlgorithmsSource.getMapValue();
    }

    if (null != sftpCipherAlgorithmsSourceMap) {
      isSourceEmpty = sftpCipherAlgorithmsSourceMap.isEmpty();
    }

    if (null != sftpCipherAlgorithmsTarget) {
      isTargetEmpty = sftpCipherAlgorithmsTarget.length() <= 0;
    }

    if (!isSourceEmpty) {

      for (Map.Entry<String, IBISProperty> keyValuePair : sftpCipherAlgorithmsSourceMap.entrySet()) {
        CompareLibraryResult sftpAlgorithm = new CompareLibraryResult();

        sftpAlgorithm.setCompareName(keyValuePair.getKey());
        // Local values are normalized by convertIBISPropertyToString and remote values by
        // convertJsonArrayToString. Both join list items with a comma and a blank, so a local list
        // a, b matches a remote JSON array of a and b.
        sftpAlgorithm.setLocalResult(convertIBISPropertyToString(keyValuePair.getValue()));

        // When the target lacks the key, setRemoteResult is not called, so the row keeps the
        // remote value that a fresh CompareLibraryResult starts with.
        if (!isTargetEmpty && (sftpCipherAlgorithmsTarget.has(keyValuePair.getKey()))) {
          sftpAlgorithm.setRemoteResult(convertJsonArrayToString(sftpCipherAlgorithmsTarget, keyValuePair.getKey()));
        }

        boolean isEqual = sftpAlgorithm.getLocalResult().equals(sftpAlgorithm.getRemoteResult());
        sftpAlgorithm.setSimilar(isEqual);

        // One differing row is enough to clear isSimilar, and nothing sets it back to true.
        if (!isEqual) {
          isSimilar = false;
        }

        sftpCipherAlgorithmList.add(sftpAlgorithm);
      }

    }

    if (!isTargetEmpty) {
      // Target-only keys are added after the source rows. The helper returns the updated flag
      // because Java passes the boolean by value, and the result is assigned back here.
      isSimilar = addSFTPAlgorithmsAvailableOnlyInTarget(sftpCipherAlgorithmList, sftpCipherAlgorithmsTarget, isSourceEmpty, isSimilar,
          sftpCipherAlgorithmsSourceMap);
    }

    sftpCipherAlgorithms.setCompareResults(sftpCipherAlgorithmList);
    // The flag is set only after the helper has run, so differences in target-only keys count as
    // well.
    sftpCipherAlgorithms.setSimilar(isSimilar);

    return sftpCipherAlgorithms;
  }

  // Adds a row for each target key absent from the source, setting only the compare name and the
  // remote text. isSourceEmpty is tested first, so containsKey is never called on a source map
  // that came back null from getMapValue. Returns isSimilar, cleared as soon as any added row
  // differs.
  private static boolean addSFTPAlgorithmsAvailableOnlyInTarget(List<CompareResult> sftpCipherAlgorithmList, JSONObject sftpCipherAlgorithmsTarget, boolean isSourceEmpty, boolean isSimilar, Map<String, IBISProperty> sftpCipherAlgorithmsSourceMap) {

    for (String key : sftpCipherAlgorithmsTarget.keySet()) {
      if ((isSourceEmpty) || (!sftpCipherAlgorithmsSourceMap.containsKey(key))) {
        CompareLibraryResult sftpAlgorithm = new CompareLibraryResult();

        sftpAlgorithm.setCompareName(key);
        sftpAlgorithm.setRemoteResult(convertJsonArrayToString(sftpCipherAlgorithmsTarget, key));

        // The local side of these rows is never set here, so the comparison is between the row's
        // initial local value and the remote text.
        boolean isEqual = sftpAlgorithm.getLocalResult().equals(sftpAlgorithm.getRemoteResult());
        sftpAlgorithm.setSimilar(isEqual);

        if (!isEqual) {
          isSimilar = false;
        }

        sftpCipherAlgorithmList.add(sftpAlgorithm);
      }
    }
    return isSimilar;
  }

	/*===========================================================================*\
	| 								STATIC METHODS 								  |
	\*===========================================================================*/
	
	/**
	 * joins the values of a string list property with a comma and blank,
	 * other properties return their plain string value
	 */
	private static String convertIBISPropertyToString(IBISProperty property) {
		if (property instanceof StringListProperty) {
			// Example: a list holding aes128-ctr and aes256-ctr gives aes128-ctr, aes256-ctr, the
			// same shape that convertJsonArrayToString produces for a remote array.
			return String.join(", ", ((StringListProperty) property).getValue());
		}
		return property.getStringValue();
	}

	/**
	 * gets the string value of the JSON field and, if it is an array,
	 * formats string with blank after comma for a better readable result
	 */
	private static String convertJsonArrayToString(JSONObject jsonObj, String key) {
		if (jsonObj.get(key) instanceof JSONArray) {
			// CDL.rowToString writes the array as one comma-separated line ending in a newline,
			// quoting items that contain a comma. trim removes the newline and the replace inserts
			// the blank. Example: an array of aes128-ctr and aes256-ctr gives aes128-ctr,
			// aes256-ctr. get needs the key to exist; both callers pass only keys the object has.
			String jsonValue = CDL.rowToString(jsonObj.optJSONArray(key)).trim();
			return jsonValue.replace(",", ", ");
		}
		else {
			// Non-array values come through optString, so a plain string or number is compared as
			// its text.
			return jsonObj.optString(key);
		}
	}

	// Sixteen top-level user and password policy rows. Only UserFailedLoginLimit reads its remote
	// value with get and String.valueOf, so that key must be present; the rest use optString and
	// compare a missing key as an empty string.
	private static List<CompareResult> getUserInfo(JSONObject jsonData) {
		List<CompareResult> usersList = new ArrayList<>();
		
		CompareResult userFailedLoginLimit = new CompareLibraryResult();
		userFailedLoginLimit.setCompareName(BasePanel.getLangString("ServerConfigurationUserFailedLoginLimit"));
		userFailedLoginLimit.setServerPropertyName("UserFailedLoginLimit");
		userFailedLoginLimit.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.UserFailedLoginLimit)));
		userFailedLoginLimit.setRemoteResult(String.valueOf(jsonData.get("UserFailedLoginLimit")));
		userFailedLoginLimit.setSimilar(userFailedLoginLimit.getRemoteResult().equals(userFailedLoginLimit.getLocalResult()));
		userFailedLoginLimit.setCompareResults(new ArrayList<CompareResult>(List.of(userFailedLoginLimit)));
		usersList.add(userFailedLoginLimit);
		
		CompareResult userInactiveLock = new CompareLibraryResult();
		userInactiveLock.setCompareName(BasePanel.getLangString("ServerConfigurationUserInactiveLock"));
		userInactiveLock.setServerPropertyName("UserInactiveLock");
		userInactiveLock.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.UserInactiveLock)));
		userInactiveLock.setRemoteResult(jsonData.optString("UserInactiveLock"));
		userInactiveLock.setSimilar(userInactiveLock.getRemoteResult().equals(userInactiveLock.getLocalResult()));
		userInactiveLock.setCompareResults(new ArrayList<CompareResult>(List.of(userInactiveLock)));
		usersList.add(userInactiveLock);
		
		CompareResult userInactiveLockLimit = new CompareLibraryResult();
		userInactiveLockLimit.setCompareName(BasePanel.getLangString("ServerConfigurationUserInactiveLockLimit"));
		userInactiveLockLimit.setServerPropertyName("UserInactiveLockLimit");
		userInactiveLockLimit.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.UserInactiveLockLimit)));
		userInactiveLockLimit.setRemoteResult(jsonData.optString("UserInactiveLockLimit"));
		userInactiveLockLimit.setSimilar(userInactiveLockLimit.getRemoteResult().equals(userInactiveLockLimit.getLocalResult()));
		userInactiveLockLimit.setCompareResults(new ArrayList<CompareResult>(List.of(userInactiveLockLimit)));
		usersList.add(userInactiveLockLimit);
		
		CompareResult userInactiveDeletion = new CompareLibraryResult();
		userInactiveDeletion.setCompareName(BasePanel.getLangString("ServerConfigurationUserInactiveDeletion"));
		userInactiveDeletion.setServerPropertyName("UserInactiveDeletion");
		userInactiveDeletion.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.UserInactiveDeletion)));
		userInactiveDeletion.setRemoteResult(jsonData.optString("UserInactiveDeletion"));
		userInactiveDeletion.setSimilar(userInactiveDeletion.getRemoteResult().equals(userInactiveDeletion.getLocalResult()));
		userInactiveDeletion.setCompareResults(new ArrayList<CompareResult>(List.of(userInactiveDeletion)));
		usersList.add(userInactiveDeletion);
		
		CompareResult userInactiveDeletionLimit = new CompareLibraryResult();
		userInactiveDeletionLimit.setCompareName(BasePanel.getLangString("ServerConfigurationUserInactiveDeletionLimit"));
		userInactiveDeletionLimit.setServerPropertyName("UserInactiveDeletionLimit");
		userInactiveDeletionLimit.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.UserInactiveDeletionLimit)));
		userInactiveDeletionLimit.setRemoteResult(jsonData.optString("UserInactiveDeletionLimit"));
		userInactiveDeletionLimit.setSimilar(userInactiveDeletionLimit.getRemoteResult().equals(userInactiveDeletionLimit.getLocalResult()));
		userInactiveDeletionLimit.setCompareResults(new ArrayList<CompareResult>(List.of(userInactiveDeletionLimit)));
		usersList.add(userInactiveDeletionLimit);
		
		CompareResult userInitialPassword = new CompareLibraryResult();
		userInitialPassword.setCompareName(BasePanel.getLangString("ServerConfigurationUserInitialPassword"));
		userInitialPassword.setServerPropertyName("UserInitialPassword");
		userInitialPassword.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.UserInitialPassword)));
		userInitialPassword.setRemoteResult(jsonData.optString("UserInitialPassword"));
		userInitialPassword.setSimilar(userInitialPassword.getRemoteResult().equals(userInitialPassword.getLocalResult()));
		userInitialPassword.setCompareResults(new ArrayList<CompareResult>(List.of(userInitialPassword)));
		usersList.add(userInitialPassword);
		
		CompareResult userPasswordTimeout = new CompareLibraryResult();
		userPasswordTimeout.setCompareName(BasePanel.getLangString("ServerConfigurationUserPasswordTimeout"));
		userPasswordTimeout.setServerPropertyName("UserPasswordTimeout");
		userPasswordTimeout.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.UserPasswordTimeout)));
		userPasswordTimeout.setRemoteResult(jsonData.optString("UserPasswordTimeout"));
		userPasswordTimeout.setSimilar(userPasswordTimeout.getRemoteResult().equals(userPasswordTimeout.getLocalResult()));
		userPasswordTimeout.setCompareResults(new ArrayList<CompareResult>(List.of(userPasswordTimeout)));
		usersList.add(userPasswordTimeout);
		
		CompareResult userPasswordTimeoutValue = new CompareLibraryResult();
		userPasswordTimeoutValue.setCompareName(BasePanel.getLangString("ServerConfigurationUserPasswordTimeoutValue"));
		userPasswordTimeoutValue.setServerPropertyName("UserPasswordTimeoutValue");
		userPasswordTimeoutValue.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.UserPasswordTimeoutValue)));
		userPasswordTimeoutValue.setRemoteResult(jsonData.optString("UserPasswordTimeoutValue"));
		userPasswordTimeoutValue.setSimilar(userPasswordTimeoutValue.getRemoteResult().equals(userPasswordTimeoutValue.getLocalResult()));
		userPasswordTimeoutValue.setCompareResults(new ArrayList<CompareResult>(List.of(userPasswordTimeoutValue)));
		usersList.add(userPasswordTimeoutValue);
		
		CompareResult userPasswordExtendedLimit = new CompareLibraryResult();
		userPasswordExtendedLimit.setCompareName(BasePanel.getLangString("ServerConfigurationUserPasswordExtendedLimit"));
		userPasswordExtendedLimit.setServerPropertyName("UserPasswordExtendedLimit");
		userPasswordExtendedLimit.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.UserPasswordExtendedLimit)));
		userPasswordExtendedLimit.setRemoteResult(jsonData.optString("UserPasswordExtendedLimit"));
		userPasswordExtendedLimit.setSimilar(userPasswordExtendedLimit.getRemoteResult().equals(userPasswordExtendedLimit.getLocalResult()));
		userPasswordExtendedLimit.setCompareResults(new ArrayList<CompareResult>(List.of(userPasswordExtendedLimit)));
		usersList.add(userPasswordExtendedLimit);
		
		CompareResult userClientPortFilter = new CompareLibraryResult();
		userClientPortFilter.setCompareName(BasePanel.getLangString("ServerConfigurationUserClientPortFilter"));
		userClientPortFilter.setServerPropertyName("UserClientPortFilter");
		userClientPortFilter.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.UserClientPortFilter)));
		userClientPortFilter.setRemoteResult(jsonData.optString("UserClientPortFilter"));
		userClientPortFilter.setSimilar(userClientPortFilter.getRemoteResult().equals(userClientPortFilter.getLocalResult()));
		userClientPortFilter.setCompareResults(new ArrayList<CompareResult>(List.of(userClientPortFilter)));
		usersList.add(userClientPortFilter);
		
		CompareResult userClientPortAllowed = new CompareLibraryResult();
		userClientPortAllowed.setCompareName(BasePanel.getLangString("ServerConfigurationUserClientPortAllowed"));
		userClientPortAllowed.setServerPropertyName("UserClientPortAllowed");
		userClientPortAllowed.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.UserClientPortAllowed)));
		userClientPortAllowed.setRemoteResult(jsonData.optString("UserClientPortAllowed"));
		userClientPortAllowed.setSimilar(userClientPortAllowed.getRemoteResult().equals(userClientPortAllowed.getLocalResult()));
		userClientPortAllowed.setCompareResults(new ArrayList<CompareResult>(List.of(userClientPortAllowed)));
		usersList.add(userClientPortAllowed);
		
		CompareResult userClientPasswordStoring = new CompareLibraryResult();
		userClientPasswordStoring.setCompareName(BasePanel.getLangString("ServerConfigurationUserClientPasswordStoring"));
		userClientPasswordStoring.setServerPropertyName("UserClientPasswordStoring");
		userClientPasswordStoring.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.UserClientPasswordStoring)));
		userClientPasswordStoring.setRemoteResult(jsonData.optString("UserClientPasswordStoring"));
		userClientPasswordStoring.setSimilar(userClientPasswordStoring.getRemoteResult().equals(userClientPasswordStoring.getLocalResult()));
		userClientPasswordStoring.setCompareResults(new ArrayList<CompareResult>(List.of(userClientPasswordStoring)));
		usersList.add(userClientPasswordStoring);
		
		CompareResult userPasswordLimit = new CompareLibraryResult();
		userPasswordLimit.setCompareName(BasePanel.getLangString("ServerConfigurationUserPasswordLimit"));
		userPasswordLimit.setServerPropertyName("UserPasswordLimit");
		userPasswordLimit.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.UserPasswordLimit)));
		userPasswordLimit.setRemoteResult(jsonData.optString("UserPasswordLimit"));
		userPasswordLimit.setSimilar(userPasswordLimit.getRemoteResult().equals(userPasswordLimit.getLocalResult()));
		userPasswordLimit.setCompareResults(new ArrayList<CompareResult>(List.of(userPasswordLimit)));
		usersList.add(userPasswordLimit);
		
		CompareResult userPasswordLimitPattern = new CompareLibraryResult();
		userPasswordLimitPattern.setCompareName(BasePanel.getLangString("ServerConfigurationUserPasswordLimitPattern"));
		userPasswordLimitPattern.setServerPropertyName("UserPasswordLimitPattern");
		userPasswordLimitPattern.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.UserPasswordLimitPattern)));
		userPasswordLimitPattern.setRemoteResult(jsonData.optString("UserPasswordLimitPattern"));
		userPasswordLimitPattern.setSimilar(userPasswordLimitPattern.getRemoteResult().equals(userPasswordLimitPattern.getLocalResult()));
		userPasswordLimitPattern.setCompareResults(new ArrayList<CompareResult>(List.of(userPasswordLimitPattern)));
		usersList.add(userPasswordLimitPattern);
		
		CompareResult userPasswordLimitNegative = new CompareLibraryResult();
		userPasswordLimitNegative.setCompareName(BasePanel.getLangString("ServerConfigurationUserPasswordLimitNegative"));
		userPasswordLimitNegative.setServerPropertyName("UserPasswordLimitNegative");
		userPasswordLimitNegative.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.UserPasswordLimitNegative)));
		userPasswordLimitNegative.setRemoteResult(jsonData.optString("UserPasswordLimitNegative"));
		userPasswordLimitNegative.setSimilar(userPasswordLimitNegative.getRemoteResult().equals(userPasswordLimitNegative.getLocalResult()));
		userPasswordLimitNegative.setCompareResults(new ArrayList<CompareResult>(List.of(userPasswordLimitNegative)));
		usersList.add(userPasswordLimitNegative);
		
		CompareResult userExtendVisibilty = new CompareLibraryResult();
		userExtendVisibilty.setCompareName(BasePanel.getLangString("ServerConfigurationUserExtendVisibilty"));
		userExtendVisibilty.setServerPropertyName("UserExtendVisibilty");
		userExtendVisibilty.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.UserExtendVisibilty)));
		userExtendVisibilty.setRemoteResult(jsonData.optString("UserExtendVisibilty"));
		userExtendVisibilty.setSimilar(userExtendVisibilty.getRemoteResult().equals(userExtendVisibilty.getLocalResult()));
		userExtendVisibilty.setCompareResults(new ArrayList<CompareResult>(List.of(userExtendVisibilty)));
		usersList.add(userExtendVisibilty);
		
		return usersList;
	}

  // Ten rows for five system log columns and five queue manager columns. Both sides are read
  // strictly: a missing local entry makes the getStringValue call on null throw
  // NullPointerException, and getString throws JSONException for a missing remote key; either ends
  // the whole build.
  private static List<CompareResult> getUserDefinedColumnsInfo(JSONObject jsonData) {

    MapProperty userDefProperties = ServerConfiguration.getProperty(ServerConfiguration.UserDefColumnsPropertiesDefault);
    JSONObject userDefPropertiesRemote = (JSONObject)jsonData.get("UserDefinedColumns");
    List<CompareResult> userDefinedColumns = new ArrayList<>();
    
    //Details of User Defined Columns
    //System Column 1
    CompareResult systemLog1 = new CompareLibraryResult();
    systemLog1.setCompareName(BasePanel.getLangString("UserDefinedSystemLog1"));
    systemLog1.setServerPropertyName("SystemLog1###UserDefinedColumns");
    systemLog1.setLocalResult(userDefProperties.get("SystemLog1").getStringValue());
    systemLog1.setRemoteResult(userDefPropertiesRemote.getString("SystemLog1"));
    systemLog1.setSimilar(systemLog1.getRemoteResult().equals(systemLog1.getLocalResult()));
    systemLog1.setCompareResults(new ArrayList<CompareResult>(List.of(systemLog1)));
    userDefinedColumns.add(systemLog1);
    //System Column 2
    CompareResult systemLog2 = new CompareLibraryResult();
    systemLog2.setCompareName(BasePanel.getLangString("UserDefinedSystemLog2"));
    systemLog2.setServerPropertyName("SystemLog2###UserDefinedColumns");
    systemLog2.setLocalResult(userDefProperties.get("SystemLog2").getStringValue());
    systemLog2.setRemoteResult(userDefPropertiesRemote.getString("SystemLog2"));
    systemLog2.setSimilar(systemLog2.getRemoteResult().equals(systemLog2.getLocalResult()));
    systemLog2.setCompareResults(new ArrayList<CompareResult>(List.of(systemLog2)));
    userDefinedColumns.add(systemLog2);
    //System Column 3
    CompareResult systemLog3 = new CompareLibraryResult();
    systemLog3.setCompareName(BasePanel.getLangString("UserDefinedSystemLog3"));
    systemLog3.setServerPropertyName("SystemLog3###UserDefinedColumns");
    systemLog3.setLocalResult(userDefProperties.get("SystemLog3").getStringValue());
    systemLog3.setRemoteResult(userDefPropertiesRemote.getString("SystemLog3"));
    systemLog3.setSimilar(systemLog3.getRemoteResult().equals(systemLog3.getLocalResult()));
    systemLog3.setCompareResults(new ArrayList<CompareResult>(List.of(systemLog3)));
    userDefinedColumns.add(systemLog3);
    //System Column 4
    CompareResult systemLog4 = new CompareLibraryResult();
    systemLog4.setCompareName(BasePanel.getLangString("UserDefinedSystemLog4"));
    systemLog4.setServerPropertyName("SystemLog4###UserDefinedColumns");
    systemLog4.setLocalResult(userDefProperties.get("SystemLog4").getStringValue());
    systemLog4.setRemoteResult(userDefPropertiesRemote.getString("SystemLog4"));
    systemLog4.setSimilar(systemLog4.getRemoteResult().equals(systemLog4.getLocalResult()));
    systemLog4.setCompareResults(new ArrayList<CompareResult>(List.of(systemLog4)));
    userDefinedColumns.add(systemLog4);
    //System Column 5
    CompareResult systemLog5 = new CompareLibraryResult();
    systemLog5.setCompareName(BasePanel.getLangString("UserDefinedSystemLog5"));
    systemLog5.setServerPropertyName("SystemLog5###UserDefinedColumns");
    systemLog5.setLocalResult(userDefProperties.get("SystemLog5").getStringValue());
    systemLog5.setRemoteResult(userDefPropertiesRemote.getString("SystemLog5"));
    systemLog5.setSimilar(systemLog5.getRemoteResult().equals(systemLog5.getLocalResult()));
    systemLog5.setCompareResults(new ArrayList<CompareResult>(List.of(systemLog5)));
    userDefinedColumns.add(systemLog5);
    
    //QueueManager Column 1
    CompareResult queueManager1 = new CompareLibraryResult();
    queueManager1.setCompareName(BasePanel.getLangString("UserDefinedQueueManager1"));
    queueManager1.setServerPropertyName("QueueManager1###UserDefinedColumns");
    queueManager1.setLocalResult(userDefProperties.get("QueueManager1").getStringValue());
    queueManager1.setRemoteResult(userDefPropertiesRemote.getString("QueueManager1"));
    queueManager1.setSimilar(queueManager1.getRemoteResult().equals(queueManager1.getLocalResult()));
    queueManager1.setCompareResults(new ArrayList<CompareResult>(List.of(queueManager1)));
    userDefinedColumns.add(queueManager1);
    //QueueManager Column 2
    CompareResult queueManager2 = new CompareLibraryResult();
    queueManager2.setCompareName(BasePanel.getLangString("UserDefinedQueueManager2"));
    queueManager2.setServerPropertyName("QueueManager2###UserDefinedColumns");
    queueManager2.setLocalResult(userDefProperties.get("QueueManager2").getStringValue());
    queueManager2.setRemoteResult(userDefPropertiesRemote.getString("QueueManager2"));
    queueManager2.setSimilar(queueManager2.getRemoteResult().equals(queueManager2.getLocalResult()));
    queueManager2.setCompareResults(new ArrayList<CompareResult>(List.of(queueManager2)));
    userDefinedColumns.add(queueManager2);
    //QueueManager Column 3
    CompareResult queueManager3 = new CompareLibraryResult();
    queueManager3.setCompareName(BasePanel.getLangString("UserDefinedQueueManager3"));
    queueManager3.setServerPropertyName("QueueManager3###UserDefinedColumns");
    queueManager3.setLocalResult(userDefProperties.get("QueueManager3").getStringValue());
    queueManager3.setRemoteResult(userDefPropertiesRemote.getString("QueueManager3"));
    queueManager3.setSimilar(queueManager3.getRemoteResult().equals(queueManager3.getLocalResult()));
    queueManager3.setCompareResults(new ArrayList<CompareResult>(List.of(queueManager3)));
    userDefinedColumns.add(queueManager3);
    //QueueManager Column 4
    CompareResult queueManager4 = new CompareLibraryResult();
    queueManager4.setCompareName(BasePanel.getLangString("UserDefinedQueueManager4"));
    queueManager4.setServerPropertyName("QueueManager4###UserDefinedColumns");
    queueManager4.setLocalResult(userDefProperties.get("QueueManager4").getStringValue());
    queueManager4.setRemoteResult(userDefPropertiesRemote.getString("QueueManager4"));
    queueManager4.setSimilar(queueManager4.getRemoteResult().equals(queueManager4.getLocalResult()));
    queueManager4.setCompareResults(new ArrayList<CompareResult>(List.of(queueManager4)));
    userDefinedColumns.add(queueManager4);
    //QueueManager Column 5
    CompareResult queueManager5 = new CompareLibraryResult();
    queueManager5.setCompareName(BasePanel.getLangString("UserDefinedQueueManager5"));
    queueManager5.setServerPropertyName("QueueManager5###UserDefinedColumns");
    queueManager5.setLocalResult(userDefProperties.get("QueueManager5").getStringValue());
    queueManager5.setRemoteResult(userDefPropertiesRemote.getString("QueueManager5"));
    queueManager5.setSimilar(queueManager5.getRemoteResult().equals(queueManager5.getLocalResult()));
    queueManager5.setCompareResults(new ArrayList<CompareResult>(List.of(queueManager5)));
    userDefinedColumns.add(queueManager5);
    
    return userDefinedColumns;
  }

  // Four top-level web service log settings. The custom logger is read with get and
  // String.valueOf, so it must be present. A remote JSON null shows as the text null while an
  // unset local value shows as an empty string, so that pair compares as different.
  private static List<CompareResult> getWebServiceInfo(JSONObject jsonData) {
    List<CompareResult> webServiceLog = new ArrayList<>();
    
    
    //Use Custom Log Output
    CompareResult useCustomLogOutPut = new CompareLibraryResult();
    useCustomLogOutPut.setCompareName(BasePanel.getLangString("WebServiceLogUseCustomLogger"));
    useCustomLogOutPut.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.WebServiceLogUseCustomLogger)));
    useCustomLogOutPut.setRemoteResult(jsonData.optString("WebServiceLogUseCustomLogger"));
    useCustomLogOutPut.setServerPropertyName("WebServiceLogUseCustomLogger");
    useCustomLogOutPut.setSimilar(useCustomLogOutPut.getRemoteResult().equals(useCustomLogOutPut.getLocalResult()));
    useCustomLogOutPut.setCompareResults(new ArrayList<CompareResult>(List.of(useCustomLogOutPut)));
    webServiceLog.add(useCustomLogOutPut);

    //Maximum size of WebService Log File
    CompareResult webServiceLogFileSizeDefault = new CompareLibraryResult();
    webServiceLogFileSizeDefault.setCompareName(BasePanel.getLangString("MaxSizeWebServiceLog"));
    webServiceLogFileSizeDefault.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.WebServiceLogFileSizeDefault)));  
    webServiceLogFileSizeDefault.setRemoteResult(jsonData.optString("WebServiceLogFileSize"));        
    webServiceLogFileSizeDefault.setServerPropertyName("WebServiceLogFileSize");
    webServiceLogFileSizeDefault.setSimilar(webServiceLogFileSizeDefault.getRemoteResult().equals(webServiceLogFileSizeDefault.getLocalResult()));
    webServiceLogFileSizeDefault.setCompareResults(new ArrayList<CompareResult>(List.of(webServiceLogFileSizeDefault)));
    webServiceLog.add(webServiceLogFileSizeDefault);

    //Maximum number of Backup WebService Log file
    CompareResult webServiceLogFileBackupIndexDefault = new CompareLibraryResult();
    webServiceLogFileBackupIndexDefault.setCompareName(BasePanel.getLangString("NumberBackupTraceLogs"));
    webServiceLogFileBackupIndexDefault.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.WebServiceLogFileBackupIndexDefault)));
    webServiceLogFileBackupIndexDefault.setRemoteResult(jsonData.optString("WebServiceLogFileBackupIndex"));
    webServiceLogFileBackupIndexDefault.setServerPropertyName("WebServiceLogFileBackupIndex");
    webServiceLogFileBackupIndexDefault.setSimilar(webServiceLogFileBackupIndexDefault.getRemoteResult().equals(webServiceLogFileBackupIndexDefault.getLocalResult()));
    webServiceLogFileBackupIndexDefault.setCompareResults(new ArrayList<CompareResult>(List.of(webServiceLogFileBackupIndexDefault)));
    webServiceLog.add(webServiceLogFileBackupIndexDefault);

    //WebService Custom Logger
    CompareResult webServiceLogCustomLogger = new CompareLibraryResult();
    webServiceLogCustomLogger.setCompareName(BasePanel.getLangString("WebServiceLogCustomLogger"));
    webServiceLogCustomLogger.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.WebServiceLogCustomLogger)));
    webServiceLogCustomLogger.setRemoteResult(String.valueOf( jsonData.get("WebServiceLogCustomLogger")));
    webServiceLogCustomLogger.setServerPropertyName("WebServiceLogCustomLogger");
    webServiceLogCustomLogger.setSimilar(webServiceLogCustomLogger.getRemoteResult().equals(webServiceLogCustomLogger.getLocalResult()));
    webServiceLogCustomLogger.setCompareResults(new ArrayList<CompareResult>(List.of(webServiceLogCustomLogger)));
    webServiceLog.add(webServiceLogCustomLogger);

    
   
    return webServiceLog;
  }

  // Four flat trace settings, plus a custom tracing row whose two sides are entry counts with
  // per-key detail rows.
  private static List<CompareResult> getTraceInfo(JSONObject jsonData) {

    List<CompareResult> traceList = new ArrayList<>();

    //ServerTrace
    CompareResult serverTrace = new CompareLibraryResult();
    serverTrace.setCompareName(BasePanel.getLangString("ServerTrace"));
    // Trace activity is compared as text, so true against true is similar, and an unset local
    // flag, shown as an empty string, matches only an absent remote key.
    serverTrace.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.TracingIsActive)));
    serverTrace.setRemoteResult(jsonData.optString("TracingIsActive")); 
    serverTrace.setServerPropertyName("TracingIsActive");
    serverTrace.setSimilar(serverTrace.getLocalResult().equals(serverTrace.getRemoteResult()));
    serverTrace.setCompareResults(new ArrayList<CompareResult>(List.of(serverTrace)));
    traceList.add(serverTrace);
 

    //Tracelevel
    CompareResult tracelevel = new CompareLibraryResult();
    tracelevel.setCompareName(BasePanel.getLangString("ServerTraceLevel"));
    tracelevel.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.TracingLevel)));
    tracelevel.setRemoteResult(jsonData.optString("TracingLevel")); 
    tracelevel.setServerPropertyName("TracingLevel");
    tracelevel.setSimilar(tracelevel.getRemoteResult().equals(tracelevel.getLocalResult()));
    tracelevel.setCompareResults(new ArrayList<CompareResult>(List.of(tracelevel)));
    traceList.add(tracelevel);
    
    //Maximum size of Log Files
    CompareResult maxLogFiles = new CompareLibraryResult();
    maxLogFiles.setCompareName(BasePanel.getLangString("MaxSizeTraceLogs"));
    maxLogFiles.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.TracingMaxFileSize)));
    maxLogFiles.setRemoteResult(jsonData.optString("TracingMaxFileSize")); 
    maxLogFiles.setServerPropertyName("TracingMaxFileSize");
    maxLogFiles.setSimilar(maxLogFiles.getRemoteResult().equals(maxLogFiles.getLocalResult()));
    maxLogFiles.setCompareResults(new ArrayList<CompareResult>(List.of(maxLogFiles)));
    traceList.add(maxLogFiles);
    
    //Maximum Number of Backup Log Files
    CompareResult tracingMaxBackupIndex = new CompareLibraryResult();
    tracingMaxBackupIndex.setCompareName(BasePanel.getLangString("NumberBackupTraceLogs"));
    tracingMaxBackupIndex.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.TracingMaxBackupIndex)));
    tracingMaxBackupIndex.setRemoteResult(jsonData.optString("TracingMaxBackupIndex")); 
    tracingMaxBackupIndex.setServerPropertyName("TracingMaxBackupIndex");
    tracingMaxBackupIndex.setSimilar(tracingMaxBackupIndex.getRemoteResult().equals(tracingMaxBackupIndex.getLocalResult()));
    tracingMaxBackupIndex.setCompareResults(new ArrayList<CompareResult>(List.of(tracingMaxBackupIndex)));
    traceList.add(tracingMaxBackupIndex);
    
    //Details of ServerTraceCustom
    CompareResult tracingCustom = new CompareResult();
    // The custom tracing parent is a plain CompareResult. Its counts are compared as text, then
    // getSubPropertyDetails adds one row per key and clears the flag if the remote side has keys
    // missing locally. Example: 2 local and 3 remote entries give 2 against 3 and similar false.
    tracingCustom.setCompareName(BasePanel.getLangString("ServerTraceCustom"));
    tracingCustom.setLocalResult(String.valueOf(ServerConfiguration.getProperty(ServerConfiguration.TracingCustom).size()));
    JSONObject serverTracingCustom = (JSONObject)jsonData.get("TracingCustom");
    // Either branch yields the remote key count as text. A missing TracingCustom key has already
    // thrown at the get above.
    if (serverTracingCustom.length() > 0) {
      tracingCustom.setRemoteResult(String.valueOf(serverTracingCustom.length()));
    } else {
      tracingCustom.setRemoteResult("0");
    }
    tracingCustom.setServerPropertyName("TracingCustom");
    tracingCustom.setSimilar(tracingCustom.getRemoteResult().equals(tracingCustom.getLocalResult()));
    List<CompareResult> listTraceLogs = getSubPropertyDetails(tracingCustom, serverTracingCustom, ServerConfiguration.TracingCustom);
    tracingCustom.setCompareResults(listTraceLogs);
    traceList.add(tracingCustom);

    return traceList;
  }

  // Two top-level audit log settings, file size and backup index. Each row lists itself in a
  // freshly built detail list, which has the same outcome as the List.of pattern used elsewhere.
  private static List<CompareResult> getAuditInfo(JSONObject jsonData ) {

    List<CompareResult> auditInfo = new ArrayList<>();

    //AuditLogFileSize
    CompareResult auditMB = new CompareLibraryResult();
    auditMB.setCompareName(BasePanel.getLangString("MaxSizeAuditLog"));
    auditMB.setServerPropertyName("AuditLogFileSize");    
    auditMB.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.AuditLogFileSizeDefault)));
    auditMB.setRemoteResult(jsonData.optString("AuditLogFileSize"));
    boolean similarOrNot = auditMB.getLocalResult().equals(auditMB.getRemoteResult());
    auditMB.setSimilar(similarOrNot);
    List<CompareResult> auditMBList = new ArrayList<>();
    auditMBList.add(auditMB);
    auditMB.setCompareResults(auditMBList);
    auditInfo.add(auditMB);
    
    //AuditLogFileBackupIndex
    CompareResult auditSize = new CompareLibraryResult();
    auditSize.setCompareName(BasePanel.getLangString("MaxSizeAuditLog"));
    auditSize.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.AuditLogFileBackupIndexDefault)));
    auditSize.setRemoteResult(jsonData.optString("AuditLogFileBackupIndex"));
    auditSize.setServerPropertyName("AuditLogFileBackupIndex");
    similarOrNot = auditSize.getLocalResult().equals(auditSize.getRemoteResult());
    auditSize.setSimilar(similarOrNot);
    List<CompareResult> auditSizeDetailList = new ArrayList<>();
    auditSizeDetailList.add(auditSize);
    auditSize.setCompareResults(auditSizeDetailList);
    auditInfo.add(auditSize);

    return auditInfo;
  }

}
