/*
 * Describes the columns of the workflow log table, one constant per column with its SQL type, in
 * the column order that createStatement uses. The static builders return SQL strings made by
 * concatenating the shared tableName with constants, which print as their column names.
 * setTableName changes every statement built afterwards, while strings built earlier keep the old
 * name. tableName is the only state, and it is shared by every constant and builder.
 */
package com.velnonex.ibis.server.log;

public enum VelnonexWorkflowTableDef{
        //structure of the table velnonexWorkflow, NO autoincrement
        IS_GLOBAL_PID("is_globalPId", "VARCHAR"), IS_WORKFLOW_ID("is_workflowId", "BIGINT"),
        IS_MODULE_NAME("is_moduleName", "VARCHAR"), IS_PREVIOUS_MODULE("is_previousModule", "VARCHAR"), IS_NEXT_MODULE(
                                                                                                                       "is_nextModule",
                                                                                                                       "VARCHAR"),
        IS_MESSAGE("is_message", "VARCHAR"), IS_START_TIME("is_startTime", "BIGINT"),
        IS_END_TIME("is_endTime", "BIGINT"), IS_NODE("is_node", "VARCHAR"),
        IS_WORKFLOW_VERSION("is_workflowVersion", "VARCHAR"),
        IS_SECTION("is_section", "BIGINT"),
        IS_CHILD_SECTION("is_childSection", "BIGINT");

    private final String columnName;
    private final String columnType;

    /**
     * Read on every call rather than cached, so setTableName must run before statements for a
     * renamed table are built.
     */
    private static String tableName = "velnonexWorkflow";

    private VelnonexWorkflowTableDef(String name, String type) {
        this.columnName = name;
        this.columnType = type;
    }

    public static String tableName() {
        return tableName;
    }

    /**
     * Returning the bare column name lets the builders concatenate constants directly into SQL,
     * e.g. IS_NODE becomes "is_node".
     */
    @Override
    public String toString() {
        return this.columnName;
    }

    /**
     * The result does not depend on the receiver: it is a new array of all column names in
     * declaration order.
     */
    public String[] columns() {
        VelnonexWorkflowTableDef[] values = VelnonexWorkflowTableDef.values();
        String[] stringValues = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            stringValues[i] = values[i].toString();
        }
        return stringValues;
    }

    /**
     * Builds "is_globalPId VARCHAR, is_workflowId BIGINT, ...", with a separator only before
     * entries after the first, so there is no trailing comma.
     */
    private static String getColumnDeclarations() {
        VelnonexWorkflowTableDef[] values = VelnonexWorkflowTableDef.values();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            VelnonexWorkflowTableDef value = values[i];
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(value.columnName).append(" ").append(value.columnType);
        }
        return sb.toString();
    }

    /**
     * Yields "CREATE CACHED TABLE velnonexWorkflow (is_globalPId VARCHAR, ..., is_childSection
     * BIGINT)" under the default name.
     */
    public static String createStatement() {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE CACHED TABLE ").append(tableName).append(" ").append("(");
        sb.append(getColumnDeclarations());
        sb.append(")");
        return sb.toString();
    }

    /**
     * Columns are listed by hand in declaration order with twelve placeholders, so parameter 1 is
     * is_globalPId and 12 is is_childSection. Unlike createStatement, this list does not grow when
     * a constant is added.
     */
    public static String insertStatement() {
        return "INSERT INTO " + tableName + " (" + IS_GLOBAL_PID + ", " + IS_WORKFLOW_ID + ", " + IS_MODULE_NAME + ", "
                + IS_PREVIOUS_MODULE + ", " + IS_NEXT_MODULE + ", " + IS_MESSAGE + ", " + IS_START_TIME + ", "
                + IS_END_TIME + ", " + IS_NODE + ", " + IS_WORKFLOW_VERSION + ", " + IS_SECTION + ", "
                + IS_CHILD_SECTION + ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    /**
     * The name is put into every later statement unchanged.
     */
    public static void setTableName(String name) {
        tableName = name;
    }

    //UPDATE velnonexWorkflow SET is_globalPId = ? WHERE is_workflowId = ? AND is_globalPId = ? 
    static String updateGlobalIDStatement() {
        // Parameters: new global id, workflow id, current global id.
        return "UPDATE " + tableName + " SET " + IS_GLOBAL_PID + " = ? WHERE " + IS_WORKFLOW_ID + " = ? AND "
                + IS_GLOBAL_PID + " = ?";
    }

    // UPDATE velnonexWorkflow SET is_workflowId = ? WHERE is_workflowId = ? 
    static String updateWorkflowIDStatement() {
        // Parameters: new workflow id, then current workflow id.
        return "UPDATE " + tableName + " SET " + IS_WORKFLOW_ID + " = ? WHERE " + IS_WORKFLOW_ID + " = ?";
    }

    // SELECT is_message FROM velnonexWorkflow WHERE is_workflowId=? AND is_moduleName=?
    // ORDER BY is_endTime DESC, is_startTime DESC 
    static String selectWorkflowErrorMsgStatement() {
        // The first row holds the message of the entry that ended last, with ties on end time
        // broken by the latest start time.
        return "SELECT " + IS_MESSAGE + " FROM " + tableName + " WHERE " + IS_WORKFLOW_ID + "=? AND " + IS_MODULE_NAME
                + "=? ORDER BY " + IS_END_TIME + " DESC, " + IS_START_TIME + " DESC";
    }

    // SELECT min(is_startTime) FROM velnonexWorkflow WHERE is_workflowId = ? 
    static String selectMinStartTimeForWorkFlowIdStatement() {
        // One parameter, the workflow id; by SQL min semantics the single result is NULL when no
        // row matches.
        return "SELECT min(" + IS_START_TIME + ") FROM " + tableName + " WHERE " + IS_WORKFLOW_ID + " = ?";
    }

    //SELECT is_globalPId, is_moduleName, is_node FROM velnonexWorkflow WHERE is_workflowId = ? and is_startTime = ?
    static String selectGlobalPIdAndModuleNameAndNodeStatement() {
        // Parameters: workflow id, then start time.
        return "SELECT " + IS_GLOBAL_PID + ", " + IS_MODULE_NAME + ", " + IS_NODE + " FROM " + tableName + " WHERE "
                + IS_WORKFLOW_ID + " = ? and " + IS_START_TIME + " = ?";
    }

    //UPDATE velnonexWorkflow SET is_endTime=? WHERE is_workflowId=? and is_childSection=? 
    static String updateEndTimeStatement() {
        // Parameters: end time, workflow id, child section.
        return "UPDATE " + tableName + " SET " + IS_END_TIME + "=? WHERE " + IS_WORKFLOW_ID + "=? and "
                + IS_CHILD_SECTION + "=?";
    }

    //DELETE FROM velnonexWorkflow WHERE is_globalPId=?
    static String deleteFromTableForGlobalPIdStatement() {
        // Removes every row of the given global id.
        return "DELETE FROM " + tableName + " WHERE " + IS_GLOBAL_PID + "=?";
    }

    /**
     * Unlike toString, this adds the table name as a prefix.
     */
    public String qualified() {
        // Uses the table name current at call time, for example "velnonexWorkflow.is_node".
        return tableName + "." + columnName;
    }

    public String columnName() {
        return columnName;
    }

    // SELECT is_moduleName FROM velnonexWorkflow WHERE is_workflowId = ? AND is_endTime = ?
    static String selectModuleNameForWorkFlowIdAndEndTimeStatement() {
        // Parameters: workflow id, then end time; several rows can match.
        return "SELECT " + IS_MODULE_NAME + " FROM " + tableName + " WHERE " + IS_WORKFLOW_ID + " = ? AND "
                + IS_END_TIME + " = ?";

    }

}
