package com.velnonex.ibis.utils.query;

import com.velnonex.ibis.utils.IBISTracer;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

/**
 * This class encapsulated a JDBC ResultSet and provides several getMethods. The
 * ResultSet is refered to as resultSet.
 * <LU>
 * <LI>The value is directly accessed by columnName.
 * <LI>Null values are easy to check.
 * </LU>
 * 
 */
public class QueryResult {
	static IBISTracer Tracer = IBISTracer.getTracer(QueryResult.class);

	ResultSet resultSet;
	ResultSetMetaData metaData;

	// message constants
	private static final String QUERY_RESULT = "|QueryResult|";
	private static final String NOT_EXIST = " does not exist on ";
	private static final String UNKNOWN_COLUMNTYPE = " unknown columntype ";
	private static final String NO_INSTANCE = " could not be instantiated ";
	private static final String SETTER_PREFIX = "SET";

	public QueryResult(ResultSet result) {
		resultSet = result;
		try {
			// If reading the metadata fails, the error is only logged and metaData stays null, so
			// getMetaData() then returns null.
			metaData = resultSet.getMetaData();
		} catch (SQLException ex) {
			Tracer.log(ex);
		}
	}

	public ResultSet getResultSet() {
		return resultSet;
	}

	/**
	 * closes the opened resultSet.
	 */
	public void closeResultSet() throws QueryException {
		try {
			resultSet.close();
		} catch (SQLException ex) {
			Tracer.log(QUERY_RESULT + ex.getLocalizedMessage());
			throw new QueryException(QUERY_RESULT, ex, ex
					.getLocalizedMessage());
		}
	}

	/**
	 * closes the statement of an opened resultSet.
	 */
	public void closeResultSetStatement() throws QueryException {
		try {
			resultSet.getStatement().close();
		} catch (SQLException ex) {
			Tracer.log(QUERY_RESULT + ex.getLocalizedMessage());
			throw new QueryException(QUERY_RESULT, ex, ex
					.getLocalizedMessage());
		}
	}

	/**
	 * get the rowCount of this resultset, wich might be slow.
	 */
	public int getRowCount() throws QueryException {
		int oldPosition;
		int count = 0;
		try {
			oldPosition = resultSet.getRow();
			resultSet.last();
			count = resultSet.getRow();
			// Row 0 means no current row. The cursor is then put before the first row, even if it
			// started after the last one.
			if (oldPosition == 0) {
				resultSet.beforeFirst();
			} else {
				resultSet.absolute(oldPosition);
			}
		} catch (SQLException ex) {
			Tracer.log(QUERY_RESULT + ex.getLocalizedMessage());
			throw new QueryException(QUERY_RESULT, ex, ex
					.getLocalizedMessage());
		}
		return count;
	}

	/**
	 * sets the resultset to a given position
	 */
	public boolean setPosition(int newPosition) throws QueryException {
		try {
			return resultSet.absolute(newPosition);
		} catch (SQLException ex) {
			Tracer.log(QUERY_RESULT + ex.getLocalizedMessage());
			throw new QueryException(QUERY_RESULT, ex, ex
					.getLocalizedMessage());
		}
	}

	/**
	 * sets the position to next row.
	 */
	public boolean next() throws QueryException {
		try {
			return resultSet.next();
		} catch (SQLException ex) {
			Tracer.log(QUERY_RESULT + ex.getLocalizedMessage());
			throw new QueryException(QUERY_RESULT, ex, ex
					.getLocalizedMessage());
		}
	}

	/**
	 * returns the specified column contents into an array, assuming that the
	 * cursor is before the first entry.
	 */
	public Integer[] getIntegerArray(String columnName) throws QueryException {
		// Reading starts from the current cursor position, which the row count leaves unchanged.
		// If the cursor is not before the first row, the trailing slots stay null.
		int rows;
		Integer[] result = null;
		// first counts the rows
		rows = getRowCount();
		// now creates arrays with this space and read values into
		if (rows > 0) {
			result = new Integer[rows];
			try {
				int i = 0;
				while (resultSet.next()) {
					result[i] = new Integer(resultSet.getInt(columnName));
					i++;
				}
			} catch (SQLException ex) {
				Tracer.log(QUERY_RESULT + ex.getLocalizedMessage());
				throw new QueryException(QUERY_RESULT, ex, ex
						.getLocalizedMessage());
			}
		}
		return result;
	}

	/**
	 * returns the specified column contents into an array, assuming that the
	 * cursor is before the first entry.
	 */
	public Object[] getColumn(Class classType, String columnName)
			throws QueryException {
		// Unlike getIntegerArray, this returns an empty array when there are no rows.
		Object[] result = new Object[getRowCount()];
		try {
			int i = 0;
			while (resultSet.next()) {
				// getField returns null both for SQL NULL and when the read fails.
				result[i] = getField(classType, columnName);
				i++;
			}
		} catch (SQLException ex) {
			Tracer.log(QUERY_RESULT + ex.getLocalizedMessage());
			throw new QueryException(QUERY_RESULT, ex, ex
					.getLocalizedMessage());
		}
		return result;
	}

	/**
	 * returns a representation of the resultset
	 */
	@Override
	public String toString() {
		String result = "";
		// should be enough
		String space = "               ";
		String number = "    ";
		try {
			ResultSetMetaData meta = resultSet.getMetaData();
			int columnCount = meta.getColumnCount();
			// The current position is remembered so it can be restored after the full scan below.
			int oldPosition = resultSet.getRow();
			resultSet.beforeFirst();

			// table
			result += "Name";
			for (int i = 0; i < columnCount; i++) {
				String insert = meta.getColumnLabel(i + 1);
				try {
					// Each cell is right-aligned in a 15-character field. For example, "ID"
					// becomes 13 spaces followed by "ID". Text longer than 15 characters makes
					// substring throw, and the catch cuts it to its first 15 characters.
					result += "|" + space.substring(insert.length()) + insert;
				} catch (Exception ex) {
					result += "|" + insert.substring(0, space.length());
				}
			}
			// add rows
			while (resultSet.next()) {
				String insert = "" + resultSet.getRow();
				// The row number is right-aligned in 4 characters.
				result += "|\n" + number.substring(insert.length()) + insert;
				for (int i = 0; i < columnCount; i++) {
					insert = resultSet.getString(i + 1);
					if (insert == null) {
						insert = "NULL";
					}
					try {
						result += "|" + space.substring(insert.length())
								+ insert;
					} catch (Exception ex) {
						result += "|" + insert.substring(0, space.length());
					}
				}
			}
			result += "|";
			// If the cursor started with no current row, it is left after the last row.
			if (oldPosition != 0) {
				resultSet.absolute(oldPosition);
			}
		} catch (Exception ex) {
			// Any failure discards the text built so far and returns only the exception message.
			result = ex.getLocalizedMessage();
		}
		return result;
	}

	/**
	 * this method is not totally type secured. the classType parameter is used
	 * to choose the GetMethod for the current value. For an unsupported
	 * classType a QueryException is thrown; on an SQLException null is
	 * returned.
	 */
	final public Object getField(Class classType, String columnName)
			throws QueryException {
		Object result = null;
		try {
			if (classType == long.class || classType == Long.class) {
				result = new Long(resultSet.getLong(columnName));
			} else if (classType == int.class || classType == Integer.class) {
				result = new Integer(resultSet.getInt(columnName));
			} else if (classType == double.class || classType == Double.class) {
				result = new Double(resultSet.getDouble(columnName));
			} else if (classType == String.class) {
				result = resultSet.getString(columnName);
			} else if (classType == Date.class
					|| classType == java.sql.Date.class) {
				result = resultSet.getDate(columnName);
			} else if (classType == Timestamp.class) {
				result = resultSet.getTimestamp(columnName);
			} else if (classType == boolean.class || classType == Boolean.class) {
				result = new Boolean(resultSet.getBoolean(columnName));
			} else if (classType == short.class || classType == Short.class) {
				result = new Short(resultSet.getShort(columnName));
			} else if (classType == byte.class || classType == Byte.class) {
				result = new Byte(resultSet.getByte(columnName));
			} else {
				// This exception is not caught by the SQLException handler below, so it reaches
				// the caller.
				throw new QueryException(QUERY_RESULT + UNKNOWN_COLUMNTYPE);
			}

			// wasNull must directly follow the getter call. The primitive getters return 0 or
			// false for SQL NULL, and this check turns those into null.
			if (resultSet.wasNull()) {
				result = null;
			}
		} catch (SQLException se) {
			// A failed read is only logged, and the method then returns null.
			Tracer.log(se);
		}
		return result;
	}

	/**
	 * returns an object
	 * 
	 * @throws QueryException
	 */
	public Object getObject(int index) throws QueryException {
		try {
			return resultSet.getObject(index);
		} catch (SQLException e) {
			Tracer.log(e);
			throw new QueryException(QUERY_RESULT, e);
		}
	}
	
	/**
	 * returns an string
	 * @throws QueryException 
	 */
	public String getString(int index) throws QueryException{
		try {
			return resultSet.getString(index);
		} catch (SQLException e) {
			Tracer.log(e);
			throw new QueryException(QUERY_RESULT, e);
		}
	}

	/**
	 * returns the MetaData of the Resultset
	 */
	public ResultSetMetaData getMetaData() {
		return metaData;
	}
}
