/*
 * Decorates a JDBC Connection so that most driver SQLExceptions are passed to an
 * SQLExceptionHandler, and whatever it returns is thrown in their place. Plain statements and all
 * five prepareStatement overloads come back as retry wrappers that carry this connection, the
 * handler, retryCount and retryDelay. Callable statements, metadata, LOB, array, struct and SQLXML
 * objects get wrappers that carry the handler but no retry settings. commit() and both rollback
 * forms run through a RetryConnectionExecutor. Savepoints from the no-argument setSavepoint() are
 * wrapped and recorded in a weak map, so releaseSavepoint() and rollback(Savepoint) can hand the
 * driver its own savepoint object again.
 */
package com.velnonex.ibis.server.database.wrapping;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;

public class IBISConnectionWrapper implements Connection {
	
	/**
	 * The driver connection that every call is forwarded to. The constructor does not check it for
	 * null, so a null here only fails later, with a NullPointerException on the first forwarded
	 * call.
	 */
	private final Connection connection;
	private final SQLExceptionHandler handler;
	/**
	 * retryCount and retryDelay are passed unchanged to every RetryConnectionExecutor and to every
	 * retry statement wrapper this class creates.
	 */
	private final int retryCount;
	private final long retryDelay;
	/**
	 * Driver savepoints behind the wrappers returned by setSavepoint(), keyed by wrapper.
	 */
	private final Map<Savepoint, Savepoint> savepoints = Collections.synchronizedMap(new WeakHashMap<Savepoint, Savepoint>());

	/**
	 * Maps a wrapper returned by setSavepoint() back to its driver savepoint. A null argument
	 * stays null. Any savepoint not found in the map, such as a named savepoint from
	 * setSavepoint(String), is returned unchanged, so the driver receives exactly what the caller
	 * passed.
	 */
	private Savepoint unwrapSavepoint(Savepoint savepoint) {
		Savepoint inner = savepoint == null ? null : savepoints.get(savepoint);
		return inner != null ? inner : savepoint;
	}

	public IBISConnectionWrapper(Connection connection, SQLExceptionHandler handler, int retryCount, long retryDelay) {
		this.connection = connection;
		this.handler = handler;
		this.retryCount = retryCount;
		this.retryDelay = retryDelay;
	}

	@Override
	public void abort(Executor executor) throws SQLException {
		// Each catch block below follows one pattern: the driver exception goes to
		// handler.handle(), and the value it returns is thrown in its place. The forwarded call
		// itself is not altered.
		try{
			connection.abort(executor);
		}catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	@Override
	public SQLXML createSQLXML() throws SQLException {
		try{
			return new IBISSQLXMLWrapper(connection.createSQLXML(), handler);
		}catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	@Override
	public String getClientInfo(String name) throws SQLException {
		try{
			return connection.getClientInfo(name);
		}catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	@Override
	public int getNetworkTimeout() throws SQLException {
		try{
			return connection.getNetworkTimeout();
		}catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	@Override
	public void setReadOnly(boolean readOnly) throws SQLException {
		try{
			connection.setReadOnly(readOnly);
		}catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	@Override
	public void setClientInfo(Properties properties) throws SQLClientInfoException {
		// This method declares only SQLClientInfoException and has no handler call, so driver
		// exceptions propagate to the caller unchanged.
		connection.setClientInfo(properties);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		try{
			return connection.isWrapperFor(iface);
		}catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	@Override
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		try{
			PreparedStatement pstmt = connection.prepareStatement(sql);
			return createPreparedStatementWrapper(pstmt);
		}catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	/**
	 * All prepareStatement overloads funnel through this method, so every prepared statement gets
	 * the retry settings together with this wrapper, not the raw driver connection.
	 */
	private PreparedStatement createPreparedStatementWrapper(
			PreparedStatement pstmt) throws SQLException {
		return new IBISRetryPreparedStatementWrapper(pstmt, this, handler, retryCount, retryDelay);
	}

	@Override
	public Savepoint setSavepoint(String name) throws SQLException {
		try{
			// Named savepoints are returned as the driver object itself and are not recorded in
			// savepoints. They therefore pass through unwrapSavepoint() untouched when released or
			// rolled back to.
			return connection.setSavepoint(name);
		}catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	@Override
	public boolean getAutoCommit() throws SQLException {
		try{
			return connection.getAutoCommit();
		}catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	@Override
	public Statement createStatement(int resultSetType,	int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		try{
			Statement stmt = connection.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
			return createStatementWraper(stmt);
		}catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	/**
	 * Shared by the three createStatement overloads. Each statement receives this wrapper plus the
	 * handler and the retry settings.
	 */
	private Statement createStatementWraper(Statement stmt) throws SQLException {
		return new IBISRetryStatementWrapper(stmt, this, handler, retryCount, retryDelay);
	}

	@Override
	public NClob createNClob() throws SQLException {
		try{
			return new IBISNClobWrapper(connection.createNClob(), handler);
		}catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	@Override
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		try{
			return new IBISArrayWrapper(connection.createArrayOf(typeName, elements), handler);
		}catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	@Override
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
		try{
			connection.setNetworkTimeout(executor, milliseconds);
		}catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	@Override
	public void rollback() throws SQLException {
		// The anonymous execute() holds the single rollback attempt, and execute(retryCount,
		// retryDelay) is what runs it. Any SQLException that escapes the executor is then passed
		// through the handler.
		ConnectionExecutor executor = new RetryConnectionExecutor() {
			@Override
			public void execute() throws SQLException {
				connection.rollback();
			}
		};
		try{
			executor.execute(retryCount, retryDelay);
		}catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	@Override
	public String getCatalog() throws SQLException {
		try{
			return connection.getCatalog();
		}catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		try{
			// The metadata wrapper receives this wrapper, not the driver connection, together with
			// the handler.
			return new IBISDatabaseMetaDataWrapper(connection.getMetaData(), this, handler);
		}catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	@Override
	public String getSchema() throws SQLException {
		try{
			return connection.getSchema();
		}catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		try{
			PreparedStatement pstmt = connection.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
			return createPreparedStatementWrapper(pstmt);
		}catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	@Override
	public void setClientInfo(String name, String value) throws SQLClientInfoException {
		// As with the Properties overload, driver exceptions bypass the handler here.
		connection.setClientInfo(name, value);
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		try{
			return connection.getWarnings();
		}catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	@Override
	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
		try{
			PreparedStatement pstmt = connection.prepareStatement(sql, columnNames);
			return createPreparedStatementWrapper(pstmt);
		}catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	@Override
	public Clob createClob() throws SQLException {
		try{
			return new IBISClobWrapper(connection.createClob(), handler);
		}catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	@Override
	public boolean isValid(int timeout) throws SQLException {
		try{
			return connection.isValid(timeout);
		}catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	@Override
	public int getHoldability() throws SQLException {
		try{
			return connection.getHoldability();
		}catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	@Override
	public void clearWarnings() throws SQLException {
		try{
			connection.clearWarnings();
		}catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	@Override
	public int getTransactionIsolation() throws SQLException {
		try{
			return connection.getTransactionIsolation();
		}catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	@Override
	public String nativeSQL(String sql) throws SQLException {
		try{
			return connection.nativeSQL(sql);
		}catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	@Override
	public void setSchema(String schema) throws SQLException {
		try{
			connection.setSchema(schema);
		}catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	@Override
	public void setCatalog(String catalog) throws SQLException {
		try{
			connection.setCatalog(catalog);
		}catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	@Override
	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		try{
			// Unwrapping is what lets a wrapper from setSavepoint() reach the driver as its own
			// savepoint. The map entry is not removed here; it disappears only once the wrapper
			// key becomes unreachable.
			connection.releaseSavepoint(unwrapSavepoint(savepoint));
		}catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	@Override
	public void commit() throws SQLException {
		// Same retry path as rollback(): each attempt calls the driver's commit(), and only an
		// exception that escapes the executor reaches the handler.
		ConnectionExecutor executor = new RetryConnectionExecutor() {
			@Override
			public void execute() throws SQLException {
				connection.commit();
			}
		};
		try{
			executor.execute(retryCount, retryDelay);
		}catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	@Override
	public CallableStatement prepareCall(String sql) throws SQLException {
		try{
			// Callable statements are wrapped without retryCount or retryDelay, unlike prepared
			// statements.
			return new IBISCallableStatementWrapper(connection.prepareCall(sql), this, handler);
		}catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	@Override
	public Blob createBlob() throws SQLException {
		try{
			return new IBISBlobWrapper(connection.createBlob(), handler);
		}catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		try{
			return connection.unwrap(iface);
		}catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		try{
			PreparedStatement pstmt = connection.prepareStatement(sql, resultSetType, resultSetConcurrency);
			return createPreparedStatementWrapper(pstmt);
		}catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	@Override
	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		try{
			return new IBISStructWrapper(connection.createStruct(typeName, attributes), handler);
		}catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		try{
			return new IBISCallableStatementWrapper(connection.prepareCall(sql, resultSetType, resultSetConcurrency), this, handler);
		}catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	@Override
	public Properties getClientInfo() throws SQLException {
		try{
			return connection.getClientInfo();
		}catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		try{
			return new IBISCallableStatementWrapper(connection.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability), this, handler);
		}catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	@Override
	public Map<String, Class<?>> getTypeMap() throws SQLException {
		try{
			return connection.getTypeMap();
		}catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
		try{
			PreparedStatement pstmt = connection.prepareStatement(sql, autoGeneratedKeys);
			return createPreparedStatementWrapper(pstmt);
		}catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	@Override
	public void close() throws SQLException {
		try{
			// Checking isClosed() first means a second close() on this wrapper never reaches the
			// driver's close(). An exception from isClosed() itself still goes through the
			// handler.
			if (!connection.isClosed()) {
				connection.close();
			}
		}catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	@Override
	public boolean isClosed() throws SQLException {
		try{
			return connection.isClosed();
		}catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	@Override
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		try{
			connection.setAutoCommit(autoCommit);
		}catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	/**
	 * Same retry path as rollback(). The anonymous class captures the unwrapped savepoint, so it
	 * must stay effectively final.
	 */
	@Override
	public void rollback(Savepoint savepoint) throws SQLException {
		// Resolved once, before the executor is built, so every attempt rolls back to the same
		// driver savepoint.
		final Savepoint target = unwrapSavepoint(savepoint);
		ConnectionExecutor executor = new RetryConnectionExecutor() {
			@Override
			public void execute() throws SQLException {
				connection.rollback(target);
			}
		};
		try{
			executor.execute(retryCount, retryDelay);
		}catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	@Override
	public boolean isReadOnly() throws SQLException {
		try{
			return connection.isReadOnly();
		}catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		try{
			Statement stmt = connection.createStatement(resultSetType, resultSetConcurrency);
			return createStatementWraper(stmt);
		}catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
		try{
			PreparedStatement pstmt = connection.prepareStatement(sql, columnIndexes);
			return createPreparedStatementWrapper(pstmt);
		}catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	@Override
	public void setTransactionIsolation(int level) throws SQLException {
		try{
			connection.setTransactionIsolation(level);
		}catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	@Override
	public void setHoldability(int holdability) throws SQLException {
		try{
			connection.setHoldability(holdability);
		}catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	@Override
	public Savepoint setSavepoint() throws SQLException {
		try{
			Savepoint savepoint = connection.setSavepoint();
			// The wrapper is recorded before it is returned, so a later rollback or release can
			// find it. For example, if the driver returns savepoint D and it is wrapped as W, the
			// map holds W→D. Passing W to releaseSavepoint() then sends D to the driver. If the
			// driver's setSavepoint() throws instead, nothing is recorded.
			Savepoint wrapper = new IBISSavePointWrapper(savepoint, handler);
			savepoints.put(wrapper, savepoint);
			return wrapper;
		}catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	@Override
	public Statement createStatement() throws SQLException {
		try{
			Statement statement = connection.createStatement();
			return createStatementWraper(statement);
		}catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	@Override
	public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
		try{
			connection.setTypeMap(map);
		}catch (SQLException e) {
			throw handler.handle(e);
		}
	}

}
