/*
 * Defines the audit table's columns as enum constants in declaration order and builds the CREATE,
 * INSERT, SELECT DISTINCT and row-count SQL from them. The table name is a mutable static that is
 * read each time a statement is built, so setTableName affects every statement built afterwards.
 */
package com.velnonex.ibis.server.log;

public enum VelnonexAuditTableDef {
    
    IS_OPERATION( "is_operation", "VARCHAR" ),
    IS_OBJECT_NAME( "is_objectName", "VARCHAR" ),
    IS_TIME( "is_time", "BIGINT" ),
    IS_SUCCESS( "is_success", "BIT" ),
    IS_MESSAGE( "is_message", "VARCHAR" ),
    IS_USER( "is_user", "VARCHAR" ),
    ;

    private static String tableName = "velnonexAudit";
    private final String columnName;
    private final String columnType;

    VelnonexAuditTableDef( String columnName, String type ) {
        this.columnName = columnName;
        this.columnType = type;
    }

    public static String tableName() {
        return tableName;
    }

    /**
     * Returning the column name lets constants be concatenated straight into SQL, as
     * insertStatement does.
     */
    @Override
    public String toString() {
        return columnName;
    }

    public static String[] columns() {
        final VelnonexAuditTableDef[] values = VelnonexAuditTableDef.values();
        String[] stringValues = new String[values.length];
        for ( int i = 0; i < values.length; i++ ) {
            stringValues[i] = values[i].toString();
        }
        return stringValues;
    }

    /**
     * Joins each constant's name and type, with a comma before all but the first, giving e.g.
     * "is_operation VARCHAR, is_objectName VARCHAR, is_time BIGINT, ...".
     */
    private static String getColumnDeclarations() {
        VelnonexAuditTableDef[] values = VelnonexAuditTableDef.values();
        StringBuilder sb = new StringBuilder();
        for ( int i = 0; i < values.length; i++ ) {
            VelnonexAuditTableDef value = values[i];
            if ( i > 0 ) {
                sb.append( ", " );
            }

            sb.append( value.columnName );
            sb.append( " " );
            sb.append( value.columnType );
        }

        return sb.toString();
    }

    public static String createStatement() {
        return "CREATE CACHED TABLE " + tableName + " (" + getColumnDeclarations() + ")";
    }

    /**
     * The six columns are listed by hand rather than taken from values(), so adding a constant
     * also means changing this list and its placeholder count.
     */
    public static String insertStatement() {
        return "INSERT INTO " + tableName
                + " (" + IS_OPERATION + ", " + IS_OBJECT_NAME + ", " + IS_TIME
                + ", " + IS_SUCCESS + ", " + IS_MESSAGE
                + ", " + IS_USER + ") VALUES (?,?,?,?,?,?)";
    }

    static String selectDistinctAuditOperTypeStatement() {
        return "SELECT DISTINCT " + IS_OPERATION + " FROM " + tableName;
    }

    public static void setTableName(String newName) {
        tableName = newName;
    }

    public String columnName() {
        return columnName;
    }

    private static final long MILLISECONDS_PER_DAY = 24 * 60 * 60 * 1000;

    /**
     * Counts rows older than now minus the limit; for 2 days the cutoff is 2 × 86,400,000 =
     * 172,800,000 ms before the current time, embedded as a literal.
     */
    static String getRowCountForMaximumDayLimitStatement( long numberOfDays ) {
        long maximumDayLimit_ms = numberOfDays * MILLISECONDS_PER_DAY;
        return "SELECT COUNT(*) FROM " + tableName + " WHERE " + IS_TIME + " < " +
                ( System.currentTimeMillis() - maximumDayLimit_ms );
    }
}
