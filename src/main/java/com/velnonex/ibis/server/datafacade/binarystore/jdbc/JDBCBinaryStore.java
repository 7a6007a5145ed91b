/*
 * Stores binary content in one database table, one row per string path, using SQL that JDBCHelper
 * builds for the configured table. An optional LocalBinaryStore sits in front of the table: reads
 * and metadata lookups try it first, and written data is buffered in it, or in memory when it is
 * absent. Data reaches the table only when the stream returned by getOutputStream is closed,
 * through a select followed by an insert or update. Read streams keep their connection, statement
 * and result set open until the caller closes them. On SQL Server deadlocks, most read paths and
 * the write path re-run their statement a configured number of times with a pause in between.
 */
package com.velnonex.ibis.server.datafacade.binarystore.jdbc;

import com.velnonex.ibis.common.database.DatabaseProductName;
import com.velnonex.ibis.common.time.ObjectsPerTimeFormatter;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISDataSource;
import com.velnonex.ibis.server.cluster.RemoteOperationsLoggingUtil;
import com.velnonex.ibis.server.database.wrapping.RetryStatementExecutor;
import com.velnonex.ibis.server.datafacade.binarystore.AbstractBinaryStore;
import com.velnonex.ibis.server.datafacade.binarystore.BinaryPath;
import com.velnonex.ibis.server.datafacade.binarystore.BinaryStore;
import com.velnonex.ibis.server.datafacade.binarystore.local.LocalBinaryStore;
import com.velnonex.ibis.server.log.IBISGenericLogsDAO;
import com.velnonex.ibis.utils.FastByteArrayOutputStream;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.XMLProcessorUtil;
import com.velnonex.ibis.utils.jdbc.IBISJDBC;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.TimeZone;
import java.util.regex.Matcher;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class JDBCBinaryStore extends AbstractBinaryStore {

	/**
	 * Shared by every instance and by both nested stream classes, so log output cannot be told
	 * apart by instance except through getTracePrefix.
	 */
	protected static final IBISTracer Tracer = IBISTracer.getTracer( JDBCBinaryStore.class );

	/**
	 * Number of visited paths after which a rename batch is sent; for example, 2500 matching paths
	 * go out as batches of 1000, 1000 and 500.
	 */
	private static final long DEFAULT_BLOCK_INSERT_SIZE_FOR_BATCH = 1000;

	/**
	 * May be null, since the constructor does not check it; every use below tests for null first
	 * and falls back to the table alone.
	 */
	private final LocalBinaryStore localBinaryStore;
	/**
	 * Each operation takes its own connection from this source and closes it before returning,
	 * except read streams, which close it on stream close.
	 */
	private final IBISDataSource dataSource;

	/**
	 * Supplies the SQL text, the table name and the ID column length used by
	 * writeToTraceIfPathTooLong.
	 */
	private final JDBCHelper jdbcHelper;

	/**
	 * tableName and dataSource are mandatory and rejected with NullPointerException; no connection
	 * is opened until start is called.
	 */
	public JDBCBinaryStore(final String tableName, final LocalBinaryStore localBinaryStore,
	        final IBISDataSource dataSource) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug("JDBCBinaryStore: tableName = " + tableName);
		}

		// The trace above runs first, so a null table name is still logged before the exception.
		if (tableName == null) {
			throw new NullPointerException("tableName");
		}
		if (dataSource == null) {
			throw new NullPointerException("dataSource");
		}

		this.localBinaryStore = localBinaryStore;
		this.dataSource = dataSource;

		jdbcHelper = new JDBCHelper(tableName, dataSource);
	}

	@Override
	public void start() {
		// The table is created if it does not exist. A SQLException becomes a RuntimeException, so
		// finishStartup is never reached in that case.
		lifecycleSupport.beginStartup();

		Connection connection = null;
		try {
			connection = dataSource.getConnection();

			if (!IBISJDBC.isTableExist(connection, false,
					jdbcHelper.getTableName(), getTracer(), "createBinaryStoreTables:")) {
				IBISJDBC.executeUpdate(connection, jdbcHelper.createBinaryStoreSQL());
			}
		}
		catch (final SQLException ex) {
			throw new RuntimeException(ex);
		}
		finally {
			// The startup connection is closed whether or not the create statement succeeded.
			IBISJDBC.closeQuietly(connection);
		}

		lifecycleSupport.finishStartup();
	}

	/**
	 * The local store is checked first, then the table. A missing row gives FileNotFoundException,
	 * which passes out of the SQLException handler unchanged. Any other SQL failure, including
	 * exhausted deadlock retries, is logged and results in null rather than an exception.
	 */
	@Override
	public InputStream getInputStream(final EnumSet<BinaryStore.Flag> flags,
			final BinaryPath binaryPath)
					throws IOException {
		if (localBinaryStore != null) {
			final Optional<InputStream> inputStreamOptional = localBinaryStore.getInputStreamIfEntryExists(flags, binaryPath);
			if (inputStreamOptional.isPresent()) {
				return inputStreamOptional.get();
			}
		}

		Connection connection = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			final String sql = jdbcHelper.selectBinarySQL();
			if (Tracer.isDebugEnabled()) {
				Tracer.debug(getTracePrefix() + "getInputStream: Execute sql: " + sql);
			}
			connection = dataSource.getConnection();

			ps = connection.prepareStatement(sql);
			// This only logs an over-long path; the query still runs with it.
			writeToTraceIfPathTooLong(binaryPath);
			ps.setString(1, binaryPath.getStringPath());
			rs = ps.executeQuery();

			if(!rs.next()) {
				if (Tracer.isDebugEnabled()) {
					Tracer.debug(getTracePrefix() + "getInputStream: DB Entry not found for " + binaryPath);
				}
				IBISJDBC.closeQuietly(rs);
				IBISJDBC.closeQuietly(ps);
				IBISJDBC.closeQuietly(connection);
				throw new FileNotFoundException(binaryPath.getStringPath());
			}
			// Column 1 of the select is the binary content. A SQL NULL is turned into an empty
			// stream, so a found row never yields a null stream.
			InputStream binaryStream = rs.getBinaryStream(1);
			if (binaryStream == null) {
				binaryStream = new ByteArrayInputStream(new byte[] {});
			}
			// The returned stream takes ownership of connection, ps and rs; they stay open until
			// the caller closes it.
			return new SQLBinaryInputStream(connection, ps, rs, binaryStream);
		} catch (final SQLException ex) {
			// getDatabaseProductName returns null when no connection was obtained, so a failure in
			// getConnection never qualifies for a retry.
			DatabaseProductName databaseType = getDatabaseProductName(connection);

			if ((DatabaseProductName.SQL_SERVER == databaseType)
					&& (RetryStatementExecutor.isMSSQLDeadlock(ex))) {
				// Limit and pause come from RetryStatementExecutor's shared static settings, so
				// every retry loop in this class uses the same values.
				int maxNumberRetries = RetryStatementExecutor.cacheNoOfRetries;
				long timeBetween = RetryStatementExecutor.cacheRetryInterval;
				int retryCount = 0;
				// The already prepared statement is re-executed. With a limit of 3, a deadlock on
				// each attempt gives four re-executions and three pauses: failures at retryCount
				// 0, 1 and 2 increment and sleep, and the failure at 3 fails the check and breaks.
				while (true)
					try {
						rs = null;
						rs = ps.executeQuery();
						if(!rs.next()) {
							if (Tracer.isDebugEnabled()) {
								Tracer.debug(getTracePrefix() + "getInputStream: DB Entry not found for " + binaryPath);
							}
							IBISJDBC.closeQuietly(rs);
							IBISJDBC.closeQuietly(ps);
							IBISJDBC.closeQuietly(connection);
							throw new FileNotFoundException(binaryPath.getStringPath());
						}
					
						InputStream binaryStream = rs.getBinaryStream(1);
						if (binaryStream == null) {
							binaryStream = new ByteArrayInputStream(new byte[] {});
						}
						return new SQLBinaryInputStream(connection, ps, rs, binaryStream);
						
					} catch (final SQLException e) {
						if ((RetryStatementExecutor.isMSSQLDeadlock(e))
								&& (retryCount < maxNumberRetries)) {
							retryCount++;
							if (Tracer.isDebugEnabled()) {
								Tracer.debug(" retry statement execution="
										+ retryCount);
							}
							sleep(timeBetween);
						} else {
							Tracer.error("Error executing SQL statement!",e);
							IBISJDBC.closeQuietly(rs);
							IBISJDBC.closeQuietly(ps);
							IBISJDBC.closeQuietly(connection);
							// Breaking out leads to the warning and null result below.
							break;
						}
					}
			}
		// Reached for errors that are not SQL Server deadlocks and after retries are exhausted.
		Tracer.warn(getTracePrefix() + "SQLException in getInputStream()",ex);
		IBISJDBC.closeQuietly(rs);
		IBISJDBC.closeQuietly(ps);
		IBISJDBC.closeQuietly(connection);
		return null;
		}
	}

	/**
	 * Same lookup as getInputStream, but both a missing row and any SQL failure produce
	 * Optional.empty(), so callers cannot tell "absent" from "query failed".
	 */
	@Override
	public Optional<InputStream> getInputStreamIfEntryExists(final EnumSet<BinaryStore.Flag> flags,
			final BinaryPath binaryPath) {

		if (localBinaryStore != null) {
			final Optional<InputStream> inputStreamOptional = localBinaryStore.getInputStreamIfEntryExists(flags, binaryPath);
			if (inputStreamOptional.isPresent()) {
				return inputStreamOptional;
			}
		}

		Connection connection = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			final String sql = jdbcHelper.selectBinarySQL();
			if (Tracer.isDebugEnabled()) {
				Tracer.debug(getTracePrefix() + "getInputStreamIfEntryExists: Execute sql: " + sql);
			}
			connection = dataSource.getConnection();

			ps = connection.prepareStatement(sql);
			writeToTraceIfPathTooLong(binaryPath);
			ps.setString(1, binaryPath.getStringPath());
			rs = ps.executeQuery();

			if(!rs.next()) {
				if (Tracer.isDebugEnabled()) {
					Tracer.debug(getTracePrefix() + "getInputStreamIfEntryExists: DB Entry not found for " + binaryPath);
				}
				IBISJDBC.closeQuietly(rs);
				IBISJDBC.closeQuietly(ps);
				IBISJDBC.closeQuietly(connection);
				return Optional.empty();
			}
			InputStream binaryStream = rs.getBinaryStream(1);
			if (binaryStream == null) {
				binaryStream = new ByteArrayInputStream(new byte[] {});
			}
			// As in getInputStream, the wrapped stream owns the JDBC resources and must be closed
			// by the caller.
			return Optional.of(new SQLBinaryInputStream(connection, ps, rs, binaryStream));
		} catch (final SQLException ex) {
			DatabaseProductName databaseType = getDatabaseProductName(connection);

			if ((DatabaseProductName.SQL_SERVER == databaseType)
					&& (RetryStatementExecutor.isMSSQLDeadlock(ex))) {
				int maxNumberRetries = RetryStatementExecutor.cacheNoOfRetries;
				long timeBetween = RetryStatementExecutor.cacheRetryInterval;
				int retryCount = 0;
				while (true)
					try {
						rs = null;
						rs = ps.executeQuery();
						if(!rs.next()) {
							if (Tracer.isDebugEnabled()) {
								Tracer.debug(getTracePrefix() + "getInputStreamIfEntryExists: DB Entry not found for " + binaryPath);
							}
							IBISJDBC.closeQuietly(rs);
							IBISJDBC.closeQuietly(ps);
							IBISJDBC.closeQuietly(connection);
							return Optional.empty();
						}

						InputStream binaryStream = rs.getBinaryStream(1);
						if (binaryStream == null) {
							binaryStream = new ByteArrayInputStream(new byte[] {});
						}
						return Optional.of(new SQLBinaryInputStream(connection, ps, rs, binaryStream));

					} catch (final SQLException e) {
						if ((RetryStatementExecutor.isMSSQLDeadlock(e))
								&& (retryCount < maxNumberRetries)) {
							retryCount++;
							if (Tracer.isDebugEnabled()) {
								Tracer.debug(" retry statement execution="
										+ retryCount);
							}
							sleep(timeBetween);
						} else {
							Tracer.error("Error executing SQL statement!",e);
							IBISJDBC.closeQuietly(rs);
							IBISJDBC.closeQuietly(ps);
							IBISJDBC.closeQuietly(connection);
							break;
						}
					}
			}
		Tracer.warn(getTracePrefix() + "SQLException in getInputStreamIfEntryExists()",ex);
		IBISJDBC.closeQuietly(rs);
		IBISJDBC.closeQuietly(ps);
		IBISJDBC.closeQuietly(connection);
		return Optional.empty();
		}
	}

	/**
	 * Returns null when the connection is null or its metadata cannot be read; callers compare
	 * with ==, so null simply skips the SQL Server deadlock handling.
	 */
	private DatabaseProductName getDatabaseProductName(Connection connection) {
		DatabaseProductName databaseType = null;
		try {
			if (connection == null) {
				throw new SQLException("Connection object is null!!!!");
			}
			databaseType = IBISJDBC.guessDatabaseType(connection.getMetaData());
		} catch (SQLException e) {
			Tracer.error("Error fetching DB flavour information", e);
		}
		return databaseType;
	}

	/**
	 * Nothing is sent to the database here; the content is persisted only when the returned stream
	 * is closed.
	 */
	@Override
	public OutputStream getOutputStream(final EnumSet<BinaryStore.Flag> flags,
			final BinaryPath binaryPath)
			throws IOException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug(getTracePrefix() + "getOutputStream: binaryPath = " + binaryPath);
		}

		return new SQLBinaryOutputStream(binaryPath);
	}

	/**
	 * Append mode is rejected with UnsupportedOperationException; with append false this behaves
	 * like the two-argument overload.
	 */
	@Override
	public OutputStream getOutputStream(final EnumSet<BinaryStore.Flag> flags,
			final BinaryPath binaryPath, final boolean append)
					throws IOException {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug(getTracePrefix() + "getOutputStream: append = " + append + ", binaryPath = " + binaryPath);
		}

		if (append) {
			throw new UnsupportedOperationException("Append is currently not supported.");
		}

		return new SQLBinaryOutputStream(binaryPath);
	}

	/**
	 * A null path is never contained. A hit in the local store wins without a query.
	 */
	@Override
	public boolean contains(final EnumSet<BinaryStore.Flag> flags,
			final BinaryPath binaryPath) {
		if (binaryPath == null) {
			return false;
		}

		if (localBinaryStore != null) {
			if (localBinaryStore.contains(flags, binaryPath)) {
				if (Tracer.isDebugEnabled()) {
					Tracer.debug(getTracePrefix() + "contains: return true, found in localBinaryStore; binaryPath = " + binaryPath);
				}
				return true;
			}
		}

		// Existence is inferred from the timestamp lookup, which returns -1 both for a missing row
		// and for a failed query. Per JDBC, a NULL timestamp column reads as 0 and therefore
		// counts as present.
		final boolean result = lastModified(binaryPath) >= 0;
		if (Tracer.isDebugEnabled()) {
			Tracer.debug(getTracePrefix() + "contains: return " + result + "; binaryPath = " + binaryPath);
		}
		return result;
	}

	/**
	 * Deletes persisted process data that is bound to the given time. If no queue entries are
	 * counted at all, the whole table is emptied. Otherwise only the ".wfsp" rows whose global
	 * process ID is no longer queued are removed, together with their related entries.
	 * VelnonexException signals both "nothing to delete" and failures.
	 */
	public void removeStaleDataIBISRTPersistTable(long time)throws VelnonexException {
		Connection connection = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		// Maps each row ID containing ".wfsp" to the global process ID parsed from its XML
		// content.
		HashMap<String, String> processIdMap = new HashMap<String, String>();
		// A count of zero selects the branch that empties the whole table.
		int queueManagerCount = 0;
		try {
			try {
				// Fetch the queue count via the logs DAO; fall back to a direct query if it is not available.
					queueManagerCount = IBISController.getInstance().getLoggerInstance().logsDAO.getCountofVelnonexQueue();
			} catch (IllegalStateException e) {
				// The fallback query is used when the logs DAO cannot be used; the count is taken
				// from column 1 of the last row returned.
				String countVelnonexQueuesql = IBISGenericLogsDAO.SELECT_COUNT_QUEUE_LOG;
				connection = dataSource.getConnection();
				ps = connection.prepareStatement(countVelnonexQueuesql);
				rs = ps.executeQuery();
				while (rs.next()) {
					queueManagerCount = rs.getInt(1);
				}
			}
			if(queueManagerCount!=0)
			{
			String sql = jdbcHelper.selectIDDataSQL();
			// Reuses the connection opened by the fallback branch, if any, so both queries share
			// one connection.
			if (connection == null) {
				connection = dataSource.getConnection();
			}
			ps = connection.prepareStatement(sql);
			// selectIDDataSQL takes the time as its single parameter and returns the ID in column
			// 1 and the content in column 2.
			ps.setLong(1, time);
			rs = ps.executeQuery();
			while (rs.next()) {
				// The check uses contains, not endsWith, so ".wfsp" anywhere in the ID selects the
				// row.
				if (rs.getString(1).contains(".wfsp")) {
					InputStream stream = rs.getBinaryStream(2);
					if (stream != null ) {
						// The content is decoded as UTF-8 XML. The XPath picks the text of the
						// Property element named ISGlobalProcessId. An absent property evaluates
						// to an empty string, and that row is skipped.
						String content = IOUtils.toString(stream, StandardCharsets.UTF_8);
						DocumentBuilder builder = XMLProcessorUtil.getDocumentBuilder(false);
						Document document = builder.parse(new InputSource(new StringReader(content)));
						XPath xpath = XPathFactory.newInstance().newXPath();
						XPathExpression expr = xpath.compile("/Properties/Property[@name='ISGlobalProcessId']/text()");
						String pId = (String) expr.evaluate(document, XPathConstants.STRING);
						if (!pId.isEmpty()) {
							processIdMap.put(rs.getString(1), pId);
						}
					}
				}
			}
			// With no process IDs collected, control goes to the else below, which logs and
			// throws.
			if (processIdMap.size()>0) {
				// Holds the global process IDs still present in the queue for the given time, from
				// the DAO or from the fallback query.
				HashSet<String> processIdQueue = new HashSet<String>();
				try {
						processIdQueue = IBISController.getInstance().getLoggerInstance().logsDAO.getGlobalPIDFromVelnonexQueue(time);
				} catch (IllegalStateException e) {
					sql = IBISGenericLogsDAO.SELECT_GLOBAL_PID_QUEUE_LOG;
					if(connection == null) {
						connection = dataSource.getConnection();
					}
					ps =  connection.prepareStatement(sql);
					ps.setLong(1, time);
					rs = ps.executeQuery();
					while (rs.next()) {
						processIdQueue.add(rs.getString(1));
					}
				}
				HashSet<String> finalProcessId = new HashSet<String>();
				HashSet<String> processId = new HashSet<String>();
				HashSet<String> procesIdIBISRTPersist = new HashSet<String>(processIdMap.values());
				// Set difference: process IDs found in the table but no longer queued are stale.
				// For example, a map {a.wfsp=P1, b.wfsp=P2} and a queue {P2} leave {P1}.
				procesIdIBISRTPersist.removeAll(processIdQueue);
				if (procesIdIBISRTPersist.size() > 0) {
					Iterator<String> it = procesIdIBISRTPersist.iterator();
					while (it.hasNext()) {
						String id = it.next();
						// The process ID followed by "/" is also added as a row ID to delete, e.g.
						// "P1/".
						finalProcessId.add(id.concat("/"));
						// Several row IDs can carry the same process ID, so every map entry is
						// scanned for each stale ID.
						for (Map.Entry<String, String> entry : processIdMap.entrySet()) {
						    if (entry.getValue().equals(id))
						    {
						    	processId.add(entry.getKey());
						    }
						}		
					}
					if (processId.size()>0) {
						Iterator<String> it_final = processId.iterator();
						while(it_final.hasNext()) {
							String IDWithExtension = it_final.next();
							// Drops the last five characters, the length of ".wfsp". For
							// "x/a.wfsp" the delete set gains "x/a.wfsp", "x/a", "x/a@@@.input"
							// and "x/a@@@.output".
							String IDWithOutExtension=IDWithExtension.substring(0, IDWithExtension.length() - 5);
							finalProcessId.add(IDWithExtension);
							finalProcessId.add(IDWithOutExtension);
							finalProcessId.add(IDWithOutExtension.concat("@@@.input"));
							finalProcessId.add(IDWithOutExtension.concat("@@@.output"));
						}
					}
					if (finalProcessId.size()>0) {
						DatabaseProductName databaseType = getDatabaseProductName(connection);
						// Only an Oracle database with more than 1000 IDs uses the Oracle-specific
						// builder; every other case uses deleteBinarySQL with the full set.
						if((finalProcessId.size() > 1000) && (DatabaseProductName.ORACLE == databaseType)) {
							sql = jdbcHelper.deleteBinarySQLOracle(finalProcessId);
						}
						else {
							sql = jdbcHelper.deleteBinarySQL(finalProcessId);
						}
						if(connection == null) {
							connection = dataSource.getConnection();
						}
						ps =  connection.prepareStatement(sql);
						int noOfRowsDeleted=ps.executeUpdate();
						Tracer.info("The number of stale records deleted from IBIS_RT_OTHER_DATA_PERSIST table is "
								+ noOfRowsDeleted);
						// The logged date is the passed time, rendered by getTimeInDateFormat.
						String date=getTimeInDateFormat(time);
						Tracer.info("Stale Data deleted before "+date+" date");
					}
				} else {
					// Reached when every parsed process ID is still queued.
					Tracer.info("There is no stale data in IBIS_RT_OTHER_DATA_PERSIST table");
					// Throwing here reports "nothing stale" to the caller as an VelnonexException,
					// even though no error occurred.
					throw new VelnonexException("There is no stale data in IBIS_RT_OTHER_DATA_PERSIST table");
				}
			}
				else {
					// Reached when no row yielded a process ID, either because none contained
					// ".wfsp" or because none had the property.
					Tracer.info("IBIS_RT_OTHER_DATA_PERSIST table is not having any.wfsp column");
					throw new VelnonexException("There is no stale data in IBIS_RT_OTHER_DATA_PERSIST table");
				}
			} 
			else {
				// With no queued entries, every row is deleted regardless of the time argument,
				// and the logged date is the current time.
				final String sql = jdbcHelper.deleteAllBinarySQL();
				if(connection == null) {
					connection = dataSource.getConnection();
				}
				ps = connection.prepareStatement(sql);
				int noOfRowsDeleted=ps.executeUpdate();
				Tracer.info("The number of stale records deleted from IBIS_RT_OTHER_DATA_PERSIST table is "
						+ noOfRowsDeleted);
				String date=getTimeInDateFormat(System.currentTimeMillis());
				Tracer.info("Stale Data deleted before "+date+" date");
				// An empty table is also reported as an VelnonexException, after the delete has
				// already run.
				if(noOfRowsDeleted == 0) {
					Tracer.info("There is no data in IBIS_RT_OTHER_DATA_PERSIST table");
					throw new VelnonexException("There is no data in IBIS_RT_OTHER_DATA_PERSIST table");
				}
			}
		} catch (SQLException | XPathExpressionException | IOException | ParserConfigurationException
				| SAXException e) {
			// The checked failures listed above are wrapped as VelnonexException with the message
			// "StaleDataDeletionError". The VelnonexExceptions thrown for the "nothing to delete"
			// cases are not caught here and reach the caller unchanged.
			e.printStackTrace();
			Tracer.error("Error while deleting stale data");
			throw new VelnonexException("StaleDataDeletionError",e);
		} finally {
			// Closes only the most recently assigned result set, statement and connection.
			IBISJDBC.closeQuietly(rs);
			IBISJDBC.closeQuietly(ps);
			IBISJDBC.closeQuietly(connection);
		}
		
	}
	
	/**
	 * Formats with a fixed GMT-4 offset, independent of the server time zone. A new
	 * SimpleDateFormat per call avoids sharing that non-thread-safe class. For example, 0 formats
	 * as "1969-12-31 20:00:00 GMT-04:00".
	 */
	private String getTimeInDateFormat(long time) {
		Date date=new Date(time);  
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT-4"));
		return sdf.format(date);

	}

	/**
	 * A null path returns false. The local copy is removed first, and the table row is deleted
	 * regardless of the local outcome. The result is true if either store removed something. A SQL
	 * failure is only logged, so the result then reflects the local store alone.
	 */
	@Override
	public boolean remove(final EnumSet<BinaryStore.Flag> flags,
			final BinaryPath binaryPath) {
		if (binaryPath == null) {
			return false;
		}

		final long startTime = System.currentTimeMillis();

		boolean res = localBinaryStore != null && localBinaryStore.remove(flags, binaryPath);

		Connection connection = null;
		PreparedStatement ps = null;
		try {
			final String sql = jdbcHelper.deleteBinarySQL();
			if (Tracer.isDebugEnabled()) {
				Tracer.debug(getTracePrefix() + "remove: Execute sql: " + sql + ", binaryPath = " + binaryPath);
			}
			connection = dataSource.getConnection();

			ps = connection.prepareStatement(sql);
			writeToTraceIfPathTooLong(binaryPath);
			ps.setString(1, binaryPath.getStringPath());
			final int affectedRows = ps.executeUpdate();

			// OR-assignment keeps a true result from the local store even when no table row was
			// affected.
			res |= affectedRows > 0;
		}
		catch (final SQLException ex) {
			Tracer.warn("SQLException in remove()", ex);
		}
		finally {
			IBISJDBC.closeQuietly(ps);
			IBISJDBC.closeQuietly(connection);
		}

		// The duration is logged after both stores were attempted, including when the SQL delete
		// failed.
		RemoteOperationsLoggingUtil.logRemoteOpDuration(Tracer, System.currentTimeMillis() - startTime, "[tableName=", jdbcHelper.getTableName(), "] remove: removing '", binaryPath);

		if (Tracer.isDebugEnabled()) {
			Tracer.debug(getTracePrefix() + "remove: returning " + res + " for path " + binaryPath);
		}

		return res;
	}

	/** {@inheritDoc} */
	@Override
	public void clear() {
		// The local store is cleared before the table. A SQL failure while emptying the table is
		// only logged by executeSql, so clear never reports it.
		if (Tracer.isDebugEnabled()) {
			Tracer.debug(getTracePrefix() + "clear:");
		}

		final long startTime = System.currentTimeMillis();

		if (localBinaryStore != null) {
			localBinaryStore.clear();
		}

		executeSql(jdbcHelper.deleteAllBinarySQL());

		RemoteOperationsLoggingUtil.logRemoteOpDuration(Tracer, System.currentTimeMillis() - startTime, "JDBCBinaryStore.clear");
	}

	/**
	 * Runs one statement on a fresh connection; a SQLException is logged as a warning and
	 * swallowed.
	 */
	private void executeSql(final String sql) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug(getTracePrefix() + "executeSql: sql = " + sql);
		}

		Connection connection = null;
		try {
			connection = dataSource.getConnection();

			IBISJDBC.executeUpdate(connection, sql);
		}
		catch (final SQLException ex) {
			Tracer.warn("SQLException in executeSql()", ex);
		}
		finally {
			IBISJDBC.closeQuietly(connection);
		}
	}

	/**
	 * Paths are flat string keys in one table, so there are no directory rows to remove.
	 */
	@Override
	public void removeDirectoryIfEmpty(EnumSet<BinaryStore.Flag> flag, BinaryPath binaryPath) {
		// 'Directories' are not used in this implementation, do nothing.
	}

	/**
	 * A null path gives -1. A non-negative local timestamp is returned without a query. Otherwise
	 * the table's timestamp is read, where -1 means no row or a failed query.
	 */
	@Override
	public long lastModified(final EnumSet<BinaryStore.Flag> flags,
			final BinaryPath binaryPath) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug(getTracePrefix() + "lastModified: binaryPath = " + binaryPath);
		}
		if (binaryPath == null) {
			return -1;
		}
		long res = localBinaryStore != null ? localBinaryStore.lastModified(flags, binaryPath) : -1;
		if (res >= 0) {
			return res;
		}

		return getLongFieldValue(binaryPath, jdbcHelper.selectTimestampSQL());
	}

	/**
	 * Same order as lastModified: null path gives -1, then a non-negative local length, then the
	 * table's length column.
	 */
	@Override
	public long length(final EnumSet<BinaryStore.Flag> flags,
			final BinaryPath binaryPath) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug(getTracePrefix() + "length: binaryPath = " + binaryPath);
		}
		if (binaryPath == null) {
			return -1;
		}
		long res = localBinaryStore != null ? localBinaryStore.length(flags, binaryPath) : -1;
		if (res >= 0) {
			return res;
		}

		return getLongFieldValue(binaryPath, jdbcHelper.selectLengthSQL());
	}

	/**
	 * The SQL must take the path as its only parameter and return the value in column 1. Every
	 * outcome other than a found row, including exhausted deadlock retries, gives -1. The finally
	 * block closes resources even when a retry returns.
	 */
	private long getLongFieldValue(final BinaryPath binaryPath, final String sql) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug(getTracePrefix() + "getLongFieldValue: sql = " + sql + ", binaryPath = " + binaryPath);
		}

		Connection connection = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			if (Tracer.isDebugEnabled()) {
				Tracer.debug(getTracePrefix() + "getLongFieldValue: Execute sql: " + sql);
			}
			connection = dataSource.getConnection();

			ps = connection.prepareStatement(sql);
			writeToTraceIfPathTooLong(binaryPath);
			ps.setString(1, binaryPath.getStringPath());
			rs = ps.executeQuery();

			if (!rs.next()) {
				if (Tracer.isDebugEnabled()) {
					Tracer.debug(getTracePrefix() + "getLongFieldValue: DB Entry not found for " + binaryPath);
				}
				return -1;
			}
			// JDBC getLong returns 0 for a SQL NULL, so such a row yields 0 rather than -1.
			return rs.getLong(1);
		}
		catch (final SQLException ex) {
			DatabaseProductName databaseType = getDatabaseProductName(connection);

			if ((DatabaseProductName.SQL_SERVER == databaseType)
					&& (RetryStatementExecutor.isMSSQLDeadlock(ex))) {
				int maxNumberRetries = RetryStatementExecutor.cacheNoOfRetries;
				long timeBetween = RetryStatementExecutor.cacheRetryInterval;
				int retryCount = 0;
				while (true) {
					try {
						rs = null;
						rs = ps.executeQuery();
						if (!rs.next()) {
							if (Tracer.isDebugEnabled()) {
								Tracer.debug(getTracePrefix() + "getLongFieldValue: DB Entry not found for " + binaryPath);
							}
							return -1;
						}
						return rs.getLong(1);

					} catch (final SQLException e) {
						if ((RetryStatementExecutor.isMSSQLDeadlock(e))
								&& (retryCount < maxNumberRetries)) {
							retryCount++;
							if (Tracer.isDebugEnabled()) {
								Tracer.debug(" retry statement execution="
										+ retryCount);
							}
							sleep(timeBetween);
						} else {
							Tracer.error("Error executing SQL statement!", e);
							break;
						}
					}
				}
			}
			Tracer.warn("SQLException in getLongFieldValue()", ex);
			return -1;
		}
		finally {
			IBISJDBC.closeQuietly(rs);
			IBISJDBC.closeQuietly(ps);
			IBISJDBC.closeQuietly(connection);
		}
	}

	/**
	 * An interruption ends the pause early and is only logged; the caller's retry loop continues
	 * with its next attempt.
	 */
	private void sleep(long timeBetween) {
		try {
			Thread.sleep(timeBetween);
		} catch (InterruptedException ie) {
			Tracer.error("Error during delay", ie);
		}
	}

	/** {@inheritDoc} */
	@Override
	public Collection<BinaryPath> getBinaryPaths(final EnumSet<BinaryStore.Flag> flags) {
		// Returns every ID in the table. The HashSet drops duplicates, which also keeps rows read
		// before a failure from being doubled when the retry reads them again.
		Connection connection = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		final Collection<BinaryPath> paths = new HashSet<>();
		try {
			final String sql = jdbcHelper.selectIDsSQL();
			if (Tracer.isDebugEnabled()) {
				Tracer.debug(getTracePrefix() + "getBinaryPaths: Execute sql: " + sql);
			}
			connection = dataSource.getConnection();
			ps = connection.prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs.next()) {
				paths.add(BinaryPath.binaryPath(rs.getString(1)));
			}
			if (Tracer.isDebugEnabled()) {
				Tracer.debug(getTracePrefix() + "getBinaryPaths: return " + paths.size() + " paths");
			}
			return paths;
		}
		catch (final SQLException ex) {
			DatabaseProductName databaseType = getDatabaseProductName(connection);

			if ((DatabaseProductName.SQL_SERVER == databaseType)
					&& (RetryStatementExecutor.isMSSQLDeadlock(ex))) {
				int maxNumberRetries = RetryStatementExecutor.cacheNoOfRetries;
				long timeBetween = RetryStatementExecutor.cacheRetryInterval;
				int retryCount = 0;
				while (true) {
					try {
						rs = null;
						rs = ps.executeQuery();
						while (rs.next()) {
							paths.add(BinaryPath.binaryPath(rs.getString(1)));
						}
						if (Tracer.isDebugEnabled()) {
							Tracer.debug(getTracePrefix() + "getBinaryPaths: return " + paths.size() + " paths");
						}
						return paths;
					} catch (final SQLException e) {
						if ((RetryStatementExecutor.isMSSQLDeadlock(e))
								&& (retryCount < maxNumberRetries)) {
							retryCount++;
							if (Tracer.isDebugEnabled()) {
								Tracer.debug(" retry statement execution="
										+ retryCount);
							}
							sleep(timeBetween);
						} else {
							Tracer.error("Error executing SQL statement!", e);
							break;
						}
					}
				}
			}
			Tracer.warn(getTracePrefix() + "SQLException in getBinaryPaths()", ex);
			// After a failure the set may still hold the rows read before it, so the result can be
			// partial rather than empty.
			return paths;

		}
		finally {
			IBISJDBC.closeQuietly(rs);
			IBISJDBC.closeQuietly(ps);
			IBISJDBC.closeQuietly(connection);
		}
	}

	/** {@inheritDoc} */
	@Override
	public Collection<BinaryPath> getBinaryPathsByPrefix(final EnumSet<BinaryStore.Flag> flags,
			final BinaryPath prefixPath) {
		// A null prefix returns all paths. Otherwise the SQL wildcard % is appended, so "a/b"
		// becomes "a/b%" and also matches "a/bc".
		if (prefixPath == null) {
			return getBinaryPaths(flags);
		}
		final String escapedSearchPattern = escapeWildcards(prefixPath.getStringPath()) + "%";

		if (Tracer.isDebugEnabled()) {
			Tracer.debug(getTracePrefix() + "getBinaryPathsByPrefix: prefixPath = " + prefixPath
					+ "; escapedSearchPattern = " + escapedSearchPattern);
		}

		return getBinaryPathsByMatch(escapedSearchPattern);
	}

	/** {@inheritDoc} */
	@Override
	public Collection<BinaryPath> getBinaryPathsBySuffix(final EnumSet<BinaryStore.Flag> flags, final BinaryPath suffixPath) {
		// A null suffix returns all paths. Otherwise % is prepended, so "x.bin" becomes "%x.bin".
		if (suffixPath == null) {
			return getBinaryPaths(flags);
		}
		final String escapedSearchPattern = "%" + escapeWildcards(suffixPath.getStringPath());

		if (Tracer.isDebugEnabled()) {
			Tracer.debug(getTracePrefix() + "getBinaryPathsBySuffix: suffixPath = " + suffixPath + "; escapedSearchPattern = " + escapedSearchPattern);
		}

		return getBinaryPathsByMatch(escapedSearchPattern);
	}

	/** {@inheritDoc} */
	@Override
	public Collection<BinaryPath> getBinaryPathsByPathPatternMatch(final EnumSet<BinaryStore.Flag> flags,
			final String pathContainingWildcards) {
		final String escapedSearchPattern = escapeWildcards(pathContainingWildcards)
				.replace("*", "%");

		if (Tracer.isDebugEnabled()) {
			Tracer.debug(getTracePrefix() + "getBinaryPathsByPathPatternMatch: pathContainingWildcards = " + pathContainingWildcards
					+ "; escapedSearchPattern = " + escapedSearchPattern);
		}

		return getBinaryPathsByMatch(escapedSearchPattern);
	}

	/**
	 * Shared by the prefix, suffix and pattern lookups. The ready-made pattern is bound as the
	 * single parameter of selectIDsSQLByCondition. Failure handling and the partial-result
	 * behaviour match getBinaryPaths.
	 */
	private Collection<BinaryPath> getBinaryPathsByMatch(final String escapedSearchPattern) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug(getTracePrefix() + "getBinaryPathsByMatch: escapedSearchPattern = " + escapedSearchPattern);
		}

		Connection connection = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		final Collection<BinaryPath> paths = new HashSet<>();
		try {
			final String sql = jdbcHelper.selectIDsSQLByCondition();
			if (Tracer.isDebugEnabled()) {
				Tracer.debug(getTracePrefix() + "getBinaryPathsByMatch: Execute sql: " + sql);
			}
			connection = dataSource.getConnection();
			ps = connection.prepareStatement(sql);
			ps.setString(1, escapedSearchPattern);
			rs = ps.executeQuery();
			while(rs.next()) {
				paths.add(BinaryPath.binaryPath(rs.getString(1)));
			}
			if (Tracer.isDebugEnabled()) {
				Tracer.debug(getTracePrefix() + "getBinaryPathsByMatch: return " + paths.size() + " paths");
			}
			return paths;
		}
		catch (final SQLException ex) {
			DatabaseProductName databaseType = getDatabaseProductName(connection);

			if ((DatabaseProductName.SQL_SERVER == databaseType)
					&& (RetryStatementExecutor.isMSSQLDeadlock(ex))) {
				int maxNumberRetries = RetryStatementExecutor.cacheNoOfRetries;
				long timeBetween = RetryStatementExecutor.cacheRetryInterval;
				int retryCount = 0;
				while (true) {
					try {
						rs = null;
						rs = ps.executeQuery();
						while(rs.next()) {
							paths.add(BinaryPath.binaryPath(rs.getString(1)));
						}
						if (Tracer.isDebugEnabled()) {
							Tracer.debug(getTracePrefix() + "getBinaryPathsByMatch: return " + paths.size() + " paths");
						}
						return paths;

					} catch (final SQLException e) {
						if ((RetryStatementExecutor.isMSSQLDeadlock(e))
								&& (retryCount < maxNumberRetries)) {
							retryCount++;
							if (Tracer.isDebugEnabled()) {
								Tracer.debug(" retry statement execution="
										+ retryCount);
							}
							sleep(timeBetween);
						} else {
							Tracer.error("Error executing SQL statement!", e);
							break;
						}
					}
				}
			}
			Tracer.warn("SQLException in getBinaryPathsByMatch()", ex);
			return paths;
		}
		finally {
			IBISJDBC.closeQuietly(rs);
			IBISJDBC.closeQuietly(ps);
			IBISJDBC.closeQuietly(connection);
		}

	}

	private String escapeWildcards(final String stringPath) {
		// SQL wildcards in the path are currently passed through unescaped.
		return stringPath;
	}


	/**
	 * Also passed to IBISJDBC.isTableExist in start, so table checks log under this class.
	 */
	@Override
	protected IBISTracer getTracer() {
		return Tracer;
	}

	/**
	 * The local store is renamed first, then matching table rows. An IOException raised inside the
	 * batch travels as UncheckedIOException and is unwrapped here, so callers see the original
	 * IOException.
	 */
	@Override
	protected void renameLastPathSegmentInBinaryPathsInternal(final EnumSet<BinaryStore.Flag> flags, final BinaryPath prefixOfBinaryPathsToBeRenamed,
			final String newNameForLastPathSegment)
					throws IOException {
		if (localBinaryStore != null) {
			localBinaryStore.renameLastPathSegmentInBinaryPaths(prefixOfBinaryPathsToBeRenamed, newNameForLastPathSegment);
		}
		final String prefixStringOfBinaryPathsToBeRenamed = prefixOfBinaryPathsToBeRenamed.getStringPath();
		final String newPrefix = getNewPrefixForRenameLastPathSegment(prefixStringOfBinaryPathsToBeRenamed, newNameForLastPathSegment);
		final Collection<BinaryPath> binaryPathsToBeUpdated = getBinaryPathsByPrefix(prefixOfBinaryPathsToBeRenamed);
		try {
			batchUpdateBinaryPathsWithNewName(binaryPathsToBeUpdated, prefixStringOfBinaryPathsToBeRenamed, newPrefix, DEFAULT_BLOCK_INSERT_SIZE_FOR_BATCH);
		}
		catch (final UncheckedIOException ex) {
			throw ex.getCause();
		}
	}

	/**
	 * Rewrites the ID of each path that starts with the old prefix. All updates run on one
	 * connection, in statements of at most blockInsertSize queued rows. Any failure triggers a
	 * rollback attempt and is rethrown as UncheckedIOException.
	 */
	private void batchUpdateBinaryPathsWithNewName(Collection<BinaryPath> binaryPathsToBeUpdated, String oldBinaryPathAsString,
			String newPrefix, long blockInsertSize) {
		if (Tracer.isDebugEnabled()) {
			Tracer.debug(getTracePrefix() + "batchUpdateBinaryPathsWithNewName: binaryPathsToBeUpdated.size=" + binaryPathsToBeUpdated.size()
					+ ", blockInsertSize=" + blockInsertSize);
		}

		// An empty collection returns before a connection is opened.
		if (binaryPathsToBeUpdated.isEmpty()) {
			return;
		}

		final long startTime = System.currentTimeMillis();
		Connection connection = null;
		PreparedStatement insertBatch = null;

		try {
			connection = dataSource.getConnection();

			final String sql = jdbcHelper.updateIDsSQL();
			if (Tracer.isDebugEnabled()) {
				Tracer.debug(getTracePrefix() + "batchUpdateBinaryPathsWithNewName: Execute sql: " + sql);
			}

			int insertCount = 0;
			int totalRowCount = 0;
			for (final BinaryPath binaryPath : binaryPathsToBeUpdated) {
				totalRowCount++;
				// insertCount counts every visited path, matching or not. A flush therefore
				// happens at the first matching path after at least blockInsertSize paths were
				// seen, so a batch may hold fewer rows than the limit.
				insertCount++;
				String binaryPathStringPath = binaryPath.getStringPath();
				if (binaryPathStringPath.startsWith(oldBinaryPathAsString)) {
					// Prepared lazily, so no statement exists when no path matches. After each
					// flush the field is reset and a fresh statement is prepared for the next
					// block.
					if(insertBatch == null) {
						insertBatch = connection.prepareStatement(sql);
					}

					// The leading old prefix is replaced by the new prefix. For
					// example, old "a/b" and new "a/c" turn "a/b/x" into "a/c/x".
					String nonNormalizedNewBinaryPathString = newPrefix
							+ binaryPathStringPath.substring(oldBinaryPathAsString.length());
					BinaryPath newBinaryPath = BinaryPath.binaryPath(nonNormalizedNewBinaryPathString);
					writeToTraceIfPathTooLong(newBinaryPath);
					// Parameter 1 is the new ID and parameter 2 the current ID, as updateIDsSQL
					// expects.
					insertBatch.setString(1, newBinaryPath.getStringPath());
					insertBatch.setString(2, binaryPathStringPath);
					insertBatch.addBatch();

					if(insertCount >= blockInsertSize) {
						long insertStartTime = System.currentTimeMillis();
						IBISJDBC.executeBatch(connection, insertBatch, false, true, Tracer, "batchUpdateBinaryPathsWithNewName: ");
						insertBatch = null;

						if (Tracer.isDebugEnabled()) {
							Tracer.debug(getTracePrefix()
									+ "batchUpdateBinaryPathsWithNewName done. rows:" + insertCount + " in "
									+ (System.currentTimeMillis() - insertStartTime) + "ms. ");
						}

						insertCount = 0;
					}
				}
			}

			// Sends the final, partly filled batch; null here means either nothing matched or the
			// last block was already flushed.
			if(insertBatch != null) {
				IBISJDBC.executeBatch(connection, insertBatch, false, true, Tracer, "batchUpdateBinaryPathsWithNewName:");
			}

			if (Tracer.isDebugEnabled()) {
				Tracer.debug(getTracePrefix()
						+ "batchUpdateBinaryPathsWithNewName done. rows:" + totalRowCount + " in "
						+ (System.currentTimeMillis() - startTime) + "ms. "
						+ ObjectsPerTimeFormatter.format(System.currentTimeMillis() - startTime, totalRowCount));
			}
		}
		catch (final Exception ex) {
			Tracer.error(getTracePrefix() + "batchUpdateBinaryPathsWithNewName: Error on JDBCBinaryStore batch insert.", ex);
			try {
				// Any failure, checked or not, leads to a rollback attempt on the shared
				// connection before the error is rethrown.
				IBISJDBC.ROLLBACK(connection, false, Tracer, "batchUpdateBinaryPathsWithNewName:");
			}
			catch (final SQLException ex2) {
				Tracer.error(getTracePrefix() + "batchUpdateBinaryPathsWithNewName: Error on JDBCBinaryStore rollback.", ex);
			}
			// Wrapped twice so the unchecked exception can leave this method and
			// renameLastPathSegmentInBinaryPathsInternal can rethrow the inner IOException.
			throw new UncheckedIOException(new IOException(ex));
		}
		finally {
			IBISJDBC.closeQuietly(insertBatch);
			IBISJDBC.closeQuietly(connection);
		}

	}

	/**
	 * Prepended to trace messages so entries from different tables can be told apart.
	 */
	private String getTracePrefix() {
		return "[tableName=" + jdbcHelper.getTableName() + "] ";
	}

	@Override
	public String toString() {
		return "[JDBCBinaryStore " + jdbcHelper.getTableName() + "]";
	}

	/**
	 * Collects written bytes in the local store, or in memory when there is none, and writes them
	 * to the table as one row when closed. Until close, the table is untouched.
	 */
	private class SQLBinaryOutputStream extends OutputStream {
		private final OutputStream wrappedOutputStream;
		private final BinaryPath binaryPath;

		/**
		 * Makes close idempotent; a second call returns at once, so the table write is attempted
		 * only once per stream.
		 */
		private boolean closed = false;


		/**
		 * With a local store the bytes land in its entry for the same path; close later reads its
		 * length, timestamp and content back from there.
		 */
		public SQLBinaryOutputStream(final BinaryPath binaryPath) throws IOException {
			if (localBinaryStore != null) {
				wrappedOutputStream = localBinaryStore.getOutputStream(binaryPath);
			}
			else {
				wrappedOutputStream = new FastByteArrayOutputStream();
			}
			this.binaryPath = binaryPath;
		}

		@Override
		public void write(final int b) throws IOException {
			wrappedOutputStream.write(b);
		}

		@Override
		public void write(final byte[] b) throws IOException {
			wrappedOutputStream.write(b);
		}

		@Override
		public void write(final byte[] b, final int off, final int len) throws IOException {
			wrappedOutputStream.write(b, off, len);
		}

		@Override
		public void flush() throws IOException {
			wrappedOutputStream.flush();
		}

		@Override
		public void close() throws IOException {
			if (closed) {
				return;
			}
			closed = true;

			// The buffer is closed first so the local entry is complete before its length and
			// content are read back.
			wrappedOutputStream.close();

			if (Tracer.isDebugEnabled()) {
				Tracer.debug(getTracePrefix() + "close: binaryPath=" + binaryPath);
			}

			final long startTime = System.currentTimeMillis();

			Connection connection = null;
			PreparedStatement ps = null;
			ResultSet rs = null;
			InputStream inputStream = null;
			try {
				final String selectTimestampSQL = jdbcHelper.selectTimestampSQL();

				if (Tracer.isDebugEnabled()) {
					Tracer.debug(getTracePrefix() + "close: Execute sql: " + selectTimestampSQL);
				}
				connection = dataSource.getConnection();

				ps = connection.prepareStatement(selectTimestampSQL);
				writeToTraceIfPathTooLong(binaryPath);
				ps.setString(1, binaryPath.getStringPath());

				// Only the existence of a row matters here: no row selects the insert statement,
				// an existing row the update.
				rs = ps.executeQuery();
				String insertOrUpdateSQL;
				if(!rs.next()) {
					insertOrUpdateSQL = jdbcHelper.insertBinarySQL();
				}
				else {
					insertOrUpdateSQL = jdbcHelper.updateBinarySQL();
				}
				IBISJDBC.closeQuietly(rs);
				IBISJDBC.closeQuietly(ps);
				if (Tracer.isDebugEnabled()) {
					Tracer.debug(getTracePrefix() + "close: Execute sql: " + insertOrUpdateSQL + ", binaryPath = " + binaryPath);
				}

				// Both insert and update SQL must take content, timestamp, length and ID as
				// parameters 1 to 4, in that order.
				ps = connection.prepareStatement(insertOrUpdateSQL);

				final long length;
				final long lastModified;
				// Without a local store, the length comes from the memory buffer and the timestamp
				// is the current time; otherwise both are taken from the local entry.
				if (localBinaryStore == null) {
					length = ((FastByteArrayOutputStream) wrappedOutputStream).getSize();
					lastModified = System.currentTimeMillis();
					inputStream = ((FastByteArrayOutputStream) wrappedOutputStream).getInputStream();
				}
				else {
					length = localBinaryStore.length(binaryPath);
					lastModified = localBinaryStore.lastModified(binaryPath);
					inputStream = localBinaryStore.getInputStream(binaryPath);
				}

				DatabaseMetaData metaData = connection.getMetaData();
				String dbProductName = IBISJDBC.guessDatabaseType(metaData).toString();
				// Every database except PostgreSQL binds the content as a blob with its length,
				// passing a null stream when the length is 0. PostgreSQL instead copies the whole
				// content into a byte array and binds it as bytes.
				if (!DatabaseProductName.POSTGRESQL.toString().equals(dbProductName) ){
					ps.setBlob(1, length > 0 ? inputStream : null, length);
				} else {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					IOUtils.copy(inputStream, bos);
					ps.setBytes(1, bos.toByteArray());
				}
				ps.setLong(2, lastModified);
				ps.setLong(3, length);
				ps.setString(4, binaryPath.getStringPath());

				int inserted = ps.executeUpdate();
				// Both insert and update must touch exactly one row; any other count becomes an
				// IOException.
				if (inserted != 1) {
					throw new IOException("Unexpected insert result (should be 1): '" + inserted);
				}
			}
			catch (final SQLException ex) {
				DatabaseProductName databaseType = getDatabaseProductName(connection);

				// Only SQL Server deadlocks are retried, with the same shared limit and pause as
				// the read paths.
				if ((DatabaseProductName.SQL_SERVER == databaseType)
						&& (RetryStatementExecutor.isMSSQLDeadlock(ex))) {
					int maxNumberRetries = RetryStatementExecutor.cacheNoOfRetries;
					long timeBetween = RetryStatementExecutor.cacheRetryInterval;
					int retryCount = 0;
					while (true) {
						try {
							rs = null;
							rs = ps.executeQuery();

							String insertOrUpdateSQL;
							if (!rs.next()) {
								insertOrUpdateSQL = jdbcHelper.insertBinarySQL();
							} else {
								insertOrUpdateSQL = jdbcHelper.updateBinarySQL();
							}
							IBISJDBC.closeQuietly(rs);
							IBISJDBC.closeQuietly(ps);
							if (Tracer.isDebugEnabled()) {
								Tracer.debug(getTracePrefix() + "close: Execute sql: " + insertOrUpdateSQL + ", binaryPath = " + binaryPath);
							}

							ps = connection.prepareStatement(insertOrUpdateSQL);

							final long length;
							final long lastModified;
							if (localBinaryStore == null) {
								length = ((FastByteArrayOutputStream) wrappedOutputStream).getSize();
								lastModified = System.currentTimeMillis();
								inputStream = ((FastByteArrayOutputStream) wrappedOutputStream).getInputStream();
							}
							else {
								length = localBinaryStore.length(binaryPath);
								lastModified = localBinaryStore.lastModified(binaryPath);
								inputStream = localBinaryStore.getInputStream(binaryPath);
							}

							DatabaseMetaData metaData = connection.getMetaData();
							String dbProductName = IBISJDBC.guessDatabaseType(metaData).toString();
							if (!DatabaseProductName.POSTGRESQL.toString().equals(dbProductName)) {
								ps.setBlob(1, length > 0 ? inputStream : null, length);
							} else {
								ByteArrayOutputStream bos = new ByteArrayOutputStream();
								IOUtils.copy(inputStream, bos);
								ps.setBytes(1, bos.toByteArray());
							}
							ps.setLong(2, lastModified);
							ps.setLong(3, length);
							ps.setString(4, binaryPath.getStringPath());

							int inserted = ps.executeUpdate();
							if (inserted != 1) {
								throw new IOException("Unexpected insert result (should be 1): '" + inserted);
							}
							break;
						} catch (final SQLException e) {
							if ((RetryStatementExecutor.isMSSQLDeadlock(e))
									&& (retryCount < maxNumberRetries)) {
								retryCount++;
								if (Tracer.isDebugEnabled()) {
									Tracer.debug(" retry statement execution="
											+ retryCount);
								}
								sleep(timeBetween);
							} else {
								Tracer.error("Error executing SQL statement!", e);
								break;
							}
						}
					}
				}
				// Failures that are not SQL Server deadlocks reach this point and surface to the
				// writer as IOException.
				Tracer.error(getTracePrefix() + "SQLException in close()", ex);
				throw new IOException(ex);
			}
			finally {
				IBISJDBC.closeQuietly(rs);
				IBISJDBC.closeQuietly(ps);
				IBISJDBC.closeQuietly(connection);
				// The stream read from the buffer or the local store is released after the JDBC
				// resources.
				IOUtils.closeQuietly(inputStream);
			}
			// Skipped whenever close throws, so only completed writes log their duration.
			RemoteOperationsLoggingUtil.logRemoteOpDuration(Tracer, System.currentTimeMillis() - startTime, "[tableName=", jdbcHelper.getTableName(), "] close: storing '", binaryPath, "'");
		}
	}

	/**
	 * Delegates every read to the stream of the selected row and ties the JDBC resources of that
	 * query to the stream's lifetime.
	 */
	private static class SQLBinaryInputStream extends FilterInputStream {
		private final Connection connection;
		private final PreparedStatement ps;
		private final ResultSet rs;

		public SQLBinaryInputStream(final Connection connection, final PreparedStatement ps,
				final ResultSet rs, final InputStream inputStream) {
			super(inputStream);

			// JDBC resources are held open until this stream is closed
			this.connection = connection;
			this.ps = ps;
			this.rs = rs;
		}

		/** {@inheritDoc} */
		@Override
		public void close() throws IOException {
			// The content stream is closed before its statement, result set and connection; those
			// are closed even if the content stream had already reached its end.
			super.close();
			IBISJDBC.closeQuietly(ps);
			IBISJDBC.closeQuietly(rs);
			IBISJDBC.closeQuietly(connection);
		}
	}

	/**
	 * Only logs and never stops the operation. With an ID column length of 255, paths of 256
	 * characters or more log an error, and paths of 246 to 255 characters log a warning.
	 */
	private void writeToTraceIfPathTooLong(final BinaryPath binaryPath) {
		final String binaryPathStringPath = binaryPath.getStringPath();
		if (binaryPathStringPath.length() > jdbcHelper.getBinaryStoreIDColumnLength()) {
			Tracer.error("binary path too long for ID column: " + binaryPathStringPath);
		} else if (binaryPathStringPath.length() > jdbcHelper.getBinaryStoreIDColumnLength() - 10) {
			Tracer.warn("binary path almost too long for ID column: " + binaryPathStringPath);
		}
	}
}
