/*
 * Queries the workflow log table and renders each result row as XML, adjusting cells as they are
 * read. readCell clamps negative durations to "0" and prefixes a child section with "A" when that
 * row's connector module is configured as asynchronous, caching the answer per module name in an
 * instance map. getResultAsXml then marks the root with a "parallel" attribute taken from the
 * workflow data of the first row's workflow. addProcessing appends an extra row for the
 * transaction that is running now. While the inherited firstTime flag is set, each cell is
 * labelled with its column name and date type; the setters replace static definitions shared by
 * every instance.
 */
package com.velnonex.ibis.server.log;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.TransactionData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.datafacade.ModelDataFacade;
import com.velnonex.ibis.server.workflow.ModuleName;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

public class QueryDataWorkflowLog extends QueryData {

    static final IBISTracer Tracer = IBISTracer.getTracer(QueryDataWorkflowLog.class);

    /**
     * The full column list; the ninth entry is an SQL expression that subtracts start time from
     * end time, so the query returns a duration rather than a stored column.
     */
    public static final String[] COLUMNS = { VelnonexWorkflowTableDef.IS_GLOBAL_PID.columnName(),
                                             VelnonexWorkflowTableDef.IS_WORKFLOW_ID.columnName(),
                                             VelnonexWorkflowTableDef.IS_MODULE_NAME.columnName(),
                                             VelnonexWorkflowTableDef.IS_PREVIOUS_MODULE.columnName(),
                                             VelnonexWorkflowTableDef.IS_NEXT_MODULE.columnName(),
                                             VelnonexWorkflowTableDef.IS_MESSAGE.columnName(),
                                             VelnonexWorkflowTableDef.IS_START_TIME.columnName(),
                                             VelnonexWorkflowTableDef.IS_END_TIME.columnName(),
                                             "("+VelnonexWorkflowTableDef.IS_END_TIME.columnName()+")-("+VelnonexWorkflowTableDef.IS_START_TIME.columnName()+")",
                                             VelnonexWorkflowTableDef.IS_NODE.columnName(),
                                             VelnonexWorkflowTableDef.IS_WORKFLOW_VERSION.columnName(),
                                             VelnonexWorkflowTableDef.IS_SECTION.columnName(),
                                             VelnonexWorkflowTableDef.IS_CHILD_SECTION.columnName()};

    /**
     * Static, so a value passed to setCreateTable replaces it for every instance.
     */
    public static String createTable = VelnonexWorkflowTableDef.createStatement();


    public static String createIndex;
    public static final String ATTRIBUTE_PARALLEL = "parallel";
    public static final String ATTRIBUTE_IS_CURRENT_PROCESSING = "processing";
    public static final String ASYNC_PREFIX = "A";

    /**
     * Maps a module name, cut before any "(", to whether it runs asynchronously. It is filled only
     * when module properties are found, so a name without properties is looked up again on every
     * row.
     */
    private final Hashtable<String,Boolean> workflowConnectorAsyncStates = new Hashtable<String, Boolean>();
    /**
     * Selects the module version in readCell and the workflow data in getResultAsXml; "HEAD" in
     * any case selects the untagged workflow data.
     */
    private String tagName = "none";

    public QueryDataWorkflowLog(){
      super();
    }

    /**
     * Passes an empty string to the superclass, then sets the table name and process id that the
     * inherited query uses.
     */
    public QueryDataWorkflowLog(String processId, String usedTagName) throws VelnonexException {
        super("");
        tableNames = VelnonexWorkflowTableDef.tableName();
        id = processId;
        tagName=usedTagName;
        Tracer.debug("QueryDataWorkflowLog:");
    }



    @Override
    public String getProcessIdColumnName() {
        return VelnonexWorkflowTableDef.IS_WORKFLOW_ID.columnName();
    }

    @Override
    void resetColumnsToDefault() {
        Tracer.debug("resetColumnsToDefault: ");
        // Drops COLUMNS[1], the workflow id, and shifts the remainder down: with 13 entries the
        // result has 12, columns[0] is the global pid and columns[1] the module name.
        columns = new String[COLUMNS.length-1];
        columns[0] = COLUMNS[0];
        System.arraycopy(COLUMNS, 2, columns, 1, COLUMNS.length-2);
    }



    @Override
    void readCell(Connection connection, String columnName, int resultColumnNr, ResultSet result, Element element) throws SQLException {
        String s = result.getString(resultColumnNr);
        // Matches the duration expression by its literal text; any result starting with "-", such
        // as "-1700", is shown as "0".
        if (columnName.equals("(is_endTime)-(is_startTime)")) {
            if ((s != null) && (s.startsWith("-"))) {
                s = "0";
            }
        }

        if(columnName.equals("is_childSection")){
          if(StringUtil.isSet(s)){
            // Reads the module name from the same row and uses only the part before the first "(",
            // so "Connector(3)" becomes "Connector"; because the test is indexOf > 0, a name that
            // starts with "(" is kept whole.
            String workflowConnectorNameString = result.getString("is_moduleName");
            if(workflowConnectorNameString.indexOf("(")>0){
              workflowConnectorNameString= workflowConnectorNameString.substring(0, workflowConnectorNameString.indexOf("("));
            }
            if(workflowConnectorAsyncStates.containsKey(workflowConnectorNameString) ){
              Boolean is_async = workflowConnectorAsyncStates.get(workflowConnectorNameString);
              if(Tracer.isDebugEnabled()){
                Tracer.debug("workflowConnectorName:"+workflowConnectorNameString+"async:"+is_async + " from cache");
              }
              if(is_async){
                s = ASYNC_PREFIX + s;
              }
            }else{
              // On a cache miss, resolves the module version for tagName and loads that version's
              // properties. SynchronousMode defaults to true, so a module without the property
              // counts as synchronous and gets no prefix.
              ModelDataFacade dataFacade = ServerComponentRegistry.getInstance().getDataFacade().getModelDataFacade();
              ModuleName workflowConnectorName = new ModuleName(workflowConnectorNameString);
              String version = dataFacade.getModuleVersionForTag(workflowConnectorName, tagName, true);
              IBISPropertyHandler moduleProperties = dataFacade.getModulePropertiesForVersion(workflowConnectorName, version, true);
              if(moduleProperties != null){
                Boolean is_async = !moduleProperties.getBoolProperty("SynchronousMode", true);
                workflowConnectorAsyncStates.put(workflowConnectorNameString, is_async);
                if(is_async){
                  s = ASYNC_PREFIX + s;
                }
                if(Tracer.isDebugEnabled()){
                  Tracer.debug("workflowConnectorName:"+workflowConnectorNameString+" async:"+is_async );
                }
              }

            }
          }
        }
        // A null cell becomes empty text so that every row keeps one element per column.
        element.addText(s == null ? "" : s);
        if (firstTime) {
          // JDBC column numbers start at 1, so 1 is subtracted to index the columns array.
          firstTime(element,resultColumnNr-1, columnName);
        }
    }



    @Override
    public Document getResultAsXml(Connection connection) throws SQLException {
      Document d = super.getResultAsXml(connection);
      boolean runsParallel = false;
      //get workflowName
      @SuppressWarnings("rawtypes")
      List rootElements = d.getRootElement().elements();
      if(rootElements != null && rootElements.size() > 0){
          // Takes the text of the first row's first "C" cell, the column that firstTime labels
          // is_workflowName, as the workflow name.
          String workflowName = ((Element) rootElements.get(0)).elementText("C");
          if (Tracer.isDebugEnabled()) { Tracer.debug("get parallel processing information of workflow:" + workflowName + " and tagName:" + tagName); }
          WorkflowData wfd;
          if(tagName.equalsIgnoreCase("HEAD")){//HEAD
            wfd = IBISController.getInstance().getWorkflowEngine().getWorkflowData(workflowName);
          }else{
            wfd =  IBISController.getInstance().getWorkflowEngine().getWorkflowDataForTag(workflowName, tagName);
          }
          if(wfd != null){
            if(wfd.getRunsParallel()){
              runsParallel = true;
            }
          }
      }
      // The attribute is always written; it is "false" when there are no rows, no workflow data is
      // found, or the workflow does not run in parallel.
      d.getRootElement().addAttribute(ATTRIBUTE_PARALLEL, String.valueOf(runsParallel));
      return d;

    }

    /**
     * Labels the is_globalPId column as is_workflowName and adds a java.util.Date type to columns
     * that the inherited getType reports as DATE.
     */
    private void firstTime(Element e,int resultColumnNr, String columnName){
      if ("is_globalPId".equals(columns[resultColumnNr])) {
        e.addAttribute("name", "is_workflowName");
      } else {
        e.addAttribute("name",columns[resultColumnNr]);
      }
      if (DATE.equals(getType(columnName))) {
        e.addAttribute("type","java.util.Date");
      }
    }


    /**
     * Adds the information about the currently processing node to the document representing the process log.
     */
    public Document addProcessing(TransactionData data, Document document, String sectionId) {
      if (Tracer.isDebugEnabled()) { Tracer.debug("addProcessing: module=" + data.getModuleNameAndId() + " section=" + data.getSectionId()); }
      Element r = document.getRootElement();
      Element res = r.addElement("R");
      // Adds one "C" per column, but only the module, start time, global pid and section cells get
      // text; the others stay empty.
      for(int i=0; i<columns.length;i++){
        Element el = res.addElement("C");
        if (columns[i].equals("is_moduleName")) {
          el.addText(data.getCurrentModuleNameAndId());
        } else if (columns[i].equals("is_startTime")) {
          el.addText(Long.toString(data.getStartTime()));
        } else if (columns[i].equals("is_globalPId")) {
          el.addText(data.getWorkflowName());
        } else if (columns[i].equals("is_section")) {
          String modelSectionId = String.valueOf(data.getSectionId());
          // Compares the transaction's section with the requested one as strings. On a mismatch
          // the row is detached, and the loop keeps filling the detached row, which no longer
          // appears in the document.
          if(modelSectionId.equals(sectionId)){
            el.addText(modelSectionId);
          }else{
            // the transaction is processing in another section than the requested one
            // --> remove the current processing row
            res.detach();
          }
        }
        if (firstTime) {
          firstTime(el, i, columns[i]);
        }
      }
      // After a detach the parent is null, so only a row that stays in the document gets the
      // processing marker.
      if(res.getParent() != null){
        // row is still attached: mark it as currently processing
        Tracer.debug("set ATTRIBUTE_IS_CURRENT_PROCESSING");
        res.addAttribute(ATTRIBUTE_IS_CURRENT_PROCESSING, "1");
      }
      return document;
    }



    @Override
    void setTableName(String newTableName) {
      // A null name is ignored; any other name is written to the static table definition, which
      // affects every query on this table.
      if (newTableName != null) {
        VelnonexWorkflowTableDef.setTableName(newTableName);
      }
    }

    @Override
    void setCreateTable(String newCreateTable) {
      if (newCreateTable != null) {
        createTable = newCreateTable;
      }
    }

    @Override
    void setCreateIndex(String newCreateIndex) {
      if (newCreateIndex != null) {
        createIndex = newCreateIndex;
      }
    }
}
