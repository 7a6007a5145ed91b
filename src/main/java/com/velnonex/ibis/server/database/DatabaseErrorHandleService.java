/*
 * Counts database connection trouble in a leaky error bucket. handleJdbcError adds one for each
 * JDBC error event whose exception is a Spring resource-failure or recoverable data-access
 * exception. Once start has been called, the bucket drains over time. Its size, leak amount and
 * interval come from server configuration, and a change to any of these three properties rebuilds
 * the bucket.
 */
package com.velnonex.ibis.server.database;

import com.velnonex.ibis.api.dberrorbucket.DbErrorBucketConfig;
import com.velnonex.ibis.server.database.bucket.ErrorBucket;
import com.velnonex.ibis.server.database.bucket.LeakyErrorBucket;
import com.velnonex.ibis.server.database.registry.JDBCErrorEvent;
import com.velnonex.ibis.utils.ServerConfiguration;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.dao.RecoverableDataAccessException;

/**
 * Service which receives {@link JDBCErrorEvent}s and tries to determine
 * if those signal that the database is having connection issues. 
 */
public class DatabaseErrorHandleService implements PropertyChangeListener, ErrorBucket {

	/**
	 * Replaced as a whole on each configuration change, and nothing copies the old bucket's count
	 * into the new one.
	 */
	private LeakyErrorBucket bucket;
	
	public DatabaseErrorHandleService() {
		DbErrorBucketConfig bucketConfig = createBucketConfiguraton();
		bucket = new LeakyErrorBucket(bucketConfig);

		registerListener();
	}

	/**
	 * Register the bucket for property changes
	 */
	private void registerListener() {
		ServerConfiguration.addPropertyChangeListener(ServerConfiguration.DB_ERROR_HANDLER_BUCKET_SIZE.getName(),
				this);
		ServerConfiguration.addPropertyChangeListener(ServerConfiguration.DB_ERROR_HANDLER_REDUCTION_SIZE_PERCENTAGE
				.getName(), this);
		ServerConfiguration.addPropertyChangeListener(ServerConfiguration.DB_ERROR_HANDLER_LEAK_INTERVAL.getName(),
				this);
	}

	public LeakyErrorBucket getBucket() {
		return bucket;
	}

	/* (non-Javadoc)
	 * @see com.velnonex.ibis.server.database.bucket.ErrorBucket#fillLevel()
	 */
	@Override
	public int fillLevel() {
		return bucket.fillLevel();
	}

	private DbErrorBucketConfig createBucketConfiguraton() {
		int size = ServerConfiguration.getIntProperty(ServerConfiguration.DB_ERROR_HANDLER_BUCKET_SIZE);
		int leaksPerTimePercentage = ServerConfiguration
				.getIntProperty(ServerConfiguration.DB_ERROR_HANDLER_REDUCTION_SIZE_PERCENTAGE);
		long interval = ServerConfiguration.getProperty(ServerConfiguration.DB_ERROR_HANDLER_LEAK_INTERVAL).longValue();
		// A percentage of the bucket size in integer arithmetic. For example, size 10 at 25
		// percent gives 250 / 100 = 2, and size 3 at 25 percent gives 0.
		int leaksPerTime = (size * leaksPerTimePercentage) / 100;
		DbErrorBucketConfig config = new DbErrorBucketConfig();
		config.setBucketSize(size);
		config.setReductionSize(leaksPerTime);
		config.setLeakIntervalInSecs(interval);
		return config;
	}

	public void start() {
		bucket.startLeaking();
	}

	public void stop() {
		bucket.stopLeaking();
	}

	public void handleJdbcError(JDBCErrorEvent event) {
		if (event.getException() instanceof DataAccessResourceFailureException
				|| event.getException() instanceof RecoverableDataAccessException) {
			bucket.increase();
		}
	}

	@Override
	public synchronized void propertyChange(PropertyChangeEvent evt) {
		// The old bucket stops leaking before the new one is built and started, so the replaced
		// bucket does not keep draining in the background.
		bucket.stopLeaking();
		DbErrorBucketConfig bucketConfig = createBucketConfiguraton();
		bucket = new LeakyErrorBucket(bucketConfig);
		bucket.startLeaking();
	}
}
