/*
 * Describes the webservice table's six columns and builds its CREATE, INSERT, bulk delete and
 * owner update statements. Every builder reads the shared static table name when called, so a
 * setTableName call has to come first; text built before it keeps the old name. Constants render
 * as their column names via toString, which the INSERT builder relies on when splicing them in.
 */
package com.velnonex.ibis.server.log;

public enum VelnonexWebserviceTableDef {
    IS_WORKFLOW_NAME("is_workflowName", Constants.VARCHAR),
    IS_MODULE_NAME("is_moduleName", Constants.VARCHAR),
    IS_TAG("is_tag", Constants.VARCHAR),
    IS_MODULE_TYPE("is_moduleType", Constants.VARCHAR),
    IS_WEBSERVICE_STATUS("is_webserviceStatus", Constants.INTEGER),
    IS_OWNER("is_owner", Constants.VARCHAR);

    private static String tableName = "velnonexWebservice";

    private final String columnName, columnType;


    private VelnonexWebserviceTableDef(String columnName, String columnType) {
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
        final VelnonexWebserviceTableDef[] values = VelnonexWebserviceTableDef.values();
        final String[] stringValues = new String[values.length];
        for (int i = 0; i < values.length; ++i) {
            stringValues[i] = values[i].toString();
        }
        return stringValues;
    }

    /**
     * Yields "is_workflowName VARCHAR, is_moduleName VARCHAR, ..., is_webserviceStatus INTEGER,
     * is_owner VARCHAR" in declaration order.
     */
    private static String getColumnDeclarations() {
        final VelnonexWebserviceTableDef[] values = VelnonexWebserviceTableDef.values();

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < values.length; ++i) {
            final VelnonexWebserviceTableDef value = values[i];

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
     * Six placeholders in declaration order; the caller binds workflow name first and owner last.
     */
    public static String insertStatement() {
        return "INSERT INTO " + tableName + " (" + IS_WORKFLOW_NAME + ", " +
                IS_MODULE_NAME + ", " +
                IS_TAG + ", " +
                IS_MODULE_TYPE + ", " +
                IS_WEBSERVICE_STATUS + ", " +
                IS_OWNER +
                ") VALUES (?,?,?,?,?,?)";
    }

    /**
     * Has no WHERE clause, so every row of the table is removed.
     */
    static String deleteAllWebserviceManagerStatement() {
        return "DELETE FROM " + tableName;
    }

    public static void setTableName(final String tableName) {
        VelnonexWebserviceTableDef.tableName = tableName;
    }

    private static class Constants {
        final static private String VARCHAR = "VARCHAR";
        final static private String INTEGER = "INTEGER";
    }

    public String columnName() {
        return this.columnName;
    }

    /**
     * The new owner binds first and the owner being replaced second; the column name is written
     * literally rather than through IS_OWNER.
     */
    static String updateIsOwnerStatement() {
        return "UPDATE " + tableName + " SET is_owner= ? WHERE is_owner = ?";
    }
}
