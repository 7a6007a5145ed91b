/*
 * Wraps another MetaDataAccessor and keeps table name lists, column name lists and column SQL
 * types in three maps that are created lazily. The wrapped accessor is asked only on a cache miss.
 * When DBConnector reports case sensitivity enabled, names are first converted to the database's
 * stored case through the wrapped accessor, and the converted name becomes the cache key. Column
 * entries are qualified with the fixed current schema, so one instance serves one schema. Calls
 * without a cache, such as the metadata-as-result-set and default-schema lookups, go straight to
 * the wrapped accessor. The refresh and clear methods empty maps so that the next lookup reloads.
 */
package com.velnonex.ibis.utils.query;

import com.velnonex.ibis.plugins.db.DBConnector;
import com.velnonex.ibis.utils.IBISTracer;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CachingMetaDataAccessor implements MetaDataAccessor {

	static final IBISTracer Tracer = IBISTracer
			.getTracer(CachingMetaDataAccessor.class);
	private final MetaDataAccessor metaDataAccessor;
	private final QualifiedColumnNameBuilder qualifiedColumnNameBuilder;
	/**
	 * "%" is the SQL LIKE wildcard that matches every table. It is also the cache key under which
	 * the full table list is stored.
	 */
	private static final String ALL_TABLES = "%";
	/**
	 * Keyed by the requested pattern. Each value is an insertion-ordered copy of what the wrapped
	 * accessor returned.
	 */
	private Map<String, Set<String>> tableNamePattern2TableNames;
	/**
	 * The outer key is the stored-case table name. The inner key pairs the current schema with
	 * that name.
	 */
	private Map<String, Map<QualifiedTableName, Set<String>>> tableNamePattern2ColumnNames;
	/**
	 * The outer key is the stored-case table name. The inner map links each qualified column to
	 * its java.sql.Types code, in the column order the wrapped accessor reported.
	 */
	private Map<String, Map<QualifiedColumnName, Integer>> tableNamePattern2SqlTypes;
	private final String currentSchema;

	public CachingMetaDataAccessor(MetaDataAccessor metaDataAccessor,
			QualifiedColumnNameBuilder qualifiedColumnNameBuilder,
			String currentSchema) {
		super();
		this.metaDataAccessor = metaDataAccessor;
		this.qualifiedColumnNameBuilder = qualifiedColumnNameBuilder;
		this.currentSchema = currentSchema;
	}

	/**
	 * The maps are created on first use, which is why the refresh and clear methods check them for
	 * null.
	 */
	private Map<String, Set<String>> getOrCreateTableNamePattern2TableNames() {
		if (tableNamePattern2TableNames == null) {
			tableNamePattern2TableNames = new HashMap<String, Set<String>>();
		}
		return tableNamePattern2TableNames;
	}

	private Map<String, Map<QualifiedTableName, Set<String>>> getOrCreateTableNamePattern2ColumnNames() {
		if (tableNamePattern2ColumnNames == null) {
			tableNamePattern2ColumnNames = new HashMap<String, Map<QualifiedTableName, Set<String>>>();
		}
		return tableNamePattern2ColumnNames;
	}

	private Map<String, Map<QualifiedColumnName, Integer>> getOrCreateTableNamePattern2SqlTypes() {
		if (tableNamePattern2SqlTypes == null) {
			tableNamePattern2SqlTypes = new HashMap<String, Map<QualifiedColumnName, Integer>>();
		}
		return tableNamePattern2SqlTypes;
	}

	/**
	 * On a miss the caller receives the wrapped accessor's own collection while the cache keeps a
	 * copy. Later calls return the cached copy.
	 */
	@Override
	public Collection<String> getTables(Connection connection)
			throws SQLException {
		Map<String, Set<String>> cache = getOrCreateTableNamePattern2TableNames();
		Collection<String> tableNames = cache.get(ALL_TABLES);
		if (tableNames == null) {
			tableNames = metaDataAccessor.getTables(connection);
			cache.put(ALL_TABLES, new LinkedHashSet<String>(tableNames));
		}
		return tableNames;
	}

	/**
	 * Reads and writes the all-tables key and passes "%" to the wrapped accessor, whatever
	 * tableNamePattern holds. It therefore shares one entry with the one-argument overload, and
	 * whichever runs first decides the cached list. selectedSchema only matters on that first
	 * load.
	 */
	@Override
	public Collection<String> getTables(Connection connection,
			String tableNamePattern, String selectedSchema) throws SQLException {
		Map<String, Set<String>> cache = getOrCreateTableNamePattern2TableNames();
		Collection<String> tableNames = cache.get(ALL_TABLES);
		if (tableNames == null) {
			tableNames = metaDataAccessor.getTables(connection, ALL_TABLES,
					selectedSchema);
			cache.put(ALL_TABLES, new LinkedHashSet<String>(tableNames));
		}
		return tableNames;
	}

	/**
	 * The cache key is the pattern as given, while the wrapped accessor receives its stored-case
	 * form. So "orders" and "ORDERS" fill separate entries even if both resolve to the same
	 * tables.
	 */
	@Override
	public Collection<String> getTables(Connection connection,
			String tableNamePattern) throws SQLException {
		Map<String, Set<String>> cache = getOrCreateTableNamePattern2TableNames();
		Collection<String> tableNames = cache.get(tableNamePattern);
		if (tableNames == null) {
			tableNames = metaDataAccessor.getTables(
					connection,
					DBConnector.isDBCaseSensitivityEnabled() ? getIdentifierInStoredCase(
							connection, tableNamePattern, true)
							: tableNamePattern);
			cache.put(tableNamePattern, new LinkedHashSet<String>(tableNames));

		}
		return tableNames;
	}

	@Override
	public Collection<String> getColumns(Connection connection, String tableName)
			throws SQLException {
		return getColumnsOfTablesOrSynonyms(connection, tableName, false);
	}

	@Override
	public Collection<String> getColumnsOfTablesOrSynonyms(
			Connection connection, String tableName, boolean isSynonym)
			throws SQLException {
		Map<String, Map<QualifiedTableName, Set<String>>> cache = getOrCreateTableNamePattern2ColumnNames();

		String tableNameISC;
		if (DBConnector.isDBCaseSensitivityEnabled()) {
			tableNameISC = getIdentifierInStoredCase(connection, tableName,
					true);
		} else
			tableNameISC = tableName;

		// The inner map is stored before loading, so a failed load leaves an empty entry that the
		// next call simply refills.
		Map<QualifiedTableName, Set<String>> table2Columns = cache
				.get(tableNameISC);
		if (table2Columns == null) {
			table2Columns = new HashMap<QualifiedTableName, Set<String>>();
			cache.put(tableNameISC, table2Columns);
		}

		QualifiedTableName qualifiedTableName = new QualifiedTableName(
				currentSchema, tableNameISC);
		Collection<String> columnNames = table2Columns.get(qualifiedTableName);

		// An empty cached set counts as a miss. A table whose columns came back empty is therefore
		// asked for again on every call rather than cached as having none.
		if (columnNames == null || columnNames.size()==0) {
			columnNames = metaDataAccessor.getColumnsOfTablesOrSynonyms(
					connection, tableNameISC, isSynonym);
			table2Columns.put(qualifiedTableName, new LinkedHashSet<String>(
					columnNames));
		}
		return columnNames;
	}

	/**
	 * Shared by both type lookups. On a miss it fetches the metadata of all the table's columns in
	 * one call and records each column's SQL type under a name built by
	 * qualifiedColumnNameBuilder. Nothing is stored until the loop completes, so a load that
	 * throws is retried on the next call.
	 */
	Map<QualifiedColumnName, Integer> getOrLoadColumnsMetaData(
			Connection connection,
			Map<String, Map<QualifiedColumnName, Integer>> cache,
			String tableName) throws SQLException {
		String tableNameISC;
		if (DBConnector.isDBCaseSensitivityEnabled()) {
			tableNameISC = getIdentifierInStoredCase(connection, tableName,
					true);
		} else
			tableNameISC = tableName;

		Map<QualifiedColumnName, Integer> table2ColumnMetaData = cache
				.get(tableNameISC);
		if (table2ColumnMetaData == null) {
			table2ColumnMetaData = new LinkedHashMap<QualifiedColumnName, Integer>();
			Collection<ColumnMetaData> columnsMetaData = metaDataAccessor
					.getColumnsMetaData(connection, tableNameISC);
			for (ColumnMetaData columnMetaData : columnsMetaData) {
				QualifiedColumnName qualifiedColumnName = qualifiedColumnNameBuilder
						.build(currentSchema, tableNameISC,
								columnMetaData.getColumnName());
				table2ColumnMetaData.put(qualifiedColumnName,
						columnMetaData.getSqlType());
			}
			cache.put(tableNameISC, table2ColumnMetaData);
		}
		return table2ColumnMetaData;
	}

	/**
	 * The name is converted to stored case here regardless of the sensitivity setting, and
	 * converted again inside the loader when the setting is on. The result follows the loader's
	 * insertion order and is a new list, so changing it leaves the cache untouched.
	 */
	@Override
	public Collection<Integer> getSqlTypes(Connection connection,
			String tableName) throws SQLException {
		Map<String, Map<QualifiedColumnName, Integer>> cache = getOrCreateTableNamePattern2SqlTypes();
		Map<QualifiedColumnName, Integer> table2ColumnMetaData = getOrLoadColumnsMetaData(
				connection, cache,
				getIdentifierInStoredCase(connection, tableName, true));
		List<Integer> result = new ArrayList<Integer>(table2ColumnMetaData
				.values());
		return result;
	}

	@Override
	public int getSqlType(Connection connection, String tableName,
			String columnName) throws SQLException {
		Map<String, Map<QualifiedColumnName, Integer>> cache = getOrCreateTableNamePattern2SqlTypes();

		String tableNameISC;
		String columnNameISC;
		if (DBConnector.isDBCaseSensitivityEnabled()) {
			tableNameISC = getIdentifierInStoredCase(connection, tableName,
					true);
			columnNameISC = getIdentifierInStoredCase(connection, columnName,
					false);

		} else {
			tableNameISC = tableName;
			columnNameISC = columnName;
		}

		// Also fills the column-name cache. If the stored-case column name is not among the
		// table's known columns, the name exactly as passed by the caller is used instead.
		if(!getColumns(connection, tableNameISC).contains(columnNameISC)){
			columnNameISC = columnName;
		}

		Map<QualifiedColumnName, Integer> table2ColumnMetaData = getOrLoadColumnsMetaData(
				connection, cache, tableNameISC);
		QualifiedColumnName qualifiedColumnName = qualifiedColumnNameBuilder
				.build(currentSchema, tableNameISC, columnNameISC);
		Integer sqlType = table2ColumnMetaData.get(qualifiedColumnName);
		// On a miss the wrapped accessor is asked with the caller's original names. A type it
		// finds is cached. A null result becomes Integer.MAX_VALUE and is not cached, so the
		// wrapped accessor is asked again next time.
		if (sqlType == null) {
			sqlType = metaDataAccessor.getSqlType(connection, tableName,
					columnName);
			if (sqlType == null)
				sqlType = Integer.MAX_VALUE;
			else
				table2ColumnMetaData.put(qualifiedColumnName, sqlType);
		}
		return sqlType;
	}

	@Override
	public boolean supportsColumnAliasing(Connection connection)
			throws SQLException {
		return metaDataAccessor.supportsColumnAliasing(connection);
	}

	@Override
	public boolean supportsMixedCaseIdentifiers(Connection connection)
			throws SQLException {
		return metaDataAccessor.supportsMixedCaseIdentifiers(connection);
	}

	@Override
	public boolean storesUpperCaseIdentifiers(Connection connection)
			throws SQLException {
		// Reads the flag from the connection's own DatabaseMetaData instead of from the wrapped
		// accessor.
		return connection.getMetaData().storesUpperCaseIdentifiers();
	}

	@Override
	public boolean storesLowerCaseIdentifiers(Connection connection)
			throws SQLException {
		return metaDataAccessor.storesLowerCaseIdentifiers(connection);
	}

	@Override
	public ColumnMetaData getColumnMetaData(Connection connection,
			String tableName, String columnName) throws SQLException {
		return metaDataAccessor.getColumnMetaData(connection, tableName,
				columnName);
	}

	@Override
	public Collection<ColumnMetaData> getColumnsMetaData(Connection connection,
			String tableName) throws SQLException {
		return metaDataAccessor.getColumnsMetaData(connection, tableName);
	}

	@Override
	public List<ColumnMetaData> getColumnsMetaDataAsResultSet(
			Connection connection, String tableNamePattern,
			boolean includeSynonym) throws SQLException {
		return metaDataAccessor.getColumnsMetaDataAsResultSet(connection,
				tableNamePattern, includeSynonym);
	}

	@Override
	public ResultSet getColumnsMetaDataAsResultSet(Connection connection,
			String tableNamePattern) throws SQLException {
		return metaDataAccessor.getColumnsMetaDataAsResultSet(connection,
				tableNamePattern);
	}

	@Override
	public String getDefaultSchemaName(Connection connection) {
		return metaDataAccessor.getDefaultSchemaName(connection);
	}

	@Override
	public String getIdentifierInStoredCase(Connection connection,
			String databaseIdentifier, boolean isTable) throws SQLException {
		return metaDataAccessor.getIdentifierInStoredCase(connection,
				databaseIdentifier, isTable);
	}

	/**
	 * Clears only the wrapped accessor's map. The three maps held here are untouched;
	 * clearDBMetadataCaches empties those.
	 */
	@Override
	public void clearTableColumnMetaDataMap() {
		metaDataAccessor.clearTableColumnMetaDataMap();
	}
	
	/**
	 * Reloads the list of table names.
	 * 
	 * @throws SQLException
	 */
	public void refreshLogTablesInCache(Connection connection)
			throws SQLException {
		// Only the table-name map is emptied. Column-name and SQL-type entries survive the
		// refresh.
		if (tableNamePattern2TableNames != null) {
			// purge all table names from the cache
			tableNamePattern2TableNames.clear();
		}
		getTables(connection);
	}

	/**
	 * Removes ALL cache entries of this accessor.
	 */
	public void clearDBMetadataCaches() {
		if (tableNamePattern2TableNames != null)
			tableNamePattern2TableNames.clear();
		if (tableNamePattern2ColumnNames != null)
			tableNamePattern2ColumnNames.clear();
		if (tableNamePattern2SqlTypes != null)
			tableNamePattern2SqlTypes.clear();
	}

	@Override
	public List<ColumnMetaData> getColumnsMetaDataAsResultSet(
			Connection connection, String tableNamePattern,
			boolean includeSynonym, String selectedSchema) throws SQLException {
		return metaDataAccessor.getColumnsMetaDataAsResultSet(connection,
				tableNamePattern, includeSynonym, selectedSchema);
	}

	@Override
	public String getDefaultSchemaName(Connection connection,
			String selectedSchema) {
		return metaDataAccessor.getDefaultSchemaName(connection,
				selectedSchema);
	}
	
	/**
	 * Reloads through the schema-aware overload, which stores the new list under the same
	 * all-tables key.
	 */
	public void refreshLogTablesInCache(Connection connection,
			String selectedSchema) throws SQLException {
		if (tableNamePattern2TableNames != null) {
			// purge all table names from the cache
			tableNamePattern2TableNames.clear();
		}
		getTables(connection, ALL_TABLES, selectedSchema);
	}

}
