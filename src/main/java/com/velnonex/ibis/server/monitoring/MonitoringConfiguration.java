/*
 * Reads a logs database configuration XML file and maps each of the three log kinds to its
 * configured table name. The constructor parses the file once and stores the map built by
 * readConfiguredLogTableNames; getLogNameConfiguration returns that stored map. A missing file
 * raises IBISException instead of leaving an empty map.
 */
package com.velnonex.ibis.server.monitoring;

import com.velnonex.ibis.utils.IBISException;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * class for reading user specific configuration data like the name of the single log tables
 *
 */
public class MonitoringConfiguration{

  /**
   * toString yields the XML element name, e.g. QUEUE_LOG prints "queueLog", matching the element
   * names in the paths read below.
   */
  public enum LogNameKey{
    SYSTEM_LOG("systemLog"), QUEUE_LOG("queueLog"), WORKFLOW_LOG("workflowLog");

    private final String logXmlElement;

    private LogNameKey(String logXmlElement){
      this.logXmlElement = logXmlElement;
    }

    @Override
    public String toString() {
      return logXmlElement;
    }
  }

  private Map<LogNameKey, String> logNameKeyToConfiguredLogTableName = new HashMap<LogNameKey, String>();

  public MonitoringConfiguration(File logsDBConfigFile) throws IBISException {
    if (logsDBConfigFile.exists()) {
      logNameKeyToConfiguredLogTableName = readConfiguredLogTableNames(
          XmlUtil.getDocument(logsDBConfigFile));
    }
    else {
      throw new IBISException("file" + logsDBConfigFile.getAbsolutePath() + " does not exist");
    }
  }

  public Map<LogNameKey, String> getLogNameConfiguration(){
    // Returns the stored map itself, so changes made by a caller alter this configuration.
    return this.logNameKeyToConfiguredLogTableName;
  }

  protected Map<LogNameKey, String> readConfiguredLogTableNames(Document logsDBConfig){
    Map<LogNameKey, String> result = new HashMap<LogNameKey, String>();

    final Element rootElem = logsDBConfig.getRootElement();

    // The XPath is absolute, so it resolves from the document root whatever node it is called on;
    // a missing element or tableName attribute gives null and getStringValue throws
    // NullPointerException.
    String systemLogTableName = rootElem.selectSingleNode("/LogsDatabaseConfig/tables/systemLog/@tableName")
      .getStringValue();
    String workflowLogTableName = rootElem.selectSingleNode("/LogsDatabaseConfig/tables/workflowLog/@tableName")
      .getStringValue();
    String queueLogTableName = rootElem.selectSingleNode("/LogsDatabaseConfig/tables/queueLog/@tableName")
      .getStringValue();

    result.put(LogNameKey.SYSTEM_LOG, systemLogTableName);
    result.put(LogNameKey.WORKFLOW_LOG, workflowLogTableName);
    result.put(LogNameKey.QUEUE_LOG, queueLogTableName);

    return result;
  }

}
