/*
 * Turns one row of the workflow log table into typed fields. The base class receives the raw
 * column values and the table definition, the constructor checks that the definition has the
 * workflow id column, and init then copies each column into a field, parsing numeric columns from
 * strings. After construction the getters only return those fields and never reread the columns,
 * and the setters change the fields alone. Node name and workflow version columns are optional and
 * become empty strings when the table lacks them.
 */
package com.velnonex.ibis.server.datafacade.monitoring;

import com.velnonex.ibis.server.backup.monitoring.TableDefinition;
import com.velnonex.ibis.server.log.VelnonexWorkflowTableDef;
import com.velnonex.ibis.utils.StringUtil;

import java.util.List;

/**
 * Type safe logs entry, representing one line in the workflow log table
 *
 * @see com.velnonex.ibis.server.log.VelnonexWorkflowTableDef
 *
 *
 */
public class WorkflowLogEntryImpl extends BaseLogsDBEntry implements WorkflowLogEntry {

    private String globalProcessId;
    /**
     * Process id, start time, end time and section are primitives, so an unset column leaves them
     * at 0.
     */
    private long processId;
    private String moduleName;
    private String previousModule;
    private String nextModule;
    private String message;
    private long startTime;
    private long endTime;
    private String nodeName;
    private String workflowVersion;
    private long section;
    /**
     * Unlike section, child section is a boxed Long and stays null when its column is unset, so
     * callers must handle null.
     */
    private Long childSection;

    /**
     * The check runs after the base constructor and before init, so a definition without the
     * workflow id column throws IllegalArgumentException before any field is filled.
     */
    public WorkflowLogEntryImpl(List<Object> columnValues, TableDefinition tableDefinition) {
        super(columnValues, tableDefinition);
        if (!tableDefinition.containsColumn(VelnonexWorkflowTableDef.IS_WORKFLOW_ID.columnName())) {
            throw new IllegalArgumentException("given tableDefinition is invalid");
        }
        init();
    }

    /**
     * retrieves the values of the entry table columns and initializes local variables
     */
    protected void init() {
        // Each column value is cast to String, so a value of another type throws
        // ClassCastException out of the constructor.
        globalProcessId = (String) getColumnValue(VelnonexWorkflowTableDef.IS_GLOBAL_PID.columnName());
        // Numeric columns arrive as strings and are parsed only when StringUtil.isSet accepts
        // them, for example "1024" becomes 1024L; a non-numeric string makes Long.parseLong throw
        // NumberFormatException out of the constructor.
        String pidString = (String) getColumnValue(VelnonexWorkflowTableDef.IS_WORKFLOW_ID.columnName());
        if (StringUtil.isSet(pidString)) {
            processId = Long.parseLong(pidString);
        }        
        moduleName = (String) getColumnValue(VelnonexWorkflowTableDef.IS_MODULE_NAME.columnName());
        previousModule = (String) getColumnValue(VelnonexWorkflowTableDef.IS_PREVIOUS_MODULE.columnName());
        nextModule = (String) getColumnValue(VelnonexWorkflowTableDef.IS_NEXT_MODULE.columnName());
        message = (String) getColumnValue(VelnonexWorkflowTableDef.IS_MESSAGE.columnName());
        String startTimeString = (String) getColumnValue(VelnonexWorkflowTableDef.IS_START_TIME.columnName());
        if (StringUtil.isSet(startTimeString)) {
            startTime = Long.parseLong(startTimeString);
        }
        String endTimeString = (String) getColumnValue(VelnonexWorkflowTableDef.IS_END_TIME.columnName());
        if (StringUtil.isSet(endTimeString)) {
            endTime = Long.parseLong(endTimeString);
        }
        // Node and workflow version are read only if the table definition has their columns; a
        // definition without them yields an empty string rather than null.
        if (getTableDefinition().containsColumn(VelnonexWorkflowTableDef.IS_NODE.columnName())) {
            nodeName = (String) getColumnValue(VelnonexWorkflowTableDef.IS_NODE.columnName());
        } else {
            nodeName = "";
        }
        if (getTableDefinition().containsColumn(VelnonexWorkflowTableDef.IS_WORKFLOW_VERSION.columnName())) {
            workflowVersion = (String) getColumnValue(VelnonexWorkflowTableDef.IS_WORKFLOW_VERSION.columnName());
        } else {
            workflowVersion = "";
        }
        String sectionString = (String) getColumnValue(VelnonexWorkflowTableDef.IS_SECTION.columnName());
        if (StringUtil.isSet(sectionString)) {
            section = Long.parseLong(sectionString);
        }
        String childSectionString = (String) getColumnValue(VelnonexWorkflowTableDef.IS_CHILD_SECTION.columnName());
        if (StringUtil.isSet(childSectionString)) {
            childSection = Long.parseLong(childSectionString);
        }
    }

    /**
     * @see WorkflowLogEntry#getGlobalProcessId()
     */
    @Override
    public String getGlobalProcessId() {
        return globalProcessId;
    }

    /**
     * @see WorkflowLogEntry#setGlobalProcessId(String)
     */
    @Override
    public void setGlobalProcessId(String globalProcessId) {
        // Changes only this field; the column values given to the constructor are not touched
        // here.
        this.globalProcessId = globalProcessId;
    }

    /**
     * @see com.velnonex.ibis.server.datafacade.monitoring.WorkflowLogEntry#getProcessId()
     */
    @Override
    public long getProcessId() {
        return processId;
    }

    /**
     * @see com.velnonex.ibis.server.datafacade.monitoring.WorkflowLogEntry#setProcessId(long)
     */
    @Override
    public void setProcessId(long processId) {
        this.processId = processId;
    }

    /**
     * @see com.velnonex.ibis.server.datafacade.monitoring.WorkflowLogEntry#getModuleName()
     */
    @Override
    public String getModuleName() {
        return moduleName;
    }

    /**
     * @see com.velnonex.ibis.server.datafacade.monitoring.WorkflowLogEntry#getPreviousModule()
     */
    @Override
    public String getPreviousModule() {
        return previousModule;
    }

    /**
     * @see com.velnonex.ibis.server.datafacade.monitoring.WorkflowLogEntry#getNextModule()
     */
    @Override
    public String getNextModule() {
        return nextModule;
    }

    /**
     * @see com.velnonex.ibis.server.datafacade.monitoring.WorkflowLogEntry#getMessage()
     */
    @Override
    public String getMessage() {
        return message;
    }

    /**
     * @see com.velnonex.ibis.server.datafacade.monitoring.WorkflowLogEntry#getStartTime()
     */
    @Override
    public long getStartTime() {
        return startTime;
    }

    /**
     * @see com.velnonex.ibis.server.datafacade.monitoring.WorkflowLogEntry#getEndTime()
     */
    @Override
    public long getEndTime() {
        return endTime;
    }

    /**
     * @see com.velnonex.ibis.server.datafacade.monitoring.WorkflowLogEntry#getNodeName()
     */
    @Override
    public String getNodeName() {
        return nodeName;
    }

    /**
     * @see com.velnonex.ibis.server.datafacade.monitoring.WorkflowLogEntry#getWorkflowVersion()
     */
    @Override
    public String getWorkflowVersion() {
        return workflowVersion;
    }

    /**
     * @see com.velnonex.ibis.server.datafacade.monitoring.WorkflowLogEntry#getSection()
     */
    @Override
    public Long getSection() {
        // The primitive field is boxed on return, so this never returns null, and an unset section
        // column gives 0.
        return section;
    }

    /**
     * @see com.velnonex.ibis.server.datafacade.monitoring.WorkflowLogEntry#setSection(Long)
     */
    @Override
    public void setSection(Long section){
        // The Long argument is unboxed into the primitive field.
        this.section = section;

    }

    /**
     * @see com.velnonex.ibis.server.datafacade.monitoring.WorkflowLogEntry#getChildSection()
     */
    @Override
    public Long getChildSection() {
        return childSection;
    }

    /**
     * @see com.velnonex.ibis.server.datafacade.monitoring.WorkflowLogEntry#setChildSection(Long)
     */
    @Override
    public void setChildSection(Long childSection) {
        // Null is stored as is, the same state init leaves when the child section column is unset.
        this.childSection = childSection;
    }
}
