/*
 * Wraps a pooled JDBC Connection and checks it with isValid before creating statements, calls,
 * LOB, array, struct or SQLXML objects, and before commit and rollback. When the check fails, the
 * wrapper swaps in a fresh connection from the configured data source. Plain and prepared
 * statements come back as retry wrappers that carry this wrapper, the handler and the retry
 * settings; callable statements, metadata and created objects get handler-only wrappers. Commit
 * and both rollbacks run through a RetryConnectionExecutor with retryCount and retryDelay. Driver
 * SQLExceptions go to SQLExceptionHandler, and the exception it returns is what callers see.
 */
package com.velnonex.ibis.server.database.wrapping;

import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.StringUtil;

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

/**
 * Connection wrapper that replaces an invalid connection with a new one from
 * the pool before use and retries commit and rollback.
 */
public class IBISConnectionCheckWrapper implements Connection {
	/**
	 * Current driver connection. getNewConnectionIfConnectionInvalid replaces it in place, so
	 * every later call goes to the replacement; commit keeps a local copy on purpose so it can
	 * detect a swap.
	 */
	private Connection connection;
	private final SQLExceptionHandler handler;
	/**
	 * Chooses the pool that supplies a replacement: the name IBISLOGSDB uses the logging DAO, and
	 * any other value, including null, uses the runtime data source.
	 */
	private String dataSource;
	private static final IBISTracer Tracer = IBISTracer.getTracer(IBISConnectionCheckWrapper.class);
	/*
	 *  Used to check the validity of the connection, given amount of time in seconds to wait for the database operation 
	 * used to validate the connection has completed.
	 */
	private static final int VALIDATION_INTERVAL = 2; 
	
	/**
	 * Used by the retry executor for commit and rollback, and passed to every retry statement
	 * wrapper created here.
	 */
	private final int retryCount;
    private final long retryDelay;
	/**
	 * Driver savepoints behind the wrappers returned by setSavepoint(), keyed by wrapper.
	 */
	private final Map<Savepoint, Savepoint> savepoints = Collections.synchronizedMap(new WeakHashMap<Savepoint, Savepoint>());

	/**
	 * Maps a savepoint back to the driver savepoint it wraps. A wrapper from setSavepoint() is
	 * found in the map and replaced by its driver savepoint. Null, a savepoint from
	 * setSavepoint(String) (returned unwrapped), or any object not in the map comes back
	 * unchanged. The map has weak keys, so an entry can disappear once the caller drops the
	 * wrapper.
	 */
	private Savepoint unwrapSavepoint(Savepoint savepoint) {
		Savepoint inner = savepoint == null ? null : savepoints.get(savepoint);
		return inner != null ? inner : savepoint;
	}
	
	/**
	 * retryCount and retryDelay are stored as given; no range check is made here.
	 */
	public IBISConnectionCheckWrapper(Connection connection,
			SQLExceptionHandler handler, String datasource, int retryCount, long retryDelay) {
		this.connection = connection;
		this.handler = handler;
		this.dataSource = datasource;
		
		this.retryCount = retryCount;
        this.retryDelay = retryDelay;       
	}

	/**
	 * No validity check is made, so abort acts on whichever connection is current.
	 */
	public void abort(Executor executor) throws SQLException {
		try {
			connection.abort(executor);
		} catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	/**
	 * Validity is checked first so the new object is bound to a live connection. It is then
	 * wrapped so its own failures also reach the handler.
	 */
	public SQLXML createSQLXML() throws SQLException {
		try {
			getNewConnectionIfConnectionInvalid();
			return new IBISSQLXMLWrapper(connection.createSQLXML(), handler);
		} catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	public String getClientInfo(String name) throws SQLException {
		try {
			return connection.getClientInfo(name);
		} catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	public int getNetworkTimeout() throws SQLException {
		try {
			return connection.getNetworkTimeout();
		} catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	public void setReadOnly(boolean readOnly) throws SQLException {
		try {
			connection.setReadOnly(readOnly);
		} catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	/**
	 * Only SQLClientInfoException may be thrown here, so the call goes straight to the driver
	 * without the handler.
	 */
	public void setClientInfo(Properties properties)
			throws SQLClientInfoException {
		connection.setClientInfo(properties);
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		try {
			return connection.isWrapperFor(iface);
		} catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	/**
	 * A replacement connection, if one is needed, is obtained before preparing, so the statement
	 * belongs to the live connection. The driver statement is then given a retry wrapper.
	 */
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		try {
			getNewConnectionIfConnectionInvalid();
			PreparedStatement pstmt = connection.prepareStatement(sql);
			return createPreparedStatementWrapper(pstmt);
		} catch (SQLException e) {
			throw handler.handle(e);
		}	}

	/**
	 * Shared by every prepareStatement overload. The retry wrapper receives this connection
	 * wrapper, not the driver connection, along with the same retry settings.
	 */
	private PreparedStatement createPreparedStatementWrapper(
			PreparedStatement pstmt) throws SQLException {
		return new IBISRetryPreparedStatementWrapper(pstmt, this, handler, retryCount, retryDelay);
	}

	/**
	 * The named savepoint is returned exactly as the driver gives it and is not recorded in
	 * savepoints. unwrapSavepoint therefore passes it through unchanged later on.
	 */
	public Savepoint setSavepoint(String name) throws SQLException {
		try {
			return connection.setSavepoint(name);
		} catch (SQLException e) {
			throw handler.handle(e);
		}	
	}

	public boolean getAutoCommit() throws SQLException {
		try {
			return connection.getAutoCommit();
		} catch (SQLException e) {
			throw handler.handle(e);
		}	
	}

	public Statement createStatement(int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		try {
			getNewConnectionIfConnectionInvalid();
			Statement stmt = connection.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
			return createStatementWraper(stmt);
		} catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	/**
	 * Shared by every createStatement overload. It runs one more validity check, then wraps stmt
	 * with this wrapper and the retry settings.
	 */
	private Statement createStatementWraper(Statement stmt) throws SQLException{
		getNewConnectionIfConnectionInvalid();
		return new IBISRetryStatementWrapper(stmt, this, handler, retryCount, retryDelay);
	}

	public NClob createNClob() throws SQLException {
		try {
			getNewConnectionIfConnectionInvalid();			
			return new IBISNClobWrapper(connection.createNClob(), handler);
		} catch (SQLException e) {
			throw handler.handle(e);
		}	}

	public Array createArrayOf(String typeName, Object[] elements)
			throws SQLException {
		try {
			getNewConnectionIfConnectionInvalid();
			return new IBISArrayWrapper(connection.createArrayOf(typeName, elements), handler);	
		} catch (SQLException e) {
			throw handler.handle(e);
		}	
		}

	public void setNetworkTimeout(Executor executor, int milliseconds)
			throws SQLException {
		try {
			connection.setNetworkTimeout(executor, milliseconds);
		} catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	/**
	 * Each time the executor invokes execute(), validity is checked again, so an attempt made
	 * after the connection broke runs against a fresh one. A replacement holds none of the earlier
	 * transaction, so a rollback there has nothing to undo.
	 */
	public void rollback() throws SQLException{
		ConnectionExecutor<IBISConnectionCheckWrapper> exec = new RetryConnectionExecutor<IBISConnectionCheckWrapper>() {    

			@Override
			public void execute() throws SQLException {
				getNewConnectionIfConnectionInvalid();
				connection.rollback();
				
			}
		};

		try {
			// Count and delay come from the constructor. Any SQLException the executor throws goes
			// to the handler.
			exec.execute(retryCount, retryDelay);
		} catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	public String getCatalog() throws SQLException {
		try {
			return connection.getCatalog();
		} catch (SQLException e) {
			throw handler.handle(e);
		}	}

	/**
	 * No validity check is made. The metadata wrapper receives this wrapper rather than the driver
	 * connection.
	 */
	public DatabaseMetaData getMetaData() throws SQLException {
		try {
			return new IBISDatabaseMetaDataWrapper(connection.getMetaData(), this, handler);
		} catch (SQLException e) {
			throw handler.handle(e);
		}	}

	public String getSchema() throws SQLException {
		try {
			return connection.getSchema();
		} catch (SQLException e) {
			throw handler.handle(e);
		}	}

	public PreparedStatement prepareStatement(String sql, int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		try {
			getNewConnectionIfConnectionInvalid();
			PreparedStatement pstmt = connection.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
			return createPreparedStatementWrapper(pstmt);
		} catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	public void setClientInfo(String name, String value)
			throws SQLClientInfoException {
		connection.setClientInfo(name, value);
	}

	public SQLWarning getWarnings() throws SQLException {
		try {
			return connection.getWarnings();
		} catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	public PreparedStatement prepareStatement(String sql, String[] columnNames)
			throws SQLException {
		try {
			getNewConnectionIfConnectionInvalid();
			PreparedStatement pstmt = connection.prepareStatement(sql, columnNames);
			return createPreparedStatementWrapper(pstmt);
		} catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	public Clob createClob() throws SQLException {
		try {
			getNewConnectionIfConnectionInvalid();
			return new IBISClobWrapper(connection.createClob(), handler);
		} catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	public boolean isValid(int timeout) throws SQLException {
		try {
			return connection.isValid(timeout);
		} catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	public int getHoldability() throws SQLException {
		try {
			return connection.getHoldability();
		} catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	public void clearWarnings() throws SQLException {
		try {
			connection.clearWarnings();
		} catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	public int getTransactionIsolation() throws SQLException {
		try {
			return connection.getTransactionIsolation();
		} catch (SQLException e) {
			throw handler.handle(e);
		}	
		}

	public String nativeSQL(String sql) throws SQLException {
		try {
			return connection.nativeSQL(sql);
		} catch (SQLException e) {
			throw handler.handle(e);
		}	}

	public void setSchema(String schema) throws SQLException {
		try {
			connection.setSchema(schema);
		} catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	public void setCatalog(String catalog) throws SQLException {
		try {
			connection.setCatalog(catalog);
		} catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	/**
	 * A wrapper from setSavepoint() is turned back into the driver savepoint before the driver
	 * sees it.
	 */
	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		try {
			connection.releaseSavepoint(unwrapSavepoint(savepoint));
		} catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	public void commit() throws SQLException{
		// If the connection is replaced, the commit fails, because the replacement holds none of
		// the work done on the invalid one.
		final Connection original = connection;
		// Example: work runs on connection A, then A fails isValid. execute() swaps in B, sees
		// that B is not the captured A, and throws. The caller gets a failure instead of an empty
		// commit on B.
		ConnectionExecutor<IBISConnectionCheckWrapper> exec = new RetryConnectionExecutor<IBISConnectionCheckWrapper>() {    
			@Override
			public void execute() throws SQLException {
				getNewConnectionIfConnectionInvalid();
				// This is a reference comparison against the connection that was current when
				// commit() was called.
				if (connection != original) {
					throw new SQLException("Connection was replaced before commit; uncommitted work was lost");
				}
				connection.commit();
				
			}
		};

		try {
			exec.execute(retryCount, retryDelay);
		} catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	/**
	 * Callable statements get a wrapper without retry settings, unlike plain and prepared
	 * statements.
	 */
	public CallableStatement prepareCall(String sql) throws SQLException {
		try {
			getNewConnectionIfConnectionInvalid();
			return new IBISCallableStatementWrapper(connection.prepareCall(sql), this, handler);
		} catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	public Blob createBlob() throws SQLException {
		try {
			getNewConnectionIfConnectionInvalid();
			return new IBISBlobWrapper(connection.createBlob(), handler);
		} catch (SQLException e) {
			throw handler.handle(e);
		}	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		try {
			return connection.unwrap(iface);
		} catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType,
			int resultSetConcurrency) throws SQLException {
		try {
			getNewConnectionIfConnectionInvalid();
			PreparedStatement pstmt = connection.prepareStatement(sql, resultSetType, resultSetConcurrency);
			return createPreparedStatementWrapper(pstmt);
		} catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	public Struct createStruct(String typeName, Object[] attributes)
			throws SQLException {
		try {
			getNewConnectionIfConnectionInvalid();
			return new IBISStructWrapper(connection.createStruct(typeName, attributes), handler);
		} catch (SQLException e) {
			throw handler.handle(e);
		}	}

	public CallableStatement prepareCall(String sql, int resultSetType,
			int resultSetConcurrency) throws SQLException {
		try {
			getNewConnectionIfConnectionInvalid();
			return new IBISCallableStatementWrapper(connection.prepareCall(sql, resultSetType, resultSetConcurrency), this, handler);
		} catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	public Properties getClientInfo() throws SQLException {
		try {
			return connection.getClientInfo();
		} catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	public CallableStatement prepareCall(String sql, int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		try {
			getNewConnectionIfConnectionInvalid();
			return new IBISCallableStatementWrapper(connection.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability), this, handler);
		} catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	public Map<String, Class<?>> getTypeMap() throws SQLException {
		try {
			return connection.getTypeMap();
		} catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys)
			throws SQLException {
		try {
			getNewConnectionIfConnectionInvalid();
			PreparedStatement pstmt = connection.prepareStatement(sql, autoGeneratedKeys);
			return createPreparedStatementWrapper(pstmt);
		} catch (SQLException e) {
			throw handler.handle(e);
		}	}

	/**
	 * Closes the current driver connection. After a swap this is the replacement, because the
	 * invalid one was closed during the swap.
	 */
	public void close() throws SQLException {
		try {
			connection.close();
		} catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	public boolean isClosed() throws SQLException {
		try {
			return connection.isClosed();
		} catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	/**
	 * Settings such as auto-commit, isolation, holdability and schema apply only to the current
	 * connection; this class does not reapply them to a replacement.
	 */
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		try {
			connection.setAutoCommit(autoCommit);
		} catch (SQLException e) {
			throw handler.handle(e);
		}	}

	public void rollback(Savepoint savepoint) throws SQLException {
		// The driver savepoint is resolved once, before any attempt, so every attempt rolls back
		// to the same target.
		final Savepoint target = unwrapSavepoint(savepoint);
		ConnectionExecutor<IBISConnectionCheckWrapper> exec = new RetryConnectionExecutor<IBISConnectionCheckWrapper>() {    

			@Override
			public void execute() throws SQLException {
				getNewConnectionIfConnectionInvalid();
				connection.rollback(target);
				
			}
		};

		try {
			exec.execute(retryCount, retryDelay);
		} catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	public boolean isReadOnly() throws SQLException {
		try {
			return connection.isReadOnly();
		} catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency)
			throws SQLException {
		try {
			getNewConnectionIfConnectionInvalid();
			Statement stmt = connection.createStatement(resultSetType, resultSetConcurrency);
			return createStatementWraper(stmt);
		} catch (SQLException e) {
			throw handler.handle(e);
		}	}

	public PreparedStatement prepareStatement(String sql, int[] columnIndexes)
			throws SQLException {
		try {
			getNewConnectionIfConnectionInvalid();
			PreparedStatement pstmt = connection.prepareStatement(sql, columnIndexes);
			return createPreparedStatementWrapper(pstmt);
		} catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	public void setTransactionIsolation(int level) throws SQLException {
		try {
			connection.setTransactionIsolation(level);
		} catch (SQLException e) {
			throw handler.handle(e);
		}	}

	public void setHoldability(int holdability) throws SQLException {
		try {
			connection.setHoldability(holdability);
		} catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	public Savepoint setSavepoint() throws SQLException {
		try {
			Savepoint savepoint = connection.setSavepoint();
			// The driver savepoint is recorded against its wrapper so that rollback and
			// releaseSavepoint can give the driver its own object back.
			Savepoint wrapper = new IBISSavePointWrapper(savepoint, handler);
			savepoints.put(wrapper, savepoint);
			return wrapper;
		} catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	
	public Statement createStatement()  throws SQLException {
		try {
			getNewConnectionIfConnectionInvalid();
			Statement statement = connection.createStatement();
			return createStatementWraper(statement);
			
		} catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
		try {
			this.connection.setTypeMap(map);
		} catch (SQLException e) {
			throw handler.handle(e);
		}
	}

	/**
	 * gets new connection from pool if current connection is invalid
	 * and updates the connection field
	 * @throws SQLException 
	 */
	private void getNewConnectionIfConnectionInvalid() throws SQLException {
		// isValid waits up to VALIDATION_INTERVAL seconds. An SQLException from isValid is not
		// caught here, so it goes to the calling method's handler.
		if(!connection.isValid(VALIDATION_INTERVAL)) {
				Tracer.log("Getting New Connection from pool as current connection is Invalid");
				try{
					// The old connection is kept so that it is closed only after a replacement has
					// been obtained.
					Connection old = connection;
					if(StringUtil.isSet(dataSource) && "IBISLOGSDB".equals(dataSource)){
						// Connections for the logging database come from the logging DAO; any
						// other data source name, or none, uses the runtime data source.
						connection = ServerComponentRegistry.getInstance().getLogging().logsDAO.getConnection();
					}else{
					connection = ServerComponentRegistry.getInstance().getRuntime().getDataSource().getConnection();
					}
					// A failed close is only logged; the replacement is already in place at this
					// point.
					try{
						old.close();
					}catch(SQLException ce){
						Tracer.error("Closing invalid connection failed",ce);
					}
				}catch(Exception e){
					Tracer.error("Getting New Connection from pool failed",e);
					
				}
			
		}
		
	}

}
