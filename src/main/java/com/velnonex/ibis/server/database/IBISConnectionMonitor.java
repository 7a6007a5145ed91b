package com.velnonex.ibis.server.database;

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
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * Connection decorator for leak tracing: the connection is registered with the ResourceMonitor
 * when it is handed out and released from it when it is closed. Every other call goes to the
 * wrapped connection.
 */
public class IBISConnectionMonitor implements Connection {

	private final Connection connection;

	private final ResourceMonitor monitor;

	private final long resourceId;

	public IBISConnectionMonitor(Connection connection, ResourceMonitor monitor) {
		this.connection = connection;
		this.monitor = monitor;
		this.resourceId = monitor.resourceAllocated();
	}

	@Override
	public void close() throws SQLException {
		try {
			connection.close();
		} finally {
			monitor.resourceReleased(resourceId);
		}
	}

	@Override
	public Statement createStatement() throws SQLException {
		return connection.createStatement();
	}

	@Override
	public PreparedStatement prepareStatement(String arg) throws SQLException {
		return connection.prepareStatement(arg);
	}

	@Override
	public CallableStatement prepareCall(String arg) throws SQLException {
		return connection.prepareCall(arg);
	}

	@Override
	public String nativeSQL(String arg) throws SQLException {
		return connection.nativeSQL(arg);
	}

	@Override
	public void setAutoCommit(boolean arg) throws SQLException {
		connection.setAutoCommit(arg);
	}

	@Override
	public boolean getAutoCommit() throws SQLException {
		return connection.getAutoCommit();
	}

	@Override
	public void commit() throws SQLException {
		connection.commit();
	}

	@Override
	public void rollback() throws SQLException {
		connection.rollback();
	}

	@Override
	public boolean isClosed() throws SQLException {
		return connection.isClosed();
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		return connection.getMetaData();
	}

	@Override
	public void setReadOnly(boolean arg) throws SQLException {
		connection.setReadOnly(arg);
	}

	@Override
	public boolean isReadOnly() throws SQLException {
		return connection.isReadOnly();
	}

	@Override
	public void setCatalog(String arg) throws SQLException {
		connection.setCatalog(arg);
	}

	@Override
	public String getCatalog() throws SQLException {
		return connection.getCatalog();
	}

	@Override
	public void setTransactionIsolation(int arg) throws SQLException {
		connection.setTransactionIsolation(arg);
	}

	@Override
	public int getTransactionIsolation() throws SQLException {
		return connection.getTransactionIsolation();
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		return connection.getWarnings();
	}

	@Override
	public void clearWarnings() throws SQLException {
		connection.clearWarnings();
	}

	@Override
	public Statement createStatement(int arg0, int arg1) throws SQLException {
		return connection.createStatement(arg0, arg1);
	}

	@Override
	public PreparedStatement prepareStatement(String arg0, int arg1, int arg2) throws SQLException {
		return connection.prepareStatement(arg0, arg1, arg2);
	}

	@Override
	public CallableStatement prepareCall(String arg0, int arg1, int arg2) throws SQLException {
		return connection.prepareCall(arg0, arg1, arg2);
	}

	@Override
	public Map<String, Class<?>> getTypeMap() throws SQLException {
		return connection.getTypeMap();
	}

	@Override
	public void setTypeMap(Map<String, Class<?>> arg) throws SQLException {
		connection.setTypeMap(arg);
	}

	@Override
	public void setHoldability(int arg) throws SQLException {
		connection.setHoldability(arg);
	}

	@Override
	public int getHoldability() throws SQLException {
		return connection.getHoldability();
	}

	@Override
	public Savepoint setSavepoint() throws SQLException {
		return connection.setSavepoint();
	}

	@Override
	public Savepoint setSavepoint(String arg) throws SQLException {
		return connection.setSavepoint(arg);
	}

	@Override
	public void rollback(Savepoint arg) throws SQLException {
		connection.rollback(arg);
	}

	@Override
	public void releaseSavepoint(Savepoint arg) throws SQLException {
		connection.releaseSavepoint(arg);
	}

	@Override
	public Statement createStatement(int arg0, int arg1, int arg2) throws SQLException {
		return connection.createStatement(arg0, arg1, arg2);
	}

	@Override
	public PreparedStatement prepareStatement(String arg0, int arg1, int arg2, int arg3) throws SQLException {
		return connection.prepareStatement(arg0, arg1, arg2, arg3);
	}

	@Override
	public CallableStatement prepareCall(String arg0, int arg1, int arg2, int arg3) throws SQLException {
		return connection.prepareCall(arg0, arg1, arg2, arg3);
	}

	@Override
	public PreparedStatement prepareStatement(String arg0, int arg1) throws SQLException {
		return connection.prepareStatement(arg0, arg1);
	}

	@Override
	public PreparedStatement prepareStatement(String arg0, int[] arg1) throws SQLException {
		return connection.prepareStatement(arg0, arg1);
	}

	@Override
	public PreparedStatement prepareStatement(String arg0, String[] arg1) throws SQLException {
		return connection.prepareStatement(arg0, arg1);
	}

	@Override
	public Clob createClob() throws SQLException {
		return connection.createClob();
	}

	@Override
	public Blob createBlob() throws SQLException {
		return connection.createBlob();
	}

	@Override
	public NClob createNClob() throws SQLException {
		return connection.createNClob();
	}

	@Override
	public SQLXML createSQLXML() throws SQLException {
		return connection.createSQLXML();
	}

	@Override
	public boolean isValid(int arg) throws SQLException {
		return connection.isValid(arg);
	}

	@Override
	public void setClientInfo(String arg0, String arg1) throws SQLClientInfoException {
		connection.setClientInfo(arg0, arg1);
	}

	@Override
	public void setClientInfo(Properties arg) throws SQLClientInfoException {
		connection.setClientInfo(arg);
	}

	@Override
	public String getClientInfo(String arg) throws SQLException {
		return connection.getClientInfo(arg);
	}

	@Override
	public Properties getClientInfo() throws SQLException {
		return connection.getClientInfo();
	}

	@Override
	public Array createArrayOf(String arg0, Object[] arg1) throws SQLException {
		return connection.createArrayOf(arg0, arg1);
	}

	@Override
	public Struct createStruct(String arg0, Object[] arg1) throws SQLException {
		return connection.createStruct(arg0, arg1);
	}

	@Override
	public void setSchema(String arg) throws SQLException {
		connection.setSchema(arg);
	}

	@Override
	public String getSchema() throws SQLException {
		return connection.getSchema();
	}

	@Override
	public void abort(Executor arg) throws SQLException {
		connection.abort(arg);
	}

	@Override
	public void setNetworkTimeout(Executor arg0, int arg1) throws SQLException {
		connection.setNetworkTimeout(arg0, arg1);
	}

	@Override
	public int getNetworkTimeout() throws SQLException {
		return connection.getNetworkTimeout();
	}

	@Override
	public <T> T unwrap(Class<T> arg) throws SQLException {
		return connection.unwrap(arg);
	}

	@Override
	public boolean isWrapperFor(Class<?> arg) throws SQLException {
		return connection.isWrapperFor(arg);
	}
}
