package com.velnonex.ibis.configuration.compare;

import com.velnonex.ibis.configuration.utils.BasePanel;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.property.type.MapProperty;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

/**
 * Builds side-by-side rows for comparing this server's configuration with a remote server's
 * configuration, given as JSON. Each row holds a display name, a server property name, the local
 * and remote values as strings, and a similarity flag.
 */
public class CompareServerConfigurationUtil {

  /**
   * Returns ten rows in a fixed order: SystemLog1 to SystemLog5, then QueueManager1 to
   * QueueManager5. Each row compares the local column setting with the matching key inside the
   * remote "UserDefinedColumns" object.
   */
  private static List<CompareResult> getUserDefinedColumnsInfo(JSONObject jsonData) {

    // Local values are read from the default user-defined column properties. Each of the ten keys
    // below is looked up in this map by name.
    MapProperty userDefProperties = ServerConfiguration.getProperty(ServerConfiguration.UserDefColumnsPropertiesDefault);
    // Throws JSONException if the remote JSON has no "UserDefinedColumns" entry, and
    // ClassCastException if that entry is not an object.
    JSONObject userDefPropertiesRemote = (JSONObject)jsonData.get("UserDefinedColumns");
    List<CompareResult> userDefinedColumns = new ArrayList<>();
    
    //Details of User Defined Columns
    //System Column 1
    CompareResult systemLog1 = new CompareLibraryResult();
    systemLog1.setCompareName(BasePanel.getLangString("UserDefinedSystemLog1"));
    // The property name is the column key, then "###", then the group name "UserDefinedColumns".
    // The other rows use the bare JSON key instead.
    systemLog1.setServerPropertyName("SystemLog1###UserDefinedColumns");
    systemLog1.setLocalResult(userDefProperties.get("SystemLog1").getStringValue());
    // getString throws JSONException when the remote object lacks this key, so one missing column
    // aborts the whole list rather than producing an empty value.
    systemLog1.setRemoteResult(userDefPropertiesRemote.getString("SystemLog1"));
    // Similarity is exact, case-sensitive string equality. For example, "10" and "10.0" count as
    // different.
    systemLog1.setSimilar(systemLog1.getRemoteResult().equals(systemLog1.getLocalResult()));
    // A leaf row carries itself as its only detail entry, so it has the same one-element detail
    // list as the other leaf rows.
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
  
  /**
   * Returns four web service log rows in a fixed order: use custom logger, file size, backup count
   * and custom logger. Each row pairs a local ServerConfiguration property with a top-level remote
   * key.
   */
  private static List<CompareResult> getWebServiceInfo(JSONObject jsonData) {
    List<CompareResult> webServiceLog = new ArrayList<>();
    
    
    //Use Custom Log Output
    CompareResult useCustomLogOutPut = new CompareLibraryResult();
    useCustomLogOutPut.setCompareName(BasePanel.getLangString("WebServiceLogUseCustomLogger"));
    useCustomLogOutPut.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.WebServiceLogUseCustomLogger)));
    // optString yields "" for a missing key, so a key absent on the remote side differs from any
    // non-empty local value.
    useCustomLogOutPut.setRemoteResult(jsonData.optString("WebServiceLogUseCustomLogger"));
    useCustomLogOutPut.setServerPropertyName("WebServiceLogUseCustomLogger");
    useCustomLogOutPut.setSimilar(useCustomLogOutPut.getRemoteResult().equals(useCustomLogOutPut.getLocalResult()));
    useCustomLogOutPut.setCompareResults(new ArrayList<CompareResult>(List.of(useCustomLogOutPut)));
    webServiceLog.add(useCustomLogOutPut);

    //Maximum size of WebService Log File
    CompareResult webServiceLogFileSizeDefault = new CompareLibraryResult();
    webServiceLogFileSizeDefault.setCompareName(BasePanel.getLangString("MaxSizeWebServiceLog"));
    // The local value comes from the default file size property, while the remote side is read
    // from the key without "Default".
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
    // Unlike the neighbouring optString calls, get throws JSONException when this key is absent. A
    // JSON null becomes the text "null", which can only match a local value that is literally
    // "null".
    webServiceLogCustomLogger.setRemoteResult(String.valueOf( jsonData.get("WebServiceLogCustomLogger")));
    webServiceLogCustomLogger.setServerPropertyName("WebServiceLogCustomLogger");
    webServiceLogCustomLogger.setSimilar(webServiceLogCustomLogger.getRemoteResult().equals(webServiceLogCustomLogger.getLocalResult()));
    webServiceLogCustomLogger.setCompareResults(new ArrayList<CompareResult>(List.of(webServiceLogCustomLogger)));
    webServiceLog.add(webServiceLogCustomLogger);

    
   
    return webServiceLog;
  }
  
  /**
   * Returns the four scalar trace settings, followed by a TracingCustom row whose detail rows come
   * from getSubPropertyDetails.
   */
  private static List<CompareResult> getTraceInfo(JSONObject jsonData) {

    List<CompareResult> traceList = new ArrayList<>();

    //ServerTrace
    CompareResult serverTrace = new CompareLibraryResult();
    serverTrace.setCompareName(BasePanel.getLangString("ServerTrace"));
    serverTrace.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.TracingIsActive)));
    serverTrace.setRemoteResult(jsonData.optString("TracingIsActive")); 
    serverTrace.setServerPropertyName("TracingIsActive");
    // The comparison order is reversed here compared with the other rows. The result is the same
    // whenever both values are non-null.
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
    tracingCustom.setCompareName(BasePanel.getLangString("ServerTraceCustom"));
    // The local side is the number of entries in the map property, not its contents.
    tracingCustom.setLocalResult(String.valueOf(ServerConfiguration.getProperty(ServerConfiguration.TracingCustom).size()));
    // Unlike the optString reads around it, get throws JSONException when "TracingCustom" is
    // absent. The cast throws ClassCastException when the value is not a JSON object.
    JSONObject serverTracingCustom = (JSONObject)jsonData.get("TracingCustom");
    // Both branches store the entry count as a string. For example, three entries give "3" and an
    // empty object gives "0". This keeps the value in the same form as the local count, so the
    // equals check below can match.
    if (serverTracingCustom.length() > 0) {
      tracingCustom.setRemoteResult(String.valueOf(serverTracingCustom.length()));
    } else {
      tracingCustom.setRemoteResult("0");
    }
    tracingCustom.setServerPropertyName("TracingCustom");
    tracingCustom.setSimilar(tracingCustom.getRemoteResult().equals(tracingCustom.getLocalResult()));
    // The top-level row compares only the entry counts. Two maps with the same number of entries
    // but different contents are still marked similar here, so any per-entry differences appear
    // only in the detail rows returned by this call.
    List<CompareResult> listTraceLogs = getSubPropertyDetails(tracingCustom, serverTracingCustom, ServerConfiguration.TracingCustom);
    tracingCustom.setCompareResults(listTraceLogs);
    traceList.add(tracingCustom);

    return traceList;
  }
  
  /**
   * Returns two audit log rows: file size and backup index. Each has a one-element detail list
   * holding itself, built in the same way as the other leaf rows.
   */
  private static List<CompareResult> getAuditInfo(JSONObject jsonData ) {

    List<CompareResult> auditInfo = new ArrayList<>();

    //AuditLogFileSize
    CompareResult auditMB = new CompareLibraryResult();
    auditMB.setCompareName(BasePanel.getLangString("MaxSizeAuditLog"));
    auditMB.setServerPropertyName("AuditLogFileSize");    
    // The local value is the default property, compared with the remote key "AuditLogFileSize".
    auditMB.setLocalResult(getStringValue(ServerConfiguration.getProperty(ServerConfiguration.AuditLogFileSizeDefault)));
    auditMB.setRemoteResult(jsonData.optString("AuditLogFileSize"));
    // The flag is computed once per row and reused for the next row.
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
