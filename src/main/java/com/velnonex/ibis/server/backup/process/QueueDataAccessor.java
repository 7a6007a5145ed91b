/*
 * Sorts queue entries by their numeric status. split walks the entries of the given vector that
 * the filter accepts and passes each one to spreadEntry. spreadEntry adds the entry to one of four
 * sets, throws at once for status -5 outside the allowed cases, or records an unrecognised status.
 * Unrecognised statuses are gathered over all entries and reported in a single exception at the
 * end. The getters return the set fields themselves, so split must run before they are read, and a
 * second split adds to the same sets.
 */
package com.velnonex.ibis.server.backup.process;

import com.velnonex.ibis.server.backup.CallContext;
import com.velnonex.ibis.server.data.QueueData;
import com.velnonex.ibis.server.log.QueryData;
import com.velnonex.ibis.utils.VelnonexException;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.collections.Predicate;
import org.apache.commons.collections.iterators.FilterIterator;

/**
 * Splits the filtered queue entries into sets by their process state.
 */
public class QueueDataAccessor {

	private final Set<QueueData> errors = new HashSet<QueueData>();
	private final Set<QueueData> waitings = new HashSet<QueueData>();
	private final Set<QueueData> suspends = new HashSet<QueueData>();
	private final Set<QueueData> queueds = new HashSet<QueueData>();
	/**
	 * Holds status codes, not entries. Each unrecognised code appears only once, however many
	 * entries carry it.
	 */
	private final Set<Integer> unknowns = new HashSet<Integer>();
	
	private final Vector<QueueData> all;
	private final Predicate filter;
	private final String backupProcessId;
	/**
	 * Both this flag and backupProcessId come from the CallContext and are used only by the -5
	 * case.
	 */
	private final boolean offlineMode;

	public QueueDataAccessor(Vector<QueueData> all, Predicate filter, CallContext callContext){
		this.all = all;
		this.filter = filter;
		this.backupProcessId = callContext.getProcessId();
		this.offlineMode = callContext.isOfflineMode();
	}
	
	
	@SuppressWarnings("unchecked")
	public void split() throws VelnonexException{
		
		// FilterIterator yields only the entries whose filter evaluation is true. The cast to the
		// generic Iterator is unchecked, which is why the method carries the suppression.
		Iterator<QueueData> toDos = new FilterIterator(all.iterator(), filter);
		
		while(toDos.hasNext()){
			QueueData currData = toDos.next();
			spreadEntry(currData);
		}
		
		// throw exception if unknown process states were found
		if (!unknowns.isEmpty()) {
			// Thrown only after every accepted entry has been spread. The message argument lists
			// all collected codes, for example "[-3, 7]".
			throw new VelnonexException("BackupConnectorUnknownProcessState", Arrays.toString(unknowns.toArray()));
		}
		
	}
	
	/**
	 * The owner and the process id as text are read first because the -5 branch puts them in its
	 * exception.
	 */
	protected void spreadEntry(QueueData entry) throws VelnonexException{
		String entryUserName = entry.getOwner();
		String entryProcessId = String.valueOf(entry.getProcessId());
		int status = entry.getStatus();
		switch (status) {
			case -25:
				suspends.add(entry);
				break;
			case -20:
				queueds.add(entry);
				break;
			case -15:
				errors.add(entry);
				break;
			case -10:
				// A -10 entry goes into waitings only if it is neither from a "Task Generator"
				// module nor a file ending in one of the callback suffixes. Excluded entries are
				// dropped without error.
				if(!isTaskWaitingEntry(entry) && !isWSCallbackWaitingEntry(entry)){
					waitings.add(entry);
				}
				break;
			case -5:
				// Tolerated only in offline mode or when the entry belongs to the running backup
				// process. Tolerated entries are not added to any set.
				if (!offlineMode && !isBackupProcess(entryProcessId)) {
					throw new VelnonexException("BackupConnectorIllegalProcessState", entryProcessId, String.valueOf(status), entryUserName);
				}
				break;
			default:
				// unknown statuses, retries excepted
				if (!QueryData.isRetry(status)) {
					// Statuses that QueryData.isRetry accepts are skipped without being recorded.
					unknowns.add(status);
				}
				break;
		}
	}

	 
   private boolean isTaskWaitingEntry(QueueData entry) {
        return "Task Generator".equalsIgnoreCase(entry.getModuleType());
    }
	
   /**
    * Returns false for a null file name, so entries without a file always count as ordinary
    * waiting entries.
    */
   private boolean isWSCallbackWaitingEntry(QueueData entry) {
        String fileName = entry.getFileName();
        if (fileName == null)
            return false;
        return fileName.endsWith("@soapRequest.xml")
            || fileName.endsWith("@request.error")
            || fileName.endsWith("@beforeCallback.wfsp");
    }

   /**
    * Returns false when no backup process id was given, so the -5 check then depends only on
    * offline mode.
    */
   private boolean isBackupProcess(String processId) {
	   return backupProcessId != null && backupProcessId.equals(processId);
   }

public Set<QueueData> getErrors() {
	return errors;
}

public Set<QueueData> getWaitings() {
	return waitings;
}

public Set<QueueData> getSuspends() {
	return suspends;
}

public Set<QueueData> getQueueds() {
	return queueds;
}

	
	
}
