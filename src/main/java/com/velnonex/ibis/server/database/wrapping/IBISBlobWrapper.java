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

	@Override
	public void free() throws SQLException {
		handler.run(() -> blob.free());
	}

	@Override
	public InputStream getBinaryStream() throws SQLException {
		return handler.call(() -> blob.getBinaryStream());
	}

	@Override
	public InputStream getBinaryStream(long value, long length) throws SQLException {
		return handler.call(() -> blob.getBinaryStream(value, length));
	}

	@Override
	public byte[] getBytes(long value, int length) throws SQLException {
		return handler.call(() -> blob.getBytes(value, length));
	}

	@Override
	public long length() throws SQLException {
		return handler.call(() -> blob.length());
	}

	@Override
	public long position(byte[] x, long length) throws SQLException {
		return handler.call(() -> blob.position(x, length));
	}

	@Override
	public long position(Blob x, long length) throws SQLException {
		return handler.call(() -> blob.position(x, length));
	}

	@Override
	public OutputStream setBinaryStream(long value) throws SQLException {
		return handler.call(() -> blob.setBinaryStream(value));
	}

	@Override
	public int setBytes(long value, byte[] x) throws SQLException {
		return handler.call(() -> blob.setBytes(value, x));
	}

	@Override
	public int setBytes(long value, byte[] x, int length, int length2) throws SQLException {
		return handler.call(() -> blob.setBytes(value, x, length, length2));
	}

	@Override
	public void truncate(long value) throws SQLException {
		handler.run(() -> blob.truncate(value));
	}
}
