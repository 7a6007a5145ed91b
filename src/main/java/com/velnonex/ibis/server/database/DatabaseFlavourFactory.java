package com.velnonex.ibis.server.database;

import com.velnonex.ibis.common.database.DatabaseProductName;
import com.velnonex.ibis.server.IBISDataSource;
import com.velnonex.ibis.server.IBISDataSourceConfiguration;
import com.velnonex.ibis.utils.property.type.MapProperty;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;

/**
 * Class responsible for creating a {@link DatabaseFlavour} instance from a
 * {@link DataSource}. Before doing so it ensures that the appropriate driver for that flavor is loaded. 
 */
public class DatabaseFlavourFactory {

	private static final String JDBC_URL_SCHEME = "jdbc:";

	public static final String H2_URL_IDENTIFIER = "jdbc:h2:";
	public static final String MYSQL_URL_IDENTIFIER = "jdbc:mysql:";
	public static final String MARIADB_URL_IDENTIFIER = "jdbc:mariadb:";
	public static final String ORACLE_URL_IDENTIFIER = "jdbc:oracle:";
	public static final String SQL_SERVER_URL_IDENTIFIER = "jdbc:sqlserver";
	public static final String DB2_URL_IDENTIFIER = "jdbc:db2:";
	public static final String POSTGRESQL_URL_IDENTIFIER = "jdbc:postgresql:";

	/**
	 * Create a {@link DatabaseFlavour} instance for the given datasource configuration
	 * @param configuration configuration of the datasource
	 * @return the database flavor instance
	 * @throws ClassNotFoundException if the class needed to be loaded for the given configuration is not found
	 * @throws SQLException an SQL Exception occurs
	 */
	public DatabaseFlavour createDatabaseFlavour(IBISDataSourceConfiguration configuration)
			throws ClassNotFoundException, SQLException {
		// Validation and driver loading happen before the URL is inspected, so a missing driver
		// class fails with ClassNotFoundException even for a supported URL.
		configuration.validate();
		Class.forName(configuration.getDriverClass());
		DatabaseFlavour flavour = createDatabaseFlavour(configuration.getJdbcUrl());
		// Timeout and credentials are copied onto the flavour before use.
		flavour.setDBTimeoutInMilliseconds(configuration.getSocketTimeoutInMillisecs());
		flavour.setUser(configuration.getUser());
		flavour.setPassword(configuration.getPassword());
		MapProperty dp = configuration.getDriverProperties();
		// Driver properties are optional. Without them only the flavour defaults and the
		// credentials apply.
		if (dp!=null) {
			flavour.setUserConfiguredDriverProperties(dp.toProperties());
		}
		return flavour;
	}
	
	/**
	 * Create a {@link DatabaseFlavour} instance for the given {@link DataSource}
	 * @param dataSource the data source
	 * @return the database flavor instance
	 * @throws SQLException
	 */
	public DatabaseFlavour createDatabaseFlavour(DataSource dataSource) throws SQLException {
		// An IBIS data source already knows its flavour, so no connection is opened for it.
		if (dataSource instanceof IBISDataSource) {
			return ((IBISDataSource) dataSource).getDatabaseFlavour();
		}
		Connection connection = null;
		try {
			connection = dataSource.getConnection();
			return determineFlavour(connection);
		} finally {
			if (connection != null) {
				connection.close();
			}
		}
	}

	/**
	 * Create a {@link DatabaseFlavour} instance for the given JDBC URL
	 * @param dbURL JDBC URL of the database
	 * @return the database flavor instance
	 * @throws SQLException if the database URL is unknown or unsupported
	 */
	public DatabaseFlavour createDatabaseFlavour(String dbURL)
			throws SQLException {

		// Prefixes are compared ignoring case, so "JDBC:H2:mem:" maps to H2. MySQL and MariaDB
		// URLs both map to the MySQL flavour.
		if (StringUtils.startsWithIgnoreCase(dbURL, H2_URL_IDENTIFIER)) {
			return new H2Flavour();
		}

		if (StringUtils.startsWithIgnoreCase(dbURL, MYSQL_URL_IDENTIFIER) ||
				StringUtils.startsWithIgnoreCase(dbURL, MARIADB_URL_IDENTIFIER)) {
			return new MySQLFlavour();
		}

		if (StringUtils.startsWithIgnoreCase(dbURL, ORACLE_URL_IDENTIFIER)) {
			return new OracleFlavour();
		}

		if (StringUtils.startsWithIgnoreCase(dbURL, DB2_URL_IDENTIFIER)) {
			return new DB2Flavour();
		}

		// This identifier has no trailing colon, so any URL starting with "jdbc:sqlserver"
		// matches.
		if (StringUtils.startsWithIgnoreCase(dbURL, SQL_SERVER_URL_IDENTIFIER)) {
			return new SqlServerFlavour();
		}

		if (StringUtils.startsWithIgnoreCase(dbURL, POSTGRESQL_URL_IDENTIFIER)) {
			return new PostgreSqlFlavour();
		}

		// A null or unmatched URL ends here with an SQLException.
		throw new SQLException("Unknown/Unsupported database URL " + dbURL);
	}

	private DatabaseFlavour determineFlavour(
			Connection connection) throws SQLException {
		// Used only for data sources outside IBIS. The flavour is chosen from the driver-reported
		// product name instead of the URL.
		String databaseName = connection.getMetaData().getDatabaseProductName();
		if (DatabaseProductName.H2.toString().equalsIgnoreCase(databaseName)) {
			return new H2Flavour();
		} else if (DatabaseProductName.ORACLE.toString().equalsIgnoreCase(databaseName)) {
			return new OracleFlavour();
		} else if (DatabaseProductName.MYSQL.toString().equalsIgnoreCase(databaseName) 
				|| DatabaseProductName.MARIADB.toString().equalsIgnoreCase(databaseName)) {
			return new MySQLFlavour();
		} else if (StringUtils.startsWithIgnoreCase(databaseName, DatabaseProductName.DB2.toString())) {
			return new DB2Flavour();
		} else if (DatabaseProductName.SQL_SERVER.toString().equalsIgnoreCase(databaseName)) {
			return new SqlServerFlavour();
		} else if (DatabaseProductName.POSTGRESQL.toString().equalsIgnoreCase(databaseName)) {
			return new PostgreSqlFlavour();
		} else {
			throw new SQLException("Unknown/Unsupported database " + databaseName);
		}
	}
}
