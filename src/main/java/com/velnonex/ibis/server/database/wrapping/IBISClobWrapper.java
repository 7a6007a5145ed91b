/*
 * Wraps a JDBC Clob so that any SQLException from the wrapped driver clob is handed to an
 * SQLExceptionHandler, and the exception it returns is thrown instead. Each method forwards its
 * arguments unchanged and returns the driver's result. Readers, writers and streams are returned
 * as the driver supplies them, without a wrapper. Errors raised while using those streams
 * therefore do not pass through the handler.
 */
package com.velnonex.ibis.server.database.wrapping;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;

public class IBISClobWrapper implements Clob {
	
	/**
	 * Driver clob that receives every call; fixed for the life of the wrapper.
	 */
	private final Clob clob;
	/**
	 * Translates each caught SQLException into the exception actually thrown.
	 */
	private final SQLExceptionHandler handler;

	public IBISClobWrapper(Clob clob, SQLExceptionHandler handler) {
		this.clob = clob;
		this.handler = handler;
	}

	public long length() throws SQLException {
		try {
			return clob.length();
		} catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	/**
	 * pos is 1-based as in JDBC, so getSubString(1, 5) returns the first five characters.
	 */
	public String getSubString(long pos, int length) throws SQLException {
		try {
			return clob.getSubString(pos, length);
		} catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	public Reader getCharacterStream() throws SQLException {
		try {
			return clob.getCharacterStream();
		} catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	public InputStream getAsciiStream() throws SQLException {
		try {
			return clob.getAsciiStream();
		} catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	public long position(String searchstr, long start) throws SQLException {
		try {
			return clob.position(searchstr, start);
		} catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	public long position(Clob searchstr, long start) throws SQLException {
		try {
			return clob.position(searchstr, start);
		} catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	/**
	 * Returns the driver's count of characters written starting at pos.
	 */
	public int setString(long pos, String str) throws SQLException {
		try {
			return clob.setString(pos, str);
		} catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	public int setString(long pos, String str, int offset, int len)
			throws SQLException {
		try {
			return clob.setString(pos, str, offset, len);
		} catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	/**
	 * The returned stream is the driver's own, so failures while writing to it bypass the handler.
	 */
	public OutputStream setAsciiStream(long pos) throws SQLException {
		try {
			return clob.setAsciiStream(pos);
		} catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	public Writer setCharacterStream(long pos) throws SQLException {
		try {
			return clob.setCharacterStream(pos);
		} catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	/**
	 * len is passed unchanged; the driver keeps the first len characters.
	 */
	public void truncate(long len) throws SQLException {
		try {
			clob.truncate(len);
		} catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	public void free() throws SQLException {
		try {
			clob.free();
		} catch (SQLException e) {
			throw handler.handle(e);
		}	}

	/**
	 * Like getCharacterStream(), this returns the driver's reader, limited to length characters
	 * from the 1-based pos.
	 */
	public Reader getCharacterStream(long pos, long length)
			throws SQLException {
		try {
			return clob.getCharacterStream(pos, length);
		} catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	
}
