/*
 * Describes the main queue table as an enum of nineteen columns with their SQL types, and builds
 * every SQL statement the package runs against it. All builders read the static tableName when
 * called, so setTableName must run before statements are built, and text built earlier keeps the
 * old name. Constants concatenate as their column names through toString, which lets each builder
 * splice them directly into SQL. Most statements take ? parameters bound in the order they appear;
 * a few instead take caller-supplied fragments that are inserted verbatim.
 */
package com.velnonex.ibis.server.log;

public enum VelnonexQueueTableDef {
    IS_GLOBAL_PID("is_globalPId", Constants.VARCHAR),
    IS_WORKFLOW_ID("is_workflowId", Constants.BIGINT),
    IS_WORKFLOW_NAME("is_workflowName", Constants.VARCHAR),
    IS_MODULE_NAME("is_moduleName", Constants.VARCHAR),
    IS_TAG("is_tag", Constants.VARCHAR),
    IS_MODULE_TYPE("is_moduleType", Constants.VARCHAR),
    IS_START_TIME("is_startTime", Constants.BIGINT),
    IS_NEXT_START_TIME("is_nextStartTime", Constants.BIGINT),
    IS_STATUS("is_status", Constants.INTEGER),
    IS_FILENAME("is_fileName", Constants.VARCHAR),
    IS_FILESIZE("is_fileSize", Constants.BIGINT),
    IS_OWNER("is_owner", Constants.VARCHAR),
    IS_PRIORITY("is_priority", Constants.INTEGER),
    IS_NODE("is_node", Constants.VARCHAR),
    IS_USER_DEFINED1("is_userDefined1", Constants.VARCHAR_256),
    IS_USER_DEFINED2("is_userDefined2", Constants.VARCHAR_256),
    IS_USER_DEFINED3("is_userDefined3", Constants.VARCHAR_256),
    IS_USER_DEFINED4("is_userDefined4", Constants.VARCHAR_256),
    IS_USER_DEFINED5("is_userDefined5", Constants.VARCHAR_256);

    private static String tableName = "velnonexQueue";

    /**
     * VARCHAR_256 bounds only the five user-defined columns; the other VARCHAR columns carry no
     * length in the generated DDL.
     */
    private static class Constants {
        final static private String VARCHAR = "VARCHAR";
        final static private String VARCHAR_256 = "VARCHAR(256)";
        final static private String BIGINT = "BIGINT";
        final static private String INTEGER = "INTEGER";
    }

    private final String columnName;
    /**
     * Public, unlike columnName, so callers can read a column's SQL type directly.
     */
    public final String columnType;

    private VelnonexQueueTableDef(String columnName, String columnType) {
        this.columnName = columnName;
        this.columnType = columnType;
    }

    public static String tableName() {
        return tableName;
    }

    @Override
    public String toString() {
        return this.columnName;
    }

    public static String[] columns() {
        final VelnonexQueueTableDef[] values = VelnonexQueueTableDef.values();
        final String[] stringValues = new String[values.length];
        for (int i = 0; i < values.length; ++i) {
            stringValues[i] = values[i].toString();
        }
        return stringValues;
    }

    /**
     * Produces the body of CREATE TABLE in declaration order, e.g. "is_globalPId VARCHAR,
     * is_workflowId BIGINT, ...". Reordering constants reorders the table's columns.
     */
    private static String getColumnDeclarations() {
        final VelnonexQueueTableDef[] values = VelnonexQueueTableDef.values();

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < values.length; ++i) {
            final VelnonexQueueTableDef value = values[i];

            if (i > 0) sb.append(", ");

            sb.append(value.columnName);
            sb.append(" ");
            sb.append(value.columnType);
        }
        return sb.toString();
    }

    public static String createStatement() {
        return "CREATE CACHED TABLE " + tableName + " (" + getColumnDeclarations() + ")";
    }

    /**
     * Nineteen columns and nineteen placeholders, both in declaration order. Adding a column means
     * extending both lists and the parameters the caller binds.
     */
    public static String insertStatement() {
        return "INSERT INTO " + tableName + " (" + IS_GLOBAL_PID + ", " +
                IS_WORKFLOW_ID + ", " +
                IS_WORKFLOW_NAME + ", " +
                IS_MODULE_NAME + ", " +
                IS_TAG + ", " +
                IS_MODULE_TYPE + ", " +
                IS_START_TIME + "," +
                IS_NEXT_START_TIME + ", " +
                IS_STATUS + ", " +
                IS_FILENAME + ", " +
                IS_FILESIZE + ", " +
                IS_OWNER + ", " +
                IS_PRIORITY + ", " +
                IS_NODE + ", " +
                IS_USER_DEFINED1 + ", " +
                IS_USER_DEFINED2 + ", " +
                IS_USER_DEFINED3 + ", " +
                IS_USER_DEFINED4 + ", " +
                IS_USER_DEFINED5 +
                ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    static String selectAllQueueLogStatement() {
        return "SELECT * FROM " + tableName;
    }

    /**
     * The single parameter is a start-time bound; the query returns the global PIDs of rows that
     * started strictly before it.
     */
    static String selectGlobalPIDStatement() {
        return "SELECT " + IS_GLOBAL_PID + " FROM " + tableName() + " WHERE " + IS_START_TIME + " < ?";
    }

    static String selectQueueLogStatement() {
        return "SELECT * FROM " + tableName + " WHERE " + IS_WORKFLOW_ID + " = ? ";
    }

    /**
     * Four parameters, bound in order: workflow id, start time, node, module name.
     */
    static String selectQueueLogWithTimeStatement() {
        return "SELECT * FROM " + tableName + " WHERE " + IS_WORKFLOW_ID + " = ?  AND " + IS_START_TIME + " = ? AND " + IS_NODE + " = ? AND " + IS_MODULE_NAME + " = ? ";
    }

    static String selectQueueLogByWfnameStatement() {
        return "SELECT * FROM " + tableName + " WHERE " + IS_WORKFLOW_NAME + " = ? ";
    }

    static String selectQueueLogByOwnerStatement() {
        return "SELECT * FROM " + tableName + " WHERE " + IS_OWNER + " = ? ";
    }

    static String selectQueueLogByFilenameStatement() {
        return "SELECT * FROM " + tableName + " WHERE " + IS_FILENAME + " = ? ";
    }

    static String selectQueueLogByStatusStatement() {
        return "SELECT * FROM " + tableName + " WHERE " + IS_WORKFLOW_ID + " = ?  and " + IS_STATUS + " = ?";
    }

    static String selectFilenameStatement() {
        return "SELECT " + IS_FILENAME + " FROM " + tableName() + " WHERE " + IS_WORKFLOW_ID + " = ?";
    }

    /**
     * Eight parameters, bound in order: global PID, workflow id, workflow name, module name, start
     * time, file name, file size, owner. The status is fixed in the text as -15 rather than bound.
     */
    static String selectErrorStatement() {
        return "SELECT " + IS_WORKFLOW_ID + " FROM " + tableName + " WHERE " + IS_GLOBAL_PID + " = ? AND " + IS_WORKFLOW_ID + " = ? AND "
                + IS_WORKFLOW_NAME + " = ? AND " + IS_MODULE_NAME + " = ? AND " + IS_START_TIME + " = ? AND "
                + IS_STATUS + " = -15 AND " + IS_FILENAME + " = ? AND " + IS_FILESIZE + " = ? AND " + IS_OWNER + " = ?";
    }

    static String selectWorkflowInQueueStatement() {
        return "SELECT " + IS_WORKFLOW_ID + ", " + IS_WORKFLOW_NAME + " FROM " + tableName;
    }

    /**
     * The first parameter is the new workflow name; the second is the name being replaced.
     */
    static String updateWorkflowNameStatement() {
        return "UPDATE " + tableName + " SET " + IS_WORKFLOW_NAME + " = ? WHERE " + IS_WORKFLOW_NAME + " = ?";
    }

    static String deleteRetryLogStatement() {
        return "DELETE FROM " + tableName + " WHERE " + IS_WORKFLOW_ID + " = ? AND " + IS_FILENAME + " = ?";
    }

    /**
     * Parameters are the new next start time, the new owner, then a module name matched exactly
     * and a LIKE pattern. Only rows whose status is the literal -10 are updated.
     */
    static String updateWaitingStatement() {
        return "UPDATE " + tableName + " SET " + IS_NEXT_START_TIME + " = ?, " + IS_OWNER + " = ? WHERE (" + IS_MODULE_NAME + " = ? OR " + IS_MODULE_NAME + " LIKE ?) AND " + IS_STATUS + " = -10";
    }

    static String selectQueueAllLogStatement() {
        return "SELECT * FROM " + tableName;
    }

    static String updateTagStatement() {
        return "UPDATE " + tableName + " SET " + IS_TAG + " = ? WHERE " + IS_WORKFLOW_ID + " = ?";
    }

    /**
     * Counts rows per owner for the status bound to the single parameter. It uses columnName()
     * explicitly, which gives the same text as toString.
     */
    public static String selectQueueLogQueryStatement() {
        return "select distinct " + IS_OWNER.columnName() + ", count(*) as countRow from " + tableName + " where " + IS_STATUS.columnName() + "=? group by " + IS_OWNER.columnName();
    }

    static void setTableName(String tableName) {
        VelnonexQueueTableDef.tableName = tableName;
    }

    /**
     * Prefixes the current table name, e.g. "velnonexQueue.is_owner". The prefix follows any
     * setTableName call made before this one.
     */
    public String qualified() {
        return tableName + "." + this.columnName;
    }

    public String columnName() {
        return this.columnName;
    }

    /**
     * Two parameters: workflow id, then module name.
     */
    static String deleteRowForWorkFlowIdAndModuleNameStatement() {
        return "DELETE FROM " + tableName + " WHERE " + IS_WORKFLOW_ID + "=?  AND " + IS_MODULE_NAME + "=?";
    }

    /**
     * Counts rows with the bound status that started strictly after the bound time.
     */
    static String selectCountOfWorkFlowIdForStatusAndStartTimeStatement() {
        return "SELECT COUNT(" + IS_WORKFLOW_ID + ") FROM " + tableName + " WHERE " + IS_STATUS + " = ? AND " + IS_START_TIME + " > ?";
    }

    /**
     * The condition 1=0 is never true, so the result set is always empty and carries only the
     * column's structure.
     */
    static String selectWorkFlowIdStatement() {
        return "SELECT " + IS_WORKFLOW_ID + " FROM " + tableName + " WHERE 1=0";
    }

    /**
     * Both arguments are inserted verbatim with no quoting, so value must already be a SQL
     * literal; a string value needs its own quotes.
     */
    static String deleteRowForWhereConditionStatement(String columnName, String value) {
        return "DELETE FROM " + tableName + " WHERE " + columnName + "=" + value;
    }

    /**
     * No WHERE keyword is added, so callers pass it in the fragment, e.g. "  WHERE is_owner='x' "
     * becomes "SELECT * FROM velnonexQueue WHERE is_owner='x'".
     */
    static String selectForWhereConditionStatement(String whereCondition) {
        return "SELECT * FROM " + tableName + ensureStartWithWhitespace(whereCondition);
    }

    static String deleteRowForWhereExpressionStatement(String whereExpression) {
        return "DELETE FROM " + tableName + ensureStartWithWhitespace(whereExpression);
    }

    static String selectAllForWhereExpressionStatement(String whereExpression) {
        return selectAllQueueLogStatement() + ensureStartWithWhitespace(whereExpression);
    }

    /**
     * The new owner binds first and the owner being replaced second.
     */
    static String updateIsOwnerStatement() {
        return "UPDATE " + tableName + " SET is_owner= ? WHERE is_owner = ?";
    }

    /**
     * Trims the fragment and prefixes one space, so it never fuses with the table name. A null
     * value throws NullPointerException from trim.
     */
    private static String ensureStartWithWhitespace(String value) {
        return " " + value.trim();
    }
}
