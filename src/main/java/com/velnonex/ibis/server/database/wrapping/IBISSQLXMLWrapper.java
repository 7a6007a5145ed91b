/*
 * Decorates an SQLXML so that every call runs inside SQLExceptionHandler. Calls that return a
 * value go through call, and the void ones (free, setString) go through run; a driver failure is
 * reported by the handler before the same exception is rethrown. Streams, readers, writers,
 * sources and results are handed out as the driver returns them, so errors raised later while they
 * are used bypass the handler.
 */
package com.velnonex.ibis.server.database.wrapping;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.SQLException;
import java.sql.SQLXML;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

/**
 * Forwards every call to the wrapped SQLXML and replaces any SQLException with what the shared
 * handler returns.
 */
public class IBISSQLXMLWrapper implements SQLXML {

	private final SQLXML sqlxml;
	private final SQLExceptionHandler handler;

	public IBISSQLXMLWrapper(SQLXML sqlxml, SQLExceptionHandler handler) {
		this.sqlxml = sqlxml;
		this.handler = handler;
	}

	@Override
	public void free() throws SQLException {
		handler.run(() -> sqlxml.free());
	}

	@Override
	public InputStream getBinaryStream() throws SQLException {
		return handler.call(() -> sqlxml.getBinaryStream());
	}

	@Override
	public Reader getCharacterStream() throws SQLException {
		return handler.call(() -> sqlxml.getCharacterStream());
	}

	@Override
	public <T extends Source> T getSource(Class<T> type) throws SQLException {
		// The requested Source type is passed to the driver unchanged, so the driver decides which
		// types it supports.
		return handler.call(() -> sqlxml.getSource(type));
	}

	@Override
	public String getString() throws SQLException {
		return handler.call(() -> sqlxml.getString());
	}

	@Override
	public OutputStream setBinaryStream() throws SQLException {
		return handler.call(() -> sqlxml.setBinaryStream());
	}

	@Override
	public Writer setCharacterStream() throws SQLException {
		return handler.call(() -> sqlxml.setCharacterStream());
	}

	@Override
	public <T extends Result> T setResult(Class<T> type) throws SQLException {
		return handler.call(() -> sqlxml.setResult(type));
	}

	@Override
	public void setString(String value) throws SQLException {
		handler.run(() -> sqlxml.setString(value));
	}
}
