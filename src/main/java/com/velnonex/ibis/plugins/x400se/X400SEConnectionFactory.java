package com.velnonex.ibis.plugins.x400se;

import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * creates new {@link X400SEConnection} and handles the keep alive connections. This class is thread safe and can be used
 * concurrently. To use keep alive connections the {@link X400SEConnectionFactory} must be initialized. This is done by passing
 * an implementation of {@link X400SEConnectionFactory.IBISControllerWrapper} to {@link #init(IBISControllerWrapper)}. If
 * the server is not alive, keep alive will not be scheduled.
 *
 */
class X400SEConnectionFactory {

	/**
	 * wrapper interface for the {@link IBISController} to easily test this class.
	 *
	 */
	static interface IBISControllerWrapper {

		/**
		 * checks if the server is alive, don't schedule keep alive jobs if not
		 * @return true if the server is alive
		 */
		boolean isServerAlive();

		/**
		 * returns the executor used to schedule the keep alive job
		 * @return the scheduler executor
		 */
		ScheduledThreadPoolExecutor getScheduledThreadPoolExecutor();
	}

	/**
	 * default implementation for {@link X400SEConnectionFactory.IBISControllerWrapper}.
	 *
	 */
	static class IBISControllerWrapperImpl implements IBISControllerWrapper {

		/* (non-Javadoc)
		 * @see com.velnonex.ibis.plugins.x400se.X400SEConnectionFactory.IBISControllerWrapper#isServerAlive()
		 */
		@Override
		public boolean isServerAlive() {
			// The server counts as alive only when the controller exists and no shutdown is in
			// progress.
			return IBISController.isControllerCreated() &&
					!IBISController.shutdownInProgress();
		}

		/* (non-Javadoc)
		 * @see com.velnonex.ibis.plugins.x400se.X400SEConnectionFactory.IBISControllerWrapper#getScheduledThreadPoolExecutor()
		 */
		@Override
		public ScheduledThreadPoolExecutor getScheduledThreadPoolExecutor() {
			return IBISController.getInstance().getCronJobInstance().getCronJobService().getSchedulerExecutor();
		}

	}

	private static final IBISTracer Tracer = IBISTracer.getTracer(X400SEConnectionFactory.class);

	/**
	 * period to make the keep alive request for the {@link X400SEConnection}s.
	 */
	final static long KEEPALIVE_PERIOD = 25;

	/**
	 * Keyed by O/R address, so there is at most one keep-alive connection per address.
	 */
	private final Map<X400SEORAddress, X400SEConnection> keepAliveConnections = new ConcurrentHashMap<X400SEORAddress, X400SEConnection>(1);

	private KeepAliveRunner keepAliveRunner;

	private ScheduledFuture<?> keepAliveFuture;

	private ScheduledThreadPoolExecutor executor;

	/**
	 * initialize this connection factory. This is needed to use keep alive
	 * connections. If the server is not alive on calling this method, keep alive
	 * connections will not be scheduled.
	 * @param controllerWrapper the wrapper object to check for a alive server.
	 */
	public synchronized void init(final IBISControllerWrapper controllerWrapper) {
		// Nothing is set up here, so a later init call can still schedule the job once the server
		// is alive.
		if (!controllerWrapper.isServerAlive()) {
			Tracer.debug("IBIS Server not available, so no keep alive");
			return;
		}

		// Repeated init calls schedule the job only once.
		if (keepAliveRunner != null) {
			return;
		}

		Tracer.debug("Schedule keep alive job");

		keepAliveRunner = new KeepAliveRunner(this);

		executor = controllerWrapper.getScheduledThreadPoolExecutor();
		// The first run comes after 25 seconds, then every 25 seconds.
		keepAliveFuture = executor.scheduleAtFixedRate(keepAliveRunner, KEEPALIVE_PERIOD, KEEPALIVE_PERIOD, TimeUnit.SECONDS);
	}

	/**
	 * creates a new connection object and check if a connection to the specified
	 * O/R address already exist in the map of keep-alive connections.<br>
	 * if keepAlive is true and there is already a keep-alive connection with the same {@link X400SEConnectionData}
	 * object, this is returned. If not a new connection with the given {@link X400SEConnectionData}
	 * object is created.
	 *
	 * <br>If keepAlive is true the new connection is added as a keep alive connection for the specified
	 * or-address. If there is a keep alive connection with same or address but another {@link X400SEConnectionData},
	 * or keepAlive is false, the old one is logoff and removed from the keep alive connections. <br>
	 *
	 * If the
	 * keep alive connection with same connection data is reused, the connection is checked first,
	 * if this check fails this connection is removed from the keep alive connections, disconnected and a new is crated and returned.
	 *
	 * @param connectionData the {@link X400SEConnectionData}
	 * @param keepAlive should the connection be enable as keep alive connection
	 * @return an connection with {@link X400SEConnection#logon()} called
	 * @throws VelnonexException if an error appends on logon.
	 */
	X400SEConnection getConnection(final X400SEConnectionData connectionData, final boolean keepAlive) throws VelnonexException {
		if (connectionData == null) {
			throw new NullPointerException("connectionData");
		}

		final X400SEConnection newConnection = new X400SEConnection(connectionData);
		X400SEConnection currentConnection = keepAliveConnections.get(connectionData.getORAddress());

		if (currentConnection == null) {
			Tracer.debug("create new connection " + newConnection);
			currentConnection = newConnection;
			currentConnection.logon();

			if (keepAlive) {
				Tracer.debug("connection should be keep-alive");
				keepAliveConnections.put(connectionData.getORAddress(), currentConnection);
			}
		}
		else if (	currentConnection.getConnectionData().equals(connectionData)
				&&	keepAlive) {
			try {
				currentConnection.checkConnection();
			} catch (final Exception ex) {
				Tracer.warn(ex);
				keepAliveConnections.remove(connectionData.getORAddress());
				try {
					// Logoff failures are only logged so a broken connection cannot block its
					// replacement.
					currentConnection.logoff();
				} catch (final Throwable t) {
					Tracer.warn(t);
				}
				// The entry was removed above, so this call normally finds no keep-alive
				// connection and logs on a fresh one.
				currentConnection = getConnection(connectionData, keepAlive);
			}
		}
		else {
			Tracer.debug("disable keep-alive for " + currentConnection);
			keepAliveConnections.remove(connectionData.getORAddress());
			try {
				currentConnection.logoff();
			} catch (final Throwable t) {
				Tracer.warn(t);
			}
			// Reached when the stored connection has other connection data or keepAlive is false.
			// The old keep-alive connection is closed even for a non-keep-alive request, then a
			// fresh connection is made.
			currentConnection = getConnection(connectionData, keepAlive);
		}

		return currentConnection;
	}

	/**
	 * return the connection for use at other threads/expressions. If the connection is not keep-alive,
	 * the connection is disconnected and disposed.
	 * @param connection the connection to return
	 * @throws VelnonexException
	 */
	void returnConnection(final X400SEConnection connection) throws VelnonexException {
		if (connection == null) {
			return;
		}
		// This checks only the address. A connection is kept open whenever any keep-alive entry
		// exists for its address.
		if (!keepAliveConnections.containsKey(connection.getConnectionData().getORAddress())) {
			connection.logoff();
		}
	}

	/**
	 * cleanup all unmanaged resources. Disconnect all keep alive sessions and remove
	 * the scheduled keep alive job.
	 */
	void cleanup() {
		if (executor != null) {
			if (keepAliveRunner != null) {
				if (keepAliveFuture != null) {
					keepAliveFuture.cancel(false);
					keepAliveFuture = null;
				}
				// Clearing the runner lets a later init schedule the job again.
				keepAliveRunner = null;
			}
		}

		// Logs off a copy of the values, and one failed logoff does not stop the others.
		for (final X400SEConnection connection : new ArrayList<X400SEConnection>(keepAliveConnections.values())) {
			try {
				connection.logoff();
			} catch (final Throwable t) {
				Tracer.warn(t);
			}
		}

		keepAliveConnections.clear();
	}

	/**
	 * This job runs in intervals to keep the connection to X400 alive. It checks all connections
	 * for problems and remove the connection from {@link X400SEConnectionFactory#keepAliveConnections}
	 */
	private static class KeepAliveRunner implements Runnable {

		private static final IBISTracer Tracer = IBISTracer.getTracer(KeepAliveRunner.class);

		private final X400SEConnectionFactory connectionFactory;

		public KeepAliveRunner(final X400SEConnectionFactory connectionFactory) {
			this.connectionFactory = connectionFactory;
		}

		@Override
		public void run() {
			// The ISODE lock is held for the whole cycle and released in finally, so a failing
			// connection cannot leave it locked.
			X400SEConnector.ISODE_LOCK.lock();

			try {
				Tracer.debug("X400 keepalive cronjob...");

				// Iterates over a snapshot, so entries can be removed from the map inside the
				// loop.
				for (final X400SEConnection connection : new ArrayList<X400SEConnection>(connectionFactory.keepAliveConnections.values())) {
					if (Tracer.isDebugEnabled()) {
						Tracer.debug("Start keepalive cycle for " + connection);
					}
					// A timeout of zero or less disables the idle close. The timeout is in
					// seconds, so a timeout of 60 closes a connection whose last use is more than
					// 60000 ms ago.
					if (	connection.getConnectionData().getKeepAliveTimeout() > 0
							// if the keep alive timout reached, close connection
							&& 	connection.getLastUsed() < System.currentTimeMillis() - (connection.getConnectionData().getKeepAliveTimeout() * 1000)) {
						if (Tracer.isDebugEnabled()) {
							Tracer.debug("Keepalive timeout reached for " + connection);
						}
						try {
							connection.logoff();
						} catch (final Throwable e) {
							// ignore
						}
						connectionFactory.keepAliveConnections.remove(connection.getConnectionData().getORAddress());
						continue;
					}
					else if (connection.getLastUsed() > System.currentTimeMillis() - (X400SEConnectionFactory.KEEPALIVE_PERIOD * 1000)) {
						Tracer.debug("No keepalive cycle nessesary.");
						continue;
					}
					try {
						connection.checkConnection();
					} catch (Exception ex) {
						// A failed check only drops the entry from the map; no logoff is made
						// here.
						connectionFactory.keepAliveConnections.remove(connection.getConnectionData().getORAddress());
					}
				}
				Tracer.debug("X400 keepalive cronjob finished.");
			} finally {
				X400SEConnector.ISODE_LOCK.unlock();
			}

		}

	}

}
