/*
 * Wraps a driver's CallableStatement so that every call on it is forwarded to the driver object.
 * This covers registering and reading stored-procedure out parameters and setting parameters by
 * name. Any SQLException raised is passed to a shared SQLExceptionHandler, and the exception it
 * returns is thrown in its place. The constructor passes the same statement, connection and
 * handler to IBISPreparedStatementWrapper. Index-based setters and the execute methods are not
 * declared here, so they come from that superclass chain. Getters that yield Ref, Blob, Clob,
 * NClob, Array or SQLXML return IBIS wrappers built with the same handler, so later errors on
 * those objects take the same route; every other value is returned exactly as the driver gives it.
 */
package com.velnonex.ibis.server.database.wrapping;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * 
 * wraps java.sql.CallableStatement objects into IBIS CallableStatement objects
 * 
 */
public class IBISCallableStatementWrapper extends IBISPreparedStatementWrapper implements CallableStatement {

	/**
	 * Holds the same object that is handed to the superclass, but typed as CallableStatement, so
	 * the out-parameter and name-based methods below can call it without a cast.
	 */
	private final CallableStatement callableStatement;
	/**
	 * Used by every catch block in this class and passed into each LOB wrapper it creates, so that
	 * errors from the statement and from the objects it returns go through one translation.
	 */
	private final SQLExceptionHandler handler;
	
	/**
	 * constructor
	 * @param callableStatement the wrapped statement
	 * @param connection the connection that was used to create this statement
	 * @param handler translates the SQLExceptions thrown by the wrapped statement
	 */
	public IBISCallableStatementWrapper(CallableStatement callableStatement, Connection connection, SQLExceptionHandler handler) {
		// Must run first, as Java requires, so the inherited PreparedStatement behaviour is wired
		// to the same driver statement and handler before this class stores its own typed
		// references.
		super(callableStatement, connection, handler);
		this.callableStatement = callableStatement;
		this.handler = handler;
	}
	/**
	 * Under the JDBC rules, out parameters must be registered before the statement is executed.
	 * Registering one here only forwards the request; the value is read afterwards through the
	 * getters below, using the same 1-based index.
	 */
	@Override
	public void registerOutParameter(int parameterIndex, int sqlType)
			throws SQLException {
		try {
			callableStatement.registerOutParameter(parameterIndex, sqlType);
		} catch(SQLException e) {
			// The handler returns the exception rather than throwing it, which lets the compiler
			// see that this method always exits here. Only SQLException is caught; runtime
			// exceptions from the driver pass through untouched.
			throw handler.handle(e);
		}
		
	}

	/**
	 * The scale argument is meant for NUMERIC and DECIMAL out parameters and sets how many digits
	 * after the decimal point the driver should keep.
	 */
	@Override
	public void registerOutParameter(int parameterIndex, int sqlType, int scale)
			throws SQLException {
		try {
			callableStatement.registerOutParameter(parameterIndex, sqlType, scale);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
		
	}

	/**
	 * Reports on the out parameter read most recently from the wrapped statement. Every getter
	 * here delegates to that one object, so the answer covers the last read made through any of
	 * this wrapper's getters.
	 */
	@Override
	public boolean wasNull() throws SQLException {
		try {
			return callableStatement.wasNull();
		} catch(SQLException e) {
			throw handler.handle(e);
		}
	}

	/**
	 * Uses a 1-based parameter position within the call's parameter list, as all index-based
	 * getters here do.
	 */
	@Override
	public String getString(int parameterIndex) throws SQLException {
		try {
			return callableStatement.getString(parameterIndex);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
	}

	/**
	 * Like the other primitive getters, this returns false (or 0) when the out parameter is SQL
	 * NULL, so callers must check wasNull afterwards to tell a null apart from a real value.
	 */
	@Override
	public boolean getBoolean(int parameterIndex) throws SQLException {
		try {
			return callableStatement.getBoolean(parameterIndex);
		} catch(SQLException e) {
			throw handler.handle(e);
		}}

	@Override
	public byte getByte(int parameterIndex) throws SQLException {
		try {
			return callableStatement.getByte(parameterIndex);
		} catch(SQLException e) {
			throw handler.handle(e);
		}}

	@Override
	public short getShort(int parameterIndex) throws SQLException {
		try {
			return callableStatement.getShort(parameterIndex);
		} catch(SQLException e) {
			throw handler.handle(e);
		}}

	/**
	 * For example, an INTEGER out parameter holding NULL comes back as 0, and only a following
	 * wasNull() call returning true shows that it was not a stored 0.
	 */
	@Override
	public int getInt(int parameterIndex) throws SQLException {
		try {
			return callableStatement.getInt(parameterIndex);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
	}

	@Override
	public long getLong(int parameterIndex) throws SQLException {
		try {
			return callableStatement.getLong(parameterIndex);
		} catch(SQLException e) {
			throw handler.handle(e);
		}}

	@Override
	public float getFloat(int parameterIndex) throws SQLException {
		try {
			return callableStatement.getFloat(parameterIndex);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
	}

	@Override
	public double getDouble(int parameterIndex) throws SQLException {
		try {
			return callableStatement.getDouble(parameterIndex);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
	}

	/**
	 * The interface method is deprecated, but the class must still implement it. The annotation
	 * only silences the warning; the call is forwarded with its caller-chosen scale.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public BigDecimal getBigDecimal(int parameterIndex, int scale)
			throws SQLException {
		try {
			return callableStatement.getBigDecimal(parameterIndex, scale);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
	}

	/**
	 * The array comes straight from the driver and is not copied by this wrapper.
	 */
	@Override
	public byte[] getBytes(int parameterIndex) throws SQLException {
		try {
			return callableStatement.getBytes(parameterIndex);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
	}

	/**
	 * Without a Calendar argument, the driver uses the JVM's default time zone to build the value;
	 * the Calendar overloads further down let the caller choose it.
	 */
	@Override
	public Date getDate(int parameterIndex) throws SQLException {
		try {
			return callableStatement.getDate(parameterIndex);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
	}

	@Override
	public Time getTime(int parameterIndex) throws SQLException {
		try {
			return callableStatement.getTime(parameterIndex);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
	}

	@Override
	public Timestamp getTimestamp(int parameterIndex) throws SQLException {
		try {
			return callableStatement.getTimestamp(parameterIndex);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
	}

	/**
	 * The driver's object is returned as is. If it happens to be a Blob, Clob or similar, it is
	 * not wrapped the way getBlob or getClob wrap theirs, so errors on it bypass the handler.
	 */
	@Override
	public Object getObject(int parameterIndex) throws SQLException {
		try {
			return callableStatement.getObject(parameterIndex);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
	}

	/**
	 * This overload has no scale argument, so the value keeps whatever precision the driver
	 * reports for the out parameter.
	 */
	@Override
	public BigDecimal getBigDecimal(int parameterIndex) throws SQLException {
		try {
			return callableStatement.getBigDecimal(parameterIndex);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
	}

	/**
	 * The map tells the driver which Java class to build for each SQL user-defined type name it
	 * meets while converting the value.
	 */
	@Override
	public Object getObject(int parameterIndex, Map<String, Class<?>> map)
			throws SQLException {
		try {
			return callableStatement.getObject(parameterIndex, map);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
	}

	/**
	 * Index-based counterpart of the name-based getRef below; both wrap the driver's Ref.
	 */
	@Override
	public Ref getRef(int parameterIndex) throws SQLException {
		try {
			// The driver call runs before the wrapper is constructed, so a failing call creates no
			// wrapper. Because the result is always passed to a constructor, callers receive a
			// wrapper object even when the driver returns null.
			return new IBISRefWrapper(callableStatement.getRef(parameterIndex), handler);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
	}

	/**
	 * Same pattern as getRef: the Blob is wrapped with the shared handler so its own SQLExceptions
	 * are translated too.
	 */
	@Override
	public Blob getBlob(int parameterIndex) throws SQLException {
		try {
			return new IBISBlobWrapper(callableStatement.getBlob(parameterIndex), handler);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
	}

	@Override
	public Clob getClob(int parameterIndex) throws SQLException {
		try {
			return new IBISClobWrapper(callableStatement.getClob(parameterIndex), handler);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
	}

	/**
	 * The Array wrapper gets the same handler, so exceptions from reading array elements follow
	 * the statement's error route.
	 */
	@Override
	public Array getArray(int parameterIndex) throws SQLException {
		try {
			return new IBISArrayWrapper(callableStatement.getArray(parameterIndex), handler);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
	}

	/**
	 * The Calendar supplies the time zone the driver uses to build the Date when the database
	 * value carries none.
	 */
	@Override
	public Date getDate(int parameterIndex, Calendar cal) throws SQLException {
		try {
			return callableStatement.getDate(parameterIndex, cal);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
	}

	@Override
	public Time getTime(int parameterIndex, Calendar cal) throws SQLException {
		try {
			return callableStatement.getTime(parameterIndex, cal);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
	}

	@Override
	public Timestamp getTimestamp(int parameterIndex, Calendar cal)
			throws SQLException {
		try {
			return callableStatement.getTimestamp(parameterIndex, cal);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
	}

	/**
	 * The typeName form is for user-defined and REF out parameters, where the SQL type code alone
	 * does not identify the type.
	 */
	@Override
	public void registerOutParameter(int parameterIndex, int sqlType,
			String typeName) throws SQLException {
		try {
			callableStatement.registerOutParameter(parameterIndex, sqlType, typeName);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
		
	}

	/**
	 * Name-based registration; the name must match the procedure's parameter as the driver knows
	 * it. Values registered this way are read with the String-keyed getters further down.
	 */
	@Override
	public void registerOutParameter(String parameterName, int sqlType)
			throws SQLException {
		try {
			callableStatement.registerOutParameter(parameterName, sqlType);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
		
	}

	@Override
	public void registerOutParameter(String parameterName, int sqlType,
			int scale) throws SQLException {
		try {
			callableStatement.registerOutParameter(parameterName, sqlType, scale);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
		
	}

	@Override
	public void registerOutParameter(String parameterName, int sqlType,
			String typeName) throws SQLException {
		try {
			callableStatement.registerOutParameter(parameterName, sqlType, typeName);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
		
	}

	/**
	 * The URL object comes straight from the driver; no wrapper or copy is made here.
	 */
	@Override
	public URL getURL(int parameterIndex) throws SQLException {
		try {
			return callableStatement.getURL(parameterIndex);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
	}

	/**
	 * This is the first of the name-based setters declared here. Index-based setters with the same
	 * value types are inherited from the superclass.
	 */
	@Override
	public void setURL(String parameterName, URL val) throws SQLException {
		try {
			callableStatement.setURL(parameterName, val);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
		
	}

	/**
	 * The sqlType code tells the driver which SQL type the NULL stands for. Some databases need it
	 * to pick the right procedure signature.
	 */
	@Override
	public void setNull(String parameterName, int sqlType) throws SQLException {
		try {
			callableStatement.setNull(parameterName, sqlType);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
		
	}

	@Override
	public void setBoolean(String parameterName, boolean x) throws SQLException {
		try {
			callableStatement.setBoolean(parameterName, x);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
		
	}

	@Override
	public void setByte(String parameterName, byte x) throws SQLException {
		try {
			callableStatement.setByte(parameterName, x);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
		
	}

	@Override
	public void setShort(String parameterName, short x) throws SQLException {
		try {
			callableStatement.setShort(parameterName, x);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
		
	}

	@Override
	public void setInt(String parameterName, int x) throws SQLException {
		try {
			callableStatement.setInt(parameterName, x);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
		
	}

	@Override
	public void setLong(String parameterName, long x) throws SQLException {
		try {
			callableStatement.setLong(parameterName, x);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
		
	}

	@Override
	public void setFloat(String parameterName, float x) throws SQLException {
		try {
			callableStatement.setFloat(parameterName, x);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
		
	}

	@Override
	public void setDouble(String parameterName, double x) throws SQLException {
		try {
			callableStatement.setDouble(parameterName, x);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
		
	}

	@Override
	public void setBigDecimal(String parameterName, BigDecimal x)
			throws SQLException {
		try {
			callableStatement.setBigDecimal(parameterName, x);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
		
	}

	/**
	 * All name-based setters here share the same shape: forward the name and value unchanged, and
	 * translate only a failing SQLException.
	 */
	@Override
	public void setString(String parameterName, String x) throws SQLException {
		try {
			callableStatement.setString(parameterName, x);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
		
	}

	@Override
	public void setBytes(String parameterName, byte[] x) throws SQLException {
		try {
			callableStatement.setBytes(parameterName, x);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
		
	}

	@Override
	public void setDate(String parameterName, Date x) throws SQLException {
		try {
			callableStatement.setDate(parameterName, x);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
		
	}

	@Override
	public void setTime(String parameterName, Time x) throws SQLException {
		try {
			callableStatement.setTime(parameterName, x);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
		
	}

	@Override
	public void setTimestamp(String parameterName, Timestamp x)
			throws SQLException {
		try {
			callableStatement.setTimestamp(parameterName, x);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
		
	}

	/**
	 * The int-length stream setters hand the stream itself to the driver. Under JDBC the driver
	 * may read it only when the statement executes, so the caller must keep it open until then.
	 */
	@Override
	public void setAsciiStream(String parameterName, InputStream x, int length)
			throws SQLException {
		try {
			callableStatement.setAsciiStream(parameterName, x, length);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
		
	}

	@Override
	public void setBinaryStream(String parameterName, InputStream x, int length)
			throws SQLException {
		try {
			callableStatement.setBinaryStream(parameterName, x, length);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
		
	}

	/**
	 * The scale argument is applied only when the target type is DECIMAL or NUMERIC; for other
	 * target types the driver ignores it.
	 */
	@Override
	public void setObject(String parameterName, Object x, int targetSqlType,
			int scale) throws SQLException {
		try {
			callableStatement.setObject(parameterName, x, targetSqlType, scale);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
		
	}

	@Override
	public void setObject(String parameterName, Object x, int targetSqlType)
			throws SQLException {
		try {
			callableStatement.setObject(parameterName, x, targetSqlType);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
		
	}

	/**
	 * With no target type given, the driver chooses the SQL type from the Java class of x.
	 */
	@Override
	public void setObject(String parameterName, Object x) throws SQLException {
		try {
			callableStatement.setObject(parameterName, x);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
		
	}

	@Override
	public void setCharacterStream(String parameterName, Reader reader,
			int length) throws SQLException {
		try {
			callableStatement.setCharacterStream(parameterName, reader, length);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
		
	}

	/**
	 * As with the Calendar getters, the Calendar here supplies the time zone used to turn the Java
	 * value into the database value.
	 */
	@Override
	public void setDate(String parameterName, Date x, Calendar cal)
			throws SQLException {
		try {
			callableStatement.setDate(parameterName, x, cal);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
		
	}

	@Override
	public void setTime(String parameterName, Time x, Calendar cal)
			throws SQLException {
		try {
			callableStatement.setTime(parameterName, x, cal);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
		
	}

	@Override
	public void setTimestamp(String parameterName, Timestamp x, Calendar cal)
			throws SQLException {
		try {
			callableStatement.setTimestamp(parameterName, x, cal);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
		
	}

	/**
	 * The typeName form of setNull is for user-defined and REF parameters, where the type code
	 * alone does not name the SQL type.
	 */
	@Override
	public void setNull(String parameterName, int sqlType, String typeName)
			throws SQLException {
		try {
			callableStatement.setNull(parameterName, sqlType, typeName);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
		
	}

	/**
	 * The name-based getters mirror the index-based ones above: same return rules, same null
	 * handling, and the same need to call wasNull after primitive reads.
	 */
	@Override
	public String getString(String parameterName) throws SQLException {
		try {
			return callableStatement.getString(parameterName);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
	}

	@Override
	public boolean getBoolean(String parameterName) throws SQLException {
		try {
			return callableStatement.getBoolean(parameterName);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
	}

	@Override
	public byte getByte(String parameterName) throws SQLException {
		try {
			return callableStatement.getByte(parameterName);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
	}

	@Override
	public short getShort(String parameterName) throws SQLException {
		try {
			return callableStatement.getShort(parameterName);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
	}

	@Override
	public int getInt(String parameterName) throws SQLException {
		try {
			return callableStatement.getInt(parameterName);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
	}

	@Override
	public long getLong(String parameterName) throws SQLException {
		try {
			return callableStatement.getLong(parameterName);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
	}

	@Override
	public float getFloat(String parameterName) throws SQLException {
		try {
			return callableStatement.getFloat(parameterName);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
	}

	@Override
	public double getDouble(String parameterName) throws SQLException {
		try {
			return callableStatement.getDouble(parameterName);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
	}

	@Override
	public byte[] getBytes(String parameterName) throws SQLException {
		try {
			return callableStatement.getBytes(parameterName);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
	}

	@Override
	public Date getDate(String parameterName) throws SQLException {
		try {
			return callableStatement.getDate(parameterName);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
	}

	@Override
	public Time getTime(String parameterName) throws SQLException {
		try {
			return callableStatement.getTime(parameterName);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
	}

	@Override
	public Timestamp getTimestamp(String parameterName) throws SQLException {
		try {
			return callableStatement.getTimestamp(parameterName);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
	}

	/**
	 * As with the index form, the driver's object is returned unwrapped, whatever type it is.
	 */
	@Override
	public Object getObject(String parameterName) throws SQLException {
		try {
			return callableStatement.getObject(parameterName);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
	}

	@Override
	public BigDecimal getBigDecimal(String parameterName) throws SQLException {
		try {
			return callableStatement.getBigDecimal(parameterName);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
	}

	@Override
	public Object getObject(String parameterName, Map<String, Class<?>> map)
			throws SQLException {
		try {
			return callableStatement.getObject(parameterName, map);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
	}

	/**
	 * Like every LOB-style getter in this class, this returns a new IBIS wrapper that shares the
	 * handler, so errors raised later on the returned object are translated too.
	 */
	@Override
	public Ref getRef(String parameterName) throws SQLException {
		try {
			return new IBISRefWrapper(callableStatement.getRef(parameterName), handler);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
	}

	@Override
	public Blob getBlob(String parameterName) throws SQLException {
		try {
			return new IBISBlobWrapper(callableStatement.getBlob(parameterName), handler);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
	}

	@Override
	public Clob getClob(String parameterName) throws SQLException {
		try {
			return new IBISClobWrapper(callableStatement.getClob(parameterName), handler);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
	}

	@Override
	public Array getArray(String parameterName) throws SQLException {
		try {
			return new IBISArrayWrapper(callableStatement.getArray(parameterName), handler);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
	}

	@Override
	public Date getDate(String parameterName, Calendar cal) throws SQLException {
		try {
			return callableStatement.getDate(parameterName, cal);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
	}

	@Override
	public Time getTime(String parameterName, Calendar cal) throws SQLException {
		try {
			return callableStatement.getTime(parameterName, cal);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
	}

	@Override
	public Timestamp getTimestamp(String parameterName, Calendar cal)
			throws SQLException {
		try {
			return callableStatement.getTimestamp(parameterName, cal);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
	}

	@Override
	public URL getURL(String parameterName) throws SQLException {
		try {
			return callableStatement.getURL(parameterName);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
	}
	/**
	 * Unlike the LOB getters, a RowId is returned exactly as the driver gives it, with no wrapper.
	 */
	@Override
	public RowId getRowId(int parameterIndex) throws SQLException {
		try {
			return callableStatement.getRowId(parameterIndex);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
	}
	@Override
	public RowId getRowId(String parameterName) throws SQLException {
		try {
			return callableStatement.getRowId(parameterName);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
	}
	/**
	 * Row ids, NString values and NClob values passed in by name go to the driver unchanged.
	 */
	@Override
	public void setRowId(String parameterName, RowId x) throws SQLException {
		try {
			callableStatement.setRowId(parameterName, x);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
	}
	/**
	 * The N-variants ask the driver to treat the value as national character data rather than
	 * ordinary character data.
	 */
	@Override
	public void setNString(String parameterName, String value) throws SQLException {
		try {
			callableStatement.setNString(parameterName, value);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
	}
	/**
	 * The long-length stream setters differ from the int-length ones only in the width of the
	 * length argument, which allows lengths above Integer.MAX_VALUE to be passed.
	 */
	@Override
	public void setNCharacterStream(String parameterName, Reader value,
			long length) throws SQLException {
		try {
			callableStatement.setNCharacterStream(parameterName, value, length);
		} catch(SQLException e) {
			throw handler.handle(e);
		}

	}
	/**
	 * The NClob object is handed to the driver exactly as the caller supplied it.
	 */
	@Override
	public void setNClob(String parameterName, NClob value) throws SQLException {
		try {
			callableStatement.setNClob(parameterName, value);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
	}
	@Override
	public void setClob(String parameterName, Reader reader, long length)
			throws SQLException {
		try {
			callableStatement.setClob(parameterName, reader, length);
		} catch(SQLException e) {
			throw handler.handle(e);
		}

	}
	@Override
	public void setBlob(String parameterName, InputStream inputStream,
			long length) throws SQLException {
		try {
			callableStatement.setBlob(parameterName, inputStream, length);
		} catch(SQLException e) {
			throw handler.handle(e);
		}

	}
	@Override
	public void setNClob(String parameterName, Reader reader, long length)
			throws SQLException {
		try {
			callableStatement.setNClob(parameterName, reader, length);
		} catch(SQLException e) {
			throw handler.handle(e);
		}

	}
	/**
	 * The NClob is wrapped in the same way as the Clob, with the shared handler.
	 */
	@Override
	public NClob getNClob(int parameterIndex) throws SQLException {
		try {
			return new IBISNClobWrapper(callableStatement.getNClob(parameterIndex), handler);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
	}
	@Override
	public NClob getNClob(String parameterName) throws SQLException {
		try {
			return new IBISNClobWrapper(callableStatement.getNClob(parameterName), handler);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
	}
	@Override
	public void setSQLXML(String parameterName, SQLXML xmlObject)
			throws SQLException {
		try {
			callableStatement.setSQLXML(parameterName, xmlObject);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
	}
	/**
	 * The SQLXML wrapper also receives the handler, so failures while reading or writing its XML
	 * content go through the same translation.
	 */
	@Override
	public SQLXML getSQLXML(int parameterIndex) throws SQLException {
		try {
			return new IBISSQLXMLWrapper(callableStatement.getSQLXML(parameterIndex), handler);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
	}
	@Override
	public SQLXML getSQLXML(String parameterName) throws SQLException {
		try {
			return new IBISSQLXMLWrapper(callableStatement.getSQLXML(parameterName), handler);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
	}
	@Override
	public String getNString(int parameterIndex) throws SQLException {
		try {
			return callableStatement.getNString(parameterIndex);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
	}
	@Override
	public String getNString(String parameterName) throws SQLException {
		try {
			return callableStatement.getNString(parameterName);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
	}
	/**
	 * The Reader is returned directly. Any IOException raised while reading from it is not an
	 * SQLException, so it never reaches the handler.
	 */
	@Override
	public Reader getNCharacterStream(int parameterIndex) throws SQLException {
		try {
			return callableStatement.getNCharacterStream(parameterIndex);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
	}
	@Override
	public Reader getNCharacterStream(String parameterName) throws SQLException {
		try {
			return callableStatement.getNCharacterStream(parameterName);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
	}
	/**
	 * Same as getNCharacterStream: the driver's Reader is returned without a wrapper.
	 */
	@Override
	public Reader getCharacterStream(int parameterIndex) throws SQLException {
		try {
			return callableStatement.getCharacterStream(parameterIndex);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
	}
	@Override
	public Reader getCharacterStream(String parameterName) throws SQLException {
		try {
			return callableStatement.getCharacterStream(parameterName);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
	}
	/**
	 * The Blob and Clob given here go to the driver as the caller supplied them, whether they are
	 * driver objects or IBIS wrappers.
	 */
	@Override
	public void setBlob(String parameterName, Blob x) throws SQLException {
		try {
			callableStatement.setBlob(parameterName, x);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
	}
	@Override
	public void setClob(String parameterName, Clob x) throws SQLException {
		try {
			callableStatement.setClob(parameterName, x);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
	}
	@Override
	public void setAsciiStream(String parameterName, InputStream x, long length)
			throws SQLException {
		try {
			callableStatement.setAsciiStream(parameterName, x, length);
		} catch(SQLException e) {
			throw handler.handle(e);
		}

	}
	@Override
	public void setBinaryStream(String parameterName, InputStream x, long length)
			throws SQLException {
		try {
			callableStatement.setBinaryStream(parameterName, x, length);
		} catch(SQLException e) {
			throw handler.handle(e);
		}

	}
	@Override
	public void setCharacterStream(String parameterName, Reader reader,
			long length) throws SQLException {
		try {
			callableStatement.setCharacterStream(parameterName, reader, length);
		} catch(SQLException e) {
			throw handler.handle(e);
		}

	}
	/**
	 * The setters without a length argument leave it to the driver to read the stream until its
	 * end, so the caller need not know the size in advance.
	 */
	@Override
	public void setAsciiStream(String parameterName, InputStream x)
			throws SQLException {
		try {
			callableStatement.setAsciiStream(parameterName, x);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
	}
	@Override
	public void setBinaryStream(String parameterName, InputStream x)
			throws SQLException {
		try {
			callableStatement.setBinaryStream(parameterName, x);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
	}
	@Override
	public void setCharacterStream(String parameterName, Reader reader)
			throws SQLException {
		try {
			callableStatement.setCharacterStream(parameterName, reader);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
	}
	@Override
	public void setNCharacterStream(String parameterName, Reader value)
			throws SQLException {
		try {
			callableStatement.setNCharacterStream(parameterName, value);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
	}
	@Override
	public void setClob(String parameterName, Reader reader) throws SQLException {
		try {
			callableStatement.setClob(parameterName, reader);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
	}
	/**
	 * The InputStream becomes the BLOB content. This form has no length, so the driver reads until
	 * the end of the stream.
	 */
	@Override
	public void setBlob(String parameterName, InputStream inputStream)
			throws SQLException {
		try {
			callableStatement.setBlob(parameterName, inputStream);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
	}
	/**
	 * The NClob content is taken from the reader until its end, as with the other setters that
	 * have no length argument.
	 */
	@Override
	public void setNClob(String parameterName, Reader reader)
			throws SQLException {
		try {
			callableStatement.setNClob(parameterName, reader);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
	}
	/**
	 * The driver converts the out parameter to the requested class; a conversion it does not
	 * support fails with an SQLException that is then passed to the handler.
	 */
	@Override
	public <T> T getObject(int parameterIndex, Class<T> type)
				throws SQLException {
		try {
			return callableStatement.getObject(parameterIndex, type);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
	}
	/**
	 * Name-based form of the typed getObject; the result is returned without a wrapper even when
	 * the requested type is a LOB interface.
	 */
	@Override
	public <T> T getObject(String parameterName, Class<T> type)
				throws SQLException {
		try {
			return callableStatement.getObject(parameterName, type);
		} catch(SQLException e) {
			throw handler.handle(e);
		}
	}
}
