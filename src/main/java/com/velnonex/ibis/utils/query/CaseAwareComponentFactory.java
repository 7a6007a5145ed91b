/*
 * Decides for each connection whether the database treats table and column names
 * case-insensitively, and hands out matching validators, query builders and a column name builder.
 * SQL Server is judged by the name of its database collation. MySQL is judged by its
 * lower_case_table_names setting for tables and is always case-insensitive for columns. Other
 * products count as case-sensitive in these checks, but createQueryBuilder treats them as fully
 * case-insensitive. Results are not cached, so every factory call checks the database again, and
 * one shared instance comes from getInstance.
 */
package com.velnonex.ibis.utils.query;

import com.velnonex.ibis.common.database.DatabaseProductName;
import com.velnonex.ibis.utils.jdbc.IBISJDBC;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CaseAwareComponentFactory implements ConnectorComponentFactory{

	private final Logger logger = LoggerFactory.getLogger(CaseAwareComponentFactory.class);

	private static final String MYSQL_CONFIG_VARIABLE_LOWER_CASE_TABLE_NAMES = "lower_case_table_names";
	private static final String MYSQL_CONFIG_VERSION_COMPILE_OS = "version_compile_os";
	/**
	 * The WHERE clause returns name/value rows for both variables in one round trip. The OS row
	 * feeds the fallback used when the lower-case row is absent.
	 */
	private static final String MYSQL_SELECT_LOWER_CASE_RELATED_VARIABLES = "SHOW VARIABLES WHERE Variable_name IN ('" + MYSQL_CONFIG_VARIABLE_LOWER_CASE_TABLE_NAMES + "', '" + MYSQL_CONFIG_VERSION_COMPILE_OS + "')";

	/**
	 * DATABASEPROPERTYEX reads the collation of the database bound at the placeholder, and CONVERT
	 * turns its sql_variant result into a string that JDBC can read.
	 */
	private static final String SQL_SERVER_SELECT_DATABASE_COLLATION_STATEMENT = "SELECT CONVERT(VARCHAR(50), DATABASEPROPERTYEX(?, 'Collation'))";

	private static final CaseAwareComponentFactory INSTANCE = new CaseAwareComponentFactory();

	private CaseAwareComponentFactory() {
	}

	public static CaseAwareComponentFactory getInstance() {
		return INSTANCE;
	}

	@Override
	public TableNameValidator createTableNameValidator(Connection connection, MetaDataAccessor metaDataAccessor) throws SQLException {
		final TableNameValidator tableNameValidator;
		if (isDatabaseWithCaseInsensitiveTableNames(connection)) {
			tableNameValidator = new CaseInsensitiveTableNameValidator(connection, metaDataAccessor);
		} else {
			tableNameValidator = new TableNameValidatorImpl(connection, metaDataAccessor);
		}
		return tableNameValidator;
	}

	@Override
	public ColumnNameValidator createColumnNameValidator(Connection connection, MetaDataAccessor metaDataAccessor) throws SQLException {
		final ColumnNameValidator columnNameValidator;
		if (isDatabaseWithCaseInsensitiveColumnNames(connection)) {
			columnNameValidator = new CaseInsensitiveColumnNameValidator(connection, metaDataAccessor);
		} else {
			columnNameValidator = new ColumnNameValidatorImpl(connection, metaDataAccessor);
		}
		return columnNameValidator;
	}

	@Override
	public QueryBuilder createQueryBuilder(Connection connection, DatabaseProductName databaseType) throws SQLException {
		logger.debug("createQueryBuilder databaseType= {}", databaseType);
		// These defaults apply to every product other than MySQL and SQL Server and give a fully
		// case-insensitive builder. The validator checks, by contrast, default to case-sensitive.
		boolean isTableNameCaseInsensitive = true;
		boolean isColumnNameCaseInsensitive = true;
		if (DatabaseProductName.MYSQL == databaseType) {
			isTableNameCaseInsensitive = isDatabaseWithCaseInsensitiveTableNames(connection, databaseType);
			isColumnNameCaseInsensitive = isDatabaseWithCaseInsensitiveColumnNames(connection, databaseType);
			return getQueryBuilder(isTableNameCaseInsensitive, isColumnNameCaseInsensitive);
		} else if (DatabaseProductName.SQL_SERVER == databaseType) {
			// Only the table check runs here, and its collation answer sets both flags.
			return isDatabaseWithCaseInsensitiveTableNames(connection, databaseType) ? getQueryBuilder(true, true): getQueryBuilder(false, false);
		}
		return getQueryBuilder(isTableNameCaseInsensitive, isColumnNameCaseInsensitive);
	}

	/**
	 * Maps the two flags onto four builders. Both true gives the identifier builder, only the
	 * table flag gives the table-name builder, only the column flag gives the column-name builder,
	 * and neither gives the plain QueryBuilder. MySQL with lower_case_table_names 0 therefore gets
	 * the column-name builder.
	 */
	private QueryBuilder getQueryBuilder(boolean isTableNameCaseInsensitive, boolean isColumnNameCaseInsensitive) {
		logger.debug("getQueryBuilder isDatabaseWithCaseInsensitiveTableNames= {} isDatabaseWithCaseInsensitiveColumnNames= {}", isTableNameCaseInsensitive, isColumnNameCaseInsensitive);
		final QueryBuilder queryBuilder;
		if (isTableNameCaseInsensitive && isColumnNameCaseInsensitive) {
            queryBuilder = new CaseInsensitiveIdentifierQueryBuilder();
		} else if(isTableNameCaseInsensitive) {
            queryBuilder = new CaseInsensitiveTableNameQueryBuilder();
		} else if(isColumnNameCaseInsensitive) {
            queryBuilder = new CaseInsensitiveColumnNameQueryBuilder();
		} else {
            queryBuilder = new QueryBuilder();
		}
		return queryBuilder;
	}

	/**
	 * Detects the product from the connection metadata on every call before delegating.
	 */
	boolean isDatabaseWithCaseInsensitiveTableNames(Connection connection) throws SQLException {
		DatabaseProductName databaseType = IBISJDBC.guessDatabaseType(connection.getMetaData());
		return isDatabaseWithCaseInsensitiveTableNames(connection, databaseType);
	}

	boolean isDatabaseWithCaseInsensitiveTableNames(Connection connection, DatabaseProductName databaseType) throws SQLException {
		logger.debug("isDatabaseWithCaseInsensitiveTableNames databaseType= {}", databaseType);
		// A null collation falls through to the case-sensitive default below.
		if (DatabaseProductName.SQL_SERVER == databaseType) {

			String databaseCollation = getSqlServerDatabaseCollation(connection);
			if (null != databaseCollation) {
				// The case sensitivity is determined by its name. If it contains "_CI" (case-insensitive),
				// then it is case insensitive, otherwise it distinguishes between upper case and lower case identifiers.
				return databaseCollation.contains("_CI");
			}

		} else if (DatabaseProductName.MYSQL == databaseType) {

			int mySqlLowerCaseTableNames = getMySqlLowerCaseTableNamesConfigValue(connection);

			// Any nonzero setting counts as case-insensitive: 0 gives false, while 1 or 2 give
			// true.
			return mySqlLowerCaseTableNames == 0 ? false : true;

		}
		// By default, we assume case sensitivity
		return false;
	}

	boolean isDatabaseWithCaseInsensitiveColumnNames(Connection connection) throws SQLException {
		DatabaseProductName databaseType = IBISJDBC.guessDatabaseType(connection.getMetaData());
		return isDatabaseWithCaseInsensitiveColumnNames(connection, databaseType);
	}

	boolean isDatabaseWithCaseInsensitiveColumnNames(Connection connection, DatabaseProductName databaseType) throws SQLException {
		if (DatabaseProductName.SQL_SERVER == databaseType) {

			String databaseCollation = getSqlServerDatabaseCollation(connection);
			if (null != databaseCollation) {
				// The case sensitivity is determined by its name. If it contains "_CI" (case-insensitive),
				// then it is case insensitive, otherwise it distinguishes between upper case and lower case identifiers.
				return databaseCollation.contains("_CI");
			}

		} else if (DatabaseProductName.MYSQL == databaseType) {

			// MySQL columns are reported as case-insensitive without querying any setting.
			return true;

		}
		// By default, we assume case sensitivity
		return false;
	}

	/**
	 * The connection's current catalog serves as the database name. An empty result raises
	 * SQLException, and the finally block closes both resources even after an early return.
	 */
	String getSqlServerDatabaseCollation(Connection connection) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String databaseName = connection.getCatalog();
			stmt = connection.prepareStatement(SQL_SERVER_SELECT_DATABASE_COLLATION_STATEMENT);
			stmt.setString(1, databaseName);
			rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getString(1);
			} else {
				throw new SQLException("Query " + SQL_SERVER_SELECT_DATABASE_COLLATION_STATEMENT + " returned nothing");
			}
		} finally {
			IBISJDBC.closeQuietly(rs);
			IBISJDBC.closeQuietly(stmt);
		}
	}

	int getMySqlLowerCaseTableNamesConfigValue(Connection connection) {
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String serverOS = null;

		/************************************************************************************
		 * First look up the lower_case_table_names parameter
		 ************************************************************************************/

		try {
			stmt = connection.prepareStatement(MYSQL_SELECT_LOWER_CASE_RELATED_VARIABLES);
			rs = stmt.executeQuery();
			// Returns as soon as the lower-case row is seen, so the OS value is captured only if
			// its row comes first. The finally block still closes the statement before the return
			// completes.
			while (rs.next()) {
				String varName = rs.getString(1);
				if (MYSQL_CONFIG_VARIABLE_LOWER_CASE_TABLE_NAMES.equalsIgnoreCase(varName)) {
					int configValue = rs.getInt(2);
					// If rs.wasNull() the variable was not set. That's interpreted as zero.
					logger.debug("getMySqlLowerCaseTableNamesConfigValue: got config value {}", configValue);
					return configValue;
				} else if (MYSQL_CONFIG_VERSION_COMPILE_OS.equalsIgnoreCase(varName)) {
					serverOS = rs.getString(2);
				}
			}
		} catch (SQLException e) {
			// A failed query is logged and handled like a missing variable, so the OS-based
			// default still applies. A null OS then gives 0.
			logger.warn("getMySqlLowerCaseTableNamesConfigValue: error running statement", e);
		} finally {
			IBISJDBC.closeQuietly(rs);
			IBISJDBC.closeQuietly(stmt);
		}

		/************************************************************************************
		 * At this point we know that the variable was not set. Fall back to a default
		 * based on the server OS: 1 on Windows, 0 otherwise.
		 ************************************************************************************/

		int defaultBasedOnOS = (serverOS != null && serverOS.startsWith("Win")) ? 1 : 0;

		// For example, if only a version_compile_os row of "Win64" arrived, the result is 1 and
		// table names count as case-insensitive. "Linux", or no row at all, gives 0.
		logger.info("getMySqlLowerCaseTableNamesConfigValue: mysql system variable 'lower_case_table_names' was not set; os={}; returning {}", serverOS, defaultBasedOnOS);

		return defaultBasedOnOS;
	}

	@Override
	public QualifiedColumnNameBuilder createQualifiedColumnNameBuilder(Connection connection) throws SQLException {
		// The builder receives only the result of the column check.
		return new QualifiedColumnNameBuilder(isDatabaseWithCaseInsensitiveColumnNames(connection));
	}

}
