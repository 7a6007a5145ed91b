/*
 * Turns a raw queue table row into typed fields once, at construction: the base class checks the
 * value count, the constructor requires a workflow id column, and init copies each named column,
 * parsing numeric text into numbers. After that, getters read only the fields and setters change
 * only the fields, so the column value list keeps the values it was built with. The last five
 * columns are always read as user-defined fields.
 */
package com.velnonex.ibis.server.datafacade.monitoring;

import com.velnonex.ibis.server.backup.monitoring.TableDefinition;
import com.velnonex.ibis.server.log.VelnonexQueueTableDef;
import com.velnonex.ibis.utils.StringUtil;

import java.util.List;

public class QueueLogEntryImpl extends BaseLogsDBEntry implements QueueLogEntry {

    /**
     * Number of trailing columns that init copies into userDefinedFields; it assumes the table
     * ends with this many such columns.
     */
    protected static final int USER_DEFINED_COLUMNS_COUNT = 5;

    // Columns --------------------------------

    protected String globalProcessId;
    protected long processId;
    protected String workflowName;
    protected String moduleNameAndId;
    protected String tag;
    protected String moduleType;
    protected long startTime;
    protected long nextStartTime;
    protected int status;
    protected String fileName;
    protected long fileSize;
    protected String owner;
    protected int priority;

    // stored in the column NODE
    private String nodeName;

    /**
     * Filled in column order by init; getUserDefinedFields returns this same array, so writes by a
     * caller change the entry itself.
     */
    protected final String[] userDefinedFields = new String[USER_DEFINED_COLUMNS_COUNT];

    // ----------------------------------------

    public QueueLogEntryImpl(List<Object> columnValues, TableDefinition tableDefinition) {
        super(columnValues, tableDefinition);
        // A table without the workflow id column is refused before any field is read, so init only
        // runs against tables that have that column.
        if (!tableDefinition.containsColumn(VelnonexQueueTableDef.IS_WORKFLOW_ID.columnName())) {
            throw new IllegalArgumentException("given tableDefinition is invalid");
        }
        // Runs after both checks, so its lookups can rely on a matching value count. Because it is
        // called from the constructor, an override in a subclass runs before that subclass's own
        // field initializers.
        init();
    }

    protected void init() {
        // Each cast expects the column to hold a String or null; any other type raises
        // ClassCastException. A column name missing from the table gives null here.
        globalProcessId = (String) getColumnValue(VelnonexQueueTableDef.IS_GLOBAL_PID.columnName());
        String pidString = (String) getColumnValue(VelnonexQueueTableDef.IS_WORKFLOW_ID.columnName());
        // When StringUtil.isSet rejects the text, processId stays 0; text that is not a number
        // makes Long.parseLong throw NumberFormatException and construction fails. The numeric
        // columns below follow the same rule.
        if (StringUtil.isSet(pidString)) {
            processId = Long.parseLong(pidString);
        }
        workflowName = (String) getColumnValue(VelnonexQueueTableDef.IS_WORKFLOW_NAME.columnName());
        moduleNameAndId = (String) getColumnValue(VelnonexQueueTableDef.IS_MODULE_NAME.columnName());
        tag = (String) getColumnValue(VelnonexQueueTableDef.IS_TAG.columnName());
        moduleType = (String) getColumnValue(VelnonexQueueTableDef.IS_MODULE_TYPE.columnName());
        String startTimeString = (String) getColumnValue(VelnonexQueueTableDef.IS_START_TIME.columnName());
        if (StringUtil.isSet(startTimeString)) {
            startTime = Long.parseLong(startTimeString);
        }
        String nextStartTimeString = (String) getColumnValue(VelnonexQueueTableDef.IS_NEXT_START_TIME.columnName());
        if (StringUtil.isSet(nextStartTimeString)) {
            nextStartTime = Long.parseLong(nextStartTimeString);
        }
        String statusString = (String) getColumnValue(VelnonexQueueTableDef.IS_STATUS.columnName());
        if (StringUtil.isSet(statusString)) {
            status = Integer.parseInt(statusString);
        }
        fileName = (String) getColumnValue(VelnonexQueueTableDef.IS_FILENAME.columnName());
        String fileSizeString = (String) getColumnValue(VelnonexQueueTableDef.IS_FILESIZE.columnName());
        if (StringUtil.isSet(fileSizeString)) {
            fileSize = Long.parseLong(fileSizeString);
        }
        owner = (String) getColumnValue(VelnonexQueueTableDef.IS_OWNER.columnName());
        String priorityString = (String) getColumnValue(VelnonexQueueTableDef.IS_PRIORITY.columnName());
        if (StringUtil.isSet(priorityString)) {
            priority = Integer.parseInt(priorityString);
        }
        // The node column is optional: without it nodeName is null, with it the column's value is
        // used.
        if (getTableDefinition().containsColumn(VelnonexQueueTableDef.IS_NODE.columnName())) {
            nodeName = (String) getColumnValue(VelnonexQueueTableDef.IS_NODE.columnName());
        } else {
            nodeName = null;
        }
        // User-defined values are taken by position from the end, e.g. 20 columns gives indices 15
        // to 19; a table with fewer than five columns makes the start negative and List.get
        // throws.
        int userDefinedColumnsStartIndex = getTableDefinition().getTableColumns().size() - USER_DEFINED_COLUMNS_COUNT;
        for (int i = 0; i < USER_DEFINED_COLUMNS_COUNT; i++) {
            userDefinedFields[i] = (String) getColumnValue(userDefinedColumnsStartIndex + i);
        }
    }

    @Override
    public String getGlobalProcessId() {
        return globalProcessId;
    }

    @Override
    public void setGlobalProcessId(String globalProcessId) {
        // Changes only the field; getColumnValue for the same column still returns the original
        // text.
        this.globalProcessId = globalProcessId;
    }

    @Override
    public long getProcessId() {
        return processId;
    }

    @Override
    public void setProcessId(long processId) {
        this.processId = processId;
    }

    @Override
    public String getWorkflowName() {
        return workflowName;
    }

    @Override
    public String getModuleNameAndId() {
        return moduleNameAndId;
    }

    @Override
    public void setModuleNameAndId(String moduleNameAndId) {
        this.moduleNameAndId = moduleNameAndId;
    }

    @Override
    public String getTag() {
        return tag;
    }

    @Override
    public String getModuleType() {
        return moduleType;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    @Override
    public long getNextStartTime() {
        return nextStartTime;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    @Override
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public long getFileSize() {
        return fileSize;
    }

    @Override
    public String getOwner() {
        return owner;
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public String getNodeName() {
        return nodeName;
    }

    @Override
    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    @Override
    public String[] getUserDefinedFields() {
        return userDefinedFields;
    }
}
