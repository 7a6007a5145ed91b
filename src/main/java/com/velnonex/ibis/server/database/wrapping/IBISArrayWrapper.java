/*
 * Wraps a JDBC Array so that any SQLException from the wrapped driver array passes through an
 * SQLExceptionHandler before it reaches the caller. Each method forwards its arguments unchanged
 * and returns the driver's result. On failure it throws whatever exception the handler returns, so
 * callers see the handler's version rather than the driver's original exception.
 */
package com.velnonex.ibis.server.database.wrapping;

import java.sql.Array;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

public class IBISArrayWrapper implements Array {

	/**
	 * Driver array that receives every call; set once in the constructor and never replaced.
	 */
	private final Array array;
	/**
	 * Turns each caught SQLException into the exception that is thrown. When the array comes from
	 * createArrayOf in the connection wrapper, this is that wrapper's handler.
	 */
	private final SQLExceptionHandler handler;

	public IBISArrayWrapper(Array array, SQLExceptionHandler handler) {
		this.array = array;
		this.handler = handler;
	}

	public String getBaseTypeName() throws SQLException {
		try {
			return array.getBaseTypeName();
		} catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	public int getBaseType() throws SQLException {
		try {
			return array.getBaseType();
		} catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	public Object getArray() throws SQLException {
		try {
			return array.getArray();
		} catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	public Object getArray(Map<String, Class<?>> map) throws SQLException {
		try {
			return array.getArray(map);
		} catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	/**
	 * index is passed through as given. JDBC array indexes start at 1, so index 1 with count 3
	 * asks the driver for the first three elements.
	 */
	public Object getArray(long index, int count) throws SQLException {
		try {
			return array.getArray(index, count);
		} catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	public Object getArray(long index, int count, Map<String, Class<?>> map)
			throws SQLException {
		try {
			return array.getArray(index, count, map);
		} catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	public ResultSet getResultSet() throws SQLException {
		try {
			return array.getResultSet();
		} catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	public ResultSet getResultSet(Map<String, Class<?>> map)
			throws SQLException {
		try {
			return array.getResultSet(map);
		} catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	public ResultSet getResultSet(long index, int count) throws SQLException {
		try {
			return array.getResultSet(index, count);
		} catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	public ResultSet getResultSet(long index, int count,
			Map<String, Class<?>> map) throws SQLException {
		try {
			return array.getResultSet(index, count, map);
		} catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	public void free() throws SQLException {
		try {
			array.free();
		} catch (SQLException e) {
			throw handler.handle(e);
		}
	}

}
