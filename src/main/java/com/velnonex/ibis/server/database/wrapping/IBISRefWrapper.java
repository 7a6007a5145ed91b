/*
 * Decorates a java.sql.Ref so its three getters reach the delegate through handler.call and
 * setObject through handler.run, holding nothing beyond the two final fields set in the
 * constructor.
 */
package com.velnonex.ibis.server.database.wrapping;

import java.sql.Ref;
import java.sql.SQLException;
import java.util.Map;

/**
 * Forwards every call to the wrapped Ref and replaces any SQLException with what the shared handler
 * returns.
 */
public class IBISRefWrapper implements Ref {

	private final Ref ref;
	private final SQLExceptionHandler handler;

	public IBISRefWrapper(Ref ref, SQLExceptionHandler handler) {
		this.ref = ref;
		this.handler = handler;
	}

	@Override
	public String getBaseTypeName() throws SQLException {
		return handler.call(() -> ref.getBaseTypeName());
	}

	@Override
	public Object getObject() throws SQLException {
		return handler.call(() -> ref.getObject());
	}

	@Override
	public Object getObject(Map<String, Class<?>> map) throws SQLException {
		return handler.call(() -> ref.getObject(map));
	}

	@Override
	public void setObject(Object x) throws SQLException {
		// The new value goes to the delegate unchanged; nothing is copied or checked here.
		handler.run(() -> ref.setObject(x));
	}
}
