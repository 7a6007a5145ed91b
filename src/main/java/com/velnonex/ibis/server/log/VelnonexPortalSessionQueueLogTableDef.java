/*
 * Describes the portal session queue table as an enum whose four constants are its columns, each
 * holding a column name and an SQL type. The static builders turn those constants into CREATE and
 * INSERT text. They read the shared mutable table name at call time, so any setTableName call must
 * come before statements are built. Because toString returns the column name, constants can be
 * concatenated straight into SQL.
 */
package com.velnonex.ibis.server.log;

public enum VelnonexPortalSessionQueueLogTableDef {

    IS_WORKFLOW_ID("is_workflowId", "BIGINT"),
    IS_WEBAPP_MODULE_NAME("is_webAppModuleName", Constants.VARCHAR),
    IS_TASK_GEN_MODULE_NAME("is_taskGenModuleName", Constants.VARCHAR),
    IS_SESSION_ID("is_sessionId", Constants.VARCHAR);

    /**
     * Shared by every builder below and changed only through setTableName, so text built earlier
     * keeps the old name.
     */
    private static String tableName = "velnonexPortalSessionQueue";

    private static class Constants {
        final static String VARCHAR = "VARCHAR";
    }

    private final String columnName, columnType;

    private VelnonexPortalSessionQueueLogTableDef(final String columnName, final String columnType) {
        this.columnName = columnName;
        this.columnType = columnType;
    }

    public static String tableName() {
        return tableName;
    }

    /**
     * Returns the bare column name, so concatenating a constant yields a valid SQL identifier;
     * insertStatement relies on this.
     */
    @Override
    public String toString() {
        return this.columnName;
    }

    public static String[] columns() {
        final VelnonexPortalSessionQueueLogTableDef[] values = VelnonexPortalSessionQueueLogTableDef.values();
        final String[] stringValues = new String[values.length];
        for (int i = 0; i < values.length; ++i) {
            stringValues[i] = values[i].toString();
        }
        return stringValues;
    }

    /**
     * Joins name and type for each constant in declaration order, with a comma before all but the
     * first, e.g. "is_workflowId BIGINT, is_webAppModuleName VARCHAR, ...". Reordering the
     * constants therefore reorders the table's columns.
     */
    private static String getColumnDeclarations() {
        final VelnonexPortalSessionQueueLogTableDef[] values = VelnonexPortalSessionQueueLogTableDef.values();

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < values.length; ++i) {
            final VelnonexPortalSessionQueueLogTableDef value = values[i];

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
     * The four placeholders match the four listed columns in order, so the caller binds workflow
     * id, web app module name, task gen module name and session id in that sequence.
     */
    public static String insertStatement() {
        return "INSERT INTO " + tableName + " (" + IS_WORKFLOW_ID + ", " +
                                                   IS_WEBAPP_MODULE_NAME + ", " +
                                                   IS_TASK_GEN_MODULE_NAME + ", " +
                                                   IS_SESSION_ID +
                ") VALUES (?,?,?,?)";
    }

    static void setTableName(String tableName) {
        VelnonexPortalSessionQueueLogTableDef.tableName = tableName;
    }

    String columnName() {
        return columnName;
    }
}
