/*
 * Decorator over a java.sql.Blob whose methods all delegate through an SQLExceptionHandler. The
 * void calls go through run and the others through call, each given a lambda over the wrapped
 * blob. Both the blob and the handler are fixed at construction and kept for the wrapper's life.
 */
package com.velnonex.ibis.server.database.wrapping;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

/**
 * Forwards every call to the wrapped Blob and replaces any SQLException with what the shared handler
 * returns.
 */
public class IBISBlobWrapper implements Blob {

	private final Blob blob;
	private final SQLExceptionHandler handler;

	public IBISBlobWrapper(Blob blob, SQLExceptionHandler handler) {
		this.blob = blob;
		this.handler = handler;
	}

	/**
	 * free releases the blob's resources; per JDBC, later calls on the blob fail.
	 */
	@Override
	public void free() throws SQLException {
		handler.run(() -> blob.free());
	}

	@Override
	public InputStream getBinaryStream() throws SQLException {
		return handler.call(() -> blob.getBinaryStream());
	}

	@Override
	public InputStream getBinaryStream(long pos, long length) throws SQLException {
		return handler.call(() -> blob.getBinaryStream(pos, length));
	}

	/**
	 * pos is 1-based, so getBytes(1, 4) reads the first four bytes.
	 */
	@Override
	public byte[] getBytes(long pos, int length) throws SQLException {
		return handler.call(() -> blob.getBytes(pos, length));
	}

	@Override
	public long length() throws SQLException {
		return handler.call(() -> blob.length());
	}

	/**
	 * Returns the 1-based start of the first match at or after start, or -1 when there is none.
	 */
	@Override
	public long position(byte[] pattern, long start) throws SQLException {
		return handler.call(() -> blob.position(pattern, start));
	}

	@Override
	public long position(Blob pattern, long start) throws SQLException {
		return handler.call(() -> blob.position(pattern, start));
	}

	/**
	 * The returned stream is not wrapped, so its IOExceptions bypass the handler.
	 */
	@Override
	public OutputStream setBinaryStream(long pos) throws SQLException {
		return handler.call(() -> blob.setBinaryStream(pos));
	}

	@Override
	public int setBytes(long pos, byte[] bytes) throws SQLException {
		return handler.call(() -> blob.setBytes(pos, bytes));
	}

	@Override
	public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
		return handler.call(() -> blob.setBytes(pos, bytes, offset, len));
	}

	@Override
	public void truncate(long len) throws SQLException {
		handler.run(() -> blob.truncate(len));
	}
}
