package com.velnonex.ibis.utils.query;

import com.google.common.collect.Multimap;
import com.google.common.collect.TreeMultimap;
import com.velnonex.ibis.plugins.db.DBConnector;
import com.velnonex.ibis.plugins.processdatalogger.DBUtils;
import com.velnonex.ibis.utils.IBISTracer;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Validates for all types of database systems if a given column is valid for a given table name.
 * Note that the implementing class may behave as strict as the DB itself,
 * or even more strict than it (if wanted). [TODO improve that someday]
 *
 */
public class ColumnNameValidatorImpl implements ColumnNameValidator
{

    static final IBISTracer Tracer = IBISTracer.getTracer(ColumnNameValidatorImpl.class);
    private final Connection connection;
    private final MetaDataAccessor metaDataAccessor;
    /**
     * TreeMultimap keeps tables and columns sorted for the error message and folds duplicate
     * pairs. It does not accept null column names.
     */
    private final Multimap<String, String> tableNameColumnNames = TreeMultimap.create();

    public ColumnNameValidatorImpl(Connection connection, MetaDataAccessor metaDataAccessor)
    {
        this.connection = connection;
        this.metaDataAccessor = metaDataAccessor;
    }

    /**
     * Validates if the unqualified column name <code>columnName</code> is valid for the table name <code>tableName</code>.
     * @param tableName can be fully qualified but must not be null
     * @param columnName can be qualified, must not be null
     * @throws ValidationException if the column name is not valid for the give table name.
     */
    @Override
    public void validateColumn(TableName tableName, ColumnName columnName) throws ValidationException
    {
        // With no accessor, every column is accepted without querying the database.
        boolean isMetaDataUsageDisabled = metaDataAccessor == null;
        if (isMetaDataUsageDisabled)
            return;
        try
        {
            // Checks a qualifying table, schema or catalog against tableName first, so a mismatch
            // fails before any column metadata is loaded.
            if (columnName.isQualified())
                validateTableOfColumnMatchesTable(tableName, columnName);

            // Cache key in stored case. It must match the key loadColumnNamesIfAbsent stores
            // under.
            String qualifiedTableNameInStoredCase = convertToStoredCase(tableName.getQualifiedName(), true);
            loadColumnNamesIfAbsent(qualifiedTableNameInStoredCase);
            String columnNameForComparison = convertColumnNameForComparison(columnName.getName());
            String unquotedColumnName = DBUtils.extractNameWithoutToken(columnNameForComparison, columnName.getEnclosureToken());

			// In case-sensitive mode, the name exactly as written is also accepted as a second
			// chance. An empty unquoted form falls back to the converted name.
			if (DBConnector.isDBCaseSensitivityEnabled())
            {
	            // valid if one of them is found
            	if (!(tableNameColumnNames.containsEntry(qualifiedTableNameInStoredCase,
            			( unquotedColumnName.isEmpty() ? columnNameForComparison : unquotedColumnName)) ||
            		tableNameColumnNames.containsEntry(qualifiedTableNameInStoredCase, columnName.getName())))
	            {
	                Tracer.debugf("validateColumn: column name not found; columnName=%s, qualifiedTableNameInStoredCase=%s, columnNameForComparison=%s, tableNameColumnNames=%s",
	                        columnName, qualifiedTableNameInStoredCase, columnNameForComparison, tableNameColumnNames);
	                // The message lists the columns of every table cached so far, not just this
	                // one.
	                throw new NameNotFoundException("DBConnectorFieldNotFoundInAvailableNames",
	                        columnName.getQualifiedName(), getColumnNamesAsSortedMap(tableNameColumnNames).toString());
	            }
            }
            else
            	if (!tableNameColumnNames.containsEntry(qualifiedTableNameInStoredCase,
            			( unquotedColumnName.isEmpty() ? columnNameForComparison : unquotedColumnName)))
            	{
            		Tracer.debugf("validateColumn: column name not found; columnName=%s, qualifiedTableNameInStoredCase=%s, columnNameForComparison=%s, tableNameColumnNames=%s",
                        columnName, qualifiedTableNameInStoredCase, columnNameForComparison, tableNameColumnNames);
            		throw new NameNotFoundException("DBConnectorFieldNotFoundInAvailableNames",
            				columnName.getQualifiedName(), getColumnNamesAsSortedMap(tableNameColumnNames).toString());
            	}
        }
        catch (SQLException e)
        {
            // Metadata failures are reported as validation failures of this column.
            throw new ValidationException("DBFailedToValidateIdentifier", e, columnName.getQualifiedName());
        }
    }

    /**
     * Fills the cache once per table for this validator's lifetime. A table with no columns adds
     * no key, so it is queried again on every call.
     */
    void loadColumnNamesIfAbsent(String qualifiedTableNameInStoredCase) throws SQLException
    {
        if (!tableNameColumnNames.containsKey(qualifiedTableNameInStoredCase))
        {
            Collection<String> columnNamesForComparison = getColumnNamesForComparison(qualifiedTableNameInStoredCase);
            for (String columnNameForComparison : columnNamesForComparison)
                tableNameColumnNames.put(qualifiedTableNameInStoredCase, columnNameForComparison);
        }
    }

    /**
     * Table names are compared unqualified and in stored case. The check is skipped when the
     * expected table has no name.
     */
    void validateTableOfColumnMatchesTable(TableName tableName, ColumnName columnName)
            throws SQLException, ValidationException
    {
        TableName tableNameOfColumn = columnName.getTableName();
        String table = convertToStoredCase(tableName.getName(), true);
        String tableOfColumn = convertToStoredCase(tableNameOfColumn.getName(), true);
        if (table != null && !table.equals(tableOfColumn))
        {
            Tracer.debugf("validateTableOfColumnMatchesTable: table names do not match; given tableName=%s, tableOfColumn=%s",
                    tableName, tableOfColumn);
            throw new NameNotFoundException("DBConnectorFieldNotFoundInAvailableNames",
                    columnName.getQualifiedName(),
                    getExpectedNameAsSortedMap(tableName.getQualifiedName(), columnName.getName()).toString());
        }

        String schema = convertToStoredCase(tableName.getSchema(), false);
        String schemaOfColumn = convertToStoredCase(tableNameOfColumn.getSchema(), false);
        // A column qualified only by table is accepted once the table names agree.
        if (schemaOfColumn == null)
            return; // No schema in column name.

        // An unqualified expected table is assumed to live in the user's default schema.
        if (schema == null) schema = metaDataAccessor.getDefaultSchemaName(connection);
        if (!schemaOfColumn.equals(schema))
        {
            Tracer.debugf("validateTableOfColumnMatchesTable: schemas do not match; deduced schema=%s, schemaOfColumn=%s",
                    schema, schemaOfColumn);
            throw new NameNotFoundException("DBConnectorFieldNotFoundInAvailableNames",
                    columnName.getQualifiedName(),
                    getExpectedNameAsSortedMap(tableName.getQualifiedName(), columnName.getName()).toString());
        }

        // A dot in the schema means it carries a catalog prefix, which must equal the connection's
        // catalog.
        int dotPosition = schemaOfColumn.lastIndexOf('.');
        if (dotPosition != -1)
        {
            String catalogOfColumn = convertToStoredCase(schemaOfColumn.substring(0, dotPosition), false);
            String catalog = this.connection.getCatalog(); // TODO save the catalog name in the field of the object?
            if (catalog.equals(catalogOfColumn)) return;
            Tracer.debugf("validateTableOfColumnMatchesTable: catalogs do not match;" +
                    " connection catalog=%s, catalogOfColumn=%s", catalog, catalogOfColumn);
            throw new NameNotFoundException("DBConnectorFieldNotFoundInAvailableNames",
                    columnName.getQualifiedName(),
                    getExpectedNameAsSortedMap(tableName.getQualifiedName(), columnName.getName()).toString());
        }
    }

    /**
     * Builds a one-entry table-to-column map, shaped like the cache dump, to show the expected
     * name in errors.
     */
    SortedMap<String, Collection<String>> getExpectedNameAsSortedMap(String qualifiedTableName, String columnName)
    {
        SortedMap<String, Collection<String>> result = new TreeMap<String, Collection<String>>();
        List<String> availableNames = new ArrayList<String>();
        availableNames.add(columnName);
        result.put(qualifiedTableName, availableNames);
        return result;
    }

    SortedMap<String, Collection<String>> getColumnNamesAsSortedMap(Multimap<String, String> tableNameColumnNames)
    {
        return new TreeMap<String, Collection<String>>(tableNameColumnNames.asMap());
    }

    /**
     * Returns the column names of the table. If case sensitivity is enabled and the table
     * has no columns, the column names of matching synonyms are returned instead.
     */
    protected Collection<String> getColumnNamesForComparison(String tableName) throws SQLException
    {
        // The synonym fallback applies only in case-sensitive mode and only when the table itself
        // reports no columns.
        if (DBConnector.isDBCaseSensitivityEnabled())
        {
        	Collection<String> columnNames = getColumnNames(tableName);
        	return columnNames.size() == 0 ? getColumnNamesOfSynonyms(tableName) : columnNames;
        }
        else
        	return getColumnNames(tableName);
    }

    private Collection<String> getColumnNamesOfSynonyms(String tableName) throws SQLException {
		return metaDataAccessor.getColumnsOfTablesOrSynonyms(connection, tableName, true);
	}

	/**
     * @return The columns of table <code>tableName</code> as provided by the meta data accessor.
     */
    private Collection<String> getColumnNames(String tableName) throws SQLException
    {
        return metaDataAccessor.getColumns(
                this.connection,
                tableName
        );
    }

    /**
     * Converts <code>columnName</code> to its stored representation name.
     * Note that the returned value must not necessarily be the stored
     * representation as returned by {@link MetaDataAccessor#getIdentifierInStoredCase(Connection, String, boolean)}.
     * For example, implementations may return the same value regardless if it is a DB with
     * case-sensitive or case-insensitive identifiers.
     */
    protected String convertColumnNameForComparison(String columnName) throws SQLException
    {
        return convertToStoredCase(columnName, false);
    }

    /**
     * Returns null for null, so optional name parts such as a missing schema pass through.
     */
    private String convertToStoredCase(String name, boolean isTable) throws SQLException
    {
        if (name == null)
            return null;
        return metaDataAccessor.getIdentifierInStoredCase(connection, name, isTable);
    }
}
