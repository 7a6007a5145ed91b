/*
 * Describes the system statistics log table, whose twelve columns are all BIGINT except the node
 * name, and builds its CREATE and INSERT text. Unlike the other table definitions in this package,
 * it creates a plain table without CACHED. The static table name is read at call time, so
 * setTableName must come before statement building. toString yields the column name, which
 * insertStatement concatenates directly.
 */
package com.velnonex.ibis.server.log;

public enum VelnonexSystemStatisticLogTableDef {
    IS_LOG_TIME("is_logTime", Constants.BIGINT),
    IS_CPU_USAGE("is_cpuUsage", Constants.BIGINT),
    IS_MEMORY_USAGE("is_memoryUsage", Constants.BIGINT),
    IS_SWAP_USAGE("is_swapUsage", Constants.BIGINT),
    IS_HARDDISK_USAGE("is_harddiscUsage", Constants.BIGINT),
    IS_ISMEMORY_USAGE("is_ISMemoryUsage", Constants.BIGINT),
    IS_ISPROCESSING_WORKFLOWS("is_ISProcessingWorkflows", Constants.BIGINT),
    IS_CONCURRENT_USER("is_ConcurrentUser", Constants.BIGINT),
    IS_NODE("is_node", Constants.VARCHAR),
    IS_NON_HEAP_ISMEMORY_USAGE("is_NonHeapISMemoryUsage", Constants.BIGINT),
    IS_FREEHARDDISKSIZE("is_freeHardDiskSize", Constants.BIGINT),
    /**
     * The SQL always uses the string argument, not the constant's name, so IS_INUBITSIZE writes
     * is_velnonexSize.
     */
    IS_INUBITSIZE("is_velnonexSize", Constants.BIGINT);

    private static String tableName = "velnonexSystemStatisticLog";

    private final String columnName, columnType;

    private VelnonexSystemStatisticLogTableDef(final String columnName, final String columnType) {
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

    /**
     * An instance method, so it needs some constant to be called on, but the result is the same
     * for any of them: all twelve column names in declaration order.
     */
    public String[] columns() {
        final VelnonexSystemStatisticLogTableDef[] values = VelnonexSystemStatisticLogTableDef.values();
        final String[] stringValues = new String[values.length];
        for (int i = 0; i < values.length; ++i) {
            stringValues[i] = values[i].toString();
        }
        return stringValues;
    }

    /**
     * Yields "is_logTime BIGINT, is_cpuUsage BIGINT, ..., is_node VARCHAR, ..." in declaration
     * order, which becomes the table's column order.
     */
    private static String getColumnDeclarations() {
        final VelnonexSystemStatisticLogTableDef[] values = VelnonexSystemStatisticLogTableDef.values();

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < values.length; ++i) {
            final VelnonexSystemStatisticLogTableDef value = values[i];

            if (i > 0) sb.append(", ");

            sb.append(value.columnName);
            sb.append(" ");
            sb.append(value.columnType);
        }
        return sb.toString();
    }

    public static String createStatement() {
        return "CREATE TABLE " + tableName + " (" + getColumnDeclarations() + ")";
    }

    /**
     * Twelve placeholders matching the twelve columns in declaration order, with log time bound
     * first and is_velnonexSize last.
     */
    public static String insertStatement() {
        return "INSERT INTO " + tableName + " (" + IS_LOG_TIME + ", " +
                IS_CPU_USAGE + ", " +
                IS_MEMORY_USAGE + ", " +
                IS_SWAP_USAGE + ", " +
                IS_HARDDISK_USAGE + ", " +
                IS_ISMEMORY_USAGE + ", " +
                IS_ISPROCESSING_WORKFLOWS + ", " +
                IS_CONCURRENT_USER + ", " +
                IS_NODE + ", " +
                IS_NON_HEAP_ISMEMORY_USAGE + ", " +
                IS_FREEHARDDISKSIZE + ", " +
                IS_INUBITSIZE +
                ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    /**
     * Public, so code outside the package can change the name every later statement uses.
     */
    public static void setTableName(String tableName) {
        VelnonexSystemStatisticLogTableDef.tableName = tableName;
    }

    private static class Constants {
        final static private String VARCHAR = "VARCHAR";
        final static private String BIGINT = "BIGINT";
    }

    /**
     * Prefixes the current table name, e.g. "velnonexSystemStatisticLog.is_node".
     */
    public String qualified() {
        return tableName + "." + this.columnName;
    }

    public String columnName() {
        return this.columnName;
    }
}
