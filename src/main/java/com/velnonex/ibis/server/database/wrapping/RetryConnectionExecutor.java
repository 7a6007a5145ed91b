/*
 * Adapts a void one-shot connection action to the retry loop: execute(count, delay) runs execute()
 * through RetryStatementExecutor with a null result.
 */
package com.velnonex.ibis.server.database.wrapping;

import java.sql.SQLException;

/**
 * A ConnectionExecutor whose execute() is one attempt; execute(count, delay) repeats it through
 * RetryStatementExecutor.
 */
public abstract class RetryConnectionExecutor<T> implements ConnectionExecutor<T> {

	public abstract void execute() throws SQLException;

	@Override
	public void execute(int count, long delay) throws SQLException {
		RetryStatementExecutor.execute(() -> {
			execute();
			// SQLCall needs a value, so null stands for the void action.
			return null;
		}, count, delay);
	}
}
