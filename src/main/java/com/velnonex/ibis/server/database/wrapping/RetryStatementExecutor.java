/*
 * Implements the retry loop shared by the retrying statement wrapper and RetryConnectionExecutor.
 * A call is repeated after a fixed sleep while it throws an SQLTransientException or an
 * SQLException carrying SQL Server's deadlock code. Any other exception ends the loop at once.
 */
package com.velnonex.ibis.server.database.wrapping;

import com.velnonex.ibis.utils.IBISTracer;

import java.sql.SQLException;
import java.sql.SQLTransientException;

/**
 * Runs a JDBC call and repeats it while it fails with a transient error (a deadlock victim, a lock
 * timeout). The static settings are the defaults that data sources and caches copy.
 */
public final class RetryStatementExecutor {

	private static final IBISTracer Tracer = IBISTracer.getTracer(RetryStatementExecutor.class);

	/** SQL Server's error code for a transaction chosen as deadlock victim. */
	private static final int MSSQL_DEADLOCK_ERROR_CODE = 1205;

	/** number of retries after the first attempt */
	public static int cacheNoOfRetries = 3;

	/** milliseconds to wait between two attempts */
	public static long cacheRetryInterval = 1000L;

	private RetryStatementExecutor() {
	}

	public static boolean isMSSQLDeadlock(SQLException e) {
		return e.getErrorCode() == MSSQL_DEADLOCK_ERROR_CODE;
	}

	/**
	 * Makes one attempt plus up to retryCount retries, sleeping retryDelay ms between them. Any
	 * other error, or the last one, is thrown.
	 */
	public static <T> T execute(SQLExceptionHandler.SQLCall<T> call, int retryCount, long retryDelay) throws SQLException {
		int retries = 0;
		while (true) {
			try {
				return call.call();
			} catch (SQLException e) {
				// With retryCount 3 the call runs at most four times with three sleeps; with 0 or
				// a negative count it runs once and its exception is thrown.
				if (retries >= retryCount || !(e instanceof SQLTransientException || isMSSQLDeadlock(e))) {
					throw e;
				}
				retries++;
				Tracer.debug("retry statement execution=" + retries + " after " + e);
				try {
					Thread.sleep(retryDelay);
				} catch (InterruptedException ie) {
					// An interrupt ends the retries: the flag is restored and the last SQL error
					// is thrown.
					Thread.currentThread().interrupt();
					throw e;
				}
			}
		}
	}
}
