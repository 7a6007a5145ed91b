/*
 * Computes the average run time of a workflow from the process log table and returns it as XML.
 * doProcess reads the workflow name, input module, optional output module and a start-time
 * threshold from the request. It builds one SELECT query, wraps it in a queries document and runs
 * it through a new DBConnector with the default database properties. The connector's output bytes
 * are parsed back into a document, and its first Row element is searched for the AVG and CNT
 * columns. Both values go into a WorkflowRuntime element added to the response, and a missing or
 * unreadable result yields "0" for either value.
 */
package com.velnonex.ibis.plugins.configuration.processors.diagrams;

import com.velnonex.ibis.plugins.configuration.processors.AbstractISConfigurationProcessor;
import com.velnonex.ibis.plugins.db.DBConnector;
import com.velnonex.ibis.plugins.processdatalogger.DBUtils;
import com.velnonex.ibis.server.log.VelnonexLogTableDef;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XmlUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Processor return Workflow Runtime for the workflow in form of XML.
 *
 */
public class GetAverageWorkflowRuntimeProcessor extends AbstractISConfigurationProcessor {

  public static final String OPERATION_GET_AVERAGE_WORKFLOW_RUNTIME = "getAverageWorkflowRuntime";
  private static final IBISTracer Tracer = IBISTracer.getTracer(GetAverageWorkflowRuntimeProcessor.class);


  @Override
  protected void doProcess() throws Exception {
    String workflowName = getWorkflowName();
    String inputModuleName = getInputModule();
    String outputModuleName = getOutputModule();
    // All four inputs are read before any database work; a missing or invalid StartTime falls back
    // to the current time, as getStartTime shows.
    long startTime = getStartTime();

    Element workflowRuntime = getWorkflowRuntimeElement(workflowName, inputModuleName, outputModuleName, startTime);
    getResponse().addResponseContent(workflowRuntime);
  }

  @Override
  protected String getOperationName() {
    return OPERATION_GET_AVERAGE_WORKFLOW_RUNTIME;
  }

  private Element getWorkflowRuntimeElement(String workflowName, String inputModuleName, String outputModuleName, long startTime) throws VelnonexException {
    Document response = getWorkflowAverageRuntime(workflowName, inputModuleName, outputModuleName, startTime);
    // Both values are looked up in the same parsed result, and each lookup handles a null document
    // or a missing Row on its own by returning "0".
    String averageRuntime = getAverageRuntime(response);
    String averageEntriesCount = getAverageRuntimeEntriesCount(response);

    return createWorkflowRuntimeElement(averageRuntime, averageEntriesCount);
  }

  /**
   * The texts are inserted exactly as the lookups return them, so a result such as 1523.5 appears
   * unchanged, with no numeric formatting or rounding.
   */
  private Element createWorkflowRuntimeElement(String averageRuntime, String averageEntriesCount) {
    Element workflowRuntime = DocumentHelper.createElement("WorkflowRuntime");
    workflowRuntime.addElement("AverageRuntimeInMilliseconds").addText(averageRuntime);
    workflowRuntime.addElement("EntriesCountForAverageCalculation").addText(averageEntriesCount);

    return workflowRuntime;
  }

  /**
   * Returns the trimmed text of the first child of the first Row whose name equals CNT ignoring
   * case, matching the COUNT(*) alias in createSQLQuery. If the result has no Row, row.elements()
   * throws a NullPointerException that is caught and logged, and "0" is returned; a Row without a
   * CNT child also gives "0".
   */
  private String getAverageRuntimeEntriesCount(Document response) {
    if (response != null) {
      try {
        Element row = response.getRootElement().element("Row");
        List<Element> elements = row.elements();

        for (Element e : elements) {
          String elementName = e.getName();
          if (elementName.equalsIgnoreCase("CNT")) {
            return e.getTextTrim();
          }
        }
      }
      catch (Exception e) {
        Tracer.error("getAverageEntriesCount() response error: ", e);
      }
    }

    return "0";
  }

  /**
   * Uses the same lookup as the count, here for the AVG alias; renaming either alias in
   * createSQLQuery makes the matching lookup fall back to "0".
   */
  private String getAverageRuntime(Document response) {
    if (response != null) {
      try {
        Element row = response.getRootElement().element("Row");
        List<Element> elements = row.elements();

        for (Element e : elements) {
          String elementName = e.getName();
          if (elementName.equalsIgnoreCase("AVG")) {
            return e.getTextTrim();
          }
        }
      }
      catch (Exception e) {
        Tracer.error("getAverage(): response error", e);
      }
    }

    return "0";
  }

  private Document getWorkflowAverageRuntime(String workflowName, String startModuleName, String endModuleName, long workflowStartTime) throws VelnonexException {
    Document queries = createSQLQueriesDocument(workflowName, startModuleName, endModuleName, workflowStartTime);
    // The raw bytes the connector wrote to its single output stream are parsed as XML by the
    // caller.
    byte[] sqlResult = executeSQLQuery(queries);

    return XmlUtil.getDocument(sqlResult);
  }

  private byte[] executeSQLQuery(Document queries) throws VelnonexException {
    // Each array fills one slot the connector expects: the query document as input, the default
    // database properties, one output stream that collects the result, and two property output
    // streams created fresh for each call.
    InputStream[] inArray = {XmlUtil.documentToInputStream(queries)};
    InputStream[] propArray = getPropertyInputStreams();
    OutputStream[] outArray = new OutputStream[1];
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    outArray[0]= out;
    OutputStream[] propertyOutputStreams = getPropertyOutputStreams();

    executeDBConnector(inArray, propArray, outArray, propertyOutputStreams);

    return out.toByteArray();
  }

  private void executeDBConnector(InputStream[] inArray, InputStream[] propArray, OutputStream[] outArray, OutputStream[] propertyOutputStreams) throws VelnonexException {
    // A new connector is created for every request, so no connector state carries over between
    // calls.
    DBConnector dbConnector = new DBConnector();
    dbConnector.execute(inArray, propArray, outArray, propertyOutputStreams);
  }

  private InputStream[] getPropertyInputStreams() {
    return new InputStream[]{DBUtils.getDefaultDBPropertiesWithDBProperties().getInputStream()};
  }

  private OutputStream[] getPropertyOutputStreams() {
    return new OutputStream[]{new FastByteArrayOutputStream(),
        new FastByteArrayOutputStream()};
  }

  private Document createSQLQueriesDocument(String workflowName, String startModuleName, String endModuleName, long workflowStartTime) {
    String sqlQuery = createSQLQuery(workflowName, startModuleName, endModuleName, workflowStartTime);

    // The document holds one query of type select, with the SQL as the text of its value child;
    // properties="force" is handed to the connector as is.
    Element queriesElement = DocumentHelper.createElement("queries");

    Element query = queriesElement.addElement("query");
    query.addAttribute("type", "select");
    query.addAttribute("properties", "force");

    Element value = query.addElement("value");
    value.setText(sqlQuery);

    return DocumentHelper.createDocument(queriesElement);
  }

  /**
   * Builds the SELECT with the column aliases AVG and CNT that the result lookups depend on. The
   * module filters are prefix matches: with start time 1000, workflow a'b and input module Mod,
   * the WHERE part reads <start column> > 1000 AND <workflow column> = 'a''b' and <input column>
   * like 'Mod%'. The output-module condition is added only when that name is not blank, so without
   * it entries from every output module are counted.
   */
  String createSQLQuery(String workflowName, String startModuleName, String endModuleName, long workflowStartTime) {
    StringBuilder builder = new StringBuilder();
    builder.append("SELECT AVG(");
    builder.append(VelnonexLogTableDef.IS_ENDTIME);
    builder.append(" - ");
    builder.append(VelnonexLogTableDef.IS_START_TIME);
    builder.append(") AS AVG, COUNT(*) AS CNT FROM ");
    builder.append(VelnonexLogTableDef.tableName());
    builder.append(" WHERE ");
    builder.append(VelnonexLogTableDef.IS_START_TIME);
    builder.append(" > ");
    builder.append(workflowStartTime);
    builder.append(" AND ");
    builder.append(VelnonexLogTableDef.IS_WORKFLOW_NAME);
    builder.append(" = '");
    builder.append(escapeSqlLiteral(workflowName));
    builder.append("' and ");
    builder.append(VelnonexLogTableDef.IS_INPUT_MODULE);
    builder.append(" like '");
    builder.append(escapeSqlLiteral(startModuleName));
    builder.append("%'");

    if(StringUtils.isNotBlank(endModuleName)){
      builder.append(" and ");
      builder.append(VelnonexLogTableDef.IS_OUTPUT_MODULE);
      builder.append(" like '");
      builder.append(escapeSqlLiteral(endModuleName));
      builder.append("%'");
    }

    String query = builder.toString();

    if(Tracer.isDebugEnabled()){
      Tracer.debug("createSQLQuery(): query=" + query);
    }

    return query;
  }

  // doubles single quotes so the value cannot terminate the SQL string literal
  private String escapeSqlLiteral(String value){
    // For example, a'b becomes a''b.
    return StringUtils.replace(value, "'", "''");
  }

  String getWorkflowName(){
    return getTextFromChildElement("WorkflowName");
  }

  String getInputModule(){
    return getTextFromChildElement("InputModuleName");
  }

  String getOutputModule(){
    return getTextFromChildElement("OutputModuleName");
  }

  /**
   * Without a usable StartTime the threshold is the current time, so only log entries whose start
   * time is later than the request are counted.
   */
  long getStartTime(){
    String startTime = getTextFromChildElement("StartTime");
    return getLongValue(startTime, System.currentTimeMillis());
  }

  /**
   * Returns the default for blank or unparsable text. Long.parseLong does not trim, so " 42 "
   * falls back to the default while "42" gives 42.
   */
  private long getLongValue(String value, long defaultValue){
    if (StringUtils.isNotBlank(value)){
      try {
        return Long.parseLong(value);
      }
      catch(NumberFormatException e){
        return defaultValue;
      }
    }
    return defaultValue;
  }
}
