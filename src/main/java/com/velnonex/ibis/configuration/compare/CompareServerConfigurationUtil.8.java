package com.velnonex.ibis.configuration.compare;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.BooleanProperty;
import com.velnonex.ibis.utils.property.type.IBISProperty;
import com.velnonex.ibis.utils.property.type.MapProperty;
import com.velnonex.ibis.utils.property.type.TLSVersionsProperty;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

/**
 * Builds the rows for comparing this server's configuration with a remote server's configuration
 * sent as JSON. Each row holds a label, the property key, the local and remote values as strings,
 * and whether the two strings are exactly equal.
 */
public class CompareServerConfigurationUtil {

  /**
   * Returns one result per server setting, in the order they are added below, with the SFTP cipher
   * algorithm group always last. Every match is an exact, case-sensitive string comparison, so
   * "true" and "TRUE" count as different.
   */
  private static List<CompareResult> getServerInfo(JSONObject jsonData) {
    List<CompareResult> serverList = new ArrayList<>();

    // Compare: Enable server maintenance mode
    CompareResult serverMaintenanceMode = new CompareLibraryResult();
    serverMaintenanceMode.setCompareName(BasePanel.getLangString("ServerConfigurationServerMaintenanceMode"));
    serverMaintenanceMode.setServerPropertyName("ServerMaintenanceMode");
    serverMaintenanceMode.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.ServerMaintenanceMode)));
    // optString yields "" when the key is absent from the remote JSON, so a missing remote setting
    // shows as different from any non-empty local value.
    serverMaintenanceMode.setRemoteResult(jsonData.optString("ServerMaintenanceMode"));
    serverMaintenanceMode.setSimilar(serverMaintenanceMode.getRemoteResult().equals(serverMaintenanceMode.getLocalResult()));
    // A single-value row lists itself as its only detail entry, so the detail view has one line to
    // show, as for the grouped SFTP row.
    serverMaintenanceMode.setCompareResults(new ArrayList<>(List.of(serverMaintenanceMode)));
    serverList.add(serverMaintenanceMode);

    // Compare: Node maintenance mode map
    CompareResult nodeMaintenanceModeMap = new CompareLibraryResult();
    nodeMaintenanceModeMap.setCompareName(BasePanel.getLangString("ServerConfigurationNodeMaintenanceModeMap"));
    nodeMaintenanceModeMap.setServerPropertyName("NodeMaintenanceModeMap");
    nodeMaintenanceModeMap.setLocalResult(ServerConfiguration.getProperty(ServerConfiguration.NodeMaintenanceModeMap).getDisplayValue());

    // The remote map is rebuilt as a MapProperty so that both sides are rendered by the same
    // getDisplayValue formatting before the strings are compared.
    MapProperty mapProp = new MapProperty("NodeMaintenanceModeMap",
        "ServerConfigurationNodeMaintenanceModeMap", "ServerConfigurationNodeMaintenanceModeMapDesc");
    // Unlike the optString lookups, get throws JSONException when the key is missing, and the cast
    // fails if the value is not a JSON object, so this key is required in the remote data.
    JSONObject remoteNodeMaintenanceModeMap = (JSONObject) jsonData.get("NodeMaintenanceModeMap");
    for (String key : remoteNodeMaintenanceModeMap.keySet()) {
      // getBoolean accepts a JSON boolean or the strings "true"/"false" in any case, and throws
      // JSONException for anything else.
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
    // get throws when the key is absent, and String.valueOf renders a JSON number through its
    // toString, e.g. 500 becomes "500".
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
    // The remote TLS setting is required here as well, since get throws when the key is missing;
    // the value's string form is parsed the same way as element text.
    tlsPropRemote.setValueFromElementText(String.valueOf(jsonData.get("MailConnectorSupportedTLSversion")));

    TLSVersionsProperty tlsPropLocal = ServerConfiguration.getProperty(ServerConfiguration.SupportedTLSVersionInMail);

    StringBuilder remoteValue = new StringBuilder();
    StringBuilder localValue = new StringBuilder();

    // Local versions are rendered as a bracketed, quoted list, e.g. TLSv1.2 and TLSv1.3 give
    // ["TLSv1.2","TLSv1.3"]; with no versions the result is "[]".
    localValue.append("[");
    for (String value : tlsPropLocal.getTLSVersions()) {
      localValue.append('"').append(value).append('"').append(",");
    }

    // The trailing comma is only present when at least one version was appended, so the cut is
    // skipped for an empty list.
    if (localValue.toString().contains(",")) {
      localValue = new StringBuilder(localValue.substring(0, localValue.lastIndexOf(",")));
    }
    localValue.append("]");

    // Remote versions are joined without brackets or quotes, e.g. TLSv1.2,TLSv1.3; with no
    // versions the result is "".
    for (String value : tlsPropRemote.getTLSVersions()) {
      remoteValue.append(value).append(",");
    }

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

  /**
   * Builds a single summary row for the SFTP cipher algorithm map. The row has one detail entry
   * per key found locally or remotely, and it counts as similar only if every detail entry
   * matches.
   */
  private static CompareResult getSFTPCipherAlgorithmCompareResult(JSONObject jsonData) {

    CompareResult sftpCipherAlgorithms = new CompareLibraryResult();
    sftpCipherAlgorithms.setCompareName(BasePanel.getLangString("AdminServerJschtypesFile"));
    // The property key is used exactly as written.
    sftpCipherAlgorithms.setServerPropertyName("JschConfigurationType###JschConfigurationType");

    // The summary row shows a prompt on both sides, because the actual values appear only in the
    // detail entries.
    sftpCipherAlgorithms.setLocalResult(BasePanel.getLangString("ClickForMoreDetails"));
    sftpCipherAlgorithms.setRemoteResult(BasePanel.getLangString("ClickForMoreDetails"));

    List<CompareResult> sftpCipherAlgorithmList = new ArrayList<>();

    MapProperty sftpCipherAlgorithmsSource = ServerConfiguration.getProperty(ServerConfiguration.JschTypesMap);
    // optJSONObject returns null when the key is missing or the value is not an object, which is
    // treated below as an empty target.
    JSONObject sftpCipherAlgorithmsTarget = jsonData.optJSONObject("JschConfigurationType");

    boolean isSourceEmpty = true;
    boolean isTargetEmpty = true;
    boolean isSimilar = true;

    Map<String, IBISProperty> sftpCipherAlgorithmsSourceMap = new HashMap<>();
    // The source map stays an empty HashMap when the local property is missing or empty, so the
    // loop below has nothing to iterate.
    if ((null != sftpCipherAlgorithmsSource) && (!sftpCipherAlgorithmsSource.isEmpty())) {
      sftpCipherAlgorithmsSourceMap = sftpCipherAlgorithmsSource.getMapValue();
    }

    // Guards against getMapValue returning null. In that case isSourceEmpty stays true, and the
    // target-only pass never calls containsKey on the null map.
    if (null != sftpCipherAlgorithmsSourceMap) {
      isSourceEmpty = sftpCipherAlgorithmsSourceMap.isEmpty();
    }

    if (null != sftpCipherAlgorithmsTarget) {
      isTargetEmpty = sftpCipherAlgorithmsTarget.length() <= 0;
    }

    // First pass: one entry per local key, listed in HashMap iteration order rather than sorted.
    if (!isSourceEmpty) {

      for (Map.Entry<String, IBISProperty> keyValuePair : sftpCipherAlgorithmsSourceMap.entrySet()) {
        CompareLibraryResult sftpAlgorithm = new CompareLibraryResult();

        sftpAlgorithm.setCompareName(keyValuePair.getKey());
        sftpAlgorithm.setLocalResult(convertIBISPropertyToString(keyValuePair.getValue()));

        // For keys that the target lacks, the remote result is left unset, so the entry shows only
        // the local value.
        if (!isTargetEmpty && (sftpCipherAlgorithmsTarget.has(keyValuePair.getKey()))) {
          sftpAlgorithm.setRemoteResult(convertJsonArrayToString(sftpCipherAlgorithmsTarget, keyValuePair.getKey()));
        }

        boolean isEqual = sftpAlgorithm.getLocalResult().equals(sftpAlgorithm.getRemoteResult());
        sftpAlgorithm.setSimilar(isEqual);

        if (!isEqual) {
          isSimilar = false;
        }

        sftpCipherAlgorithmList.add(sftpAlgorithm);
      }

    }

    // Second pass: adds keys that exist only on the target. The flag is returned rather than
    // updated in place because Java passes the boolean by value.
    if (!isTargetEmpty) {
      isSimilar = addSFTPAlgorithmsAvailableOnlyInTarget(sftpCipherAlgorithmList, sftpCipherAlgorithmsTarget, isSourceEmpty, isSimilar,
          sftpCipherAlgorithmsSourceMap);
    }

    sftpCipherAlgorithms.setCompareResults(sftpCipherAlgorithmList);
    sftpCipherAlgorithms.setSimilar(isSimilar);

    return sftpCipherAlgorithms;
  }

  /**
   * Appends an entry for each target key that is not in the source map, or for every target key
   * when the source is empty, so keys shared by both sides are never listed twice. Returns the
   * incoming isSimilar, which becomes false if any appended entry differs.
   */
  private static boolean addSFTPAlgorithmsAvailableOnlyInTarget(List<CompareResult> sftpCipherAlgorithmList, JSONObject sftpCipherAlgorithmsTarget, boolean isSourceEmpty, boolean isSimilar, Map<String, IBISProperty> sftpCipherAlgorithmsSourceMap) {

    for (String key : sftpCipherAlgorithmsTarget.keySet()) {
      // Checking isSourceEmpty first keeps containsKey from being called when the source map is
      // null.
      if ((isSourceEmpty) || (!sftpCipherAlgorithmsSourceMap.containsKey(key))) {
        CompareLibraryResult sftpAlgorithm = new CompareLibraryResult();

        sftpAlgorithm.setCompareName(key);
        // Only the remote side is filled in for these entries, because the local configuration has
        // no value for this key.
        sftpAlgorithm.setRemoteResult(convertJsonArrayToString(sftpCipherAlgorithmsTarget, key));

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

}
