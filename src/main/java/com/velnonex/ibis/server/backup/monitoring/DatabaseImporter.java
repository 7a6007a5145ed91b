package com.velnonex.ibis.server.backup.monitoring;

import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.StringUtil;
import com.velnonex.ibis.utils.query.ColumnMetaData;
import com.velnonex.ibis.utils.query.MetaDataAccessorImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DatabaseImporter implements Importer {
    private final IBISTracer Tracer;
    private final Connection connection;
    private final TableDefinition sourceTableDefinition;
    private final TableDefinition targetTableDefinition;
    private long rows;
    private final PreparedStatement statement;

    public DatabaseImporter(Connection connection, TableDefinition sourceTableDefinition, IBISTracer Tracer) throws VelnonexException {
        this.connection = connection;
        // The table name is replaced by the name the target database actually uses, matched
        // ignoring case.
        this.sourceTableDefinition = new TableDefinition(correctTableNameCase(sourceTableDefinition.getTableName()), sourceTableDefinition.getTableColumns());
        this.Tracer = Tracer;

        final String sourceTableName = this.sourceTableDefinition.getTableName();
        try {
            // Target columns are kept in metadata order; setColumnValueInPreparedStatement pairs
            // them with source columns by name.
            final List<ColumnMetaData> columnsMetaData = new MetaDataAccessorImpl().getColumnsMetaDataAsResultSet(connection, sourceTableName, false);
            final List<TableColumn> targetTableColumns = new ArrayList<>();
            for (final ColumnMetaData columnMetaData : columnsMetaData) {
                final int columnType = columnMetaData.getSqlType();
                final String columnName = columnMetaData.getColumnName();
                targetTableColumns.add(new TableColumn(columnName, columnType));
            }
            this.targetTableDefinition = new TableDefinition(sourceTableName, targetTableColumns);

            // A source column with no same-named target column throws IllegalArgumentException
            // here, rethrown below as VelnonexException.
            this.statement = connection.prepareStatement(createSqlStatementString(this.sourceTableDefinition));
        }
        catch (final SQLException e) {
            throw new VelnonexException("", e);
        }
        catch (final IllegalArgumentException e) {
            throw new VelnonexException(e.getMessage(), e);
        }
    }

    /**
     * @param sourceColumnName column name as given by the (source-) system
     * @return the name of the matching column of the target table
     */
    private String targetColumnName(final String sourceColumnName) {
        for (final TableColumn targetColumn : this.targetTableDefinition.getTableColumns()) {
            if (targetColumn.getColumnName().equalsIgnoreCase(sourceColumnName)) {
                return targetColumn.getColumnName();
            }
        }
        throw new IllegalArgumentException("Could not find column " + sourceColumnName + " in table " + this.targetTableDefinition.getTableName() + " of target database.");
    }

    /**
     * @param sourceColumnName column name as given by the (source-) system
     * @return the matching column of the target table
     */
    private TableColumn targetColumn(final String sourceColumnName) {
        for (final TableColumn targetColumn : this.targetTableDefinition.getTableColumns()) {
            if (targetColumn.getColumnName().equalsIgnoreCase(sourceColumnName)) {
                return targetColumn;
            }
        }
        throw new IllegalArgumentException("Could not find column " + sourceColumnName + " in table " + this.targetTableDefinition.getTableName() + " of target database.");
    }

    /**
     * @param tableName
     * @return Returns actual name of the table in the target DB
     * @throws VelnonexException
     */
    protected String correctTableNameCase(final String tableName) throws VelnonexException {
        // Searches all catalogs and schemas; the first case-insensitive match wins.
        try (ResultSet tablesFromMetaData = connection.getMetaData().getTables(null, null, "%", null)) {
            while (tablesFromMetaData.next()) {
                final String tableNameFromMetaData = tablesFromMetaData.getString("TABLE_NAME");
                if (tableName.equalsIgnoreCase(tableNameFromMetaData)) {
                    return tableNameFromMetaData;
                }
            }
        }
        catch (final SQLException ex) {
            throw new VelnonexException("Failed to get metadata from target database", ex);
        }

        throw new VelnonexException("Could not find table with name " + tableName + " in target database.");
    }

    @Override
    public void importRow(final List<Object> columnValues) throws VelnonexException {

        // Guarantees every index used in the loop below exists in columnValues.
        if (this.sourceTableDefinition.getTableColumns().size() != columnValues.size()) {
            throw new VelnonexException("source table definition of table " + this.sourceTableDefinition.getTableName() + " defines " + this.sourceTableDefinition.getTableColumns().size() + " columns but column data contains " + columnValues.size() + " values");
        }

        int colNum = 0;
        while (colNum < this.sourceTableDefinition.getTableColumns().size()) {
            final Object value = columnValues.get(colNum);
            try {
                // colNum advances only after the parameter is set; a failure leaves the loop
                // through the exception.
                setColumnValueInPreparedStatement(this.statement, colNum, value == null ? null : value.toString());
                colNum++;
            }
            catch (final SQLException e) {
                throw new VelnonexException("Failed to set param #" + colNum + " in prepared statement " + this.statement.toString());
            }
        }

        try {
            makeBatchedCommit(this.statement, this.Tracer);
        }
        catch (final SQLException e) {
            throw new VelnonexException("failed to commit", e);
        }

        // Counted after makeBatchedCommit, so that call sees the number of rows imported before
        // this one.
        this.rows++;
    }

    @Override
    public void finish() throws VelnonexException {
        try {
            // Flushes rows added since the last chunk commit; commit then fails if the connection
            // is in auto-commit mode.
            this.statement.executeBatch();  // executes all pending commands before the final commit
            statement.close();
            this.connection.commit();
        }
        catch (final SQLException e) {
            throw new VelnonexException("execute finish failed", e);
        }
    }

    @SuppressWarnings("boxing")
    protected void makeBatchedCommit(final PreparedStatement statement, final IBISTracer Tracer) throws SQLException {
        statement.addBatch();
        // rows is still 0 for the first row, so commits happen after rows 1, 5001, 10001 and so
        // on.
        if ((this.rows % AbstractReader.ROWS_CHUNK_LIMIT_BIG) == 0) {
            statement.executeBatch();
            statement.getConnection().commit();
            Tracer.debug("COMMIT - " + this.rows + " rows imported in table '" + this.targetTableDefinition.getTableName() + "'");
        }
    }

    /**
     * @param tableDef The (source-) system's table for which a string to insert rows must be created
     * @return prepared SQL statement string
     */
    protected String createSqlStatementString(final TableDefinition tableDef) {
        String sql = "INSERT INTO " + tableDef.getTableName() + " (";
        for (final TableColumn colDef : tableDef.getTableColumns()) {
            sql += targetColumnName(colDef.getColumnName()) + ",";
        }
        sql = sql.substring(0, sql.length() - 1);  // remove trailing ,
        sql += ") VALUES (";

        sql += StringUtils.repeat("?,", tableDef.getTableColumns().size() - 1) + "?)";  // there must be exactly as many "?" placeholders as (source table) columns exist

        return sql;
    }

    /**
     * Depending on the type of a (target-) database table's columns a column value from the (source-) system is inserted using a matching type.
     * Values read from the (source-) system MUST be inserted in the same order as the table columns are defined.
     *
     * @param st A prepared statement for which a parameter must be set
     * @param colNum The number of the column to be set
     * @param colValue The column's value to be inserted
     */
    protected void setColumnValueInPreparedStatement(final PreparedStatement st, final int colNum, final String colValue) throws SQLException {
        final TableColumn sourceColumn = this.sourceTableDefinition.getTableColumns().get(colNum);
        // The target column is taken by matching name, as the INSERT names its columns; a name
        // differing in case is logged as a warning.
        final TableColumn targetColumn = targetColumn(sourceColumn.getColumnName());
        final int sqlColNum = colNum + 1;

        // a column name differing between source and target is worth a warning
        if (!sourceColumn.getColumnName().equalsIgnoreCase(targetColumn.getColumnName()))
            Tracer.warn("Column #" + sqlColNum + " in database table '" + this.sourceTableDefinition.getTableName() + "' has been renamed from '" + sourceColumn.getColumnName() + "' to '" + targetColumn.getColumnName() + "'");

        final int targetColumnType = targetColumn.getColumnType();

        if (StringUtil.isNotSet(colValue))
            st.setNull(sqlColNum, targetColumnType);
        else if (colValue.equalsIgnoreCase(true + "") || colValue.equalsIgnoreCase(false + ""))
            st.setBoolean(sqlColNum, Boolean.parseBoolean(colValue));
        else
            st.setObject(sqlColNum, colValue, targetColumnType);
    }
}
