package com.velnonex.ibis.utils.query;

import com.velnonex.ibis.common.database.DatabaseProductName;
import com.velnonex.ibis.plugins.db.DBConnector;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.jdbc.IBISJDBC;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds per-instance caches that grow across calls until clearTableColumnMetaDataMap empties them;
 * no synchronisation guards these maps or the lazily filled fields.
 */
public class MetaDataAccessorImpl implements MetaDataAccessor {

    static final IBISTracer Tracer = IBISTracer
            .getTracer(MetaDataAccessorImpl.class);
	/**
	 * '%' is the JDBC pattern wildcard that matches any name; it stands for every table when no
	 * pattern is given, and it is the column pattern in each getColumns call that is not an
	 * all-null fallback.
	 */
	protected static final String ALL_TABLES = "%";

	/**
	 * Starts true and is set false only when a metadata call has failed even with all-null
	 * arguments; nothing sets it back to true.
	 */
	private boolean _isWorking = true;
    /**
     * Each holds one DatabaseMetaData answer and is null until first asked; after that the stored
     * value is returned for every connection passed in and is never re-read.
     */
    private Boolean supportColumnAlias, storesLowerCaseIdentifiers, supportsMixedCaseIdentifiers, 
    				storesUpperCaseIdentifiers, storeLowerQuoted, storeUpperQuoted;

	/**
	 * Filled by getDBProductName on first use; the later assignments also go through
	 * getDBProductName, so the field keeps the first connection's value. The DB2 filter in
	 * convertResultsetToColumnsMetadataList reads the field directly, so it must be set before
	 * that method runs.
	 */
	private String dbProductName;

    /**
     * Maps connection.hashCode() to a map from the table name as given (quotes removed) to its
     * stored-case form; it is read and filled only while the case-sensitivity flag is on.
     */
    private Map<Integer, Map<String, String>> tablesMapPerDBConnection = new HashMap<Integer, Map<String, String>>();
    /**
     * Keyed by getColumnMetaDataMapKey, with the schema appended by the schema overload; only
     * non-empty lists are stored, and the stored list object itself is returned on a hit, so a
     * caller's changes to it show up on later hits.
     */
    private Map<String, List<ColumnMetaData>> columnMetaDataMap = new HashMap<String, List<ColumnMetaData>>();
        /**
         * Resolved by getOracleConnectionClass and shared by all instances; stays null while the
         * Oracle driver class cannot be loaded.
         */
        private static Class<? extends Connection> oracleConnectionClass;
        
        /**
         * Loads the class through the thread's context class loader, so a driver visible only
         * there is found. A failed load is logged and null is returned, and the next call tries
         * again because nothing was stored.
         */
        private static Class<? extends Connection> getOracleConnectionClass(){
                if(oracleConnectionClass == null){
                        try {
                                final Class<?> clazz =
                                        Class.forName("oracle.jdbc.OracleConnection", true, 
                                                Thread.currentThread().getContextClassLoader());
                                // asSubclass throws ClassCastException if the loaded class is not
                                // a Connection, and that exception is not caught here.
                                oracleConnectionClass = clazz.asSubclass(Connection.class);
                        } catch (ClassNotFoundException e) {
                                Tracer.error("Failed to instantiate oracle.jdbc.OracleConnection class", e);
                        }
                }
                return oracleConnectionClass;
        }

	@Override
	public Collection<String> getTables(final Connection connection) {

		// With '%' and no dot, every table in the schema from getDefaultSchemaName is listed; that
		// schema is null for H2 and HSQL, which does not narrow the search.
		return getTables(connection, ALL_TABLES);
	}

	@Override
	public Collection<String> getTables(Connection connection,
                String tableNamePattern) {
		List<String> tableNames = new ArrayList<String>();
		ResultSet resultSet = null;
		try {
            // With the flag on, the pattern is first brought to stored case. For example, 'orders'
            // on a database that stores upper case becomes 'ORDERS' unless a table named exactly
            // 'orders' exists.
            if (DBConnector.isDBCaseSensitivityEnabled()) {
                String tableNameISC = getIdentifierInStoredCase(
                        connection, tableNamePattern, true);
                resultSet = getTableMetaData(connection, tableNameISC);
            } else {
				resultSet = getTableMetaData(connection, tableNamePattern);
			}

			while (resultSet.next()) {
				// Column 2 of a getTables result is TABLE_SCHEM, so on H2 the rows of the
				// INFORMATION_SCHEMA system schema are dropped; the product name is read from the
				// connection on every row rather than taken from the cache.
				if (connection.getMetaData().getDatabaseProductName()
						.equals(DatabaseProductName.H2.toString())) {
					if (!resultSet.getString(2)
							.equals("INFORMATION_SCHEMA"))
						tableNames
								.add(resultSet.getString("TABLE_NAME"));
				} else {
					tableNames
							.add(resultSet.getString("TABLE_NAME"));
				}
			}
			
		} catch (SQLException e) {
            // SQL errors are only logged, and the names collected so far are returned, so a
            // failure looks like a shorter or empty list.
            Tracer.error(e);
		} finally {
			// Closed here because getTableMetaData hands the result set over open.
			IBISJDBC.closeQuietly(resultSet);
		}
		return tableNames;
	}

	@Override
	public Collection<String> getColumns(Connection connection,
			String tableNamePattern) throws SQLException {
		
		// Passes includeSynonym false, so DB2 alias columns are skipped and Oracle synonyms are
		// queried only when the plain query finds no rows.
		return getColumnsOfTablesOrSynonyms(connection, tableNamePattern, false);
	}
	
	@Override
	public Collection<String> getColumnsOfTablesOrSynonyms(Connection connection, String tableNamePattern, boolean includeSynonym) {
		List<String> columns = new ArrayList<String>();
		try {
                    final List<ColumnMetaData> columnsMetaData;
            if (DBConnector.isDBCaseSensitivityEnabled()) {
                String tableNameISC = getIdentifierInStoredCase(connection,
                        tableNamePattern, true);
                // Goes through the cached list overload, so a repeat call with the same
                // connection, converted pattern and flag returns without querying the database.
                columnsMetaData = getColumnsMetaDataAsResultSet(connection,
                    tableNameISC, includeSynonym);
			} else {
				columnsMetaData = getColumnsMetaDataAsResultSet(connection,
                    tableNamePattern, includeSynonym);
			}
			// No table-name filter is applied here, so a pattern such as 'EMP%' yields the columns
			// of every matching table, in driver row order.
			for (final ColumnMetaData columnMetaData : columnsMetaData) {
				columns.add(columnMetaData.getColumnName());
			}
		} catch (final SQLException e) {
            Tracer.error(e);
		}
		return columns;
	}

	@Override
	public Collection<Integer> getSqlTypes(Connection connection,
			String tableNamePattern) throws SQLException {
            // Unlike its siblings, this converts the name even when the flag is off; in that case
            // getIdentifierInStoredCase only applies the database's stored-case rule and caches
            // nothing.
            final String tableNameISC = getIdentifierInStoredCase(connection, tableNamePattern, true);
            final List<Integer> dataTypes = new ArrayList<Integer>();
            try {
                final List<ColumnMetaData> list = getColumnsMetaDataAsResultSet(connection, tableNameISC, false);
                for (final ColumnMetaData columnMetaData : list) {
                    final String tableNameFromDatabase = columnMetaData.getTableName();
                    // Keeps only columns whose table name matches the requested one, dropping rows
                    // of other tables that the pattern also matched.
                    final boolean matching = doesTableNameMatch(connection, tableNameISC, tableNameFromDatabase);
                    if (matching) {
                            dataTypes.add(columnMetaData.getSqlType());
                    }
                }
		} catch (final SQLException e) {
            Tracer.error(e);
		}
		return dataTypes;
	}

	@Override
	public int getSqlType(final Connection connection, final String tableNamePattern,
			final String columnName) throws SQLException {
            final String tableNameISC;
            final String columnNameISC;
            if (DBConnector.isDBCaseSensitivityEnabled()) {
                tableNameISC = getIdentifierInStoredCase(connection, tableNamePattern, true);
                columnNameISC = getIdentifierInStoredCase(connection, columnName, false);
            } else {
                tableNameISC = tableNamePattern;
                columnNameISC = columnName;
            }
            // Integer.MAX_VALUE is returned when no column matches or the lookup failed, so
            // callers must test for it; the first matching column wins.
            int dataType = Integer.MAX_VALUE;
            try {
                final List<ColumnMetaData> columnsMetaData = getColumnsMetaDataAsResultSet(connection, tableNameISC, false);
                for (final ColumnMetaData columnMetaData : columnsMetaData) {
                    final String tableNameRS = columnMetaData.getTableName();
                    final String columnNameRS = columnMetaData.getColumnName();
                    // Both table and column must match; each comparison is either case-insensitive
                    // or exact, depending on the database checks below.
                    final boolean matching = doTableAndColumnNameMatch(connection, tableNameISC, columnNameISC, 
                    		tableNameRS, columnNameRS);
                    if (matching) {
                            dataType = columnMetaData.getSqlType();
                            break;
                    }
                }
			} catch (final SQLException e) {
                Tracer.error(e);
			}
			return dataType;
	}

	private boolean doTableAndColumnNameMatch(final Connection connection, 
			final String tableName, final String columnName, 
			final String tableNameFromDatabase, final String columnNameFromDatabase) throws SQLException {
		// Short-circuits, so the column is compared only after the table has matched.
		return doesTableNameMatch(connection, tableName, tableNameFromDatabase)
				&& doesColumnNameMatch(connection, columnName, columnNameFromDatabase);
	}

	private boolean doesTableNameMatch(final Connection connection, 
			final String tableName, final String tableNameFromDatabase) throws SQLException {
		// The given name is wrapped in TableName, and its getName() is compared with the
		// database's table name instead of the raw argument.
		final TableName tn = new TableName(tableName);
		// For example, given 'emp' and a database name 'EMP', the names are equal on SQL Server or
		// on any database without mixed-case support, and unequal otherwise.
		if (isDatabaseWithCaseInsensitiveTableNames(connection)) {
            return tn.getName().equalsIgnoreCase(
                    tableNameFromDatabase);
		}
        return tn.getName().equals(tableNameFromDatabase);
	}

	private boolean doesColumnNameMatch(final Connection connection, 
			final String columnName, final String columnNameFromDatabase) throws SQLException {
		if (isDatabaseWithCaseInsensitiveColumnNames(connection)) {
			return columnName.equalsIgnoreCase(columnNameFromDatabase);
		}
		return columnName.equals(columnNameFromDatabase);
	}
	
	private boolean isDatabaseWithCaseInsensitiveTableNames(final Connection connection) 
			throws SQLException {
		// The lower-cased product name is searched for 'sqlserver' or 'microsoft', so any name
		// containing either matches. Every other product depends on supportsMixedCaseIdentifiers,
		// cached from the first connection.
		final String dbmsName = getDBProductName(connection).toLowerCase();
		if (dbmsName.contains("sqlserver") || dbmsName.contains("microsoft")) {
			return true;
		}
        return !supportsMixedCaseIdentifiers(connection);
	}
	
	private boolean isDatabaseWithCaseInsensitiveColumnNames(final Connection connection) 
			throws SQLException {
		final String dbmsName = getDBProductName(connection).toLowerCase();
		// Same as the table check, except that MySQL column names are also compared
		// case-insensitively, while MySQL table names follow the mixed-case rule.
		if (dbmsName.contains("sqlserver") || dbmsName.contains("microsoft") || dbmsName.contains("mysql")) {
			return true;
		}
		return !supportsMixedCaseIdentifiers(connection);
	}

	@Override
	public Collection<ColumnMetaData> getColumnsMetaData(
			final Connection connection, final String tableNamePattern) throws SQLException {

		final String tableNameISC;
        if (DBConnector.isDBCaseSensitivityEnabled()) {
            tableNameISC = getIdentifierInStoredCase(connection, tableNamePattern, true);
        } else {
            tableNameISC = tableNamePattern;
        }
        final List<ColumnMetaData> filteredColumnsMetaData = new ArrayList<ColumnMetaData>();
        try {
            // Asks for synonyms too (includeSynonym true) and then keeps only columns of the
            // matching table, so a failed match gives an empty list rather than an exception.
            final List<ColumnMetaData> columnsMetaData = getColumnsMetaDataAsResultSet(connection, tableNameISC, true);
                for (final ColumnMetaData columnMetaData : columnsMetaData) {
                    final String tableNameRS = columnMetaData.getTableName();
                    final boolean matching = doesTableNameMatch(connection, tableNameISC, tableNameRS);
                    if (matching) {
                            filteredColumnsMetaData.add(columnMetaData);
                    }
                }
		} catch (final SQLException e) {
            // Logged only; columns filtered before the failure are still returned.
            Tracer.error(e);
		}
		return filteredColumnsMetaData;
	}

	@Override
	public ColumnMetaData getColumnMetaData(final Connection connection,
			final String tableName, final String columnName) throws SQLException {
            final String tableNameISC;
            final String columnNameISC;
            if (DBConnector.isDBCaseSensitivityEnabled()) {
                tableNameISC = getIdentifierInStoredCase(connection, tableName, true);
                columnNameISC = getIdentifierInStoredCase(connection, columnName, false);
            } else {
                tableNameISC = tableName;
                columnNameISC = columnName;
            }
            // The already converted name is passed to getColumnsMetaData, which converts it again
            // when the flag is on. Converting a name that is already in stored case leaves it in
            // that case.
            final Collection<ColumnMetaData> columnsMetaData = getColumnsMetaData(connection, tableNameISC);
            // Returns the first matching column; when nothing matches, including an empty list
            // after a swallowed lookup error, the exception below is thrown.
            for (final ColumnMetaData columnMetaData : columnsMetaData) {
                final String columnNameCMD = columnMetaData.getColumnName();
                final boolean matching = doesColumnNameMatch(connection, columnNameISC, columnNameCMD);
                if (matching) {
                    return columnMetaData;
                }
            }
			// The SQLException wraps a NoSuchElementException and reports the names as the caller
			// passed them, before case conversion.
			throw new SQLException(new NoSuchElementException(
					String.format("Meta data of column '%s' in table '%s' not found", columnName, tableName)));
	}

	/**
	 * Returns the driver's result set instead of a list and bypasses the column cache; the caller
	 * owns that result set and must close it. A null or empty pattern becomes '%'; otherwise the
	 * pattern is converted when the flag is on.
	 */
	@Override
	public ResultSet getColumnsMetaDataAsResultSet(final Connection connection, 
			final String tableNamePattern) throws SQLException {
		String tablePattern = StringUtils.isEmpty(tableNamePattern) ? ALL_TABLES
				: (DBConnector.isDBCaseSensitivityEnabled() 
						? getIdentifierInStoredCase(connection, tableNamePattern, true)
						: tableNamePattern);

		if (Tracer.isDebugEnabled()) {
            Tracer.log("get the columns metadata of table(s): "
                    + tablePattern);
		}
		// The schema must be derived before the table pattern is trimmed, because trimming removes
		// the 'schema.' prefix. For example, 'HR.EMP' gives schema 'HR' and table 'EMP', while
		// 'EMP' gives the default schema.
		String schemaPattern = prepareSchemaPattern(connection, tablePattern);
		tablePattern = prepareTablePattern(connection, tablePattern);
		ResultSet resultSet = null;
		try {
			if (Tracer.isDebugEnabled()) {
                            Tracer.debug("get columns - catalog:"
                                    + connection.getCatalog()
                                    + " schemaPattern:" + schemaPattern
                                    + " tablePattern:" + tablePattern);
			}
			// The column pattern is '%', so every column of each matched table comes back.
			resultSet = connection.getMetaData().getColumns(
					connection.getCatalog(), schemaPattern, tablePattern,
					ALL_TABLES);
			dbProductName = getDBProductName(connection);
			// On Oracle, an empty answer triggers a second query with synonyms switched on.
			// isBeforeFirst is false when the result set has no rows, and the check does not move
			// the cursor.
			if (dbProductName.equals(DatabaseProductName.ORACLE.toString())
					&& !resultSet.isBeforeFirst()) {
				// Looked up by reflection, with no compile-time reference to the Oracle driver; a
				// missing class or method throws and drops into the all-null fallback below.
				final Class<?> oraCon = Class.forName("oracle.jdbc.driver.OracleConnection");
				final Method setIncludeSynonyms = oraCon 
						.getMethod("setIncludeSynonyms", boolean.class);
				if (setIncludeSynonyms != null) {
					if (Tracer.isDebugEnabled()) {
                        Tracer.debug("get columns - try to get table def including synonyms.");
					}

        						// A pooled or proxied connection is unwrapped to the driver's own
        						// OracleConnection, because the reflected method must be invoked
        						// on an instance of the driver class.
        						Connection underlyingOracleConnection = connection;
        						if(connection.isWrapperFor(getOracleConnectionClass())){
        							underlyingOracleConnection = 
        									connection.unwrap(getOracleConnectionClass());
        						}
					// Synonym inclusion is switched on only around this one getColumns call and
					// switched off right after it, so later metadata calls on the connection see
					// the default again.
					setIncludeSynonyms.invoke(underlyingOracleConnection, true);
					resultSet = connection.getMetaData().getColumns(
							connection.getCatalog(), schemaPattern,
							tablePattern, ALL_TABLES);
					setIncludeSynonyms.invoke(underlyingOracleConnection, false);
				} else {
					Tracer.warn("Method setIncludeSynonyms(bool) not found in Oracle connection object.");
				}
			}
		} catch (final Exception e) {
			if (Tracer.isDebugEnabled()) {
                Tracer.debug("get columns with nulls on all arguments");
			}
			// Any exception, reflection failures included, leads to one retry with every argument
			// null, which asks for all columns of all tables; only if that also fails is the
			// instance marked not working and the SQLException rethrown.
			try {
				resultSet = connection.getMetaData().getColumns(null, null, null,
						null);
			} catch (final SQLException ex) {
                Tracer.error("get columns does not work: ",
                        ex);
				_isWorking = false;
				throw ex;
			}
		}
		return resultSet;
	}

	@Override
	public List<ColumnMetaData> getColumnsMetaDataAsResultSet(final Connection connection, final String tableNamePattern,
			final boolean includeSynonym) throws SQLException {
		if(columnMetaDataMap == null){
			columnMetaDataMap = new HashMap<String, List<ColumnMetaData>>();
		}else{
			// Because only non-empty lists are ever stored, an empty result is fetched again on
			// every call.
			List<ColumnMetaData> columnsMetaData = columnMetaDataMap.get(
							getColumnMetaDataMapKey(connection, tableNamePattern, includeSynonym));
			
			if(columnsMetaData != null && !columnsMetaData.isEmpty()){
				return columnsMetaData;
			}
		}
		// A null or empty pattern becomes '%'; otherwise, with the flag on, it is converted to
		// stored case before the schema and table parts are split.
		String tablePattern = StringUtils.isEmpty(tableNamePattern) ? ALL_TABLES
				: (DBConnector.isDBCaseSensitivityEnabled() 
						? getIdentifierInStoredCase(connection, tableNamePattern, true)
						: tableNamePattern);

		if (Tracer.isDebugEnabled()) {
            Tracer.log("get the columns metadata of table(s): "
                    + tablePattern);
		}
		final String schemaPattern = prepareSchemaPattern(connection, tablePattern);
		tablePattern = prepareTablePattern(connection, tablePattern);
		final List<ColumnMetaData> columnsMetaData = new ArrayList<ColumnMetaData>();
		ResultSet resultSet = null;
		try {
			if (Tracer.isDebugEnabled()) {
                            Tracer.debug("get columns - catalog:"
                                    + connection.getCatalog() + " schemaPattern:"
                                    + schemaPattern
                                    + " tablePattern:" + tablePattern);
			}
			dbProductName = getDBProductName(connection);
			// MySQL presents databases as catalogs, so the derived schema is passed as both the
			// catalog and the schema pattern.
			if(dbProductName.equals(DatabaseProductName.MYSQL.toString())){
				resultSet = connection.getMetaData().getColumns(schemaPattern,
						schemaPattern, tablePattern, ALL_TABLES);
				convertResultsetToColumnsMetadataList(resultSet, columnsMetaData);
			}else if(dbProductName.equals(DatabaseProductName.ORACLE.toString())){
				resultSet = connection.getMetaData().getColumns(
						connection.getCatalog(), schemaPattern,
						tablePattern, ALL_TABLES);
				// hasData records whether the plain query returned rows. Synonyms are fetched when
				// requested or when nothing was found, and their columns are appended to the same
				// list, with equal entries skipped.
				boolean hasData = convertResultsetToColumnsMetadataList(resultSet, columnsMetaData);
				if (includeSynonym || !hasData) {
					final Class<?> oraCon = Class.forName(
							"oracle.jdbc.driver.OracleConnection");
					final Method setIncludeSynonyms = oraCon
							.getMethod("setIncludeSynonyms", boolean.class);
					if (setIncludeSynonyms != null) {
						if (Tracer.isDebugEnabled()) {
                            Tracer.debug("get columns - try to get table def including synonyms.");
						}
						Connection underlyingOracleConnection = connection;
						if(connection.isWrapperFor(getOracleConnectionClass())){
							underlyingOracleConnection = 
									connection.unwrap(getOracleConnectionClass());
						}
						setIncludeSynonyms.invoke(underlyingOracleConnection, true);
						resultSet = connection.getMetaData().getColumns(
								connection.getCatalog(), schemaPattern,
								tablePattern, ALL_TABLES);
						setIncludeSynonyms.invoke(underlyingOracleConnection, false);
					} else {
						Tracer.warn("Method setIncludeSynonyms(bool) not found in Oracle connection object.");
					}
						convertResultsetToColumnsMetadataList(resultSet, columnsMetaData);
				}
			}else if(dbProductName.contains(DatabaseProductName.DB2.toString())){
				resultSet = connection.getMetaData().getTables(
						connection.getCatalog(), schemaPattern,
						tablePattern,  new String[]{"ALIAS"});
				List<String> tableNames = new ArrayList<String>();
				while (resultSet.next()) {
					tableNames.add(resultSet.getString("TABLE_NAME"));
				}
				resultSet = connection.getMetaData().getColumns(
						connection.getCatalog(), schemaPattern,
						tablePattern, ALL_TABLES);
				convertResultsetToColumnsMetadataList(resultSet, columnsMetaData, includeSynonym, tableNames);
			}else{
				// Other products use the connection's catalog with the derived schema and table
				// patterns.
				resultSet = connection.getMetaData().getColumns(
						connection.getCatalog(), schemaPattern,
						tablePattern, ALL_TABLES);
				convertResultsetToColumnsMetadataList(resultSet, columnsMetaData);
			}
		} catch (final Exception e) {
			// On any exception the list may already hold some columns; the all-null retry adds the
			// columns of every table on top, and equal entries are skipped.
			if (Tracer.isDebugEnabled()) {
                Tracer.debug("get columns with nulls on all arguments");
			}
			try {
				resultSet = connection.getMetaData().getColumns(null, null,
						null, null);
				convertResultsetToColumnsMetadataList(resultSet, columnsMetaData);
			} catch (final SQLException ex) {
                Tracer.error("get columns does not work: ",
                        ex);
				_isWorking = false;
				throw ex;
			}
		}finally{
            // Runs on every outcome, including the rethrow path.
            IBISJDBC.closeQuietly(resultSet);
		}
		// Only non-empty results are cached, and the key uses the pattern as the caller passed it,
		// before conversion.
		if(columnsMetaData != null && !columnsMetaData.isEmpty()){
			columnMetaDataMap.put(getColumnMetaDataMapKey(connection, tableNamePattern, includeSynonym), columnsMetaData);
		}
		return columnsMetaData;
	}
	
	private String getColumnMetaDataMapKey(final Connection connection, 
			final String tableNamePattern, final boolean includeSynonym) {
		// The key is the connection hash, the pattern and the flag concatenated; for example, hash
		// 12345, 'EMP' and true give '12345EMPtrue'. A null pattern appears as 'null', and
		// connections with equal hashes share entries.
		return connection.hashCode() + tableNamePattern + includeSynonym;
	}

	/**
	 * For products other than DB2, every row is kept; the DB2 test reads the dbProductName field,
	 * which the caller sets just before calling.
	 */
	private void convertResultsetToColumnsMetadataList(final ResultSet resultSet,
			final List<ColumnMetaData> columnsMetaData, final boolean includeSynonym, 
			final List<String> tableNames) throws SQLException {
		while (resultSet.next()) {
			if (!includeSynonym
					&& this.dbProductName.contains(DatabaseProductName.DB2.toString())
					&& tableNames.contains(resultSet.getString("TABLE_NAME"))) {
				/*
				 * In DB2 the columns of aliases are returned by
				 * getColumns() as well; skip them unless synonyms
				 * are requested.
				 */
				continue;
			}
			prepareColumnsMetadataList(resultSet, columnsMetaData);
		}
	}
	
	private boolean convertResultsetToColumnsMetadataList(final ResultSet resultSet, 
			final List<ColumnMetaData> columnsMetaData) throws SQLException {

		boolean hasData = false;

		// Must be read before the loop moves the cursor; it is true only when at least one row
		// exists, which tells the Oracle branch whether to retry with synonyms.
		hasData = resultSet.isBeforeFirst();

		while (resultSet.next()) {
			prepareColumnsMetadataList(resultSet, columnsMetaData);
		}

		return hasData;
	}
	
	/**
	 * Copies the standard getColumns columns of the current row into a new ColumnMetaData;
	 * DATA_TYPE is read as a short and stored as the SQL type code.
	 */
	private void prepareColumnsMetadataList(final ResultSet resultSet,
			final List<ColumnMetaData> columnsMetaData) throws SQLException {

		final ColumnMetaData columnMetaData = new ColumnMetaData();
		columnMetaData.setTableSchema(resultSet.getString("TABLE_SCHEM"));
		columnMetaData.setTableName(resultSet.getString("TABLE_NAME"));
		columnMetaData.setColumnName(resultSet.getString("COLUMN_NAME"));
		columnMetaData.setSqlType(resultSet.getShort("DATA_TYPE"));
		columnMetaData.setTypeName(resultSet.getString("TYPE_NAME"));
		columnMetaData.setColumnSize(resultSet.getInt("COLUMN_SIZE"));
		columnMetaData.setColumnDecimal(resultSet.getInt("DECIMAL_DIGITS"));
		columnMetaData.setNullable(resultSet.getInt("NULLABLE"));
		columnMetaData.setIsNullable(resultSet.getString("IS_NULLABLE"));
		// Failures reading COLUMN_DEF are ignored, so a driver that cannot supply it leaves the
		// definition unset while the rest of the row is still added.
		try {
			columnMetaData
					.setColumnDefinition(resultSet.getString("COLUMN_DEF"));
		} catch (final Exception ex) {
		}
		columnMetaData.setRemarks(resultSet.getString("REMARKS"));
		// Duplicates are decided by ColumnMetaData.equals; the linear contains check makes
		// building a list of n columns cost about n squared comparisons.
		if (!columnsMetaData.contains(columnMetaData)) {
			columnsMetaData.add(columnMetaData);
		}
	}

	/**
	 * Reports false once any metadata call has failed even after the all-null retry.
	 */
	public boolean isWorking() {
		return _isWorking;
	}

	/**
	 * Adapts the pattern's case through IBISJDBC using the cached product name; it is called only
	 * when the case-sensitivity flag is off.
	 */
	private String parseCase(Connection connection, String string)
			throws SQLException {
		String dbProductName = getDBProductName(connection);
        return IBISJDBC.adaptTableNameCaseForMetadataQuery(
				dbProductName, string);
	}

	/**
	 * The schema prefix is taken after any case adaptation, and only the first dot splits, so
	 * 'A.B.C' yields 'A'. Without a dot the default schema stays, which for H2 and HSQL is null
	 * and so does not narrow the JDBC query.
	 */
	private String prepareSchemaPattern(Connection connection,
			String tablePattern) throws SQLException {
		String schemaPattern = getDefaultSchemaName(connection);
		if (!DBConnector.isDBCaseSensitivityEnabled()) {
			tablePattern = parseCase(connection, tablePattern);
		}
		int pointIndex = tablePattern.indexOf(".");
		// extract a schema name out of the table pattern
		if (pointIndex >= 0) {
			schemaPattern = tablePattern.substring(0, pointIndex);
		}
		return schemaPattern;
	}

	/**
	 * Mirrors prepareSchemaPattern and keeps the text after the first dot: 'HR.EMP' gives 'EMP'
	 * and 'A.B.C' gives 'B.C'. Both methods adapt case the same way, so the schema and table parts
	 * stay consistent.
	 */
	private String prepareTablePattern(Connection connection,
			String tablePattern) throws SQLException {
		if (!DBConnector.isDBCaseSensitivityEnabled()) {
			tablePattern = parseCase(connection, tablePattern);
		}
		int pointIndex = tablePattern.indexOf(".");
		if (pointIndex >= 0) {
			tablePattern = tablePattern.substring(pointIndex + 1);
		}
		return tablePattern;
	}

	/**
	 * Returns an open result set of tables, partitioned tables, views, aliases and synonyms for
	 * the schema and table parts of the pattern; callers must close it.
	 */
	ResultSet getTableMetaData(Connection connection, String tableNamePattern)
			throws SQLException {
		String schemaPattern = prepareSchemaPattern(connection,
				tableNamePattern);
		tableNamePattern = prepareTablePattern(connection,
				tableNamePattern);

		ResultSet resultSet = null;
		try {
			if (Tracer.isDebugEnabled()) {
                Tracer.debug(
                        "getTableMetaData - get table(s) with catalog from connection and tablePattern: '"
								+ tableNamePattern + "'");
			}
			resultSet = connection.getMetaData().getTables(
					connection.getCatalog(), schemaPattern, tableNamePattern,
					new String[] { "TABLE", "PARTITIONED TABLE", "VIEW",
                            "ALIAS", "SYNONYM" });

		} catch (final Exception e) {
			// The fallback asks for tables of every type in every schema and catalog, ignoring the
			// pattern.
			if (Tracer.isDebugEnabled()) {
                Tracer.debug(
                        "getTableMetaData - get table(s) with nulls for all arguments");
			}
			try {
				resultSet = connection.getMetaData().getTables(null, null,
						null, null);
			} catch (final SQLException ex) {
				// The second failure is reported through log rather than error, then marks the
				// instance not working and rethrows.
				Tracer.log("getTableMetaData - get tables does not work: "
								+ ex.getMessage());
				_isWorking = false;
				throw ex;
			}
		}
		return resultSet;
	}

	@Override
    public String getDefaultSchemaName(final Connection connection) {
		// '%' is returned for products not listed, and also when the product name cannot be read.
		String schema = "%";
		try {
			dbProductName = getDBProductName(connection);

            if (DatabaseProductName.ORACLE.toString().equals(
					dbProductName)) {
				schema = IBISJDBC.getSchemaOfCurrentOracleUser(connection,
						"");
			} else if (DatabaseProductName.MYSQL.toString()
					.equals(dbProductName)) {
				schema = IBISJDBC.getSchemaForMySQL(connection);
			} else if (DatabaseProductName.SQL_SERVER.toString()
                    .equals(dbProductName)) {
				schema = "dbo";
				schema = IBISJDBC
                        .getSchemaForSQLServer(connection);
			} else if (DatabaseProductName.H2.toString()
					.equals(dbProductName)) {
				// null leaves the schema out of the JDBC search for H2 and HSQL.
				schema = null;
			} else if (DatabaseProductName.HSQL.toString()
					.equals(dbProductName)) {
				schema = null;
			}

        } catch (final SQLException ex) {
			Tracer.error("Failed to get database schema from "
					+ dbProductName, ex);
        }
        return schema;
    }
    
	/**
	 * Like the other capability checks below, this asks the connection once and keeps the answer
	 * for the life of the instance.
	 */
	@Override
	public boolean supportsColumnAliasing(Connection connection) throws SQLException {
		if (supportColumnAlias == null) {
			supportColumnAlias = connection.getMetaData()
					.supportsColumnAliasing();
		}
		return supportColumnAlias;
	}
    
	@Override
	public boolean storesLowerCaseIdentifiers(Connection connection) throws SQLException{
		if (storesLowerCaseIdentifiers == null) {
			storesLowerCaseIdentifiers = connection.getMetaData()
					.storesLowerCaseIdentifiers();
		}
		return storesLowerCaseIdentifiers;
	}
	
	@Override
	public boolean supportsMixedCaseIdentifiers(Connection connection) throws SQLException{
		if (supportsMixedCaseIdentifiers == null) {
			supportsMixedCaseIdentifiers = connection.getMetaData()
					.supportsMixedCaseIdentifiers();
		}
		return supportsMixedCaseIdentifiers;
	}

	@Override
	public boolean storesUpperCaseIdentifiers(Connection connection) throws SQLException{
        if (storesUpperCaseIdentifiers == null) {
			storesUpperCaseIdentifiers = connection.getMetaData()
					.storesUpperCaseIdentifiers();
        }
		return storesUpperCaseIdentifiers;
	}

	/**
	 * Used by getIdentifierInStoredCase for names that begin with a double quote.
	 */
	public boolean storesQuotedLowerCaseIdentifiers(Connection connection) 
			throws SQLException {
		if (storeLowerQuoted == null) {
			storeLowerQuoted = connection.getMetaData()
					.storesLowerCaseQuotedIdentifiers();
		}
		return storeLowerQuoted;
	}

	public boolean storesQuotedUpperCaseIdentifiers(Connection connection) 
			throws SQLException {
		if (storeUpperQuoted == null) {
			storeUpperQuoted = connection.getMetaData()
					.storesUpperCaseQuotedIdentifiers();
		}
		return storeUpperQuoted;
	}

	/**
	 * Reads the product name once; later connections get the first connection's name.
	 */
	public String getDBProductName(final Connection connection) throws SQLException {
		if (dbProductName == null) {
			dbProductName = connection.getMetaData().getDatabaseProductName();
		}
		return dbProductName;
	}

    /**
     * With the flag on and a table name, quotes are removed and a cached mapping is returned if
     * present. Otherwise a name that tableExistsInDB finds exactly as given is cached and returned
     * unchanged. All other cases follow DatabaseMetaData: 'Orders' with no such table on a
     * database storing upper case becomes 'ORDERS', cached as Orders to ORDERS.
     */
    @Override
    public String getIdentifierInStoredCase(Connection connection,
            String databaseIdentifier, boolean isTable) throws SQLException {
        if (Tracer.isDebugEnabled()) {
                Tracer.debug("getIdentifierInStoredCase -databaseIdentifier =  "
                        + databaseIdentifier + " isTable = " + isTable);
        }
        Map<String, String> caseIdentifierMap = tablesMapPerDBConnection
                .get(connection.hashCode());
        if (DBConnector.isDBCaseSensitivityEnabled()) {
            if (isTable) {
                databaseIdentifier = IBISJDBC
                        .removeDoubleQuotes(databaseIdentifier);
            }
            final String identifierInStoredCase = databaseIdentifier;
            // A fresh map is created here but is stored in tablesMapPerDBConnection only when an
            // entry is put into it.
            if (caseIdentifierMap == null) {
                caseIdentifierMap = new HashMap<String, String>();
            }
            // Cached answers are used for tables only; column names are converted afresh on every
            // call.
            if (isTable && caseIdentifierMap != null
                    && caseIdentifierMap.get(databaseIdentifier) != null) {
                Tracer.debug(
                        "getIdentifierInStoredCase - Data present in the tablesMapPerDBConnection");
                return caseIdentifierMap.get(databaseIdentifier);
            }
            // '%' is never checked or cached, because it names no single table.
            if (isTable && !ALL_TABLES.equals(databaseIdentifier)) {
                if (tableExistsInDB(connection, databaseIdentifier)) {
                    caseIdentifierMap.put(databaseIdentifier,
                            identifierInStoredCase);
                    tablesMapPerDBConnection.put(connection.hashCode(),
                            caseIdentifierMap);
                    return identifierInStoredCase;
                }
            }
        }
        String identifierInStoredCase;
        // Quoted names keep their quotes, so '"emp"' becomes '"EMP"' where quoted identifiers are
        // stored upper case. With the flag on, table names have already lost their quotes, so this
        // branch then serves only columns.
        if (databaseIdentifier.startsWith("\"")) {
            if (storesQuotedLowerCaseIdentifiers(connection)) {
                identifierInStoredCase = databaseIdentifier.toLowerCase();
            } else if (storesQuotedUpperCaseIdentifiers(connection)) {
                identifierInStoredCase = databaseIdentifier.toUpperCase();
            } else {
                identifierInStoredCase = databaseIdentifier;
            }
        } else if (storesLowerCaseIdentifiers(connection)) {
            identifierInStoredCase = databaseIdentifier.toLowerCase();
        } else if (storesUpperCaseIdentifiers(connection)) {
            identifierInStoredCase = databaseIdentifier.toUpperCase();
        } else {
            identifierInStoredCase = databaseIdentifier;
        }
        // The converted name is cached here even though no table with that name was confirmed to
        // exist.
        if (DBConnector.isDBCaseSensitivityEnabled()) {
            if (isTable && !ALL_TABLES.equals(databaseIdentifier)) {
                caseIdentifierMap.put(databaseIdentifier,
                        identifierInStoredCase);
                tablesMapPerDBConnection.put(connection.hashCode(),
                        caseIdentifierMap);
            }
		}
		if (Tracer.isDebugEnabled()) {
            Tracer.debug(
                    "getIdentifierInStoredCase - identifierInStoredCase =  "
                            + identifierInStoredCase);
		}
		return identifierInStoredCase;
	}
	
	/**
	 * Searches with getTableMetaData, then compares TABLE_NAME exactly and case-sensitively
	 * against the table part. For example, 'HR.Orders' is true only if a row named 'Orders' comes
	 * back, even when '_' wildcards let the pattern match other tables.
	 */
	private boolean tableExistsInDB(Connection connection,
			String databaseIdentifier) throws SQLException {
		ResultSet resultSet = null;
		try {
			dbProductName = getDBProductName(connection);
			prepareSchemaPattern(connection, databaseIdentifier);
			String tablePattern = prepareTablePattern(connection,
					databaseIdentifier);
			resultSet = getTableMetaData(connection,
					databaseIdentifier);
			if (resultSet != null) {
				while (resultSet.next()) {
					if (tablePattern.equals(resultSet.getString("TABLE_NAME"))) {
						return true;
					}
				}
			}
		} finally {
			IBISJDBC.closeQuietly(resultSet);
		}
		return false;
	}

	/**
	 * The table-case cache is emptied only while the flag is on, the column cache always; the
	 * cached product name and identifier-case answers are kept.
	 */
	@Override
	public void clearTableColumnMetaDataMap() {
        if (DBConnector.isDBCaseSensitivityEnabled()) {
            if (tablesMapPerDBConnection != null) {
                tablesMapPerDBConnection.clear();
            }
		}
		if(columnMetaDataMap != null){
			columnMetaDataMap.clear();
		}
	}

	/**
	 * Same as the two-argument getTables, but the schema comes from
	 * getDefaultSchemaName(connection, selectedSchema) unless the pattern carries its own
	 * 'schema.' prefix. Despite its name, getTableOracleMetaData serves every database product
	 * here.
	 */
	@Override
	public Collection<String> getTables(Connection connection,
			String tableNamePattern, String selectedSchema) {
		List<String> tableNames = new ArrayList<String>();
		ResultSet resultSet = null;
		try {
            if (DBConnector.isDBCaseSensitivityEnabled()) {
                String tableNameISC = getIdentifierInStoredCase(
						connection, tableNamePattern, true);
				resultSet = getTableOracleMetaData(connection,
						tableNameISC, selectedSchema);
			} else {
				resultSet = getTableOracleMetaData(connection,
						tableNamePattern, selectedSchema);
			}
			
			while (resultSet.next()) {
				if (connection.getMetaData().getDatabaseProductName()
						.equals(DatabaseProductName.H2.toString())) {
					if (!resultSet.getString(2)
							.equals("INFORMATION_SCHEMA"))
						tableNames
								.add(resultSet.getString("TABLE_NAME"));
				} else {tableNames
							.add(resultSet.getString("TABLE_NAME"));
				}
			}
			
		} catch (SQLException e) {
            Tracer.error(e);
		} finally {
			IBISJDBC.closeQuietly(resultSet);
		}
		return tableNames;
	}
	
	/**
	 * selectedSchema is used as-is as the schema pattern, bypassing getDefaultSchemaName, and is
	 * appended to the cache key, e.g. '12345EMPtrueHR'. A 'schema.' prefix in the pattern is
	 * stripped by prepareTablePattern and not used as the schema.
	 */
	@Override
	public List<ColumnMetaData> getColumnsMetaDataAsResultSet(
			final Connection connection, final String tableNamePattern, 
			final boolean includeSynonym, final String selectedSchema) throws SQLException {
		if (columnMetaDataMap == null) {
			columnMetaDataMap = new HashMap<String, List<ColumnMetaData>>();
		} else {
			List<ColumnMetaData> columnsMetaData = columnMetaDataMap.get(
							getColumnMetaDataMapKey(connection, tableNamePattern, includeSynonym) + selectedSchema);
			if (columnsMetaData != null && !columnsMetaData.isEmpty()) {
				return columnsMetaData;
			}
		}
		String tablePattern = StringUtils.isEmpty(tableNamePattern) ? ALL_TABLES
				: (DBConnector.isDBCaseSensitivityEnabled() 
						? getIdentifierInStoredCase(connection, tableNamePattern, true)
						: tableNamePattern);

		if (Tracer.isDebugEnabled()) {
            Tracer.log("get the columns metadata of table(s): "
                    + tablePattern);
		}
		tablePattern = prepareTablePattern(connection, tablePattern);
		final List<ColumnMetaData> columnsMetaData = new ArrayList<ColumnMetaData>();
		ResultSet resultSet = null;
		try {
			if (Tracer.isDebugEnabled()) {
                Tracer.debug("get columns - catalog:"
                        + connection.getCatalog() + " schemaPattern:"
                        + selectedSchema + " tablePattern:"
						+ tablePattern);
			}
			dbProductName = getDBProductName(connection);
			if (dbProductName
					.equals(DatabaseProductName.MYSQL.toString())) {
				// On MySQL, selectedSchema is passed as both the catalog and the schema pattern,
				// as in the other overload.
				resultSet = connection.getMetaData().getColumns(
						selectedSchema, selectedSchema, tablePattern,
						ALL_TABLES);
				convertResultsetToColumnsMetadataList(resultSet, columnsMetaData);
			} else if (dbProductName
					.equals(DatabaseProductName.ORACLE.toString())) {
				resultSet = connection.getMetaData().getColumns(
						connection.getCatalog(), selectedSchema,
						tablePattern, ALL_TABLES);
				boolean hasData = convertResultsetToColumnsMetadataList(
						resultSet, columnsMetaData);
				// Same synonym retry as in the other overload, but against selectedSchema.
				if (includeSynonym || !hasData) {
					final Class<?> oraCon = Class.forName(
							"oracle.jdbc.driver.OracleConnection");
					final Method setIncludeSynonyms = oraCon
							.getMethod("setIncludeSynonyms", boolean.class);
					if (setIncludeSynonyms != null) {
						if (Tracer.isDebugEnabled()) {
                            Tracer.debug("get columns - try to get table def including synonyms.");
						}
                        Connection underlyingOracleConnection = connection;
                        if (connection
                                .isWrapperFor(getOracleConnectionClass())) {
							underlyingOracleConnection = connection
                                    .unwrap(getOracleConnectionClass());
                        }
						setIncludeSynonyms.invoke(underlyingOracleConnection, true);
						resultSet = connection.getMetaData().getColumns(
								connection.getCatalog(), selectedSchema,
								tablePattern, ALL_TABLES);
						setIncludeSynonyms.invoke(underlyingOracleConnection, false);
					} else {
						Tracer.warn("Method setIncludeSynonyms(bool) not found in Oracle connection object.");
					}
					convertResultsetToColumnsMetadataList(resultSet, columnsMetaData);
				}
			} else if (dbProductName
					.contains(DatabaseProductName.DB2.toString())) {
				resultSet = connection.getMetaData().getTables(
						connection.getCatalog(), selectedSchema, tablePattern,
						new String[] { "ALIAS" });
				List<String> tableNames = new ArrayList<String>();
				while (resultSet.next()) {
					tableNames.add(resultSet.getString("TABLE_NAME"));
				}
				resultSet = connection.getMetaData().getColumns(
						connection.getCatalog(), selectedSchema,
						tablePattern, ALL_TABLES);
				convertResultsetToColumnsMetadataList(resultSet, columnsMetaData,
						includeSynonym, tableNames);
			} else {
				resultSet = connection.getMetaData().getColumns(
						connection.getCatalog(), selectedSchema,
						tablePattern, ALL_TABLES);
				convertResultsetToColumnsMetadataList(resultSet, columnsMetaData);
			}
		} catch (final Exception e) {
			// The all-null fallback ignores selectedSchema, so its columns come from every schema
			// yet are cached under the schema-specific key.
			if (Tracer.isDebugEnabled()) {
                Tracer.debug("get columns with nulls on all arguments");
			}
			try {
				resultSet = connection.getMetaData().getColumns(null, null,
						null, null);
				convertResultsetToColumnsMetadataList(resultSet, columnsMetaData);
			} catch (final SQLException ex) {
                Tracer.error("get columns does not work: ",
                        ex);
				_isWorking = false;
				throw ex;
			}
		} finally {
            IBISJDBC.closeQuietly(resultSet);
		}
		if (columnsMetaData != null && !columnsMetaData.isEmpty()) {
			columnMetaDataMap
					.put(getColumnMetaDataMapKey(connection, tableNamePattern,
							includeSynonym) + selectedSchema, columnsMetaData);
		}
		return columnsMetaData;
	}

	/**
	 * Like prepareSchemaPattern, but the schema is seeded from getDefaultSchemaName(connection,
	 * selectedSchema); a dot in the pattern still wins, so 'HR.EMP' with selectedSchema 'SALES'
	 * searches 'HR'.
	 */
	private String prepareOracleSchemaPattern(Connection connection,
			String tablePattern, String selectedSchema) throws SQLException {
		String schemaPattern = getDefaultSchemaName(connection,
				selectedSchema);
		if (!DBConnector.isDBCaseSensitivityEnabled()) {
			tablePattern = parseCase(connection, tablePattern);
		}
		int pointIndex = tablePattern.indexOf(".");
		// extract a schema name out of the table pattern
		if (pointIndex >= 0) {
			schemaPattern = tablePattern.substring(0, pointIndex);
		}
		return schemaPattern;
	}
	
	/**
	 * Runs the same query and all-null fallback as getTableMetaData and differs only in how the
	 * schema is chosen; the returned result set is open and owned by the caller.
	 */
	ResultSet getTableOracleMetaData(Connection connection,
			String tableNamePattern, String selectedSchema)
					throws SQLException {
		String schemaPattern = prepareOracleSchemaPattern(connection,
				tableNamePattern, selectedSchema);
		tableNamePattern = prepareTablePattern(connection,
				tableNamePattern);

		ResultSet resultSet = null;
		try {
			if (Tracer.isDebugEnabled()) {
                Tracer.debug(
                        "getTableMetaData - get table(s) with catalog from connection and tablePattern: '"
								+ tableNamePattern + "'");
			}
			resultSet = connection.getMetaData().getTables(
					connection.getCatalog(), schemaPattern, tableNamePattern,
                    new String[] { "TABLE", "PARTITIONED TABLE", "VIEW",
                            "ALIAS", "SYNONYM" });

		} catch (final Exception e) {
			if (Tracer.isDebugEnabled()) {
                Tracer.debug(
                        "getTableMetaData - get table(s) with nulls for all arguments");
			}
			try {
				resultSet = connection.getMetaData().getTables(null, null,
						null, null);
			} catch (final SQLException ex) {
				Tracer.log("getTableMetaData - get tables does not work: "
								+ ex.getMessage());
				_isWorking = false;
				throw ex;
			}
		}
		return resultSet;
	}

	/**
	 * Identical to the one-argument form, except that selectedSchema instead of an empty string is
	 * passed to getSchemaOfCurrentOracleUser; the other products ignore selectedSchema.
	 */
	@Override
    public String getDefaultSchemaName(final Connection connection,
			final String selectedSchema) {
		String schema = "%";
		try {
			dbProductName = getDBProductName(connection);

			if (DatabaseProductName.ORACLE.toString().equals(
					dbProductName)) {
				schema = IBISJDBC.getSchemaOfCurrentOracleUser(connection,
						selectedSchema);
			} else if (DatabaseProductName.MYSQL.toString()
					.equals(dbProductName)) {
				schema = IBISJDBC.getSchemaForMySQL(connection);
			} else if (DatabaseProductName.SQL_SERVER.toString()
					.equals(dbProductName)) {
				schema = "dbo";
				schema = IBISJDBC
						.getSchemaForSQLServer(connection);
			} else if (DatabaseProductName.H2.toString()
					.equals(dbProductName)) {
				schema = null;
			} else if (DatabaseProductName.HSQL.toString()
					.equals(dbProductName)) {
				schema = null;
			}

		} catch (final SQLException ex) {
			Tracer.error("Failed to get database schema from "
					+ dbProductName, ex);
		}
		return schema;
	}
}
