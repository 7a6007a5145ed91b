package com.velnonex.ibis.server.database.wrapping;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Statement wrapper that repeats the execute calls while they fail with a transient error, up to
 * retryCount times with retryDelay ms between the attempts.
 */
public class IBISRetryStatementWrapper extends IBISStatementWrapper {

	private final Statement statement;
	private final int retryCount;
	private final long retryDelay;

	public IBISRetryStatementWrapper(Statement statement, Connection connection, SQLExceptionHandler handler, int retryCount, long retryDelay) {
		super(statement, connection, handler);
		this.statement = statement;
		this.retryCount = retryCount;
		this.retryDelay = retryDelay;
	}

	@Override
	public boolean execute(String sql) throws SQLException {
		return getHandler().call(() -> RetryStatementExecutor.execute(() -> statement.execute(sql), retryCount, retryDelay));
	}

	@Override
	public boolean execute(String sql, int length) throws SQLException {
		return getHandler().call(() -> RetryStatementExecutor.execute(() -> statement.execute(sql, length), retryCount, retryDelay));
	}

	@Override
	public boolean execute(String sql, int[] columnIndexes) throws SQLException {
		return getHandler().call(() -> RetryStatementExecutor.execute(() -> statement.execute(sql, columnIndexes), retryCount, retryDelay));
	}

	@Override
	public boolean execute(String sql, String[] columnNames) throws SQLException {
		return getHandler().call(() -> RetryStatementExecutor.execute(() -> statement.execute(sql, columnNames), retryCount, retryDelay));
	}

	@Override
	public int[] executeBatch() throws SQLException {
		return getHandler().call(() -> RetryStatementExecutor.execute(() -> statement.executeBatch(), retryCount, retryDelay));
	}

	@Override
	public long[] executeLargeBatch() throws SQLException {
		return getHandler().call(() -> RetryStatementExecutor.execute(() -> statement.executeLargeBatch(), retryCount, retryDelay));
	}

	@Override
	public long executeLargeUpdate(String sql) throws SQLException {
		return getHandler().call(() -> RetryStatementExecutor.execute(() -> statement.executeLargeUpdate(sql), retryCount, retryDelay));
	}

	@Override
	public long executeLargeUpdate(String sql, int length) throws SQLException {
		return getHandler().call(() -> RetryStatementExecutor.execute(() -> statement.executeLargeUpdate(sql, length), retryCount, retryDelay));
	}

	@Override
	public long executeLargeUpdate(String sql, int[] columnIndexes) throws SQLException {
		return getHandler().call(() -> RetryStatementExecutor.execute(() -> statement.executeLargeUpdate(sql, columnIndexes), retryCount, retryDelay));
	}

	@Override
	public long executeLargeUpdate(String sql, String[] columnNames) throws SQLException {
		return getHandler().call(() -> RetryStatementExecutor.execute(() -> statement.executeLargeUpdate(sql, columnNames), retryCount, retryDelay));
	}

	@Override
	public ResultSet executeQuery(String sql) throws SQLException {
		ResultSet r = getHandler().call(() -> RetryStatementExecutor.execute(() -> statement.executeQuery(sql), retryCount, retryDelay));
		return r == null ? null : new IBISResultSetWrapper(r, getHandler());
	}

	@Override
	public int executeUpdate(String sql) throws SQLException {
		return getHandler().call(() -> RetryStatementExecutor.execute(() -> statement.executeUpdate(sql), retryCount, retryDelay));
	}

	@Override
	public int executeUpdate(String sql, int length) throws SQLException {
		return getHandler().call(() -> RetryStatementExecutor.execute(() -> statement.executeUpdate(sql, length), retryCount, retryDelay));
	}

	@Override
	public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
		return getHandler().call(() -> RetryStatementExecutor.execute(() -> statement.executeUpdate(sql, columnIndexes), retryCount, retryDelay));
	}

	@Override
	public int executeUpdate(String sql, String[] columnNames) throws SQLException {
		return getHandler().call(() -> RetryStatementExecutor.execute(() -> statement.executeUpdate(sql, columnNames), retryCount, retryDelay));
	}
}
