package com.velnonex.ibis.server.database;

import java.sql.Connection;
import java.sql.SQLException;

import lombok.experimental.Delegate;

/**
 * Connection decorator for leak tracing: the connection is registered with the ResourceMonitor
 * when it is handed out and released from it when it is closed. Every other call goes to the
 * wrapped connection.
 */
public class IBISConnectionMonitor implements Connection {

	private interface Closing {
		void close() throws SQLException;
	}

	@Delegate(excludes = Closing.class)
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
}
