/*
 * Decorates a PreparedStatement so that each execute variant runs as a RetryStatementExecutor loop
 * nested inside the shared SQLExceptionHandler. Transient failures are repeated inside the loop,
 * and only the exception that finally escapes it is passed to the handler, so one failed call is
 * reported once however many attempts it took. Query results are wrapped in IBISResultSetWrapper
 * with the same handler, and every other method comes from IBISPreparedStatementWrapper.
 */
package com.velnonex.ibis.server.database.wrapping;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.PreparedStatement;

/**
 * PreparedStatement wrapper that repeats the execute calls while they fail with a transient error,
 * up to retryCount times with retryDelay ms between the attempts.
 */
public class IBISRetryPreparedStatementWrapper extends IBISPreparedStatementWrapper {

	/**
	 * Kept here because the retry lambdas call the driver statement directly.
	 */
	private final PreparedStatement preparedStatement;
	private final int retryCount;
	/**
	 * Milliseconds slept between attempts, passed unchanged to every retry loop.
	 */
	private final long retryDelay;

	public IBISRetryPreparedStatementWrapper(PreparedStatement preparedStatement, Connection connection, SQLExceptionHandler handler, int retryCount, long retryDelay) {
		super(preparedStatement, connection, handler);
		this.preparedStatement = preparedStatement;
		this.retryCount = retryCount;
		this.retryDelay = retryDelay;
	}

	@Override
	public boolean execute() throws SQLException {
		return getHandler().call(() -> RetryStatementExecutor.execute(() -> preparedStatement.execute(), retryCount, retryDelay));
	}

	@Override
	public int[] executeBatch() throws SQLException {
		return getHandler().call(() -> RetryStatementExecutor.execute(() -> preparedStatement.executeBatch(), retryCount, retryDelay));
	}

	@Override
	public long[] executeLargeBatch() throws SQLException {
		return getHandler().call(() -> RetryStatementExecutor.execute(() -> preparedStatement.executeLargeBatch(), retryCount, retryDelay));
	}

	@Override
	public long executeLargeUpdate() throws SQLException {
		return getHandler().call(() -> RetryStatementExecutor.execute(() -> preparedStatement.executeLargeUpdate(), retryCount, retryDelay));
	}

	@Override
	public ResultSet executeQuery() throws SQLException {
		ResultSet r = getHandler().call(() -> RetryStatementExecutor.execute(() -> preparedStatement.executeQuery(), retryCount, retryDelay));
		// A null result stays null instead of being wrapped.
		return r == null ? null : new IBISResultSetWrapper(r, getHandler());
	}

	@Override
	public int executeUpdate() throws SQLException {
		return getHandler().call(() -> RetryStatementExecutor.execute(() -> preparedStatement.executeUpdate(), retryCount, retryDelay));
	}
}
