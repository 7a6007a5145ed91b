/*
 * Gives restored retry records fresh unique names by replacing the retry task key, and the file
 * name of queue log entries whose status QueryData.isRetry accepts, with a GUID from Misc.guid.
 * Both share one map, so a retry key equal to a queue entry's file name gets the same GUID. Every
 * other overload is a no-op, and cache keys pass through unchanged.
 */
package com.velnonex.ibis.server.backup.restoreModifier;

import com.velnonex.ibis.server.data.ProcessingData;
import com.velnonex.ibis.server.data.TransactionData;
import com.velnonex.ibis.server.datafacade.monitoring.QueueLogEntry;
import com.velnonex.ibis.server.datafacade.monitoring.SystemLogEntry;
import com.velnonex.ibis.server.datafacade.monitoring.WorkflowLogEntry;
import com.velnonex.ibis.server.log.QueryData;
import com.velnonex.ibis.server.retry.RetryTaskCache;
import com.velnonex.ibis.server.task.Task;
import com.velnonex.ibis.server.timeout.TimeoutTask;
import com.velnonex.ibis.utils.IBISPropertyHandler;
import com.velnonex.ibis.xsltext.Misc;

import java.util.HashMap;
import java.util.Map;

public class RetryCacheKeyModifier implements Modifier {

	/**
	 * A plain HashMap with no synchronization, unlike ProcessIdModifier's maps.
	 */
	Map<String, String> oldFileNameToNewFileName;

	public RetryCacheKeyModifier() {
		this.oldFileNameToNewFileName = new HashMap<String, String>();
	}


	@Override
	public void modify( RetryTaskCache retryTask ) {
		String newFileName = mapFileName( retryTask.getKey() );
		retryTask.setKey( newFileName );
	}


	@Override
	public void modify( WorkflowLogEntry workflowLogEntry ) {
	}


	@Override
	public void modify( QueueLogEntry queuedLogEntry ) {

		// Queue entries with a non-retry status keep their file name.
		if ( QueryData.isRetry( queuedLogEntry.getStatus() ) ) {
			String newFileName = mapFileName( queuedLogEntry.getFileName() );
			queuedLogEntry.setFileName( newFileName );
		}
	}


	@Override
	public void modify( SystemLogEntry systemLogEntry ) {
	}


	@Override
	public void modify( TimeoutTask timeoutTask ) {
	}


	@Override
	public void modify( ProcessingData data ) {
	}


	@Override
	public void modify( IBISPropertyHandler workflowProperties ) {
	}


	@Override
	public void modify( Task task ) {
	}


	@Override
	public void modify( TransactionData transactionData ) {
	}


	@Override
	public String modifyCacheKey( String cacheKey ) {
		return cacheKey;
	}


	/**
	 * The first lookup of a name stores a new GUID and later lookups return it; HashMap accepts a
	 * null key, so a null name also gets one stored GUID.
	 */
	private String mapFileName( String fileName ) {
		String newFileName = oldFileNameToNewFileName.get( fileName );
		if ( newFileName == null ) {
			newFileName = Misc.guid();
			oldFileNameToNewFileName.put( fileName, newFileName );
		}
		return newFileName;
	}
}
