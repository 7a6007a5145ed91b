/*
 * Decorates a Savepoint so that reading its id or name runs inside SQLExceptionHandler, which
 * reports a driver failure before the same exception is rethrown.
 */
package com.velnonex.ibis.server.database.wrapping;

import java.sql.SQLException;
import java.sql.Savepoint;

/**
 * Forwards every call to the wrapped Savepoint and replaces any SQLException with what the shared
 * handler returns.
 */
public class IBISSavePointWrapper implements Savepoint {

	private final Savepoint savepoint;
	private final SQLExceptionHandler handler;

	public IBISSavePointWrapper(Savepoint savepoint, SQLExceptionHandler handler) {
		this.savepoint = savepoint;
		this.handler = handler;
	}

	@Override
	public int getSavepointId() throws SQLException {
		// Driver failures, such as asking a named savepoint for its id, are reported and rethrown.
		return handler.call(() -> savepoint.getSavepointId());
	}

	@Override
	public String getSavepointName() throws SQLException {
		return handler.call(() -> savepoint.getSavepointName());
	}
}
