package com.velnonex.ibis.configuration.compare;
import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.MapProperty;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

// Builds the comparison entries for the portal server settings and the
// alarm workflow engine settings, comparing local values with remote JSON values.
public class CompareServerConfigurationUtil {
  /**
   * Reads the remote "PortalServer" section and the local portal defaults and returns one entry
   * per portal setting. The entries are in the order they are added here. The cast fails if
   * "PortalServer" is not a JSON object, and get throws if the key is absent.
   */
  private static List<CompareResult> getPortalServerInfo(JSONObject pJSONObject) {
    JSONObject portalProperties = (JSONObject)pJSONObject.get("PortalServer");
    MapProperty portalPropertiesLocal = ServerConfiguration.getProperty(ServerConfiguration.PortalServerConfigDefault);
    List<CompareResult> portalInfo = new ArrayList<>();

    //Compare the portal server type
    CompareResult portalServer = new CompareLibraryResult();
    portalServer.setCompareName(BasePanel.getLangString("ServerConfigurationPortal"));
    // Property names follow the pattern "<key>###<section>", so the part after ### names the
    // section the key belongs to.
    portalServer.setServerPropertyName("PortalServerType###PortalServer");

    String localPortalServerType = getStringValue(portalPropertiesLocal.get("PortalServerType"));
    portalServer.setLocalResult(localPortalServerType);
    // optString yields an empty string when the key is missing, so an absent remote type compares
    // as "" instead of failing.
    String remotePortalServerType = portalProperties.optString("PortalServerType");
    portalServer.setRemoteResult(remotePortalServerType);

    // The comparison is an exact, case-sensitive string match. Values that differ only in
    // formatting, such as "30" and "30.0", count as different.
    boolean similarOrNot = portalServer.getLocalResult().equals(portalServer.getRemoteResult());
    portalServer.setSimilar(similarOrNot);
    // A single-setting entry lists itself as its only detail result, so the view can treat single
    // entries and groups the same way.
    portalServer.setCompareResults(new ArrayList<>(List.of(portalServer)));
    portalInfo.add(portalServer);

    //Compare the URL of portal server
    CompareResult urlPortalServer = new CompareLibraryResult();
    urlPortalServer.setCompareName(BasePanel.getLangString("ServerConfigurationPortalServerUrl"));
    urlPortalServer.setServerPropertyName("Url###PortalServer");
    String remoteUrlServer = portalProperties.optString("Url");
    // The local URL stays empty unless the local type is exactly "Business Process Center". A
    // non-BPC local server therefore shows "" here.
    String localUrlServer = "";

    if(localPortalServerType.equals("Business Process Center")){
      localUrlServer = getStringValue(portalPropertiesLocal.get(ServerConfiguration.BPCPortalServerUrl));
    }

    // The remote side keeps the generic "Url" value unless the remote type is BPC and the
    // BPC-specific key is present. A BPC remote without that key still falls back to "Url".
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
    // The generic remote key is upper-case "LOGIN", unlike the mixed-case keys used for the other
    // settings.
    String remoteLogin = portalProperties.optString("LOGIN");

    // Same rule as the URL entry: the local login is only read for a BPC server, and otherwise it
    // is "".
    if(localPortalServerType.equals("Business Process Center")){
      localLogin = getStringValue(portalPropertiesLocal.get(ServerConfiguration.BPCPortalServerLogin));
    }

    // The BPC login key replaces "LOGIN" only when both conditions hold.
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
    // The generic "ISUrl" value is the fallback for non-BPC remotes and for BPC remotes without
    // the BPC-specific key.
    String remoteISUrl = portalProperties.optString("ISUrl");

    // The process engine URL is read locally only for a BPC server, as with the URL and login
    // entries.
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
    logPortlets.setCompareName(BasePanel.getLangString("ServerConfigurationPortalServerLogsDir"));
    logPortlets.setServerPropertyName("PortletsLogsDir###PortalServer");
    // The logs directory and the following settings are compared whatever the portal server type
    // is.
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
    bpcIdentityProvider.setLocalResult(getStringValue(portalPropertiesLocal.get(ServerConfiguration.BPCIdentityProviders)));
    bpcIdentityProvider.setRemoteResult(portalProperties.optString("BPCPortalServerIdentityProviders"));

    similarOrNot = bpcIdentityProvider.getLocalResult().equals(bpcIdentityProvider.getRemoteResult());
    bpcIdentityProvider.setSimilar(similarOrNot);
    bpcIdentityProvider.setCompareResults(new ArrayList<>(List.of(bpcIdentityProvider)));
    portalInfo.add(bpcIdentityProvider);

    return portalInfo;
  }



  /**
   * Builds the alarm workflow engine comparison as three grouped entries. Their order in the
   * returned list follows the call order below: queue, failures, transactions.
   */
  private static List<CompareResult> getVelnonexProcessEngineInfo(JSONObject pJSONObject) {
    List<CompareResult> velnonexProcessEngineList = new ArrayList<>();
    MapProperty alarmWFEngineLocalMapProperty = ServerConfiguration.getProperty(ServerConfiguration.AlarmWFEngine);
    // The cast fails if "AlarmWFEngine" is not a JSON object, and get throws if the section is
    // missing from the remote data.
    JSONObject alarmWFEngineTargetJSONObject = (JSONObject)pJSONObject.get("AlarmWFEngine");

    // Each helper appends its group to the shared list instead of returning one, so the order of
    // these calls decides the display order.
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
    controlWorkflows.setCompareName(BasePanel.getLangString("AlarmWFTransactions"));
    String messageUrlViewComparison = BasePanel.getLangString("ClickForMoreDetails");

    // Both sides show the same "more details" text, so the row's text never differs. The actual
    // values are in the child entries.
    controlWorkflows.setLocalResult(messageUrlViewComparison);
    controlWorkflows.setRemoteResult(messageUrlViewComparison);

    List<CompareResult> controlWorkflowsList = new ArrayList<>();

    CompareLibraryResult controlWorkflow = new CompareLibraryResult();
    controlWorkflow.setCompareName(BasePanel.getLangString("AlarmWFTransactions"));
    controlWorkflow.setServerPropertyName("AlarmWFTransactions###AlarmWFEngine");
    controlWorkflow.setLocalResult(getStringValue(alarmWFEngineLocalMapProperty.get(ServerConfiguration.AlarmWFTransactions)));
    // get throws if the remote key is absent, unlike optString in the queue group. String.valueOf
    // turns a number or boolean into text, so a remote 30 becomes "30" and must match the local
    // string exactly.
    controlWorkflow.setRemoteResult(String.valueOf(alarmWFEngineTargetJSONObject.get("AlarmWFTransactions")));

    //Acording with the values the comparison is similar or not
    boolean similarOrNot = controlWorkflow.getLocalResult().equals(controlWorkflow.getRemoteResult());
    controlWorkflow.setSimilar(similarOrNot);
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
    controlWorkflows.setSimilar(similarOrNot);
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
    controlFaultyWorkflows.setCompareName(BasePanel.getLangString("AlarmWFFailures"));
    String messageUrlViewComparison = BasePanel.getLangString("ClickForMoreDetails");
    // The row text is identical on both sides. Differences are shown only through the child
    // entries.
    controlFaultyWorkflows.setLocalResult(messageUrlViewComparison);
    controlFaultyWorkflows.setRemoteResult(messageUrlViewComparison);

    List<CompareResult> faultyWorkflowQueue = new ArrayList<>();

    CompareResult controlFaultyWorkflow = new CompareLibraryResult();
    controlFaultyWorkflow.setCompareName(BasePanel.getLangString("AlarmWFFailures"));
    controlFaultyWorkflow.setServerPropertyName("AlarmWFFailures###AlarmWFEngine");
    controlFaultyWorkflow.setLocalResult(getStringValue(alarmWFEngineLocalMapProperty.get(ServerConfiguration.AlarmWFFailures)));
    // A missing remote key here throws instead of yielding an empty string.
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
    controlFaultyWorkflows.setSimilar(similarOrNot);
    velnonexProcessEngineList.add(controlFaultyWorkflows);
  }

/**
 * Adds the comparison of the workflow queue alarm settings
 * @param alarmWFEngineLocalMapProperty properties of the local server
 * @param alarmWFEngineTargetJSONObject properties of the target server
 * @param velnonexProcessEngineList List of serverConfig properties
 */
  private static void getControlWorkflowQueue(MapProperty alarmWFEngineLocalMapProperty, JSONObject alarmWFEngineTargetJSONObject, List<CompareResult> velnonexProcessEngineList) {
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
    // optString converts a numeric remote value to text and yields "" when the key is absent, so a
    // missing key shows as a difference instead of throwing.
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
    // The remote limit is read with optString, so a missing key gives "" here too.
    alarmWFQueueSizeLimit.setRemoteResult(alarmWFEngineTargetJSONObject.optString("AlarmWFQueueSizeLimit"));

    //Acording with the values the comparison is similar or not
    similarOrNot = alarmWFQueueSizeLimit.getLocalResult().equals(alarmWFQueueSizeLimit.getRemoteResult());
    alarmWFQueueSizeLimit.setSimilar(similarOrNot);
    controlWorkflowQueue.add(alarmWFQueueSizeLimit);

    CompareLibraryResult alarmWFQueueSizePeriod = new CompareLibraryResult();
    alarmWFQueueSizePeriod.setCompareName(BasePanel.getLangString("AlarmWFQueueSizePeriod"));
    alarmWFQueueSizePeriod.setServerPropertyName("AlarmWFQueueSizePeriod###AlarmWFEngine");
    alarmWFQueueSizePeriod.setLocalResult(getStringValue(alarmWFEngineLocalMapProperty.get(ServerConfiguration.AlarmWFQueueSizePeriod)));
    // The same optString rule applies to the period.
    alarmWFQueueSizePeriod.setRemoteResult(alarmWFEngineTargetJSONObject.optString("AlarmWFQueueSizePeriod"));

    //Acording with the values the comparison is similar or not
    similarOrNot = alarmWFQueueSizePeriod.getLocalResult().equals(alarmWFQueueSizePeriod.getRemoteResult());
    alarmWFQueueSizePeriod.setSimilar(similarOrNot);
    controlWorkflowQueue.add(alarmWFQueueSizePeriod);

    alarmSystemInterval.setCompareResults(controlWorkflowQueue);
    alarmSystemInterval.setSimilar(similarOrNot);
    velnonexProcessEngineList.add(alarmSystemInterval);
  }


}
