/*
 * Holds one queue log entry and writes it as a row through a prepared insert statement. The
 * private constructor fills the derived fields: priority from the workflow configuration, the
 * global pid falling back to the process id, the plugin name from module data, and the node name
 * from the configuration facade. The public constructors add user-defined values, which are either
 * passed in directly or read from a property handler, and one of them also overrides the node
 * name. A separate constructor copies everything from a QueueLogEntry without any lookups.
 * parseFileFromV6 refills the fields from a text file with one field per line.
 */
package com.velnonex.ibis.server.log;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.cache.NodeName;
import com.velnonex.ibis.server.data.GlobalModuleData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.datafacade.ConfigurationDataFacade;
import com.velnonex.ibis.server.datafacade.monitoring.QueueLogEntry;
import com.velnonex.ibis.server.workflow.IBISWorkflowEngine;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

public class QueueLogData {

    static final IBISTracer Tracer = IBISTracer.getTracer(QueueLogData.class);

    long processId, startTime, nextStart, fileSize;
    String workflowName, moduleName, userName;
    String tag;
    String fileName;
    String globalPId;
    String pluginName;
    NodeName nodeName;

    int status;
    int priority;

    /**
     * Sized from the number of queue user-defined column names when the object is created. A
     * constructor may replace it with an array of any length, and prepareStatement binds exactly
     * as many values as it holds.
     */
    String[] userDefined = new String[IBISGenericLogsDAO.userDefinedColumnNamesQueue.length];

    /**
     * Needs the component registry and the workflow engine to be available. The plugin name is
     * computed only after moduleName is assigned, because getPluginName reads that field.
     */
    private QueueLogData(String globalPId, long processId, String workflowName, String moduleName, String tag, long startTime, long nextStart, int status, String fileName, long fileSize, String userName){
    	ConfigurationDataFacade configurationDataFacade
    		= ServerComponentRegistry.getInstance().getDataFacade().getConfigurationDataFacade();

    	this.processId = processId;
        this.workflowName = workflowName;
        this.moduleName = moduleName;
        this.tag = tag;
        this.startTime = startTime;
        this.nextStart = nextStart;
        this.status = status;
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.userName = userName;
        this.priority = getPriority(workflowName);
        this.globalPId = getGlobalPId(globalPId, processId);
        this.pluginName = getPluginName();

        // get node name
        this.nodeName = configurationDataFacade.getNodeName();
    }

    public QueueLogData(String globalPId, long processId, String workflowName, String moduleName, String tag, long startTime, long nextStart, int status, String fileName, long fileSize, String userName,
                        String[] userDefined) {
        this(globalPId, processId, workflowName, moduleName, tag, startTime, nextStart, status, fileName, fileSize, userName);
        // Replaces the sized array as given, with no check of its length against the user-defined
        // column names.
        this.userDefined = userDefined;
    }

    public QueueLogData(String globalPId, long processId, String workflowName, String moduleName, String tag, long startTime, long nextStart, int status, String fileName, long fileSize, String userName,
                        IBISPropertyHandler ph) {
        this(globalPId, processId, workflowName, moduleName, tag, startTime, nextStart, status, fileName, fileSize, userName);
        // getUserDefinedColumns sizes its result from the array created by the field initializer.
        userDefined = getUserDefinedColumns(ph);
    }

    public QueueLogData(String globalPId, long processId, String workflowName, String moduleName, String tag, long startTime, long nextStart, int status, String fileName, long fileSize, String userName,
                        IBISPropertyHandler ph, NodeName nodeName) {
        this(globalPId, processId, workflowName, moduleName, tag, startTime, nextStart, status, fileName, fileSize, userName, ph);
        // Replaces the node name read from the configuration facade in the private constructor.
        this.nodeName = nodeName;
    }

    /**
     * Copies the stored entry as it is, so no priority, plugin or node lookup takes place.
     */
    public QueueLogData(QueueLogEntry logEntry) {
        this.globalPId = logEntry.getGlobalProcessId();
        this.processId = logEntry.getProcessId();
        this.workflowName = logEntry.getWorkflowName();
        this.moduleName = logEntry.getModuleNameAndId();
        this.tag = logEntry.getTag();
        this.pluginName = logEntry.getModuleType();
        this.startTime = logEntry.getStartTime();
        this.nextStart = logEntry.getNextStartTime();
        this.status = logEntry.getStatus();
        this.fileName = logEntry.getFileName();
        this.fileSize = logEntry.getFileSize();
        this.userName = logEntry.getOwner();
        this.priority = logEntry.getPriority();
        this.nodeName = NodeName.nodeName(logEntry.getNodeName());
        this.userDefined = logEntry.getUserDefinedFields();
    }

    public PreparedStatement prepareStatement(Connection connection) throws SQLException {
        Tracer.debug("prepareStatement:");
        // Parameters 1 to 14 are fixed fields, and the user-defined values follow from 15 onward,
        // in array order.
        PreparedStatement ps = connection.prepareStatement(IBISGenericLogsDAO.INSERT_QUEUE_LOG);

        // <primary-key> -------------------------------------------------------
        // A global process Id is mandatory for the primary key.
        // See getGlobalPId() for details.

        ps.setString(1, globalPId);
        // ------------------------------------------------------- </primary-key>

        // <instance data> -----------------------------------------------------
        ps.setLong(2, processId);
        ps.setString(3, workflowName);
        ps.setString(4, moduleName);

        // A null tag and the head tag, in any case, are both stored as an empty string.
        if (tag != null && !tag.equalsIgnoreCase("head")) {
            ps.setString(5, tag);
        } else {
            ps.setString(5, "");
        }

        ps.setString(6, pluginName);
        ps.setLong(7, startTime);
        ps.setLong(8, nextStart);
        ps.setInt(9, status);
        ps.setString(10, fileName);
        ps.setLong(11, fileSize);
        ps.setString(12, userName);
        ps.setInt(13, priority);
        // A missing node name is stored as an empty string rather than as SQL null.
        ps.setString(14, nodeName != null ? nodeName.getName() : "");

        // Add userdefined fields.
        int col = 15;
        int maxColSize = 256;

        for (String value : userDefined) {
            // A value longer than 256 characters is cut to its first 255, so a 300-character value
            // is stored as 255 characters. A null value passes through and is bound as null.
            if (value != null && value.length() > maxColSize) {
                value = value.substring(0, maxColSize - 1);
            }
            ps.setString(col++, value);
        }

        return ps;
    }

    /**
     * Returns an array the same length as userDefined. Every slot is "" when the name list is
     * flagged empty or ph is null; otherwise each slot holds the property named by the matching
     * column name, or "" when that name is empty or the property is absent.
     */
    private String[] getUserDefinedColumns(IBISPropertyHandler ph) {
        String[] result = new String[userDefined.length];

        if (!IBISGenericLogsDAO.isUserDefinedColumnNamesQueueEmpty && ph != null) {
            if (Tracer.isDebugEnabled()) {
                Tracer.debug("getUserDefinedColumns: ph = " + ph);
            }

            for (int i = 0; i < userDefined.length; i++) {
                String userDefinedColumnName = IBISGenericLogsDAO.userDefinedColumnNamesQueue[i];

                if (Tracer.isDebugEnabled()) {
                    Tracer.debug("getUserDefinedColumns: userDefColumn #" + i + ": " + userDefinedColumnName);
                }

                if (!userDefinedColumnName.isEmpty()) {
                    result[i] = ph.getProperty(userDefinedColumnName, "");

                    if (Tracer.isDebugEnabled()) {
                        Tracer.debug("getUserDefinedColumns: => value = " + result[i]);
                    }
                } else {
                    result[i] = "";
                }
            }
        } else {
            Arrays.fill(result, "");
        }

        return result;
    }

    /**
     * Calculate the global process Id.
     * 
     * @param globalPId Optional parameter; if provided, it will be returned,
     *      else the globalPId will be computed.
     * @param processId The workflow's process id; used if globalPId is not provided.
     * @return The global PId.
     */
    private String getGlobalPId(String globalPId, long processId) {
        // Null, empty or whitespace-only input falls back to the decimal process id, for example
        // 42 gives "42".
        if (StringUtils.isBlank(globalPId)) {
            return Long.toString(processId);
        }

        return globalPId;
    }

    /**
     * A non-empty configured priority takes precedence over the workflow's own priority; an
     * unknown workflow gets the mapping of "normal". QueryData.getPriority turns the text into the
     * stored number.
     */
    protected int getPriority(String workflowName){
      int priority;
      IBISWorkflowEngine we = getWorkflowEngine();
      WorkflowData wfData = we.getWorkflowData(workflowName);
      if(wfData != null){
        String wfPriority = StringUtils.isNotEmpty(wfData.getConfiguredPriority()) ? wfData.getConfiguredPriority() : wfData.getPriority();
        priority = QueryData.getPriority(wfPriority);
      }else{
        priority = QueryData.getPriority("normal");
      }
      return priority;
    }

    /**
     * Protected so that a subclass can supply a different engine to getPriority and getPluginName.
     */
    protected IBISWorkflowEngine getWorkflowEngine(){
        return IBISController.getInstance().getWorkflowEngine();
    }

    /**
     * Sets the field as well as returning it. The exact module name is tried first, then the part
     * before "(" (so "Mapper(2)" looks up "Mapper"), then three fixed loop markers; everything
     * else yields "".
     */
    protected String getPluginName(){
        IBISWorkflowEngine workflowEngine = getWorkflowEngine();
        pluginName = "";
        if (moduleName == null) {
            Tracer.debug("getPluginName: moduleName == null, return empty string");
            return pluginName;
        }
        GlobalModuleData moduleData = workflowEngine.getModuleData(moduleName);
        if (moduleData == null) {
            if(moduleName.contains("(")){
                moduleData = workflowEngine.getModuleData(moduleName.substring(0, moduleName.indexOf("(")));
                if (moduleData != null) {
                    if (moduleData.getPluginName() != null) {
                        pluginName = moduleData.getPluginName();
                    }
                }
            } else if (moduleName.equals("SwitchLoop@@@Begin")) {
                pluginName = "SwitchLoop";
            } else if (moduleName.equals("WhileLoop@@@Begin")) {
                pluginName = "WhileLoop";
            } else if (moduleName.equals("endLoop@@@End")) {
                pluginName = "endLoop";
            }
        } else {
            if (moduleData.getPluginName() != null) {
                pluginName = moduleData.getPluginName();
            }
        }
        return pluginName;
    }

    public void parseFileFromV6(File file) throws IOException {
        if (Tracer.isDebugEnabled()) { Tracer.debug("parse: file = " + file); }

        fileName = file.getName();

        // The file is read as UTF-8, and closing the BufferedReader also closes the underlying
        // stream.
        InputStreamReader streamReader
                    = new InputStreamReader(new FileInputStream(file), "UTF-8");
        try (BufferedReader reader = new BufferedReader(streamReader)) {
            globalPId       = reader.readLine();
            // Parsed as an int before being widened to long, so a process id outside the int
            // range, a missing line or non-numeric text throws NumberFormatException.
            processId       = Integer.parseInt(reader.readLine());
            workflowName    = reader.readLine();
            moduleName      = reader.readLine();
            tag             = reader.readLine();
            // The sixth line is read and discarded so that the later fields keep their positions.
            reader.readLine(); // skipped line
            pluginName      = reader.readLine();
            startTime       = Long.parseLong(reader.readLine());
            nextStart       = Long.parseLong(reader.readLine());
            status          = Integer.parseInt(reader.readLine());
            fileSize        = Long.parseLong(reader.readLine());
            userName        = reader.readLine();
            priority        = Integer.parseInt(reader.readLine());

            String nodeName = reader.readLine();

            // A blank node line leaves the node name that was set before.
            if (StringUtil.isSet(nodeName)) {
                this.nodeName = NodeName.nodeName(nodeName);
            }

            // Add userdefined fields.
            for (int i = 0; i < userDefined.length; i++) {
                userDefined[i] = reader.readLine();
            }
        }

        if (Tracer.isDebugEnabled()) { Tracer.debug("parse: after read lines"); }
    }

    public int getStatus() {
        return status;
    }

    public boolean isStatusProcessing() {
        // -5 is the processing status code
        return status == -5;
    }

    /**
     *
     * @return boolean true if current queueLog entry status is SUSPEND <p/>
     *      false otherwise
     */
    public boolean isStatusSuspend() {
        return status == -25;
    }

    public String getWorkflowName() {
        return workflowName;
    }

    public long getProcessId() {
        return processId;
    }

    public String getUserName() {
        return userName;
    }

    public String getFileName() {
        return fileName;
    }

	@Override
	public String toString()
	{
		// nodeName and the user-defined values are not included.
		return "processId=" + processId +
				", workflowName=" + workflowName +
				", moduleName=" + moduleName +
				", startTime=" + startTime +
				", nextStart=" + nextStart +
				", status=" + status +
				", fileName=" + fileName +
				", fileSize=" + fileSize +
				", userName=" + userName +
				", tag=" + tag +
                ", globalPId=" + globalPId +
                ", pluginName=" + pluginName +
				", priority=" + priority;
	}
}
