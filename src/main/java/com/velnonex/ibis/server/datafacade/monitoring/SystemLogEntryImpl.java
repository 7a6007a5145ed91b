/*
 * Turns a raw system log row into typed fields once, at construction: the base class checks the
 * value count, the constructor requires a workflow id column, and init copies named columns,
 * parsing numeric text and reading success from a flag string. Getters then read only those
 * fields; the two setters change only the fields and leave the column value list as built. The
 * last five columns are always read as user-defined fields.
 */
package com.velnonex.ibis.server.datafacade.monitoring;

import com.velnonex.ibis.server.backup.monitoring.TableDefinition;
import com.velnonex.ibis.server.log.VelnonexLogTableDef;
import com.velnonex.ibis.utils.StringUtil;

import java.util.List;

public class SystemLogEntryImpl extends BaseLogsDBEntry implements SystemLogEntry {

    /**
     * Count of trailing columns that init copies into userDefinedFields by position.
     */
    protected static final int USER_DEFINED_COLUMNS_COUNT = 5;

    // Columns --------------------------------

    protected String globalProcessId;
    protected long processId;
    protected String workflowName;
    protected String tag;
    protected String inputModule;
    protected String outputModule;
    protected long inputSize;
    protected long outputSize;
    protected long startTime;
    protected long endTime;
    protected boolean success;
    protected String message;
    protected String owner;
    protected int priority;

    // stored in the column NODE
    private String nodeName;

    /**
     * Not final, unlike the queue entry's array; getUserDefinedFields hands out this same array,
     * so writes by a caller show through.
     */
    protected String[] userDefinedFields = new String[USER_DEFINED_COLUMNS_COUNT];

    // ----------------------------------------

    public SystemLogEntryImpl(List<Object> columnValues, TableDefinition tableDefinition) {
        super(columnValues, tableDefinition);
        // A table without the workflow id column is refused before any field is read, so init only
        // runs against tables that have it.
        if (!tableDefinition.containsColumn(VelnonexLogTableDef.IS_WORKFLOW_ID.columnName())) {
            throw new IllegalArgumentException("given tableDefinition is invalid");
        }
        // Runs after both checks; since it is called from the constructor, a subclass override
        // runs before that subclass's own field initializers.
        init();
    }

    protected void init() {
        globalProcessId = (String) getColumnValue(VelnonexLogTableDef.IS_GLOBAL_PID.columnName());
        String pidString = (String) getColumnValue(VelnonexLogTableDef.IS_WORKFLOW_ID.columnName());
        // When StringUtil.isSet rejects the text, processId stays 0; non-numeric text makes
        // Long.parseLong throw NumberFormatException and construction fails. The other numeric
        // columns follow the same rule.
        if (StringUtil.isSet(pidString)) {
            processId = Long.parseLong(pidString);
        }
        workflowName = (String) getColumnValue(VelnonexLogTableDef.IS_WORKFLOW_NAME.columnName());
        tag = (String) getColumnValue(VelnonexLogTableDef.IS_TAG.columnName());
        inputModule = (String) getColumnValue(VelnonexLogTableDef.IS_INPUT_MODULE.columnName());
        outputModule = (String) getColumnValue(VelnonexLogTableDef.IS_OUTPUT_MODULE.columnName());
        String inputSizeString = (String) getColumnValue(VelnonexLogTableDef.IS_INPUT_SIZE.columnName());
        if (StringUtil.isSet(inputSizeString)) {
            inputSize = Long.parseLong(inputSizeString);
        }
        String outputSizeString = (String) getColumnValue(VelnonexLogTableDef.IS_OUTPUT_SIZE.columnName());
        if (StringUtil.isSet(outputSizeString)) {
            outputSize = Long.parseLong(outputSizeString);
        }
        String startTimeString = (String) getColumnValue(VelnonexLogTableDef.IS_START_TIME.columnName());
        if (StringUtil.isSet(startTimeString)) {
            startTime = Long.parseLong(startTimeString);
        }
        String endTimeString = (String) getColumnValue(VelnonexLogTableDef.IS_ENDTIME.columnName());
        if (StringUtil.isSet(endTimeString)) {
            endTime = Long.parseLong(endTimeString);
        }
        // success is true only for the exact String "1"; null, "0", "true" or an Integer 1 all
        // give false. Calling equals on the constant needs no cast and no null check.
        success = "1".equals(getColumnValue(VelnonexLogTableDef.IS_SUCCESS.columnName()));
        message = (String) getColumnValue(VelnonexLogTableDef.IS_MESSAGE.columnName());
        owner = (String) getColumnValue(VelnonexLogTableDef.IS_OWNER.columnName());
        String priorityString = (String) getColumnValue(VelnonexLogTableDef.IS_PRIORITY.columnName());
        if (StringUtil.isSet(priorityString)) {
            priority = Integer.parseInt(priorityString);
        }
        // Without a node column nodeName becomes the empty string, whereas the queue entry uses
        // null in the same case, so code handling both kinds must expect either.
        if (getTableDefinition().containsColumn(VelnonexLogTableDef.IS_NODE.columnName())) {
            nodeName = (String) getColumnValue(VelnonexLogTableDef.IS_NODE.columnName());
        } else {
            nodeName = "";
        }
        // User-defined values come from the last five positions, e.g. 18 columns gives indices 13
        // to 17; fewer than five columns makes the start negative and List.get throws.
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
    public String getTag() {
        return tag;
    }

    @Override
    public String getInputModule() {
        return inputModule;
    }

    @Override
    public String getOutputModule() {
        return outputModule;
    }

    @Override
    public long getInputSize() {
        return inputSize;
    }

    @Override
    public long getOutputSize() {
        return outputSize;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    @Override
    public long getEndTime() {
        return endTime;
    }

    @Override
    public boolean isSuccess() {
        return success;
    }

    @Override
    public String getMessage() {
        return message;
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
    public String[] getUserDefinedFields() {
        return userDefinedFields;
    }

}
