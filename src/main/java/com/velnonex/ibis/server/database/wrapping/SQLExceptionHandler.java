/*
 * Central point through which every wrapper in this package routes driver failures. call and run
 * execute a lambda and pass any SQLException to handle, which notifies the
 * DatabaseErrorHandleService and returns the exception unchanged for the caller to throw.
 */
package com.velnonex.ibis.server.database.wrapping;

import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.database.DatabaseErrorHandleService;
import com.velnonex.ibis.server.database.registry.JDBCErrorEvent;

import java.sql.SQLException;

import org.springframework.dao.DataAccessException;

/**
 * Shared by all wrappers of one data source. Every SQLException a driver raises passes here: it is
 * translated into a DataAccessException, which goes to the DatabaseErrorHandleService as a
 * JDBCErrorEvent, and the original exception is handed back for the caller to throw.
 */
public class SQLExceptionHandler {

	/** One JDBC call that may raise an SQLException. */
	public interface SQLCall<T> {
		T call() throws SQLException;
	}

	/** One JDBC call without a result that may raise an SQLException. */
	public interface SQLRun {
		void run() throws SQLException;
	}

	private final IBISSQLExceptionTranslator translator;

	public SQLExceptionHandler(IBISSQLExceptionTranslator translator) {
		this.translator = translator;
	}

	public SQLException handle(SQLException e) {
		// The service is looked up on each error; when none is registered, no event is sent but
		// the exception is still returned.
		DatabaseErrorHandleService service = ServerComponentRegistry.getInstance().getDatabaseErrorHandleService();
		if (service != null) {
			// The translation gets the task name JDBC and no SQL text; a null translation sends no
			// event.
			final DataAccessException translated = translator.translate("JDBC", null, e);
			if (translated != null) {
				service.handleJdbcError(new JDBCErrorEvent() {
					@Override
					public RuntimeException getException() {
						return translated;
					}

					@Override
					public String getErrorMessage() {
						return translated.getMessage();
					}
				});
			}
		}
		// This is always the original exception, so callers rethrow what the driver raised.
		return e;
	}

	/** Runs the call; an SQLException is passed to handle and the result thrown. */
	public <T> T call(SQLCall<T> call) throws SQLException {
		try {
			return call.call();
		} catch (SQLException e) {
			throw handle(e);
		}
	}

	public void run(SQLRun run) throws SQLException {
		try {
			run.run();
		} catch (SQLException e) {
			throw handle(e);
		}
	}
}
