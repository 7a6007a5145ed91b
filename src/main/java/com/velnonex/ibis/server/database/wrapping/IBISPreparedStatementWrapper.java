/*
 * Extends the statement wrapper with the PreparedStatement methods. Each one hands a lambda over
 * the wrapped statement to the handler from getHandler, using run for the setters and other void
 * calls and call for the rest. The same object is passed to the superclass, so the plain Statement
 * calls and these calls act on one driver statement. Query results come back wrapped in
 * IBISResultSetWrapper, which receives the same handler.
 */
package com.velnonex.ibis.server.database.wrapping;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLType;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Forwards every PreparedStatement call to the wrapped statement and replaces any SQLException with
 * what the shared handler returns; the Statement calls come from the superclass.
 */
public class IBISPreparedStatementWrapper extends IBISStatementWrapper implements PreparedStatement {

	/**
	 * A typed reference to the same object the superclass keeps as a Statement, so the
	 * PreparedStatement-only methods need no casts.
	 */
	private final PreparedStatement preparedStatement;

	public IBISPreparedStatementWrapper(PreparedStatement preparedStatement, Connection connection, SQLExceptionHandler handler) {
		// The connection is only handed on to the superclass; this class never reads it.
		super(preparedStatement, connection, handler);
		this.preparedStatement = preparedStatement;
	}

	/**
	 * Adds the parameters set so far to the batch; executeBatch, a Statement method, later runs
	 * them.
	 */
	@Override
	public void addBatch() throws SQLException {
		getHandler().run(() -> preparedStatement.addBatch());
	}

	/**
	 * Per JDBC, parameter values stay set between executions until they are cleared or
	 * overwritten.
	 */
	@Override
	public void clearParameters() throws SQLException {
		getHandler().run(() -> preparedStatement.clearParameters());
	}

	/**
	 * True when the first result is a ResultSet. Unlike with executeQuery, that result set is then
	 * fetched through getResultSet and is not wrapped here.
	 */
	@Override
	public boolean execute() throws SQLException {
		return getHandler().call(() -> preparedStatement.execute());
	}

	/**
	 * For update counts that may exceed Integer.MAX_VALUE.
	 */
	@Override
	public long executeLargeUpdate() throws SQLException {
		return getHandler().call(() -> preparedStatement.executeLargeUpdate());
	}

	@Override
	public ResultSet executeQuery() throws SQLException {
		ResultSet r = getHandler().call(() -> preparedStatement.executeQuery());
		// A null result is passed on as null rather than wrapped.
		return r == null ? null : new IBISResultSetWrapper(r, getHandler());
	}

	/**
	 * Returns the row count, or 0 for statements that return nothing, per JDBC.
	 */
	@Override
	public int executeUpdate() throws SQLException {
		return getHandler().call(() -> preparedStatement.executeUpdate());
	}

	/**
	 * May be null when the driver cannot describe the columns before execution.
	 */
	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		return getHandler().call(() -> preparedStatement.getMetaData());
	}

	/**
	 * Describes the ? parameters: their count, types and nullability.
	 */
	@Override
	public ParameterMetaData getParameterMetaData() throws SQLException {
		return getHandler().call(() -> preparedStatement.getParameterMetaData());
	}

	/**
	 * parameterIndex is 1-based, as in every setter here, so 1 binds the first ? of the SQL.
	 */
	@Override
	public void setArray(int parameterIndex, Array x) throws SQLException {
		getHandler().run(() -> preparedStatement.setArray(parameterIndex, x));
	}

	/**
	 * The overloads without a length read the stream to its end; those with an int or long length
	 * read that many bytes.
	 */
	@Override
	public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
		getHandler().run(() -> preparedStatement.setAsciiStream(parameterIndex, x));
	}

	/**
	 * Both the int and the long length pass unchanged to the driver.
	 */
	@Override
	public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
		getHandler().run(() -> preparedStatement.setAsciiStream(parameterIndex, x, length));
	}

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
		getHandler().run(() -> preparedStatement.setAsciiStream(parameterIndex, x, length));
	}

	@Override
	public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
		getHandler().run(() -> preparedStatement.setBigDecimal(parameterIndex, x));
	}

	/**
	 * The driver reads the stream as needed, so the caller keeps it open until the statement has
	 * run.
	 */
	@Override
	public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
		getHandler().run(() -> preparedStatement.setBinaryStream(parameterIndex, x));
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
		getHandler().run(() -> preparedStatement.setBinaryStream(parameterIndex, x, length));
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
		getHandler().run(() -> preparedStatement.setBinaryStream(parameterIndex, x, length));
	}

	/**
	 * Unlike setBinaryStream, this tells the driver that the value must go out as a BLOB.
	 */
	@Override
	public void setBlob(int parameterIndex, InputStream x) throws SQLException {
		getHandler().run(() -> preparedStatement.setBlob(parameterIndex, x));
	}

	@Override
	public void setBlob(int parameterIndex, InputStream x, long length) throws SQLException {
		getHandler().run(() -> preparedStatement.setBlob(parameterIndex, x, length));
	}

	@Override
	public void setBlob(int parameterIndex, Blob x) throws SQLException {
		getHandler().run(() -> preparedStatement.setBlob(parameterIndex, x));
	}

	/**
	 * Primitive setters cannot bind NULL; setNull does that.
	 */
	@Override
	public void setBoolean(int parameterIndex, boolean x) throws SQLException {
		getHandler().run(() -> preparedStatement.setBoolean(parameterIndex, x));
	}

	@Override
	public void setByte(int parameterIndex, byte x) throws SQLException {
		getHandler().run(() -> preparedStatement.setByte(parameterIndex, x));
	}

	/**
	 * Sent as VARBINARY or LONGVARBINARY depending on size.
	 */
	@Override
	public void setBytes(int parameterIndex, byte[] x) throws SQLException {
		getHandler().run(() -> preparedStatement.setBytes(parameterIndex, x));
	}

	/**
	 * Readers carry character data, and the lengths in these overloads count characters, not
	 * bytes.
	 */
	@Override
	public void setCharacterStream(int parameterIndex, Reader x) throws SQLException {
		getHandler().run(() -> preparedStatement.setCharacterStream(parameterIndex, x));
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader x, int length) throws SQLException {
		getHandler().run(() -> preparedStatement.setCharacterStream(parameterIndex, x, length));
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader x, long length) throws SQLException {
		getHandler().run(() -> preparedStatement.setCharacterStream(parameterIndex, x, length));
	}

	@Override
	public void setClob(int parameterIndex, Reader x) throws SQLException {
		getHandler().run(() -> preparedStatement.setClob(parameterIndex, x));
	}

	@Override
	public void setClob(int parameterIndex, Reader x, long length) throws SQLException {
		getHandler().run(() -> preparedStatement.setClob(parameterIndex, x, length));
	}

	@Override
	public void setClob(int parameterIndex, Clob x) throws SQLException {
		getHandler().run(() -> preparedStatement.setClob(parameterIndex, x));
	}

	/**
	 * Without a Calendar the driver builds the value in the JVM's default time zone; the Calendar
	 * overloads use the calendar's zone instead.
	 */
	@Override
	public void setDate(int parameterIndex, Date x) throws SQLException {
		getHandler().run(() -> preparedStatement.setDate(parameterIndex, x));
	}

	@Override
	public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
		getHandler().run(() -> preparedStatement.setDate(parameterIndex, x, cal));
	}

	/**
	 * double goes out as SQL DOUBLE and float as REAL.
	 */
	@Override
	public void setDouble(int parameterIndex, double x) throws SQLException {
		getHandler().run(() -> preparedStatement.setDouble(parameterIndex, x));
	}

	@Override
	public void setFloat(int parameterIndex, float x) throws SQLException {
		getHandler().run(() -> preparedStatement.setFloat(parameterIndex, x));
	}

	/**
	 * The driver converts Java int to SQL INTEGER, long to BIGINT, short to SMALLINT and byte to
	 * TINYINT.
	 */
	@Override
	public void setInt(int parameterIndex, int x) throws SQLException {
		getHandler().run(() -> preparedStatement.setInt(parameterIndex, x));
	}

	@Override
	public void setLong(int parameterIndex, long x) throws SQLException {
		getHandler().run(() -> preparedStatement.setLong(parameterIndex, x));
	}

	/**
	 * The N variants send national character data such as NCHAR and NVARCHAR.
	 */
	@Override
	public void setNCharacterStream(int parameterIndex, Reader x) throws SQLException {
		getHandler().run(() -> preparedStatement.setNCharacterStream(parameterIndex, x));
	}

	@Override
	public void setNCharacterStream(int parameterIndex, Reader x, long length) throws SQLException {
		getHandler().run(() -> preparedStatement.setNCharacterStream(parameterIndex, x, length));
	}

	@Override
	public void setNClob(int parameterIndex, Reader x) throws SQLException {
		getHandler().run(() -> preparedStatement.setNClob(parameterIndex, x));
	}

	@Override
	public void setNClob(int parameterIndex, Reader x, long length) throws SQLException {
		getHandler().run(() -> preparedStatement.setNClob(parameterIndex, x, length));
	}

	@Override
	public void setNClob(int parameterIndex, NClob x) throws SQLException {
		getHandler().run(() -> preparedStatement.setNClob(parameterIndex, x));
	}

	@Override
	public void setNString(int parameterIndex, String x) throws SQLException {
		getHandler().run(() -> preparedStatement.setNString(parameterIndex, x));
	}

	/**
	 * sqlType is a java.sql.Types code for the column, such as Types.VARCHAR.
	 */
	@Override
	public void setNull(int parameterIndex, int sqlType) throws SQLException {
		getHandler().run(() -> preparedStatement.setNull(parameterIndex, sqlType));
	}

	/**
	 * typeName is needed for user-defined and REF types.
	 */
	@Override
	public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
		getHandler().run(() -> preparedStatement.setNull(parameterIndex, sqlType, typeName));
	}

	/**
	 * The driver picks the SQL type from the Java class of x.
	 */
	@Override
	public void setObject(int parameterIndex, Object x) throws SQLException {
		getHandler().run(() -> preparedStatement.setObject(parameterIndex, x));
	}

	@Override
	public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
		getHandler().run(() -> preparedStatement.setObject(parameterIndex, x, targetSqlType));
	}

	/**
	 * scaleOrLength is the number of digits after the point for DECIMAL and NUMERIC, and the
	 * length for streams and readers.
	 */
	@Override
	public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
		getHandler().run(() -> preparedStatement.setObject(parameterIndex, x, targetSqlType, scaleOrLength));
	}

	/**
	 * The SQLType overloads take a JDBCType or a vendor type instead of a Types code.
	 */
	@Override
	public void setObject(int parameterIndex, Object x, SQLType targetSqlType) throws SQLException {
		getHandler().run(() -> preparedStatement.setObject(parameterIndex, x, targetSqlType));
	}

	@Override
	public void setObject(int parameterIndex, Object x, SQLType targetSqlType, int scaleOrLength) throws SQLException {
		getHandler().run(() -> preparedStatement.setObject(parameterIndex, x, targetSqlType, scaleOrLength));
	}

	/**
	 * A Ref points to an SQL structured type value in the database.
	 */
	@Override
	public void setRef(int parameterIndex, Ref x) throws SQLException {
		getHandler().run(() -> preparedStatement.setRef(parameterIndex, x));
	}

	@Override
	public void setRowId(int parameterIndex, RowId x) throws SQLException {
		getHandler().run(() -> preparedStatement.setRowId(parameterIndex, x));
	}

	@Override
	public void setSQLXML(int parameterIndex, SQLXML x) throws SQLException {
		getHandler().run(() -> preparedStatement.setSQLXML(parameterIndex, x));
	}

	@Override
	public void setShort(int parameterIndex, short x) throws SQLException {
		getHandler().run(() -> preparedStatement.setShort(parameterIndex, x));
	}

	/**
	 * Sent as VARCHAR or LONGVARCHAR depending on length.
	 */
	@Override
	public void setString(int parameterIndex, String x) throws SQLException {
		getHandler().run(() -> preparedStatement.setString(parameterIndex, x));
	}

	@Override
	public void setTime(int parameterIndex, Time x) throws SQLException {
		getHandler().run(() -> preparedStatement.setTime(parameterIndex, x));
	}

	@Override
	public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
		getHandler().run(() -> preparedStatement.setTime(parameterIndex, x, cal));
	}

	@Override
	public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
		getHandler().run(() -> preparedStatement.setTimestamp(parameterIndex, x));
	}

	/**
	 * Timestamp keeps nanoseconds, and the Calendar supplies the time zone.
	 */
	@Override
	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
		getHandler().run(() -> preparedStatement.setTimestamp(parameterIndex, x, cal));
	}

	/**
	 * Sent as a DATALINK value, per JDBC.
	 */
	@Override
	public void setURL(int parameterIndex, URL x) throws SQLException {
		getHandler().run(() -> preparedStatement.setURL(parameterIndex, x));
	}

	/**
	 * Deprecated in JDBC but still declared by PreparedStatement, so it must be implemented; the
	 * length is in bytes.
	 */
	@Override
	public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
		getHandler().run(() -> preparedStatement.setUnicodeStream(parameterIndex, x, length));
	}
}
