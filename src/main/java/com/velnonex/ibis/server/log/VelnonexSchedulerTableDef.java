/*
 * Describes the scheduler table's seven columns and builds the statements run against it. All
 * builders read the shared static table name at call time. setTableName is public here, so code
 * outside the package can point the statements at another table; that must happen before
 * statements are built. Constants print as their column names, which the builders rely on when
 * splicing them into SQL.
 */
package com.velnonex.ibis.server.log;

public enum VelnonexSchedulerTableDef {
    IS_WORKFLOW_NAME("is_workflowName", Constants.VARCHAR),
    IS_MODULE_NAME("is_moduleName", Constants.VARCHAR),
    IS_TAG("is_tag", Constants.VARCHAR),
    IS_MODULE_TYPE("is_moduleType", Constants.VARCHAR),
    IS_STATUS_ACTIVE("is_statusActive", Constants.INTEGER),
    IS_NEXT_START_TIME("is_nextStartTime", Constants.BIGINT),
    IS_OWNER("is_owner", Constants.VARCHAR);

    private static String tableName = "velnonexScheduler";

    private final String columnName, columnType;

    private VelnonexSchedulerTableDef(String columnName, String columnType) {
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
        final VelnonexSchedulerTableDef[] values = VelnonexSchedulerTableDef.values();
        final String[] stringValues = new String[values.length];
        for (int i = 0; i < values.length; ++i) {
            stringValues[i] = values[i].toString();
        }
        return stringValues;
    }

    /**
     * Produces "is_workflowName VARCHAR, is_moduleName VARCHAR, ..." in declaration order, which
     * is the column order CREATE gives the table.
     */
    private static String getColumnDeclarations() {
        final VelnonexSchedulerTableDef[] values = VelnonexSchedulerTableDef.values();

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < values.length; ++i) {
            final VelnonexSchedulerTableDef value = values[i];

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
     * Seven placeholders in declaration order; the caller binds workflow name first and owner
     * last.
     */
    public static String insertStatement() {
        return "INSERT INTO " + tableName + " (" + IS_WORKFLOW_NAME + ", " +
                IS_MODULE_NAME + ", " +
                IS_TAG + ", " +
                IS_MODULE_TYPE + ", " +
                IS_STATUS_ACTIVE + ", " +
                IS_NEXT_START_TIME + ", " +
                IS_OWNER +
                ") VALUES (?,?,?,?,?,?,?)";
    }


    /**
     * Sorts by workflow name ascending only, so rows sharing a workflow name come back in no
     * defined order.
     */
    static String selectSchedulerMangOrderStatement() {
        return "SELECT * FROM " + tableName + " ORDER BY " + IS_WORKFLOW_NAME + " ASC";
    }

    /**
     * WHERE 1 = 1 is always true, so every row is deleted.
     */
    static String deleteSchedulerStatement() {
        return "DELETE FROM " + tableName + " WHERE 1 = 1";
    }

    /**
     * The single parameter is a module name; every scheduler row for that module is removed.
     */
    static String deleteModuleSchedulerStatement() {
        return "DELETE FROM " + tableName + " WHERE " + IS_MODULE_NAME + " = ?";
    }

    /**
     * Both parameters are status values; a module is returned when its status equals either one.
     */
    static String selectInactiveModuleStatement() {
        return "SELECT " + IS_MODULE_NAME + " FROM " + tableName + " WHERE " + IS_STATUS_ACTIVE + " = ? OR " + IS_STATUS_ACTIVE + "=?";
    }

    public static void setTableName(final String tableName) {
        VelnonexSchedulerTableDef.tableName = tableName;
    }

    private static class Constants {
        final static private String VARCHAR = "VARCHAR";
        final static private String BIGINT = "BIGINT";
        final static private String INTEGER = "INTEGER";
    }

    public String columnName() {
        return this.columnName;
    }

    /**
     * The new owner binds first and the owner being replaced second. The column name is written
     * out literally rather than through IS_OWNER.
     */
    static String updateIsOwnerStatement() {
        return "UPDATE " + tableName + " SET is_owner= ? WHERE is_owner = ?";
    }
}
