package com.velnonex.ibis.server.log;

import com.velnonex.ibis.common.database.DatabaseProductName;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.IBISUtilsHandler;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.ServerConfiguration;
import com.velnonex.ibis.utils.jdbc.IBISJDBC;
import com.velnonex.ibis.utils.query.CaseAwareComponentFactory;
import com.velnonex.ibis.utils.query.MetaDataAccessor;
import com.velnonex.ibis.utils.query.QueryValidator;
import com.velnonex.ibis.utils.query.QueryValidatorImpl;
import com.velnonex.ibis.utils.query.TableName;
import com.velnonex.ibis.utils.query.ValidationException;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.JDBCType;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Collection;

import org.dom4j.Element;

/**
 * retrieves any columns from a given table in the connection
 * 
 */
public class QueryDataAllTables extends QueryData {

	private static final IBISTracer Tracer = IBISTracer.getTracer(QueryDataAllTables.class);

	private MetaDataAccessor metaDataAccessor;
	private Connection connection;

	/**
	 * 
	 * @param tableName
	 *            name of the table to access all columns
	 * @param metaDataAccessor
	 * @param xmlRequest
	 * @param connection
	 * @throws ValidationException
	 * @throws VelnonexException
	 */
	public QueryDataAllTables(String tableName, MetaDataAccessor metaDataAccessor, String xmlRequest,
			Connection connection) throws VelnonexException, ValidationException {
		// The superclass builds the query from xmlRequest and may already fill columns; the null
		// check below loads every table column only when the request named none.
		super(xmlRequest);
		this.metaDataAccessor = metaDataAccessor;
		this.connection = connection;

		// tableNames holds this one table name, and every metadata lookup in this class uses it.
		tableNames = tableName;

		QueryValidator queryValidator = new QueryValidatorImpl(connection, metaDataAccessor,
				CaseAwareComponentFactory.getInstance());

		// An unknown table throws ValidationException here, before any column lookup runs against
		// it.
		queryValidator.validateTable(new TableName(tableName));
		// set columns, for the case that it was not set with the xmlRequest
		if (columns == null) {
			setColumnsValidator(connection);
		}
	}

	/**
	 * Retrieves all columns from the table name and sets them to the columns
	 * List
	 * 
	 * @param connection
	 */
	void setColumnsValidator(Connection connection) {
		// Any SQLException leaves columns as an empty array rather than null, so the query selects
		// nothing instead of failing.
		try {

			// Listing every table is an extra metadata call, so it runs only when debug output is
			// on.
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("setColumnsValidator: tables = " + metaDataAccessor.getTables(connection));
				Tracer.debug("setColumnsValidator: tableName = " + tableNames);
			}
			Collection<String> columnNames = metaDataAccessor.getColumns(connection, tableNames);
			Tracer.debugf("setColumnsValidator: columns  = %s", columnNames);
			columns = columnNames.toArray(new String[columnNames.size()]);
		} catch (SQLException ex) {
			columns = new String[0];
		}

	}

	@Override
	void resetColumnsToDefault() {
		// metaDataAccessor is null only before the constructor assigns it, for example when called
		// from within super(xmlRequest). Columns then stay null, so the constructor's null check
		// loads them afterwards.
		if (metaDataAccessor == null) columns = null;
		else setColumnsValidator(connection);
	}

	@Override
	public Element addColumnElement(Element element, String columnName) {
		Element elem = super.addColumnElement(element, columnName);
		// Integer.MAX_VALUE matches no java.sql.Types code and is written as the SQLtype attribute
		// when the metadata lookup fails.
		int sqlType = Integer.MAX_VALUE;
		try {
			sqlType = metaDataAccessor.getSqlType(connection, tableNames, columnName);
		} catch (SQLException e) {
		}
		elem.addAttribute("SQLtype", Integer.toString(sqlType));
		return elem;
	}

	/**
	 * @see com.velnonex.ibis.server.log.QueryData#getType(java.lang.String)
	 */
	@Override
	public Object getType(String columnName) {

		Object returnVal = null;
		// SQL column type defined in java.sql.Types (STRING, NUMBER, DATE, ...)
		int sqlType = Integer.MAX_VALUE;
		try {
			sqlType = metaDataAccessor.getSqlType(connection, tableNames, columnName);
		} catch (SQLException e) {
		}
		// All numeric types, including DOUBLE, FLOAT and DECIMAL, map to LONG. An unlisted type,
		// or a failed lookup, returns null.
		if (sqlType == Types.CHAR || sqlType == Types.VARCHAR || sqlType == Types.LONGVARCHAR) returnVal = STRING;
		else if (sqlType == Types.BIGINT || sqlType == Types.TINYINT || sqlType == Types.INTEGER
				|| sqlType == Types.SMALLINT || sqlType == Types.DOUBLE || sqlType == Types.FLOAT
				|| sqlType == Types.REAL || sqlType == Types.DECIMAL || sqlType == Types.NUMERIC) returnVal = LONG;
		else if (sqlType == Types.DATE || sqlType == Types.TIME || sqlType == Types.TIMESTAMP) returnVal = DATE;
		else if (sqlType == Types.BIT) returnVal = BOOLEAN;
		return returnVal;
	}

	/**
	 * delivers the filter method.
	 * 
	 * @param connection
	 * @param ps
	 * @throws SQLException
	 */
	@Override
	public void prepareStatement(Connection connection, PreparedStatement ps) throws SQLException {
		// Each filter entry holds the value at index 0 and the column at index 1. JDBC parameter
		// indexes start at 1, hence i + 1.
		for (int i = 0; i < filterValues.size(); i++) {
			String[] val = filterValues.get(i);
			addToPrepareStatement(connection, ps, tableNames, val[1], val[0], i + 1, metaDataAccessor, true);
		}
	}

	/**
	 * Binds a textual value according to the column's SQL type. Unparsable numbers throw
	 * NumberFormatException. With pollFlag true, TIMESTAMP and TIME values must be epoch
	 * milliseconds; with false they must be in Timestamp.valueOf format.
	 */
	public static void addToPrepareStatement(Connection connection, PreparedStatement ps, String tableName, String columnName,
			String value, int parameterIndex, MetaDataAccessor metaDataAccessor, boolean pollFlag) throws SQLException {

		int sqlType = metaDataAccessor.getSqlType(connection, tableName, columnName);
		// The product name is needed only for SQL Server TIME columns, which are bound as strings.
		String dbProductName = IBISJDBC.guessDatabaseType(connection.getMetaData()).toString();
		Tracer.debug("columnName = " + columnName + " sqlType = " + sqlType);
		if (sqlType == Types.CHAR || sqlType == Types.VARCHAR || sqlType == Types.LONGVARCHAR)
			ps.setString(parameterIndex, value);

		// Keys matching the JDBC.types categories. Many types are summarized
		// in the first switch case
		else if (sqlType == -5) // Types.BIGINT
			ps.setLong(parameterIndex, Long.parseLong(value));
		else if (sqlType == -7) // Types.BIT;
			ps.setBoolean(parameterIndex, Boolean.parseBoolean(value));
		else if (sqlType == -6 || sqlType == 5 || sqlType == 4)
			// Types.TINYINT || Types.SMALLINT || Types.INTEGER
			ps.setInt(parameterIndex, Integer.parseInt(value));

		else if (sqlType == 2 || sqlType == 3) // Types.NUMERIC || Types.DECIMAL
			ps.setBigDecimal(parameterIndex, new BigDecimal(value));

		else if (sqlType == 7) // Types.REAL
			ps.setFloat(parameterIndex, Float.parseFloat(value));
		else if (sqlType == 6 || sqlType == 8) // Types.FLOAT || Types.DOUBLE
			ps.setDouble(parameterIndex, Double.parseDouble(value));

		else if (sqlType == Types.BINARY || sqlType == Types.VARBINARY || sqlType == Types.LONGVARBINARY) {
			// Types.BINARY, Types.VARBINARY, Types.LONGVARBINARY
			try {
				// If the server encoding is unsupported, the exception is only logged and this
				// parameter stays unbound.
				ps.setBytes(parameterIndex, value.getBytes(ServerConfiguration.getServerEncoding()));
			} catch (UnsupportedEncodingException ex) {
				Tracer.log(ex);
			}
		}

		else if (sqlType == Types.DATE) {
			try {
				// Accepts yyyy-[m]m-[d]d first, then falls back to epoch milliseconds; for example
				// "0" fails valueOf and binds new Date(0).
				ps.setDate(parameterIndex, Date.valueOf(value));
			} catch (IllegalArgumentException e) {
				ps.setDate(parameterIndex, new Date(Long.parseLong(value)));
			}
		}

		else if (sqlType == Types.TIME && DatabaseProductName.SQL_SERVER.toString().equals(dbProductName)) {
			// This branch must come before the generic TIME branch. Here the value must be epoch
			// milliseconds and is sent as Time.toString(), i.e. hh:mm:ss.
			ps.setString(parameterIndex, new Time(Long.valueOf(value)).toString());
		}

		else if (sqlType == Types.TIMESTAMP || sqlType == Types.TIME) {
			if (!pollFlag) {
				ps.setTimestamp(parameterIndex, Timestamp.valueOf(value));
			} else {
				ps.setTimestamp(parameterIndex,
						Timestamp.valueOf(new Timestamp(Long.parseLong(value)).toString()));
			}
		}

		else { // remaining bad types to throw exception
			// JDBCType.valueOf throws IllegalArgumentException for a code it does not know, so
			// that case never reaches the SQLException below.
			String dataType = JDBCType.valueOf(sqlType).getName();
			String errorKey = "DataTypeNotSupported";
			throw new SQLException((dataType + " - " + (IBISUtilsHandler.existsErrorLangString(errorKey)
					? IBISUtilsHandler.getErrorLangString(errorKey) : errorKey)));
		}
	}

	/**
	 * Reads the cell value from the ResultSet and sets the element's text to
	 * it.
	 * 
	 * @param connection
	 * @param columnName
	 * @param resultColumnNr
	 * @param result
	 * @param element
	 */
	@Override
	void readCell(Connection connection, String columnName, int resultColumnNr, ResultSet result, Element element)
			throws SQLException {
		element.setText(readCellAsString(connection, columnName, resultColumnNr, result));
	}

	/**
	 * DATE, TIME and TIMESTAMP become epoch milliseconds, the same form addToPrepareStatement
	 * accepts for DATE and, with pollFlag true, for TIMESTAMP.
	 */
	String readCellAsString(Connection connection, String columnName, int resultColumnNr, ResultSet result)
			throws SQLException {
		String s = null;
		int sqlType = metaDataAccessor.getSqlType(connection, tableNames, columnName);
		// Special handling for Date-Types because getString() does not work for
		// those values
		if (sqlType == Types.DATE) {
			Date d = result.getDate(resultColumnNr);
			if (d != null) s = Long.toString(d.getTime());
		} else if (sqlType == Types.TIME) {
			Time t = result.getTime(resultColumnNr);
			if (t != null) s = Long.toString(t.getTime());
		} else if (sqlType == Types.TIMESTAMP) {
			Timestamp t = result.getTimestamp(resultColumnNr);
			if (t != null) s = Long.toString(t.getTime());
		} else {

			try {
				s = result.getString(resultColumnNr);
			} catch (SQLException ex) {
				// this is just a desperate attempt; for some types no datatype
				// information are known
				// (for instance: TypeName IMAGE)
				// for such types getString will not work
				s = "N/A";
			}
		}
		// SQL NULL and an empty string both yield "", so they cannot be told apart.
		return ((s == null) ? "" : s);
	}

	/**
	 * 
	 * @see com.velnonex.ibis.server.log.QueryData#readMinMax(java.lang.String,
	 *      java.sql.ResultSet, int)
	 */
	@Override
	String readMinMax(String columnName, ResultSet result, int columnNr) throws SQLException {
		return readCellAsString(this.connection, columnName, columnNr, result);
	}

	/**
	 * Table name and DDL settings are ignored here; the table comes only from the constructor.
	 */
	@Override
	void setTableName(String tableName) {
	}

	@Override
	void setCreateTable(String createTable) {
	}

	@Override
	void setCreateIndex(String createIndex) {
	}

}
