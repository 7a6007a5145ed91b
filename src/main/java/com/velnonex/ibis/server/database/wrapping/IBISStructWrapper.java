/*
 * Decorates a Struct so that its three reads run inside SQLExceptionHandler, which reports a
 * driver failure before the same exception is rethrown.
 */
package com.velnonex.ibis.server.database.wrapping;

import java.sql.SQLException;
import java.sql.Struct;
import java.util.Map;

/**
 * Forwards every call to the wrapped Struct and replaces any SQLException with what the shared
 * handler returns.
 */
public class IBISStructWrapper implements Struct {

	private final Struct struct;
	private final SQLExceptionHandler handler;

	public IBISStructWrapper(Struct struct, SQLExceptionHandler handler) {
		this.struct = struct;
		this.handler = handler;
	}

	@Override
	public Object[] getAttributes() throws SQLException {
		// The attribute array is returned as the driver builds it; nested Struct or Array values
		// in it are not wrapped.
		return handler.call(() -> struct.getAttributes());
	}

	@Override
	public Object[] getAttributes(Map<String, Class<?>> map) throws SQLException {
		return handler.call(() -> struct.getAttributes(map));
	}

	@Override
	public String getSQLTypeName() throws SQLException {
		return handler.call(() -> struct.getSQLTypeName());
	}
}
