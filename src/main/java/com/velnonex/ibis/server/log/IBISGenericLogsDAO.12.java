package com.velnonex.ibis.server.log;
import com.velnonex.ibis.server.IBISController;
import com.velnonex.ibis.server.IBISCore;
import com.velnonex.ibis.server.IBISTransactionManager;
import com.velnonex.ibis.server.ServerComponentRegistry;
import com.velnonex.ibis.server.data.MonitoringQuery;
import com.velnonex.ibis.server.data.QueueData;
import com.velnonex.ibis.server.data.WorkflowData;
import com.velnonex.ibis.server.datafacade.ExecutionDataFacade;
import com.velnonex.ibis.server.datafacade.MonitoringQueriesFacade;
import com.velnonex.ibis.server.retry.RetryTask;
import com.velnonex.ibis.server.utils.IBISMultiplexerHelper;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.utils.IBISTracer;
import com.velnonex.ibis.utils.VelnonexException;
import com.velnonex.ibis.utils.jdbc.IBISJDBC;
import com.velnonex.ibis.utils.property.type.StringProperty;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class IBISGenericLogsDAO implements IBISLogsDAO {
	
    private static final IBISTracer Tracer = IBISTracer.getTracer(IBISGenericLogsDAO.class);

    protected static final String SELECT_QUEUE_LOG_ALL = VelnonexQueueTableDef.selectQueueAllLogStatement();

    protected static final String UPDATE_TAG = VelnonexQueueTableDef.updateTagStatement();
	
	/** Keeps a map of cached QueryData objects.
	 * Used to retrieve query data from the previous requests
	 * e.g. to delete rows from queue table.
	 */
	public static Map<String, QueryData> queries;

	/** Lock to access the "queries" map in thread-safe way */
	private static final ReentrantReadWriteLock queriesLock = new ReentrantReadWriteLock(true);

	/** Keeps the IDs of queries in the order they were added into
	 * the "queries" map. Used to get rid of old queries which
	 * are more than 50 calls back in time.
	 */
	private static Deque<String> queryIdTimeline;

    /**
     * Runs outside the calling thread with its own connection. Errors are printed and the
     * connection is always released.
     */
    private class DeleteTempFilesThread extends Thread {
        private final HashSet<String> deletedProcessIds;
        DeleteTempFilesThread(HashSet<String> deletedProcessIds) {
            this.deletedProcessIds = deletedProcessIds;
        }
        @Override
        public void run() {
            Connection connection = null;
            try {
                connection = getConnection();
                for (String processId : deletedProcessIds) {
                    deleteTmpFilesForLocalWFVariables(connection, processId);
                }
            } catch (VelnonexException | SQLException e) {
                e.printStackTrace();
            } finally {
                IBISJDBC.releaseResources(connection, null, null);
            }

        }
    }

	/**
	 * Registers a query under a random id in both the local map and the shared cache. The map and
	 * timeline are changed together under the write lock, so the timeline's head is always the
	 * oldest entry still held.
	 */
	protected String addQuery(QueryData queryData, String logType) {
		String id = UUID.randomUUID().toString();
		// The facade is fetched before taking the lock, so the lock is held only for the map and
		// cache updates.
		MonitoringQueriesFacade mdf = ServerComponentRegistry.getInstance().getDataFacade().getMonitoringQueriesFacade();
		queriesLock.writeLock().lock();
		try {
			queries.put(id, queryData);
			// store id in query data for deleting
			queryData.setId(id);
			queryIdTimeline.add(id);
			// Saving query into the cache
			MonitoringQuery mq = new MonitoringQuery(queryData, logType);
			if (Tracer.isDebugEnabled()) {
				Tracer.debug("put monitoring query into cache queryId=" + id + ", mq=" + mq);
			}
			ServerComponentRegistry.getInstance().getDataFacade().getMonitoringQueriesFacade().setQuery(id, mq);

			// One id is added per call, so removing one entry keeps the map at 50 at most.
			if (queries.size() > 50) {
				try {
					String oldestQueryId = queryIdTimeline.removeFirst();
					queries.remove(oldestQueryId);
					mdf.removeQuery(oldestQueryId);
				} catch (NoSuchElementException ex) {
					Tracer.warn("Empty query ID timeline");
				}
			}
		} finally {
			queriesLock.writeLock().unlock();
		}
		return id;
	}
	
	/**
	 * Rewrites the workflow connector stack in every retry, error and waiting row of the queue
	 * log. A null parmWorkflowData is not filtered, so all rows are processed.
	 */
	@Override
	public void updateWorkflowOrModuleNameInWFCStack(String oldModuleName, String newModuleName,
		String oldWorkflowName, String newWorkflowName, WorkflowData parmWorkflowData) {

        boolean debug = Tracer.isDebugEnabled();
        if (debug) Tracer.debug("updateWorkflowOrModuleNameInWFCStack: oldModuleName = " + oldModuleName + ", newModuleName = " + newModuleName + ", oldWorkflowName = " + oldWorkflowName + ", newWorkflowName = " + newWorkflowName);
        IBISController ic = IBISController.getInstance();

        // do something only if a technical workflow is being renamed
        if (parmWorkflowData != null) {
            String workflowType = parmWorkflowData.getWorkflowType();
            if (!workflowType.equalsIgnoreCase("technical")) {
                if (debug) Tracer.debug("updateWorkflowOrModuleNameInWFCStack: not TWF, do nothing, return");
                return;
            }
        }

        if (debug) Tracer.debug("updateWorkflowOrModuleNameInWFCStack: TWF workflowName changed");
        int counterAll = 0;
        int counterUpdated = 0;

        Connection connection = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            connection = getConnection();
            if (connection == null) {
                Tracer.warn("getQueueLogData: Broken connection to log database, connection == null");
                return;
            }

            ps = connection.prepareStatement(SELECT_QUEUE_LOG_ALL);
            rs = ps.executeQuery();
            // This scans the whole queue log table. An IOException skips only the current row,
            // while any other error ends the loop.
            while (rs.next()) {
                counterAll++;
                QueueData data = createQueueDataFromQueueLogResultSet(rs);

                if (isRetryQuery(data)) {
                    if (debug) Tracer.debug("updateWorkflowOrModuleNameInWFCStack: update retry data=" + data);
                    IBISPropertyHandler ph = getWFSPFromRetryTask(data, ic);
                    // The handler is written back whether or not the stack changed.
                    counterUpdated = updateWFCStackInPropertyHandler(oldModuleName, newModuleName, oldWorkflowName, newWorkflowName, counterUpdated, ph);
                    saveWFSPToRetryTask(data, ic, ph);
                } else if (data.getStatus() == -15) {
                    if (debug) Tracer.debug("updateWorkflowOrModuleNameInWFCStack: update error data=" + data);
                    WorkflowData workflowData = ic.getWorkflowEngine().getWorkflowData(data.getWorkflowName());
                    if (workflowData != null) {
                        try {
                            String key = workflowData.getErrorDirectory() + File.separator + data.getFileName() + ".wfsp";
                            IBISPropertyHandler ph = IBISCore.getAACExecutionDataFacade().getErrorVariables(key);
                            counterUpdated = updateWFCStackInPropertyHandler(oldModuleName, newModuleName, oldWorkflowName, newWorkflowName, counterUpdated, ph);
                            IBISCore.getAACExecutionDataFacade().setErrorVariables(key, ph);
                        } catch (IOException ex) {
                            Tracer.error("getWFSPFromFile:", ex);
                        }
                    }
                } else if (data.getStatus() == -10) {
                    if (debug) Tracer.debug("updateWorkflowOrModuleNameInWFCStack: update waiting data=" + data);
                    // The file name is used as the key unchanged for Task Generator rows, or when
                    // it already holds a path.
                    String key = data.getFileName() + ".wfsp";
                    if (!"Task Generator".equals(data.getModuleType()) && !key.contains(File.separator)) {
                        WorkflowData workflowData = ic.getWorkflowEngine().getWorkflowData(data.getWorkflowName());
                        if (workflowData != null) {
                            key = workflowData.getWorkDirectory() + File.separator + data.getFileName() + ".wfsp";
                        }
                    }
                    if (debug) Tracer.debug("getWFSPFromFile: key = " + key);
                    try {
                        if (IBISCore.getAACExecutionDataFacade().existsWaitVariables(key)) {
                            IBISPropertyHandler ph = IBISCore.getAACExecutionDataFacade().getWaitVariables(key);
                            counterUpdated = updateWFCStackInPropertyHandler(oldModuleName, newModuleName, oldWorkflowName, newWorkflowName, counterUpdated, ph);
                            IBISCore.getAACExecutionDataFacade().setWaitVariables(key, ph, null, true);
                        } else {
                            if (debug) Tracer.debug("updateWorkflowOrModuleNameInWFCStack: not existsWaitVariables for key=" + key);
                        }
                    } catch (IOException ex) {
                        Tracer.error("getWFSPFromFile: key = " + key, ex);
                    }
                }
            }
        } catch (Throwable ex) {
            Tracer.error("getQueueLogData: ", ex);
        } finally {
            IBISJDBC.releaseResources(connection, ps, rs);
        }
        if (debug) Tracer.debug("updateWorkflowOrModuleNameInWFCStack finished counterAll=" + counterAll + ", counterUpdated=" + counterUpdated);
	}

    /**
     * Mutates ph in place. The returned counter counts handlers that have a stack property, not
     * handlers whose stack actually changed.
     */
    private int updateWFCStackInPropertyHandler(String oldModuleName, String newModuleName, String oldWorkflowName, String newWorkflowName, int counterUpdated, IBISPropertyHandler ph) {
        // following code changes ph object
        if (Tracer.isDebugEnabled()) Tracer.debug("updateWFCStackInPropertyHandler:");
        if (ph != null) {
            String wfConnectorStack = ph.getProperty("_hidden.ISWFConnectorStack");
            if (wfConnectorStack != null) {
                counterUpdated++;
                String newWfConnectorStack = IBISCore.updateWorkflowOrModuleNameInWFCStack(wfConnectorStack, oldModuleName, newModuleName, oldWorkflowName, newWorkflowName);
                // The property is only rewritten when the result differs ignoring case.
                if (newWfConnectorStack != null && !newWfConnectorStack.equalsIgnoreCase(wfConnectorStack)) {
                    ph.setProperty("_hidden.ISWFConnectorStack", newWfConnectorStack);
                }
            } else {
                if (Tracer.isDebugEnabled()) Tracer.debug("updateWFCStackInPropertyHandler: do nothing, no _hidden.ISWFConnectorStack property");
            }
        } else {
            if (Tracer.isDebugEnabled()) Tracer.debug("updateWFCStackInPropertyHandler: do nothing, ph==null");
        }
        return counterUpdated;
    }

    private IBISPropertyHandler getWFSPFromRetryTask(QueueData data, IBISController ic) {
        RetryTask retryTask = getRetryTask(data, ic);
        if (retryTask != null) {
            return retryTask.getWfsp();
        }
        return null;
    }

    /**
     * Looks the task up by file name each time, so saving uses the task current at that moment.
     */
    private RetryTask getRetryTask(QueueData data, IBISController ic) {
        return ic.getCronJobInstance().getRetryTask(data.getFileName());
    }

    private boolean isRetryQuery(QueueData data) {
        return data.getStatus() > 0;
    }

    private void saveWFSPToRetryTask(QueueData data, IBISController ic, IBISPropertyHandler ph) {
        if (ph != null) {
            RetryTask retryTask = getRetryTask(data, ic);
            if (retryTask != null) {
                retryTask.setWfsp(ph, ServerComponentRegistry.getInstance().getDataFacade().getExecutionDataFacade());
            }
        }
    }

    /**
     * The stored variables are updated before the database row. If the connection is missing, the
     * files keep the new tag while the table does not.
     */
    @Override
    public void updateTags(long processId, String newTag) throws VelnonexException {        
        if (Tracer.isDebugEnabled()) Tracer.debug("updateTags:");
        IBISController ic = IBISController.getInstance();
        ExecutionDataFacade executionDataFacade = ServerComponentRegistry.getInstance().getDataFacade().getExecutionDataFacade();
        // update wfsp files
        Vector<QueueData> v = getQueueLogData(processId);
        for (QueueData data : v) {
            if (data.getStatus() == -15) {
                WorkflowData workflowData = ic.getWorkflowEngine().getWorkflowData(data.getWorkflowName());
                if (workflowData != null) {
                    String keyForUpdate = workflowData.getErrorDirectory() + File.separator + data.getFileName() + ".wfsp";
                    try {
                        IBISPropertyHandler errorVariables = executionDataFacade.getErrorVariables(keyForUpdate);
                        errorVariables.setProperty("ISTagName", newTag);
                        executionDataFacade.setErrorVariables(keyForUpdate, errorVariables);
                    } catch (IOException e) {
                        Tracer.error("updateTags: error updating error variables with key '" + keyForUpdate + "'", e);
                    }
                }
            } else if (data.getStatus() > 0) {
                RetryTask retryTask = getRetryTask(data, ic);
                if (retryTask != null) {
                    IBISPropertyHandler ph = retryTask.getWfsp();
                    ph.setProperty("ISTagName", newTag);
                    retryTask.setWfsp(ph, executionDataFacade);
                } else {
                    Tracer.debug("updateTags: retryTask '" + data.getFileName() + "' not found");
                }
            } else if (data.getStatus() == -10) {                
                // when the row was waiting
                String keyForUpdate = null;
                if ("Task Generator".equals(data.getModuleType())) {
                    // Task Generator keys are built from the root directory, not from a workflow
                    // directory.
                    keyForUpdate = IBISController.getIBISRootDirectory() + File.separator + data.getFileName() + ".wfsp";
                } else {
                    WorkflowData workflowData = ic.getWorkflowEngine().getWorkflowData(data.getWorkflowName());
                    if (workflowData != null) {
                        keyForUpdate = workflowData.getWorkDirectory() + File.separator + data.getFileName() + ".wfsp";
                    }
                }
                if (keyForUpdate != null) {
                    try {
                        // Only ISTagName is updated in the wait variables; the other variables are
                        // not read or rewritten.
                        executionDataFacade.updateWaitVariables(keyForUpdate, Collections.singletonList(new StringProperty("ISTagName", newTag)));
                    } catch (IOException e) {
                        Tracer.error("updateTags: error updating error variables with key '" + keyForUpdate + "'", e);
                    }
                }
            }
        }
        // update db
        Connection connection = null;
        PreparedStatement ps = null;
        try {
            connection = getConnection(true);
            if (connection == null) {
                Tracer.warn("updateTags: Broken connection to log database, connection == null");
                return;
            }
            ps = connection.prepareStatement(UPDATE_TAG);
            ps.setString(1, newTag);
            ps.setLong(2,  processId);
            int i = ps.executeUpdate();
            if(Tracer.isDebugEnabled()) Tracer.debug("updateTags: updated rows = " + i);
            // The update is committed explicitly, because the connection comes from
            // getConnection(true).
            connection.commit();
        } catch (Throwable ex) {
            Tracer.error("updateTags: ", ex);
        } finally {
            IBISJDBC.releaseResources(connection, ps, null);
        }
    }
	
	@Override
	public int deleteRowsFromQueueManager(String suParentUserName, String loginUserName, String queryId) throws VelnonexException {
		if (Tracer.isDebugEnabled()) Tracer.debug("deleteRowsFromQueueManager: queryId = " + queryId);
		// Throws IdNotFound if the id is in neither the local map nor the cache.
		QueryData queryData = getQueryData(queryId);
		if (null == queryData) {
			throw new VelnonexException("QueryData is null");
		}
		int count = 0;
		Connection connection = getConnection(true);
		if (connection == null) {
			if (Tracer.isDebugEnabled()) Tracer.debug("deleteRowsFromQueueManager: connection == null");
			throw new VelnonexException("DBConnectorConnectionFailed");
		}
		
		PreparedStatement ps = null;
		ResultSet rs = null;		
		try {
			//Passing on the where expression of search filters checkings
            String whereExpression = queryData.getSqlWhereClause();
            if (Tracer.isDebugEnabled()) Tracer.debug("deleteRowsFromQueueManager: prepare statement " + whereExpression);
            ps = connection.prepareStatement(VelnonexGenericTableDef.selectFromTableWithWhereClauseStatement(
					queryData.getTableNames(), whereExpression));
			queryData.prepareStatement(connection, ps);
			rs = ps.executeQuery();

			IBISController ic = IBISController.getInstance();
			
			HashMap<String, File> errorDirs = new HashMap<String, File>();			
			HashMap<String, File> workDirs = new HashMap<String, File>();	
			HashSet<ProcessIdWithWorkflowName> queuedToDelete = new HashSet<ProcessIdWithWorkflowName>();			
			HashSet<String> processesDeleted = new HashSet<String>();			
			HashSet<String> waitingDeleted = new HashSet<String>();	
			if(Tracer.isDebugEnabled()) Tracer.debug("deleteRowsFromQueueManager: start loop");
	
			long maxStartTime = -1;
			while (rs.next()) {
				count++;
				String tmpWorkflowId = rs.getString("is_workflowId");
				if (tmpWorkflowId != null && !tmpWorkflowId.equalsIgnoreCase("")) {
					processesDeleted.add(tmpWorkflowId);
				}
				
				int status = rs.getInt("is_status");
				if (maxStartTime < rs.getLong("is_startTime")) {
					maxStartTime = rs.getLong("is_startTime");
				}
				// Status 0 counts as a retry here. The update methods only treat status > 0 as a
				// retry.
				if (status >= 0) {
					//When status >= 0 it is retry
					ic.getCronJobInstance().removeRetry(rs.getString("is_fileName"), false);
				} else {
					String workflowName = rs.getString("is_workflowName");
					if (status == -20) {
						String workflowId = rs.getString("is_workflowId");
						long startTime = rs.getLong("is_startTime");
						
						ProcessIdWithWorkflowName processIdWithWorkflowName = new ProcessIdWithWorkflowName(workflowId, workflowName, startTime);
						queuedToDelete.add(processIdWithWorkflowName);
					}
					// connected rows need no cleanup here
					else if (status == -5) {
						
					}
					// Transactions not commited should be deleted
					else if (status == -25) {
		                String dir = "";
		                WorkflowData workflowData = IBISController.getInstance().getWorkflowEngine().getWorkflowData(workflowName);
		                if (workflowData != null) {
		                	dir = workflowData.getWorkflowDirectory() + File.separator;
		                }
						IBISTransactionManager.getInstance().deleteTransactionSuspended(workflowName, rs.getString("is_workflowId"), dir, true);
					}
					// Delete error stream
					else if (status == -15) {						
						deleteErrorFiles(rs, ic, errorDirs, workflowName);
					}
					// Delete wait stream
					else if (status == -10) {
						String moduleType = rs.getString("is_moduleType");
						if ("Task Generator".equals(moduleType)) {
							String fileName = rs.getString("is_fileName");
							// the role name is the path segment after the second separator
							String roleName = null;
							// Take the role name from between the second and third separator. For
							// example, "a/b/role/x" gives index1=1, index2=3, index3=8 and "role".
							// With fewer than three separators, roleName stays null.
							int index1 = fileName.indexOf(File.separator);
							if (index1 != -1) {
								int index2 = fileName.indexOf(File.separator, index1 + 1);
								if (index2 != -1) {
									int index3 = fileName.indexOf(File.separator, index2+1);
									if (index3 != -1) {
										roleName = fileName.substring(index2 + 1, index3);
									}
								}
							}
							ServerComponentRegistry.getInstance().getTaskGenerator().deleteTaskManually(roleName, fileName);
						} else {
							// Work directories are cached per workflow name, so the workflow is
							// looked up only once per name.
							File dir = workDirs.get(workflowName);
							WorkflowData workflowData = null;
							if (dir == null) {
								workflowData = ic.getWorkflowEngine().getWorkflowData(workflowName);
								if (workflowData != null) {
									dir = new File(workflowData.getWorkflowDirectory(), "work");
									workDirs.put(workflowName, dir);								
								}
							}
							// waitingDeleted makes sure the timeout is stopped only once per
							// process, even when several waiting rows share the id.
							if (tmpWorkflowId != null && !tmpWorkflowId.equalsIgnoreCase("") && !waitingDeleted.contains(tmpWorkflowId)) {
								waitingDeleted.add(tmpWorkflowId);								
								ic.getCronJobInstance().stopTimeOut(tmpWorkflowId);
							}
							// delete wait stream
							if (dir != null) {
								String fileName = rs.getString("is_fileName");
								File file = new File(dir, fileName);
								// workflowData is still null here when dir came from the cache, so
								// it is looked up now for the multiplexer cleanup.
								if (workflowData == null) {
									workflowData = ic.getWorkflowEngine().getWorkflowData(workflowName);
								}
								if ("Multiplexer".equals(moduleType)) {
									new IBISMultiplexerHelper(IBISCore.getAACExecutionDataFacade()).deleteMuxInputFileInCacheDirs(workflowData, file.getAbsolutePath());
								}
								IBISCore.getAACExecutionDataFacade().removeWaitStream(dir + File.separator + fileName, null);
								IBISCore.getAACExecutionDataFacade().removeWaitVariables(dir + File.separator + fileName + ".wfsp", null);
							}
						}
					}
				}
			}
			// Close the select before ps is reassigned, because the finally block only releases
			// the last statement.
			rs.close();
			ps.close();

			// delete rows
			maxStartTime++;
			// An empty clause gets its own WHERE. A non-empty one is extended with AND. The bound
			// is a literal rather than a parameter, so the placeholders bound by queryData keep
			// their positions for the second statement.
			whereExpression = whereExpression.isEmpty() ? " WHERE is_startTime < " + maxStartTime : whereExpression + " AND is_startTime < " + maxStartTime;
			if(Tracer.isDebugEnabled()) Tracer.debug("deleteRowsFromQueueManager: " 
					+ " loop count = " + count 
					+ ", start delete " + whereExpression);
			ps = connection.prepareStatement(VelnonexGenericTableDef
					.deleteFromTableWithWhereClauseStatement(queryData.getTableNames(),
					whereExpression));
			// The delete reuses the select's where clause, so the same parameters must be bound
			// again on the new statement.
			queryData.prepareStatement(connection, ps);
			// From here, count holds the number of rows actually deleted, not the number of rows
			// read.
			count = ps.executeUpdate();
			connection.commit();
			
			// run delete thread for queued
			if (!queuedToDelete.isEmpty()) {
				ic.getSchedulerInstance().deleteQueued(queuedToDelete);
				queuedToDelete.clear();
			}
		    // delete temp files of local workflow variables
            DeleteTempFilesThread deleteThread = new DeleteTempFilesThread(processesDeleted);
            deleteThread.start();

			// One audit entry is written per distinct process id, not per deleted row.
			for (String workflowID : processesDeleted) {
				insertAuditLog("AuditLogDeleteProcess", workflowID, System.currentTimeMillis(), true, "" , loginUserName, suParentUserName);
			}
		} catch (Exception ex) {
			Tracer.error("deleteRowsFromQueueManager:", ex);
		} finally {
			IBISJDBC.releaseResources(connection, ps, rs);
		}
		if(Tracer.isDebugEnabled()) Tracer.debug("deleteRowsFromQueueManager: deleted rows count = " + count);
		return count;
	}
	
    /**
     * Looks in the local map first, then in the shared query cache. A query found only in the
     * cache is rebuilt, is not added to the local map, and is removed from the cache. If the
     * rebuild fails, null is returned and the caller reports "QueryData is null".
     */
    private QueryData getQueryData(String queryId) throws VelnonexException {
    	QueryData queryData = null;
    	queriesLock.readLock().lock();
    	try {
    		queryData = queries.get(queryId);
    	} finally {
    		queriesLock.readLock().unlock();
    	}
		if (queryData == null) {
			MonitoringQueriesFacade mdf = ServerComponentRegistry.getInstance().getDataFacade().getMonitoringQueriesFacade();
			if (!mdf.existsQuery(queryId)) {
				if (Tracer.isDebugEnabled()) Tracer.debug("deleteRowsFromQueueManager: query id not found, both on local node an in cache. id=" + queryId);
				throw new VelnonexException("IdNotFound");
			}
			MonitoringQuery mq = mdf.getQuery(queryId);
			try {
				Object[] queryAndResponse = createQueryData(mq.getToolsetId(), "DUMMY", mq.getLogType(), getConnection(), "root");
				queryData = (QueryData) queryAndResponse[0];
				updateQueryDataByMonitoringQuery(queryData, mq, queryId);
			} catch (Exception ex) {
				if (Tracer.isDebugEnabled()) {
					Tracer.debug("Failed to re-construct query!", ex);
				}
			}
			mdf.removeQuery(queryId);
		}
		return queryData;
    }
}
