package com.velnonex.ibis.utils.query;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;

/**
 * Provides meta data access to columns, table names and their types.
 * Implementations can provide the meta data access in different ways, e.g. for different JDBC drivers.
 *
 */
public interface MetaDataAccessor
{
    /**
     * Returns the tables of the database.
     */
    Collection<String> getTables(Connection connection) throws SQLException;

    /**
     * Returns the tables matching <code>tableNamePattern</code>.
     */
    Collection<String> getTables(Connection connection, String tableNamePattern) throws SQLException;

    /**
     * Returns the column names for the table with name <code>tableName</code>.
     */
    Collection<String> getColumns(Connection connection, String tableName) throws SQLException;

    /**
     * Returns the column names for all tables or synonyms matching the <code>tableOrSynonymNamePattern</code>.
     * @param isTable if <code>true</code>, then get column names from tables
     * that match the pattern; if <code>false</code>, then get column names from synonyms
     * that match the pattern
     */
    Collection<String> getColumnsOfTablesOrSynonyms(Connection connection, String tableOrSynonymNamePattern, boolean isTable) throws SQLException;

    /**
     * Returns all sql types of the table's columns.
     *
     * @return the sql types, e.g. {@link java.sql.Types#INTEGER} or {@link java.sql.Types#VARCHAR}
     */
    Collection<Integer> getSqlTypes(Connection connection, String tableName) throws SQLException;

    /**
     * Returns the sql type of the table's column.
     *
     * @return the sql type, e.g. {@link java.sql.Types#INTEGER} or {@link java.sql.Types#VARCHAR}
     */
    int getSqlType(Connection connection, String tableName, String columnName) throws SQLException;

    /**
     * Returns column metadata 
     * @param isTable if <code>true</code>, then get metadata from table with the given name;
     * otherwise get metadata from a synonym instead.
     */
    List<ColumnMetaData> getColumnsMetaDataAsResultSet(Connection connection, String tableName, boolean isTable) throws SQLException;

    /**
     * Returns the meta data of the given table's columns. What the returned
     * columns mean depends on the JDBC driver.
     */
    ResultSet getColumnsMetaDataAsResultSet(Connection connection, String tableName) throws SQLException;

    /**
     * Returns the name of the default schema, i.e. the schema that is used for the
     * database user's queries.
     */
    String getDefaultSchemaName(Connection connection);

    /**
     * Tells if the connected database supports column aliasing.
     */
    boolean supportsColumnAliasing(Connection connection) throws SQLException;

    /**
     * Returns the columns metadata of the specified table.
     * @param tableName name of the table
     * @return metadata of the columns of the specified table.
     */
    Collection<ColumnMetaData> getColumnsMetaData(Connection connection, String tableName) throws SQLException;

    /**
     * Returns the meta data of the given column in the specified table.
     *
     * @param tableName name of the table
     * @param columnName name of the column
     */
    ColumnMetaData getColumnMetaData(Connection connection, String tableName, String columnName) throws SQLException;

    /** Returns if unquoted identifiers are stored in lowercase. */
    boolean storesLowerCaseIdentifiers(Connection connection) throws SQLException;

    /** Returns if unquoted identifiers are stored in mixed case. */
    boolean supportsMixedCaseIdentifiers(Connection connection) throws SQLException;

    /** Returns if unquoted identifiers are stored in uppercase. */
    boolean storesUpperCaseIdentifiers(Connection connection) throws SQLException;

    /**
     * Returns the stored representation (case) for the given database identifier.
     *
     * @param identifier the identifier, may be qualified, e.g. 'myschema.MYTABLE'
     * @param isTable <code>true</code> if Table name.
     *                <code>false</code> if different Identifier.
     *
     * @return the stored representation of the identifier.
     * @throws SQLException
     */
    String getIdentifierInStoredCase(Connection connection, String identifier, boolean isTable) throws SQLException;

    /**
     * Clears the table column meta data map.
     */
    void clearTableColumnMetaDataMap();

    /**
     * Returns the tables of the given catalog and schema.
     *
     * @param catalog the name of the catalog.
     * @param schema the name of the schema.
     */
    Collection<String> getTables(Connection connection, String catalog, String schema) throws SQLException;

    /**
     * Returns column metadata
     *
     * @param checkTable <code>true</code> if column metadata of table.
     *                <code>false</code> if column metadata of synonyms.
     * @param schema the name of the schema.
     */
    List<ColumnMetaData> getColumnsMetaDataAsResultSet(Connection connection, String tableName, boolean checkTable, String schema)
            throws SQLException;

    /**
     * Returns the name of the default schema, i.e. the schema that is used for the
     * database user's queries, for the given catalog.
     */
    String getDefaultSchemaName(Connection connection, String catalog);
}
