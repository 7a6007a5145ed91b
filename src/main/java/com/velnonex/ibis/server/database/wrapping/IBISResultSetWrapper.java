/*
 * Adapts a driver ResultSet so every JDBC operation on it passes through one SQLExceptionHandler:
 * methods that return a value hand a lambda to handler.call and return its result, and void ones
 * hand a lambda to handler.run. The wrapper holds no cursor, row or closed state of its own. All
 * of that stays in the delegate, so calls may be made in exactly the order the delegate would
 * accept. Getters for Array, Blob, Clob, NClob, Ref and SQLXML wrap each non-null result with the
 * same handler, which extends the routing to later calls on those objects. Every other returned
 * object, including streams, metadata, the statement and values from getObject, reaches the caller
 * as the delegate produced it.
 */
package com.velnonex.ibis.server.database.wrapping;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLType;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Forwards every call to the wrapped ResultSet and replaces any SQLException with what the shared
 * handler returns. Blobs, clobs, arrays, refs and SQLXML values it hands out are wrapped the same way.
 */
public class IBISResultSetWrapper implements ResultSet {

	/**
	 * The delegate that receives every call; it is final and set only in the constructor, so a
	 * wrapper never switches to another result set.
	 */
	private final ResultSet resultSet;
	/**
	 * Shared with every child wrapper this class creates, so failures on a Blob or Array read from
	 * a row are routed through the same handler as failures on the row itself.
	 */
	private final SQLExceptionHandler handler;

	/**
	 * Neither argument is checked; a null delegate shows up only when the first forwarded method
	 * runs its lambda, not at construction.
	 */
	public IBISResultSetWrapper(ResultSet resultSet, SQLExceptionHandler handler) {
		this.resultSet = resultSet;
		this.handler = handler;
	}

	/**
	 * Cursor moves are forwarded as is: the row argument, including negative values counted from
	 * the end, reaches the delegate unchanged, and its boolean answer comes back through
	 * handler.call.
	 */
	@Override
	public boolean absolute(int row) throws SQLException {
		return handler.call(() -> resultSet.absolute(row));
	}

	@Override
	public void afterLast() throws SQLException {
		handler.run(() -> resultSet.afterLast());
	}

	/**
	 * beforeFirst and afterLast return nothing, so they use handler.run; on a forward-only
	 * delegate the delegate decides whether they are allowed.
	 */
	@Override
	public void beforeFirst() throws SQLException {
		handler.run(() -> resultSet.beforeFirst());
	}

	/**
	 * Discards staged column updates inside the delegate; it must come before updateRow to have
	 * any effect there.
	 */
	@Override
	public void cancelRowUpdates() throws SQLException {
		handler.run(() -> resultSet.cancelRowUpdates());
	}

	@Override
	public void clearWarnings() throws SQLException {
		handler.run(() -> resultSet.clearWarnings());
	}

	/**
	 * Closing goes through the handler like any other call; the wrapper records nothing, so
	 * isClosed later asks the delegate rather than a local flag.
	 */
	@Override
	public void close() throws SQLException {
		handler.run(() -> resultSet.close());
	}

	/**
	 * Deletes the current row in the delegate; rowDeleted below then reports on it, again from the
	 * delegate.
	 */
	@Override
	public void deleteRow() throws SQLException {
		handler.run(() -> resultSet.deleteRow());
	}

	/**
	 * Labels are passed unchanged, so matching rules such as case sensitivity are whatever the
	 * delegate applies.
	 */
	@Override
	public int findColumn(String columnLabel) throws SQLException {
		return handler.call(() -> resultSet.findColumn(columnLabel));
	}

	/**
	 * Positioning methods that return boolean report whether the cursor landed on a row; the
	 * wrapper only carries that answer back.
	 */
	@Override
	public boolean first() throws SQLException {
		return handler.call(() -> resultSet.first());
	}

	/**
	 * The fetch runs inside the handler and the wrapping after it returns; a SQL NULL column
	 * yields null and is returned as null, not as a wrapper around nothing.
	 */
	@Override
	public Array getArray(int columnIndex) throws SQLException {
		Array r = handler.call(() -> resultSet.getArray(columnIndex));
		// The new wrapper receives the same handler, so calls made on the array later follow the
		// same exception path.
		return r == null ? null : new IBISArrayWrapper(r, handler);
	}

	@Override
	public Array getArray(String columnLabel) throws SQLException {
		Array r = handler.call(() -> resultSet.getArray(columnLabel));
		return r == null ? null : new IBISArrayWrapper(r, handler);
	}

	/**
	 * Streams are returned unwrapped: reading from them raises IOException from the driver's
	 * stream directly, never through the handler.
	 */
	@Override
	public InputStream getAsciiStream(int columnIndex) throws SQLException {
		return handler.call(() -> resultSet.getAsciiStream(columnIndex));
	}

	@Override
	public InputStream getAsciiStream(String columnLabel) throws SQLException {
		return handler.call(() -> resultSet.getAsciiStream(columnLabel));
	}

	/**
	 * Numeric getters come in index and label pairs; both forms forward the argument exactly, with
	 * column indexes starting at 1 as JDBC defines.
	 */
	@Override
	public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
		return handler.call(() -> resultSet.getBigDecimal(columnIndex));
	}

	/**
	 * The scale overload is forwarded to the matching delegate overload; rounding to that scale is
	 * left entirely to the driver.
	 */
	@Override
	public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
		return handler.call(() -> resultSet.getBigDecimal(columnIndex, scale));
	}

	@Override
	public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
		return handler.call(() -> resultSet.getBigDecimal(columnLabel));
	}

	@Override
	public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
		return handler.call(() -> resultSet.getBigDecimal(columnLabel, scale));
	}

	@Override
	public InputStream getBinaryStream(int columnIndex) throws SQLException {
		return handler.call(() -> resultSet.getBinaryStream(columnIndex));
	}

	@Override
	public InputStream getBinaryStream(String columnLabel) throws SQLException {
		return handler.call(() -> resultSet.getBinaryStream(columnLabel));
	}

	/**
	 * Same two-step pattern as getArray: fetch through handler.call, then wrap only a non-null
	 * Blob so its later reads and writes use the handler.
	 */
	@Override
	public Blob getBlob(int columnIndex) throws SQLException {
		Blob r = handler.call(() -> resultSet.getBlob(columnIndex));
		return r == null ? null : new IBISBlobWrapper(r, handler);
	}

	@Override
	public Blob getBlob(String columnLabel) throws SQLException {
		Blob r = handler.call(() -> resultSet.getBlob(columnLabel));
		return r == null ? null : new IBISBlobWrapper(r, handler);
	}

	/**
	 * Primitive getters return the delegate's value for SQL NULL, which JDBC defines as false or
	 * zero, so callers must check wasNull to tell NULL from a real zero.
	 */
	@Override
	public boolean getBoolean(int columnIndex) throws SQLException {
		return handler.call(() -> resultSet.getBoolean(columnIndex));
	}

	@Override
	public boolean getBoolean(String columnLabel) throws SQLException {
		return handler.call(() -> resultSet.getBoolean(columnLabel));
	}

	@Override
	public byte getByte(int columnIndex) throws SQLException {
		return handler.call(() -> resultSet.getByte(columnIndex));
	}

	@Override
	public byte getByte(String columnLabel) throws SQLException {
		return handler.call(() -> resultSet.getByte(columnLabel));
	}

	/**
	 * The byte array is returned as the delegate produced it; this method makes no copy.
	 */
	@Override
	public byte[] getBytes(int columnIndex) throws SQLException {
		return handler.call(() -> resultSet.getBytes(columnIndex));
	}

	@Override
	public byte[] getBytes(String columnLabel) throws SQLException {
		return handler.call(() -> resultSet.getBytes(columnLabel));
	}

	@Override
	public Reader getCharacterStream(int columnIndex) throws SQLException {
		return handler.call(() -> resultSet.getCharacterStream(columnIndex));
	}

	@Override
	public Reader getCharacterStream(String columnLabel) throws SQLException {
		return handler.call(() -> resultSet.getCharacterStream(columnLabel));
	}

	/**
	 * Clob results are wrapped with IBISClobWrapper under the same null rule as the other
	 * large-object getters.
	 */
	@Override
	public Clob getClob(int columnIndex) throws SQLException {
		Clob r = handler.call(() -> resultSet.getClob(columnIndex));
		return r == null ? null : new IBISClobWrapper(r, handler);
	}

	@Override
	public Clob getClob(String columnLabel) throws SQLException {
		Clob r = handler.call(() -> resultSet.getClob(columnLabel));
		return r == null ? null : new IBISClobWrapper(r, handler);
	}

	/**
	 * Concurrency, holdability and type are fixed properties of the delegate, read afresh on each
	 * call.
	 */
	@Override
	public int getConcurrency() throws SQLException {
		return handler.call(() -> resultSet.getConcurrency());
	}

	@Override
	public String getCursorName() throws SQLException {
		return handler.call(() -> resultSet.getCursorName());
	}

	@Override
	public Date getDate(int columnIndex) throws SQLException {
		return handler.call(() -> resultSet.getDate(columnIndex));
	}

	/**
	 * The Calendar is handed through untouched; any time-zone adjustment it drives happens inside
	 * the delegate.
	 */
	@Override
	public Date getDate(int columnIndex, Calendar cal) throws SQLException {
		return handler.call(() -> resultSet.getDate(columnIndex, cal));
	}

	@Override
	public Date getDate(String columnLabel) throws SQLException {
		return handler.call(() -> resultSet.getDate(columnLabel));
	}

	@Override
	public Date getDate(String columnLabel, Calendar cal) throws SQLException {
		return handler.call(() -> resultSet.getDate(columnLabel, cal));
	}

	@Override
	public double getDouble(int columnIndex) throws SQLException {
		return handler.call(() -> resultSet.getDouble(columnIndex));
	}

	@Override
	public double getDouble(String columnLabel) throws SQLException {
		return handler.call(() -> resultSet.getDouble(columnLabel));
	}

	/**
	 * Fetch settings are read from the delegate on every call; the wrapper caches none of them, so
	 * setFetchSize and getFetchSize report the driver's own values.
	 */
	@Override
	public int getFetchDirection() throws SQLException {
		return handler.call(() -> resultSet.getFetchDirection());
	}

	@Override
	public int getFetchSize() throws SQLException {
		return handler.call(() -> resultSet.getFetchSize());
	}

	@Override
	public float getFloat(int columnIndex) throws SQLException {
		return handler.call(() -> resultSet.getFloat(columnIndex));
	}

	@Override
	public float getFloat(String columnLabel) throws SQLException {
		return handler.call(() -> resultSet.getFloat(columnLabel));
	}

	@Override
	public int getHoldability() throws SQLException {
		return handler.call(() -> resultSet.getHoldability());
	}

	/**
	 * getInt and getLong return whatever the delegate converts the column to; any overflow or
	 * conversion failure is the delegate's SQLException, routed through the handler.
	 */
	@Override
	public int getInt(int columnIndex) throws SQLException {
		return handler.call(() -> resultSet.getInt(columnIndex));
	}

	@Override
	public int getInt(String columnLabel) throws SQLException {
		return handler.call(() -> resultSet.getInt(columnLabel));
	}

	@Override
	public long getLong(int columnIndex) throws SQLException {
		return handler.call(() -> resultSet.getLong(columnIndex));
	}

	@Override
	public long getLong(String columnLabel) throws SQLException {
		return handler.call(() -> resultSet.getLong(columnLabel));
	}

	/**
	 * The metadata object is returned unwrapped, so exceptions from its own methods reach the
	 * caller without passing through the handler.
	 */
	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		return handler.call(() -> resultSet.getMetaData());
	}

	@Override
	public Reader getNCharacterStream(int columnIndex) throws SQLException {
		return handler.call(() -> resultSet.getNCharacterStream(columnIndex));
	}

	@Override
	public Reader getNCharacterStream(String columnLabel) throws SQLException {
		return handler.call(() -> resultSet.getNCharacterStream(columnLabel));
	}

	/**
	 * NClob results use IBISNClobWrapper, which the return type requires to be an NClob, with the
	 * same null rule and handler.
	 */
	@Override
	public NClob getNClob(int columnIndex) throws SQLException {
		NClob r = handler.call(() -> resultSet.getNClob(columnIndex));
		return r == null ? null : new IBISNClobWrapper(r, handler);
	}

	@Override
	public NClob getNClob(String columnLabel) throws SQLException {
		NClob r = handler.call(() -> resultSet.getNClob(columnLabel));
		return r == null ? null : new IBISNClobWrapper(r, handler);
	}

	@Override
	public String getNString(int columnIndex) throws SQLException {
		return handler.call(() -> resultSet.getNString(columnIndex));
	}

	@Override
	public String getNString(String columnLabel) throws SQLException {
		return handler.call(() -> resultSet.getNString(columnLabel));
	}

	/**
	 * Only the typed getters wrap large objects; a Blob, Clob, Array or Ref obtained through any
	 * getObject overload is the driver's own instance and bypasses the handler.
	 */
	@Override
	public Object getObject(int columnIndex) throws SQLException {
		return handler.call(() -> resultSet.getObject(columnIndex));
	}

	/**
	 * The requested Class and, in the map overloads, the type map are captured by the lambda and
	 * passed to the delegate unchanged.
	 */
	@Override
	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
		return handler.call(() -> resultSet.getObject(columnIndex, type));
	}

	@Override
	public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException {
		return handler.call(() -> resultSet.getObject(columnIndex, map));
	}

	@Override
	public Object getObject(String columnLabel) throws SQLException {
		return handler.call(() -> resultSet.getObject(columnLabel));
	}

	@Override
	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
		return handler.call(() -> resultSet.getObject(columnLabel, type));
	}

	@Override
	public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException {
		return handler.call(() -> resultSet.getObject(columnLabel, map));
	}

	/**
	 * Ref columns are wrapped in IBISRefWrapper, so getObject and setObject on the returned
	 * reference are routed too.
	 */
	@Override
	public Ref getRef(int columnIndex) throws SQLException {
		Ref r = handler.call(() -> resultSet.getRef(columnIndex));
		return r == null ? null : new IBISRefWrapper(r, handler);
	}

	@Override
	public Ref getRef(String columnLabel) throws SQLException {
		Ref r = handler.call(() -> resultSet.getRef(columnLabel));
		return r == null ? null : new IBISRefWrapper(r, handler);
	}

	/**
	 * Row numbers come from the delegate, starting at 1; zero means no current row, as JDBC
	 * defines.
	 */
	@Override
	public int getRow() throws SQLException {
		return handler.call(() -> resultSet.getRow());
	}

	/**
	 * RowId, like URL and the stream types, is returned as the delegate gives it, with no wrapper.
	 */
	@Override
	public RowId getRowId(int columnIndex) throws SQLException {
		return handler.call(() -> resultSet.getRowId(columnIndex));
	}

	@Override
	public RowId getRowId(String columnLabel) throws SQLException {
		return handler.call(() -> resultSet.getRowId(columnLabel));
	}

	/**
	 * SQLXML values are wrapped so their reads and writes share this handler; null columns stay
	 * null.
	 */
	@Override
	public SQLXML getSQLXML(int columnIndex) throws SQLException {
		SQLXML r = handler.call(() -> resultSet.getSQLXML(columnIndex));
		return r == null ? null : new IBISSQLXMLWrapper(r, handler);
	}

	@Override
	public SQLXML getSQLXML(String columnLabel) throws SQLException {
		SQLXML r = handler.call(() -> resultSet.getSQLXML(columnLabel));
		return r == null ? null : new IBISSQLXMLWrapper(r, handler);
	}

	@Override
	public short getShort(int columnIndex) throws SQLException {
		return handler.call(() -> resultSet.getShort(columnIndex));
	}

	@Override
	public short getShort(String columnLabel) throws SQLException {
		return handler.call(() -> resultSet.getShort(columnLabel));
	}

	/**
	 * Returns the delegate's Statement, not any wrapper around it, so code that walks back from
	 * this result set to its statement leaves the handler's routing.
	 */
	@Override
	public Statement getStatement() throws SQLException {
		return handler.call(() -> resultSet.getStatement());
	}

	/**
	 * String values, including null for SQL NULL, pass through without trimming or conversion.
	 */
	@Override
	public String getString(int columnIndex) throws SQLException {
		return handler.call(() -> resultSet.getString(columnIndex));
	}

	@Override
	public String getString(String columnLabel) throws SQLException {
		return handler.call(() -> resultSet.getString(columnLabel));
	}

	@Override
	public Time getTime(int columnIndex) throws SQLException {
		return handler.call(() -> resultSet.getTime(columnIndex));
	}

	@Override
	public Time getTime(int columnIndex, Calendar cal) throws SQLException {
		return handler.call(() -> resultSet.getTime(columnIndex, cal));
	}

	@Override
	public Time getTime(String columnLabel) throws SQLException {
		return handler.call(() -> resultSet.getTime(columnLabel));
	}

	@Override
	public Time getTime(String columnLabel, Calendar cal) throws SQLException {
		return handler.call(() -> resultSet.getTime(columnLabel, cal));
	}

	/**
	 * Timestamp overloads mirror the date and time ones: with or without a Calendar, by index or
	 * label.
	 */
	@Override
	public Timestamp getTimestamp(int columnIndex) throws SQLException {
		return handler.call(() -> resultSet.getTimestamp(columnIndex));
	}

	@Override
	public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
		return handler.call(() -> resultSet.getTimestamp(columnIndex, cal));
	}

	@Override
	public Timestamp getTimestamp(String columnLabel) throws SQLException {
		return handler.call(() -> resultSet.getTimestamp(columnLabel));
	}

	@Override
	public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException {
		return handler.call(() -> resultSet.getTimestamp(columnLabel, cal));
	}

	@Override
	public int getType() throws SQLException {
		return handler.call(() -> resultSet.getType());
	}

	@Override
	public URL getURL(int columnIndex) throws SQLException {
		return handler.call(() -> resultSet.getURL(columnIndex));
	}

	@Override
	public URL getURL(String columnLabel) throws SQLException {
		return handler.call(() -> resultSet.getURL(columnLabel));
	}

	/**
	 * Deprecated in JDBC but still part of the interface, so it is forwarded like every other
	 * getter.
	 */
	@Override
	public InputStream getUnicodeStream(int columnIndex) throws SQLException {
		return handler.call(() -> resultSet.getUnicodeStream(columnIndex));
	}

	@Override
	public InputStream getUnicodeStream(String columnLabel) throws SQLException {
		return handler.call(() -> resultSet.getUnicodeStream(columnLabel));
	}

	/**
	 * The warning chain comes straight from the delegate; clearWarnings above clears that same
	 * chain.
	 */
	@Override
	public SQLWarning getWarnings() throws SQLException {
		return handler.call(() -> resultSet.getWarnings());
	}

	@Override
	public void insertRow() throws SQLException {
		handler.run(() -> resultSet.insertRow());
	}

	/**
	 * These position checks have no side effects and only read the delegate's cursor.
	 */
	@Override
	public boolean isAfterLast() throws SQLException {
		return handler.call(() -> resultSet.isAfterLast());
	}

	@Override
	public boolean isBeforeFirst() throws SQLException {
		return handler.call(() -> resultSet.isBeforeFirst());
	}

	/**
	 * Answers from the delegate's state, so it reflects a close made through this wrapper or
	 * directly on the delegate.
	 */
	@Override
	public boolean isClosed() throws SQLException {
		return handler.call(() -> resultSet.isClosed());
	}

	@Override
	public boolean isFirst() throws SQLException {
		return handler.call(() -> resultSet.isFirst());
	}

	@Override
	public boolean isLast() throws SQLException {
		return handler.call(() -> resultSet.isLast());
	}

	/**
	 * Wrapper queries go to the delegate, never to this class, so isWrapperFor and unwrap describe
	 * the driver's chain, and an object obtained by unwrap is used without the handler.
	 */
	@Override
	public boolean isWrapperFor(Class<?> type) throws SQLException {
		return handler.call(() -> resultSet.isWrapperFor(type));
	}

	@Override
	public boolean last() throws SQLException {
		return handler.call(() -> resultSet.last());
	}

	@Override
	public void moveToCurrentRow() throws SQLException {
		handler.run(() -> resultSet.moveToCurrentRow());
	}

	/**
	 * Insert-row editing keeps JDBC's order: moveToInsertRow, then update calls, then insertRow,
	 * then moveToCurrentRow; the wrapper enforces none of it and relies on the delegate to reject
	 * calls out of order.
	 */
	@Override
	public void moveToInsertRow() throws SQLException {
		handler.run(() -> resultSet.moveToInsertRow());
	}

	/**
	 * Advancing is entirely the delegate's; a false result means the cursor has passed the last
	 * row, and repeated calls after that behave as the delegate defines.
	 */
	@Override
	public boolean next() throws SQLException {
		return handler.call(() -> resultSet.next());
	}

	@Override
	public boolean previous() throws SQLException {
		return handler.call(() -> resultSet.previous());
	}

	@Override
	public void refreshRow() throws SQLException {
		handler.run(() -> resultSet.refreshRow());
	}

	/**
	 * Relative moves with a negative count go backwards; as with absolute, the delegate decides
	 * what a count past either end does.
	 */
	@Override
	public boolean relative(int rows) throws SQLException {
		return handler.call(() -> resultSet.relative(rows));
	}

	/**
	 * rowDeleted, rowInserted and rowUpdated describe the current row as the delegate tracks it,
	 * so they are only meaningful after the matching change through this wrapper or the delegate.
	 */
	@Override
	public boolean rowDeleted() throws SQLException {
		return handler.call(() -> resultSet.rowDeleted());
	}

	@Override
	public boolean rowInserted() throws SQLException {
		return handler.call(() -> resultSet.rowInserted());
	}

	@Override
	public boolean rowUpdated() throws SQLException {
		return handler.call(() -> resultSet.rowUpdated());
	}

	/**
	 * The direction value is passed unchecked; rejecting an unknown constant is left to the
	 * delegate.
	 */
	@Override
	public void setFetchDirection(int direction) throws SQLException {
		handler.run(() -> resultSet.setFetchDirection(direction));
	}

	@Override
	public void setFetchSize(int rows) throws SQLException {
		handler.run(() -> resultSet.setFetchSize(rows));
	}

	@Override
	public <T> T unwrap(Class<T> type) throws SQLException {
		return handler.call(() -> resultSet.unwrap(type));
	}

	/**
	 * Arguments reach the delegate exactly as given: an Array obtained from getArray here is the
	 * wrapper, not the driver's object, when passed back in.
	 */
	@Override
	public void updateArray(int columnIndex, Array x) throws SQLException {
		handler.run(() -> resultSet.updateArray(columnIndex, x));
	}

	@Override
	public void updateArray(String columnLabel, Array x) throws SQLException {
		handler.run(() -> resultSet.updateArray(columnLabel, x));
	}

	@Override
	public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
		handler.run(() -> resultSet.updateAsciiStream(columnIndex, x));
	}

	/**
	 * The int and long length overloads each forward to the same-typed delegate overload, since
	 * the lambda's argument types select it; no widening from int to long happens here.
	 */
	@Override
	public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException {
		handler.run(() -> resultSet.updateAsciiStream(columnIndex, x, length));
	}

	@Override
	public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
		handler.run(() -> resultSet.updateAsciiStream(columnIndex, x, length));
	}

	@Override
	public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
		handler.run(() -> resultSet.updateAsciiStream(columnLabel, x));
	}

	@Override
	public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException {
		handler.run(() -> resultSet.updateAsciiStream(columnLabel, x, length));
	}

	@Override
	public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
		handler.run(() -> resultSet.updateAsciiStream(columnLabel, x, length));
	}

	/**
	 * The BigDecimal is forwarded as given; any rounding to the column's scale happens in the
	 * delegate.
	 */
	@Override
	public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
		handler.run(() -> resultSet.updateBigDecimal(columnIndex, x));
	}

	@Override
	public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException {
		handler.run(() -> resultSet.updateBigDecimal(columnLabel, x));
	}

	@Override
	public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
		handler.run(() -> resultSet.updateBinaryStream(columnIndex, x));
	}

	@Override
	public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException {
		handler.run(() -> resultSet.updateBinaryStream(columnIndex, x, length));
	}

	@Override
	public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
		handler.run(() -> resultSet.updateBinaryStream(columnIndex, x, length));
	}

	@Override
	public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
		handler.run(() -> resultSet.updateBinaryStream(columnLabel, x));
	}

	@Override
	public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException {
		handler.run(() -> resultSet.updateBinaryStream(columnLabel, x, length));
	}

	@Override
	public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
		handler.run(() -> resultSet.updateBinaryStream(columnLabel, x, length));
	}

	/**
	 * Blob updates from a stream, a stream with length, or a Blob object map one-to-one onto
	 * delegate overloads; the stream is not read by the wrapper.
	 */
	@Override
	public void updateBlob(int columnIndex, InputStream x) throws SQLException {
		handler.run(() -> resultSet.updateBlob(columnIndex, x));
	}

	@Override
	public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException {
		handler.run(() -> resultSet.updateBlob(columnIndex, x, length));
	}

	@Override
	public void updateBlob(int columnIndex, Blob x) throws SQLException {
		handler.run(() -> resultSet.updateBlob(columnIndex, x));
	}

	@Override
	public void updateBlob(String columnLabel, InputStream x) throws SQLException {
		handler.run(() -> resultSet.updateBlob(columnLabel, x));
	}

	@Override
	public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException {
		handler.run(() -> resultSet.updateBlob(columnLabel, x, length));
	}

	@Override
	public void updateBlob(String columnLabel, Blob x) throws SQLException {
		handler.run(() -> resultSet.updateBlob(columnLabel, x));
	}

	@Override
	public void updateBoolean(int columnIndex, boolean x) throws SQLException {
		handler.run(() -> resultSet.updateBoolean(columnIndex, x));
	}

	@Override
	public void updateBoolean(String columnLabel, boolean x) throws SQLException {
		handler.run(() -> resultSet.updateBoolean(columnLabel, x));
	}

	@Override
	public void updateByte(int columnIndex, byte x) throws SQLException {
		handler.run(() -> resultSet.updateByte(columnIndex, x));
	}

	@Override
	public void updateByte(String columnLabel, byte x) throws SQLException {
		handler.run(() -> resultSet.updateByte(columnLabel, x));
	}

	@Override
	public void updateBytes(int columnIndex, byte[] x) throws SQLException {
		handler.run(() -> resultSet.updateBytes(columnIndex, x));
	}

	@Override
	public void updateBytes(String columnLabel, byte[] x) throws SQLException {
		handler.run(() -> resultSet.updateBytes(columnLabel, x));
	}

	/**
	 * Character-stream updates mirror the binary ones: without length, with int length and with
	 * long length, each reaching the same delegate overload.
	 */
	@Override
	public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
		handler.run(() -> resultSet.updateCharacterStream(columnIndex, x));
	}

	@Override
	public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException {
		handler.run(() -> resultSet.updateCharacterStream(columnIndex, x, length));
	}

	@Override
	public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
		handler.run(() -> resultSet.updateCharacterStream(columnIndex, x, length));
	}

	@Override
	public void updateCharacterStream(String columnLabel, Reader x) throws SQLException {
		handler.run(() -> resultSet.updateCharacterStream(columnLabel, x));
	}

	@Override
	public void updateCharacterStream(String columnLabel, Reader x, int length) throws SQLException {
		handler.run(() -> resultSet.updateCharacterStream(columnLabel, x, length));
	}

	@Override
	public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
		handler.run(() -> resultSet.updateCharacterStream(columnLabel, x, length));
	}

	@Override
	public void updateClob(int columnIndex, Reader x) throws SQLException {
		handler.run(() -> resultSet.updateClob(columnIndex, x));
	}

	@Override
	public void updateClob(int columnIndex, Reader x, long length) throws SQLException {
		handler.run(() -> resultSet.updateClob(columnIndex, x, length));
	}

	@Override
	public void updateClob(int columnIndex, Clob x) throws SQLException {
		handler.run(() -> resultSet.updateClob(columnIndex, x));
	}

	@Override
	public void updateClob(String columnLabel, Reader x) throws SQLException {
		handler.run(() -> resultSet.updateClob(columnLabel, x));
	}

	@Override
	public void updateClob(String columnLabel, Reader x, long length) throws SQLException {
		handler.run(() -> resultSet.updateClob(columnLabel, x, length));
	}

	@Override
	public void updateClob(String columnLabel, Clob x) throws SQLException {
		handler.run(() -> resultSet.updateClob(columnLabel, x));
	}

	/**
	 * Row updates only stage a column value in the delegate; nothing is written until updateRow or
	 * insertRow is called.
	 */
	@Override
	public void updateDate(int columnIndex, Date x) throws SQLException {
		handler.run(() -> resultSet.updateDate(columnIndex, x));
	}

	@Override
	public void updateDate(String columnLabel, Date x) throws SQLException {
		handler.run(() -> resultSet.updateDate(columnLabel, x));
	}

	@Override
	public void updateDouble(int columnIndex, double x) throws SQLException {
		handler.run(() -> resultSet.updateDouble(columnIndex, x));
	}

	@Override
	public void updateDouble(String columnLabel, double x) throws SQLException {
		handler.run(() -> resultSet.updateDouble(columnLabel, x));
	}

	@Override
	public void updateFloat(int columnIndex, float x) throws SQLException {
		handler.run(() -> resultSet.updateFloat(columnIndex, x));
	}

	@Override
	public void updateFloat(String columnLabel, float x) throws SQLException {
		handler.run(() -> resultSet.updateFloat(columnLabel, x));
	}

	@Override
	public void updateInt(int columnIndex, int x) throws SQLException {
		handler.run(() -> resultSet.updateInt(columnIndex, x));
	}

	@Override
	public void updateInt(String columnLabel, int x) throws SQLException {
		handler.run(() -> resultSet.updateInt(columnLabel, x));
	}

	@Override
	public void updateLong(int columnIndex, long x) throws SQLException {
		handler.run(() -> resultSet.updateLong(columnIndex, x));
	}

	@Override
	public void updateLong(String columnLabel, long x) throws SQLException {
		handler.run(() -> resultSet.updateLong(columnLabel, x));
	}

	/**
	 * NCharacterStream and NClob updates have no int-length overloads in ResultSet, so only the
	 * plain and long-length forms appear.
	 */
	@Override
	public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
		handler.run(() -> resultSet.updateNCharacterStream(columnIndex, x));
	}

	@Override
	public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
		handler.run(() -> resultSet.updateNCharacterStream(columnIndex, x, length));
	}

	@Override
	public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException {
		handler.run(() -> resultSet.updateNCharacterStream(columnLabel, x));
	}

	@Override
	public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException {
		handler.run(() -> resultSet.updateNCharacterStream(columnLabel, x, length));
	}

	@Override
	public void updateNClob(int columnIndex, Reader x) throws SQLException {
		handler.run(() -> resultSet.updateNClob(columnIndex, x));
	}

	@Override
	public void updateNClob(int columnIndex, Reader x, long length) throws SQLException {
		handler.run(() -> resultSet.updateNClob(columnIndex, x, length));
	}

	@Override
	public void updateNClob(int columnIndex, NClob x) throws SQLException {
		handler.run(() -> resultSet.updateNClob(columnIndex, x));
	}

	@Override
	public void updateNClob(String columnLabel, Reader x) throws SQLException {
		handler.run(() -> resultSet.updateNClob(columnLabel, x));
	}

	@Override
	public void updateNClob(String columnLabel, Reader x, long length) throws SQLException {
		handler.run(() -> resultSet.updateNClob(columnLabel, x, length));
	}

	@Override
	public void updateNClob(String columnLabel, NClob x) throws SQLException {
		handler.run(() -> resultSet.updateNClob(columnLabel, x));
	}

	@Override
	public void updateNString(int columnIndex, String x) throws SQLException {
		handler.run(() -> resultSet.updateNString(columnIndex, x));
	}

	@Override
	public void updateNString(String columnLabel, String x) throws SQLException {
		handler.run(() -> resultSet.updateNString(columnLabel, x));
	}

	/**
	 * Sets the column to SQL NULL in the staged row; like the other updates, it takes effect only
	 * after updateRow or insertRow.
	 */
	@Override
	public void updateNull(int columnIndex) throws SQLException {
		handler.run(() -> resultSet.updateNull(columnIndex));
	}

	@Override
	public void updateNull(String columnLabel) throws SQLException {
		handler.run(() -> resultSet.updateNull(columnLabel));
	}

	/**
	 * The plain updateObject lets the delegate infer the SQL type from the Java object; the
	 * SQLType overloads below name it explicitly.
	 */
	@Override
	public void updateObject(int columnIndex, Object x) throws SQLException {
		handler.run(() -> resultSet.updateObject(columnIndex, x));
	}

	/**
	 * scaleOrLength is forwarded without checks; whether it means scale or length depends on the
	 * value's type as the delegate interprets it.
	 */
	@Override
	public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException {
		handler.run(() -> resultSet.updateObject(columnIndex, x, scaleOrLength));
	}

	@Override
	public void updateObject(int columnIndex, Object x, SQLType targetSqlType) throws SQLException {
		handler.run(() -> resultSet.updateObject(columnIndex, x, targetSqlType));
	}

	@Override
	public void updateObject(int columnIndex, Object x, SQLType targetSqlType, int scaleOrLength) throws SQLException {
		handler.run(() -> resultSet.updateObject(columnIndex, x, targetSqlType, scaleOrLength));
	}

	@Override
	public void updateObject(String columnLabel, Object x) throws SQLException {
		handler.run(() -> resultSet.updateObject(columnLabel, x));
	}

	@Override
	public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException {
		handler.run(() -> resultSet.updateObject(columnLabel, x, scaleOrLength));
	}

	@Override
	public void updateObject(String columnLabel, Object x, SQLType targetSqlType) throws SQLException {
		handler.run(() -> resultSet.updateObject(columnLabel, x, targetSqlType));
	}

	@Override
	public void updateObject(String columnLabel, Object x, SQLType targetSqlType, int scaleOrLength) throws SQLException {
		handler.run(() -> resultSet.updateObject(columnLabel, x, targetSqlType, scaleOrLength));
	}

	/**
	 * Ref arguments are forwarded as supplied; an IBISRefWrapper from getRef reaches the delegate
	 * as the wrapper, not the driver's Ref.
	 */
	@Override
	public void updateRef(int columnIndex, Ref x) throws SQLException {
		handler.run(() -> resultSet.updateRef(columnIndex, x));
	}

	@Override
	public void updateRef(String columnLabel, Ref x) throws SQLException {
		handler.run(() -> resultSet.updateRef(columnLabel, x));
	}

	/**
	 * Writes the staged changes of the current row through the delegate; cancelRowUpdates above
	 * discards them instead.
	 */
	@Override
	public void updateRow() throws SQLException {
		handler.run(() -> resultSet.updateRow());
	}

	/**
	 * RowId arguments go straight to the delegate; support for updating them is the driver's
	 * choice.
	 */
	@Override
	public void updateRowId(int columnIndex, RowId x) throws SQLException {
		handler.run(() -> resultSet.updateRowId(columnIndex, x));
	}

	@Override
	public void updateRowId(String columnLabel, RowId x) throws SQLException {
		handler.run(() -> resultSet.updateRowId(columnLabel, x));
	}

	/**
	 * The SQLXML argument reaches the delegate as supplied, so one taken from getSQLXML here
	 * arrives as the wrapper.
	 */
	@Override
	public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException {
		handler.run(() -> resultSet.updateSQLXML(columnIndex, x));
	}

	@Override
	public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException {
		handler.run(() -> resultSet.updateSQLXML(columnLabel, x));
	}

	@Override
	public void updateShort(int columnIndex, short x) throws SQLException {
		handler.run(() -> resultSet.updateShort(columnIndex, x));
	}

	@Override
	public void updateShort(String columnLabel, short x) throws SQLException {
		handler.run(() -> resultSet.updateShort(columnLabel, x));
	}

	/**
	 * updateString and updateNString differ only in which delegate method is reached; the string
	 * itself is passed unchanged.
	 */
	@Override
	public void updateString(int columnIndex, String x) throws SQLException {
		handler.run(() -> resultSet.updateString(columnIndex, x));
	}

	@Override
	public void updateString(String columnLabel, String x) throws SQLException {
		handler.run(() -> resultSet.updateString(columnLabel, x));
	}

	@Override
	public void updateTime(int columnIndex, Time x) throws SQLException {
		handler.run(() -> resultSet.updateTime(columnIndex, x));
	}

	@Override
	public void updateTime(String columnLabel, Time x) throws SQLException {
		handler.run(() -> resultSet.updateTime(columnLabel, x));
	}

	/**
	 * Last of the update methods; like all of them, it only stages the value until updateRow or
	 * insertRow.
	 */
	@Override
	public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
		handler.run(() -> resultSet.updateTimestamp(columnIndex, x));
	}

	@Override
	public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException {
		handler.run(() -> resultSet.updateTimestamp(columnLabel, x));
	}

	/**
	 * Reports on the column read most recently through the delegate; because every getter here
	 * forwards to that same delegate, it stays accurate as long as no other read comes between.
	 */
	@Override
	public boolean wasNull() throws SQLException {
		return handler.call(() -> resultSet.wasNull());
	}
}
