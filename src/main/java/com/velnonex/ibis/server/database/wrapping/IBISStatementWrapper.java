package com.velnonex.ibis.server.database.wrapping;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

/**
 * Forwards every call to the wrapped Statement and replaces any SQLException with what the shared
 * handler returns. Result sets it hands out are wrapped the same way.
 */
public class IBISStatementWrapper implements Statement {

	private final Statement statement;
	private final SQLExceptionHandler handler;
	private final Connection connection;

	/**
	 * @param connection the wrapper connection that created the statement; getConnection hands it out
	 */
	public IBISStatementWrapper(Statement statement, Connection connection, SQLExceptionHandler handler) {
		this.statement = statement;
		this.connection = connection;
		this.handler = handler;
	}

	protected SQLExceptionHandler getHandler() {
		return handler;
	}

	@Override
	public void addBatch(String sql) throws SQLException {
		handler.run(() -> statement.addBatch(sql));
	}

	@Override
	public void cancel() throws SQLException {
		handler.run(() -> statement.cancel());
	}

	@Override
	public void clearBatch() throws SQLException {
		handler.run(() -> statement.clearBatch());
	}

	@Override
	public void clearWarnings() throws SQLException {
		handler.run(() -> statement.clearWarnings());
	}

	@Override
	public void close() throws SQLException {
		handler.run(() -> statement.close());
	}

	@Override
	public void closeOnCompletion() throws SQLException {
		handler.run(() -> statement.closeOnCompletion());
	}

	@Override
	public String enquoteIdentifier(String sql, boolean x) throws SQLException {
		return handler.call(() -> statement.enquoteIdentifier(sql, x));
	}

	@Override
	public String enquoteLiteral(String sql) throws SQLException {
		return handler.call(() -> statement.enquoteLiteral(sql));
	}

	@Override
	public String enquoteNCharLiteral(String sql) throws SQLException {
		return handler.call(() -> statement.enquoteNCharLiteral(sql));
	}

	@Override
	public boolean execute(String sql) throws SQLException {
		return handler.call(() -> statement.execute(sql));
	}

	@Override
	public boolean execute(String sql, int length) throws SQLException {
		return handler.call(() -> statement.execute(sql, length));
	}

	@Override
	public boolean execute(String sql, int[] columnIndexes) throws SQLException {
		return handler.call(() -> statement.execute(sql, columnIndexes));
	}

	@Override
	public boolean execute(String sql, String[] columnNames) throws SQLException {
		return handler.call(() -> statement.execute(sql, columnNames));
	}

	@Override
	public int[] executeBatch() throws SQLException {
		return handler.call(() -> statement.executeBatch());
	}

	@Override
	public long[] executeLargeBatch() throws SQLException {
		return handler.call(() -> statement.executeLargeBatch());
	}

	@Override
	public long executeLargeUpdate(String sql) throws SQLException {
		return handler.call(() -> statement.executeLargeUpdate(sql));
	}

	@Override
	public long executeLargeUpdate(String sql, int length) throws SQLException {
		return handler.call(() -> statement.executeLargeUpdate(sql, length));
	}

	@Override
	public long executeLargeUpdate(String sql, int[] columnIndexes) throws SQLException {
		return handler.call(() -> statement.executeLargeUpdate(sql, columnIndexes));
	}

	@Override
	public long executeLargeUpdate(String sql, String[] columnNames) throws SQLException {
		return handler.call(() -> statement.executeLargeUpdate(sql, columnNames));
	}

	@Override
	public ResultSet executeQuery(String sql) throws SQLException {
		ResultSet r = handler.call(() -> statement.executeQuery(sql));
		return r == null ? null : new IBISResultSetWrapper(r, handler);
	}

	@Override
	public int executeUpdate(String sql) throws SQLException {
		return handler.call(() -> statement.executeUpdate(sql));
	}

	@Override
	public int executeUpdate(String sql, int length) throws SQLException {
		return handler.call(() -> statement.executeUpdate(sql, length));
	}

	@Override
	public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
		return handler.call(() -> statement.executeUpdate(sql, columnIndexes));
	}

	@Override
	public int executeUpdate(String sql, String[] columnNames) throws SQLException {
		return handler.call(() -> statement.executeUpdate(sql, columnNames));
	}

	@Override
	public Connection getConnection() {
		return connection;
	}

	@Override
	public int getFetchDirection() throws SQLException {
		return handler.call(() -> statement.getFetchDirection());
	}

	@Override
	public int getFetchSize() throws SQLException {
		return handler.call(() -> statement.getFetchSize());
	}

	@Override
	public ResultSet getGeneratedKeys() throws SQLException {
		ResultSet r = handler.call(() -> statement.getGeneratedKeys());
		return r == null ? null : new IBISResultSetWrapper(r, handler);
	}

	@Override
	public long getLargeMaxRows() throws SQLException {
		return handler.call(() -> statement.getLargeMaxRows());
	}

	@Override
	public long getLargeUpdateCount() throws SQLException {
		return handler.call(() -> statement.getLargeUpdateCount());
	}

	@Override
	public int getMaxFieldSize() throws SQLException {
		return handler.call(() -> statement.getMaxFieldSize());
	}

	@Override
	public int getMaxRows() throws SQLException {
		return handler.call(() -> statement.getMaxRows());
	}

	@Override
	public boolean getMoreResults() throws SQLException {
		return handler.call(() -> statement.getMoreResults());
	}

	@Override
	public boolean getMoreResults(int index) throws SQLException {
		return handler.call(() -> statement.getMoreResults(index));
	}

	@Override
	public int getQueryTimeout() throws SQLException {
		return handler.call(() -> statement.getQueryTimeout());
	}

	@Override
	public ResultSet getResultSet() throws SQLException {
		ResultSet r = handler.call(() -> statement.getResultSet());
		return r == null ? null : new IBISResultSetWrapper(r, handler);
	}

	@Override
	public int getResultSetConcurrency() throws SQLException {
		return handler.call(() -> statement.getResultSetConcurrency());
	}

	@Override
	public int getResultSetHoldability() throws SQLException {
		return handler.call(() -> statement.getResultSetHoldability());
	}

	@Override
	public int getResultSetType() throws SQLException {
		return handler.call(() -> statement.getResultSetType());
	}

	@Override
	public int getUpdateCount() throws SQLException {
		return handler.call(() -> statement.getUpdateCount());
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		return handler.call(() -> statement.getWarnings());
	}

	@Override
	public boolean isCloseOnCompletion() throws SQLException {
		return handler.call(() -> statement.isCloseOnCompletion());
	}

	@Override
	public boolean isClosed() throws SQLException {
		return handler.call(() -> statement.isClosed());
	}

	@Override
	public boolean isPoolable() throws SQLException {
		return handler.call(() -> statement.isPoolable());
	}

	@Override
	public boolean isSimpleIdentifier(String sql) throws SQLException {
		return handler.call(() -> statement.isSimpleIdentifier(sql));
	}

	@Override
	public boolean isWrapperFor(Class<?> type) throws SQLException {
		return handler.call(() -> statement.isWrapperFor(type));
	}

	@Override
	public void setCursorName(String sql) throws SQLException {
		handler.run(() -> statement.setCursorName(sql));
	}

	@Override
	public void setEscapeProcessing(boolean x) throws SQLException {
		handler.run(() -> statement.setEscapeProcessing(x));
	}

	@Override
	public void setFetchDirection(int index) throws SQLException {
		handler.run(() -> statement.setFetchDirection(index));
	}

	@Override
	public void setFetchSize(int index) throws SQLException {
		handler.run(() -> statement.setFetchSize(index));
	}

	@Override
	public void setLargeMaxRows(long value) throws SQLException {
		handler.run(() -> statement.setLargeMaxRows(value));
	}

	@Override
	public void setMaxFieldSize(int index) throws SQLException {
		handler.run(() -> statement.setMaxFieldSize(index));
	}

	@Override
	public void setMaxRows(int index) throws SQLException {
		handler.run(() -> statement.setMaxRows(index));
	}

	@Override
	public void setPoolable(boolean x) throws SQLException {
		handler.run(() -> statement.setPoolable(x));
	}

	@Override
	public void setQueryTimeout(int index) throws SQLException {
		handler.run(() -> statement.setQueryTimeout(index));
	}

	@Override
	public <T> T unwrap(Class<T> type) throws SQLException {
		return handler.call(() -> statement.unwrap(type));
	}
}
