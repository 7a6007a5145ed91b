package com.velnonex.ibis.server.log;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public enum VelnonexWorkFlowErrorDataTableDef {
    IS_ID("is_id", Constants.BIGINT),
    IS_SERVER("is_server", Constants.VARCHAR),
    IS_SERVER_ID("is_serverId", Constants.VARCHAR),
    IS_DATE_TIME("is_dateTime", Constants.BIGINT),
    IS_WORKFLOW_NAME("is_workflowName", Constants.VARCHAR),
    IS_MODULE_NAME("is_moduleName", Constants.VARCHAR),
    IS_ERROR_KEY("is_IsErrorKey", Constants.VARCHAR),
    IS_ERROR_STRING("is_IsErrorString", Constants.VARCHAR),
    IS_ERROR_MAIL_CONTENT("is_errorMailContent", Constants.VARCHAR),
    IS_PROCESS_ID("is_processId", Constants.VARCHAR);

    private static String tableName = "velnonexWorkflowErrorData";

    private final String columnName, columnType;

    private VelnonexWorkFlowErrorDataTableDef(String columnName, String columnType) {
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
        return Arrays.stream(VelnonexWorkFlowErrorDataTableDef.values())
                .map(VelnonexWorkFlowErrorDataTableDef::toString)
                .toArray(String[]::new);
    }

    private static String getColumnDeclarations() {
        return Arrays.stream(VelnonexWorkFlowErrorDataTableDef.values())
                .map(value -> value.columnName + " " + value.columnType)
                .collect(Collectors.joining(", "));
    }

    public static String createStatement() {
        return "CREATE TABLE " + tableName + " (" + getColumnDeclarations() + ")";
    }

    public static String insertStatement() {
        return "INSERT INTO " + tableName + " (" + IS_SERVER + ", " +
                IS_SERVER_ID + ", " +
                IS_DATE_TIME + ", " +
                IS_WORKFLOW_NAME + ", " +
                IS_MODULE_NAME + ", " +
                IS_ERROR_KEY + ", " +
                IS_ERROR_STRING + ", " +
                IS_ERROR_MAIL_CONTENT + ", " +
                IS_PROCESS_ID +
                ") VALUES (?,?,?,?,?,?,?,?,?)";
    }

    static String selectStatement() {
        final String columns = String.join(", ", columns());
        return "SELECT " + columns + " FROM " + tableName;
    }

    static String selectByPrimaryKeyCountStatement() {
        return "SELECT COUNT(" + VelnonexWorkFlowErrorDataTableDef.IS_ID + ") FROM " + tableName();
    }

    private static class Constants {
        final static private String VARCHAR = "VARCHAR";
        final static private String BIGINT = "BIGINT";
    }

    static void setTableName(final String tableName) {
        VelnonexWorkFlowErrorDataTableDef.tableName = tableName;
    }

    public String columnName() {
        return this.columnName;
    }

    public static String deleteByPrimaryKeys(final List<Long> primaryKeys) {
        String primaryKeysString = primaryKeys.stream().map(String::valueOf).collect(Collectors.joining(", "));
        return "DELETE FROM " + tableName() + " WHERE " + IS_ID + " IN (" + primaryKeysString + ")";
    }
}
