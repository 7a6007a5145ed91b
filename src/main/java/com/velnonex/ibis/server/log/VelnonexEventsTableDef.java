/*
 * Describes the events table's columns as enum constants whose toString yields the column name,
 * and builds the CREATE statement from them; the table name is shared by all constants and can be
 * changed before the statement is built.
 */
package com.velnonex.ibis.server.log;

/**
 * The events table of the log database: one row per published event. Declaration order sets the
 * column order of the created table.
 */
public enum VelnonexEventsTableDef {
    IS_EVENT_TYPE("is_eventType", "VARCHAR"),
    IS_EVENT_INFO("is_eventInfo", "VARCHAR"),
    IS_OBJECT_NAME("is_objectName", "VARCHAR"),
    IS_OBJECT_ID("is_objectId", "VARCHAR"),
    IS_EVENT_TIME("is_eventTime", "BIGINT"),
    IS_USER_NAME("is_userName", "VARCHAR"),
    IS_ADDITIONAL_DATA("is_additionalData", "VARCHAR");

    /**
     * Static and mutable, so a change applies to every later createStatement and tableName call.
     */
    private static String tableName = "velnonexEvents";

    private final String columnName;
    private final String columnType;

    VelnonexEventsTableDef(final String columnName, final String columnType) {
        this.columnName = columnName;
        this.columnType = columnType;
    }

    public static String tableName() {
        return tableName;
    }

    public static void setTableName(final String tableName) {
        VelnonexEventsTableDef.tableName = tableName;
    }

    @Override
    public String toString() {
        return columnName;
    }

    public static String createStatement() {
        StringBuilder sb = new StringBuilder("CREATE CACHED TABLE ").append(tableName).append(" (");
        // With the defaults this gives CREATE CACHED TABLE velnonexEvents (is_eventType VARCHAR,
        // is_eventInfo VARCHAR, ..., is_additionalData VARCHAR); the separator is skipped for the
        // first constant.
        for (VelnonexEventsTableDef value : values()) {
            if (value.ordinal() > 0) sb.append(", ");
            sb.append(value.columnName).append(' ').append(value.columnType);
        }
        return sb.append(')').toString();
    }
}
